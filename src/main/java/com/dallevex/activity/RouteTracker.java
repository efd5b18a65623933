/*
 * Turns a stream of location fixes into per-fix increments for route metrics: accepted and
 * rejected samples, contiguous observed time, time outside a home circle, home exits and
 * step-confirmed walking segments. point() validates each fix, compares it with the previous
 * accepted fix for continuity and zone changes, and separately with a walking anchor that advances
 * only when a segment is confirmed or the window becomes implausible. setHome resets the tracker
 * state these comparisons rely on. Each Reading holds only what that one fix adds, with zero or -1
 * where nothing was measured.
 */
package com.dallevex.activity;

/** Derives route/time metrics from timestamped fixes without inventing absent values. */
public final class RouteTracker {
    /**
     * wall and elapsed are millisecond clocks (wall-clock and monotonic); the tracker checks that
     * they advance together before trusting a span.
     */
    public static final class Fix {
        public final long wall;
        public final long elapsed;
        public final double lat;
        public final double lon;
        public final double accuracy;

        public Fix(long wall, long elapsed, double lat, double lon, double accuracy) {
            this.wall = wall;
            this.elapsed = elapsed;
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
        }
    }

    /**
     * Counts are 0 or 1 for a single fix; maxHome and maxHomeWalking stay -1 when no home distance
     * was measured.
     */
    public static final class Reading {
        public long at;
        public int samples;
        public int segments;
        public int exits;
        public int rejected;
        public double walkingMeters;
        public double walkingSeconds;
        public long walkFrom;
        public long walkTo;
        public double observedSeconds;
        public long from;
        public long to;
        public double outsideSeconds;
        public double maxHome = -1;
        public double maxHomeWalking = -1;
        public String homeId;
    }

    private String homeId;
    private double homeLat;
    private double homeLon;
    /**
     * Last accepted fix; rejected fixes never replace it.
     */
    private Fix previous;
    private Fix anchor;
    private long anchorSteps;
    private boolean previousOutside;
    /**
     * -1 unknown, 0 inside the home circle, 1 outside it.
     */
    private int zone = -1;

    public void setHome(String homeId, double lat, double lon) {
        this.homeId = homeId;
        homeLat = lat;
        homeLon = lon;
        previous = null;
        anchor = null;
        zone = -1;
    }

    /** Haversine distance in meters. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double radius = 6_371_000d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping a to 0–1 keeps rounding error from producing the square root of a negative
        // number.
        return radius * 2 * Math.atan2(Math.sqrt(Math.max(0, a)), Math.sqrt(Math.max(0, 1 - a)));
    }

    public Reading point(Fix fix, long elapsedNow, long steps, long wallNow) {
        Reading reading = new Reading();
        reading.at = fix.wall;
        reading.from = reading.to = reading.walkFrom = reading.walkTo = fix.wall;
        reading.homeId = homeId;
        // Accepts only finite coordinates in range, accuracy in (0, 35] m, a fix at most 30 s old
        // and no more than 1 s ahead of elapsedNow, and strictly newer than the previous fix.
        boolean usable = finite(fix.lat) && finite(fix.lon) && finite(fix.accuracy)
                && Math.abs(fix.lat) <= 90 && Math.abs(fix.lon) <= 180
                && fix.accuracy > 0 && fix.accuracy <= 35
                && elapsedNow - fix.elapsed <= 30_000L
                && fix.elapsed <= elapsedNow + 1_000L
                && (previous == null || fix.elapsed > previous.elapsed);
        if (!usable) {
            reading.rejected = 1;
            return reading;
        }
        reading.samples = 1;
        // Trusts the caller's wall clock only within 2 s before to 8 s after the fix's own wall
        // time.
        boolean wallNowTrusted = wallNow >= fix.wall - 2_000L && wallNow <= fix.wall + 8_000L && wallNow > 0;
        double elapsedDelta = previous == null ? 0 : (fix.elapsed - previous.elapsed) / 1000d;
        // A gap counts as contiguous when it is at most 180 s and both clocks agree within 2 s.
        boolean contiguous = previous != null && elapsedDelta > 0 && elapsedDelta <= 180
                && Math.abs((fix.wall - previous.wall) / 1000d - elapsedDelta) <= 2;
        int previousZone = contiguous ? zone : -1;
        boolean outside = false;
        if (homeId != null) {
            double meters = distance(homeLat, homeLon, fix.lat, fix.lon);
            reading.maxHome = meters;
            if (wallNowTrusted) reading.maxHomeWalking = meters;
            if (!contiguous) zone = -1;
            // Hysteresis: with accuracy 10 m, 85 m reads inside (95 ≤ 100) and 165 m outside (155
            // ≥ 150), while 120 m keeps the earlier zone, or -1 after a break.
            if (meters + fix.accuracy <= 100) zone = 0;
            else if (meters - fix.accuracy >= 150) {
                zone = 1;
                outside = true;
            }
            // An exit needs a confirmed inside-to-outside change across a contiguous gap.
            if (contiguous && previousZone == 0 && zone == 1) reading.exits = 1;
        }
        if (contiguous) {
            reading.from = previous.wall;
            reading.to = fix.wall;
            reading.observedSeconds = elapsedDelta;
            // Outside time is credited only when both ends of the gap were outside.
            if (homeId != null && outside && previousOutside) reading.outsideSeconds = elapsedDelta;
        }
        if (!wallNowTrusted) {
            anchor = null;
        } else if (anchor == null) {
            anchor = fix;
            anchorSteps = steps;
        } else {
            double seconds = (fix.elapsed - anchor.elapsed) / 1000d;
            double meters = distance(anchor.lat, anchor.lon, fix.lat, fix.lon);
            long stepDelta = steps - anchorSteps;
            // Restarts the window on a gap above 90 s, clock disagreement, a falling step count or
            // a speed over 3 m/s.
            if (seconds <= 0 || seconds > 90
                    || Math.abs((fix.wall - anchor.wall) / 1000d - seconds) > 2
                    || stepDelta < 0 || meters / seconds > 3) {
                anchor = fix;
                anchorSteps = steps;
            } else if (seconds >= 5 && stepDelta >= 4) {
                double cadence = stepDelta / seconds;
                double required = Math.max(5, (anchor.accuracy + fix.accuracy) * 0.7);
                // Example: 20 s, 30 steps, 25 m, accuracies 10 and 12 give cadence 1.5 and
                // required max(5, 15.4) = 15.4 m; the stride of 0.83 m per step is within 2 m, so
                // a 25 m, 20 s segment is recorded.
                if (cadence >= 0.3 && cadence <= 4 && meters >= required) {
                    if (meters / stepDelta <= 2) {
                        reading.walkingMeters = meters;
                        reading.walkingSeconds = seconds;
                        reading.walkFrom = anchor.wall;
                        reading.walkTo = fix.wall;
                        reading.segments = 1;
                    }
                    // Re-anchors once enough displacement is seen, even if the stride check
                    // rejected the segment.
                    anchor = fix;
                    anchorSteps = steps;
                }
            }
        }
        previous = fix;
        previousOutside = outside;
        return reading;
    }

    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
}
