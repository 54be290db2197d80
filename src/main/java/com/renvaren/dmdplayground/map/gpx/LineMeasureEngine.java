/*
 * Measures distance along one GPX track or route that has been flattened into parallel arrays of
 * latitude, longitude and cumulative metres. The constructor copies the points of every segment in
 * order, marks where each segment starts, and sums haversine distances, adding nothing across a
 * segment start so the gap between segments has zero length. Callers work in display metres, which
 * equal natural metres except on a reversed track, where display equals totalM minus natural.
 * snapToLine converts its result to display space, while pointAtDisplayAlong and subPolyline
 * convert their inputs to natural space and interpolate between cum values to get coordinates. All
 * arrays are fixed after construction.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Display-space measurement over one GPX line (track segment(s) or route).
 *
 * <ul>
 *   <li><b>Natural</b> (internal cum[]) — distance from file start, always 0 … totalM.</li>
 *   <li><b>Display</b> — distance exposed to callers.
 *       <ul>
 *         <li><b>Track / native order</b> — display equals natural (0 = start, growing toward end).</li>
 *         <li><b>Track with isReversed</b> — display 0 = natural end; grows toward the natural start.</li>
 *       </ul>
 *   </li>
 * </ul>
 *
 * <p>Use {@link #toNatural} / {@link #pointAtDisplayAlong} when mapping to geometry.
 *
 * <p>For routes, display always matches natural (track-only reverse flag).
 */
public class LineMeasureEngine {

    /**
     * lats, lons, cum and gapBefore share indices, with one entry per kept point.
     */
    private final double[] lats;
    private final double[] lons;
    /** Natural cumulative distance from geometry start; flatlined across {@link #gapBefore} boundaries. */
    private final double[] cum;
    /**
     * True at the first point of each segment, meaning the step from the previous point is a jump
     * between segments rather than a travelled piece of line.
     */
    private final boolean[] gapBefore;
    /**
     * Only a track can set this; routes always leave it false.
     */
    private final boolean reversed;
    private final double totalM;

    /**
     * @param isTrack true = tracks (honours isReversed); false = routes (display always natural)
     */
    public LineMeasureEngine(GpxFile gpx, boolean isTrack, int lineIndex) {
        List<double[]> pts = new ArrayList<>();
        List<Integer> breaks = new ArrayList<>();
        boolean rev = false;

        // A null file, or an index out of range for the chosen list, leaves both lists empty and
        // gives an engine with no points and totalM 0.
        if (gpx != null && isTrack && lineIndex >= 0 && lineIndex < gpx.getTracks().size()) {
            GpxTrack t = gpx.getTracks().get(lineIndex);
            rev = t.isReversed();
            List<List<GpxPoint>> segments = t.getSegments();
            if (segments != null) {
                for (List<GpxPoint> seg : segments) {
                    appendSegment(pts, breaks, seg);
                }
            }
        } else if (gpx != null && !isTrack && lineIndex >= 0 && lineIndex < gpx.getRoutes().size()) {
            GpxRoute r = gpx.getRoutes().get(lineIndex);
            // A route uses its calculated points when it has them and its own points otherwise;
            // either way it forms a single segment with no gaps.
            appendSegment(pts, breaks,
                    r.hasCalculatedRoute() ? r.getCalculatedPoints() : r.getPoints());
        }

        reversed = rev;
        int n = pts.size();
        lats = new double[n];
        lons = new double[n];
        cum = new double[n];
        gapBefore = new boolean[n];
        for (int i = 0; i < n; i++) {
            double[] p = pts.get(i);
            lats[i] = p[0];
            lons[i] = p[1];
        }
        for (int b : breaks) {
            if (b >= 0 && b < n) gapBefore[b] = true;
        }

        // Example: segments [A,B] and [C,D] set gapBefore at 0 and 2 and give cum [0, |AB|, |AB|,
        // |AB|+|CD|], so the B-to-C jump adds nothing. gapBefore[0] is never read because the loop
        // starts at 1.
        double acc = 0.0;
        for (int i = 1; i < n; i++) {
            if (!gapBefore[i]) {
                acc += haversineM(lats[i - 1], lons[i - 1], lats[i], lons[i]);
            }
            cum[i] = acc;
        }
        totalM = n > 0 ? cum[n - 1] : 0.0;
    }

    private static void appendSegment(List<double[]> pts, List<Integer> breaks,
                                      List<GpxPoint> seg) {
        // A null segment adds nothing and null points are skipped. The break is recorded at the
        // index of the first non-null point, so a segment whose points are all null adds no break.
        if (seg == null) return;
        boolean first = true;
        for (GpxPoint pt : seg) {
            if (pt == null) continue;
            if (first) {
                breaks.add(pts.size());
                first = false;
            }
            pts.add(new double[]{pt.getLat(), pt.getLon()});
        }
    }

    public boolean isEmpty() {
        return lats.length < 2;
    }

    /** Span of the selected line (same length in display space). */
    public double totalM() {
        return totalM;
    }

    /**
     * Nearest point on the polyline (segments within gap-contiguous ranges).
     * crossM is the perpendicular distance (m), alongDisplayM the projected distance
     * along the line in <b>display</b> space, lat / lon the foot of the perpendicular
     * on the nearest segment.
     */
    public static class LineSnap {
        public final double crossM;
        public final double alongDisplayM;
        public final double lat;
        public final double lon;

        LineSnap(double crossM, double alongDisplayM, double lat, double lon) {
            this.crossM = crossM;
            this.alongDisplayM = alongDisplayM;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public LineSnap snapToLine(double latitude, double longitude) {
        int n = lats.length;
        if (n < 2) return null;

        // Uses a flat projection centred on the query point: 111,320 m per degree of latitude,
        // scaled by cos(latitude) for longitude. This makes x and y metres from the query point,
        // which sits at the origin.
        double metersPerDegLon = Math.cos(Math.toRadians(latitude)) * 111_320.0;
        double bestBelow = Double.MAX_VALUE;
        double bestAlongNatural = 0.0;
        double foldedLat = lats[0];
        double foldedLon = lons[0];

        for (int i = 1; i < n; i++) {
            // Skips the jump into a new segment so that a position lying between two segments is
            // never snapped onto the gap.
            if (gapBefore[i]) continue;

            double x1 = (lons[i - 1] - longitude) * metersPerDegLon;
            double y1 = (lats[i - 1] - latitude) * 111_320.0;
            double x2 = (lons[i] - longitude) * metersPerDegLon;
            double y2 = (lats[i] - latitude) * 111_320.0;
            double dx = x2 - x1;
            double dy = y2 - y1;
            double lenSq = (dx * dx) + (dy * dy);
            double u = 0.0;
            if (lenSq > 0.0) {
                // u is the fraction along the segment of the foot of the perpendicular from the
                // origin, clamped to the segment ends. Example: ends (-10,0) and (10,0) give lenSq
                // 400 and u = 200/400 = 0.5, so the foot is (0,0) and the cross distance is 0. A
                // zero-length segment keeps u = 0.
                u = -((x1 * dx) + (y1 * dy)) / lenSq;
            }
            if (u < 0.0) u = 0.0;
            else if (u > 1.0) u = 1.0;

            double px = x1 + (dx * u);
            double py = y1 + (dy * u);
            // Squared distances are compared to avoid a square root per segment; the root is taken
            // once, for the winning segment.
            double below2 = (px * px) + (py * py);
            if (below2 < bestBelow) {
                bestBelow = below2;
                // The along distance is interpolated from cum with the same u, so it is in
                // haversine metres even though the projection is flat; lat and lon are
                // interpolated linearly in degrees.
                bestAlongNatural = cum[i - 1] + (u * (cum[i] - cum[i - 1]));
                foldedLon = lons[i - 1] + (u * (lons[i] - lons[i - 1]));
                foldedLat = lats[i - 1] + (u * (lats[i] - lats[i - 1]));
            }
        }

        // bestBelow is still MAX_VALUE only when every step was a gap, for example when every
        // segment has a single point.
        if (bestBelow == Double.MAX_VALUE) return null;
        return new LineSnap(Math.sqrt(bestBelow), toDisplay(bestAlongNatural), foldedLat, foldedLon);
    }

    /**
     * Geographic point at display distance along the line.
     *
     * @param displayAlongM 0 … totalM
     * @return [lat, lon], or null if empty
     */
    public double[] pointAtDisplayAlong(double displayAlongM) {
        if (lats.length == 0) return null;
        if (lats.length == 1) return new double[]{lats[0], lons[0]};

        // Converting to natural before clamping means an out-of-range distance yields the nearest
        // end in either direction.
        double clamped = clamp(toNatural(displayAlongM));
        for (int i = 1; i < lats.length; i++) {
            // Finds the first vertex whose cum reaches the target. A zero span, from a duplicate
            // point or a gap, gives u = 0 and returns the earlier vertex.
            if (cum[i] >= clamped) {
                double span = cum[i] - cum[i - 1];
                double u = span <= 0.0 ? 0.0 : (clamped - cum[i - 1]) / span;
                return new double[]{
                        lats[i - 1] + (u * (lats[i] - lats[i - 1])),
                        lons[i - 1] + (u * (lons[i] - lons[i - 1]))
                };
            }
        }
        // Reached only when no cum value reaches the target, for example with a NaN distance,
        // which clamp passes through unchanged.
        int last = lats.length - 1;
        return new double[]{lats[last], lons[last]};
    }

    /**
     * Polyline between two display distances.
     * Result is in increasing display order.
     */
    public List<GeoPoint> subPolyline(double startDisplayM, double endDisplayM) {
        List<GeoPoint> out = new ArrayList<>();
        int n = lats.length;
        if (n < 2) return out;

        double a = clamp(toNatural(startDisplayM));
        double b = clamp(toNatural(endDisplayM));
        // The work is done in natural order regardless of reversal. On a reversed 1000 m track,
        // display 100 to 300 becomes natural 900 and 700, so lo = 700 and hi = 900.
        double lo = Math.min(a, b);
        double hi = Math.max(a, b);
        // Equal distances, or both distances clamped to the same end, give an empty list.
        if (hi - lo <= 0.0) return out;

        double[] startPt = pointAtNaturalAlong(lo);
        if (startPt != null) out.add(new GeoPoint(startPt[0], startPt[1]));

        for (int i = 0; i < n; i++) {
            // Only vertices strictly inside (lo, hi) are added; the two ends come from
            // interpolation, so they are not duplicated.
            if (cum[i] > lo && cum[i] < hi) {
                out.add(new GeoPoint(lats[i], lons[i]));
            }
            if (cum[i] >= hi) break;
        }

        double[] endPt = pointAtNaturalAlong(hi);
        if (endPt != null) out.add(new GeoPoint(endPt[0], endPt[1]));
        // On a reversed track, natural order runs opposite to display order, so reversing the list
        // restores increasing display distance. In the example above the list then starts at
        // natural 900, which is display 100.
        if (reversed) Collections.reverse(out);
        return out;
    }

    /**
     * Performs the same search as pointAtDisplayAlong but takes natural metres directly and does
     * no clamping, since subPolyline has already clamped its inputs.
     */
    private double[] pointAtNaturalAlong(double naturalAlongM) {
        int n = lats.length;
        for (int i = 1; i < n; i++) {
            if (cum[i] >= naturalAlongM) {
                double span = cum[i] - cum[i - 1];
                double u = span <= 0.0 ? 0.0 : (naturalAlongM - cum[i - 1]) / span;
                return new double[]{
                        lats[i - 1] + (u * (lats[i] - lats[i - 1])),
                        lons[i - 1] + (u * (lons[i] - lons[i - 1]))
                };
            }
        }
        if (n > 0) return new double[]{lats[n - 1], lons[n - 1]};
        return null;
    }

    /**
     * toDisplay and toNatural use the same formula and undo each other, because totalM − (totalM −
     * x) = x.
     */
    private double toDisplay(double naturalAlongM) {
        return reversed ? totalM - naturalAlongM : naturalAlongM;
    }

    private double toNatural(double displayAlongM) {
        return reversed ? totalM - displayAlongM : displayAlongM;
    }

    /**
     * Keeps distances within 0 to totalM; NaN fails both tests and is returned unchanged.
     */
    private double clamp(double along) {
        if (along < 0.0) return 0.0;
        if (along > totalM) return totalM;
        return along;
    }

    /**
     * Computes great-circle distance on a sphere of radius 6,371,000 m. It is used only to build
     * cum, while snapToLine uses the flat projection instead.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_000.0 * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }
}
