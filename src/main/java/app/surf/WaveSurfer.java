/*
 * Keeps a time-ordered, doubly linked history of one enemy's scanned states and matches the newest
 * state against older ones to pick an absolute bearing. broadcastWave turns a scan into a
 * TeamMessage, sends it to teammates and passes it to registerWave. registerWave appends a Wave
 * with travel-frame features: wall distances along four rays and displacements over 8 to 128 tick
 * spans. predictDanger rates older waves against the newest, replays each close match forward
 * through computeEscapeAngle, and returns the bearing most matches agree on. computeEscapeAngle
 * reads the predX and predY fields and writes the escapeAngle field, so it is only meaningful
 * inside predictDanger's loop.
 */
package app.surf;

import java.io.IOException;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class WaveSurfer {
    private TeamRobot robot; 
    String enemyName;

    /**
     * Upper bound on list length enforced by trimOldWaves.
     */
    private int maxWaves = 30000;
    /**
     * Size of the sorted best-match arrays in predictDanger.
     */
    private int maxSamples = 50;
    /**
     * Caps how many matches enter the vote; confidence is divided by it.
     */
    private int neighbours = 50;
    /**
     * Subtracted from the predicted travel distance in computeEscapeAngle.
     */
    private int shotDelay = 0;
    /**
     * Used only for the voting tolerance atan(bulletVelocity / distance); flight time uses 20 - 3
     * * firePower instead.
     */
    private double bulletVelocity = 20.0;
    private boolean adjustForHeading = true;
    /**
     * Cap on every wall distance, so far walls all compare as 300.
     */
    private double maxDistance = 300.0;
    /**
     * Head (oldest) and tail (newest) of the list; both null until the first wave is registered.
     */
    public Wave firstWave;
    public Wave lastWave;
    public int waveCount = 0;
    /**
     * Winning vote count divided by neighbours, set by predictDanger.
     */
    public double confidence = 0;
    /**
     * Last nonzero velocity, so a stopped enemy keeps the travel direction it had; starting at 1
     * means no flip before any motion is seen.
     */
    private double lastVelocity = 1; 
    /**
     * Wave times are stored relative to timeBase, and lastTime holds the relative time of the
     * newest wave.
     */
    long timeBase = 0;
    double firePower = 3;
    private long lastTime = 0;
    private double fieldWidth;
    private double fieldHeight;
    private double danger = 0;
    private double escapeAngle = 0;
    private double predX = 0;
    private double predY = 0;
    private double turnAmount = 0;
    private double predHeading = 0;

    public WaveSurfer(TeamRobot r, String enemyName){
        this.robot=r;
        this.enemyName=enemyName;
        // Field size is cached once here because every wall-distance ray needs it.
        fieldWidth = robot.getBattleFieldWidth();
		fieldHeight = robot.getBattleFieldHeight();
    }

    public long getWaveCount(){
        return waveCount;
    }
    
    //Removes excess waves
    public void trimOldWaves(){
    	// With no waves firstWave is null, so the unlink below would fail.
    	if(waveCount == 0){
    		return;
    	}
    	
        while(waveCount > maxWaves){
            firstWave = firstWave.nextWave;
            waveCount--;
        }
        // Cuts the link from the new head back to the dropped waves.
        firstWave.previousWave = null;
    }

    public void broadcastWave(ScannedRobotEvent e){
        double distance = e.getDistance();
        double velocity = e.getVelocity();
        // Robocode heading plus relative bearing gives the absolute compass bearing in degrees,
        // with 0 north and clockwise, so x uses sin and y uses cos.
        double absBearing = robot.getHeading() + e.getBearing();
        double x = robot.getX() + distance*Utils.sin(absBearing);
        double y = robot.getY() + distance*Utils.cos(absBearing);
        long time = robot.getTime();
        double enemyHeading = e.getHeading();
        TeamMessage msg = new TeamMessage(e.getName(), time, x, y, enemyHeading, velocity, e.getEnergy());

        // A failed send is only logged; the wave is still registered locally below.
        try {
            robot.broadcastMessage(msg);
        } catch (IOException ex) {
            robot.out.println("error sending message");
        }
        registerWave(msg);
    }

    /**
     * Only one wave per tick is kept, and times are rebased when the feed jumps.
     */
    public void registerWave(TeamMessage msg) {
        long dt = msg.time - timeBase;
        // A second report for the same tick, such as one from a teammate, is dropped.
        if (dt == lastTime) return;
        // A gap over 20 ticks or time going backwards restarts relative time at 0. Example:
        // timeBase 0, lastTime 100, message at 130 gives dt 130, gap 30, so timeBase becomes 130
        // and t is 0.
        if (dt - lastTime > 20 || dt < lastTime) timeBase = msg.time;
        long t = msg.time - timeBase;

        double vel = msg.velocity;
        
        double enemyX = msg.x;
        double enemyY = msg.y;

        lastVelocity = vel != 0 ? vel : lastVelocity;
        // Heading is turned to the direction of travel and velocity stored unsigned. Example:
        // heading 30 at velocity -8 becomes heading 210, speed 8.
        double heading = lastVelocity < 0 ? (msg.heading + 180) % 360 : msg.heading;

        Wave wave = new Wave(enemyX, enemyY, heading, Math.abs(vel), t);

        wave.othersCount = robot.getOthers();

        // The sign of the heading relative to the centre-enemy bearing decides which side counts
        // as left, so left and right follow the enemy's turning sense rather than its screen side.
        double direction = Utils.normalizeRelative(heading - Utils.absoluteBearing(fieldWidth / 2, fieldHeight / 2, enemyX, enemyY)) > 0 ? 1 : -1;

        double beta, alpha;
        // beta is the ray length to the top or bottom wall and alpha to the right or left wall;
        // exact axis headings give infinity to avoid dividing by cos 0.
        if (heading == 90 || heading == 270) {
            beta = Double.POSITIVE_INFINITY;
        }
        else if (heading < 90 || heading > 270) {
            // Heading up (cos > 0) reaches y = fieldHeight; the else branch divides y by cos(h -
            // 180), which equals -cos h, so it stays positive.
            beta = (fieldHeight - enemyY) / Utils.cos(heading);
        }
        else {
            beta = enemyY / Utils.cos(heading - 180);
        }

        if (heading == 180 || heading == 0) {
            alpha = Double.POSITIVE_INFINITY;
        }
        else if (heading < 180) {
            // cos(h - 90) is sin h, so this is the run to x = fieldWidth; below, cos(h - 270) is
            // -sin h for the left wall.
            alpha = (fieldWidth - enemyX) / Utils.cos(heading - 90);
        }
        else {
            alpha = enemyX / Utils.cos(heading - 180 - 90);
        }

        // The nearer wall ends the ray. Example: enemy at (700,100), heading 45, 800 wide field:
        // alpha = 100/0.707 ≈ 141 and beta ≈ 707, so 141.
        wave.wallDistance = Math.min(Math.min(beta, alpha), maxDistance);

        // The same ray test is repeated backwards and at plus and minus 90 degrees; the modulo and
        // +360 keep angles in [0,360) for the branch tests.
        double angle = ((heading + 180) % 360);
        if (angle < 0) {
            angle += 360;
        }
        if (angle == 90 || angle == 270) {
            beta = Double.POSITIVE_INFINITY;
        }
        else if (angle < 90 || angle > 270) {
            beta = (fieldHeight - enemyY) / Utils.cos(angle);
        }
        else {
            beta = enemyY / Utils.cos(angle - 180);
        }
        if (angle == 180 || angle == 0) {
            alpha = Double.POSITIVE_INFINITY;
        }
        else if (angle < 180) {
            alpha = (fieldWidth - enemyX) / Utils.cos(angle - 90);
        }
        else {
            alpha = enemyX / Utils.cos(angle - 180 - 90);
        }

        wave.reverseWallDistance = Math.min(Math.min(beta, alpha), maxDistance);

        angle = (heading - 90 * direction) % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle == 90 || angle == 270) {
            beta = Double.POSITIVE_INFINITY;
        }
        else if (angle < 90 || angle > 270) {
            beta = (fieldHeight - enemyY) / Utils.cos(angle);
        }
        else {
            beta = enemyY / Utils.cos(angle - 180);
        }
        if (angle == 180 || angle == 0) {
            alpha = Double.POSITIVE_INFINITY;
        }
        else if (angle < 180) {
            alpha = (fieldWidth - enemyX) / Utils.cos(angle - 90);
        }
        else {
            alpha = enemyX / Utils.cos(angle - 180 - 90);
        }

        wave.leftWallDistance = Math.min(Math.min(beta, alpha), maxDistance);

        angle = (heading + 90 * direction) % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle == 90 || angle == 270) {
            beta = Double.POSITIVE_INFINITY;
        }
        else if (angle < 90 || angle > 270) {
            beta = (fieldHeight - enemyY) / Utils.cos(angle);
        }
        else {
            beta = enemyY / Utils.cos(angle - 180);
        }
        if (angle == 180 || angle == 0) {
            alpha = Double.POSITIVE_INFINITY;
        }
        else if (angle < 180) {
            alpha = (fieldWidth - enemyX) / Utils.cos(angle - 90);
        }
        else {
            alpha = enemyX / Utils.cos(angle - 180 - 90);
        }

        wave.rightWallDistance = Math.min(Math.min(beta, alpha), maxDistance);

        // New waves always go on the tail, keeping list order equal to arrival order.
        if (waveCount == 0) {
            firstWave = wave;
            lastWave = wave;
        }
        else {
            lastWave.nextWave = wave;
            wave.previousWave = lastWave;
            lastWave = wave;
        }
        waveCount++;

        // Bins stay -1 until the history reaches far enough back.
        if (waveCount > 1) {
            Wave pW = lastWave;
            long timeOfPreviousWave = lastWave.time;
            long completedBin = 0;
            int tick = 8;
            long maxBin = 128;
            double displacement = 0;
            // Walks back through older waves, filling one displacement bin per reached tick span
            while (pW.previousWave != null && (pW = pW.previousWave).time < timeOfPreviousWave && completedBin < maxBin) {
                // Each older wave can fill at most one bin; the first wave at least 8 ticks back
                // fills bin 8, then the walk looks for one at least 16 back, and so on.
                if (timeOfPreviousWave - pW.time >= tick) {
                    if (tick == 8) {
                        wave.dangerBin8 = Utils.distance(pW.posX, pW.posY, wave.posX, wave.posY);
                        // Distance is scaled by elapsed/tick. Example: 40 pixels over 10 ticks for
                        // bin 8 gives 40 * 10 / 8 = 50.
                        wave.dangerBin8 = wave.dangerBin8 * (timeOfPreviousWave - pW.time) / 8;
                        if (adjustForHeading) {
                            // Compass angle of the move minus current heading; its cosine keeps
                            // only the part along the present direction of travel, negative if the
                            // enemy moved against it.
                            displacement = Math.PI / 2 - Math.atan2(wave.posY - pW.posY, wave.posX - pW.posX) - Math.toRadians(wave.heading);
                            wave.dangerBin8 = Math.min(64, Math.max(-36, wave.dangerBin8 * Math.cos(displacement)));
                        }
                        completedBin = 8;
                        tick = 16;
                    }
                    else if (tick == 16) {
                        wave.dangerBin16 = Utils.distance(pW.posX, pW.posY, wave.posX, wave.posY);
                        wave.dangerBin16 = wave.dangerBin16 * (timeOfPreviousWave - pW.time) / 16;
                        if (adjustForHeading) {
                            displacement = Math.PI / 2 - Math.atan2(wave.posY - pW.posY, wave.posX - pW.posX) - Math.toRadians(wave.heading);
                            wave.dangerBin16 = Math.min(128, Math.max(-100, wave.dangerBin16 * Math.cos(displacement)));
                        }
                        completedBin = 16;
                        tick =32;
                    }
                    else if (tick == 32) {
                        wave.dangerBin32 = Utils.distance(pW.posX, pW.posY, wave.posX, wave.posY);
                        wave.dangerBin32 = wave.dangerBin32 * (timeOfPreviousWave - pW.time) / 32;
                        if (adjustForHeading) {
                            displacement = Math.PI / 2 - Math.atan2(wave.posY - pW.posY, wave.posX - pW.posX) - Math.toRadians(wave.heading);
                            wave.dangerBin32 = Math.min(256, Math.max(-228, wave.dangerBin32 * Math.cos(displacement)));
                        }
                        completedBin = 32;
                        tick =64;
                    }
                    else if (tick == 64) {
                        wave.dangerBin64 = Utils.distance(pW.posX, pW.posY, wave.posX, wave.posY);
                        wave.dangerBin64 = wave.dangerBin64 * (timeOfPreviousWave - pW.time) / 64;
                        if (adjustForHeading) {
                            displacement = Math.PI / 2 - Math.atan2(wave.posY - pW.posY, wave.posX - pW.posX) - Math.toRadians(wave.heading);
                            wave.dangerBin64 = Math.min(512, Math.max(-484, wave.dangerBin64 * Math.cos(displacement)));
                        }
                        completedBin = 64;
                        tick =128;
                    }
                    else if (tick == 128) {
                        wave.dangerBin128 = Utils.distance(pW.posX, pW.posY, wave.posX, wave.posY);
                        wave.dangerBin128 = wave.dangerBin128 * (timeOfPreviousWave - pW.time) / 128;
                        if (adjustForHeading) {
                            displacement = Math.PI / 2 - Math.atan2(wave.posY - pW.posY, wave.posX - pW.posX) - Math.toRadians(wave.heading);
                            wave.dangerBin128 = Math.min(1024, Math.max(-1024, wave.dangerBin128 * Math.cos(displacement)));
                        }
                        completedBin = 128;
                        // Setting tick to 0 matches no branch, and completedBin has reached
                        // maxBin, so the walk ends here.
                        tick = 0;
                    }
                }
            }
        }
        lastTime = t;
    }

    /**
     * Returns the bearing from the predicted position to the newest wave, plus the offset that
     * the most nearby similar past waves agree on.
     */
    public double predictDanger(){
        // Before the first wave there is nothing to aim at; 10000 means no aim.
        if(lastWave == null){
        	// No wave yet, so 10000 is returned, which matches no real bearing.
        	return 10000;
        }
        Wave detectedWave = lastWave;
        double predictedDanger = 0;
        long waveSkipTime = detectedWave.time;
        boolean notYetFound = true;
        Wave[] nearestWaves = new Wave[maxSamples];
        double[] smallestRating = new double[maxSamples];
        double rating;
        int pos;

        // Own turn this tick is capped at Robocode's 10 - 0.75*|v| degrees, keeping the sign of
        // the pending turn.
        if(robot.getTurnRemaining() >= 0){
        	turnAmount = Math.min(robot.getTurnRemaining(), (10 - .75 * Math.abs(robot.getVelocity())));
        }
        else{
        	turnAmount = Math.max(robot.getTurnRemaining(), (-10 + .75 * Math.abs(robot.getVelocity())));
        }

        // One-tick position estimate; computeEscapeAngle reads predX and predY.
        predHeading = robot.getHeading() + turnAmount;
        predX = robot.getX() + robot.getVelocity() * Utils.sin(predHeading);
        predY = robot.getY() + robot.getVelocity() * Utils.cos(predHeading);
        double bearing = Utils.absoluteBearing(predX, predY, detectedWave.posX, detectedWave.posY);

        // Waves newer than about 1.1 bullet flight times have no known future yet. Example: 440
        // pixels at firePower 3 (speed 11) gives 44 ticks to skip.
        long minTimeSkip =(long)(1.1 * (Utils.distanceTo(robot, lastWave.posX, lastWave.posY) / (20 - 3 * firePower)));
        // Unfilled slots hold the newest wave, which computeEscapeAngle always rejects because it
        // has no successor.
        for (int i = 0; i < maxSamples; i++) {
            smallestRating[i] = Double.POSITIVE_INFINITY;
            nearestWaves[i] = detectedWave;
        }

        Wave currentWave = detectedWave;
        while (currentWave.previousWave != null) {
            // Skips back from the newest wave of each time segment by minTimeSkip ticks; a time
            // rise marks an older segment, which gets its own skip.
            if (notYetFound) {
                waveSkipTime = currentWave.time;
                while (currentWave.previousWave != null && (waveSkipTime - currentWave.time < minTimeSkip) && currentWave.time <= waveSkipTime) {
                    currentWave = currentWave.previousWave;
                }
                if (currentWave.time <= waveSkipTime) {
                    notYetFound = false;
                }
                continue;
            }
            rating = 0;

            // Adds up the weighted differences in features; a lower rating means a
            // closer match.
            rating += Utils.absCube((detectedWave.velocity - currentWave.velocity) / 8.0) * 32;
            rating += Utils.absCube((detectedWave.wallDistance - currentWave.wallDistance) / 300.0) * 8;
            rating += Utils.absCube((detectedWave.reverseWallDistance - currentWave.reverseWallDistance) / 300.0) * 8;
            rating += Utils.absCube((detectedWave.leftWallDistance - currentWave.leftWallDistance) / 300.0) * 8;
            rating += Utils.absCube((detectedWave.dangerBin8 - currentWave.dangerBin8) / 100.0) * 8;
            rating += Utils.absCube((detectedWave.dangerBin16 - currentWave.dangerBin16) / 228.0) * 8;
            rating += Utils.absCube((detectedWave.dangerBin32 - currentWave.dangerBin32) / 484.0) * 6;
            rating += Utils.absCube((detectedWave.dangerBin64 - currentWave.dangerBin64) / 996.0) * 5;
            rating += Utils.absCube((detectedWave.othersCount - currentWave.othersCount) / 10.0) * 2;

            // smallestRating stays sorted ascending. pos stops on the last rating not above the
            // new one, and the entry goes right after it, pushing the worst out. Example:
            // [1,4,inf] and rating 2 gives [1,2,4]. Ties leave newer waves first.
            pos = (maxSamples - 1);
            while (pos >= 0 && rating < smallestRating[pos]) {
                pos--;
            }

            if (pos < maxSamples - 1) {
                int i = maxSamples - 2;
                pos++;
                while (i >= pos) {
                    smallestRating[i + 1] = smallestRating[i];
                    nearestWaves[i + 1] = nearestWaves[i];
                    i--;
                }
                smallestRating[pos] = rating;
                nearestWaves[pos] = currentWave;
            }
            currentWave = currentWave.previousWave;
            // A rise in time means the walk crossed a timeBase restart.
            if (currentWave.time > waveSkipTime) {
                notYetFound = true;
            }
        }

        // Each row holds offset from bearing, tolerance and vote count; 1000 marks an unused row.
        double[][] followerArray = new double[maxSamples][3];
        for (int i = 0; i < maxSamples; i++) {
        	followerArray[i][0] = 1000.0;
        	followerArray[i][1] = 0.0;
        	followerArray[i][2] = 0.0;
        }

        int arrayIndex = 0;
        double minAngle = Double.POSITIVE_INFINITY;
        double maxAngle = Double.NEGATIVE_INFINITY;
        double offset;

        for (int i = 0; i < maxSamples && arrayIndex < neighbours; i++) {
            offset = computeEscapeAngle(nearestWaves[i]);
            if (offset < 1000.0) {
                // Offsets are relative to the current bearing so angles near north compare
                // correctly.
                offset = Utils.normalizeRelative(offset - bearing);
                followerArray[arrayIndex][0] = offset;
                followerArray[arrayIndex][1] = escapeAngle;
                followerArray[arrayIndex][2] = 1;

                // Each pair votes both ways under each side's own tolerance; every entry starts
                // with 1 for itself.
                for (int j = 0; j < arrayIndex; j++) {
                    if (followerArray[j][0] >= 1000.0) continue;
                    if (Math.abs(followerArray[j][0] - followerArray[arrayIndex][0]) < followerArray[arrayIndex][1]) {
                        followerArray[j][2] = followerArray[j][2] + 1;
                    }
                    if (Math.abs(followerArray[arrayIndex][0] - followerArray[j][0]) < followerArray[j][1]) {
                        followerArray[arrayIndex][2] = followerArray[arrayIndex][2] + 1;
                    }
                }
                arrayIndex++;
                if (offset < minAngle) {
                    minAngle = offset;
                }
                if (offset > maxAngle) {
                    maxAngle = offset;
                }
            }
        }

        double bestRating = 0.0;
        int bestfollowerIndex = 0;
        // Strict > keeps the first, lowest-rated entry on ties. Example: offsets 5, 6, 20 with
        // tolerance 2 score 2, 2, 1, so 5 wins.
        for (int i = 0; i < arrayIndex; i++) {
            if (followerArray[i][2] > bestRating) {
                bestRating = followerArray[i][2];
                bestfollowerIndex = i;
            }
        }
        danger = followerArray[bestfollowerIndex][0];
        // Only when no match replayed; the bearing alone is returned.
        if (danger >= 1000.0) {
            danger = 0;
        }
        if (arrayIndex == 0) {
            confidence = 0;
        }
        else {
            confidence = bestRating / neighbours;
        }
        return bearing + danger;
    }
    
    /**
     * Replays the movement that followed _wave onto the newest wave's position and heading;
     * returns a compass angle in degrees, or infinity when it can't.
     */
    public double computeEscapeAngle(Wave _wave) {
        double result = Double.POSITIVE_INFINITY;
        escapeAngle = 0;
        Wave tmp = lastWave;
        Wave bestWave = _wave;
        // Ticks since the newest scan, added to the replay length.
        long timeSinceWave = robot.getTime() - timeBase - tmp.time;
        double bulletSpeed = 20 - 3 * firePower;
        double offset = 0;
        double distanceMoved = 0;
        double ttPredX = 0;
        double ttPredY = 0;
        long etaTicks;
        int cycles = 0;
        do {
            cycles++;
            // The first pass has bestWave equal to _wave, so it aims at the newest position; later
            // passes use the movement up to the wave one flight time later, five passes in all.
            offset = Utils.distance(bestWave.posX, bestWave.posY, _wave.posX, _wave.posY);
            // Direction of that movement relative to _wave's heading, so the move can be rotated
            // onto the newest heading.
            double wallVector = Math.PI / 2 - Math.atan2(bestWave.posY - _wave.posY, bestWave.posX - _wave.posX) - Math.toRadians(_wave.heading);

            ttPredX = tmp.posX + offset * Math.sin(Math.toRadians(tmp.heading) + wallVector);
            ttPredY = tmp.posY + offset * Math.cos(Math.toRadians(tmp.heading) + wallVector);
            // Distance the bullet must cover from the predicted own position.
            distanceMoved = Utils.distance(ttPredX, ttPredY, predX, predY) - shotDelay;
            
            etaTicks = (long)(distanceMoved / bulletSpeed);

            bestWave = _wave;
            while (bestWave.nextWave != null && bestWave.time >= _wave.time && bestWave.time - _wave.time - timeSinceWave < etaTicks) bestWave = bestWave.nextWave;

            // The match must have a later wave in the same time segment.
            if (bestWave.nextWave == null || bestWave.time < _wave.time) return Double.POSITIVE_INFINITY;
        } while (cycles < 5);
        // A replay leaving the field gives no prediction.
        if (ttPredX < 0 || ttPredX > fieldWidth || ttPredY < 0 || ttPredY > fieldHeight) return Double.POSITIVE_INFINITY;

        // Angular width used as voting tolerance. Example: 400 pixels gives atan(20/400) ≈ 2.9
        // degrees.
        escapeAngle = Math.toDegrees(Math.atan(bulletVelocity / distanceMoved));
        // Compass bearing from predicted own position to the replayed point, normalized later by
        // predictDanger.
        result = Math.toDegrees(Math.PI / 2 - Math.atan2(ttPredY - predY, ttPredX - predX));
        return result;
    }

    /**
     * One scanned enemy state in travel-direction frame, linked to its neighbours in arrival
     * order.
     */
    public class Wave {
        public double posX = 0;
        public double posY = 0;
        public double heading = 0;
        public long time = 0;
        public double velocity = 0;
        public double wallDistance = 0;
        public double reverseWallDistance = 0;
        public double leftWallDistance = 0;
        public double rightWallDistance = 0;
        public double othersCount = 0;

        public double lowerBound;
        public double upperBound;
        public double escapeDelay;
        public double shotTime;
        public double maxDanger = -1;
        public double minDanger = Double.POSITIVE_INFINITY;
        /**
         * -1 marks a bin the history was too short to fill.
         */
        public double dangerBin8 = -1;
        public double dangerBin16 = -1;
        public double dangerBin32 = -1;
        public double dangerBin64 = -1;
        public double dangerBin128 = -1;
        public Wave previousWave;
        public Wave nextWave;

        public Wave(double x, double y, double h, double v, long t){
            posX=x;
            posY=y;
            heading=h;
            velocity=v;
            time=t;
        }
    }
}
