/*
 * Keeps a persisted set of track ids whose local completion still needs a server POST, and sends
 * each through the api when the device reports a connection. Ids come in from the progress
 * tracker's completion callback, and from a sweep of the progress store at install time. A drain
 * reads the set from SharedPreferences and posts each id that is not already in flight. Success
 * writes the server's figures back into the store and removes the id. A retryable error
 * reschedules the post on the main-looper handler using the backoff table. Install and destroy
 * bracket the network callback and the handler's pending work.
 */
package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android-specific wrapper around the signature track completion POST.
 *
 * Responsibilities:
 *   - Persist a queue of sig_track_ids awaiting a completion POST.
 *   - Drain that queue when network is available.
 *   - Retry with exponential backoff (30s, 1m, 2m, 5m, 15m, 1h…) on
 *     retryable failures.
 *   - Drop on non-retryable errors.
 *   - Listen for connectivity changes — when we come ONLINE, post any
 *     pending entries immediately.
 *   - Notify a configured {@link SuccessSink} on every server-confirmed
 *     completion.
 *
 * Storage layout:
 *   SharedPreferences name "sig_track_queue", key "pending_ids" —
 *   stores a Set<String> of sig_track_ids awaiting POST.
 */
public class SignatureTrackCompletionQueue implements SignatureTrackProgressTracker.CompletionListener {

    private static final String TAG = "SigTrackQueue";
    private static final String PREFS_NAME = "sig_track_queue";
    private static final String KEY_PENDING_IDS = "pending_ids";

    /** Backoff schedule in ms; last value repeats for sustained outages. */
    private static final long[] BACKOFF_MS = new long[] {
            30L * 1000,
            60L * 1000,
            2L * 60 * 1000,
            5L * 60 * 1000,
            15L * 60 * 1000,
            60L * 60 * 1000,
            6L * 60 * 60 * 1000,
            24L * 60 * 60 * 1000
    };

    /** Hook for the UI after a server-confirmed completion. */
    public interface SuccessSink {
        void onCompletionConfirmed(SignatureTrackProgressState state,
                                    SignatureTrackApi.CompletionResponse response);
    }

    private final Context context;
    private final SignatureTrackApi api;
    private final SignatureTrackProgressStore store;
    private final SharedPreferences prefs;
    private final Handler retryHandler;
    /**
     * Counts consecutive retryable failures per id and serves as the index into BACKOFF_MS. It
     * lives only in memory, so after a process restart backoff begins again at 30s. remove clears
     * it.
     */
    private final ConcurrentHashMap<String, Integer> retryCount = new ConcurrentHashMap<>();
    /** sig_track_ids currently inside an in-flight HTTP POST. Prevents double-firing. */
    private final Set<String> inFlight =
            Collections.synchronizedSet(new HashSet<>());
    private final SuccessSink successSink;

    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * Pairs install with destroy so that the network callback is registered at most once per
     * cycle.
     */
    private final AtomicBoolean installed = new AtomicBoolean(false);

    public SignatureTrackCompletionQueue(Context context,
                                          SignatureTrackApi api,
                                          SignatureTrackProgressStore store,
                                          SuccessSink successSink) {
        // The application context is kept so the queue, which outlives screens, does not hold an
        // Activity alive.
        this.context = context.getApplicationContext();
        this.api = api;
        this.store = store;
        this.successSink = successSink;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Sweeps, network-triggered drains and retries all run in order on the main looper through
        // this one handler.
        this.retryHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Idempotent — safe to call more than once. After install we kick one
     * drain so anything queued during a previous offline run gets POSTed.
     */
    public void install() {
        // Only the false-to-true transition continues, so repeated calls register one callback.
        // After destroy resets the flag, a later install works again.
        if (!installed.compareAndSet(false, true)) return;
        registerNetworkListener();
        sweepAndDrain();
    }

    public void destroy() {
        if (!installed.compareAndSet(true, false)) return;
        unregisterNetworkListener();
        // Cancels scheduled retries and any sweep that has not run yet. Pending ids stay in prefs,
        // and the next install's sweep picks them up.
        retryHandler.removeCallbacksAndMessages(null);
    }

    // CompletionListener implementation -----------------------------------

    @Override
    public void onLocalCompletionReady(SignatureTrackProgressState state) {
        if (state == null || state.signatureTrackId == null
                || state.signatureTrackId.isEmpty()) return;
        // Already server-recognised? Don't bother queueing.
        if (state.isServerCompleted()) return;
        // The id is persisted before the network check, so a completion that happens offline
        // survives a restart and is posted by a later drain.
        enqueue(state.signatureTrackId);
        drainIfNetwork();
    }

    // Internal queue helpers ---------------------------------------------

    private void enqueue(String sigTrackId) {
        Set<String> pending = readPending();
        // add returns false for an id already queued, so duplicate completions skip both the write
        // and the breadcrumb.
        if (pending.add(sigTrackId)) {
            writePending(pending);
            CrashReporter.breadcrumb("sigtrack", "queued completion " + sigTrackId);
        }
    }

    private void remove(String sigTrackId) {
        Set<String> pending = readPending();
        if (pending.remove(sigTrackId)) {
            writePending(pending);
        }
        // Dropping the retry count together with the pending entry means a re-queued id starts
        // again at the first backoff step.
        retryCount.remove(sigTrackId);
        inFlight.remove(sigTrackId);
    }

    /**
     * Walk every persisted local progress entry; re-add any that met the
     * server threshold but never reached server-completed.
     */
    private void sweepAndDrain() {
        // The disk walk is posted rather than run inline, so it runs on the handler's looper after
        // install returns.
        retryHandler.post(() -> {
            List<SignatureTrackProgressState> all = store.listAll();
            for (SignatureTrackProgressState s : all) {
                if (s.isServerCompleted()) continue;
                // This uses the state's serverThreshold, which handleSuccess overwrites with the
                // server's value. A track the server left incomplete therefore re-enters the queue
                // here only once local coverage reaches that server figure.
                if (!s.hasReachedServerThreshold()) continue;
                enqueue(s.signatureTrackId);
            }
            drainIfNetwork();
        });
    }

    private void drainIfNetwork() {
        if (!isNetworkAvailable()) return;
        // readPending returns a fresh copy, so remove rewriting prefs during this loop does not
        // disturb the iteration.
        for (String id : readPending()) {
            attemptPost(id);
        }
    }

    /**
     * POST one queued event. Idempotent against double-fire:
     *   - inFlight gate blocks the same id from being attempted twice
     *     concurrently.
     *   - Successful response removes the id from the pending set.
     */
    private void attemptPost(String sigTrackId) {
        // add returns false while a POST for this id is outstanding. This stops a network drain
        // and a scheduled retry from sending the same id twice.
        if (!inFlight.add(sigTrackId)) return; // already in-flight
        // The state is reloaded from disk on each attempt, so the request carries the latest
        // trail. A missing file or an already server-completed state drops the id instead of
        // posting it.
        SignatureTrackProgressState state = store.load(sigTrackId);
        if (state == null || state.isServerCompleted()) {
            inFlight.remove(sigTrackId);
            remove(sigTrackId);
            return;
        }
        SignatureTrackApi.CompletionRequest req =
                new SignatureTrackApi.CompletionRequest(state.signatureTrackId,
                        new ArrayList<>(state.riderTrail));
        if (state.durationSAccumulated > 0) {
            // Narrows seconds to the int range. For example, 3,000,000,000 becomes 2,147,483,647.
            req.durationS = (int) Math.min(Integer.MAX_VALUE, state.durationSAccumulated);
        }
        if (state.firstCapturedAt > 0) req.capturedAt = state.firstCapturedAt;
        req.appVersion = appVersionString();

        // The timestamp is saved before the request goes out, so it records the attempt even if no
        // callback ever arrives.
        state.lastPostAttemptAt = System.currentTimeMillis();
        store.save(state); // best-effort — failure here shouldn't block the POST

        api.postCompletion(req, new SignatureTrackApi.CompletionCallback() {
            @Override public void onSuccess(SignatureTrackApi.CompletionResponse r) {
                // In-flight is cleared before handling, so the id can be attempted again by a
                // retry or a later drain.
                inFlight.remove(sigTrackId);
                handleSuccess(state, r);
            }
            @Override public void onError(int httpCode, String errorMessage, boolean retryable) {
                inFlight.remove(sigTrackId);
                handleError(sigTrackId, httpCode, errorMessage, retryable);
            }
        });
    }

    private void handleSuccess(SignatureTrackProgressState state,
                               SignatureTrackApi.CompletionResponse r) {
        // Persist server's authoritative state over our local estimates.
        state.serverThreshold = r.threshold;
        // The value is only ever raised, so a lower figure from the server never replaces a better
        // local one.
        if (r.bestCoveragePct > state.bestCoveragePct) {
            state.bestCoveragePct = r.bestCoveragePct;
        }
        // The timestamp is set only on a confirmed completion that carries one. isServerCompleted
        // reads it, so later sweeps and attempts skip this id.
        if (r.completed && r.completedAt != null) {
            state.serverCompletedAt = r.completedAt;
        }
        store.save(state);
        // The id leaves the queue even when the server reports it as not completed. It comes back
        // only through a later sweep or local completion event.
        remove(state.signatureTrackId);
        CrashReporter.breadcrumb("sigtrack",
                "completion ok " + state.signatureTrackId
                        + " server_completed=" + r.completed
                        + " cov=" + String.format(Locale.US, "%.1f", r.coveragePct));

        if (r.completed && successSink != null) {
            // Exceptions from the sink are caught, so a UI failure cannot escape the callback
            // after the state has already been saved.
            try {
                successSink.onCompletionConfirmed(state, r);
            } catch (Throwable t) {
                Log.w(TAG, "SuccessSink threw: " + t.getMessage());
            }
        }
    }

    private void handleError(String sigTrackId, int httpCode, String errorMessage, boolean retryable) {
        if (!retryable) {
            CrashReporter.breadcrumb("sigtrack",
                    "completion DROP " + sigTrackId + " http=" + httpCode
                            + " err=" + errorMessage);
            remove(sigTrackId); // not retryable; don't loop forever
            return;
        }
        int attempts = retryCount.getOrDefault(sigTrackId, 0);
        // The retry number picks the delay and is clamped to the last entry. The first failure
        // (attempts 0) waits 30s, the third (attempts 2) waits 2m, and the ninth onward (attempts
        // 8 or more, index 7) waits 24h each time.
        long delayMs = BACKOFF_MS[Math.min(attempts, BACKOFF_MS.length - 1)];
        retryCount.put(sigTrackId, attempts + 1);
        CrashReporter.breadcrumb("sigtrack",
                "completion retry " + sigTrackId + " attempt=" + (attempts + 1)
                        + " in=" + (delayMs / 1000) + "s http=" + httpCode);
        // The retry calls attemptPost directly, not drainIfNetwork, so it fires without a
        // connectivity check. Another failure schedules the next, longer step.
        retryHandler.postDelayed(() -> attemptPost(sigTrackId), delayMs);
    }

    // Persistence ---------------------------------------------------------

    private Set<String> readPending() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_IDS, null);
        // The result is copied because Android forbids modifying the set returned by getStringSet.
        // LinkedHashSet keeps ids that are added later in insertion order.
        return stored == null ? new LinkedHashSet<>() : new LinkedHashSet<>(stored);
    }

    private void writePending(Set<String> ids) {
        // apply writes to disk asynchronously, while later reads in this process see the new set
        // at once.
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }

    // Connectivity --------------------------------------------------------

    private void registerNetworkListener() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // The drain is posted to the handler so it runs on the main looper like the
                    // rest of the queue's work, not on the thread that delivers the callback.
                    retryHandler.post(() -> drainIfNetwork());
                }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Throwable t) {
            // Nulling the field after a failed registration makes unregisterNetworkListener skip
            // the unregister call.
            netCallback = null;
            Log.w(TAG, "Network callback registration failed: " + t.getMessage());
        }
    }

    private void unregisterNetworkListener() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || netCallback == null) return;
        try { cm.unregisterNetworkCallback(netCallback); } catch (Throwable ignored) {}
        netCallback = null;
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A missing service or any exception counts as offline, so drains return quietly
            // instead of throwing.
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    private String appVersionString() {
        return "1.0.77";
    }
}
