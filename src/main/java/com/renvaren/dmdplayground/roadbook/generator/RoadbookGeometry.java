package com.renvaren.dmdplayground.roadbook.generator;

import android.location.Location;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for roadbook generation.
 */
public final class RoadbookGeometry {

    private RoadbookGeometry() { }

    /**
     * Location.distanceBetween yields a float, so results carry float precision (about 7
     * significant digits) even though they are returned as double.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return r[0];
    }

    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        // Standard forward-azimuth formula, returns degrees in [0, 360).
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dl   = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dl);
        double deg = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives (-180, 180]; shifting by 360 before the modulo maps negatives into range,
        // e.g. -90 becomes 270.
        return (deg + 360.0) % 360.0;
    }

    /**
     * Shortest angular difference b - a in (-180, 180], so a 350° → 10°
     * sequence reads as +20 rather than -340.
     */
    public static double turnDelta(double bearingFrom, double bearingTo) {
        // Inputs are expected in [0, 360). The sum then lies in (180, 900), so % never sees a
        // negative operand. Example: 10 → 350 gives (340 + 540) % 360 - 180 = -20.
        double d = ((bearingTo - bearingFrom + 540.0) % 360.0) - 180.0;
        // An exact reversal, e.g. 0 → 180, computes to -180. It is reported as +180 to keep the
        // range half-open.
        return (d == -180.0) ? 180.0 : d;
    }

    /**
     * Left-hand vs right-hand traffic. Hardcoded simple test against a small
     * table of boxes — coarse. Unknown → false (right-hand traffic).
     */
    public static boolean isLeftHandTraffic(double lat, double lon) {
        // Non-finite coordinates count as right-hand traffic, the same as any point outside every
        // box.
        if (Double.isNaN(lat) || Double.isNaN(lon)
                || Double.isInfinite(lat) || Double.isInfinite(lon)) {
            return false;
        }
        // Any matching box is enough, so overlapping rows are harmless.
        for (double[] box : LHT_BOXES) {
            // box: {minLat, maxLat, minLon, maxLon}
            if (lat >= box[0] && lat <= box[1] && lon >= box[2] && lon <= box[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each row must have min ≤ max for both latitude and longitude. A single range test per axis
     * means no box may cross the 180° meridian.
     */
    private static final double[][] LHT_BOXES = {
            {49.5, 61.0, -11.0,  1.8},   // UK + Ireland
            {35.7, 36.1,  14.1, 14.6},   // Malta
            {34.5, 35.8,  32.2, 34.7},   // Cyprus
            { 6.0, 37.1,  60.8, 92.0},   // India
            {-1.0, 10.0,  72.0, 82.0},   // Sri Lanka + Maldives approx
            { 5.5, 20.5,  97.3,105.7},   // Thailand
            { 0.8,  7.5,  99.5,119.3},   // Malaysia + Singapore + Brunei + Indonesia partial
            {-11.1, 6.1,  95.0,141.1},   // Indonesia (broad)
            { 24.0, 45.6, 122.9,146.0},  // Japan
            {-43.7, -9.5, 112.9,154.0},  // Australia
            {-47.3, -34.0, 166.3,178.6}, // New Zealand
            {-11.7, -0.8, 140.8,156.0},  // Papua New Guinea (broad)
            {-35.0, -8.0,  11.6, 41.0},  // Southern Africa
            {-11.8,  4.7,  29.3, 41.9},  // East Africa (Kenya, Tanzania, etc.)
            { 1.0,  8.6, -61.5,-54.0},   // Guyana + Suriname
            { 17.7,18.6, -78.5,-76.1},   // Jamaica
            { 10.0, 11.4, -61.9,-60.4},  // Trinidad and Tobago
            { 20.9, 27.3, -79.3,-72.7},  // Bahamas
    };

    /** Cumulative-distance array indexed by polyline point; cumulative[0] == 0. */
    public static double[] cumulativeDistances(List<GpxPoint> points) {
        // Entries are metres along the polyline and never decrease. walkBack and walkForward rely
        // on that. Repeated consecutive points give equal entries.
        int n = points.size();
        double[] cum = new double[n];
        if (n == 0) return cum;
        cum[0] = 0;
        for (int i = 1; i < n; i++) {
            GpxPoint a = points.get(i - 1);
            GpxPoint b = points.get(i);
            cum[i] = cum[i - 1] + distanceMeters(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }
        return cum;
    }

    /** Linear-scan nearest-vertex search. Returns -1 if the polyline is empty. */
    public static int nearestIndex(List<GpxPoint> points, double lat, double lon) {
        // The strict < keeps the earliest index on ties, so where a polyline passes the same spot
        // twice, the first pass wins.
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            GpxPoint p = points.get(i);
            double d = distanceMeters(p.getLat(), p.getLon(), lat, lon);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    /** Returns the polyline points (inclusive of {@code idx}) within {@code halfMeters}
     *  after {@code idx} when {@code forward}, otherwise before it, using the
     *  cumulative-distance array. Empty list if idx is out of range. */
    public static java.util.List<GpxPoint> sliceAround(List<GpxPoint> points,
                                                       double[] cum,
                                                       int idx,
                                                       double halfMeters,
                                                       boolean forward) {
        // The array from cumulativeDistances must match this list in length. The walk stops at the
        // first point at or beyond halfMeters, or at the polyline's end. Example: cum = [0, 40,
        // 90, 150], idx 1, halfMeters 60, forward: target 100, so points 1..3 are returned,
        // reaching 110 m.
        List<GpxPoint> out = new ArrayList<>();
        if (idx < 0 || idx >= points.size()) return out;
        if (forward) {
            int end = walkForward(cum, idx, halfMeters);
            for (int i = idx; i <= end; i++) out.add(points.get(i));
        } else {
            int start = walkBack(cum, idx, halfMeters);
            for (int i = start; i <= idx; i++) out.add(points.get(i));
        }
        return out;
    }

    /**
     * Returns the nearest index at least meters behind idx, clamped to 0. Example: cum = [0, 40,
     * 90, 150], idx 3, meters 70: target 80, so it returns 1, 110 m back. A non-positive meters
     * value returns idx itself.
     */
    private static int walkBack(double[] cum, int idx, double meters) {
        double target = cum[idx] - meters;
        int i = idx;
        while (i > 0 && cum[i] > target) i--;
        return i;
    }

    /**
     * Mirror of walkBack. It returns the nearest index at least meters ahead, clamped to the last
     * point, and returns idx when meters is not positive.
     */
    private static int walkForward(double[] cum, int idx, double meters) {
        double target = cum[idx] + meters;
        int n = cum.length;
        int i = idx;
        while (i < n - 1 && cum[i] < target) i++;
        return i;
    }

    /* ------------------------------------------------------------------- */
    /* Detected geometry shapes                                             */
    /* ------------------------------------------------------------------- */

    /** A geometry "turn" — a vertex where the bearing changes by a large
     *  enough signed angle. Positive = right turn, negative = left. */
    public static final class TurnPoint {
        public final int    index;
        public final double signedTurnDeg;
        /**
         * Bearing from the window-behind point to the vertex. bearingOut is from the vertex to the
         * window-ahead point.
         */
        public final double bearingIn;
        public final double bearingOut;

        TurnPoint(int index, double signedTurnDeg, double bearingIn, double bearingOut) {
            this.index = index;
            this.signedTurnDeg = signedTurnDeg;
            this.bearingIn = bearingIn;
            this.bearingOut = bearingOut;
        }

        public double absTurnDeg() { return Math.abs(signedTurnDeg); }
    }

    /** A roundabout (or alike) — sustained loop geometry. Entry/exit
     *  indices bracket the loop; sweep is the summed signed bearing change. */
    public static final class Roundabout {
        public final int   entryIndex;
        /**
         * Inclusive: the last vertex still inside the loop.
         */
        public final int   exitIndex;
        public final double sweepDeg;

        Roundabout(int entryIndex, int exitIndex, double sweepDeg) {
            this.entryIndex = entryIndex;
            this.exitIndex  = exitIndex;
            this.sweepDeg   = sweepDeg;
        }
    }

    /**
     * Find large bearing-change vertices along the polyline. A vertex is a
     * "turn" when the bearing from the point {@code windowMeters} behind it
     * to the vertex differs from the bearing from the vertex to the point
     * {@code windowMeters} ahead by at least {@code minTurnDeg}. Only local
     * maxima are kept, at least {@code minGapMeters} apart.
     */
    public static java.util.List<TurnPoint> detectTurns(java.util.List<GpxPoint> points,
                                                        double[] cum,
                                                        double windowMeters,
                                                        double minTurnDeg,
                                                        double minGapMeters) {
        List<TurnPoint> out = new ArrayList<>();
        int n = points.size();
        // A turn needs a vertex with a point on each side.
        if (n < 3) return out;

        double[] dirDelta = new double[n];
        double[] brG      = new double[n];
        double[] brD      = new double[n];

        // The first and last points keep dirDelta 0. They are never turns, but they act as
        // neighbours in the local-maximum test.
        for (int i = 1; i < n - 1; i++) {
            int backIdx    = walkBack(cum, i, windowMeters);
            int forwardIdx = walkForward(cum, i, windowMeters);
            // For an inner vertex this only happens when windowMeters is not positive. The vertex
            // is then treated as straight.
            if (backIdx == i || forwardIdx == i) {
                dirDelta[i] = 0;
                continue;
            }
            GpxPoint b = points.get(backIdx);
            GpxPoint c = points.get(i);
            GpxPoint d = points.get(forwardIdx);
            double br1 = bearingDegrees(b.getLat(), b.getLon(), c.getLat(), c.getLon());
            double br2 = bearingDegrees(c.getLat(), c.getLon(), d.getLat(), d.getLon());
            // Example: 80° in and 170° out give +90, a right turn.
            dirDelta[i] = turnDelta(br1, br2);
            brG[i] = br1;
            brD[i] = br2;
        }

        // Starting far below any distance lets the first qualifying vertex always pass the gap
        // test.
        double lastKeptDist = -Double.MAX_VALUE;
        for (int i = 1; i < n - 1; i++) {
            double mag = Math.abs(dirDelta[i]);
            if (mag < minTurnDeg) continue;
            // Using > rather than >= lets equal neighbours both qualify. The gap test then keeps
            // only the first of such a plateau.
            if (Math.abs(dirDelta[i - 1]) > mag) continue;
            if (Math.abs(dirDelta[i + 1]) > mag) continue;
            // The gap is measured greedily from the last kept turn. A stronger turn that falls
            // within minGapMeters after it is dropped.
            if (cum[i] - lastKeptDist < minGapMeters) continue;
            out.add(new TurnPoint(i, dirDelta[i], brG[i], brD[i]));
            lastKeptDist = cum[i];
        }
        return out;
    }

    /**
     * Find roundabout-like loops. From each start vertex the signed bearing
     * changes are summed over at most {@code maxLoopMeters} of polyline; a
     * loop is found once the sweep reaches {@code sweepMin} after at least
     * 25 m while the current point is within {@code chordClose} of the start.
     * The exit is then extended while the polyline stays within those limits.
     */
    public static java.util.List<Roundabout> detectRoundabouts(java.util.List<GpxPoint> points,
                                                               double[] cum) {
        int n = points.size();
        List<Roundabout> out = new ArrayList<>();
        if (n < 6) return out;

        // brs[k] is the bearing of segment k → k+1, giving n-1 segments.
        double[] brs = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            GpxPoint a = points.get(i);
            GpxPoint b = points.get(i + 1);
            brs[i] = bearingDegrees(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }

        final double sweepMin     = 250.0;   // total sweep to call a roundabout
        final double maxLoopMeters = 220.0;  // window size we'll group over
        final double chordClose    = 65.0;    // entry/exit chord distance (m)

        int i = 0;
        while (i < n - 3) {
            double sweep = 0;
            int j = i;
            boolean bendOk = false;
            // Stopping at n-2 keeps brs[j + 1] within bounds.
            while (j < n - 2) {
                if (cum[j + 1] - cum[i] > maxLoopMeters) break;     // too far from start
                // This is the bend at vertex j+1. The sweep is signed, so alternating left and
                // right bends cancel instead of accumulating.
                double bend = turnDelta(brs[j], brs[j + 1]);
                sweep += bend;
                // Early close check: if entry/exit are within chordClose meters
                // and the sweep has reached a credible loop length, we've closed.
                double span = cum[j + 1] - cum[i];
                double chord = distanceMeters(points.get(i).getLat(), points.get(i).getLon(),
                                               points.get(j + 1).getLat(), points.get(j + 1).getLon());
                if (Math.abs(sweep) >= sweepMin && span >= 25 && chord <= chordClose) {
                    // j now names the closing vertex j+1.
                    j++;
                    bendOk = true;
                    break;
                }
                j++;
            }
            if (bendOk) {
                // Extend exit while the chord distance stays small and the
                // loop window is not exceeded.
                while (j < n - 2 && cum[j + 1] - cum[i] <= maxLoopMeters
                        && distanceMeters(points.get(i).getLat(), points.get(i).getLon(),
                                          points.get(j + 1).getLat(), points.get(j + 1).getLon()) <= chordClose) {
                    // Each step adds the bend at the next vertex, which is kept only while it
                    // stays within chordClose of the entry and inside the window.
                    sweep += turnDelta(brs[j], brs[j + 1]);
                    j++;
                }
                // sweepDeg is positive for clockwise loops and negative for anticlockwise ones.
                out.add(new Roundabout(i, j, sweep));
                // Scanning resumes after the exit so detected loops never overlap. A failed start
                // advances by only one vertex.
                i = j + 1;
            } else {
                i++;
            }
        }
        return out;
    }
}
