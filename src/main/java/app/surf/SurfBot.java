/*
 * The robot Robocode starts. Robocode makes a new instance every round, so the modules are built
 * once, kept in static fields and reset each round; each tick runs them in turn.
 */
package app.surf;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class SurfBot extends TeamRobot {
  static TargetMap enemies;
  static PrecisionGun gun;
  static SurfRobot movement;

  @Override
  public void run() {
    // The modules are built only while enemies is still null, so only the first round in this JVM
    // builds them and later rounds go straight to the resets. The gun and movement are given the
    // map, so the map has to be built first.
    if (enemies == null) {
      enemies = new TargetMap(this);
      gun = new PrecisionGun(this, enemies);
      movement = new SurfRobot(this, enemies);
    }
    // With these three flags set, the gun ignores body turns and the radar ignores gun and body
    // turns, so the turns that the modules request for each part do not add to one another.
    setAdjustGunForRobotTurn(true);
    setAdjustRadarForGunTurn(true);
    setAdjustRadarForRobotTurn(true);
    enemies.reset();
    gun.reset();
    movement.reset();
    // Each pass queues the modules' actions and execute() ends the tick. The map is updated and
    // the radar swept before the gun and movement run in that same tick.
    while (true) {
      enemies.updateEnemies();
      enemies.sweepRadar();
      gun.fire();
      movement.run();
      execute();
    }
  }

  @Override
  public void onScannedRobot(ScannedRobotEvent e) {
    // The map records the scan before the gun handles the same event.
    enemies.onScanned(e);
    gun.onScanned(e);
  }

  @Override
  public void onRobotDeath(RobotDeathEvent e) {
    enemies.onRobotDeath(e);
  }

  @Override
  public void onBulletHit(BulletHitEvent e) {
    enemies.onBulletHit(e);
    gun.onBulletHit(e);
  }

  @Override
  public void onBulletHitBullet(BulletHitBulletEvent e) {
    enemies.onBulletHitBullet(e);
    gun.onBulletHitBullet(e);
    movement.onBulletHitBullet(e);
  }

  @Override
  public void onBulletMissed(BulletMissedEvent e) {
    gun.onBulletMissed(e);
  }

  @Override
  public void onHitByBullet(HitByBulletEvent e) {
    enemies.onHitByBullet(e);
    movement.onHitByBullet(e);
  }

  @Override
  public void onHitRobot(HitRobotEvent e) {
    enemies.onHitRobot(e);
  }

  @Override
  public void onMessageReceived(MessageEvent e) {
    gun.onMessage(e);
  }

  @Override
  public void onPaint(Graphics2D g) {
    gun.paint(g);
    movement.paint(g);
  }

  @Override
  public void onRoundEnded(RoundEndedEvent e) {
    gun.printStats();
    movement.update();
    // The counter goes up after printStats, so the print still sees the number of the round that
    // is ending.
    gun.round++;
  }
}
