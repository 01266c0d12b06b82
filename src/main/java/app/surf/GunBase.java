package app.surf;

import java.awt.Graphics2D;
import java.util.Collection;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * GunBase
 *
 */
public abstract class GunBase {

	TeamRobot robot;
	TargetMap enemies; // All the current enemies
	boolean aimed;
	double firePower = 3.0;
	public int round = 1;
	public double minFirePower = 0.1;
	public double maxFirePower = 3;
	boolean driveWithGun = false;
	/**
	 * 10000 means no aim; the gun just follows the target's predicted bearing.
	 */
	double aimAngle = 0; // absolute angle to aim at - set to 10000 to ignore
	public long gunTurnTicks = 0, bulletsFired = 0, bulletsHit = 0;
	public double powerFired = 0, powerHit = 0;

	public GunBase(TeamRobot robot, TargetMap enemies) {
		this.robot = robot;
		this.enemies = enemies;
	}

	/**
	 * reset - Resets the gun for a new round
	 */
	public void reset() {
		aimed = false;
		if (robot.getOthers() > 4) {
			robot.setTurnGunRight(180);
			robot.turnRadarRight(360);
		}
	}

	/**
	 * findTarget - picks the enemy with the lowest weighted threat
	 */
	protected Enemy findTarget() {
		Enemy bestEnemy = null;
		double bestValue = Double.POSITIVE_INFINITY;

		for (Enemy e : (Collection<Enemy>) enemies.values()) { // adjust threat
			// Lower threat wins; current target, last shooter and stopped enemies are made more
			// attractive.
			double threat = e.threatLevel(robot) * (e == enemies.target ? 0.9 : 1.0) *
					(e.name == enemies.lastHitByName ? 0.9 : 1.0) * (e.stopped ? 0.80 : 1.0);

			if (!robot.isTeammate(e.name) && e.alive && threat < bestValue &&
					e.lastScanTime > robot.getTime() - 32) {
				bestEnemy = e;
				bestValue = threat;
			}
		}
		return bestEnemy;
	}

	public abstract double computeFirePower(Enemy enemy);

	public abstract double computeAim(Enemy enemy);

	public void onScanned(ScannedRobotEvent e) {

	}

	public void onBulletHit(BulletHitEvent event) {
		bulletsHit++;
		powerHit += event.getBullet().getPower();
	}

	public void onBulletHitBullet(BulletHitBulletEvent event) {

	}

	public void onBulletMissed(BulletMissedEvent event) {

	}

	public void onMessage(MessageEvent e) {

	}

	/**
	 * fire - Fires the gun
	 */
	public void fire() {

		Bullet bullet = null;

		// check target is alive
		if (enemies.target != null && !enemies.target.alive) {
			enemies.target = null;
		}

		// find a new target if we need one
		if (enemies.target == null) {
			aimed = false;
			enemies.target = findTarget();
		}

		// aim/fire if we have a target
		if (enemies.target != null) {

			if (!aimed) {
				// get best target if not aiming at one already
				enemies.target = findTarget();
			}

			if (enemies.target == null) {
				// no target found - quit
				return;
			}

			// set bullet power for this shot
			firePower = computeFirePower(enemies.target);

			// Turn toward the enemy when firing is more than two cooling ticks away or energy
			// cannot pay for the shot.
			if (robot.getGunHeat() > robot.getGunCoolingRate() * 2 || robot.getEnergy() < firePower ||
					firePower == 0) {
				// the gun will not be ready on the next turn
				aimed = false;
				robot.setTurnGunRight(MathUtil.normalizeRelative(MathUtil.absoluteBearing(robot.getX(),
						robot.getY(), enemies.target.x, enemies.target.y) - robot.getGunHeading()));
			} else if (aimed && robot.getGunTurnRemaining() == 0 && robot.getGunHeat() == 0) {
				// do the shot
				bullet = robot.setFireBullet(firePower);
				aimed = false;
			} else {
				if (aimed && robot.getGunTurnRemaining() != 0 && robot.getGunHeat() == 0) {
					// count wasted ticks
					gunTurnTicks++;
				}
				// Zero energy and zero speed mark a disabled enemy; a 0.1 shot aims at it from the
				// robot's predicted next position.
				if (enemies.target.energy == 0 && enemies.target.velocity == 0) {
					// we're doing a deathbot shoot-to-guess
					double turn = 0;
					if (robot.getTurnRemaining() >= 0) {
						// Body turn rate limit is 10 - 0.75*|v| degrees per tick.
						turn = Math.min(robot.getTurnRemaining(), 10 - 0.75 * Math.abs(robot.getVelocity()));
					} else {
						turn = Math.max(robot.getTurnRemaining(), -10 + 0.75 * Math.abs(robot.getVelocity()));
					}
					double bearing = robot.getHeading() + turn;

					// compute bearing to use for shoot-to-guess targetting
					bearing = MathUtil.absoluteBearing(robot.getX() + robot.getVelocity() * MathUtil.sin(bearing),
							robot.getY() + robot.getVelocity() * MathUtil.cos(bearing),
							enemies.target.x, enemies.target.y);
					firePower = 0.1;
					aimAngle = bearing;
				} else {
					aimAngle = computeAim(enemies.target);
				}

				// aim the gun
				if (aimAngle != 10000) {
					robot.setTurnGunRight(MathUtil.normalizeRelative(aimAngle - robot.getGunHeading()));
					if (driveWithGun) {
						robot.setTurnRight(robot.getGunTurnRemaining());
					}
					aimed = true;
				} else {
					// no aim required - just move the gun
					double turn = 0;
					if (robot.getTurnRemaining() >= 0) {
						turn = Math.min(robot.getTurnRemaining(), 10 - 0.75 * Math.abs(robot.getVelocity()));
					} else {
						turn = Math.max(robot.getTurnRemaining(), -10 + 0.75 * Math.abs(robot.getVelocity()));
					}
					double bearing = robot.getHeading() + turn;
					bearing = MathUtil.absoluteBearing(robot.getX() + robot.getVelocity() * MathUtil.sin(bearing),
							robot.getY() + robot.getVelocity() * MathUtil.cos(bearing),
							enemies.target.x, enemies.target.y);
					robot.setTurnGunRight(MathUtil.normalizeRelative(bearing - robot.getGunHeading()));
				}
			}
		} else {
			// With no target the gun follows the radar; with no enemies left it fires 0.1 shots.
			robot.setTurnGunRight(robot.getRadarTurnRemaining());
			if (robot.getOthers() == 0) {
				robot.setFire(.1);
			}
		}

		// Stats and the subclass hook run only for an actual shot.
		if (bullet != null) {
			onBulletFired(bullet);
		}
	}

	public void onBulletFired(Bullet bullet) {
		bulletsFired++;
		powerFired += bullet.getPower();
	}

	public void printStats() {
		// Stats
		if (round > 1) {
			// Printed only after the first round, so the zero denominators of round one are never
			// divided.
			robot.out.println("Bullets fired/hit: " + bulletsFired + "/" + bulletsHit + " (" +
					(Math.round(bulletsHit * 1000.0 / bulletsFired) / 10.0) + "%)");
			robot.out.println("Power fired/hit: " + (int) powerFired + "/" + (int) powerHit + " (" +
					(Math.round(powerHit * 1000.0 / powerFired) / 10.0) + "%)");
		}
	}

	public void paint(Graphics2D g) {
	}
}
