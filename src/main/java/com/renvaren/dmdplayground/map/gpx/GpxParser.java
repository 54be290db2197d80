/*
 * Turns GPX XML, read from a caller's stream or a content URI, into a GpxFile holding tracks,
 * routes and waypoints, and returns null if anything throws. A pull-parser loop hands each trk,
 * rte and wpt start tag to a nested parser. Each nested parser counts depth from its own start tag
 * and delegates known children to helpers that consume them whole. It then stops on its own end
 * tag, so the caller's next() resumes after it. Track segments are reordered by time or by
 * position and flattened into one, and extension blocks supply colors, routing settings and
 * pre-rendered route data.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stream-based GPX file parser using XmlPullParser.
 * Extracts tracks, routes, and waypoints from GPX files.
 */
public class GpxParser {
    
    private static final String TAG = "GpxParser";
    /**
     * Evaluated once when the class loads, so raising the log level for this tag later does not
     * enable the verbose messages below until the class is loaded again.
     */
    private static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);
    /**
     * Tried in this order by parseTime. The quoted 'Z' forms expect a literal trailing Z, the
     * unquoted Z forms read a numeric offset such as +0200, and the SSS forms expect exactly three
     * fraction digits, which normalizeFraction supplies beforehand.
     */
    private static final String[] GPX_DATE_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    };

    /**
     * SimpleDateFormat keeps mutable state while parsing, so each thread gets its own array of
     * formatters instead of sharing one across threads.
     */
    private static final ThreadLocal<SimpleDateFormat[]> GPX_DATE_FORMATS = ThreadLocal.withInitial(() -> {
        SimpleDateFormat[] formats = new SimpleDateFormat[GPX_DATE_PATTERNS.length];
        // All formatters use UTC, so a time ending in a literal Z is read as UTC rather than in
        // the device's own zone.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        for (int i = 0; i < GPX_DATE_PATTERNS.length; i++) {
            // Locale.US keeps parsing independent of the device locale.
            formats[i] = new SimpleDateFormat(GPX_DATE_PATTERNS[i], Locale.US);
            formats[i].setTimeZone(utc);
        }
        return formats;
    });

    /**
     * Parse a GPX file from InputStream.
     * 
     * @param inputStream The input stream to parse
     * @param fileName The name of the file (for GpxFile metadata)
     * @return Parsed GpxFile or null on error
     */
    public static GpxFile parseStream(InputStream inputStream, String fileName) {
        // A null stream is logged and yields null, the same result a parse failure gives.
        if (inputStream == null) {
            Log.e(TAG, "Input stream is null for: " + fileName);
            return null;
        }
        return parseInternal(inputStream, fileName, "stream://" + fileName);
    }

    /**
     * Parse a GPX file from a ContentResolver URI.
     * 
     * @param context Context for content resolver
     * @param uri The URI to parse
     * @param displayName Display name for the file
     * @return Parsed GpxFile or null on error
     */
    public static GpxFile parse(Context context, Uri uri, String displayName) {
        // try-with-resources closes the stream after parsing. Failures while opening or closing
        // it, such as a missing file or a refused permission, are caught here and turned into
        // null, while parse errors are already caught inside parseInternal.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for some providers; that case is logged and treated
            // as a failure.
            if (inputStream == null) {
                Log.e(TAG, "Could not open input stream for URI: " + uri);
                return null;
            }
            // The URI string becomes the file path, while displayName is only the name shown.
            return parseInternal(inputStream, displayName, uri.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to open GPX file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Internal parsing logic.
     */
    private static GpxFile parseInternal(InputStream inputStream, String displayName, String filePath) {
        try {
            // Created before parsing so recognized elements can be appended as they are met; it is
            // discarded if a later exception occurs.
            GpxFile gpxFile = new GpxFile(displayName, filePath);
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Because the parser is namespace-unaware, getName returns qualified names such as
            // gpxtpx:DisplayColor, which the nested parsers pass through stripPrefix. The names
            // compared in this loop are not stripped.
            factory.setNamespaceAware(false); // Treat namespaced tags as regular names
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(inputStream, null);
            
            int eventType = parser.getEventType();
            
            // Every start tag in the document is tested, not only the children of the gpx root;
            // anything not recognized is stepped over event by event.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    
                    // Each nested parser returns with the parser on the element's own end tag. The
                    // next() at the bottom of the loop then moves past it, so elements inside a
                    // consumed trk, rte or wpt never reach this loop.
                    if ("trk".equals(tagName)) {
                        GpxTrack track = parseTrack(parser);
                        if (track != null) {
                            gpxFile.getTracks().add(track);
                        }
                    } else if ("rte".equals(tagName)) {
                        GpxRoute route = parseRoute(parser);
                        if (route != null) {
                            gpxFile.getRoutes().add(route);
                        }
                    } else if ("wpt".equals(tagName)) {
                        GpxWaypoint waypoint = parseWaypoint(parser);
                        if (waypoint != null) {
                            gpxFile.getWaypoints().add(waypoint);
                        }
                    }
                }
                // Advancing once per iteration is enough because nested parsers leave the parser
                // exactly on their element's end tag.
                eventType = parser.next();
            }

            // A document with no recognized elements still yields a GpxFile with empty lists, not
            // null.
            return gpxFile;
        } catch (Exception e) {
            // Any failure, malformed XML included, discards everything already collected.
            Log.e(TAG, "Failed to parse GPX file: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Parse a track element.
     */
    private static GpxTrack parseTrack(XmlPullParser parser) throws Exception {
        // Called with the parser on the trk start tag. It collects one point list per trkseg,
        // metadata from direct children, and extension data.
        List<List<GpxPoint>> segments = new ArrayList<>();
        String name = "";
        String fallbackName = null;
        String description = null;
        String comment = null;
        String color = null;  // Track color from <extensions><DisplayColor>
        PreRenderedData preRendered = null;

        // Depth 1 is the trk element itself. Each start tag adds one and each end tag removes one,
        // so reaching 0 means this method has just read the matching trk end tag.
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                // depth == 2 limits name, desc and cmt to direct children of trk; the same tag at
                // depth 3, inside an unrecognized child, is stepped over.
                if ("name".equals(tagName) && depth == 2) {
                    name = readText(parser);
                    // readText consumes through the child's end tag, so this loop never sees that
                    // end tag and must undo the increment itself; the same pattern follows every
                    // helper call below.
                    depth--;
                } else if ("desc".equals(tagName) && depth == 2) {
                    description = readText(parser);
                    depth--;
                } else if ("cmt".equals(tagName) && depth == 2) {
                    comment = readText(parser);
                    depth--;
                } else if ("trkseg".equals(tagName)) {
                    // trkseg is matched at any depth inside the track. The one-element array is an
                    // out parameter so the segment parser can hand back a color alongside its
                    // points.
                    String[] segColorOut = new String[1];
                    List<GpxPoint> segmentPoints = parseTrackSegment(parser, segColorOut);
                    depth--;

                    // Segments without any valid point are not kept.
                    if (segmentPoints != null && !segmentPoints.isEmpty()) {
                        segments.add(segmentPoints);
                    }
                    // Capture color from first segment that has it
                    if (color == null && segColorOut[0] != null) {
                        // This only fills an empty color, so among segments the first one with a
                        // color wins. A non-null color from the track's own extensions replaces it
                        // whatever the element order, because that branch assigns unconditionally.
                        color = segColorOut[0];
                    }
                } else if ("extensions".equalsIgnoreCase(tagName)) {
                    TrackExtensionResult ext = parseTrackExtensionsFull(parser);
                    depth--;
                    if (ext.color != null) {
                        color = ext.color;
                    }
                    // Assigned on every extensions element, so the last one seen decides
                    // preRendered, and it becomes null when that block has no PreRendered child.
                    preRendered = ext.preRendered;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
            // Not advancing at depth 0 leaves the parser on the trk end tag, the position
            // parseInternal expects before it calls next().
            if (depth > 0) {
                eventType = parser.next();
            }
        }

        if (VERBOSE) {
            Log.v(TAG, "Parsed track: name='" + name + "' color='" + color + "' segments=" + segments.size());
        }
        // Order the segments and flatten them into a single segment.
        segments = mergeAndOrderSegments(segments);

        // name starts as an empty string, so a missing name element and an empty one are handled
        // alike.
        String trackName = !name.isEmpty() ? name : fallbackName;
        // segments now holds at most one list: the merged, ordered, flattened track.
        GpxTrack track = new GpxTrack(trackName, segments, color);
        // Empty description or comment text is not stored.
        if (description != null && !description.isEmpty()) {
            track.setDescription(description);
        }
        if (comment != null && !comment.isEmpty()) {
            track.setComment(comment);
        }
        if (preRendered != null) {
            track.setPreRendered(preRendered);
        }
        return track;
    }

    /**
     * Put the segments of a track in order and flatten them into one segment.
     *
     * <p>Empty segments are dropped; zero or one remaining segment is returned as is.
     * If every segment's first point has a timestamp, the segments are sorted by start time.
     * Otherwise the order is rebuilt from positional continuity: the chain starts at the
     * segment whose first point is furthest from any other segment's last point, and then
     * repeatedly continues with the nearest unused segment start.
     */
    private static List<List<GpxPoint>> mergeAndOrderSegments(List<List<GpxPoint>> segments) {
        // Builds a new list, so the caller's list is not modified; null and empty segments are
        // left out.
        List<List<GpxPoint>> nonEmpty = new ArrayList<>();
        for (List<GpxPoint> seg : segments) {
            if (seg != null && !seg.isEmpty()) nonEmpty.add(seg);
        }
        int n = nonEmpty.size();
        // With zero or one segment nothing is ordered or flattened, so the near-duplicate
        // filtering of flattenDroppingSeams is not applied to a single-segment track.
        if (n <= 1) return nonEmpty;

        // Detect missing timestamps: if ANY segment's first point has time <= 0
        // we treat the whole set as positional.
        boolean hasTimestamps = true;
        for (List<GpxPoint> seg : nonEmpty) {
            // parsePoint leaves time at 0 when a point has no time or its text cannot be parsed.
            // So one such start point among, say, three segments sends all three down the
            // positional path.
            if (seg.get(0).getTime() <= 0L) { hasTimestamps = false; break; }
        }

        if (hasTimestamps) {
            // Put the segments in start-time order, then flatten.
            ArrayList<List<GpxPoint>> sorted = new ArrayList<>(nonEmpty);
            // Long.compare avoids overflow from subtracting timestamps, and Collections.sort is
            // stable, so segments with equal start times keep their file order.
            Collections.sort(sorted, (a, b) -> Long.compare(a.get(0).getTime(), b.get(0).getTime()));
            return flattenDroppingSeams(sorted);
        }

        // Positional reconstruction for GPX files without timestamps.
        // Pick start = the segment whose first point is FURTHEST from any other
        // segment's last point (a true terminal segment in the chain).
        int startIdx = 0;
        // Starting below any real distance means the first candidate is always accepted, and the
        // strict comparison below keeps the lowest index on ties.
        double bestMinExternalDist = -1;
        // Worked case: three segments are stored as C, A, B but laid out A, then B, then C. A's
        // start lies far from every segment end, while B's start touches A's end and C's start
        // touches B's end. A therefore gets the largest minimum distance and becomes the start.
        for (int i = 0; i < n; i++) {
            GpxPoint fi = nonEmpty.get(i).get(0);
            double minDist = Double.POSITIVE_INFINITY;
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                List<GpxPoint> segJ = nonEmpty.get(j);
                GpxPoint lj = segJ.get(segJ.size() - 1);
                // Distance from the end of segment j to the start of segment i. Only ends are
                // compared with starts, since segments are never reversed.
                double d = segHaversineMeters(lj.getLat(), lj.getLon(), fi.getLat(), fi.getLon());
                if (d < minDist) minDist = d;
            }
            if (minDist > bestMinExternalDist) {
                bestMinExternalDist = minDist;
                startIdx = i;
            }
        }

        // Nearest-neighbour chain.
        boolean[] used = new boolean[n];
        // Greedy chaining that performs at most n*(n-1)/2 distance computations over all steps.
        java.util.List<Integer> order = new java.util.ArrayList<>();
        order.add(startIdx);
        used[startIdx] = true;
        // currentEnd is always the last point of the segment most recently added to the chain.
        GpxPoint currentEnd = nonEmpty.get(startIdx).get(nonEmpty.get(startIdx).size() - 1);
        // The start segment is already marked used, and each of the n-1 steps marks one more.
        for (int step = 1; step < n; step++) {
            int bestIdx = -1;
            double bestDist = Double.POSITIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (used[i]) continue;
                GpxPoint si = nonEmpty.get(i).get(0);
                double d = segHaversineMeters(currentEnd.getLat(), currentEnd.getLon(),
                        si.getLat(), si.getLon());
                // Strict less-than keeps the lowest index when two starts are equally close to the
                // current end.
                if (d < bestDist) { bestDist = d; bestIdx = i; }
            }
            // Segments are only reordered, never reversed, so each keeps the direction of its own
            // points.
            used[bestIdx] = true;
            order.add(bestIdx);
            currentEnd = nonEmpty.get(bestIdx).get(nonEmpty.get(bestIdx).size() - 1);
        }

        List<List<GpxPoint>> reordered = new ArrayList<>(n);
        for (Integer idx : order) reordered.add(nonEmpty.get(idx));
        return flattenDroppingSeams(reordered);
    }

    /**
     * Flatten a list of segments to a single list, with a small dedup heuristic
     * to drop near-duplicate points at segment boundaries
     */
    private static List<List<GpxPoint>> flattenDroppingSeams(List<List<GpxPoint>> segments) {
        // Each point is compared with the last point kept, within a segment as well as across
        // segment boundaries.
        List<GpxPoint> wp = new ArrayList<>();
        for (List<GpxPoint> seg : segments) {
            for (GpxPoint p : seg) {
                if (!wp.isEmpty()) {
                    GpxPoint last = wp.get(wp.size() - 1);
                    double d = segHaversineMeters(last.getLat(), last.getLon(), p.getLat(), p.getLon());
                    // Applies to every point, not only where segments meet. With points 0.3 m
                    // apart, the second is dropped and the third, 0.6 m from the kept first, is
                    // kept.
                    if (d < 0.5) continue; // drop near-duplicate at seam
                }
                wp.add(p);
            }
        }
        List<List<GpxPoint>> out = new ArrayList<>();
        // Wrapped in a one-element list so the result keeps the list-of-segments shape that
        // GpxTrack receives.
        out.add(wp);
        return out;
    }

    /**
     * Haversine great-circle distance in meters on a sphere of radius 6371 km. For example, 0.001
     * degrees of latitude along a meridian gives about 111.2 m.
     */
    private static double segHaversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371e3;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians, so R * c is the arc length along the sphere.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Parse a track segment (trkseg element) - without color capture.
     */
    private static List<GpxPoint> parseTrackSegment(XmlPullParser parser) throws Exception {
        // Passing null disables color capture, so extensions inside the segment are stepped over
        // by depth counting instead of being read.
        return parseTrackSegment(parser, null);
    }

    /**
     * Parse a track segment (trkseg element), optionally capturing extension color.
     * @param colorOut optional array of length 1 to receive the DisplayColor value found in extensions
     */
    private static List<GpxPoint> parseTrackSegment(XmlPullParser parser, String[] colorOut) throws Exception {
        // Called on the trkseg start tag; it returns when the matching end tag is reached and
        // leaves the parser on that tag.
        List<GpxPoint> points = new ArrayList<>();
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                // trkpt is accepted at any depth within the segment; parsePoint consumes the whole
                // point, hence the decrement.
                if ("trkpt".equals(tagName)) {
                    GpxPoint point = parsePoint(parser);
                    // Points with a missing or out-of-range coordinate come back null and are
                    // dropped.
                    if (point != null) {
                        points.add(point);
                    }
                    depth--;
                } else if ("extensions".equalsIgnoreCase(tagName) && colorOut != null) {
                    String color = parseExtensionsColor(parser);
                    if (color != null) {
                        // A later extensions block in the same segment overwrites an earlier
                        // color, but a block without a color leaves it untouched.
                        colorOut[0] = color;
                    }
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        return points;
    }

    /**
     * Parse a route element.
     */
    private static GpxRoute parseRoute(XmlPullParser parser) throws Exception {
        // Called on the rte start tag. Same depth scheme as parseTrack, but points go straight
        // into one list with no segment ordering.
        List<GpxPoint> points = new ArrayList<>();
        String name = "";
        String fallbackName = null;
        String color = null;
        String routingProfile = null;
        String adventureSettings = null;
        PreRenderedData preRendered = null;

        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                // Only a name directly under rte counts, as in parseTrack; rtept below is accepted
                // at any depth.
                if ("name".equals(tagName) && depth == 2) {
                    name = readText(parser);
                    depth--;
                } else if ("rtept".equals(tagName)) {
                    GpxPoint point = parsePoint(parser);
                    if (point != null) {
                        points.add(point);
                    }
                    depth--;
                } else if ("extensions".equalsIgnoreCase(tagName)) {
                    // Each extensions block can override color, profile and adventure settings
                    // with non-null values, while preRendered is always taken from the last block.
                    RouteExtensionResult ext = parseRouteExtensionsFull(parser);
                    depth--;
                    if (ext.color != null) {
                        color = ext.color;
                    }
                    if (ext.routingProfile != null) {
                        routingProfile = ext.routingProfile;
                    }
                    if (ext.adventureSettings != null) {
                        adventureSettings = ext.adventureSettings;
                    }
                    preRendered = ext.preRendered;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        if (VERBOSE) {
            Log.v(TAG, "Parsed route: name='" + name + "' color='" + color + "' profile='" + routingProfile + "' points=" + points.size());
        }

        // A route is returned even when it has no valid points.
        GpxRoute route = new GpxRoute(!name.isEmpty() ? name : fallbackName, points, color, routingProfile);
        if (adventureSettings != null && !adventureSettings.isEmpty()) {
            route.setAdventureSettings(adventureSettings);
        }
        if (preRendered != null) {
            route.setPreRendered(preRendered);
        }
        return route;
    }

    /**
     * Parse a waypoint element (wpt).
     */
    private static GpxWaypoint parseWaypoint(XmlPullParser parser) throws Exception {
        // Coordinates are read from attributes while the parser still sits on the wpt start tag,
        // before next() moves off it. Values outside ±90 and ±180 become NaN.
        double lat = parseCoordinate(parser.getAttributeValue(null, "lat"), 90);
        double lon = parseCoordinate(parser.getAttributeValue(null, "lon"), 180);
        String name = "";
        String description = "";
        double elevation = 0;
        String symbol = null;
        String type = null;
        WaypointExtensionData extensionData = null;

        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                // These children carry no depth check, so each tag is matched wherever it appears
                // inside wpt, except within children consumed by a helper.
                if ("name".equals(tagName)) {
                    name = readText(parser);
                    depth--;
                } else if ("desc".equals(tagName)) {
                    description = readText(parser);
                    depth--;
                } else if ("ele".equals(tagName)) {
                    // A missing or non-numeric elevation becomes 0.
                    elevation = parseDouble(readText(parser), 0);
                    depth--;
                } else if ("sym".equals(tagName)) {
                    symbol = readText(parser);
                    depth--;
                } else if ("type".equals(tagName)) {
                    type = readText(parser);
                    depth--;
                } else if ("extensions".equals(tagName)) {
                    // The extensions tag match just above is case-sensitive, unlike the track and
                    // route parsers; the prefix is already stripped.
                    extensionData = parseWaypointExtensions(parser);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        // The check comes after the whole element is consumed, so skipping a bad waypoint still
        // leaves the parser on its end tag and keeps the outer loop in step.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            Log.w(TAG, "Skipping waypoint with invalid lat/lon: name='" + name + "'");
            return null;
        }

        // Symbol selection:
        // - Use <sym> if present and non-empty
        // - Otherwise use <type> value (many GPX files store markers like "Water", "Fuel", "Waypoint", etc.)
        String effectiveSymbol = symbol;
        // With sym absent and type Water, the symbol becomes Water. If both are empty, the symbol
        // stays as read: null if sym was absent, empty if it was empty.
        if ((symbol == null || symbol.isEmpty()) && type != null && !type.isEmpty()) {
            effectiveSymbol = type;
        }

        if (VERBOSE) {
            Log.v(TAG, "Parsed waypoint: name='" + name + "' sym='" + symbol + "' type='" + type + "' effectiveSym='" + effectiveSymbol + "' navCard=" + (extensionData != null && extensionData.navCard != null) + "' priority=" + (extensionData != null && extensionData.priority));
        }

        GpxWaypoint waypoint = new GpxWaypoint(name, description, lat, lon, elevation, effectiveSymbol);
        // Without an extensions block carrying NavigationCard or Priority, none of these setters
        // run and the waypoint keeps its constructor values.
        if (extensionData != null) {
            if (extensionData.navCard != null) {
                waypoint.setShowNavigationCard(extensionData.navCard.show);
                waypoint.setWarningDistanceM(extensionData.navCard.distanceM);
                waypoint.setWarningMessage(extensionData.navCard.message);
            }
            // Priority is applied whenever any extension data exists, so a NavigationCard alone
            // sets priority to false.
            waypoint.setPriority(extensionData.priority);
        }

        return waypoint;
    }

    /**
     * Returns null unless a NavigationCard or Priority element is found; the data object is
     * created on the first of them.
     */
    private static WaypointExtensionData parseWaypointExtensions(XmlPullParser parser) throws Exception {
        WaypointExtensionData extensionData = null;
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                if ("NavigationCard".equalsIgnoreCase(tagName)) {
                    if (extensionData == null) {
                        extensionData = new WaypointExtensionData();
                    }
                    // A second NavigationCard replaces the first.
                    extensionData.navCard = parseNavigationCard(parser);
                    depth--;
                } else if ("Priority".equalsIgnoreCase(tagName)) {
                    String val = readText(parser);
                    if (extensionData == null) {
                        extensionData = new WaypointExtensionData();
                    }
                    // Only true, in any letter case, or 1 count as true; values like yes, or an
                    // empty element, give false.
                    extensionData.priority = "true".equalsIgnoreCase(val) || "1".equals(val);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        return extensionData;
    }

    /**
     * Fields start at the NavigationCardData defaults, so absent children keep show false, a
     * distance of 1000 and no message.
     */
    private static NavigationCardData parseNavigationCard(XmlPullParser parser) throws Exception {
        NavigationCardData navCard = new NavigationCardData();
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                if ("show".equalsIgnoreCase(tagName)) {
                    String val = readText(parser);
                    navCard.show = "true".equalsIgnoreCase(val) || "1".equals(val);
                    depth--;
                } else if ("distance".equalsIgnoreCase(tagName)) {
                    // Parsed as a double, truncated toward zero and clamped at 0. So 250.7 gives
                    // 250, -5 gives 0, and text that is not a number gives the 1000 fallback.
                    navCard.distanceM = Math.max(0, (int) parseDouble(readText(parser), 1000));
                    depth--;
                } else if ("message".equalsIgnoreCase(tagName)) {
                    navCard.message = readText(parser);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        return navCard;
    }

    /**
     * Parse a point element (trkpt, rtept).
     */
    private static GpxPoint parsePoint(XmlPullParser parser) throws Exception {
        // Read before next(), while the parser is still on the trkpt or rtept start tag.
        double lat = parseCoordinate(parser.getAttributeValue(null, "lat"), 90);
        double lon = parseCoordinate(parser.getAttributeValue(null, "lon"), 180);
        double elevation = 0;
        // 0 stands for no time; mergeAndOrderSegments relies on this to detect untimed segments.
        long time = 0;
        String name = null;

        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                if ("ele".equals(tagName)) {
                    elevation = parseDouble(readText(parser), 0);
                    depth--;
                } else if ("time".equals(tagName)) {
                    String timeText = readText(parser);
                    // parseTime also returns 0 for text that no pattern accepts.
                    time = parseTime(timeText);
                    depth--;
                } else if ("name".equals(tagName)) {
                    name = readText(parser);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        // Rejected only after the element is consumed, so the caller's depth count stays correct.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            Log.w(TAG, "Skipping point with invalid lat/lon");
            return null;
        }

        // The optional name is passed through as read, or null when absent.
        return new GpxPoint(lat, lon, elevation, time, name);
    }

    /**
     * Defaults kept when a NavigationCard omits a child element.
     */
    private static class NavigationCardData {
        boolean show = false;
        int distanceM = 1000;
        String message = null;
    }

    /**
     * navCard stays null when only a Priority element was present.
     */
    private static class WaypointExtensionData {
        NavigationCardData navCard = null;
        boolean priority = false;
    }

    /**
     * Result holder for route extension parsing.
     */
    static class RouteExtensionResult {
        /**
         * Each field stays null when its tag is absent from the extensions block.
         */
        String color;
        String routingProfile;
        String adventureSettings;
        PreRenderedData preRendered;
    }

    /**
     * Result holder for track extension parsing.
     */
    static class TrackExtensionResult {
        /**
         * Both stay null when no color tag or PreRendered child was found.
         */
        String color;
        PreRenderedData preRendered;
    }

    /**
     * Parse extensions for a route.
     * Looks for <DisplayColor>/<color>, <RoutingProfile>, and <AdventureSettings> tags.
     * @return array of [color, routingProfile, adventureSettings], any element may be null
     */
    private static String[] parseRouteExtensions(XmlPullParser parser) throws Exception {
        // Copies the full result into an array in the documented order; preRendered is not carried
        // over.
        RouteExtensionResult result = parseRouteExtensionsFull(parser);
        return new String[]{result.color, result.routingProfile, result.adventureSettings};
    }

    private static RouteExtensionResult parseRouteExtensionsFull(XmlPullParser parser) throws Exception {
        RouteExtensionResult result = new RouteExtensionResult();
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                // Prefixes are stripped and names compared ignoring case, so gpxx:DisplayColor and
                // displaycolor both match, at any depth in the block.
                String tagName = stripPrefix(parser.getName());

                // DisplayColor and color write the same field, so whichever comes last in the
                // block wins.
                if ("DisplayColor".equalsIgnoreCase(tagName)) {
                    result.color = readText(parser);
                    depth--;
                } else if ("color".equalsIgnoreCase(tagName)) {
                    result.color = readText(parser);
                    depth--;
                } else if ("RoutingProfile".equalsIgnoreCase(tagName)) {
                    result.routingProfile = readText(parser);
                    depth--;
                } else if ("AdventureSettings".equalsIgnoreCase(tagName)) {
                    // Stored as the trimmed raw text; no structure is parsed here.
                    result.adventureSettings = readText(parser);
                    depth--;
                } else if ("PreRendered".equalsIgnoreCase(tagName)) {
                    result.preRendered = parsePreRendered(parser);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        if (VERBOSE && result.routingProfile != null) {
            Log.v(TAG, "parseRouteExtensions found profile: '" + result.routingProfile + "'");
        }
        // Only the length of the adventure settings is logged, not their content.
        if (VERBOSE && result.adventureSettings != null) {
            Log.v(TAG, "parseRouteExtensions found adventure settings (length=" + result.adventureSettings.length() + ")");
        }
        return result;
    }

    /**
     * Parse extensions for a track segment.
     * Returns the value of a <DisplayColor> or <color> tag, if any.
     * Uses depth tracking to skip other nested elements.
     */
    private static String parseExtensionsColor(XmlPullParser parser) throws Exception {
        // Shares the track extension parser, so a PreRendered child inside a segment's extensions
        // is parsed but its result is not passed on.
        TrackExtensionResult result = parseTrackExtensionsFull(parser);
        return result.color;
    }

    private static TrackExtensionResult parseTrackExtensionsFull(XmlPullParser parser) throws Exception {
        TrackExtensionResult result = new TrackExtensionResult();
        int depth = 1;
        int eventType = parser.next();

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                if ("DisplayColor".equalsIgnoreCase(tagName)) {
                    result.color = readText(parser);
                    depth--;
                } else if ("color".equalsIgnoreCase(tagName)) {
                    result.color = readText(parser);
                    depth--;
                } else if ("PreRendered".equalsIgnoreCase(tagName)) {
                    result.preRendered = parsePreRendered(parser);
                    depth--;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        if (VERBOSE && result.color != null) {
            Log.v(TAG, "parseTrackExtensions found color: '" + result.color + "'");
        }
        return result;
    }

    /**
     * Parse PreRendered element: contains CalculatedRoute, Instructions, Surface, Timing sections.
     */
    private static PreRenderedData parsePreRendered(XmlPullParser parser) throws Exception {
        // Attributes are read from the PreRendered start tag before next(). version falls back to
        // 1 when absent or not an integer, while hash and profile may be null.
        PreRenderedData data = new PreRenderedData();
        data.setVersion(parseInt(parser.getAttributeValue(null, "version"), 1));
        data.setHash(parser.getAttributeValue(null, "hash"));
        data.setProfile(parser.getAttributeValue(null, "profile"));

        List<GpxPoint> calculatedPoints = new ArrayList<>();
        List<InstructionPoint> instructions = new ArrayList<>();
        List<PreRenderedData.SurfaceSegment> surfaces = new ArrayList<>();
        List<PreRenderedData.TimingSegment> timings = new ArrayList<>();
        List<PreRenderedData.Warning> warnings = new ArrayList<>();
        List<PreRenderedData.Regulation> regulations = new ArrayList<>();

        int depth = 1;
        int eventType = parser.next();
        // Records which container is open, so an I, S, T, W or R child is only interpreted inside
        // its own Instructions, Surface, Timing, Warnings or Regulations container.
        String currentSection = "";

        while (depth > 0) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                String tagName = stripPrefix(parser.getName());

                if ("CalculatedRoute".equalsIgnoreCase(tagName)) {
                    currentSection = "calculatedroute";
                    // The text is a list of lat,lon or lat,lon,ele entries separated by
                    // semicolons. For 45.1,7.2,300;45.2,7.3, two points are built, the second with
                    // elevation 0.
                    String raw = readText(parser);
                    depth--;
                    // Strip newlines/spaces within the CDATA first
                    raw = raw.replaceAll("\\s+", "");
                    for (String entry : raw.split(";")) {
                        if (entry.isEmpty()) continue;
                        String[] parts = entry.split(",");
                        // Entries with fewer than two fields are skipped, but a field that fails
                        // to parse becomes 0 instead of dropping the entry.
                        if (parts.length < 2) continue;
                        double lat = parseDouble(parts[0], 0);
                        double lon = parseDouble(parts[1], 0);
                        double ele = parts.length >= 3 ? parseDouble(parts[2], 0) : 0;
                        // Calculated points carry no timestamp.
                        calculatedPoints.add(new GpxPoint(lat, lon, ele, 0L));
                    }
                } else if ("Instructions".equalsIgnoreCase(tagName)) {
                    // Container tags are not consumed, so their increment stays; their end tag,
                    // handled further down, clears the section and decrements depth.
                    currentSection = "instructions";
                } else if ("Surface".equalsIgnoreCase(tagName)) {
                    currentSection = "surface";
                } else if ("Timing".equalsIgnoreCase(tagName)) {
                    currentSection = "timing";
                } else if ("Warnings".equalsIgnoreCase(tagName)) {
                    currentSection = "warnings";
                } else if ("Regulations".equalsIgnoreCase(tagName)) {
                    currentSection = "regulations";
                } else if ("Stats".equalsIgnoreCase(tagName)) {
                    // Stats is read from its attributes alone. Missing numbers default to 0,
                    // except paved, which defaults to 100.
                    data.setStats(new PreRenderedData.Stats(
                            parseDouble(parser.getAttributeValue(null, "dist"), 0),
                            parseDouble(parser.getAttributeValue(null, "gain"), 0),
                            parseDouble(parser.getAttributeValue(null, "loss"), 0),
                            parseDouble(parser.getAttributeValue(null, "eleMin"), 0),
                            parseDouble(parser.getAttributeValue(null, "eleMax"), 0),
                            parseDouble(parser.getAttributeValue(null, "time"), 0),
                            parseInt(parser.getAttributeValue(null, "paved"), 100),
                            parseDouble(parser.getAttributeValue(null, "maxSlope"), 0),
                            parseDouble(parser.getAttributeValue(null, "minSlope"), 0)));
                } else if ("I".equalsIgnoreCase(tagName) && "instructions".equals(currentSection)) {
                    // Unlike parsePoint, missing instruction coordinates become 0 instead of
                    // dropping the instruction.
                    double lat = parseDouble(parser.getAttributeValue(null, "lat"), 0);
                    double lon = parseDouble(parser.getAttributeValue(null, "lon"), 0);
                    String pType = parser.getAttributeValue(null, "type");
                    int exit = parseInt(parser.getAttributeValue(null, "exit"), 0);
                    // The type name and exit number become the text that InstructionPoint is built
                    // from.
                    String instType = convertPreRenderedType(pType, exit);
                    InstructionPoint inst = new InstructionPoint(lat, lon, instType);
                    // Parse optional navigation info attributes from the <I> element
                    String road = parser.getAttributeValue(null, "road");
                    String ref = parser.getAttributeValue(null, "ref");
                    String dest = parser.getAttributeValue(null, "dest");
                    String jref = parser.getAttributeValue(null, "jref");
                    if (road != null && !road.isEmpty()) inst.setRoadName(road);
                    if (ref != null && !ref.isEmpty()) inst.setRoadRef(ref);
                    if (dest != null && !dest.isEmpty()) inst.setDestination(dest);
                    if (jref != null && !jref.isEmpty()) inst.setJunctionRef(jref);
                    // Parse optional destref attribute
                    String destref = parser.getAttributeValue(null, "destref");
                    if (destref != null && !destref.isEmpty()) inst.setDestinationRef(destref);
                    // Flags such as stop, gw and pass are set only by the exact value 1.
                    if ("1".equals(parser.getAttributeValue(null, "stop"))) inst.setStopSign(true);
                    // gw is suppressed for roundabouts
                    if ("1".equals(parser.getAttributeValue(null, "gw"))
                            && inst.getType() != InstructionPoint.InstructionType.ROUNDABOUT) {
                        inst.setGiveWay(true);
                    }
                    String rba = parser.getAttributeValue(null, "rba");
                    if (rba != null && !rba.isEmpty()) {
                        // A malformed angle is ignored and leaves the instruction's own default.
                        try { inst.setRoundaboutTurnAngleDeg(Double.parseDouble(rba)); }
                        catch (NumberFormatException ignored) {}
                    }
                    String lanesAttr = parser.getAttributeValue(null, "lanes");
                    if (lanesAttr != null && !lanesAttr.isEmpty()) {
                        // The -1 limit keeps trailing empty fields, and each blank lane becomes
                        // none, so left||through| gives left, none, through, none.
                        String[] parts = lanesAttr.split("\\|", -1);
                        java.util.List<String> turns = new java.util.ArrayList<>(parts.length);
                        for (String p : parts) {
                            String v = (p == null) ? "" : p.trim();
                            turns.add(v.isEmpty() ? "none" : v);
                        }
                        if (!turns.isEmpty()) inst.setLaneTurns(turns);
                    }
                    if ("1".equals(parser.getAttributeValue(null, "pass"))) inst.setPassthrough(true);
                    String maxspeedAttr = parser.getAttributeValue(null, "maxspeed");
                    if (maxspeedAttr != null && !maxspeedAttr.isEmpty()) {
                        try {
                            // Trimmed before parsing; zero, negative or non-numeric limits are
                            // ignored.
                            int v = Integer.parseInt(maxspeedAttr.trim());
                            if (v > 0) inst.setMaxSpeed(v);
                        } catch (NumberFormatException ignored) {}
                    }
                    instructions.add(inst);
                } else if ("S".equalsIgnoreCase(tagName) && "surface".equals(currentSection)) {
                    // Missing s and e default to 0; sf and hw may be null, and the paved flag is
                    // true only for p=1.
                    surfaces.add(new PreRenderedData.SurfaceSegment(
                            parseInt(parser.getAttributeValue(null, "s"), 0),
                            parseInt(parser.getAttributeValue(null, "e"), 0),
                            parser.getAttributeValue(null, "sf"),
                            parser.getAttributeValue(null, "hw"),
                            "1".equals(parser.getAttributeValue(null, "p"))));
                } else if ("T".equalsIgnoreCase(tagName) && "timing".equals(currentSection)) {
                    // The -1 fallbacks make missing indices fail the check below. A span is kept
                    // only if s >= 0, e >= s and t > 0, so s=10 with e=5 is dropped.
                    int s = parseInt(parser.getAttributeValue(null, "s"), -1);
                    int e = parseInt(parser.getAttributeValue(null, "e"), -1);
                    double t = parseDouble(parser.getAttributeValue(null, "t"), 0);
                    double spd = parseDouble(parser.getAttributeValue(null, "spd"), 0);
                    if (s >= 0 && e >= s && t > 0) {
                        timings.add(new PreRenderedData.TimingSegment(s, e, t, spd));
                    }
                } else if ("W".equalsIgnoreCase(tagName) && "warnings".equals(currentSection)) {
                    // Warnings are kept as read, with missing numbers as 0 and a type that may be
                    // null.
                    warnings.add(new PreRenderedData.Warning(
                            parser.getAttributeValue(null, "type"),
                            parseDouble(parser.getAttributeValue(null, "lat"), 0),
                            parseDouble(parser.getAttributeValue(null, "lon"), 0),
                            parseDouble(parser.getAttributeValue(null, "dist"), 0),
                            parseDouble(parser.getAttributeValue(null, "val"), 0),
                            parseDouble(parser.getAttributeValue(null, "len"), 0)));
                } else if ("R".equalsIgnoreCase(tagName) && "regulations".equals(currentSection)) {
                    String rType = parser.getAttributeValue(null, "type");
                    // Only MAXSPEED and CAMERA regulations are kept; any other type, or a missing
                    // one, is ignored.
                    if (rType != null && ("MAXSPEED".equals(rType) || "CAMERA".equals(rType))) {
                        int val = parseInt(parser.getAttributeValue(null, "val"), 0);
                        // A CAMERA entry is kept with any value, 0 included; only MAXSPEED
                        // requires a positive value.
                        if ("MAXSPEED".equals(rType) && val <= 0) {
                            // Skip invalid maxspeed entries (0 or negative)
                        } else {
                            regulations.add(new PreRenderedData.Regulation(
                                    rType,
                                    parseDouble(parser.getAttributeValue(null, "lat"), 0),
                                    parseDouble(parser.getAttributeValue(null, "lon"), 0),
                                    parseDouble(parser.getAttributeValue(null, "dist"), 0),
                                    val));
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Every end tag decrements depth, but only the end tags of section containers
                // clear the current section.
                String tagName = stripPrefix(parser.getName());
                if ("Instructions".equalsIgnoreCase(tagName) || "Surface".equalsIgnoreCase(tagName) ||
                    "Timing".equalsIgnoreCase(tagName) || "Warnings".equalsIgnoreCase(tagName)
                    || "Regulations".equalsIgnoreCase(tagName)) {
                    currentSection = "";
                }
                depth--;
            }

            if (depth > 0) {
                eventType = parser.next();
            }
        }

        // Setters are only called with non-empty lists; otherwise PreRenderedData keeps its own
        // defaults for those fields.
        if (!calculatedPoints.isEmpty()) data.setCalculatedPoints(calculatedPoints);
        if (!instructions.isEmpty()) {
            // Both filters receive the list itself, the roundabout filter first and then the
            // slight-turn one. Their returned counts only feed the log line, and emptiness is
            // checked again after filtering.
            int removed = RoundaboutNoiseFilter.filter(instructions);
            // Drop clustered slight-turn noise instructions.
            int removedSlight = SlightTurnNoiseFilter.filterClustered(instructions);
            if ((removed > 0 || removedSlight > 0) && VERBOSE) {
                Log.v(TAG, "parsePreRendered: dropped " + removed
                        + " pre-roundabout + " + removedSlight + " clustered slight-turn noise instruction(s)");
            }
        }
        if (!instructions.isEmpty()) data.setInstructions(instructions);
        if (!surfaces.isEmpty()) data.setSurface(surfaces);
        if (!timings.isEmpty()) data.setTiming(timings);
        if (!warnings.isEmpty()) data.setWarnings(warnings);
        if (!regulations.isEmpty()) data.setRegulations(regulations);

        if (VERBOSE) {
            Log.v(TAG, "parsePreRendered: hash=" + data.getHash()
                    + " calcPts=" + calculatedPoints.size()
                    + " instr=" + instructions.size()
                    + " surface=" + surfaces.size()
                    + " timing=" + timings.size()
                    + " warnings=" + warnings.size()
                    + " regulations=" + regulations.size());
        }

        return data;
    }

    private static String convertPreRenderedType(String type, int exit) {
        // null becomes unknown, and unlisted types are lower-cased, so FOO_BAR gives foo_bar.
        if (type == null) return "unknown";
        switch (type) {
            case "DESTINATION": return "Route Destination";
            case "U_TURN": return "u-turn";
            case "SLIGHT_RIGHT": return "slight right";
            case "RIGHT": return "right";
            case "SHARP_RIGHT": return "sharp right";
            case "SLIGHT_LEFT": return "slight left";
            case "LEFT": return "left";
            case "SHARP_LEFT": return "sharp left";
            case "STRAIGHT": return "straight";
            // An exit of 0 or less is shown as exit 1: ROUNDABOUT with exit 3 gives Take exit 3,
            // and with no exit attribute it gives Take exit 1.
            case "ROUNDABOUT": return "Take exit " + (exit > 0 ? exit : 1);
            case "KEEP_LEFT": return "keep left";
            case "KEEP_RIGHT": return "keep right";
            case "EXIT_LEFT": return "exit left";
            case "EXIT_RIGHT": return "exit right";
            default: return type.toLowerCase();
        }
    }

    private static int parseInt(String s, int fallback) {
        // No trimming is done: a padded value such as " 5", or a decimal such as 5.0, gives the
        // fallback.
        if (s == null || s.isEmpty()) return fallback;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Read all text content inside an element (until matching END_TAG).
     */
    private static String readText(XmlPullParser parser) throws Exception {
        // Called on a start tag. It appends only TEXT events, which next() also reports for CDATA,
        // and stops at the first end tag, leaving the parser on it as the callers' depth
        // bookkeeping expects. An empty element yields the empty string.
        StringBuilder sb = new StringBuilder();
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            }
            eventType = parser.next();
        }

        return sb.toString().trim();
    }

    /**
     * Parse a double value with fallback.
     */
    private static double parseDouble(String value, double fallback) {
        // Double.parseDouble itself ignores surrounding whitespace; null, empty or unparseable
        // text gives the fallback.
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Parse latitude/longitude values and reject invalid ranges.
     */
    private static double parseCoordinate(String value, double maxAbs) {
        // NaN is the rejection signal, and callers test for it with isNaN. Bounds are inclusive:
        // with maxAbs 90, -90 is kept and 91 is rejected.
        if (value == null || value.isEmpty()) return Double.NaN;
        try {
            double parsed = Double.parseDouble(value);
            if (parsed < -maxAbs || parsed > maxAbs) return Double.NaN;
            return parsed;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Strip namespace prefix from element name (e.g., "gpxtpx:hr" -> "hr").
     */
    private static String stripPrefix(String tagName) {
        if (tagName == null) return null;
        // Only the first colon counts; a name without one is returned unchanged.
        int colon = tagName.indexOf(':');
        return colon >= 0 ? tagName.substring(colon + 1) : tagName;
    }

    /**
     * Pads or cuts the fractional second of an ISO time to three digits, since SSS reads the
     * fraction as a count of milliseconds: ".5" becomes ".500" and ".123456" becomes ".123".
     */
    public static String normalizeFraction(String s) {
        // A dot is only looked for after the T, so a string without a T is returned unchanged.
        int t = s.indexOf('T');
        int dot = t < 0 ? -1 : s.indexOf('.', t);
        if (dot < 0) return s;
        int end = dot + 1;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') end++;
        // A dot with no digits after it is left alone.
        if (end == dot + 1) return s;
        // Pads, then cuts to three digits: for T10:00:00.12+0200 the digits 12 become 120, and the
        // offset after them is kept.
        String digits = (s.substring(dot + 1, end) + "000").substring(0, 3);
        return s.substring(0, dot + 1) + digits + s.substring(end);
    }

    /**
     * Parse ISO 8601 time string to epoch milliseconds.
     */
    private static long parseTime(String timeStr) {
        // 0 is the no-time value, both for missing text and for text no pattern accepts.
        if (timeStr == null || timeStr.isEmpty()) return 0;
        timeStr = normalizeFraction(timeStr);
        // The first formatter that parses wins. parse(String) reads from the start and ignores
        // trailing text, so the patterns without a fraction fail at the dot, and fractional times
        // fall through to the SSS patterns.
        for (SimpleDateFormat format : GPX_DATE_FORMATS.get()) {
            try {
                Date date = format.parse(timeStr);
                return date != null ? date.getTime() : 0;
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
