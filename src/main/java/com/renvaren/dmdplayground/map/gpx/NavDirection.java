package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Pure direction/bearing math.
 */
public final class NavDirection {

    private NavDirection() {}

    /**
     * Heading in degrees [0,360), or null when it is not usable.
     *
     * Returns null unless both bearing and speed are present, the speed is at
     * least {@code minSpeedKmh}, and the age lies within 0 … {@code maxAgeMs}.
     */
    public static Integer headingDeg(boolean hasBearing, float bearingDeg,
                                     boolean hasSpeed, float speedKmh,
                                     long ageMs, float minSpeedKmh, long maxAgeMs) {
        if (!hasBearing || !hasSpeed) return null;
        if (speedKmh < minSpeedKmh) return null;
        // A negative age (a fix stamped in the future) is rejected as well as a stale one.
        if (ageMs < 0 || ageMs > maxAgeMs) return null;
        // Rounding can give 360, which becomes 0. A negative bearing such as -10 gives -10 here
        // and is shifted to 350.
        int deg = Math.round(bearingDeg) % 360;
        if (deg < 0) deg += 360;
        return deg;
    }

    /** Initial great-circle bearing here→there in degrees [0,360). */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // atan2 yields -180…180. Example: -90 + 360 = 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Smallest angle between two bearings, [0,180]. */
    public static double bearingDelta(double a, double b) {
        // Example: a = 10, b = 350 gives (200 % 360) - 180 = 20.
        return Math.abs(((a - b + 540.0) % 360.0) - 180.0);
    }

    /**
     * The route's first bearing: walk from the route start until at least
     * {@code minStartM} is covered (or the last point is reached) and take the
     * bearing from the start to that point. Null when {@code points} has fewer
     * than two points or the walked distance is under 1 m.
     */
    public static Double initialBearingDeg(List<GpxPoint> points, double minStartM) {
        if (points == null || points.size() < 2) return null;
        GpxPoint start = points.get(0);
        double walked = 0.0;
        GpxPoint prev = start;
        for (int i = 1; i < points.size(); i++) {
            GpxPoint pt = points.get(i);
            walked += distMeters(prev.getLat(), prev.getLon(), pt.getLat(), pt.getLon());
            prev = pt;
            // The last point is used even when the route is shorter than minStartM.
            if (walked >= minStartM || i == points.size() - 1) {
                // Under ~1 m there is no measurable bearing — treat as unavailable.
                if (walked < 1.0) return null;
                return bearingDeg(start.getLat(), start.getLon(), pt.getLat(), pt.getLon());
            }
        }
        return null;
    }

    /** Flat small-area distance in metres. */
    public static double distMeters(double lat1, double lon1, double lat2, double lon2) {
        // This is a flat approximation, unlike the haversine used by LineMeasureEngine. It is only
        // meant for short hops.
        double mLat = (lat2 - lat1) * 111_320.0;
        double mLon = (lon2 - lon1) * 111_320.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        return Math.hypot(mLat, mLon);
    }
}
