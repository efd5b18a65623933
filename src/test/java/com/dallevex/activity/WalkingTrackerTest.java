/*
 * Tests for WalkingTracker. step takes sensor nanoseconds and wall milliseconds; collect, given
 * the wall time now, returns walks still open (complete false) and walks just finished. steps() is
 * the total of all steps taken. A walk ends at a long break, at a mismatch between the two clocks,
 * or at midnight.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class WalkingTrackerTest {
  private static final long MS = 1_000_000L;

  private static long at(int day, int hour, int minute, int second) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2026, Calendar.MARCH, day, hour, minute, second);
    return c.getTimeInMillis();
  }

  /** Steps every everyMs, sensor time fromMs, wall time wall. */
  private static void steps(WalkingTracker w, long fromMs, long wall, int count, long everyMs) {
    // Sensor and wall time advance together, so the clocks drift apart only when fromMs and wall
    // are offset differently between calls.
    for (int i = 0; i < count; i++) w.step((fromMs + i * everyMs) * MS, wall + i * everyMs);
  }

  @Test public void breakClockJumpAndDateChangeEndWalks() {
    WalkingTracker w = new WalkingTracker();
    long noon = at(10, 12, 0, 0);
    steps(w, 0, noon, 10, 500);
    steps(w, 125_000, noon + 125_000, 10, 500);          // after a 2-minute break
    // The sensor advances 10 s while the wall clock advances 15 s; that 5 s mismatch ends the
    // walk.
    steps(w, 135_000, noon + 140_000, 10, 500);          // the wall clock jumped 5 s
    long night = at(10, 23, 59, 54);
    // 24 steps from 23:59:54 at 500 ms put 12 steps before midnight and 12 after, so the walk
    // splits at the date change.
    steps(w, 1_000_000, night, 24, 500);                 // across midnight
    // The last step falls 11.5 s after the night start, so at night + 20 s the last walk is still
    // open.
    List<WalkingTracker.Walk> walks = w.collect(night + 20_000, false);
    assertEquals(5, walks.size());
    for (int i = 0; i < 4; i++) assertTrue(walks.get(i).complete);
    assertEquals("2026-03-10", walks.get(3).date);
    assertEquals(12, walks.get(3).steps);
    assertEquals("2026-03-11", walks.get(4).date);
    assertFalse(walks.get(4).complete);
    // 10 + 10 + 10 + 24 = 54 steps in all.
    assertEquals(54, w.steps());
  }

  @Test public void shortWalksAreNotEligibleAndFinishedWalksComeOnce() {
    WalkingTracker w = new WalkingTracker();
    long noon = at(10, 12, 0, 0);
    steps(w, 0, noon, 6, 500);                           // 2.5 s moving: not a walk
    assertTrue(w.collect(noon + 3000, false).isEmpty());
    // These steps start 6 s after the last one at 2.5 s. They join it as one walk with 1 pause and
    // 6 + 10 = 16 steps.
    steps(w, 8500, noon + 8500, 10, 500);                // after a 6 s pause it is one
    List<WalkingTracker.Walk> open = w.collect(noon + 14_000, false);
    assertEquals(1, open.size());
    assertFalse(open.get(0).complete);
    assertEquals(16, open.get(0).steps);
    assertEquals(1, open.get(0).pauses);
    List<WalkingTracker.Walk> ended = w.collect(noon + 200_000, false);
    assertEquals(1, ended.size());
    assertTrue(ended.get(0).complete);
    // When the walk finishes it keeps the id it had while open.
    assertEquals(open.get(0).id, ended.get(0).id);
    // A finished walk is handed back only once, so a later collect returns nothing.
    assertTrue(w.collect(noon + 300_000, true).isEmpty());
  }
}
