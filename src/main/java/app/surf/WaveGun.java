/*
 * Aims a Robocode gun by nearest-neighbour pattern matching over a log of enemy scans. onScanned
 * appends each scan to a doubly linked list of WaveNode, builds a 12-value feature vector from it,
 * and feeds that vector to the KnnIndex only after 20 newer scans have queued behind it; it also
 * resolves virtual waves to score two aiming choices. chooseAim queries the index with the latest
 * vector, replays each neighbour's later logged movement through simulateWave to get a firing
 * angle, and picks the angle whose tolerance window gathers the most inverse-distance weight. The
 * features array, lastWave, predX, predY and currentSpread are shared between these calls, so
 * chooseAim relies on onScanned having run first.
 */
package app.surf;

import apv.MovSim;
import apv.MovSimStat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import search.knn.KnnIndex;
import search.knn.SearchResult;
import search.knn.SearchStats;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class WaveGun {
	private TeamRobot robot;
	String name;
	private MovSim simulator = new MovSim();
	/**
	 * Counts ticks with no scan between consecutive scans within the measured clock; it is only
	 * ever increased.
	 */
	private int skippedTicks = 0;

	private int missedShots = 0;
	/**
	 * Upper bound on logged nodes that clearLog trims the list down to, dropping the oldest first.
	 */
	private int maxLogSize = 2400000;
	private int searchDepth = 100; // passed to the tree search
	private int maxSearchSteps = 100; // maximum number of usable neighbours to evaluate
	private boolean useAlternativeAim = true; // allows switching to the alternative aim when it scores better

	private long alternativeChosen = 0; // times the alternative aim was chosen
	private long primaryChosen = 0; // times the primary aim was chosen
	private double alternativeHits = 0; // hits of the alternative aim
	private double primaryHits = 0; // hits of the primary aim
	private double alternativeWeight = 1.0; // decaying hit rate of the alternative aim
	private double primaryWeight = 1.0; // decaying hit rate of the primary aim
	private double primaryError = 0; // average error of the primary aim
	private double alternativeError = 0; // average error of the alternative aim
	private ArrayList virtualWaves;
	private int kNeighbors = 10;
	private int neighborLimit = 10; // after this many usable neighbours the alternative offset is chosen
	private double escapeDistance = 20; // +- how far the enemy can escape

	/**
	 * Must equal the number of values written into features in onScanned, which fills indices 0 to
	 * 11.
	 */
	private static int featureCount = 12;
	private double[] features = new double[featureCount];
	private KnnIndex knnSearch = new KnnIndex(featureCount, 20, 1.0, 1000);
	/**
	 * Holds the newest feature entries before they enter knnSearch; FIFO order means each scan
	 * reaches the tree only after more than maxEntries newer scans have been queued.
	 */
	private Queue pendingEntries = new LinkedList();

	private int maxEntries = 20; // newest entries kept out of the tree
	private SearchStats searchStats = new SearchStats();
	/**
	 * Head and tail of the scan log, both null until the first scan; waveCount must stay equal to
	 * the list length because onScanned branches on it when appending.
	 */
	public WaveNode firstWave, lastWave;
	public int waveCount = 0; // amount of nodes in the log

	public double ratioA = 0, ratioB = 0, ratioC = 0, ratioD = 0;

	/**
	 * Starts positive so the heading is not flipped before the enemy has been seen moving.
	 */
	private double lastVelocity = 1;
	private long lastChangeTime = 0;
	private long lastDecelTime = 0;
	private double decelFeature = 0;
	private double previousVelocity, previousHeading;
	public double lastHitFactor = 0;
	/**
	 * Absolute game time at which the current scan segment began; WaveNode times are stored
	 * relative to it.
	 */
	long segmentStart = 0;
	/**
	 * Sets wave speed as 20 - 3 * power, so the default of 3 gives 11 per tick.
	 */
	double bulletPower = 3;
	private long lastScanTick = 0;
	private double fieldWidth, fieldHeight; // battlefield limits

	/**
	 * bestOffset and secondOffset are the primary and alternative offsets from chooseAim's base
	 * angle; currentSpread is the half width written by simulateWave; predX and predY are the
	 * predicted own position shared with simulateWave.
	 */
	private double bestOffset = 0;
	private double secondOffset = 0;
	private double currentSpread = 0;
	private double predX = 0;
	private double predY = 0;
	private double unusedValue = 0;
	private double unusedValueB = 0;
	double halfPi = Math.PI / 2.0;
	/**
	 * These wall bounds are read only by wallDistance.
	 */
	double wallMargin = 18;
	double leftWall = wallMargin;
	double rightWall = wallMargin;
	double topWall = 600 - wallMargin;
	double bottomWall = 800 - wallMargin;
    
    public WaveGun(TeamRobot robot,String name) {
    	this.robot = robot;
    	this.name = name;
		fieldWidth = this.robot.getBattleFieldWidth();
		fieldHeight = this.robot.getBattleFieldHeight();
		virtualWaves = new ArrayList();
    }

    public long getWaveCount() {
    	return waveCount;
    }

    /**
     * Drops pending entries and virtual waves, then trims the oldest nodes until at most
     * maxLogSize remain; the early return keeps firstWave, which is null on an empty log, from
     * being dereferenced.
     */
    public void clearLog() {
    	virtualWaves.clear();
		pendingEntries.clear(); //discard those pending events
		robot.out.println("Log size=" + waveCount);
		if (waveCount == 0) { return; }
		while (waveCount > maxLogSize) {
			firstWave = firstWave.next;
			waveCount--;
		}
		// Unlinks the new head so the dropped nodes are no longer reachable backwards from the
		// list.
		firstWave.previous = null;
    }

    public void onScanned(ScannedRobotEvent event) {
        
        // Times are measured from segmentStart, the start of the current scan segment. A gap of
        // more than 20 ticks, or a clock that went backwards, starts a new segment, and elapsed
        // then restarts at 0.
        long now = robot.getTime() - segmentStart;
        // A gap of n ticks between scans adds n - 1 skipped ticks; consecutive scans add nothing.
        if (now - lastScanTick > 1) {
            skippedTicks += (now - lastScanTick - 1);
        }
        if (now - lastScanTick > 20 || now < lastScanTick) {
            segmentStart = robot.getTime();
            lastChangeTime = 0;
        }

        long elapsed = robot.getTime() - segmentStart;

        double distance = event.getDistance();
        double velocity = event.getVelocity();
        // Absolute bearing to the enemy in degrees, folded into [0, 360) because the remainder of
        // a negative sum stays negative.
        double absBearing = (robot.getHeading() + event.getBearing()) % 360.0;
        if (absBearing < 0) {
        	absBearing += 360.0;
        }

        // Enemy position with Robocode's convention of heading measured clockwise from north, so x
        // uses sine and y uses cosine.
        double scanX = robot.getX() + distance * MathUtil.sin(absBearing);
        double scanY = robot.getY() + distance * MathUtil.cos(absBearing);

    	long time = robot.getTime();
        Iterator iterator = virtualWaves.iterator();
        for (; iterator.hasNext(); ) {
	    	VirtualWave wave = (VirtualWave)iterator.next();
	    	double travel = MathUtil.distance(wave.originX, wave.originY, scanX, scanY);
    		// A wave counts as passed once the distance its bullet has flown, counted from the
    		// tick after firing, reaches the enemy's current distance from the wave origin.
    		if (((time - wave.fireTime - 1) * wave.speed) >= travel) {
		    	// figure out which is a better match at this moment to dynamically adapt between them
		    	double offset = MathUtil.absoluteBearing(wave.originX, wave.originY, scanX, scanY);
		    	double absErr = Math.abs(MathUtil.normalizeRelative(offset - wave.angle));
		    	double absErrAlt = Math.abs(MathUtil.normalizeRelative(offset - wave.angleAlt));
		    	// Both weights decay by 1 percent per resolved wave and gain 0.01 on a hit within
		    	// 4 of the observed bearing, so from 1.0 a hit keeps 1.0 and a miss gives 0.99;
		    	// the hit counts grow without decay and are what chooseAim compares.
		    	primaryWeight *= 0.99;
		    	alternativeWeight *= 0.99;
		    	if (absErr < 4) {
		    		primaryWeight += 0.01;
		    		primaryHits += 1.0;
		    	}
		    	if (absErrAlt < 4) {
		    		alternativeWeight += 0.01;
		    		alternativeHits += 1.0;
		    	}

				// incremental precision score
				primaryError *= 0.8;
				// Both errors are exponential moving averages with factor 0.2: from 0, an error of
				// 10 makes 2.0, and a following perfect shot brings it to 1.6.
				alternativeError *= 0.8;
				primaryError += Math.abs(absErr) * 0.2;
				alternativeError += Math.abs(absErrAlt) * 0.2;

		    	// kill the wave
        		iterator.remove();
		    }
		}
  
        // Zero velocity keeps the last non-zero value, so a stopped enemy that was reversing still
        // gets its heading flipped.
        lastVelocity = (velocity != 0 ? velocity : lastVelocity);
        // when driving backwards, use the opposite heading
        double heading = (lastVelocity < 0 ? (event.getHeading() + 180.0) % 360.0 : event.getHeading());

        // Node time is relative to the segment start, which the delta walk and simulateWave use to
        // stop at segment boundaries.
        WaveNode node = new WaveNode(scanX, scanY, heading, elapsed);
		// Compared with the previous scan's velocity, which is only overwritten further down, so
		// this check and the deceleration check must run before that assignment.
		if (velocity != previousVelocity) {
	        lastChangeTime = elapsed;
	    }
        // Ticks since the last velocity change, capped at 40 and scaled to [0, 1]; 10 ticks gives
        // 0.25.
        double timeSinceChange = Math.min(40, elapsed - lastChangeTime) / 40.0;

		// determine deceleration feature
		if ((velocity * previousVelocity) < 0 || velocity == 0) {
			// Taken when the enemy stops or reverses: ticks since the previous such event, capped
			// at 40 and scaled to [0, 1].
			decelFeature = Math.min(40, elapsed - lastDecelTime) / 40.0;
			lastDecelTime = elapsed;
		}

		// vcs segmentation features:

		double lateralVel = Math.abs(velocity *
			Math.sin(event.getHeadingRadians() - event.getBearingRadians() + robot.getHeadingRadians())
			) / 8.0;
		// hitFactorNorm maps lastHitFactor from [-1, 1] to [0, 1]; distance and gun heat are
		// capped at 800 and 1.5 and divided by them.
		double hitFactorNorm = (lastHitFactor + 1.0) / 2.0;
		double distNorm = Math.min(800.0, event.getDistance()) / 800.0;
		double heatNorm = Math.min(1.5, robot.getGunHeat()) / 1.5;
	    // Change in speed clamped to [-1, 2] then shifted to [0, 1]: braking by 1 or more gives 0,
	    // constant speed gives 1/3, and a gain of 2 gives 1.
	    double accelChange = (Math.min(2.0, Math.max(-1.0, Math.abs(velocity) - Math.abs(previousVelocity))) + 1.0) / 3.0; // accelerating, braking, coasting
	    previousVelocity = velocity;

	    // How far the enemy's travel heading turns from the line of sight, 0 for heading straight
	    // away and 1 for straight towards; sign1 records which side.
	    double bearingOffset = Math.abs(MathUtil.normalizeRelative(heading - robot.getHeading() - event.getBearing())) / 180.0;
		double sign1 = MathUtil.normalizeRelative(heading - robot.getHeading() - event.getBearing()) < 0 ? -1 : 1;
		double headingChange = 0;
	    // The first scan of a segment has no trusted previous heading, so the change stays 0
	    // there.
	    if (elapsed > 0) {
	    	// A 10 degree heading change maps to magnitude 1, so 5 degrees with sign1 = 1 gives a
	    	// feature of 0.75; turns beyond 10 degrees fall outside [0, 1].
	    	headingChange = Math.abs(MathUtil.normalizeRelative(previousHeading - event.getHeading()) / 10.0) * sign1;
	    }
	    double headingFeature = (headingChange + 1.0) / 2.0;
	    previousHeading = event.getHeading();

    	// wall collision ray casting feature
		double maxRayLen = 400;
		double wallDistanceY = 0;
		double rayFeature = 0;
		if (heading != 90 && heading != 270) {
		    // Headings in the northern half face the top wall at fieldHeight; the rest face the
		    // bottom at 0.
		    if (heading < 90 || heading > 270) {
		        wallDistanceY = ((fieldHeight - scanY) / MathUtil.cos(heading));
		    }
		    else {
		        wallDistanceY = (scanY / MathUtil.cos(heading - 180));
		    }
		}
		else {
		    wallDistanceY = Double.POSITIVE_INFINITY;
		}

		double wallDistanceX = 0;
		if ( heading != 180 && heading != 0) {
		    // Headings below 180 face the right wall at fieldWidth; the rest face the left wall at
		    // 0.
		    if (heading < 180) {
		        wallDistanceX = ((fieldWidth - scanX) / MathUtil.cos(heading - 90));
		    }
		    else {
		        wallDistanceX = (scanX / MathUtil.cos(heading - 180 - 90));
		    }
		}
		else {
		    wallDistanceX = Double.POSITIVE_INFINITY;
		}

		// A closer wall gives a higher value: 0 at 400 or more, 0.75 at 100, 1 at the wall.
		rayFeature = (1.0 - (Math.min(Math.min(wallDistanceY, wallDistanceX), maxRayLen) / maxRayLen));

		// reverse ray casting feature
		double reverseRayFeature = 0;
		// The same rays cast backwards along the opposite heading.
		double rAngle = (heading + 180.0) % 360.0;
		if (rAngle < 0) {
		    rAngle += 360.0;
		}

		double wallDistanceYB = 0;
		if (rAngle != 90 && rAngle != 270) {
		    if (rAngle < 90 || rAngle > 270) {
		        wallDistanceYB = ((fieldHeight - scanY) / MathUtil.cos(rAngle));
		    }
		    else {
		        wallDistanceYB = (scanY / MathUtil.cos(rAngle - 180));
		    }
		}
		else {
		    wallDistanceYB = Double.POSITIVE_INFINITY;
		}

		double wallDistanceXB = 0;
		if ( rAngle != 180 && rAngle != 0) {
		    if (rAngle < 180) {
		        wallDistanceXB = ((fieldWidth - scanX) / MathUtil.cos(rAngle - 90));
		    }
		    else {
		        wallDistanceXB = (scanX / MathUtil.cos(rAngle - 180 - 90));
		    }
		}
		else {
		    wallDistanceXB = Double.POSITIVE_INFINITY;
		}

		reverseRayFeature = (1.0 - (Math.min(Math.min(wallDistanceYB, wallDistanceXB), maxRayLen) / maxRayLen));

		// tangential ray casting feature
		double sign = (MathUtil.normalizeRelative(heading - robot.getHeading() - event.getBearing()) > 0.0 ? 1 : -1);
		double perpendicularAngle1 = (heading - 90 * sign) % 360.0;
		if (perpendicularAngle1 < 0) {
		    perpendicularAngle1 += 360.0;
		}

		double wallDistanceYC = 0;
		if (perpendicularAngle1 != 90 && perpendicularAngle1 != 270) {
		    if (perpendicularAngle1 < 90 || perpendicularAngle1 > 270) {
		        wallDistanceYC = ((fieldHeight - scanY) / MathUtil.cos(perpendicularAngle1));
		    }
		    else {
		        wallDistanceYC = (scanY / MathUtil.cos(perpendicularAngle1 - 180));
		    }
		}
		else {
		    wallDistanceYC = Double.POSITIVE_INFINITY;
		}

		double wallDistanceXC = 0;
		if (perpendicularAngle1 != 180 && perpendicularAngle1 != 0) {
		    if (perpendicularAngle1 < 180) {
		        wallDistanceXC = ((fieldWidth - scanX) / MathUtil.cos(perpendicularAngle1 - 90));
		    }
		    else {
		        wallDistanceXC = (scanX / MathUtil.cos(perpendicularAngle1 - 180 - 90));
		    }
		}
		else {
		    wallDistanceXC = Double.POSITIVE_INFINITY;
		}

		double sideRayFeatureA = (1.0 - Math.min(Math.min(wallDistanceYC, wallDistanceXC), maxRayLen) / maxRayLen);

		double perpendicularAngle2 = (heading + 90 * sign) % 360.0;
		if (perpendicularAngle2 < 0) {
		    perpendicularAngle2 += 360.0;
		}
		double wallDistanceYD = 0;
		if (perpendicularAngle2 != 90 && perpendicularAngle2 != 270) {
		    if (perpendicularAngle2 < 90 || perpendicularAngle2 > 270) {
		        wallDistanceYD = ((fieldHeight - scanY) / MathUtil.cos(perpendicularAngle2));
		    }
		    else {
		        wallDistanceYD = (scanY / MathUtil.cos(perpendicularAngle2 - 180));
		    }
		}
		else {
		    wallDistanceYD = Double.POSITIVE_INFINITY;
		}

		double wallDistanceXD = 0;
		if (perpendicularAngle2 != 180 && perpendicularAngle2 != 0) {
		    if (perpendicularAngle2 < 180) {
		        wallDistanceXD = ((fieldWidth - scanX) / MathUtil.cos(perpendicularAngle2 - 90));
		    }
		    else {
		        wallDistanceXD = (scanX / MathUtil.cos(perpendicularAngle2 - 180 - 90));
		    }
		}
		else {
		    wallDistanceXD = Double.POSITIVE_INFINITY;
		}

		double sideRayFeatureB = (1.0 - Math.min(Math.min(wallDistanceYD, wallDistanceXD), maxRayLen) / maxRayLen);

    	// Appends the new node before the delta walk, which starts from lastWave and so begins at
    	// this node.
    	if (waveCount == 0) {
    		firstWave = node;
    		lastWave = node;
    	}
    	else {
			lastWave.next = node;
			node.previous = lastWave;
    		lastWave = node;
    	} 	
        waveCount++;

	    double deltaA = 0;
		double deltaB = 0;
		double deltaC = 0;
	    double deltaD = 0;
	    double deltaE = 0;

        // Needs at least one earlier node; a single logged scan leaves all five deltas at 0.
        if (waveCount > 1) {
        	WaveNode upper = lastWave;
        	WaveNode lower = lastWave;
        	elapsed = upper.time;
        	long maxSpan = 32;
        	long span = 2;
        	long lastSpan = 0;
        	double spanDelta = 0;
        	// displacement along the heading over the last 2, 4, 8, 16 and 32 ticks
        	while (lower.previous != null && (lower = lower.previous).time < elapsed && lastSpan < maxSpan) {
        		// Each span uses the first node at least that many ticks back, and the
        		// displacement is scaled by span over the actual gap, so a 3 tick gap found for
        		// span 2 counts two thirds of the movement.
        		if (elapsed - lower.time >= span) {
        			if (span == 2) {
        				double moved = Math.sqrt(square(lower.x - node.x) + square(lower.y - node.y));
        				// Converts the atan2 math angle to a compass bearing, so the cosine of its
        				// difference from the heading projects the movement onto the direction of
        				// travel; backwards movement becomes negative.
        				double angle = Math.PI / 2.0 - Math.atan2(node.y - lower.y, node.x - lower.x) - Math.toRadians(node.heading);
        				// Clamped to [-3, 16] and mapped to [0, 1]: 16 units forward gives 1.0, no
        				// movement gives 3/19, about 0.16. Each larger span uses wider bounds in
        				// the same way.
        				deltaA = (Math.min(16.0, Math.max(-3.0, moved * ((double) span / (elapsed - lower.time) * Math.cos(angle)))) + 3.0) / 19.0;
        				lastSpan = 2;
        				span = 4;
        				continue;
        			}
        			if (span == 4) {
        				double moved = Math.sqrt(square(lower.x - node.x) + square(lower.y - node.y));
        				double angle = Math.PI / 2.0 - Math.atan2(node.y - lower.y, node.x - lower.x) - Math.toRadians(node.heading);
        				deltaB = (Math.min(32.0, Math.max(-10.0, moved * ((double) span / (elapsed - lower.time) * Math.cos(angle)))) + 10.0) / 42.0;
        				lastSpan = 4;
        				span = 8;
        				continue;
        			}
        			if (span == 8) {
        				double moved = Math.sqrt(square(lower.x - node.x) + square(lower.y - node.y));
        				double angle = Math.PI / 2.0 - Math.atan2(node.y - lower.y, node.x - lower.x) - Math.toRadians(node.heading);
        				deltaC = (Math.min(64.0, Math.max(-36.0, moved * ((double) span / (elapsed - lower.time) * Math.cos(angle)))) + 36.0) / 100.0;
        				lastSpan = 8;
        				span = 16;
        				continue;
        			}
        			if (span == 16) {
        				double moved = Math.sqrt(square(lower.x - node.x) + square(lower.y - node.y));
        				double angle = Math.PI / 2.0 - Math.atan2(node.y - lower.y, node.x - lower.x) - Math.toRadians(node.heading);
        				deltaD = (Math.min(128.0,
        						Math.max(-100.0, moved * ((double) span / (elapsed - lower.time) * Math.cos(angle)))) + 100.0) / 228.0;
        				lastSpan = 16;
        				span = 32;
        				continue;
        			}
        			if (span == 32) {
        				double moved = Math.sqrt(square(lower.x - node.x) + square(lower.y - node.y));
        				double angle = Math.PI / 2.0 - Math.atan2(node.y - lower.y, node.x - lower.x) - Math.toRadians(node.heading);
        				deltaE = (Math.min(256.0,
        						Math.max(-228.0, moved * ((double) span / (elapsed - lower.time) * Math.cos(angle)))) + 228.0) / 484.0;
        				lastSpan = 32;
        				// span 0 ends the search; lastSpan now equals maxSpan, so the loop
        				// condition stops the walk.
        				span = 0;
        			}
        		}
        	}
        }

        // This order defines the vector layout stored in the tree and reused as the query in
        // chooseAim.
        int i = 0;	           
		features[i++] = distNorm;
		features[i++] = bearingOffset;
		features[i++] = Math.abs(velocity) / 8.0;
		features[i++] = deltaA;
		features[i++] = deltaB;
		features[i++] = deltaC;
		features[i++] = deltaD;
		features[i++] = deltaE;
		features[i++] = rayFeature;
		features[i++] = reverseRayFeature;
		features[i++] = timeSinceChange;
		features[i++] = headingFeature;
		// Cloned because features is overwritten on every scan.
		SearchResult.Neighbor neighbor = new SearchResult.Neighbor(node, features.clone());
		pendingEntries.add(neighbor);
		// Only entries older than the newest maxEntries move into the tree, so a node enters it
		// only once 20 newer scans have been logged after it, giving simulateWave later movement
		// to replay.
		while (pendingEntries.size() > maxEntries) {
			knnSearch.add((SearchResult.Neighbor) pendingEntries.poll());
		}
		// Stored relative to the segment start, matching how now is computed on the next scan.
		lastScanTick = elapsed;
    }

    public double chooseAim() {
    	// Returns an absolute firing angle, or 10000 when nothing has been logged yet.
    	if (lastWave == null) { return 10000; }
        // The first simulated step is taken as the predicted own position for the next tick and
        // used as the firing origin.
        MovSimStat[] stats = simulator.predict(1,robot);
        predX = stats[0].x;
        predY = stats[0].y;
        // bearing from the simulated next position to the last logged scan
        double baseAngle = MathUtil.absoluteBearing(predX, predY, lastWave.x, lastWave.y);

		// Queries with the feature vector of the most recent scan.
		SearchResult result = knnSearch.search(features.clone(), searchDepth, searchStats);
		int count = result.size();
		WaveNode values[] = new WaveNode[count];
	    double distances[] = new double[count];

	    // Results are written from the last index down, reversing the order in which result.next()
	    // yields them.
	    for (int i = count - 1; i >= 0; i--) {
			SearchResult.Neighbor neighbor = result.next();
			distances[i] = neighbor.distance;
			values[i] = (WaveNode)neighbor.value;
	    }

		int currentSegments = 0;
		int bestSegment = 0;
		double winningMean = 0;

		// Each row holds offset, half width, accumulated weight and own weight; offsets are
		// relative bearings, so 1000 marks an empty row.
		double[][] segments = new double[count][4];

		for (int n = 0; n < count; n++) {
			segments[n][0] = 1000;
		}

	    for (int j = 0; j < count && currentSegments < maxSearchSteps; j++) {
	    	WaveNode node = values[j];
			double angle = simulateWave(node);

			// simulateWave returns infinity when the replay fails or the predicted hit is against
			// a wall, so such neighbours add no row.
			if (angle < 1000) {
				double optimalOffset = MathUtil.normalizeRelative(angle - baseAngle);

				segments[currentSegments][0] = optimalOffset; // offset from the base angle
				segments[currentSegments][1] = currentSpread;  // half width of the segment
				segments[currentSegments][2] = 1.0 / distances[j]; // accumulated weight
				segments[currentSegments][3] = 1.0 / distances[j]; // own weight

				// count intersections of new segment vs all previous
				for (int cs = 0; cs < currentSegments; cs++) {
					// A segment gains another's own weight when its centre falls inside the
					// other's window. Offsets 0 and 2, each with half width 3 and own weights 1
					// and 0.5, give the first 1.5; the second also reaches 1.5 but does not beat
					// it, so ties keep the earlier segment, and without any overlap bestSegment
					// stays 0.
					if (segments[cs][0] < 1000) {
						if (Math.abs(segments[cs][0] - segments[currentSegments][0]) < segments[currentSegments][1]
								&& (segments[cs][2] += segments[currentSegments][3]) > winningMean) {
							winningMean = segments[cs][2];
							bestSegment = cs;
						}
						if (Math.abs(segments[currentSegments][0] - segments[cs][0]) < segments[cs][1]
								&& (segments[currentSegments][2] += segments[cs][3]) > winningMean) {
							winningMean = segments[currentSegments][2];
							bestSegment = currentSegments;
						}
					}
				}
				currentSegments++;

				// At exactly neighborLimit rows the alternative offset is fixed as the row with
				// the highest accumulated weight so far; later rows can still move bestSegment.
				if (currentSegments == neighborLimit) {
					double bestValueA = 0;
					int indexA = 0;
					for (int ss = 0; ss < neighborLimit; ss++) {
						if (segments[ss][2] > bestValueA) {
							bestValueA = segments[ss][2];
							indexA = ss;
						}
					}
					secondOffset = segments[indexA][0];
				}
			}
		}

		// With no usable neighbour, falls back to aiming straight at the last scanned position.
		if (currentSegments == 0) {
			// no hit
			missedShots++;

			return baseAngle;
		}

		bestOffset = segments[bestSegment][0];
		// With fewer usable neighbours than neighborLimit, the alternative is the primary aim.
		if (currentSegments < neighborLimit) {
			secondOffset = bestOffset;
		}
		double[] keys = new double[currentSegments];
		for (int q = 0; q < currentSegments; q++) {
			keys[q] = segments[q][2];
		}
		ScoreUtil.update(keys);

	    // Decides by raw hit counts from resolved virtual waves, not by the decaying weights or
	    // errors.
	    boolean chooseAlternative = (useAlternativeAim && alternativeHits > primaryHits);

		if (chooseAlternative) {
			alternativeChosen++;	
		}
		else {
			primaryChosen++;
		}
		// A virtual wave is logged only when the gun will be cool by the next tick, recording both
		// candidate angles so each can be scored when the wave passes the enemy.
		if (robot.getGunHeat() <= robot.getGunCoolingRate()) {
			virtualWaves.add(new VirtualWave(robot.getTime(), bulletPower, predX, predY, baseAngle + bestOffset, baseAngle + secondOffset));
		}
		return baseAngle + (chooseAlternative ? secondOffset : bestOffset);
    }

    /**
     * Replays the movement logged after node, shifted to start at the latest scan, and returns the
     * absolute bearing from the predicted own position to where a bullet fired now would meet it,
     * setting currentSpread as a side effect.
     */
    private double simulateWave(WaveNode node) {
    	currentSpread = 0;

		WaveNode result = node;
		double bulletSpeed = 20.0 - (3 * bulletPower);
		double distance = MathUtil.distance(lastWave.x, lastWave.y, predX, predY);
		double bearing = MathUtil.absoluteBearing(lastWave.x, lastWave.y, predX, predY);
		// Rotates the predicted own position about the latest enemy position by the heading
		// difference between the neighbour and now, so the neighbour's movement, translated but
		// not rotated, is replayed in a matching frame.
		double headingChange = node.heading - lastWave.heading;
		double originX = lastWave.x + distance * MathUtil.sin(bearing + headingChange);
		double originY = lastWave.y + distance * MathUtil.cos(bearing + headingChange);
		double bulletTravel = bulletSpeed;
		double targetX = 0;
		double targetY = 0;

		// replay the logged movement from the current position until the bullet catches up
		for (; result.next != null && result.next.time > node.time && bulletTravel < distance;
				distance = MathUtil.distance(originX, originY, targetX, targetY)) {
			// Each later logged scan counts as one tick of bullet travel; replay stops when the
			// bullet covers the distance to the replayed target, when the log ends, or at a
			// segment boundary where times stop increasing.
			result = result.next;
			bulletTravel += bulletSpeed;
			targetX = lastWave.x + result.x - node.x;
			targetY = lastWave.y + result.y - node.y;
		}

		// Only a replay that still has a later scan counts as a result; running off the end of the
		// log gives infinity.
		if (result.next != null && result.next.time >= node.time) {						
			double hitBearing = MathUtil.absoluteBearing(originX, originY, targetX, targetY);
			// Rotating back by headingChange puts the hit bearing into the current frame, and the
			// hit point is projected from the predicted position.
			double hitX = predX + distance * MathUtil.sin(hitBearing - headingChange);
			double hitY = predY + distance * MathUtil.cos(hitBearing - headingChange);
			// Hits within 17 units of any wall are rejected.
			if (!(hitX < 17) && !(hitX > fieldWidth - 17) && !(hitY < 17) && !(hitY > fieldHeight - 17)) {
				// Half width of the tolerance window is escapeDistance over range, in degrees, so
				// 20 at 400 gives about 2.9.
				currentSpread = Math.toDegrees(escapeDistance / distance);
				return hitBearing - headingChange;
			}
			return Double.POSITIVE_INFINITY;
		}
		return Double.POSITIVE_INFINITY;
    }

    public void paint(Graphics2D g) {
    	g.setColor(Color.RED);
    	Iterator iterator = virtualWaves.iterator();
			    for (; iterator.hasNext(); ) {
			    	VirtualWave wave = (VirtualWave)iterator.next();
					// Each line's length is the distance the wave's bullet has flown, matching the
					// passing test in onScanned; the bright line is the primary angle and the
					// darker one the alternative.
					double distance = (robot.getTime() - wave.fireTime - 1) * wave.speed;
			        g.setColor(Color.RED);
			        g.drawLine((int)wave.originX, (int)wave.originY, (int)(wave.originX + MathUtil.sin(wave.angle) * distance), (int)(wave.originY + MathUtil.cos(wave.angle) * distance));
			        g.setColor(Color.RED.darker().darker());
			        g.drawLine((int)wave.originX, (int)wave.originY, (int)(wave.originX + MathUtil.sin(wave.angleAlt) * distance), (int)(wave.originY + MathUtil.cos(wave.angleAlt) * distance));
			    }
    }

    /**
     * One logged scan: position, travel heading and time relative to its segment, linked in time
     * order.
     */
    private final class WaveNode {
        public double x = 0.0, y = 0.0, heading = 0;
        public long time = 0;
        public WaveNode previous, next;

        public WaveNode(double originX, double originY, double heading, long time) {
            this.x = originX;
            this.y = originY;
            this.heading = heading;
            this.time = time;
        }
    }

	/**
	 * A virtual bullet aimed at both candidate angles; its speed follows the same 20 - 3 * power
	 * rule as simulateWave.
	 */
	private final class VirtualWave {
	    public long fireTime;
		public double power;
		public double speed;
	    public double originX;
	    public double originY;
	    public double angle;
		public double angleAlt;
	
	    public VirtualWave(long fireTime, double power, double originX, double originY, double angle, double angleAlt) {
	    	this.power = power;
			speed = (20.0 - (3 * this.power));
	    	this.fireTime = fireTime;
	    	this.originX = originX;
	    	this.originY = originY;
	    	this.angle = angle;
			this.angleAlt = angleAlt;
	    }
	}

	/**
	 * Shannon entropy in bits of the values taken as proportions of their sum; zero entries are
	 * skipped, so [1, 1] gives 1 and [2, 0] gives 0.
	 */
	public static final double entropy(double [ ] array) {
	    double result = 0.0;
	    double sum = 0.0;

	    for (int i = 0; i < array.length; ++i) {
	        sum += array[i];
	    }
	    for (int i = 0; i < array.length; ++i) {
	        if (array[i] != 0) {
	            result += -array[i] / sum * Math.log(array[i] / sum) / Math.log(2);
	        }
	    }
	    return result;
	}

	/**
	* Normalized entropy where the binary log of the data size is the maximum value.
	*/
	public static final double normalizedEntropy(double [ ] array) {
	    // A single-element array gives 0 divided by log2(1) = 0, which is NaN.
	    return entropy(array) / log2(array.length);
	}

	/**
	* The binary logarithm of a given integer value size (log2(size))
	*/
	public static final double log2(int size) {
	    return Math.log(size) / Math.log(2);
	}

	/**
	 * return the smallest wall hit angle over the four walls
	 */
	double wallDistance(double velocity, double angle, int direction) {
		// Each wall gap is paired with the angle shifted by a quarter or half turn for that wall,
		// and walls out of reach return infinity so they never win the minimum.
		return Math.min(
					Math.min(
					Math.min(
					wallHitAngle(topWall - robot.getY(), velocity, angle - halfPi, direction),
					wallHitAngle(bottomWall - robot.getX(), velocity, angle + Math.PI, direction)),
					wallHitAngle(robot.getY() - leftWall, velocity, angle + halfPi, direction)),
					wallHitAngle(robot.getX() - rightWall, velocity, angle, direction));
	}

	/**
	 * return the angle hitting a wall at wallDist given the firing angle and velocity
	 */		
	double wallHitAngle(double wallDist, double velocity, double angle, int direction) {
		// A wall farther than velocity cannot be reached, so infinity marks it.
		if (velocity <= wallDist) {
			return Double.POSITIVE_INFINITY;
		}
		// With direction 1, wallDist 50, velocity 100 and angle 0: acos(-0.5) is about 2.094, plus
		// pi/2 gives about 3.665 radians, already within [0, 2pi).
		return normalizeAngle(direction * (Math.acos(-direction * wallDist / velocity) + direction * halfPi - angle));
	}

	private static final double normalizeAngle(double angle) {			
		// Adds full turns until non-negative, then the remainder folds larger values into [0,
		// 2pi): -1 becomes about 5.283.
		while (angle < 0) {
			angle += 2*Math.PI;
		}
		return angle % (2*Math.PI);
	}

	private static final double square(double val) {
		return val * val;
	}
}
