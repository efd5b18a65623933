/*
 * Runs one guided range-of-motion test on an Android phone. It reads the rotation-vector and
 * gyroscope sensors, speaks Spanish prompts through RomVoice, lets EndpointDetector decide when
 * the limb is still at baseline and at each endpoint, and hands the stored quaternions to RomMath
 * for the angle figures. start() moves through the setup, calibrating, outward and return phases
 * on the main-looper handler, and each phase change waits for both the detector and the current
 * prompt. A generation counter is bumped by start, previews, stopPreview and cleanup, so stale
 * voice, focus and watchdog callbacks do nothing. A finished or interrupted result is held for
 * review until confirm() saves it through the Listener or discard() drops it, and a failed save
 * stays available to retrySave().
 */
package com.dallevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sensor events and the watchdog arrive through the main-looper handler, so most state is held in
 * plain fields. Only running, closed and the two pending results are volatile.
 */
public final class RomSession implements SensorEventListener {
    /**
     * onEvent carries a type such as romState, romError, romReview or romDone with a JSON payload.
     * onSave must persist a confirmed result and throw to signal failure, which keeps the result
     * for retrySave().
     */
    public interface Listener {
        void onEvent(String type, JSONObject payload);
        void onSave(JSONObject result) throws Exception;
    }

    /**
     * Setup instructions keyed by movement id. Its key set is the list that start() accepts, and
     * each record copies the text as initialPositionInstructions.
     */
    private static final Map<String,String> MOVEMENTS = new LinkedHashMap<>();
    static {
        MOVEMENTS.put("shoulder_flexion","Siéntate con la espalda recta. Sujeta el móvil al brazo o en la mano, con el codo estirado y la muñeca recta. Empieza con el brazo junto al cuerpo. El movimiento será elevarlo hacia delante, sin inclinar el tronco.");
        MOVEMENTS.put("shoulder_abduction","Siéntate con la espalda recta. Sujeta el móvil al brazo o en la mano, con el codo estirado y la muñeca recta. Empieza con el brazo junto al cuerpo. El movimiento será elevarlo hacia un lado, sin inclinar el tronco.");
        MOVEMENTS.put("shoulder_external","Siéntate. Mantén el brazo pegado al cuerpo y el codo doblado en ángulo recto. Sujeta el móvil con su lado largo alineado con el antebrazo, en horizontal. Mantén la muñeca recta y empieza con el antebrazo apuntando hacia delante. El movimiento será abrir el antebrazo hacia fuera sin separar el codo ni girar el cuerpo.");
        MOVEMENTS.put("shoulder_internal","Siéntate. Mantén el brazo pegado al cuerpo y el codo doblado en ángulo recto. Sujeta el móvil con su lado largo alineado con el antebrazo, en horizontal. Mantén la muñeca recta y empieza con el antebrazo apuntando hacia delante. El movimiento será llevar el antebrazo hacia el abdomen sin separar el codo ni girar el cuerpo.");
        MOVEMENTS.put("elbow_range","Siéntate con el brazo pegado al cuerpo. Fija el móvil a lo largo del antebrazo. Deja libre el codo y mantén la muñeca recta. Empieza con el codo todo lo doblado que puedas sin forzar. Mediremos el recorrido completo hasta estirarlo.");
        MOVEMENTS.put("wrist_range","Apoya el antebrazo en una mesa, con la palma hacia abajo y la mano fuera del borde. Fija el móvil al dorso de la mano, siguiendo los dedos y dejando la muñeca libre. Empieza con la mano doblada hacia abajo hasta tu límite cómodo. Mediremos todo el recorrido hasta levantarla. No muevas el antebrazo. Si el peso del móvil te limita, no hagas la prueba.");
        MOVEMENTS.put("hip_range","Ponte de pie y sujétate a un apoyo estable. Fija el móvil a lo largo de la parte delantera del muslo. Dobla la rodilla y mantén esa misma flexión durante toda la prueba. Empieza con el muslo hacia delante hasta tu límite cómodo. Lo llevarás hacia atrás para medir todo el recorrido. Mantén la pelvis y el tronco quietos. Si no puedes mantener el equilibrio, pide ayuda y no empieces a solas.");
        MOVEMENTS.put("knee_range","Siéntate en una silla estable, con el muslo apoyado y espacio libre debajo. Fija el móvil a lo largo de la parte delantera de la tibia. Empieza con la rodilla todo lo doblada que puedas cómodamente. Mediremos el recorrido completo hasta estirarla. No levantes el muslo. El pie no debe chocar con el suelo ni con la silla.");
        MOVEMENTS.put("ankle_range","Siéntate con la pierna apoyada y el pie libre. Fija el móvil al empeine, a lo largo del pie, dejando el tobillo libre. Empieza con la punta del pie alejada de ti hasta tu límite cómodo, como al pisar un pedal. Mediremos todo el recorrido hasta acercar la punta hacia la tibia. Mantén quieta la pierna y no gires el pie hacia los lados.");
    }

    /**
     * Per-phase spoken prompts that use the same nine keys as MOVEMENTS. start() only checks
     * MOVEMENTS, so a new movement needs an entry in all four maps or its prompts come back null.
     */
    private static final Map<String,String> START = new LinkedHashMap<>();
    private static final Map<String,String> OUTWARD = new LinkedHashMap<>();
    private static final Map<String,String> RETURN = new LinkedHashMap<>();
    static {
        START.put("elbow_range","Dobla el codo, sin forzar."); OUTWARD.put("elbow_range","Estira el codo."); RETURN.put("elbow_range","Vuelve a doblar el codo.");
        START.put("wrist_range","Dobla la mano hacia abajo, sin forzar."); OUTWARD.put("wrist_range","Levanta el dorso de la mano."); RETURN.put("wrist_range","Vuelve a doblar la mano hacia abajo.");
        START.put("hip_range","Con apoyo, adelanta el muslo."); OUTWARD.put("hip_range","Lleva el muslo hacia atrás."); RETURN.put("hip_range","Lleva el muslo hacia delante.");
        START.put("knee_range","Dobla la rodilla, sin forzar."); OUTWARD.put("knee_range","Estira la rodilla."); RETURN.put("knee_range","Vuelve a doblar la rodilla.");
        START.put("ankle_range","Aleja la punta del pie."); OUTWARD.put("ankle_range","Acerca la punta del pie hacia ti."); RETURN.put("ankle_range","Aleja la punta del pie.");
        START.put("shoulder_flexion","Deja el brazo junto al cuerpo."); OUTWARD.put("shoulder_flexion","Eleva el brazo por delante."); RETURN.put("shoulder_flexion","Baja el brazo.");
        START.put("shoulder_abduction","Deja el brazo junto al cuerpo."); OUTWARD.put("shoulder_abduction","Eleva el brazo por el lado."); RETURN.put("shoulder_abduction","Baja el brazo.");
        START.put("shoulder_external","Codo pegado, a noventa grados. Antebrazo hacia delante."); OUTWARD.put("shoulder_external","Gira el antebrazo hacia fuera."); RETURN.put("shoulder_external","Vuelve con el antebrazo hacia delante.");
        START.put("shoulder_internal","Codo pegado, a noventa grados. Antebrazo hacia delante."); OUTWARD.put("shoulder_internal","Lleva la mano hacia el abdomen."); RETURN.put("shoulder_internal","Vuelve con el antebrazo hacia delante.");
    }

    /**
     * One accepted rotation sample. It keeps its own copy of the normalized quaternion in (x, y,
     * z, w) order, plus the sensor timestamp in nanoseconds.
     */
    private static final class RawSample {
        final double[] quaternion; final long nanos;
        RawSample(double[] quaternion,long nanos){ this.quaternion = quaternion.clone(); this.nanos = nanos; }
    }

    private final Activity activity; private final Listener listener; private final SensorManager sensors;
    private final AudioManager audio; private final Sensor rotation; private final Sensor gyroscope;
    private final RomVoice voice; private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running,closed; private boolean keepScreenWasOn; private int previousOrientation;
    /**
     * Callbacks capture generation and do nothing once it has moved on. This is how an old voice
     * phrase, focus change or watchdog tick is kept from acting on a newer test.
     */
    private long generation; private double liveAngle=Double.NaN; private ToneGenerator tone; private AudioFocusRequest focus; private boolean focusHeld;
    /**
     * pendingResult is the record awaiting review, and pendingSave is a record whose onSave threw.
     * start() refuses to begin while either one is set.
     */
    private volatile JSONObject pendingResult; private volatile JSONObject pendingSave;

    private String movement,side,date,zone; private long startedWall,startedElapsed;
    /**
     * Every accepted rotation sample since calibration began. The list is trimmed to the stable
     * baseline once that is found, and it is capped at RomMath.MAX_SAMPLES.
     */
    private final List<RawSample> samples = new ArrayList<>();
    /**
     * These are nanosecond timestamps on the sensor clock, with the phase commands taken from
     * elapsedRealtimeNanos. Zero means the event has not happened yet, and measure() and
     * relativeSeconds() test for that.
     */
    private EndpointDetector detector; private long baselineStartNanos,lastGyroNanos,latestSensorNanos,outwardCommandNanos,outwardHoldNanos,returnCommandNanos,returnHoldNanos;
    private double gyroNorm,minimumMovementDeg,outwardReferenceSpeed,outwardRestSpeed,returnReferenceSpeed,returnRestSpeed;
    private long lastAlignedElapsed,alignmentStartedElapsed;
    private JSONObject completedRecord;
    private long lastRotationElapsed,lastGyroElapsed,lastStateEmit;
    private double[] latestQuaternion;
    /**
     * completedReady means the return endpoint was measured and only the closing phrase remains.
     * measurementStarted turns true at baseline, so a stop before that adds no partial repetition.
     */
    private boolean completedReady,measurementStarted;
    private final Set<String> interruptions = new LinkedHashSet<>(); private boolean speechBusy;
    private String phase="idle", instruction="";
    private int repetition; private final JSONArray repetitions = new JSONArray(); private boolean advancePending;

    /**
     * Prefers the game rotation vector, which does not use the magnetometer, and falls back to the
     * standard rotation vector. Either sensor may still be null, which status() reports. The
     * RomVoice callback re-sends the status as a romCapabilities event.
     */
    public RomSession(Activity activity,Listener listener){
        this.activity=activity; this.listener=listener; sensors=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        Sensor fused=sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR); rotation=fused==null?sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR):fused;
        gyroscope=sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        voice=new RomVoice(activity,()->listener.onEvent("romCapabilities",status()));
    }

    /**
     * The test is usable only with both sensors, a ready voice and media volume above zero. The
     * message names the first missing condition in the order sensors, volume, voice. For example,
     * a phone with sensors and volume 0 gets the volume message even if the voice is not ready.
     */
    public JSONObject status(){
        boolean available=rotation!=null&&gyroscope!=null; int volume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean usable=available&&voice.isReady()&&volume>0;
        return object("available",available,"usable",usable,"rotationVector",rotation!=null,"gyroscope",gyroscope!=null,"sensor",rotation==null?JSONObject.NULL:rotation.getName(),"voiceReady",voice.isReady(),"voiceMode",voice.mode(),"volume",volume,"running",running,"pendingSave",pendingSave!=null,"pendingReview",pendingResult!=null,"protocolVersion","rom-3","postureVersion","full-arc-supported-2","message",!available?"Este teléfono necesita giroscopio y sensor de orientación para medir movilidad.":volume==0?"Sube el volumen multimedia antes de empezar.":!voice.isReady()?"Preparando la guía de voz española. Si no está disponible, no se iniciará la prueba.":"Guía de voz y sensores disponibles.");
    }
    public boolean isRunning(){return running;}

    /**
     * Guards run in this order: closed, already running, a review waiting (re-sent instead of
     * starting), an unsaved result, an invalid movement or side, then usability. Per-test fields
     * are reset only after audio focus is granted.
     */
    public void start(String requestedMovement,String requestedSide){
        if(closed) return;
        if(running){listener.onEvent("romError",object("message","Ya hay una prueba en curso."));return;}
        if(pendingResult!=null){listener.onEvent("romReview",pendingResult);return;}
        if(pendingSave!=null){listener.onEvent("romError",object("message","Hay un resultado pendiente de guardar. Reintenta guardarlo antes de iniciar otra prueba."));return;}
        if(!MOVEMENTS.containsKey(requestedMovement)||(!"left".equals(requestedSide)&&!"right".equals(requestedSide))){listener.onEvent("romError",object("message","Elige un movimiento y un lado válidos."));return;}
        JSONObject status=status();
        if(!status.optBoolean("usable")){listener.onEvent("romError",object("message",status.optString("message")));return;}
        // Any preview is stopped first. generation is then bumped so that the focus listener
        // created next belongs to this test.
        stopPreview();generation++;
        if(!acquireFocus()){listener.onEvent("romError",object("message","El sonido está ocupado por otra aplicación o una llamada. Vuelve a intentarlo cuando termine."));return;}
        movement=requestedMovement;side=requestedSide;
        interruptions.clear();
        while(repetitions.length()>0)repetitions.remove(0);repetition=1;
        // Everything per-trial returns to zero or NaN. detector stays null, so sensor events only
        // refresh the latest orientation until the start prompt has been spoken.
        samples.clear();detector=null;latestQuaternion=null;completedReady=false;completedRecord=null;measurementStarted=false;speechBusy=false;advancePending=false;
        returnHoldNanos=0;returnCommandNanos=0;outwardHoldNanos=0;outwardCommandNanos=0;baselineStartNanos=0;lastGyroNanos=0;latestSensorNanos=0;
        minimumMovementDeg=0;returnRestSpeed=Double.NaN;returnReferenceSpeed=Double.NaN;outwardRestSpeed=Double.NaN;outwardReferenceSpeed=Double.NaN;
        // startedElapsed anchors every timeout in watch() and the stale-event filter. startedWall
        // and the zone give the record its dates.
        lastAlignedElapsed=0;alignmentStartedElapsed=0;startedWall=System.currentTimeMillis();startedElapsed=SystemClock.elapsedRealtime();
        zone=TimeZone.getDefault().getID();date=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date(startedWall));
        lastRotationElapsed=0;lastGyroElapsed=0;liveAngle=Double.NaN;running=true;
        // The existing screen flag and orientation are saved so cleanup() can restore both. The
        // test forces portrait.
        keepScreenWasOn=(activity.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)!=0;
        previousOrientation=activity.getRequestedOrientation();activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try{
            // 20,000 microseconds asks for about 50 Hz, which matches targetSamplingHz in the
            // record. If either registration fails, fail() ends the test and runs cleanup().
            boolean rotationRegistered=sensors.registerListener(this,rotation,20_000,handler);
            boolean gyroscopeRegistered=sensors.registerListener(this,gyroscope,20_000,handler);
            if(!rotationRegistered||!gyroscopeRegistered){fail("No se han podido activar los sensores del teléfono.","SENSOR_START_FAILED");return;}
            tone=new ToneGenerator(AudioManager.STREAM_MUSIC,80);}
        catch(Exception error){fail("No se han podido activar los sensores y el sonido de la prueba.","SENSOR_START_FAILED");return;}
        // The watchdog starts before the prompt plays. Calibration begins only in the speak
        // callback, which creates a fresh detector, drops the samples gathered meanwhile and
        // restarts the alignment clock.
        setPhase("setup",START.get(movement)); watch(generation);
        speak("quick_start_"+movement,START.get(movement),()->{samples.clear();detector=new EndpointDetector();alignmentStartedElapsed=SystemClock.elapsedRealtime();lastAlignedElapsed=0;setPhase("calibrating","Mantén la posición inicial sin moverte.");});
    }

    /**
     * Gyroscope events only refresh the latest angular-speed norm. Rotation events are normalized,
     * stored and passed to the detector together with that norm when the two readings are close in
     * time, and the detector's answer drives the phase changes.
     */
    @Override public void onSensorChanged(SensorEvent event){
        // Events that arrive after the return endpoint, while the closing phrase plays, are
        // ignored.
        if(!running||"complete".equals(phase)) return;
        long now=SystemClock.elapsedRealtime();
        // Drops events stamped before the start, comparing against startedElapsed converted from
        // milliseconds to nanoseconds. Also drops events more than 2 seconds behind the current
        // elapsed clock.
        if(event.timestamp<startedElapsed*1_000_000L||SystemClock.elapsedRealtimeNanos()-event.timestamp>2_000_000_000L)return;
        if(event.sensor.getType()==Sensor.TYPE_GYROSCOPE){
            if(event.values.length<3||!finite(event.values[0])||!finite(event.values[1])||!finite(event.values[2]))return;
            lastGyroElapsed=now;
            lastGyroNanos=event.timestamp;
            // Euclidean norm of the three axis rates; for example, 0.3, 0.4 and 0 rad/s give 0.5.
            gyroNorm=Math.sqrt(event.values[0]*event.values[0]+event.values[1]*event.values[1]+event.values[2]*event.values[2]);
            return;
        }
        if(event.sensor.getType()!=rotation.getType()||event.values.length<3)return;
        for(float value:event.values)if(!finite(value))return;
        // Android returns (w, x, y, z); stored as (x, y, z, w)
        float[] raw=new float[4]; SensorManager.getQuaternionFromVector(raw,event.values); double[] q={raw[1],raw[2],raw[3],raw[0]};
        double norm=0; for(double value:q)norm+=value*value;
        // The check is on the squared norm. Values from 0.5 to 1.5 are scaled to unit length, so a
        // squared norm of 1.21 is divided by 1.1. Values further off are discarded as bad samples.
        if(!finite(norm)||norm<.5||norm>1.5)return;
        norm=Math.sqrt(norm);for(int i=0;i<4;i++)q[i]/=norm;
        latestQuaternion=q;latestSensorNanos=event.timestamp;lastRotationElapsed=now;
        if(detector==null)return;
        // Reaching the sample cap ends the test rather than silently dropping data.
        if(samples.size()>=RomMath.MAX_SAMPLES){fail("Se alcanzó el límite de la prueba. Puedes repetirla.","SAMPLE_LIMIT_REACHED");return;}
        samples.add(new RawSample(q,event.timestamp));
        // A gyroscope reading counts as aligned only within 150 ms of this rotation sample.
        // Otherwise the detector receives NaN instead of a stale speed.
        boolean gyroAligned=lastGyroNanos>0&&Math.abs(event.timestamp-lastGyroNanos)<=150_000_000L;
        EndpointDetector.Update update=detector.accept(event.timestamp,q,gyroAligned?gyroNorm:Double.NaN);
        // This feeds the 4-second alignment timeout in watch(). Samples the detector rejects do
        // not refresh it.
        if(gyroAligned&&update.event!=EndpointDetector.Event.INVALID_SAMPLE)lastAlignedElapsed=now;
        switch(update.event){
            case READY -> baselineReady(update);
            case SETTLED -> endpointReady(update);
            // Gaps and dropped samples do not stop the test. They end up as quality flags in the
            // record.
            case SAMPLE_GAP -> interruptions.add("SAMPLE_GAP");
            case INVALID_SAMPLE -> interruptions.add("SENSOR_SAMPLES_DROPPED");
            case BASELINE_TIMEOUT -> fail("No se consigue una posición inicial estable. Fija el móvil y repite la prueba.","CALIBRATION_TIMEOUT");
            case NO_MOVEMENT_TIMEOUT -> fail("No he detectado el movimiento. Revisa la colocación y vuelve a intentarlo.","NO_MOVEMENT_TIMEOUT");
            case MOVEMENT_TIMEOUT -> fail("No se ha detectado una pausa estable. Revisa la sujeción y repite la prueba.","MOVEMENT_TIMEOUT");
            default -> {}
        }
        liveAngle=Double.NaN;
    }

    @Override public void onAccuracyChanged(Sensor sensor,int accuracy){}

    /**
     * Samples older than the stable start are discarded. The outward command time is then taken on
     * the elapsed nanosecond clock and the detector is armed. cue() may fail and end the test,
     * which is why speak() checks running. When the prompt ends, advanceIfReady() runs in case the
     * limb has already settled.
     */
    private void baselineReady(EndpointDetector.Update update){
        baselineStartNanos=update.stableSinceNanos;minimumMovementDeg=update.minimumMovementDeg;
        while(!samples.isEmpty()&&samples.get(0).nanos<baselineStartNanos)samples.remove(0);
        measurementStarted=true;outwardCommandNanos=SystemClock.elapsedRealtimeNanos();
        if(!detector.armMovement(outwardCommandNanos)){fail("No se pudo preparar el movimiento. Repite la prueba.","INVALID_PHASE_SEQUENCE");return;}
        setPhase("outward",OUTWARD.get(movement));cue(); if(running)speak("quick_out_"+movement,OUTWARD.get(movement),this::advanceIfReady);
    }

    /**
     * Stores when the limb settled, together with the detector's reference and resting speeds, for
     * the current phase. A SETTLED result outside outward or return is ignored.
     */
    private void endpointReady(EndpointDetector.Update update){
        if("outward".equals(phase)){
            outwardHoldNanos=update.stableSinceNanos;outwardReferenceSpeed=update.referenceSpeedDegPerSec;outwardRestSpeed=update.observedSpeedDegPerSec;
        }else if("return".equals(phase)){
            returnHoldNanos=update.stableSinceNanos;returnReferenceSpeed=update.referenceSpeedDegPerSec;returnRestSpeed=update.observedSpeedDegPerSec;
        }else return;
        advancePending=true;advanceIfReady();
    }

    /**
     * Called both when the detector settles and when a phase prompt ends, and it proceeds only
     * once both have happened. For example, if the limb settles mid-prompt, advancePending stays
     * true and the prompt's callback makes the switch. After outward it re-arms the detector for
     * the return; after return it stores the trial and finishes.
     */
    private void advanceIfReady(){
        if(!running||speechBusy||!advancePending)return;
        advancePending=false;
        if("outward".equals(phase)){
            // The return starts from the time and orientation of the last rotation sample, so the
            // detector measures from where the limb is now.
            if(!detector.resetForReturn(latestSensorNanos,latestQuaternion)){fail("No se pudo preparar la vuelta. Repite la prueba.","INVALID_PHASE_SEQUENCE");return;}
            returnCommandNanos=SystemClock.elapsedRealtimeNanos();
            if(!detector.armMovement(returnCommandNanos)){fail("No se pudo preparar la vuelta. Repite la prueba.","INVALID_PHASE_SEQUENCE");return;}
            setPhase("return",RETURN.get(movement));cue(); if(running)speak("quick_back_"+movement,RETURN.get(movement),this::advanceIfReady);
        }else if("return".equals(phase)){
            // Samples and detector are released once the trial is serialized. The record itself is
            // built in finish().
            repetitions.put(serialize(measure().finishTrial(),false));samples.clear();detector=null;finish();
        }
    }

    /**
     * Replays the stored samples into a fresh RomMath and labels each one by time. With baseline
     * at 1 s, outward command at 3 s, hold at 5 s and return command at 6 s, samples at 2, 4, 5.5
     * and 7 s become BASELINE, OUTWARD, HOLD and RETURN. Zero phase times are skipped.
     */
    private RomMath measure(){
        RomMath math=new RomMath(true);
        for(RawSample sample:samples){
            if(sample.nanos<baselineStartNanos)continue;
            RomMath.Phase trialPhase=sample.nanos<outwardCommandNanos?RomMath.Phase.BASELINE:returnCommandNanos>0&&sample.nanos>=returnCommandNanos?RomMath.Phase.RETURN:outwardHoldNanos>0&&sample.nanos>=outwardHoldNanos?RomMath.Phase.HOLD:RomMath.Phase.OUTWARD;
            math.addSample(sample.quaternion,sample.nanos,trialPhase);
        }
        return math;
    }

    /**
     * The record is built before the closing beep and phrase, and it is delivered when the phrase
     * ends or fails, unless a newer generation has started. If the beep fails, fail() sees
     * completedReady and delivers the same record. Meanwhile phase complete makes both the sensor
     * handler and the watchdog stand down.
     */
    private void finish(){
        completedRecord=buildRecord("completed",null);completedReady=true;setPhase("complete","Prueba terminada. Revisa el resultado antes de guardarlo.");
        long expectedGeneration=generation;
        if(!cue())return;
        voice.speak("quick_done","Medición terminada. Revisa el resultado.",()->{if(running&&expectedGeneration==generation)deliverCompleted();},error->{if(running&&expectedGeneration==generation)deliverCompleted();});
    }

    /**
     * Reads the record before cleanup() and clears it afterwards, so a repeated call presents
     * nothing.
     */
    private void deliverCompleted(){JSONObject result=completedRecord;cleanup();completedRecord=null;if(result!=null)present(result);}

    /**
     * The record stays pending until confirm() or discard() is called with its id, and start()
     * re-sends it instead of starting.
     */
    private void present(JSONObject result){pendingResult=result;listener.onEvent("romReview",result);} 
    public JSONObject pendingReview(){return pendingResult==null?new JSONObject():pendingResult;}
    /**
     * Acts only when idle and when the id matches. It stamps the confirmation and then saves.
     * pendingResult clears only on success, so after a failed save the review remains alongside
     * pendingSave.
     */
    public void confirm(String id){
        if(running||pendingResult==null||!pendingResult.optString("id").equals(id))return;JSONObject result=pendingResult;
        try{result.put("patientConfirmed",true);result.put("confirmedAt",new Date().toInstant().toString());}catch(Exception unsupported){return;}
        if(save(result)){pendingResult=null;listener.onEvent("romDone",result);}
    }
    /**
     * Drops the review and any failed save together, which frees start().
     */
    public void discard(String id){if(running||pendingResult==null||!pendingResult.optString("id").equals(id))return;pendingResult=null;pendingSave=null;listener.onEvent("romDiscarded",new JSONObject());}

    public void cancel(){cancel("USER_CANCELLED");}
    /**
     * When idle, this only stops a preview. If the trial finished and only the closing phrase
     * remains, the completed record is delivered instead. Otherwise any partial repetition is
     * presented for review, or a romCancelled event is sent when there is none. The spoken notice
     * runs after cleanup, under a new generation.
     */
    public void cancel(String reason){
        if(!running){stopPreview();return;}
        if(completedReady){deliverCompleted();return;}
        JSONObject result=interruptedRecord("cancelled",reason);cleanup();
        if(result!=null)present(result);else listener.onEvent("romCancelled",object("message","Prueba detenida. No se ha guardado ningún registro.","reason",reason));
        if("USER_CANCELLED".equals(reason))notice("cancelled","Prueba detenida. Puedes soltar el teléfono.");
    }

    /**
     * Follows the same path as cancel() but reports the code as an interrupted record or a
     * romError. A repeated call returns at once because cleanup cleared running.
     */
    private void fail(String reason,String code){
        if(!running)return;
        if(completedReady){deliverCompleted();return;}
        JSONObject result=interruptedRecord("interrupted",code);cleanup();
        if(result!=null)present(result);else listener.onEvent("romError",object("message",reason,"reason",code));
        if("NO_MOVEMENT_TIMEOUT".equals(code))notice("quick_no_move","No he detectado el movimiento. Puedes repetir la prueba.");
        else notice("failed","La prueba se ha detenido. Puedes soltar el teléfono y consultar el mensaje en la pantalla.");
    }

    /**
     * If measuring had begun and samples remain, the unfinished trial is added as a repetition
     * marked INCOMPLETE_REPETITION, and it is never valid. Returns null when no repetition exists.
     * This must run before cleanup(), which empties the samples.
     */
    private JSONObject interruptedRecord(String status,String reason){
        if(measurementStarted&&!samples.isEmpty())repetitions.put(serialize(measure().finishTrial(),true));
        samples.clear();detector=null;
        if(repetitions.length()==0)return null;return buildRecord(status,reason);
    }

    /**
     * Success clears any earlier failed save. Any exception from onSave keeps the record as
     * pendingSave and emits a retryable SAVE_FAILED error.
     */
    private boolean save(JSONObject result){
        try{listener.onSave(result);pendingSave=null;return true;}
        catch(Exception error){pendingSave=result;listener.onEvent("romError",object("message","No se pudo guardar la prueba en este teléfono. El resultado sigue disponible para reintentar mientras la aplicación permanezca abierta.","reason","SAVE_FAILED","retryAvailable",true));return false;}
    }
    /**
     * Success here also clears the pending review, just as confirm() would.
     */
    public void retrySave(){
        if(running||pendingSave==null)return;JSONObject result=pendingSave;
        if(save(result)){pendingResult=null;listener.onEvent("romDone",result);}
    }

    /**
     * Shared teardown for completion, cancel and failure. The generation bump and the removal of
     * handler callbacks stop the watchdog and silence pending callbacks. Sensors and the tone are
     * released, the screen flag and orientation are restored, and focus is returned.
     * completedRecord and the pending results are left untouched.
     */
    private void cleanup(){
        running=false;speechBusy=false;advancePending=false;generation++;handler.removeCallbacksAndMessages(null);voice.stop();sensors.unregisterListener(this);samples.clear();detector=null;
        if(tone!=null){tone.release();tone=null;}if(!keepScreenWasOn)activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setRequestedOrientation(previousOrientation);releaseFocus();phase="idle";
    }
    /**
     * A result presented by the cancel here is emitted and then dropped. Once closed, start(),
     * previewVoice() and notice() do nothing.
     */
    public void close(){if(running)cancel("APP_CLOSED"); else stopPreview();pendingResult=null;pendingSave=null;completedRecord=null;closed=true;voice.close();}

    /**
     * Plays a test phrase so the user can set the volume. It needs a ready voice, volume above
     * zero and audio focus. Only the latest preview releases focus and reports romVoiceDone or its
     * error.
     */
    public void previewVoice(String requestedSide){
        if(closed||running)return;stopPreview();if(!voice.isReady()){listener.onEvent("romError",object("message","La guía de voz española aún no está disponible."));return;}
        if(audio.getStreamVolume(AudioManager.STREAM_MUSIC)==0){listener.onEvent("romError",object("message","Sube el volumen multimedia para escuchar las instrucciones."));return;}
        generation++;if(!acquireFocus()){listener.onEvent("romError",object("message","No se puede utilizar el sonido ahora. Termina la llamada o reproducción actual."));return;}
        long expectedGeneration=generation;
        voice.speak("test","Hola. Soy tu guía de salud. Te acompañaré durante la prueba. Ajusta el volumen hasta escucharme con claridad.",()->{if(expectedGeneration!=generation)return;releaseFocus();listener.onEvent("romVoiceDone",object("ready",true));},error->{if(expectedGeneration!=generation)return;releaseFocus();listener.onEvent("romError",object("message",error));});
    }
    /**
     * During a test this is ignored. Otherwise the generation bump makes any pending preview or
     * notice callbacks skip their focus release, so focus is released here instead.
     */
    public void stopPreview(){if(running)return;generation++;voice.stop();releaseFocus();}

    /**
     * A best-effort spoken message after a test ends. It is skipped when closed, muted, the voice
     * is not ready or focus is refused.
     */
    private void notice(String key,String text){
        if(closed||audio.getStreamVolume(AudioManager.STREAM_MUSIC)==0||!voice.isReady())return;if(!acquireFocus())return;long expectedGeneration=generation;
        voice.speak(key,text,()->{if(expectedGeneration==generation)releaseFocus();},error->{if(expectedGeneration==generation)releaseFocus();});
    }

    /**
     * Requests transient focus for spoken media, with no delayed grant. The listener is bound to
     * the current generation. On regain it restores full gain. On loss it lowers the voice to 0.35
     * when ducking is allowed and to silence otherwise, and during a test it logs an audio quality
     * flag.
     */
    private boolean acquireFocus(){
        long expectedGeneration=generation;
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(change->{
                    if(expectedGeneration!=generation||!focusHeld)return;
                    if(change==AudioManager.AUDIOFOCUS_GAIN){voice.setOutputGain(1f);return;}
                    if(running)interruptions.add(change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK?"AUDIO_NOTIFICATION":"AUDIO_INTERRUPTION");
                    voice.setOutputGain(change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK?.35f:0f);
                },handler).build();
        // Gain is reset before the request so that a previous duck or loss does not carry over.
        voice.setOutputGain(1f);
        focusHeld=audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;return focusHeld;
    }
    /**
     * Only a granted request is abandoned. Once focusHeld is false, any late change callback
     * returns early.
     */
    private void releaseFocus(){if(focus!=null&&focusHeld)audio.abandonAudioFocusRequest(focus);focusHeld=false;focus=null;}

    /**
     * Re-posts itself every 150 ms while the same generation runs and the trial is unfinished, and
     * flags muted volume. It ends the test if a sensor has not reported after 3.5 s or falls
     * silent for more than 1.6 s, if alignment is lost for 4 s, or if the test passes 270 s.
     */
    private void watch(long expectedGeneration){
        if(!running||expectedGeneration!=generation||completedReady)return;
        long now=SystemClock.elapsedRealtime();
        if(audio.getStreamVolume(AudioManager.STREAM_MUSIC)==0)interruptions.add("AUDIO_MUTED");
        if(!"complete".equals(phase)&&now-startedElapsed>3_500&&(lastRotationElapsed==0||lastGyroElapsed==0||now-lastRotationElapsed>1_600||now-lastGyroElapsed>1_600)){
            fail("Los sensores han dejado de enviar datos. Se ha detenido la prueba sin inventar ninguna medida.","SENSOR_TIMEOUT");return;
        }
        // Before the first aligned sample, the alignment clock counts from the start of
        // calibration, so unaligned sensors still fail after 4 s.
        if(detector!=null&&now-(lastAlignedElapsed>0?lastAlignedElapsed:alignmentStartedElapsed)>4_000){
            fail("Los sensores no llegan sincronizados. Se ha detenido la prueba; puedes volver a intentarlo.","SENSOR_ALIGNMENT_TIMEOUT");return;
        }
        if(now-startedElapsed>270_000){fail("La prueba no ha terminado. Revisa la sujeción y vuelve a intentarlo.","MOVEMENT_TIMEOUT");return;}
        if(now-lastStateEmit>=400){emitState();lastStateEmit=now;}
        handler.postDelayed(()->watch(expectedGeneration),150);
    }

    private void setPhase(String newPhase,String text){phase=newPhase;instruction=text;emitState();}
    /**
     * The test is a single repetition with no countdown, which is why totalRepetitions is 1 and
     * remainingSeconds is null.
     */
    private void emitState(){listener.onEvent("romState",object("running",running,"phase",phase,"instruction",instruction,"repetition",repetition,"totalRepetitions",1,"remainingSeconds",JSONObject.NULL,"adaptive",true,"angleDeg",number(liveAngle),"movement",movement,"side",side));}

    /**
     * Marks speech as busy so advanceIfReady() waits. On completion the follow-up runs; on a voice
     * error the test ends with VOICE_FAILED. Both callbacks do nothing once the test has stopped
     * or a newer generation has begun.
     */
    private void speak(String name,String text,Runnable after){
        long expectedGeneration=generation;instruction=text;speechBusy=true;emitState();
        voice.speak(name,text,()->{if(!running||expectedGeneration!=generation)return;speechBusy=false;after.run();},error->{if(!running||expectedGeneration!=generation)return;speechBusy=false;fail(error,"VOICE_FAILED");});
    }
    /**
     * Plays a 160 ms beep that marks the start of a movement. A missing generator, a refused tone
     * or an exception all end the test and return false.
     */
    private boolean cue(){
        try{if(tone!=null&&tone.startTone(ToneGenerator.TONE_PROP_BEEP,160))return true;}
        catch(Exception ignored){}
        fail("No se ha podido reproducir la señal para empezar el movimiento. Revisa el sonido antes de repetir.","VOICE_FAILED");return false;
    }

    /**
     * Speeds over 2,000 deg/s (average outward) or over 5,000 (the others and any trace point) add
     * OUT_OF_RANGE_DIAGNOSTIC and make the trial invalid. bounded() writes those values, and
     * negatives, as null. For example, a peak of 6,000 gives valid false and a null
     * peakSegmentSpeedDegPerSec, while the excursion is kept.
     */
    private JSONObject serialize(RomMath.TrialResult result,boolean interrupted){
        JSONArray reasons=new JSONArray();for(String reason:result.qualityFlags)reasons.put(reason);if(interrupted)reasons.put("INCOMPLETE_REPETITION");
        boolean plausible=true;
        if(finite(result.averageOutwardSpeedDegPerSec)&&result.averageOutwardSpeedDegPerSec>2_000)plausible=false;
        if(finite(result.peakSegmentSpeedDegPerSec)&&result.peakSegmentSpeedDegPerSec>5_000)plausible=false;
        if(finite(result.speed10to90DegPerSec)&&result.speed10to90DegPerSec>5_000)plausible=false;
        JSONArray trace=new JSONArray();
        for(RomMath.TracePoint point:result.trace){
            if(finite(point.speedDegPerSec)&&point.speedDegPerSec>5_000)plausible=false;
            // Each point is stored as time, angle, bounded speed and the RomMath.Phase ordinal, so
            // the meaning of stored traces depends on that enum's order.
            trace.put(new JSONArray().put(number(point.timeSeconds)).put(number(point.angleDeg)).put(bounded(point.speedDegPerSec,5_000)).put(point.phase.ordinal()));
        }
        if(!plausible)reasons.put("OUT_OF_RANGE_DIAGNOSTIC");
        return object("repetition",repetition,"valid",!interrupted&&result.valid&&plausible,"measurementAvailable",result.measurementAvailable,
                "reasons",reasons,"excursionDeg",number(result.excursionDeg),
                "averageOutwardSpeedDegPerSec",bounded(result.averageOutwardSpeedDegPerSec,2_000),"speed10to90DegPerSec",bounded(result.speed10to90DegPerSec,5_000),
                "movement10to90Seconds",number(result.movement10to90Seconds),"peakSegmentSpeedDegPerSec",bounded(result.peakSegmentSpeedDegPerSec,5_000),
                "outwardDurationSec",number(result.outwardDurationSec),"holdStdDevDeg",number(result.holdStdDevDeg),"holdOrientationRmsDeg",number(result.holdOrientationRmsDeg),
                "returnErrorDeg",number(result.returnErrorDeg),"offPlaneDeg",number(result.offPlaneDeg),"baselineMotionDeg",number(result.baselineMotionDeg),
                "sampleCount",result.sampleCount,"invalidSampleCount",result.invalidSampleCount,"sampleRateHz",number(result.sampleRateHz),
                "maxSampleGapSec",number(result.maxSampleGapSec),"trace",trace);
    }

    /**
     * Quality flags are each repetition's reasons, then the interruptions, then the given reason,
     * each listed once in first-seen order. Summary medians use only the finite values of valid
     * repetitions, so with none valid they are null. Every call draws a new id.
     */
    private JSONObject buildRecord(String status,String reason){
        JSONArray flags=new JSONArray();Set<String> observed=new LinkedHashSet<>();List<Double> excursions=new ArrayList<>();List<Double> speeds=new ArrayList<>();List<Double> peaks=new ArrayList<>();int valid=0;
        for(int index=0;index<repetitions.length();index++){
            JSONObject item=repetitions.optJSONObject(index);JSONArray reasons=item.optJSONArray("reasons");
            if(reasons!=null)for(int reasonIndex=0;reasonIndex<reasons.length();reasonIndex++)observed.add(reasons.optString(reasonIndex));
            if(item.optBoolean("valid")){
                addFinite(excursions,item.optDouble("excursionDeg",Double.NaN));
                addFinite(speeds,item.optDouble("speed10to90DegPerSec",Double.NaN));
                addFinite(peaks,item.optDouble("peakSegmentSpeedDegPerSec",Double.NaN));
                valid++;
            }
        }observed.addAll(interruptions);if(reason!=null)observed.add(reason);for(String flag:observed)flags.put(flag);
        // Ids ending in _range get the flexion-to-extension angle reference; the others get
        // rest-to-limit.
        return object("id",randomId(),"protocolVersion","rom-3","postureVersion","full-arc-supported-2","movement",movement,"side",side,
                "date",date,"at",new Date(startedWall).toInstant().toString(),"startedAt",new Date(startedWall).toInstant().toString(),"finishedAt",new Date().toInstant().toString(),"timezone",zone,
                "status",status,"completionReason",reason==null?JSONObject.NULL:reason,"source","android-rotation-vector","method","plane-projected-continuous-segment-arc",
                "angleReference",movement.endsWith("_range")?"comfortable-flexion-to-extension":"rest-to-comfortable-limit","guidanceMode","movement-adaptive",
                "endpointDetection",object("version","velocity-drop-1","baselineSeconds",EndpointDetector.baselineSeconds(),"settleSeconds",EndpointDetector.settleSeconds(),
                "confirmationSeconds",0,"baselineConfirmationSeconds",EndpointDetector.CONFIRM_SECONDS,"speedDropRatio",EndpointDetector.DROP_RATIO,
                "speedWindowSeconds",EndpointDetector.SPEED_WINDOW_SECONDS,"referenceWindowSeconds",EndpointDetector.REFERENCE_WINDOW_SECONDS,"axisFilterSeconds",EndpointDetector.AXIS_FILTER_SECONDS,"velocityFilterSeconds",EndpointDetector.VELOCITY_FILTER_SECONDS,
                "outwardReferenceSpeedDegPerSec",number(outwardReferenceSpeed),"outwardRestSpeedDegPerSec",number(outwardRestSpeed),
                "returnReferenceSpeedDegPerSec",number(returnReferenceSpeed),"returnRestSpeedDegPerSec",number(returnRestSpeed),
                "minimumMovementDeg",minimumMovementDeg,"outwardCommandSeconds",relativeSeconds(outwardCommandNanos),
                "outwardStableSeconds",relativeSeconds(outwardHoldNanos),"returnCommandSeconds",relativeSeconds(returnCommandNanos),"returnStableSeconds",relativeSeconds(returnHoldNanos)),
                "patientConfirmed",false,"placementVerified",false,"proximalSegmentVerified",false,"placement","phone-long-axis-aligned-with-moving-segment",
                "initialPositionInstructions",MOVEMENTS.get(movement),"targetSamplingHz",50,"traceSamplingHz",10,"durationSeconds",(SystemClock.elapsedRealtime()-startedElapsed)/1000.0,
                "device",object("manufacturer",Build.MANUFACTURER,"model",Build.MODEL,"sensor",rotation.getName(),"sensorType",rotation.getType(),"sensorVendor",rotation.getVendor(),"androidApi",Build.VERSION.SDK_INT),
                "repetitions",cloneArray(repetitions),"qualityFlags",flags,"summary",object("excursionDeg",number(median(excursions)),"speed10to90DegPerSec",number(median(speeds)),
                "peakSpeedDegPerSec",number(median(peaks)),"validRepetitions",valid,"totalRepetitions",repetitions.length()));
    }

    /**
     * Gives seconds after the baseline start, or null if either time is unset. For example,
     * 3,500,000,000 ns after a baseline at 2,000,000,000 ns gives 1.5.
     */
    private Object relativeSeconds(long nanos){return nanos>0&&baselineStartNanos>0?number((nanos-baselineStartNanos)/1_000_000_000.0):JSONObject.NULL;}
    private static void addFinite(List<Double> values,double value){if(finite(value))values.add(value);}
    /**
     * Copies by round-tripping through text, so the record keeps its repetitions even after the
     * next start() empties the live array.
     */
    private static JSONArray cloneArray(JSONArray source){try{return new JSONArray(source.toString());}catch(Exception error){throw new IllegalStateException(error);}}
    /**
     * Sorts the list in place. An odd size takes the middle value and an even size averages the
     * two middle ones: [30, 10, 20] gives 20 and [10, 20, 30, 40] gives 25. An empty list gives
     * NaN.
     */
    private static double median(List<Double> values){if(values.isEmpty())return Double.NaN;Collections.sort(values);int middle=values.size()/2;return values.size()%2==1?values.get(middle):(values.get(middle-1)+values.get(middle))/2;}
    /**
     * Draws 20 symbols from a 32-symbol alphabet, so each carries 5 bits, about 100 bits in all.
     */
    private static String randomId(){SecureRandom random=new SecureRandom();String alphabet="0123456789ABCDEFGHJKMNPQRSTVWXYZ";StringBuilder value=new StringBuilder();for(int index=0;index<20;index++)value.append(alphabet.charAt(random.nextInt(alphabet.length())));return value.toString();}
    private static boolean finite(double value){return !Double.isNaN(value)&&!Double.isInfinite(value);}
    /**
     * Keeps only finite values in the range 0 to maximum; everything else becomes JSON null.
     */
    private static Object bounded(double value,double maximum){return finite(value)&&value>=0&&value<=maximum?value:JSONObject.NULL;}
    /**
     * Writes NaN and infinities as JSON null, so the record never holds a non-finite number.
     */
    private static Object number(double value){return finite(value)?value:JSONObject.NULL;}
    /**
     * Takes alternating key and value arguments, and a null value becomes JSON null. An odd count
     * or a non-String key is rethrown as IllegalStateException.
     */
    private static JSONObject object(Object... values){
        JSONObject object=new JSONObject();try{for(int index=0;index<values.length;index+=2)object.put((String)values[index],values[index+1]==null?JSONObject.NULL:values[index+1]);}catch(Exception error){throw new IllegalStateException(error);}return object;
    }
}
