package com.renvaren.dmdplayground.devices.remote.obd.transport;

/**
 * Lifecycle events emitted by {@link ObdBluetoothTransport} as it connects,
 * initializes and loses the OBD-II Bluetooth connection.
 */
public interface ObdConnectionListener {

    /**
     * IDLE is only the initial value. ERROR and DISCONNECTED are reached from any state.
     */
    enum State {
        IDLE,
        CONNECTING,
        INITIALIZING,
        READY,
        DISCONNECTED,
        ERROR
    }

    /**
     * Not guaranteed to fire only on state changes — the detail argument may
     * carry an error reason even when the state is unchanged, so listeners
     * must tolerate repeated same-state calls. Callbacks arrive on the main thread.
     */
    void onStateChanged(State state, String detail);
}
