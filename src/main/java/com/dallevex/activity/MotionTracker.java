/*
 * Groups step timestamps into runs. A step that comes under 250 ms after the previous one, or not
 * after it at all, is ignored. A step within 5 s whose wall-clock gap matches the monotonic gap
 * within 2 s extends the run. Any other step closes the run and opens a new one, and runs are also
 * cut at 30 s.
 */
package com.dallevex.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Agrupa pasos en segmentos cuando el reloj monotónico y el reloj de pared avanzan de forma coherente.
 */
public final class MotionTracker{
    public static final class Segment{public final long from,to;public final int intervals;public final String band;Segment(long from,long to,int intervals,String band){this.from=from;this.to=to;this.intervals=intervals;this.band=band;}}
    private long first=-1,last=-1,firstWall,lastWall;private int intervals;private final ArrayList<Segment>ready=new ArrayList<>();
    public void step(long monotonicNanos,long wallMillis){
        if(last>=0&&monotonicNanos<=last)return;
        if(last>=0&&monotonicNanos-last<250_000_000L)return;
        if(last>=0&&monotonicNanos-last<=5_000_000_000L&&Math.abs((wallMillis-lastWall)-((monotonicNanos-last)/1_000_000L))<=2_000L)intervals++;else{finish();first=monotonicNanos;firstWall=wallMillis;intervals=0;}
        last=monotonicNanos;lastWall=wallMillis;if(last-first>=30_000_000_000L)finish();
    }
    private void finish(){
        // Example: 10 intervals over 5 s give 10*60/5 = 120 per minute, which is banded brisk. A
        // run with fewer than 5 intervals or under 3 s stays unclassified.
        if(intervals>0&&last>first&&lastWall>firstWall){double spm=intervals*60_000_000_000.0/(last-first);String band=intervals>=5&&last-first>=3_000_000_000L?(spm>=130?"fast":spm>=100?"brisk":"light"):"unclassified";ready.add(new Segment(firstWall,lastWall,intervals,band));}
        first=last;firstWall=lastWall;intervals=0;
    }
    /**
     * drain closes the open run first, so no pending steps are left out.
     */
    public List<Segment>drain(){finish();ArrayList<Segment>out=new ArrayList<>(ready);ready.clear();return out;}
}
