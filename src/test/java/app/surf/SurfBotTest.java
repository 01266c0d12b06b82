/*
 * Runs full battles through Battles against the sample robots. It checks that SurfBot finishes
 * each round with no engine errors or printed exceptions, and that it outscores or outdamages its
 * opponents. The robots are given as a comma-separated selection, with SurfBot as a pattern.
 */
package app.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SurfBotTest {

	@Test
	void duelRunsRoundAfterRoundWithoutError() throws Exception {
		Battles.Outcome duel = Battles.run(3, "app.surf.SurfBot*,sample.SpinBot");
		assertEquals("", duel.errors.toString());
		assertEquals(3, duel.rounds.size());
		for (int round = 0; round < 3; round++) {
			String output = duel.rounds.get(round).toString();
			assertFalse(output.contains("Exception"), output);
			assertTrue(output.contains("Log size="), "round " + round + ": " + output);
			// This is an equality check, so a stats line in round 0 fails it just as a missing
			// line in a later round does.
			assertEquals(round > 0, output.contains("Bullets fired/hit"), output);
		}
		assertTrue(duel.of("app.surf.SurfBot").getScore() > duel.of("sample.SpinBot").getScore());
	}

	@Test
	void meleeAimHitsWithoutError() throws Exception {
		Battles.Outcome melee = Battles.run(2, "app.surf.SurfBot*,sample.SpinBot,sample.Walls,sample.Crazy,sample.Fire");
		assertEquals("", melee.errors.toString());
		assertFalse(melee.output().contains("Exception"), melee.output());
		// Bullet damage is added up over both rounds and all four opponents.
		assertTrue(melee.of("app.surf.SurfBot").getBulletDamage() > 100);
	}

	@Test
	void surfingTakesLessBulletDamageThanItDeals() throws Exception {
		Battles.Outcome duel = Battles.run(3, "app.surf.SurfBot*,sample.TrackFire");
		assertFalse(duel.output().contains("Exception"), duel.output());
		// The damage that TrackFire's bullets did to SurfBot must stay below the damage SurfBot's
		// bullets did in return.
		assertTrue(duel.of("sample.TrackFire").getBulletDamage() < duel.of("app.surf.SurfBot").getBulletDamage());
	}
}
