package targeting;

/**
 * A neighbour found by a query, giving the distance to the queried point and the data
 * associated with the neighbour.
 */
public final class Neighbor {

	/**
	 * The distance to the point queried
	 */
	public double distance;

	/**
	 * The value associated with the point
	 */
	public Object value;

	/**
	 * Build a new link to a neighbour node
	 * @param distance the distance to the point in question
	 * @param value the data associated with the node
	 */
	Neighbor(double distance, Object value) {
	    // Stores the given value reference and distance exactly as the query found them.
	    this.distance = distance;
	    this.value = value;
	}
}
