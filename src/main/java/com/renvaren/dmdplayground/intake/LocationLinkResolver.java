/*
 * Turns location URIs, map links and free text into Resolved values carrying coordinates, an
 * optional name and address, and a navigate flag. tryOffline checks the URI scheme first, then an
 * embedded URL through fromMapUrl, then free text through fromText. needsNetwork tells whether
 * resolveOnline could still succeed. resolveOnline expands short links with OkHttp and sends place
 * names to the platform Geocoder. parseLatLon, parseQuery and decode are shared with
 * GoogleDirectionsToRoute, which in turn supplies pathStops and DATA_STOP for directions links;
 * the class keeps no state beyond its compiled patterns.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.CoordinatesParser;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns a location handed to the app (a {@code geo:} / {@code google.navigation:} /
 * {@code dmdloc:} URI, a map link, or pasted text) into coordinates.
 *
 * <p>Two stages, both called from the intake worker thread:
 * <ul>
 *   <li>{@link #tryOffline}: everything that can be read from the text itself: coordinates in a
 *       URI or map link (Google, Apple, OpenStreetMap, Waze), decimal / DMS / DM coordinates
 *       ({@link CoordinatesParser}), full Plus Codes, MGRS and UTM ({@link GridReferences}), and
 *       short Plus Codes recovered against the reference position.</li>
 *   <li>{@link #resolveOnline}: short links are expanded over HTTP (redirects followed) and read
 *       again; place names and addresses go through the platform {@link Geocoder}.</li>
 * </ul>
 */
public final class LocationLinkResolver {

    private static final String TAG = "Intake";

    /**
     * Sent as the User-Agent header when a short link is expanded.
     */
    private static final String USER_AGENT = "DMD-Playground-Android/1.0";

    /** First http(s) URL in a piece of text; place names in map links keep their apostrophes. */
    private static final Pattern URL = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]+");

    /** Link shorteners whose target is only known after following the redirect. */
    private static final Pattern SHORT_LINK = Pattern.compile(
            "(?i)^https?://(maps\\.app\\.goo\\.gl|app\\.goo\\.gl|goo\\.gl|g\\.co)/.*");

    /** Google Maps place pin inside the {@code data=} blob: {@code !3d<lat>!4d<lon>}. */
    private static final Pattern GMAPS_PIN = Pattern.compile(
            "!3d([+-]?\\d{1,2}(?:\\.\\d+)?)!4d([+-]?\\d{1,3}(?:\\.\\d+)?)");

    /** OpenStreetMap view anchor: {@code #map=zoom/lat/lon}. */
    private static final Pattern OSM_MAP_ANCHOR = Pattern.compile(
            "#map=\\d+(?:\\.\\d+)?/([+-]?\\d{1,2}(?:\\.\\d+)?)/([+-]?\\d{1,3}(?:\\.\\d+)?)");

    /** A bare pair "lat,lon" or "lat lon" and nothing else. */
    private static final Pattern STRICT_PAIR = Pattern.compile(
            "^\\s*([+-]?\\d{1,2}(?:\\.\\d+)?)\\s*[,\\s]\\s*([+-]?\\d{1,3}(?:\\.\\d+)?)\\s*$");

    /** A decimal fraction or a degree sign: the minimum for free text to count as coordinates. */
    private static final Pattern COORDINATE_HINT = Pattern.compile("\\d+\\.\\d+|°");

    /** Query keys that hold the point of a map link, in order of preference. */
    private static final String[] POINT_KEYS = {"q", "query", "ll", "sll", "center", "loc"};
    /** Query keys that hold the destination of a directions link. */
    private static final String[] DESTINATION_KEYS = {"destination", "daddr"};

    private LocationLinkResolver() {}

    /** A location resolved to coordinates, with what is known about it. */
    public static final class Resolved {
        /**
         * Decimal degrees, latitude first, matching the {lat, lon} order of every double[] in this
         * class.
         */
        public final double lat;
        public final double lon;
        /** Place or label name; null if none was given. */
        @Nullable public final String name;
        /** Postal address or caption; null if none was given. */
        @Nullable public final String address;
        /** True for navigation intents (start guidance at once) rather than "show this place". */
        public final boolean navigateImmediately;
        /** Where the position came from (e.g. "geo", "map-link", "geocoder"), for logs. */
        public final String sourceTag;

        public Resolved(double lat, double lon, @Nullable String name, @Nullable String address,
                        boolean navigateImmediately, String sourceTag) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
            this.address = address;
            this.navigateImmediately = navigateImmediately;
            this.sourceTag = sourceTag;
        }

        @NonNull
        @Override
        public String toString() {
            // Locale.US keeps a decimal point in the logged coordinates whatever the device
            // locale.
            return "Resolved{" + String.format(Locale.US, "%.6f,%.6f", lat, lon)
                    + ", name=" + name
                    + ", address=" + address
                    + ", navigate=" + navigateImmediately
                    + ", source=" + sourceTag
                    + '}';
        }
    }

    // ── Offline ─────────────────────────────────────────────────────────────────────

    /**
     * Resolves what the text itself says, without any network access.
     *
     * @param refLatLon last known {lat, lon} used to recover short Plus Codes; may be null.
     * @return the location, or null when the text holds no readable position.
     */
    @Nullable
    public static Resolved tryOffline(@Nullable String source, @Nullable double[] refLatLon) {
        if (source == null) return null;
        String s = source.trim();
        // Null, empty or blank text resolves to nothing.
        if (s.isEmpty()) return null;

        // Each URI scheme has its own reader and never falls through to map-link or text parsing,
        // so a geo: URI without coordinates returns null here and is left to needsNetwork.
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("geo:")) return fromGeoUri(s);
        if (lower.startsWith("google.navigation:")) return fromNavigationUri(s);
        if (lower.startsWith("dmdloc:")) return fromDmdLocUri(s);

        String url = findUrl(s);
        if (url != null) {
            // A map link with readable coordinates wins over any numbers in the surrounding text.
            Resolved r = fromMapUrl(url);
            if (r != null) return r;
            // Shared text often carries the position next to the link ("Dropped pin 41.38,
            // 2.17 https://…"); the link itself is left out so its ids are not read as numbers.
            return fromText(s.replace(url, " "), refLatLon);
        }
        return fromText(s, refLatLon);
    }

    /**
     * Whether an online lookup could resolve what {@link #tryOffline} could not: a short link
     * to expand, or a URI / map link that names a place or address instead of coordinates.
     * Plain text is left to the caller's own address heuristics.
     */
    public static boolean needsNetwork(@Nullable String source) {
        if (source == null) return false;
        String s = source.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("geo:") || lower.startsWith("google.navigation:")
                || lower.startsWith("dmdloc:")) {
            // For the three URI schemes only a q that holds no coordinates can be sent to the
            // geocoder.
            return uriQueryText(s) != null;
        }
        String url = findUrl(s);
        if (url == null) return false;
        // A short link always needs expanding; a long link needs the network only when placeQuery
        // finds a name in it, e.g. "/maps/place/Some+Cafe".
        return isShortLink(url) || placeQuery(url) != null;
    }

    // ── Online ──────────────────────────────────────────────────────────────────────

    /**
     * Network resolution: expands short links and reads the target offline, or geocodes the
     * place name / address that the source carries. Blocking; call off the main thread.
     */
    @Nullable
    public static Resolved resolveOnline(@NonNull Context context, @Nullable String source) {
        if (source == null) return null;
        String s = source.trim();
        if (s.isEmpty()) return null;
        String lower = s.toLowerCase(Locale.ROOT);

        if (lower.startsWith("geo:") || lower.startsWith("google.navigation:")
                || lower.startsWith("dmdloc:")) {
            // Same test as needsNetwork: without a textual q there is nothing to look up.
            String q = uriQueryText(s);
            if (q == null) return null;
            // Only navigation URIs start guidance; geo: and dmdloc: addresses are just shown.
            boolean navigate = lower.startsWith("google.navigation:");
            return geocode(context, q, null, navigate, "geocoder");
        }

        String url = findUrl(s);
        if (url != null) {
            // target starts as the link itself, so a long link goes straight to placeQuery.
            String target = url;
            if (isShortLink(url)) {
                target = expandShortLink(url);
                // A failed expansion ends the lookup, because the short link's own path holds no
                // place text.
                if (target == null) return null;
                Log.i(TAG, "Short link expanded to " + target);
                // The expanded URL often carries coordinates, which then spare the geocoder call.
                Resolved r = fromMapUrl(target);
                if (r != null) return r;
            }
            // placeQuery reads the expanded URL, so a short link landing on "/maps/place/Name"
            // geocodes that name.
            Query q = placeQuery(target);
            if (q == null) return null;
            return geocode(context, q.text, q.name, q.navigate, "geocoder");
        }

        // Plain text: the whole text is the address.
        return geocode(context, s, null, false, "geocoder");
    }

    /**
     * Geocodes a postal address with the platform geocoder. Blocking; call off the main thread.
     *
     * @param name display name to keep on the result (e.g. a contact's name); the address is
     *             used when null.
     */
    @Nullable
    public static Resolved geocodeAddress(@NonNull Context context, @Nullable String address,
                                          @Nullable String name) {
        return geocode(context, address, name, false, "geocoder");
    }

    /** The first http(s) URL in the text, without trailing punctuation; null if there is none. */
    @Nullable
    public static String findUrl(@Nullable String text) {
        if (text == null) return null;
        // Only the first URL is taken; any later link in the text is ignored.
        Matcher m = URL.matcher(text);
        if (!m.find()) return null;
        String url = m.group();
        // A sentence or bracket around the link must not end up in it: "(https://x/y)." → "https://x/y".
        while (!url.isEmpty() && ".,;:!?)]}'".indexOf(url.charAt(url.length() - 1)) >= 0) {
            url = url.substring(0, url.length() - 1);
        }
        return url.isEmpty() ? null : url;
    }

    // ── URIs ────────────────────────────────────────────────────────────────────────

    /**
     * {@code geo:lat,lon[,alt][;u=…][?q=…]}. A {@code q} with coordinates
     * ({@code geo:0,0?q=lat,lon(Label)}) wins over the path; {@code geo:0,0?q=address} has no
     * position offline.
     */
    @Nullable
    private static Resolved fromGeoUri(String s) {
        // Cutting by the prefix length works even though tryOffline matched "geo:" ignoring case.
        String body = s.substring("geo:".length());
        String path = body;
        String query = null;
        int qi = body.indexOf('?');
        if (qi >= 0) {
            path = body.substring(0, qi);
            query = body.substring(qi + 1);
        }
        // query is the part after '?' (or null), which parseQuery then reads as a bare query
        // string.
        Map<String, String> params = parseQuery(query);
        String q = params.get("q");
        if (q != null) {
            // "geo:0,0?q=41.38,2.17(Cafe)" gives 41.38, 2.17 named "Cafe" before the path is
            // looked at.
            double[] ll = parseLatLon(q);
            if (ll != null) return new Resolved(ll[0], ll[1], labelOf(q), null, false, "geo");
        }

        int semi = path.indexOf(';');
        // Parameters such as ";u=35" follow the coordinates and are cut off; a third part
        // (altitude) is ignored.
        if (semi >= 0) path = path.substring(0, semi);
        String[] parts = path.split(",");
        if (parts.length >= 2) {
            // Rejoining the first two parts lets parseLatLon apply its pattern and range checks,
            // so "geo:91,10" yields nothing.
            double[] ll = parseLatLon(parts[0] + "," + parts[1]);
            // 0,0 is the "no position, see q" placeholder of the geo URI scheme.
            if (ll != null && !(ll[0] == 0d && ll[1] == 0d)) {
                // A q that is not coordinates is kept as the name, e.g.
                // "geo:48.1,11.5?q=Town+Hall".
                String name = q != null && !q.trim().isEmpty() ? q.trim() : null;
                return new Resolved(ll[0], ll[1], name, null, false, "geo");
            }
        }
        return null;
    }

    /** {@code google.navigation:q=lat,lon&mode=d} or {@code ll=lat,lon&title=…}: navigate. */
    @Nullable
    private static Resolved fromNavigationUri(String s) {
        Map<String, String> params = parseQuery(stripScheme(s, "google.navigation:"));
        String title = params.get("title");
        // q is preferred over ll; a title parameter, when given, beats a label inside the value.
        for (String key : new String[]{"q", "ll"}) {
            String v = params.get(key);
            double[] ll = parseLatLon(v);
            if (ll != null) {
                String name = title != null ? title : labelOf(v);
                // Every navigation-URI result asks for immediate guidance.
                return new Resolved(ll[0], ll[1], name, null, true, "google-navigation");
            }
        }
        return null;
    }

    /** The app's own location link: {@code dmdloc:lat,lon?name=…} or {@code dmdloc:?lat=…&lon=…&name=…}. */
    @Nullable
    private static Resolved fromDmdLocUri(String s) {
        String body = stripScheme(s, "dmdloc:");
        String path = body;
        String query = null;
        // Three shapes are accepted: a path with a query, a bare query such as
        // "dmdloc:lat=…&lon=…", or a bare path.
        int qi = body.indexOf('?');
        if (qi >= 0) {
            path = body.substring(0, qi);
            query = body.substring(qi + 1);
        } else if (body.contains("=")) {
            path = "";
            query = body;
        }
        Map<String, String> params = parseQuery(query);
        String name = params.get("name");
        double[] ll = null;
        String lat = params.get("lat");
        String lon = params.get("lon");
        // Explicit lat and lon are tried first, then the path, then q; the first that parses wins.
        if (lat != null && lon != null) ll = parseLatLon(lat + "," + lon);
        if (ll == null) ll = parseLatLon(decode(path));
        if (ll == null && params.get("q") != null) ll = parseLatLon(params.get("q"));
        if (ll == null) return null;
        return new Resolved(ll[0], ll[1], name, null, false, "dmdloc");
    }

    /** The address or place text of a geo / navigation / dmdloc URI that holds no coordinates. */
    @Nullable
    private static String uriQueryText(String s) {
        String query;
        // Lower-cased so the scheme test matches the callers' case-insensitive checks.
        if (s.toLowerCase(Locale.ROOT).startsWith("google.navigation:")) {
            // The whole body is the query: google.navigation:q=Some+Street+1&mode=d
            query = stripScheme(s, "google.navigation:");
        } else {
            int qi = s.indexOf('?');
            // geo: and dmdloc: without a query carry no address to look up.
            if (qi < 0) return null;
            query = s.substring(qi + 1);
        }
        String q = parseQuery(query).get("q");
        // A q that holds coordinates was already readable offline, so it is never sent to the
        // geocoder.
        if (q == null || q.trim().isEmpty() || parseLatLon(q) != null) return null;
        return q.trim();
    }

    private static String stripScheme(String s, String scheme) {
        String body = s.substring(scheme.length());
        while (body.startsWith("/")) body = body.substring(1);
        if (body.startsWith("?")) body = body.substring(1);
        return body;
    }

    // ── Map links ───────────────────────────────────────────────────────────────────

    /** Coordinates written into a map link (Google, Apple, OpenStreetMap, Waze, plus.codes). */
    @Nullable
    private static Resolved fromMapUrl(String url) {
        // On a full URL only the part after '?' is read; a URL without '?' gives an empty map
        // because of its "://".
        Map<String, String> p = parseQuery(url);
        // The /maps/place/ name is worked out once and serves as the fallback name in several
        // branches below.
        String placeName = googlePathText(url, "/maps/place/");

        // Google place pin: the exact place, whereas "@lat,lon" is only the view centre.
        Matcher pin = GMAPS_PIN.matcher(url);
        if (pin.find()) {
            // Here group 1 is latitude, unlike DATA_STOP, whose first group is longitude.
            double[] ll = pair(pin.group(1), pin.group(2));
            if (ll != null) return new Resolved(ll[0], ll[1], placeName, null, false, "map-link");
        }

        // Directions: the destination is where to go.
        for (String key : DESTINATION_KEYS) {
            String v = p.get(key);
            double[] ll = parseLatLon(v);
            // e.g. "daddr=48.1,11.5(Hotel)" gives 48.1, 11.5 named "Hotel" with navigation on.
            if (ll != null) return new Resolved(ll[0], ll[1], labelOf(v), null, true, "map-link");
        }
        if (url.toLowerCase(Locale.ROOT).contains("/maps/dir/")) {
            // Only the last path stop matters here; routes through several stops are
            // GoogleDirectionsToRoute's job.
            List<String> stops = GoogleDirectionsToRoute.pathStops(url);
            if (!stops.isEmpty()) {
                String last = stops.get(stops.size() - 1);
                double[] ll = parseLatLon(last);
                if (ll != null) return new Resolved(ll[0], ll[1], null, null, true, "map-link");
                // A named destination: data= records the named stops in order, so its last
                // position is the destination's. Without it the name must be geocoded; the view
                // centre "@lat,lon" below is not the destination.
                double[] recorded = null;
                Matcher m = GoogleDirectionsToRoute.DATA_STOP.matcher(url);
                while (m.find()) recorded = pair(m.group(2), m.group(1));
                if (recorded != null) {
                    return new Resolved(recorded[0], recorded[1], last, null, true, "map-link");
                }
                // Returning null here keeps the '@' view centre further down from being taken as
                // the destination; placeQuery then offers the named last stop to the geocoder.
                return null;
            }
        }

        // navigate=yes turns a plain point link into a navigation request for all branches below.
        boolean navigate = "yes".equalsIgnoreCase(p.get("navigate"));
        // The key order decides which key wins when several hold coordinates, e.g. q before ll.
        for (String key : POINT_KEYS) {
            String v = p.get(key);
            double[] ll = parseLatLon(v);
            if (ll != null) {
                String name = labelOf(v);
                if (name == null) name = placeName;
                // Apple Maps: ll=… carries the point and q=… its label.
                String q = p.get("q");
                // q becomes the name only when it holds no coordinates, e.g.
                // "ll=48.1,11.5&q=Bakery" names the point "Bakery".
                if (name == null && q != null && parseLatLon(q) == null && !q.trim().isEmpty()) {
                    name = q.trim();
                }
                return new Resolved(ll[0], ll[1], name, null, navigate, "map-link");
            }
        }

        // OpenStreetMap marker, then plain lat/lon parameters.
        double[] ll = pair(p.get("mlat"), p.get("mlon"));
        // Marker parameters are tried before plain lat/lon, and both pass pair's range check.
        if (ll == null) ll = pair(p.get("lat"), p.get("lon"));
        if (ll != null) return new Resolved(ll[0], ll[1], placeName, null, navigate, "map-link");

        // The OSM anchor gives only the view centre and never a name or navigation.
        Matcher osm = OSM_MAP_ANCHOR.matcher(url);
        if (osm.find()) {
            ll = pair(osm.group(1), osm.group(2));
            if (ll != null) return new Resolved(ll[0], ll[1], null, null, false, "map-link");
        }

        // Google "@lat,lon,zoom" view centre.
        int at = url.indexOf('@');
        if (at >= 0) {
            // The text from the first '@' onward, e.g. "@48.137,11.575,15z/data=…", goes to
            // CoordinatesParser as is.
            ll = CoordinatesParser.tryParse(url.substring(at));
            if (ll != null) return new Resolved(ll[0], ll[1], placeName, null, false, "map-link");
        }

        // https://plus.codes/<full code>
        String lower = url.toLowerCase(Locale.ROOT);
        // Found in the lower-cased URL but cut from the original, so the code keeps the case of
        // its letters.
        int pc = lower.indexOf("plus.codes/");
        if (pc >= 0) {
            // Not URL-decoded: the '+' of the code would become a space.
            String code = url.substring(pc + "plus.codes/".length()).replace("%2B", "+").replace("%2b", "+");
            GridReferences.Decoded d = GridReferences.tryDecode(code);
            if (d != null) return new Resolved(d.lat, d.lon, d.label, null, false, "plus-code");
        }
        // No known shape matched; tryOffline then tries the text around the link.
        return null;
    }

    /** Text for the geocoder carried by a map link, with whether it is a destination. */
    private static final class Query {
        /**
         * What the geocoder is asked for.
         */
        final String text;
        /**
         * Display name for the result; when null, geocode shows the query text instead.
         */
        final String name;
        final boolean navigate;

        Query(String text, String name, boolean navigate) {
            this.text = text;
            this.name = name;
            this.navigate = navigate;
        }
    }

    @Nullable
    private static Query placeQuery(String url) {
        // Checks run in a fixed order: place name, search text, named directions destination,
        // destination keys, then search keys; the first hit wins.
        String place = googlePathText(url, "/maps/place/");
        // Place and search links never start navigation; directions destinations always do.
        if (place != null) return new Query(place, place, false);
        String search = googlePathText(url, "/maps/search/");
        if (search != null) return new Query(search, null, false);
        if (url.toLowerCase(Locale.ROOT).contains("/maps/dir/")) {
            List<String> stops = GoogleDirectionsToRoute.pathStops(url);
            if (!stops.isEmpty()) {
                String last = stops.get(stops.size() - 1);
                // A coordinate destination is skipped, since fromMapUrl already reads it offline.
                if (parseLatLon(last) == null) return new Query(last, last, true);
            }
        }
        Map<String, String> p = parseQuery(url);
        for (String key : DESTINATION_KEYS) {
            String v = p.get(key);
            if (v != null && !v.trim().isEmpty() && parseLatLon(v) == null) {
                return new Query(v.trim(), v.trim(), true);
            }
        }
        // address is accepted here as search text, although fromMapUrl never reads it for
        // coordinates.
        for (String key : new String[]{"q", "query", "address"}) {
            String v = p.get(key);
            if (v != null && !v.trim().isEmpty() && parseLatLon(v) == null) {
                return new Query(v.trim(), null, "yes".equalsIgnoreCase(p.get("navigate")));
            }
        }
        return null;
    }

    /** Decoded path segment after a Google Maps path prefix ("/maps/place/Name+Here/@…"). */
    @Nullable
    private static String googlePathText(String url, String prefix) {
        // Lower-casing only locates the prefix; the text is cut from the original URL.
        int i = url.toLowerCase(Locale.ROOT).indexOf(prefix);
        if (i < 0) return null;
        String rest = url.substring(i + prefix.length());
        int end = rest.length();
        // The segment stops at the next '/', '?' or '#', so "/maps/place/Cafe+Roma/@48.1,11.5"
        // yields "Cafe Roma".
        for (char c : new char[]{'/', '?', '#'}) {
            int k = rest.indexOf(c);
            if (k >= 0 && k < end) end = k;
        }
        String text = decode(rest.substring(0, end)).trim();
        // A segment starting with '@' is a view centre rather than a name, e.g.
        // "/maps/search/@48.1,11.5".
        return text.isEmpty() || text.startsWith("@") ? null : text;
    }

    private static boolean isShortLink(String url) {
        // matches() needs the whole URL to fit, and the pattern needs a '/' after the host, so a
        // bare host without a path does not count.
        return SHORT_LINK.matcher(url).matches();
    }

    /**
     * Follows a short link's redirects and returns where it lands. A cookie-consent interstitial
     * is seen through by its {@code continue} parameter.
     */
    @Nullable
    private static String expandShortLink(String url) {
        // A new client is built for each call; its timeouts cap a lookup at 15 seconds in all,
        // with 5 to connect and 8 per read.
        OkHttpClient client = HubHttpClient.newBuilder()
                // A map host must never receive the hub's credentials.
                .authenticator(Authenticator.NONE)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .get()
                    .build();
            // try-with-resources closes the response; only the URL of the final request is read,
            // never the body.
            try (Response response = client.newCall(request).execute()) {
                // Once redirects have been followed, response.request() is the last hop, so its
                // URL is where the link landed.
                HttpUrl landed = response.request().url();
                String next = landed.queryParameter("continue");
                // On a consent.* host, the continue parameter, already decoded by OkHttp, holds
                // the real target; without it, the consent page URL itself is returned.
                if (landed.host().startsWith("consent.") && next != null) return next;
                return landed.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "Short link expansion failed for " + url + ": " + e.getMessage());
            return null;
        }
    }

    // ── Free text ───────────────────────────────────────────────────────────────────

    @Nullable
    private static Resolved fromText(String text, @Nullable double[] refLatLon) {
        if (text == null || text.trim().isEmpty()) return null;

        // Grid references (full Plus Codes, MGRS, UTM) are tried first, so they never reach
        // CoordinatesParser.
        GridReferences.Decoded d = GridReferences.tryDecode(text);
        if (d != null) return new Resolved(d.lat, d.lon, d.label, null, false, "grid");

        String shortCode = GridReferences.findShortPlusCode(text);
        // A short Plus Code needs a reference position; without one, the text falls through to the
        // coordinate check.
        if (shortCode != null && refLatLon != null && refLatLon.length >= 2) {
            d = GridReferences.recoverShortPlusCode(shortCode, refLatLon[0], refLatLon[1]);
            if (d != null) return new Resolved(d.lat, d.lon, d.label, null, false, "plus-code");
        }

        // Only text that looks like coordinates reaches the parser: its last-resort rule takes a
        // text of just two numbers, which would turn "5 12" into a position.
        if (COORDINATE_HINT.matcher(text).find()) {
            double[] ll = CoordinatesParser.tryParse(text);
            if (ll != null) return new Resolved(ll[0], ll[1], null, null, false, "coordinates");
        }
        return null;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────────

    /**
     * Coordinates in a parameter value: "lat,lon", "loc:lat,lon", "lat,lon(Label)",
     * "Label@lat,lon" or a DMS / DM pair. Null when the value names no position.
     */
    @Nullable
    static double[] parseLatLon(@Nullable String value) {
        if (value == null) return null;
        String v = value.trim();
        if (v.isEmpty()) return null;
        if (v.regionMatches(true, 0, "loc:", 0, 4)) v = v.substring(4);
        int paren = v.indexOf('(');
        if (paren >= 0) v = v.substring(0, paren);
        int at = v.lastIndexOf('@');
        if (at >= 0) v = v.substring(at + 1);
        Matcher m = STRICT_PAIR.matcher(v);
        // A strict decimal pair goes through pair, which checks ranges: "95,10" gives null.
        if (m.matches()) return pair(m.group(1), m.group(2));
        // Other shapes need a decimal fraction or a degree sign before CoordinatesParser sees
        // them, so "12 5" is not taken as a position.
        if (COORDINATE_HINT.matcher(v).find()) return CoordinatesParser.tryParse(v);
        return null;
    }

    /** Label of "lat,lon(Label)" or "Label@lat,lon"; null if the value carries none. */
    @Nullable
    private static String labelOf(@Nullable String value) {
        if (value == null) return null;
        String label = null;
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        // Parentheses win over '@'; close is the last ')', so nested parentheses stay inside the
        // label.
        if (open >= 0 && close > open) {
            label = value.substring(open + 1, close);
        } else {
            int at = value.lastIndexOf('@');
            // at > 0 rather than >= 0, so a value starting with '@' has no label.
            if (at > 0) label = value.substring(0, at);
        }
        if (label == null) return null;
        label = label.trim();
        return label.isEmpty() ? null : label;
    }

    @Nullable
    private static double[] pair(@Nullable String lat, @Nullable String lon) {
        if (lat == null || lon == null) return null;
        try {
            double a = Double.parseDouble(lat.trim());
            double b = Double.parseDouble(lon.trim());
            // Out-of-range values are rejected, e.g. pair("120", "10") is null.
            if (a < -90d || a > 90d || b < -180d || b > 180d) return null;
            return new double[]{a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Query parameters of a URI or URL (the part after '?', or the whole string when it is a
     * bare query), keys lower-cased, values URL-decoded. The first occurrence of a key wins.
     */
    @NonNull
    static Map<String, String> parseQuery(@Nullable String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null) return out;
        String query = s;
        int qi = s.indexOf('?');
        if (qi >= 0) query = s.substring(qi + 1);
        else if (s.contains("://")) return out;
        int hash = query.indexOf('#');
        // A fragment after '#' is cut off before the string is split.
        if (hash >= 0) query = query.substring(0, hash);
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            // Keys are decoded and then lower-cased, so "Q=" and "q=" are the same key; a part
            // without '=' maps to an empty value.
            String key = decode(eq >= 0 ? part.substring(0, eq) : part).toLowerCase(Locale.ROOT);
            String value = eq >= 0 ? decode(part.substring(eq + 1)) : "";
            // The first value for a key is kept, e.g. "q=a&q=b" gives "a".
            if (!out.containsKey(key)) out.put(key, value);
        }
        return out;
    }

    /** URL-decodes ('+' becomes a space); text that is not valid percent-encoding is kept as is. */
    @NonNull
    static String decode(@Nullable String s) {
        if (s == null) return "";
        try {
            // URLDecoder throws on a malformed escape such as "%zz"; the fallback then only turns
            // '+' into spaces.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s.replace('+', ' ');
        }
    }

    /** Platform geocoder lookup; null when there is no geocoder, no network or no match. */
    @Nullable
    private static Resolved geocode(@NonNull Context context, @Nullable String query,
                                    @Nullable String name, boolean navigate, String tag) {
        if (query == null || query.trim().isEmpty()) return null;
        String q = query.trim();
        // Geocoder.isPresent is false when the device has no geocoding backend, and no lookup is
        // attempted then.
        if (!Geocoder.isPresent()) {
            Log.w(TAG, "No geocoder on this device — cannot look up \"" + q + "\"");
            return null;
        }
        try {
            // Only the best match is asked for; the call blocks and can throw on network trouble,
            // which the catch turns into null.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(q, 1);
            if (found == null || found.isEmpty()) return null;
            Address a = found.get(0);
            // A match without both coordinates counts as no match.
            if (!a.hasLatitude() || !a.hasLongitude()) return null;
            // getMaxAddressLineIndex is -1 when there are no address lines; line then stays null
            // and the query text becomes the address.
            String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
            // The caller's name wins over the query, e.g. geocodeAddress(ctx, "Main St 1",
            // "Office") shows "Office" with the found address line.
            String display = name != null && !name.trim().isEmpty() ? name.trim() : q;
            return new Resolved(a.getLatitude(), a.getLongitude(), display,
                    line != null ? line : q, navigate, tag);
        } catch (Exception e) {
            Log.w(TAG, "Geocoding failed for \"" + q + "\": " + e.getMessage());
            return null;
        }
    }
}
