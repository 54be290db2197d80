package com.renvaren.dmdplayground.devices.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Gesture recogniser for the remote buttons. Turns raw key DOWN/UP
 * events into short, long and double-tap dispatches.
 *
 * <pre>
 *   DOWN
 *     ├─ same key tapped within DOUBLE_TAP_WINDOW_MS and a
 *     │  double-tap binding exists                          → DOUBLE
 *     ├─ hold timer fires at LONG_PRESS_THRESHOLD_MS        → LONG
 *     │     and the following UP fires nothing
 *     └─ UP before LONG_PRESS_THRESHOLD_MS
 *           ├─ no double-tap binding                       → SHORT now
 *           └─ double-tap binding                          → SHORT after
 *                 DOUBLE_TAP_WINDOW_MS unless a second DOWN arrives first
 * </pre>
 *
 * <p>Timers are scheduled on a main-looper {@link Handler}.
 */
public class DeviceButtonsHandler {

    /** How long after a tap-release we'll wait for a second tap before firing short. */
    private static final long DOUBLE_TAP_WINDOW_MS = 300L;
    /** Hold threshold past DOWN that promotes the press to a hold (= long-press) gesture. */
    private static final long LONG_PRESS_THRESHOLD_MS = 800L;

    /**
     * Gestures from onKeyDown/onKeyUp reach the listener on the caller's thread. Gestures fired by
     * the hold or double-tap timers arrive on the main looper.
     */
    public interface Listener {
        void onButtonFunction(int keyCode, int functionId, boolean isLong);
        /**
         * A user-defined action target fired for a button gesture.
         * Resolved from the map's double-tap, short or long action.
         */
        void onButtonDoubleTap(int keyCode, String target);
    }

    private final DeviceButtonsMap map;
    private final Listener listener;
    private final Handler handler;

    // Single-tap pending decision: we wait DOUBLE_TAP_WINDOW_MS after
    // a tap-release to see if another tap is coming.
    private Runnable pendingShort;
    // Hold timer: if the user holds past LONG_PRESS_THRESHOLD_MS we
    // fire LONG and suppress any UP that arrives afterwards.
    private Runnable pendingLong;

    // Tracks the most-recent key currently in a DOWN state. -1 when
    // nothing is held.
    private int downKeyCode = -1;
    private long downAtMs;
    // Set once the long action has fired for the current DOWN.
    private boolean longFired;
    // Last tap-release. Used to decide if THIS tap completes a
    // double-tap.
    private int lastTapKeyCode = -1;
    private long lastTapAtMs;

    /**
     * The timers change the same unsynchronised fields on the main thread, so key events delivered
     * on another thread would race with them.
     */
    public DeviceButtonsHandler(DeviceButtonsMap map, Listener listener) {
        this.map = map;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Raw DOWN dispatch — start hold timer, remember key + time. */
    public void onKeyDown(int keyCode) {
        android.util.Log.i("DeviceButtons", "handler DOWN key=" + keyCode + " t=" + now());
        // A fresh DOWN drops any hold timer still pending from an earlier press.
        cancelPendingLong();

        // A DOWN on a second key replaces the first, so the first key's later UP is ignored as
        // mismatched.
        downKeyCode = keyCode;
        downAtMs = now();
        longFired = false;

        // Quick prior-tap → this DOWN within DOUBLE_TAP_WINDOW
        // completes a double-tap, no need to wait for hold-promotion.
        if (keyCode == lastTapKeyCode
                && (now() - lastTapAtMs) <= DOUBLE_TAP_WINDOW_MS) {
            // Clearing this stops a third quick tap from completing another double-tap.
            lastTapKeyCode = -1;   // consume
            // Drops the deferred short queued by the first tap so that only the double fires.
            cancelPendingShort();
            // A double-tap action target wins over a double-tap function.
            String dt = map.getDoubleTapAction(keyCode);
            if (!dt.isEmpty()) {
                downKeyCode = -1;
                listener.onButtonDoubleTap(keyCode, dt);
                return;
            }
            int dtFn = map.getDoubleTapFunction(keyCode);
            if (dtFn != DeviceButtonsMap.FN_DO_NOTHING) {
                downKeyCode = -1;      // swallow the eventual UP
                listener.onButtonFunction(keyCode, dtFn, /*isLong=*/false);
                return;
            }
            // No double-tap binding — fall through to ordinary hold
            // detection so the button can still be long-pressed.
        }

        // An UP or any new DOWN already cancels this timer. The key check is a second guard
        // against running after a release.
        pendingLong = () -> {
            pendingLong = null;
            if (downKeyCode != keyCode) return;   // released in time
            longFired = true;
            fireSlot(keyCode, true);
        };
        // Example: a DOWN at t=1000 ms fires the long slot at t=1800 ms if no UP or new DOWN came
        // first.
        handler.postDelayed(pendingLong, LONG_PRESS_THRESHOLD_MS);
    }

    /**
     * Fire the short or long slot of a key: its action target if one is
     * set, otherwise its stock function.
     */
    private void fireSlot(int keyCode, boolean isLong) {
        android.util.Log.i("DeviceButtons", "fireSlot key=" + keyCode + " long=" + isLong + " t=" + now());
        String action = isLong ? map.getLongAction(keyCode) : map.getShortAction(keyCode);
        if (!action.isEmpty()) {
            listener.onButtonDoubleTap(keyCode, action);
        } else {
            listener.onButtonFunction(keyCode,
                    isLong ? map.getLongFunction(keyCode) : map.getShortFunction(keyCode),
                    isLong);
        }
    }

    /** Raw UP dispatch — fires the short action now or after the double-tap window. */
    public void onKeyUp(int keyCode) {
        android.util.Log.i("DeviceButtons", "handler UP key=" + keyCode + " t=" + now()
                + " heldMs=" + (now() - downAtMs) + " longFired=" + longFired);
        // This also swallows the UP after a double-tap fired, because that path clears
        // downKeyCode.
        if (downKeyCode != keyCode) {
            // Mismatched DOWN/UP — ignore.
            return;
        }
        downKeyCode = -1;
        cancelPendingLong();

        if (longFired) return;   // long action already dispatched

        long heldMs = now() - downAtMs;
        // Reachable when the main looper ran the hold timer late. The timer was just cancelled, so
        // neither short nor long fires.
        if (heldMs >= LONG_PRESS_THRESHOLD_MS) {
            // Held past the threshold without the hold timer firing.
            // Never fire short here.
            return;
        }

        // Short-press eligible — open a DOUBLE_TAP_WINDOW_MS
        // window during which a second tap on the same key
        // promotes the gesture to double.
        lastTapKeyCode = keyCode;
        // The window runs from the release: an UP at 2000 ms lets a DOWN up to 2300 ms count as
        // the second tap.
        lastTapAtMs = now();
        // Without a double-tap binding there is nothing to wait for.
        if (!map.hasDoubleTapBinding(keyCode)) {
            fireSlot(keyCode, /*isLong=*/false);
            return;
        }
        // Only one deferred short is kept. A short still pending from an earlier tap is dropped,
        // not fired.
        cancelPendingShort();
        pendingShort = () -> {
            pendingShort = null;
            fireSlot(keyCode, /*isLong=*/false);
        };
        handler.postDelayed(pendingShort, DOUBLE_TAP_WINDOW_MS);
    }

    private void cancelPendingShort() {
        if (pendingShort != null) {
            handler.removeCallbacks(pendingShort);
            pendingShort = null;
        }
    }

    private void cancelPendingLong() {
        if (pendingLong != null) {
            handler.removeCallbacks(pendingLong);
            pendingLong = null;
        }
    }

    private long now() {
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or shrink the windows.
        return SystemClock.uptimeMillis();
    }
}
