/*
 * Turns a route source into an ordered list of roadbook rows, each with a position, a cumulative
 * distance, a heading, a danger level and a tulip picture. generate() builds a cumulative-distance
 * array that runs parallel to the polyline, and every later helper uses it to turn a point index
 * into metres along the path. Base rows come either from instructions or from detected turns and
 * roundabouts. Start and finish rows and user waypoints are then added to the same mutable list.
 * The list is sorted before partial distances are set, and only after that are warnings and speed
 * zones matched to rows by distance.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.map.gpx.PreRenderedData;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Composes an OpenRally roadbook from a {@link RoadbookSource}:
 *
 * <ul>
 *   <li><b>Instructions</b> — when the source carries turn instructions,
 *       entries are built from them, enriched with surface segments.</li>
 *   <li><b>Track geometry</b> — otherwise turns and roundabouts are
 *       detected from the polyline itself.</li>
 * </ul>
 *
 * User waypoints, warnings and maxspeed regulations are then layered onto
 * the sorted entry list.
 */
public final class RoadbookGenerator {

    /**
     * Used only on the track-geometry path, where they are passed straight to
     * RoadbookGeometry.detectTurns.
     */
    private static final double TRACK_BEARING_WINDOW_M = 60.0;
    private static final double TRACK_MIN_TURN_DEG = 35.0;
    private static final double TRACK_MIN_SPACING_M = 100.0;
    /**
     * Straight-line distance between a waypoint and an existing row's position within which the
     * waypoint is merged into that row instead of getting its own.
     */
    private static final double WAYPOINT_MATCH_RADIUS_M = 30.0;

    // User waypoints farther than this from the nearest path point are ignored.
    private static final double WAYPOINT_ON_PATH_RADIUS_M = 50.0;

    private final Context context;

    public RoadbookGenerator(Context context) {
        this.context = context;
    }

    /**
     * Build a roadbook from the given source.  Returns an empty roadbook when
     * {@code source} is null or its polyline has fewer than two points.
     * Otherwise the entry list is sorted and has a start ({@code DSS}) and
     * finish ({@code ASS}) row.
     */
    @NonNull
    public OpenRallyRoadbook generate(@Nullable RoadbookSource source) {
        // The early returns below hand back this roadbook before any total distance is set on it.
        OpenRallyRoadbook roadbook = new OpenRallyRoadbook();
        if (source == null) return roadbook;
        List<GpxPoint> polyline = source.getPolyline();
        if (polyline.size() < 2) return roadbook;

        // Each value is the path length in metres from the first point to the point at the same
        // index; baseEntry and the walk helpers read it that way.
        double[] cumDist = RoadbookGeometry.cumulativeDistances(polyline);
        // The source's own stats distance wins when it is positive. The finish row is still placed
        // at the geometric length, so the two figures can differ.
        double totalM = source.getStatsDistanceMeters() > 0
                ? source.getStatsDistanceMeters()
                : cumDist[cumDist.length - 1];
        roadbook.setTotalDistanceKm((float) (totalM / 1000.0));

        // 1. Base junctions — instruction-driven when available, geometry-driven otherwise.
        List<OpenRallyEntry> entries;
        if (source.hasInstructions()) {
            entries = buildFromInstructions(source, polyline, cumDist);
        } else {
            entries = buildFromTrackGeometry(polyline, cumDist);
        }

        // 2. DSS / ASS sentinels — guaranteed even if no entries were detected.
        ensureStartStep(entries, polyline);
        ensureFinishStep(entries, polyline, cumDist);

        // 3. Splice user waypoints: fold them into nearby entries, or create
        //    a new entry when no entry is within WAYPOINT_MATCH_RADIUS_M.
        spliceWaypoints(entries, polyline, cumDist, source.getWaypoints());

        // 4. Sort + partial distances.
        sortByCumulativeAndComputePartials(entries);

        // 5. Layer in slope/unpaved warnings (if any).
        applyWarnings(entries, source.getWarnings());

        // 6. Layer in maxspeed zones (if any).
        applyMaxspeedZones(entries, source.getRegulations());

        // Rows are copied only after sorting and all layering, so the roadbook receives them in
        // their final order.
        for (OpenRallyEntry e : entries) roadbook.addEntry(e);
        return roadbook;
    }

    // ---------- Path A: instruction-driven ----------

    private List<OpenRallyEntry> buildFromInstructions(RoadbookSource source,
                                                       List<GpxPoint> polyline,
                                                       double[] cumDist) {
        List<OpenRallyEntry> entries = new ArrayList<>();
        List<PreRenderedData.SurfaceSegment> surfaces = source.getSurface();
        boolean haveSurfaces = surfaces != null && !surfaces.isEmpty();
        // Seeds the previous surface state, so the first instruction gets a note only if it
        // differs from the track start. Without surface segments it starts as paved, so the first
        // unpaved instruction does get a note.
        Boolean lastUnpaved = haveSurfaces ? surfaceUnpavedAt(surfaces, 0) : Boolean.FALSE;

        for (InstructionPoint ip : source.getInstructions()) {
            // Passthrough instructions produce no row at all.
            if (ip.isPassthrough()) continue;
            int idx = RoadbookGeometry.nearestIndex(polyline, ip.getLat(), ip.getLon());
            // A negative index means no matching polyline point, and the instruction is dropped.
            if (idx < 0) continue;

            // Track slices of up to TULIP_WINDOW_METERS on each side of the junction; they are
            // used only to draw a non-roundabout tulip.
            List<GpxPoint> before = RoadbookGeometry.sliceAround(polyline, cumDist, idx, TULIP_WINDOW_METERS, false);
            List<GpxPoint> after  = RoadbookGeometry.sliceAround(polyline, cumDist, idx, TULIP_WINDOW_METERS, true);
            // Bearings span roughly the tulip window rather than one segment, so a tiny kink at
            // the junction does not set the direction.
            double bIn  = bearingAtIndex(polyline, cumDist, idx, false);
            double bOut = bearingAtIndex(polyline, cumDist, idx, true);

            // Only the magnitude of the turn is passed; left and right are not distinguished here.
            HazardDetector.HazardClassification hc = HazardDetector.fromInstruction(ip, Math.abs(RoadbookGeometry.turnDelta(bIn, bOut)));

            OpenRallyEntry entry = baseEntry(ip.getLat(), ip.getLon(), cumDist[idx]);
            entry.setHeading((int) Math.round(bOut));
            entry.setDanger(hc.danger);
            entry.setType(hc.type != null ? hc.type : OpenRallyWaypointType.WPN);
            // A limit set here is kept, because applyMaxspeedZones skips any row whose limit is
            // already positive.
            if (ip.hasMaxSpeed()) entry.setSpeedLimit(ip.getMaxSpeed());
            entry.setName(buildInstructionName(ip));

            // Surface transition note (only when paved/unpaved flips here).
            Boolean here = haveSurfaces ? surfaceUnpavedAt(surfaces, idx) : ip.isUnpaved();
            String surfaceNote = null;
            // A null state leaves lastUnpaved unchanged, so an uncovered gap is not a transition.
            // For example, paved, then uncovered, then unpaved gives a note only at the third
            // instruction.
            if (here != null) {
                if (lastUnpaved != null && here.booleanValue() != lastUnpaved.booleanValue()) {
                    surfaceNote = here
                            ? "Surface: " + (haveSurfaces ? surfaceLabelAt(surfaces, idx) : "unpaved")
                            : "Surface: paved";
                    // Moving onto unpaved ground raises danger to at least 1; moving back to paved
                    // never lowers it.
                    if (here) {
                        int newDanger = Math.max(entry.getDanger(), 1);
                        entry.setDanger(newDanger);
                    }
                }
                lastUnpaved = here;
            }

            // Description: destination + ref + stop sign + surface note.
            String desc = buildInstructionDescription(ip, surfaceNote);
            if (desc != null) entry.setDescription(desc);

            // Roundabouts get a schematic tulip built from the exit number and turn angle, and the
            // track slices are unused.
            if (hc.roundabout) {
                attachRoundaboutTulip(entry, hc.roundaboutExit, hc.roundaboutTurnAngleDeg);
            } else {
                attachTulip(entry, before, after, bIn);
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Build the name string from an instruction: capitalised instruction
     * text plus an "onto Road" or junction ref suffix. Roundabouts use the
     * exit number parsed from the instruction, or the turn direction when
     * no exit number is known.
     */
    private static String buildInstructionName(InstructionPoint ip) {
        // Roundabout names prefer the exit number parsed from the text; the turn angle's sign
        // picks the bearing word only when no exit is found.
        if (ip.getType() == InstructionPoint.InstructionType.ROUNDABOUT) {
            StringBuilder sb = new StringBuilder();
            int exit = HazardDetector.parseExitNumber(ip.getInstruction());
            if (exit > 0) {
                sb.append("Roundabout, exit ").append(exit);
            } else if (ip.hasRoundaboutTurnAngle() && ip.getRoundaboutTurnAngleDeg() != 0) {
                sb.append("Roundabout, bear ").append(ip.getRoundaboutTurnAngleDeg() >= 0 ? "right" : "left");
            } else {
                sb.append("Roundabout");
            }
            String road = ip.getFormattedRoadDisplay();
            if (road != null) sb.append(" onto ").append(road);
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(capitalise(ip.getInstruction()));
        // Exit ramps append the junction ref instead of an "onto" road.
        if (ip.getType() == InstructionPoint.InstructionType.EXIT_LEFT
                || ip.getType() == InstructionPoint.InstructionType.EXIT_RIGHT) {
            String junction = ip.getJunctionRef();
            if (junction != null && !junction.isEmpty()) sb.append(' ').append(junction);
        } else {
            String road = ip.getFormattedRoadDisplay();
            if (road != null) sb.append(" onto ").append(road);
        }
        return sb.toString();
    }

    /**
     * Destination and ref share one line joined by a middle dot, and the stop sign and surface
     * note each start a new line. A destination D with ref R and a stop sign gives "D · R" then
     * "STOP sign"; with nothing to say the result is null.
     */
    private static String buildInstructionDescription(InstructionPoint ip, @Nullable String surfaceNote) {
        StringBuilder sb = new StringBuilder();
        if (ip.getDestination() != null) sb.append(ip.getDestination());
        if (ip.getDestinationRef() != null) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(ip.getDestinationRef());
        }
        if (ip.hasStopSign()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("STOP sign");
        }
        if (surfaceNote != null) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(surfaceNote);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ---------- Path B: pure-geometry fallback ----------

    private List<OpenRallyEntry> buildFromTrackGeometry(List<GpxPoint> polyline, double[] cumDist) {
        // Turns are found from bearing changes over the window, at least TRACK_MIN_TURN_DEG sharp
        // and at least TRACK_MIN_SPACING_M apart.
        List<RoadbookGeometry.TurnPoint> turns =
                RoadbookGeometry.detectTurns(polyline, cumDist, TRACK_BEARING_WINDOW_M,
                        TRACK_MIN_TURN_DEG, TRACK_MIN_SPACING_M);
        List<RoadbookGeometry.Roundabout> roundabouts =
                RoadbookGeometry.detectRoundabouts(polyline, cumDist);

        List<OpenRallyEntry> entries = new ArrayList<>();
        // Emit roundabout entries first.
        for (RoadbookGeometry.Roundabout r : roundabouts) {
            // Despite its name this is a track point: the roundabout's entry point, where the row
            // is placed.
            GpxPoint entry = polyline.get(r.entryIndex);
            double bIn  = bearingAtIndex(polyline, cumDist, r.entryIndex, false);
            // The outbound bearing is taken at the exit index, so turnDeg measures the overall
            // change through the whole roundabout.
            double bOut = bearingAtIndex(polyline, cumDist, r.exitIndex, true);
            double turnDeg = RoadbookGeometry.turnDelta(bIn, bOut);

            OpenRallyEntry e = baseEntry(entry.getLat(), entry.getLon(), cumDist[r.entryIndex]);
            e.setHeading((int) Math.round(bOut));
            e.setDanger(1);
            e.setType(OpenRallyWaypointType.WPN);
            e.setName("Roundabout");
            // Geometry gives no exit count, so 0 is passed and the renderer gets only the turn
            // angle.
            attachRoundaboutTulip(e, 0, turnDeg);
            entries.add(e);
        }
        // Then turns, skipping any that lie inside a roundabout's span.
        for (RoadbookGeometry.TurnPoint t : turns) {
            // Turns inside a roundabout's span would duplicate its row, so they are skipped.
            if (insideAnyRoundabout(t.index, roundabouts)) continue;
            GpxPoint p = polyline.get(t.index);
            List<GpxPoint> before = RoadbookGeometry.sliceAround(polyline, cumDist, t.index, TULIP_WINDOW_METERS, false);
            List<GpxPoint> after  = RoadbookGeometry.sliceAround(polyline, cumDist, t.index, TULIP_WINDOW_METERS, true);
            HazardDetector.HazardClassification hc = HazardDetector.fromTurnAngle(t.absTurnDeg());

            OpenRallyEntry e = baseEntry(p.getLat(), p.getLon(), cumDist[t.index]);
            e.setHeading((int) Math.round(t.bearingOut));
            e.setDanger(hc.danger);
            e.setType(hc.type);
            // The name uses the signed angle, while hazard classification above uses its absolute
            // value.
            e.setName(turnName(t.signedTurnDeg));
            attachTulip(e, before, after, t.bearingIn);
            entries.add(e);
        }
        return entries;
    }

    private static boolean insideAnyRoundabout(int idx, List<RoadbookGeometry.Roundabout> rs) {
        for (RoadbookGeometry.Roundabout r : rs) {
            // Both ends are inclusive, so a turn detected exactly at the entry or exit point is
            // also skipped.
            if (idx >= r.entryIndex && idx <= r.exitIndex) return true;
        }
        return false;
    }

    /**
     * Bands use strict greater-than: 121 degrees is a hairpin, 120 is "Sharp", 46 is plain, and 45
     * is "Slight". A zero angle counts as left because right needs a positive sign.
     */
    private static String turnName(double signedTurnDeg) {
        double abs = Math.abs(signedTurnDeg);
        boolean right = signedTurnDeg > 0;
        if (abs > 120) return right ? "Sharp right (hairpin)" : "Sharp left (hairpin)";
        if (abs > 90)  return right ? "Sharp right"           : "Sharp left";
        if (abs > 45)  return right ? "Right"                 : "Left";
        return right ? "Slight right" : "Slight left";
    }

    // ---------- Sentinels & splices ----------

    private void ensureStartStep(List<OpenRallyEntry> entries, List<GpxPoint> polyline) {
        GpxPoint start = polyline.get(0);
        for (OpenRallyEntry e : entries) {
            // The first row, in list order, within 0.005 km (5 m) of the start becomes the start
            // row instead of adding a second one; its existing name is kept.
            if (e.getCumulativeDistanceKm() < 0.005f) {
                e.setType(OpenRallyWaypointType.DSS);
                if (e.getName() == null || e.getName().isEmpty()) e.setName("Start");
                return;
            }
        }
        OpenRallyEntry start0 = baseEntry(start.getLat(), start.getLon(), 0);
        start0.setType(OpenRallyWaypointType.DSS);
        start0.setName("Start");
        // Inserted at the front, although the later sort decides its final place.
        entries.add(0, start0);
    }

    private void ensureFinishStep(List<OpenRallyEntry> entries, List<GpxPoint> polyline, double[] cumDist) {
        GpxPoint finish = polyline.get(polyline.size() - 1);
        // Uses the geometric length, not the stats total chosen in generate().
        double totalM = cumDist[cumDist.length - 1];
        for (OpenRallyEntry e : entries) {
            // Any row within 5 m of the geometric end becomes the finish row; only the first match
            // in list order is changed.
            if (Math.abs(e.getCumulativeDistanceKm() - (totalM / 1000.0)) < 0.005f) {
                e.setType(OpenRallyWaypointType.ASS);
                if (e.getName() == null || e.getName().isEmpty()) e.setName("Finish");
                return;
            }
        }
        OpenRallyEntry finish0 = baseEntry(finish.getLat(), finish.getLon(), totalM);
        finish0.setType(OpenRallyWaypointType.ASS);
        finish0.setName("Finish");
        entries.add(finish0);
    }

    private void spliceWaypoints(List<OpenRallyEntry> entries, List<GpxPoint> polyline,
                                  double[] cumDist,
                                  @Nullable List<GpxWaypoint> waypoints) {
        if (waypoints == null || waypoints.isEmpty()) return;
        for (GpxWaypoint w : waypoints) {
            // Waypoints are placed on the path through their nearest polyline point.
            int idx = RoadbookGeometry.nearestIndex(polyline, w.getLat(), w.getLon());
            if (idx < 0) continue;
            // A waypoint too far from the path is skipped entirely.
            double fromPathM = RoadbookGeometry.distanceMeters(
                    w.getLat(), w.getLon(),
                    polyline.get(idx).getLat(), polyline.get(idx).getLon());
            // Distance is measured to that nearest polyline point, and anything beyond 50 m is
            // dropped.
            if (fromPathM > WAYPOINT_ON_PATH_RADIUS_M) continue;
            // The classification may be null; both branches below check for that.
            HazardDetector.HazardClassification hc = HazardDetector.fromWaypoint(w);

            // Returns the first row in list order within 30 m, which is not necessarily the
            // closest one.
            OpenRallyEntry nearby = findEntryWithin(entries, w.getLat(), w.getLon(),
                    WAYPOINT_MATCH_RADIUS_M);
            if (nearby != null) {
                // Fold into the existing entry instead of adding a second one at the same spot.
                if (hc != null) {
                    // Merging only ever raises danger, and fuel is only ever switched on.
                    nearby.setDanger(Math.max(nearby.getDanger(), hc.danger));
                    if (hc.fuel) nearby.setFuel(true);
                    // The generic WAYPOINT type never replaces an existing type.
                    if (hc.type != null && hc.type != OpenRallyWaypointType.WAYPOINT) {
                        // Only a plain WPN entry takes the waypoint's type —
                        // the user's label is preserved via the name concatenation below.
                        if (nearby.getType() == OpenRallyWaypointType.WPN) {
                            nearby.setType(hc.type);
                        }
                    }
                }
                String wpName = waypointLabel(w);
                if (wpName != null) {
                    String existing = nearby.getName();
                    // Names are joined with an em dash; an existing "Left" plus a waypoint "Fuel"
                    // becomes "Left — Fuel".
                    if (existing != null && !existing.isEmpty()) wpName = existing + " \u2014 " + wpName;
                    nearby.setName(wpName);
                }
                // On this merge path the waypoint's desc is not copied; only applyNavCard's
                // warning text can reach the description.
                applyNavCard(nearby, w);
                continue;
            }

            // The new row keeps the waypoint's own coordinates but takes the cumulative distance
            // of its nearest polyline point.
            OpenRallyEntry entry = baseEntry(w.getLat(), w.getLon(), cumDist[idx]);
            entry.setHeading((int) Math.round(bearingAtIndex(polyline, cumDist, idx, true)));
            if (hc != null) {
                entry.setDanger(hc.danger);
                entry.setFuel(hc.fuel);
                if (hc.type != null) entry.setType(hc.type);
            } else {
                // Pure user marker — neutral WPN row.
                entry.setType(OpenRallyWaypointType.WPN);
            }
            // May set a null name when the waypoint has neither name nor sym.
            entry.setName(waypointLabel(w));
            if (w.getDesc() != null && !w.getDesc().isEmpty()) entry.setDescription(w.getDesc());
            applyNavCard(entry, w);
            entries.add(entry);
        }
    }

    private static String waypointLabel(GpxWaypoint w) {
        // Name wins over sym, and empty strings count as absent.
        if (w.getName() != null && !w.getName().isEmpty()) return w.getName();
        if (w.getSym() != null && !w.getSym().isEmpty()) return w.getSym();
        return null;
    }

    /**
     * If the GPX waypoint carries a navigation card or warning text, append
     * the warning to the entry's description; a navigation card also marks
     * the entry as a {@link OpenRallyWaypointType#WPS} with raised danger.
     * A positive warning distance widens the open radius (at least 50 m).
     */
    private static void applyNavCard(OpenRallyEntry entry, @Nullable GpxWaypoint w) {
        if (w == null) return;
        String warning = w.getWarningMessage();
        boolean hasCard = w.isShowNavigationCard();
        boolean hasWarnText = warning != null && !warning.isEmpty();
        // With neither a card nor warning text, nothing changes, including the open radius below.
        if (!hasCard && !hasWarnText) return;

        if (hasWarnText) {
            String existing = entry.getDescription();
            entry.setDescription(existing == null || existing.isEmpty()
                    ? warning
                    : existing + "\n" + warning);
        }
        if (hasCard) {
            // Upgrade generic glyphs to WPS (warning sign). Don't overwrite a
            // more specific hazard glyph.
            OpenRallyWaypointType t = entry.getType();
            // Only these generic types are upgraded; any other type already set stays.
            if (t == OpenRallyWaypointType.WAYPOINT
                    || t == OpenRallyWaypointType.WPN
                    || t == OpenRallyWaypointType.WPP) {
                entry.setType(OpenRallyWaypointType.WPS);
            }
            entry.setDanger(Math.max(entry.getDanger(), 2));
        }
        int radius = w.getWarningDistanceM();
        // A warning distance of 30 gives a 50 m radius, and 120 gives 120 m; zero or negative
        // leaves the radius as it was.
        if (radius > 0) entry.setOpenRadiusMeters(Math.max(50f, radius));
    }

    // ---------- Surface, warning and speed helpers ----------

    @Nullable
    private static Boolean surfaceUnpavedAt(List<PreRenderedData.SurfaceSegment> segs, int gpxIdx) {
        for (PreRenderedData.SurfaceSegment s : segs) {
            // The first segment whose inclusive range holds the index decides. Uncovered indices
            // give null, which callers treat as unknown.
            if (gpxIdx >= s.startIdx && gpxIdx <= s.endIdx) return !s.isPaved;
        }
        return null;
    }

    private static String surfaceLabelAt(List<PreRenderedData.SurfaceSegment> segs, int gpxIdx) {
        for (PreRenderedData.SurfaceSegment s : segs) {
            // Only the first covering segment is looked at; with no usable text there, it falls
            // through to "unpaved".
            if (gpxIdx >= s.startIdx && gpxIdx <= s.endIdx) {
                if (s.surface != null && !s.surface.isEmpty()) return s.surface;
                if (s.highway != null && !s.highway.isEmpty()) return s.highway;
                break;
            }
        }
        return "unpaved";
    }

    private static void applyWarnings(List<OpenRallyEntry> entries,
                                      @Nullable List<PreRenderedData.Warning> warnings) {
        if (warnings == null || warnings.isEmpty()) return;
        for (PreRenderedData.Warning w : warnings) {
            int warnDanger;
            String warnText;
            if ("SLOPE".equals(w.type)) {
                double magPct = Math.abs(w.val);
                // Grade magnitude bands: 25% or more gives 3, 20% gives 2, anything lower gives 1.
                // For example, -22 gives danger 2 and "Steep descent 22%".
                warnDanger = magPct >= 25 ? 3 : magPct >= 20 ? 2 : 1;
                String dir = w.val < 0 ? "descent" : "climb";
                warnText = "Steep " + dir + " " + Math.round(magPct) + "%";
            } else if ("UNPAVED".equals(w.type)) {
                warnDanger = 1;
                warnText = "Unpaved ";
                double m = w.len;
                if (m >= 1000) {
                    // Rounds to tenths of a kilometre: 1250 m gives 1.3 km, 2000 m prints as "2
                    // km", and 999 m stays "999 m".
                    double km = Math.round(m / 100.0) / 10.0;
                    warnText += (km == Math.floor(km) ? String.valueOf((int) km) : String.valueOf(km)) + " km";
                } else {
                    warnText += Math.round(m) + " m";
                }
            } else continue;

            // The warning goes on the row whose cumulative distance is closest to it and within 60
            // m; if no row is that close, the warning is dropped.
            OpenRallyEntry target = nearestByDist(entries, w.dist, 60.0);
            if (target == null) continue;
            target.setDanger(Math.max(target.getDanger(), warnDanger));
            appendNote(target, warnText);
        }
    }

    private static void applyMaxspeedZones(List<OpenRallyEntry> entries,
                                           @Nullable List<PreRenderedData.Regulation> regs) {
        if (regs == null || regs.isEmpty()) return;
        List<PreRenderedData.Regulation> kept = new ArrayList<>();
        for (PreRenderedData.Regulation r : regs) {
            // Only positive MAXSPEED regulations count; other types are ignored.
            if ("MAXSPEED".equals(r.type) && r.val > 0) kept.add(r);
        }
        if (kept.isEmpty()) return;
        // Sorting by start distance lets the loop below stop at the first zone beyond the row.
        kept.sort((a, b) -> Double.compare(a.dist, b.dist));

        for (OpenRallyEntry e : entries) {
            if (e.getSpeedLimit() > 0) continue;  // instruction already set it
            double distM = e.getCumulativeDistanceKm() * 1000.0;
            int val = 0;
            for (PreRenderedData.Regulation zone : kept) {
                // The row takes the value of the last zone starting at or before it. With zones at
                // 0 m (50) and 2000 m (90), a row at 2.5 km gets 90. A row before the first zone
                // gets no limit.
                if (zone.dist <= distM) val = zone.val; else break;
            }
            if (val > 0) e.setSpeedLimit(val);
        }
    }

    @Nullable
    private static OpenRallyEntry nearestByDist(List<OpenRallyEntry> entries, double targetM, double maxDeltaM) {
        OpenRallyEntry nearest = null;
        double bestDelta = Double.MAX_VALUE;
        for (OpenRallyEntry e : entries) {
            double delta = Math.abs(e.getCumulativeDistanceKm() * 1000.0 - targetM);
            // Strict less-than keeps the earlier row on a tie; since entries are sorted by then,
            // that is the row nearer the start.
            if (delta <= maxDeltaM && delta < bestDelta) {
                nearest = e;
                bestDelta = delta;
            }
        }
        return nearest;
    }

    private static void appendNote(OpenRallyEntry e, String note) {
        if (note == null || note.isEmpty()) return;
        String cur = e.getDescription();
        if (cur == null || cur.isEmpty()) { e.setDescription(note); return; }
        // A note already present as a whole line is not added again, so repeated warnings at one
        // row do not stack.
        for (String line : cur.split("\n")) if (line.equals(note)) return;
        e.setDescription(cur + "\n" + note);
    }

    // ---------- Shared helpers ----------

    @Nullable
    private static OpenRallyEntry findEntryWithin(List<OpenRallyEntry> entries, double lat, double lon, double radiusM) {
        for (OpenRallyEntry e : entries) {
            // Returns the first match in list order, not the nearest one.
            if (RoadbookGeometry.distanceMeters(e.getLat(), e.getLon(), lat, lon) <= radiusM) return e;
        }
        return null;
    }

    private static void sortByCumulativeAndComputePartials(List<OpenRallyEntry> entries) {
        // After sorting, each partial is the gap to the previous row, and the first row's partial
        // equals its own cumulative distance.
        entries.sort((a, b) -> Float.compare(a.getCumulativeDistanceKm(), b.getCumulativeDistanceKm()));
        float prev = 0f;
        for (OpenRallyEntry e : entries) {
            float p = e.getCumulativeDistanceKm() - prev;
            // Clamped so a partial never goes below zero.
            if (p < 0) p = 0;
            e.setPartialDistanceKm(p);
            prev = e.getCumulativeDistanceKm();
        }
    }

    @NonNull
    private OpenRallyEntry baseEntry(double lat, double lon, double cumDistM) {
        OpenRallyEntry e = new OpenRallyEntry();
        e.setLat(lat);
        e.setLon(lon);
        e.setCumulativeDistanceKm((float) (cumDistM / 1000.0));
        // Every row starts with a 50 m open radius and a 20 m clear radius; applyNavCard may widen
        // the open radius later.
        e.setOpenRadiusMeters(50f);
        e.setClearRadiusMeters(20f);
        return e;
    }

    private void attachTulip(OpenRallyEntry entry, List<GpxPoint> before, List<GpxPoint> after, double inboundBearingDeg) {
        String png = TulipRenderer.renderToBase64(before, after, inboundBearingDeg, DisplayUtils::dp);
        // When rendering yields null, the row simply has no tulip.
        if (png != null) entry.setTulipBase64(png);
    }

    private void attachRoundaboutTulip(OpenRallyEntry entry, int exitNumber, double turnAngleDeg) {
        String png = TulipRenderer.renderRoundaboutToBase64(
                exitNumber,
                RoadbookGeometry.isLeftHandTraffic(entry.getLat(), entry.getLon()),
                turnAngleDeg,
                DisplayUtils::dp);
        if (png != null) entry.setTulipBase64(png);
    }

    /**
     * Outbound runs from idx to the point about a window ahead; inbound runs from about a window
     * back to idx. If the walk cannot move, the adjacent point is used, and at either end of the
     * polyline both points can be the same.
     */
    private static double bearingAtIndex(List<GpxPoint> polyline, double[] cumDist, int idx, boolean outbound) {
        if (outbound) {
            int fwd = walkForward(cumDist, idx, TULIP_WINDOW_METERS);
            if (fwd == idx) fwd = Math.min(idx + 1, polyline.size() - 1);
            GpxPoint from = polyline.get(idx), to = polyline.get(fwd);
            return RoadbookGeometry.bearingDegrees(from.getLat(), from.getLon(), to.getLat(), to.getLon());
        }
        int back = walkBack(cumDist, idx, TULIP_WINDOW_METERS);
        if (back == idx) back = Math.max(idx - 1, 0);
        GpxPoint from = polyline.get(back), to = polyline.get(idx);
        return RoadbookGeometry.bearingDegrees(from.getLat(), from.getLon(), to.getLat(), to.getLon());
    }

    private static int walkBack(double[] cumDist, int centerIdx, double meters) {
        // Stops at the first point at least the given distance back, or at index 0. For example,
        // with points every 20 m and 75 m asked, it goes back four points, 80 m.
        double target = cumDist[centerIdx] - meters;
        int i = centerIdx;
        while (i > 0 && cumDist[i] > target) i--;
        return i;
    }

    private static int walkForward(double[] cumDist, int centerIdx, double meters) {
        // Mirror of walkBack: it stops at the first point at least the given distance ahead, or at
        // the last index.
        double target = cumDist[centerIdx] + meters;
        int last = cumDist.length - 1;
        int i = centerIdx;
        while (i < last && cumDist[i] < target) i++;
        return i;
    }

    private static String capitalise(String s) {
        if (s == null || s.isEmpty()) return "";
        // Only the first character is upper-cased, using US locale rules so the result does not
        // depend on the device language; null or empty input gives an empty string.
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    // Path length taken on each side of a point for tulip slices and bearings.
    private static final double TULIP_WINDOW_METERS = 75.0;
}
