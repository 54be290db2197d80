package com.renvaren.dmdplayground.map.gpx;

import android.os.SystemClock;
import android.util.Log;

/**
 * Process-wide memory of whether the remote router failed recently.  After a
 * network failure the router is considered hostile for {@link #HOSTILE_WINDOW_MS},
 * during which routes go straight to the offline engine.
 */
final class RemoteRouterHealth {

    private static final String TAG = "RemoteRouterHealth";

    /** How long the router stays hostile after a failure. */
    private static final long HOSTILE_WINDOW_MS = 60_000L;

    /**
     * Deadline on the elapsedRealtime clock, which is monotonic and unaffected by wall-clock
     * changes. 0 means healthy because that clock is never negative. volatile so every thread sees
     * the latest deadline.
     */
    private static volatile long hostileUntilMs = 0L;

    private RemoteRouterHealth() {}

    static boolean isHostile() {
        return SystemClock.elapsedRealtime() < hostileUntilMs;
    }

    /** Milliseconds of hostility remaining (0 when healthy). */
    static long remainingMs() {
        return Math.max(0L, hostileUntilMs - SystemClock.elapsedRealtime());
    }

    /**
     * Record a network failure: the router is hostile for {@link #HOSTILE_WINDOW_MS}.
     * Safe to call repeatedly — each failure renews the window.
     */
    static void noteNetworkFailure() {
        // Checked before renewing, so the warning is logged only on the change from healthy to
        // hostile and not on every failure.
        boolean wasHealthy = !isHostile();
        hostileUntilMs = SystemClock.elapsedRealtime() + HOSTILE_WINDOW_MS;
        if (wasHealthy) {
            Log.w(TAG, "Router marked hostile for " + HOSTILE_WINDOW_MS
                    + " ms — subsequent routes go straight to the offline engine");
        }
    }

    /** Record a successful router response: healthy immediately. */
    static void noteSuccess() {
        if (isHostile()) {
            Log.d(TAG, "Router answered — clearing hostile mark");
        }
        hostileUntilMs = 0L;
    }

    /** Clears the hostile mark. */
    static void reset() {
        hostileUntilMs = 0L;
    }
}
