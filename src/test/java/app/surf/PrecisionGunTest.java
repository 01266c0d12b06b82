package app.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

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
		double aim = gun.computeAim((Enemy) map.get("e"));
		double lead = MathUtil.normalizeRelative(aim - bearing);
		assertTrue(lead > 10, "lead " + lead);
		// the closest past matches weigh most, so the aim is where the bullet will meet the enemy
		double speed = 20 - 3 * ((WaveGun) gun.waveGuns.get("e")).bulletPower;
		for (int tick = 1; tick * speed < MathUtil.distance(400, 100, x, 450); tick++) {
			x += 8 * MathUtil.sin(heading);
		}
		assertEquals(0, MathUtil.normalizeRelative(aim - MathUtil.absoluteBearing(400, 100, x, 450)), 1);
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

	// The enemy at (x, 450) as seen from (400, 100), logged by the one-on-one gun; returns its features.
	static double[] scanInto(WaveGun gun, TestPeer peer, long time, double x, double heading, double velocity) throws Exception {
		peer.set("getTime", time);
		gun.onScanned(new ScannedRobotEvent("e", 100, Math.toRadians(MathUtil.absoluteBearing(400, 100, x, 450)),
				MathUtil.distance(400, 100, x, 450), Math.toRadians(heading), velocity, false));
		Field features = WaveGun.class.getDeclaredField("features");
		features.setAccessible(true);
		return (double[]) features.get(gun);
	}

	@Test
	void waveGunMovementFeaturesAcrossSkippedTicksReversalsAndScanGaps() throws Exception {
		TestPeer peer = new TestPeer(400, 100, 1);
		// straight ahead at speed 8, scanned every third tick: each span is rescaled to its full length
		WaveGun gun = new WaveGun(peer.robot, "e");
		double[] features = null;
		for (long time = 3; time <= 36; time += 3) {
			features = scanInto(gun, peer, time, 100 + 8 * time, 90, 8);
		}
		for (int span = 3; span <= 7; span++) {
			assertEquals(1, features[span], 1e-9, "span feature " + span);
		}

		// 20 ticks ahead, then 4 ticks in reverse: over the last 16 ticks it went 64 against its new heading
		gun = new WaveGun(peer.robot, "e");
		for (long time = 1; time <= 24; time++) {
			features = scanInto(gun, peer, time, time <= 20 ? 100 + 8 * time : 260 - 8 * (time - 20), 90, time <= 20 ? 8 : -8);
		}
		assertEquals((100 - 64) / 228.0, features[6], 1e-9);

		// after a 30-tick gap at the same velocity, the time since the velocity changed restarts at 0
		gun = new WaveGun(peer.robot, "e");
		for (long time = 1; time <= 10; time++) {
			scanInto(gun, peer, time, 100 + 8 * time, 90, 8);
		}
		assertEquals(0, scanInto(gun, peer, 40, 420, 90, 8)[10]);
	}

	@Test
	void meleeSurferFillsEveryDisplacementBinAndWaitsForItsFirstWave() {
		TestPeer peer = new TestPeer(400, 100, 3);
		WaveSurfer surfer = new WaveSurfer(peer.robot, "e");
		assertEquals(10000, surfer.predictDanger());
		for (long time = 1; time <= 70; time++) {
			surfer.registerWave(new TeamMessage("e", time, 100 + 8 * time, 450, 90, 8, 80));
		}
		assertEquals(256, surfer.lastWave.dangerBin32, 1e-9);
		assertEquals(512, surfer.lastWave.dangerBin64, 1e-9);
	}
}
