package targeting;

import robocode.AdvancedRobot;

/**
 * A robot outside a battle: its state is set by the test, and the turns it is told to make are
 * kept for the test to read.
 */
class TestRobot extends AdvancedRobot {
	/**
	 * Defaults put the robot at (400, 300) on an 800 by 600 field.
	 */
	double x = 400, y = 300, heading, velocity, energy = 100, radarHeading, turn, ahead, radarTurn;
	long time = 20;
	/**
	 * More than one other, so a single scan does not count as all seen.
	 */
	int others = 2;

	public String getName() { return "me"; }
	public double getBattleFieldWidth() { return 800; }
	public double getBattleFieldHeight() { return 600; }
	public double getGunCoolingRate() { return 0.1; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getHeadingRadians() { return heading; }
	public double getRadarHeadingRadians() { return radarHeading; }
	public double getVelocity() { return velocity; }
	public double getEnergy() { return energy; }
	public long getTime() { return time; }
	public int getOthers() { return others; }
	/**
	 * Setters only record the turn or move for the test to read.
	 */
	public void setTurnRightRadians(double angle) { turn = angle; }
	public void setAhead(double distance) { ahead = distance; }
	public void setTurnRadarRightRadians(double angle) { radarTurn = angle; }
}
