/*
 * Follows one enemy: logs its scanned state each tick, turns each scan into a presumed bullet wave
 * dated one tick earlier, and resolves those waves against this robot. A wave is resolved by a
 * matching real bullet hit, by a matching bullet collision, or by its radius passing the robot.
 * Each resolution becomes an angle offset, clamped and scaled, which is passed to the
 * GuessFactorGun through logWave. Waves stay in the waves list from update until they are 40
 * pixels past the robot, when checkWaves drops them here and from the gun's list.
 */
package app.surf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

public class EnemyTracker {
  TeamRobot robot;
  Enemy target;
  StateHistory history;
  public ArrayList waves;
  public GuessFactorGun gun;
  public int debugLevel = 1;
  public boolean useFlattener = false;
  /**
   * Counters for printStats.
   */
  long shotsFired = 0,
      shotsHit = 0;
  double powerFired = 0,
      powerHit = 0;

  public EnemyTracker(TeamRobot robot, Enemy target) {
    this.robot = robot;
    this.target = target;
    this.waves = new ArrayList();
    this.history = new StateHistory(robot, 10);
  }

  public void reset() {
    // The gun is built on the first reset and kept afterwards; later resets only clear pending
    // waves.
    if (gun == null) gun = new GuessFactorGun(robot, target, 400, debugLevel, useFlattener);
    waves.clear();
  }

  /**
   * Percentages keep one decimal: 7 hits of 30 shots gives round(233.3) / 10 = 23.3. The gun is
   * reset on every call, whatever the debug level.
   */
  public void printStats() {
    if (debugLevel > 1) {
      robot.out.println(target.summary);
      robot.out.println(
          "Bullets fired/hit: "
              + shotsFired
              + "/"
              + shotsHit
              + " ("
              + Math.round(1000.0 * shotsHit / shotsFired) / 10.0
              + "%)");
      robot.out.println(
          "Power fired/hit: "
              + (int) powerFired
              + "/"
              + (int) powerHit
              + " ("
              + Math.round(1000.0 * powerHit / powerFired) / 10.0
              + "%)");
    }
    gun.reset();
  }

  public void onHitByBullet(HitByBulletEvent e) {
    // Only the tracked enemy's bullets count toward the statistics, but any bullet is still
    // matched against the waves.
    if (e.getBullet().getName().equals(target.name)) {
      shotsHit++;
      powerHit += e.getBullet().getPower();
    }
    int i = 0;
    for (; i < waves.size(); i++) {
      BulletWave wave = (BulletWave) waves.get(i);
      double bulletTravelledSinceFiring =
          (robot.getTime() - wave.fireTime) * wave.bulletSpeed;
      // A wave matches when the bullet lies within 40 pixels of the wave's current radius, (now -
      // fireTime) * bulletSpeed, and its power is within 1 of the wave's; the first match wins.
      if (Math.abs(
                  MathUtil.distance(
                          e.getBullet().getX(),
                          e.getBullet().getY(),
                          wave.originX,
                          wave.originY)
                      - bulletTravelledSinceFiring)
              < 40
          && Math.abs(e.getBullet().getPower() - wave.bulletPower) < 1) {
        wave.hit = true;
        wave.hitX = e.getBullet().getX();
        wave.hitY = e.getBullet().getY();

        // calculate and save the GF
        double aimed =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.hitX, wave.hitY);
        double fired =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.targetX, wave.targetY);
        double offset = MathUtil.normalRelativeAngle(aimed - fired);
        // maxangle is the widest escape bearing in degrees for a robot at speed 8, e.g. asin(8 /
        // 11) ≈ 46.7 for bullet speed 11. The offset is clamped to ±maxangle and scaled by
        // wave.heading / maxangle, so offset 20, maxangle 40 and heading -1 give -0.5.
        double maxangle = Math.toDegrees(Math.asin(8 / wave.bulletSpeed));
        wave.score = Math.min(Math.max(offset, -maxangle), maxangle) * wave.heading / maxangle;
        double scoreA = gun.ratingA(wave, wave.score);
        if (Double.isNaN(scoreA)) scoreA = 0;
        double scoreB = gun.ratingB(wave, wave.score);
        if (Double.isNaN(scoreB)) scoreB = 0;
        // weight moves a fifth of the way to 1 when ratingB scores the hit higher, and a tenth of
        // the way to 0 when ratingA does, so 0.5 becomes 0.6 or 0.45. NaN counts as 0, and ties
        // leave weight unchanged.
        if (scoreB > scoreA)
          gun.weight += (1 - gun.weight) / 5;
        else if (scoreB < scoreA)
          gun.weight += (0 - gun.weight) / 10;

        // The second argument is the ticks needed to cover the initial distance; the final flag is
        // true for real-bullet resolutions and false in checkWaves.
        gun.logWave(
            wave.fireTime,
            wave.initialDistance / wave.bulletSpeed,
            wave.velocity,
            wave.flattener4,
            wave.flattener6,
            wave.flattener10,
            wave.acceleration,
            wave.wallDistance,
            wave.offsetAngle,
            wave.score,
            true);
        break;
      }
    }
    // no wave matched the bullet that hit us
    if (i == waves.size()) {
      if (debugLevel > 1) robot.out.println("No match for incoming hit!");
    }
  }

  public void onBulletHitBullet(BulletHitBulletEvent e) {
    int i = 0;
    for (; i < waves.size(); i++) {
      BulletWave wave = (BulletWave) waves.get(i);
      double bulletTravelledSinceFiring =
          (robot.getTime() - wave.fireTime) * wave.bulletSpeed;
      if (Math.abs(
                  MathUtil.distance(
                          e.getHitBullet().getX(),
                          e.getHitBullet().getY(),
                          wave.originX,
                          wave.originY)
                      - bulletTravelledSinceFiring)
              < 40
          && Math.abs(e.getHitBullet().getPower() - wave.bulletPower) < 1) {
        // Same matching and scoring as onHitByBullet, but the wave is marked broken and the score
        // is passed on without being stored in wave.score.
        wave.broken = true;
        wave.hitX = e.getHitBullet().getX();
        wave.hitY = e.getHitBullet().getY();

        // calculate and save the GF
        double aimed =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.hitX, wave.hitY);
        double fired =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.targetX, wave.targetY);
        double offset = MathUtil.normalRelativeAngle(aimed - fired);
        double maxangle = Math.toDegrees(Math.asin(8 / wave.bulletSpeed));
        offset = Math.min(Math.max(offset, -maxangle), maxangle);

        double scoreA = gun.ratingA(wave, offset * wave.heading / maxangle);
        if (Double.isNaN(scoreA)) scoreA = 0;
        double scoreB = gun.ratingB(wave, offset * wave.heading / maxangle);
        if (Double.isNaN(scoreB)) scoreB = 0;
        if (scoreB > scoreA)
          gun.weight += (1 - gun.weight) / 5;
        else if (scoreB < scoreA)
          gun.weight += (0 - gun.weight) / 10;
        gun.logWave(
            wave.fireTime,
            wave.initialDistance / wave.bulletSpeed,
            wave.velocity,
            wave.flattener4,
            wave.flattener6,
            wave.flattener10,
            wave.acceleration,
            wave.wallDistance,
            wave.offsetAngle,
            offset * wave.heading / maxangle,
            true);
        break;
      }
    }
    // no wave matched the bullet that was hit
    if (i == waves.size()) {
      if (debugLevel > 1) robot.out.println("No match for incoming bullet!");
    }
  }

  /**
   * robotState must hold this robot's recent snapshots, with the newest recorded this tick;
   * indexes past its stored history read as 0.
   */
  public void update(StateHistory robotState) {
    history.recordValues(target.x, target.y, target.heading, target.velocity);
    // Every tick with a fresh scan of the target is treated as a shot, with power equal to the
    // target's energy capped at 3.
    if (robot.getTime() == target.lastScanTime) {
      shotsFired++;
      powerFired += Math.min(target.energy, 3);
      // PI/2 minus atan2 turns the move from 4 snapshots back to 2 snapshots back into a compass
      // bearing in radians. Subtracting the heading, flipped by 180 if the robot was last moving
      // backwards, makes it relative, so distance times cosine is the progress along the direction
      // of travel; e.g. 16 pixels at 60 degrees off gives 8. The 6- and 10-snapshot values repeat
      // this.
      double openAngle4 =
          Math.PI / 2
              - Math.atan2(
                  robotState.getY(2) - robotState.getY(4),
                  robotState.getX(2) - robotState.getX(4))
              - Math.toRadians(
                  robotState.getHeading(2)
                      + ((robotState.getLastVelocity(2) < 0) ? 180 : 0));
      double flattener4 =
          MathUtil.distance(
                  robotState.getX(4),
                  robotState.getY(4),
                  robotState.getX(2),
                  robotState.getY(2))
              * Math.cos(openAngle4);
      double openAngle6 =
          Math.PI / 2
              - Math.atan2(
                  robotState.getY(2) - robotState.getY(6),
                  robotState.getX(2) - robotState.getX(6))
              - Math.toRadians(
                  robotState.getHeading(2)
                      + ((robotState.getLastVelocity(2) < 0) ? 180 : 0));
      double flattener6 =
          MathUtil.distance(
                  robotState.getX(6),
                  robotState.getY(6),
                  robotState.getX(2),
                  robotState.getY(2))
              * Math.cos(openAngle6);
      double openAngle10 =
          Math.PI / 2
              - Math.atan2(
                  robotState.getY(2) - robotState.getY(10),
                  robotState.getX(2) - robotState.getX(10))
              - Math.toRadians(
                  robotState.getHeading(2)
                      + ((robotState.getLastVelocity(2) < 0) ? 180 : 0));
      double flattener10 =
          MathUtil.distance(
                  robotState.getX(10),
                  robotState.getY(10),
                  robotState.getX(2),
                  robotState.getY(2))
              * Math.cos(openAngle10);
      // The wave is dated one tick back and centred on the target's previous logged position, with
      // this robot's state two snapshots back as its reference.
      waves.add(
          new BulletWave(
              robot,
              robot.getTime() - 1,
              history.getX(1),
              history.getY(1),
              Math.min(target.energy, 3),
              robotState.getX(2),
              robotState.getY(2),
              robotState.getHeading(2),
              robotState.getVelocity(2),
              robotState.getLastVelocity(2),
              robotState.getAcceleration(2),
              flattener4,
              flattener6,
              flattener10));
    }
    checkWaves();
  }

  public void checkWaves() {
    for (int i = 0; i < waves.size(); i++) {
      BulletWave wave = (BulletWave) waves.get(i);
      double bulletTravelledSinceFiring =
          (robot.getTime() - wave.fireTime) * wave.bulletSpeed;
      // This is negative once the wave's radius exceeds the robot's distance from the origin.
      double distanceFromWave =
          MathUtil.robotDistanceTo(robot, wave.originX, wave.originY)
              - bulletTravelledSinceFiring;
      // logged marks a wave already scored, so each wave is logged once, on the first tick its
      // radius passes the robot.
      if (distanceFromWave < 0 && !wave.logged) {
        // timeSinceHit is negative, so hitX and hitY step back along the heading to
        // where the front met the robot; an overshoot of -6 at bullet speed 14 and velocity 8
        // steps back about 3.4 pixels.
        double timeSinceHit = distanceFromWave / wave.bulletSpeed;
        wave.hitX =
            robot.getX() + timeSinceHit * robot.getVelocity() * MathUtil.sin(robot.getHeading());
        wave.hitY =
            robot.getY() + timeSinceHit * robot.getVelocity() * MathUtil.cos(robot.getHeading());

        // calculate and save the GF
        double aimed =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.hitX, wave.hitY);
        double fired =
            MathUtil.absoluteBearing(wave.originX, wave.originY, wave.targetX, wave.targetY);
        double offset = MathUtil.normalRelativeAngle(aimed - fired);
        double maxangle = Math.toDegrees(Math.asin(8 / wave.bulletSpeed));
        wave.score = Math.min(Math.max(offset, -maxangle), maxangle) * wave.heading / maxangle;
        gun.logWave(
            wave.fireTime,
            wave.initialDistance / wave.bulletSpeed,
            wave.velocity,
            wave.flattener4,
            wave.flattener6,
            wave.flattener10,
            wave.acceleration,
            wave.wallDistance,
            wave.offsetAngle,
            wave.score,
            false);
        wave.logged = true;
      }
      if (distanceFromWave < -40) {
        // this wave has passed us, and should be removed
        if (!wave.logged && debugLevel > 1) {
          robot.out.println(robot.getTime() + ": unprocessed bullet: power=" + wave.bulletPower);
        }
        // The wave is removed from both lists, and i-- keeps the next element from being skipped.
        waves.remove(i);
        gun.waves.remove(wave);
        i--;
      }
    }
  }

  public void paint(Graphics2D g) {
    for (int i = 0; i < waves.size(); i++) {
      BulletWave wave = (BulletWave) waves.get(i);
      // Draws a circle of the current radius plus a line toward the wave's target point; sin gives
      // x and cos gives y, so bearing 0 points up the y axis.
      double bulletTravelled = (robot.getTime() - wave.fireTime) * wave.bulletSpeed;
      g.setColor(Color.blue);
      g.drawOval(
          (int) (wave.originX - bulletTravelled),
          (int) (wave.originY - bulletTravelled),
          (int) (bulletTravelled * 2.0),
          (int) (bulletTravelled * 2.0));
      double aim = MathUtil.absoluteBearing(wave.originX, wave.originY, wave.targetX, wave.targetY);
      g.setColor(Color.blue.darker());
      g.drawLine(
          (int) (wave.originX),
          (int) (wave.originY),
          (int) (wave.originX + MathUtil.sin(aim) * bulletTravelled),
          (int) (wave.originY + MathUtil.cos(aim) * bulletTravelled));
    }
  }
}
