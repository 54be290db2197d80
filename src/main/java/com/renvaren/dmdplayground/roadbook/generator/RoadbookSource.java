/*
 * Bundles a polyline with navigation metadata for the roadbook generator, taken from the first
 * route of an active navigation file, a chosen route, or a track. fromActiveNav and fromRoute both
 * go through fromRouteInternal, which chooses calculated or raw route points, applies reversal,
 * filters instructions and reads pre-rendered surface, warnings, regulations and distance.
 * fromTrack flattens track segments and keeps only geometry and waypoints. Each factory returns
 * null when its input is null or unusable. The constructor stores list references as passed and
 * swaps any null list for an empty one.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.map.gpx.PreRenderedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polyline + metadata used for roadbook generation. Built from an active
 * navigation GPX, a route, or a track. Null lists are replaced by empty ones.
 */
public final class RoadbookSource {

    /**
     * Records which factory built the source; the picker chooses its label format from it.
     */
    public enum Kind { ACTIVE_NAV, ROUTE, TRACK }

    private final Kind                              kind;
    private final String                            displayLabel;
    private final List<GpxPoint>                    polyline;
    private final List<InstructionPoint>            instructions;
    private final List<GpxWaypoint>                 waypoints;
    private final List<PreRenderedData.SurfaceSegment> surface;
    /**
     * Taken from the pre-rendered stats, not measured from the polyline; it is 0 for tracks and
     * for routes without stats.
     */
    private final double                            statsDistanceMeters;
    private final List<PreRenderedData.Warning>     warnings;
    private final List<PreRenderedData.Regulation>  regulations;

    private RoadbookSource(Kind kind,
                           String displayLabel,
                           List<GpxPoint> polyline,
                           List<InstructionPoint> instructions,
                           List<GpxWaypoint> waypoints,
                           List<PreRenderedData.SurfaceSegment> surface,
                           double statsDistanceMeters,
                           List<PreRenderedData.Warning> warnings,
                           List<PreRenderedData.Regulation> regulations) {
        this.kind = kind;
        this.displayLabel = displayLabel;
        // Because of these substitutions, list getters never return null; an empty replacement
        // list is immutable, so callers must not add to it.
        this.polyline = polyline == null ? Collections.emptyList() : polyline;
        this.instructions = instructions == null ? Collections.emptyList() : instructions;
        this.waypoints = waypoints == null ? Collections.emptyList() : waypoints;
        this.surface = surface == null ? Collections.emptyList() : surface;
        this.statsDistanceMeters = statsDistanceMeters;
        this.warnings = warnings == null ? Collections.emptyList() : warnings;
        this.regulations = regulations == null ? Collections.emptyList() : regulations;
    }

    public Kind                                getKind()              { return kind; }
    public String                              getDisplayLabel()      { return displayLabel; }
    public List<GpxPoint>                      getPolyline()          { return polyline; }
    public List<InstructionPoint>              getInstructions()      { return instructions; }
    public List<GpxWaypoint>                   getWaypoints()         { return waypoints; }
    public List<PreRenderedData.SurfaceSegment> getSurface()          { return surface; }
    public double                              getStatsDistanceMeters(){ return statsDistanceMeters; }
    public List<PreRenderedData.Warning>       getWarnings()          { return warnings; }
    public List<PreRenderedData.Regulation>    getRegulations()       { return regulations; }
    /**
     * This is safe without a null check because the constructor never leaves instructions null.
     */
    public boolean                             hasInstructions()      { return !instructions.isEmpty(); }

    /** Active navigation source. Picks the first route of the file. */
    public static RoadbookSource fromActiveNav(GpxFile nav) {
        if (nav == null) return null;
        // A navigation file without routes gives no source; when there are several routes, only
        // the first is used.
        if (nav.getRoutes().isEmpty()) return null;
        GpxRoute r = nav.getRoutes().get(0);
        // A null or empty file name falls back to the literal label "active".
        String label = nav.getName() != null && !nav.getName().isEmpty() ? nav.getName() : "active";
        return fromRouteInternal(Kind.ACTIVE_NAV, label, r, nav);
    }

    /** User-selected route from an imported GPX. Uses calculated geometry when
     *  available. */
    public static RoadbookSource fromRoute(GpxFile file, GpxRoute route) {
        if (route == null) return null;
        // A null file turns into an empty source name, so combineLabel falls back to the route
        // name alone, or to "route".
        String src = file != null ? file.getName() : "";
        String nm = route.getName();
        String label = combineLabel(src, nm, "route");
        return fromRouteInternal(Kind.ROUTE, label, route, file);
    }

    private static RoadbookSource fromRouteInternal(Kind kind,
                                                    String label,
                                                    GpxRoute route,
                                                    GpxFile parent) {
        List<GpxPoint> poly;
        // Calculated points are preferred; both branches copy into a new ArrayList so the in-place
        // reverse below does not reorder the route's own list.
        if (route.hasCalculatedRoute()) {
            poly = new ArrayList<>(route.getCalculatedPoints());
        } else {
            poly = new ArrayList<>(route.getPoints());
        }
        if (route.isReversed()) Collections.reverse(poly);

        List<InstructionPoint> ins = Collections.emptyList();
        // A fresh list is built only here; otherwise the immutable empty list is kept, which is
        // why the reverse below checks isEmpty first.
        if (route.hasInstructions()) {
            ins = new ArrayList<>();
            List<InstructionPoint> raw = route.getInstructionPoints();
            for (InstructionPoint ip : raw) {
                // Null entries are dropped rather than passed on to the generator.
                if (ip == null) continue;
                // Skip instructions flagged as slight-turn noise.
                if (ip.isSlightTurnNoise()) continue;
                ins.add(ip);
            }
        }
        // Reverses only the list order so instructions follow the reversed polyline; the
        // instruction objects themselves are not modified here.
        if (route.isReversed() && !ins.isEmpty()) Collections.reverse(ins);

        // Waypoints belong to the parent file, not the route; a null parent leaves null, which the
        // constructor turns into an empty list.
        List<GpxWaypoint> wpts = parent != null ? parent.getWaypoints() : null;

        List<PreRenderedData.SurfaceSegment> surface = Collections.emptyList();
        List<PreRenderedData.Warning>        warnings = Collections.emptyList();
        List<PreRenderedData.Regulation>     regs = Collections.emptyList();
        double dist = 0;
        PreRenderedData pre = route.getPreRendered();
        if (pre != null) {
            // Surface / warnings / regs are only taken for non-reversed
            // routes with a calculated polyline.
            if (!route.isReversed() && route.hasCalculatedRoute()) {
                if (pre.getSurface() != null)      surface  = pre.getSurface();
                if (pre.getWarnings() != null)     warnings = pre.getWarnings();
                if (pre.getRegulations() != null)  regs     = pre.getRegulations();
            }
            // Unlike surface, warnings and regulations, distance is read even for reversed or
            // uncalculated routes. For example, a reversed route whose stats give 12000 gets dist
            // 12000 but empty surface.
            if (pre.getStats() != null)            dist     = pre.getStats().dist;
        }
        return new RoadbookSource(kind, label, poly, ins, wpts, surface, dist, warnings, regs);
    }

    /** User-selected track from an imported GPX. The source is geometry-only:
     *  no instructions, surface, warnings or regulations. */
    public static RoadbookSource fromTrack(GpxFile file, GpxTrack track) {
        if (track == null) return null;
        List<GpxPoint> poly = flattenSegments(track);
        // Tracks with fewer than two points give null; routes get no such check here and rely on
        // the picker's size test.
        if (poly.size() < 2) return null;
        if (track.isReversed()) Collections.reverse(poly);
        String label = combineLabel(file != null ? file.getName() : "", track.getName(), "track");
        List<GpxWaypoint> wps = file != null ? file.getWaypoints() : null;
        return new RoadbookSource(Kind.TRACK, label, poly, Collections.emptyList(),
                wps, Collections.emptyList(), 0,
                Collections.emptyList(), Collections.emptyList());
    }

    private static List<GpxPoint> flattenSegments(GpxTrack track) {
        List<GpxPoint> out = new ArrayList<>();
        // Segments are joined in order, so the last point of one segment sits next to the first
        // point of the next. Distance helpers then measure straight across that gap.
        for (List<GpxPoint> seg : track.getSegments()) out.addAll(seg);
        return out;
    }

    private static String combineLabel(String file, String name, String fallback) {
        boolean fileSet = file != null && !file.isEmpty();
        boolean nameSet = name != null && !name.isEmpty();
        // File "alps.gpx" with name "Day 1" gives "alps.gpx — Day 1"; only a name gives "Day 1";
        // with neither, the fallback is used.
        if (fileSet && nameSet) return file + " \u2014 " + name;
        if (fileSet)            return file;
        if (nameSet)            return name;
        return fallback;
    }
}
