/*
 * Keeps shared static tables of every robot's last state, including its own under its own name,
 * and of waves of inferred or seen enemy shots, and each tick chooses where to drive. update()
 * stores the robot's own state, spawns a wave when a lone opponent's gun heat has cooled, prunes
 * bullets and waves, then scores candidate points by simulated path against per-enemy bearing
 * histograms and logged waves, and steers to the best one. When a shot is matched to a wave,
 * checkBulletHit or applyWaveHit turns it into guess-factor samples in the firer's KdTrees and a
 * power sample in its Classifier. predictGuessFactor reads that Classifier back to pick the bullet
 * power for new waves. The static tables outlive each instance; the constructor resets only the
 * per-round lists.
 */
package targeting;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Static fields are shared by every instance and persist across rounds within one class load;
 * instance fields hold only the current tick's own state and the last movement result.
 */
public final class GuessFactorGun {
    static KdTree tree;

    /**
     * Maps robot name to EnemyRecord; the own robot is stored here too, so loops over it skip
     * entries whose name equals current.name.
     */
    public static Hashtable enemies;
    /**
     * Records held aside and merged back into enemies by the constructor; firer lookups fall back
     * to this table when a name is absent from enemies.
     */
    public static Hashtable departedEnemies;
    public AdvancedRobot robot;
    private static Rectangle2D.Double fieldBounds;
    /**
     * Own robot's state for this tick, rebuilt at the start of every update(); previous holds the
     * one from the tick before.
     */
    public EnemyRecord current;
    private EnemyRecord previous;
    /**
     * Point chosen by the last update(); starts at the own position before any candidate is
     * picked.
     */
    private Point2D.Double destination;
    public static double fieldWidth;
    public static double fieldHeight;
    /**
     * Waves still in flight, added by logWave and removed by update(), checkBulletHit and
     * applyWaveHit.
     */
    public static ArrayList waves;
    public static ArrayList bullets;
    /**
     * One score per entry of candidates, filled at the end of update() and rescaled by
     * normalizeScores.
     */
    public double[] candidateScores;
    public ArrayList candidates;
    public static ScanLog scanLog;

    private boolean disabled=false;
    /**
     * When false, only the candidate that ends up first is charged with the danger of every logged
     * wave; when true, every rank is charged.
     */
    public boolean fullSearch=false;

    /**
     * Create the tree structure needed for kNN
     */
  static {
      // Runs once per class load, so the tables created here are not recreated per instance.
      tree = new KdTree();
      tree.add(new double[10], new MathUtil());
      enemies = new Hashtable();
      departedEnemies = new Hashtable();
      scanLog = new ScanLog();
      waves = new ArrayList();
      bullets = new ArrayList();
  }

	/**
	 * Must be called at the start of each round: clears per-round logs, waves and bullets, merges
	 * departed records back into enemies, and ensures an own-robot record exists.
	 */
	public GuessFactorGun(AdvancedRobot robot) {
        this.robot = robot;
        scanLog.records.clear();
        scanLog.latest.clear();
        scanLog.history.clear();
        waves.clear();
        bullets.clear();
        enemies.putAll(departedEnemies);
        departedEnemies.clear();
        if(enemies.get(this.robot.getName()) == null) {
            EnemyRecord enemy = new EnemyRecord();
            enemy.name = this.robot.getName();
            enemies.put(enemy.name, enemy);
        }
        // Zero time marks a record as not seen this round; update() skips such records when it
        // decides whether to spawn a wave.
        for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
            ((EnemyRecord)e.nextElement()).time = 0;
        }
        fieldWidth = this.robot.getBattleFieldWidth();
        fieldHeight = this.robot.getBattleFieldHeight();
        // Inset of 18 on each side keeps a robot's centre at least half its 36-pixel body from a
        // wall; every bounds check here uses this rectangle.
        fieldBounds = new Rectangle2D.Double(18, 18, fieldWidth - 36, fieldHeight - 36);
    }

    /**
     * Update the state of the auxillary structures and move
     * towards the least dangerous candidate point.
     */
    public final void update() {
            previous = current;
            current = new EnemyRecord();
            current.position = new Point2D.Double(robot.getX(), robot.getY());
            current.heading = robot.getHeadingRadians();
            current.velocity = robot.getVelocity();
            current.energy = robot.getEnergy();
            current.time = (int)robot.getTime();
            current.name = robot.getName();
            scanLog.record(current.name, current.time, current.position, current.heading, current.velocity, current.energy);
            // The table holds the own record from one tick earlier once one exists, so lookups by
            // own name see last tick's state.
            if(previous != null) {
                enemies.put(current.name, previous);
            } else {
                //If they haven't been seen before.
                enemies.put(current.name, current);
            }
            
            // Corners are the farthest points from any wave origin; a wave whose radius passes all
            // four has covered the whole field.
            final Point2D.Double corners[] = new Point2D.Double[] {
                new Point2D.Double(0, 0), new Point2D.Double(0, fieldHeight),
                new Point2D.Double(fieldWidth, 0), new Point2D.Double(fieldWidth, fieldHeight)
            };
            long time = robot.getTime();
            // Waves are only inferred from gun heat when exactly one opponent remains.
            if(robot.getOthers()==1) {
                double gunCoolingRate = robot.getGunCoolingRate();
                //Log a wave for every enemy whose gun has cooled down.
                for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
                    EnemyRecord enemy = (EnemyRecord) e.nextElement();
                    // Projects the enemy's gun heat forward from its last scan. Example: heat 1.6
                    // at tick 100 with cooling 0.1 reaches zero at tick 116, so a wave is logged
                    // then.
                    if(!enemy.name.equals(current.name) && enemy.time != 0 &&
                            (enemy.gunHeat - (time - enemy.time)*gunCoolingRate) <= 1e-4) {
                        // Despite the name, the returned value is a bullet power, passed to
                        // logWave as such.
                        double power = predictGuessFactor(enemy);
                        logWave(enemy, enemy.position, power, enemy.gunHeatBase, true);
                    }
                }
            }
            //Remove bullets that are inactive.
            for(Iterator i = bullets.iterator(); i.hasNext();) {
                Bullet bullet = (Bullet)i.next();
                if(!bullet.isActive()) {
                    i.remove();
                }
            }
            //For each wave currently in the air.
         for(Iterator e = waves.iterator(); e.hasNext();) {
             Wave wave = (Wave)e.next();
             // A wave counts as passed once its radius exceeds the distance to our centre minus
             // 18. Example: origin 300 away, speed 14, 22 ticks old gives 308 > 282, so it is
             // inactive.
             if(current.position.distance(wave.origin)-18 < wave.speed*(time - wave.time)) { //The wave has reached us
                 wave.active = false;
             }
             boolean remove = true;
             // A real wave is kept only for two ticks after its fire time; an inferred one stays
             // until its radius reaches every corner. Any wave that fails its test is removed
             // here.
             if(time <= wave.time + 2 || !wave.real) {
                 //Keep the wave while a corner of the field is still outside it.
                 for(int i = 0; i < 4; i++) {
                     if((wave.speed * (time - wave.time))*(wave.speed * (time - wave.time)) <
                             wave.origin.distanceSq(corners[i])) {
                         remove = false;
                         break;
                     }
                 }
             }
             if(remove) {
                 e.remove();
                 continue;
             }
             if(wave.active) {
                // Only waves that have not yet passed us are scanned against the log with the
                // current position.
                wave.scanWith(scanLog, current.position);
             }
         }

         // Distance to the nearest other robot; stays infinite if there is none, which
         // buildCandidates clamps to its 160 maximum.
         double closestTarget = Double.POSITIVE_INFINITY;
        for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
            EnemyRecord enemy = (EnemyRecord) e.nextElement();
            if(enemy != current && enemy != previous) {
                double distance = enemy.position.distance(current.position);
                if(distance < closestTarget) {
                    closestTarget = distance;
                }
            }
        }

        if (destination == null) {
            destination = current.position;
        }

        /**
         * First set of Candidates.
         */
        ArrayList<Candidate> candidates = buildCandidates(current.position, current.heading, closestTarget);
        // Every candidate gets a simulated path now, so the later null check only matters if a
        // path was cleared.
        for (int i=0;i<candidates.size();i++) {//Run through all the candidates
            Candidate candidate = candidates.get(i);
            candidate.path = simulatePath(current.position, candidate.point, current.velocity, current.heading);
        }
        double totalDanger[] = new double[candidates.size()];
        double waveDanger[] = new double[candidates.size()];
        // First factor weights the per-enemy histograms, second the logged waves. Example: one
        // opponent gives [0.00001, 3], so logged waves dominate; four give [3, 9].
        double[] scale = {clamp(0.00001, robot.getOthers() - 1, 5.0), (2.0*robot.getOthers()) + 1.0};
        // totalDanger and waveDanger are still empty here; they are filled afterwards and the
        // order is re-sorted each time they change.
        Comparator comparator = new ComparatorBuilder(this).withKey(totalDanger).withKey(waveDanger).withKey(scale);
        Hashtable enemyMap = new Hashtable();

        //Pre-compute a histogram for each enemy of the bearings to the other robots,
        //in 720 bins of half a degree.
        for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
            EnemyRecord enemy = (EnemyRecord) e.nextElement();
            if(!enemy.name.equals(current.name)) {
                //Build a histogram for this individual.
                double[] histogram = new double[720];
                for(Enumeration target = enemies.elements(); target.hasMoreElements();) {
                    EnemyRecord targetRec = (EnemyRecord) target.nextElement();
                    if(!targetRec.name.equals(enemy.name)) {
                        double angle = absoluteBearing(enemy.position, targetRec.position);
                        double d = enemy.position.distance(targetRec.position);
                        Wave.addKernel(histogram, (int)(angle*Wave.BINS_PER_RADIAN)%720, 72, 1/d);
                    }
                }
                Wave.smooth(histogram);//Smooth the histogram.
                // The pseudo-wave starts now at the opponent's position with fixed speed 14 and
                // uniform weights, so waveDanger can read it like a logged wave.
                Wave wave = new Wave();
                wave.histogram = histogram;
                wave.time = time;
                wave.weights = new double[720];
                for(int w = 0; w < 720; w++) {
                    wave.weights[w] = 1.0;
                }
                wave.origin = enemy.position;
                wave.speed = 14.0;
                wave.bulletDamage = enemy.energy;//Set the bullet damage equal to their energy
                enemyMap.put(enemy.name, wave);
            }
        }
        // Each candidate is charged by every opponent's pseudo-wave before any logged wave is
        // added.
        for (int i=0; i<candidates.size(); i++) {
            totalDanger[i] = totalDanger(candidates.get(i), time, enemyMap);
        }
        //Sort the candidates
        int[] order = new int[candidates.size()];
        int[] index = new int[candidates.size()];
        for (int i=0; i<candidates.size(); i++) {
            order[i] = i;//Put in order of index
        }
        insertionSort(order, comparator);
        // Best-first search: the candidate at rank i is charged one logged wave at a time and
        // re-sorted. If it gets worse, another candidate moves to rank i and is charged next,
        // until the one there has absorbed every wave.
        for (int i=0; i<candidates.size(); i++) {
            while (index[order[i]] < waves.size()) {
                int currIndex = order[i];
                Candidate candidate = candidates.get(currIndex);
                if (candidate.path == null) {
                    candidate.path = simulatePath(current.position, candidate.point, current.velocity, current.heading);
                }
                waveDanger[currIndex]+=waveDanger(candidate, time, (Wave)waves.get(index[currIndex]));
                index[currIndex]++;
                insertionSort(order, comparator);
            }
            // Without fullSearch the loop ends after rank 0, so lower ranks may lack some wave
            // danger.
            if (!fullSearch) {
                break;
            }
        }

        insertionSort(order, comparator);

        // Expects at least one candidate; the first after the final sort becomes the new
        // destination.
        destination = candidates.get(order[0]).point;

         //Travel to the chosen point.
         int orientation = 1;
         double distance = current.position.distance(destination);
         double angle = MathUtil.normalRelativeAngle(
         	absoluteBearing(current.position, destination) - robot.getHeadingRadians());
         //Don't turn when already at the target.
         angle = (distance > -1 & distance < 1)?0:angle;
         if ( Math.abs(angle) > (Math.PI/2) ) {
             orientation = -1;
             if (angle > 0) {
                 angle -= Math.PI;
             }
             else {
                 angle += Math.PI;
             }
         }
         robot.setTurnRightRadians(angle);
         // Distance is cut by the cosine of the remaining turn, so the robot moves less while
         // still facing away.
         robot.setAhead(maxDisplacement(distance, angle)*orientation);
         
        this.candidates = candidates;
          candidateScores = new double[this.candidates.size()];
        for (int i=0; i<candidateScores.length; i++) {
            // Scores use the same weights as the comparator, then are rescaled so typical values
            // sit near 1.
            candidateScores[i] = totalDanger[i]*scale[0]+waveDanger[i]*scale[1];
        }
        normalizeScores(candidateScores);
    }

    /**
     * Sum the danger of every enemy's wave in enemyMap.
     */
        private double totalDanger(Candidate candidate, long time, Hashtable enemyMap) {
            // Every name in enemies other than our own has an entry in enemyMap, built in the same
            // tick.
            double dangerSum = 0;
            for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
                EnemyRecord enemy = (EnemyRecord) e.nextElement();
                if(!enemy.name.equals(current.name)) {
                    dangerSum += waveDanger(candidate, time, (Wave)enemyMap.get(enemy.name));
                }
            }
            return dangerSum;
        }

        /**
         * Lookup in this wave the danger associated with this movement candidate.
         * @param candidate A point in space and time we could be.
         * @param time The time
         * @param wave The wave to lookup with
         * @return The scaled danger
         */
    private double waveDanger(Candidate candidate, long time, Wave wave) {
    // Result is 0 for an inactive wave or one that already passed our current position; otherwise
    // danger at the path point the wave reaches first.
    if (wave.active) {
        if (current.position.distance(wave.origin)-18 < wave.speed*(time - wave.time)) {
            return 0;
        }
        Point2D.Double point = nearestPathPoint(candidate.path, time, wave);
        // A path point outside the inset field gets infinite danger, so wall-bound candidates rank
        // last.
        if (!fieldBounds.contains(point)) return Double.POSITIVE_INFINITY;
        double angle = Utils.normalAbsoluteAngle(absoluteBearing(wave.origin, point));
        // The robot's angular width seen from the origin is approximated as 40/distance. Example:
        // 400 away gives 0.1 rad across.
        double width = (40/wave.origin.distance(point));
        double start = Utils.normalAbsoluteAngle(angle-0.5*width);
        double stop = Utils.normalAbsoluteAngle(angle+0.5*width);
        // Averages histogram times weights over the bins spanned by that width, wrapping past bin
        // 719, and multiplies by the width.
        double danger = width*weightedAverage((int)Math.round(start*Wave.BINS_PER_RADIAN)%720,
                (int)Math.round(stop*Wave.BINS_PER_RADIAN)%720, wave.histogram, wave.weights);
        // dt is the ticks left before the wave reaches our current position; 0.8^dt discounts
        // distant waves. Example: dt 10 gives about 0.107.
        double dt = current.position.distance(wave.origin)/wave.speed - (time - wave.time);
        return wave.bulletDamage*Math.pow(0.8, dt)*danger;//Scale the damage
        }
        return 0;
    }

        /**
         * Build a set of candidate points in space and time to examine for danger.
         * @param source
         * @param heading
         * @param closestEnemy This should have already been computed.
         * @return An ArrayList of Candidate Points.
         */
    private ArrayList<Candidate> buildCandidates(Point2D.Double source, double heading, double closestEnemy) {
        // Up to 32 directions spaced evenly from our heading; fewer near walls.
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        // Step length is 0.75 of the nearest robot's distance, kept between 48 and 160. Example:
        // nearest 100 gives 75.
        double distance = clamp(48.0, closestEnemy*0.75, 160.0);
        // A direction is kept only if a point at least 121 away still fits in the field, although
        // the candidate itself is placed at the shorter step.
        double radius = Math.max(distance, 18*2+85);
        for (int i=0; i<32; i++) {
            double angle = Utils.normalAbsoluteAngle((i*Math.PI*2)/32.0 + heading);
            Point2D.Double pt = project(source, angle, radius);
            if (fieldBounds.contains(pt)) {
                Candidate candidate = new Candidate(this);
                candidate.point = project(source, angle, distance);
                candidates.add(candidate);
            }
        }

        return candidates;
    }

     /**
      * Both bin indices are inclusive. When start is not below stop the range wraps: start 715,
      * stop 4 sums bins 715 to 719 and 0 to 4 and divides by 720 - 715 + 4 + 1 = 10.
      */
     private static double weightedAverage(int start, int stop, double histogram[], double weights[]) {
        double sum = 0;
        if (start < stop) {
            for (int i=start; i<=stop; i++) {
                sum += histogram[i]*weights[i];
            }
            return sum/(stop - start + 1);
        }
        for (int i=start; i<histogram.length; i++) {
            sum += histogram[i]*weights[i];
        }
        for (int i=0; i<=stop; i++) {
            sum += histogram[i]*weights[i];
        }
        return sum/(histogram.length - start + stop + 1);
    }

    /**
     * Sorts candidate indices in place; swapping only on a strict greater-than keeps equal entries
     * in their current order, and nearly sorted input after one change costs close to one pass.
     */
    private static void insertionSort(int[] order, Comparator sort) {
        for (int i=0; i<order.length; i++) {
            for (int j=i; j>0 && sort.compare(order[j-1], order[j]) > 0; j--) {
                int temp = order[j];
                order[j] = order[j-1];
                order[j-1] = temp;
            }
        }
    }

    /**
     * Divides by the median of the finite nonzero scores. Example: sorted [0, 2, 4, 6, ∞] gives
     * min 1, max 4, base 2, scale 0.25, so scores become [0, 0.5, 1, 1.5, ∞]. Expects a non-empty
     * array.
     */
    private static void normalizeScores(double[] scores) {
        double[] temp = new double[scores.length];
        System.arraycopy(scores, 0, temp, 0, scores.length);
        Arrays.sort(temp);
        int min = 0;
        for (;min<temp.length && temp[min] == 0; min++);
        int max = min;
        for (; max<temp.length && !Double.isInfinite(temp[max]); max++);
        int base = (min + max)/2;
        base = (int)clamp(0, base, scores.length - 1);
        // The tiny constant keeps the division finite when the chosen score is zero.
        double scale = 1.0/(temp[base] + 1e-30);
        for (int i=0; i<scores.length; i++) {
            // Infinite scores are left as they are.
            if (scores[i] != Double.POSITIVE_INFINITY) {
                scores[i] *= scale;
            }
        }
    }

    /**
     * Called when our bullet hits another robot; lowers that robot's stored energy by Robocode's
     * bullet damage without going below zero.
     */
    public static void onBulletHit(BulletHitEvent e) {
        Bullet b = e.getBullet();
        EnemyRecord record = (EnemyRecord) enemies.get(e.getName());
        if(record == null) {
            if(!departedEnemies.containsKey(e.getName())) {
                System.out.println("Bullet hit unknown enemy "+e.getName());
            }
            return;
        }

        double power = b.getPower();
        // Example: power 3 gives 4*3 + 2*(3-1) = 16 damage; power 1 gives 4.
        double damage = 4 * power;
        if (power > 1) damage += 2 * (power - 1);
        record.energy -= Math.min(record.energy, damage);
    }

    /**
     * Matches an enemy bullet to the firer's wave by damage and radius, then records for each
     * target near the wave's origin where the bullet went, as a guess factor, in the firer's trees
     * and Classifier. real decides whether wave.checkHit runs.
     */
    public final void checkBulletHit(Bullet bullet, boolean real) {
        Point2D.Double point = new Point2D.Double(bullet.getX(), bullet.getY());
        //If this bullet actually hit the wave associated with it, we want to find it.
        Wave wave = findWave(point, Rules.getBulletDamage(bullet.getPower()), bullet.getName());
        EnemyRecord you = (EnemyRecord) enemies.get(robot.getName());

        if(wave == null) {
            System.out.println(robot.getTime()+" UNKNOWN BULLET!  power:"+bullet.getPower()+" firedBy:"+bullet.getName());
            // No match: prints every wave from the same firer to help trace the mismatch, and
            // records nothing.
            int waveCount = waves.size();
            for(int i = 0; i < waveCount; i++) {
                Wave w = (Wave)waves.get(i);
                if(w.firer.equals(bullet.getName())) {
                    System.out.println(robot.getTime()+" Potential wave fired at "+w.time+" with power "+w.power);
                }
            }
            return;
        }

        if(wave.targets == null)  return;

        if(real) wave.checkHit(point);
        if(wave.needsScan) {
            wave.scan(scanLog);
        }

        // Distance from the origin to the nearest target, the reference for the 1.2 range ratio
        // below.
        double closestTarget = Double.POSITIVE_INFINITY;
        for(Enumeration e = wave.targets.elements(); e.hasMoreElements();) {
            EnemyRecord enemy = (EnemyRecord) e.nextElement();
            double distance = enemy.position.distance(wave.origin);
            if(distance < closestTarget) {
                closestTarget = distance;
            }
        }
        double invTarget = 1/closestTarget;
        double collisionRange = 1.2;
        double heading = bullet.getHeadingRadians();
        //Record the guess factor of the bullet for every target close enough to the wave's origin.
        for(Enumeration e = wave.targets.elements(); e.hasMoreElements();) {
                  EnemyRecord enemy = (EnemyRecord) e.nextElement();
                  if(enemy.name.equals(wave.firer)) {
                      continue;
                  }
                  double distance = enemy.position.distance(wave.origin);
                  // Ratio 1 is the nearest target; targets more than 20 percent farther are
                  // skipped.
                  double distanceRatio = distance * invTarget;

                  if(distanceRatio > collisionRange) continue;//Not within range, don't record.

                  double angle = absoluteBearing(wave.origin, enemy.position);
                  // Angle of the bullet's heading from the direct bearing to this target, divided
                  // by the maximum escape angle, so -1 to 1 covers the reachable arc.
                  double guessFactor = Utils.normalRelativeAngle(heading - angle);
                  // Sign of the target's sideways motion across the line from the origin; it flips
                  // the guess factor so samples are stored relative to that direction.
                  double direction = MathUtil.sin(enemy.heading - angle) * enemy.velocity;//They moved *this* way relatively?
                  guessFactor/=maxEscapeAngle(wave.speed);

                  if(guessFactor >1 || guessFactor < -1) {
                      //The wave was out of range, and can be thrown out.
                      continue;
                  } else {
                      EnemyRecord firer = (EnemyRecord) enemies.get(wave.firer);
                      if (firer == null) {
                          firer = (EnemyRecord)departedEnemies.get(wave.firer);
                      }
                      if (firer == null) {
                          System.out.println("Got wave but not firer...");
                          continue;
                      }
                      if (firer.trees == null) {
                          firer.trees = new Hashtable<String, KdTree>();
                      }
                      KdTree fired_on_tree;
                      // The per-firer tree is keyed by our own robot's name whichever target this
                      // is, and is only created when the target has a nonzero treeId.
                      if ((fired_on_tree = firer.trees.get(you.name)) == null &&
                              enemy.treeId != 0) {
                          fired_on_tree = new KdTree();
                          firer.trees.put(you.name, fired_on_tree);
                      }
                      if (enemy.treeId == 0) {
                          System.out.println("Fired Target Info NULL");
                      }
                      MathUtil binned_gf = new MathUtil();
                      binned_gf.guessFactor = guessFactor*Math.signum(direction);
                      // Nearer targets give heavier samples; weight falls as distanceRatio grows.
                      binned_gf.weight = MathUtil.exp(-2*distanceRatio);
                      if (enemy.treeId != 0) fired_on_tree.add(enemy.coordinates(), binned_gf);
                      if (firer.tree == null && enemy.treeId != 0) {
                          firer.tree = new KdTree();
                      }
                      if (enemy.treeId != 0) firer.tree.add(enemy.coordinates(), binned_gf);
                      if(firer.classifier == null) {
                          firer.classifier = new Classifier();
                      }
                      firer.classifier.aimAt(wave.shooter.energy, enemy.energy, closestTarget, wave.power);
          }
        }
        // The wave is removed even when no sample was recorded, and the firer's remaining waves
        // are flagged.
        EnemyRecord firer = (EnemyRecord) enemies.get(wave.firer);
        //Remove the wave.
        waves.remove(wave);
        if (firer != null) {
            flagWavesFor(firer.name);
        }
    }

    /**
     * Marks every remaining wave from this firer; nothing in this class clears the mark.
     */
    private static void flagWavesFor(String name) {
         for(Iterator flag = waves.iterator(); flag.hasNext();) {
             Wave wave = (Wave)flag.next();
             if (wave.firer.equals(name)) {
                 wave.flagged = true;
             }
         }
    }

    /**
     * A very loose method of finding a wave fired by someone other than bulletName.
     */
    public final Wave findWaveLoose(Point2D.Double point, double power, String bulletName, boolean current) {
        double bestMatch = Double.POSITIVE_INFINITY;
        Wave best = null;
        int waveCount = waves.size();
        for(int i = 0; i < waveCount; i++) {
            Wave w = (Wave)waves.get(i);
            if(w.firer.equals(bulletName)) continue;//Don't need to search itself...
            if(Math.abs(w.origin.distance(point) -
                        (robot.getTime()-w.time)*w.speed) < (8*w.speed)) {
                // Example: damages 16 and 16.05 differ by 0.05; 0.0025 < 0.01 keeps the wave,
                // while 16 against 16.2 drops it.
                if(robot.getOthers()==1) {//If there is only one bot left, require near perfect accuracy.
                    double powerDiff = w.bulletDamage - power;
                    if(powerDiff*powerDiff < 0.01) {
                        ;
                    } else {
                        continue;
                    }
                }
                double dError = 0.0;
                if(0 < power-w.bulletDamage && power-w.bulletDamage <= 3 && current)
                    dError = 0.0;
                else
                    dError = Math.abs(power-w.bulletDamage);

                // Age adds 0.01 per tick, so between equal errors the newer wave wins.
                double score = dError + 0.01*(robot.getTime() - w.time);//Small penalty for older waves
                if(score < bestMatch) {
                    bestMatch = score;
                    best = w;
                }
            }
        }
        return best;
    }

        /**
         * Same radius and one-opponent damage tests as findWaveLoose, but only for waves from
         * bulletName. Score is squared damage error plus 0.001 per tick of age; example: exact
         * damage, 30 ticks old scores 0.03. Returns null if nothing qualifies.
         */
        private Wave findWave(Point2D.Double point, double power, String bulletName) {
        double bestMatch = Double.POSITIVE_INFINITY;
        Wave best = null;
        int waveCount = waves.size();
        for(int i = 0; i < waveCount; i++) {
            Wave w = (Wave)waves.get(i);
            if(!w.firer.equals(bulletName)) continue;//Nope not our bullet
            if(Math.abs(w.origin.distance(point) -
                        (robot.getTime()-w.time)*w.speed) < (8*w.speed)) {
                if(robot.getOthers()==1) {//If there is only one bot left, require near perfect accuracy.
                    double powerDiff = w.bulletDamage - power;
                    if(powerDiff*powerDiff < 0.01) {
                        ;
                    } else {
                        continue;
                    }
                }
                double dError = power - w.bulletDamage;
                double score = dError*dError + 0.001*(robot.getTime() - w.time);//Small penalty for older waves
                if(score < bestMatch) {
                    bestMatch = score;
                    best = w;
                }
            }
        }
        return best;
    }

        /**
         * Predicts a bullet power from the firer's Classifier; returns 2.0 without a Classifier or
         * when no neighbour scores above zero.
         */
        public static double predictGuessFactor(EnemyRecord enemy) {
            if (enemy.classifier != null) {
            double nearestDistance = Double.POSITIVE_INFINITY;
            double nearestEnergy = -1.0;
            // Finds the nearest other robot; with none, its energy stays -1 and the distance
            // infinite.
            for(Enumeration e = enemies.elements(); e.hasMoreElements();) {
                EnemyRecord enemyTarget = (EnemyRecord) e.nextElement();
                if(!(enemyTarget.name.equals(enemy.name) | enemyTarget == enemy)) {
                    double distance = enemyTarget.position.distance(enemy.position);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestEnergy = enemyTarget.energy;
                    }
                }
            }
            Classifier classifier = enemy.classifier;
            double energy = enemy.energy;
            // Query point is the firer's energy and the nearest robot's energy, each over 200, and
            // that distance over 1200. Neighbour count is ceil of the square root of the root
            // node's point count, at most 20; example: 50 points gives 8.
            List neighbors = classifier.model.nearest(new double[] {energy/200.0,
            	nearestEnergy/200.0,
            	nearestDistance/1200.0}, Math.min((int)Math.ceil(Math.sqrt(classifier.model.nodes.get(0).pointCount)), 20));
            double[][] table = new double[2][neighbors.size()];
            int n = 0;
            for (Iterator it = neighbors.iterator(); it.hasNext(); ) {
                Neighbor neighbor = (Neighbor) it.next();
                // Nearer neighbours weigh more; 0.1 keeps an exact match finite.
                double weight = 1.0/(neighbor.distance + 0.1);
                table[0][n] = weight;
                table[1][n] = ((Double) neighbor.value).doubleValue();
                n++;
            }
            double bestScore = 0.0;
            // 2 is the power assumed without a prediction, also returned with no classifier.
            double bestPower = 2.0;
            // Picks the stored power that most heavily weighted neighbours agree with: each
            // candidate's score sums the other neighbours' weights, shrinking with squared power
            // difference, times its own weight. A single neighbour scores 0, so 2.0 stands.
            for (int i = 0; i < n; i++) {
                double score = 0.0;
                for (int j = 0; j < i; j++) {
                    score += table[0][j] / (0.1 + (table[1][i] - table[1][j]) * (table[1][i] - table[1][j]));
                }
                for (int j = i + 1; j < n; j++) {
                    score += table[0][j] / (0.1 + (table[1][i] - table[1][j]) * (table[1][i] - table[1][j]));
                }
                score *= table[0][i];
                if (score > bestScore) {
                    bestScore = score;
                    bestPower = table[1][i];
                }
            }
            return bestPower;
            }
            else {
                return 2.;
            }
    }

    /**
     * Call this at the time that a bullet wave is fired.
     * @param ene The EnemyRecord shooting.
     * @param target The position they are shooting at.
     * @param power The bullet power they are shooting with
     */
    public final void logWave(EnemyRecord ene, Point2D.Double target, double power, double gunHeat, boolean real) {
        long time = robot.getTime();
        if(real == false) {//Clear this shooter's real waves that are newer than its last scan.
            for(Iterator e = waves.iterator(); e.hasNext();) {
                Wave wave = (Wave)e.next();
                if(wave.real && wave.shooter.name.equals(ene.name)) {
                    if(wave.time > ene.time) {
                        e.remove();
                    }
                }
            }
        }
        
        // Ticks the given gun heat takes to cool, never negative.
        long coolingTicks = Math.max(0, Math.round(gunHeat/robot.getGunCoolingRate()));
        final long TICKS_TO_FULL_SPEED = 8;
        // Fire window: latest is two ticks ago; earliest is one tick before the gun cooled after
        // the last scan, but never after latest.
        long latest = (time - 2);
        long earliest = Math.min((ene.time + coolingTicks-1),latest);
        double wallDistance = Math.min(Math.min(ene.position.x, fieldWidth - ene.position.x),
                                       Math.min(ene.position.y, fieldHeight - ene.position.y)) - 18;
        // Left side is the distance covered from rest over the window, gaining 1 per tick for up
        // to 8 ticks then 8 per tick. Example: window 10 gives 8*2 + 36 = 52; gun heat is updated
        // only if the wall is farther than that.
        long possibleRange = latest - earliest + 2;
        if(TICKS_TO_FULL_SPEED*Math.max(0, (possibleRange - TICKS_TO_FULL_SPEED))
                + 0.5 * Math.min(TICKS_TO_FULL_SPEED, possibleRange) * (Math.min(TICKS_TO_FULL_SPEED, possibleRange) + 1) + 1e-3 < wallDistance) {
            if(real) ene.gunHeat = Rules.getGunHeat(power);
            else {
              ene.gunHeat = ene.gunHeatBase = Rules.getGunHeat(power) - robot.getGunCoolingRate() * (time - earliest);
            }
        }
        Wave wave = new Wave();
        wave.firer = ene.name;
        if(real) wave.time = time;
        else wave.time = (earliest + latest) / 2; //Set to average of possible times
        wave.real = real;
        // Divides by the ticks since the shooter was last scanned, at least one, so a shooter
        // scanned this same tick gives a finite speed.
        double waveSpeed = ene.position.distance(target) / Math.max(1, time - ene.time);
        double angle = absoluteBearing(ene.position, target);
        Point2D.Double firedAt     = project(ene.position, angle, waveSpeed*coolingTicks);
        Point2D.Double relativeFrom = project(target, ene.heading, -ene.velocity);
        // Origin is the midpoint of that estimate and the target stepped back one tick along the
        // shooter's heading.
        wave.origin = new Point2D.Double(0.5*(firedAt.x+relativeFrom.x), 0.5*(firedAt.y+relativeFrom.y));
        wave.power = power;
        // Robocode bullet speed for the power. Example: power 2 gives 14, power 3 gives 11.
        wave.speed = 20 - 3*power;
        wave.bulletDamage = Rules.getBulletDamage(power);
        wave.histogram = new double[720];
        wave.weights = new double[720];
        Arrays.fill(wave.weights, 1.0);
        if(ene.trees == null) {
            ene.trees = new Hashtable<String, KdTree>();
        }
        // Snapshot of the shooter: the position is cloned so later moves of its record do not move
        // it, while trees and tree are shared so later samples reach the same trees.
        wave.shooter = new EnemyRecord();
        wave.shooter.position = (Point2D.Double) ene.position.clone();
        wave.shooter.energy = ene.energy;
        wave.shooter.velocity = ene.velocity;
        wave.shooter.heading = ene.heading;
        wave.shooter.name = ene.name;
        wave.shooter.trees = ene.trees;
        wave.shooter.tree = ene.tree;
        // Every tracked bullet is passed to the wave with this tick as its time.
        int bulletCount = bullets.size();
        for(int i = 0; i < bulletCount; i++) {
            Bullet bullet = (Bullet)bullets.get(i);
            wave.addBullet(new Point2D.Double(bullet.getX(), bullet.getY()),
                    bullet.getHeadingRadians(), bullet.getVelocity(), time);
        }
        waves.add(wave);
    }

    /**
     * Simulates driving from source to dest tick by tick with Robocode turn and speed limits and
     * returns every position; at most 91 ticks, and always at least one point.
     */
    private static ArrayList simulatePath(Point2D.Double source, Point2D.Double dest, double velocity, double heading) {
        ArrayList path = new ArrayList();
        double angle = absoluteBearing(source, dest);
        double velo = velocity, distance = source.distance(dest), heading2 = heading;
        Point2D.Double location = (Point2D.Double)source.clone();

        int step = 91;
        double east = 0, north = 0;
        boolean at_angle = false;
        //Simulate turning towards the destination and driving there.
        do {
            if(!at_angle && (distance > 1 | Math.abs(velo) > 0.1)) {
                //10 - 0.75*|velocity| degrees per tick, in radians.
                double maxTurning = Rules.MAX_TURN_RATE_RADIANS - 0.01308996938995747 * Math.abs(velo);
                angle = absoluteBearing(location, dest);
                double bearingDiff = MathUtil.normalRelativeAngle(angle - heading2);
                // Targets more than 90 degrees off are reached backwards: heading is flipped and
                // velocity negated.
                if ( bearingDiff < -Math.PI/2 | bearingDiff > Math.PI/2 ) {
                    bearingDiff = MathUtil.normalRelativeAngle(bearingDiff + Math.PI);
                    velo = -velo;
                    heading2 += Math.PI;
                }
                double turnAngle = (clamp(-maxTurning, bearingDiff, maxTurning));
                heading2 += turnAngle;
                east = MathUtil.sin(heading2);
                north = MathUtil.cos(heading2);
                // Once a turn is below 0.0001 rad, heading is frozen and remaining distance is
                // counted down by speed.
                at_angle = turnAngle > -0.0001 & turnAngle < 0.0001;
            }
            double displacement = maxDisplacement(distance,
            	MathUtil.normalRelativeAngle(angle - heading2));
            // Target speed lets the robot still stop in time. Example: displacement 10 gives
            // accelMax 3 and 4 + 4/3 ≈ 5.33; from 8 the clamp between 6 and 9 gives 6.
            double accelMax = Math.max(1, Math.ceil(Math.sqrt(displacement+1)-0.5));
            double min = Math.min(((accelMax-1)*2 + (displacement-accelMax*(accelMax-1))/accelMax),Rules.MAX_VELOCITY);
            // Positive velocity may fall by 2 or rise by 1 per tick; negative velocity uses its
            // own asymmetric bounds.
            velo = velo >= 0 ? clamp(velo - 2.0, min, velo + 1.0):
                    clamp(velo - 1.0, min, velo + clamp(1.0, -velo*0.5 + 1.0, 2.0));

            // Headings here follow Robocode's clockwise from north, so sin moves x and cos moves
            // y.
            location.x += east * velo;
            location.y += north * velo;
            path.add((Point2D.Double)location.clone());
            // The point outside the field is still added, so callers see where the path leaves it.
            if(!fieldBounds.contains(location)){//stop if we go out of bounds
                break;
            }
            // If the next step would overshoot, steering resumes and distance is measured from the
            // location again.
            if(velo > distance) at_angle = false;
            if (at_angle) distance = Math.abs(distance - velo);
            else distance = location.distance(dest);
        } while ((Math.abs(distance) > 0.1 || Math.abs(velo) > 0.1) & --step != 0);
        return path;
    }

    /**
     * The first point of the path that the wave has reached, or the last point.
     */
    private static Point2D.Double nearestPathPoint(ArrayList path, long time, Wave wave) {
        long elapsed = time - wave.time;
        int i = 0;
        int size = path.size();
        Point2D.Double point;
        double distanceSq;
        double radius;
        do {
            point = (Point2D.Double) path.get(i++);
            elapsed += 1;
            distanceSq = point.distanceSq(wave.origin);
            radius = wave.speed * elapsed;
        } while (distanceSq > radius * radius & i < size);
        return point;
    }

    /**
     * Records a wave's hit at targetPos as guess-factor samples for each target near its origin,
     * then removes the wave and flags the firer's others. Does nothing if the firer is in neither
     * table.
     */
    public static void applyWaveHit(Wave wave, Point2D.Double targetPos, EnemyRecord you) {
        if(wave.needsScan)
            wave.scan(scanLog);
        EnemyRecord firer = (EnemyRecord) enemies.get(wave.firer);
        if(firer == null) {
            firer = (EnemyRecord) departedEnemies.get(wave.firer);
            if(firer == null) {
                return;
            }
        }

        double closestTarget = Double.POSITIVE_INFINITY;
        for(Enumeration e = wave.targets.elements(); e.hasMoreElements();) {
            EnemyRecord enemy = (EnemyRecord) e.nextElement();
            double distance = enemy.position.distance(wave.origin);
            if(distance < closestTarget) {
                closestTarget = distance;
            }
        }
        double invTarget = 1/closestTarget;
        double collisionRange = 1.2;
        //Record the guess factor of the hit for every target close enough to the wave's origin.
        for(Enumeration e = wave.targets.elements(); e.hasMoreElements();) {
                  EnemyRecord enemy = (EnemyRecord) e.nextElement();
                  if(enemy.name.equals(firer.name)) {
                      continue;
                  }
                  double distance = enemy.position.distance(wave.origin);
                  double distanceRatio = distance * invTarget;

                  if(distanceRatio > collisionRange) continue;//Not within range, don't record.

                  double angle = absoluteBearing(wave.origin, enemy.position);
                  double direction = MathUtil.sin(enemy.heading - angle) * enemy.velocity;//They moved *this* way relatively?
                  // Unlike checkBulletHit, the direction sign is applied before the range test,
                  // and the angle is the bearing to targetPos rather than a bullet heading.
                  double guessFactor = Utils.normalRelativeAngle(absoluteBearing(
                   wave.origin, targetPos) - angle) * Math.signum(direction) / maxEscapeAngle(wave.speed);

                  if(guessFactor >1 || guessFactor < -1) {
                      //The wave was out of range, and can be thrown out.
                      continue;
                  } else {
                      // Targets without a tree id are skipped entirely, so no tree, Classifier
                      // sample or refund test is done for them.
                      if (enemy.treeId == 0) {
                          System.out.println("tree location is null!");
                          continue;
                      }
                      MathUtil binned_gf = new MathUtil();
                      binned_gf.guessFactor = guessFactor;
                      binned_gf.weight = MathUtil.exp(-2*distanceRatio);
                      KdTree fired_on_tree;
                      // Expects firer.trees to exist; logWave creates it for a shooter's record
                      // before any wave from it is logged.
                      if ((fired_on_tree = firer.trees.get(you.name)) == null) {
                          fired_on_tree = new KdTree();
                          firer.trees.put(you.name, fired_on_tree);
                      }
                      fired_on_tree.add(enemy.coordinates(), binned_gf);
                      if (firer.tree == null) {
                          firer.tree = new KdTree();
                      }
                      firer.tree.add(enemy.coordinates(), binned_gf);
                      if(firer.classifier == null) {
                          firer.classifier = new Classifier();
                      }
                      firer.classifier.aimAt(wave.shooter.energy, enemy.energy, closestTarget, wave.power);
          }
        }
        //Give back the energy of a shot the firer could not have afforded.
        if(firer.energy - firer.reserve - wave.power*3 < -0.01) {
            firer.energy+=(wave.power*3);
        }
        //Remove the wave.
        waves.remove(wave);
          flagWavesFor(firer.name);
    }

    /**
     * Distance to drive this tick: at most 20, reduced by the cosine of the heading error.
     * Example: 60 degrees off and 100 away gives 10.
     */
    private static double maxDisplacement(double distance, double error) {
        return Math.abs(Math.cos(error)) * Math.min(20, distance);
    }
    /**
     * Headings are clockwise from north, so sin moves x and cos moves y.
     */
    public static Point2D.Double project(Point2D.Double source, double angle, double length) {
        return new Point2D.Double(source.x + MathUtil.sin(angle) * length,
                                  source.y + MathUtil.cos(angle) * length);
    }

    public static double absoluteBearing(Point2D.Double source, Point2D.Double target) {
        // Passing dx before dy gives a clockwise-from-north bearing, normalised to [0, 2π).
        return Utils.normalAbsoluteAngle(MathUtil.atan2(target.x - source.x, target.y - source.y));
    }

    /**
     * max is tested first, so with min above max the result is max. Example: clamp(48, 200, 160)
     * gives 160.
     */
    private static double clamp(double min, double value, double max) {

        return value > max ? max: value < min ? min: value;
    }
    
    /**
     * Widest angle a robot at top speed 8 can cover against a bullet of this speed. Example: speed
     * 11 gives asin(8/11) ≈ 0.81 rad.
     */
    public static double maxEscapeAngle(double velocity) {
        return MathUtil.asin(Rules.MAX_VELOCITY/velocity);
    }
    
}
