/*
 * Runs a one-minute walking test. A once-per-second tick drives a 5 s countdown and stops the test
 * at 60 s. After the countdown, accelerometer peaks are logged as step times and gyroscope spikes
 * as turn times, while optional GPS fixes add up a filtered distance. finish turns the step times
 * into interval statistics and stores a record through the vault only if the quality checks pass,
 * and cancel stops the test without saving. The sensor, location and tick callbacks do nothing
 * while running is false.
 */
package com.dallevex.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GaitSession implements SensorEventListener, LocationListener{
    private final MainActivity activity; private final Vault vault; private final SensorManager sm; private final LocationManager lm; private final Handler handler=new Handler(Looper.getMainLooper());
    private long started; private final ArrayList<Double>times=new ArrayList<>(),turnTimes=new ArrayList<>(); private boolean running=false,usingGps=false; private double gravity=9.81,prev2=0,prev1=0,prevT=0,lastPeak=-10,gyroRms=0; private int gyroN=0; private Location lastLocation; private double gpsDistance=0; private int gpsN=0,rejectedGps=0;
    /**
     * The elapsed time is in whole seconds: seconds 0–4 show the countdown, 5–59 show the time
     * left, and at 60 the tick calls finish instead of rescheduling itself.
     */
    private final Runnable tick=new Runnable(){@Override public void run(){if(!running)return; int s=(int)((SystemClock.elapsedRealtime()-started)/1000); if(s>=60){finish();return;} activity.emit("gait",s<5?("Prepárate. Empieza a caminar en "+(5-s)+" segundos."):("Caminando · quedan "+(60-s)+" segundos")); handler.postDelayed(this,1000);}};
    public GaitSession(MainActivity a,Vault v){activity=a;vault=v;sm=(SensorManager)a.getSystemService(Context.SENSOR_SERVICE);lm=(LocationManager)a.getSystemService(Context.LOCATION_SERVICE);}
    /**
     * An accelerometer is required, but the gyroscope is optional and a GPS failure only drops the
     * distance. The period of 20000 µs asks for about 50 samples per second, and every counter is
     * reset before the sensors are registered.
     */
    public void start(boolean gps){Sensor s=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); if(s==null){activity.emit("error","Este teléfono no tiene acelerómetro."); return;} times.clear();turnTimes.clear();gravity=9.81;prev2=prev1=prevT=gyroRms=gpsDistance=0;lastPeak=-10;gyroN=gpsN=rejectedGps=0;lastLocation=null; started=SystemClock.elapsedRealtime(); running=true; usingGps=gps; activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); sm.registerListener(this,s,20000); Sensor g=sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE); if(g!=null) sm.registerListener(this,g,20000); if(gps){try{lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,this,Looper.getMainLooper());}catch(Exception e){usingGps=false;activity.emit("message","GPS no disponible. La prueba continúa sin distancia GPS.");}} handler.post(tick);}
    /**
     * t is seconds since start, and samples from the first 5 s are ignored. gravity is an
     * exponential average with weight 0.1. A step is logged at prevT when the previous excess over
     * gravity beats both of its neighbours, exceeds 1.1 and comes at least 0.32 s after the last
     * step. Gyroscope magnitudes above 1.5 mark turns.
     */
    @Override public void onSensorChanged(SensorEvent e){if(!running)return; double t=(e.timestamp/1000000.0-started)/1000; if(t<5)return; if(e.sensor.getType()==Sensor.TYPE_GYROSCOPE){double m=Math.sqrt(e.values[0]*e.values[0]+e.values[1]*e.values[1]+e.values[2]*e.values[2]);gyroRms+=m*m;gyroN++;if(m>1.5)turnTimes.add(t);return;} double m=Math.sqrt(e.values[0]*e.values[0]+e.values[1]*e.values[1]+e.values[2]*e.values[2]); gravity=gravity*.9+m*.1; double v=m-gravity; if(prev1>prev2&&prev1>v&&prev1>1.1&&prevT-lastPeak>.32){times.add(prevT);lastPeak=prevT;} prev2=prev1;prev1=v;prevT=t;}
    @Override public void onAccuracyChanged(Sensor s,int a){}
    @Override public void onLocationChanged(Location l){
        if(!running||!usingGps)return;
        // A fix with no accuracy, with accuracy worse than 20 m, or older than 10 s is counted as
        // rejected and never becomes the baseline.
        if(!l.hasAccuracy()||l.getAccuracy()>20||SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()>10_000_000_000L){rejectedGps++;return;}
        if(lastLocation!=null){
            double dt=(l.getElapsedRealtimeNanos()-lastLocation.getElapsedRealtimeNanos())/1e9,d=lastLocation.distanceTo(l),speed=dt>0?d/dt:999;
            // A move inside the combined error counts as jitter. With accuracies of 10 m and 8 m
            // the floor is 0.15*18 = 2.7 m, and it never drops below 1 m.
            double noiseFloor=Math.max(1,(l.getAccuracy()+lastLocation.getAccuracy())*0.15);
            // A rejected segment still moves the baseline to this fix.
            if(dt<=0||dt>=10||speed>=3.0||d<=noiseFloor){rejectedGps++;}else{gpsDistance+=d;gpsN++;}
        }
        lastLocation=l;
    }
    @Override public void onProviderDisabled(String p){} @Override public void onProviderEnabled(String p){} @Override public void onStatusChanged(String p,int s,Bundle b){}
    /**
     * running is cleared first, so any callback still queued returns at once.
     */
    private void cleanup(){running=false;handler.removeCallbacksAndMessages(null);sm.unregisterListener(this);try{lm.removeUpdates(this);}catch(Exception ignored){}activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    public void cancel(){if(!running)return;cleanup();activity.emit("message","Prueba detenida. No se ha guardado una medida incompleta.");}
    /**
     * d is in whole seconds because the long division truncates. Consecutive steps give an
     * interval only if the gap is 0.32–1.5 s and no turn falls within 0.3 s of either end. i%2
     * splits the intervals into two alternating groups. The test is rejected with fewer than 20
     * intervals, under 25 s, more excluded intervals than 35% of the steps, fewer than 5 intervals
     * in a group, or a cv above 30%. Example: a mean of 0.5 s gives a cadence of 60/0.5 = 120, and
     * group means of 0.48 and 0.52 give 0.04*100/0.5 = 8% asymmetry. gpsMeters needs at least 5
     * accepted segments.
     */
    public void finish(){if(!running)return;double d=(SystemClock.elapsedRealtime()-started)/1000;cleanup();try{ArrayList<Double>iv=new ArrayList<>();ArrayList<Integer>par=new ArrayList<>();int bad=0;for(int i=1;i<times.size();i++){double a=times.get(i-1),b=times.get(i),gap=b-a;boolean turn=false;for(double g:turnTimes)if(g>=a-.3&&g<=b+.3)turn=true;if(gap>=.32&&gap<=1.5&&!turn){iv.add(gap);par.add(i%2);}else bad++;}if(iv.size()<20||d<25||bad>times.size()*.35){activity.emit("error","Señal insuficiente para una medida fiable. La prueba no se ha guardado. Repite con el teléfono sujeto en la cintura y un recorrido sin giros.");return;}double sum=0;for(double x:iv)sum+=x;double m=sum/iv.size(),var=0,se=0,so=0;int pe=0,po=0;for(int i=0;i<iv.size();i++){double x=iv.get(i),z=x-m;var+=z*z;if(par.get(i)==0){se+=x;pe++;}else{so+=x;po++;}} if(pe<5||po<5)throw new IllegalStateException("No hay suficientes intervalos alternantes.");double me=se/pe,mo=so/po,cv=Math.sqrt(var/iv.size())*100/m,asym=Math.abs(me-mo)*100/((me+mo)/2);if(cv>30){activity.emit("error","Marcha demasiado irregular o señal inestable para este algoritmo experimental. No se ha guardado una puntuación de marcha.");return;} JSONArray raw=new JSONArray();for(double x:iv)raw.put(Math.round(x*1000)); JSONObject g=new JSONObject().put("date",Vault.date(System.currentTimeMillis())).put("at",new Date().toInstant().toString()).put("cadence",60/m).put("cv",cv).put("alternation",asym).put("meanStepMs",m*1000).put("samples",iv.size()).put("duration",d).put("excludedIntervals",bad).put("stepIntervalsMs",raw).put("gpsMeters",gpsN>=5?gpsDistance:JSONObject.NULL).put("gpsAcceptedSegments",gpsN).put("gpsRejectedSegments",rejectedGps).put("gyroRms",gyroN>0?Math.sqrt(gyroRms/gyroN):JSONObject.NULL).put("method","experimental-peak-0.1").put("placement","waist-requested-not-verified");vault.gait(g);activity.emit("gaitDone","");}catch(Exception e){activity.error(e);}}
}
