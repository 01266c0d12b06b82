/*
 * Runs real Robocode battles for tests and collects SurfBot's console output for each round, the
 * final results and any engine errors. The engine is made once, on a temporary home that holds
 * copies of the sample robots and the compiled classes, and later calls reuse it. run is
 * synchronized, so two calls never drive it at the same time. Each call adds its own listener and
 * removes it in finally, so one battle's events never reach another battle's Outcome.
 */
package app.surf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs battles in Robocode's engine, with a home holding the sample robots and target/classes.
 */
final class Battles {
	private static RobocodeEngine engine;

	/** SurfBot's output, one entry a round, the scores and the engine's errors. */
	static final class Outcome {
		final List<StringBuilder> rounds = new ArrayList<>();
		BattleResults[] results;
		final StringBuilder errors = new StringBuilder();

		BattleResults of(String name) {
			for (BattleResults r : results) {
				// The name is matched by prefix, so a result name with extra text after it still
				// matches. The first entry that matches is returned.
				if (r.getTeamLeaderName().startsWith(name)) {
					return r;
				}
			}
			throw new AssertionError("no result for " + name);
		}

		String output() {
			return String.join("", rounds);
		}
	}

	static synchronized Outcome run(int rounds, String robots) throws IOException {
		if (engine == null) {
			Path home = Files.createTempDirectory("robocode");
			copy(Paths.get("/usr/share/games/robocode/robots/sample"), home.resolve("robots/sample"));
			copy(Paths.get("target/classes"), home.resolve("robots"));
			engine = new RobocodeEngine(home.toFile());
		}
		Outcome outcome = new Outcome();
		BattleAdaptor listener = new BattleAdaptor() {
			@Override
			public void onTurnEnded(TurnEndedEvent e) {
				// Rounds are numbered from 0. The list grows until the current round's index
				// exists, so append always finds its builder.
				while (outcome.rounds.size() <= e.getTurnSnapshot().getRound()) {
					outcome.rounds.add(new StringBuilder());
				}
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
					// Only SurfBot's output is kept, and snapshots that carry no output are
					// skipped.
					if (robot.getName().startsWith("app.surf.SurfBot") && robot.getOutputStreamSnapshot() != null) {
						outcome.rounds.get(e.getTurnSnapshot().getRound()).append(robot.getOutputStreamSnapshot());
					}
				}
			}

			@Override
			public void onBattleCompleted(BattleCompletedEvent e) {
				outcome.results = e.getIndexedResults();
			}

			@Override
			public void onBattleError(BattleErrorEvent e) {
				outcome.errors.append(e.getError()).append('\n');
			}
		};
		engine.addBattleListener(listener);
		try {
			// The field is 800 by 600, the same size TestPeer reports. The true argument makes
			// runBattle wait for the battle to end, so results is set by the time run returns.
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
					engine.getLocalRepository(robots)), true);
		} finally {
			engine.removeBattleListener(listener);
		}
		return outcome;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk lists a directory before its contents, so createDirectories runs
				// before any file is copied into it. Converting the relative path to a string lets
				// it resolve under the new root.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
