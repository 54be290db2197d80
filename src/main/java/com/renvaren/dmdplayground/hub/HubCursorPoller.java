package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lightweight change detector driven by the hub sync cursor.
 *
 * <p>Strategy: the cursor map is persisted across process restarts in
 * SharedPreferences. On every refresh, each field in the returned cursor
 * is compared to the last persisted value; if it advanced, the poller
 * fires the handler registered for that field so the call site can pull
 * the matching full snapshot.
 */
public class HubCursorPoller {

    private static final String TAG = "HubCursor";
    private static final String PREFS_NAME = "hub_sync_cursor";
    private static final String FIELD_PREFIX = "field_";

    private final HubApiService apiService;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private final Map<String, Runnable> fieldHandlers = new HashMap<>();
    private ScheduledExecutorService pollExecutor;
    private ScheduledFuture<?> pollFuture;
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    private Runnable pollListener;

    public HubCursorPoller(Context context, HubApiService apiService) {
        this.apiService = apiService;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.d(TAG, "instantiated");
    }

    /** Register a handler to run on the main thread when {@code field} advances. */
    public void onFieldAdvanced(String field, Runnable handler) {
        if (field == null || handler == null) return;
        fieldHandlers.put(field, handler);
    }

    /** Runs on the main thread at each fetch of the cursor (the hub's other checks ride on the poll). */
    public void setPollListener(Runnable listener) {
        pollListener = listener;
    }

    /**
     * Fetch the sync cursor once. For each field whose value advanced past
     * what we last persisted, stores the new value and fires the registered
     * handler. A call made while a request is still in flight is ignored.
     */
    public void sync() {
        // Only one fetch runs at a time. A call made while inFlight is set returns without
        // fetching, and only the two callbacks below clear the flag.
        if (!inFlight.compareAndSet(false, true)) return;
        if (pollListener != null) pollListener.run();
        apiService.fetchSyncCursor(new HubApiService.SyncCursorCallback() {
            @Override
            public void onSuccess(Map<String, Long> cursor) {
                // The finally clears inFlight even when applyCursor throws. Without it, every
                // later sync() would be dropped.
                try {
                    applyCursor(cursor);
                } finally {
                    inFlight.set(false);
                }
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "fetchSyncCursor failed: " + message);
                inFlight.set(false);
            }
        });
    }

    private void applyCursor(Map<String, Long> cursor) {
        if (cursor == null || cursor.isEmpty()) return;
        SharedPreferences.Editor edit = prefs.edit();
        boolean any = false;
        for (Map.Entry<String, Long> e : cursor.entrySet()) {
            final String field = e.getKey();
            // A null value counts as 0. That never exceeds the stored value (default 0), so it
            // never fires.
            long current = e.getValue() != null ? e.getValue() : 0L;
            long previous = prefs.getLong(FIELD_PREFIX + field, 0L);
            // Only a strict increase fires. For example, with 120 stored and 118 received, 120
            // stays stored and nothing runs.
            if (current > previous) {
                any = true;
                Log.i(TAG, "field '" + field + "' advanced " + previous + " -> " + current
                        + (fieldHandlers.containsKey(field) ? " (firing handler)" : " (no handler registered)"));
                // The new value is stored whether or not a handler is registered or succeeds, so
                // the same advance is not reported again.
                edit.putLong(FIELD_PREFIX + field, current);
                Runnable handler = fieldHandlers.get(field);
                if (handler != null) {
                    // The handler runs later on the main looper, after the edit is applied. A
                    // throwing handler is only logged, so it cannot stop the main looper.
                    mainHandler.post(() -> {
                        try { handler.run(); }
                        catch (Throwable t) { Log.w(TAG, "Handler for '" + field + "' threw: " + t.getMessage()); }
                    });
                }
            }
        }
        // All advanced fields go out in one write, and nothing is written when none advanced.
        if (any) edit.apply();
    }

    /**
     * Start a background poll loop. The first tick fires immediately on
     * the executor; subsequent ticks run every {@code intervalMs} thereafter.
     * A second call cancels and restarts the schedule.
     *
     * <p>Each tick posts {@link #sync()} onto the main looper.
     */
    public void startPeriodicSync(long intervalMs) {
        // Stopping first keeps a single schedule and executor alive.
        stopPeriodicSync();
        Log.d(TAG, "startPeriodicSync intervalMs=" + intervalMs + " handlers=" + fieldHandlers.keySet());
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        // A tick only posts sync() to the main thread, so the delay counts from the post, not from
        // the fetch. Ticks that arrive while a fetch is pending are dropped by inFlight.
        pollFuture = pollExecutor.scheduleWithFixedDelay(
                () -> mainHandler.post(this::sync),
                0L, intervalMs, TimeUnit.MILLISECONDS);
    }

    /** Stop the background poll loop. Safe to call when not started. */
    public void stopPeriodicSync() {
        if (pollFuture != null) {
            pollFuture.cancel(false);
            pollFuture = null;
        }
        if (pollExecutor != null) {
            pollExecutor.shutdownNow();
            pollExecutor = null;
        }
    }

    /** Reset all stored cursors (treat user as if they've never synced). */
    public void clear() {
        // This wipes every stored field value, so the next sync fires each registered field whose
        // value is above 0. Handlers stay registered.
        prefs.edit().clear().apply();
    }

    /** Release the executor + drop handlers. Call on lifecycle destroy. */
    public void destroy() {
        stopPeriodicSync();
        // After this, sync() still stores advances but fires no handler.
        fieldHandlers.clear();
    }
}
