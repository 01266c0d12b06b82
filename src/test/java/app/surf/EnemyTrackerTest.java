/*
 * Tests the wave and surfing pieces without a battle, driving a plain TeamRobot through TestPeer.
 * One test checks that a hit resolves its pending wave and that the gun then rates that wave's
 * guess factor far above its mirror. The other test runs the movement for six scanned ticks and
 * counts the blue pixels it paints.
 */
package app.surf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.HitByBulletEvent;

class EnemyTrackerTest {

	static BulletWave wave(TestPeer peer) {
		// fired at tick 10 with power 2 from (400, 550) at this robot at (400, 300)
		return new BulletWave(peer.robot, 10, 400, 550, 2, 400, 300, 90, 8, 8, 0, 4, 8, 12);
	}

	@Test
	void hitOffToOneSideRaisesTheDangerThere() {
		TestPeer peer = new TestPeer(400, 300, 1);
		Enemy enemy = new Enemy(peer.robot, "e");
		EnemyTracker tracker = new EnemyTracker(peer.robot, enemy);
		tracker.reset();
		BulletWave pending = wave(peer);
		tracker.waves.add(pending);
		// Nothing is logged yet, so the rating divides zero by zero and gives NaN.
		assertTrue(Double.isNaN(tracker.gun.ratingA(pending, 0)));

		// A power 2 bullet travels 20 - 3 × 2 = 14 a tick, so 18 ticks after tick 10 it has gone
		// 252, just past the 250 to this robot.
		peer.set("getTime", 28L);
		tracker.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, 430, 305, 2, "e", "me", false, 1)));
		assertTrue(pending.hit);
		assertFalse(Double.isNaN(tracker.gun.ratingA(pending, pending.score)));
		BulletWave like = wave(peer);
		// A fresh wave with the same attributes gives the logged hit full weight, so the danger at
		// its guess factor should be more than twice the danger at the mirrored one.
		assertTrue(tracker.gun.dangerAt(like, pending.score) > 2 * tracker.gun.dangerAt(like, -pending.score));
	}

	@Test
	void pendingWavesArePaintedAsBlueCircles() {
		TestPeer peer = new TestPeer(400, 300, 1);
		TargetMap map = new TargetMap(peer.robot);
		SurfRobot movement = new SurfRobot(peer.robot, map);
		movement.reset();
		for (long time = 1; time <= 6; time++) {
			peer.set("getTime", time);
			map.onScanned(GunBaseTest.scan("e", time, 0, 250, 100));
			map.target = (Enemy) map.get("e");
			movement.run();
		}
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		movement.paint(g);
		int blue = 0;
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 600; y++) {
				// Only pure blue pixels count. The rest of the image keeps its initial black.
				blue += (image.getRGB(x, y) & 0xffffff) == 0x0000ff ? 1 : 0;
			}
		}
		assertTrue(blue > 100, blue + " blue pixels");
	}
}
