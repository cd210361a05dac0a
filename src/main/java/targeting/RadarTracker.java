package targeting;

import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * This is a simple class for keeping track of where enemies are who are on the radar.
 */
public final class RadarTracker {
	
	/**
	 * The robot we are keeping track of the enemies for
	 */
	public AdvancedRobot robot;
	
	/**
	 * Our position in x,y co-ordinates
	 */
	public Point2D.Double robotPosition;
	
	/**
	 * All enemies we've tracked
	 */
	public Hashtable enemies = new Hashtable();

	/**
	 * Build a new instance of this tracker
	 * @param robot our robot
	 */
	public RadarTracker(AdvancedRobot robot) {
		this.robot = robot;
		enemies.clear();
	}
	
	/**
	 * Inform this class that the robot just scanned an enemy at a certain distance and at a certain
	 * bearing. Once all enemies are known, the radar turns towards the least recently scanned one,
	 * or locks onto a single remaining enemy. Until then the radar keeps spinning.
	 * @param e the event that has been generated when this robot scans another
	 */
	public final void onScannedRobot(final ScannedRobotEvent e) {
	    EnemyRecord r;
	    String name = e.getName();
	    double angle;
	    
	    // Look up the robot on the radar
		if ((r = (EnemyRecord) enemies.get(name)) == null) {
			enemies.put(name, r = new EnemyRecord(this));
			r.name = name;
		}
		
		// Put his position down
		r.time = (int) robot.getTime();
		// Requires robotPosition to be set first. Heading plus bearing gives an absolute angle
		// clockwise from north, hence sin for x and cos for y.
		r.position = new Point2D.Double(robotPosition.x + e.getDistance() * MathUtil.sin(angle = (robot.getHeadingRadians() + e.getBearingRadians())), robotPosition.y + e.getDistance() * MathUtil.cos(angle));

		// If all enemies have been seen, find where to turn the radar next
		if (robot.getOthers() <= enemies.size()) {
			Enumeration enumeration = enemies.elements();
			// Only records older than this scan replace angle; otherwise angle stays on the enemy
			// just scanned.
			int bestTime = r.time;
			
		    // What is the bearing of the least recently scanned enemy?
		    while (enumeration.hasMoreElements()) {
		        EnemyRecord opponent;
		        if ((opponent = (EnemyRecord) enumeration.nextElement()).time < bestTime) {
			    	Point2D from = robotPosition, to = opponent.position;
		            bestTime = opponent.time;
			    	// Takes dx before dy, matching the clockwise-from-north angles used for the
			    	// positions.
			    	angle = MathUtil.atan2((to.getX() - from.getX()), (to.getY() - from.getY()));
		        }
		    }

			// With a single enemy that was just scanned, keep the radar locked on it
			if (robot.getOthers() == 1 && bestTime == r.time) {
			    double radar = Utils.normalRelativeAngle(angle - robot.getRadarHeadingRadians());
			    // Overshoots the target by a fixed margin, capped at the radar's turn rate.
			    double turn = Math.abs(radar) + 0.2181661564992912;
				robot.setTurnRadarRightRadians(Math.signum(radar) * (turn > Rules.RADAR_TURN_RATE_RADIANS ? Rules.RADAR_TURN_RATE_RADIANS : turn < 0.0 ? 0.0 : turn));
			} else {
			    // Multiplying by infinity keeps only the direction, so the radar keeps turning
			    // that way.
			    robot.setTurnRadarRightRadians(Utils.normalRelativeAngle(angle - robot.getRadarHeadingRadians()) * Double.POSITIVE_INFINITY);// make it so we keep spinning.
			}
		} else {
		    // Spins until every enemy has been scanned at least once.
		    robot.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
		}
	}
}
