package targeting;

/**
 * Records bullet powers in a tree, keyed by a scaled description of the situation in which they
 * were observed.
 */
public final class Classifier {

	/**
	 * The tree in which the observations are stored
	 */
	public TreeBase model = new PlainTree();

	/**
	 * Store a bullet power for the given situation
	 * @param shooterEnergy the shooter's energy
	 * @param targetEnergy its target's energy
	 * @param distance the distance to its target
	 * @param power the bullet power to store
	 */
	public final void aimAt(final double shooterEnergy, final double targetEnergy, final double distance, final double power) {
		// Scales the values into a three-value key, for example shooterEnergy 100 gives 0.5 and
		// distance 600 gives 0.5.
		model.add(new double[] { shooterEnergy / 200.0, targetEnergy / 200.0, distance / 1200.0 }, Double.valueOf(power));
	}
}
