package targeting;

import java.util.ArrayList;

/**
 * Orders candidate indices by a weighted sum of keys: every key but the last holds a value per
 * candidate, and the last holds the weight of each of the keys before it.
 */
final class ComparatorBuilder implements Comparator {

	/**
	 * The keys, in the order they were given
	 */
	private final ArrayList<double[]> keys = new ArrayList<double[]>();

	/**
	 * The gun whose candidates are ordered
	 */
	private GuessFactorGun gun;

	/**
	 * Create a comparator with no keys
	 * @param gun the GuessFactorGun whose candidates are ordered
	 */
	ComparatorBuilder(GuessFactorGun gun) {
		this.gun = gun;
	}

	/**
	 * Add a key, read when candidates are compared
	 * @param key a value per candidate, or for the last key the weights of the others
	 * @return this comparator
	 */
	ComparatorBuilder withKey(final double[] key) {
		keys.add(key);
		return this;
	}

	public int compare(final int a, final int b) {
		// A lower score comes first, and Double.compare puts a NaN score after every number.
		return Double.compare(score(a), score(b));
	}

	/**
	 * The weighted sum of a candidate's keys
	 * @param candidate the candidate index
	 * @return its score
	 */
	private double score(final int candidate) {
		// The last key holds the weights, so at least one key must be added before comparing; with
		// one key every score is 0.
		double[] weights = keys.get(keys.size() - 1);
		double sum = 0.0;
		for (int i = 0; i < keys.size() - 1; i++) {
			// Keys {2, 5}, {1, 3} and weights {0.5, 2}: candidate 1 scores 5 * 0.5 + 3 * 2 = 8.5.
			sum += keys.get(i)[candidate] * weights[i];
		}
		return sum;
	}
}
