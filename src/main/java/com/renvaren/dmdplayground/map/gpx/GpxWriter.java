/*
 * Turns a GPX model into GPX 1.1 XML bytes by appending hand-built markup to one StringBuilder, in
 * the fixed order metadata, waypoints, routes, tracks. Routes get extension blocks under the rumo,
 * gpxx and dmd prefixes. writePreRendered derives a dmd:PreRendered block from the route's
 * calculated points: a coordinate list, instructions with along-route distances, and summary
 * stats. buildPreRenderedBlockXml produces that same block on its own. Shared haversine and
 * cumulative-distance helpers feed both the instruction distances and the paved ratio, and the
 * only shared state is a static date formatter locked inside formatTime.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serializes a {@link GpxFile} to GPX XML bytes.
 * Writes pre-rendered data via the {@code dmd} namespace extension.
 */
public class GpxWriter {

    /**
     * One formatter is shared by every call; SimpleDateFormat keeps mutable state, so formatTime
     * locks on it before each use.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT;

    static {
        // The pattern writes a literal Z suffix, so the zone has to be set to UTC on the next line
        // for the text to match that suffix; Locale.US keeps the digits ASCII.
        ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Produces GPX 1.1 XML bytes from the given model.
     */
    public static byte[] toGpxBytes(GpxFile gpxFile) {
        // The whole document is built in memory and encoded only once at the end; text values are
        // escaped field by field, while numeric attributes are written without escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx version=\"1.1\" creator=\"DMD2\"\n");
        sb.append("     xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
        sb.append("     xmlns:rumo=\"https://www.rumoadventures.com/xmlschemas/GpxExtensions/v1\"\n");
        sb.append("     xmlns:gpxx=\"https://www.garmin.com/xmlschemas/GpxExtensions/v3\"\n");
        // All four namespaces are declared on the root element, so the rumo, gpxx and dmd prefixes
        // used deeper inside extensions resolve anywhere below.
        sb.append("     xmlns:dmd=\"https://gpx-ext.example/ns/gpx/1\">\n");

        // Metadata
        if (gpxFile.getName() != null) {
            sb.append("  <metadata>\n");
            sb.append("    <name>").append(escapeXml(gpxFile.getName())).append("</name>\n");
            sb.append("  </metadata>\n");
        }

        // Waypoints
        for (GpxWaypoint wpt : gpxFile.getWaypoints()) {
            // formatCoord writes a plain decimal with '.' as the decimal mark, regardless of
            // locale and without exponent notation.
            sb.append("  <wpt lat=\"").append(formatCoord(wpt.getLat())).append("\" lon=\"").append(formatCoord(wpt.getLon())).append("\">\n");
            // An elevation of exactly 0 is treated as unset and not written; any other value uses
            // Java's default double text, e.g. 12.5 stays 12.5.
            if (wpt.getEle() != 0) {
                sb.append("    <ele>").append(wpt.getEle()).append("</ele>\n");
            }
            if (wpt.getName() != null && !wpt.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(wpt.getName())).append("</name>\n");
            }
            if (wpt.getDesc() != null && !wpt.getDesc().isEmpty()) {
                sb.append("    <desc>").append(escapeXml(wpt.getDesc())).append("</desc>\n");
            }
            if (wpt.getSym() != null && !wpt.getSym().isEmpty()) {
                sb.append("    <sym>").append(escapeXml(wpt.getSym())).append("</sym>\n");
            }
            // Extensions are appended after sym, so they are the last child of wpt, which is where
            // GPX places them.
            writeWaypointExtensions(sb, wpt);
            sb.append("  </wpt>\n");
        }

        // Routes
        for (GpxRoute route : gpxFile.getRoutes()) {
            sb.append("  <rte>\n");
            if (route.getName() != null && !route.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(route.getName())).append("</name>\n");
            }
            // The route's extensions element is opened unconditionally, so an empty extensions
            // pair is written when there is no profile, no colour and no pre-rendered data.
            sb.append("    <extensions>\n");

            // Routing profile and adventure settings live under rumo namespace
            if (route.getRoutingProfile() != null && !route.getRoutingProfile().isEmpty()) {
                sb.append("      <rumo:RouteExtension>\n");
                sb.append("        <rumo:RoutingProfile>")
                        .append(escapeXml(route.getRoutingProfile()))
                        .append("</rumo:RoutingProfile>\n");
                if (route.getAdventureSettings() != null && !route.getAdventureSettings().isEmpty()) {
                    sb.append("        <rumo:AdventureSettings>")
                            .append(escapeXml(route.getAdventureSettings()))
                            .append("</rumo:AdventureSettings>\n");
                }
                sb.append("      </rumo:RouteExtension>\n");
            }

            // Colour written as gpxx:DisplayColor
            String routeColour = route.getUserColor() != null ? route.getUserColor() : route.getColor();
            if (routeColour != null && !routeColour.isEmpty()) {
                sb.append("      <gpxx:RouteExtension>\n");
                sb.append("        <gpxx:DisplayColor>").append(escapeXml(routeColour)).append("</gpxx:DisplayColor>\n");
                sb.append("      </gpxx:RouteExtension>\n");
            }

            // Pre-rendered data, if available
            writePreRendered(sb, route, "      ");
            sb.append("    </extensions>\n");

            // Route points come after the extensions element and keep the order of the model's
            // point list.
            for (GpxPoint pt : route.getPoints()) {
                sb.append("    <rtept lat=\"").append(formatCoord(pt.getLat())).append("\" lon=\"").append(formatCoord(pt.getLon())).append("\">\n");
                if (pt.getEle() != 0) {
                    sb.append("      <ele>").append(pt.getEle()).append("</ele>\n");
                }
                // Only positive epoch millisecond values are written, as UTC seconds through
                // formatTime; 0 and negative times are skipped.
                if (pt.getTime() > 0) {
                    sb.append("      <time>").append(formatTime(pt.getTime())).append("</time>\n");
                }
                if (pt.getName() != null && !pt.getName().isEmpty()) {
                    sb.append("      <name>").append(escapeXml(pt.getName())).append("</name>\n");
                }
                sb.append("    </rtept>\n");
            }
            sb.append("  </rte>\n");
        }

        // Tracks
        for (GpxTrack trk : gpxFile.getTracks()) {
            sb.append("  <trk>\n");
            if (trk.getName() != null && !trk.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(trk.getName())).append("</name>\n");
            }
            if (trk.getComment() != null && !trk.getComment().isEmpty()) {
                sb.append("    <cmt>").append(escapeXml(trk.getComment())).append("</cmt>\n");
            }
            if (trk.getDescription() != null && !trk.getDescription().isEmpty()) {
                sb.append("    <desc>").append(escapeXml(trk.getDescription())).append("</desc>\n");
            }
            // Colour as gpxx:DisplayColor
            String trkColour = trk.getUserColor() != null ? trk.getUserColor() : trk.getColor();
            if (trkColour != null && !trkColour.isEmpty()) {
                sb.append("    <extensions>\n");
                sb.append("      <gpxx:TrackExtension>\n");
                sb.append("        <gpxx:DisplayColor>").append(escapeXml(trkColour)).append("</gpxx:DisplayColor>\n");
                sb.append("      </gpxx:TrackExtension>\n");
                sb.append("    </extensions>\n");
            }
            // Each inner list becomes one trkseg in order, and an empty list still yields an empty
            // trkseg pair.
            for (List<GpxPoint> seg : trk.getSegments()) {
                sb.append("    <trkseg>\n");
                for (GpxPoint pt : seg) {
                    sb.append("      <trkpt lat=\"").append(formatCoord(pt.getLat())).append("\" lon=\"").append(formatCoord(pt.getLon())).append("\">\n");
                    if (pt.getEle() != 0) {
                        sb.append("        <ele>").append(pt.getEle()).append("</ele>\n");
                    }
                    if (pt.getTime() > 0) {
                        sb.append("        <time>").append(formatTime(pt.getTime())).append("</time>\n");
                    }
                    sb.append("      </trkpt>\n");
                }
                sb.append("    </trkseg>\n");
            }
            sb.append("  </trk>\n");
        }

        sb.append("</gpx>\n");
        // UTF-8 matches the encoding named in the XML declaration written first.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // -----------------------------------------------------------------------
    // Private: waypoint extensions
    // -----------------------------------------------------------------------

    private static void writeWaypointExtensions(StringBuilder sb, GpxWaypoint wpt) {
        // The navigation card is written when any of its fields differs from the default: the show
        // flag set, a warning distance other than 1000, or a non-empty message.
        boolean hasNav = wpt.isShowNavigationCard()
                || wpt.getWarningDistanceM() != 1000
                || (wpt.getWarningMessage() != null && !wpt.getWarningMessage().isEmpty());
        boolean hasPriority = wpt.isPriority();

        if (!hasNav && !hasPriority) {
            return;
        }

        sb.append("    <extensions>\n");
        if (hasNav) {
            sb.append("      <dmd:NavigationCard>\n");
            // Once the card is written, show and distance are always included, even at their
            // default values, so a reader gets the full card state.
            sb.append("        <dmd:show>")
                    .append(wpt.isShowNavigationCard() ? "true" : "false")
                    .append("</dmd:show>\n");
            sb.append("        <dmd:distance>")
                    .append(wpt.getWarningDistanceM())
                    .append("</dmd:distance>\n");
            if (wpt.getWarningMessage() != null && !wpt.getWarningMessage().isEmpty()) {
                sb.append("        <dmd:message>")
                        .append(escapeXml(wpt.getWarningMessage()))
                        .append("</dmd:message>\n");
            }
            sb.append("      </dmd:NavigationCard>\n");
        }
        if (hasPriority) {
            sb.append("      <dmd:Priority>true</dmd:Priority>\n");
        }
        sb.append("    </extensions>\n");
    }

    // -----------------------------------------------------------------------
    // Public static: build <dmd:PreRendered> XML block for standalone use
    // -----------------------------------------------------------------------

    /**
     * Builds the trimmed {@code <dmd:PreRendered>...</dmd:PreRendered>} XML
     * block for the given {@link GpxRoute} using the same data used in GPX
     * serialization.  Returns an empty string if no data is available.
     */
    public static String buildPreRenderedBlockXml(GpxRoute route) {
        // A null route returns the same empty string as a route with nothing to pre-render.
        if (route == null) return "";
        StringBuilder sb = new StringBuilder(256);
        // Reuses the full writer's six-space indent, then trim strips the leading indent and the
        // trailing newline while inner lines keep their relative indentation.
        writePreRendered(sb, route, "      ");
        return sb.toString().trim();
    }

    // -----------------------------------------------------------------------
    // Private: pre-rendered data
    // -----------------------------------------------------------------------

    /**
     * Computes and writes the full {@code <dmd:PreRendered>} block:
     * <ol>
     *   <li>{@code <dmd:CalculatedRoute>} calculated route points</li>
     *   <li>{@code <dmd:Instructions>} instruction list with cumulative distances</li>
     *   <li>{@code <dmd:Stats>} elevation, distance, time, paved-ratio,
     *       and max/min slope computed from the calculated route</li>
     * </ol>
     * Nothing is written if there are no calculated points, if any route
     * point is disabled, or if the hash is empty.
     */
    private static void writePreRendered(StringBuilder sb, GpxRoute route, String extIndent) {
        // Every early return below happens before anything is appended, so an aborted call leaves
        // the builder untouched.
        List<GpxPoint> calcPoints = route.getCalculatedPoints();
        if (calcPoints == null || calcPoints.isEmpty()) {
            return;
        }

        // Skip the block entirely when any route point is disabled.
        for (GpxPoint rp : new ArrayList<>(route.getPoints())) {
            if (rp != null && !rp.isEnabled()) {
                return;
            }
        }

        String profile = route.getRoutingProfile() != null ? route.getRoutingProfile() : "";
        // The hash is computed from the route points and the profile, with a missing profile
        // passed as an empty string; an empty hash aborts the block.
        String hash = PreRenderedData.computeHash(route.getPoints(), profile);
        if (hash.isEmpty()) return;

        // Open <dmd:PreRendered>
        sb.append(extIndent)
                .append("<dmd:PreRendered version=\"1\" hash=\"").append(hash)
                .append("\" profile=\"").append(escapeXml(profile)).append("\">\n");

        // ── CalculatedRoute (lat,lon,ele triples separated by ';')
        sb.append(extIndent).append("  <dmd:CalculatedRoute>");
        // Points are joined with ';', using six decimals for lat/lon and one for elevation; for
        // example 45.1234567, 7.5, 300.04 becomes 45.123457,7.500000,300.0.
        for (int i = 0; i < calcPoints.size(); i++) {
            if (i > 0) sb.append(';');
            GpxPoint p = calcPoints.get(i);
            sb.append(String.format(Locale.US, "%.6f,%.6f,%.1f", p.getLat(), p.getLon(), p.getEle()));
        }
        sb.append("</dmd:CalculatedRoute>\n");

        // ── Instructions (computed from current calc route) ──────────────────
        List<InstructionPoint> instructions = route.getInstructionPoints();
        if (instructions != null && !instructions.isEmpty()) {
            sb.append(extIndent).append("  <dmd:Instructions>\n");
            // Cumulative distances along the calculated route are computed once and reused for
            // every instruction lookup.
            double[] cumDist = computeCumulativeDistances(calcPoints);
            for (InstructionPoint inst : instructions) {
                if (inst.isSlightTurnNoise()) continue;
                String type = mapInstructionToType(inst.getInstruction());
                // dist is the cumulative distance of the calculated point nearest the instruction,
                // not a projection onto the line, so it moves in whole-point steps.
                double distM = findClosestDistance(inst.getLat(), inst.getLon(), calcPoints, cumDist);
                sb.append(extIndent)
                        .append("    <dmd:I lat=\"").append(String.format(Locale.US, "%.6f", inst.getLat()))
                        .append("\" lon=\"").append(String.format(Locale.US, "%.6f", inst.getLon()))
                        .append("\" type=\"").append(type)
                        .append("\" dist=\"").append(String.format(Locale.US, "%.0f", distM))
                        .append("\"");
                // The exit number is parsed from the text after 'Take exit ', so 'Take exit 3'
                // gives exit="3". A tail such as '2 onto' fails to parse and is ignored, 0 or
                // negative values are left out, and bare 'Take exit' maps to ROUNDABOUT but gets
                // no exit attribute.
                if ("ROUNDABOUT".equals(type) && inst.getInstruction() != null
                        && inst.getInstruction().startsWith("Take exit ")) {
                    try {
                        int exit = Integer.parseInt(
                                inst.getInstruction().substring("Take exit ".length()).trim());
                        if (exit > 0) sb.append(" exit=\"").append(exit).append("\"");
                    } catch (NumberFormatException ignore) {}
                }
                if (inst.getRoadName() != null && !inst.getRoadName().isEmpty()) {
                    sb.append(" road=\"").append(escapeXml(inst.getRoadName())).append("\"");
                }
                if (inst.getRoadRef() != null && !inst.getRoadRef().isEmpty()) {
                    sb.append(" ref=\"").append(escapeXml(inst.getRoadRef())).append("\"");
                }
                if (inst.getDestination() != null && !inst.getDestination().isEmpty()) {
                    sb.append(" dest=\"").append(escapeXml(inst.getDestination())).append("\"");
                }
                if (inst.getJunctionRef() != null && !inst.getJunctionRef().isEmpty()) {
                    sb.append(" jref=\"").append(escapeXml(inst.getJunctionRef())).append("\"");
                }
                if (inst.getDestinationRef() != null && !inst.getDestinationRef().isEmpty()) {
                    sb.append(" destref=\"").append(escapeXml(inst.getDestinationRef())).append("\"");
                }
                if (inst.hasStopSign()) {
                    sb.append(" stop=\"1\"");
                }
                if (inst.hasGiveWay()) {
                    sb.append(" gw=\"1\"");
                }
                if (inst.hasRoundaboutTurnAngle()) {
                    sb.append(" rba=\"").append(String.format(Locale.US, "%.1f", inst.getRoundaboutTurnAngleDeg())).append("\"");
                }
                // Lane turns are joined with '|' in list order and escaped as one attribute value.
                if (inst.hasLaneTurns()) {
                    StringBuilder lanesCsv = new StringBuilder();
                    List<String> lt = inst.getLaneTurns();
                    for (int i = 0; i < lt.size(); i++) { if (i > 0) lanesCsv.append('|'); lanesCsv.append(lt.get(i)); }
                    sb.append(" lanes=\"").append(escapeXml(lanesCsv.toString())).append("\"");
                }
                if (inst.isPassthrough()) {
                    sb.append(" pass=\"1\"");
                }
                if (inst.hasMaxSpeed()) {
                    // maxspeed is appended as-is in its default text form, with no locale
                    // formatting.
                    sb.append(" maxspeed=\"").append(inst.getMaxSpeed()).append("\"");
                }
                sb.append("/>\n");
            }
            sb.append(extIndent).append("  </dmd:Instructions>\n");
        }

        // ── Stats (elevation + distance + time, computed from route) ─────────
        double totalDistM = 0, totalAscentM = 0, totalDescentM = 0;
        // Both slopes start at 0, so maxSlope never goes below 0 and minSlope never above 0, even
        // on a route that only descends.
        double maxSlope = 0, minSlope = 0;
        // The extreme starting values let the first point set both bounds, and points with
        // elevation 0 are still counted in the range.
        double minElevation = Double.MAX_VALUE;
        double maxElevation = -Double.MAX_VALUE;
        for (int i = 0; i < calcPoints.size(); i++) {
            GpxPoint cur = calcPoints.get(i);
            if (cur.getEle() < minElevation) minElevation = cur.getEle();
            if (cur.getEle() > maxElevation) maxElevation = cur.getEle();
            // The first point only affects the elevation range, because it has no preceding
            // segment.
            if (i == 0) continue;
            GpxPoint prev = calcPoints.get(i - 1);
            double segDist = haversineM(prev.getLat(), prev.getLon(), cur.getLat(), cur.getLon());
            totalDistM += segDist;
            double eleDiff = cur.getEle() - prev.getEle();
            // A zero elevation difference falls into the else branch and adds 0 to the descent.
            if (eleDiff > 0) totalAscentM += eleDiff;
            else totalDescentM += Math.abs(eleDiff);
            // Slope is taken only over segments longer than 5 m, so near-duplicate points with an
            // elevation step cannot produce extreme grades; 10 m up over 200 m gives 5.0 percent.
            if (segDist > 5) {
                double slope = (eleDiff / segDist) * 100.0;
                if (slope > maxSlope) maxSlope = slope;
                if (slope < minSlope) minSlope = slope;
            }
        }
        if (minElevation == Double.MAX_VALUE) minElevation = 0;
        if (maxElevation == -Double.MAX_VALUE) maxElevation = 0;

        // Time: prefer adjusted router time, fall back to cached PreRenderedData value
        PreRenderedData cached = route.getPreRendered();
        PreRenderedData.Stats cachedStats = (cached != null ? cached.getStats() : null);
        double timeSec;
        // A positive router time is passed to GpxProgressTracker.adjustTravelTime together with
        // the distance in km and the profile. Otherwise the cached stats time is used when
        // positive, else 0.
        if (route.getRouterTotalTimeSec() > 0) {
            timeSec = GpxProgressTracker.adjustTravelTime(route.getRouterTotalTimeSec(), totalDistM / 1000.0, profile);
        } else {
            timeSec = (cachedStats != null && cachedStats.time > 0 ? cachedStats.time : 0);
        }
        // Negative results are clamped so the time attribute is never below 0.
        if (timeSec < 0) {
            timeSec = 0;
        }

        // Paved ratio: compute from surface spans if present, else cached value, else 100
        int pavedPct = computePavedPercent(cached != null ? cached.getSurface() : null, calcPoints, totalDistM);
        if (pavedPct < 0 && cachedStats != null) {
            pavedPct = Math.min(100, Math.max(0, cachedStats.paved));
        }
        if (pavedPct < 0) pavedPct = 100;

        // Distance, gain, loss and time are rounded to whole units with %.0f, and elevations and
        // slopes to one decimal, all with Locale.US decimal points.
        sb.append(extIndent).append("  <dmd:Stats")
                .append(" dist=\"").append(String.format(Locale.US, "%.0f", totalDistM)).append("\"")
                .append(" gain=\"").append(String.format(Locale.US, "%.0f", totalAscentM)).append("\"")
                .append(" loss=\"").append(String.format(Locale.US, "%.0f", totalDescentM)).append("\"")
                .append(" eleMin=\"").append(String.format(Locale.US, "%.1f", minElevation)).append("\"")
                .append(" eleMax=\"").append(String.format(Locale.US, "%.1f", maxElevation)).append("\"")
                .append(" time=\"").append(String.format(Locale.US, "%.0f", timeSec)).append("\"")
                .append(" paved=\"").append(pavedPct).append("\"")
                .append(" maxSlope=\"").append(String.format(Locale.US, "%.1f", maxSlope)).append("\"")
                .append(" minSlope=\"").append(String.format(Locale.US, "%.1f", minSlope)).append("\"")
                .append("/>\n");

        // Close <dmd:PreRendered>
        sb.append(extIndent).append("</dmd:PreRendered>\n");
    }

    // -----------------------------------------------------------------------
    // Private: instruction type mapping
    // -----------------------------------------------------------------------

    private static String mapInstructionToType(String instruction) {
        // Matching is exact and case-sensitive, so 'Right' maps to UNKNOWN while 'right' maps to
        // RIGHT.
        if (instruction == null) return "UNKNOWN";
        switch (instruction) {
            case "straight":       return "STRAIGHT";
            case "u-turn":         return "U_TURN";
            case "slight right":   return "SLIGHT_RIGHT";
            case "right":          return "RIGHT";
            case "sharp right":    return "SHARP_RIGHT";
            case "slight left":    return "SLIGHT_LEFT";
            case "left":           return "LEFT";
            case "sharp left":     return "SHARP_LEFT";
            case "keep right":     return "KEEP_RIGHT";
            case "keep left":      return "KEEP_LEFT";
            case "exit left":      return "EXIT_LEFT";
            case "exit right":     return "EXIT_RIGHT";
            case "destination":
            case "finish":
            case "Route Destination":
                return "DESTINATION";
            default:
                // Any text that starts with 'Take exit', with or without a number after it, maps
                // to ROUNDABOUT.
                if (instruction.startsWith("Take exit")) return "ROUNDABOUT";
                return "UNKNOWN";
        }
    }

    // -----------------------------------------------------------------------
    // Private: paved-ratio computation from surface spans
    // -----------------------------------------------------------------------

    private static int computePavedPercent(List<PreRenderedData.SurfaceSegment> spans,
                                           List<GpxPoint> points, double totalDistM) {
        // Returns -1 as a no-answer signal when there are no spans, fewer than two points, or no
        // distance, which also keeps the division below away from zero.
        if (spans == null || spans.isEmpty() || points.size() < 2) return -1;
        if (totalDistM <= 0) return -1;
        double[] cumDist = computeCumulativeDistances(points);
        int maxIdx = cumDist.length - 1;
        double pavedDist = 0;
        for (PreRenderedData.SurfaceSegment span : spans) {
            if (span == null || !span.isPaved) continue;
            // Span indices are clamped into the point range, and the end is forced to be at least
            // the start. With 10 points, a span 8..15 becomes 8..9, and a reversed span 5..3
            // becomes 5..5 and adds nothing.
            int s = Math.max(0, Math.min(maxIdx, span.startIdx));
            int e = Math.max(s, Math.min(maxIdx, span.endIdx));
            // Overlapping paved spans are each counted in full, which is why the ratio is capped
            // at 1 below.
            double spanDist = cumDist[e] - cumDist[s];
            if (spanDist > 0) pavedDist += spanDist;
        }
        double ratio = pavedDist / totalDistM;
        if (ratio < 0) ratio = 0;
        if (ratio > 1) ratio = 1;
        // Math.round rounds half up, so a ratio of 0.875 gives 88.
        return (int) Math.round(ratio * 100.0);
    }

    // -----------------------------------------------------------------------
    // Private: geometry helpers
    // -----------------------------------------------------------------------

    /** Returns a cumulative-distance array parallel to {@code points}. */
    private static double[] computeCumulativeDistances(List<GpxPoint> points) {
        // Needs at least one point because cum[0] is written unconditionally; both callers check
        // for non-empty input first.
        double[] cum = new double[points.size()];
        cum[0] = 0;
        for (int i = 1; i < points.size(); i++) {
            cum[i] = cum[i - 1] + haversineM(
                    points.get(i - 1).getLat(), points.get(i - 1).getLon(),
                    points.get(i).getLat(),     points.get(i).getLon());
        }
        return cum;
    }

    /**
     * Returns the cumulative distance (metres) of the point in
     * {@code calcPoints} that is nearest to {@code (lat, lon)}.
     */
    private static double findClosestDistance(double lat, double lon,
                                              List<GpxPoint> calcPoints,
                                              double[] cumDist) {
        // A linear scan over every point; ties keep the earliest index, because only a strictly
        // smaller distance replaces the best.
        double minDist = Double.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 0; i < calcPoints.size(); i++) {
            double d = haversineM(lat, lon, calcPoints.get(i).getLat(), calcPoints.get(i).getLon());
            if (d < minDist) { minDist = d; bestIdx = i; }
        }
        return cumDist[bestIdx];
    }

    /** Haversine distance in metres. */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres, so results come out in metres.
        double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form stays numerically stable for both very short and near-antipodal
        // distances.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // -----------------------------------------------------------------------
    // Private: misc helpers
    // -----------------------------------------------------------------------

    private static String formatCoord(double v) {
        // NaN and infinities go through Double.toString, because BigDecimal.valueOf throws
        // NumberFormatException for them.
        if (Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
        // BigDecimal.valueOf keeps Double.toString's shortest digits, and toPlainString removes
        // the exponent; for example 1.0E-5 becomes 0.000010.
        return BigDecimal.valueOf(v).toPlainString();
    }

    private static String escapeXml(String s) {
        if (s == null) return "";
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String formatTime(long epochMillis) {
        // The lock serialises access to the shared formatter, so concurrent calls cannot corrupt
        // its internal calendar state.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.format(new Date(epochMillis));
        }
    }
}
