/*
 * Tests TargetMap's radar in one-on-one, in melee, after a new round and with no enemies left,
 * reading the last turn request back from TestPeer in degrees. The robot's heading and radar
 * heading are 0 unless they are set.
 */
package app.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TargetMapTest {

	@Test
	void oneOnOneTurnsTheRadarFifteenDegreesPastTheEnemy() {
		TestPeer peer = new TestPeer(400, 300, 1);
		TargetMap map = new TargetMap(peer.robot);
		peer.set("getTime", 20L);
		map.onScanned(GunBaseTest.scan("a", 19, 30, 200, 100));
		map.sweepRadar();
		// The enemy is at 0 + 30 = 30 degrees, so the turn goes 15 past it to 45. From the other
		// side, -30 turns to -45.
		assertEquals(45, peer.lastRadians("setTurnRadar"), 1e-6);

		map.onScanned(GunBaseTest.scan("a", 20, -30, 200, 100));
		map.sweepRadar();
		assertEquals(-45, peer.lastRadians("setTurnRadar"), 1e-6);
	}

	@Test
	void aNewRoundSweepsInsteadOfLockingOntoTheOldScan() {
		TestPeer peer = new TestPeer(400, 300, 1);
		TargetMap map = new TargetMap(peer.robot);
		map.onScanned(GunBaseTest.scan("a", 300, 30, 200, 100));
		map.reset();
		peer.set("getTime", 10L);
		map.sweepRadar();
		// The pre-reset scan is not used to lock on, so the radar asks for a full sweep of 10000
		// in either direction.
		assertEquals(10000, Math.abs(peer.lastRadians("setTurnRadar")), 1e-6);
	}

	@Test
	void meleeSweepReversesOnlyWhenEveryRecentEnemyIsBehind() {
		TestPeer peer = new TestPeer(400, 300, 2);
		TargetMap map = new TargetMap(peer.robot);
		peer.set("getTime", 20L);
		peer.set("getRadarHeading", Math.toRadians(90));
		map.onScanned(GunBaseTest.scan("a", 18, 10, 200, 100));
		map.onScanned(GunBaseTest.scan("b", 19, 120, 200, 100));
		// From a radar heading of 90, b at 120 still lies ahead of the sweep, so it keeps going in
		// the positive direction.
		map.sweepRadar();
		assertEquals(10000, peer.lastRadians("setTurnRadar"), 1e-6);

		// both have been passed
		peer.set("getRadarHeading", Math.toRadians(150));
		map.sweepRadar();
		assertEquals(-10000, peer.lastRadians("setTurnRadar"), 1e-6);
	}

	@Test
	void radarKeepsTurningWithNobodyLeft() {
		TestPeer peer = new TestPeer(400, 300, 0);
		TargetMap map = new TargetMap(peer.robot);
		peer.set("getRadarHeading", Math.toRadians(300));
		map.sweepRadar();
		// Both requests are positive, so with nobody left the radar keeps turning the same way
		// from any heading.
		assertEquals(420, peer.lastRadians("setTurnRadar"), 1e-6);
		peer.set("getRadarHeading", Math.toRadians(100));
		map.sweepRadar();
		assertEquals(260, peer.lastRadians("setTurnRadar"), 1e-6);
	}
}
