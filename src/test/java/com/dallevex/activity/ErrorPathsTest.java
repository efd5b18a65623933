/*
 * Robolectric tests of the failure paths. They cover gait tests refused for irregular or turning
 * walks, a cancelled test that saves nothing, relay requests that produce no result, and voice
 * guidance without a usable offline Spanish voice or with an engine error. They also cover a batch
 * write that fails while its table is renamed and is later stored once. Each case drives the real
 * activity, bridge, voice or service, through App, from reset service flags.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntPredicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.robolectric.Shadows.shadowOf;

/** The error paths of the gait test, the relay, the voice and the service's batch writes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
  @Before public void reset() { App.reset(); }

  /** 60 s of 50 Hz accelerometer with a step peak at each given sample, and a constant gyroscope. */
  private static String walk(MainActivity activity, IntPredicate peak, float gyro) {
    // Each loop advances 20 ms and then sends both sensors at that time; 3100 samples cover 62 s,
    // just past the 60 s test.
    Sensor accelerometer = App.sensor(Sensor.TYPE_ACCELEROMETER), gyroscope = App.sensor(Sensor.TYPE_GYROSCOPE);
    App.bridge(activity).gaitStart(false);
    for (int i = 0; i < 3100; i++) {
      App.idle(20);
      long now = SystemClock.elapsedRealtimeNanos();
      App.send(gyroscope, now, gyro, 0f, 0f);
      // 15 on the y axis marks a step peak against 9.81 at rest.
      App.send(accelerometer, now, 0f, peak.test(i) ? 15f : 9.81f, 0f);
    }
    return App.lastScript(activity);
  }

  @Test public void gaitRefusesIrregularOrTurningWalksAndCancels() throws Exception {
    MainActivity activity = App.launch();
    // Steps 0.4 s and 1.2 s apart in turn: too irregular.
    assertTrue(walk(activity, i -> i % 80 == 0 || i % 80 == 20, 0f).contains("Marcha demasiado irregular"));
    // Turning all the time: every interval is excluded.
    assertTrue(walk(activity, i -> i % 25 == 0, 2f).contains("Señal insuficiente"));
    // Cancelled after 10 s; the extra 60 s show that no result is stored later.
    App.bridge(activity).gaitStart(false);
    App.idle(10_000);
    App.bridge(activity).gaitCancel();
    assertTrue(App.lastScript(activity).contains("Prueba detenida"));
    App.idle(60_000);
    assertEquals(0, App.state(activity).getJSONArray("gait").length());
  }

  @Test public void relayRefusesBadArgumentsAndClosedTransport() throws Exception {
    MainActivity activity = App.launch();
    MainActivity.Bridge bridge = App.bridge(activity);
    // In turn: an id containing a letter, an eleven-digit id, a null body, and a body of over
    // 96,000 characters. None may lead to a viosNetworkResult script.
    bridge.request("x1", "{}");
    bridge.request("12345678901", "{}");
    bridge.request("1", null);
    bridge.request("2", "{\"a\":\"" + "x".repeat(96_000) + "\"}");
    // onDestroy has closed this activity's transport before its request.
    MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
    App.bridge(closed).request("3", "{}");
    // A real sleep gives any background work time to finish; idle(0) then runs whatever it posted
    // to the main looper.
    Thread.sleep(500);
    App.idle(0);
    // String.valueOf covers a WebView that never evaluated a script.
    assertFalse(String.valueOf(App.lastScript(activity)).contains("viosNetworkResult"));
    assertFalse(String.valueOf(App.lastScript(closed)).contains("viosNetworkResult"));
  }

  private static RomVoice voice(List<String> log, Voice... voices) {
    RomVoice voice = answered(log, voices);
    // Lets the main looper handle the engine's answer.
    App.idle(0);
    return voice;
  }

  /** A voice whose engine has answered SUCCESS, before the main looper handles that answer. */
  private static RomVoice answered(List<String> log, Voice... voices) {
    for (Voice v : voices) ShadowTextToSpeech.addVoice(v);
    RomVoice voice = new RomVoice(App.context(), () -> log.add("readiness"));
    // Calls the OnInitListener directly with SUCCESS, as the engine would.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return voice;
  }

  private static void say(RomVoice voice, List<String> log) {
    voice.speak("test", "Hola.", () -> log.add("done"), message -> log.add(message));
    App.idle(0);
  }

  @Test public void voiceNeedsAnOfflineSpanishVoiceAndReportsEngineErrors() {
    List<String> log = new ArrayList<>();
    // An English voice, a Spanish voice that needs the network, and a Spanish voice marked
    // notInstalled; none is accepted.
    RomVoice none = voice(log, new Voice("en", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()),
        new Voice("es-net", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()),
        new Voice("es-missing", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of("notInstalled")));
    assertFalse(none.isReady());
    assertEquals("unavailable", none.mode());
    say(none, log);
    assertTrue(log.get(log.size() - 1).startsWith("No hay una voz española"));

    log.clear();
    // A local Mexican Spanish voice is accepted.
    RomVoice spanish = voice(log, new Voice("es-local", new Locale("es", "MX"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    assertEquals("offline-tts", spanish.mode());
    say(spanish, log);
    assertEquals(List.of("readiness", "done"), log);

    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
    // Replaces the engine listener so that each finished utterance is reported to RomVoice's
    // listener as an output error.
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onDone(String id) { engine.onError(id, TextToSpeech.ERROR_OUTPUT); }
      @Override public void onError(String id) {}
    });
    say(spanish, log);
    assertTrue(log.get(log.size() - 1).startsWith("No se ha podido reproducir"));
    assertFalse(spanish.isReady());

    // After close, speaking reports at once that guidance is unavailable.
    spanish.close();
    say(spanish, log);
    assertEquals("La guía de voz no está disponible.", log.get(log.size() - 1));

    log.clear();
    // No voices are added; stop() is called before the looper handles the engine's answer, and
    // readiness is still reported once.
    RomVoice early = answered(log);
    early.stop();                                              // before the engine's answer is handled
    App.idle(0);
    assertEquals(List.of("readiness"), log);
    assertEquals("offline-tts", early.mode());
  }

  @Test public void failedBatchIsKeptAndWrittenOnceLater() throws Exception {
    Vault vault = new Vault(App.context());
    vault.profile(new JSONObject().put("name", "Ana"));
    Sensor counter = App.sensor(Sensor.TYPE_STEP_COUNTER);
    // Starts the service with no location extra.
    Robolectric.buildService(TrackingService.class, new Intent(App.context(), TrackingService.class)).create().startCommand(0, 1);
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 100f);
    // Counter readings 100 and then 110: 10 steps in this minute.
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 110f);
    // With the table renamed, the minute's write fails and storageError is set.
    vault.getWritableDatabase().execSQL("ALTER TABLE batches RENAME TO held");
    App.idle(61_000);
    assertTrue(TrackingService.storageError);
    vault.getWritableDatabase().execSQL("ALTER TABLE held RENAME TO batches");
    // 5 more steps after the table is back; a day total of 15 shows the failed 10 were kept and
    // stored once.
    App.send(counter, SystemClock.elapsedRealtimeNanos(), 115f);
    App.idle(61_000);
    assertFalse(TrackingService.storageError);
    JSONObject day = vault.snapshot().getJSONArray("days").getJSONObject(0);
    assertEquals(15, day.getInt("steps"));
  }
}
