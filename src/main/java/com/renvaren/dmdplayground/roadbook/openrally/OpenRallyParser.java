/*
 * Reads a GPX roadbook stream in one forward pass of a namespace-aware pull parser and fills an
 * OpenRallyRoadbook. parse walks start tags at any depth and hands metadata, wpt and trk elements
 * to their readers. Each reader takes over the shared parser at that start tag and returns once
 * its depth count drops to zero at the element's end tag, so parse resumes right after the
 * element. readText and skip swallow whole subtrees without touching the caller's depth count.
 * Partial distances are computed in parse from consecutive cumulative distances, so they follow
 * file order, and unparseable numbers become zero instead of failing.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser XmlPullParser para roadbooks OpenRally (GPX con extensiones {@code openrally:}).
 * <p>
 * Además de los bloques {@code openrally:} se leen el nombre, la descripción y la elevación de
 * cada {@code wpt}, el trazado {@code trk} y las reglas {@code dmd:rules} del manifiesto.
 * Las distancias parciales no se leen del XML: se derivan de las acumuladas de los {@code wpt}.
 */
public final class OpenRallyParser {

    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private OpenRallyParser() {
    }

    /**
     * Returns a new roadbook on each call and does not close the stream, so the caller owns it.
     * Syntax errors from the pull parser reach the caller as an IOException that carries the
     * original exception as its cause.
     */
    public static OpenRallyRoadbook parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing must be on so that getNamespace returns the URIs tested by
            // isOpenRally and isDmd, and getName returns plain local names such as "distance".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the XML declaration or the byte order
            // mark.
            parser.setInput(in, null);

            OpenRallyRoadbook book = new OpenRallyRoadbook();
            // Cumulative distance of the previous accepted waypoint. It starts at zero, so the
            // first waypoint's partial equals its own cumulative value.
            float previousCumulativeKm = 0f;

            // Only start tags matter here, and they match at any depth, so a wpt nested under
            // another element is still read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();

                if ("metadata".equals(name)) {
                    readMetadata(parser, book);
                } else if ("wpt".equals(name)) {
                    OpenRallyEntry entry = readWaypoint(parser);
                    if (entry != null) {
                        // La distancia parcial se deriva de las acumuladas (nunca negativa).
                        float partial = entry.getCumulativeDistanceKm() - previousCumulativeKm;
                        // Example: cumulative 12.5 km followed by 10.0 km gives -2.5, which is
                        // stored as 0. The 10.0 then becomes the baseline, so a following 15.0
                        // yields 5.0.
                        entry.setPartialDistanceKm(partial < 0 ? 0 : partial);
                        previousCumulativeKm = entry.getCumulativeDistanceKm();
                        book.addEntry(entry);
                    }
                } else if ("trk".equals(name)) {
                    readTrack(parser, book);
                }
            }
            return book;
        } catch (XmlPullParserException e) {
            throw new IOException("Malformed OpenRally XML: " + e.getMessage(), e);
        }
    }

    /**
     * Entered with the parser on the metadata start tag, which is why depth starts at 1.
     */
    private static void readMetadata(XmlPullParser parser, OpenRallyRoadbook book)
            throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            // Truncated input ends the loop here instead of repeating END_DOCUMENT forever.
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                if (isOpenRally(parser.getNamespace())) {
                    String name = parser.getName();
                    if ("units".equals(name)) {
                        // readText consumes the element through its end tag, so depth is not
                        // raised for it.
                        book.setUnits(readText(parser));
                    } else if ("distance".equals(name)) {
                        book.setTotalDistanceKm(parseFloat(readText(parser)));
                    } else {
                        skip(parser);
                    }
                } else if (isDmd(parser.getNamespace()) && "rules".equals(parser.getName())) {
                    // readRules only reads attributes of the current start tag. skip then discards
                    // any child content so the depth count stays balanced.
                    book.setRules(readRules(parser));
                    skip(parser);
                } else {
                    // Foreign elements are entered rather than skipped, so openrally or rules
                    // elements nested inside them are still found.
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /** Namespace de la extensión DMD. */
    private static boolean isDmd(String namespace) {
        // Matches on a substring of the namespace URI, so any URI containing that host string
        // counts.
        return namespace != null && namespace.contains("dmdnavigation.com");
    }

    /** Lee los atributos de {@code <dmd:rules>} sobre los valores por defecto de {@link RoadbookRules}. */
    private static RoadbookRules readRules(XmlPullParser parser) {
        // Starts from the defaults, so every attribute missing from the tag keeps its default
        // value.
        RoadbookRules rules = new RoadbookRules();
        // Attributes are looked up with no namespace, so only unprefixed attributes on the tag
        // count.
        String mode = parser.getAttributeValue(null, "mode");
        if (mode != null) rules.setMode(mode);
        rules.setAllowMap(boolAttr(parser, "allowMap", rules.isAllowMap()));
        rules.setShowPath(boolAttr(parser, "showPath", rules.isShowPath()));
        rules.setShowPosition(boolAttr(parser, "showPosition", rules.isShowPosition()));
        rules.setShowRadii(boolAttr(parser, "showRadii", rules.isShowRadii()));
        rules.setRevealWpm(boolAttr(parser, "revealWpm", rules.isRevealWpm()));
        rules.setVoice(boolAttr(parser, "voice", rules.isVoice()));
        rules.setPenalties(boolAttr(parser, "penalties", rules.isPenalties()));
        rules.setChrono(boolAttr(parser, "chrono", rules.isChrono()));
        rules.setOffCourse(boolAttr(parser, "offCourse", rules.isOffCourse()));
        String offCourseM = parser.getAttributeValue(null, "offCourseM");
        if (offCourseM != null) {
            // A non-integer threshold is dropped and the default stays. A zero or negative value
            // is then rejected by setOffCourseM.
            try { rules.setOffCourseM(Integer.parseInt(offCourseM.trim())); } catch (NumberFormatException ignored) { }
        }
        rules.setAllowNavPoint(boolAttr(parser, "allowNavPoint", rules.isAllowNavPoint()));
        rules.setAllowFollow(boolAttr(parser, "allowFollow", rules.isAllowFollow()));
        return rules;
    }

    private static boolean boolAttr(XmlPullParser parser, String attrName, boolean fallback) {
        String v = parser.getAttributeValue(null, attrName);
        // A missing or empty attribute keeps the fallback. Any other value is decided here: "TRUE"
        // and "1" give true, while "yes" or "0" give false.
        if (v == null || v.isEmpty()) return fallback;
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** Captura el trazado {@code <gpx><trk><trkseg><trkpt>}. Los cortes entre segmentos se
     *  guardan aparte ({@code trackBreaks}). Las elevaciones se ignoran. */
    private static void readTrack(XmlPullParser parser, OpenRallyRoadbook book)
            throws XmlPullParserException, IOException {
        // Coordinates are stored as two-element arrays with latitude first.
        java.util.List<double[]> points = new java.util.ArrayList<>();
        java.util.List<Integer> breaks = new java.util.ArrayList<>();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("trkseg".equals(name)) {
                    // Un segmento nuevo tras puntos ya leídos marca un corte en el índice actual.
                    if (!points.isEmpty()) breaks.add(points.size());
                } else if ("trkpt".equals(name)) {
                    String lat = parser.getAttributeValue(null, "lat");
                    String lon = parser.getAttributeValue(null, "lon");
                    // Points that lack lat or lon, or whose values do not parse, are dropped.
                    // Break indices therefore count only the points that were kept.
                    if (lat != null && lon != null) {
                        try {
                            points.add(new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())});
                        } catch (NumberFormatException ignored) { /* punto inválido */ }
                    }
                }
                // trkseg and trkpt are entered rather than skipped, so every start tag raises
                // depth and its end tag lowers it again.
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        // With fewer than two valid points, neither track nor breaks is set, so hasTrack stays
        // false. A later trk with enough points replaces an earlier one.
        if (points.size() >= 2) {
            book.setTrack(points);
            book.setTrackBreaks(breaks);
        }
    }

    /**
     * Always returns an entry. Absent or invalid lat/lon become 0 through parseDouble.
     */
    private static OpenRallyEntry readWaypoint(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        OpenRallyEntry entry = new OpenRallyEntry();
        entry.setLat(parseDouble(parser.getAttributeValue(null, "lat")));
        entry.setLon(parseDouble(parser.getAttributeValue(null, "lon")));

        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // Openrally elements placed directly under wpt are handled the same way as those
                // under extensions.
                if (isOpenRally(namespace)) {
                    readExtension(parser, entry, name);
                } else if ("name".equals(name)) {
                    entry.setName(readText(parser));
                } else if ("desc".equals(name)) {
                    entry.setDescription(readText(parser));
                } else if ("ele".equals(name)) {
                    entry.setElevation(parseDouble(readText(parser)));
                } else if ("extensions".equals(name)) {
                    // readExtensionsBlock consume el bloque hasta su </extensions> incluido.
                    readExtensionsBlock(parser, entry);
                } else {
                    // Unknown elements are entered so that their children are still scanned.
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return entry;
    }

    /** Consume el bloque {@code <extensions>} de un waypoint hasta su {@code </extensions>}. */
    private static void readExtensionsBlock(XmlPullParser parser, OpenRallyEntry entry)
            throws XmlPullParserException, IOException {
        // Every start tag seen here is consumed whole by readExtension or skip. Depth therefore
        // only ever falls, reaching zero at the closing extensions tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                if (isOpenRally(parser.getNamespace())) {
                    readExtension(parser, entry, parser.getName());
                } else {
                    // A foreign element is skipped along with its subtree, so openrally elements
                    // nested inside it are not read.
                    skip(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Every case must consume the element through its end tag, via readText or skip, because the
     * calling loops rely on that for their depth counts.
     */
    private static void readExtension(XmlPullParser parser, OpenRallyEntry entry, String name)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "distance": entry.setCumulativeDistanceKm(parseFloat(readText(parser))); break;
            // Type elements overwrite one another, so when there are several the last one in the
            // file wins.
            case "wps": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPS); break;
            case "wpn": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPN); break;
            case "wpc": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPC); break;
            case "wpv": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPV); break;
            case "wpp": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPP); break;
            case "wpe": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPE); break;
            case "wpm": setTypeAndRadii(parser, entry, OpenRallyWaypointType.WPM); break;
            case "dz":  setTypeAndRadii(parser, entry, OpenRallyWaypointType.DZ); break;
            case "fz":  setTypeAndRadii(parser, entry, OpenRallyWaypointType.FZ); break;
            case "ass": setTypeAndRadii(parser, entry, OpenRallyWaypointType.ASS); break;
            case "dss": setTypeAndRadii(parser, entry, OpenRallyWaypointType.DSS); break;
            // checkpoint sets a flag and the radii but leaves the type unchanged.
            case "checkpoint": entry.setCheckpoint(true); readRadiusAttrs(parser, entry); skip(parser); break;
            case "fuel": entry.setFuel(true); skip(parser); break;
            // Non-integer text for speed, danger or cap becomes 0.
            case "speed": entry.setSpeedLimit(parseInt(readText(parser))); break;
            case "danger": entry.setDanger(parseInt(readText(parser))); break;
            case "show_coordinates": entry.setShowCoordinates(true); skip(parser); break;
            case "allow_nav_point": entry.setAllowNavPoint(true); skip(parser); break;
            case "cap": entry.setHeading(parseInt(readText(parser))); break;
            // notes and tulip are stored as the raw trimmed text, with no decoding here.
            case "notes": entry.setNotesBase64(readText(parser)); break;
            case "tulip": entry.setTulipBase64(readText(parser)); break;
            default: skip(parser); break;
        }
    }

    private static void setTypeAndRadii(XmlPullParser parser, OpenRallyEntry entry,
                                        OpenRallyWaypointType type) throws XmlPullParserException, IOException {
        entry.setType(type);
        readRadiusAttrs(parser, entry);
        skip(parser);
    }

    private static void readRadiusAttrs(XmlPullParser parser, OpenRallyEntry entry) {
        // Both attributes are optional. An absent one leaves the current radius untouched, while
        // one that is present but unparseable sets 0.
        String open = parser.getAttributeValue(null, "open");
        String clear = parser.getAttributeValue(null, "clear");
        if (open != null) entry.setOpenRadiusMeters(parseFloat(open));
        if (clear != null) entry.setClearRadiusMeters(parseFloat(clear));
    }

    /** Devuelve el texto (concatenado y recortado) del nodo actual y consume hasta su END_TAG. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Text from nested child elements is appended too, because collection continues until
        // depth returns to zero.
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        // Trimming removes surrounding whitespace, so "\n 12.5 \n" yields "12.5". An element with
        // no text yields an empty string.
        return sb.toString().trim();
    }

    /** Salta el subárbol (balanceado) del nodo actual. */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag, and returns with the parser on the matching end tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }

    private static boolean isOpenRally(String namespace) {
        return namespace != null && namespace.contains("openrally.org");
    }

    private static float parseFloat(String s) {
        if (s == null) return 0f;
        // Null, blank or malformed input gives 0, so a bad number never aborts the parse.
        try { return Float.parseFloat(s.trim()); } catch (Exception e) { return 0f; }
    }

    private static double parseDouble(String s) {
        if (s == null) return 0d;
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0d; }
    }

    private static int parseInt(String s) {
        if (s == null) return 0;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
