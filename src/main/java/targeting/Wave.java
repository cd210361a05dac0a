package targeting;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import robocode.util.Utils;

/**
 * A bullet fired at us, or that might have been, spreading from where it was fired as a circle;
 * its histogram holds the danger of each bearing from the origin in 720 bins of half a degree.
 */
public final class Wave {

	/**
	 * 720 bins per 2*PI radians
	 */
	static final double BINS_PER_RADIAN = 114.59155902616465;

	/**
	 * How many learned guess factors a target adds to the histogram
	 */
	private static final int NEIGHBOURS = 20;

	/**
	 * The width in bins of the kernel a learned guess factor adds
	 */
	private static final int KERNEL_WIDTH = 24;

	/**
	 * The name of the robot that fired
	 */
	public String firer;

	/**
	 * The firer as it was when it fired, with its trees
	 */
	public EnemyRecord shooter;

	/**
	 * Where the bullet was fired from
	 */
	public Point2D.Double origin;

	/**
	 * The turn in which the bullet was fired
	 */
	public long time;

	/**
	 * How far the wave's front moves each tick.
	 */
	public double speed;

	public double power;

	public double bulletDamage;

	/**
	 * Whether the wave was predicted from a cool gun rather than inferred from an energy drop
	 */
	public boolean real;

	/**
	 * Whether the wave can still hit us
	 */
	public boolean active = true;

	/**
	 * Whether another wave of the firer has taught its trees since this one was scanned
	 */
	public boolean flagged;

	/**
	 * Whether the histogram is still to be made
	 */
	public boolean needsScan = true;

	/**
	 * The robots the firer could have aimed at, by name, as logged at the wave's time
	 */
	public Hashtable targets;

	/**
	 * 720 bins of danger by bearing from the origin, bin = bearing * BINS_PER_RADIAN.
	 */
	public double[] histogram;

	/**
	 * How much each bin counts; 0 where one of our bullets shadows the wave
	 */
	public double[] weights;

	/**
	 * Add a kernel around a bin, wrapping round
	 * @param histogram the histogram
	 * @param bin the centre bin
	 * @param width how many bins the kernel spans
	 * @param weight the height of the kernel's centre
	 */
	public static void addKernel(double[] histogram, int bin, int width, double weight) {
		// A triangle kernel spanning width + 1 bins: width 24 gives half 12, and the bins 12 away
		// get weight / 13.
		int half = width / 2, n = histogram.length;
		for (int i = -half; i <= half; i++) {
			// The double modulo wraps negative indices: bin 2 with offset -5 on 720 bins lands in
			// 717.
			histogram[((bin + i) % n + n) % n] += weight * (1.0 - Math.abs(i) / (half + 1.0));
		}
	}

	/**
	 * Smooth a histogram with its neighbouring bins, wrapping round
	 * @param histogram the histogram
	 */
	public static void smooth(double[] histogram) {
		// Read from a copy, so every bin uses its neighbours' old values; the weights sum to 1,
		// which keeps the total.
		double[] copy = histogram.clone();
		int n = histogram.length;
		for (int i = 0; i < n; i++) {
			histogram[i] = 0.25 * copy[(i + n - 1) % n] + 0.5 * copy[i] + 0.25 * copy[(i + 1) % n];
		}
	}

	/**
	 * Find the targets as logged at the wave's time and fill the histogram with the guess factors
	 * the firer has fired at in their situations
	 * @param log the scans of this round
	 */
	public final void scan(final ScanLog log) {
		targets = new Hashtable();
		double closest = Double.POSITIVE_INFINITY;
		for (Enumeration e = log.history.elements(); e.hasMoreElements();) {
			ArrayList<EnemyRecord> scans = (ArrayList<EnemyRecord>) e.nextElement();
			// Starting from the first scan, a target first seen after the wave still gets a
			// record.
			EnemyRecord target = scans.get(0);
			for (EnemyRecord scan : scans) {
				// The history is in time order, so the first later scan ends the search.
				if (scan.time > time) {
					break;
				}
				target = scan;
			}
			// The firer is never its own target.
			if (!target.name.equals(firer)) {
				targets.put(target.name, target);
				closest = Math.min(closest, target.position.distance(origin));
			}
		}
		histogram = new double[720];
		double escapeAngle = GuessFactorGun.maxEscapeAngle(speed);
		for (Enumeration e = targets.elements(); e.hasMoreElements();) {
			EnemyRecord target = (EnemyRecord) e.nextElement();
			// Only targets within 1.2 times the nearest distance count: with the nearest at 300,
			// up to 360.
			if (target.position.distance(origin) > 1.2 * closest) {
				continue;
			}
			double angle = GuessFactorGun.absoluteBearing(origin, target.position);
			// +1 or -1 by sideways motion, and 0 when the target is still or moves straight along
			// the bearing, which puts every factor on that bearing.
			double direction = Math.signum(MathUtil.sin(target.heading - angle) * target.velocity);
			// The shooter and its trees must be set before a scan.
			for (Enumeration trees = shooter.trees.elements(); trees.hasMoreElements();) {
				for (Neighbor neighbor : ((KdTree) trees.nextElement()).nearest(target.coordinates(), NEIGHBOURS)) {
					MathUtil payload = (MathUtil) neighbor.value;
					double bearing = angle + payload.guessFactor * direction * escapeAngle;
					// The bearing is wrapped into 0..2PI; the % 720 keeps a bearing that rounds up
					// to 720 inside the histogram.
					addKernel(histogram, (int) (Utils.normalAbsoluteAngle(bearing) * BINS_PER_RADIAN) % 720, KERNEL_WIDTH, payload.weight);
				}
			}
		}
		// Both are cleared, so scanWith skips this wave until it is flagged again.
		needsScan = false;
		flagged = false;
	}

	/**
	 * Scan the wave when it has not been scanned yet, or again when it was flagged
	 * @param log the scans of this round
	 * @param position our position, which the wave has still to reach
	 */
	public final void scanWith(final ScanLog log, final Point2D.Double position) {
		if (needsScan || flagged) {
			scan(log);
		}
	}

	/**
	 * The wave's bullet hit at a point, so the wave is spent
	 * @param point where it hit
	 */
	public final void checkHit(final Point2D.Double point) {
		active = false;
	}

	/**
	 * Shadow the bins that one of our bullets covers as it crosses the wave front
	 * @param point the bullet's position
	 * @param heading its heading
	 * @param velocity its speed
	 * @param time the turn it is at that position
	 */
	public final void addBullet(Point2D.Double point, double heading, double velocity, long time) {
		// The field size must be set before a bullet is added.
		Rectangle2D.Double field = new Rectangle2D.Double(0, 0, GuessFactorGun.fieldWidth, GuessFactorGun.fieldHeight);
		Point2D.Double before = point;
		// A bullet already inside the front cannot meet it.
		if (before.distance(origin) <= speed * (time - this.time)) {
			return;
		}
		// Steps the bullet a tick at a time until it leaves the field or meets the front.
		while (field.contains(before)) {
			Point2D.Double after = GuessFactorGun.project(before, heading, velocity);
			time++;
			// The front's radius is speed times ticks since firing: speed 14 after 10 ticks is
			// 140.
			if (after.distance(origin) <= speed * (time - this.time)) {
				double from = GuessFactorGun.absoluteBearing(origin, before);
				double span = Utils.normalRelativeAngle(GuessFactorGun.absoluteBearing(origin, after) - from);
				// from becomes the lower bearing, so the bins run one way.
				if (span < 0) {
					from += span;
					span = -span;
				}
				// Both end bins are shadowed as well.
				for (int i = 0; i <= (int) (span * BINS_PER_RADIAN); i++) {
					// from can be slightly negative after the swap, and the + 720 keeps the index
					// in range.
					weights[((int) (from * BINS_PER_RADIAN) + i + 720) % 720] = 0.0;
				}
				return;
			}
			before = after;
		}
	}
}
