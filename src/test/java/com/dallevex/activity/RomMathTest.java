/*
 * Unit tests for RomMath, which takes timestamped orientation quaternions labelled with a movement
 * phase. finishTrial returns a TrialResult with validity, rejection reasons, excursion and the
 * speed between 10 % and 90 % of the movement. Synthetic trials rotate about x at 40 degrees a
 * second.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import org.junit.Test;

public class RomMathTest {
  private static final long S = 1_000_000_000L;

  /**
   * Builds the unit quaternion (x, y, z, w) for a rotation of the given degrees about the x axis.
   */
  private static double[] q(double degrees) {
    double half = Math.toRadians(degrees) / 2;
    return new double[]{Math.sin(half), 0, 0, Math.cos(half)};
  }

  /** Baseline 1 s, out to end degrees at 40 deg/s, hold 1 s, back, at hz; a hole of holeS in the outward phase. */
  private static RomMath.TrialResult trial(double end, double hz, double holeS) {
    RomMath m = new RomMath(true);
    // For end = 60: move = 1.5 s, and total = 1 + 1.5 + 1 + 1.5 + 0.5 = 5.5 s. The final 0.5 s
    // stays at zero because the return angle is clamped by Math.max(0, ...).
    double move = Math.abs(end) / 40, total = 1 + move + 1 + move + 0.5;
    for (double t = 0; t <= total; t += 1 / hz) {
      // Samples strictly between 1.2 s and 1.2 + holeS s are skipped; this gap falls inside the
      // outward phase.
      if (t > 1.2 && t < 1.2 + holeS) continue;
      RomMath.Phase phase = t < 1 ? RomMath.Phase.BASELINE : t < 1 + move ? RomMath.Phase.OUTWARD
          : t < 2 + move ? RomMath.Phase.HOLD : RomMath.Phase.RETURN;
      double angle = t < 1 ? 0 : t < 1 + move ? end * (t - 1) / move : t < 2 + move ? end
          : Math.max(0, Math.abs(end) - 40 * (t - 2 - move)) * Math.signum(end);
      m.addSample(q(angle), (long) (t * S), phase);
    }
    return m.finishTrial();
  }

  @Test public void excursionIsPositiveEitherWayWithItsTenToNinetySpeed() {
    for (double end : new double[]{60, -60}) {
      RomMath.TrialResult r = trial(end, 50, 0);
      assertTrue(r.rejectionReasons.toString(), r.valid);
      assertEquals(60, r.excursionDeg, 0.5);
      assertEquals(40, r.speed10to90DegPerSec, 1);
      // From 10 % to 90 % of 60 degrees is 48 degrees, and at 40 degrees a second that takes 1.2
      // s. The result is the same for -60 because excursion is taken as positive.
      assertEquals(1.2, r.movement10to90Seconds, 0.05);
    }
  }

  @Test public void backwardPhasesRepeatedTimesAndShortBaselineAreRejected() {
    RomMath m = new RomMath(true);
    assertTrue(m.addSample(q(0), S, RomMath.Phase.OUTWARD));
    assertFalse(m.addSample(q(0), 2 * S, RomMath.Phase.BASELINE));
    // The second sample steps back from OUTWARD to BASELINE, and the third reuses an earlier
    // timestamp; both are refused, which gives invalidSampleCount 2.
    assertFalse(m.addSample(q(0), S, RomMath.Phase.OUTWARD));
    RomMath.TrialResult r = m.finishTrial();
    assertTrue(r.rejectionReasons.contains("INVALID_PHASE_SEQUENCE"));
    assertTrue(r.rejectionReasons.contains("INVALID_TIMESTAMPS"));
    assertTrue(r.rejectionReasons.contains("BASELINE_TOO_SHORT"));
    assertFalse(r.measurementAvailable);
    assertEquals(2, r.invalidSampleCount);
  }

  @Test public void gapsAndSparseSamplingAreRejected() {
    assertTrue(trial(60, 50, 0.4).rejectionReasons.contains("SAMPLE_GAP"));
    RomMath.TrialResult sparse = trial(60, 8, 0);
    // At 8 Hz the samples are 125 ms apart, which is flagged as sparse and makes the trial
    // invalid.
    assertTrue(sparse.rejectionReasons.contains("SPARSE_SAMPLING"));
    assertFalse(sparse.valid);
  }
}
