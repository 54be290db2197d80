package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;

/**
 * Maps the planner's in-memory {@link PlannerWaypoint} list + {@link RoutedLeg} to and from a
 * {@link GpxFile}.
 *
 * <p>This class is pure data conversion: no Android context, no file I/O.
 */
public final class PlannerGpxBridge {

    /**
     * Fixed names. Every saved route or track carries the same name regardless of its contents.
     */
    private static final String ROUTE_NAME_PREFIX = "Planned Route";
    private static final String TRACK_NAME_PREFIX = "Planned Track";

    private PlannerGpxBridge() {}

    /**
     * Result of {@link #fromGpxFile}: the restored pins + profile + the calculated
     * leg (if any) + the source file.
     */
    public static final class Restored {
        public final List<PlannerWaypoint> waypoints;
        public final PlannerProfile profile;
        public final RoutedLeg leg;
        public final GpxFile sourceFile;

        Restored(List<PlannerWaypoint> waypoints, PlannerProfile profile,
                 RoutedLeg leg, GpxFile sourceFile) {
            this.waypoints = waypoints;
            this.profile = profile;
            this.leg = leg;
            this.sourceFile = sourceFile;
        }
    }

    /**
     * Build a GpxFile from planner state as a route.
     *
     * @param waypoints ordered planner pins (start → ... → finish); labeled in sequence
     * @param leg       routed leg to persist as metadata, or null when no route is computed
     * @param profile   profile that owns the saved route
     */
    public static GpxFile toGpxFile(
            List<PlannerWaypoint> waypoints,
            RoutedLeg leg,
            PlannerProfile profile) {
        // Route output is the default format.
        return toGpxFile(waypoints, leg, profile, false);
    }

    /**
     * @param asTrack true emits the leg as a {@code <trk>}; false keeps the {@code <rte>} path.
     */
    public static GpxFile toGpxFile(
            List<PlannerWaypoint> waypoints,
            RoutedLeg leg,
            PlannerProfile profile,
            boolean asTrack) {
        // The name has one-second resolution, so two saves within the same second get the same
        // filename.
        GpxFile file = new GpxFile(generateFilename(), "");

        // Track output skips the <rte>. The pins survive only as <wpt> entries, and fromGpxFile
        // cannot restore such a file.
        if (asTrack) return fillAsTrack(file, waypoints, leg, profile);

        // Route format: <rte> with original planner coordinates/labels.
        List<GpxPoint> rtePoints = new ArrayList<>(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            PlannerWaypoint wp = waypoints.get(i);
            // Elevation 0.0 and time 0 are written for every planner point.
            GpxPoint pt = new GpxPoint(wp.getGeoPoint().getLatitude(),
                    wp.getGeoPoint().getLongitude(), 0.0, 0L, waypointLabel(wp, i, waypoints.size()));
            pt.setUserAdded(true);
            rtePoints.add(pt);
        }

        // A null profile falls back to the default, so color and routing key are always present.
        PlannerProfile p = (profile != null) ? profile : PlannerProfile.getDefault();
        String profileKey = p.getBrouterProfile();
        // Alpha is masked off. For example, 0xFF00B4FF becomes "#00B4FF".
        String colorHex = String.format(Locale.US, "#%06X", p.getColor() & 0xFFFFFF);
        GpxRoute route = new GpxRoute(ROUTE_NAME_PREFIX, rtePoints, colorHex, profileKey);
        route.setUserColor(colorHex);
        route.setOriginalRoutingProfile(profileKey);
        if (p.getAdventureSettings() != null) route.setAdventureSettings(p.getAdventureSettings());

        // A null or empty leg saves only the planner points, with no calculated geometry.
        if (leg != null && leg.hasPoints()) {
            route.setCalculatedPoints(new ArrayList<>(leg.getPoints()));
            // Raw router time is saved only when it is positive. Reading back treats a missing or
            // non-positive value as 0.
            if (leg.getRawRouterSeconds() > 0) route.setRouterTotalTimeSec(leg.getRawRouterSeconds());
            List<InstructionPoint> instr = leg.getInstructions();
            if (instr != null && !instr.isEmpty()) {
                route.setInstructionPoints(new ArrayList<>(instr));
            }
        }

        file.getRoutes().add(route);
        // The pins are also emitted as waypoints, with the same labels as the route points.
        addStopWaypoints(file, waypoints);
        return file;
    }

    /** Emit the routed leg as a single {@code <trk>} segment. */
    private static GpxFile fillAsTrack(GpxFile file, List<PlannerWaypoint> waypoints,
                                       RoutedLeg leg, PlannerProfile profile) {
        PlannerProfile p = (profile != null) ? profile : PlannerProfile.getDefault();
        String colorHex = String.format(Locale.US, "#%06X", p.getColor() & 0xFFFFFF);

        List<List<GpxPoint>> segments = new ArrayList<>();
        // With no routed points, the track has zero segments.
        if (leg != null && leg.hasPoints()) {
            segments.add(new ArrayList<>(leg.getPoints()));
        }
        GpxTrack track = new GpxTrack(TRACK_NAME_PREFIX, segments, colorHex);
        track.setUserColor(colorHex);
        file.getTracks().add(track);

        addStopWaypoints(file, waypoints);
        return file;
    }

    private static void addStopWaypoints(GpxFile file, List<PlannerWaypoint> waypoints) {
        for (int i = 0; i < waypoints.size(); i++) {
            PlannerWaypoint wp = waypoints.get(i);
            String wpName = waypointLabel(wp, i, waypoints.size());
            // Elevation 0.0 and a fixed "Flag, Blue" symbol are used for every stop.
            file.getWaypoints().add(new GpxWaypoint(wpName, "",
                    wp.getGeoPoint().getLatitude(),
                    wp.getGeoPoint().getLongitude(),
                    0.0, "Flag, Blue"));
        }
    }

    /**
     * Rebuild planner state from the first {@code <rte>} of a GPX file.
     *
     * @return populated {@link Restored}, or {@code null} if the file lacks a
     *         route with at least two points.
     */
    public static Restored fromGpxFile(GpxFile file) {
        if (file == null || file.getRoutes() == null || file.getRoutes().isEmpty()) {
            return null;
        }

        // Only the first route is read. Any further routes and all <wpt> entries are ignored.
        GpxRoute route = file.getRoutes().get(0);
        // Fewer than two points means there is no start and end, so the result is null.
        if (route.getPoints() == null || route.getPoints().size() < 2) {
            return null;
        }

        List<PlannerWaypoint> waypoints = new ArrayList<>(route.getPoints().size());
        for (GpxPoint pt : route.getPoints()) {
            String name = pt.getName();
            // Labels written on save, such as "Start" or "Stop 2", come back as real waypoint
            // names.
            waypoints.add(new PlannerWaypoint(
                    new GeoPoint(pt.getLat(), pt.getLon()),
                    name == null ? "" : name));
        }

        // Resolve the profile from the route's routing-profile key and adventure settings.
        PlannerProfile profile = PlannerProfile.fromBrouterProfile(
                route.getRoutingProfile(), route.getAdventureSettings());

        RoutedLeg leg = null;
        if (route.hasCalculatedRoute()) {
            List<GpxPoint> legPoints = route.getCalculatedPoints();
            // Distance is recomputed from the geometry rather than read from the file.
            double legLength = RoutedLeg.computeDistanceMeters(legPoints);

            double rawSeconds = route.getRouterTotalTimeSec() > 0 ? route.getRouterTotalTimeSec() : 0.0;
            // The profile adjusts the displayed time. The raw value is kept separately so a
            // re-save writes the router's figure, not the adjusted one.
            double reportedSeconds = profile.adjustTravelTime(rawSeconds, legLength);

            leg = new RoutedLeg(
                    legPoints,
                    route.getInstructionPoints(),
                    legLength,
                    reportedSeconds,
                    rawSeconds);
        }

        return new Restored(waypoints, profile, leg, file);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static String waypointLabel(PlannerWaypoint wp, int flatIdx, int totalFlat) {
        // An explicit name wins. Unnamed pins get 1-based labels; for example, four unnamed pins
        // give Start, Stop 2, Stop 3, End. A lone pin is "Start".
        if (wp.getName() != null && !wp.getName().isEmpty()) return wp.getName();
        if (flatIdx == 0)                return "Start";
        if (flatIdx == totalFlat - 1)    return "End";
        return "Stop " + (flatIdx + 1);
    }

    private static String generateFilename() {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date());
        return "Planned_" + ts + ".gpx";
    }
}
