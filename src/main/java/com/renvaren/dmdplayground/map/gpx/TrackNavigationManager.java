package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

/**
 * Normal-mode track following: offline turn-by-turn over the imported GPX line and curve
 * warnings, both injected into {@link GpxProgressTracker}'s navigation path. The routed path
 * (offline BRouter engine, "gpx-match-track" profile) is held here and shown on the map.
 *
 * <p>Turn-by-turn: chunked routing with vertex-based via-points, and prefix validation of the
 * routed geometry against samples of the chunk; an along-track U-turn or a routed detour trims
 * the prefix. If nothing usable remains from the rider's spot, up to {@link #MAX_SKIP_ATTEMPTS}
 * automatic forward skips up the track are attempted before the normal backoff. Windows are
 * extended as the rider approaches their end, and trimmed behind once the window exceeds 25 km.
 *
 * <p>Curves: {@link TrackNavCurveDetector} detects the lookahead
 * {@link TrackNavCurveDetector.Curve curves} on the work thread; the next curve ahead of the rider
 * is shown as the map marker and in the progress result, together with the curve after it.
 * Alert distances are derived from the current speed: an approach alert and a "now" alert.
 *
 * <p>Routing, validation and curve detection run on a background thread; the main thread only
 * applies results and pushes them to the layer manager / tracker. Routing requests are serialized
 * through the shared {@link TrackNavigationManager.RouteCalcGate}.
 */
public class TrackNavigationManager {

    private static final String TAG = "TrackNavManager";

    private static final String ROUTING_PROFILE = "gpx-match-track";

    /**
     * Hybrid runs both turn-by-turn and curve warnings.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_TURN_BY_TURN = 1;
    public static final int MODE_CURVES = 2;
    public static final int MODE_HYBRID = 3;

    // --- Turn-by-turn ---
    private static final double CHUNK_LENGTH_M = 10_000.0;
    private static final double MIN_CHUNK_M = 300.0;
    private static final long MIN_ATTEMPT_INTERVAL_MS = 4_000L;

    private static final double EXTEND_TRIGGER_M = 2_500.0;
    private static final double RETRY_ADVANCE_M = 250.0;
    private static final double DETOUR_SKIP_M = 500.0;
    private static final int MAX_SKIP_ATTEMPTS = 2;
    private static final int MAX_ROUTED_EXCURSION_PTS = 8;
    /** Backwards jump (in samples) of the routed line's match that counts as an along-track U-turn. */
    private static final int UTURN_BACK_SAMPLES = 20;
    /** Spacing of the reference samples along the chunk. */
    private static final double VALIDATE_SPACING_M = 5.0;
    private static final double VALIDATE_CORRIDOR_M = 30.0;
    private static final double MIN_VALID_PREFIX_M = 500.0;
    /** Instructions this close to the end of a cut prefix are held back. */
    private static final double INSTRUCTION_END_MARGIN_M = 25.0;
    private static final double SLIGHT_MIN_TRACK_TURN_DEG = 15.0;
    private static final double WINDOW_GRACE_M = 100.0;
    private static final double MAX_WINDOW_M = 25_000.0;
    private static final double WINDOW_KEEP_BEHIND_M = 2_000.0;
    private static final double SPIKE_LEG_M = 15.0;
    private static final double SPIKE_PERP_M = 25.0;
    private static final int MAX_VIA_POINTS = 1200;

    // --- Curve warning (shared Curve record is TrackNavCurveDetector.Curve) ---
    /** Curve detection lookahead ahead of the rider. */
    private static final double CURVE_LOOKAHEAD_M = 4_000.0;
    private static final double CURVE_BACK_M = 150.0;
    private static final double CURVE_RECOMPUTE_ADVANCE_M = 1_500.0;
    private static final double CURVE_EMPTY_RECOMPUTE_ADVANCE_M = 200.0;

    /**
     * Alert trigger distances: derived from speed × time-to-curve, clamped to floor/cap so flashes
     * stay meaningful at low speed and sane at highway speed.
     */
    private static final double ALERT_NOW_TIME_S = 1.8;
    private static final double ALERT_NOW_MIN_M = 25.0;
    private static final double ALERT_NOW_MAX_M = 80.0;
    private static final double ALERT_APPROACH_TIME_S = 6.0;
    private static final double ALERT_APPROACH_MIN_M = 150.0;
    private static final double ALERT_APPROACH_MAX_M = 450.0;

    private static final double OFF_TRACK_MAX_M = 60.0;
    private static final int OFF_TRACK_DROP_TICKS = 20;
    private static final double MATCH_VIA_MAX_GAP_M = 50.0;

    private final GpxProgressTracker tracker;
    private final GpxMapLayerManager layerManager;
    private final BRouterClient brouterClient;
    /** Global routing-busy gate that serializes routing requests. */
    private final RouteCalcGate routeCalcGate;
    /** True while ordinary Navigate-to-GPX owns the routing engine (we stay off). */
    private final BooleanSupplier navInProgress;
    /** Current speed (m/s) for the curve alert timing; may be null (speed then taken as 0). */
    private final DoubleSupplier speedMsSupplier;
    /** Curve alert sink; may be null. */
    private final CurveAlertListener curveAlertListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workThread;
    private Handler workHandler;
    /** Runs routing callbacks on the work thread. */
    private final Executor workExecutor = work -> { if (workHandler != null) workHandler.post(work); };

    // ================= Manager-thread state =================

    /** The active turn-by-turn window, or null. */
    private Window window;
    /** An async routing attempt is in flight. */
    private boolean attemptInFlight = false;
    /** Generation guard: results of a cancelled/superseded attempt are dropped. */
    private int generation = 0;
    /** SystemClock.uptimeMillis of the last attempt start (throttle). */
    private long lastAttemptStartMs = 0;
    /** Line and direction of the last failed attempt (backoff guard). */
    private List<GpxPoint> failLineToken;
    private int failDirSign = 0;
    /** Track-distance snap of the failure (for backoff). */
    private double failCumM = Double.NaN;
    private int consecutiveFails = 0;
    /** Pending TBT skip-forward target (Double.NaN = none) — see {@link #MAX_SKIP_ATTEMPTS}. */
    private double pendingSkipFromCumM = Double.NaN;
    private int pendingSkipDirSign = 0;
    private int consecutiveSkips = 0;
    /** Off-track tick counter for clearing the window. */
    private int offTrackTicks = 0;
    /** Anything (window or curves) currently posted to the tracker — for clean teardown on flips. */
    private boolean anythingActive = false;
    /** Detected curves for the current line and direction. */
    private List<TrackNavCurveDetector.Curve> curves;
    private List<GpxPoint> curveLineToken;
    private int curveDirSign = 0;
    private double curveComputedFromCumM = Double.NaN;
    /** Curve id currently shown as the map marker (Long.MIN_VALUE = none). */
    private long shownCurveMarkerId = Long.MIN_VALUE;
    private boolean curveDetectPending = false;
    /** Curve id last pre-alerted ("approach"), or Long.MIN_VALUE. */
    private long alertApproachId = Long.MIN_VALUE;
    /** Curve id that has had its max-warning "now" alert fired. */
    private long alertNowId = Long.MIN_VALUE;
    /** Whether we've told the tracker to accept fresh-window-frame live posts. */
    private boolean livePostingSet = false;
    /** Throttled per-heartbeat state log (manager thread). */
    private long lastHeartbeatMs = 0;

    /** Curve alert trigger — called once per curve per alert band. */
    public interface CurveAlertListener {
        /**
         * max is true for the "now" alert, which passes 0 as distance; the approach alert passes
         * the distance to the curve entry.
         */
        void onCurveAlert(int difficulty, int direction, double distanceM, boolean max);
    }

    /** Routing-busy gate. Enqueue runs work with a completion callback. */
    public interface RouteCalcGate {
        /**
         * work receives a Runnable it must run once its request has finished, to release the gate.
         */
        void enqueue(Consumer<Runnable> work);
    }

    /** Offline description enrichment for injected turns (normal mode). */
    public interface InstructionEnrichHook {
        void enrich(List<InstructionPoint> instructions);
    }

    private InstructionEnrichHook enrichHook;

    public void setInstructionEnrichHook(InstructionEnrichHook hook) {
        enrichHook = hook;
    }

    public TrackNavigationManager(GpxProgressTracker tracker,
                                  GpxMapLayerManager layerManager,
                                  BRouterClient brouterClient,
                                  RouteCalcGate routeCalcGate,
                                  BooleanSupplier navInProgress,
                                  DoubleSupplier speedMsSupplier,
                                  CurveAlertListener curveAlertListener) {
        this.tracker = tracker;
        this.layerManager = layerManager;
        this.brouterClient = brouterClient;
        this.routeCalcGate = routeCalcGate;
        this.navInProgress = navInProgress;
        this.speedMsSupplier = speedMsSupplier;
        this.curveAlertListener = curveAlertListener;
        // Routing callbacks, validation and curve detection all run on this looper thread.
        workThread = new HandlerThread("TrackNavManager");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public void shutdown() {
        deactivate();
        if (workThread != null) {
            workThread.quitSafely();
            workThread = null;
            workHandler = null;
        }
    }

    /** Mode changed via pref — tear down and start clean. */
    public void onModeChanged() {
        deactivate();
    }

    // ================= Per-nav-tick entry point (main thread) =================

    public void onProgressUpdate(GpxProgressTracker.GpxProgressResult result) {
        // Called each navigation tick on the main thread. The tick is eligible only with a mode
        // on, an active result, no route or nav-to owning navigation, and ordinary navigation not
        // running.
        int mode = layerManager != null ? layerManager.getTrackNavigationMode() : MODE_OFF;
        boolean eligible = mode != MODE_OFF
                && result != null && result.isActive
                && !result.isNavigationRoute && !result.isRoute    // nav-to / route preview owns nav
                && !(navInProgress != null && navInProgress.getAsBoolean());
        long nowMs = SystemClock.uptimeMillis();
        // State is logged at most once every 10 s.
        if (nowMs - lastHeartbeatMs > 10_000) {
            lastHeartbeatMs = nowMs;
            Log.d(TAG, "tick mode=" + mode + " eligible=" + eligible
                    + (result == null ? " result=null"
                    : " active=" + result.isActive + " isRoute=" + result.isRoute
                    + " navRoute=" + result.isNavigationRoute + " distFromLine=" + Math.round(result.distFromRouteM)
                    + " tbtActive=" + result.trackNavTbtActive)
                    + " window=" + (window == null ? "none"
                    : Math.round(window.startCumM) + ".." + Math.round(window.endCumM)
                    + (window.extensionParked ? "(parked)" : "")
                    + " instr=" + window.instructions.size()
                    + " nextInstr=" + describeNextInstruction(window))
                    + " inFlight=" + attemptInFlight
                    + " curves=" + (curves != null ? curves.size() : -1)
                    + " curveMarker=" + (shownCurveMarkerId != Long.MIN_VALUE));
        }
        if (!eligible) {
            if (anythingActive) deactivate();
            return;
        }

        GpxProgressTracker.TunnelSnapshot snap = tracker.getTunnelSnapshot();
        // Fewer than two line points means there is no line to follow, so everything active is
        // torn down.
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2) {
            if (anythingActive) deactivate();
            return;
        }

        // Off-raw-line guard in every mode: no warnings/instructions while riding away from the file.
        if (!(result.distFromRouteM <= OFF_TRACK_MAX_M)) {
            // The negated test also treats a NaN distance as off-track. The window is cleared only
            // after more than 20 such ticks in a row; curve data is kept.
            if (++offTrackTicks > OFF_TRACK_DROP_TICKS && window != null) clearWindow();
            setLivePosting(false);
            return;
        }
        offTrackTicks = 0;
        anythingActive = true;

        boolean wantCurves = mode == MODE_CURVES || mode == MODE_HYBRID;
        boolean wantTbt = mode == MODE_TURN_BY_TURN || mode == MODE_HYBRID;

        // Turn-by-turn side first, then the curve feed.
        if (wantTbt) {
            updateTurnByTurn(result, snap);
        } else if (window != null) {
            clearWindow();
        }
        if (wantCurves) {
            setLivePosting(true);
            // The window controls the feed only while the rider is on its line and direction, no
            // more than 100 m before its start and not past its end.
            boolean winControlsFeed = window != null && window.lineToken == snap.linePoints
                    && window.dirSign == snap.directionSign
                    && (snap.snappedCumDistM - window.startCumM) * snap.directionSign >= -WINDOW_GRACE_M
                    && (window.endCumM - snap.snappedCumDistM) * snap.directionSign >= 0;
            // In hybrid mode, curve display is suppressed only while the tracker reports active
            // turn-by-turn inside the window.
            if (mode == MODE_HYBRID && winControlsFeed && result.trackNavTbtActive) {
                clearCurveMarker(); // active turn-by-turn takes the feed over curve icons
            } else {
                updateCurveDisplay(result, snap);
            }
            // Returning here keeps live posting on while curves are wanted.
            return;
        }
        setLivePosting(false);
        if (curves != null) clearCurves();
    }

    private String describeNextInstruction(Window w) {
        GpxProgressTracker.TunnelSnapshot snap = tracker.getTunnelSnapshot();
        if (snap == null || snap.linePoints != w.lineToken) return "?";
        for (int i = 0; i < w.instructionCums.length; i++) {
            double dAhead = (w.instructionCums[i] - snap.snappedCumDistM) * w.dirSign;
            if (dAhead > 0) return Math.round(dAhead) + "m";
        }
        return "none";
    }

    /** Fresh-window-frame live instruction posting (special TBT gating in the tracker). */
    private void setLivePosting(boolean active) {
        // The tracker is called only when the state changes.
        if (livePostingSet == active) return;
        livePostingSet = active;
        tracker.setTrackNavLivePosting(active);
    }

    // ================= Turn-by-turn =================

    private void updateTurnByTurn(GpxProgressTracker.GpxProgressResult result,
                                  GpxProgressTracker.TunnelSnapshot snap) {
        double cum = snap.snappedCumDistM;
        int dirSign = snap.directionSign;

        // Pending skip-forward: start the next attempt at the skip target if it is still ahead.
        if (!Double.isNaN(pendingSkipFromCumM) && window == null && !attemptInFlight) {
            // A pending skip is consumed only with no window and no attempt in flight, and is
            // cleared even when it no longer applies.
            double skipCum = pendingSkipFromCumM;
            int skipDir = pendingSkipDirSign;
            pendingSkipFromCumM = Double.NaN;
            // The skip target is used only in the same direction and while still ahead of the
            // rider; otherwise the normal attempt from the rider runs.
            if (skipDir == dirSign && (skipCum - cum) * dirSign > 0) {
                maybeStartAttempt(result, snap, skipCum, false, true);
                return;
            }
        }

        if (window != null) {
            // The file id is checked only when the result carries one.
            boolean sameLine = window.lineToken == snap.linePoints && window.dirSign == dirSign
                    && (result.activeFileId == null || result.activeFileId.equals(window.fileId));
            if (!sameLine) {
                clearWindow();
            } else {
                // Rider ran way past our window (skipped ahead hard) → retry from here.
                if ((cum - window.endCumM) * dirSign > WINDOW_GRACE_M) {
                    // More than 100 m past the window end drops the window, and the next tick
                    // starts a fresh attempt from the rider.
                    clearWindow();
                } else {
                    double remaining = (window.endCumM - cum) * dirSign;
                    // Extension stops once the window ends within 300 m of the track end in the
                    // riding direction.
                    boolean atTrackEnd = dirSign > 0
                            ? window.endCumM >= snap.totalLengthM - 300
                            : window.endCumM <= 300;
                    // Extension starts when less than 2.5 km of window is left ahead. The new
                    // chunk starts at the window end, not at the rider.
                    if (remaining < EXTEND_TRIGGER_M && !atTrackEnd && !window.extensionParked) {
                        maybeStartAttempt(result, snap, window.endCumM, true, false);
                    }
                    // While the window is valid, an extension is the only new attempt.
                    return;
                }
            }
        }

        // No window → start the first attempt at the rider.
        maybeStartAttempt(result, snap, cum, false, false);
    }

    /**
     * Kick off a routing attempt for a chunk starting at {@code fromCum} (extend or first window).
     */
    private void maybeStartAttempt(GpxProgressTracker.GpxProgressResult result,
                                   GpxProgressTracker.TunnelSnapshot snap,
                                   double fromCum, boolean extending, boolean skipMode) {
        // One attempt at a time; after shutdown workHandler is null and nothing starts.
        if (attemptInFlight || workHandler == null) return;
        long nowMs = SystemClock.uptimeMillis();
        // Attempts start at most every 4 s, except skip attempts.
        if (!skipMode && nowMs - lastAttemptStartMs < MIN_ATTEMPT_INTERVAL_MS) return;
        double cum = snap.snappedCumDistM;
        int dirSign = snap.directionSign;

        // Failure backoff: don't retry until the rider advanced enough past the fail point.
        if (!skipMode && failLineToken == snap.linePoints && failDirSign == dirSign
                && !Double.isNaN(failCumM)) {
            // The required advance grows with consecutive failures, 250 m times the count clamped
            // to 1..4. One failure needs 250 m, three need 750 m, five or more need 1,000 m. Skip
            // attempts bypass both this and the 4 s throttle.
            double backoff = RETRY_ADVANCE_M * Math.min(4, Math.max(1, consecutiveFails));
            if ((cum - failCumM) * dirSign < backoff) return;
        }
        // Nothing left to cover?
        double remaining = dirSign > 0 ? snap.totalLengthM - fromCum : fromCum;
        // Less than 300 m from the start point to the track end in the riding direction means no
        // attempt and no recorded failure.
        if (remaining < MIN_CHUNK_M) return;

        attemptInFlight = true;
        lastAttemptStartMs = nowMs;
        // The attempt id is checked against generation on the main thread. clearWindow increments
        // generation, so later results for this id are dropped.
        final int attemptId = ++generation;
        final String fileId = result.activeFileId;
        final List<GpxPoint> lineToken = snap.linePoints;
        final double[] cumArr = snap.cumDistM;
        final double totalLen = snap.totalLengthM;
        final double requestFrom = fromCum;
        final int riderDir = dirSign;
        // An attempt counts as an extension only if a window still exists when it starts.
        final boolean isExtension = extending && window != null;
        Log.d(TAG, "TBT attempt start: from=" + Math.round(requestFrom) + "m dir=" + riderDir
                + " extend=" + isExtension);

        workHandler.post(() -> {
            // The chunk is up to 10 km long and clamped to the track ends.
            double chunkEndCum = riderDir > 0
                    ? Math.min(totalLen, requestFrom + CHUNK_LENGTH_M)
                    : Math.max(0.0, requestFrom - CHUNK_LENGTH_M);
            double chunkLen = Math.abs(chunkEndCum - requestFrom);
            if (chunkLen < MIN_CHUNK_M) {
                // Failures record the rider's position at attempt start, not the chunk start.
                postAttemptFailed(attemptId, cum, lineToken, riderDir, "chunk too short");
                return;
            }
            List<GpxPoint> viaPoints = buildMatchViaPoints(lineToken, cumArr, requestFrom, chunkEndCum, riderDir);
            if (viaPoints.size() < 2) {
                postAttemptFailed(attemptId, cum, lineToken, riderDir, "no via points");
                return;
            }
            Log.d(TAG, "TBT chunk: " + Math.round(chunkLen) + "m → " + viaPoints.size()
                    + " via-points (vertex-based)");
            // Reference samples along the chunk every VALIDATE_SPACING_M for prefix validation.
            final int samples = (int) (chunkLen / VALIDATE_SPACING_M) + 1;
            // One sample every 5 m including the start: a 10,000 m chunk gives 2,001 samples, a
            // 300 m chunk 61.
            final double[] vLat = new double[samples];
            final double[] vLon = new double[samples];
            for (int k = 0; k < samples; k++) {
                double cs = requestFrom + riderDir * (k * VALIDATE_SPACING_M);
                double[] p = interpolateAt(lineToken, cumArr, cs);
                // interpolateAt returns null only for a missing or too-short line, and one failed
                // sample fails the whole attempt.
                if (p == null) {
                    postAttemptFailed(attemptId, cum, lineToken, riderDir, "sample failure");
                    return;
                }
                vLat[k] = p[0];
                vLon[k] = p[1];
            }
            final double fEndCum = chunkEndCum;
            // Routing goes through the shared gate. Both callbacks call done before anything else,
            // so the gate is released on success and on error alike.
            routeCalcGate.enqueue(done -> brouterClient.calculateRouteLocalOnlyQuiet(
                    viaPoints, ROUTING_PROFILE,
                    new BRouterClient.RouteWithInstructionsCallback() {
                        @Override
                        public void onSuccess(List<GpxPoint> routedPoints, List<InstructionPoint> instructions) {
                            done.run();
                            validateAndApply(attemptId, fileId, lineToken, cumArr, totalLen,
                                    riderDir, requestFrom, fEndCum, vLat, vLon,
                                    routedPoints, instructions, cum, isExtension);
                        }

                        @Override
                        public void onError(String msg) {
                            done.run();
                            Log.d(TAG, "TBT routing failed: " + msg);
                            postAttemptFailed(attemptId, cum, lineToken, riderDir, msg);
                        }
                    }, workExecutor));
        });
    }

    /**
     * Background: prefix-validate the routed line against the chunk's sample points, then hand the
     * valid prefix + remapped instructions to the manager thread.
     */
    private void validateAndApply(int attemptId, String fileId, List<GpxPoint> lineToken,
                                  double[] cumArr, double totalLen, int dirSign,
                                  double chunkStartCum, double chunkEndCum,
                                  double[] vLat, double[] vLon,
                                  List<GpxPoint> routedPoints, List<InstructionPoint> instructions,
                                  double riderCum, boolean extending) {
        if (routedPoints == null || routedPoints.size() < 2) {
            postAttemptFailed(attemptId, riderCum, lineToken, dirSign, "empty route");
            return;
        }
        int n = routedPoints.size();
        double[] rLat = new double[n];
        double[] rLon = new double[n];
        for (int i = 0; i < n; i++) {
            rLat[i] = routedPoints.get(i).getLat();
            rLon[i] = routedPoints.get(i).getLon();
        }
        // rawUturns is only logged.
        int rawUturns = 0;
        if (instructions != null) {
            for (InstructionPoint ip : instructions) {
                if (ip != null && ip.getInstruction() != null
                        && ip.getInstruction().toLowerCase().contains("u-turn")) rawUturns++;
            }
        }
        Log.d(TAG, "TBT raw: routedPts=" + n + " instructions="
                + (instructions != null ? instructions.size() : 0) + " rawUturns=" + rawUturns);

        int samples = vLat.length;
        // Forward prefix walk: hinted search window first, then the whole routed line.
        int prefixIdx = 0;
        int hint = 0;
        double brokeDeviation = 0;
        for (int k = 0; k < samples; k++) {
            // The forward search looks from 15 segments behind to 120 ahead of the last match. hi
            // is capped at n - 2 because minDistToPolyline reads vertex i + 1.
            int lo = Math.max(0, hint - 15);
            int hi = Math.min(n - 2, hint + 120);
            double[] closest = minDistToPolyline(vLat[k], vLon[k], rLat, rLon, lo, hi);
            if (closest[0] > VALIDATE_CORRIDOR_M) {
                closest = minDistToPolyline(vLat[k], vLon[k], rLat, rLon, 0, n - 2); // backtrack/dupe
            }
            if (closest[0] > VALIDATE_CORRIDOR_M) {
                brokeDeviation = closest[0];
                break;
            }
            hint = (int) closest[1];
            // prefixIdx counts samples matched in order from the first. The walk stops at the
            // first sample more than 30 m from the routed line, so a later rejoin does not extend
            // the prefix.
            prefixIdx = k + 1;
            brokeDeviation = closest[0];
        }
        // Start check: distance of the chunk's first sample from the start of the routed line.
        double startDev = minDistToPolyline(vLat[0], vLon[0], rLat, rLon,
                0, Math.min(n - 2, 60))[0];

        // N matched samples span (N - 1) × 5 m; 101 matched samples give a 500 m prefix.
        long validPrefixM = Math.round((prefixIdx > 0 ? prefixIdx - 1 : 0) * VALIDATE_SPACING_M);
        Log.d(TAG, "TBT validate: chunk=" + Math.round(Math.abs(chunkEndCum - chunkStartCum)) + "m"
                + " routedPts=" + n
                + " startOffset=" + Math.round(startDev) + "m"
                + " prefix=" + validPrefixM + "m"
                + (prefixIdx < samples ? " brokeAt=" + Math.round(prefixIdx * VALIDATE_SPACING_M)
                + "m dev=" + Math.round(brokeDeviation) + "m" : " (full)"));
        // Fewer than two matched samples means the route does not follow even the first 5 m of the
        // chunk.
        if (prefixIdx < 2) {
            postAttemptFailed(attemptId, riderCum, lineToken, dirSign, "validation failed at start");
            return;
        }
        // Reverse walk: each routed vertex up to the validated prefix is matched back onto the
        // samples. A match jumping back by more than UTURN_BACK_SAMPLES is an along-track U-turn;
        // more than MAX_ROUTED_EXCURSION_PTS consecutive vertices outside VALIDATE_CORRIDOR_M are a
        // routed detour. Either one cuts the prefix.
        int keepPts = Math.min(n - 1, hint + 1);
        // keepPts starts at hint + 1, the end vertex of the routed segment nearest to the last
        // validated sample; routed vertices after it fall outside the prefix. cutIdx stays -1
        // unless a U-turn or detour is found.
        int cutIdx = -1;
        boolean uturn = false;
        int excursionStart = -1;
        int excursionRun = 0;
        int cursor = 0;
        int maxSample = 0;
        double maxDev = 0.0;
        for (int i = 0; i <= keepPts; i++) {
            int winLo = Math.max(0, cursor - 22);
            int winHi = Math.min(samples - 2, cursor + 120);
            double[] cl = minDistToPolyline(rLat[i], rLon[i], vLat, vLon, winLo, winHi);
            if (cl[0] > VALIDATE_CORRIDOR_M) {
                cl = minDistToPolyline(rLat[i], rLon[i], vLat, vLon, 0, samples - 2);
            }
            int sampleIdx = (int) cl[1];
            // A routed vertex whose nearest sample lies more than 20 samples (100 m) behind the
            // furthest sample reached so far means the routed line doubles back along the track.
            if (sampleIdx < maxSample - UTURN_BACK_SAMPLES) {
                cutIdx = i;
                uturn = true;
                break;
            }
            if (sampleIdx > maxSample) maxSample = sampleIdx;
            double dev = cl[0];
            if (dev > VALIDATE_CORRIDOR_M) {
                if (excursionStart < 0) excursionStart = i;
                excursionRun++;
                if (dev > maxDev) maxDev = dev;
                // More than 8 consecutive routed vertices outside the 30 m corridor count as a
                // detour. The cut goes at the first vertex of that run, not where the run was
                // detected.
                if (excursionRun > MAX_ROUTED_EXCURSION_PTS) {
                    cutIdx = excursionStart;
                    break;
                }
            } else {
                excursionRun = 0;
                // The search cursor moves only on in-corridor vertices, so a detour cannot drag
                // the sample window away from the track.
                cursor = sampleIdx;
                excursionStart = -1;
            }
        }
        if (cutIdx >= 0) {
            // The trim only ever shortens the prefix. A U-turn keeps samples up to the furthest
            // one matched, and a detour keeps samples up to the last in-corridor match. The length
            // is still (prefixIdx - 1) × 5 m.
            prefixIdx = Math.max(0, Math.min(prefixIdx, (uturn ? maxSample : cursor) + 1));
            // Routed points stop one vertex before the cut, with at least indices 0 and 1 kept so
            // the drawn prefix stays a line.
            keepPts = Math.max(1, cutIdx - 1);
            Log.d(TAG, "TBT validate: " + (uturn ? "along-track U-turn" : "routed detour")
                    + " at routedIdx=" + cutIdx + (uturn ? "" : " (maxDev=" + Math.round(maxDev) + "m)")
                    + " — prefix trimmed to "
                    + Math.round((prefixIdx > 0 ? prefixIdx - 1 : 0) * VALIDATE_SPACING_M) + "m");
        }

        double validPrefixLen = (prefixIdx - 1) * VALIDATE_SPACING_M;
        // The prefix counts as too short below 500 m unless it covers the whole chunk to within 10
        // m, which lets a short last chunk near the track end pass; a 400 m chunk with a 395 m
        // prefix is accepted.
        if (validPrefixLen < MIN_VALID_PREFIX_M && !(validPrefixLen >= Math.abs(chunkEndCum - chunkStartCum) - 10)) {
            // Prefix too short: park the extension, skip forward, or fall back to the normal backoff.
            double skipTarget = Math.max(0, validPrefixLen) + DETOUR_SKIP_M;
            // The skip restarts 500 m past the end of the valid prefix, measured from the chunk
            // start. A 120 m prefix from 3,000 m riding forward gives a restart at 3,620 m.
            double newFromCum = chunkStartCum + dirSign * skipTarget;
            mainHandler.post(() -> {
                // Results of an attempt cancelled by clearWindow or superseded by a newer one are
                // dropped here, leaving attemptInFlight to the newer attempt.
                if (attemptId != generation) return;
                attemptInFlight = false;
                // A short prefix on an extension parks the window instead of skipping. No further
                // extension is tried for it and no failure is counted, so the window keeps its
                // instructions until it is cleared.
                if (extending && window != null) {
                    // Extension not reachable from here — stop extending this window.
                    window.extensionParked = true;
                    Log.d(TAG, "TBT extension parked — unroutable spot past "
                            + Math.round(window.endCumM) + "m");
                } else if (consecutiveSkips < MAX_SKIP_ATTEMPTS) {
                    consecutiveSkips++;
                    pendingSkipFromCumM = newFromCum;
                    pendingSkipDirSign = dirSign;
                    Log.d(TAG, "TBT prefix short (" + Math.round(validPrefixLen) + "m) — skip-forward attempt "
                            + consecutiveSkips + "/" + MAX_SKIP_ATTEMPTS
                            + " from " + Math.round(newFromCum) + "m");
                } else {
                    // With the skip budget spent, the failure enters the normal backoff and the
                    // skip count restarts. Two more skips become possible once the backoff
                    // distance is ridden.
                    failLineToken = lineToken;
                    failDirSign = dirSign;
                    // Anchor the backoff at the rider's current snapped position when still valid.
                    GpxProgressTracker.TunnelSnapshot nowSnap = tracker.getTunnelSnapshot();
                    failCumM = (nowSnap != null && nowSnap.linePoints == lineToken
                            && nowSnap.directionSign == dirSign)
                            ? nowSnap.snappedCumDistM : riderCum;
                    consecutiveFails++;
                    consecutiveSkips = 0;
                    Log.d(TAG, "TBT skip budget exhausted — normal backoff (" + consecutiveFails + "x)");
                }
            });
            return;
        }

        double validEndCum = chunkStartCum + dirSign * validPrefixLen;
        // Routed points for the validated prefix.
        List<double[]> prefixPts = new ArrayList<>(keepPts + 1);
        for (int i = 0; i <= keepPts; i++) prefixPts.add(new double[]{rLat[i], rLon[i]});
        // A prefix ending within 30 m of the track end in the riding direction counts as reaching
        // it. Only then are "Route Destination" and instructions near the prefix end kept.
        final boolean chunkReachedTrackEnd = dirSign > 0 ? validEndCum >= totalLen - 30 : validEndCum <= 30;

        // Remap instructions onto the samples; the track distance of an instruction is that of
        // its nearest sample. "Route Destination" is only kept at the true end of the track.
        List<InstructionPoint> newInstructions = new ArrayList<>();
        List<Double> newCums = new ArrayList<>();
        int droppedSpurious = 0;
        int droppedStraightTurn = 0;

        if (instructions != null) {
            int sHint = 0;
            for (InstructionPoint p : instructions) {
                if (p == null) continue;
                if ("Route Destination".equals(p.getInstruction()) && !chunkReachedTrackEnd) {
                    continue; // routing destination isn't the track end; ignore
                }
                // The match window covers 800 segments (4 km) from the hint. If that misses, the
                // search runs to the last sample but never behind the hint, so instructions are
                // matched in riding order.
                int sHi = Math.min(samples - 2, sHint + 800);
                double[] cl = minDistToPolyline(p.getLat(), p.getLon(), vLat, vLon, sHint, sHi);
                if (cl[0] > 60 && sHi < samples - 2) {
                    cl = minDistToPolyline(p.getLat(), p.getLon(), vLat, vLon, sHint, samples - 2);
                }
                // Instructions more than 60 m from every sample are dropped rather than placed on
                // the track.
                if (cl[0] > 60) {
                    continue;
                }
                int sampleIdx = (int) cl[1];
                double sampleM = sampleIdx * VALIDATE_SPACING_M;
                // Instructions within 25 m of the end of the valid prefix are dropped unless the
                // prefix reaches the track end.
                if (sampleM > validPrefixLen - INSTRUCTION_END_MARGIN_M && !chunkReachedTrackEnd) {
                    continue;
                }
                String text = p.getInstruction() != null ? p.getInstruction().toLowerCase() : "";
                // A routed U-turn is kept only where the recorded track turns more than 120° or
                // the turn cannot be measured.
                if (text.contains("u-turn") && !trackReversesAt(vLat, vLon, sampleIdx, samples)) {
                    droppedSpurious++; // the recorded track does not reverse here
                    sHint = Math.max(sHint, sampleIdx - 4);
                    continue;
                }
                // Drop slight turns where the recorded track ran straight.
                if (text.startsWith("slight") && !slightTurnIsReal(vLat, vLon, sampleIdx, samples)) {
                    droppedStraightTurn++;
                    sHint = Math.max(sHint, sampleIdx - 4);
                    continue;
                }
                // Hint steps back a little: the closest match is not strictly monotone.
                sHint = Math.max(sHint, sampleIdx - 4);
                newInstructions.add(p);
                // The instruction's track distance is the chunk start plus 5 m per sample index,
                // in the riding direction.
                newCums.add(chunkStartCum + sampleM * dirSign);
            }
        }
        if (droppedSpurious > 0 || droppedStraightTurn > 0) {
            Log.d(TAG, "TBT: dropped " + droppedSpurious + " spurious U-turn + "
                    + droppedStraightTurn + " straight-track slight-turn instruction(s)");
        }

        final double validEndCumF = validEndCum;
        mainHandler.post(() -> {
            // Backoff and skip counters reset before the line check below, so a result dropped for
            // a line change still counts as a success.
            if (attemptId != generation) return; // superseded / cancelled
            attemptInFlight = false;
            consecutiveFails = 0;
            consecutiveSkips = 0; // a prefix made it through validation
            failCumM = Double.NaN;
            failLineToken = null;
            // Re-check we're still on the same line + direction.
            GpxProgressTracker.TunnelSnapshot nowSnap = tracker.getTunnelSnapshot();
            // Lines are compared by list identity: a new or reloaded line is a different list even
            // if it holds the same points.
            if (nowSnap == null || nowSnap.linePoints != lineToken || nowSnap.directionSign != dirSign) {
                Log.d(TAG, "TBT result dropped — active line/direction changed mid-attempt");
                return;
            }
            applyWindow(fileId, lineToken, dirSign, chunkStartCum, validEndCumF,
                    newInstructions, newCums, prefixPts);
            int uturnCount = 0;
            for (InstructionPoint p : newInstructions) {
                if (p != null && p.getInstruction() != null
                        && p.getInstruction().toLowerCase().contains("u-turn")) uturnCount++;
            }
            Log.d(TAG, "TBT window applied: " + Math.round(chunkStartCum) + "m → "
                    + Math.round(validEndCumF) + "m, " + newInstructions.size() + " instructions"
                    + (uturnCount > 0 ? " (incl " + uturnCount + " U-turn — real reversal)" : ""));
        });
    }

    /**
     * Merges a validated prefix into the current window or replaces it, then pushes the result to
     * the tracker and the map layer.
     */
    private void applyWindow(String fileId, List<GpxPoint> lineToken, int dirSign,
                             double startCum, double endCum,
                             List<InstructionPoint> instructions, List<Double> instructionCums,
                             List<double[]> routedPts) {
        // A result continues the current window only on the same line list and direction, with a
        // start within 200 m of the old end. Anything else replaces the window.
        if (window != null && window.lineToken == lineToken && window.dirSign == dirSign
                && Math.abs(window.endCumM - startCum) < 200) {
            // Extension: append new instructions lying beyond the old end.
            List<InstructionPoint> keepI = new ArrayList<>(window.instructions);
            List<Double> keepC = new ArrayList<>();
            for (double c : window.instructionCums) keepC.add(c);
            for (int i = 0; i < instructions.size(); i++) {
                double c = instructionCums.get(i);
                // Instructions at or before the old end are dropped, so an extension never repeats
                // one already in the window.
                boolean dup = (c - window.endCumM) * dirSign <= 0; // only beyond old end
                if (!dup) {
                    keepI.add(instructions.get(i));
                    keepC.add(c);
                }
            }
            // Append routed points (skip the first if it duplicates the last saved point).
            List<double[]> keepPts = new ArrayList<>(window.routedPts);
            if (!routedPts.isEmpty()) {
                // The extension's first routed point is skipped when the window already has
                // points, as it starts at the old window end.
                int skip = keepPts.isEmpty() ? 0 : 1;
                keepPts.addAll(routedPts.subList(skip, routedPts.size()));
            }
            window.endCumM = endCum;
            window.instructions = keepI;
            window.instructionCums = toArray(keepC);
            window.routedPts = keepPts;
        } else {
            // New window replaces whatever was there.
            window = new Window(fileId, lineToken, dirSign, startCum, endCum,
                    instructions, toArray(instructionCums), routedPts);
        }
        // Trimming happens before the tracker and the map layer are updated, so both receive the
        // trimmed window.
        trimWindowIfNeeded();
        tracker.setTrackNavInstructions(window.fileId, window.lineToken, window.dirSign,
                window.instructions, window.instructionCums, window.startCumM, window.endCumM);
        layerManager.showTrackNavRoute(window.routedPts);
        anythingActive = true;
        // Enrichment runs on the window's instruction list after the list has been passed to the
        // tracker.
        if (enrichHook != null && !window.instructions.isEmpty()) {
            enrichHook.enrich(window.instructions);
        }
    }

    private void trimWindowIfNeeded() {
        if (window == null) return;
        double width = Math.abs(window.endCumM - window.startCumM);
        // Only windows longer than 25 km are trimmed, and only while the snapshot still shows the
        // window's line.
        if (width <= MAX_WINDOW_M) return;
        GpxProgressTracker.TunnelSnapshot snap = tracker.getTunnelSnapshot();
        if (snap == null || snap.linePoints != window.lineToken) return;
        int dirSign = window.dirSign;
        // Everything more than 2 km behind the rider is dropped; the new start is taken from the
        // rider, not from the old start.
        double keepBackCum = snap.snappedCumDistM - dirSign * WINDOW_KEEP_BEHIND_M;
        // Trim instructions behind.
        List<InstructionPoint> keepI = new ArrayList<>();
        List<Double> keepC = new ArrayList<>();
        for (int i = 0; i < window.instructions.size(); i++) {
            if ((window.instructionCums[i] - keepBackCum) * dirSign >= 0) {
                keepI.add(window.instructions.get(i));
                keepC.add(window.instructionCums[i]);
            }
        }
        window.instructions = keepI;
        window.instructionCums = toArray(keepC);
        // Trim routed points proportionally to the trimmed distance (best-effort; layer-only).
        double excess = width - MAX_WINDOW_M + WINDOW_KEEP_BEHIND_M;
        // Routed points are cut in proportion to the removed distance. A 27 km window loses 27 −
        // 25 + 2 = 4 km, so 4/27 of its points: 148 of 1,000.
        int trimPts = (int) (window.routedPts.size() * (excess / width));
        // The cut is skipped if it would leave fewer than three routed points.
        if (trimPts > 0 && trimPts < window.routedPts.size() - 2) {
            window.routedPts = new ArrayList<>(window.routedPts.subList(trimPts, window.routedPts.size()));
        }
        window.startCumM = keepBackCum;
    }

    /**
     * Records a failure for the backoff on the main thread, anchored where the rider is now when
     * still on the same line and direction.
     */
    private void postAttemptFailed(int attemptId, double riderCum, List<GpxPoint> lineToken,
                                   int dirSign, String reason) {
        mainHandler.post(() -> {
            if (attemptId != generation) return;
            attemptInFlight = false;
            failLineToken = lineToken;
            failDirSign = dirSign;
            // Anchor the backoff at the rider's current snapped position when still valid.
            GpxProgressTracker.TunnelSnapshot nowSnap = tracker.getTunnelSnapshot();
            failCumM = (nowSnap != null && nowSnap.linePoints == lineToken
                    && nowSnap.directionSign == dirSign)
                    ? nowSnap.snappedCumDistM : riderCum;
            consecutiveFails++;
            Log.d(TAG, "TBT attempt failed (" + consecutiveFails + "x): " + reason);
        });
    }

    private void clearWindow() {
        window = null;
        // Any routing or failure result already queued for the main thread sees a newer generation
        // and discards itself.
        generation++; // cancel in-flight
        attemptInFlight = false;
        pendingSkipFromCumM = Double.NaN;
        consecutiveSkips = 0;
        tracker.clearTrackNavInstructions();
        layerManager.clearTrackNavRoute();
    }

    // ================= Curve warning =================

    private void updateCurveDisplay(GpxProgressTracker.GpxProgressResult result,
                                    GpxProgressTracker.TunnelSnapshot snap) {
        double cum = snap.snappedCumDistM;
        int dirSign = snap.directionSign;
        boolean curvesValid = curves != null && curveLineToken == snap.linePoints
                && curveDirSign == dirSign && !Double.isNaN(curveComputedFromCumM);

        if (!curvesValid && curves != null) {
            curves = null;
            clearCurveMarker();
        }

        // `stayCurve` = the first curve whose apex is still ahead of the rider; `stayNext` the one
        // after it.
        TrackNavCurveDetector.Curve stayCurve = null, stayNext = null;
        if (curvesValid) {
            for (int i = 0; i < curves.size(); i++) {
                TrackNavCurveDetector.Curve c = curves.get(i);
                // The negated test also skips curves whose apex distance is NaN.
                if (!((c.apexCumM - cum) * dirSign > 0)) continue; // behind the rider — skip
                stayCurve = c;
                if (i + 1 < curves.size()) stayNext = curves.get(i + 1);
                break;
            }
        }

        // Recompute after the rider advanced far enough from the last detection start, sooner
        // when no curve is left ahead.
        if (curvesValid) {
            // Recompute once the rider is more than 1,500 m past the last detection point, or more
            // than 200 m past it when no curve is left ahead.
            if ((cum - curveComputedFromCumM) * dirSign > CURVE_RECOMPUTE_ADVANCE_M
                    || (stayCurve == null && (cum - curveComputedFromCumM) * dirSign > CURVE_EMPTY_RECOMPUTE_ADVANCE_M)) {
                requestCurveRecompute(snap, dirSign, cum);
            }
        } else {
            requestCurveRecompute(snap, dirSign, cum);
        }

        TrackNavCurveDetector.Curve c = stayCurve;
        if (c == null) {
            clearCurveMarker();
            return;
        }
        anythingActive = true;
        // Distance is measured to the curve entry and is 0 once the rider is inside the curve.
        double distToCurve = Math.max(0, (c.entryCumM - cum) * dirSign);
        // Trigger distances from live speed, so alerts fire before entering the curve.
        if (curveAlertListener != null && (layerManager.isTrackNavCurveAlertFlash() || layerManager.isTrackNavCurveAlertVoice())) {
            double speedMs = speedMsSupplier != null ? Math.max(0.0, speedMsSupplier.getAsDouble()) : 0.0;
            // At 20 m/s the "now" trigger is 36 m. Below about 13.9 m/s it stays 25 m, and above
            // about 44.4 m/s it stays 80 m.
            double nowTrigger = clamp(speedMs * ALERT_NOW_TIME_S, ALERT_NOW_MIN_M, ALERT_NOW_MAX_M);
            // The approach trigger is speed × 6 s + 40 m, kept within 150..450 m. 20 m/s gives 160
            // m, 30 m/s gives 220 m, and zero speed gives 150 m.
            double approachTrigger = clamp(speedMs * ALERT_APPROACH_TIME_S + 40.0,
                    ALERT_APPROACH_MIN_M, ALERT_APPROACH_MAX_M);
            // The "now" alert also marks the approach as done. Each alert fires at most once per
            // curve id, and no approach alert follows a "now" alert for the same curve.
            if (distToCurve <= nowTrigger) {
                if (c.id != alertNowId) { alertNowId = c.id; alertApproachId = c.id; curveAlertListener.onCurveAlert(c.difficulty, c.direction, 0, true); }
            } else if (distToCurve <= approachTrigger) {
                if (c.id != alertApproachId) { alertApproachId = c.id; curveAlertListener.onCurveAlert(c.difficulty, c.direction, distToCurve, false); }
            }
        }
        result.trackNavCurveShow = true;
        result.curveId = c.id;
        result.curveDirection = c.direction;
        result.curveAngleDeg = c.totalAngleDeg;
        result.curveDifficulty = c.difficulty;
        result.curveGeometry = c.geometry;
        result.curveLengthM = c.lengthM;
        result.distToCurveKm = distToCurve / 1000.0;
        if (stayNext != null) {
            result.curve2Id = stayNext.id;
            result.curve2Difficulty = stayNext.difficulty;
            result.curve2Geometry = stayNext.geometry;
            // Gap from this curve's exit to the next curve's entry in the riding direction, 0 if
            // they overlap.
            result.distBetweenCurvesKm = Math.max(0, (stayNext.entryCumM - c.exitCumM) * dirSign) / 1000.0;
        }
        // The marker layer is updated only when the shown curve changes.
        if (c.id != shownCurveMarkerId) {
            layerManager.updateTrackNavCurveMarker(c.id, c.apexLat, c.apexLon, c.geometry, c.difficulty);
            shownCurveMarkerId = c.id;
        }
    }

    /**
     * At most one detection runs at a time; requests are ignored until it returns.
     */
    private void requestCurveRecompute(GpxProgressTracker.TunnelSnapshot snap, int dirSign, double cumM) {
        if (curveDetectPending || workHandler == null) return;
        // Detection starts CURVE_BACK_M behind the rider so a curve being ridden is still found.
        final double startCum = cumM - dirSign * CURVE_BACK_M;
        // Detection covers 4,150 m from its start, so it still reaches 4 km ahead of the rider.
        curveDetectPending = true;
        workHandler.post(() -> {
            List<TrackNavCurveDetector.Curve> found =
                    TrackNavCurveDetector.detect(snap, dirSign, startCum, CURVE_LOOKAHEAD_M + CURVE_BACK_M);
            mainHandler.post(() -> {
                // The pending flag is cleared before the line check, so a dropped result does not
                // block the next request.
                curveDetectPending = false;
                GpxProgressTracker.TunnelSnapshot s = tracker.getTunnelSnapshot();
                if (s == null || s.linePoints != snap.linePoints || s.directionSign != dirSign) return;
                curves = found;
                curveLineToken = snap.linePoints;
                curveDirSign = dirSign;
                // The rider position, not the detection start, is stored as the recompute
                // reference.
                curveComputedFromCumM = cumM;
                anythingActive = true;
            });
        });
    }

    private void clearCurveMarker() {
        if (shownCurveMarkerId != Long.MIN_VALUE) {
            layerManager.clearTrackNavCurveMarker();
            shownCurveMarkerId = Long.MIN_VALUE;
        }
    }

    private void clearCurves() {
        curves = null;
        curveLineToken = null;
        curveDirSign = 0;
        curveComputedFromCumM = Double.NaN;
        alertApproachId = Long.MIN_VALUE;
        alertNowId = Long.MIN_VALUE;
        clearCurveMarker();
    }

    private void deactivate() {
        // The window is cleared and in-flight attempts cancelled only when something is active;
        // curve and backoff state are always reset.
        if (window != null || anythingActive) {
            clearWindow();
        }
        clearCurves();
        setLivePosting(false);
        offTrackTicks = 0;
        failLineToken = null;
        failCumM = Double.NaN;
        consecutiveFails = 0;
        anythingActive = false;
    }

    // ================= Geometry helpers =================

    /**
     * Build the routing via-points for a chunk: a start anchor, every track vertex strictly
     * between start and end (in riding order), and an end anchor. The anchors are interpolated on
     * the line at the chunk boundaries.
     */
    private List<GpxPoint> buildMatchViaPoints(List<GpxPoint> linePoints, double[] cumArr,
                                               double startCum, double endCum, int dirSign) {
        List<double[]> pts = new ArrayList<>();
        double[] start = interpolateAt(linePoints, cumArr, startCum);
        if (start != null) pts.add(start);
        double lo = Math.min(startCum, endCum);
        double hi = Math.max(startCum, endCum);
        if (dirSign > 0) {
            for (int i = 0; i < linePoints.size(); i++) {
                double c = cumArr[i];
                // Vertices within 1 m of either chunk boundary are left out, as the interpolated
                // anchors already stand there.
                if (c > lo + 1 && c < hi - 1) {
                    pts.add(new double[]{linePoints.get(i).getLat(), linePoints.get(i).getLon()});
                }
            }
        } else {
            // Riding backwards, vertices are walked from the end of the list so via-points stay in
            // riding order.
            for (int i = linePoints.size() - 1; i >= 0; i--) {
                double c = cumArr[i];
                if (c > lo + 1 && c < hi - 1) {
                    pts.add(new double[]{linePoints.get(i).getLat(), linePoints.get(i).getLon()});
                }
            }
        }
        double[] end = interpolateAt(linePoints, cumArr, endCum);
        if (end != null) pts.add(end);
        // Drop GPS spikes: a vertex with short legs on both sides that sits far off the chord
        // between its neighbours. First and last points are always kept.
        if (pts.size() >= 3) {
            List<double[]> thinned = new ArrayList<>();
            thinned.add(pts.get(0));
            for (int i = 1; i < pts.size() - 1; i++) {
                double[] kept = thinned.get(thinned.size() - 1);
                double[] cur = pts.get(i);
                double[] next = pts.get(i + 1);
                // A point is dropped when both its legs, to the last kept point and to the next
                // point, are under 15 m and it lies more than 25 m from the segment between them.
                if (metersBetween(kept, cur) < SPIKE_LEG_M && metersBetween(cur, next) < SPIKE_LEG_M
                        && perpDistM(cur, kept, next) > SPIKE_PERP_M) {
                    continue;
                }
                thinned.add(cur);
            }
            thinned.add(pts.get(pts.size() - 1));
            pts = thinned;
        }
        // Densify gaps: >50 m between consecutive via-points gets even subdivisions.
        List<GpxPoint> viaPoints = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            double[] cur = pts.get(i);
            if (i > 0) {
                double[] prev = pts.get(i - 1);
                double gap = metersBetween(prev, cur);
                if (gap > MATCH_VIA_MAX_GAP_M) {
                    // floor(gap / 50) points at even fractions: a 130 m gap gets 2 points at 1/3
                    // and 2/3, about 43 m apart.
                    int steps = (int) (gap / MATCH_VIA_MAX_GAP_M);
                    for (int s = 1; s <= steps; s++) {
                        double f = s / (double) (steps + 1);
                        viaPoints.add(new GpxPoint(prev[0] + (cur[0] - prev[0]) * f,
                                prev[1] + (cur[1] - prev[1]) * f, 0.0, 0));
                    }
                }
            }
            viaPoints.add(new GpxPoint(cur[0], cur[1], 0.0, 0));
            // The list is capped at 1,200 points; once the cap is hit, the remaining points
            // including the end anchor are left out.
            if (viaPoints.size() >= MAX_VIA_POINTS) break;
        }
        return viaPoints;
    }

    /**
     * Heading change (degrees) across the sample {@code sampleIdx}; negative when the
     * neighbourhood is too short to measure.
     */
    private static double trackHeadingChangeAt(double[] lat, double[] lon, int sampleIdx, int samples) {
        // 8 samples at 5 m is about 40 m on each side.
        final int span = 8; // samples on each side (~40 m either side)
        int a = Math.max(0, sampleIdx - span);
        int b = Math.min(samples - 1, sampleIdx + span);
        // At least two samples are needed on each side; nearer a chunk end the change is
        // unmeasurable and -1 is returned.
        if (sampleIdx - a < 2 || b - sampleIdx < 2) return -1;
        double bIn = bearingDeg(lat[a], lon[a], lat[sampleIdx], lon[sampleIdx]);
        double bOut = bearingDeg(lat[sampleIdx], lon[sampleIdx], lat[b], lon[b]);
        // Folds the bearing difference into 0..180: 350° in and 10° out give 20°.
        return Math.abs(((bOut - bIn + 540) % 360) - 180);
    }

    /** True when the recorded track reverses direction at {@code sampleIdx} (U-turn evidence). */
    private static boolean trackReversesAt(double[] lat, double[] lon, int sampleIdx, int samples) {
        double change = trackHeadingChangeAt(lat, lon, sampleIdx, samples);
        // Unmeasurable spots count as reversals, so U-turns near chunk ends are kept.
        return change < 0 || change > 120;
    }

    /**
     * True when the recorded track genuinely turns here: a heading change of at least
     * {@link #SLIGHT_MIN_TRACK_TURN_DEG}. Unmeasurable (-1) spots are kept defensively.
     */
    private static boolean slightTurnIsReal(double[] lat, double[] lon, int sampleIdx, int samples) {
        double change = trackHeadingChangeAt(lat, lon, sampleIdx, samples);
        return change < 0 || change >= SLIGHT_MIN_TRACK_TURN_DEG;
    }

    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // Flat-earth bearing in 0..360, with 0° north and 90° east.
        double dX = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dY = lat2 - lat1;
        double b = Math.toDegrees(Math.atan2(dX, dY));
        if (b < 0) b += 360;
        return b;
    }

    private static double metersBetween(double[] a, double[] b) {
        double cosLat = Math.cos(Math.toRadians((a[0] + b[0]) / 2.0));
        // 111,320 m per degree of latitude, with longitude scaled by the cosine of the mean
        // latitude.
        double dX = (b[1] - a[1]) * 111320.0 * cosLat;
        double dY = (b[0] - a[0]) * 111320.0;
        return Math.sqrt(dX * dX + dY * dY);
    }

    /** Distance in metres from p to the segment a-b (equirectangular). */
    private static double perpDistM(double[] p, double[] a, double[] b) {
        // The local frame is centred on p, so the segment distance becomes a distance from the
        // origin.
        double lat0 = Math.toRadians(p[0]);
        double cosLat = Math.cos(lat0);
        double ax = (a[1] - p[1]) * cosLat * 111320.0, ay = (a[0] - p[0]) * 111320.0;
        double bx = (b[1] - p[1]) * cosLat * 111320.0, by = (b[0] - p[0]) * 111320.0;
        return Math.sqrt(perpDistSquaredOrthoMeters(ax, ay, bx, by));
    }

    /**
     * Interpolate (lat, lon) at the given cumulative distance, clamped to the line's ends.
     * Returns null if the line or distance array is missing or too short.
     */
    private static double[] interpolateAt(List<GpxPoint> gpxPoints, double[] cumDistM, double cumTarget) {
        if (gpxPoints == null || cumDistM == null || cumDistM.length < 2 || gpxPoints.size() < 2) return null;
        final double total = cumDistM[cumDistM.length - 1];
        // Targets outside the line are clamped to its first or last point.
        if (cumTarget <= 0) {
            return new double[]{gpxPoints.get(0).getLat(), gpxPoints.get(0).getLon()};
        }
        if (cumTarget >= total) {
            GpxPoint last = gpxPoints.get(gpxPoints.size() - 1);
            return new double[]{last.getLat(), last.getLon()};
        }
        // Finds the first segment whose end reaches the target, so a target on a vertex lands on
        // the segment ending there.
        int lo = 0, hi = cumDistM.length - 2;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (cumDistM[mid + 1] < cumTarget) lo = mid + 1;
            else hi = mid;
        }
        double segStart = cumDistM[lo];
        double segEnd = cumDistM[lo + 1];
        double segLen = segEnd - segStart;
        // Zero-length segments from repeated points resolve to their start point.
        double frac = segLen > 0 ? (cumTarget - segStart) / segLen : 0.0;
        GpxPoint a = gpxPoints.get(lo);
        GpxPoint b = gpxPoints.get(lo + 1);
        return new double[]{
                a.getLat() + frac * (b.getLat() - a.getLat()),
                a.getLon() + frac * (b.getLon() - a.getLon())
        };
    }

    /**
     * Closest distance (meters) from (lat, lon) to the polyline arrays (lats/lons), checking
     * segments lo..hi inclusive. Returns {distanceM, segmentIndex}.
     */
    private static double[] minDistToPolyline(double lat, double lon, double[] lats, double[] lons, int lo, int hi) {
        final double metersPerDegLat = 111320.0;
        // Longitude is scaled by the cosine of the query point's latitude.
        final double cosLat = Math.cos(Math.toRadians(lat));
        final double pax = 0.0, pay = 0.0; // candidate point is the origin in local coords
        double bestD2 = Double.MAX_VALUE;
        int bestSeg = lo;
        // first endpoint
        double ax = (lons[lo] - lon) * cosLat * metersPerDegLat;
        double ay = (lats[lo] - lat) * metersPerDegLat;
        // Callers must keep hi ≤ lats.length − 2 because each step reads vertex i + 1. On ties the
        // earlier segment wins.
        for (int i = lo; i <= hi; i++) {
            double bx = (lons[i + 1] - lon) * cosLat * metersPerDegLat;
            double by = (lats[i + 1] - lat) * metersPerDegLat;
            double d2 = perpDistSquaredOrthoMeters(ax - pax, ay - pay, bx - pax, by - pay);
            if (d2 < bestD2) {
                bestD2 = d2;
                bestSeg = i;
            }
            ax = bx;
            ay = by;
        }
        return new double[]{Math.sqrt(bestD2), bestSeg};
    }

    /** Squared distance from origin to the nearest point on segment (ax,ay)-(bx,by), in meters². */
    private static double perpDistSquaredOrthoMeters(double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t;
        if (len2 > 0) {
            // origin projected onto segment: t = -(a·d) / |d|²
            t = -(ax * dx + ay * dy) / len2;
        } else {
            // A zero-length segment measures to its single point.
            t = 0;
        }
        // Clamping t to 0..1 gives the distance to the nearest endpoint when the projection falls
        // outside the segment.
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        return cx * cx + cy * cy;
    }

    private static double[] toArray(List<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ================= Window state =================

    private static final class Window {
        /**
         * fileId, line and direction are fixed for a window. The span, instructions and routed
         * points change on extension and trim, and instructionCums stays index-aligned with
         * instructions.
         */
        final String fileId;
        final List<GpxPoint> lineToken;
        final int dirSign;
        double startCumM;
        double endCumM;
        List<InstructionPoint> instructions;
        double[] instructionCums;
        List<double[]> routedPts;
        boolean extensionParked = false;

        Window(String fileId, List<GpxPoint> lineToken, int dirSign, double startCum, double endCum,
               List<InstructionPoint> instructions, double[] instructionCums, List<double[]> routedPts) {
            this.fileId = fileId;
            this.lineToken = lineToken;
            this.dirSign = dirSign;
            this.startCumM = startCum;
            this.endCumM = endCum;
            this.instructions = instructions;
            this.instructionCums = instructionCums;
            this.routedPts = routedPts;
        }
    }
}
