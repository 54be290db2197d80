/*
 * Keeps one GATT connection to a PowerBox over the UART service, turning switch toggles into
 * written lines and notifications into listener events. connect() drops any earlier link and opens
 * an LE GATT with autoConnect. Once connected, service discovery picks the RX and TX
 * characteristics and enables TX notifications. Only after that descriptor write completes, or
 * when TX has no descriptor, is the client marked connected and a state query sent. Notifications
 * are split into lines and parsed. Connection changes and parsed reports are posted to the main
 * thread for every listener.
 */
package com.renvaren.dmdplayground.devices.powerbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE connection to a DMD PowerBox (relay switch box) over the Nordic UART service.
 * <p>
 * Only what the Home power box row needs: the connection state, toggling a switch and the
 * {@link PowerBoxListener} fan-out of the box's reports. Listener callbacks arrive on the main
 * thread.
 * <p>
 * The box's wire format is not part of this code base; this client speaks newline-terminated
 * ASCII lines over the UART: it writes {@code T<n>} to toggle switch {@code n} (1-based) and
 * {@code ?} to ask for the full state after connecting; the box reports {@code S<n>=<0|1>}
 * (switch state), {@code N<n>=<name>} (switch name), {@code C<n>=<0|1>} (contactor),
 * {@code P=<n>} (selected profile) and {@code I=<0|1>} (idle).
 */
@SuppressLint("MissingPermission")
public class PowerBoxClient {

    private static final String TAG = "PowerBoxClient";

    /** Nordic UART service; the PowerBox advertises it (see PowerBoxScanner). */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** UART RX: the app writes here. */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** UART TX: the box notifies here. */
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor, which must be written for the
     * box to start sending notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners may add or remove themselves during a main-thread delivery loop.
     */
    private final CopyOnWriteArrayList<PowerBoxListener> listeners = new CopyOnWriteArrayList<>();
    /** Bytes of a report line not yet terminated; touched on the GATT callback thread only. */
    private final StringBuilder lineBuffer = new StringBuilder();

    /**
     * Set by the caller's thread in connect and disconnect. send() reads it once into a local.
     */
    private BluetoothGatt gatt;
    /**
     * Set when services are found and cleared on disconnect. Until it is set, send() writes
     * nothing.
     */
    private BluetoothGattCharacteristic rxChar;
    /**
     * Volatile because it is written from the GATT callback thread and read by callers of send and
     * isConnected.
     */
    private volatile boolean connected = false;

    public PowerBoxClient(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void addListener(PowerBoxListener listener) {
        // addIfAbsent keeps one registration per listener, so no listener hears an event twice.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(PowerBoxListener listener) {
        listeners.remove(listener);
    }

    /** True once the UART is ready: connected, services found and reports subscribed. */
    public boolean isConnected() {
        return connected;
    }

    /** Connects to the box with the given Bluetooth address (as found by PowerBoxScanner). */
    public void connect(String address) {
        // Closes any previous GATT first, and notifies listeners of the disconnect if one was
        // connected.
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or a null address, the client is left disconnected and gatt stays null.
        if (adapter == null || address == null) return;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // With autoConnect true, Android makes the connection whenever the box is in range instead
        // of failing after a short attempt.
        gatt = device.connectGatt(appContext, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        // The fields are cleared before the old GATT is closed, so a concurrent send() already
        // sees no link.
        gatt = null;
        rxChar = null;
        if (g != null) {
            // Separate try blocks, so close() still runs when disconnect() throws.
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
        setConnected(false);
    }

    /** Flips switch {@code switchNumber} (1-based); the new state comes back as a report. */
    public void toggleSwitch(int switchNumber) {
        // Switch 3, for example, is sent as the bytes of "T3\n".
        send("T" + switchNumber);
    }

    private void send(String line) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = rxChar;
        // Lines sent while the UART is not ready are dropped, not queued.
        if (g == null || c == null || !connected) return;
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue((line + "\n").getBytes(StandardCharsets.US_ASCII));
        // A false return, for example while another GATT operation is pending, is only logged. The
        // line is not retried.
        if (!g.writeCharacteristic(c)) Log.w(TAG, "Write failed: " + line);
    }

    private void setConnected(boolean now) {
        // Only real transitions are posted, so repeated disconnects notify listeners once.
        if (connected == now) return;
        connected = now;
        // The captured value `now` is delivered, not the field, so listeners see each transition
        // in the order it happened.
        mainHandler.post(() -> {
            for (PowerBoxListener l : listeners) l.onPowerBoxConnectionChanged(now);
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is not closed here, so the same object gets the next automatic
                // connection. Only disconnect() closes it.
                rxChar = null;
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService uart = g.getService(RX_SERVICE_UUID);
            // Without the service, the client stays not connected and nothing further happens on
            // this link.
            if (uart == null) {
                Log.w(TAG, "No UART service on " + g.getDevice().getAddress());
                return;
            }
            rxChar = uart.getCharacteristic(RX_CHAR_UUID);
            BluetoothGattCharacteristic tx = uart.getCharacteristic(TX_CHAR_UUID);
            if (rxChar == null || tx == null) return;
            // Enabling locally only routes notifications to this callback. The box sends them
            // after the descriptor write below.
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            } else {
                // With no descriptor to write, the UART counts as ready at once.
                onUartReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Waiting for this callback means the state query goes out only after notifications
            // are on, so its replies are not missed.
            if (CCCD_UUID.equals(d.getUuid())) onUartReady();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (!TX_CHAR_UUID.equals(c.getUuid())) return;
            byte[] value = c.getValue();
            if (value == null) return;
            // A notification can end mid-line. If "S1=" arrives and then "1\nS2=0\n", the first
            // chunk waits in the buffer and the second completes "S1=1" and "S2=0".
            lineBuffer.append(new String(value, StandardCharsets.US_ASCII));
            int nl;
            while ((nl = lineBuffer.indexOf("\n")) >= 0) {
                // trim also removes a trailing carriage return when the box ends lines with CR LF.
                String line = lineBuffer.substring(0, nl).trim();
                lineBuffer.delete(0, nl + 1);
                if (!line.isEmpty()) handleReport(line);
            }
        }
    };

    private void onUartReady() {
        // Connected must be set first, because send() refuses to write while not connected.
        setConnected(true);
        // Asks the box to report its whole state, which then arrives as ordinary report lines.
        send("?");
    }

    /** Parses one report line and tells the listeners on the main thread. */
    private void handleReport(String line) {
        int eq = line.indexOf('=');
        // Rejects lines without '=' and lines that start with it. "N2=Lights" gives kind 'N',
        // index "2" and value "Lights". "P=3" gives an empty index and value "3".
        if (eq < 1) return;
        char kind = line.charAt(0);
        String index = line.substring(1, eq);
        String value = line.substring(eq + 1);
        try {
            switch (kind) {
                case 'S': {
                    int n = Integer.parseInt(index);
                    // Any value other than exactly "1" counts as off.
                    boolean on = "1".equals(value);
                    post(l -> l.onSwitchState(n, on));
                    break;
                }
                case 'N': {
                    int n = Integer.parseInt(index);
                    // The value is everything after the first '=', so a name may itself contain
                    // '='.
                    post(l -> l.onSwitchName(n, value));
                    break;
                }
                case 'C': {
                    int n = Integer.parseInt(index);
                    boolean engaged = "1".equals(value);
                    post(l -> l.onContactorState(n, engaged));
                    break;
                }
                case 'P': {
                    // For P, the number is read from the value, not the index.
                    int profile = Integer.parseInt(value);
                    post(l -> l.onSelectedProfile(profile));
                    break;
                }
                case 'I': {
                    boolean idle = "1".equals(value);
                    post(l -> l.onIdleState(idle));
                    break;
                }
                default:
                    // Unknown report kinds are ignored silently.
                    break;
            }
        } catch (NumberFormatException e) {
            // A non-numeric index or profile, such as "Sx=1", drops only that line.
            Log.w(TAG, "Bad report: " + line);
        }
    }

    private interface Event {
        /**
         * One parsed report, ready to be handed to each listener in turn.
         */
        void deliver(PowerBoxListener l);
    }

    private void post(Event e) {
        // Events go through the main handler queue, so listeners receive reports in arrival order.
        mainHandler.post(() -> {
            for (PowerBoxListener l : listeners) e.deliver(l);
        });
    }
}
