/*
 * Unit tests of GuessFactorGun, run against a TestRobot whose fields they set and read in place of
 * a live robot. The gun keeps its enemies, waves, bullets and scan log in static fields, so each
 * test starts from cleared enemy tables and a new gun. Helpers build enemies the way the scan
 * handler does and map bearings to histogram bins.
 */
package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.util.Utils;

public class GuessFactorGunTest {

	private final TestRobot robot = new TestRobot();

	private GuessFactorGun gun;

	@Before
	public void newRound() {
		GuessFactorGun.enemies.clear();
		GuessFactorGun.departedEnemies.clear();
		// Creating the gun also empties the waves, bullets and scan log, as the round-reset test
		// shows, so only the two enemy tables need clearing here.
		gun = new GuessFactorGun(robot);
	}

	/** An enemy as the robot's scan handler keeps it, its scan logged */
	private static EnemyRecord enemy(String name, double x, double y, int time) {
		EnemyRecord enemy = new EnemyRecord();
		enemy.name = name;
		enemy.position = new Point2D.Double(x, y);
		enemy.energy = 100;
		enemy.time = time;
		GuessFactorGun.enemies.put(name, enemy);
		// Logged as well as stored, with heading and velocity 0, so waves scanned later find the
		// enemy at its logged time.
		GuessFactorGun.scanLog.record(name, time, enemy.position, 0, 0, 100);
		return enemy;
	}

	private static int bin(double angle) {
		// Half-degree bins: PI maps to bin 360, and the modulo keeps the index below 720.
		return (int) (Utils.normalAbsoluteAngle(angle) * Wave.BINS_PER_RADIAN) % 720;
	}

	@Test
	public void movesToTheLeastDangerousCandidate() {
		EnemyRecord near = enemy("near", 400, 420, 20);
		enemy("far", 100, 100, 20);
		gun.update();

		int best = 0;
		for (int i = 0; i < gun.candidateScores.length; i++) {
			// Every candidate must have a finite score; the lowest score marks the one the gun
			// should head for.
			assertFalse(Double.isInfinite(gun.candidateScores[i]) || Double.isNaN(gun.candidateScores[i]));
			best = gun.candidateScores[i] < gun.candidateScores[best] ? i : best;
		}
		Point2D.Double me = new Point2D.Double(robot.x, robot.y);
		Point2D.Double chosen = ((Candidate) gun.candidates.get(best)).point;
		// Our driving direction is the heading plus the pending turn, reversed by PI when the
		// pending move is backwards.
		double driven = robot.heading + robot.turn + (robot.ahead < 0 ? Math.PI : 0);
		assertEquals(0, Utils.normalRelativeAngle(driven - GuessFactorGun.absoluteBearing(me, chosen)), 1e-9);
		int towardNear = 0;
		for (int i = 0; i < gun.candidates.size(); i++) {
			if (((Candidate) gun.candidates.get(i)).point.distance(near.position) < ((Candidate) gun.candidates.get(towardNear)).point.distance(near.position)) {
				towardNear = i;
			}
		}
		// The candidate closest to the nearer enemy must score worse than the chosen one.
		assertTrue(gun.candidateScores[towardNear] > gun.candidateScores[best]);

		// A wave whose danger lies on the chosen point's bearing drives us elsewhere
		Wave wave = new Wave();
		wave.firer = "far";
		wave.origin = new Point2D.Double(100, 100);
		wave.time = robot.time;
		wave.speed = 14;
		wave.bulletDamage = 10;
		// With needsScan false and no flag set, the wave keeps this hand-made histogram instead of
		// being rescanned from trees.
		wave.needsScan = false;
		wave.histogram = new double[720];
		wave.weights = new double[720];
		Arrays.fill(wave.weights, 1.0);
		// A 60-bin kernel (30 degrees wide) of height 100, centred on the chosen point's bearing
		// from the wave origin. The weights all stay 1, so no bin is shadowed.
		Wave.addKernel(wave.histogram, bin(GuessFactorGun.absoluteBearing(wave.origin, chosen)), 60, 100.0);
		GuessFactorGun.waves.add(wave);
		gun.update();
		driven = robot.heading + robot.turn + (robot.ahead < 0 ? Math.PI : 0);
		// The pending direction must now differ from the old choice's bearing by more than 0.001
		// radians.
		assertNotEquals(0, Utils.normalRelativeAngle(driven - GuessFactorGun.absoluteBearing(me, chosen)), 1e-3);
	}

	/** A firer north of us that dropped 2.0 energy at time 20, last scanned at time 10 */
	private Wave logShot(EnemyRecord firer) {
		gun.logWave(firer, firer.position, 2.0, 0.0, false);
		return (Wave) GuessFactorGun.waves.get(GuessFactorGun.waves.size() - 1);
	}

	@Test
	public void learnsFromAnEnemyBulletThatHitUs() {
		EnemyRecord firer = enemy("firer", 400, 550, 10);
		enemy("other", 100, 100, 10);
		robot.heading = Math.PI / 2;
		robot.velocity = 8;
		// Two waves from the same firer, so that teaching the trees from one can be seen to flag
		// the other.
		Wave wave = logShot(firer), other = logShot(firer);
		gun.update();
		assertFalse(wave.needsScan);
		// Our own scans are logged under "me", so we count among the targets, while the firer is
		// left out.
		assertTrue(wave.targets.containsKey("me") && wave.targets.containsKey("other"));
		assertFalse(wave.targets.containsKey("firer"));
		assertNotNull(wave.histogram);

		// Fired 0.3 to the left of us, as the wave's front reaches 98 from its origin
		Point2D.Double at = GuessFactorGun.project(wave.origin, Math.PI - 0.3, 98);
		// A bullet heading PI - 0.3, placed where the wave front has reached, fired by "firer" at
		// "me"; true marks it as having hit us.
		gun.checkBulletHit(new Bullet(Math.PI - 0.3, at.x, at.y, 2.0, "firer", "me", true, 1), true);
		assertFalse(GuessFactorGun.waves.contains(wave));
		// One point each goes into the firer's tree for us, its combined tree and its bullet-power
		// classifier.
		assertEquals(1, firer.trees.get("me").nodes.get(0).pointCount);
		assertEquals(1, firer.tree.nodes.get(0).pointCount);
		assertEquals(1, firer.classifier.model.nodes.get(0).pointCount);

		// The firer's other wave is flagged, scanned again, and dangerous where the bullet went
		assertTrue(other.flagged);
		gun.update();
		// The learned factor lies on one side of due south, the direction in which we lie from the
		// firer, so the mirrored bin stays empty.
		assertTrue(other.histogram[bin(Math.PI - 0.3)] > 0);
		assertEquals(0, other.histogram[bin(Math.PI + 0.3)], 0);
	}

	@Test
	public void learnsFromAHitAtAKnownPosition() {
		EnemyRecord firer = enemy("firer", 400, 550, 10);
		robot.velocity = 8;
		Wave wave = logShot(firer);
		gun.update();
		Point2D.Double at = GuessFactorGun.project(wave.origin, Math.PI - 0.2, 98);
		// The search still returns the wave when given 10 and a name that is not the firer's.
		assertSame(wave, gun.findWaveLoose(at, 10, "someone else", false));
		// Our own record sits in the enemy table under "me". Applying the hit teaches the firer's
		// combined tree and classifier, and drops the wave.
		GuessFactorGun.applyWaveHit(wave, at, (EnemyRecord) GuessFactorGun.enemies.get("me"));
		assertEquals(1, firer.tree.nodes.get(0).pointCount);
		assertEquals(1, firer.classifier.model.nodes.get(0).pointCount);
		assertFalse(GuessFactorGun.waves.contains(wave));
	}

	@Test
	public void ourBulletsShadowWaves() {
		// Our bullet flies north toward the firer, so it shadows the bin due south of the firer; a
		// bin 10 bins (5 degrees) away keeps weight 1.
		GuessFactorGun.bullets.add(new Bullet(0, 400, 330, 2.0, "me", null, true, 1));
		Wave wave = logShot(enemy("firer", 400, 550, 10));
		assertEquals(0, wave.weights[bin(Math.PI)], 0);
		assertEquals(1, wave.weights[bin(Math.PI) + 10], 0);
	}

	@Test
	public void wavesStopBeingDangerousOncePastUsAndAreDropped() {
		Wave wave = logShot(enemy("firer", 400, 550, 10));
		// Once the front has passed us the wave is inactive but still kept; by time 70 it is
		// removed.
		robot.time = 31;
		gun.update();
		assertFalse(wave.active);
		assertTrue(GuessFactorGun.waves.contains(wave));
		robot.time = 70;
		gun.update();
		assertFalse(GuessFactorGun.waves.contains(wave));
	}

	@Test
	public void predictsAWaveInOneVsOneWhenTheGunHasCooled() {
		// With a single opponent whose gun is cool, the gun predicts a wave by itself. The wave is
		// marked real and carries the power the classifier was taught four times.
		robot.others = 1;
		EnemyRecord firer = enemy("firer", 400, 550, 20);
		firer.classifier = new Classifier();
		for (int i = 0; i < 4; i++) {
			firer.classifier.aimAt(100, 0, 640, 3.0);
		}
		gun.update();
		Wave wave = (Wave) GuessFactorGun.waves.get(0);
		assertTrue(wave.real);
		assertEquals(3.0, wave.power, 0);
		assertFalse(Double.isNaN(wave.origin.x) || Double.isNaN(wave.origin.y));
	}

	@Test
	public void predictsBulletPowerFromTheSituation() {
		EnemyRecord firer = enemy("firer", 400, 500, 20);
		EnemyRecord other = enemy("other", 400, 300, 20);
		// With no classifier the prediction falls back to 2.0.
		assertEquals(2.0, GuessFactorGun.predictGuessFactor(firer), 0);
		firer.classifier = new Classifier();
		for (int i = 0; i < 4; i++) {
			firer.classifier.aimAt(100, 100, 200, 3.0);
			firer.classifier.aimAt(20, 50, 400, 1.0);
		}
		assertEquals(3.0, GuessFactorGun.predictGuessFactor(firer), 0);
		firer.energy = 20;
		firer.position = new Point2D.Double(700, 500);
		other.energy = 50;
		other.position = new Point2D.Double(700, 100);
		// Once the energies and positions change, the same classifier answers 1.0, the power
		// taught for the other situation.
		assertEquals(1.0, GuessFactorGun.predictGuessFactor(firer), 0);
	}

	@Test
	public void bulletHitsLowerTheEnemysEnergyAndUnknownEnemiesAreReported() {
		EnemyRecord target = enemy("target", 100, 100, 20);
		target.energy = 50;
		GuessFactorGun.onBulletHit(new BulletHitEvent("target", 34, new Bullet(0, 100, 100, 3.0, "me", "target", false, 1)));
		// The enemy's energy is taken from the event, so 50 becomes 34 and 10 becomes 0.
		assertEquals(34, target.energy, 1e-9);
		target.energy = 10;
		GuessFactorGun.onBulletHit(new BulletHitEvent("target", 0, new Bullet(0, 100, 100, 3.0, "me", "target", false, 2)));
		assertEquals(0, target.energy, 0);

		GuessFactorGun.departedEnemies.put("gone", new EnemyRecord());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing call cannot
		// leave it redirected.
		System.setOut(new PrintStream(printed));
		try {
			GuessFactorGun.onBulletHit(new BulletHitEvent("gone", 0, new Bullet(0, 0, 0, 1.0, "me", "gone", false, 3)));
			GuessFactorGun.onBulletHit(new BulletHitEvent("stranger", 0, new Bullet(0, 0, 0, 1.0, "me", "stranger", false, 4)));
		} finally {
			System.setOut(out);
		}
		// A departed enemy is handled quietly, and only the unknown name is reported.
		assertEquals("Bullet hit unknown enemy stranger", printed.toString().trim());
	}

	@Test
	public void aNewRoundClearsTheRoundAndBringsBackTheDeparted() {
		GuessFactorGun.waves.add(new Wave());
		GuessFactorGun.bullets.add(new Bullet(0, 0, 0, 1.0, "me", null, true, 1));
		enemy("alive", 100, 100, 300);
		EnemyRecord gone = new EnemyRecord();
		gone.name = "gone";
		gone.time = 500;
		gone.tree = new KdTree();
		GuessFactorGun.departedEnemies.put("gone", gone);
		// A new gun starts the round. It empties the waves, bullets and scan log, and returns the
		// departed record itself, tree and all. It also sets every record's time to 0, which the
		// scan handler reads as no scan yet this round.
		new GuessFactorGun(robot);
		assertTrue(GuessFactorGun.waves.isEmpty() && GuessFactorGun.bullets.isEmpty());
		assertTrue(GuessFactorGun.scanLog.records.isEmpty() && GuessFactorGun.scanLog.latest.isEmpty() && GuessFactorGun.scanLog.history.isEmpty());
		assertTrue(GuessFactorGun.departedEnemies.isEmpty());
		assertSame(gone, GuessFactorGun.enemies.get("gone"));
		assertNotNull(gone.tree);
		assertEquals(0, gone.time);
		assertEquals(0, ((EnemyRecord) GuessFactorGun.enemies.get("alive")).time);
	}

	@Test
	public void geometry() {
		Point2D.Double origin = new Point2D.Double(0, 0);
		Point2D.Double east = GuessFactorGun.project(origin, Math.PI / 2, 10);
		assertEquals(10, east.x, 1e-9);
		assertEquals(0, east.y, 1e-9);
		assertEquals(Math.PI, GuessFactorGun.absoluteBearing(origin, new Point2D.Double(0, -5)), 1e-9);
		assertEquals(3 * Math.PI / 2, GuessFactorGun.absoluteBearing(origin, new Point2D.Double(-5, 0)), 1e-9);
		// The expected PI/6 is asin(8 / 16), where 8 is Robocode's top robot speed.
		assertEquals(Math.PI / 6, GuessFactorGun.maxEscapeAngle(16), 1e-9);
	}
}
