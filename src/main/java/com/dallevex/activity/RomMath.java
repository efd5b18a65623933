/*
 * Collects device orientation samples, each labelled with a movement phase, and turns a finished
 * trial into range-of-motion metrics with quality flags. addSample checks each quaternion,
 * requires rising timestamps and a phase order that never goes back, and stores the rotated unit Y
 * axis. finishTrial then checks sampling and phase coverage, derives a baseline direction, smooths
 * the axes into frames, fits a motion plane, and measures excursion, speeds, hold stability,
 * return error and off-plane drift. Default mode measures the unsigned angle from baseline;
 * full-arc mode unwraps a signed angle in the fitted plane and turns more checks into hard
 * rejections. State persists until reset.
 */
package com.dallevex.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Analysis core for range-of-motion measurements built from orientation quaternions
 * and phase labels.
 */
public final class RomMath {
    /**
     * Cap on stored samples; once reached, addSample refuses further samples and finishTrial
     * rejects the trial with SAMPLE_LIMIT_REACHED.
     */
    public static final int MAX_SAMPLES = 20_000;
    /**
     * Upper bound on the number of trace points a result carries; trace thins frames to stay
     * within it.
     */
    public static final int MAX_TRACE_POINTS = 600;

    /**
     * An effective rate below this, with a 1e-6 tolerance, rejects the trial as SPARSE_SAMPLING.
     */
    private static final double MIN_SAMPLE_RATE_HZ = 10.0;
    /**
     * A phase counts as present only with at least MIN_PHASE_SAMPLES samples spanning this many
     * seconds; the same span is the end region for return error.
     */
    private static final double MIN_PHASE_DURATION_SEC = 0.30;
    private static final int MIN_PHASE_SAMPLES = 8;
    /**
     * Orientation smoothing averages contiguous same-phase samples up to this far on each side.
     */
    private static final double SMOOTHING_HALF_WINDOW_SEC = 0.040;
    /**
     * Full width of the speed window; half of it is taken on each side of a frame.
     */
    private static final double SPEED_WINDOW_SEC = 0.160;
    /**
     * Largest allowed step between consecutive samples; it also bounds the widened speed window
     * and the crossing interpolation.
     */
    private static final double MAX_GAP_SEC = 0.300;
    /**
     * Tail of the HOLD phase used for the full-arc endpoint median and its spread.
     */
    private static final double ENDPOINT_WINDOW_SEC = 0.600;
    /**
     * A 95th-percentile baseline deviation above this rejects the trial as UNSTABLE_BASELINE.
     */
    private static final double BASELINE_STABILITY_LIMIT_DEG = 3.0;

    /**
     * Largest magnitude the unwrapped signed angle may reach in full-arc mode before the trial is
     * rejected.
     */
    public static final double MAX_SIGNED_TRACE_DEG = 360.0;

    /**
     * Largest full-arc excursion accepted; above it the excursion becomes NaN and the trial is
     * rejected.
     */
    public static final double MAX_FULL_ARC_DEG = 300.0;

    /**
     * Declaration order matters: addSample compares ordinals and refuses a phase earlier than the
     * previous sample's, so a trial may skip phases but never go back.
     */
    public enum Phase { BASELINE, OUTWARD, HOLD, RETURN }

    /**
     * Immutable snapshot of one frame for display; speed stays NaN where no window speed could be
     * measured.
     */
    public static final class TracePoint {
        public final double timeSeconds;
        public final double angleDeg;
        public final double speedDegPerSec;
        public final Phase phase;

        private TracePoint(Frame f) {
            timeSeconds = f.time;
            angleDeg = f.angleDeg;
            speedDegPerSec = f.speedDegPerSec;
            phase = f.phase;
        }
    }

    /**
     * Outcome of finishTrial. Angle and speed fields are NaN when they could not be measured, and
     * both string lists are unmodifiable copies in the order the reasons were found.
     */
    public static final class TrialResult {
        /** False means no measurement metric is available. */
        public final boolean measurementAvailable;
        /** True only for a measurable trial without hard rejections. */
        public final boolean valid;
        /**
         * Always equal to valid.
         */
        public final boolean interpretable;
        /**
         * True when a measurement exists and none of the missing-hold, missing-return or
         * bad-phase-order flags were raised.
         */
        public final boolean complete;
        public final List<String> qualityFlags;
        public final List<String> rejectionReasons;
        public final int sampleCount;
        public final int invalidSampleCount;
        /**
         * In default mode the peak unsigned angle from baseline over OUTWARD and HOLD; in full-arc
         * mode the absolute median of the HOLD tail.
         */
        public final double excursionDeg;
        /** Mean 3D path speed across the OUTWARD segment. */
        public final double averageOutwardSpeedDegPerSec;
        /** Peak windowed path speed in OUTWARD or RETURN. */
        public final double peakSegmentSpeedDegPerSec;
        public final double outwardDurationSec;
        /**
         * Equals 0.8 times the excursion divided by movement10to90Seconds, since 10% to 90% covers
         * 80% of the excursion.
         */
        public final double speed10to90DegPerSec;
        public final double movement10to90Seconds;
        /**
         * Population standard deviation of the angle over all HOLD frames.
         */
        public final double holdStdDevDeg;
        /**
         * RMS of the 3D angle between each HOLD axis and their mean axis, so it also sees wobble
         * outside the measured angle.
         */
        public final double holdOrientationRmsDeg;
        /**
         * Median angle over the last 0.30 s of RETURN; its magnitude in full-arc mode.
         */
        public final double returnErrorDeg;
        /**
         * 95th percentile angle between the axis and the fitted motion plane over all non-baseline
         * frames.
         */
        public final double offPlaneDeg;
        /**
         * 95th percentile angle of baseline samples from the mean baseline axis.
         */
        public final double baselineMotionDeg;
        public final double sampleRateHz;
        public final double maxSampleGapSec;
        public final List<TracePoint> trace;

        private TrialResult(boolean measurementAvailable, boolean valid, Set<String> flags,
                Set<String> rejections, int samples, int invalid, double excursion,
                double avgSpeed, double peakSpeed, double outwardDur, double speed1090,
                double moveTime, double holdStd, double holdRms, double returnErr,
                double offPlane, double baseline, double rate, double maxGap,
                List<TracePoint> trace) {
            this.measurementAvailable = measurementAvailable;
            this.valid = valid;
            interpretable = valid;
            // Reads flags, not rejections, so a short HOLD or RETURN makes a trial incomplete even
            // in default mode, where those are only flags.
            complete = measurementAvailable
                    && !flags.contains("MISSING_OR_SHORT_HOLD")
                    && !flags.contains("MISSING_OR_SHORT_RETURN")
                    && !flags.contains("INVALID_PHASE_SEQUENCE");
            // Copying from the LinkedHashSet keeps discovery order and holds each reason once.
            qualityFlags = Collections.unmodifiableList(new ArrayList<>(flags));
            rejectionReasons = Collections.unmodifiableList(new ArrayList<>(rejections));
            sampleCount = samples;
            invalidSampleCount = invalid;
            excursionDeg = excursion;
            averageOutwardSpeedDegPerSec = avgSpeed;
            peakSegmentSpeedDegPerSec = peakSpeed;
            outwardDurationSec = outwardDur;
            speed10to90DegPerSec = speed1090;
            movement10to90Seconds = moveTime;
            holdStdDevDeg = holdStd;
            holdOrientationRmsDeg = holdRms;
            returnErrorDeg = returnErr;
            offPlaneDeg = offPlane;
            baselineMotionDeg = baseline;
            sampleRateHz = rate;
            maxSampleGapSec = maxGap;
            this.trace = Collections.unmodifiableList(new ArrayList<>(trace));
        }
    }

    /**
     * One accepted input: timestamp, phase and the unit device Y axis in the reference frame.
     */
    private static final class Sample {
        final long nanos;
        final Phase phase;
        final Vec axis;
        Sample(long nanos, Phase phase, Vec axis) {
            this.nanos = nanos;
            this.phase = phase;
            this.axis = axis;
        }
    }

    /**
     * Smoothed sample with time in seconds since the first sample. angleDeg is mutable because
     * full-arc processing overwrites it with a signed unwrapped angle and may flip its sign; speed
     * stays NaN until the speed pass sets it.
     */
    private static final class Frame {
        final double time;
        final Phase phase;
        final Vec axis;
        double angleDeg;
        double speedDegPerSec = Double.NaN;
        Frame(double time, Phase phase, Vec axis, double angleDeg) {
            this.time = time;
            this.phase = phase;
            this.axis = axis;
            this.angleDeg = angleDeg;
        }
    }

    /**
     * Small immutable 3-vector; every operation returns a new instance.
     */
    private static final class Vec {
        final double x, y, z;
        Vec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        Vec plus(Vec v) { return new Vec(x + v.x, y + v.y, z + v.z); }
        Vec times(double s) { return new Vec(x * s, y * s, z * s); }
        double dot(Vec v) { return x * v.x + y * v.y + z * v.z; }
        Vec cross(Vec v) {
            return new Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        }
        double length() { return Math.sqrt(dot(this)); }
        Vec normalized() {
            double n = length();
            // Null marks a near-zero or non-finite length, which callers treat as an undefined
            // direction.
            return n < 1e-10 || !finite(n) ? null : times(1.0 / n);
        }
    }

    /**
     * Accepted samples in arrival order; addSample keeps their timestamps strictly rising and
     * their phases non-decreasing.
     */
    private final List<Sample> samples = new ArrayList<>();
    /**
     * Selects full-arc mode: signed in-plane angles, required HOLD and RETURN, and off-plane
     * motion as a rejection.
     */
    private final boolean fullArc;
    /**
     * Counts refused samples, except those refused only because the cap was reached.
     */
    private int invalidSampleCount;
    /**
     * Each of these sticky flags is set by addSample, kept until reset, and turned into a
     * rejection by finishTrial.
     */
    private boolean invalidTimestamps;
    private boolean invalidPhaseSequence;
    private boolean sampleLimitReached;

    /**
     * Default mode measures unsigned angles from baseline.
     */
    public RomMath() { this(false); }

    public RomMath(boolean fullArc) { this.fullArc = fullArc; }

    /**
     * Needed between trials, because finishTrial reads the collected state without clearing it.
     */
    public void reset() {
        samples.clear();
        invalidSampleCount = 0;
        invalidTimestamps = false;
        invalidPhaseSequence = false;
        sampleLimitReached = false;
    }

    /**
     * @param quaternion rotation quaternion {x, y, z, w}.
     * @return false if the sample was rejected.
     */
    public boolean addSample(double[] quaternion, long timestampNanos, Phase phase) {
        // Structural problems are refused before any value is read, and each counts as a dropped
        // sample.
        if (quaternion == null || quaternion.length < 4 || phase == null || timestampNanos < 0) {
            invalidSampleCount++;
            return false;
        }
        double norm2 = 0.0;
        for (int i = 0; i < 4; i++) {
            if (!finite(quaternion[i])) {
                invalidSampleCount++;
                return false;
            }
            norm2 += quaternion[i] * quaternion[i];
        }
        // An overflowing or near-zero norm cannot be normalized, so the sample is refused.
        if (!finite(norm2) || norm2 < 1e-12) {
            invalidSampleCount++;
            return false;
        }
        // Order checks compare only with the last accepted sample, so a refused sample never moves
        // the reference.
        if (!samples.isEmpty()) {
            Sample previous = samples.get(samples.size() - 1);
            // Equal timestamps are refused as well, which keeps every duration and rate
            // denominator positive.
            if (timestampNanos <= previous.nanos) {
                invalidTimestamps = true;
                invalidSampleCount++;
                return false;
            }
            if (phase.ordinal() < previous.phase.ordinal()) {
                invalidPhaseSequence = true;
                invalidSampleCount++;
                return false;
            }
        }
        // The cap is checked after the validity checks, so out-of-order samples still count as
        // invalid, while cap hits do not.
        if (samples.size() >= MAX_SAMPLES) {
            sampleLimitReached = true;
            return false;
        }

        // Normalizing lets a quaternion of any nonzero scale stand for the same rotation.
        double norm = Math.sqrt(norm2);
        double x = quaternion[0] / norm;
        double y = quaternion[1] / norm;
        double z = quaternion[2] / norm;
        double w = quaternion[3] / norm;
        // Device Y axis rotated into the reference frame
        Vec phoneY = new Vec(
                2.0 * (x * y - z * w),
                1.0 - 2.0 * (x * x + z * z),
                2.0 * (y * z + x * w)).normalized();
        // The vector is the Y column of the rotation matrix of the unit quaternion; it is
        // normalized again to absorb rounding and is null only if that fails.
        if (phoneY == null) {
            invalidSampleCount++;
            return false;
        }
        samples.add(new Sample(timestampNanos, phase, phoneY));
        return true;
    }

    /**
     * Analyses the collected samples without changing them, so it can be called again. Each check
     * may add a flag, and reject puts the reason in both sets, so every rejection is also a flag.
     */
    public TrialResult finishTrial() {
        Set<String> flags = new LinkedHashSet<>();
        Set<String> rejections = new LinkedHashSet<>();

        // Sticky addSample problems are recorded first, so they lead both lists.
        if (invalidTimestamps) reject(flags, rejections, "INVALID_TIMESTAMPS");
        if (invalidPhaseSequence) reject(flags, rejections, "INVALID_PHASE_SEQUENCE");
        if (sampleLimitReached) reject(flags, rejections, "SAMPLE_LIMIT_REACHED");
        if (invalidSampleCount > 0) flags.add("SENSOR_SAMPLES_DROPPED");
        // The limit is max(2, 5% of accepted samples): with 100 samples up to 5 invalid ones are
        // tolerated and 6 reject; with 20 samples the floor of 2 applies.
        if (invalidSampleCount > Math.max(2, samples.size() * 0.05)) {
            reject(flags, rejections, "EXCESS_INVALID_SAMPLES");
        }

        List<Sample> baseline = phaseSamples(Phase.BASELINE);
        List<Sample> outward = phaseSamples(Phase.OUTWARD);
        List<Sample> hold = phaseSamples(Phase.HOLD);
        List<Sample> ret = phaseSamples(Phase.RETURN);

        // BASELINE and OUTWARD are hard requirements; in default mode HOLD and RETURN only raise
        // flags.
        boolean hasBaseline = enough(baseline);
        boolean hasOutward = enough(outward);
        if (!hasBaseline) reject(flags, rejections, "BASELINE_TOO_SHORT");
        if (!hasOutward) reject(flags, rejections, "OUTWARD_TOO_SHORT");
        if (!enough(hold)) flags.add("MISSING_OR_SHORT_HOLD");
        if (!enough(ret)) flags.add("MISSING_OR_SHORT_RETURN");

        // Full-arc trials require both HOLD and RETURN segments.
        if (fullArc && !enough(hold)) reject(flags, rejections, "MISSING_OR_SHORT_HOLD");
        // The flag is already in the set from the checks above, so in full-arc mode only the
        // rejection list grows.
        if (fullArc && !enough(ret)) reject(flags, rejections, "MISSING_OR_SHORT_RETURN");

        // Duration is NaN for fewer than two samples, which leaves the rate NaN and skips the
        // SPARSE_SAMPLING check.
        double duration = duration(samples);
        // Example: 101 samples over 2.0 s give 100 / 2.0 = 50 Hz.
        double rateHz = samples.size() > 1 && duration > 0
                ? (samples.size() - 1) / duration : Double.NaN;
        // Largest single step across all phases; it stays zero with one sample.
        double maxGap = 0.0;
        for (int i = 1; i < samples.size(); i++) {
            maxGap = Math.max(maxGap, seconds(samples.get(i).nanos - samples.get(i - 1).nanos));
        }
        if (maxGap > MAX_GAP_SEC) reject(flags, rejections, "SAMPLE_GAP");
        if (finite(rateHz) && rateHz < MIN_SAMPLE_RATE_HZ - 1e-6) {
            reject(flags, rejections, "SPARSE_SAMPLING");
        }

        // Null when there are no baseline samples or their axes cancel out.
        Vec baselineAxis = meanAxis(baseline);
        if (hasBaseline && baselineAxis == null) {
            reject(flags, rejections, "BASELINE_DIRECTION_UNDEFINED");
        }

        double baselineMotion = Double.NaN;
        // With the 95th percentile, the largest 5% of deviations do not decide stability.
        if (baselineAxis != null && !baseline.isEmpty()) {
            List<Double> angles = new ArrayList<>();
            for (Sample s : baseline) angles.add(angleDeg(baselineAxis, s.axis));
            baselineMotion = percentile(angles, 0.95);
            if (baselineMotion > BASELINE_STABILITY_LIMIT_DEG) {
                reject(flags, rejections, "UNSTABLE_BASELINE");
            }
        }

        // Without a baseline, an outward phase and a baseline direction no angle can be measured,
        // so metrics are NaN but timing and baseline motion are kept. Trace angles are NaN unless
        // the baseline phase was long enough, and the empty check is needed because smoothFrames
        // reads the first sample.
        if (!(hasBaseline && hasOutward && baselineAxis != null)) {
            return new TrialResult(false, false, flags, rejections, samples.size(),
                    invalidSampleCount, Double.NaN, Double.NaN, Double.NaN,
                    duration(outward), Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN, Double.NaN, Double.NaN, baselineMotion, rateHz, maxGap,
                    samples.isEmpty() ? Collections.emptyList()
                            : trace(smoothFrames(hasBaseline ? baselineAxis : null)));
        }

        // Later steps read these frames, with smoothed axes, unsigned baseline angles and windowed
        // speeds, rather than the raw samples.
        List<Frame> frames = smoothFrames(baselineAxis);
        // Normal of the plane containing the baseline and the dominant movement direction; null
        // when OUTWARD and HOLD have no component away from baseline.
        Vec motionAxis = fittedPlaneNormal(baselineAxis, frames);
        // In default mode angles stay unsigned; in full-arc mode they are overwritten with signed
        // angles, or with NaN if unwrapping fails.
        boolean anglesResolved = !fullArc
                || continuousAngles(frames, baselineAxis, motionAxis, flags, rejections);
        List<Frame> outwardFrames = framesOf(frames, Phase.OUTWARD);
        List<Frame> holdFrames = framesOf(frames, Phase.HOLD);
        List<Frame> returnFrames = framesOf(frames, Phase.RETURN);

        double excursion;
        if (fullArc) {
            // The median of the last 0.6 s of HOLD, so it is NaN when HOLD is short or angles were
            // not resolved.
            excursion = anglesResolved && enough(hold) ? endpointMedian(holdFrames) : Double.NaN;
            if (finite(excursion)) {
                // Makes the movement positive: a median of −120° negates every frame angle and
                // gives an excursion of 120°, which the crossing and return-error steps below rely
                // on.
                double direction = excursion < 0 ? -1.0 : 1.0;
                for (Frame f : frames) f.angleDeg *= direction;
                excursion = Math.abs(excursion);
                if (excursion > MAX_FULL_ARC_DEG) {
                    reject(flags, rejections, "ANGLE_RANGE_EXCEEDED");
                    excursion = Double.NaN;
                }
                // Spread over the same tail against max(3°, 2.5 × baseline motion); a baseline
                // motion of 2° gives a 5° limit.
                double holdSpread = angleStdDev(endpointFrames(holdFrames));
                if (finite(holdSpread) && holdSpread > Math.max(3.0, baselineMotion * 2.5)) {
                    reject(flags, rejections, "UNSTABLE_ENDPOINT");
                }
            }
        } else {
            // Peak over OUTWARD and HOLD with a floor of zero; unsigned angles keep it within 0°
            // to 180°.
            excursion = 0.0;
            for (Frame f : frames) {
                if (f.phase == Phase.OUTWARD || f.phase == Phase.HOLD) {
                    excursion = Math.max(excursion, f.angleDeg);
                }
            }
        }
        // Example: a baseline motion of 1° needs more than 2.5°. A NaN excursion fails both
        // comparisons, so it raises no NO_CLEAR_MOVEMENT and skips the speed and off-plane steps.
        double minExcursion = Math.max(0.75, baselineMotion * 2.5);
        if (excursion < minExcursion) reject(flags, rejections, "NO_CLEAR_MOVEMENT");
        // Taken from raw OUTWARD samples, which share timestamps with the outward frames.
        double outwardDuration = duration(outward);
        // The path sums 3D angles between consecutive smoothed frames, so sideways wobble adds to
        // the average speed but not to the excursion.
        double outwardPath = 0.0;
        for (int i = 1; i < outwardFrames.size(); i++) {
            outwardPath += angleDeg(outwardFrames.get(i - 1).axis, outwardFrames.get(i).axis);
        }
        double avgSpeed = outwardDuration > 0 ? outwardPath / outwardDuration : Double.NaN;

        double moveTime = Double.NaN;
        double speed1090 = Double.NaN;
        if (excursion >= minExcursion) {
            // Example: excursion 100°, crossing 10° at 0.5 s and 90° at 1.3 s gives moveTime 0.8 s
            // and speed 0.8 × 100 / 0.8 = 100°/s.
            double t10 = firstOutwardCrossing(outwardFrames, excursion * 0.10);
            double t90 = firstOutwardCrossing(outwardFrames, excursion * 0.90);
            // Both crossings must exist and come in order; otherwise this is only a flag, not a
            // rejection.
            if (finite(t10) && finite(t90) && t90 > t10) {
                moveTime = t90 - t10;
                speed1090 = 0.8 * excursion / moveTime;
            } else {
                flags.add("MOVEMENT_SPEED_UNAVAILABLE");
            }
        }

        // NaN when no OUTWARD or RETURN frame received a windowed speed.
        double peakSpeed = Double.NaN;
        for (Frame f : frames) {
            if ((f.phase == Phase.OUTWARD || f.phase == Phase.RETURN)
                    && finite(f.speedDegPerSec)) {
                peakSpeed = finite(peakSpeed)
                        ? Math.max(peakSpeed, f.speedDegPerSec) : f.speedDegPerSec;
            }
        }
        // Both measures use all HOLD frames, not only the tail, and need a long enough HOLD.
        double holdStd = enough(hold) ? angleStdDev(holdFrames) : Double.NaN;
        double holdRms = enough(hold) ? orientationRms(holdFrames) : Double.NaN;

        double returnErr = Double.NaN;
        if (enough(ret)) {
            // The end region is the last 0.30 s, counted back from the last RETURN frame.
            double end = returnFrames.get(returnFrames.size() - 1).time;
            List<Double> endRegion = new ArrayList<>();
            for (Frame f : returnFrames) {
                if (end - f.time <= MIN_PHASE_DURATION_SEC) endRegion.add(f.angleDeg);
            }
            double median = percentile(endRegion, 0.5);
            // Full-arc angles are signed, so the magnitude is used; default angles are already
            // non-negative. A NaN median never raises the flag.
            returnErr = fullArc ? Math.abs(median) : median;
            if (returnErr > Math.max(5.0, baselineMotion * 3.0)) {
                flags.add("RETURN_NOT_AT_BASELINE");
            }
        }

        double offPlane = Double.NaN;
        // Needs a defined plane and a clear movement.
        if (motionAxis != null && excursion >= minExcursion) {
            List<Double> offPlaneAngles = new ArrayList<>();
            for (Frame f : frames) {
                if (f.phase != Phase.BASELINE) {
                    // The absolute dot product with the plane normal is the sine of the angle
                    // between axis and plane; clamping keeps asin within its domain despite
                    // rounding.
                    double alignment = motionAxis.dot(f.axis);
                    double clamped = clamp(Math.abs(alignment), 0.0, 1.0);
                    offPlaneAngles.add(Math.toDegrees(Math.asin(clamped)));
                }
            }
            offPlane = percentile(offPlaneAngles, 0.95);
            // Over 15° this is a hard rejection in full-arc mode and only a flag otherwise.
            if (offPlane > 15.0) {
                if (fullArc) reject(flags, rejections, "OFF_PLANE_MOTION");
                else flags.add("OFF_PLANE_MOTION");
            }
        }
        // Default angles come from atan2 of a non-negative cross length and so lie in [0°, 180°];
        // this marks excursions within 5° of that ceiling.
        if (!fullArc && excursion > 175.0) flags.add("NEAR_180_DEGREE_LIMIT");

        // Default mode always reports a measurement here, even when rejected, while full-arc mode
        // needs a finite excursion.
        boolean valid = rejections.isEmpty() && finite(excursion);
        boolean measurementAvailable = !fullArc || finite(excursion);
        return new TrialResult(measurementAvailable, valid, flags, rejections, samples.size(),
                invalidSampleCount, excursion, avgSpeed, peakSpeed, outwardDuration,
                speed1090, moveTime, holdStd, holdRms, returnErr, offPlane,
                baselineMotion, rateHz, maxGap, trace(frames));
    }

    /**
     * Needs at least one sample; a null baseline axis leaves every angle NaN. The first pass is a
     * centred moving average of axes; the second gives each frame a windowed speed. Both stop at
     * phase changes, so phases never blend.
     */
    private List<Frame> smoothFrames(Vec baselineAxis) {
        List<Frame> frames = new ArrayList<>();
        long t0 = samples.get(0).nanos;

        for (int i = 0; i < samples.size(); i++) {
            Sample center = samples.get(i);
            Vec sum = center.axis;
            int count = 1;
            // Scanning stops at the first sample that changes phase or leaves the window, since
            // timestamps rise.
            for (int j = i - 1; j >= 0; j--) {
                Sample s = samples.get(j);
                if (s.phase != center.phase
                        || seconds(center.nanos - s.nanos) > SMOOTHING_HALF_WINDOW_SEC) break;
                sum = sum.plus(s.axis);
                count++;
            }
            for (int j = i + 1; j < samples.size(); j++) {
                Sample s = samples.get(j);
                if (s.phase != center.phase
                        || seconds(s.nanos - center.nanos) > SMOOTHING_HALF_WINDOW_SEC) break;
                sum = sum.plus(s.axis);
                count++;
            }
            // The mean of unit vectors is normalized; if they cancel out, the raw axis is kept.
            Vec axis = sum.times(1.0 / count).normalized();
            if (axis == null) axis = center.axis;
            frames.add(new Frame(seconds(center.nanos - t0), center.phase, axis,
                    baselineAxis == null ? Double.NaN : angleDeg(baselineAxis, axis)));
        }

        // The speed window covers contiguous same-phase frames within ±80 ms of the centre.
        for (int i = 0; i < frames.size(); i++) {
            Frame center = frames.get(i);
            int first = i;
            int last = i;
            while (first > 0 && frames.get(first - 1).phase == center.phase
                    && center.time - frames.get(first - 1).time <= SPEED_WINDOW_SEC / 2.0) {
                first--;
            }
            while (last + 1 < frames.size() && frames.get(last + 1).phase == center.phase
                    && frames.get(last + 1).time - center.time <= SPEED_WINDOW_SEC / 2.0) {
                last++;
            }
            // A lone frame under sparse sampling is widened to one same-phase neighbour on each
            // side within 0.3 s so it can still get a speed.
            if (first == last) {
                if (first > 0 && frames.get(first - 1).phase == center.phase
                        && center.time - frames.get(first - 1).time <= MAX_GAP_SEC) first--;
                if (last + 1 < frames.size() && frames.get(last + 1).phase == center.phase
                        && frames.get(last + 1).time - center.time <= MAX_GAP_SEC) last++;
            }
            // Windows shorter than 40 ms, including a single frame, leave the speed NaN.
            double windowDuration = frames.get(last).time - frames.get(first).time;
            if (windowDuration < SMOOTHING_HALF_WINDOW_SEC) continue;
            double path = 0.0;
            boolean gap = false;
            for (int j = first + 1; j <= last; j++) {
                if (frames.get(j).time - frames.get(j - 1).time > MAX_GAP_SEC) gap = true;
                path += angleDeg(frames.get(j - 1).axis, frames.get(j).axis);
            }
            // Angular path over window duration: at 100 Hz about 17 frames span 0.16 s, so a 16°
            // path gives 100°/s.
            if (!gap) center.speedDegPerSec = path / windowDuration;
        }
        return frames;
    }

    /**
     * Builds an orthonormal pair u, v perpendicular to the baseline and accumulates second
     * moments, about the origin, of the OUTWARD and HOLD axis projections. It takes their
     * principal direction and returns the normal of the plane through the baseline and that
     * direction.
     */
    private static Vec fittedPlaneNormal(Vec baselineAxis, List<Frame> frames) {
        // The helper is X unless the baseline lies mostly along X, so the cross product never
        // collapses.
        Vec helper = Math.abs(baselineAxis.x) < 0.8 ? new Vec(1, 0, 0) : new Vec(0, 1, 0);
        Vec u = baselineAxis.cross(helper).normalized();
        // v is already unit length because the baseline and u are orthogonal unit vectors.
        Vec v = baselineAxis.cross(u).normalized();
        double suu = 0;
        double suv = 0;
        double svv = 0;
        for (Frame f : frames) {
            if (f.phase == Phase.OUTWARD || f.phase == Phase.HOLD) {
                double a = f.axis.dot(u);
                double b = f.axis.dot(v);
                suu += a * a;
                suv += a * b;
                svv += b * b;
            }
        }
        // No projection away from the baseline means no plane can be fitted.
        if (suu + svv < 1e-8) return null;
        // Principal direction of the projected motion in the plane orthogonal to the baseline
        double theta = 0.5 * Math.atan2(2.0 * suv, suu - svv);
        // theta is the eigenvector angle of the 2×2 moment matrix. The axis sign is arbitrary;
        // full-arc mode later flips angles so the excursion is positive.
        Vec axis = u.times(Math.cos(theta)).plus(v.times(Math.sin(theta)));
        return baselineAxis.cross(axis).normalized();
    }

    /**
     * Expresses each axis as an angle in the plane spanned by the baseline and secondAxis,
     * unwrapped step by step into a continuous signed angle. On any failure it records a
     * rejection, sets every frame angle to NaN and returns false.
     */
    private static boolean continuousAngles(List<Frame> frames, Vec baselineAxis,
            Vec motionAxis, Set<String> flags, Set<String> rejections) {
        Vec secondAxis = motionAxis == null ? null : motionAxis.cross(baselineAxis).normalized();
        if (secondAxis == null) {
            reject(flags, rejections, "MOTION_PLANE_UNDEFINED");
            for (Frame f : frames) f.angleDeg = Double.NaN;
            return false;
        }

        double previous = Double.NaN;
        double accumulated = Double.NaN;
        for (Frame f : frames) {
            double x = f.axis.dot(baselineAxis);
            double y = f.axis.dot(secondAxis);
            // The hypotenuse is the cosine of the axis's tilt out of the plane, so below 0.25 the
            // tilt exceeds about 75.5° and the in-plane direction is poorly defined.
            if (Math.hypot(x, y) < 0.25) {
                reject(flags, rejections, "MOTION_PROJECTION_UNSTABLE");
                for (Frame residual : frames) residual.angleDeg = Double.NaN;
                return false;
            }
            double current = Math.atan2(y, x);
            if (finite(previous)) {
                // The wrap into ±π lets a crossing of ±180° continue smoothly rather than jump.
                double delta = current - previous;
                while (delta > Math.PI) delta -= 2.0 * Math.PI;
                while (delta < -Math.PI) delta += 2.0 * Math.PI;
                // Steps of 90° or more between consecutive frames are rejected rather than
                // accumulated.
                if (Math.abs(delta) >= Math.PI / 2.0) {
                    reject(flags, rejections, "UNRESOLVED_ANGLE_STEP");
                    for (Frame residual : frames) residual.angleDeg = Double.NaN;
                    return false;
                }
                accumulated += delta;
            } else {
                // The first frame's absolute angle from the baseline starts the sum, so angles
                // stay relative to the baseline, not to the first frame.
                accumulated = current;
            }
            f.angleDeg = Math.toDegrees(accumulated);
            // Unwrapping lets angles pass 180°; the magnitude is capped at MAX_SIGNED_TRACE_DEG.
            if (Math.abs(f.angleDeg) > MAX_SIGNED_TRACE_DEG) {
                reject(flags, rejections, "ANGLE_RANGE_EXCEEDED");
                for (Frame residual : frames) residual.angleDeg = Double.NaN;
                return false;
            }
            previous = current;
        }
        return true;
    }

    /**
     * Returns the frames in the last 0.6 s of a phase, with a 1e-9 tolerance for rounding in the
     * time difference; an empty input gives an empty list.
     */
    private static List<Frame> endpointFrames(List<Frame> phaseFrames) {
        List<Frame> result = new ArrayList<>();
        if (phaseFrames.isEmpty()) return result;
        double end = phaseFrames.get(phaseFrames.size() - 1).time;
        for (Frame f : phaseFrames) {
            if (end - f.time <= ENDPOINT_WINDOW_SEC + 1e-9) result.add(f);
        }
        return result;
    }

    /**
     * NaN angles are skipped; the result is NaN when none remain.
     */
    private static double endpointMedian(List<Frame> holdFrames) {
        List<Double> angles = new ArrayList<>();
        for (Frame f : endpointFrames(holdFrames)) {
            if (finite(f.angleDeg)) angles.add(f.angleDeg);
        }
        return percentile(angles, 0.5);
    }

    /**
     * First keeps the first and last frames, the frames on either side of a phase change, and
     * frames at least minSpacing after the previous kept one; if more than MAX_TRACE_POINTS
     * remain, it picks evenly spaced indices.
     */
    private static List<TracePoint> trace(List<Frame> frames) {
        List<TracePoint> result = new ArrayList<>();
        if (frames.isEmpty()) return result;
        double lastTime = -Double.MAX_VALUE;
        // Example: a 120 s trial gives max(0.1, 120 / 592) ≈ 0.203 s, leaving 8 points of room for
        // boundary frames.
        double minSpacing = Math.max(0.1, frames.get(frames.size() - 1).time
                / (MAX_TRACE_POINTS - 8));
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            boolean phaseBoundary = i == 0 || i == frames.size() - 1
                    || frames.get(i - 1).phase != f.phase
                    || frames.get(i + 1).phase != f.phase;
            if (phaseBoundary || f.time - lastTime >= minSpacing - 1e-8) {
                result.add(new TracePoint(f));
                lastTime = f.time;
            }
        }
        // The even pick includes the first and last points but chooses by index only, without
        // regard to phase boundaries.
        if (result.size() <= MAX_TRACE_POINTS) return result;
        List<TracePoint> bounded = new ArrayList<>();
        for (int i = 0; i < MAX_TRACE_POINTS; i++) {
            bounded.add(result.get((int) Math.round(
                    (double) i * (result.size() - 1) / (MAX_TRACE_POINTS - 1))));
        }
        return bounded;
    }

    private List<Sample> phaseSamples(Phase phase) {
        List<Sample> selected = new ArrayList<>();
        for (Sample s : samples) if (s.phase == phase) selected.add(s);
        return selected;
    }

    private static List<Frame> framesOf(List<Frame> frames, Phase phase) {
        List<Frame> selected = new ArrayList<>();
        for (Frame f : frames) if (f.phase == phase) selected.add(f);
        return selected;
    }

    /**
     * Returns the interpolated time at which the angle first rises through the target. Example: 8°
     * at 0.4 s and 12° at 0.5 s give 0.45 s for 10°. NaN for a non-positive target or when the
     * first frame already exceeds it.
     */
    private static double firstOutwardCrossing(List<Frame> frames, double angle) {
        if (frames.isEmpty() || !finite(angle) || angle <= 0.0) return Double.NaN;
        if (frames.get(0).angleDeg > angle) return Double.NaN;
        for (int i = 1; i < frames.size(); i++) {
            Frame a = frames.get(i - 1);
            Frame b = frames.get(i);
            double dt = b.time - a.time;
            // Intervals over the gap limit are skipped rather than interpolated across.
            if (dt <= 0 || dt > MAX_GAP_SEC) continue;
            if (a.angleDeg <= angle && b.angleDeg >= angle && b.angleDeg > a.angleDeg) {
                return a.time + dt * ((angle - a.angleDeg) / (b.angleDeg - a.angleDeg));
            }
        }
        return Double.NaN;
    }

    /**
     * Both the sample count and the time span must meet their minimums.
     */
    private static boolean enough(List<Sample> segment) {
        return segment.size() >= MIN_PHASE_SAMPLES
                && duration(segment) >= MIN_PHASE_DURATION_SEC;
    }

    /**
     * Span from first to last sample; NaN for fewer than two.
     */
    private static double duration(List<Sample> segment) {
        return segment.size() < 2 ? Double.NaN
                : seconds(segment.get(segment.size() - 1).nanos - segment.get(0).nanos);
    }

    /**
     * Null for an empty segment or axes that cancel out.
     */
    private static Vec meanAxis(List<Sample> segment) {
        if (segment.isEmpty()) return null;
        Vec sum = new Vec(0, 0, 0);
        for (Sample s : segment) sum = sum.plus(s.axis);
        return sum.normalized();
    }

    /**
     * Population form, dividing by n; NaN below two frames.
     */
    private static double angleStdDev(List<Frame> frames) {
        if (frames.size() < 2) return Double.NaN;
        double mean = 0.0;
        for (Frame f : frames) mean += f.angleDeg;
        mean /= frames.size();
        double variance = 0.0;
        for (Frame f : frames) {
            double delta = f.angleDeg - mean;
            variance += delta * delta;
        }
        return Math.sqrt(variance / frames.size());
    }

    private static double orientationRms(List<Frame> frames) {
        if (frames.size() < 2) return Double.NaN;
        Vec sum = new Vec(0, 0, 0);
        for (Frame f : frames) sum = sum.plus(f.axis);
        Vec mean = sum.normalized();
        if (mean == null) return Double.NaN;
        double variance = 0.0;
        for (Frame f : frames) {
            double deviation = angleDeg(mean, f.axis);
            variance += deviation * deviation;
        }
        return Math.sqrt(variance / frames.size());
    }

    private static void reject(Set<String> flags, Set<String> rejections, String reason) {
        flags.add(reason);
        rejections.add(reason);
    }

    /**
     * Linear interpolation between sorted ranks: for [1, 2, 3, 4, 5] at 0.95 the position is 3.8,
     * giving 4 + 0.8 × 1 = 4.8. An even-sized median averages the middle two.
     */
    private static double percentile(List<Double> values, double fraction) {
        if (values.isEmpty()) return Double.NaN;
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        double position = fraction * (sorted.size() - 1);
        int lower = (int) Math.floor(position);
        int upper = (int) Math.ceil(position);
        return sorted.get(lower) + (position - lower)
                * (sorted.get(upper) - sorted.get(lower));
    }

    /**
     * atan2 of cross length and dot stays accurate near 0° and 180°, where acos loses precision;
     * the result lies in [0°, 180°].
     */
    private static double angleDeg(Vec a, Vec b) {
        return Math.toDegrees(Math.atan2(a.cross(b).length(), clamp(a.dot(b), -1.0, 1.0)));
    }

    private static double seconds(long nanos) { return nanos / 1_000_000_000.0; }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
