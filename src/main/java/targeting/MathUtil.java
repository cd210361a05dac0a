package targeting;

import robocode.util.Utils;

/**
 * Maths in Robocode's convention, angles in radians clockwise from north; an instance is a guess
 * factor stored in a {@link KdTree}.
 */
public final class MathUtil {

	/**
	 * The guess factor, -1..1, signed by the target's sideways motion
	 */
	public double guessFactor;

	/**
	 * How much the guess factor counts
	 */
	public double weight;

	public static double sin(final double angle) {
		return Math.sin(angle);
	}

	public static double cos(final double angle) {
		return Math.cos(angle);
	}

	/**
	 * The angle of a vector, taking x before y so that 0 is north
	 * @param x the x component
	 * @param y the y component
	 * @return the angle, -PI..PI
	 */
	public static double atan2(final double x, final double y) {
		// The arguments are the other way round from the usual atan2(y, x): atan2(1, 0) is PI/2,
		// east.
		return Math.atan2(x, y);
	}

	public static double asin(final double value) {
		return Math.asin(value);
	}

	public static double exp(final double value) {
		return Math.exp(value);
	}

	public static double normalRelativeAngle(final double angle) {
		// Wraps the angle into -PI..PI.
		return Utils.normalRelativeAngle(angle);
	}
}
