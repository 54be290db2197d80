package com.renvaren.dmdplayground.devices.camera.gopro;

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

import com.renvaren.dmdplayground.devices.camera.CameraBleExecutor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * BLE transport to a single GoPro. Handles GATT discovery and owns no
 * business logic — writes/notifications are exposed via the
 * {@link Listener} callbacks and the {@link Channel} routing enum.
 */
class GoproBleTransport {

    private static final String TAG = "GOPRO-BLE";

    /** GoPro proprietary 16-bit service-class UUID. Use this in scan filters. */
    static final UUID SERVICE_UUID =
        UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb");

    // Characteristics — all live under FEA6 service.
    private static final UUID CMD_REQ_UUID   =
        UUID.fromString("b5f90072-aa8d-11e3-9046-0002a5d5c51b");   // write
    private static final UUID CMD_RSP_UUID   =
        UUID.fromString("b5f90073-aa8d-11e3-9046-0002a5d5c51b");   // notify
    private static final UUID QUERY_REQ_UUID =
        UUID.fromString("b5f90076-aa8d-11e3-9046-0002a5d5c51b");   // write
    private static final UUID QUERY_RSP_UUID =
        UUID.fromString("b5f90077-aa8d-11e3-9046-0002a5d5c51b");   // notify

    // Standard Client Characteristic Configuration Descriptor for enabling notify.
    private static final UUID CCCD_UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int REQUESTED_MTU = 185;

    public enum Channel { COMMAND, QUERY }

    public interface Listener {
        void onTransportReady();
        void onTransportClosed();
        void onNotification(Channel ch, byte[] bytes);
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile BluetoothGatt gatt;
    private volatile String lastAddress;
    private Listener listener;

    // Discovered characteristics, filled after service discovery.
    private BluetoothGattCharacteristic cmdReqChar;
    private BluetoothGattCharacteristic cmdRspChar;
    private BluetoothGattCharacteristic queryReqChar;
    private BluetoothGattCharacteristic queryRspChar;

    /** Pacing gap between writes. */
    private static final int WRITE_GAP_MS = 15;

    /** Connect budget after a failed connect — 3 total attempts, i.e. up
     *  to 2 retries. connectAttempts resets to 0 once the transport is
     *  ready. */
    private static final int MAX_CONNECT_ATTEMPTS = 3;
    private static final long RETRY_BACKOFF_MS = 700;

    private int connectAttempts = 0;
    private boolean transportReady = false;
    /** True only after {@link #disconnect()} — a deliberate close that
     *  should NOT trigger the auto-retry path. */
    private volatile boolean intentionalClose = false;

    /** Retry hook scheduled after a failed connect. Runs on
     *  {@link CameraBleExecutor} because GATT work is BLE-thread-only. */
    private final Runnable retryRunnable = () ->
        CameraBleExecutor.post(this::openGatt);

    GoproBleTransport(Context context) {
        this.appContext = context.getApplicationContext();
    }

    void setListener(Listener l) { this.listener = l; }

    /**
     * Connect to a GoPro by MAC. Actual GATT work happens on
     * {@link CameraBleExecutor}, the single-thread executor that every
     * BLE mutation in the camera feature goes through.
     */
    void connect(String address) {
        // Cancel any retry pending from a previous connect attempt — a
        // fresh connect() call replaces any in-flight retry.
        mainHandler.removeCallbacks(retryRunnable);
        // A new connect gets the full three-attempt budget and clears the intentionalClose left by
        // an earlier disconnect().
        this.lastAddress = address;
        this.connectAttempts = 0;
        this.transportReady = false;
        this.intentionalClose = false;
        // Teardown then open, both on the BLE thread in one post, so any
        // queued BLE work can't race ahead of our close.
        CameraBleExecutor.post(() -> {
            closeGattOnly();
            openGatt();
        });
    }

    /** Actual gattConnect call. BLE thread only. */
    private void openGatt() {
        // Stops a retry that was already handed to the BLE executor when disconnect() ran, which
        // removeCallbacks cannot cancel.
        if (intentionalClose) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || lastAddress == null) return;
        BluetoothDevice device = adapter.getRemoteDevice(lastAddress);
        gatt = device.connectGatt(appContext, /*autoConnect=*/ true, gattCallback,
                                  BluetoothDevice.TRANSPORT_LE);
    }

    /** Close the GATT and clear characteristic refs and pending writes
     *  without firing a disconnect callback to the listener. No-op on the
     *  GATT if none is open. BLE thread only. */
    private void closeGattOnly() {
        BluetoothGatt g = gatt;
        // gatt is cleared first so a pumpWrites already scheduled on the main handler finds no
        // GATT and stops.
        gatt = null;
        cmdReqChar   = null;
        cmdRspChar   = null;
        queryReqChar = null;
        queryRspChar = null;
        synchronized (writeQueue) {
            writeQueue.clear();
            // Resetting writing lets the next write() restart the pump; frames queued for the old
            // connection are discarded, not sent on the new one.
            writing = false;
        }
        if (g != null) {
            // Clear Android's cached GATT so the next gattConnect re-
            // discovers services.
            try { refreshGattCache(g); } catch (Exception ignored) {}
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); }     catch (Exception ignored) {}
        }
    }

    /** Close the GATT and stop any auto-reconnect. */
    void disconnect() {
        intentionalClose = true;
        mainHandler.removeCallbacks(retryRunnable);
        // Teardown goes through the same single-thread BLE executor as
        // the connect path, so it is ordered with other queued BLE work.
        CameraBleExecutor.post(this::closeGattOnly);
    }

    // ---- writes -------------------------------------------------------

    /** Serialise all writes through one queue, paced by {@link #pumpWrites}. */
    void write(Channel ch, byte[] bytes) {
        // Null or empty payloads are dropped silently.
        if (bytes == null || bytes.length == 0) return;
        synchronized (writeQueue) {
            writeQueue.add(new PendingWrite(bytes, ch));
            // Starts the pump only when it is idle; later frames are sent by the pump's own
            // delayed reposts, so only one write chain runs at a time.
            if (!writing) pumpWrites();
        }
    }

    /** Multi-byte-message variant: packs into GoPro frames + writes each. */
    void writeMessage(Channel ch, byte[] messageBytes) {
        // Each frame takes the queue lock separately, so frames from two threads calling this at
        // once can interleave.
        for (byte[] frame : GoproPacket.pack(messageBytes)) {
            write(ch, frame);
        }
    }

    private static final class PendingWrite {
        final byte[] bytes;
        final Channel ch;
        PendingWrite(byte[] bytes, Channel ch) { this.bytes = bytes; this.ch = ch; }
    }
    private final Deque<PendingWrite> writeQueue = new ArrayDeque<>();
    private volatile boolean writing = false;

    private void pumpWrites() {
        synchronized (writeQueue) {
            BluetoothGatt g = gatt;
            if (writeQueue.isEmpty() || g == null) {
                writing = false;
                return;
            }
            PendingWrite next = writeQueue.pollFirst();
            BluetoothGattCharacteristic target = (next.ch == Channel.COMMAND) ?
                cmdReqChar : queryReqChar;
            // The polled frame is dropped here and the rest of the queue is kept; the next write()
            // restarts the pump from the following frame.
            if (target == null) {
                Log.w(TAG, "write target characteristic missing for " + next.ch);
                writing = false;
                return;
            }
            writing = true;
            target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            target.setValue(next.bytes);
            // A rejected write goes back to the head and is retried every 50ms with no limit,
            // until it is accepted or closeGattOnly clears the queue.
            if (!g.writeCharacteristic(target)) {
                Log.w(TAG, "writeCharacteristic returned false, retrying after gap");
                // Put the frame back so the retry sends it again.
                writeQueue.addFirst(next);
                mainHandler.postDelayed(this::pumpWrites, 50);
            } else {
                // Writes use the no-response type and onCharacteristicWrite is not awaited, so
                // this fixed 15ms gap is the only pacing between frames.
                mainHandler.postDelayed(this::pumpWrites, WRITE_GAP_MS);
            }
        }
    }

    // ---- GATT callback ------------------------------------------------

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "GATT connected, discovering services");
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "GATT disconnected (status=" + status + ")");
                // A non-success disconnect before the transport became
                // ready is retried after a short backoff, as long as we
                // have a target. Capped at MAX_CONNECT_ATTEMPTS to avoid
                // infinite loops on a real failure.
                boolean expected133 = !intentionalClose
                    && !transportReady
                    && status != BluetoothGatt.GATT_SUCCESS
                    && lastAddress != null
                    && (connectAttempts + 1) < MAX_CONNECT_ATTEMPTS;

                // closeGattOnly also clears Android's cached GATT, which
                // the retry runnable then forces through a fresh discover.
                closeGattOnly();
                if (expected133) {
                    connectAttempts++;
                    Log.i(TAG, "connect failed (status=" + status
                        + "), retry " + connectAttempts + "/"
                        + (MAX_CONNECT_ATTEMPTS - 1) + " in "
                        + RETRY_BACKOFF_MS + "ms");
                    // Posted on the main handler so connect() and disconnect() can cancel it with
                    // removeCallbacks.
                    mainHandler.postDelayed(retryRunnable, RETRY_BACKOFF_MS);
                    return;
                }
                if (listener != null) {
                    // Posted only when no retry was scheduled, so a failing connect reports one
                    // close after its budget is spent.
                    mainHandler.post(listener::onTransportClosed);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Log.i(TAG, "MTU → " + mtu + " (status=" + status + ")");
            // Proceed to service discovery.
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery or a missing service or characteristic only logs; the link stays
            // open and onTransportReady is never posted.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "service discovery failed: " + status);
                return;
            }
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                Log.w(TAG, "FEA6 service not found on " + g.getDevice().getAddress());
                return;
            }
            cmdReqChar   = svc.getCharacteristic(CMD_REQ_UUID);
            cmdRspChar   = svc.getCharacteristic(CMD_RSP_UUID);
            queryReqChar = svc.getCharacteristic(QUERY_REQ_UUID);
            queryRspChar = svc.getCharacteristic(QUERY_RSP_UUID);
            if (cmdReqChar == null || cmdRspChar == null
                    || queryReqChar == null || queryRspChar == null) {
                Log.w(TAG, "One of the GoPro GATT characteristics is missing");
                return;
            }
            // Subscribe to command-response first; the query-response
            // subscription is chained from onDescriptorWrite.
            enableNotify(g, cmdRspChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g,
                                      BluetoothGattDescriptor d,
                                      int status) {
            // Chain notify enables: command-response → query-response → ready.
            if (!CCCD_UUID.equals(d.getUuid())) return;
            UUID charUuid = d.getCharacteristic().getUuid();
            // Ready is reached only after both descriptor writes come back, in this order; their
            // write status is not checked.
            if (CMD_RSP_UUID.equals(charUuid)) {
                enableNotify(g, queryRspChar);
            } else if (QUERY_RSP_UUID.equals(charUuid)) {
                // Once set, the retry path in onConnectionStateChange is off for the rest of this
                // connection.
                transportReady = true;
                // Reset so a later failed connect gets its own full
                // retry budget.
                connectAttempts = 0;
                if (listener != null) mainHandler.post(listener::onTransportReady);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic c,
                                          int status) {
            // Nothing to do; writes are paced by pumpWrites.
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic c) {
            // The value is read on the callback thread and that array is passed to the listener on
            // the main thread; notifications from other characteristics are ignored.
            byte[] value = c.getValue();
            if (value == null || value.length == 0) return;
            Channel ch;
            if (CMD_RSP_UUID.equals(c.getUuid())) ch = Channel.COMMAND;
            else if (QUERY_RSP_UUID.equals(c.getUuid())) ch = Channel.QUERY;
            else return;
            if (listener != null) {
                final Channel finalCh = ch;
                mainHandler.post(() -> listener.onNotification(finalCh, value));
            }
        }
    };

    private void enableNotify(BluetoothGatt g, BluetoothGattCharacteristic c) {
        g.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
        // Without a CCCD nothing is written, so onDescriptorWrite never fires for this
        // characteristic and the chain stops before ready.
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }
    }

    /** Android's BluetoothGatt caches the remote service table across
     *  connections. Calling the hidden refresh() forces Android to
     *  re-discover on the next connectGatt. */
    private void refreshGattCache(BluetoothGatt g) {
        try {
            // Looked up by reflection because refresh() is not public API; any failure is ignored
            // and closing continues.
            java.lang.reflect.Method m = g.getClass().getMethod("refresh");
            m.invoke(g);
        } catch (Throwable ignored) {
            // refresh() not available — fall through to Android's own logic.
        }
    }
}
