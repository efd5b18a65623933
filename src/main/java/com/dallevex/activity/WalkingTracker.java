/*
 * Groups step-detector events into walks. step splits them at a gap of 2 minutes, a change of
 * calendar day or a disagreement between the event clock and the wall clock. Gaps up to 5 s add
 * moving time and longer ones add pauses. gps adds route distance from readings that fall inside
 * the current walk. collect returns finished walks plus a copy of the one in progress, so a
 * growing walk is reported again under the same id. Only walks with at least 5 steps and 3 s of
 * moving time are returned.
 */
package com.dallevex.activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class WalkingTracker {
  public static final long BREAK_MS = 2 * 60 * 1000;

  public static final class Walk {
    public String id, date;
    public long start, end;
    public int hour, steps, pauses, intervals;
    /**
     * intervalSquares is the sum of squared moving gaps in seconds, kept next to intervals and
     * movingSeconds.
     */
    public double movingSeconds, pauseSeconds, intervalSquares, gpsMeters, gpsSeconds;
    public boolean complete;

    /**
     * Callers get copies, so later steps do not change walks already handed out.
     */
    Walk copy() {
      Walk w = new Walk();
      w.id = id;
      w.date = date;
      w.start = start;
      w.end = end;
      w.hour = hour;
      w.steps = steps;
      w.pauses = pauses;
      w.intervals = intervals;
      w.movingSeconds = movingSeconds;
      w.pauseSeconds = pauseSeconds;
      w.intervalSquares = intervalSquares;
      w.gpsMeters = gpsMeters;
      w.gpsSeconds = gpsSeconds;
      w.complete = complete;
      return w;
    }
  }

  /**
   * lastNanos and lastWall stay -1 until the first accepted step.
   */
  private long lastNanos = -1, lastWall = -1, totalSteps;
  private Walk current;
  private final List<Walk> ready = new ArrayList<>();

  private static String date(long wall) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(wall));
  }

  public void step(long nanos, long wall) {
    // Ignore out-of-order events and steps closer than 250 ms.
    if (lastNanos >= 0 && (nanos <= lastNanos || nanos - lastNanos < 250_000_000)) return;
    long gap = lastNanos < 0 ? Long.MAX_VALUE : (nanos - lastNanos) / 1_000_000;
    String day = date(wall);
    if (current != null) {
      // Example: a 1000 ms event gap while the wall clock moved 5000 ms is off by 4000 ms, more
      // than 2000, so the walk ends.
      boolean clocksAgree = Math.abs(wall - lastWall - gap) <= 2000;
      if (gap >= BREAK_MS || !current.date.equals(day) || !clocksAgree) finish();
    }
    if (current == null) {
      current = new Walk();
      current.id = UUID.randomUUID().toString();
      current.date = day;
      current.start = wall;
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(wall);
      current.hour = c.get(Calendar.HOUR_OF_DAY);
    } else if (gap <= 5000) {
      double seconds = gap / 1000.0;
      current.movingSeconds += seconds;
      current.intervalSquares += seconds * seconds;
      current.intervals++;
    } else {
      current.pauseSeconds += gap / 1000.0;
      current.pauses++;
    }
    current.end = wall;
    current.steps++;
    totalSteps++;
    lastNanos = nanos;
    lastWall = wall;
  }

  public void gps(RouteTracker.Reading reading) {
    if (current == null || reading.segments <= 0) return;
    // Readings must start within the walk and may end at most 8 s after its last step.
    if (reading.walkFrom < current.start || reading.walkTo > current.end + 8000) return;
    current.gpsMeters += reading.walkingMeters;
    current.gpsSeconds += reading.walkingSeconds;
  }

  public long steps() { return totalSteps; }
  /**
   * Returns -1 before any step, so the caller's walking check is false.
   */
  public long lastStep() { return lastWall; }

  private boolean eligible(Walk walk) {
    return walk != null && walk.steps >= 5 && walk.movingSeconds >= 3;
  }

  private void finish() {
    if (eligible(current)) {
      current.complete = true;
      ready.add(current.copy());
    }
    current = null;
  }

  public List<Walk> collect(long now, boolean forceFinish) {
    // Ends a walk idle for BREAK_MS even when no further step arrives to end it.
    if (forceFinish || (current != null && now - lastWall >= BREAK_MS)) finish();
    List<Walk> result = new ArrayList<>(ready);
    ready.clear();
    if (eligible(current)) result.add(current.copy());
    return result;
  }
}
