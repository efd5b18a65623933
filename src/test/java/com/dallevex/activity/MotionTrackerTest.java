/*
 * Unit tests for MotionTracker, which receives step events as pairs of sensor nanoseconds and wall
 * milliseconds. drain() hands back the finished segments, each with its interval count, cadence
 * band and wall-clock span. The tests cover ignored steps, breaks caused by gaps or clock jumps,
 * and the 30 s cap on a segment.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MotionTrackerTest {
  /**
   * MS turns milliseconds into sensor nanoseconds; WALL is the wall-clock base every step is
   * offset from.
   */
  private static final long MS = 1_000_000L, WALL = 1_700_000_000_000L;

  /**
   * wallShift moves only the wall clock, so a test can make it jump apart from the sensor clock.
   */
  private static void steps(MotionTracker m, long fromMs, long wallShift, int count, long everyMs) {
    for (int i = 0; i < count; i++) m.step((fromMs + i * everyMs) * MS, WALL + wallShift + fromMs + i * everyMs);
  }

  @Test public void outOfOrderAndTooCloseStepsAreIgnored() {
    MotionTracker m = new MotionTracker();
    // The step at 400 arrives after 500, and 600 is only 100 ms after 500; both are dropped. That
    // leaves 0, 500, ..., 3000: 7 steps and 6 intervals in 3 s, which is 120 steps a minute.
    for (long t : new long[]{0, 500, 400, 600, 1000, 1500, 2000, 2500, 3000}) m.step(t * MS, WALL + t);
    List<MotionTracker.Segment> out = m.drain();
    assertEquals(1, out.size());
    assertEquals(6, out.get(0).intervals);
    assertEquals("brisk", out.get(0).band);
    assertEquals(WALL + 3000, out.get(0).to);
    assertTrue(m.drain().isEmpty());
  }

  @Test public void longGapsAndClockJumpsStartNewSegmentsWithTheirBands() {
    MotionTracker m = new MotionTracker();
    steps(m, 0, 0, 11, 400);          // 10 intervals in 4 s: 150 spm
    steps(m, 10_000, 0, 7, 1000);     // after a 6 s gap: 6 intervals in 6 s: 60 spm
    steps(m, 17_000, 3000, 5, 1000);  // the wall clock jumped 3 s ahead: 4 intervals
    List<MotionTracker.Segment> out = m.drain();
    assertEquals(3, out.size());
    assertEquals("fast", out.get(0).band);
    assertEquals("light", out.get(1).band);
    assertEquals(6, out.get(1).intervals);
    assertEquals("unclassified", out.get(2).band);
    // The third segment starts at the shifted wall time, and its 4 intervals get no band.
    assertEquals(WALL + 3000 + 17_000, out.get(2).from);
  }

  @Test public void segmentsAreCappedAtThirtySeconds() {
    MotionTracker m = new MotionTracker();
    // 81 steps at 500 ms make 80 intervals over 40 s. The first segment is cut at 60 intervals, or
    // 30 s, and the second starts where it ended with the remaining 20.
    steps(m, 0, 0, 81, 500);
    List<MotionTracker.Segment> out = m.drain();
    assertEquals(2, out.size());
    assertEquals(60, out.get(0).intervals);
    assertEquals(30_000, out.get(0).to - out.get(0).from);
    assertEquals(out.get(0).to, out.get(1).from);
    assertEquals(20, out.get(1).intervals);
  }
}
