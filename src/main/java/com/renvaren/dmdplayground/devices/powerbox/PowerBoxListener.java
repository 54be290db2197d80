package com.renvaren.dmdplayground.devices.powerbox;

/**
 * Subscriber to live PowerBox state.
 */
public interface PowerBoxListener {
    /** {@code on}: whether the switch channel is on. */
    void onSwitchState(int channel, boolean on);

    /** {@code engaged}: whether the contactor is engaged. */
    void onContactorState(int contactor, boolean engaged);

    /** Active profile slot index. */
    void onSelectedProfile(int selectedProfile);

    /**
     * Abstract like the three above, so every implementation must handle it; only the connection
     * and switch-name callbacks have defaults.
     */
    void onIdleState(boolean idle);

    /**
     * Fires on PowerBox connect/disconnect. {@code true} = connected,
     * {@code false} = disconnected. Default no-op.
     */
    default void onPowerBoxConnectionChanged(boolean connected) {}

    /**
     * Name of a switch channel. Default no-op for callers that don't
     * render per-switch labels.
     */
    default void onSwitchName(int channel, String name) {}
}
