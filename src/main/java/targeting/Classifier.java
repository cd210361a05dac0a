package targeting;

/**
 * Records guess factors in a tree, keyed by a scaled description of the situation in which they
 * were observed.
 */
public final class Classifier {

	/**
	 * The tree in which the observations are stored
	 */
	public TreeBase model = new PlainTree();

	/**
	 * Store a guess factor for the given situation
	 * @param myX your x-position
	 * @param myY your y-position 
	 * @param eX your opponent's x-position
	 * @param guessFactor the guessfactor to store
	 */
	public final void aimAt(final double myX, final double myY, final double eX, final double guessFactor) {
		// Scales the coordinates into a three-value key, for example myX 400 gives 2.0 and eX 600
		// gives 0.5.
		model.add(new double[] { myX / 200.0, myY / 200.0, eX / 1200.0 }, Double.valueOf(guessFactor));
	}
}
