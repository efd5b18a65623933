/*
 * End-to-end Robolectric tests that drive the app only through its entry points: launching
 * MainActivity, calls on the page's bridge, broadcasts to the receivers and commands to
 * TrackingService. Sensor events, location fixes and intents are injected through App helpers. The
 * tests call App.idle between events and before reading results, so that time-driven work can run.
 * They then assert on the state JSON the page would read, and on started services, scheduled
 * alarms, notifications and the last script sent to the page. Tests that track steps first save a
 * profile through withProfile, because the service stops itself when there is none.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test a feature, each from the app's own start: the page's bridge, the receivers and the service. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
  /**
   * Runs before every test, so each test starts from whatever App.reset() leaves rather than from
   * an earlier test's profile, settings or days.
   */
  @Before public void reset() { App.reset(); }

  /**
   * Launches the app and saves a profile through the bridge, as the page would. Tracking tests
   * need this: profileIsSavedAndTrackingNeedsIt shows a service started without a profile stops
   * itself.
   */
  private static MainActivity withProfile() {
    MainActivity activity = App.launch();
    App.bridge(activity).saveProfile("{\"name\":\"Ana\"}");
    return activity;
  }

  /**
   * Builds TrackingService with the "location" extra, then runs create and a first start command
   * with flags 0 and startId 1. It returns the controller so that a test can send later commands
   * (startId 2 for the pause action) or destroy the service.
   */
  private static ServiceController<TrackingService> track(boolean location) {
    return Robolectric.buildService(TrackingService.class,
        new Intent(App.context(), TrackingService.class).putExtra("location", location)).create().startCommand(0, 1);
  }

  /** Local time of day as hhmm. */
  private static int clock(long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    // Folds hour and minute into one number in the default time zone, so 20:00 becomes 20 * 100 +
    // 0 = 2000. This lets alarm triggers be compared against 2000 whatever the date.
    return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
  }

  @Test public void startShowsBundledPageWithBridgeAndState() throws Exception {
    MainActivity activity = App.launch();
    assertEquals("file:///android_asset/index.html", shadowOf(App.web(activity)).getLastLoadedUrl());
    assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("window.VIOS.state()"));
    JSONObject state = App.state(activity);
    assertTrue(state.isNull("profile"));
    assertTrue(state.getJSONObject("settings").getBoolean("tracking"));
    // No accelerometer was registered with App.sensor in this test, so starting a gait test must
    // answer with the no-accelerometer error script.
    App.bridge(activity).gaitStart(false);
    assertTrue(App.lastScript(activity).contains("\"error\",\"Este teléfono no tiene acelerómetro.\""));
  }

  @Test public void profileIsSavedAndTrackingNeedsIt() throws Exception {
    ServiceController<TrackingService> before = track(false);
    // Started before any profile exists, the service must stop itself at once.
    assertTrue(shadowOf(before.get()).isStoppedBySelf());
    MainActivity activity = withProfile();
    assertEquals("Ana", App.state(activity).getJSONObject("profile").getString("name"));
    // Saving the profile turns tracking on: it asks for the permission, then starts the service.
    activity.onRequestPermissionsResult(7, new String[0], new int[0]);
    // The permission callback arrives with request code 7 and empty arrays. The next service the
    // app context started must then be TrackingService.
    assertEquals(TrackingService.class.getName(), shadowOf(App.context()).getNextStartedService().getComponent().getClassName());
  }

  @Test public void trackingTurnsStepEventsIntoTheDay() throws Exception {
    MainActivity activity = withProfile();
    Sensor counter = App.sensor(Sensor.TYPE_STEP_COUNTER), detector = App.sensor(Sensor.TYPE_STEP_DETECTOR);
    track(false);
    // A step counter reports a running total. With readings of 1000 and then 1030, the day must
    // gain 30 steps, not 1030, so the first reading only sets the starting point.
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 1000f);
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 1030f);
    // Ten detector events 500 ms apart, about 4.5 s of stepping, are expected to make one walk of
    // 10 steps.
    for (int i = 0; i < 10; i++) { App.idle(500); App.send(detector, SystemClock.elapsedRealtimeNanos(), 1f); }
    // The day is read only after 61 s of idle time; the assertions rely on the batch having been
    // recorded by then.
    App.idle(61_000);
    JSONObject day = App.today(activity);
    assertEquals(30, day.getInt("steps"));
    assertEquals(1, day.getInt("walks"));
    assertEquals(10, day.getInt("walkSteps"));
  }

  @Test public void pauseFromNotificationStopsAndWritesTheLastBatch() throws Exception {
    MainActivity activity = withProfile();
    Sensor counter = App.sensor(Sensor.TYPE_STEP_COUNTER);
    ServiceController<TrackingService> service = track(false);
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 500f);
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 520f);
    // The pause action is the first action of the foreground notification. Its saved intent is
    // sent back to the same service as startId 2, as a tap on the action would send it.
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    Intent pause = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    service.withIntent(pause).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    // Pausing must also switch the stored tracking setting off, not just stop the service.
    assertFalse(App.state(activity).getJSONObject("settings").getBoolean("tracking"));
    service.destroy();
    // The steps are checked only after destroy, and they must equal 520 - 500 = 20. The batch
    // counted since the last write is therefore stored when the service ends.
    assertEquals(20, App.today(activity).getInt("steps"));
  }

  @Test public void locationCountsHomeExits() throws Exception {
    MainActivity activity = withProfile();
    App.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // setHome reads the GPS last-known location, so this fix becomes the stored home.
    shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.4168, -3.7038));
    App.bridge(activity).setHome();
    assertEquals(40.4168, App.state(activity).getJSONObject("home").getDouble("lat"), 1e-9);
    App.sensor(Sensor.TYPE_STEP_COUNTER);
    track(true);
    // With the "location" extra true, the service's static locationRunning flag must be set.
    assertTrue(TrackingService.locationRunning);
    shadowOf(locations).simulateLocation(fix(40.4168, -3.7038));
    App.idle(20_000);
    // 20 s after a fix at home, this fix lies 0.003 degrees north, about 0.003 * 111195 ≈ 334 m.
    // That is past the 300 m that RouteTrackerTest counts as outside, and close enough in time to
    // be counted as one exit.
    shadowOf(locations).simulateLocation(fix(40.4198, -3.7038));
    App.idle(61_000);
    assertEquals(1, App.today(activity).getInt("exits"));
  }

  /**
   * Builds a 5 m accurate GPS fix stamped with the current shadow wall time and elapsed time.
   * RouteTracker rejects fixes that are 40 m inaccurate, 31 s old or 2 s in the future, so a fresh
   * timestamp keeps these fixes usable.
   */
  private static Location fix(double lat, double lon) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(5);
    l.setTime(ShadowSystem.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  @Test public void bootRestartsTrackingAndReminderOnlyForBoot() throws Exception {
    Context app = App.context();
    // The profile, the reminder preference and the activity-recognition grant are set up directly
    // rather than through the page. They are the state a restart on boot reads.
    new Vault(app).profile(new JSONObject().put("name", "Ana"));
    app.getSharedPreferences("vios-settings", Context.MODE_PRIVATE).edit().putBoolean("reminder", true).commit();
    App.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    App.deliver(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    // A time-zone change goes both through App.deliver and straight to BootReceiver.onReceive;
    // neither path may start the service or schedule an alarm.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    assertNull(shadowOf(App.context()).getNextStartedService());
    assertNull(alarms.peekNextScheduledAlarm());
    App.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(TrackingService.class.getName(), shadowOf(App.context()).getNextStartedService().getComponent().getClassName());
    // Boot must both start TrackingService and schedule the reminder for 20:00 local time.
    assertEquals(2000, clock(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
  }

  @Test public void reminderNotifiesReArmsAndCancels() throws Exception {
    MainActivity activity = App.launch();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    App.bridge(activity).setReminder(true);
    ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
    // Turning the reminder on schedules its first alarm for 20:00 local time.
    assertEquals(2000, clock(first.getTriggerAtMs()));
    // Moves the shadow clock forward to exactly the trigger time before the alarm's saved intent
    // is delivered, so the receiver sees the time at which the alarm would fire.
    ShadowSystemClock.advanceBy(Duration.ofMillis(first.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
    App.deliver(shadowOf(first.operation).getSavedIntent());
    Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(41);
    // The reminder is posted with notification id 41, and tapping it must open MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    assertTrue(next > first.getTriggerAtMs());
    // After firing, the reminder is armed again at a later trigger that is still 20:00, that is, a
    // following day.
    assertEquals(2000, clock(next));
    App.bridge(activity).setReminder(false);
    // Turning the reminder off must leave no alarm scheduled.
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test public void gaitSavesCadenceOrRefusesTooFewSteps() throws Exception {
    MainActivity activity = App.launch();
    Sensor accelerometer = App.sensor(Sensor.TYPE_ACCELEROMETER);
    App.bridge(activity).gaitStart(false);
    for (int i = 0; i < 3100; i++) {
      App.idle(20);
      // 3100 samples 20 ms apart make 62 s at 50 Hz. A vertical spike of 15 on every 25th sample
      // gives one peak every 500 ms: 2 steps a second, or 120 steps a minute, which is the cadence
      // checked within 1.
      App.send(accelerometer, SystemClock.elapsedRealtimeNanos(), 0f, i % 25 == 0 ? 15f : 9.81f, 0f);
    }
    assertTrue(App.lastScript(activity).contains("gaitDone"));
    assertEquals(120, App.state(activity).getJSONArray("gait").getJSONObject(0).getDouble("cadence"), 1);

    App.bridge(activity).gaitStart(false);
    for (int i = 0; i < 3100; i++) { App.idle(20); App.send(accelerometer, SystemClock.elapsedRealtimeNanos(), 0f, 9.81f, 0f); }
    assertTrue(App.lastScript(activity).contains("\"error\""));
    // A flat 9.81 signal has no peaks, so the second run must end in an error and leave the single
    // stored gait entry unchanged.
    assertEquals(1, App.state(activity).getJSONArray("gait").length());
  }

  @Test public void rangeOfMotionMeasuresReviewsAndSaves() throws Exception {
    Sensor rotation = App.sensor(Sensor.TYPE_GAME_ROTATION_VECTOR), gyroscope = App.sensor(Sensor.TYPE_GYROSCOPE);
    ShadowTextToSpeech.addVoice(new Voice("es-es-x-local", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    ((AudioManager) App.context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    MainActivity activity = App.launch();
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    App.idle(0);
    App.bridge(activity).romStart("neck_range", "left");
    // The test expects "neck_range" with side "left" to be refused with a romError script, while
    // "elbow_range" with "right" is accepted.
    assertTrue(App.lastScript(activity).contains("romError"));
    App.bridge(activity).romStart("elbow_range", "right");
    App.idle(100);
    // Still, out to 60 degrees about the phone's x axis, held, back, held; 50 Hz.
    double[][] plan = {{2000, 0, 0}, {1500, 0, 60}, {2500, 60, 60}, {1500, 60, 0}, {2500, 0, 0}};
    // Each plan row is {duration ms, start degrees, end degrees}. The five legs add up to 10 s,
    // sent as 500 pairs of gyroscope and rotation events.
    for (double[] leg : plan) {
      for (int t = 20; t <= leg[0]; t += 20) {
        App.idle(20);
        // Angles are interpolated linearly over the leg. For the 1500 ms outward leg at t = 750
        // the angle is 30 degrees, and half of it in radians feeds the quaternion.
        double degrees = leg[1] + (leg[2] - leg[1]) * t / leg[0], half = Math.toRadians(degrees) / 2;
        long now = SystemClock.elapsedRealtimeNanos();
        // The gyroscope reads the leg's constant rate about x: 60 * 1000 / 1500 = 40 degrees a
        // second, about 0.698 rad/s, and 0 on the held legs. The rotation vector is the unit
        // quaternion (sin(h), 0, 0, cos(h)).
        App.send(gyroscope, now, (float) Math.toRadians((leg[2] - leg[1]) * 1000 / leg[0]), 0f, 0f);
        App.send(rotation, now, (float) Math.sin(half), 0f, 0f, (float) Math.cos(half));
      }
    }
    App.idle(1000);
    JSONObject review = new JSONObject(App.bridge(activity).romPendingReview());
    assertEquals("completed", review.getString("status"));
    // The measured trial waits for review as "completed", with an excursion of 60 degrees within
    // 1.
    assertEquals(60, review.getJSONObject("summary").getDouble("excursionDeg"), 1);
    App.bridge(activity).romConfirm(review.getString("id"));
    assertTrue(App.lastScript(activity).contains("romDone"));
    // Confirming by the review's id stores the trial under that same id as the first entry of
    // "rom".
    assertEquals(review.getString("id"), App.state(activity).getJSONArray("rom").getJSONObject(0).getString("id"));
  }
}
