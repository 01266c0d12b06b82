/*
 * Drives wave-surfing movement against one enemy at a time, with one EnemyTracker per enemy kept
 * in a map. Each run tick records this robot's state and lets the tracker add and resolve waves.
 * It then scores three moves (keep going, reverse, stop) by simulating the robot forward through
 * the pending waves in evaluateDanger. The cheapest move sets direction and maxSpeed, and
 * chooseMovement turns the nearest unreached wave origin, or the target, into a goAngle that
 * orbits it near targetDistance while bending away from walls. evaluateDanger reuses
 * chooseMovement and these fields, restoring them before it returns.
 */
package app.surf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

public class SurfRobot extends ModuleBase {
  private double direction = 1.0;
  private double goAngle = 0.0;
  private double maxSpeed = 8.0;
  private double cruiseSpeed = 8.0;
  private double targetDistance = 450;
  double dangerThreshold = 200;
  double bulletMargin = 20;
  private double wallMargin = 10.0;
  /**
   * These are static, so they are shared by every instance and rewritten by each constructor; a
   * width of 36 gives 18 and 143.
   */
  private static double halfRobotWidth, wallSmoothDistance;
  public int debugLevel = 1;
  public boolean useFlattener = true;
  Enemy target;
  StateHistory history;
  HashMap trackers;
  EnemyTracker tracker;
  String targetName = "";

  public SurfRobot(TeamRobot robot, TargetMap map) {
    super(robot, map);
    this.robot.setColors(Color.darkGray, Color.red.darker(), Color.orange.darker().darker().darker());
    history = new StateHistory(this.robot, 10);
    trackers = new HashMap();
    halfRobotWidth = this.robot.getWidth() / 2;
    wallSmoothDistance = 125.0 + halfRobotWidth;
  }

  @Override
  public void reset() {
    history.reset();
    targetName = "";
    target = null;
    // Trackers and their guns persist across resets; each reset only clears a tracker's pending
    // waves.
    for (EnemyTracker t : (Collection<EnemyTracker>) trackers.values()) {
      t.reset();
    }
  }

  @Override
  public void onHitByBullet(HitByBulletEvent e) {
    if (tracker != null) {
      tracker.onHitByBullet(e);
    }
  }

  @Override
  public void onBulletHitBullet(BulletHitBulletEvent e) {
    if (tracker != null) {
      tracker.onBulletHitBullet(e);
    }
  }

  @Override
  public void run() {
    if (enemies.target != null && target != enemies.target) {
      target = enemies.target;
      // The map is keyed by the Enemy object itself, not by name.
      tracker = (EnemyTracker) trackers.get(target);
      if (tracker == null) {
        trackers.put(target, tracker = new EnemyTracker(robot, target));
      }
      tracker.debugLevel = debugLevel;
      tracker.useFlattener = useFlattener;
      tracker.reset();
      targetName = target.name;
    }
    if (target != null) {
      // This must come before tracker.update, which reads this history from index 2 back.
      history.recordRobot();
      tracker.update(history);

      // conduct a very simple non-deterministic search for the
      // safest path ahead
      double[][] option = {
        {direction, cruiseSpeed, evaluateDanger(direction, cruiseSpeed)},
        {-direction, cruiseSpeed, evaluateDanger(-direction, cruiseSpeed)},
        {
          direction,
          0,
          evaluateDanger(Math.random() > 0.5 ? direction : -direction, 0)
        } // speed 0: stop in place
      };
      // Only a strictly lower danger replaces the best, so ties, including all three being
      // infinite, favour keep going, then reverse. The stop option is scored with a random
      // direction but keeps the current direction when chosen.
      int optimum = 0;
      for (int i = 1; i < option.length; i++) {
        if (option[i][2] < option[optimum][2]) {
          optimum = i;
        }
      }

      direction = option[optimum][0];
      maxSpeed = option[optimum][1];

      // Orbit the origin of the nearest wave that has not yet reached the robot and is not matched
      // to a hit or collision, or orbit the target when none is pending.
      double bestX = target.x, bestY = target.y;
      double closestDistance = Double.POSITIVE_INFINITY;
      for (int i = 0; i < tracker.waves.size(); i++) {
        BulletWave wave = (BulletWave) tracker.waves.get(i);
        double distance = wave.distanceFromWave(robot);
        if (distance > 0 && distance < closestDistance && !wave.hit && !wave.broken) {
          closestDistance = distance;
          bestX = wave.originX;
          bestY = wave.originY;
        }
      }
      chooseMovement(robot.getX(), robot.getY(), robot.getHeading(), robot.getVelocity(), bestX, bestY);
    }
    // Steering runs every tick, even without a target, using the last goAngle.
    MathUtil.steerTowards(robot, goAngle);
    // slow down while a sharp turn is still pending
    if (Math.abs(robot.getTurnRemaining()) > 22.5) {
      robot.setMaxVelocity(3);
    } else {
      robot.setMaxVelocity(maxSpeed);
    }
    robot.setAhead(100 * direction);
  }

  private void chooseMovement(
      double myX,
      double myY,
      double myHeading,
      double myVelocity,
      double targetX,
      double targetY) {
    // first, keep the target point within the bounds of the field minus some margin
    targetX = Math.max(150, Math.min((robot.getBattleFieldWidth() - 150), targetX));
    targetY = Math.max(150, Math.min((robot.getBattleFieldHeight() - 150), targetY));

    // next, calculate the absolute angle to the coordinates we're heading towards and the distance
    double absAngle = MathUtil.absoluteBearing(myX, myY, targetX, targetY);
    double distance = MathUtil.distance(myX, myY, targetX, targetY);

    // find the relative angle to the end point
    double relAngle = MathUtil.normalRelativeAngle(absAngle - myHeading);

    // start off by going in a direction perpendicular to the line to the end point
    if (relAngle > 0) {
      // relAngle > 0 puts the point to the right of the heading, and absAngle - 90 is then the
      // perpendicular within 90 degrees of the current heading; likewise absAngle + 90 when the
      // point is on the left.
      goAngle = absAngle - 90;
    } else {
      goAngle = absAngle + 90;
    }

    // find the offset angle for adjusting our approach to the end point based on the
    // difference between our actual distance and our desired distance
    double offsetAngle = Math.min(Math.abs(distance - targetDistance) / 10.0, 20);
    if (myVelocity == 0 || Math.abs(distance - targetDistance) < 50) offsetAngle = 0;

    // next, adjust our approach to the end point according to the difference between our
    // distance and our desired distance
    if (relAngle > 0) {
      // Tilt toward the point when farther than targetDistance and away from it when nearer;
      // direction flips the tilt so it holds for reverse travel too.
      if (distance > targetDistance) {
        goAngle += offsetAngle * direction;
      } else {
        goAngle -= offsetAngle * direction;
      }
    } else {
      if (distance > targetDistance) {
        goAngle -= offsetAngle * direction;
      } else {
        goAngle += offsetAngle * direction;
      }
    }

    // next, correct the angle to the proper range (0<=angle<360)
    goAngle %= 360;
    // Java % keeps the sign, so -30 stays -30 and then becomes 330.
    if (goAngle < 0) goAngle += 360;

    // now make sure we won't head directly into a wall

    // the angle we will actually travel along
    double dangerAngle = goAngle;
    // if going backwards, we flip the angle
    if (direction < 0) {
      dangerAngle = (dangerAngle + 180) % 360;
    }
    // The sign of relAngle picks the bend: positive keeps the travel heading at least adjust
    // degrees clockwise from straight into a wall, negative keeps it that far counter-clockwise.
    relAngle = MathUtil.normalRelativeAngle(absAngle - dangerAngle);
    // check against the southern wall
    wallMargin = 10;
    // adjust grows linearly from 0 at the zone edge, wallSmoothDistance + halfRobotWidth from the
    // wall, to 90 at halfRobotWidth; with width 36, myY 90 gives (143 - 90 + 18) / 143 * 90 ≈ 44.7
    // degrees.
    if (myY < (wallSmoothDistance + halfRobotWidth)) {
      wallMargin = 4;
      double distanceFromWall = wallSmoothDistance - myY + halfRobotWidth;
      double adjust = (distanceFromWall / wallSmoothDistance) * 90;
      // Headings in this wall's half, between 90 and 270, are raised to at least 180 + adjust or
      // lowered to at most 180 - adjust.
      if (relAngle > 0 && (dangerAngle < 270 && dangerAngle > 90)) {
        dangerAngle = Math.max(180.0 + adjust, dangerAngle);
      }
      if (relAngle < 0 && (dangerAngle < 270 && dangerAngle > 90)) {
        dangerAngle = Math.min(180.0 - adjust, dangerAngle);
      }
    }
    // check against the northern wall
    if (myY > robot.getBattleFieldHeight() - wallSmoothDistance - halfRobotWidth) {
      wallMargin = 4;
      double distanceFromWall = myY + halfRobotWidth - (robot.getBattleFieldHeight() - wallSmoothDistance);
      double adjust = (distanceFromWall / wallSmoothDistance) * 90;
      if (relAngle > 0) {
        // Headings west of north become 0 here, and headings east of north become 360 below, so
        // the clamp against adjust needs no wraparound.
        if (dangerAngle > 270) {
          dangerAngle = 0;
        }
        if (dangerAngle < 90 || dangerAngle > 270) {
          dangerAngle = Math.max(adjust, dangerAngle);
        }
      }
      if (relAngle < 0) {
        if (dangerAngle < 90) {
          dangerAngle = 360;
        }
        if (dangerAngle < 90 || dangerAngle > 270) {
          dangerAngle = Math.min(360.0 - adjust, dangerAngle);
        }
      }
    }
    // check against a westerly wall
    if (myX < (wallSmoothDistance + halfRobotWidth)) {
      wallMargin = 4;
      double distanceFromWall = wallSmoothDistance - myX + halfRobotWidth;
      double adjust = (distanceFromWall / wallSmoothDistance) * 90.0;
      if (relAngle > 0 && (dangerAngle > 180)) {
        dangerAngle = Math.max(270 + adjust, dangerAngle);
      }
      if (relAngle < 0 && (dangerAngle > 180)) {
        dangerAngle = Math.min(270 - adjust, dangerAngle);
      }
    }
    // check against an easterly wall
    if (myX > robot.getBattleFieldWidth() - wallSmoothDistance - halfRobotWidth) {
      wallMargin = 4;
      double distanceFromWall = myX + halfRobotWidth - (robot.getBattleFieldWidth() - wallSmoothDistance);
      double adjust = (distanceFromWall / wallSmoothDistance) * 90;
      if (relAngle > 0 && dangerAngle < 180) {
        dangerAngle = Math.max(90 + adjust, dangerAngle);
      }
      if (relAngle < 0 && dangerAngle < 180) {
        dangerAngle = Math.min(90 - adjust, dangerAngle);
      }
    }
    // correct goAngle back for use with painting and such
    goAngle = dangerAngle;
    // if going backwards, we flip the angle
    if (direction < 0) {
      goAngle = (dangerAngle + 180) % 360;
    }
  }

  /**
   * Danger of holding evalDirection at evalVelocity: the robot is simulated until every copied
   * wave is reached or dropped and at least 15 ticks have passed. Each reached wave adds
   * gun.dangerAt at its predicted guess factor, times bulletPower over the squared ticks (at least
   * 1) before the real wave reaches the robot. Power 2 ten ticks away therefore adds 0.02 times
   * the rating, and half a tick away adds 2 times. Leaving 15 pixels of a side wall, ending aimed
   * at the target, or closing inside dangerThreshold adds infinity.
   */
  public double evaluateDanger(double evalDirection, double evalVelocity) {
    double danger = 0;
    double originalDistance = MathUtil.robotDistanceTo(robot, target.x, target.y);

    // save the values that are important for travel prediction
    double oldAngle = goAngle, oldDirection = direction, oldMaxSpeed = maxSpeed;
    direction = evalDirection;
    maxSpeed = evalVelocity;
    double myX = robot.getX(),
        myY = robot.getY(),
        myVelocity = robot.getVelocity(),
        myHeading = robot.getHeading(),
        targetX = target.x,
        targetY = target.y;
    long startingTime = robot.getTime();

    // simulate forward
    int size = tracker.waves.size();
    // Copy the waves so they can be nulled as they resolve without touching tracker.waves; n
    // counts entries still live.
    BulletWave[] shadow = new BulletWave[size];
    for (int i = 0; i < size; i++) {
      shadow[i] = (BulletWave) tracker.waves.get(i);
    }
    int n = size;
    // startingTime is the simulated clock, so startingTime - robot.getTime() counts simulated
    // ticks.
    while (n > 0 || (startingTime - robot.getTime() < 15)) {
      // find the closest wave to us
      double bestX = target.x, bestY = target.y;
      double closestDistance = Double.POSITIVE_INFINITY;
      for (int i = 0; i < size; i++) {
        if (shadow[i] != null) {
          double distance = shadow[i].distanceFromWave(myX, myY, startingTime);
          if (distance < -40 || shadow[i].hit || shadow[i].broken) {
            // we've passed this wave or it's broken
            shadow[i] = null;
            n--;
          } else if (distance < 0) {
            // we've hit this wave
            double timeSinceHit = distance / shadow[i].bulletSpeed;
            // Step back along the predicted heading by the overshoot, as checkWaves does, to where
            // the front met the robot.
            double hitX = myX + timeSinceHit * myVelocity * MathUtil.sin(myHeading);
            double hitY = myY + timeSinceHit * myVelocity * MathUtil.cos(myHeading);

            // weight the bullet power by the inverse square of the time until the wave arrives
            double damage =
                shadow[i].bulletPower
                    / Math.pow(Math.max(shadow[i].distanceFromWave(robot) / shadow[i].bulletSpeed, 1), 2);
            // guess factor of the predicted hit point on this wave
            double aimed = MathUtil.absoluteBearing(shadow[i].originX, shadow[i].originY, hitX, hitY);
            double fired =
                MathUtil.absoluteBearing(shadow[i].originX, shadow[i].originY, shadow[i].targetX, shadow[i].targetY);
            double offset = MathUtil.normalRelativeAngle(aimed - fired);
            double maxangle = Math.toDegrees(Math.asin(8 / shadow[i].bulletSpeed));
            offset = Math.min(Math.max(offset, -maxangle), maxangle);
            double rating = tracker.gun.dangerAt(shadow[i], offset * shadow[i].heading / maxangle);

            danger += rating * damage;
            shadow[i] = null;
            n--;
          }
          if (shadow[i] != null) {
            if (distance < closestDistance && distance > 0) {
              closestDistance = distance;
              bestX = shadow[i].originX;
              bestY = shadow[i].originY;
            }
          }
        }
      }
      chooseMovement(myX, myY, myHeading, myVelocity, bestX, bestY);

      // simulate one tick of robot physics
      double maxTurn = 10 - 0.75 * Math.abs(myVelocity);
      double turn = MathUtil.normalRelativeAngle(goAngle - myHeading);
      double maxVel = Math.abs(turn) > 22.5 ? 3.0 : maxSpeed;
      turn = (turn < 0) ? Math.max(turn, -maxTurn) : Math.min(turn, maxTurn);
      myHeading += turn;
      double newVel = ((myVelocity * direction) < 0) ? 0 : (maxVel * direction);
      if (myVelocity < 0) {
        if (myVelocity < newVel)
          myVelocity = Math.min(myVelocity + 2, newVel);
        else
          myVelocity = Math.max(myVelocity - 1, newVel);
      } else {
        if (myVelocity > newVel)
          myVelocity = Math.max(myVelocity - 2, newVel);
        else
          myVelocity = Math.min(myVelocity + 1, newVel);
      }

      // update location
      myX += MathUtil.sin(myHeading) * myVelocity;
      if (myX < 15 || myX > (robot.getBattleFieldWidth() - 15)) {
        danger += Double.POSITIVE_INFINITY;
      }
      myY += MathUtil.cos(myHeading) * myVelocity;
      // y is clamped 20 from the walls before its check, while x outside 15 pixels adds infinity
      // directly.
      myY = Math.max(20, Math.min(robot.getBattleFieldHeight() - 20, myY));
      if (myY < 15 || myY > (robot.getBattleFieldHeight() - 15)) {
        danger += Double.POSITIVE_INFINITY;
      }

      // advance time
      startingTime++;
    }

    // reject ending up moving straight at the target
    if (myVelocity != 0
        && Math.abs(
            MathUtil.normalRelativeAngle(
                MathUtil.absoluteBearing(myX, myY, target.x, target.y)
                    - (goAngle + ((direction < 0) ? 180 : 0))))
            < bulletMargin) {
      danger += Double.POSITIVE_INFINITY;
    }

    // Closing inside dangerThreshold counts only if the path ended nearer than it started. The
    // check above uses goAngle, flipped for reverse, as the travel heading and rejects it within
    // bulletMargin degrees of the bearing to the target.
    double distance = MathUtil.distance(myX, myY, target.x, target.y);
    if (distance < dangerThreshold && distance < originalDistance) {
      danger += Double.POSITIVE_INFINITY;
    }

    // restore values that are important for travel prediction
    goAngle = oldAngle;
    direction = oldDirection;
    maxSpeed = oldMaxSpeed;
    return danger;
  }

  @Override
  public void update() {
    // printStats also resets each tracker's gun.
    for (EnemyTracker t : (Collection<EnemyTracker>) trackers.values()) {
      t.printStats();
    }
  }

  @Override
  public void paint(Graphics2D g) {
    for (EnemyTracker t : (Collection<EnemyTracker>) trackers.values()) {
      t.paint(g);
    }
  }
}
