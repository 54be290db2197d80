/*
 * Reads the stops of a Google Maps directions link and builds an in-memory GPX file holding one
 * route through them. convert first reads the /maps/dir/ path with pathStops and falls back to the
 * query parameters through queryStops. Stops that LocationLinkResolver.parseLatLon reads as
 * coordinates are placed directly. Named stops take the positions recorded in data= or a geocoder
 * lookup. LocationLinkResolver also uses pathStops and DATA_STOP to find a directions link's
 * destination, and isDirectionsUrl only checks for a link without parsing any stops.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a Google Maps directions link into a GPX route through the same stops, so a route
 * planned in Google Maps can be shared straight into the app.
 *
 * <p>Three link shapes are read:
 * <ul>
 *   <li>path form: {@code https://www.google.com/maps/dir/Stop+A/48.1,11.5/Stop+C/@…/data=…};
 *       an empty segment is "your location" and is left out;</li>
 *   <li>API form: {@code https://www.google.com/maps/dir/?api=1&origin=…&waypoints=a|b&destination=…};</li>
 *   <li>classic form: {@code https://maps.google.com/maps?saddr=…&daddr=B+to:C}.</li>
 * </ul>
 * Stops given as coordinates are used as they are. Named stops take the positions that the
 * {@code data=} blob records for them ({@code !1d<lon>!2d<lat>}, in stop order) when it holds
 * exactly one per named stop; otherwise they are geocoded, which needs the network.
 */
public final class GoogleDirectionsToRoute {

    private static final String TAG = "Intake";

    /** Directions link in any of the three shapes, anywhere in the text. */
    private static final Pattern DIRECTIONS_URL = Pattern.compile(
            "(?i)https?://(?:www\\.|maps\\.)?google\\.[a-z.]+/(?:maps/dir/|maps/?\\?[^\\s]*\\b[sd]addr=|\\?[^\\s]*\\b[sd]addr=)");

    /** Position recorded for a named stop inside {@code data=}: {@code !1d<lon>!2d<lat>}. */
    static final Pattern DATA_STOP = Pattern.compile(
            "!1d([+-]?\\d{1,3}(?:\\.\\d+)?)!2d([+-]?\\d{1,2}(?:\\.\\d+)?)");

    /** Separator of further destinations in a classic {@code daddr}: "B to:C". */
    private static final Pattern DADDR_SPLIT = Pattern.compile("(?i)\\s*\\bto:\\s*");

    private GoogleDirectionsToRoute() {}

    /** Whether the text holds a Google Maps directions link. */
    public static boolean isDirectionsUrl(@Nullable String text) {
        // find rather than matches, so the link may sit anywhere inside shared text; the pattern
        // only checks the host and the dir path or an saddr/daddr parameter, so a match does not
        // promise two usable stops.
        return text != null && DIRECTIONS_URL.matcher(text).find();
    }

    /**
     * Builds an in-memory GPX file with one route through the link's stops. Blocking when a named
     * stop has to be geocoded; call off the main thread.
     *
     * @return the route, or null when fewer than two stops could be placed (the caller then falls
     *         back to the link's single destination).
     */
    @Nullable
    public static GpxFile convert(@NonNull Context context, @Nullable String url) {
        if (url == null) return null;
        // The path form is tried first; the api=1 form's path is just "/maps/dir/?…", which yields
        // no segments and an empty list, so its query parameters are read instead.
        List<String> stops = pathStops(url);
        if (stops.isEmpty()) stops = queryStops(url);
        // One stop is not a route, e.g. "/maps/dir//Stop+C" (own location to C) yields only "Stop
        // C" and so null.
        if (stops.size() < 2) {
            Log.i(TAG, "Directions link has " + stops.size() + " usable stop(s) — not a route");
            return null;
        }

        // Positions recorded in data= belong to the named stops, in order.
        List<double[]> recorded = new ArrayList<>();
        // Every !1d…!2d… match anywhere in the URL is collected; the pattern puts longitude first,
        // so each pair is stored swapped as {lat, lon} to match parseLatLon's order.
        Matcher m = DATA_STOP.matcher(url);
        while (m.find()) {
            try {
                double lon = Double.parseDouble(m.group(1));
                double lat = Double.parseDouble(m.group(2));
                recorded.add(new double[]{lat, lon});
            } catch (NumberFormatException ignored) {
                // The pattern only admits numbers.
            }
        }
        // Recorded positions are used all or nothing: with stops "A", "48.1,11.5", "C" there are
        // two named stops and exactly two recorded pairs are needed; one or three pairs leave the
        // pairing unsure, so every named stop is geocoded.
        int named = 0;
        for (String stop : stops) {
            if (LocationLinkResolver.parseLatLon(stop) == null) named++;
        }
        boolean useRecorded = named > 0 && recorded.size() == named;

        List<GpxPoint> points = new ArrayList<>();
        List<GpxWaypoint> waypoints = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // namedIndex advances only for named stops, so the n-th named stop takes the n-th recorded
        // pair whatever coordinate stops lie between.
        int namedIndex = 0;
        for (String stop : stops) {
            double[] ll = LocationLinkResolver.parseLatLon(stop);
            String label = null;
            if (ll == null) {
                label = stop;
                if (useRecorded) {
                    ll = recorded.get(namedIndex);
                } else {
                    // Blocking geocoder call; the stop text serves as both the query and the
                    // display name.
                    LocationLinkResolver.Resolved r =
                            LocationLinkResolver.geocodeAddress(context, stop, stop);
                    if (r != null) ll = new double[]{r.lat, r.lon};
                }
                namedIndex++;
            }
            if (ll == null) {
                // A route that silently skips a stop would lead somewhere else than planned.
                Log.w(TAG, "Directions stop could not be placed: " + stop);
                return null;
            }
            points.add(new GpxPoint(ll[0], ll[1], 0d, 0L));
            // A coordinate stop is labelled with its own position for the route name, e.g.
            // 48.1,11.5 becomes "48.10000, 11.50000"; Locale.US keeps the decimal point on any
            // device locale.
            labels.add(label != null ? label
                    : String.format(Locale.US, "%.5f, %.5f", ll[0], ll[1]));
            // Only named stops become waypoints; coordinate stops appear only in the route points.
            if (label != null) {
                waypoints.add(new GpxWaypoint(label, null, ll[0], ll[1], 0d));
            }
        }

        String name = labels.get(0) + " – " + labels.get(labels.size() - 1);
        GpxFile out = new GpxFile(name, "directions://" + name);
        out.getRoutes().add(new GpxRoute(name, points));
        out.getWaypoints().addAll(waypoints);
        Log.i(TAG, "Directions link → GPX: route of " + points.size() + " stop(s)");
        return out;
    }

    /**
     * Stops of the path form {@code /maps/dir/A/B/…}, decoded, up to the first
     * {@code @view} or {@code data=} segment. Empty segments ("your location") are left out.
     */
    @NonNull
    static List<String> pathStops(@NonNull String url) {
        // Lower-casing only locates the prefix; the stops are cut from the original URL so their
        // text keeps its case.
        int i = url.toLowerCase(Locale.ROOT).indexOf("/maps/dir/");
        if (i < 0) return Collections.emptyList();
        String rest = url.substring(i + "/maps/dir/".length());
        int end = rest.length();
        // The path ends at the first '?' or '#', whichever comes first.
        for (char c : new char[]{'?', '#'}) {
            int k = rest.indexOf(c);
            if (k >= 0 && k < end) end = k;
        }
        List<String> stops = new ArrayList<>();
        for (String seg : rest.substring(0, end).split("/")) {
            // The segments after the stops hold the view centre and the data blob; the first of
            // them ends the list, so data= is never read as a stop.
            if (seg.startsWith("@") || seg.startsWith("data=") || seg.startsWith("am=")) break;
            // decode turns '+' into a space and percent escapes into text; the empty segment of
            // "/dir//B" is the user's own location and is dropped.
            String stop = LocationLinkResolver.decode(seg).trim();
            if (!stop.isEmpty()) stops.add(stop);
        }
        return stops;
    }

    /** Stops of the API form (origin, waypoints, destination) or the classic saddr/daddr form. */
    @NonNull
    private static List<String> queryStops(@NonNull String url) {
        // destination marks the API form; when it is present, saddr and daddr are not read at all.
        Map<String, String> p = LocationLinkResolver.parseQuery(url);
        List<String> stops = new ArrayList<>();
        if (p.containsKey("destination")) {
            addStop(stops, p.get("origin"));
            String via = p.get("waypoints");
            if (via != null) {
                // Waypoints are separated by '|'; an encoded %7C has already been decoded to '|'
                // by parseQuery.
                for (String w : via.split("\\|")) addStop(stops, w);
            }
            addStop(stops, p.get("destination"));
        } else if (p.containsKey("daddr")) {
            addStop(stops, p.get("saddr"));
            // DADDR_SPLIT swallows the spaces around "to:", so "B to: C" gives "B" and "C";
            // addStop trims whatever is left.
            for (String d : DADDR_SPLIT.split(p.get("daddr"))) addStop(stops, d);
        }
        return stops;
    }

    /**
     * Drops null, blank and own-position stops, so the list holds only places a file route can
     * hold; the words are compared ignoring case.
     */
    private static void addStop(List<String> stops, @Nullable String stop) {
        if (stop == null) return;
        String s = stop.trim();
        // "My Location" and friends mean the rider's own position, which a file route has not.
        if (s.isEmpty() || s.equalsIgnoreCase("my location") || s.equalsIgnoreCase("current location")) {
            return;
        }
        stops.add(s);
    }
}
