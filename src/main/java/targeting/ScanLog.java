package targeting;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Every scan of every robot in this round, ours included
 */
public final class ScanLog {

	/**
	 * All records, in the order they were logged
	 */
	public final ArrayList<EnemyRecord> records = new ArrayList<EnemyRecord>();

	/**
	 * Each robot's newest record, by name
	 */
	public final Hashtable<String, EnemyRecord> latest = new Hashtable<String, EnemyRecord>();

	/**
	 * Each robot's records in time order, by name
	 */
	public final Hashtable<String, ArrayList<EnemyRecord>> history = new Hashtable<String, ArrayList<EnemyRecord>>();

	/**
	 * The serial number of the last record
	 */
	private int lastTreeId;

	/**
	 * Log a scan of a robot
	 */
	public final void record(String name, int time, Point2D.Double position, double heading, double velocity, double energy) {
		EnemyRecord record = new EnemyRecord();
		record.name = name;
		record.time = time;
		// The position object is shared with the caller, not copied.
		record.position = position;
		record.heading = heading;
		record.velocity = velocity;
		record.energy = energy;
		// Serial numbers start at 1, which leaves 0 for records that were never logged.
		record.treeId = ++lastTreeId;
		records.add(record);
		latest.put(name, record);
		// Each list keeps the order of the calls, so it is in time order only if scans arrive in
		// time order.
		ArrayList<EnemyRecord> scans = history.get(name);
		if (scans == null) {
			history.put(name, scans = new ArrayList<EnemyRecord>());
		}
		scans.add(record);
	}
}
