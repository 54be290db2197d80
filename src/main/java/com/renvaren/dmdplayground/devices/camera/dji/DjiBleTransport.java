/*
 * Opens a BLE GATT link to a camera, either by dialling it directly or by also opening a local
 * GATT server so the camera can connect back, and turns that link into a frame pipe. Setup is a
 * fixed chain of callbacks: connect, request the MTU, discover the FFF0 service, enable
 * notifications on FFF4, and then report onTransportReady. Outgoing frames are cut into MTU-sized
 * chunks on a shared queue and written one at a time. Incoming notifications are reassembled into
 * whole frames. Connection work runs on the CameraBleExecutor thread, pacing runs on the main
 * handler, and the listener is always called on the main thread.
 */
package com.renvaren.dmdplayground.devices.camera.dji;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.camera.CameraBleExecutor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

/**
 * BLE transport for DJI Action cameras. Connect and disconnect run on
 * {@link CameraBleExecutor}. Incoming notifications are frame-assembled,
 * then hopped to the main handler via {@link Listener}.
 */
public class DjiBleTransport {

    private static final String TAG = "DJI-BLE";

    /**
     * Each short UUID is expanded into the Bluetooth base UUID by uuid16, so 0xFFF0 becomes
     * 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID SERVICE_UUID = uuid16(0xFFF0);
    private static final UUID WRITE_UUID = uuid16(0xFFF5);
    private static final UUID NOTIFY_UUID = uuid16(0xFFF4);
    /**
     * This is the standard Client Characteristic Configuration descriptor, and writing it is what
     * turns notifications on at the camera.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The camera may grant less than this, and onMtuChanged stores whatever it actually grants.
     */
    private static final int REQUESTED_MTU = 500;
    /**
     * The BLE default ATT MTU, used until negotiation succeeds and again if it fails.
     */
    private static final int DEFAULT_MTU = 23;

    /**
     * All three methods are posted to the main looper, never called on a Bluetooth binder thread.
     */
    public interface Listener {
        void onTransportReady();
        void onFrameReceived(byte[] frame);
        void onTransportClosed();
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Listener listener;
    /**
     * This is volatile because the executor thread assigns it while the main-handler pump and the
     * GATT callbacks read it.
     */
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;

    // Write pacing
    private final Deque<byte[]> writeQueue = new ArrayDeque<>();
    /**
     * The delay between successful chunk writes; a refused write waits 50 ms before it is retried.
     */
    private static final int WRITE_GAP_MS = 10;
    /**
     * Starts at the default and is reset only by onMtuChanged, so chunk sizing before negotiation
     * uses 20 bytes.
     */
    private int mtu = DEFAULT_MTU;
    /**
     * True while a pump cycle is scheduled, so that sendFrame starts the pump only when it is
     * idle.
     */
    private volatile boolean writing = false;

    // Frame assembly buffer
    private final byte[] rxBuffer = new byte[2048];
    /**
     * The number of valid bytes at the front of rxBuffer, reset to zero whenever the client closes
     * or bad data arrives.
     */
    private int rxLen = 0;

    // Wake-accept: a GATT server is opened alongside the central dial so the
    // camera can connect back to us. The first matching inbound connection
    // opens a GATT client over that link.
    private volatile BluetoothGattServer gattServer;
    /**
     * Stored uppercase; when it is null, any inbound device is accepted.
     */
    private volatile String wakeAcceptTarget;   // expected camera MAC, or null
    /**
     * Reset to false by each wake-accept attempt and by closeGattServer.
     */
    private volatile boolean wakeClientStarted = false;

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Only connect events matter here, so disconnects on the server side are ignored.
            if (device == null || newState != BluetoothProfile.STATE_CONNECTED) return;
            String mac = device.getAddress();
            Log.i(TAG, "wake-accept: incoming connection from " + mac + " — camera connected to us");
            String target = wakeAcceptTarget;
            // The comparison ignores case, so a lowercase MAC reported by the stack still matches
            // the uppercased target.
            if (target != null && !target.equalsIgnoreCase(mac)) {
                Log.w(TAG, "wake-accept: incoming " + mac + " is not our target (" + target + ") — ignoring");
                return;
            }
            // Only the first inbound connection replaces the pending client dial.
            if (wakeClientStarted) return;
            // The flag is set before the post, so a second inbound connection arriving before the
            // executor runs is still rejected.
            wakeClientStarted = true;
            CameraBleExecutor.post(() -> {
                closeGattClient();
                Log.i(TAG, "wake-accept: opening GATT client over the camera-initiated link");
                // The client is opened with autoConnect false over the device that connected in;
                // it replaces the central dial that closeGattClient just tore down.
                gatt = device.connectGatt(appContext, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "GATT connected, requesting MTU");
                // Setup continues in onMtuChanged, and service discovery waits until the MTU is
                // known.
                g.requestMtu(REQUESTED_MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "GATT disconnected");
                // Capture the listener before tearing down the connection.
                Listener l = listener;
                // disconnect only posts to the executor, so the actual teardown happens later on
                // that thread.
                disconnect();
                if (l != null) mainHandler.post(l::onTransportClosed);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtuResult, int status) {
            // A failed negotiation falls back to 23 and does not abort setup.
            mtu = status == BluetoothGatt.GATT_SUCCESS ? mtuResult : DEFAULT_MTU;
            Log.i(TAG, "MTU negotiated: " + mtu);
            // Discovery runs whether or not MTU negotiation succeeded.
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A discovery failure, a missing service or a missing characteristic all end the same
            // way, by closing both halves and reporting onTransportClosed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failSetup();
                return;
            }

            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                Log.w(TAG, "Service FFF0 not found on " + g.getDevice().getAddress());
                failSetup();
                return;
            }

            writeChar = svc.getCharacteristic(WRITE_UUID);
            notifyChar = svc.getCharacteristic(NOTIFY_UUID);
            if (writeChar == null || notifyChar == null) {
                Log.w(TAG, "Required characteristics missing");
                failSetup();
                return;
            }

            // Notifications are enabled locally here, but the camera starts sending only after the
            // CCCD write below.
            g.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD_UUID);
            // When the descriptor is absent, no write is made, onDescriptorWrite never fires, and
            // onTransportReady is never reported.
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            // Readiness is signalled on any completed CCCD write, and the write status is not
            // checked.
            if (CCCD_UUID.equals(desc.getUuid())) {
                // Snapshot the listener before posting to main.
                Listener l = listener;
                if (l != null) mainHandler.post(l::onTransportReady);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (NOTIFY_UUID.equals(c.getUuid())) {
                byte[] data = c.getValue();
                // Empty or null notifications are dropped before they reach the reassembly buffer.
                if (data != null && data.length > 0) {
                    handleIncoming(data);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Writes are fire-and-forget with WRITE_NO_RESPONSE
        }
    };

    public DjiBleTransport(Context context) {
        // The application context is kept so that connectGatt and openGattServer do not hold a
        // caller's short-lived context.
        this.appContext = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void connect(String address) {
        connect(address, false);
    }

    @SuppressLint("MissingPermission")
    public void connect(String address, boolean autoConnect) {
        // Returns at once, and the outcome arrives later through onTransportReady or
        // onTransportClosed.
        CameraBleExecutor.post(() -> connectNow(address, autoConnect));
    }

    /** Runs on the {@link CameraBleExecutor} thread. */
    @SuppressLint("MissingPermission")
    private void connectNow(String address, boolean autoConnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            reportDeadDial("no Bluetooth adapter");
            return;
        }
        // Any previous client is closed before the new dial, so only one BluetoothGatt is held at
        // a time.
        closeGattClient();
        gatt = adapter.getRemoteDevice(address)
                .connectGatt(appContext, autoConnect, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
        // A null result means no callback will ever arrive, so closure is reported here instead.
        if (gatt == null) {
            reportDeadDial("connectGatt returned null (adapter off?)");
        }
    }

    /**
     * Reports closure without tearing anything down, because nothing was opened.
     */
    private void reportDeadDial(String why) {
        Log.w(TAG, "connect failed synchronously: " + why);
        Listener l = listener;
        if (l != null) mainHandler.post(l::onTransportClosed);
    }

    private void failSetup() {
        // The listener is read before disconnect so the closure goes to the listener that was set
        // when setup failed.
        Listener l = listener;
        disconnect();
        if (l != null) mainHandler.post(l::onTransportClosed);
    }

    /**
     * Wake-accept connect: open a GATT server so the camera can connect back
     * to us, and dial the BLE GATT client as well.
     */
    public void connectViaWakeAccept(String address) {
        CameraBleExecutor.post(() -> connectViaWakeAcceptNow(address));
    }

    /** Runs on the {@link CameraBleExecutor} thread. */
    @SuppressLint("MissingPermission")
    private void connectViaWakeAcceptNow(String address) {
        // Uppercase with Locale.US keeps the stored MAC independent of the device locale.
        wakeAcceptTarget = address == null ? null : address.toUpperCase(Locale.US);
        wakeClientStarted = false;
        // Open the GATT-server role if available; the central dial runs either way.
        BluetoothManager bm = (BluetoothManager)
                appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            try {
                gattServer = bm.openGattServer(appContext, gattServerCallback);
            } catch (Throwable t) {
                Log.w(TAG, "openGattServer threw: " + t.getMessage());
                gattServer = null;
            }
        }
        Log.i(TAG, gattServer != null
                ? "wake-accept: GATT server open + central connect (" + wakeAcceptTarget + ")"
                : "wake-accept: no GATT-server role — central connect only");
        // The direct dial runs in every case; whichever link comes up first drives the same
        // gattCallback.
        connectNow(address, false);
    }

    /**
     * This also clears the wake-accept target and flag, so a later inbound connection is no longer
     * acted on.
     */
    private void closeGattServer() {
        BluetoothGattServer s = gattServer;
        gattServer = null;
        wakeAcceptTarget = null;
        wakeClientStarted = false;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // The server is closed before the client, so no wake-accept connection can start a new
        // client during teardown.
        CameraBleExecutor.post(() -> {
            closeGattServer();
            closeGattClient();
        });
    }

    /** Close only the central (client) half and reset write and receive state. */
    @SuppressLint("MissingPermission")
    private void closeGattClient() {
        // The field is read and cleared first, so later callers see null and skip work on the
        // closing handle.
        BluetoothGatt g = gatt;
        gatt = null;
        writeChar = null;
        notifyChar = null;
        // This runs under the queue lock so an in-flight pumpWrites cannot requeue a chunk after
        // the clear.
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
        // Dropping partial receive data stops bytes from an old link from being joined with the
        // next one.
        rxLen = 0;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Send a complete DJI frame. Splits into MTU-sized BLE writes if needed;
     * follow-up writes are paced on the main handler.
     */
    public void sendFrame(byte[] frame) {
        if (frame == null || frame.length == 0) return;
        // Frames sent before services are discovered, or after close, are silently dropped.
        if (writeChar == null) return;

        // Three bytes of each ATT packet are header, so a 500-byte MTU gives 497-byte chunks and a
        // 1000-byte frame is sent as 497, 497 and 6 bytes.
        final int chunkSize = Math.max(mtu - 3, 20);
        synchronized (writeQueue) {
            for (int offset = 0; offset < frame.length; offset += chunkSize) {
                int len = Math.min(chunkSize, frame.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(frame, offset, chunk, 0, len);
                writeQueue.add(chunk);
            }
            // When a pump cycle is already scheduled, the new chunks are simply appended and
            // picked up by it.
            if (!writing) {
                pumpWrites();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void pumpWrites() {
        synchronized (writeQueue) {
            // The fields are read into locals so that a concurrent close cannot null them between
            // the check and their use.
            BluetoothGattCharacteristic wc = writeChar;
            BluetoothGatt g = gatt;
            if (writeQueue.isEmpty() || wc == null || g == null) {
                writing = false;
                return;
            }
            writing = true;
            byte[] next = writeQueue.pollFirst();
            // Writes without response are acknowledged by nothing, so pacing comes only from the
            // delays here.
            wc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            wc.setValue(next);
            if (!g.writeCharacteristic(wc)) {
                Log.w(TAG, "writeCharacteristic returned false, retrying after gap");
                // The refused chunk goes back to the head of the queue, so chunk order is kept on
                // retry.
                writeQueue.addFirst(next);
                mainHandler.postDelayed(this::pumpWrites, 50);
                return;
            }
            // Pace next write
            mainHandler.postDelayed(this::pumpWrites, WRITE_GAP_MS);
        }
    }

    /**
     * Assemble DJI frames from BLE notification data.
     * BLE notifications aren't guaranteed to align with frame boundaries.
     */
    private void handleIncoming(byte[] data) {
        // Append to buffer
        int space = rxBuffer.length - rxLen;
        // Bytes beyond the 2048-byte capacity are not copied.
        int toCopy = Math.min(data.length, space);
        System.arraycopy(data, 0, rxBuffer, rxLen, toCopy);
        rxLen += toCopy;

        // Try to extract complete frames
        while (rxLen > 0) {
            // Buffer must begin with the start byte
            if ((rxBuffer[0] & 0xFF) != 0xAA) {
                // Not at a frame start, reset
                rxLen = 0;
                // When the buffer does not start with 0xAA, the whole buffer is discarded rather
                // than scanned for a later start byte.
                break;
            }

            // Need at least 3 bytes for length field
            if (rxLen < 3) break;

            // The declared length is read from the first three bytes, which is why the check above
            // waits for three.
            int frameLen = DjiFrame.peekDeclaredLength(rxBuffer, 0, rxLen);
            // Only declared lengths from 18 to 1023 are accepted, and anything else discards the
            // buffer.
            if (frameLen < 18 || frameLen > 1023) {
                // Bogus length, reset
                rxLen = 0;
                break;
            }

            // For example, with 12 bytes buffered and a declared length of 40, the loop waits for
            // more notifications.
            if (rxLen < frameLen) {
                // Incomplete frame, wait for more data
                break;
            }

            // Copy out the complete frame and shift the remainder to the front.
            byte[] complete = new byte[frameLen];
            System.arraycopy(rxBuffer, 0, complete, 0, frameLen);

            // With 30 bytes buffered and a 20-byte frame, the remaining 10 bytes move to index 0
            // and the loop parses them next.
            int afterLen = rxLen - frameLen;
            if (afterLen > 0) System.arraycopy(rxBuffer, frameLen, rxBuffer, 0, afterLen);
            rxLen = afterLen;

            Listener l = listener;
            if (l != null) {
                // Each frame is its own copy, so later shifts of rxBuffer cannot change a frame
                // that is still waiting on the main queue.
                mainHandler.post(() -> l.onFrameReceived(complete));
            }
        }
    }

    /**
     * The %04x format pads the value to four lowercase hex digits inside the base UUID string.
     */
    private static java.util.UUID uuid16(int short16) {
        return java.util.UUID.fromString(
                String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }
}
