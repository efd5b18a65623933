/*
 * Unit tests of EndpointDetector driven with synthetic orientation quaternions. feed() steps a
 * shared clock in 20 ms ticks and collects the event returned by each accept() call. The tests
 * check that a still second reports READY, that arming works only near the anchor, that movement
 * starts and settles, that bad or late samples are reported, and that each stage times out.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

public class EndpointDetectorTest {
  /**
   * Nanoseconds per millisecond, since accept takes timestamps in nanoseconds.
   */
  private static final long MS = 1_000_000L;
  /**
   * Shared by feed and by direct accept calls, so timestamps keep rising within a test; direct
   * calls add to it by hand.
   */
  private long now;

  /** 50 Hz rotation about the phone's x axis, at angle(seconds since this call) degrees. */
  private List<EndpointDetector.Event> feed(EndpointDetector d, long millis, DoubleUnaryOperator angle, double gyro) {
    List<EndpointDetector.Event> events = new ArrayList<>();
    // t counts milliseconds from the call, starting at 20: a 1000 ms feed gives 50 samples.
    for (long t = 20; t <= millis; t += 20) {
      now += 20 * MS;
      events.add(d.accept(now, q(angle.applyAsDouble(t / 1000.0)), gyro).event);
    }
    return events;
  }

  private static double[] q(double degrees) {
    // Rotation about x as (x, y, z, w). Example: 40 degrees gives a half angle of 20 degrees, so x
    // ≈ 0.342 and w ≈ 0.940.
    double half = Math.toRadians(degrees) / 2;
    return new double[]{Math.sin(half), 0, 0, Math.cos(half)};
  }

  @Test public void baselineArmsOnlyNearTheAnchorThenMovementSettles() {
    EndpointDetector d = new EndpointDetector();
    assertTrue(feed(d, 1000, t -> 0, 0).contains(EndpointDetector.Event.READY));
    assertEquals(0.65, d.accept(now += 20 * MS, q(0), 0).minimumMovementDeg, 1e-9);
    feed(d, 100, t -> 2, 0);
    // Held 2 degrees off the anchor, arming is refused; back at 0 it succeeds.
    assertFalse(d.armMovement(now));
    feed(d, 100, t -> 0, 0);
    assertTrue(d.armMovement(now));
    // The angle rises 40 degrees a second for one second, then holds at 40 until it settles.
    assertTrue(feed(d, 1000, t -> 40 * t, 0.7).contains(EndpointDetector.Event.MOVEMENT_STARTED));
    assertTrue(feed(d, 2000, t -> 40, 0).contains(EndpointDetector.Event.SETTLED));
    assertEquals(EndpointDetector.State.SETTLED, d.getState());
    // The settled 40-degree pose becomes the new anchor, and arming works there.
    assertTrue(d.resetForReturn(now, q(40)));
    assertTrue(d.armMovement(now));
  }

  @Test public void gapsAndInvalidSamplesAreReported() {
    EndpointDetector d = new EndpointDetector();
    feed(d, 200, t -> 0, 0);
    assertEquals(EndpointDetector.Event.INVALID_SAMPLE, d.accept(now + 20 * MS, q(0), Double.NaN).event);
    // Repeats the timestamp of the last valid sample, which is rejected.
    assertEquals(EndpointDetector.Event.INVALID_SAMPLE, d.accept(now, q(0), 0).event);
    // A zero quaternion describes no rotation.
    assertEquals(EndpointDetector.Event.INVALID_SAMPLE, d.accept(now + 20 * MS, new double[]{0, 0, 0, 0}, 0).event);
    // A 200 ms jump instead of 20 ms.
    now += 200 * MS;
    assertEquals(EndpointDetector.Event.SAMPLE_GAP, d.accept(now, q(0), 0).event);
    // After the gap a still second is needed again before READY.
    assertTrue(feed(d, 1000, t -> 0, 0).contains(EndpointDetector.Event.READY));
  }

  @Test public void eachStageTimesOut() {
    EndpointDetector restless = new EndpointDetector();
    // Rotating steadily for over 15 s, so no still baseline ever forms.
    assertTrue(feed(restless, 15_100, t -> 20 * t, 0.35).contains(EndpointDetector.Event.BASELINE_TIMEOUT));
    // After the timeout further samples give NONE.
    assertEquals(EndpointDetector.Event.NONE, restless.accept(now += 20 * MS, q(0), 0).event);

    EndpointDetector still = new EndpointDetector();
    feed(still, 1000, t -> 0, 0);
    still.armMovement(now);
    // Armed but held still for 30.1 s.
    assertTrue(feed(still, 30_100, t -> 0, 0).contains(EndpointDetector.Event.NO_MOVEMENT_TIMEOUT));

    EndpointDetector moving = new EndpointDetector();
    feed(moving, 1000, t -> 0, 0);
    moving.armMovement(now);
    // Rotating for 91 s without a pause, so movement never settles.
    List<EndpointDetector.Event> events = feed(moving, 91_000, t -> 20 * t, 0.35);
    assertTrue(events.contains(EndpointDetector.Event.MOVEMENT_STARTED));
    assertFalse(events.contains(EndpointDetector.Event.SETTLED));
    assertTrue(events.contains(EndpointDetector.Event.MOVEMENT_TIMEOUT));
  }
}
