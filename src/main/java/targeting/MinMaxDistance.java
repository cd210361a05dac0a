package targeting;

/**
 * A {@link TreeBase} using the sum of the absolute differences between the co-ordinates of a point
 * as its distance function.
 */
public class MinMaxDistance extends TreeBase {

    /**
     * Create a {@link TreeBase} with 12 dimensions
     */
    public MinMaxDistance() {
        // The tree stores twelve coordinates per point.
        super(12, (byte) 0);
    }

    /**
     * Create a {@link TreeBase} with the given number of dimensions
     * @param dims the number of values in each point
     */
    MinMaxDistance(final int dims) {
        super(dims, (byte) 0);
    }

    /**
     * Get the distance from a node's front border to a point
     * @param node the node index
     * @param point the point
     * @return the distance from the node's nearest corner to the point
     */
    @Override
    final double distanceToNode(final int node, final double[] point) {
        double sum = 0.0;

        // Bounds hold a min and max pair per dimension, so this node's pairs start at node * dims
        // * 2.
        for (int j = node * (dims << 1), i = 0; i < point.length; i++, j += 2) {
            // A coordinate inside the node's range adds nothing; for range [1, 3] and coordinate 5
            // it adds 2.
            if (bounds.limits[j] > point[i]) {
                sum += bounds.limits[j] - point[i];
            } else if (point[i] > bounds.limits[j + 1]) {
                sum += point[i] - bounds.limits[j + 1];
            }
        }
        return sum;
    }

    /**
     * Get the distance between two points along every dimension given that they are all weighted
     * equally.
     * @param points the array of points
     * @param query the point to compare to
     * @param index the index of the point in this array to compare from
     * @return the distance between the point and the array point at "index"
     */
    @Override
    final double distanceToPoint(final double[] points, final double[] query, int index) {
        double sum = 0;
        // Points are stored one row of dims values after another, so this starts just past the row
        // and walks backwards.
        int offset = (index + 1) * dims;
        for (int i = dims; i-- > 0;) {
            sum += Math.abs(points[--offset] - query[i]);
        }
        return sum;
    }
}
