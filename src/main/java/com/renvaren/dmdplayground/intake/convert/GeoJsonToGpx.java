/*
 * Reads an entire GeoJSON stream into a string, parses it as one JSON object, and walks it
 * recursively, appending tracks and waypoints to a single GpxFile. Collections and features act as
 * containers, and a feature's name is passed down to the geometries beneath it. A read or parse
 * failure yields MALFORMED, and a result with neither tracks nor waypoints yields EMPTY. Positions
 * that fail XmlSafe.validLatLon are dropped one at a time, so a single bad position does not fail
 * the file.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts a GeoJSON document (RFC 7946) to a {@link GpxFile} in memory.
 *
 * <p>Handled cases:</p>
 * <ul>
 *   <li>{@code FeatureCollection} → records each feature in order</li>
 *   <li>{@code Feature} → recurses into its geometry, using the
 *       {@code properties.name / title / label} if present</li>
 *   <li>{@code GeometryCollection} → recurses into each member geometry</li>
 *   <li>{@code LineString} / {@code MultiLineString} / {@code Polygon} /
 *       {@code MultiPolygon} → {@link GpxTrack}. Polygons keep only their
 *       outer ring</li>
 *   <li>{@code Point} / {@code MultiPoint} → {@link GpxWaypoint}</li>
 * </ul>
 *
 * Coordinates are GeoJSON's {@code [longitude, latitude, altitude]} order —
 * longitude FIRST, the opposite of KML/TCX — and are read accordingly.
 */
public final class GeoJsonToGpx {

    private static final String TAG = "Intake";
    /**
     * When the running byte count passes this cap, readAll returns null, which convert reports as
     * MALFORMED.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;

    private GeoJsonToGpx() {
    }

    public static ConversionResult convert(InputStream in, String fileName) {
        String text;
        try {
            text = readAll(in);
        } catch (Exception e) {
            Log.e(TAG, "GeoJSON read failed for " + fileName + ": " + e.getMessage());
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }
        // A null here means readAll stopped at the size cap.
        if (text == null) return ConversionResult.failed(ConversionResult.Failure.MALFORMED);

        GpxFile out = new GpxFile(KmlToGpx.stripExtension(fileName), "geojson://" + fileName);
        try {
            // The top-level value must be a JSON object. A top-level array makes the JSONObject
            // constructor throw, which is reported as MALFORMED.
            consume(new JSONObject(text), out, null);
        } catch (Exception e) {
            Log.e(TAG, "GeoJSON parse failed for " + fileName + ": " + e.getMessage());
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }

        // This converter never adds routes, so only tracks and waypoints are counted.
        if (out.getTracks().isEmpty() && out.getWaypoints().isEmpty()) {
            return ConversionResult.failed(ConversionResult.Failure.EMPTY);
        }
        Log.i(TAG, "GeoJSON → GPX: " + out.getTracks().size() + " track(s), "
                + out.getWaypoints().size() + " waypoint(s) from " + fileName);
        return ConversionResult.of(out);
    }

    /** Walks any GeoJSON node, emitting whatever it can recognise into {@code out}. */
    private static void consume(JSONObject node, GpxFile out, String name) throws Exception {
        // A missing type becomes "", which falls through to the bare-geometry branch. There it
        // either returns for lack of coordinates or reaches the default case. Type matching
        // ignores case throughout.
        String type = node.optString("type", "");

        if ("FeatureCollection".equalsIgnoreCase(type)) {
            JSONArray features = node.optJSONArray("features");
            if (features == null) return;
            for (int i = 0; i < features.length(); i++) {
                JSONObject f = features.optJSONObject(i);
                if (f != null) consume(f, out, name);
            }
            return;
        }

        if ("Feature".equalsIgnoreCase(type)) {
            // A feature with no usable name keeps the name it inherited. At the top level that
            // name is null, so the file name is used later.
            String featureName = nameFromProperties(node.optJSONObject("properties"), name);
            JSONObject geometry = node.optJSONObject("geometry");
            if (geometry != null) consume(geometry, out, featureName);
            return;
        }

        if ("GeometryCollection".equalsIgnoreCase(type)) {
            JSONArray geoms = node.optJSONArray("geometries");
            if (geoms == null) return;
            for (int i = 0; i < geoms.length(); i++) {
                JSONObject g = geoms.optJSONObject(i);
                if (g != null) consume(g, out, name);
            }
            return;
        }

        // Bare geometry object.
        JSONArray coords = node.optJSONArray("coordinates");
        if (coords == null) return;
        // A null or blank name falls back to the file name. Every waypoint of a MultiPoint shares
        // this one name.
        String nm = (name != null && !name.trim().isEmpty()) ? name.trim() : out.getName();

        switch (type.toLowerCase(Locale.ROOT)) {
            case "point": {
                GpxPoint p = point(coords);
                if (p != null) out.getWaypoints().add(new GpxWaypoint(
                        nm, null, p.getLat(), p.getLon(), p.getEle()));
                break;
            }
            case "multipoint":
                for (int i = 0; i < coords.length(); i++) {
                    GpxPoint p = point(coords.optJSONArray(i));
                    if (p != null) out.getWaypoints().add(new GpxWaypoint(
                            nm, null, p.getLat(), p.getLon(), p.getEle()));
                }
                break;
            case "linestring": {
                List<GpxPoint> seg = lineString(coords);
                // A line with fewer than two surviving positions is dropped instead of becoming a
                // one-point track.
                if (seg.size() >= 2) addTrack(out, nm, single(seg));
                break;
            }
            case "polygon": {
                // Holes (rings at index 1 and beyond) are ignored. An empty coordinates array
                // gives a null ring, then an empty list, and no track.
                List<GpxPoint> ring = lineString(coords.optJSONArray(0)); // outer ring
                if (ring.size() >= 2) addTrack(out, nm, single(ring));
                break;
            }
            case "multilinestring": {
                List<List<GpxPoint>> segs = new ArrayList<>();
                for (int i = 0; i < coords.length(); i++) {
                    List<GpxPoint> seg = lineString(coords.optJSONArray(i));
                    // The usable lines of a MultiLineString become the segments of one track, not
                    // separate tracks.
                    if (seg.size() >= 2) segs.add(seg);
                }
                if (!segs.isEmpty()) addTrack(out, nm, segs);
                break;
            }
            case "multipolygon": {
                List<List<GpxPoint>> segs = new ArrayList<>();
                for (int i = 0; i < coords.length(); i++) {
                    // Each polygon contributes only its outer ring, as one segment of a single
                    // shared track.
                    JSONArray poly = coords.optJSONArray(i);
                    if (poly == null) continue;
                    List<GpxPoint> ring = lineString(poly.optJSONArray(0)); // outer ring
                    if (ring.size() >= 2) segs.add(ring);
                }
                if (!segs.isEmpty()) addTrack(out, nm, segs);
                break;
            }
            default:
                break; // Unknown geometry type — skip silently
        }
    }

    private static void addTrack(GpxFile out, String name, List<List<GpxPoint>> segs) {
        out.getTracks().add(new GpxTrack(name, segs));
    }

    /**
     * Wraps a lone segment in a one-element list because GpxTrack takes a list of segments.
     */
    private static List<List<GpxPoint>> single(List<GpxPoint> seg) {
        List<List<GpxPoint>> segs = new ArrayList<>(1);
        segs.add(seg);
        return segs;
    }

    /** A GeoJSON LineString/ring: array of [lon, lat, ele?] positions. */
    private static List<GpxPoint> lineString(JSONArray ring) {
        List<GpxPoint> points = new ArrayList<>();
        if (ring == null) return points;
        for (int i = 0; i < ring.length(); i++) {
            GpxPoint p = point(ring.optJSONArray(i));
            if (p != null) points.add(p);
        }
        return points;
    }

    /** A single position [lon, lat, alt?] – note lon comes FIRST. */
    private static GpxPoint point(JSONArray pos) {
        // A position needs at least longitude and latitude, so a shorter array yields no point.
        if (pos == null || pos.length() < 2) return null;
        // Non-numeric entries become NaN and are passed to validLatLon as they are.
        double lon = pos.optDouble(0, Double.NaN);
        double lat = pos.optDouble(1, Double.NaN);
        double ele = pos.length() >= 3 ? pos.optDouble(2, 0d) : 0d;
        if (!XmlSafe.validLatLon(lat, lon)) return null;
        // For example, [13.4, 52.5] gives lat 52.5, lon 13.4 and ele 0. A NaN altitude is stored
        // as 0, and the time is 0 because GeoJSON positions carry no timestamp.
        return new GpxPoint(lat, lon, Double.isNaN(ele) ? 0d : ele, 0L);
    }

    private static String nameFromProperties(JSONObject props, String fallback) {
        if (props == null) return fallback;
        // Keys are tried in this order and the first non-blank value wins. For example, {"name":"
        // ","title":"A"} gives "A".
        for (String key : new String[]{"name", "title", "label", "Name", "NAME", "ref", "description"}) {
            // isNull is true both for an absent key and for JSON null, so both are skipped.
            if (props.isNull(key)) continue;
            String v = props.optString(key, "");
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return fallback;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        int n;
        int total = 0;
        // The loop ends on a read returning 0 or -1. The limit check comes before the write, so at
        // most MAX_BYTES are ever buffered.
        while ((n = in.read(chunk)) > 0) {
            total += n;
            if (total > MAX_BYTES) {
                Log.w(TAG, "GeoJSON exceeds " + MAX_BYTES + " bytes — refusing");
                return null;
            }
            buf.write(chunk, 0, n);
        }
        // Bytes are decoded as UTF-8, and malformed sequences become replacement characters rather
        // than errors.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
