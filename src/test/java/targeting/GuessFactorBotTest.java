/*
 * Runs two rounds against sample robots on an 800 by 600 field. It fails if our robot printed an
 * exception, lived 30 turns or fewer in either round, or ended with no bullet damage or a zero
 * score. On each turn a listener gathers our output and counts our live turns per round, and it
 * keeps our final results once the battle completes.
 */
package targeting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * Real battles in Robocode's engine, the robot read from the compiled classes.
 */
public class GuessFactorBotTest {

	private static void battle(String opponents) {
		final int rounds = 2;
		final StringBuilder output = new StringBuilder();
		final int[] turnsAlive = new int[rounds];
		final BattleResults[] results = new BattleResults[1];
		// The engine reads robots from the target directory, so the classes must be compiled
		// before this test runs.
		RobocodeEngine engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
					if (robot.getName().startsWith("targeting.")) {
						output.append(robot.getOutputStreamSnapshot());
						// Adds one for each turn our robot is not dead, indexed by round 0 or 1.
						turnsAlive[e.getTurnSnapshot().getRound()] += robot.getState() == RobotState.DEAD ? 0 : 1;
					}
				}
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				for (BattleResults result : e.getSortedResults()) {
					if (result.getTeamLeaderName().startsWith("targeting.")) {
						results[0] = result;
					}
				}
			}
		});
		// The true argument makes runBattle wait until the battle is over, so the arrays are
		// filled before the asserts read them.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("targeting.GuessFactorBot*," + opponents)), true);
		engine.close();

		assertFalse(output.toString(), output.toString().contains("Exception"));
		assertTrue(turnsAlive[0] > 30 && turnsAlive[1] > 30);
		assertTrue(results[0].getBulletDamage() > 0);
		assertTrue(results[0].getScore() > 0);
	}

	@Test
	public void fightsOneVsOne() {
		battle("sample.SpinBot");
	}

	@Test
	public void fightsAMelee() {
		battle("sample.SpinBot,sample.Walls,sample.Crazy,sample.RamFire");
	}
}
