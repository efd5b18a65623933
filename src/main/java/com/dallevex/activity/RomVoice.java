/*
 * Plays one spoken instruction at a time, either from a bundled .ogg asset or through an offline
 * Spanish TextToSpeech voice, and reports the outcome through exactly one of the done or failure
 * callbacks. speak() records the phrase as pending state and picks the bundled file when the key
 * has one, otherwise TTS. Each source falls back to the other at most once. Every async callback
 * carries the generation token its phrase started under, so stop() invalidates all in-flight work
 * by bumping the counter. A per-phrase timeout posted on the main-looper handler fails the phrase
 * if neither source finishes.
 */
package com.dallevex.activity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Speaks Spanish range-of-motion instructions. It prefers the app's bundled
 * audio phrases and falls back to an offline phone-installed Spanish TTS voice.
 * Each phrase must finish before its done callback runs; otherwise the failure
 * callback receives a message.
 */
public final class RomVoice {
    /**
     * Receives a user-facing Spanish message; for a given phrase it runs instead of the done
     * callback, never as well as it.
     */
    public interface Failure {
        void run(String message);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable readinessChanged;
    /**
     * Base names of the .ogg files under the rom-audio asset folder, e.g. "test.ogg" is stored as
     * "test", matched against phrase keys.
     */
    private final Set<String> bundled = new HashSet<>();
    private final AudioAttributes attributes;
    private TextToSpeech tts;
    private MediaPlayer player;
    private volatile boolean ttsReady;
    /**
     * Stays true until the engine reports its status or construction throws; mode() reports
     * "initializing" meanwhile.
     */
    private volatile boolean initializing = true;
    private volatile boolean closed;
    private float outputGain = 1f;

    /**
     * Incremented by every stop(); pending callbacks compare their captured token with it and do
     * nothing once it has moved on.
     */
    private long generation;
    private String pendingKey;
    private String pendingText;
    private String pendingId;
    private Runnable pendingDone;
    private Failure pendingFailure;
    /**
     * While a bundled file plays, TTS done and error events are ignored; the two attempted flags
     * stop the fallbacks from bouncing between sources within one phrase.
     */
    private boolean usingBundle;
    private boolean bundleAttempted;
    private boolean ttsAttempted;

    public RomVoice(Context context, Runnable readinessChanged) {
        this.context = context.getApplicationContext();
        this.readinessChanged = readinessChanged;
        attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        try {
            String[] files = context.getAssets().list("rom-audio");
            if (files != null) for (String file : files) if (file.endsWith(".ogg")) {
                bundled.add(file.substring(0, file.length() - 4));
            }
        } catch (Exception ignored) { }
        try {
            // The init status is posted so initialize runs on the main looper with the rest of the
            // handler work.
            tts = new TextToSpeech(this.context, status -> handler.post(() -> initialize(status)));
        } catch (Exception error) {
            initializing = false;
            // Posted rather than run, so the listener fires after the constructor returns; mode()
            // then reports "unavailable" unless the bundle is complete.
            handler.post(readinessChanged);
        }
    }

    private void initialize(int status) {
        if (closed) return;
        initializing = false;
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                Set<Voice> source = tts.getVoices();
                ArrayList<Voice> offline = new ArrayList<>();
                if (source != null) for (Voice voice : source) {
                    // Keeps only Spanish voices that need no network and are not flagged as not
                    // yet installed.
                    if (!voice.isNetworkConnectionRequired()
                            && "es".equals(voice.getLocale().getLanguage())
                            && (voice.getFeatures() == null || !voice.getFeatures().contains("notInstalled"))) {
                        offline.add(voice);
                    }
                }
                // Spain-Spanish voices first, then by descending quality.
                offline.sort((first, second) -> {
                    // Boolean.compare(second, first) puts a true value first, so an es-ES voice
                    // sorts before an es-MX one whatever their qualities.
                    int country = Boolean.compare("ES".equals(second.getLocale().getCountry()), "ES".equals(first.getLocale().getCountry()));
                    return country == 0 ? Integer.compare(second.getQuality(), first.getQuality()) : country;
                });
                // Takes the first voice the engine accepts; if none is accepted ttsReady stays
                // false, though the listener below is still installed.
                for (Voice voice : offline) if (tts.setVoice(voice) == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    break;
                }
                tts.setAudioAttributes(attributes);
                tts.setSpeechRate(0.88f);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    // The id match drops events from stopped or superseded utterances, which is
                    // why the current generation can be passed straight to finish.
                    @Override public void onDone(String id) { handler.post(() -> { if (id.equals(pendingId) && !usingBundle) finish(generation); }); }
                    @Override public void onError(String id) { speechError(id); }
                    @Override public void onError(String id, int code) { speechError(id); }
                });
            } catch (Exception error) {
                ttsReady = false;
            }
        }
        // Runs for any status, so listeners always see initialization end.
        readinessChanged.run();
    }

    private void speechError(String id) {
        handler.post(() -> {
            if (closed || pendingId == null || !pendingId.equals(id) || usingBundle) return;
            ttsReady = false;
            readinessChanged.run();
            // A TTS error falls back to the bundled file only if this phrase has one and has not
            // already tried it.
            if (!bundleAttempted && bundled.contains(pendingKey)) playBundle(generation);
            else fail(generation, "No se ha podido reproducir la gu\u00eda de voz. Revisa el sonido antes de repetir.");
        });
    }

    public boolean isReady() {
        return !closed && (ttsReady || hasCompleteBundle());
    }

    public String mode() {
        if (closed) return "unavailable";
        // A complete bundle takes precedence even when a TTS voice is also ready.
        if (hasCompleteBundle()) return "bundled-spanish";
        if (ttsReady) return "offline-tts";
        return initializing ? "initializing" : "unavailable";
    }

    /**
     * Complete means every fixed phrase key has a bundled file; a partial bundle still serves its
     * own keys through speak but does not make the voice ready.
     */
    private boolean hasCompleteBundle() {
        String[] required = {
                "test", "cancelled", "failed", "quick_done",
                "quick_start_elbow_range", "quick_out_elbow_range", "quick_back_elbow_range",
                "quick_start_wrist_range", "quick_out_wrist_range", "quick_back_wrist_range",
                "quick_start_hip_range", "quick_out_hip_range", "quick_back_hip_range",
                "quick_start_knee_range", "quick_out_knee_range", "quick_back_knee_range",
                "quick_start_ankle_range", "quick_out_ankle_range", "quick_back_ankle_range",
                "quick_start_shoulder_flexion", "quick_out_shoulder_flexion", "quick_back_shoulder_flexion",
                "quick_start_shoulder_abduction", "quick_out_shoulder_abduction", "quick_back_shoulder_abduction",
                "quick_start_shoulder_external", "quick_out_shoulder_external", "quick_back_shoulder_external",
                "quick_start_shoulder_internal", "quick_out_shoulder_internal", "quick_back_shoulder_internal"
        };
        for (String key : required) if (!bundled.contains(key)) return false;
        return true;
    }

    public void speak(String key, String text, Runnable done, Failure failure) {
        // Cancels any earlier phrase silently: its done and failure callbacks are dropped, not
        // run.
        stop();
        if (closed) {
            failure.run("La gu\u00eda de voz no est\u00e1 disponible.");
            return;
        }
        long token = generation;
        pendingKey = key;
        pendingText = text;
        pendingId = "vios-rom-" + token;
        pendingDone = done;
        pendingFailure = failure;
        usingBundle = false;
        bundleAttempted = false;
        ttsAttempted = false;
        // Scales the allowance with text length at 135 ms per character, clamped to 25–90 s: 100
        // chars gives 13.5 s, raised to 25 s; 400 chars gives 54 s; 1000 chars gives 135 s, capped
        // at 90 s.
        long timeout = Math.max(25_000L, Math.min(90_000L, text.length() * 135L));
        // Posting with this as the token lets stop() and finish() remove the timeout together with
        // any other callbacks tagged this way.
        handler.postAtTime(() -> {
            if (token == generation && pendingDone != null) {
                fail(token, "No se pudo completar la instrucci\u00f3n de voz. Revisa el sonido y repite la prueba.");
            }
        }, this, SystemClock.uptimeMillis() + timeout);
        if (bundled.contains(key)) playBundle(token);
        else playTts(token);
    }

    private void playTts(long token) {
        if (token != generation || closed) return;
        usingBundle = false;
        ttsAttempted = true;
        if (ttsReady) {
            try {
                Bundle options = new Bundle();
                options.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, outputGain);
                // SUCCESS only means the utterance was queued; completion arrives later through
                // onDone with pendingId.
                if (tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, options, pendingId) == TextToSpeech.SUCCESS) return;
            } catch (Exception ignored) { }
            // A refused or throwing speak marks TTS unusable for later phrases too, not just this
            // one.
            ttsReady = false;
            readinessChanged.run();
        }
        if (!bundleAttempted && bundled.contains(pendingKey)) playBundle(token);
        else fail(token, "No hay una voz espa\u00f1ola disponible para esta instrucci\u00f3n. La prueba no puede continuar sin voz.");
    }

    private void playBundle(long token) {
        // fail applies the same token check, so a stale call here does nothing.
        if (token != generation || closed || !bundled.contains(pendingKey)) {
            fail(token, "No hay una voz espa\u00f1ola disponible para esta instrucci\u00f3n. La prueba no puede continuar sin voz.");
            return;
        }
        usingBundle = true;
        bundleAttempted = true;
        try {
            // Silences TTS so the two sources never overlap.
            if (tts != null) tts.stop();
            releasePlayer();
            player = new MediaPlayer();
            MediaPlayer current = player;
            current.setAudioAttributes(attributes);
            current.setVolume(outputGain, outputGain);
            String asset = "rom-audio/" + pendingKey + ".ogg";
            // openFd succeeds only for assets stored uncompressed in the package.
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(asset)) {
                current.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } catch (IOException noAsset) {
                // Compressed assets cannot be opened as a descriptor; copy to the cache and play from there.
                File dir = new File(context.getCacheDir(), "rom-audio");
                if (!dir.isDirectory() && !dir.mkdirs()) throw noAsset;
                // The cached copy is rewritten on each fallback play.
                File file = new File(dir, pendingKey + ".ogg");
                try (InputStream input = context.getAssets().open(asset);
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16_384];
                    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                }
                current.setDataSource(file.getAbsolutePath());
            }
            current.setOnPreparedListener(prepared -> {
                // Compares with the current player, so callbacks from a released or replaced
                // player are ignored.
                if (token != generation || prepared != player || closed) return;
                prepared.start();
            });
            current.setOnCompletionListener(completed -> {
                if (completed == player) finish(token);
            });
            current.setOnErrorListener((broken, what, extra) -> {
                if (broken == player) bundleError(token);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            current.prepareAsync();
        } catch (Exception error) {
            bundleError(token);
        }
    }

    private void bundleError(long token) {
        if (token != generation || closed) return;
        releasePlayer();
        // Tries TTS only if it is usable and has not yet been tried for this phrase.
        if (ttsReady && !ttsAttempted) playTts(token);
        else fail(token, "No se ha podido reproducir la gu\u00eda de voz. Revisa el sonido antes de repetir.");
    }

    private void finish(long token) {
        // Guarding on pendingDone means a phrase completes at most once, even if completion and
        // timeout race.
        if (token != generation || pendingDone == null || closed) return;
        Runnable done = pendingDone;
        pendingDone = null;
        pendingFailure = null;
        pendingId = null;
        // Removes the phrase timeout only; the engine's posted initialisation and readiness
        // messages stay, and its late events no longer match pendingId.
        handler.removeCallbacksAndMessages(this);
        releasePlayer();
        done.run();
    }

    private void fail(long token, String message) {
        if (token != generation || pendingFailure == null || closed) return;
        // Captured before stop() clears it; stop() also bumps the generation so no other callback
        // of this phrase runs afterwards.
        Failure failure = pendingFailure;
        stop();
        failure.run(message);
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) { }
            player = null;
        }
    }

    public void setOutputGain(float value) {
        // Clamped to 0–1; a playing MediaPlayer updates at once, whereas TTS picks the gain up at
        // its next speak.
        outputGain = Math.max(0f, Math.min(1f, value));
        if (player != null) try { player.setVolume(outputGain, outputGain); } catch (Exception ignored) { }
    }

    public void stop() {
        generation++;
        pendingId = null;
        pendingDone = null;
        pendingFailure = null;
        handler.removeCallbacksAndMessages(this);
        if (tts != null) try { tts.stop(); } catch (Exception ignored) { }
        releasePlayer();
    }

    public void close() {
        stop();
        // Set after stop() so the stop path still runs; afterwards every guarded method returns
        // early and speak fails immediately.
        closed = true;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
