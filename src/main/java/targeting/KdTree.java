package targeting;

/**
 * A {@link TreeBase} using the sum of the absolute differences between the co-ordinates of a point
 * as its distance function and each component can be weighted by a <code>double</code> value.
 */
public final class KdTree extends TreeBase {

	/**
	 * The list of weightings for each dimension.
	 */
	public double[] weights = new double[10];
	
    /**
     * Create a {@link TreeBase} with 10 dimensions
     */
	public KdTree() {
	    // All weights start at 1.0, which makes the distances equal to MinMaxDistance's.
	    super(10, (byte) 0);
	    for (int i = 0; i < 10; i++) {
	        weights[i] = 1.0;
	    }
	}

	/**
     * Get the optimistic distance from a weighted node's front border to a point
     * @param node the node index
     * @param point the point
     * @return the distance from the node's nearest corner to the point
     */
    @Override
    final double distanceToNode(final int node, final double[] point) {
    	double sum = 0.0;

		// Weights has ten entries, so a point longer than ten values throws.
		for (int j = node * (dims << 1), i = 0; i < point.length; i++, j += 2) {
		    if (bounds.limits[j] > point[i]) {
		        // A gap of 0.5 with weight 2.0 adds 1.0; a weight of zero ignores that dimension.
		        sum += ((bounds.limits[j] - point[i]) * weights[i]);
		    } else if (point[i] > bounds.limits[j + 1]) {
		        sum += ((point[i] - bounds.limits[j + 1]) * weights[i]);
		    }
		}
	 	return sum;
    }

    /**
     * Get the weighted distance between two points along every dimension.
     * @param points the array of points
     * @param query the point to compare to
     * @param index the index of the point in this array to compare from
     * @return the distance between the point and the array point at "index"
     */
	@Override
	final double distanceToPoint(final double[] points, final double[] query, int index) {
		double sum = 0;
		// Rows are dims values long, so this starts just past the row at index and walks
		// backwards.
		int offset = (index + 1) * dims;
        for (int i = dims; i-- > 0;) {
        	sum += Math.abs(points[--offset] - query[i]) * weights[i];
		}
        return sum;
	}
}
