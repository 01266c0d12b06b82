package app.surf;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * TargetMap performs two tasks - keeps track of all of the current enemy robots - performs radar sweeps
 * 
 */
public class TargetMap extends HashMap {

	/**
	 * TargetMap maps enemy name to Enemy; its raw HashMap type forces casts on every read.
	 */
	private TeamRobot robot;
	public Enemy target;
	public String lastHitByName; // last enemy that shot at us
	private int direction = 1; // last radar turn direction	
	private long lastReverseTime;
	public int count = 0;

	public TargetMap(TeamRobot robot) {
		super();
		this.robot = robot;
		reset();
	}

	// reset for new round
	public void reset() {
		// Scans older than this count as found after a finished sweep.
		lastReverseTime = 5;
		for (Iterator i = this.values().iterator(); i.hasNext();) {
			Enemy enemy = (Enemy) i.next();
			enemy.reset();
		}
		target = null;
	}

	// update for this tick
	public void updateEnemies() {
		for (Iterator i = this.values().iterator(); i.hasNext();) {
			Enemy enemy = (Enemy) i.next();
			enemy.update();
		}
	}

	// sweep radar
	public void sweepRadar() {
		long time = robot.getTime();

		// get the first living enemy
		Enemy enemy = null;
		for (Enemy e : (Collection<Enemy>) this.values()) {
			if (e.alive) {
				enemy = e;
				break;
			}
		}

		// With nobody left, turn at least 90 degrees further so the radar keeps moving.
		if (robot.getOthers() == 0) {
			// no enemies to find, keep the radar turning
			double bearing = 360.0 - robot.getRadarHeading();
			// Adds a full turn when the turn back to north would be under 90 degrees.
			robot.setTurnRadarRight(bearing < 90 ? bearing + 360.0 : bearing);
		} else if (robot.getOthers() == 1 && enemy != null && (robot.getTime() - enemy.lastScanTime < 5)) {
			// Perform focused scan on the single living enemy
			double bearing = MathUtil.normalizeRelative(robot.getRadarHeading() - MathUtil.bearingTo(robot, enemy.x, enemy.y));
			// Overshoots the enemy by 15 degrees so the beam sweeps past it and it stays in view
			// each tick.
			robot.setTurnRadarLeft(bearing < 0 ? bearing - 15 : bearing + 15);
		} else {
			// scan other robots

			// check to see if anything recently found
			boolean anybody_found_left = false;
			boolean anybody_found_right = false;
			for (Enemy e : (Collection<Enemy>) this.values()) {
				// Only enemies seen within the last 20 ticks count; lastScanTime <= time skips
				// entries from an earlier round.
				if (!robot.isTeammate(e.name) && e.alive && e.lastScanTime <= time && (time - e.lastScanTime < 20)) {
					// Seen before the last reversal means the sweep already passed it, so no
					// reversal is forced.
					if (e.lastScanTime < lastReverseTime) {
						// the bot had finished sweeping and has now found an enemy
						anybody_found_left = true;
						anybody_found_right = true;
						break;
					} else {
						// See if we detected this robot turning with or against our
						// rotation direction
						double bearing = MathUtil.normalizeRelative(robot.getRadarHeading() - MathUtil.bearingTo(robot, e.x, e.y));
						if (bearing > 0) {
							anybody_found_right = true;
						}
						if (bearing < 0) {
							anybody_found_left = true;
						}
					}
				}
			}

			// reverse direction and sweep if needed
			if ((anybody_found_left || anybody_found_right) &&
					(((direction == 1) && !anybody_found_left) || ((direction == -1) && !anybody_found_right))) {
				direction = -direction;
				lastReverseTime = time;
			}

			// Turn radar by 10000 degrees in the new direction
			robot.setTurnRadarRight(10000 * direction);
		}
	}

	public void onScanned(ScannedRobotEvent e) {
		Enemy enemy = (Enemy) this.get(e.getName());
		if (enemy == null) {
			put(e.getName(), enemy = new Enemy(robot, e.getName()));
		}
		enemy.onScanned(e);
		// Locks the target at once when only one enemy remains.
		if (robot.getOthers() == 1 && target == null) {
			target = enemy;
		}
	}

	public void onRobotDeath(RobotDeathEvent e) {
		Enemy enemy = (Enemy) this.get(e.getName());
		if (enemy != null) {
			enemy.alive = false;
		}
	}

	public void onBulletHit(BulletHitEvent e) {
		Enemy enemy = (Enemy) this.get(e.getName());
		if (enemy != null) {
			enemy.onBulletHit(e);
		}
	}

	public void onHitRobot(HitRobotEvent e) {
		Enemy enemy = (Enemy) this.get(e.getName());
		if (enemy != null) {
			enemy.onHitRobot(e);
		}
	}

	public void onHitByBullet(HitByBulletEvent e) {
		lastHitByName = e.getName();
		Enemy enemy = (Enemy) this.get(e.getName());
		if (enemy != null) {
			enemy.onHitByBullet(e);
		}
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		// The enemy is named by the bullet that was hit, not by ours.
		Enemy enemy = (Enemy) this.get(e.getHitBullet().getName());
		if (enemy != null) {
			enemy.onBulletHitBullet(e);
		}
	}

	public void paint(Graphics2D g) {

	}
}
