/*
 * Relays Robocode's events to a RadarTracker and a GuessFactorGun, and fires head-on. run must
 * create both before its loop, which calls gun.update and then execute once a tick. Each scan goes
 * to the tracker first, and the tracker's record supplies the enemy's position. The gun's static
 * enemy table, scan log and bullet list are then updated. A dead enemy's record is set aside
 * rather than lost.
 */
package targeting;

import java.awt.geom.Point2D;
import java.util.Enumeration;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * The robot that Robocode starts: it hands Robocode's events to a {@link RadarTracker} and a
 * {@link GuessFactorGun}, and fires head-on at the nearest enemy.
 */
public final class GuessFactorBot extends AdvancedRobot {

	/**
	 * Turns the radar
	 */
	private RadarTracker radar;

	/**
	 * Moves us and learns from the enemies' bullets
	 */
	private GuessFactorGun gun;

	public void run() {
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		radar = new RadarTracker(this);
		gun = new GuessFactorGun(this);
		setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
		while (true) {
			gun.update();
			execute();
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		Point2D.Double me = new Point2D.Double(getX(), getY());
		radar.robotPosition = me;
		radar.onScannedRobot(e);
		// Read only after the tracker has handled the scan, which is when its record for this name
		// is current.
		Point2D.Double position = ((EnemyRecord) radar.enemies.get(e.getName())).position;

		EnemyRecord enemy = (EnemyRecord) GuessFactorGun.enemies.get(e.getName());
		if (enemy == null) {
			GuessFactorGun.enemies.put(e.getName(), enemy = new EnemyRecord());
			enemy.name = e.getName();
		}
		// A gun starts a round at 3.0, at time 0, and cools every tick.
		double gunHeat = enemy.time == 0 ? 3.0 : enemy.gunHeat;
		// Cools at the battle's rate per tick since the last scan, floored at 0. For example, 3.0
		// at a cooling rate of 0.1, seen 10 ticks later, gives 2.0.
		enemy.gunHeat = Math.max(0.0, gunHeat - getGunCoolingRate() * (getTime() - enemy.time));
		double drop = enemy.energy - e.getEnergy();
		// A time of 0 marks a record with no scan yet this round, whose energy is no baseline.
		// Otherwise a drop of 0.1 to 3.0, such as 100 to 98, is passed on as a possible shot,
		// along with the heat from before this cooling.
		if (enemy.time != 0 && drop >= Rules.MIN_BULLET_POWER && drop <= Rules.MAX_BULLET_POWER) {
			gun.logWave(enemy, position, drop, gunHeat, false);
		}
		enemy.position = position;
		enemy.heading = e.getHeadingRadians();
		enemy.velocity = e.getVelocity();
		enemy.energy = e.getEnergy();
		enemy.time = (int) getTime();
		GuessFactorGun.scanLog.record(enemy.name, enemy.time, position, enemy.heading, enemy.velocity, enemy.energy);

		// Aim head-on at the nearest enemy only.
		for (Enumeration others = radar.enemies.elements(); others.hasMoreElements();) {
			if (((EnemyRecord) others.nextElement()).position.distance(me) < position.distance(me)) {
				return;
			}
		}
		setTurnGunRightRadians(Utils.normalRelativeAngle(GuessFactorGun.absoluteBearing(me, position) - getGunHeadingRadians()));
		// setFireBullet gives null when no shot is made. Fired bullets are shared with the gun
		// through its static list.
		if (getGunHeat() == 0.0) {
			Bullet bullet = setFireBullet(2.0);
			if (bullet != null) {
				GuessFactorGun.bullets.add(bullet);
			}
		}
	}

	public void onBulletHit(BulletHitEvent e) {
		GuessFactorGun.onBulletHit(e);
	}

	public void onHitByBullet(HitByBulletEvent e) {
		gun.checkBulletHit(e.getBullet(), true);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		gun.checkBulletHit(e.getHitBullet(), false);
	}

	public void onRobotDeath(RobotDeathEvent e) {
		radar.enemies.remove(e.getName());
		// Kept in departedEnemies so its learned data outlives its death; a new gun brings it back
		// at the next round.
		Object enemy = GuessFactorGun.enemies.remove(e.getName());
		if (enemy != null) {
			GuessFactorGun.departedEnemies.put(e.getName(), enemy);
		}
	}
}
