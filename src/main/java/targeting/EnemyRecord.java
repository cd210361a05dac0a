package targeting;

import java.awt.geom.Point2D;
import java.util.Hashtable;

/**
 * What is known of one robot, and what has been learned of the bullets it fires
 */
public final class EnemyRecord {

	/**
	 * The name of the robot
	 */
	public String name;

	/**
	 * The last scanned position of the robot in Robocode co-ordinates
	 */
	public Point2D.Double position = new Point2D.Double();

	/**
	 * The heading in radians, clockwise from north
	 */
	public double heading;

	/**
	 * The velocity
	 */
	public double velocity;

	/**
	 * The energy
	 */
	public double energy;

	/**
	 * The turn in which the robot was last scanned, 0 when not yet this round
	 */
	public int time;

	/**
	 * The heat of the robot's gun when it was last scanned
	 */
	public double gunHeat;

	/**
	 * The heat of the robot's gun inferred from its last shot
	 */
	public double gunHeatBase;

	/**
	 * Energy the robot holds back; a shot it could not afford is given back
	 */
	public double reserve;

	/**
	 * The guess factors this robot fired at, a tree per robot fired at
	 */
	public Hashtable<String, KdTree> trees;

	/**
	 * The guess factors this robot fired at, all in one tree
	 */
	public KdTree tree;

	/**
	 * The bullet powers this robot fired with
	 */
	public Classifier classifier;

	/**
	 * The serial number of this record in the {@link ScanLog}; 0 when it was not logged
	 */
	public int treeId;

	/**
	 * The robot's situation as a key of a {@link KdTree}: position and distance to the far walls
	 * as fractions of the field, heading, velocity, energy and the field size
	 * @return ten values
	 */
	public final double[] coordinates() {
		double width = GuessFactorGun.fieldWidth, height = GuessFactorGun.fieldHeight;
		return new double[] { position.x / width, position.y / height, (width - position.x) / width,
				(height - position.y) / height, MathUtil.sin(heading), MathUtil.cos(heading), velocity / 8.0,
				energy / 100.0, width / 1000.0, height / 1000.0 };
	}
}
