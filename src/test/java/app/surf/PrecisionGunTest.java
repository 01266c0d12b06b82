package app.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.MessageEvent;
import robocode.ScannedRobotEvent;

class PrecisionGunTest {

	@Test
	void oneOnOneAimLeadsAnEnemyCrossingTheView() {
		TestPeer peer = new TestPeer(400, 100, 1);
		TargetMap map = new TargetMap(peer.robot);
		PrecisionGun gun = new PrecisionGun(peer.robot, map);
		double x = 100;
		double heading = 90;
		for (long time = 1; time <= 337; time++) {
			// back and forth along y = 450 at speed 8
			if (x + 8 * MathUtil.sin(heading) > 700 || x + 8 * MathUtil.sin(heading) < 100) {
				heading = 360 - heading;
			}
			x += 8 * MathUtil.sin(heading);
			peer.set("getTime", time);
			ScannedRobotEvent e = new ScannedRobotEvent("e", 100, Math.toRadians(MathUtil.absoluteBearing(400, 100, x, 450)),
					MathUtil.distance(400, 100, x, 450), Math.toRadians(heading), 8, false);
			e.setTime(time);
			map.onScanned(e);
			gun.onScanned(e);
		}
		assertEquals(90, heading);
		double bearing = MathUtil.absoluteBearing(400, 100, x, 450);
		double lead = MathUtil.normalizeRelative(gun.computeAim((Enemy) map.get("e")) - bearing);
		assertTrue(lead > 10, "lead " + lead);
	}

	@Test
	void teammateMessageIsRegisteredByThatEnemysSurfer() {
		TestPeer peer = new TestPeer(400, 300, 3);
		TargetMap map = new TargetMap(peer.robot);
		PrecisionGun gun = new PrecisionGun(peer.robot, map);
		peer.set("getTime", 5L);
		ScannedRobotEvent e = GunBaseTest.scan("e", 5, 90, 200, 80);
		map.onScanned(e);
		gun.onScanned(e);
		WaveSurfer surfer = (WaveSurfer) gun.fireControllers.get("e");
		assertEquals(1, surfer.waveCount);
		assertTrue(peer.calls.get("broadcastMessage") instanceof TeamMessage);

		peer.set("getTime", 6L);
		gun.onMessage(new MessageEvent("mate", new TeamMessage("e", 6, 610, 310, 90, 8, 80)));
		assertEquals(2, surfer.waveCount);
		assertEquals(610, surfer.lastWave.posX);
		assertEquals(310, surfer.lastWave.posY);
		assertEquals(8, surfer.lastWave.velocity);
	}
}
