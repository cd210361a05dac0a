package targeting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tree of points with a fixed number of dimensions, each point carrying a payload, that finds
 * the payloads nearest to a query point. Subclasses give the distance functions.
 */
public abstract class TreeBase {

	/**
	 * The number of values in each point
	 */
	final int dims;

	/**
	 * The number of limits each node takes up in the bounds: a min/max pair per dimension
	 */
	final int boundsSize;

	/**
	 * The limits of the points held in each node
	 */
	final Bounds bounds = new Bounds();

	/**
	 * The nodes in index order, the root first
	 */
	final ArrayList<KdTreeNode> nodes = new ArrayList<KdTreeNode>();

	/**
	 * The number of nodes in the tree
	 */
	int nodeCount;

	/**
	 * A spare array of points that the next split hands to a new node
	 */
	double[] spare;

	/**
	 * Create an empty tree
	 * @param dims the number of values in each point
	 * @param reserved not read; every tree here passes 0
	 */
	TreeBase(final int dims, final byte reserved) {
		this.dims = dims;
		// Two limits per dimension: 3 dimensions take 6.
		boundsSize = dims << 1;
		// Room for 50 points of dims values each; add splits a leaf once it holds more than 50.
		spare = new double[50 * dims];
		// The root, which add and nearest reach as node 0.
		new KdTreeNode(this);
	}

	/**
	 * Get the optimistic distance from a node to a point
	 * @param node the node index
	 * @param point the point
	 * @return a distance no larger than that to any point inside the node
	 */
	abstract double distanceToNode(int node, double[] point);

	/**
	 * Get the distance between a stored point and a query point
	 * @param points the array of points
	 * @param query the point to compare to
	 * @param index the index of the point in this array to compare from
	 * @return the distance between the point and the array point at "index"
	 */
	abstract double distanceToPoint(double[] points, double[] query, int index);

	/**
	 * Add a point to the tree
	 * @param point the point, dims values long
	 * @param payload the data returned when the point is found
	 */
	public final void add(final double[] point, final Object payload) {
		KdTreeNode node = nodes.get(0);
		// Every node on the way down widens its bounds, so distanceToNode stays a lower bound for
		// every point beneath it.
		node.expandBounds(point);
		while (node.points == null) {
			// A value equal to the split value goes right.
			node = nodes.get(point[node.splitDim] < node.splitValue ? node.leftId : node.rightId);
			node.expandBounds(point);
		}
		node.addPoint(point, payload);
		if (node.pointCount > 50) {
			node.split();
		}
	}

	/**
	 * Find the payloads of the points nearest to a point
	 * @param point the point to query
	 * @param k how many neighbours to find, at least 1
	 * @return up to k neighbours, the nearest first
	 */
	public final List<Neighbor> nearest(final double[] point, final int k) {
		NeighbourList neighbours = new NeighbourList(k);
		Visitor visitor = new Visitor().visit(0);
		while (visitor.count > 0) {
			// Stack order: the last node queued is searched first.
			int node = visitor.nodes[--visitor.count];
			// A node is skipped unless it could hold a point strictly nearer than the current
			// farthest neighbour.
			if (distanceToNode(node, point) < neighbours.farthest) {
				KdTreeNode space = nodes.get(node);
				if (space.points == null) {
					space.route(point, visitor);
				} else {
					space.addNeighbours(point, neighbours);
				}
			}
		}
		// Fewer than k neighbours are returned when the tree holds fewer points.
		List<Neighbor> result = new ArrayList<Neighbor>(neighbours.values.size());
		for (int i = 0; i < neighbours.values.size(); i++) {
			result.add(new Neighbor(neighbours.distances[i], neighbours.values.get(i)));
		}
		return result;
	}

	/**
	 * The limits of every node's points, which start empty
	 */
	final class Bounds {

		/**
		 * A min/max pair per dimension per node, in node order
		 */
		double[] limits = new double[0];

		/**
		 * Make room for the limits of the node just added and empty them
		 * @param size the number of limits a node takes up
		 */
		void expand(final int size) {
			// nodeCount already counts the new node, so its limits are the last size values.
			int end = nodeCount * size;
			if (limits.length < end) {
				// Doubles, or grows straight to end when doubling falls short, as from the empty
				// start.
				limits = Arrays.copyOf(limits, Math.max(end, limits.length << 1));
			}
			for (int j = end - size; j < end; j += 2) {
				// Min at +infinity and max at -infinity, so taking the min and max with the first
				// point gives that point.
				limits[j] = Double.POSITIVE_INFINITY;
				limits[j + 1] = Double.NEGATIVE_INFINITY;
			}
		}
	}
}
