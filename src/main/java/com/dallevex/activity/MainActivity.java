/*
 * Hosts the bundled page in a WebView and exposes a Bridge object to it as window.VIOS, through
 * which the page reads the combined state and starts every action. Page calls arrive on the
 * WebView's bridge thread. Calls without a result are posted to the UI thread by ui(), and calls
 * with a result wait on a FutureTask run there by answer(). Results, messages and errors go back
 * to the page by evaluating window.viosEvent(type, payload). The tracking, location and reminder
 * flags live in SharedPreferences and are written before the action they enable, because
 * startTracking and the permission callbacks read them back.
 */
package com.dallevex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * The app's only screen: the bundled page in a WebView, with the bridge through which the page
 * drives the store, the settings, tracking, the reminder, the gait and range-of-motion tests and
 * the online relay.
 */
public class MainActivity extends Activity implements RomSession.Listener {
  /**
   * Request code for requestPermissions; onRequestPermissionsResult runs the held action only when
   * the answer carries this code.
   */
  private static final int PERMISSIONS = 7;

  private SharedPreferences prefs;
  private WebView web;
  private Vault vault;
  private GaitSession gait;
  private RomSession rom;
  private OnlineTransport transport;
  /**
   * Action held while a permission request is open; only one is kept, so a second request before
   * the answer replaces the first.
   */
  private Runnable waiting;

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Flag defaults are repeated at every read: tracking true, location and reminder false.
    prefs = getSharedPreferences("vios-settings", MODE_PRIVATE);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Registered before loadUrl, so the page finds window.VIOS from its first script.
    web.addJavascriptInterface(new Bridge(), "VIOS");
    setContentView(web);
    vault = new Vault(this);
    gait = new GaitSession(this, vault);
    rom = new RomSession(this, this);
    transport = new OnlineTransport(this, web);
    web.loadUrl("file:///android_asset/index.html");
    // Tracking resumes with the app, location included, when it is on and a profile exists.
    try {
      // snapshot() builds the whole page state just to test for a profile; an exception here goes
      // to error() instead of ending onCreate.
      if (prefs.getBoolean("tracking", true) && !vault.snapshot().isNull("profile")) startTracking();
    } catch (Exception e) { error(e); }
  }

  /**
   * The rom and gait sessions and the relay are closed here; the TrackingService is not stopped.
   */
  @Override protected void onDestroy() {
    rom.close();
    gait.cancel();
    transport.close();
    super.onDestroy();
  }

  /**
   * JSONObject.quote turns the message into a JavaScript string literal, so quotes or newlines in
   * it can't break the script.
   */
  void emit(String type, String message) { script(type, JSONObject.quote(message)); }

  void error(Exception e) { emit("error", e.getMessage() == null ? "Error inesperado." : e.getMessage()); }

  /**
   * The payload's JSON text is placed into the script as an object literal.
   */
  @Override public void onEvent(String type, JSONObject payload) { script(type, payload.toString()); }

  /**
   * A RomSession callback; an exception from the Vault propagates back to the session.
   */
  @Override public void onSave(JSONObject result) throws Exception { vault.rom(result); }

  private void script(String type, String payload) {
    // Posted to the UI thread because callers may be on the bridge thread. The guard skips the
    // call while the page has not defined viosEvent. Example: emit("message", "Perfil guardado.")
    // evaluates window.viosEvent&&window.viosEvent("message","Perfil guardado.").
    runOnUiThread(() -> web.evaluateJavascript("window.viosEvent&&window.viosEvent(" + JSONObject.quote(type) + "," + payload + ")", null));
  }

  private void startTracking() {
    // Each call sends a fresh start intent with the current location flag, which is how
    // setLocation and setHome reconfigure a running service.
    startForegroundService(new Intent(this, TrackingService.class).putExtra("location", prefs.getBoolean("location", false)));
  }

  /** Asks for the missing permissions, then carries on with the action whatever the answer. */
  private void withPermissions(Runnable action, String... wanted) {
    List<String> missing = new ArrayList<>();
    // Null entries stand for permissions absent on this Android version and are skipped;
    // permissions already granted are dropped too.
    for (String p : wanted) if (p != null && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
    if (missing.isEmpty()) { action.run(); return; }
    waiting = action;
    requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // The action is taken and cleared before it runs, so it runs at most once. It runs whatever
    // results says, and the callee must cope with a refusal.
    Runnable action = waiting;
    waiting = null;
    if (code == PERMISSIONS && action != null) action.run();
  }

  private void setTracking(boolean on) {
    prefs.edit().putBoolean("tracking", on).apply();
    // Turning tracking off stops the service directly and needs no permission.
    if (!on) { stopService(new Intent(this, TrackingService.class)); return; }
    // Activity recognition exists from API 29 and notification permission from API 33; on older
    // versions these entries are null and withPermissions skips them.
    withPermissions(this::startTracking,
        Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACTIVITY_RECOGNITION : null,
        Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS : null);
  }

  private void setLocation(boolean on) {
    prefs.edit().putBoolean("location", on).apply();
    // The restart happens only while tracking is on, so changing location never starts tracking by
    // itself.
    Runnable send = () -> { if (prefs.getBoolean("tracking", true)) startTracking(); };
    if (on) withPermissions(send, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    else send.run();
  }

  private void setReminder(boolean on) {
    prefs.edit().putBoolean("reminder", on).apply();
    if (on) { ReminderReceiver.schedule(this); return; }
    // The same PendingIntent as ReminderReceiver.schedule, so the armed alarm is the one cancelled.
    ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 41,
        new Intent(this, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
  }

  @SuppressLint("MissingPermission")
  private void setHome() throws Exception {
    // Either fine or coarse access is enough; the bridge asks for both before it calls here.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      emit("message", "Sin permiso de ubicación no se puede guardar la casa.");
      return;
    }
    LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    Location best = null;
    // Keeps the newer of the cached GPS and network fixes by getTime(). No fresh fix is requested,
    // so a phone with neither fix cached gets the message below.
    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      Location l = locations.getLastKnownLocation(provider);
      if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
    }
    if (best == null) { emit("message", "Aún no hay una ubicación conocida. Activa la ubicación y vuelve a intentarlo."); return; }
    vault.home(best.getLatitude(), best.getLongitude());
    // A running service reloads the home when its location is configured again.
    if (prefs.getBoolean("location", false) && TrackingService.running) startTracking();
    emit("message", "Casa guardada en tu ubicación actual.");
  }

  private String state() throws Exception {
    // Extends the Vault snapshot with the three settings, the service's static flags and the rom
    // status, then serialises it for the page.
    return vault.snapshot()
        .put("settings", new JSONObject().put("tracking", prefs.getBoolean("tracking", true))
            .put("location", prefs.getBoolean("location", false)).put("reminder", prefs.getBoolean("reminder", false)))
        .put("service", new JSONObject().put("running", TrackingService.running)
            .put("locationRunning", TrackingService.locationRunning).put("storageError", TrackingService.storageError)
            .put("locationStatus", TrackingService.locationStatus))
        .put("romStatus", rom.status()).toString();
  }

  /**
   * Like Runnable but allowed to throw, so ui() can send checked exceptions to error().
   */
  private interface Work { void run() throws Exception; }

  /** The page's calls arrive on the bridge thread; their work runs on the UI thread. */
  private void ui(Work work) {
    runOnUiThread(() -> { try { work.run(); } catch (Exception e) { error(e); } });
  }

  private String answer(Callable<String> work) {
    try {
      // On the main thread the work runs directly, because posting it and waiting would block that
      // thread on itself.
      if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
      FutureTask<String> task = new FutureTask<>(work);
      runOnUiThread(task);
      // Blocks the bridge thread until the UI thread has run the work.
      return task.get();
    } catch (Exception e) {
      error(e);
      // Any failure, interruption included, is reported and answered with an empty object.
      return "{}";
    }
  }

  /** The object the page calls as window.VIOS. */
  final class Bridge {
    @JavascriptInterface public String state() { return answer(MainActivity.this::state); }
    @JavascriptInterface public void saveProfile(String json) {
      ui(() -> {
        vault.profile(new JSONObject(json));
        emit("message", "Perfil guardado.");
        // Saving a profile also starts tracking when it is on, which onCreate skipped while there
        // was no profile.
        if (prefs.getBoolean("tracking", true)) setTracking(true);
      });
    }
    /**
     * Permissions are requested on the UI thread; setHome is then posted again through ui() so its
     * exceptions reach error().
     */
    @JavascriptInterface public void setHome() { ui(() -> withPermissions(() -> ui(MainActivity.this::setHome),
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)); }
    @JavascriptInterface public void setTracking(boolean on) { ui(() -> MainActivity.this.setTracking(on)); }
    @JavascriptInterface public void setLocation(boolean on) { ui(() -> MainActivity.this.setLocation(on)); }
    @JavascriptInterface public void setReminder(boolean on) { ui(() -> MainActivity.this.setReminder(on)); }
    @JavascriptInterface public void gaitStart(boolean gps) {
      // Only a GPS test needs fine location; otherwise the null entry is skipped and gait.start
      // runs at once.
      ui(() -> withPermissions(() -> gait.start(gps), gps ? Manifest.permission.ACCESS_FINE_LOCATION : null));
    }
    @JavascriptInterface public void gaitCancel() { ui(gait::cancel); }
    @JavascriptInterface public void romStart(String movement, String side) { ui(() -> rom.start(movement, side)); }
    @JavascriptInterface public void romCancel() { ui(rom::cancel); }
    @JavascriptInterface public void romConfirm(String id) { ui(() -> rom.confirm(id)); }
    @JavascriptInterface public void romDiscard(String id) { ui(() -> rom.discard(id)); }
    @JavascriptInterface public void romRetrySave() { ui(rom::retrySave); }
    @JavascriptInterface public void romPreviewVoice(String side) { ui(() -> rom.previewVoice(side)); }
    @JavascriptInterface public void romStopPreview() { ui(rom::stopPreview); }
    @JavascriptInterface public String romPendingReview() { return answer(() -> rom.pendingReview().toString()); }
    /**
     * Unlike the other calls, request goes to the transport straight from the bridge thread.
     */
    @JavascriptInterface public void request(String id, String body) { transport.request(id, body); }
  }
}
