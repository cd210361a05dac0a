package targeting;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of the neighbours required by a KD-search. It has two details associated with it; an array
 * of the distances away; and an array-list of the values of the points. Together, the first value
 * corresponds to the first points at the same indices.
 */
final class NeighbourList {
	
	/**
	 * The group of points associated with the neighbours in this list
	 */
	ArrayList values;

	/**
	 * The distances from the query point of the neighbours, in ascending order
	 */
	double[] distances;

	/**
	 * The distance to the most distant neighbour on this list
	 */
	double farthest;
    
    /**
     * How many points the list should contain if full
     */
    int size;
    
	/**
	 * Initialise the neighbours with room for n items
	 * @param n the maximum number of items
	 */
	NeighbourList(final int n) {
	    // n must be at least 1, since the first insertion writes to distances[0].
	    values = new ArrayList(n);
		distances = new double[n];
        // Empty slots are infinite so any finite distance takes them first.
        Arrays.fill(distances, Double.POSITIVE_INFINITY);
		farthest = Double.POSITIVE_INFINITY;
        size = n;
	}
}
