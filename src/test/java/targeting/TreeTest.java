/*
 * Checks that the nearest-neighbour searches of KdTree, MinMaxDistance and the Classifier's model
 * agree with a brute-force scan, and that KdTree's per-dimension weights change which point is
 * nearest. Each search is compared against the tree's own distanceToPoint, so any distance the
 * tree uses is judged by itself.
 */
package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class TreeTest {

	/**
	 * Fill a tree with a few hundred points, a run of them the same, and check its k nearest
	 * against a plain scan with the tree's own distance.
	 */
	private static void assertNearestAsPlainScan(TreeBase tree) {
		Random random = new Random(1);
		int count = 400;
		// Points are kept flat, point i at offset i * dims, the layout distanceToPoint reads.
		double[] all = new double[count * tree.dims];
		for (int i = 0; i < count; i++) {
			for (int d = 0; d < tree.dims; d++) {
				all[i * tree.dims + d] = i < 300 ? random.nextDouble() : 0.5;
			}
			tree.add(Arrays.copyOfRange(all, i * tree.dims, (i + 1) * tree.dims), Integer.valueOf(i));
		}
		for (int q = 0; q < 20; q++) {
			double[] query = new double[tree.dims];
			for (int d = 0; d < tree.dims; d++) {
				query[d] = random.nextDouble();
			}
			double[] distances = new double[count];
			for (int i = 0; i < count; i++) {
				distances[i] = tree.distanceToPoint(all, query, i);
			}
			List<Neighbor> nearest = tree.nearest(query, 7);
			double[] expected = distances.clone();
			// The sorted distances are the expected results, nearest first.
			Arrays.sort(expected);
			assertEquals(7, nearest.size());
			for (int n = 0; n < 7; n++) {
				assertEquals(expected[n], nearest.get(n).distance, 1e-12);
				// The returned value must be the point carrying that distance, not merely a point
				// at an equal one.
				assertEquals(distances[(Integer) nearest.get(n).value], nearest.get(n).distance, 1e-12);
			}
		}
	}

	@Test
	public void kdTreeFindsTheNearestAsAPlainScan() {
		assertNearestAsPlainScan(new KdTree());
	}

	@Test
	public void minMaxDistanceFindsTheNearestAsAPlainScan() {
		assertNearestAsPlainScan(new MinMaxDistance());
	}

	@Test
	public void classifierTreeFindsTheNearestAsAPlainScan() {
		assertNearestAsPlainScan(new Classifier().model);
	}

	@Test
	public void kdTreeWeightsChangeTheNearest() {
		KdTree tree = new KdTree();
		double[] near = new double[10], far = new double[10];
		Arrays.fill(far, 0.3);
		far[0] = 5.0;
		tree.add(near, "near");
		tree.add(far, "far");
		double[] query = far.clone();
		// The query differs from "far" only in dimension 0 and from "near" in dimensions 1 to 9,
		// so zeroing weight 0 makes "far" an exact match.
		query[0] = 0.0;
		assertEquals("near", tree.nearest(query, 1).get(0).value);
		tree.weights[0] = 0.0;
		assertEquals("far", tree.nearest(query, 1).get(0).value);
		assertEquals(0.0, tree.nearest(query, 1).get(0).distance, 0.0);
		assertNotEquals(0.0, tree.nearest(query, 2).get(1).distance, 0.0);
	}
}
