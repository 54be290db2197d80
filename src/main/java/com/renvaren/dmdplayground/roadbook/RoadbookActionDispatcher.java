/*
 * Maps key codes to actions through prefs.lookupAction and runs them on the host. A repeatable
 * action, with repeat enabled, also schedules repeatTick on a main-thread handler. That tick
 * reruns the held action and reschedules itself until the same key is released or stopRepeat is
 * called. Only one held key is tracked.
 */
package com.renvaren.dmdplayground.roadbook;

import android.os.Handler;
import android.os.Looper;

/**
 * Dispatches keys to actions through {@link RoadbookPrefs}.
 *
 * <p>While a key is held, {@link RoadbookAction#isRepeatable()} actions are repeated on a timer.
 */
public class RoadbookActionDispatcher {

    public interface Host {
        void doAction(RoadbookAction action);
    }

    private final RoadbookPrefs prefs;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int heldKeyCode = 0;
    private RoadbookAction heldAction = null;

    public RoadbookActionDispatcher(RoadbookPrefs prefs, Host host) {
        this.prefs = prefs;
        this.host = host;
    }

    /** Call from Activity key handlers. Returns true when the event was consumed. */
    public boolean onKeyDown(int keyCode) {
        RoadbookAction action = prefs.lookupAction(keyCode);
        if (action == null) return false;

        host.doAction(action);
        if (action.isRepeatable() && prefs.isKeyRepeatEnabled()) {
            heldKeyCode = keyCode;
            heldAction = action;
            // Cancels any pending tick, so a second key-down cannot start a parallel repeat chain.
            handler.removeCallbacks(repeatTick);
            // The interval is floored at 30 ms; for example, a preference of 10 gives 30.
            handler.postDelayed(repeatTick, Math.max(30, prefs.getKeyRepeatIntervalMs()));
        }
        return true;
    }

    public boolean onKeyUp(int keyCode) {
        if (heldKeyCode == keyCode) {
            stopRepeat();
            return true;
        }
        // Releasing a mapped key that is not held is still reported as consumed.
        return prefs.lookupAction(keyCode) != null;
    }

    public void stopRepeat() {
        handler.removeCallbacks(repeatTick);
        heldKeyCode = 0;
        heldAction = null;
    }

    private final Runnable repeatTick = new Runnable() {
        @Override public void run() {
            // Guards against a tick that runs after stopRepeat has cleared the action.
            if (heldAction == null) return;
            host.doAction(heldAction);
            // The interval is read again on each tick, so a changed preference takes effect during
            // a hold.
            handler.postDelayed(this, Math.max(30, prefs.getKeyRepeatIntervalMs()));
        }
    };
}
