package targeting;

import java.util.ArrayList;

/**
 * A node in a TreeBase. If there are too many points in this space, it is split into two
 * nodes instead and the points are handed over to their children. 
 */
public final class KdTreeNode {

	/**
	 * The index within the parent tree's list of nodes
	 */
	int index;

	/** 
	 * The store for points inside this node
	 */
	PointStore points;

	/**
	 * A link to the parent tree
	 */
	private TreeBase space;

	/**
	 * The index of the left child node
	 */
	int leftId;

    /**
	 * The index of the right child node
	 */
	int rightId;

	/**
	 * The value along the split dimension at which this node divides its points
	 */
	double splitValue;

	/**
	 * The dimension along which this node is split
	 */
	int splitDim;

	/**
     * The number of points held in this node
     */
    public int pointCount;
	
    /**
     * Payloads that can be queried with nearest neighbour searches
     */
    private ArrayList payloads;
    
    
	/**
	 * Append a new space to the list of spaces
	 * @param tree a link to the spacekeeper
	 */
	KdTreeNode(final TreeBase tree) { 
	    // A new node starts with room for 50 points of dims values each.
	    this(tree, new double[50*tree.dims]);
	}

	/**
	 * Append a new space to the list of spaces
	 * @param tree a link to the spacekeeper
	 * @param space a spare array of points
	 */
	private KdTreeNode(final TreeBase tree, final double[] space) { 
		this.space = tree;
		payloads = new ArrayList(50);
		points = new PointStore(space);
		// The index is taken before the node is appended, so it matches its position in the tree's
		// list while nodeCount tracks the list size.
		index = tree.nodeCount++;
		tree.nodes.add(this);
		tree.bounds.expand(tree.boundsSize);
	}

	/**
	 * Split this space in two and distribute its points among them. If either of these spaces has 
	 * no points, both are removed from the tree's list again.
	 */
	final void split() {
	    
	    double r;
		double max = 0.0;
	
		// Pick the dimension with the largest variance among those wide enough to beat it
		for (int j = (index << 1) * space.dims, i = 0; i < space.dims; i++, j += 2) {
		    
		    // Only consider this axis if the bounds are wider than the best variance so far
		    if (max < space.bounds.limits[j + 1] - space.bounds.limits[j]) {
		        
		        // Find the mean on this axis
			    double mean = 0;
			    // Dividing by pointCount here and below means split needs at least one point.
			    for (int k = 0; k < pointCount; k++) {
			    	mean += points.data[i + space.dims * k];
			    }
			    mean = mean / pointCount;
	
			    // Find the variance on this axis
			    double var = 0;
			    for (int k = 0; k < pointCount; k++) {
			    	r = mean - points.data[i + space.dims * k];
			    	var += r * r;
			    }
	
			    // If the variance on this axis is larger, use this split
			    if (var > max * pointCount) {
			    	max = var / pointCount;
			        splitDim = i;
			        splitValue = mean;
			    } 
		    }
		}

		// Perturb outliers
		if (splitValue == Double.POSITIVE_INFINITY) {
			// A finite split value lets the non-infinite points fall below it.
			splitValue = Double.MAX_VALUE;
		} else if (splitValue == Double.NEGATIVE_INFINITY) {
		    splitValue = -Double.MAX_VALUE;
		} else if (splitValue == space.bounds.limits[(index << 1) * space.dims + 2 * splitDim + 1]) {
		    splitValue = space.bounds.limits[(index << 1) * space.dims + 2 * splitDim];
		}

		// Create two new subspaces, the first one reusing the tree's spare array
		KdTreeNode a1 = new KdTreeNode(space, space.spare);
	    KdTreeNode a2 = new KdTreeNode(space);
	    leftId = a1.index;
	    rightId = a2.index;
	    
	    final double[] point = new double[space.dims];
	    for (int k = 0; k < pointCount; k++) {

	    	// One scratch buffer is reused for every point copied out of this node.
	    	System.arraycopy(points.data, k * space.dims, point, 0, space.dims);
	    	Object payload = payloads.get(k);
            
	        // Put the values into the new nodes
	        if (point[splitDim] < splitValue) {
	            a1.expandBounds(point);
	            a1.addPoint(point, payload);
	        } else {
	            a2.expandBounds(point);
	            a2.addPoint(point, payload);
	        }
	    }

	    // If either node is empty, remove both new nodes again and keep this one as it is.
	    if (a1.pointCount * a2.pointCount == 0) {
            space.nodeCount -= 2;
            // The right child is removed first so the left child's position in the list does not
            // shift.
            space.nodes.remove(rightId);
	        space.nodes.remove(leftId);
	    } else {
			// The parent's array of points becomes the tree's spare array
    	    space.spare = points.data;
	        
	        // The points now live in the children, so drop them from this node
	        points = null;
		    // From here on only the children hold points, so addPoint or addNeighbours on this
		    // node would throw.
		    payloads.clear();
		    payloads = null;
	    }
	}

	/** 
	 * Adds a point to the space
	 * @param point the point to add
	 * @param payload some data referencing the point
	 * @return the number of points in this node
	 */
	final int addPoint(final double[] point, final Object payload) {
	    // This does not change pointCount; callers also call expandBounds, as split does.
	    points.add(point);
	    payloads.add(payload);
	    return pointCount;
	}

	/**
	 * Finds the neighbours closest to the supplied point
	 * @param point the supplied point
	 * @param neighbours the increasingly ordered list of neighbours and distances found so far
	 * @return how many neighbours in this node are nearer than the farthest one in the list
	 */
	final int addNeighbours(final double[] point, final NeighbourList neighbours) {
		int addedCount = 0;
		int j = pointCount;
		double distance;
		Object payload;
	
		// Add every neighbour closer than the current worst member one by one
		while (j-- > 0) {
			// Ties with the farthest distance are not added.
			if (neighbours.farthest > (distance = space.distanceToPoint(points.data, point, j))) {
			    addedCount++;
				int i, n = 0;
	            payload = payloads.get(j);
	            // Binary search for the insertion point in the ordered distances
				for (int m = neighbours.size - 1; m >= n;) {
					if (neighbours.distances[i = m + n >>> 1] < distance) {
					    n = i + 1;
					} else {
					    m = i - 1;
					}
				}
				i = n;
	
				// move all elements after the insertion point back by one
				System.arraycopy(neighbours.distances, n, neighbours.distances, i + 1, neighbours.size - i - 1);
	
				// Set the new member
				neighbours.distances[i] = distance;
	
				if (neighbours.values.size() == neighbours.distances.length) {
				    neighbours.values.remove(neighbours.values.size() - 1);
				}
				// Empty slots hold infinity, so i never exceeds values.size() and this insert
				// stays in range.
				neighbours.values.add(i, payload);
				// This stays infinite until every slot holds a real neighbour.
				neighbours.farthest = neighbours.distances[neighbours.size - 1];
	        }
		}
	
		return addedCount;
	}

	/**
	 * Count the point in this node and extend the node's bounds to include it
	 * @param point the point to add
	 */
	final void expandBounds(final double[] point) {
	    // This is the only place pointCount grows.
	    pointCount++;
		for (int j = (index << 1) * space.dims, i = 0; i < space.dims; i++) {
		    space.bounds.limits[j] = Math.min(space.bounds.limits[j], point[i]);
		    j++;
		    space.bounds.limits[j] = Math.max(space.bounds.limits[j], point[i]);
		    j++;
		}
	}

	/**
	 * Forward the point to both child nodes, in an order chosen by which side of the split the
	 * point lies on.
	 * @param point the point to query
	 * @param visitor the visitor that receives the child node indices
	 */
	final void route(final double[] point, final Visitor visitor) {
		// The child on the point's side of the split is passed to the visitor last.
		if (point[splitDim] < splitValue) {
			visitor.visit(rightId).visit(leftId);
		} else {
		    visitor.visit(leftId).visit(rightId);
		}
	}
}
