/*
 * Tests for Vault. record stores a batch of steps under an id with its wall-clock span and its
 * walks; snapshot returns the JSON the page reads, with days newest first, and with profile and
 * home. The tests cover duplicate batches, an open walk replaced by its finished form, day
 * boundaries, and the empty profile and home.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store as the service and the page use it. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
  /**
   * Walk with a fixed date and 120 moving seconds. Only id, steps and complete vary between calls.
   */
  private static WalkingTracker.Walk walk(String id, int steps, boolean complete) {
    WalkingTracker.Walk w = new WalkingTracker.Walk();
    w.id = id; w.date = "2026-03-10"; w.steps = steps; w.movingSeconds = 120; w.complete = complete;
    return w;
  }

  private static long at(int day, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    // clear() zeroes seconds and milliseconds, so each time falls exactly on a minute in the
    // default time zone.
    c.clear();
    c.set(2026, Calendar.MARCH, day, hour, minute);
    return c.getTimeInMillis();
  }

  @Test public void repeatedBatchCountsOnceAndOpenWalkIsReplacedByItsEnd() throws Exception {
    Vault vault = new Vault(App.context());
    List<WalkingTracker.Walk> open = List.of(walk("W", 6, false));
    vault.record("A", at(10, 9, 0), at(10, 9, 1), 10, true, true, false, List.of(), open, List.of());
    // Batch "A" recorded twice counts once: the day has 10 + 5 = 15 steps, not 25.
    vault.record("A", at(10, 9, 0), at(10, 9, 1), 10, true, true, false, List.of(), open, List.of());
    // Walk "W" finished with 8 steps replaces its open form with 6, so the day shows 1 walk and 8
    // walk steps. The two batches cover two minutes, which gives activeMinutes 2.
    vault.record("B", at(10, 9, 1), at(10, 9, 2), 5, true, true, false, List.of(), List.of(walk("W", 8, true)), List.of());
    JSONObject day = vault.snapshot().getJSONArray("days").getJSONObject(0);
    assertEquals(15, day.getInt("steps"));
    assertEquals(2, day.getInt("activeMinutes"));
    assertEquals(1, day.getInt("walks"));
    assertEquals(8, day.getInt("walkSteps"));
  }

  @Test public void stepsLandOnTheDayOfTheirMinuteNewestFirst() throws Exception {
    Vault vault = new Vault(App.context());
    // This batch runs from 23:59 to midnight, but its 7 steps land on the day of its starting
    // minute; days[0] is the newer day.
    vault.record("late", at(10, 23, 59), at(11, 0, 0), 7, true, true, false, List.of(), List.of(), List.of());
    vault.record("early", at(11, 0, 0), at(11, 0, 1), 3, true, true, false, List.of(), List.of(), List.of());
    JSONArray days = vault.snapshot().getJSONArray("days");
    assertEquals("2026-03-11", days.getJSONObject(0).getString("date"));
    assertEquals(3, days.getJSONObject(0).getInt("steps"));
    assertEquals("2026-03-10", days.getJSONObject(1).getString("date"));
    assertEquals(7, days.getJSONObject(1).getInt("steps"));
  }

  @Test public void profileAndHomeAreNullUntilSaved() throws Exception {
    Vault vault = new Vault(App.context());
    assertTrue(vault.snapshot().isNull("profile"));
    assertNull(vault.home());
    vault.profile(new JSONObject().put("name", "Ana"));
    // Home is stored from latitude and longitude and read back as JSON with "lon".
    vault.home(40.4, -3.7);
    assertEquals("Ana", vault.snapshot().getJSONObject("profile").getString("name"));
    assertEquals(-3.7, vault.home().getDouble("lon"), 0);
  }
}
