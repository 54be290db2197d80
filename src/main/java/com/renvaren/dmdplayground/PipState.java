package com.renvaren.dmdplayground;

/**
 * Global snapshot of Activity-wide Picture-in-Picture state.
 *
 * <p>Plain field-holder; consumers query {@link #isInPipMode()} for quick branch decisions.
 */
public final class PipState {

    /**
     * Volatile so a write from one thread is seen by reads on any other thread. It is a plain flag
     * with no further coordination.
     */
    private static volatile boolean inPipMode = false;

    private PipState() {
        // static-only
    }

    /** Current PiP state - true while the Activity is in Picture-in-Picture mode. */
    public static boolean isInPipMode() {
        return inPipMode;
    }

    public static void setInPipMode(boolean active) {
        inPipMode = active;
    }
}
