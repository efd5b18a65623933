/*
 * Runs a state machine over a stream of rotation-vector quaternions and gyro rates. It moves from
 * BASELINE to READY to MOVING, and ends in SETTLED or TIMED_OUT. Each accept call turns the
 * quaternion into a unit axis, appends it to a sliding sample window and branches on the state.
 * Window statistics decide stillness and the start of movement, while a filtered axis velocity and
 * a trailing reference speed decide the endpoint. armMovement only succeeds in READY, and
 * resetForReturn only after SETTLED. Both clear the same window, evidence timers and filter state
 * that accept builds up, and accept returns an Update snapshot of those fields.
 */
package com.dallevex.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects when a mounted phone has moved away from a still orientation and settled again.
 * <p>
 * A baseline period establishes the anchor orientation. After arming, movement starts
 * once the smoothed axis leaves the anchor by the minimum movement, and the endpoint is
 * reported when the filtered speed stays well below the recent reference speed.
 */
public final class EndpointDetector {
	/**
	 * SETTLED and TIMED_OUT make accept return NONE snapshots without processing the sample. Only
	 * SETTLED can be left, through resetForReturn.
	 */
	public enum State {BASELINE, READY, MOVING, SETTLED, TIMED_OUT}

	public enum Event {
		NONE, READY, MOVEMENT_STARTED, SETTLED, SAMPLE_GAP, INVALID_SAMPLE,
		BASELINE_TIMEOUT, NO_MOVEMENT_TIMEOUT, MOVEMENT_TIMEOUT
	}

	/**
	 * Snapshot copied field by field at construction, so later samples do not change it; unset
	 * timestamps read -1 and unmeasured values read NaN.
	 */
	public static final class Update {
		public final State state;
		public final Event event;
		public final long timestampNanos;
		public final long stableSinceNanos;
		public final long movementStartedNanos;
		public final double displacementDeg;
		public final double minimumMovementDeg;
		public final double observedSpreadDeg;
		public final double observedTrendDegPerSec;
		public final double referenceSpeedDegPerSec;
		public final double observedSpeedDegPerSec;
		/**
		 * Once the velocity filter runs, updateVelocity overwrites observedTrend with
		 * observedSpeed, so in MOVING both reported rates carry the same value.
		 */
		private Update(EndpointDetector d, Event event, long now) {
			state = d.state; this.event = event; timestampNanos = now;
			stableSinceNanos = d.stableSince; movementStartedNanos = d.movementStarted;
			displacementDeg = d.displacement; minimumMovementDeg = d.minimumMovement;
			observedSpreadDeg = d.observedSpread; observedTrendDegPerSec = d.observedTrend;
			referenceSpeedDegPerSec = d.referenceSpeed; observedSpeedDegPerSec = d.observedSpeed;
		}
	}

	private static final class Sample {
		final long nanos; final Vec axis; final double gyro;
		Sample(long n, Vec a, double g) { nanos = n; axis = a; gyro = g; }
	}
	/**
	 * Median speed of a full speed window, recorded during sustained, nearly straight motion and
	 * kept for about REFERENCE_WINDOW_NS.
	 */
	private static final class ReferencePoint { final long nanos; final double speed; ReferencePoint(long n, double s) { nanos = n; speed = s; } }

	/**
	 * All durations are in nanoseconds; for example MAX_GAP_NS of 150 ms is the largest spacing
	 * between samples before the window and evidence are reset.
	 */
	private static final long BASELINE_NS = 550_000_000L, SMOOTH_NS = 200_000_000L,
		SPEED_WINDOW_NS = 300_000_000L, REFERENCE_WINDOW_NS = 2_000_000_000L,
		REFERENCE_SUSTAIN_NS = 150_000_000L, CONFIRM_NS = 80_000_000L,
		START_PERSIST_NS = 100_000_000L, ENDPOINT_NS = 1_000_000_000L,
		MAX_GAP_NS = 150_000_000L;
	/** Estimator settings in seconds. */
	public static final double BASELINE_SECONDS = BASELINE_NS / 1_000_000_000.0;
	public static final double ENDPOINT_WINDOW_SECONDS = ENDPOINT_NS / 1_000_000_000.0;
	public static final double SPEED_WINDOW_SECONDS = SPEED_WINDOW_NS / 1_000_000_000.0;
	public static final double REFERENCE_WINDOW_SECONDS = REFERENCE_WINDOW_NS / 1_000_000_000.0;
	public static final double CONFIRM_SECONDS = CONFIRM_NS / 1_000_000_000.0;
	/**
	 * Time constants of the exponential filters, used as blend = 1 - exp(-dt / tau); a 10 ms step
	 * with 0.10 s gives a blend of about 0.095.
	 */
	public static final double AXIS_FILTER_SECONDS = 0.10;
	public static final double VELOCITY_FILTER_SECONDS = 0.12;
	/**
	 * The endpoint needs observed speed at most this fraction of the reference, so a 40 deg/s
	 * reference requires 10 deg/s or less.
	 */
	public static final double DROP_RATIO = 0.25;
	/**
	 * Raw accepted samples; accept trims it so at most one sample older than 1.3 s remains, which
	 * keeps the window spanning that long.
	 */
	private final List<Sample> window = new ArrayList<>();
	private static final class SpeedPoint { final long nanos; final Vec axis; final double speed;
		SpeedPoint(long n, Vec a, double s) { nanos = n; axis = a; speed = s; } }
	private static final class VelocityPoint { final long nanos; final Vec velocity;
		VelocityPoint(long n, Vec v) { nanos = n; velocity = v; } }
	/**
	 * Both trailing buffers keep one point at or before the SPEED_WINDOW_NS edge, so their span
	 * can reach the full window.
	 */
	private final List<SpeedPoint> speeds = new ArrayList<>();
	private final List<VelocityPoint> velocities = new ArrayList<>();
	/**
	 * A null filteredAxis means the velocity filter must be reseeded on its next sample.
	 */
	private Vec filteredAxis, filteredVelocity = new Vec(0, 0, 0);
	private long filterTimestamp = -1, filterStarted = -1, referenceCandidateSince = -1, lastReferenceStored = -1;
	private double referenceSpeed = Double.NaN, observedSpeed = Double.NaN, candidateReference = Double.NaN;
	private final List<ReferencePoint> references = new ArrayList<>();
	private Vec anchor; private State state = State.BASELINE; private boolean armed;
	private long firstTimestamp = -1, lastTimestamp = -1, armedAt = -1, aboveThresholdSince = -1,
		movementStarted = -1, stableSince = -1, quietSince = -1, lastQuiet = -1;
	/**
	 * minimumMovement starts at 0.65 degrees and is replaced when the baseline is confirmed.
	 */
	private double displacement, minimumMovement = 0.65, observedSpread = Double.NaN, observedTrend = Double.NaN;

	public State getState() { return state; }
	public boolean isArmed() { return armed; }
	public static double baselineSeconds() { return BASELINE_SECONDS; }
	public static double settleSeconds() { return ENDPOINT_WINDOW_SECONDS; }

	/** Arms movement detection once the detector is ready and still near the anchor. */
	public boolean armMovement(long nanos) {
		// Arming fails if the time runs backwards or the device has already drifted past the
		// threshold. Seeding filteredAxis with the anchor makes the first velocity step measure
		// motion away from the anchor.
		if (state != State.READY || nanos < lastTimestamp || displacement >= minimumMovement) return false;
		armed = true; armedAt = nanos; resetEvidence(); movementStarted = -1; window.clear();
		resetVelocity(true); filteredAxis = anchor; filterTimestamp = nanos; return true;
	}

	/** Makes the given pose the new anchor after the detector has settled. */
	public boolean resetForReturn(long nanos, double[] q) {
		// The axis is computed before the checks, so a bad quaternion fails the same way as a
		// wrong state.
		Vec axis = axis(q);
		if (state != State.SETTLED || axis == null || nanos < lastTimestamp) return false;
		// armed stays false so armMovement must be called again, and zeroing displacement lets
		// that call pass its displacement check. Setting lastTimestamp rejects samples at or
		// before this moment.
		anchor = axis; state = State.READY; armed = false; window.clear(); lastTimestamp = nanos; displacement = 0;
		armedAt = -1; movementStarted = -1; resetEvidence(); resetVelocity(true); return true;
	}

	/** Rejects non-finite, non-increasing or degenerate rotation-vector samples and negative gyro rates. */
	public Update accept(long nanos, double[] q, double gyro) {
		if (state == State.SETTLED || state == State.TIMED_OUT) return update(Event.NONE, nanos);
		Vec axis = axis(q);
		// A rejected sample leaves lastTimestamp unchanged and keeps the reference history,
		// because resetVelocity gets false.
		if (nanos < 0 || nanos <= lastTimestamp || axis == null || !finite(gyro) || gyro < 0) {
			window.clear(); resetEvidence(); resetVelocity(false); return update(Event.INVALID_SAMPLE, nanos);
		}
		if (firstTimestamp < 0) firstTimestamp = nanos;
		// The gap is measured before lastTimestamp is overwritten; samples at 0 and 200 ms exceed
		// 150 ms, so the window restarts from the new sample.
		boolean gap = lastTimestamp >= 0 && nanos - lastTimestamp > MAX_GAP_NS;
		lastTimestamp = nanos; if (gap) { window.clear(); resetEvidence(); resetVelocity(false); }
		window.add(new Sample(nanos, axis, gyro));
		while (window.size() > 1 && window.get(1).nanos < nanos - 1_300_000_000L) window.remove(0);
		if (anchor != null) displacement = angle(anchor, axis);

		if (state == State.BASELINE) {
			List<Sample> live = since(nanos - BASELINE_NS);
			// If the last 550 ms hold fewer than 8 samples, the last 8 samples are used instead,
			// but enough() still demands the full span and rate.
			if (live.size() < 8 && window.size() >= 8) live = new ArrayList<>(window.subList(window.size() - 8, window.size()));
			if (live.size() < 8 || !enough(live, BASELINE_NS)) {
				if (nanos - firstTimestamp >= 15_000_000_000L) return timeout(Event.BASELINE_TIMEOUT, nanos);
				return update(gap ? Event.SAMPLE_GAP : Event.NONE, nanos);
			}
			Stats s = stats(live); observe(s);
			// Still means the 95th-percentile angle to the mean is at most 1.6 degrees, the
			// 90th-percentile gyro is at most 1.8, and the trend is either at most 0.10 deg/s or
			// incoherent.
			boolean still = s.spread95 <= 1.6 && s.gyro90 <= 1.8 && (s.trend <= 0.10 || s.coherence < 0.65);
			if (confirm(still, still, nanos)) {
				// The threshold is twice the spread plus 0.15, at least 0.65: a spread of 0.5
				// gives 1.15, and a spread of 0.2 gives 0.55, raised to 0.65.
				anchor = s.mean; minimumMovement = Math.max(0.65, Math.min(3.5, s.spread95 * 2.0 + 0.15));
				// Clearing the window makes READY's 200 ms smoothing use only samples taken after
				// calibration.
				stableSince = live.get(0).nanos; state = State.READY; window.clear();
				return update(Event.READY, nanos);
			}
			// The calibration budget is measured from the first accepted sample.
			if (nanos - firstTimestamp >= 15_000_000_000L) return timeout(Event.BASELINE_TIMEOUT, nanos);
			return update(gap ? Event.SAMPLE_GAP : Event.NONE, nanos);
		}

		// Unarmed READY samples still update displacement, which armMovement checks, but build no
		// velocity history.
		if (!armed || nanos < armedAt) return update(gap ? Event.SAMPLE_GAP : Event.NONE, nanos);
		// The filter runs in READY as well, so reference speeds accumulate from the very start of
		// movement.
		updateVelocity(nanos, axis);
		if (state == State.READY) {
			List<Sample> current = since(nanos - SMOOTH_NS);
			if (enough(current, SMOOTH_NS)) {
				Stats s = stats(current);
				double d = s.mean == null ? 0 : angle(anchor, s.mean);
				if (d >= minimumMovement) {
					if (aboveThresholdSince < 0) aboveThresholdSince = nanos;
					// movementStarted is backdated to the first crossing: crossing at 1.00 s and
					// confirmed at 1.10 s gives 1.00 s. resetQuiet also clears the stableSince
					// left from calibration.
					if (nanos - aboveThresholdSince >= START_PERSIST_NS) { state = State.MOVING; movementStarted = aboveThresholdSince; resetQuiet(); return update(Event.MOVEMENT_STARTED, nanos); }
				} else aboveThresholdSince = -1;
			}
			// The 30 s limit counts from arming, not from the first sample.
			if (nanos - armedAt >= 30_000_000_000L) return timeout(Event.NO_MOVEMENT_TIMEOUT, nanos);
			return update(gap ? Event.SAMPLE_GAP : Event.NONE, nanos);
		}

		boolean enoughSpeed = filterStarted >= 0 && nanos - filterStarted >= SPEED_WINDOW_NS;
		boolean displaced = filteredAxis != null && angle(anchor, filteredAxis) >= minimumMovement;
		// Settling needs 300 ms of filter history, a filtered axis still past the threshold from
		// the anchor, and a usable reference above 0.01 deg/s.
		boolean settledMotion = enoughSpeed && displaced && finite(referenceSpeed) && referenceSpeed > 0.01
			&& observedSpeed <= referenceSpeed * DROP_RATIO;
		if (settledMotion) {
			// The reference is frozen at the first settling sample, and updateVelocity then pins
			// referenceSpeed to it so the threshold cannot drift during the hold.
			if (stableSince < 0) { stableSince = nanos; candidateReference = referenceSpeed; }
			// The 1 s hold must be continuous; any sample failing settledMotion clears stableSince
			// and restarts it.
			if (nanos - stableSince >= ENDPOINT_NS) {
				state = State.SETTLED; armed = false; return update(Event.SETTLED, nanos);
			}
		} else { stableSince = -1; candidateReference = Double.NaN; }
		// The 90 s movement limit counts from the backdated movementStarted.
		if (nanos - movementStarted >= 90_000_000_000L) return timeout(Event.MOVEMENT_TIMEOUT, nanos);
		return update(gap ? Event.SAMPLE_GAP : Event.NONE, nanos);
	}

	private void updateVelocity(long nanos, Vec axis) {
		if (filterTimestamp < 0 || filteredAxis == null) {
			// The first call, or the first after a reset, only seeds the filter and reports zero
			// speed.
			filteredAxis = axis; filteredVelocity = new Vec(0, 0, 0); filterTimestamp = nanos;
			filterStarted = nanos; observedSpeed = 0; return;
		}
		double dt = (nanos - filterTimestamp) / 1_000_000_000.0; if (dt <= 0) return;
		// After arming, the filter is seeded without a start time, so the start is taken from the
		// seed timestamp here.
		if (filterStarted < 0) filterStarted = filterTimestamp;
		double axisBlend = 1.0 - Math.exp(-dt / AXIS_FILTER_SECONDS);
		// The blended axis is renormalized; if it cancels to zero length the filter resets without
		// touching references.
		Vec smoothedAxis = filteredAxis.times(1.0 - axisBlend).plus(axis.times(axisBlend)).normalized();
		if (smoothedAxis == null) { resetVelocity(false); return; }
		// Velocity is the per-second finite difference of the smoothed unit axis, then low-passed
		// a second time.
		Vec smoothedVelocity = smoothedAxis.minus(filteredAxis).times(1.0 / dt);
		double velocityBlend = 1.0 - Math.exp(-dt / VELOCITY_FILTER_SECONDS);
		filteredVelocity = filteredVelocity.times(1.0 - velocityBlend).plus(smoothedVelocity.times(velocityBlend));
		filteredAxis = smoothedAxis; filterTimestamp = nanos;
		velocities.add(new VelocityPoint(nanos, filteredVelocity));
		while (velocities.size() > 1 && velocities.get(1).nanos <= nanos - SPEED_WINDOW_NS) velocities.remove(0);
		double ix = 0, iy = 0, iz = 0, itime = 0;
		for (int i = 1; i < velocities.size(); i++) {
			VelocityPoint a = velocities.get(i - 1), b = velocities.get(i);
			double seconds = (b.nanos - a.nanos) / 1_000_000_000.0;
			ix += 0.5 * (a.velocity.x + b.velocity.x) * seconds;
			iy += 0.5 * (a.velocity.y + b.velocity.y) * seconds;
			iz += 0.5 * (a.velocity.z + b.velocity.z) * seconds; itime += seconds;
		}
		// Speed is the trapezoid-integrated net displacement over the buffer's span divided by
		// that span, so back-and-forth jitter cancels. A single point falls back to the
		// instantaneous norm.
		observedSpeed = itime > 0
			? Math.toDegrees(Math.sqrt(ix * ix + iy * iy + iz * iz) / itime)
			: Math.toDegrees(filteredVelocity.norm());
		observedTrend = observedSpeed;
		speeds.add(new SpeedPoint(nanos, filteredAxis, observedSpeed));
		while (speeds.size() > 1 && speeds.get(1).nanos <= nanos - SPEED_WINDOW_NS) speeds.remove(0);
		// While settling, no new references are stored and the frozen candidate stays in force.
		if (stableSince >= 0) { referenceSpeed = candidateReference; return; }
		// Once a full speed window is available, store a reference speed at most every
		// 100 ms after 150 ms of sustained, nearly straight motion.
		if (speeds.size() < 3 || nanos - speeds.get(0).nanos < SPEED_WINDOW_NS) return;
		List<Double> candidate = new ArrayList<>(); double path = 0;
		// path sums the angles between successive filtered axes, while chord is the direct angle
		// from the oldest to the current one.
		for (int i = 0; i < speeds.size(); i++) { candidate.add(speeds.get(i).speed); if (i > 0) path += angle(speeds.get(i - 1).axis, speeds.get(i).axis); }
		double chord = angle(speeds.get(0).axis, filteredAxis), median = percentile(candidate, 0.5);
		// A ratio of at least 0.85 means nearly straight motion: a 10 degree path with a 9 degree
		// chord gives 0.9.
		boolean viable = median > 0.01 && path > 1e-7 && chord / path >= 0.85;
		if (!viable) referenceCandidateSince = -1; else {
			if (referenceCandidateSince < 0) referenceCandidateSince = nanos;
			if (nanos - referenceCandidateSince >= REFERENCE_SUSTAIN_NS
				&& (lastReferenceStored < 0 || nanos - lastReferenceStored >= 100_000_000L)) {
				references.add(new ReferencePoint(nanos, median));
				lastReferenceStored = nanos;
			}
		}
		while (references.size() > 1 && references.get(0).nanos < nanos - REFERENCE_WINDOW_NS) references.remove(0);
		if (!references.isEmpty()) {
			List<Double> recent = new ArrayList<>(); for (ReferencePoint p : references) recent.add(p.speed);
			// The 75th percentile of stored medians: 20, 30, 40 and 50 give index 2.25, so 40 +
			// 0.25 × 10 = 42.5.
			referenceSpeed = percentile(recent, 0.75);
		}
	}

	/**
	 * Passing true also drops the stored references; gaps and invalid samples pass false so
	 * settling can still compare against earlier motion.
	 */
	private void resetVelocity(boolean references) {
		speeds.clear(); velocities.clear(); filteredAxis = null; filteredVelocity = new Vec(0, 0, 0);
		filterTimestamp = -1; filterStarted = -1; referenceCandidateSince = -1; observedSpeed = Double.NaN;
		candidateReference = Double.NaN; if (references) { this.references.clear(); referenceSpeed = Double.NaN; lastReferenceStored = -1; }
	}

	private boolean confirm(boolean quiet, boolean resetOnFalse, long nanos) {
		// A quiet run breaks only when more than 120 ms pass since its last quiet call. Quiet at 0
		// and 50 ms, not at 100, quiet at 150 ms gives 150 - 50 = 100, so the run from 0 continues
		// and confirms.
		if (!resetOnFalse || (lastQuiet >= 0 && nanos - lastQuiet > 120_000_000L)) resetQuiet();
		if (!quiet) return false;
		if (quietSince < 0) quietSince = nanos;
		lastQuiet = nanos;
		return nanos - quietSince >= CONFIRM_NS;
	}
	private void resetQuiet() { quietSince = -1; lastQuiet = -1; stableSince = -1; }
	private void resetEvidence() { resetQuiet(); aboveThresholdSince = -1; }
	private void observe(Stats s) { observedSpread = s.spread95; observedTrend = s.trend; }
	private Update timeout(Event event, long nanos) { state = State.TIMED_OUT; armed = false; resetEvidence(); return update(event, nanos); }
	private Update update(Event event, long nanos) { return new Update(this, event, nanos); }

	/**
	 * Starts at the last sample at or before the cutoff: samples at 0, 100, 200 and 300 ms with
	 * cutoff 150 yield 100, 200 and 300.
	 */
	private List<Sample> since(long cutoff) {
		List<Sample> out = new ArrayList<>(); int start = 0;
		while (start + 1 < window.size() && window.get(start + 1).nanos <= cutoff) start++;
		for (int i = start; i < window.size(); i++) out.add(window.get(i)); return out;
	}

	private static boolean enough(List<Sample> s, long minimum) {
		if (s.size() < 3) return false; long span = s.get(s.size() - 1).nanos - s.get(0).nanos;
		// The average rate (n - 1) / span must reach about 10 Hz; 6 samples over 550 ms give 5 /
		// 0.55 ≈ 9.1 and fail.
		if (span < minimum || (s.size() - 1) / (span / 1_000_000_000.0) < 9.999999) return false;
		for (int i = 1; i < s.size(); i++) if (s.get(i).nanos - s.get(i - 1).nanos > MAX_GAP_NS) return false;
		return true;
	}

	private static final class Stats { Vec mean; double spread95, gyro90, trend, coherence, residualRms; }
	/**
	 * Fits a straight line to the axis over time. The slope (covariance over time variance) gives
	 * the trend in deg/s, and coherence is the share of total spread that the line explains.
	 */
	private static Stats stats(List<Sample> s) {
		Stats out = new Stats(); Vec sum = new Vec(0, 0, 0); long t0 = s.get(0).nanos; double mt = 0;
		for (Sample x : s) { sum = sum.plus(x.axis); mt += (x.nanos - t0) / 1_000_000_000.0; }
		Vec avg = sum.times(1.0 / s.size()); out.mean = avg.normalized(); mt /= s.size();
		// A mean that cancels to zero length reports infinite trend and 180 degree spread, so the
		// window can never count as still.
		if (out.mean == null) { out.trend = Double.POSITIVE_INFINITY; out.spread95 = 180; return out; }
		Vec covariance = new Vec(0, 0, 0); double timeVariance = 0, spread = 0; List<Double> angles = new ArrayList<>(), gyros = new ArrayList<>();
		for (Sample x : s) { double dt = (x.nanos - t0) / 1_000_000_000.0 - mt; covariance = covariance.plus(x.axis.minus(avg).times(dt)); timeVariance += dt * dt; spread += x.axis.minus(avg).dot(x.axis.minus(avg)); angles.add(angle(out.mean, x.axis)); gyros.add(x.gyro); }
		Vec slope = timeVariance > 0 ? covariance.times(1.0 / timeVariance) : new Vec(0, 0, 0);
		out.trend = Math.toDegrees(slope.norm());
		double residual = 0;
		for (Sample x : s) {
			Vec center = x.axis.minus(avg);
			Vec actual = center.minus(slope.times((x.nanos - t0) / 1_000_000_000.0 - mt));
			residual += actual.dot(actual);
		}
		out.residualRms = Math.toDegrees(Math.sqrt(residual / s.size()));
		out.coherence = spread > 1.0e-18 ? Math.max(0, Math.min(1, 1 - residual / spread)) : 0;

		// Compare each sample with the interpolated axis 80-500 ms earlier and use the
		// lag whose rate has the lowest jitter as the trend, when that jitter is small
		// against the overall residual.
		long end = s.get(s.size() - 1).nanos;
		double bestTrend = out.trend, bestResidual = Double.POSITIVE_INFINITY;
		for (long segment = 80_000_000L; segment <= 500_000_000L; segment += 10_000_000L) {
			// Only lags at least 350 ms shorter than the window are tried; a 550 ms window allows
			// lags up to 200 ms.
			if (end - t0 - segment < 350_000_000L) continue;
			double rate = 1_000_000_000.0 / segment;
			double sx = 0, sy = 0, sz = 0, sse = 0; int samples = 0, left = 0;
			for (Sample x : s) {
				long target = x.nanos - segment; if (target < t0) continue;
				while (left + 1 < s.size() && s.get(left + 1).nanos < target) left++;
				if (left + 1 >= s.size()) break;
				Sample a = s.get(left), b = s.get(left + 1);
				// f places the lagged time between the two bracketing samples, and the lagged axis
				// is linearly interpolated at that point.
				double f = (double) (target - a.nanos) / (b.nanos - a.nanos);
				double rx = (x.axis.x - (a.axis.x + (b.axis.x - a.axis.x) * f)) * rate;
				double ry = (x.axis.y - (a.axis.y + (b.axis.y - a.axis.y) * f)) * rate;
				double rz = (x.axis.z - (a.axis.z + (b.axis.z - a.axis.z) * f)) * rate;
				sx += rx; sy += ry; sz += rz; sse += rx * rx + ry * ry + rz * rz; samples++;
			}
			if (samples < 8) continue;
			double variance = sse / samples - (sx * sx + sy * sy + sz * sz) / (samples * samples);
			double residualRate = Math.toDegrees(Math.sqrt(Math.max(0, variance))), displacement = segment * residualRate / 1_000_000_000.0;
			// A lag is accepted only if its jitter, scaled by the lag, is below 0.55 of the line
			// fit's RMS residual. The least jittery accepted lag supplies the norm of its mean
			// rate as the trend.
			if (displacement < out.residualRms * 0.55 && residualRate < bestResidual) {
				bestResidual = residualRate;
				bestTrend = Math.toDegrees(Math.sqrt((sx * sx + sy * sy + sz * sz) / (samples * samples)));
			}
		}
		if (finite(bestResidual)) out.trend = bestTrend;
		out.spread95 = percentile(angles, 0.95); out.gyro90 = percentile(gyros, 0.90); return out;
	}

	private static double percentile(List<Double> values, double q) {
		// Sorts the given list in place and interpolates linearly between neighbouring ranks; each
		// caller passes a non-empty list.
		Collections.sort(values); double target = q * (values.size() - 1); int i = (int) target, j = (int) Math.ceil(target);
		return values.get(i) + (target - i) * (values.get(j) - values.get(i));
	}

	/**
	 * Normalizes the quaternion, read as x, y, z, w, and returns the device y axis rotated by it,
	 * which is the second column of the rotation matrix. Short, non-finite or near-zero input
	 * yields null.
	 */
	private static Vec axis(double[] q) {
		if (q == null || q.length < 4) return null; double n2 = 0;
		for (int i = 0; i < 4; i++) { if (!finite(q[i])) return null; n2 += q[i] * q[i]; }
		if (!finite(n2) || n2 < 1e-12) return null; double n = Math.sqrt(n2);
		double x = q[0] / n, y = q[1] / n, z = q[2] / n, w = q[3] / n;
		return new Vec(2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w)).normalized();
	}

	/**
	 * atan2 of the cross and dot products keeps small angles between unit vectors accurate, where
	 * acos of the dot alone would lose precision.
	 */
	private static double angle(Vec a, Vec b) { return Math.toDegrees(Math.atan2(a.cross(b).norm(), Math.max(-1, Math.min(1, a.dot(b))))); }
	private static boolean finite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

	private static final class Vec {
		final double x, y, z; Vec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
		Vec minus(Vec r) { return new Vec(x - r.x, y - r.y, z - r.z); }
		Vec plus(Vec r) { return new Vec(x + r.x, y + r.y, z + r.z); }
		double dot(Vec r) { return x * r.x + y * r.y + z * r.z; }
		Vec times(double s) { return new Vec(x * s, y * s, z * s); }
		Vec cross(Vec r) { return new Vec(y * r.z - z * r.y, z * r.x - x * r.z, x * r.y - y * r.x); }
		double norm() { return Math.sqrt(dot(this)); }
		/**
		 * Zero-length or non-finite vectors yield null, which callers treat as an unusable axis.
		 */
		Vec normalized() { double n = norm(); return n <= 1e-12 || !finite(n) ? null : times(1 / n); }
	}
}
