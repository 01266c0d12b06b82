/*
 * Statistics of where one enemy aims, kept as a log of resolved waves. A wave's rating at a guess
 * factor weighs each logged wave by how alike its attributes are to this wave's, times a kernel on
 * the distance between the guess factors. ratingA uses real hits only; ratingB adds the waves
 * that only passed when the flattener is on. dangerAt blends the two by weight, worked out once
 * per wave in flight and kept in waves until the wave is removed or the gun is reset.
 */
package app.surf;

import java.util.ArrayList;
import java.util.HashMap;

import robocode.TeamRobot;

public class GuessFactorGun {
  private static final int BINS = 41;
  private static final double BANDWIDTH = 0.1;
  // scale of each attribute difference: flight ticks, velocity, the three flatteners,
  // acceleration, wall distance, offset angle
  private static final double[] SCALES = {10, 2, 8, 16, 32, 1, 150, 30};
  private static final int GF = 8, REAL = 9;

  public double weight = 0.5;
  public HashMap waves = new HashMap();
  private ArrayList log = new ArrayList();
  private int maxLogSize;
  private boolean useFlattener;

  public GuessFactorGun(
      TeamRobot robot, Enemy target, int maxLogSize, int debugLevel, boolean useFlattener) {
    this.maxLogSize = maxLogSize;
    this.useFlattener = useFlattener;
  }

  public void reset() {
    waves.clear();
  }

  public void logWave(
      long fireTime,
      double flightTicks,
      double velocity,
      double flattener4,
      double flattener6,
      double flattener10,
      double acceleration,
      double wallDistance,
      double offsetAngle,
      double guessFactor,
      boolean real) {
    log.add(
        new double[] {
          flightTicks, velocity, flattener4, flattener6, flattener10, acceleration,
          clampWall(wallDistance), offsetAngle, guessFactor, real ? 1 : 0
        });
    if (log.size() > maxLogSize) log.remove(0);
  }

  public double ratingA(BulletWave wave, double gf) {
    return ratings(wave, new double[] {gf}, true)[0];
  }

  public double ratingB(BulletWave wave, double gf) {
    return ratings(wave, new double[] {gf}, !useFlattener)[0];
  }

  public double dangerAt(BulletWave wave, double gf) {
    double[] danger = (double[]) waves.get(wave);
    if (danger == null) {
      double[] factors = new double[BINS];
      for (int i = 0; i < BINS; i++) factors[i] = 2.0 * i / (BINS - 1) - 1;
      double[] a = ratings(wave, factors, true), b = ratings(wave, factors, !useFlattener);
      danger = new double[BINS];
      for (int i = 0; i < BINS; i++) {
        danger[i] =
            (1 - weight) * (Double.isNaN(a[i]) ? 0 : a[i]) + weight * (Double.isNaN(b[i]) ? 0 : b[i]);
      }
      waves.put(wave, danger);
    }
    return danger[(int) Math.round((Math.max(-1, Math.min(1, gf)) + 1) / 2 * (BINS - 1))];
  }

  // the rating at each guess factor; NaN while nothing is logged
  private double[] ratings(BulletWave wave, double[] factors, boolean realOnly) {
    double[] attributes = {
      wave.initialDistance / wave.bulletSpeed, wave.velocity, wave.flattener4, wave.flattener6,
      wave.flattener10, wave.acceleration, clampWall(wave.wallDistance), wave.offsetAngle
    };
    double total = 0;
    double[] sums = new double[factors.length];
    for (int i = 0; i < log.size(); i++) {
      double[] entry = (double[]) log.get(i);
      if (realOnly && entry[REAL] == 0) continue;
      double difference = 0;
      for (int j = 0; j < SCALES.length; j++) {
        double d = (attributes[j] - entry[j]) / SCALES[j];
        difference += d * d;
      }
      double w = Math.exp(-difference / 2);
      total += w;
      for (int f = 0; f < factors.length; f++) {
        double d = (factors[f] - entry[GF]) / BANDWIDTH;
        // beyond four bandwidths the kernel adds next to nothing
        if (Math.abs(d) < 4) sums[f] += w * Math.exp(-d * d / 2);
      }
    }
    for (int f = 0; f < factors.length; f++) sums[f] /= total;
    return sums;
  }

  // wall distances can be infinite along a wall; beyond 600 they no longer differ
  private static double clampWall(double distance) {
    return Math.max(-600, Math.min(600, distance));
  }
}
