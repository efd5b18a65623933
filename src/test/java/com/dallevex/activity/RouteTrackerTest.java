/*
 * Unit tests for RouteTracker.point. It takes a fix, the current elapsed milliseconds, the running
 * step total and the wall time of the last step, where 0 means no recent step. It returns a
 * Reading with counters for samples, rejections, home exits, time outside and walking segments.
 * Home is set with setHome, and each fix lies a given distance north of it.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import org.junit.Test;

public class RouteTrackerTest {
  private static final double LAT = 40.4168, LON = -3.7038;
  private static final long WALL = 1_700_000_000_000L, ELAPSED = 1_000_000L;

  /** A 5 m fix the given metres north of home, seconds after the first one. */
  private static RouteTracker.Fix fix(int seconds, double metres) {
    // One degree of latitude is taken as 111195 m, so 300 m north adds 300 / 111195 degrees. Wall
    // and elapsed times advance together in milliseconds.
    return new RouteTracker.Fix(WALL + seconds * 1000L, ELAPSED + seconds * 1000L, LAT + metres / 111_195.0, LON, 5);
  }

  private static RouteTracker.Reading at(RouteTracker r, int seconds, double metres, long steps, boolean walking) {
    RouteTracker.Fix f = fix(seconds, metres);
    // The fix's own elapsed time is passed as now, so every fix is fresh. Passing walking = false
    // sends 0 as the last-step time.
    return r.point(f, f.elapsed, steps, walking ? f.wall : 0);
  }

  @Test public void unusableFixesAreRejected() {
    RouteTracker r = new RouteTracker();
    r.setHome("H", LAT, LON);
    long now = ELAPSED;
    // Accuracy of 40 m, a fix 31 s old, one 2 s in the future and a NaN latitude are each
    // rejected. A good fix counts as a sample, and the same fix given again is rejected.
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now, LAT, LON, 40), now, 0, 0).rejected);
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now - 31_000, LAT, LON, 5), now, 0, 0).rejected);
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now + 2_000, LAT, LON, 5), now, 0, 0).rejected);
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now, Double.NaN, LON, 5), now, 0, 0).rejected);
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now, LAT, LON, 5), now, 0, 0).samples);
    assertEquals(1, r.point(new RouteTracker.Fix(WALL, now, LAT, LON, 5), now, 0, 0).rejected);
  }

  @Test public void exitsNeedAContiguousStepFromInsideToOutside() {
    RouteTracker r = new RouteTracker();
    r.setHome("H", LAT, LON);
    assertEquals(0, at(r, 0, 0, 0, false).exits);
    // At 120 m the fix lies between the inner and outer zones, so the state stays inside. Only the
    // 300 m fix 20 s later counts as an exit.
    assertEquals(0, at(r, 20, 120, 0, false).exits);           // between the zones: still inside
    RouteTracker.Reading out = at(r, 40, 300, 0, false);
    assertEquals(1, out.exits);
    assertEquals(0, out.outsideSeconds, 0);
    assertEquals("H", out.homeId);
    // Time outside builds up between fixes taken outside, here from 40 s to 60 s.
    assertEquals(20, at(r, 60, 320, 0, false).outsideSeconds, 1e-9);
    assertEquals(0, at(r, 80, 0, 0, false).exits);
    RouteTracker.Reading late = at(r, 300, 300, 0, false);    // 220 s later: not contiguous
    assertEquals(0, late.exits);
    // After a 220 s gap the step home-to-outside isn't contiguous: no exit is counted, and no time
    // is observed.
    assertEquals(0, late.observedSeconds, 0);
  }

  @Test public void walkingSegmentsNeedStepsCadenceDistanceAndSpeed() {
    RouteTracker r = new RouteTracker();
    at(r, 0, 0, 0, true);
    // 12 m in 10 s with 15 steps is 1.2 m/s and 0.8 m a step, which counts as one walking segment
    // starting at the first fix's wall time.
    RouteTracker.Reading walked = at(r, 10, 12, 15, true);
    assertEquals(1, walked.segments);
    assertEquals(12, walked.walkingMeters, 0.1);
    assertEquals(WALL, walked.walkFrom);
    // 40 m in 10 s.
    assertEquals(0, at(r, 20, 52, 30, true).segments);         // 4 m/s: not walking
    // 30 m with 10 steps.
    assertEquals(0, at(r, 30, 82, 40, true).segments);         // 3 m a step: not walking
    assertEquals(0, at(r, 40, 94, 42, true).segments);         // 2 steps are too few
    RouteTracker.Reading later = at(r, 45, 100, 52, true);
    assertEquals(1, later.segments);
    assertEquals(15, later.walkingSeconds, 1e-9);
    // 6 m in 5 s with 10 steps is a segment again. The totals are running ones: 10 + 5 = 15 s and
    // 12 + 6 = 18 m.
    assertEquals(18, later.walkingMeters, 0.1);
    assertEquals(0, at(r, 55, 115, 70, false).segments);       // no recent step
    at(r, 60, 115, 70, true);
    RouteTracker.Fix old = fix(70, 127);                        // 5 s old, the last step just now
    // The fix is 5 s old when it is read, but the last step happened at that same moment, so the
    // segment still counts.
    assertEquals(1, r.point(old, old.elapsed + 5_000, 85, old.wall + 5_000).segments);
  }
}
