package targeting;

import java.util.Arrays;

/**
 * The nodes a search has still to visit; the node handed over last is visited first.
 */
final class Visitor {

	/**
	 * The node indices waiting to be visited
	 */
	int[] nodes = new int[16];

	/**
	 * How many nodes are waiting
	 */
	int count;

	/**
	 * Queue a node to be visited
	 * @param node the node index
	 * @return this visitor
	 */
	Visitor visit(final int node) {
		if (count == nodes.length) {
			// Starting at 16, the array is never empty, so doubling always makes room.
			nodes = Arrays.copyOf(nodes, count << 1);
		}
		nodes[count++] = node;
		return this;
	}
}
