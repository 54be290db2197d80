package com.renvaren.dmdplayground.hub;

import android.os.SystemClock;
import android.util.Log;

/**
 * Lightweight process-wide signal: when a HUB-touching code path notices a
 * server/network problem it calls {@link #noteFailure()}, which marks the
 * connection as degraded for a short window. {@link #isDegraded()} reports
 * whether that window is still open; {@link #noteSuccess()} clears it.
 */
final class HubHealth {

    private static final String TAG = "HubHealth";
    private static final long DEGRADED_WINDOW_MS = 60_000; // 1 min

    /**
     * Zero means not degraded, because elapsedRealtime counts up from boot. volatile makes writes
     * visible across threads.
     */
    private static volatile long degradedUntilMs = 0;

    private HubHealth() {}

    static boolean isDegraded() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot open or close the window.
        return SystemClock.elapsedRealtime() < degradedUntilMs;
    }

    /** Mark the connection as degraded for {@link #DEGRADED_WINDOW_MS}. */
    static void noteFailure() {
        boolean wasDegraded = isDegraded();
        // Each failure pushes the end 60 s past now, so repeated failures keep the window open.
        degradedUntilMs = SystemClock.elapsedRealtime() + DEGRADED_WINDOW_MS;
        // Logged only when the state changes from healthy to degraded.
        if (!wasDegraded) {
            Log.w(TAG, "HUB marked degraded for " + DEGRADED_WINDOW_MS
                    + " ms — views will paint cached content up front");
        }
    }

    /** Clear degraded mode early (a successful op proves connectivity). */
    static void noteSuccess() {
        if (isDegraded()) {
            Log.d(TAG, "HUB answered — clearing degraded mark");
        }
        // Reset every time, even when not degraded.
        degradedUntilMs = 0;
    }
}
