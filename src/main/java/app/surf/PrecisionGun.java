/*
 * Gun that sets aim and bullet power per enemy: with one opponent left it keeps a WaveGun per
 * enemy name, records a clamped guess factor for each fired bullet and hands it to every WaveGun
 * when that bullet hits an enemy or another bullet; with more opponents it keeps a WaveSurfer per
 * name, fed by scans and TeamMessage objects. computeAim picks between the two, and
 * computeFirePower applies distance, energy and enemy-energy rules in a fixed order, later rules
 * overriding earlier ones.
 */
package app.surf;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Precision Gun module
 */
public class PrecisionGun extends GunBase {

	/**
	 * fireControllers and waveGuns are keyed by enemy name, bulletShots by the fired Bullet; the
	 * maps are raw, so every read needs a cast.
	 */
	HashMap fireControllers = new HashMap();
	HashMap waveGuns = new HashMap();
	HashMap bulletShots = new HashMap();

	/**
	 * Per-bullet record: the guess factor, within -1 to 1, and the enemy's absolute speed
	 * truncated to int at fire time.
	 */
	public class ShotInfo {
		public double factor;
		public int velocity;
	}

	public PrecisionGun(TeamRobot robot, TargetMap enemies) {
		super(robot, enemies);
	}

	@Override
	public void onBulletFired(Bullet bullet) {

		super.onBulletFired(bullet);

		// In melee no ShotInfo is stored, so the later hit, collision and miss handlers find
		// nothing for those bullets.
		if (robot.getOthers() > 1) {
			// only guess factor learning against a single bot
			return;
		}

		// calculate surf factor
		double gunBearing = MathUtil.normalizeRelative(robot.getGunHeading()
		        - MathUtil.absoluteBearing(robot.getX(), robot.getY(), enemies.target.x, enemies.target.y));
		// Escape angle for an enemy moving at 8: a power 3 bullet travels at 11, and asin(8/11) is
		// about 46.7 degrees; the gun offset is clamped to plus or minus that.
		double maxEscapeAngle = Math.toDegrees(Math.asin(8 / (20 - 3 * bullet.getPower())));
		gunBearing = Math.max(gunBearing, -maxEscapeAngle);
		gunBearing = Math.min(gunBearing, maxEscapeAngle);
		// +1 when the enemy's travel direction (heading turned 180 while reversing) minus the
		// bullet heading normalizes to a positive angle, otherwise -1, so the factor's sign
		// follows the enemy's direction.
		double lateralSign = (MathUtil.normalizeRelative(enemies.target.heading
		        + ((enemies.target.velocity < 0) ? 180 : 0) - bullet.getHeading()) > 0) ? 1 : -1;
		// Example: an offset of 23.3 degrees at power 3 with lateralSign -1 gives a factor of
		// about -0.5.
		double surfFactor = lateralSign * gunBearing / maxEscapeAngle;

		ShotInfo shot = new ShotInfo();
		shot.factor = surfFactor;
		shot.velocity = (int) Math.abs(enemies.target.velocity);
		bulletShots.put(bullet, shot);
	}

	@Override
	public void onBulletHit(BulletHitEvent event) {
		super.onBulletHit(event);

		// Removing the entry stops bulletShots from growing with every bullet.
		ShotInfo shot = (ShotInfo) bulletShots.remove(event.getBullet());
		if (shot != null) {

			// we hit, so pass this shot's factor to every wave gun
			for (Iterator i = waveGuns.values().iterator(); i.hasNext();) {
				WaveGun waveGun = (WaveGun) i.next();
				waveGun.lastHitFactor = shot.factor;
			}
		}
	}

	@Override
	public void onBulletHitBullet(BulletHitBulletEvent event) {
		super.onBulletHitBullet(event);

		ShotInfo shot = (ShotInfo) bulletShots.remove(event.getBullet());
		if (shot != null) {

			// pass this shot's factor to every wave gun
			for (Iterator i = waveGuns.values().iterator(); i.hasNext();) {
				WaveGun waveGun = (WaveGun) i.next();
				waveGun.lastHitFactor = shot.factor;
			}
		}
	}

	@Override
	public void onBulletMissed(BulletMissedEvent event) {
		bulletShots.remove(event.getBullet());
	}

	@Override
	public void onScanned(ScannedRobotEvent e) {
		// enemy.name is read without a null check, so the enemy must already be in the map, as
		// TargetMap.onScanned puts it there.
		Enemy enemy = (Enemy) enemies.get(e.getName());

		if (robot.getOthers() > 1) {

			WaveSurfer fireController = (WaveSurfer) fireControllers.get(enemy.name);

			if (fireController == null) {
				fireControllers.put(enemy.name, fireController = new WaveSurfer(robot, enemy.name));
			}

			// Compute bullet power
			fireController.firePower = computeFirePower(enemy);
			fireController.broadcastWave(e);

		} else {

			// single enemy strategy
			WaveGun waveGun = (WaveGun) waveGuns.get(enemy.name);

			if (waveGun == null) {
				waveGuns.put(enemy.name, waveGun = new WaveGun(robot, enemy.name));
			}

			// Compute bullet power
			waveGun.bulletPower = computeFirePower(enemy);

			// While driving with the gun at 0.1 energy or less, the scan is not passed to the wave
			// gun.
			if (!driveWithGun || robot.getEnergy() > 0.1) {
				waveGun.onScanned(e);
			}
		}
	}

	@Override
	public void onMessage(MessageEvent e) {
		// Only TeamMessage payloads are used, and only for names that already have a surfer from a
		// local scan.
		if (e.getMessage() instanceof TeamMessage) {
			TeamMessage msg = (TeamMessage) e.getMessage();
			WaveSurfer fireController = (WaveSurfer) fireControllers.get(msg.name);
			if (fireController != null) {
				fireController.registerWave(msg);
			}
		}
	}

	@Override
	public double computeFirePower(Enemy enemy) {

		if (enemy == null)
			return 0;
		double enemyDistance = MathUtil.distanceTo(robot, enemy.x, enemy.y);
		double firePower = 0;

		// At low energy in melee, scale power with distance
		if (robot.getEnergy() < 50 && robot.getOthers() > 1) {
			if (enemyDistance < 150) {
				firePower = 3.0;
			} else if (enemyDistance < 800) {
				// Example: at distance 400 this gives 400/800*3 = 1.5.
				firePower = ((800 - enemyDistance) / (800)) * 3;
			} else {
				firePower = 0.1;
			}

		} else if (enemyDistance < 200 || robot.getOthers() > 2) {
			// fire harder at close range or against many enemies
			firePower = 3.0;
		} else if (enemyDistance < 900) {
			// Example: at distance 500, (810000-250000)/770000*3 is about 2.18.
			firePower = ((160000 + 650000 - (enemyDistance * enemyDistance)) / 770000) * 3;
		} else {
			firePower = 0.1;
		}

		// minimum power in melee depending on own energy
		if (robot.getOthers() > 1) {
			if (robot.getEnergy() > 80.0) {
				firePower = Math.max(firePower, 3.0);
			} else if (robot.getEnergy() > 60.0) {
				firePower = Math.max(firePower, 1.9);
			} else if (robot.getEnergy() > 40.0) {
				firePower = Math.max(firePower, 1.9);
			}
		}

		// Overrides the choices above in a duel, and against three or more when own energy is
		// above 30 and below 80.
		if (robot.getOthers() == 1 || ((robot.getOthers() > 2) && !(robot.getEnergy() >= 80.0) && !(robot.getEnergy() <= 30.0))) {
			firePower = 1.9;
			if (enemyDistance <= 150) {
				firePower = 3.0;
			}
		}

		// no more power than needed to finish the enemy
		firePower = Math.min(firePower, (enemy.energy + 0.1) / 4.0);

		// cap based on own energy
		if (firePower * 6 >= robot.getEnergy()) {
			// Keeps six shots' worth of energy: with 12 energy, power is capped at 2.
			firePower = (robot.getEnergy() / 6);
		}

		// never fire away all remaining energy
		if (firePower >= robot.getEnergy() - 0.1) {
			// At 0.1 energy or below this gives zero or less, which the clamp on the next line
			// lifts to minFirePower.
			firePower = robot.getEnergy() - 0.1;
		}

		firePower = Math.max(Math.min(firePower, maxFirePower), minFirePower);

		if (driveWithGun) {
			// Driving with the gun ignores every rule above and uses own energy, capped at 3.
			firePower = Math.min(robot.getEnergy(), 3);
		}
		return firePower;
	}

	@Override
	public double computeAim(Enemy enemy) {

		WaveGun waveGun = (WaveGun) waveGuns.get(enemy.name);
		WaveSurfer fireController = (WaveSurfer) fireControllers.get(enemy.name);

		// In a duel a surfer left over from melee keeps aiming until the wave gun's waveCount
		// reaches 30.
		if (robot.getOthers() <= 1 && waveGun != null && (fireController == null || waveGun.waveCount >= 30)) {
			// aim with the single-enemy wave gun
			waveGun.bulletPower = computeFirePower(enemy);
			return waveGun.chooseAim();
		} else {
			// aim with the enemy's wave surfer
			fireController.firePower = computeFirePower(enemy);
			return fireController.predictDanger();
		}
	}

	@Override
	public void printStats() {
		super.printStats();
		// Drops all pending shot records, then lets each surfer and wave gun trim its stored data.
		bulletShots.clear();
		for (Iterator i = fireControllers.values().iterator(); i.hasNext();) {
			((WaveSurfer) i.next()).trimOldWaves();
		}
		for (Iterator i = waveGuns.values().iterator(); i.hasNext();) {
			((WaveGun) i.next()).clearLog();
		}
	}

	@Override
	public void paint(Graphics2D g) {
		for (Iterator i = waveGuns.values().iterator(); i.hasNext();) {
			WaveGun waveGun = (WaveGun) i.next();
			waveGun.paint(g);
		}
	}
}
