package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records per-signature-track coverage in real time during navigation, mirrors
 * the state to disk via {@link SignatureTrackProgressStore}, and fires listener
 * callbacks when the on-device coverage crosses the completion thresholds.
 *
 * <p>**Threading**: all state mutation happens on an internal worker thread.
 * Public methods are safe to call from any thread (GPS, UI, service binder).
 * Listeners fire on the worker thread — UI listeners must hop to the UI thread
 * themselves.
 *
 * <p>**Lifecycle** (driven by callers):
 * <ul>
 *   <li>{@link #onNavigationStarted} — spawn / resume state; centerline
 *       sampling runs on the worker thread</li>
 *   <li>{@link #onGpsUpdate} — called for every fresh fix; we mark covered
 *       samples, extend the rider trail and debounce-save</li>
 *   <li>{@link #onActivityResumed} / {@link #onActivityPaused} — when the
 *       activity comes back to foreground, fire pending completion listeners
 *       with up-to-date state; when it goes to background, save</li>
 *   <li>{@link #onNavigationStopped} — final flush; if the threshold is met
 *       and the server hasn't confirmed completion yet, fire the listeners</li>
 * </ul>
 */
public class SignatureTrackProgressTracker {
    private static final String TAG = "SigTrackTracker";
    /** Minimum time between disk writes (debounce). */
    private static final long SAVE_DEBOUNCE_MS = 5000L;

    /** Notified when the active state reaches the local or server coverage
     *  threshold, when the activity resumes with a qualifying state, or when
     *  navigation stops with a qualifying state. */
    public interface CompletionListener {
        void onLocalCompletionReady(SignatureTrackProgressState state);
    }

    private final Context context;
    private final SignatureTrackProgressStore store;
    private final HandlerThread thread;
    private final Handler worker;

    private final CopyOnWriteArrayList<CompletionListener> listeners =
            new CopyOnWriteArrayList<>();

    /** Active in-memory state — null when no signature-track nav session is
     *  running. Worker-thread-only mutation. */
    private SignatureTrackProgressState activeState;

    /** True if the activity is currently in the foreground (resumed). GPS
     *  updates are ignored while it is false. Worker-thread state. */
    private boolean activityForeground = true;

    /** Edge-trigger so the completion listener fires once per nav session,
     *  when local coverage first transitions to ≥ threshold. Re-armed on
     *  session init. */
    private boolean armedForCompletionFire = true;
    /** Same edge-trigger but for the server badge threshold. Fires once when
     *  the state first reaches its server threshold. */
    private boolean armedForBadgeFire = true;

    private long sessionStartedAtMs = 0L;
    private long lastSaveAtMs = 0L;

    /** Reused for posting / cancelling the debounced save on the worker. */
    private final Runnable saveRunnable = this::saveActiveState;

    public SignatureTrackProgressTracker(Context appContext) {
        // Holds the application context rather than the caller's, so a tracker that outlives an
        // Activity does not keep it alive.
        this.context = appContext.getApplicationContext();
        this.store = new SignatureTrackProgressStore(this.context);
        this.thread = new HandlerThread("SigTrackProgress");
        // Must be set before start(); changing the daemon flag on a started thread throws
        // IllegalThreadStateException.
        this.thread.setDaemon(true);
        this.thread.start();
        this.worker = new Handler(thread.getLooper());
    }

    public void addListener(CompletionListener l) {
        // Registering the same listener twice keeps one entry, so it is called once per fire.
        listeners.addIfAbsent(l);
    }

    public void removeListener(CompletionListener l) {
        listeners.remove(l);
    }

    public SignatureTrackProgressStore getStore() { return store; }

    /** Worker-thread snapshot for diagnostic / dialog use. May be stale by
     *  the time the caller reads it (state mutates on worker thread). Caller
     *  should not assume internal references stable across calls. */
    public SignatureTrackProgressState getActiveState() { return activeState; }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Begin tracking the given GPX file if it carries a signature-track
     * binding. For any other file (or null) the current active session is
     * saved and cleared. Caller does NOT need to pre-check; this method
     * validates internally.
     *
     * <p>Centerline sampling happens on the worker thread; the call returns
     * immediately.
     */
    public void onNavigationStarted(GpxFile file) {
        // A null or unbound file ends the current session instead of being ignored. The clear is
        // posted, so it runs after any fixes already queued.
        if (file == null || !file.hasSignatureTrack()) {
            clearActiveSessionAsync();
            return;
        }
        final String sigId = file.getSignatureTrackId();
        final String name = file.getName();
        // Snapshot the GPX polyline on the calling thread so the worker
        // thread gets a stable input.
        final java.util.List geom = CenterlineSampler.snapshotPointLists(file);

        // Init is queued behind earlier posted work; fixes queued before it run against the
        // previous state or none.
        worker.post(() -> {
            initActiveSession(sigId, name, CenterlineSampler.flatten(geom));
        });
    }

    /**
     * Worker-thread: restore from disk (or create fresh), populate samples
     * from the supplied geometry, set as active.
     *
     * <p>If a state file already exists for this signature track, the saved
     * samples are reused unless a fresh sample of the geometry yields a
     * different sample count, in which case the samples and coverage bitmap
     * are rebuilt.
     *
     * <p>A track with no state file on this device gets a fresh init.
     */
    private void initActiveSession(String sigId, String name, List<double[]> centerline) {
        // Same track again: samples, coverage and trail are kept. Only the session clock and the
        // edge triggers are reset from the current coverage.
        if (activeState != null && sigId.equals(activeState.signatureTrackId)) {
            // Same track re-entered (e.g. nav restart) — keep state.
            sessionStartedAtMs = System.currentTimeMillis();
            armedForCompletionFire = !activeState.hasReachedLocalThreshold();
            armedForBadgeFire = !activeState.hasReachedServerThreshold();
            return;
        }

        SignatureTrackProgressState state = store.load(sigId);
        if (state == null) {
            state = new SignatureTrackProgressState(sigId, name);
            state.centerlineSamples = CenterlineSampler.sample(centerline);
            state.initBitmapForSamples();
            store.save(state);
            Log.d(TAG, "Initialised sig-track " + sigId + " with "
                    + state.totalSamples() + " centerline samples");
        } else if (!centerline.isEmpty()) {
            // State pre-exists. If the cached sample count no longer matches
            // a fresh sample of the current geometry, rebuild + reset —
            // otherwise the sample index space lies about where each sample
            // sits on the map and covered runs draw in the wrong place.
            //
            // Cheap check: count integers, no geometry compare. Same-count
            // shifts go undetected.
            int oldCount = state.centerlineSamples != null
                    ? state.centerlineSamples.size() : 0;
            java.util.List<double[]> fresh = CenterlineSampler.sample(centerline);
            // An empty fresh sample keeps the cached samples and coverage. Any count change, e.g.
            // 120 cached vs 121 fresh, resets the coverage bitmap, so all earlier marks are lost.
            if (!fresh.isEmpty() && fresh.size() != oldCount) {
                state.centerlineSamples = fresh;
                state.initBitmapForSamples();
                store.save(state);
                Log.d(TAG, "Rebuilt sig-track centerline for " + sigId
                        + " (" + fresh.size() + " samples, was " + oldCount + ")"
                        + " after geometry change");
            }
            // else: counts match → trust the cached state.
        }
        // A null or empty name keeps the stored name.
        if (name != null && !name.isEmpty()) {
            // Refresh name in case the track was renamed since first import.
            state.trackName = name;
        }

        activeState = state;
        sessionStartedAtMs = System.currentTimeMillis();
        // A state already at a threshold starts disarmed, so fixes won't fire that trigger this
        // session; only the resume and stop paths can fire for it.
        armedForCompletionFire = !activeState.hasReachedLocalThreshold();
        armedForBadgeFire = !activeState.hasReachedServerThreshold();
    }

    private void clearActiveSessionAsync() {
        worker.post(() -> {
            if (activeState != null) {
                // Persist on final exit so a stop-and-resume picks up where
                // we left off, even if the user re-enters within seconds.
                saveActiveState();
                // Saved before nulling, because saveActiveState does nothing once activeState is
                // null.
                activeState = null;
                sessionStartedAtMs = 0;
            }
        });
    }

    /**
     * Caller indicates the ride has ended. Adds the ride duration, saves the
     * state and closes the active session.
     */
    public void onNavigationStopped(long durationSeconds) {
        worker.post(() -> {
            if (activeState == null) return;

            // Zero or negative durations add nothing.
            if (durationSeconds > 0) {
                activeState.durationSAccumulated += durationSeconds;
            }
            saveActiveState();

            // If coverage is at / above threshold and the server hasn't
            // confirmed completion yet, fire the listeners. This covers the
            // case where coverage hit threshold but the event hasn't been
            // handled before the user hit Stop.
            if (activeState.hasReachedLocalThreshold()
                    && !activeState.isServerCompleted()) {
                fireCompletionReady(activeState);
            }

            // A debounced save still pending runs later, finds activeState null and does nothing;
            // the explicit save above is the final write.
            activeState = null;
            sessionStartedAtMs = 0;
        });
    }

    // ── Foreground / background ──────────────────────────────────────────────

    /**
     * Called from a foregrounded Activity. Fires the completion listeners if
     * the active state already qualifies — covers the "rider completed
     * during nav, then opened the app" case.
     */
    public void onActivityResumed() {
        worker.post(() -> {
            activityForeground = true;
            // Fires on every resume while the state qualifies. Listeners must tolerate repeated
            // calls for the same state.
            if (activeState != null
                    && activeState.hasReachedLocalThreshold()
                    && !activeState.isServerCompleted()) {
                fireCompletionReady(activeState);
            }
        });
    }

    public void onActivityPaused() {
        worker.post(() -> {
            activityForeground = false;
            // Save while going to background so progress isn't lost.
            if (activeState != null) saveActiveState();
        });
    }

    // ── Per-fix update ───────────────────────────────────────────────────────

    /**
     * Process a fresh GPS fix. Marks any samples within 100 m as covered,
     * extends the rider trail and debounce-saves.
     *
     * @param loc  Recorded position; its time is converted to Unix seconds
     */
    public void onGpsUpdate(Location loc) {
        if (loc == null) return;
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();
        // Missing altitude becomes 0.0, which the trail treats the same as "no altitude".
        final double alt = loc.hasAltitude() ? loc.getAltitude() : 0.0;
        // Milliseconds to whole seconds, e.g. 12,345,678 ms → 12,345 s. A non-positive time
        // becomes 0, meaning unknown.
        final long ts = loc.getTime() > 0 ? loc.getTime() / 1000L : 0L;

        // Fields are copied on the calling thread so the worker never reads the Location object.
        worker.post(() -> applyGpsUpdate(lat, lon, alt, ts));
    }

    private void applyGpsUpdate(double lat, double lon, double alt, long tsSec) {
        // Fixes arriving while in background are dropped, not buffered.
        if (!activityForeground) return;
        if (activeState == null) return;

        // Covered grid: mark samples within 100 m of the fix.
        java.util.List<double[]> samples = activeState.centerlineSamples;
        int sz = samples.size();
        boolean justCovered = false;
        // Scans every sample on each fix, so cost grows with track length.
        for (int i = 0; i < sz; i++) {
            // Skip samples that are already covered — they stay covered.
            if (activeState.isSampleCovered(i)) continue;
            double[] s = samples.get(i);
            double d = CenterlineSampler.haversineMeters(lat, lon, s[0], s[1]);
            if (d <= 100.0) {
                if (activeState.markCovered(i)) {
                    justCovered = true;
                }
            }
        }

        // Always extend the actual-route trail — independent of whether any
        // sample got newly covered. Fixes within 25 m of the last trail entry
        // are skipped so a stationary rider with GPS jitter doesn't pile up
        // entries.
        appendToTrailIfNew(lat, lon, alt, tsSec);

        // Update first/last capture times even if no sample markings
        // changed; the timestamps anchor the session's wall-clock duration.
        if (tsSec > 0 && activeState.firstCapturedAt == 0) {
            // Set only once, from the first fix carrying a time; 0 means not yet set.
            activeState.firstCapturedAt = tsSec;
        }
        if (tsSec > 0) {
            activeState.lastCapturedAt = tsSec;
        }

        if (justCovered) {
            // Only recomputed when a sample was newly marked; bestCoveragePct is only ever raised
            // here.
            double covPct = activeState.coveragePct();
            if (covPct > activeState.bestCoveragePct) {
                activeState.bestCoveragePct = covPct;
            }
            // Debounce disk writes so we don't thrash on rapid fix arrivals.
            scheduleDebouncedSave();

            // Completion edge-trigger: when local coverage first reaches
            // the local threshold, fire the listeners. Once per nav
            // session — defended by the armedForCompletionFire flag.
            if (armedForCompletionFire && activeState.hasReachedLocalThreshold()) {
                // Disarmed before firing; only initActiveSession re-arms it.
                armedForCompletionFire = false;
                fireCompletionReady(activeState);
            }

            // Badge edge-trigger: when coverage first reaches the server
            // threshold, fire the listeners again. Both triggers can fire
            // for the same coverage event.
            if (armedForBadgeFire && activeState.hasReachedServerThreshold()) {
                armedForBadgeFire = false;
                fireCompletionReady(activeState);
            }
        }
    }

    /** Append {@code (lat, lon, alt[, ts])} to {@code riderTrail} unless the
     *  rider hasn't moved at least 25 m since the last entry. */
    private void appendToTrailIfNew(double lat, double lon, double alt, long ts) {
        java.util.List<double[]> trail = activeState.riderTrail;
        if (!trail.isEmpty()) {
            double[] last = trail.get(trail.size() - 1);
            double dist = CenterlineSampler.haversineMeters(lat, lon, last[0], last[1]);
            // 25 m jitter filter against the last stored entry, not the last fix.
            if (dist < 25.0) return;
        }
        double[] entry;
        // Entry layouts are [lat, lon], [lat, lon, alt] or [lat, lon, alt, ts]. With a time but no
        // altitude the alt slot holds 0.0, so ts is always at index 3. An altitude of exactly 0.0
        // counts as absent.
        if (ts > 0 && alt != 0.0) {
            entry = new double[]{lat, lon, alt, ts};
        } else if (alt != 0.0) {
            entry = new double[]{lat, lon, alt};
        } else if (ts > 0) {
            entry = new double[]{lat, lon, 0.0, ts};
        } else {
            entry = new double[]{lat, lon};
        }
        trail.add(entry);
        // Soft cap — drop oldest entries so memory doesn't grow unbounded.
        while (trail.size() > 10_000) trail.remove(0);
    }

    private void scheduleDebouncedSave() {
        long now = System.currentTimeMillis();
        // Example: last save 2,000 ms ago → save posted in 3,000 ms. Over 5,000 ms → save now.
        // lastSaveAtMs starts at 0, so the first save is immediate. removeCallbacks keeps at most
        // one save pending.
        if (now - lastSaveAtMs > SAVE_DEBOUNCE_MS) {
            saveActiveState();
        } else {
            worker.removeCallbacks(saveRunnable);
            worker.postDelayed(saveRunnable,
                    SAVE_DEBOUNCE_MS - (now - lastSaveAtMs));
        }
    }

    private void saveActiveState() {
        if (activeState == null) return;
        // lastSaveAtMs advances only on a successful write, so a failed write does not open a new
        // debounce window.
        if (store.save(activeState)) {
            lastSaveAtMs = System.currentTimeMillis();
        }
    }

    private void fireCompletionReady(SignatureTrackProgressState s) {
        // Fire listeners. They are responsible for any UI work — our job
        // here is just to surface the event.
        for (CompletionListener l : listeners) {
            // Iterates a snapshot, so listeners may add or remove listeners while firing. A
            // throwing listener is logged and the rest still run.
            try {
                l.onLocalCompletionReady(s);
            } catch (Throwable t) {
                Log.w(TAG, "Listener threw: " + t.getMessage());
            }
        }
    }
}
