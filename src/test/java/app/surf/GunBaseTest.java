/*
 * Tests how PrecisionGun and TargetMap choose a target and a fire power, with the robot faked by
 * TestPeer. scan builds an event from a bearing in degrees, with heading and velocity zero, and
 * stamps it with the given tick.
 */
package app.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

class GunBaseTest {

	static ScannedRobotEvent scan(String name, long time, double bearing, double distance, double energy) {
		// The event takes its bearing in radians, so the degrees are converted.
		ScannedRobotEvent e = new ScannedRobotEvent(name, energy, Math.toRadians(bearing), distance, 0, 0, false);
		e.setTime(time);
		return e;
	}

	@Test
	void firesAtTheNearerWeakerEnemySkippingTeammatesTheDeadAndTheUnseen() {
		TestPeer peer = new TestPeer(400, 300, 3);
		peer.teammates.add("mate");
		// Gun heat 3.0 keeps the gun from firing here, so the test sees the turn toward the target
		// rather than a shot.
		peer.set("getGunHeat", 3.0);
		TargetMap map = new TargetMap(peer.robot);
		PrecisionGun gun = new PrecisionGun(peer.robot, map);
		peer.set("getTime", 10L);
		// Enemy.threatLevel gives near 150 × (1 + 40/100) = 210 and far 350 × 2 = 700. mate would
		// give 100 × 1.1 = 110, the lowest of the three, but it is a teammate.
		for (ScannedRobotEvent e : new ScannedRobotEvent[] {scan("near", 10, 90, 150, 40),
				scan("far", 10, -90, 350, 100), scan("mate", 10, 0, 100, 10)}) {
			map.onScanned(e);
			gun.onScanned(e);
		}
		gun.fire();
		assertSame(map.get("near"), map.target);
		// the gun turns toward it while it cools
		assertEquals(90, peer.lastRadians("setTurnGun"), 1e-6);

		map.onRobotDeath(new RobotDeathEvent("near"));
		gun.fire();
		assertSame(map.get("far"), map.target);

		// At tick 42 the last scan of far, taken at tick 10, is 32 ticks old, and no target is
		// left.
		peer.set("getTime", 42L);
		gun.fire();
		assertNull(map.target);
	}

	@Test
	void firePowerFollowsDistanceAndBothEnergies() {
		TestPeer peer = new TestPeer(400, 300, 1);
		TargetMap map = new TargetMap(peer.robot);
		PrecisionGun gun = new PrecisionGun(peer.robot, map);
		map.onScanned(scan("e", 0, 0, 400, 100));
		Enemy enemy = (Enemy) map.get("e");
		// one-on-one: 1.9, or 3.0 within 150
		assertEquals(1.9, gun.computeFirePower(enemy), 1e-9);
		// Rescanning the same name updates the Enemy object already held, so the enemy reference
		// stays valid.
		map.onScanned(scan("e", 0, 0, 120, 100));
		assertEquals(3.0, gun.computeFirePower(enemy), 1e-9);
		// no more than finishing the enemy takes
		map.onScanned(scan("e", 0, 0, 120, 2));
		assertEquals(0.525, gun.computeFirePower(enemy), 1e-9);
		// at most a sixth of own energy
		map.onScanned(scan("e", 0, 0, 400, 100));
		peer.set("getEnergy", 6.0);
		// With 6 energy, a sixth is 6 / 6 = 1.0, which is below the 1.9 this distance would
		// otherwise give.
		assertEquals(1.0, gun.computeFirePower(enemy), 1e-9);

		// melee minimums by own energy, far away
		peer.set("getOthers", 2);
		// Two others makes this a melee. At 700 away, the fire power comes from the minimums for
		// own energy.
		map.onScanned(scan("e", 0, 0, 700, 100));
		peer.set("getEnergy", 90.0);
		assertEquals(3.0, gun.computeFirePower(enemy), 1e-9);
		peer.set("getEnergy", 70.0);
		assertEquals(1.9, gun.computeFirePower(enemy), 1e-9);
		peer.set("getEnergy", 35.0);
		assertEquals(0.375, gun.computeFirePower(enemy), 1e-9);
	}
}
