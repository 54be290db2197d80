/*
 * Counts consecutive 401 answers from the legacy servers in process-wide static state guarded by
 * LOCK. It fires SessionExpiredBus once per arming and is re-armed by reset().
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

/**
 * Watches the HTTP codes of the servers outside /api/ios (profile sync, personal
 * progress, signature tracks), which authenticate with the hub token but are not
 * covered by HubAuthenticator's session handling (their 401s are best-effort there).
 *
 * A single 401 may be transient, so only {@link #CONSECUTIVE_401_LIMIT} 401 answers
 * in a row count as a dead session and fire {@link SessionExpiredBus}, once. Any 2xx
 * answer clears the count. {@link #reset()} re-arms the monitor after a fresh sign-in.
 */
public final class LegacyServerAuthMonitor {

    private static final String TAG = "LegacyServerAuth";
    private static final int CONSECUTIVE_401_LIMIT = 3;

    private static final Object LOCK = new Object();
    /**
     * Static, so every caller in the process shares one count and one fired flag.
     */
    private static int consecutive401 = 0;
    private static boolean fired = false;

    private LegacyServerAuthMonitor() {}

    /** Records the status code of one response from a legacy server. */
    public static void recordResponse(int httpCode) {
        // The decision is made under the lock, but the log and the bus call happen after it is
        // released, so bus listeners never run while LOCK is held.
        boolean fire = false;
        synchronized (LOCK) {
            if (httpCode >= 200 && httpCode < 300) {
                consecutive401 = 0;
            } else if (httpCode == 401) {
                consecutive401++;
                // For the codes 401, 401, 500, 401 the count reaches 3 and fires, because the 500
                // neither resets nor counts. Further 401s keep counting but cannot fire again
                // until reset().
                if (consecutive401 >= CONSECUTIVE_401_LIMIT && !fired) {
                    fired = true;
                    fire = true;
                }
            }
            // Other codes (server errors, 404, ...) say nothing about the session.
        }
        if (fire) {
            Log.w(TAG, CONSECUTIVE_401_LIMIT + " consecutive 401 from legacy servers — session expired");
            SessionExpiredBus.fire();
        }
    }

    /** Clears the count and re-arms the one-shot signal (after a successful sign-in). */
    public static void reset() {
        synchronized (LOCK) {
            consecutive401 = 0;
            fired = false;
        }
    }
}
