/*
 * Test helper shared by the Robolectric tests. It starts MainActivity through the full lifecycle,
 * pulls the WebView and its VIOS bridge out of the view tree, reads the last script sent to the
 * page, grants permissions, injects sensor events and advances the main looper's clock. Tests call
 * reset() first, because the service's flags are static.
 */
package com.dallevex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.SensorBuilder;

/** Test helper: the app as Android starts it, its page bridge, sensors and the main looper's clock. */
final class App {
  private App() {}

  static Application context() { return RuntimeEnvironment.getApplication(); }

  /** The service's flags are static and outlive a test in the same sandbox. */
  static void reset() {
    TrackingService.running = false;
    TrackingService.locationRunning = false;
    TrackingService.storageError = false;
  }

  /**
   * setup() runs create, start and resume, so onCreate's tracking check has run by the time it
   * returns.
   */
  static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  static WebView web(MainActivity activity) {
    // MainActivity sets the WebView as its content view, so it is the only child of
    // android.R.id.content.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(MainActivity activity) {
    // The Bridge instance registered in onCreate, so test calls go through the real ui() and
    // answer() paths.
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("VIOS");
  }

  /**
   * Tests run on the main looper's thread, so answer() runs the work directly and returns its
   * result.
   */
  static JSONObject state(MainActivity activity) throws Exception { return new JSONObject(bridge(activity).state()); }

  /**
   * Index 0 is the newest day; this throws when no day has any data.
   */
  static JSONObject today(MainActivity activity) throws Exception { return state(activity).getJSONArray("days").getJSONObject(0); }

  static String lastScript(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

  static void grant(String... permissions) { shadowOf(context()).grantPermissions(permissions); }

  /** The phone's sensor of that type, added when it has none. */
  static Sensor sensor(int type) {
    SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sensors.getDefaultSensor(type);
    // An existing sensor is reused, so the test sends events to the same one the app registered
    // with.
    if (sensor != null) return sensor;
    sensor = SensorBuilder.newBuilder().setType(type).build();
    shadowOf(sensors).addSensor(sensor);
    return sensor;
  }

  static void send(Sensor sensor, long nanos, float... values) {
    // Delivered only to listeners registered on this SensorManager; the timestamp is in
    // nanoseconds, as SensorEvent expects.
    shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE))
        .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(nanos).build());
  }

  /** Hands a broadcast to the receivers the manifest declares for it, as Android does. */
  static void deliver(Intent intent) throws Exception {
    // Each receiver is built through its no-argument constructor from the class name the package
    // manager reports.
    for (ResolveInfo info : context().getPackageManager().queryBroadcastReceivers(intent, 0))
      ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context(), intent);
  }

  /**
   * Advances the main looper's clock by the given time and runs every task that falls due.
   */
  static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
