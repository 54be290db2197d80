/*
 * Turns a TCX document into a GpxFile with at most one track and any number of waypoints. convert
 * drives a single pull-parser pass built by XmlSafe. readTrackpoint and readCoursePoint each
 * consume one element's whole subtree and return a point or null. convert keeps the open segment,
 * the finished segments and the first name it meets. A parse error yields a MALFORMED result, and
 * a file with neither a usable segment nor a waypoint yields EMPTY.
 */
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
 * Converts a TCX file to a {@link GpxFile}. Trackpoints are grouped into track
 * segments; each {@code <Lap>} or {@code <Track>} start closes the current segment.
 * {@code <CoursePoint>}s become waypoints.
 */
public final class TcxToGpx {

    private static final String TAG = "Intake";

    private TcxToGpx() {}

    public static ConversionResult convert(InputStream in, String sourceName) {
        GpxFile gpx = new GpxFile(KmlToGpx.stripExtension(sourceName), "tcx://" + sourceName);
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> current = new ArrayList<>();
        String courseName = null;
        try {
            XmlPullParser p = XmlSafe.newParser(in);
            // Only START_TAG events are acted on. The helpers below return with the parser on the
            // closing tag of what they consumed, so this loop resumes after that element.
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                switch (XmlSafe.localName(p.getName())) {
                    case "trackpoint": {
                        GpxPoint pt = readTrackpoint(p);
                        if (pt != null) current.add(pt);
                        break;
                    }
                    case "lap":                       // a lap ends the current segment
                    case "track": {
                        // A segment is closed only when it is non-empty, so back-to-back or nested
                        // Lap and Track starts never produce empty segments.
                        if (!current.isEmpty()) { segments.add(current); current = new ArrayList<>(); }
                        break;
                    }
                    case "name": {                    // first non-empty name becomes the track name
                        // Only name elements reached by this outer loop count. Names inside a
                        // trackpoint or course point are consumed by the helpers and never arrive
                        // here.
                        if (courseName == null) {
                            String n = XmlSafe.readText(p);
                            if (!n.isEmpty()) courseName = n;
                        }
                        break;
                    }
                    case "coursepoint": {
                        GpxWaypoint w = readCoursePoint(p);
                        if (w != null) gpx.getWaypoints().add(w);
                        break;
                    }
                    default: break;
                }
            }
        } catch (Exception e) {
            // Any exception from the parser or the readers aborts the whole conversion, and points
            // gathered so far are discarded.
            Log.e(TAG, "TCX parse failed for " + sourceName + ": " + e.getMessage(), e);
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }
        // The last segment has no following Lap or Track start to close it, so it is added here.
        if (!current.isEmpty()) segments.add(current);
        // A segment needs at least two points. Example: laps with 3 and 1 valid points leave one
        // segment of 3, and the log below counts segments after this filter.
        segments.removeIf(s -> s.size() < 2);
        if (!segments.isEmpty()) {
            // All surviving segments go into one track, named after the first non-empty name or,
            // failing that, the file name.
            gpx.getTracks().add(new GpxTrack(courseName != null ? courseName : gpx.getName(), segments));
        }
        // Either a track or a waypoint is enough for success, so a course with only course points
        // still converts.
        if (gpx.getTracks().isEmpty() && gpx.getWaypoints().isEmpty())
            return ConversionResult.failed(ConversionResult.Failure.EMPTY);
        Log.i(TAG, "TCX \u2192 GPX: " + segments.size() + " segment(s), " + gpx.getWaypoints().size()
                + " course point(s) from " + sourceName);
        return ConversionResult.of(gpx);
    }

    /**
     * Reads the fields of the trackpoint whose start tag was just seen. depth counts open
     * elements. Known leaf tags are read with readText, which consumes through their end tag and
     * leaves depth unchanged. Any other start tag, such as a Position wrapper, raises depth, and
     * each end tag lowers it, so the loop stops on the trackpoint's own end tag. Missing or
     * out-of-range coordinates give null. Unparseable altitude falls back to 0, and an unparseable
     * time to 0.
     */
    private static GpxPoint readTrackpoint(XmlPullParser p) throws Exception {
        double lat = Double.NaN, lon = Double.NaN, ele = 0.0;
        long time = 0;
        int depth = 1;
        while (depth != 0) {
            int ev = p.next();
            if (ev == XmlPullParser.END_DOCUMENT) break;
            if (ev == XmlPullParser.START_TAG) {
                switch (XmlSafe.localName(p.getName())) {
                    case "time": time = XmlSafe.parseIsoTime(XmlSafe.readText(p)); break;
                    case "latitudedegrees": lat = XmlSafe.parseDouble(XmlSafe.readText(p)); break;
                    case "longitudedegrees": lon = XmlSafe.parseDouble(XmlSafe.readText(p)); break;
                    case "altitudemeters": ele = XmlSafe.parseDouble(XmlSafe.readText(p)); break;
                    default: depth++; break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        if (!XmlSafe.validLatLon(lat, lon)) return null;
        return new GpxPoint(lat, lon, Double.isNaN(ele) ? 0.0 : ele, time);
    }

    /**
     * Uses the same depth-counting walk as readTrackpoint, over a course point. The description is
     * the notes text when it is non-empty, otherwise the point type, which may be null. A missing
     * name becomes "Course point", and elevation is always 0.
     */
    private static GpxWaypoint readCoursePoint(XmlPullParser p) throws Exception {
        String name = null, notes = null, type = null;
        double lat = Double.NaN, lon = Double.NaN;
        int depth = 1;
        while (depth != 0) {
            int ev = p.next();
            if (ev == XmlPullParser.END_DOCUMENT) break;
            if (ev == XmlPullParser.START_TAG) {
                switch (XmlSafe.localName(p.getName())) {
                    case "name": name = XmlSafe.readText(p); break;
                    case "notes": notes = XmlSafe.readText(p); break;
                    case "pointtype": type = XmlSafe.readText(p); break;
                    case "latitudedegrees": lat = XmlSafe.parseDouble(XmlSafe.readText(p)); break;
                    case "longitudedegrees": lon = XmlSafe.parseDouble(XmlSafe.readText(p)); break;
                    default: depth++; break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        if (!XmlSafe.validLatLon(lat, lon)) return null;
        String desc = (notes != null && !notes.isEmpty()) ? notes : type;
        return new GpxWaypoint(name != null ? name : "Course point", desc, lat, lon, 0.0);
    }
}
