package com.renvaren.dmdplayground.map;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * In-app GPX route simulator: walks a GpxPoint polyline at the recorded
 * pace (or a fixed override speed) and feeds synthetic Location fixes to
 * GPS.injectMockLocation() on every tick. While running it also installs a
 * tunnel-snapshot provider on MapFollowManager and mutes the heading sensor;
 * both are restored when the simulation stops or finishes.
 *
 * Supports pause/resume, reversing the route at start or mid-run, and an
 * off-course mode that shifts the emitted position sideways from the route.
 *
 * Synthetic speed/bearing fields are set on emitted Locations.
 */
public class RouteSimulator {

    /**
     * Lifecycle: IDLE → RUNNING ⇄ PAUSED → FINISHED, and stop() returns any of these to IDLE.
     * start() is accepted only from IDLE or FINISHED.
     */
    public enum State { IDLE, RUNNING, PAUSED, FINISHED }

    /** Default simulation speed in km/h. */
    public static final int DEFAULT_SIM_SPEED_KMH = 60;

    public interface StateListener {
        void onSimStateChanged(State state);
    }

    private static final String TAG = "RouteSimulator";
    private static final long TICK_INTERVAL_MS = 500;
    private static final float SIMULATED_ACCURACY_M = 3f;
    /**
     * 60 / 3.6 ≈ 16.67 m/s. This pace is used when there is no positive override and the GPX
     * timestamps are unusable.
     */
    private static final float FALLBACK_SPEED_MS = 60f / 3.6f;   // 60 km/h

    /** Beyond this cumulative track-distance fraction the off-course mode
     *  emits an offset position. */
    private static final double OFF_COURSE_TRIGGER_FRACTION = 0.20;
    /** Perpendicular offset distance, meters. */
    private static final double OFF_COURSE_LATERAL_OFFSET_M = 120.0;

    private final MapFollowManager followManager;
    private final GPS gps;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private StateListener listener;
    private State state = State.IDLE;

    // Polyline & derived timing. cumDistM[i] is cumulative meters from start;
    // elapsedMs[i] is the virtual elapsed millis at which we should be at point i.
    private List<GpxPoint> points;
    private double[] cumDistM;
    private long[] elapsedMs;
    private double totalLengthM;
    private long totalDurationMs;

    private long startRealtimeMs;

    /** When > 0, the speed is constant — overrides GPX timestamps. km/h. */
    private Integer overrideSpeedKmh;

    /** When true, the next start() replays the polyline in reverse
     *  direction. Consumed (reset) by start(). */
    private boolean startInverted;

    /** When true, the emitted position is shifted 120m perpendicular to the
     *  polyline past OFF_COURSE_TRIGGER_FRACTION. elapsedMs[] and cumDistM[]
     *  advance normally and the tunnel snapshot keeps the on-route distance;
     *  only the injected lat/lon is shifted. */
    private boolean offCourseMode;

    /** Logged once when we cross the trigger threshold so the log shows the
     *  transition without repeating on every tick. */
    private boolean offCourseEngagedLogged;

    /** Provider that was installed on MapFollowManager before the sim took
     *  over, restored when the sim stops or finishes. */
    private MapFollowManager.TunnelSnapshotProvider savedTunnelProvider;

    /**
     * Volatile because the provider lambda installed in start() reads it, and may run off the
     * thread that updates it each tick.
     */
    private volatile GpxProgressTracker.TunnelSnapshot currentSnapshot;

    private long pauseStartRealtimeMs;
    /**
     * Sum of all completed pauses. It is subtracted from elapsed realtime so a pause freezes
     * virtual time.
     */
    private long totalPausedMs;

    private final Runnable tickRunnable = this::onTick;

    public RouteSimulator(MapFollowManager followManager, GPS gps) {
        this.followManager = followManager;
        this.gps = gps;
    }

    public void setListener(StateListener l) { this.listener = l; }

    public State getState() { return state; }

    public boolean isRunning() {
        return state == State.RUNNING || state == State.PAUSED;
    }

    public void setOverrideSpeedKmh(Integer kmh) {
        this.overrideSpeedKmh = kmh;
    }

    public Integer getOverrideSpeedKmh() { return overrideSpeedKmh; }

    public void setOffCourseMode(boolean enabled) {
        this.offCourseMode = enabled;
    }

    public boolean isOffCourseMode() { return offCourseMode; }

    /** Configure whether the next start() should replay the polyline in
     *  reverse. */
    public void setStartInverted(boolean inverted) {
        this.startInverted = inverted;
    }

    /**
     * Reverse the current sim in-place. Anchored on the live interpolated
     * position — the new first point is where the arrow is right now, then
     * the already travelled part of the polyline is walked back to the
     * original start.
     *
     * Find the segment index `cur` such that elapsedMs[cur] <= virtualNow
     * < elapsedMs[cur+1]. Synthesize a point between points[cur] and
     * points[cur+1] lerped at the actual fraction along that segment. New
     * polyline = [synthetic, points[cur], points[cur-1], …, points[0]].
     */
    public void invertDirectionNow() {
        if (state != State.RUNNING && state != State.PAUSED) return;
        if (points == null || points.size() < 2) return;

        // The virtual clock is clamped to [0, totalDurationMs] so the segment search and the
        // fraction below stay in range.
        long now = (state == State.PAUSED ? pauseStartRealtimeMs : SystemClock.elapsedRealtime())
                - startRealtimeMs - totalPausedMs;
        if (now < 0) now = 0;
        if (now > totalDurationMs) now = totalDurationMs;

        // Binary search: largest i in [0, points.size()-2] such that
        // elapsedMs[i] <= now. Mirrors emitFixAtVirtualTime.
        int count = points.size();
        // hi stops at count-2 so `next` is always a valid index and a real segment end.
        int lo = 0, hi = count - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (elapsedMs[mid] <= now) lo = mid;
            else hi = mid - 1;
        }
        int cur = lo;
        int next = Math.min(cur + 1, count - 1);
        GpxPoint a = points.get(cur);
        GpxPoint b = points.get(next);
        long segMs = Math.max(1L, elapsedMs[next] - elapsedMs[cur]);
        float frac = (float) (now - elapsedMs[cur]) / segMs;
        if (frac < 0f) frac = 0f;
        if (frac > 1f) frac = 1f;
        double midLat = a.getLat() + frac * (b.getLat() - a.getLat());
        double midLon = a.getLon() + frac * (b.getLon() - a.getLon());

        // Reverse-walk: synthetic → points[cur] → points[cur-1] → ... → points[0].
        List<GpxPoint> newPoints = new ArrayList<>();
        newPoints.add(new GpxPoint(midLat, midLon));
        for (int i = cur; i >= 0; i--) newPoints.add(points.get(i));
        // Needs at least 2 points, which always holds: the synthetic point plus points[0].
        if (newPoints.size() < 2) return;

        this.points = newPoints;
        // Rebuilds distances and timing for the shorter reversed polyline. Inverting at the very
        // start gives a zero-length route, which the next tick treats as finished.
        buildArrays();
        // Reset clock so the new polyline plays from its first point onward.
        startRealtimeMs = SystemClock.elapsedRealtime();
        totalPausedMs = 0;
        pauseStartRealtimeMs = 0;
        if (state == State.PAUSED) {
            state = State.RUNNING;
            notifyListener();
        }
        // Prime the snapshot against the new polyline.
        currentSnapshot = buildSnapshot(0.0);
        // Removing before posting keeps a single tick chain. Otherwise a pending delayed tick plus
        // this post would tick twice per interval.
        mainHandler.removeCallbacks(tickRunnable);
        mainHandler.post(tickRunnable);
        Log.d(TAG, "Sim direction inverted — " + newPoints.size()
                + " pts remaining");
    }

    /**
     * Kick off playback. Returns true if the polyline is usable; false if
     * already running, there are fewer than 2 points, or there is no positive
     * length or duration.
     *
     * Also installs a tunnel-snapshot provider on MapFollowManager that
     * reports the simulated progress along the polyline.
     */
    public boolean start(List<GpxPoint> gpxPoints) {
        if (state != State.IDLE && state != State.FINISHED) {
            Log.w(TAG, "Already running, ignoring start()");
            return false;
        }
        if (gpxPoints == null || gpxPoints.size() < 2) {
            Log.w(TAG, "Too few points to simulate ("
                + (gpxPoints == null ? 0 : gpxPoints.size()) + ")");
            return false;
        }

        // Apply reverse if requested. Polyline copy so we never mutate the
        // caller's list. The flag is reset here so it applies to one start only.
        List<GpxPoint> source = new ArrayList<>(gpxPoints);
        if (startInverted) Collections.reverse(source);
        startInverted = false;

        this.points = source;
        buildArrays();
        // An all-equal timestamp set or coincident points give zero duration or length. Such a
        // route cannot be played.
        if (totalLengthM <= 0 || totalDurationMs <= 0) {
            Log.w(TAG, "Degenerate polyline (length=" + totalLengthM
                + ", duration=" + totalDurationMs + ")");
            points = null;
            return false;
        }

        // Stash the previous provider and heading sensor so stop() can
        // restore them; the heading sensor is muted while the sim runs.
        savedHeadingSensor = followManager != null ? followManager.getHeadingSensor() : null;
        if (followManager != null) followManager.setHeadingSensor(null);
        if (followManager != null) {
            savedTunnelProvider = followManager.getTunnelSnapshotProvider();
            currentSnapshot = buildSnapshot(0.0);
            // The lambda reads the field on every call, so each tick's snapshot is seen without
            // reinstalling the provider.
            followManager.setTunnelSnapshotProvider(() -> currentSnapshot);
        }
        // Stop real GPS while the sim runs so injected and real fixes don't
        // interleave.
        if (gps != null) gps.stop();
        startRealtimeMs = SystemClock.elapsedRealtime();
        totalPausedMs = 0;
        pauseStartRealtimeMs = 0;
        state = State.RUNNING;
        notifyListener();
        Log.d(TAG, "Sim started: " + points.size() + " pts, "
            + String.format("%.1f km, %.0f s", totalLengthM / 1000.0, totalDurationMs / 1000f));
        mainHandler.post(tickRunnable);
        return true;
    }

    /** Halt playback and reset internal state. No-op when idle. */
    public void stop() {
        if (state == State.IDLE) return;
        // Cancels pending ticks before state and arrays are cleared, so no tick runs against null
        // points.
        mainHandler.removeCallbacks(tickRunnable);
        boolean wasFinished = state == State.FINISHED;
        state = State.IDLE;
        // Restore the heading sensor and snapshot provider, then reset the
        // follow manager's tunnel state before notifying it of the stop.
        if (followManager != null && !wasFinished) {
            followManager.setHeadingSensor(savedHeadingSensor);
            followManager.setTunnelSnapshotProvider(savedTunnelProvider);
            followManager.resetTunnelState();
            followManager.onSimulationStopped();
        }
        savedHeadingSensor = null;
        savedTunnelProvider = null;
        currentSnapshot = null;
        offCourseEngagedLogged = false;
        // Hand control back to real GPS.
        if (gps != null && !wasFinished) gps.start();
        points = null;
        cumDistM = null;
        elapsedMs = null;
        totalLengthM = 0;
        totalDurationMs = 0;
        notifyListener();
        Log.d(TAG, "Sim stopped");
    }

    /** Heading sensor captured at start() so it can be re-attached when the
     *  sim stops or finishes. Null when no sim is running. */
    private HeadingSensorFusion savedHeadingSensor;

    /** Stop the virtual clock without tearing down sim state. GPS injection
     *  stops because no ticks fire. */
    public void pause() {
        if (state != State.RUNNING) return;
        mainHandler.removeCallbacks(tickRunnable);
        pauseStartRealtimeMs = SystemClock.elapsedRealtime();
        state = State.PAUSED;
        notifyListener();
        Log.d(TAG, "Sim paused — GPS injection frozen (tunnel simulation)");
    }

    /** Re-arm the tick loop after pause(). Adds the paused interval to the
     *  total-paused accumulator so virtual-clock math doesn't see it. */
    public void resume() {
        if (state != State.PAUSED) return;
        // Example: paused at 15,000 and resumed at 18,000 adds 3,000. With start at 10,000,
        // realtime 20,000 maps to virtual time 7,000.
        long pausedFor = SystemClock.elapsedRealtime() - pauseStartRealtimeMs;
        totalPausedMs += pausedFor;
        pauseStartRealtimeMs = 0;
        state = State.RUNNING;
        notifyListener();
        // Wake the loop on the main thread.
        mainHandler.post(tickRunnable);
        Log.d(TAG, "Sim resumed after " + pausedFor + " ms tunnel");
    }

    private void buildArrays() {
        int n = points.size();
        cumDistM = new double[n];
        elapsedMs = new long[n];
        cumDistM[0] = 0;
        // cumDistM is non-decreasing. Example: segments of 400 m and 600 m give {0, 400, 1000}.
        for (int i = 1; i < n; i++) {
            GpxPoint a = points.get(i - 1);
            GpxPoint b = points.get(i);
            cumDistM[i] = cumDistM[i - 1]
                + haversineMeters(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }
        totalLengthM = cumDistM[n - 1];

        // An override of null, 0 or a negative value is ignored.
        boolean useOverride = overrideSpeedKmh != null
            && overrideSpeedKmh > 0;
        boolean trumpetTimestamps = false;
        if (!useOverride) {
            // Source timestamps are usable only if all are positive.
            long firstT = points.get(0).getTime();
            trumpetTimestamps = firstT > 0;
            for (int i = 1; trumpetTimestamps && i < n; i++) {
                if (points.get(i).getTime() <= 0) { trumpetTimestamps = false; break; }
            }
        }
        // Equal consecutive timestamps are accepted; a zero-length segment in time is guarded by
        // segMs ≥ 1 during interpolation.
        if (trumpetTimestamps) {
            // Anchor elapsedMs[i] = (ts[i] - ts[0]) for proportional playback.
            long t0 = points.get(0).getTime();
            for (int i = 0; i < n; i++) {
                elapsedMs[i] = points.get(i).getTime() - t0;
            }
            // Verify monotonic as a sanity check.
            for (int i = 1; i < n; i++) {
                // The binary searches need elapsedMs to be non-decreasing.
                if (elapsedMs[i] < elapsedMs[i - 1]) {
                    // Non-monotonic source would break the binary search;
                    // fall back to constant-speed.
                    Log.w(TAG, "Non-monotonic GPX timestamps at idx " + i + " — using synthetic pace");
                    trumpetTimestamps = false;
                    break;
                }
            }
        }
        if (!trumpetTimestamps) {
            float v = useOverride
                ? (overrideSpeedKmh / 3.6f)
                : FALLBACK_SPEED_MS;
            if (v <= 0) v = FALLBACK_SPEED_MS;
            for (int i = 0; i < n; i++) {
                // Example: at 36 km/h (10 m/s) a point 1,000 m along is reached at 100,000 ms. At
                // the 60 km/h fallback it is reached at 60,000 ms.
                elapsedMs[i] = (long) ((cumDistM[i] / v) * 1000.0);
            }
        }
        totalDurationMs = elapsedMs[n - 1];
    }

    private void onTick() {
        if (state != State.RUNNING) return;
        long now = SystemClock.elapsedRealtime();
        long virtualNow = now - startRealtimeMs - totalPausedMs;
        if (virtualNow >= totalDurationMs) {
            // The last fix is pinned exactly at the final point with speed 0, so playback ends on
            // the route end.
            emitFixAtIndex(points.size() - 1, 0f);
            mainHandler.removeCallbacks(tickRunnable);
            state = State.FINISHED;
            // Restore the follow manager on natural finish, same order as stop().
            if (followManager != null) {
                followManager.setHeadingSensor(savedHeadingSensor);
                followManager.setTunnelSnapshotProvider(savedTunnelProvider);
                followManager.resetTunnelState();
                followManager.onSimulationStopped();
            }
            savedHeadingSensor = null;
            savedTunnelProvider = null;
            currentSnapshot = null;
            // Restore real GPS.
            if (gps != null) gps.start();
            notifyListener();
            Log.d(TAG, "Sim finished");
            return;
        }
        emitFixAtVirtualTime(virtualNow);
        mainHandler.postDelayed(tickRunnable, TICK_INTERVAL_MS);
    }

    private void emitFixAtVirtualTime(long t) {
        int n = points.size();
        // Find i such that elapsedMs[i] <= t < elapsedMs[i+1]. Binary search.
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (elapsedMs[mid] <= t) lo = mid;
            else hi = mid - 1;
        }
        int i = lo;
        int j = Math.min(i + 1, n - 1);
        GpxPoint a = points.get(i);
        GpxPoint b = points.get(j);
        long segMs = Math.max(1, elapsedMs[j] - elapsedMs[i]);
        float alpha = (float) (t - elapsedMs[i]) / segMs;
        if (alpha < 0f) alpha = 0f;
        if (alpha > 1f) alpha = 1f;
        // Interpolation is linear in degrees, not along the great circle.
        double lat = a.getLat() + alpha * (b.getLat() - a.getLat());
        double lon = a.getLon() + alpha * (b.getLon() - a.getLon());
        double segM = cumDistM[j] - cumDistM[i];
        // Example: 250 m over 15,000 ms gives 16.67 m/s. segMs ≥ 1 prevents division by zero.
        float segSpeed = (float) (segM / (segMs / 1000.0));
        float bearing = bearingBetween(a, b);

        // Feed the interpolated distance along the route, not the segment start.
        double overDistM = cumDistM[i] + alpha * segM;
        currentSnapshot = buildSnapshot(overDistM);

        // Off-course mode: once progress crosses the trigger fraction, shift
        // the emitted lat/lon perpendicular to the local heading. The tunnel
        // snapshot keeps the on-route distance.
        if (offCourseMode && totalLengthM > 0
            && overDistM >= totalLengthM * OFF_COURSE_TRIGGER_FRACTION) {
            // Perpendicular = heading + 90°.
            double perpRad = Math.toRadians(bearing + 90.0);
            double dLatMeters = Math.cos(perpRad) * OFF_COURSE_LATERAL_OFFSET_M;
            double dLonMeters = Math.sin(perpRad) * OFF_COURSE_LATERAL_OFFSET_M;
            // 1° lat ≈ 111_320 m everywhere; 1° lon uses cos(lat). No
            // longitude shift where cos(lat) is ~0.
            double cosLat = Math.cos(Math.toRadians(lat));
            // Example at latitude 60°: cos = 0.5, so 120 m east is 120 / (0.5 × 111,320) ≈
            // 0.00216°.
            double dLonDeg = cosLat > 1e-6
                ? dLonMeters / (cosLat * 111_320.0)
                : 0.0;
            lat += dLatMeters / 111_320.0;
            lon += dLonDeg;
            if (!offCourseEngagedLogged) {
                offCourseEngagedLogged = true;
                Log.d(TAG, "Off-course engaged at cumDist="
                    + String.format(Locale.US, "%.0fm", overDistM)
                    + " / total="
                    + String.format(Locale.US, "%.0fm", totalLengthM)
                    + " — perpendicular offset "
                    + (int) OFF_COURSE_LATERAL_OFFSET_M
                    + "m at bearing "
                    + String.format(Locale.US, "%.0f°", (double) bearing));
            }
        }

        injectFix(lat, lon, segSpeed, bearing);
    }

    private GpxProgressTracker.TunnelSnapshot buildSnapshot(double overDistM) {
        return new GpxProgressTracker.TunnelSnapshot(true, points, cumDistM, totalLengthM, overDistM, 0.0, 1);
    }

    private void emitFixAtIndex(int i, float speedMs) {
        if (i < 0 || i >= points.size()) return;
        GpxPoint p = points.get(i);
        // The last point takes the bearing of its incoming segment; point 0 takes that of its
        // outgoing one.
        float bearing = i > 0
            ? bearingBetween(points.get(i - 1), p)
            : (points.size() >= 2 ? bearingBetween(p, points.get(1)) : 0f);
        injectFix(p.getLat(), p.getLon(), speedMs, bearing);
    }

    private void injectFix(double lat, double lon, float speedMs, float bearing) {
        Location loc = new Location("sim");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(SIMULATED_ACCURACY_M);
        loc.setSpeed(speedMs);
        loc.setBearing(bearing);
        // Both epoch-millis and elapsed-realtime are stamped.
        loc.setTime(System.currentTimeMillis());
        // Stamped with the current realtime so consumers that age fixes by elapsed realtime see
        // them as fresh.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (gps != null) gps.injectMockLocation(loc);
    }

    private static float bearingBetween(GpxPoint a, GpxPoint b) {
        double lat1 = Math.toRadians(a.getLat());
        double lat2 = Math.toRadians(b.getLat());
        double dLon = Math.toRadians(b.getLon() - a.getLon());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
            - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double deg = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields -180..180. This maps the result to 0..360, the compass range Location
        // bearings use.
        if (deg < 0) deg += 360;
        return (float) deg;
    }

    private static double haversineMeters(double lat1, double lon1,
                                          double lat2, double lon2) {
        // Mean Earth radius in meters. Example: 0.001° of latitude ≈ 111 m.
        final double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    private void notifyListener() {
        if (listener == null) return;
        // The state is captured now, so a later change cannot alter what this post delivers. The
        // listener always runs on the main thread.
        final State s = state;
        mainHandler.post(() -> {
            StateListener l = listener;
            if (l != null) l.onSimStateChanged(s);
        });
    }
}
