/*
 * Runs a foreground service that listens to the step counter and step detector and, when asked, to
 * location fixes, and saves what it gathers in minute-aligned batches. The sensor and location
 * callbacks fill pendingSteps, the walking and motion trackers and the geo list. flush drains them
 * into a Batch and hands it to Vault.record; it is called from those callbacks, from a 15-second
 * handler tick and from onDestroy. A failed write is kept and retried before any new batch is
 * built. refreshLocationMode sets the location rate: fast while walking, slow when a home is
 * known, off otherwise.
 */
package com.dallevex.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrackingService extends Service implements SensorEventListener, LocationListener {
  public static final String ACTION_PAUSE = "com.dallevex.activity.PAUSE_TRACKING";

  public static volatile boolean running = false;
  /**
   * Written by this service and read through the class, since onBind returns null; running is
   * reset only in onDestroy and stops a second start from registering the sensors twice.
   */
  public static volatile boolean locationRunning = false;
  public static volatile boolean storageError = false;
  public static volatile String locationStatus = "Sin activar";

  private SensorManager sensors;
  private LocationManager locations;
  private Vault vault;
  private Handler handler;
  private Sensor counter;
  private Sensor detector;
  private final MotionTracker motion = new MotionTracker();
  private final WalkingTracker walking = new WalkingTracker();
  private RouteTracker route = new RouteTracker();
  /**
   * Batch built but not yet stored. While it is set, flush only retries it, and minutes keep
   * adding to pendingSteps, so the next batch spans them rather than losing them.
   */
  private Batch retry;
  /**
   * Last cumulative step-counter value; -1 until the first event, which only sets the baseline.
   */
  private float previous = -1f;
  /**
   * lastBucket is the minute index (wall ms / 60000) where the open batch starts; lastElapsed is
   * elapsedRealtime at that moment and is used to detect wall-clock jumps.
   */
  private long lastBucket = -1, lastElapsed;
  private int pendingSteps;
  private boolean counterRegistered, detectorRegistered, hasHome;
  private final List<RouteTracker.Reading> geo = new ArrayList<>();
  /**
   * Update interval in ms now requested: 0 means none, and -1 means unknown, which forces the next
   * refreshLocationMode to register again.
   */
  private long gpsMode = -1;
  /**
   * Needed because a walk can end without any sensor event: this closes minutes and lowers the
   * location rate anyway.
   */
  private final Runnable tick = new Runnable() {
    public void run() {
      flush(false);
      refreshLocationMode();
      handler.postDelayed(this, 15000);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    vault = new Vault(this);
    sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    detector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    handler = new Handler(Looper.getMainLooper());
  }

  @SuppressLint("MissingPermission")
  private Notification notification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel("tracking", "Seguimiento de actividad",
      NotificationManager.IMPORTANCE_LOW);
    manager.createNotificationChannel(channel);
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);
    // Routes back into onStartCommand with ACTION_PAUSE.
    PendingIntent pause = PendingIntent.getService(this, 42,
      new Intent(this, TrackingService.class).setAction(ACTION_PAUSE), flags);
    Notification.Builder builder = new Notification.Builder(this, "tracking")
      .setSmallIcon(R.drawable.ic_vios).setContentTitle("VIOS · Seguimiento activo")
      .setContentText(locationRunning ? "Pasos, paseos y ubicación · datos guardados en este móvil." : "Pasos y paseos guardados solo en este móvil.")
      .setContentIntent(open).setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "Pausar seguimiento", pause).build());
    return builder.build();
  }

  private void foreground(boolean gps) {
    // The health type is used only on API 34+ and the location type only when gps is true; passing
    // types to startForeground needs API 29.
    int types = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH : 0;
    if (gps) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    if (Build.VERSION.SDK_INT >= 29) startForeground(10, notification(), types);
    else startForeground(10, notification());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
      // commit() rather than apply() so the flag is on disk before stopping; any later start,
      // including a sticky restart with a null intent, then stops at the check below.
      getSharedPreferences("vios-settings", MODE_PRIVATE).edit().putBoolean("tracking", false).commit();
      stopSelf();
      return START_NOT_STICKY;
    }
    SharedPreferences prefs = getSharedPreferences("vios-settings", MODE_PRIVATE);
    if (!prefs.getBoolean("tracking", true)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // Without a saved profile, or if the vault cannot be read, the service stops instead of
      // tracking.
      if (vault.snapshot().isNull("profile")) {
        stopSelf();
        return START_NOT_STICKY;
      }
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Already running: sensors stay registered and only the location setting changes, and only
    // when the intent carries the extra.
    if (running) {
      if (intent != null && intent.hasExtra("location"))
        configureLocation(intent.getBooleanExtra("location", false));
      return START_STICKY;
    }
    if (counter == null && detector == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      foreground(false);
      // A max report latency of 0 asks for events without sensor-side batching.
      if (counter != null) counterRegistered = sensors.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL, 0);
      if (detector != null) detectorRegistered = sensors.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL, 0);
      if (!counterRegistered && !detectorRegistered) {
        stopSelf();
        return START_NOT_STICKY;
      }
      running = true;
      // Seeding the bucket here makes the first flush close a real interval instead of only
      // setting a baseline.
      lastBucket = System.currentTimeMillis() / 60000;
      lastElapsed = SystemClock.elapsedRealtime();
      if (intent != null && intent.getBooleanExtra("location", false)) configureLocation(true);
      handler.postDelayed(tick, 15000);
      return START_STICKY;
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @SuppressLint("MissingPermission") private void configureLocation(boolean enable) {
    // Every call drops the old updates and route, so each configuration starts a fresh route and
    // re-applies home.
    try { locations.removeUpdates(this); } catch (Exception ignored) {}
    locationRunning = false;
    gpsMode = -1;
    route = new RouteTracker();
    if (!enable) { locationStatus = "Sin activar"; foreground(false); return; }
    boolean permission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!permission) { locationStatus = "Permiso pendiente"; foreground(false); return; }
    try {
      JSONObject home = vault.home();
      hasHome = home != null;
      if (home != null) route.setHome(home.getString("id"), home.getDouble("lat"), home.getDouble("lon"));
      foreground(true);
      locationRunning = true;
      locationStatus = "Esperando una ubicación precisa";
      refreshLocationMode();
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(10, notification());
    } catch (Exception e) {
      locationRunning = false;
      locationStatus = "Abre VIOS para reanudar la ubicación";
      try { foreground(false); } catch (Exception ignored) {}
    }
  }

  @SuppressLint("MissingPermission") private void refreshLocationMode() {
    if (!locationRunning) return;
    // Fast updates while walking, slow ones near a known home, none otherwise.
    boolean active = System.currentTimeMillis() - walking.lastStep() < WalkingTracker.BREAK_MS;
    // Example: a step 30 s ago gives 10000 ms; after 2 minutes without steps, a known home gives
    // 120000 and no home gives 0, which removes updates until walking resumes.
    long desired = active ? 10000 : hasHome ? 120000 : 0;
    // An unchanged interval skips re-registering, so the 15-second tick does not restart the
    // providers.
    if (desired == gpsMode) return;
    try {
      locations.removeUpdates(this);
      gpsMode = -1;
      if (desired > 0) {
        boolean any = false;
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, desired, 0, this);
          any = true;
        }
        if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          // Network interval clamped to 10–60 s: 10000 stays 10000 and 120000 becomes 60000.
          locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            Math.max(10000L, Math.min(desired, 60000L)), 0, this);
          any = true;
        }
        if (any) { gpsMode = desired; locationStatus = "Esperando una ubicación precisa"; }
        else locationStatus = "Activa la ubicación del teléfono";
      } else { gpsMode = 0; locationStatus = "Ubicación en espera de un paseo"; }
    } catch (SecurityException e) {
      gpsMode = -1;
      locationRunning = false;
      locationStatus = "Permiso de ubicación retirado";
      try { locations.removeUpdates(this); } catch (Exception ignored) {}
    } catch (Exception e) {
      gpsMode = -1;
      locationStatus = "Ubicación no disponible";
    }
  }

  /**
   * Returns true when nothing is pending or the pending batch was written; on failure it sets
   * storageError and keeps retry.
   */
  private boolean commit() {
    if (retry == null) return true;
    try {
      Batch b = retry;
      vault.record(b.id, b.from, b.to, b.steps, b.sensor, b.steps > 0,
        b.detector, b.motion, b.walks, b.geo);
      retry = null;
      storageError = false;
      return true;
    } catch (Exception e) {
      storageError = true;
      return false;
    }
  }

  /**
   * Synchronized with the sensor and location callbacks so the counters and lists are not drained
   * mid-update. It writes at most once per minute boundary unless stopping.
   */
  private synchronized void flush(boolean stopping) {
    if (!commit()) return;
    long bucket = System.currentTimeMillis() / 60000;
    long elapsed = SystemClock.elapsedRealtime();
    if (lastBucket < 0) {
      lastBucket = bucket;
      lastElapsed = elapsed;
      return;
    }
    // When stopping within the same minute, from equals to, and the batch is zero-length but still
    // carries the leftover data.
    if (bucket == lastBucket && !stopping) return;
    Batch b = new Batch();
    b.id = Vault.id(20);
    // Example: lastBucket 1000 and bucket 1003 give from 60,000,000 and to 60,180,000; if elapsed
    // time rose only 10 s, the 170 s mismatch exceeds 120 s and from is set to to.
    b.from = lastBucket * 60000;
    b.to = bucket * 60000;
    // Collapse the interval when the wall clock jumped relative to elapsed time.
    if (b.to < b.from || Math.abs(b.to - b.from - (elapsed - lastElapsed)) > 120000)
      b.from = b.to;
    b.steps = pendingSteps;
    b.sensor = counterRegistered || detectorRegistered;
    b.detector = detectorRegistered;
    b.motion = motion.drain();
    b.walks = walking.collect(System.currentTimeMillis(), stopping);
    // Copied and then cleared so the next batch starts with no readings.
    b.geo = new ArrayList<>(geo); geo.clear();
    pendingSteps = 0;
    lastBucket = bucket;
    lastElapsed = elapsed;
    // Stored in retry before the write so a failure keeps the batch for the next flush.
    retry = b;
    commit();
  }

  @Override public synchronized void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
      // Convert the event's boot-relative timestamp to wall-clock milliseconds.
      long wall = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000;
      long before = walking.steps();
      walking.step(event.timestamp, wall);
      motion.step(event.timestamp, wall);
      // With the counter registered, counts come from its deltas; detector-only mode adds one per
      // step the walking tracker accepted, skipping debounced ones.
      if (!counterRegistered && walking.steps() > before) pendingSteps++;
      flush(false);
      refreshLocationMode();
      return;
    }
    float total = event.values[0];
    // Flushing before adding puts the increment in the batch that starts now, not in the minute
    // just closed.
    flush(false);
    // A lower total (counter reset) only rebases, and an increment above 20000 is dropped;
    // previous is updated either way.
    if (previous >= 0 && total >= previous) {
      int increment = Math.round(total - previous);
      if (increment <= 20000) pendingSteps += increment;
    }
    previous = total;
  }

  @Override public synchronized void onLocationChanged(Location location) {
    if (!locationRunning) return;
    RouteTracker.Reading reading = route.point(new RouteTracker.Fix(location.getTime(),
      location.getElapsedRealtimeNanos() / 1_000_000, location.getLatitude(),
      location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : Double.NaN),
      SystemClock.elapsedRealtime(), walking.steps(), walking.lastStep());
    walking.gps(reading);
    // At most 2000 readings per batch; later ones are dropped until the next flush.
    if (geo.size() < 2000) geo.add(reading);
    locationStatus = reading.samples > 0
      ? "Ubicación disponible · precisión " + Math.round(location.getAccuracy()) + " m"
      : "Señal imprecisa: se descarta";
    flush(false);
  }

  @Override public void onProviderDisabled(String provider) {
    locationStatus = "Ubicación desactivada en Android";
    // Updates are not removed here; -1 only makes the next refresh register again.
    gpsMode = -1;
  }

  @Override public void onProviderEnabled(String provider) {
    gpsMode = -1;
    refreshLocationMode();
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override public void onDestroy() {
    // The tick is cancelled first so it cannot run after the final flush. flush(true) writes the
    // partial minute and ends the open walk before the sensors are unregistered.
    handler.removeCallbacksAndMessages(null);
    try { locations.removeUpdates(this); } catch (Exception ignored) {}
    flush(true);
    sensors.unregisterListener(this);
    detectorRegistered = false;
    counterRegistered = false;
    locationRunning = false;
    running = false;
    locationStatus = "Abre VIOS para reanudar la ubicación";
    super.onDestroy();
  }

  /**
   * One minute-aligned record waiting for Vault.record, kept in retry until the write succeeds.
   */
  private static final class Batch {
    String id;
    long from, to;
    int steps;
    boolean sensor, detector;
    List<MotionTracker.Segment> motion;
    List<WalkingTracker.Walk> walks;
    List<RouteTracker.Reading> geo;
  }
}
