package targeting;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

import robocode.ScannedRobotEvent;

public class RadarTrackerTest {

	/**
	 * Fresh per test, since JUnit makes a new instance per method: each test starts from
	 * TestRobot's defaults.
	 */
	private final TestRobot robot = new TestRobot();

	private final RadarTracker tracker = new RadarTracker(robot);

	/** Scan an enemy at a bearing and distance from the robot at (400, 300) */
	private void scan(String name, double bearing, double distance) {
		// The tracker places the enemy from this position, so it must match the robot's before
		// every scan.
		tracker.robotPosition = new Point2D.Double(robot.x, robot.y);
		tracker.onScannedRobot(new ScannedRobotEvent(name, 100, bearing, distance, 0, 0, false));
	}

	@Test
	public void spinsUntilAllAreSeenThenTurnsToTheLeastRecentlyScanned() {
		robot.heading = Math.PI / 2;
		scan("a", -Math.PI / 2, 100);
		assertEquals(400, ((EnemyRecord) tracker.enemies.get("a")).position.x, 1e-9);
		assertEquals(400, ((EnemyRecord) tracker.enemies.get("a")).position.y, 1e-9);
		// With two others and only one seen, the radar keeps spinning.
		assertEquals(Double.POSITIVE_INFINITY, robot.radarTurn, 0.0);

		// "a" is north of us; with the radar facing east, the way to it is to the left
		robot.time++;
		robot.radarHeading = Math.PI / 2;
		scan("b", Math.PI / 2, 100);
		assertEquals(Double.NEGATIVE_INFINITY, robot.radarTurn, 0.0);
	}

	@Test
	public void locksOntoTheLastEnemy() {
		// One enemy left, so the radar locks instead of spinning.
		robot.others = 1;
		robot.radarHeading = 0.1;
		scan("a", 0, 100);
		// A turn of -0.1 brings the radar onto the enemy; the expected value turns a further
		// amount in the same direction.
		assertEquals(-0.1 - 0.2181661564992912, robot.radarTurn, 1e-9);
		robot.radarHeading = 2.0;
		robot.time++;
		scan("a", 0, 100);
		// The 2.0 rad turn back to the enemy is capped at a quarter turn.
		assertEquals(-Math.PI / 4, robot.radarTurn, 1e-9);
	}
}
