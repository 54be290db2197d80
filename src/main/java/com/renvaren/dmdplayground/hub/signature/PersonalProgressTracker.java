package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Owns the per-GPX-file personal signature progress on this device.
 *
 * <p>The {@link #onNavigationStarted}/{@link #onNavigationStopped}
 * lifecycle drives state into memory; live GPS updates fed via
 * {@link #onGpsUpdate(Location)} mark nearby centerline samples covered.
 *
 * <p>Coverage persistence: a debounce ({@link #SAVE_DEBOUNCE_MS}) flushes individual
 * GPS-driven updates to disk; {@link #onNavigationStopped} forces an immediate write.
 */
public final class PersonalProgressTracker {

    private static final String TAG = "PersonalTracker";
    /** Persist coverage at most once every 5 s during active riding. */
    private static final long SAVE_DEBOUNCE_MS = 5_000L;
    /** Minimum distance (m) between consecutive ride track points. */
    private static final double RIDE_TRACK_GAP_M = 25.0;
    /** Maximum number of ride track points kept; oldest are dropped first. */
    private static final int RIDE_TRACK_MAX = 20000;

    public interface CompletionListener {
        /** Called on the worker thread when the locally-tracked coverage first
         *  crosses the success threshold. */
        void onLocalCompletionReady(PersonalProgressState state);
    }

    /** Notified on the worker thread after a coverage write hits disk. */
    public interface ProgressUpdateListener {
        void onProgressPersisted(PersonalProgressState state);
    }

    private final Context context;
    private final PersonalProgressStore store;
    /**
     * Copy-on-write lists so listeners can be added or removed from any thread while the worker
     * iterates over them.
     */
    private final CopyOnWriteArrayList<CompletionListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ProgressUpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    /** Worker thread that owns all mutable state. Single-threaded so the GPS
     *  callback can post onto it without locking. */
    private final HandlerThread thread;
    private final Handler worker;
    /**
     * A single Runnable instance, so that removeCallbacks in scheduleDebouncedSave can cancel the
     * pending debounced save.
     */
    private final Runnable saveRunnable = this::saveAllStates;

    /** All active sessions, keyed by composite key. Mutated only on the worker thread. */
    private final ConcurrentMap<String, PersonalProgressState> activeStates = new ConcurrentHashMap<>();
    /** Per-key one-shot completion arm. Worker-thread only. */
    private final HashMap<String, Boolean> armedForCompletionFire = new HashMap<>();
    /** Per-key session start epoch (ms). Worker-thread only. */
    private final HashMap<String, Long> sessionStartedAtMs = new HashMap<>();
    /** Composite key of the session returned by {@link #getActiveState()}. */
    private volatile String primaryFileKey = null;

    /** Foreground state; gates GPS-driven coverage updates. */
    private boolean activityForeground = true;

    /**
     * Starts at 0, so the first dirty GPS update saves immediately instead of waiting for the
     * debounce.
     */
    private long lastSaveAtMs = 0L;

    /**
     * The ride track has its own lock because getRideTrackSnapshot may be called from any thread,
     * not only the worker.
     */
    private final Object rideTrackLock = new Object();
    private final ArrayDeque<double[]> rideTrack = new ArrayDeque<>();
    private double[] lastTrackPoint = null;

    public PersonalProgressTracker(Context context) {
        this.context = context.getApplicationContext();
        this.store = new PersonalProgressStore(this.context);
        thread = new HandlerThread("PersonalProgress");
        thread.setDaemon(true);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public void addListener(CompletionListener l) { listeners.addIfAbsent(l); }

    public void removeListener(CompletionListener l) { listeners.remove(l); }

    public void addUpdateListener(ProgressUpdateListener l) { updateListeners.addIfAbsent(l); }

    public void removeUpdateListener(ProgressUpdateListener l) { updateListeners.remove(l); }

    public PersonalProgressStore getStore() { return store; }

    /**
     * Posts a runnable onto the tracker's private worker thread, the same thread
     * that owns the store's filesystem access.
     */
    public void runOnWorker(Runnable r) {
        // A null runnable is ignored.
        if (r != null) worker.post(r);
    }

    /**
     * Synchronous read of the state for the primary file, or null if no primary
     * file is set or it has no active session. Values may be slightly stale
     * relative to the worker thread.
     */
    public PersonalProgressState getActiveState() {
        String primary = primaryFileKey;
        if (primary == null) return null;
        return activeStates.get(primary);
    }

    /** Designates the composite key whose state {@link #getActiveState()} returns. */
    public void setPrimaryFile(String fileKey) {
        this.primaryFileKey = fileKey;
    }

    /** Read-only view of all active sessions. */
    public Collection<PersonalProgressState> getAllActiveStates() {
        // A live view: it reflects sessions the worker adds or removes after this call.
        return Collections.unmodifiableCollection(activeStates.values());
    }

    /** Build the canonical composite key for a GpxFile. Returns null if neither
     *  hubGpxId nor local id is set — caller should skip tracking that file. */
    public static String keyFor(GpxFile gpx) {
        // The hub id takes precedence, so a file with both ids is always keyed as "hub:<id>".
        if (gpx == null) return null;
        String hub = gpx.getHubGpxId();
        if (hub != null && !hub.isEmpty()) return "hub:" + hub;
        String localId = gpx.getId();
        if (localId != null && !localId.isEmpty()) return "local:" + localId;
        return null;
    }

    /** Build the canonical composite key for a known hub gpx id. */
    public static String keyForHubGpxId(String hubGpxId) {
        if (hubGpxId == null || hubGpxId.isEmpty()) return null;
        return "hub:" + hubGpxId;
    }

    // ──────────────────────────────────────────────────────────
    //  Lifecycle
    // ──────────────────────────────────────────────────────────

    /** Starts (or re-arms) a tracking session for the given file. */
    public void onNavigationStarted(GpxFile gpx) {
        if (gpx == null) return;
        String key = keyFor(gpx);
        if (key == null) return;
        String fileName = gpx.getName();
        // Capture the geometry before posting to the worker thread.
        List segments = CenterlineSampler.snapshotPointLists(gpx);
        worker.post(() -> initActiveSession(key, fileName, CenterlineSampler.flatten(segments)));
    }

    private void initActiveSession(String key, String fileName, List<double[]> points) {
        PersonalProgressState st = activeStates.get(key);
        // A session that is already active is only re-armed and has its start time reset. Its
        // samples are not rebuilt, even if the geometry changed.
        if (st != null) {
            sessionStartedAtMs.put(key, System.currentTimeMillis());
            armedForCompletionFire.put(key, !st.hasReachedThreshold());
            return;
        }
        // Load any existing on-disk progress, or create fresh state with
        // centerline samples from the current geometry.
        st = store.load(key);
        // Fresh state is saved right away so a file exists on disk even before any coverage is
        // recorded.
        if (st == null) {
            st = new PersonalProgressState(key, fileName);
            st.centerlineSamples = CenterlineSampler.sample(points);
            st.initBitmapForSamples();
            store.save(st);
            Log.d(TAG, "Initialised personal " + key + " with "
                    + st.totalSamples() + " centerline samples");
        } else if (!points.isEmpty()) {
            // Rebuild centerline samples when the sample count from the current
            // geometry differs from the stored one.
            int oldCount = st.centerlineSamples != null ? st.centerlineSamples.size() : 0;
            List rebuilt = CenterlineSampler.sample(points);
            // An empty rebuild, or one with the same sample count, keeps the stored samples and
            // bitmap.
            if (!rebuilt.isEmpty() && rebuilt.size() != oldCount) {
                st.centerlineSamples = rebuilt;
                st.initBitmapForSamples();
                store.save(st);
                Log.d(TAG, "Rebuilt personal centerline for " + key + " ("
                        + rebuilt.size() + " samples, was " + oldCount
                        + ") after geometry change");
            }
        }
        // A null or empty name keeps the stored file name.
        if (fileName != null && !fileName.isEmpty()) st.fileName = fileName;
        activeStates.put(key, st);
        sessionStartedAtMs.put(key, System.currentTimeMillis());
        // Arm the one-shot completion notification ONLY if the threshold isn't already reached.
        armedForCompletionFire.put(key, !st.hasReachedThreshold());
    }

    /** Stops the session for one file, adding the session duration and saving it. */
    public void onNavigationStopped(String fileKey, long sessionDurationS) {
        if (fileKey == null) return;
        worker.post(() -> {
            // Removing first makes a repeated stop for the same key a no-op.
            PersonalProgressState st = activeStates.remove(fileKey);
            if (st == null) return;
            sessionStartedAtMs.remove(fileKey);
            Boolean armed = armedForCompletionFire.remove(fileKey);

            // Zero or negative durations are ignored.
            if (sessionDurationS > 0) {
                st.durationSAccumulated += sessionDurationS;
            }
            store.save(st);

            // Completion fires here only if the threshold was reached without the one-shot being
            // consumed during riding. A consumed or missing arm stays silent.
            if (st.hasReachedThreshold() && armed != null && armed) {
                fireCompletionReady(st);
            }
        });
    }

    /** Stops ALL active sessions, adding the session duration to each. */
    public void onNavigationStopped(long sessionDurationS) {
        worker.post(() -> {
            // The keys are copied because the loop removes entries from the map it iterates.
            for (String key : new ArrayList<>(activeStates.keySet())) {
                PersonalProgressState st = activeStates.remove(key);
                if (st == null) continue;
                sessionStartedAtMs.remove(key);
                Boolean armed = armedForCompletionFire.remove(key);
                if (sessionDurationS > 0) {
                    st.durationSAccumulated += sessionDurationS;
                }
                store.save(st);
                if (st.hasReachedThreshold() && armed != null && armed) {
                    fireCompletionReady(st);
                }
            }
        });
    }

    public void onActivityResumed() { worker.post(() -> activityForeground = true); }

    public void onActivityPaused() {
        worker.post(() -> {
            activityForeground = false;
            // Dirty coverage is flushed on pause, because GPS-driven updates stop while in the
            // background.
            saveAllStates();
        });
    }

    // ──────────────────────────────────────────────────────────
    //  GPS integration
    // ──────────────────────────────────────────────────────────

    /** Feeds a raw location fix. Only effective while at least one session is
     *  active and the activity is in the foreground. */
    public void onGpsUpdate(Location location) {
        if (location == null) return;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // Location time is in ms and is converted to epoch seconds. A missing (non-positive) time
        // becomes 0, which later skips the captured-at timestamps.
        long nowS = location.getTime() > 0 ? location.getTime() / 1000L : 0L;
        // Capture by value; mutate the state on the worker thread.
        worker.post(() -> applyGpsUpdate(lat, lon, nowS));
    }

    private void recordRidePoint(double lat, double lon) {
        synchronized (rideTrackLock) {
            if (lastTrackPoint != null) {
                double d = CenterlineSampler.haversineMeters(
                        lat, lon, lastTrackPoint[0], lastTrackPoint[1]);
                // A fix closer than 25 m to the last kept point is dropped without moving the
                // reference point, so slow progress is recorded once it totals 25 m.
                if (d < RIDE_TRACK_GAP_M) return;
            }
            lastTrackPoint = new double[]{lat, lon};
            rideTrack.add(lastTrackPoint);
            // At most 20 000 points at a spacing of at least 25 m covers at least 500 km of trail
            // before the oldest points are dropped.
            if (rideTrack.size() > RIDE_TRACK_MAX) rideTrack.removeFirst();
            Log.d("sigtrack", "[pp] ride track pt #" + rideTrack.size()
                    + " (" + String.format(Locale.US, "%.5f,%.5f", lat, lon) + ")");
        }
    }

    /** Recorded rider trail as [[lat, lon], ...]. Empty array if no points yet. */
    public JSONArray getRideTrackSnapshot() {
        JSONArray out = new JSONArray();
        synchronized (rideTrackLock) {
            for (double[] p : rideTrack) {
                try {
                    JSONArray pt = new JSONArray();
                    pt.put(p[0]);
                    pt.put(p[1]);
                    out.put(pt);
                } catch (JSONException ignored) {}
            }
        }
        return out;
    }

    private void applyGpsUpdate(double lat, double lon, long nowS) {
        // Background fixes are discarded entirely, including the ride track.
        if (!activityForeground) return;
        if (activeStates.isEmpty()) return;
        // The ride track is recorded for every foreground fix while any session is active, whether
        // or not coverage changed.
        recordRidePoint(lat, lon);
        boolean dirtyAny = false;
        List<PersonalProgressState> justCompleted = null;
        // Snapshot keys so concurrent finish/start on the worker thread doesn't
        // confuse the iteration (we already serialise on the worker, but defensive).
        for (String key : new HashSet<>(activeStates.keySet())) {
            PersonalProgressState st = activeStates.get(key);
            if (st == null) continue;
            // Each active session scores against its OWN geometry.
            boolean changed = st.markCoveredNear(lat, lon);
            // Captured-at timestamps advance on every timed fix, even without new coverage.
            if (nowS > 0) {
                if (st.firstCapturedAt == 0L) st.firstCapturedAt = nowS;
                st.lastCapturedAt = nowS;
            }
            if (changed) {
                st.lastPosLat = lat;
                st.lastPosLon = lon;
                st.lastPosTs = nowS > 0 ? nowS : (System.currentTimeMillis() / 1000L);
                // Best coverage tracks the highest coverage % ever reached,
                // computed AFTER markCoveredNear so this fix is included.
                double cur = st.coveragePct();
                if (cur > st.bestCoveragePct) st.bestCoveragePct = cur;
                Boolean armed = armedForCompletionFire.get(key);
                // The one-shot arm is cleared before saving so that later fixes cannot fire
                // completion again for this session.
                if (armed != null && armed && st.hasReachedThreshold()) {
                    armedForCompletionFire.put(key, false);
                    // An existing completion time, e.g. one merged from the server, is kept.
                    if (st.localCompletedAt == 0L) {
                        st.localCompletedAt = System.currentTimeMillis() / 1000L;
                    }
                    // A completion is written at once instead of waiting for the debounce.
                    store.save(st);
                    fireProgressPersisted(st);
                    if (justCompleted == null) justCompleted = new ArrayList<>();
                    justCompleted.add(st);
                    dirtyAny = true;
                    continue;
                }
                dirtyAny = true;
            }
        }
        if (dirtyAny) scheduleDebouncedSave();
        // Completion listeners run only after all sessions have been scored for this fix.
        if (justCompleted != null) {
            for (PersonalProgressState st : justCompleted) {
                fireCompletionReady(st);
            }
        }
    }

    /**
     * Merge "last known position" from the server into local state.
     * The merge is timestamp-guarded: we adopt the server's position only when
     * it's strictly newer than what we already have. Inactive states are saved
     * to disk immediately.
     */
    public void mergeServerLastPosition(String fileKey, double lat, double lon, long ts) {
        if (fileKey == null || fileKey.isEmpty()) return;
        // Zero or negative timestamps and NaN coordinates are rejected.
        if (ts <= 0) return;
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        worker.post(() -> {
            PersonalProgressState active = activeStates.get(fileKey);
            boolean isActive = active != null;
            PersonalProgressState st = active != null ? active : store.load(fileKey);
            if (st == null) return;
            // An equal timestamp is not adopted; the server's position must be strictly newer.
            if (ts <= st.lastPosTs) return;
            st.lastPosLat = lat;
            st.lastPosLon = lon;
            st.lastPosTs = ts;
            // An active state is not written here. Its position reaches disk with the next save of
            // that state, at the latest when the session stops.
            if (!isActive) store.save(st);
        });
    }

    /**
     * Merge server-side summary fields (bestCoveragePct, durationSAccumulated,
     * firstCapturedAt, lastCapturedAt, completedAt, threshold) into local state
     * WITHOUT touching the coverage bitmap.
     *
     * Merge strategy: take the larger values (earliest firstCapturedAt) so we
     * never regress numbers the rider already earned on-device; completedAt and
     * threshold are only adopted when not yet set locally.
     */
    public void mergeServerSummary(String fileKey, double bestCoveragePct, long durationS,
                                   long firstCapturedAt, long lastCapturedAt,
                                   long completedAt, int threshold) {
        if (fileKey == null || fileKey.isEmpty()) return;
        worker.post(() -> {
            PersonalProgressState active = activeStates.get(fileKey);
            PersonalProgressState st = active != null ? active : store.load(fileKey);
            if (st == null) return;
            boolean dirty = false;
            if (bestCoveragePct > st.bestCoveragePct) { st.bestCoveragePct = bestCoveragePct; dirty = true; }
            if (durationS > st.durationSAccumulated) { st.durationSAccumulated = durationS; dirty = true; }
            // A local value of 0 means unset, so any positive server value is adopted.
            if (firstCapturedAt > 0 && (st.firstCapturedAt == 0 || firstCapturedAt < st.firstCapturedAt)) {
                st.firstCapturedAt = firstCapturedAt; dirty = true;
            }
            if (lastCapturedAt > st.lastCapturedAt) { st.lastCapturedAt = lastCapturedAt; dirty = true; }
            if (st.localCompletedAt == 0 && completedAt > 0) {
                st.localCompletedAt = completedAt; dirty = true;
            }
            if (threshold > 0 && st.threshold <= 0) { st.threshold = threshold; dirty = true; }
            // Unlike mergeServerLastPosition, a dirty active state is also saved immediately.
            if (dirty) store.save(st);
        });
    }

    // ──────────────────────────────────────────────────────────
    //  Server reconciliation
    // ──────────────────────────────────────────────────────────

    /** Callback delivered on the main thread once the worker has gathered the
     *  last positions ({lat, lon, ts}) for the requested file keys. */
    public interface LastPositionQueryCallback {
        void onResult(Map<String, double[]> byFileKey);
    }

    /**
     * Gather our best known last-position for each requested file key — combining
     * the in-flight state (if any) with the persisted on-disk state.
     *
     * Runs on the worker thread; the callback is marshalled back to the main thread.
     */
    public void queryLastPositions(Collection<String> fileKeys, LastPositionQueryCallback cb) {
        if (cb == null) return;
        // The keys are copied on the caller's thread, so later changes to the caller's collection
        // do not affect the query.
        final List<String> keys = new ArrayList<>(fileKeys == null ? Collections.<String>emptyList() : fileKeys);
        final Handler main = new Handler(Looper.getMainLooper());
        worker.post(() -> {
            Map<String, double[]> out = new HashMap<>();
            for (String k : keys) {
                if (k == null || k.isEmpty()) continue;
                // Prefer live state (freshest) over disk; fall back to disk for
                // files the rider isn't currently navigating.
                PersonalProgressState st = activeStates.get(k);
                if (st == null) st = store.load(k);
                if (st == null) continue;
                // Skip locally completed files.
                if (st.isLocallyCompleted()) continue;
                if (!st.hasLastPosition()) continue;
                // The timestamp is widened to double. Epoch seconds are far below 2^53, so the
                // value stays exact.
                out.put(k, new double[]{st.lastPosLat, st.lastPosLon, (double) st.lastPosTs});
            }
            main.post(() -> cb.onResult(out));
        });
    }

    // ──────────────────────────────────────────────────────────
    //  Internals
    // ──────────────────────────────────────────────────────────

    /** Save now if the debounce window has passed; otherwise (re)schedule a save
     *  for the end of the window. */
    private void scheduleDebouncedSave() {
        long now = System.currentTimeMillis();
        // The save runs immediately once strictly more than 5 000 ms have passed since the last
        // write. Otherwise it is delayed by the remainder, e.g. last save at 10 000 ms and now 12
        // 000 ms gives a delay of 3 000 ms.
        if (now - lastSaveAtMs > SAVE_DEBOUNCE_MS) {
            saveAllStates();
            return;
        }
        // Re-arm to the remainder of the window.
        worker.removeCallbacks(saveRunnable);
        worker.postDelayed(saveRunnable, SAVE_DEBOUNCE_MS - (now - lastSaveAtMs));
    }

    private void saveAllStates() {
        if (activeStates.isEmpty()) return;
        boolean any = false;
        for (PersonalProgressState st : activeStates.values()) {
            // Only dirty states are written. A failed save leaves the flag set so the next pass
            // retries it.
            if (!st.coverageDirty) continue;
            if (store.save(st)) {
                st.coverageDirty = false;
                fireProgressPersisted(st);
                any = true;
            }
        }
        // The debounce clock only advances when something was actually written.
        if (any) lastSaveAtMs = System.currentTimeMillis();
    }

    private void fireProgressPersisted(PersonalProgressState st) {
        for (ProgressUpdateListener l : updateListeners) {
            try {
                l.onProgressPersisted(st);
            } catch (Throwable t) {
                Log.w(TAG, "Update listener threw: " + t.getMessage());
            }
        }
    }

    private void fireCompletionReady(PersonalProgressState st) {
        for (CompletionListener l : listeners) {
            try {
                l.onLocalCompletionReady(st);
            } catch (Throwable t) {
                Log.w(TAG, "Listener threw: " + t.getMessage());
            }
        }
    }
}
