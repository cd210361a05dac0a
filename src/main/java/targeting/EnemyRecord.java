package targeting;

import java.awt.geom.Point2D;
import java.util.Hashtable;

import robocode.Rules;

/**
 * Simple class for keeping a list of enemies
 */
public final class EnemyRecord {

	/**
	 * The name of this robot we are looking at
	 */
	String name;
	
	/**
	 * The last scanned position of the robot in Robocode co-ordinates
	 */
	Point2D.Double position;
	
	/**
	 * The turn in which the robot was last scanned
	 */
	int time;
	
	/**
	 * The tracker that created this record
	 */
	private RadarTracker tracker;

	/**
	 * The heading in radians, clockwise from north
	 */
	double heading;

	/**
	 * The velocity
	 */
	double velocity;

	/**
	 * The energy
	 */
	double energy;

	/**
	 * The heat of the robot's gun when it was last scanned
	 */
	double gunHeat;

	/**
	 * The heat of the robot's gun inferred from its last shot
	 */
	double gunHeatBase;

	/**
	 * Energy the robot holds back; a shot it could not afford is given back
	 */
	double reserve;

	/**
	 * The guess factors this robot fired at, a tree per robot fired at
	 */
	Hashtable<String, KdTree> trees;

	/**
	 * The guess factors this robot fired at, all in one tree
	 */
	KdTree tree;

	/**
	 * The bullet powers this robot fired with
	 */
	Classifier classifier;

	/**
	 * The serial number of this record in the {@link ScanLog}; 0 when it was not logged
	 */
	int treeId;

	/**
	 * Create a new record for an enemy
	 * @param tracker the RadarTracker that created this record
	 */
	EnemyRecord(RadarTracker tracker) {
		// The tracker is null for records made with the no-argument constructor.
		this.tracker = tracker;
		// The position stays at the origin only until onScannedRobot assigns the first scanned
		// position.
		position = new Point2D.Double();
	}

	/**
	 * Create a new record of a robot, not made by a tracker
	 */
	EnemyRecord() {
		// The gun's records and the scan log's records are built this way, with no tracker.
		this(null);
	}

	/**
	 * The robot's situation as a key of a {@link KdTree}: position and distance to the far walls
	 * as fractions of the field, heading, velocity, energy and the field size
	 * @return ten values
	 */
	final double[] coordinates() {
		double width = GuessFactorGun.fieldWidth, height = GuessFactorGun.fieldHeight;
		// On an 800x600 field a robot at (200, 150) gives 0.25, 0.25, 0.75, 0.75; velocity 8 gives
		// 1.0, energy 50 gives 0.5, and the field gives 0.8, 0.6.
		return new double[] { position.x / width, position.y / height, (width - position.x) / width,
				(height - position.y) / height, MathUtil.sin(heading), MathUtil.cos(heading), velocity / Rules.MAX_VELOCITY,
				energy / 100.0, width / 1000.0, height / 1000.0 };
	}
}
