/*
 * Computes routes between via-points by asking the remote routing service at API_URL and, when
 * that is skipped or fails, running a local RoutingEngine over downloaded .rd5 tiles, then turning
 * the GPX into track points and turn instructions. The public calculateRoute overloads validate
 * input and consult a single-entry route cache, then hand the real work to a single-thread
 * executor through executeGuarded. Results and errors reach the caller through deliver, either on
 * a supplied Executor or on the main looper. Remote attempts retry within a distance-scaled time
 * budget, and local runs are bounded by runEngineWithBudget on a separate worker thread. Failure
 * reasons sit in volatile last-error fields that classifyAndPostFailure and
 * getLastRoutingFailureDetail read, and some offline errors cause routing tiles to be deleted and
 * downloaded again. setContext must be called before remote routing or offline routing can be
 * attempted.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.map.offline.BRouterGridUtils;
import com.renvaren.dmdplayground.map.offline.MapDownloadManager;
import com.renvaren.dmdplayground.map.router.CalculatorInterface;
import com.renvaren.dmdplayground.map.router.core.FormatGpx;
import com.renvaren.dmdplayground.map.router.core.OsmNodeNamed;
import com.renvaren.dmdplayground.map.router.core.OsmTrack;
import com.renvaren.dmdplayground.map.router.core.RoutingContext;
import com.renvaren.dmdplayground.map.router.core.RoutingEngine;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance holds its own route cache, in-flight engine reference, last-error strings and
 * executor thread, so calls on one instance share that state and run one after another.
 */
public class BRouterClient {

    private static final String TAG = "BRouterClient";

    private static final String API_URL = "https://router.trail-routing.example/api/brouter";

    /**
     * Built from HubHttpClient's shared instance with authentication retries disabled and 5 s
     * connect, 60 s read and 75 s whole-call timeouts; tryRemoteRoute narrows each call's timeout
     * further to the budget that remains.
     */
    private final OkHttpClient client;
    private final Handler mainHandler;

    /**
     * Single worker thread, so jobs queued by executeGuarded run one at a time in submission
     * order; a long offline engine run delays every later request on this instance.
     */
    private final ExecutorService executor;
    /**
     * Every callback in this class goes through here. With a null executor the work is posted to
     * the main looper, otherwise it runs on the given executor, so results never arrive on the
     * routing thread unless the caller passes an executor that runs there.
     */
    private void deliver(Executor caller, Runnable callbackWork) {
        if (caller != null) caller.execute(callbackWork);
        else mainHandler.post(callbackWork);
    }
    /**
     * Wraps a routing job so that a Throwable escaping it still reaches the callback as onError
     * instead of leaving the caller unanswered. The message carries the exception's simple class
     * name and, if present, its message, e.g. "routing engine crashed: IllegalStateException — bad
     * state". Failures while delivering that error are swallowed.
     */
    private void executeGuarded(Executor caller,
                                RouteWithInstructionsCallback cb,
                                Runnable work) {
        executor.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                Log.e(TAG, "Routing task crashed before delivering its callback", t);
                try {
                    deliver(caller, () -> cb.onError("routing engine crashed: "
                            + t.getClass().getSimpleName()
                            + (t.getMessage() != null ? " — " + t.getMessage() : "")));
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Used whenever a caller passes a null or empty profile; it then also becomes the cache key,
     * so null, empty and this name share cached routes.
     */
    public static final String DEFAULT_PROFILE = "road-fast-all";

    /**
     * Callback without instructions; calculateRoute adapts it to RouteWithInstructionsCallback and
     * discards the instruction list and the router time.
     */
    public interface RouteCallback {
        void onSuccess(List<GpxPoint> points);
        void onError(String error);
    }

    public interface RouteWithInstructionsCallback {
        void onSuccess(List<GpxPoint> points, List<InstructionPoint> instructions);
        void onError(String error);

        /**
         * On every success path in this class it is called just before onSuccess, inside the same
         * delivered task, with the seconds from parseTotalRouterSec or -1 when none were found.
         */
        default void onTotalRouterSec(double totalRouterSec) {
        }
    }

    /**
     * The listener is read once per refresh in triggerRoutingRefreshForRoute, so replacing it does
     * not redirect the progress of a download that has already started.
     */
    public void setRoutingDataDownloadListener(RoutingDataDownloadListener listener) {
        this.routingDataDownloadListener = listener;
    }

    /**
     * Receives progress of tile downloads that start automatically after certain offline routing
     * failures; all three methods are posted to the main looper.
     */
    public interface RoutingDataDownloadListener {
        void onStart(int totalTiles);
        void onProgress(int current, int total, String tileName);
        void onComplete(int downloaded, int errors);
    }

    private volatile RoutingDataDownloadListener routingDataDownloadListener;

    /**
     * Upper limit on how many tiles one automatic refresh may touch; a larger tile set makes the
     * refresh stop without deleting or downloading anything.
     */
    private static final int MAX_AUTO_REFRESH_TILES = 8;

    /**
     * Reason the last offline attempt gave no route: a "skipped: ..." note, the NO_RD5_FILES
     * sentinel, or the engine's error text. classifyAndPostFailure and
     * parseUnmappableWaypointIndex read it after the attempt, which is why callers set it to null
     * before each attempt.
     */
    private volatile String lastLocalRoutingError = null;

    /**
     * Diagnostic text of the last remote attempt, reset at the start of tryRemoteRoute and exposed
     * only through getLastRoutingFailureDetail.
     */
    private volatile String lastRemoteRoutingError = null;

    /**
     * True when the last remote failure came from an exception, a spent budget or a hostile
     * router, and false after an HTTP error response.
     */
    private volatile boolean lastRemoteFailureWasNetwork = false;

    /**
     * Holder for one parsed route; null lists are replaced by empty ones, so callers can test
     * points.isEmpty() without a null check.
     */
    public static class RouteResult {
        public final List<GpxPoint> points;
        public final List<InstructionPoint> instructions;

        /**
         * Router-reported travel time in seconds, or -1 when the GPX carried no usable value.
         */
        public final double totalRouterSec;
        RouteResult(List<GpxPoint> points, List<InstructionPoint> instructions,
                    double totalRouterSec) {
            this.points = points != null ? points : Collections.emptyList();
            this.instructions = instructions != null ? instructions : Collections.emptyList();
            this.totalRouterSec = totalRouterSec;
        }
    }

    /**
     * Without a Context, remote routing is never tried because the connectivity check needs it.
     * Without a MapDownloadManager, every offline attempt stops with a "skipped" error.
     */
    public void setContext(Context context, MapDownloadManager mapDownloadManager) {
        this.context = context;
        this.mapDownloadManager = mapDownloadManager;
    }

    public BRouterClient() {
        this.client = HubHttpClient.getInstance().newBuilder()
                .authenticator(Authenticator.NONE)
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }
    /**
     * Limits for the shared client: 5 s to connect, 60 s between reads and 75 s for a whole call,
     * the same as ONLINE_BUDGET_MAX_MS.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    private static final int READ_TIMEOUT_SECONDS = 60;

    private static final int CALL_TIMEOUT_SECONDS = 75;

    /**
     * Streams the GPX with a pull parser. Each trkpt becomes a GpxPoint, and a trkpt whose sym
     * child maps to a known maneuver also yields an InstructionPoint at the same coordinates. The
     * router time is read from the first XML comment beforehand. On a parse exception, the points
     * collected so far are returned; null is returned only when there are none.
     */
    private RouteResult parseGpxRoute(String body) {
        double totalRouterSec = parseTotalRouterSec(body);
        List<GpxPoint> mutablePoints = new ArrayList<>();
        List<InstructionPoint> mutableInstructions = new ArrayList<>();

        try {
            // Namespace handling is off, so getName returns plain names such as trkpt and the
            // attribute lookups pass a null namespace.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(body));

            int eventType = parser.getEventType();
            double lat = 0.0;
            double lon = 0.0;
            double ele = 0.0;

            // Name of the element whose text is being read; TEXT events are attributed to it, so
            // it is cleared on closing sym, ele and trkpt to keep later text out of those fields.
            String currentTag = null;
            boolean inTrkpt = false;
            String currentSym = null;

            // Counts every non-empty sym, accepted or rejected, for the summary log only.
            int totalSymTagsFound = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        // Opening a trkpt resets sym and elevation, so a point without those
                        // children does not inherit them from the point before.
                        if ("trkpt".equals(currentTag)) {
                            String latStr = parser.getAttributeValue(null, "lat");
                            String lonStr = parser.getAttributeValue(null, "lon");
                            if (latStr != null && lonStr != null) {
                                lat = Double.parseDouble(latStr);
                                lon = Double.parseDouble(lonStr);
                            }
                            inTrkpt = true;
                            currentSym = null;
                            ele = 0.0;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace-only text between elements trims to empty and is ignored, so
                        // indentation in the GPX never overwrites a value.
                        String text = parser.getText().trim();

                        if (inTrkpt && !text.isEmpty()) {
                            if ("sym".equals(currentTag)) {
                                currentSym = text;
                            } else if ("ele".equals(currentTag)) {
                                try {
                                    // An unparseable elevation leaves ele at 0.0 for this point.
                                    ele = Double.parseDouble(text);
                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName();

                        if ("trkpt".equals(endTag)) {

                            // Points get timestamp 0L because a planned route has no recorded
                            // times.
                            GpxPoint point = new GpxPoint(lat, lon, ele, 0L);
                            mutablePoints.add(point);

                            if (currentSym != null && !currentSym.isEmpty()) {
                                totalSymTagsFound++;

                                String description = convertSymbolToInstruction(currentSym);
                                // For continue, convertSymbolToInstruction returns null and the
                                // next block turns it into a "straight" instruction marked as
                                // passthrough; via, shaping, pass_place and beeline also return
                                // null but are rejected.
                                boolean isPassthrough = "continue".equalsIgnoreCase(currentSym);

                                if (description == null && isPassthrough) {
                                    description = "straight";
                                }

                                if (description != null) {
                                    InstructionPoint instrPoint = new InstructionPoint(lat, lon, description);

                                    if (isPassthrough) {
                                        instrPoint.setPassthrough(true);
                                    }

                                    mutableInstructions.add(instrPoint);

                                    int accIdx = mutableInstructions.size() - 1;
                                    Log.d(TAG, "INSTR[" + accIdx + "] ACCEPTED sym=\"" + currentSym + "\" → \"" + description + "\"" +
                                            (isPassthrough ? " [passthrough]" : "") +
                                            " at pt#" + (mutablePoints.size() - 1) + " (" + lat + "," + lon + ")");
                                } else {
                                    Log.d(TAG, "INSTR REJECTED sym=\"" + currentSym + "\" at pt#" + (mutablePoints.size() - 1) + " (" + lat + "," + lon + ")");
                                }
                            }

                            currentSym = null;
                            inTrkpt = false;
                        }

                        if ("sym".equals(endTag) || "ele".equals(endTag) || "trkpt".equals(endTag)) {
                            currentTag = null;
                        }

                        break;
                }
                eventType = parser.next();
            }

            // The "Route Destination" instruction is added at the last track point before the
            // noise filters run, so the filters see it as part of the list.
            if (!mutablePoints.isEmpty()) {
                GpxPoint lastPoint = mutablePoints.get(mutablePoints.size() - 1);
                mutableInstructions.add(new InstructionPoint(lastPoint.getLat(), lastPoint.getLon(), "Route Destination"));
            }

            // Both filters edit the list in place and return how many entries they removed;
            // roundabout cleanup runs first, so slight-turn clustering works on the already
            // reduced list.
            int roundaboutArtifacts = com.renvaren.dmdplayground.map.gpx.RoundaboutNoiseFilter.filter(mutableInstructions);
            int slightTurnClusters = com.renvaren.dmdplayground.map.gpx.SlightTurnNoiseFilter.filterClustered(mutableInstructions);
            Log.d(TAG, "=== ROUTE PARSE SUMMARY: " + mutablePoints.size() + " points, "
                    + totalSymTagsFound + " total <sym> tags, "
                    + mutableInstructions.size() + " accepted instructions"
                    + (roundaboutArtifacts > 0 ? " (" + roundaboutArtifacts + " pre-roundabout noise dropped)" : "")
                    + (slightTurnClusters > 0 ? " (" + slightTurnClusters + " clustered slight-turn noise dropped)" : "")
                    + " ===");

            for (int i = 0; i < mutableInstructions.size(); i++) {
                InstructionPoint ip = mutableInstructions.get(i);
                Log.d(TAG, "  FINAL[" + i + "] \"" + ip.getInstruction() + "\" at " + ip.getLat() + "," + ip.getLon());
            }

        } catch (Exception e) {
            // Partial results are kept. If the body is cut off after 40 trkpts, those points and
            // their instructions are returned, but the destination instruction and the filtering
            // are skipped, since those steps come after the loop.
            Log.e(TAG, "GPX parsing error: " + e.getMessage(), e);
            if (!mutablePoints.isEmpty()) {
                return new RouteResult(mutablePoints, mutableInstructions, totalRouterSec);
            }
            return null;
        }

        return new RouteResult(mutablePoints, mutableInstructions, totalRouterSec);
    }
    /**
     * Reads only the first XML comment of the body. It first looks for a time=... value in hours,
     * minutes and seconds, e.g. "time=1h 5m 30s" gives 3600 + 300 + 30 = 3930. If that yields
     * nothing positive, a comment that holds only digits, e.g. " 1234 ", is read as seconds. A
     * null body, no comment, an unterminated comment or no positive value returns -1.
     */
    static double parseTotalRouterSec(String body) {
        if (body == null) return -1;
        int start = body.indexOf("<!--");
        if (start < 0) return -1;
        start += 4;
        int end = body.indexOf("-->", start);
        if (end < 0) return -1;
        String comment = body.substring(start, end);

        java.util.regex.Matcher m = TIME_HMS_PATTERN.matcher(comment);
        if (m.find()) {
            String hStr = m.group(1);
            String mStr = m.group(2);
            String sStr = m.group(3);
            // All three groups are optional, so the pattern can match a bare "time=" with every
            // group null; this check and the secs > 0 test send such cases on to the digits
            // fallback.
            if (hStr != null || mStr != null || sStr != null) {
                long secs = (hStr != null ? Integer.parseInt(hStr) : 0) * 3600L
                        + (mStr != null ? Integer.parseInt(mStr) : 0) * 60L
                        + (sStr != null ? Integer.parseInt(sStr) : 0);
                if (secs > 0) return (double) secs;
            }
        }

        java.util.regex.Matcher m2 = BARE_DIGITS_PATTERN.matcher(comment);
        if (m2.find()) {
            try {
                double v = Double.parseDouble(m2.group(1));
                if (v > 0) return v;
            } catch (NumberFormatException ignored) {

            }
        }
        return -1;
    }
    /**
     * Case-insensitive; each unit is optional but they must come in h, m, s order, with spaces
     * allowed around them.
     */
    private static final java.util.regex.Pattern TIME_HMS_PATTERN =
            java.util.regex.Pattern.compile(
                    "time\\s*=\\s*" +
                            "(?:(\\d+)\\s*h\\s*)?" +
                            "(?:(\\d+)\\s*m\\s*)?" +
                            "(?:(\\d+)\\s*s)?",
                    java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at both ends, so it matches only when the whole comment is an integer with optional
     * surrounding whitespace.
     */
    private static final java.util.regex.Pattern BARE_DIGITS_PATTERN =
            java.util.regex.Pattern.compile("^\\s*(\\d+)\\s*$");

    /**
     * Maps a sym value, lower-cased first, to the instruction text used by InstructionPoint;
     * several spellings share one text, e.g. LEFT_SLIGHT and slight_left both give "slight left".
     * Symbols that mark no maneuver, and unknown ones, return null, and unknown ones also log a
     * warning.
     */
    private static String convertSymbolToInstruction(String sym) {
        if (sym == null) return null;

        String normalized = sym.toLowerCase();

        if (normalized.equals("left")) {
            return "left";
        } else if (normalized.equals("right")) {
            return "right";
        } else if (normalized.equals("left_slight") || normalized.equals("slight_left")) {
            return "slight left";
        } else if (normalized.equals("right_slight") || normalized.equals("slight_right")) {
            return "slight right";
        } else if (normalized.equals("left_sharp") || normalized.equals("sharp_left")) {
            return "sharp left";
        } else if (normalized.equals("right_sharp") || normalized.equals("sharp_right")) {
            return "sharp right";
        } else if (normalized.equals("keep_left") || normalized.equals("keepleft") || normalized.equals("stay_left")) {
            return "keep left";
        } else if (normalized.equals("keep_right") || normalized.equals("keepright") || normalized.equals("stay_right")) {
            return "keep right";
        } else if (normalized.equals("u_turn") || normalized.equals("u-turn") || normalized.equals("uturn")
                || normalized.equals("tu")
                || normalized.equals("u-turn_right") || normalized.equals("u_turn_right")
                || normalized.equals("u-turn_left") || normalized.equals("u_turn_left")) {
            return "u-turn";
        } else if (normalized.equals("exit_right") || normalized.equals("exitright")) {
            return "exit right";
        } else if (normalized.equals("exit_left") || normalized.equals("exitleft")) {
            return "exit left";
        } else if (normalized.startsWith("roundabout_e") || normalized.startsWith("rndb_e")) {

            try {
                // Every digit in the whole symbol is kept, so "roundabout_e3" gives 3 and
                // "rndb_e12" gives 12. No digits, a zero as in "rndb_e0", or a value too large for
                // an int all fall back to exit 1.
                String exitNumStr = normalized.replaceAll("[^0-9]", "");
                if (!exitNumStr.isEmpty()) {
                    int exitNum = Integer.parseInt(exitNumStr);
                    if (exitNum >= 1) {
                        return "Take exit " + exitNum;
                    }
                }
            } catch (NumberFormatException e) {

            }

            return "Take exit 1";
        } else if (normalized.equals("roundabout") || normalized.equals("rndb")) {

            // A roundabout symbol without an exit number is reported as the first exit.
            return "Take exit 1";
        } else if (normalized.equals("straight")) {
            return "straight";
        } else if (normalized.equals("continue") || normalized.equals("via")
                || normalized.equals("shaping") || normalized.equals("pass_place")
                || normalized.equals("beeline")) {

            // Returning null makes parseGpxRoute drop these, except continue, which parseGpxRoute
            // turns into a passthrough instruction itself.
            return null;
        } else {

            android.util.Log.w(TAG, "*** UNKNOWN/UNHANDLED instruction symbol: \"" + sym + "\" — may need to add support for this! ***");
            return null;
        }
    }

    /**
     * Set only through setContext; while null, remote routing, profile copying and adventure
     * profile generation are all skipped.
     */
    private Context context;

    private MapDownloadManager mapDownloadManager;

    /**
     * The call still runs the full pipeline; instructions and router time are simply not passed on
     * to the simpler callback.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, String profile, final RouteCallback callback) {
        calculateRoute(viaPoints, profile, new RouteWithInstructionsCallback() {
            @Override
            public void onSuccess(List<GpxPoint> points, List<InstructionPoint> instructions) {
                callback.onSuccess(points);
            }
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Uses the default profile and delivers on the main looper.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, final RouteCallback callback) {
        calculateRoute(viaPoints, null, callback);
    }

    /**
     * A cached route older than two minutes is dropped on the next lookup.
     */
    private static final long ROUTE_CACHE_TTL_MS = 120_000;

    /**
     * Each via-point must lie within 10 m of the cached one at the same index.
     */
    private static final double ROUTE_CACHE_TOLERANCE_M = 10.0;

    /**
     * Start headings within 45 degrees, measured the short way round the circle, count as the
     * same.
     */
    private static final int ROUTE_CACHE_HEADING_TOLERANCE_DEG = 45;

    /**
     * Single-entry route cache shared by every calculateRoute path; read and written only inside
     * the synchronized lookupCachedRoute and storeCachedRoute, since both caller threads and the
     * executor thread use it.
     */
    private List<GpxPoint> cachedRouteVias;
    private String cachedRouteProfile;
    private RouteResult cachedRouteResult;
    private long cachedRouteAtMs;
    private Integer cachedRouteHeadingDeg;

    /**
     * These overloads fill in a null callback executor, meaning main-looper delivery, and a null
     * start heading.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, String profile,
                               final RouteWithInstructionsCallback callback) {
        calculateRoute(viaPoints, profile, callback, null);
    }

    public void calculateRoute(List<GpxPoint> viaPoints, String profile,
                               final RouteWithInstructionsCallback callback, Executor callbackExecutor) {
        calculateRoute(viaPoints, profile, callback, callbackExecutor, null);
    }

    /**
     * Main entry for standard profiles. Validation and the cache lookup run on the calling thread;
     * the rest runs on the executor, trying remote routing when connected, then the offline
     * engine, then classifyAndPostFailure. Successful remote or offline results are cached, and
     * every callback goes through deliver.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, String profile,
                               final RouteWithInstructionsCallback callback, Executor callbackExecutor,
                               Integer startHeadingDeg) {

        // adventure-advanced needs settings this overload does not receive, so it is replaced by
        // offroad-easy before validation and caching.
        if ("adventure-advanced".equals(profile)) {
            android.util.Log.w(TAG, "adventure-advanced profile used without settings, falling back to offroad-easy");
            profile = "offroad-easy";
        }

        final String vErr = validateViaPoints(viaPoints);
        if (vErr != null) {
            android.util.Log.e(TAG, "Rejecting route calculation: " + vErr);
            deliver(callbackExecutor, () -> callback.onError(vErr));
            return;
        }

        // The effective profile, not the raw argument, keys the cache, so null, empty and
        // DEFAULT_PROFILE all reach the same entry.
        final String effectiveProfile = (profile == null || profile.isEmpty()) ? DEFAULT_PROFILE : profile;

        // Crash breadcrumbs are best effort; a failure there must not stop routing.
        try {
            com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb(
                    "brouter", "calc via=" + viaPoints.size() + " profile=" + effectiveProfile);
        } catch (Throwable ignored) {

        }

        // A hit is delivered without using the executor, so it is answered even while a long
        // calculation holds the worker thread.
        RouteResult cached = lookupCachedRoute(viaPoints, effectiveProfile, startHeadingDeg);
        if (cached != null) {
            Log.d(TAG, "=== ROUTE CACHE HIT (" + cached.points.size()
                    + " points, profile=" + effectiveProfile + ") — skipping recalculation ===");
            deliver(callbackExecutor, () -> {
                callback.onTotalRouterSec(cached.totalRouterSec);
                callback.onSuccess(cached.points, cached.instructions);
            });
            return;
        }

        // Runs on the single worker thread; each branch below ends by delivering either a success
        // or an error.
        executeGuarded(callbackExecutor, callback, () -> {
            Log.d(TAG, "=== ROUTE CALCULATION START: " + viaPoints.size() + " via-points, profile=" + effectiveProfile + " ===");

            // Remote routing needs both a Context and a live connection; a remote result without
            // points counts as a failure and falls through to the offline engine.
            if (context != null && CheckInternetStatus.isConnected(context)) {
                Log.d(TAG, "Attempting REMOTE routing (online)...");
                RouteResult remoteRoute = tryRemoteRoute(viaPoints, effectiveProfile, null, startHeadingDeg);
                if (remoteRoute != null && !remoteRoute.points.isEmpty()) {
                    Log.d(TAG, "=== REMOTE ROUTING SUCCESS: " + remoteRoute.points.size() + " points, " + remoteRoute.instructions.size() + " instructions, profile=" + effectiveProfile + " ===");
                    storeCachedRoute(viaPoints, effectiveProfile, remoteRoute, startHeadingDeg);
                    deliver(callbackExecutor, () -> {
                        callback.onTotalRouterSec(remoteRoute.totalRouterSec);
                        callback.onSuccess(remoteRoute.points, remoteRoute.instructions);
                    });
                    return;
                }
                android.util.Log.w(TAG, "Remote routing failed, trying offline fallback...");
            } else {
                Log.d(TAG, "Device OFFLINE, skipping remote routing");
            }

            Log.d(TAG, "Attempting LOCAL routing (offline engine)...");
            // Cleared before the offline attempt so that classifyAndPostFailure sees only errors
            // from this run.
            lastLocalRoutingError = null;

            // When the routing manifest says the bundled engine is too old for the data, the error
            // is delivered at once and the offline engine never starts. A missing manifest or
            // snapshot lets routing go ahead.
            com.renvaren.dmdplayground.map.offline.RoutingManifest g =
                    DMDApplication.getRoutingManifest();
            com.renvaren.dmdplayground.map.offline.RoutingManifest.Snapshot engineGate = null;
            if (g != null) {
                engineGate = g.getCachedOrRefresh();
            }
            if (engineGate != null && !engineGate.engineSatisfies()) {
                String msg = "Update required for offline routing — current routing data "
                        + "needs BRouter " + engineGate.engineMin + " or newer (this app "
                        + "has 1.7.8). Online routing still works.";
                android.util.Log.w(TAG, msg);
                deliver(callbackExecutor, () -> callback.onError(msg));
                return;
            }
            // The start heading reaches the offline engine too, and the result is cached under it
            // whichever path produced it.
            RouteResult localRoute = tryLocalRoute(viaPoints, effectiveProfile, startHeadingDeg);
            if (localRoute != null && !localRoute.points.isEmpty()) {
                Log.d(TAG, "=== LOCAL ROUTING SUCCESS: " + localRoute.points.size() + " points, " + localRoute.instructions.size() + " instructions, profile=" + effectiveProfile + " ===");
                storeCachedRoute(viaPoints, effectiveProfile, localRoute, startHeadingDeg);
                deliver(callbackExecutor, () -> {
                    callback.onTotalRouterSec(localRoute.totalRouterSec);
                    callback.onSuccess(localRoute.points, localRoute.instructions);
                });
                return;
            }

            // Reached only when neither remote nor offline routing produced points;
            // lastLocalRoutingError decides the message.
            classifyAndPostFailure(viaPoints, callback, callbackExecutor);
        });
    }
    /**
     * Offline-only variant: no remote request, no cache read or write, no start heading, and no
     * failure classification or tile refresh. It retries after dropping an unmappable intermediate
     * via-point and reports the raw engine error on failure.
     */
    public void calculateRouteLocalOnlyQuiet(List<GpxPoint> viaPoints,
                                             String profile,
                                             final RouteWithInstructionsCallback callback,
                                             Executor callbackExecutor) {
        final String vErr = validateViaPoints(viaPoints);
        if (vErr != null) {
            deliver(callbackExecutor, () -> callback.onError(vErr));
            return;
        }
        final String effectiveProfile = (profile == null || profile.isEmpty()) ? DEFAULT_PROFILE : profile;
        executeGuarded(callbackExecutor, callback, () -> {

            // Shares lastLocalRoutingError with the other paths because
            // parseUnmappableWaypointIndex reads each run's engine message from it.
            lastLocalRoutingError = null;
            com.renvaren.dmdplayground.map.offline.RoutingManifest g =
                    DMDApplication.getRoutingManifest();
            com.renvaren.dmdplayground.map.offline.RoutingManifest.Snapshot engineGate = g != null
                    ? g.getCachedOrRefresh() : null;
            if (engineGate != null && !engineGate.engineSatisfies()) {
                deliver(callbackExecutor,
                        () -> callback.onError("offline engine older than routing data requires"));
                return;
            }

            // Drop an unmappable intermediate via-point (and everything after it) and retry
            List<GpxPoint> attempt = viaPoints;
            RouteResult r = null;
            // trim runs from 0 to LOCAL_QUIET_MAX_TRIM_RETRIES, so the engine runs at most four
            // times.
            for (int trim = 0; trim <= LOCAL_QUIET_MAX_TRIM_RETRIES; trim++) {
                r = tryLocalRoute(attempt, effectiveProfile, null);
                if (r != null && !r.points.isEmpty()) break;

                int bad = parseUnmappableWaypointIndex(lastLocalRoutingError);
                // Only intermediate indices are trimmed: -1, 0 (from-position) and 1 stop the
                // loop, since trimming there would leave fewer than two points, and
                // Integer.MAX_VALUE (to-position) is never below the size. E.g. with 5 via-points
                // and "via3-position not mapped", the list shrinks to its first 3 points and old
                // index 2 becomes the new destination.
                if (bad < 2 || bad >= attempt.size()) break;
                android.util.Log.d(TAG, "Local-only routing: waypoint " + bad
                        + " unmappable — trimming " + attempt.size() + " → " + bad
                        + " via-points and retrying");
                attempt = new ArrayList<>(attempt.subList(0, bad));
                // Cleared so the next pass reads only the new run's error.
                lastLocalRoutingError = null;
            }

            // A trimmed route is still delivered as a success; only the log shows how many
            // via-points were dropped.
            if (r != null && !r.points.isEmpty()) {
                Log.d(TAG, "Local-only routing success: " + r.points.size()
                        + " points, " + r.instructions.size() + " instructions, profile="
                        + effectiveProfile
                        + (attempt.size() != viaPoints.size()
                        ? " (trimmed to " + attempt.size() + "/" + viaPoints.size() + " via-points)" : ""));
                final RouteResult ok = r;
                deliver(callbackExecutor, () -> {
                    callback.onTotalRouterSec(ok.totalRouterSec);
                    callback.onSuccess(ok.points, ok.instructions);
                });
                return;
            }

            // The raw engine message, or a generic fallback, is passed on without the
            // classification or tile refresh the other paths apply.
            String reason = lastLocalRoutingError != null
                    ? lastLocalRoutingError
                    : "local routing produced no result";
            deliver(callbackExecutor, () -> callback.onError(reason));
        });
    }

    /**
     * Number of extra engine runs allowed after the first one.
     */
    private static final int LOCAL_QUIET_MAX_TRIM_RETRIES = 3;

    /**
     * Turns an engine "position not mapped" message into the index of the offending waypoint,
     * using the from, viaN and to names the waypoint builders assign: from gives 0, to gives
     * Integer.MAX_VALUE, "via2-position not mapped" gives 2, anything else -1.
     */
    private static int parseUnmappableWaypointIndex(String engineError) {
        if (engineError == null || !engineError.contains("position not mapped")) return -1;
        if (engineError.contains("from-position")) return 0;
        if (engineError.contains("to-position")) return Integer.MAX_VALUE;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("via(\\d+)-position")
                .matcher(engineError);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }
    /**
     * Maps the last offline error to the text sent to onError. Messages for missing or outdated
     * data start with the token OFFLINE_MAPS_MISSING or ROUTING_DATA_OUTDATED and a colon; the
     * others have no such token. The order of checks matters: the NO_RD5_FILES sentinel comes
     * first, then version mismatch, then unmapped endpoints, then missing or corrupt tiles.
     */
    private void classifyAndPostFailure(List<GpxPoint> viaPoints,
                                        RouteWithInstructionsCallback callback,
                                        Executor callbackExecutor) {
        final String error;
        if ("NO_RD5_FILES".equals(lastLocalRoutingError)) {
            error = "OFFLINE_MAPS_MISSING:No offline maps are downloaded for this region. "
                    + "Please connect to the internet and download offline maps to use "
                    + "routing without a data connection.";
        } else if (lastLocalRoutingError != null
                && lastLocalRoutingError.contains("lookup version mismatch")) {

            // On a version mismatch every tile covering the route is deleted and queued for
            // download before the error is sent.
            triggerRoutingRefreshForRoute(viaPoints, lastLocalRoutingError, true);
            error = "ROUTING_DATA_OUTDATED:Offline routing data for this region is an older "
                    + "version than the engine expects. New tiles are downloading now — "
                    + "please retry once they're ready. Online routing still works in "
                    + "the meantime.";
        } else if (lastLocalRoutingError != null
                && (lastLocalRoutingError.contains("from-position not mapped")
                || lastLocalRoutingError.contains("to-position not mapped"))) {

            // Only an unmapped start or end point lands here; an unmapped intermediate via-point
            // falls through to the generic message.
            error = "Route calculation failed: no road network near the start or end "
                    + "point of this route.";
        } else if (lastLocalRoutingError != null
                && (lastLocalRoutingError.contains(".rd5 not found")
                || lastLocalRoutingError.contains("checksum error")
                || lastLocalRoutingError.contains("checkum error")
                || lastLocalRoutingError.contains("too short"))) {

            // Missing or corrupt tiles start a targeted refresh; both spellings of the checksum
            // message are matched, here and in triggerRoutingRefreshForRoute.
            triggerRoutingRefreshForRoute(viaPoints, lastLocalRoutingError, false);
            error = "OFFLINE_MAPS_MISSING:Offline routing data for this region isn't "
                    + "downloaded yet. Connect to the internet and download the offline "
                    + "maps that cover your route.";
        } else {
            // Also used when the offline attempt was skipped for a reason other than NO_RD5_FILES,
            // such as a missing map directory.
            error = "Route calculation failed (remote and local)";
        }
        android.util.Log.e(TAG, error);
        deliver(callbackExecutor, () -> callback.onError(error));
    }

    /**
     * Adventure overloads: adventureSettings is the JSON posted to the profile service and handed
     * to AdventureProfileGenerator.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, String profile, String adventureSettings,
                               final RouteWithInstructionsCallback callback) {
        calculateRoute(viaPoints, profile, adventureSettings, callback, null);
    }

    public void calculateRoute(List<GpxPoint> viaPoints, String profile, String adventureSettings,
                               final RouteWithInstructionsCallback callback, Executor callbackExecutor) {
        calculateRoute(viaPoints, profile, adventureSettings, callback, callbackExecutor, null);
    }

    /**
     * Same as the adventure overload but with a start heading and main-looper delivery; the
     * heading comes first in the argument list.
     */
    public void calculateRouteWithHeading(Integer startHeadingDeg, List<GpxPoint> viaPoints,
                                          String profile, String adventureSettings,
                                          final RouteWithInstructionsCallback callback) {
        calculateRoute(viaPoints, profile, adventureSettings, callback, null, startHeadingDeg);
    }

    /**
     * Settings are used only with an empty profile or adventure-advanced; otherwise, or when the
     * settings are empty, the call goes to the standard pipeline. With settings, a profile name is
     * chosen on the executor, preferring the remote service, then the locally generated profile,
     * then offroad-easy, and calculateRouteInternal runs on that same executor thread.
     */
    public void calculateRoute(List<GpxPoint> viaPoints, String profile, String adventureSettings,
                               final RouteWithInstructionsCallback callback, Executor callbackExecutor,
                               Integer startHeadingDeg) {

        if (adventureSettings != null && !adventureSettings.isEmpty()
                && profile != null && !profile.isEmpty()
                && !"adventure-advanced".equals(profile)) {
            android.util.Log.w(TAG, "Ignoring adventure settings — route's profile is '" + profile
                    + "', not adventure-advanced");
            calculateRoute(viaPoints, profile, callback, callbackExecutor, startHeadingDeg);
            return;
        }

        if (adventureSettings == null || adventureSettings.isEmpty()) {
            calculateRoute(viaPoints, profile, callback, callbackExecutor, startHeadingDeg);
            return;
        }

        final String vErr = validateViaPoints(viaPoints);
        if (vErr != null) {
            android.util.Log.e(TAG, "Rejecting adventure route calculation: " + vErr);
            deliver(callbackExecutor, () -> callback.onError(vErr));
            return;
        }

        executeGuarded(callbackExecutor, callback, () -> {

            String actualProfile = null;

            // While RemoteRouterHealth reports the router hostile, the profile POST is skipped and
            // actualProfile then comes from the local generator.
            if (context != null && CheckInternetStatus.isConnected(context)
                    && !RemoteRouterHealth.isHostile()) {
                actualProfile = generateAdventureProfileRemote(adventureSettings);
                if (actualProfile != null) {
                    Log.d(TAG, "Server adventure profile: " + actualProfile);
                }
            } else if (RemoteRouterHealth.isHostile()) {
                Log.d(TAG, "Skipping adventure profile POST — router hostile for another "
                        + RemoteRouterHealth.remainingMs() + " ms");
            }

            // The local profile is generated even when the server supplied one, but its name is
            // used only as the fallback.
            if (context != null) {
                String localProfile = AdventureProfileGenerator.generate(context, adventureSettings);
                if (localProfile != null) {
                    Log.d(TAG, "Local adventure profile: " + localProfile);
                    if (actualProfile == null) {
                        actualProfile = localProfile;
                    }
                }
            }

            if (actualProfile == null) {
                actualProfile = "offroad-easy";
            }

            // Called directly on the executor thread rather than queued again, so its cache lookup
            // happens off the caller's thread.
            calculateRouteInternal(viaPoints, actualProfile, adventureSettings, callback,
                    callbackExecutor, startHeadingDeg);
        });
    }

    /**
     * Posts the settings JSON and returns the "profile" value from a response whose JSON has
     * success true. An HTTP error, success false, a missing profile, unparseable JSON or an I/O
     * exception all yield null after logging.
     */
    private String generateAdventureProfileRemote(String settingsJson) {
        try {
            RequestBody body = RequestBody.create(settingsJson, MediaType.parse("application/json"));
            Request request = new Request.Builder()
                    .url("https://app.trail-routing.example/api/adventure_profile.php")
                    .post(body)
                    .build();

            // try-with-resources closes the response after its body has been read once into a
            // string.
            try (Response response = client.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Adventure profile API response: " + response.code() + " body=" + responseBody);

                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.optBoolean("success", false)) {
                        return json.optString("profile", null);
                    } else {
                        Log.e(TAG, "Adventure profile API error: " + responseBody);
                    }
                } else {
                    Log.e(TAG, "Adventure profile API HTTP " + response.code() + ": " + responseBody);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Remote adventure profile generation failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Adventure counterpart of the standard pipeline, run on the executor thread: cache lookup
     * keyed by the resolved profile name, remote routing with the settings available for profile
     * regeneration, then the offline engine with a profile generated from the settings, then
     * classifyAndPostFailure. It does not consult the routing manifest.
     */
    private void calculateRouteInternal(List<GpxPoint> viaPoints, String profile, String adventureSettings,
                                        final RouteWithInstructionsCallback callback, Executor callbackExecutor,
                                        Integer startHeadingDeg) {
        Log.d(TAG, "=== ADVENTURE ROUTE CALCULATION: " + viaPoints.size() + " via-points, profile=" + profile + " ===");

        RouteResult cached = lookupCachedRoute(viaPoints, profile, startHeadingDeg);
        if (cached != null) {
            Log.d(TAG, "=== ROUTE CACHE HIT (" + cached.points.size()
                    + " points, profile=" + profile + ") — skipping recalculation ===");
            deliver(callbackExecutor, () -> {
                callback.onTotalRouterSec(cached.totalRouterSec);
                callback.onSuccess(cached.points, cached.instructions);
            });
            return;
        }

        if (context != null && CheckInternetStatus.isConnected(context)) {
            // Passing adventureSettings lets tryRemoteRoute regenerate the profile once if the
            // server answers 500 for it.
            RouteResult remoteRoute = tryRemoteRoute(viaPoints, profile, adventureSettings, startHeadingDeg);
            if (remoteRoute != null && !remoteRoute.points.isEmpty()) {
                Log.d(TAG, "=== REMOTE ADVENTURE ROUTING SUCCESS: " + remoteRoute.points.size() + " points, " + remoteRoute.instructions.size() + " instructions, profile=" + profile + " ===");
                storeCachedRoute(viaPoints, profile, remoteRoute, startHeadingDeg);
                deliver(callbackExecutor, () -> {
                    callback.onTotalRouterSec(remoteRoute.totalRouterSec);
                    callback.onSuccess(remoteRoute.points, remoteRoute.instructions);
                });
                return;
            }
        }
        lastLocalRoutingError = null;
        // Records why the offline step below will be skipped, so getLastRoutingFailureDetail has a
        // reason; classifyAndPostFailure then gives its generic message.
        if (context == null || adventureSettings == null) {

            lastLocalRoutingError = "skipped: " + (context == null ? "no context" : "no adventure settings");
        }

        if (context != null && adventureSettings != null) {
            RouteResult localRoute = tryLocalAdventureRoute(viaPoints, adventureSettings, startHeadingDeg);
            if (localRoute != null && !localRoute.points.isEmpty()) {
                Log.d(TAG, "=== LOCAL ADVENTURE ROUTING SUCCESS: " + localRoute.points.size() + " points, " + localRoute.instructions.size() + " instructions, profile=" + profile + " ===");
                storeCachedRoute(viaPoints, profile, localRoute, startHeadingDeg);
                deliver(callbackExecutor, () -> {
                    callback.onTotalRouterSec(localRoute.totalRouterSec);
                    callback.onSuccess(localRoute.points, localRoute.instructions);
                });
                return;
            }
        }

        classifyAndPostFailure(viaPoints, callback, callbackExecutor);
    }

    /**
     * Runs the offline engine with a profile file written by AdventureProfileGenerator instead of
     * a bundled base profile, and sets no key/value parameters. Each early exit records a
     * "skipped: ..." reason, and engine failures leave the engine's message in
     * lastLocalRoutingError.
     */
    private RouteResult tryLocalAdventureRoute(List<GpxPoint> viaPoints, String adventureSettings, Integer startHeadingDeg) {
        if (mapDownloadManager == null) {
            lastLocalRoutingError = "skipped: no map download manager";
            return null;
        }

        File mapDir = mapDownloadManager.getMapDirectory();
        if (mapDir == null) {
            lastLocalRoutingError = "skipped: no map directory";
            return null;
        }

        // The routing directory holds the .rd5 tiles; if it is absent, the attempt stops before
        // any profile is generated.
        File routingDir = BRouterGridUtils.getRoutingDirectory(mapDir);
        if (!routingDir.exists()) {
            lastLocalRoutingError = "skipped: routing dir missing (" + routingDir.getAbsolutePath() + ")";
            return null;
        }

        try {
            // The file name returned here, with .brf added, is the profile loaded from the
            // adventure profiles directory.
            String profileFilename = AdventureProfileGenerator.generate(context, adventureSettings);
            if (profileFilename == null) {
                lastLocalRoutingError = "skipped: adventure profile generation failed";
                return null;
            }
            File profilesDir = AdventureProfileGenerator.getProfilesDirectory(context);
            File profileFile = new File(profilesDir, profileFilename + ".brf");

            if (!profileFile.exists()) {
                lastLocalRoutingError = "skipped: generated profile file missing (" + profileFilename + ".brf)";
                return null;
            }

            // The engine expects lookups.dat next to the generated profile
            File profileLookupsFile = new File(profilesDir, "lookups.dat");
            // When the base profiles directory lacks lookups.dat, the profiles are copied there
            // first and the copy is tried once more; if the file is still absent, the engine is
            // started anyway.
            if (!profileLookupsFile.exists()) {
                File baseLookupsFile = new File(RoutingProfileManager.getProfilesDirectory(routingDir), "lookups.dat");
                if (baseLookupsFile.exists()) {
                    try (InputStream in = new FileInputStream(baseLookupsFile);
                         OutputStream out = new FileOutputStream(profileLookupsFile)) {
                        // Plain 4 KB buffered copy; try-with-resources closes both streams even if
                        // writing fails.
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                    }
                    Log.d(TAG, "Copied lookups.dat to adventure profiles dir");
                } else {
                    RoutingProfileManager.copyProfilesIfNeeded(context, routingDir);
                    if (baseLookupsFile.exists()) {
                        try (InputStream in = new FileInputStream(baseLookupsFile);
                             OutputStream out = new FileOutputStream(profileLookupsFile)) {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                        }
                    }
                }
            }

            // Waypoints are named from, via1 to viaN-2, and to, by position;
            // parseUnmappableWaypointIndex relies on these names to map engine errors back to
            // indices.
            List<OsmNodeNamed> waypoints = new ArrayList<>();
            for (int i = 0; i < viaPoints.size(); i++) {
                GpxPoint p = viaPoints.get(i);
                OsmNodeNamed node = new OsmNodeNamed();

                if (i == 0) {
                    node.name = "from";
                } else if (i == viaPoints.size() - 1) {
                    node.name = "to";
                } else {
                    node.name = "via" + i;
                }

                // Coordinates are shifted to be non-negative and scaled to millionths of a degree,
                // rounding half up: longitude 13.4 gives 193.4 × 1 000 000 + 0.5, truncated to
                // 193400000, and latitude 52.5 gives 142500000.
                node.ilon = (int) ((p.getLon() + 180.0) * 1_000_000.0 + 0.5);
                node.ilat = (int) ((p.getLat() + 90.0) * 1_000_000.0 + 0.5);
                waypoints.add(node);
            }

            RoutingContext rc = new RoutingContext();
            rc.localFunction = profileFile.getAbsolutePath();
            // The same value is requested from the remote service as turnInstructionMode=2.
            rc.turnInstructionMode = 2;
            // A known heading is forced as the start direction; with null the engine keeps its own
            // default.
            if (startHeadingDeg != null) {
                rc.startDirection = startHeadingDeg;
                rc.forceUseStartDirection = true;
            }

            CalculatorInterface listener = new CalculatorInterface() {
                @Override
                public void getInstructions(OsmTrack track, List<OsmNodeNamed> waypoints) {

                }

                @Override
                public void missingSegments(String description) {
                    Log.w(TAG, "Missing segment: " + description);
                }

                @Override
                public void trackReady(boolean foundTrack) {

                }

                @Override
                public void calculationError(String error) {
                    Log.e(TAG, "Routing error: " + error);
                }
            };

            RoutingEngine engine = new RoutingEngine(
                    null,
                    null,
                    routingDir,
                    waypoints,
                    rc,
                    0,
                    listener,
                    false,
                    false
            );

            // The budget grows with the straight-line length of the legs between via-points; see
            // localRoutingBudgetMs.
            long budgetMs = localRoutingBudgetMs(viaPoints);
            Log.d(TAG, "Local adventure routing budget: " + budgetMs + " ms");
            OsmTrack foundTrack = runEngineWithBudget(engine, budgetMs);

            // A track counts only if it has nodes; its GPX goes through the same parser as remote
            // responses, so offline and remote results share one shape.
            if (foundTrack != null && foundTrack.nodes != null && !foundTrack.nodes.isEmpty()) {

                FormatGpx formatGpx = new FormatGpx(rc);
                String gpxOutput = formatGpx.format(foundTrack);

                return parseGpxRoute(gpxOutput);

            } else {
                // The engine's message is stored only when present; otherwise
                // lastLocalRoutingError stays as the caller left it.
                String engineError = engine.getErrorMessage();
                Log.w(TAG, "Local adventure routing produced no result: " + (engineError != null ? engineError : "unknown"));
                if (engineError != null) lastLocalRoutingError = engineError;
                return null;
            }

        } catch (Exception e) {
            // Joins the exception's message and its causes' messages with " | ", stopping once
            // "lookup version mismatch" appears, so classifyAndPostFailure can spot a mismatch
            // reported by a nested cause. E.g. "load failed" caused by "lookup version mismatch"
            // becomes "load failed | lookup version mismatch".
            String full = e.getMessage() != null ? e.getMessage() : e.toString();
            Throwable cause = e.getCause();
            while (cause != null && !full.contains("lookup version mismatch")) {
                String m = cause.getMessage();
                if (m != null) full = full + " | " + m;
                cause = cause.getCause();
            }
            lastLocalRoutingError = full;
            Log.e(TAG, "Local adventure routing error: " + full, e);
            return null;
        }
    }

    /**
     * Decides whether a remote HTTP error is worth retrying. Any 5xx is; a 400 is only when its
     * body contains one of the listed phrases, matched case-insensitively; every other code is
     * not. E.g. 503 gives true, 400 with "Memory limit exceeded" gives true, 404 gives false.
     */
    static boolean isTransientRouterFailure(int httpCode, String body) {
        if (httpCode >= 500) return true;
        if (httpCode != 400) return false;
        String b = body == null ? "" : body.toLowerCase(Locale.US);
        return b.contains("thread-priority-watchdog")
                || b.contains("memory limit")
                || b.contains("index out of bounds")
                || b.contains("timeout")
                || b.contains("too many");
    }

    /**
     * At most three requests per route, and a profile regeneration retry also uses one up; waits
     * between retries grow from 1.5 s to 3 s.
     */
    private static final int REMOTE_MAX_ATTEMPTS = 3;
    private static final long REMOTE_RETRY_BACKOFF_MS = 1_500L;

    /**
     * Online budget: 12 s plus 12 s per 100 km of summed straight-line leg length, clamped between
     * 12 s and 75 s.
     */
    private static final long ONLINE_BUDGET_BASE_MS = 12_000L;

    private static final long ONLINE_BUDGET_PER_100KM_MS = 12_000L;

    private static final long ONLINE_BUDGET_MAX_MS = 75_000L;

    /**
     * E.g. legs totalling 250 km give 12 000 + round(2.5 × 12 000) = 42 000 ms; 600 km would give
     * 84 000 ms and is capped at 75 000 ms. A null list or a single point gives 12 000 ms.
     */
    private static long onlineRoutingBudgetMs(List<GpxPoint> viaPoints) {
        double totalKm = 0;
        if (viaPoints != null) {
            for (int i = 1; i < viaPoints.size(); i++) {
                totalKm += haversineKm(viaPoints.get(i - 1), viaPoints.get(i));
            }
        }
        long budget = ONLINE_BUDGET_BASE_MS
                + Math.round(totalKm / 100.0 * ONLINE_BUDGET_PER_100KM_MS);
        return Math.max(ONLINE_BUDGET_BASE_MS, Math.min(ONLINE_BUDGET_MAX_MS, budget));
    }
    /**
     * Requests a GPX route from API_URL and parses it, retrying transient failures within the
     * online budget. Returns null on any failure, leaving the reason in lastRemoteRoutingError and
     * whether it was network-related in lastRemoteFailureWasNetwork. A parsed body or an HTTP
     * error response is reported to RemoteRouterHealth as success; exceptions that end the
     * retries, or a budget found spent before an attempt, are reported as network failures.
     */
    private RouteResult tryRemoteRoute(List<GpxPoint> viaPoints, String profile, String adventureSettings, Integer startHeadingDeg) {
        lastRemoteRoutingError = null;
        lastRemoteFailureWasNetwork = false;

        // While the router is marked hostile, no request is made and the failure counts as
        // network-related, so the caller moves straight to offline routing.
        if (RemoteRouterHealth.isHostile()) {
            long remaining = RemoteRouterHealth.remainingMs();
            Log.d(TAG, "Skipping remote leg — router hostile for another " + remaining
                    + " ms; going straight to the offline engine");
            lastRemoteRoutingError = "skipped: router hostile (" + remaining + " ms left)";
            lastRemoteFailureWasNetwork = true;
            return null;
        }
        // Allows at most one profile regeneration per call.
        boolean regenDone = false;

        try {
            String activeProfile = profile;

            // Non-adventure profile strings are round-tripped through ProfileParameters into a
            // canonical form; if that fails, the original string is sent unchanged. Adventure
            // profile names are sent as given.
            if (activeProfile != null && !activeProfile.startsWith("adventure-")) {
                try {
                    com.renvaren.dmdplayground.map.gpx.ProfileParameters.ProfileConfig config =
                            com.renvaren.dmdplayground.map.gpx.ProfileParameters.parseProfileString(activeProfile);
                    String normalized =
                            com.renvaren.dmdplayground.map.gpx.ProfileParameters.toProfileString(config);
                    activeProfile = normalized;
                } catch (Exception ignored) {

                }
            }

            // lonlats lists longitude,latitude pairs with six decimals separated by |, e.g.
            // "13.400000,52.500000|13.450000,52.520000"; Locale.US keeps the decimal separator a
            // dot.
            StringBuilder allPoints = new StringBuilder();
            for (int i = 0; i < viaPoints.size(); i++) {
                if (i > 0) allPoints.append("|");
                GpxPoint p = viaPoints.get(i);
                allPoints.append(String.format(java.util.Locale.US, "%.6f,%.6f", p.getLon(), p.getLat()));
            }

            // deadlineMs holds the start instant on the monotonic elapsedRealtime clock; each
            // check subtracts the elapsed time from budgetMs.
            final long deadlineMs = SystemClock.elapsedRealtime();
            final long budgetMs = onlineRoutingBudgetMs(viaPoints);
            Log.d(TAG, "Remote routing budget: " + budgetMs + " ms");

            for (int attempt = 0; attempt < REMOTE_MAX_ATTEMPTS; attempt++) {
                // Checked before every attempt, including one that follows a regeneration, so no
                // request starts once the budget is used up.
                long remainingMs = budgetMs - (SystemClock.elapsedRealtime() - deadlineMs);
                if (remainingMs <= 0) {
                    Log.w(TAG, "Remote budget of " + budgetMs + " ms spent before attempt "
                            + (attempt + 1) + " — falling through to the offline engine");
                    lastRemoteRoutingError = (lastRemoteRoutingError != null ? lastRemoteRoutingError + " " : "")
                            + "[budget " + budgetMs + " ms spent]";
                    lastRemoteFailureWasNetwork = true;
                    RemoteRouterHealth.noteNetworkFailure();
                    return null;
                }

                // The heading parameter is added only for a known start heading, matching
                // rc.startDirection on the offline side.
                String url = String.format(Locale.US, "%s?lonlats=%s&profile=%s&format=gpx&turnInstructionMode=2",
                        API_URL, allPoints.toString(), activeProfile);
                if (startHeadingDeg != null) url += "&heading=" + startHeadingDeg;
                Log.d(TAG, "Remote BRouter request (attempt " + (attempt + 1) + "/"
                        + REMOTE_MAX_ATTEMPTS + ", " + remainingMs + " ms of budget left): " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMD2-Android")
                        .build();

                Call call = client.newCall(request);

                // The per-call timeout is cut to what is left of the budget, overriding the
                // client's 75 s call timeout for this request, so one slow call cannot run past
                // the budget.
                call.timeout().timeout(remainingMs, TimeUnit.MILLISECONDS);

                try (Response response = call.execute()) {
                    // A 500 on a generated adventure profile: regenerate it once and retry;
                    // if regeneration fails, the 500 is handled like any other HTTP error
                    if (!regenDone && response.code() == 500
                            && activeProfile != null && activeProfile.startsWith("adventure-")
                            && adventureSettings != null
                            && attempt < REMOTE_MAX_ATTEMPTS - 1) {

                        // Marked done before trying, so a failed regeneration is not repeated on a
                        // later 500.
                        regenDone = true;

                        // With the budget already spent, break leaves the loop and the method
                        // returns null after it, without telling RemoteRouterHealth.
                        if (SystemClock.elapsedRealtime() - deadlineMs >= budgetMs) {
                            Log.w(TAG, "Skipping adventure profile regeneration — remote budget"
                                    + " of " + budgetMs + " ms already spent");
                            lastRemoteRoutingError = "budget spent before profile regeneration";
                            break;
                        }
                        String oldProfile = activeProfile;
                        String regenerated = generateAdventureProfileRemote(adventureSettings);
                        if (regenerated != null) {
                            Log.w(TAG, "Adventure profile " + oldProfile
                                    + " did not resolve (500) — regenerated as " + regenerated);
                            activeProfile = regenerated;
                            // The new profile is used on the next pass; the attempt counter still
                            // advances.
                            continue;
                        }
                    }

                    // Success means a 2xx status; a body without trkpt parses to a result without
                    // points, which the caller treats as a failure.
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            String body = response.body().string();

                            RouteResult result = parseGpxRoute(body);
                            // An unparseable body is still reported to RemoteRouterHealth as
                            // success; only the diagnostic records the problem.
                            if (result == null) {
                                lastRemoteRoutingError = "unparseable: " + trimForDiag(body);
                            }
                            RemoteRouterHealth.noteSuccess();
                            return result;
                        } else {
                            lastRemoteRoutingError = "empty body";
                            return null;
                        }
                    } else {

                        // Reading the error body is best effort; if it fails, the error is
                        // classified by status code alone.
                        String errBody = "";
                        try {
                            if (response.body() != null) errBody = response.body().string();
                        } catch (Exception ignored) {
                        }
                        // Classification uses the whole error body, while the stored diagnostic
                        // keeps at most 160 characters of it.
                        boolean transientFailure = isTransientRouterFailure(response.code(), errBody);
                        Log.e(TAG, "Remote BRouter HTTP error: " + response.code()
                                + (transientFailure ? " (transient)" : " (permanent)")
                                + " body=" + trimForDiag(errBody));
                        lastRemoteRoutingError = "http " + response.code()
                                + " profile=" + activeProfile
                                + (transientFailure ? " transient" : "")
                                + (errBody.isEmpty() ? "" : " " + trimForDiag(errBody));
                        lastRemoteFailureWasNetwork = false;
                        // An HTTP error still counts as a response: RemoteRouterHealth gets
                        // noteSuccess and the failure is marked non-network.
                        RemoteRouterHealth.noteSuccess();
                        // Permanent errors stop at once; transient ones wait and retry while
                        // attempts and budget allow.
                        if (!shouldStopRetrying(transientFailure, attempt, deadlineMs, budgetMs)) {
                            sleepBackoff(attempt);
                            continue;
                        }
                        return null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Remote routing error (attempt " + (attempt + 1) + "): " + e.getMessage());
                    lastRemoteRoutingError = "exception: " + e.getMessage();
                    // Exceptions, such as timeouts or connection errors, are always treated as
                    // transient.
                    lastRemoteFailureWasNetwork = true;

                    if (!shouldStopRetrying(true, attempt, deadlineMs, budgetMs)) {
                        sleepBackoff(attempt);
                        continue;
                    }
                    // noteNetworkFailure is called only once the retries after exceptions have run
                    // out.
                    RemoteRouterHealth.noteNetworkFailure();
                    return null;
                }
            }
            // Reached when the loop ends by break or by running out of attempts through continue;
            // lastRemoteRoutingError holds the last recorded reason.
            return null;

        } catch (Exception e) {
            // Catches failures outside the request's try block, such as building the Request;
            // RemoteRouterHealth is not updated.
            Log.e(TAG, "Remote routing setup error: " + e.getMessage());
            lastRemoteRoutingError = "exception: " + e.getMessage();
            return null;
        }
    }
    /**
     * Stops on a permanent error, on the last attempt, when the budget is already spent, or when
     * the next backoff would reach the budget. E.g. after attempt index 1 with 9 000 of 12 000 ms
     * spent, the 3 000 ms backoff would reach 12 000, so it stops and appends "[budget spent]" to
     * the error text.
     */
    private boolean shouldStopRetrying(boolean transientFailure, int attempt, long deadlineMs, long budgetMs) {
        if (!transientFailure) return true;
        if (attempt >= REMOTE_MAX_ATTEMPTS - 1) return true;
        long spentMs = SystemClock.elapsedRealtime() - deadlineMs;
        if (spentMs >= budgetMs) {
            Log.w(TAG, "Remote budget spent (" + spentMs + " of " + budgetMs
                    + " ms) — falling through to the offline engine instead of retrying");
            lastRemoteRoutingError = lastRemoteRoutingError + " [budget spent]";
            return true;
        }
        long backoffMs = REMOTE_RETRY_BACKOFF_MS * (attempt + 1);
        if (spentMs + backoffMs >= budgetMs) {
            Log.w(TAG, "Remote budget (" + budgetMs + " ms) cannot cover another attempt"
                    + " after backoff — falling through to the offline engine");
            lastRemoteRoutingError = lastRemoteRoutingError + " [budget spent]";
            return true;
        }
        return false;
    }

    /**
     * Linear backoff: 1.5 s after the first attempt, 3 s after the second. An interrupt ends the
     * wait early and the interrupt flag is restored before the caller goes on to its next attempt.
     */
    private void sleepBackoff(int attempt) {
        try {
            Thread.sleep(REMOTE_RETRY_BACKOFF_MS * (attempt + 1));
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collapses runs of whitespace into single spaces and caps the text at 160 characters plus an
     * ellipsis, so whole GPX or HTML bodies never land in error strings; null becomes the text
     * "null".
     */
    private static String trimForDiag(String s) {
        if (s == null) return "null";
        String compact = s.replaceAll("\\s+", " ").trim();
        final int max = 160;
        return compact.length() > max ? compact.substring(0, max) + "…" : compact;
    }
    /**
     * Joins the last remote and offline reasons, e.g. "remote=[http 400 profile=trekking]
     * local=[NO_RD5_FILES]", and returns null when neither is set. The fields are overwritten by
     * each attempt on this instance, so the text reflects whichever attempts ran last.
     */
    public String getLastRoutingFailureDetail() {
        String r = lastRemoteRoutingError;
        String l = lastLocalRoutingError;
        if (r == null && l == null) return null;
        StringBuilder sb = new StringBuilder();
        if (r != null) sb.append("remote=[").append(r).append(']');
        if (l != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append("local=[").append(l).append(']');
        }
        return sb.toString();
    }

    /**
     * Offline budget: a 60 s base plus 18 s × (km / 100)^1.4, kept between 120 s and 300 s;
     * runEngineWithBudget adds a 5 s grace before and after terminating an overrunning engine.
     */
    private static final long LOCAL_BUDGET_BASE_MS = 60_000L;

    private static final long LOCAL_BUDGET_PER_100KM_MS = 18_000L;

    private static final long LOCAL_BUDGET_MAX_MS = 300_000L;

    private static final long LOCAL_BUDGET_FLOOR_MS = 120_000L;

    private static final double LOCAL_BUDGET_EXPONENT = 1.4;

    private static final long LOCAL_BUDGET_GRACE_MS = 5_000L;

    /**
     * Because the floor is above the base, routes shorter than about 236 km all get 120 000 ms.
     * E.g. 500 km gives 60 000 + 18 000 × 5^1.4 ≈ 60 000 + 171 300 = 231 300 ms; the 300 000 ms
     * cap is reached at roughly 636 km.
     */
    private static long localRoutingBudgetMs(List<GpxPoint> viaPoints) {
        double totalKm = 0;
        if (viaPoints != null) {
            for (int i = 1; i < viaPoints.size(); i++) {
                totalKm += haversineKm(viaPoints.get(i - 1), viaPoints.get(i));
            }
        }
        double scaled = LOCAL_BUDGET_PER_100KM_MS
                * Math.pow(totalKm / 100.0, LOCAL_BUDGET_EXPONENT);
        long budget = LOCAL_BUDGET_BASE_MS + Math.round(scaled);
        return Math.max(LOCAL_BUDGET_FLOOR_MS, Math.min(LOCAL_BUDGET_MAX_MS, budget));
    }

    /**
     * Great-circle distance in kilometres on a sphere of radius 6371 km; used for the budgets,
     * which sum straight legs rather than road distance, and for the 10 m cache tolerance.
     */
    private static double haversineKm(GpxPoint a, GpxPoint b) {
        final double R = 6371.0;
        double dLat = Math.toRadians(b.getLat() - a.getLat());
        double dLon = Math.toRadians(b.getLon() - a.getLon());
        double lat1 = Math.toRadians(a.getLat());
        double lat2 = Math.toRadians(b.getLat());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        return R * (2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }
    /**
     * The most recent engine started by runEngineWithBudget, or null when none is registered;
     * cancelLocalCalculation terminates whatever it holds.
     */
    private final java.util.concurrent.atomic.AtomicReference<RoutingEngine> inFlightEngine =
            new java.util.concurrent.atomic.AtomicReference<>();

    // Runs the engine on its own thread and terminates it if it overruns the budget plus grace
    private OsmTrack runEngineWithBudget(RoutingEngine engine, long budgetMs)
            throws InterruptedException {
        // Starting a new run terminates any engine still registered, so at most one offline
        // calculation per instance stays registered.
        RoutingEngine prev = inFlightEngine.getAndSet(engine);
        if (prev != null) {
            Log.w(TAG, "Terminating superseded local routing engine");
            prev.terminate();
        }
        engine.quite = true;
        // doRun receives the budget too, and the join adds the 5 s grace; after terminate() a
        // second 5 s wait gives the engine time to stop, so this method can block for the budget
        // plus 10 s.
        Thread worker = new Thread(() -> engine.doRun(budgetMs), "brouter-local");
        worker.start();
        worker.join(budgetMs + LOCAL_BUDGET_GRACE_MS);
        if (worker.isAlive()) {
            Log.w(TAG, "Local engine overran budget of " + budgetMs + " ms — terminating");
            engine.terminate();
            worker.join(LOCAL_BUDGET_GRACE_MS);
            if (worker.isAlive()) {

                Log.e(TAG, "Local engine did not stop after terminate()");
            }
        }
        // Clears the slot only if it still holds this engine, so a newer engine registered
        // meanwhile is kept.
        inFlightEngine.compareAndSet(engine, null);
        // The track is read even after an overrun; callers treat a null or empty track as a
        // failure.
        return engine.getFoundTrack();
    }

    /**
     * Both null is compatible, and exactly one null is not. Otherwise the difference is folded
     * onto 0 to 180 degrees: cached 350 and requested 20 give 330 % 360 = 330, then min(330, 30) =
     * 30, within the 45-degree tolerance.
     */
    static boolean cacheHeadingCompatible(Integer cached, Integer requested) {
        if (cached == null || requested == null) return cached == null && requested == null;
        int d = Math.abs(cached - requested) % 360;
        d = Math.min(d, 360 - d);
        return d <= ROUTE_CACHE_HEADING_TOLERANCE_DEG;
    }

    /**
     * Returns the cached route only when profile, heading, via-point count, age and every
     * via-point position match within tolerance. An expired entry is dropped here; other
     * mismatches leave it for a later matching request.
     */
    private synchronized RouteResult lookupCachedRoute(List<GpxPoint> viaPoints,
                                                       String profile,
                                                       Integer startHeadingDeg) {
        if (cachedRouteResult == null || cachedRouteProfile == null
                || !cachedRouteProfile.equals(profile)) return null;

        if (!cacheHeadingCompatible(cachedRouteHeadingDeg, startHeadingDeg)) {
            Log.d(TAG, "Route cache miss: heading " + cachedRouteHeadingDeg
                    + " -> " + startHeadingDeg);
            return null;
        }
        if (cachedRouteVias == null || cachedRouteVias.size() != viaPoints.size()) {
            return null;
        }
        if (System.currentTimeMillis() - cachedRouteAtMs > ROUTE_CACHE_TTL_MS) {
            cachedRouteResult = null;
            return null;
        }
        // Positions are compared index by index, so the same points in another order never match;
        // a start moved 12 m is a miss.
        for (int i = 0; i < viaPoints.size(); i++) {
            double dM = haversineKm(cachedRouteVias.get(i), viaPoints.get(i)) * 1000.0;
            if (dM > ROUTE_CACHE_TOLERANCE_M) {
                Log.d(TAG, "Route cache miss: via[" + i + "] moved " + Math.round(dM) + " m");
                return null;
            }
        }
        return cachedRouteResult;
    }

    /**
     * Results without points are never cached. The via list is copied so later changes to the
     * caller's list do not change the key, though the GpxPoint objects inside are shared.
     */
    private synchronized void storeCachedRoute(List<GpxPoint> viaPoints,
                                               String profile,
                                               RouteResult result,
                                               Integer startHeadingDeg) {
        if (result == null || result.points == null || result.points.isEmpty()) return;
        cachedRouteVias = new ArrayList<>(viaPoints);
        cachedRouteProfile = profile;
        cachedRouteResult = result;
        cachedRouteAtMs = System.currentTimeMillis();
        cachedRouteHeadingDeg = startHeadingDeg;
    }

    /**
     * Terminates the registered offline engine and returns true, or returns false when none is
     * registered; remote requests and queued jobs are not affected.
     */
    public boolean cancelLocalCalculation() {
        RoutingEngine engine = inFlightEngine.get();
        if (engine == null) return false;
        Log.d(TAG, "Cancelling in-flight local routing calculation");
        engine.terminate();
        return true;
    }

    /**
     * Runs the offline engine with a bundled base profile chosen from the profile string, passing
     * the string's parameters as key/value values. Preconditions are checked in order: manager,
     * map directory, routing directory, at least one .rd5 file; each failure records its reason
     * and returns null.
     */
    private RouteResult tryLocalRoute(List<GpxPoint> viaPoints, String profile, Integer startHeadingDeg) {
        if (mapDownloadManager == null) {
            Log.w(TAG, "Cannot use local routing: no MapDownloadManager");
            lastLocalRoutingError = "skipped: no map download manager";
            return null;
        }

        File mapDir = mapDownloadManager.getMapDirectory();
        if (mapDir == null) {
            Log.w(TAG, "Cannot use local routing: no map directory");
            lastLocalRoutingError = "skipped: no map directory";
            return null;
        }

        File routingDir = BRouterGridUtils.getRoutingDirectory(mapDir);
        if (!routingDir.exists() || !routingDir.isDirectory()) {
            Log.w(TAG, "Cannot use local routing: no routing directory at " + routingDir);
            lastLocalRoutingError = "skipped: routing dir missing (" + routingDir.getAbsolutePath() + ")";
            return null;
        }

        // Only the presence of some .rd5 file is checked, not that the tiles cover the route;
        // missing tiles show up later as engine errors such as ".rd5 not found".
        File[] rd5Files = routingDir.listFiles((dir, name) -> name.endsWith(".rd5"));
        if (rd5Files == null || rd5Files.length == 0) {
            Log.w(TAG, "Cannot use local routing: no .rd5 files in " + routingDir);
            // Sentinel that classifyAndPostFailure matches exactly to report that no offline maps
            // are present.
            lastLocalRoutingError = "NO_RD5_FILES";
            return null;
        }

        try {

            // With a Context, bundled profiles are copied into the routing directory first;
            // without one, the file check below relies on an earlier copy.
            if (context != null) {
                RoutingProfileManager.copyProfilesIfNeeded(context, routingDir);
            }

            String effectiveProfile = (profile != null) ? profile : DEFAULT_PROFILE;

            com.renvaren.dmdplayground.map.gpx.ProfileParameters.ProfileConfig profileConfig =
                    com.renvaren.dmdplayground.map.gpx.ProfileParameters.parseProfileString(effectiveProfile);

            // Only the base profile's file is loaded; the parameters parsed from the same string
            // are passed separately through rc.keyValues.
            String baseProfileFilename = profileConfig.getBaseProfile().getFilename();

            File profilesDir = RoutingProfileManager.getProfilesDirectory(routingDir);
            File profileFile = new File(profilesDir, baseProfileFilename);

            // A missing profile file triggers one forced refresh of the profiles; if the file is
            // still absent afterwards, offline routing gives up.
            if (!profileFile.exists()) {
                Log.w(TAG, "Profile file not found: " + profileFile + " — forcing refresh");

                if (context != null) {
                    RoutingProfileManager.forceRefreshProfiles(context, routingDir);
                }
                if (!profileFile.exists()) {
                    Log.e(TAG, "Profile file still missing after refresh: " + profileFile);
                    lastLocalRoutingError = "skipped: profile file missing after refresh (" + baseProfileFilename + ")";
                    return null;
                }
            }

            Log.d(TAG, "Local routing profile: " + profile + " → base=" + baseProfileFilename + ", keyValues=" + profileConfig.getParameters());

            // Same waypoint naming and fixed-point coordinate encoding as in
            // tryLocalAdventureRoute.
            List<OsmNodeNamed> waypoints = new ArrayList<>();
            for (int i = 0; i < viaPoints.size(); i++) {
                GpxPoint p = viaPoints.get(i);
                OsmNodeNamed node = new OsmNodeNamed();

                if (i == 0) {
                    node.name = "from";
                } else if (i == viaPoints.size() - 1) {
                    node.name = "to";
                } else {
                    node.name = "via" + i;
                }

                node.ilon = (int) ((p.getLon() + 180.0) * 1_000_000.0 + 0.5);
                node.ilat = (int) ((p.getLat() + 90.0) * 1_000_000.0 + 0.5);
                waypoints.add(node);
            }

            RoutingContext rc = new RoutingContext();
            rc.localFunction = profileFile.getAbsolutePath();
            // Parameters parsed from the profile string go to the engine alongside the base
            // profile file.
            rc.keyValues = profileConfig.getParameters();
            rc.turnInstructionMode = 2;
            if (startHeadingDeg != null) {
                rc.startDirection = startHeadingDeg;
                rc.forceUseStartDirection = true;
            }

            CalculatorInterface listener = new CalculatorInterface() {
                @Override
                public void getInstructions(OsmTrack track, List<OsmNodeNamed> waypoints) {

                }

                @Override
                public void missingSegments(String description) {
                    Log.w(TAG, "Missing segment: " + description);
                }

                @Override
                public void trackReady(boolean foundTrack) {

                }

                @Override
                public void calculationError(String error) {
                    Log.e(TAG, "Routing error: " + error);
                }
            };

            RoutingEngine engine = new RoutingEngine(
                    null,
                    null,
                    routingDir,
                    waypoints,
                    rc,
                    0,
                    listener,
                    false,
                    false
            );

            long budgetMs = localRoutingBudgetMs(viaPoints);
            Log.d(TAG, "Local routing budget: " + budgetMs + " ms");
            OsmTrack foundTrack = runEngineWithBudget(engine, budgetMs);

            if (foundTrack != null && foundTrack.nodes != null && !foundTrack.nodes.isEmpty()) {
                FormatGpx formatGpx = new FormatGpx(rc);
                String gpxOutput = formatGpx.format(foundTrack);

                // A null parse result is returned as is, and the caller treats it as no route.
                RouteResult newRouteResult = parseGpxRoute(gpxOutput);
                if (newRouteResult != null) {
                    Log.d(TAG, "Local routing: " + newRouteResult.points.size() + " points, "
                            + newRouteResult.instructions.size() + " instructions from offline engine");
                }
                return newRouteResult;

            } else {
                String engineError = engine.getErrorMessage();
                Log.w(TAG, "Local routing produced no result: " + (engineError != null ? engineError : "unknown"));

                if (engineError != null) lastLocalRoutingError = engineError;
                return null;
            }

        } catch (Exception e) {
            // Same cause-chain flattening as in tryLocalAdventureRoute, so a nested "lookup
            // version mismatch" stays visible to classifyAndPostFailure.
            String full = e.getMessage() != null ? e.getMessage() : e.toString();
            Throwable cause = e.getCause();
            while (cause != null && !full.contains("lookup version mismatch")) {
                String m = cause.getMessage();
                if (m != null) full = full + " | " + m;
                cause = cause.getCause();
            }
            lastLocalRoutingError = full;
            Log.e(TAG, "Local routing error: " + full, e);
            return null;
        }
    }

    /**
     * Returns a user-facing error for the first bad point, numbered from 1, or null when all are
     * usable. A point is bad if null, NaN, infinite, outside latitude or longitude range, or
     * exactly (0, 0); e.g. a third point at (0.0, 0.0) gives "Route calculation failed: route
     * point 3 has invalid coordinates (0.0, 0.0)".
     */
    private static String validateViaPoints(List<GpxPoint> viaPoints) {
        if (viaPoints == null || viaPoints.size() < 2) {
            return "At least 2 via-points required";
        }
        for (int i = 0; i < viaPoints.size(); i++) {
            GpxPoint p = viaPoints.get(i);
            if (p == null) {
                return "Route calculation failed: route point " + (i + 1) + " is missing";
            }
            double lat = p.getLat();
            double lon = p.getLon();
            boolean bad = Double.isNaN(lat) || Double.isNaN(lon)
                    || Double.isInfinite(lat) || Double.isInfinite(lon)
                    || lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0
                    || (lat == 0.0 && lon == 0.0);
            if (bad) {
                return "Route calculation failed: route point " + (i + 1)
                        + " has invalid coordinates (" + lat + ", " + lon + ")";
            }
        }
        return null;
    }

    /**
     * Deletes routing tiles and queues them for download in the background through
     * MapDownloadManager. The tiles covering the via-points are computed first; with
     * versionMismatch all of them are wiped and queued, otherwise tiles named in the error, or,
     * for unnamed checksum or length errors, the existing covering tiles are wiped, and any
     * covering tile missing on disk is added. Any Throwable is logged and swallowed, so the error
     * sent to the caller is unchanged.
     */
    private void triggerRoutingRefreshForRoute(List<GpxPoint> viaPoints, String engineError,
                                               boolean versionMismatch) {
        if (mapDownloadManager == null || viaPoints == null || viaPoints.isEmpty()) return;
        try {
            File mapDir = mapDownloadManager.getMapDirectory();
            if (mapDir == null) return;
            File routingDir = BRouterGridUtils.getRoutingDirectory(mapDir);

            List<GeoPoint> gridPoints = new ArrayList<>(viaPoints.size());
            for (GpxPoint p : viaPoints) gridPoints.add(new GeoPoint(p.getLat(), p.getLon()));
            List<String> wanted = BRouterGridUtils.computeGridFilesForWaypoints(gridPoints);
            if (wanted.isEmpty()) return;

            // A tile set larger than the cap is taken as a sign of bad via-points, and nothing is
            // deleted.
            if (wanted.size() > MAX_AUTO_REFRESH_TILES) {
                Log.e(TAG, "Routing refresh ABORTED: route bbox spans " + wanted.size()
                        + " rd5 tiles (cap=" + MAX_AUTO_REFRESH_TILES
                        + ") — via-points look corrupt, not downloading anything");
                return;
            }

            // Insertion-ordered set, so a tile both named in the error and missing on disk is
            // queued only once.
            java.util.LinkedHashSet<String> toDownload = new java.util.LinkedHashSet<>();
            int wiped = 0;
            if (versionMismatch) {

                for (String name : wanted) {
                    File tile = new File(routingDir, name);
                    if (tile.exists() && tile.delete()) wiped++;
                }
                toDownload.addAll(wanted);
            } else {
                List<String> named = extractRd5Filenames(engineError);
                for (String name : named) {
                    File tile = new File(routingDir, name);
                    if (tile.exists() && tile.delete()) wiped++;
                    toDownload.add(name);
                }
                // Used only when the message names no tile; only tiles that existed and were
                // deleted are queued here, and absent ones are picked up by findMissingFiles
                // below.
                if (named.isEmpty() && engineError != null
                        && (engineError.contains("checksum error")
                        || engineError.contains("checkum error")
                        || engineError.contains("too short"))) {
                    for (String name : wanted) {
                        File tile = new File(routingDir, name);
                        if (tile.exists() && tile.delete()) {
                            wiped++;
                            toDownload.add(name);
                        }
                    }
                }
                toDownload.addAll(BRouterGridUtils.findMissingFiles(wanted, routingDir));
            }

            // Tiles the manager already knows to be unavailable are removed; if none remain, no
            // download starts and the listener hears nothing.
            List<String> downloadable = mapDownloadManager.filterKnownMissingTiles(
                    new ArrayList<>(toDownload));
            if (downloadable.isEmpty()) {
                Log.d(TAG, "Routing refresh: nothing to download (all candidates known-missing)");
                return;
            }

            Log.d(TAG, "Routing refresh (" + (versionMismatch ? "version-mismatch" : "missing/corrupt")
                    + "): wiped " + wiped + " rd5 files, queueing " + downloadable.size()
                    + " download(s): " + downloadable);
            // Captured once, so a setter call during the download does not split events between
            // two listeners; each event is posted to the main looper.
            final RoutingDataDownloadListener uiListener = routingDataDownloadListener;
            if (uiListener != null) {
                mainHandler.post(() -> uiListener.onStart(downloadable.size()));
            }
            mapDownloadManager.downloadRoutingFilesOnDemand(downloadable,
                    new MapDownloadManager.RoutingDownloadCallback() {
                        @Override
                        public void onProgress(int current, int total, String tileName) {
                            Log.d(TAG, "Routing refresh: " + current + "/" + total + " " + tileName);
                            if (uiListener != null) {
                                mainHandler.post(() -> uiListener.onProgress(current, total, tileName));
                            }
                        }

                        @Override
                        public void onComplete(int downloaded, int failed) {
                            Log.d(TAG, "Routing refresh complete: " + downloaded + " downloaded, "
                                    + failed + " failed");
                            if (uiListener != null) {
                                mainHandler.post(() -> uiListener.onComplete(downloaded, failed));
                            }
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "Routing refresh trigger failed: " + t.getMessage());
        }
    }

    /**
     * Collects tile names such as "E5_N45.rd5" or "W120_S33.rd5" from an engine message in
     * first-seen order without duplicates; a null or empty message gives an empty list.
     */
    private static List<String> extractRd5Filenames(String engineError) {
        List<String> result = new ArrayList<>();
        if (engineError == null || engineError.isEmpty()) return result;
        java.util.regex.Matcher matcher =
                java.util.regex.Pattern
                        .compile("([EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5)")
                        .matcher(engineError);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!result.contains(name)) result.add(name);
        }
        return result;
    }

    /**
     * Checks, without running the engine, whether every tile covering the via-points exists on
     * disk; fewer than two points, a missing manager, directory or tile set, or any Throwable
     * gives false.
     */
    public boolean hasOfflineRoutingFor(List<GpxPoint> viaPoints) {
        try {
            if (viaPoints == null || viaPoints.size() < 2) return false;
            if (mapDownloadManager == null) return false;
            File mapDir = mapDownloadManager.getMapDirectory();
            if (mapDir == null) return false;
            File routingDir = BRouterGridUtils.getRoutingDirectory(mapDir);
            if (routingDir == null || !routingDir.isDirectory()) return false;
            List<GeoPoint> gridPoints = new ArrayList<>(viaPoints.size());
            for (GpxPoint p : viaPoints) {
                gridPoints.add(new GeoPoint(p.getLat(), p.getLon()));
            }
            List<String> wanted = BRouterGridUtils.computeGridFilesForWaypoints(gridPoints);
            if (wanted == null || wanted.isEmpty()) return false;
            List<String> missing = BRouterGridUtils.findMissingFiles(wanted, routingDir);
            return missing == null || missing.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * Stops the executor from taking new jobs while queued ones finish; a later call that reaches
     * executeGuarded makes execute throw RejectedExecutionException, and a running offline engine
     * is not terminated, which cancelLocalCalculation does.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
