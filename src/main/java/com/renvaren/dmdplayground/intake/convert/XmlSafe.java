/*
 * Low-level helpers shared by the XML importers. It provides a configured pull parser, tag-name
 * normalisation, and subtree readers that leave the parser on an element's end tag. It also has
 * lenient number, coordinate and time parsers that return NaN, false or 0 instead of throwing.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shared helpers for the XML importers: a hardened pull parser plus forgiving readers.
 */
final class XmlSafe {

    private static final String TAG = "Intake";

    private XmlSafe() {}

    /**
     * Pull parser with DOCTYPE declaration processing disabled.
     */
    static XmlPullParser newParser(InputStream in) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces off, getName returns the prefixed name (for example tcx:Trackpoint),
        // which is why callers pass it through localName.
        factory.setNamespaceAware(false);
        XmlPullParser p = factory.newPullParser();
        try {
            p.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        } catch (Exception e) {
            // If the parser rejects the feature, parsing continues with its default settings.
            Log.d(TAG, "FEATURE_PROCESS_DOCDECL not settable: " + e.getMessage());
        }
        // A null encoding lets the parser detect the encoding from the stream.
        p.setInput(in, null);
        return p;
    }

    /** Namespace-agnostic, lower-cased tag name. */
    static String localName(String raw) {
        if (raw == null) return "";
        int colon = raw.indexOf(':');
        // Only the part after the first colon is kept, so "gpx:Trk" becomes "trk".
        if (colon >= 0) raw = raw.substring(colon + 1);
        // Locale.ROOT makes lower-casing independent of the device language, so results match the
        // ASCII case labels callers switch on.
        return raw.toLowerCase(Locale.ROOT);
    }

    /** Skip the element whose START_TAG the parser is currently on. */
    static void skipElement(XmlPullParser p) throws Exception {
        if (p.getEventType() != XmlPullParser.START_TAG) return;
        int depth = 1;
        // depth starts at 1 for the current element. The loop ends on its matching end tag, or
        // early at end of document.
        while (depth != 0) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) depth++;
            else if (ev == XmlPullParser.END_TAG) depth--;
            else if (ev == XmlPullParser.END_DOCUMENT) return;
        }
    }

    /** The text of the element whose START_TAG the parser is on (consumes the whole subtree). */
    static String readText(XmlPullParser p) throws Exception {
        // Text of nested children is appended too, so <a> x <b>y</b> </a> yields "x y" after
        // trimming. The method assumes the parser is on a start tag and returns with it on that
        // element's end tag, so callers' own depth counters never see that end tag.
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            int ev = p.next();
            if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT) sb.append(p.getText());
            else if (ev == XmlPullParser.START_TAG) depth++;
            else if (ev == XmlPullParser.END_TAG) depth--;
            else if (ev == XmlPullParser.END_DOCUMENT) break;
        }
        return sb.toString().trim();
    }

    /** Lenient double parse — NaN on blanks / garbage, never throws. */
    static double parseDouble(String s) {
        if (s == null) return Double.NaN;
        try {
            // Trimming first means " 12.5 " parses as 12.5, while "abc" or an empty string reaches
            // the catch and yields NaN.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static boolean validLatLon(double lat, double lon) {
        // Bounds are inclusive, so the poles and ±180 longitude are accepted, and NaN in either
        // coordinate fails.
        return !Double.isNaN(lat) && !Double.isNaN(lon) && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /** Parses ISO-8601 timestamps; returns 0 when unparseable. */
    static long parseIsoTime(String s) {
        if (s == null) return 0L;
        s = s.trim();
        if (s.isEmpty()) return 0L;
        // The text goes through GpxParser.normalizeFraction before any pattern is tried.
        s = GpxParser.normalizeFraction(s);
        // Patterns run from most to least specific. SimpleDateFormat.parse accepts a match on a
        // leading part of the text, so a shorter pattern placed earlier would silently drop the
        // time or offset. Patterns ending in a literal Z are read as UTC, while those without any
        // zone use the device's default time zone.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // Each attempt creates its own formatter, so no SimpleDateFormat instance is
                // shared between calls or threads.
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignore) {
                // try next pattern
            }
        }
        return 0L;
    }
}
