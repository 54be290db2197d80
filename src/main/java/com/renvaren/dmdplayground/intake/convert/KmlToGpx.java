package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Converts a KML document to a {@link GpxFile} in memory.
 *
 * <p>Routes may be carried as {@code gx:Track}, whose {@code gx:coord}
 * values are {@code lon lat alt} <em>space</em>-separated inside one element,
 * paired with {@code when} timestamps, or as the comma-separated
 * {@code lon,lat,alt} LineString. Each {@code Placemark} is scanned for both
 * forms. Each Placemark contributes one {@link GpxTrack} (with all of its
 * LineStrings as segments) and any stand-alone {@code Point} geometry
 * becomes a {@link GpxWaypoint}, named after the Placemark.</p>
 *
 * <p>{@code NetworkLink} elements are skipped and never fetched. If a KML
 * yields nothing but contains a network link, the converter returns
 * {@link ConversionResult.Failure#NETWORK_LINK_ONLY}.</p>
 */
public final class KmlToGpx {

    private static final String TAG = "Intake";

    private KmlToGpx() {
    }

    public static ConversionResult convert(InputStream in, String fileName) {
        GpxFile out = new GpxFile(stripExtension(fileName), "kml://" + fileName);
        boolean sawNetworkLink = false;

        try {
            XmlPullParser parser = XmlSafe.newParser(in);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = XmlSafe.localName(parser.getName());
                    if ("placemark".equals(tag)) {
                        // readPlacemark consumes everything up to the Placemark's closing tag. A
                        // nested Placemark is therefore merged into its parent and not visited on
                        // its own.
                        readPlacemark(parser, out);
                    } else if ("networklink".equals(tag)) {
                        // The link and all of its children are skipped without being fetched.
                        XmlSafe.skipElement(parser);
                        sawNetworkLink = true;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "KML parse failed for " + fileName + ": " + e.getMessage(), e);
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }

        int total = out.getTracks().size() + out.getWaypoints().size();
        // NETWORK_LINK_ONLY is reported only when nothing else was produced. Any track or waypoint
        // makes the result a success.
        if (total == 0) {
            return ConversionResult.failed(sawNetworkLink
                    ? ConversionResult.Failure.NETWORK_LINK_ONLY
                    : ConversionResult.Failure.EMPTY);
        }
        Log.i(TAG, "KML → GPX: " + out.getTracks().size() + " track(s), "
                + out.getWaypoints().size() + " waypoint(s) from " + fileName);
        return ConversionResult.of(out);
    }

    /** Reads one {@code Placemark} subtree. Cursor is parked on {@code <Placemark>} on entry. */
    private static void readPlacemark(XmlPullParser parser, GpxFile out) throws Exception {
        String name = null;
        String description = null;
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> strayPoints = new ArrayList<>();

        // Depth starts at 1 for the Placemark itself. Each handled case must leave the parser on
        // its own element's END_TAG, or depth drifts and the loop ends at the wrong tag.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            // A truncated document ends the loop instead of spinning on END_DOCUMENT.
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlSafe.localName(parser.getName());
                switch (tag) {
                    // Any "name" element in the subtree, however deeply nested, replaces the
                    // earlier one. The last one wins.
                    case "name":
                        name = XmlSafe.readText(parser);
                        break;
                    case "description":
                        description = XmlSafe.readText(parser);
                        break;
                    // LinearRing is included, so polygon inner boundaries become segments too, not
                    // just the outer one.
                    case "linestring":
                    case "linearring":
                        List<GpxPoint> seg = readCoordinatesWithin(parser, tag);
                        if (seg.size() >= 2) segments.add(seg);
                        break;
                    case "track":
                        // gx:Track
                        List<GpxPoint> trk = readGxTrack(parser);
                        if (trk.size() >= 2) segments.add(trk);
                        else if (trk.size() == 1) strayPoints.addAll(trk);
                        break;
                    case "point":
                        // Every tuple in the Point's coordinates becomes its own waypoint.
                        strayPoints.addAll(readCoordinatesWithin(parser, "point"));
                        break;
                    // Other children (Polygon outerBoundaryIs, MultiGeometry
                    // wrappers, ExtendedData …) just keep descending — their
                    // inner LineString / coordinates tags will be matched in
                    // their own START_TAG turn.
                    default:
                        depth++;
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        String trackName = (name != null && !name.trim().isEmpty()) ? name.trim() : out.getName();

        if (!segments.isEmpty()) {
            GpxTrack t = new GpxTrack(trackName, segments);
            // The description goes on the track here and on each waypoint below.
            if (description != null && !description.isEmpty()) t.setDescription(description);
            out.getTracks().add(t);
        }
        for (GpxPoint p : strayPoints) {
            out.getWaypoints().add(new GpxWaypoint(trackName, description,
                    p.getLat(), p.getLon(), p.getEle()));
        }
    }

    /** Collects every {@code <coordinates>} child of the open element. */
    private static List<GpxPoint> readCoordinatesWithin(XmlPullParser parser, String ignored) throws Exception {
        List<GpxPoint> result = new ArrayList<>();
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlSafe.localName(parser.getName());
                // readText consumes the closing coordinates tag, so depth is unchanged.
                if ("coordinates".equals(tag)) {
                    String raw = XmlSafe.readText(parser);
                    result.addAll(parseCoordinateList(raw));
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return result;
    }

    /**
     * Reads a {@code gx:Track}: {@code <when>} timestamps and
     * {@code <gx:coord>} positions arrive in lock-step, so the two lists are
     * zipped by index into one segment of timestamped points.
     */
    private static List<GpxPoint> readGxTrack(XmlPullParser parser) throws Exception {
        List<Long> times = new ArrayList<>();
        List<double[]> coords = new ArrayList<>();
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlSafe.localName(parser.getName());
                if ("when".equals(tag)) {
                    times.add(XmlSafe.parseIsoTime(XmlSafe.readText(parser)));
                } else if ("coord".equals(tag)) {
                    String raw = XmlSafe.readText(parser).trim();
                    String[] parts = raw.split("\\s+");
                    if (parts.length >= 2) {
                        double lon = XmlSafe.parseDouble(parts[0]);
                        double lat = XmlSafe.parseDouble(parts[1]);
                        double ele = parts.length >= 3 ? XmlSafe.parseDouble(parts[2]) : 0d;
                        if (XmlSafe.validLatLon(lat, lon)) {
                            // Input is lon-first. The array is stored lat-first, matching the
                            // GpxPoint constructor.
                            coords.add(new double[]{lat, lon, Double.isNaN(ele) ? 0d : ele});
                        }
                    }
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        List<GpxPoint> result = new ArrayList<>(coords.size());
        for (int i = 0; i < coords.size(); i++) {
            double[] c = coords.get(i);
            // Points beyond the last when timestamp get time 0.
            long when = i < times.size() ? times.get(i) : 0L;
            result.add(new GpxPoint(c[0], c[1], c[2], when));
        }
        return result;
    }

    /** Splits a {@code <coordinates>} block into points. Each tuple is {@code lon,lat[,alt]}. */
    private static List<GpxPoint> parseCoordinateList(String raw) {
        List<GpxPoint> result = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return result;
        // Whitespace-separated tuples; components comma-separated within each.
        for (String tuple : raw.trim().split("\\s+")) {
            if (tuple.isEmpty()) continue;
            String[] parts = tuple.split(",");
            if (parts.length < 2) continue;
            double lon = XmlSafe.parseDouble(parts[0]);
            double lat = XmlSafe.parseDouble(parts[1]);
            double ele = parts.length >= 3 ? XmlSafe.parseDouble(parts[2]) : 0d;
            if (!XmlSafe.validLatLon(lat, lon)) continue;
            result.add(new GpxPoint(lat, lon, Double.isNaN(ele) ? 0d : ele, 0L));
        }
        return result;
    }

    static String stripExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) return "Imported";
        int dot = fileName.lastIndexOf('.');
        // "a.b.kml" gives "a.b". The dot > 0 test leaves ".kml" whole, so the name is never empty.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
