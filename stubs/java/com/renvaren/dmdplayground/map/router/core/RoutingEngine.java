// Stand-in for the offline routing engine (the embedded BRouter-style engine, not served):
// a plain replacement with only the members the app calls.
package com.renvaren.dmdplayground.map.router.core;

import android.util.Log;

import com.renvaren.dmdplayground.map.router.CalculatorInterface;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes a track through the given waypoints. The stand-in has no road graph: it joins the
 * waypoints with straight legs (a node at least every {@link #STEP_METERS}), puts a turn symbol
 * at each via-point from the bearing change there, and takes the time at a fixed
 * {@link #SPEED_KMH}. As the real engine, it needs the profile file and every 5° {@code .rd5}
 * tile under the track in the segment directory, and reports like it:
 * "datafile E5_N45.rd5 not found", "datafile E5_N45.rd5 too short" (empty file),
 * "operation terminated", "operation timed out".
 */
public class RoutingEngine {

    private static final String TAG = "RoutingEngine";

    static final double STEP_METERS = 100.0;
    static final double SPEED_KMH = 50.0;
    private static final int GRID = 5;

    /** True suppresses the engine's log lines. */
    public boolean quite;

    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext routingContext;
    private final CalculatorInterface listener;

    private volatile boolean terminated;
    private volatile OsmTrack foundTrack;
    private volatile String errorMessage;

    /**
     * @param outfileBase  output file base, unused (null in the app)
     * @param logfileBase  log file base, unused (null in the app)
     * @param segmentDir   directory of the .rd5 tiles
     * @param waypoints    "from", "via&lt;i&gt;"..., "to"
     * @param rc           profile and output settings
     * @param engineMode   0 = route calculation (the only mode)
     * @param listener     told of errors and of the outcome
     * @param flagA        engine flag, false in the app; unused
     * @param flagB        engine flag, false in the app; unused
     */
    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
                         List<OsmNodeNamed> waypoints, RoutingContext rc, int engineMode,
                         CalculatorInterface listener, boolean flagA, boolean flagB) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.routingContext = rc;
        this.listener = listener;
    }

    /** Runs the calculation on the calling thread, for at most maxRunMs (0 = no limit). */
    public void doRun(long maxRunMs) {
        long startMs = System.currentTimeMillis();
        try {
            if (waypoints == null || waypoints.size() < 2) {
                fail("at least 2 waypoints required");
                return;
            }
            String profile = routingContext != null ? routingContext.localFunction : null;
            if (profile == null || !new File(profile).isFile()) {
                fail("profile file not found: " + profile);
                return;
            }

            OsmTrack track = new OsmTrack();
            double totalMeters = 0;
            for (int leg = 0; leg + 1 < waypoints.size(); leg++) {
                if (terminated) {
                    fail("operation terminated");
                    return;
                }
                if (maxRunMs > 0 && System.currentTimeMillis() - startMs > maxRunMs) {
                    fail("operation timed out");
                    return;
                }
                OsmNodeNamed a = waypoints.get(leg);
                OsmNodeNamed b = waypoints.get(leg + 1);
                double legMeters = distanceMeters(a, b);
                totalMeters += legMeters;
                int steps = Math.max(1, (int) Math.ceil(legMeters / STEP_METERS));
                if (leg == 0) track.nodes.add(copy(a));
                for (int s = 1; s <= steps; s++) {
                    double f = (double) s / steps;
                    OsmNodeNamed n = new OsmNodeNamed(
                            (int) Math.round(a.ilon + (b.ilon - a.ilon) * f),
                            (int) Math.round(a.ilat + (b.ilat - a.ilat) * f));
                    if (s == steps) n.name = b.name;
                    track.nodes.add(n);
                }
                if (leg + 2 < waypoints.size()) {
                    String sym = turnSymbol(bearing(a, b), bearing(b, waypoints.get(leg + 2)));
                    if (sym != null) track.turnSymbols.put(track.nodes.size() - 1, sym);
                }
            }

            String tileError = checkTiles(track);
            if (tileError != null) {
                fail(tileError);
                return;
            }

            track.distanceMeters = (int) Math.round(totalMeters);
            track.totalSeconds = (int) Math.round(totalMeters / (SPEED_KMH / 3.6));
            if (terminated) {
                fail("operation terminated");
                return;
            }
            foundTrack = track;
            if (!quite) {
                Log.d(TAG, "track found: " + track.nodes.size() + " nodes, "
                        + track.distanceMeters + " m, " + track.totalSeconds + " s");
            }
            if (listener != null) listener.trackReady(true);
        } catch (RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** May be called from any thread; a running calculation stops without a track. */
    public void terminate() {
        terminated = true;
    }

    /** Null when no track was found (or the run was terminated). */
    public OsmTrack getFoundTrack() {
        return foundTrack;
    }

    /** Null when the run found a track or has not run. */
    public String getErrorMessage() {
        return errorMessage;
    }

    private void fail(String message) {
        errorMessage = message;
        if (!quite) Log.w(TAG, message);
        if (listener != null) {
            listener.calculationError(message);
            listener.trackReady(false);
        }
    }

    private String checkTiles(OsmTrack track) {
        Set<String> names = new LinkedHashSet<>();
        for (OsmNodeNamed n : track.nodes) names.add(tileName(n.lon(), n.lat()));
        for (String name : names) {
            File f = new File(segmentDir, name);
            if (!f.isFile()) return "datafile " + name + " not found";
            if (f.length() == 0) return "datafile " + name + " too short";
        }
        return null;
    }

    /** 5° tile holding the point, named by its south-west corner: lon 11.5, lat 48.1 → "E10_N45.rd5". */
    static String tileName(double lon, double lat) {
        int lonCorner = (int) (Math.floor(lon / GRID) * GRID);
        int latCorner = (int) (Math.floor(lat / GRID) * GRID);
        return (lonCorner >= 0 ? "E" : "W") + Math.abs(lonCorner) + "_"
                + (latCorner >= 0 ? "N" : "S") + Math.abs(latCorner) + ".rd5";
    }

    /** Turn at a via-point from the change of heading; null when the track goes on straight. */
    static String turnSymbol(double inBearing, double outBearing) {
        double d = outBearing - inBearing;
        while (d > 180) d -= 360;
        while (d <= -180) d += 360;
        double a = Math.abs(d);
        String side = d > 0 ? "right" : "left";
        if (a < 20) return null;
        if (a < 45) return "slight_" + side;
        if (a < 135) return side;
        if (a < 170) return "sharp_" + side;
        return "u_turn";
    }

    private static OsmNodeNamed copy(OsmNodeNamed n) {
        OsmNodeNamed c = new OsmNodeNamed(n.ilon, n.ilat);
        c.name = n.name;
        return c;
    }

    static double distanceMeters(OsmNodeNamed a, OsmNodeNamed b) {
        double lat1 = Math.toRadians(a.lat());
        double lat2 = Math.toRadians(b.lat());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.lon() - a.lon());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Initial bearing a → b in degrees, 0 = north, clockwise. */
    static double bearing(OsmNodeNamed a, OsmNodeNamed b) {
        double lat1 = Math.toRadians(a.lat());
        double lat2 = Math.toRadians(b.lat());
        double dLon = Math.toRadians(b.lon() - a.lon());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
