package targeting;

import java.awt.geom.Point2D;

/**
 * Simple class for keeping a list of enemies
 */
final class EnemyRecord2 {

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
	 * Create a new record for an enemy
	 * @param tracker the RadarTracker that created this record
	 */
	EnemyRecord2(RadarTracker tracker) {
		this.tracker = tracker;
		// The position stays at the origin only until onScannedRobot assigns the first scanned
		// position.
		position = new Point2D.Double();
	}
}
