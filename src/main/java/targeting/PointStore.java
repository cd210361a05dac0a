package targeting;

import java.util.Arrays;

/**
 * The points of one node, stored one row of values after another.
 */
final class PointStore {

	/**
	 * The stored values
	 */
	double[] data;

	/**
	 * How many values are stored
	 */
	private int size;

	/**
	 * Store points in the given array
	 * @param space the array to fill, whatever it held before
	 */
	PointStore(final double[] space) {
		// The array is taken as it is, not copied, and written over as points are added.
		data = space;
	}

	/**
	 * Append a point after the points already stored, growing the array when full
	 * @param point the point to store
	 */
	void add(final double[] point) {
		if (size + point.length > data.length) {
			// Doubles, or grows further when one point would not fit: 4 slots with 3 used and a
			// 6-value point grow to 9.
			data = Arrays.copyOf(data, Math.max(data.length << 1, size + point.length));
		}
		System.arraycopy(point, 0, data, size, point.length);
		size += point.length;
	}
}
