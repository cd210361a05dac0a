package targeting;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A point we could move to, and the path that takes us there
 */
public final class Candidate {

	/**
	 * The point to move to
	 */
	public Point2D.Double point;

	/**
	 * Our simulated positions, one a tick, on the way to the point
	 */
	public ArrayList path;

	/**
	 * The gun that created this candidate
	 */
	private GuessFactorGun gun;

	/**
	 * Create a new candidate
	 * @param gun the GuessFactorGun that created this candidate
	 */
	Candidate(GuessFactorGun gun) {
		// The point and path start null; only the gun is set here.
		this.gun = gun;
	}
}
