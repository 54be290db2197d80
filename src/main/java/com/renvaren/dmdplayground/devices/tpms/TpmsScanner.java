package com.renvaren.dmdplayground.devices.tpms;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Background BLE scanner for TPMS broadcasters.
 *
 * Cycles SCAN ON for {@link #SCAN_DURATION_MS}, then OFF for
 * {@link #REST_DURATION_MS}, indefinitely while {@link #active}.
 * A watchdog tick every {@link #WATCHDOG_TICK_MS} drives the transitions.
 *
 * Scanning is filtered on the service UUID {@link #SERVICE_UUID}; the
 * payload is taken from the raw advertisement bytes and handed to the
 * {@link Callback}.
 */
public final class TpmsScanner {

    private static final String TAG = "TpmsScanner";

    private static final String DEVICE_NAME = "DMDSSR";

    /** Custom-service UUID the scan filter matches on. */
    private static final UUID SERVICE_UUID = UUID.fromString("0000EEFD-0000-1000-8000-00805F9B34FB");

    /**
     * Transitions happen only on a tick, so each phase can run up to 5 s long: a scan lasts 59–64
     * s and a rest 15–20 s.
     */
    private static final long SCAN_DURATION_MS = 59_000L;
    private static final long REST_DURATION_MS = 15_000L;
    private static final long WATCHDOG_TICK_MS = 5_000L;

    /** Single HandlerThread shared by all scanner instances — keeps BLE work off the main thread. */
    private static final android.os.Handler SCAN_HANDLER;
    static {
        // The thread is started once per process and never quit. All instances share it, so each
        // instance removes only its own watchdogTick.
        HandlerThread t = new HandlerThread("tpms-scan");
        t.start();
        SCAN_HANDLER = new android.os.Handler(t.getLooper());
    }

    public interface Callback {
        /** Called with the 13-byte advertisement payload and the sender's address (may be null). */
        void onReading(byte[] mfgData, String address);
    }

    private final Context appContext;
    private BluetoothLeScanner scanner;
    private Callback listener;
    private final android.os.Handler watchdog = SCAN_HANDLER;
    /**
     * A single Runnable instance, so removeCallbacks() can find the one that was posted.
     */
    private final Runnable watchdogTick = this::onWatchdogTick;
    /**
     * Held weakly, so the callback registered with the system doesn't keep this scanner reachable.
     */
    private final TpmsScanCallback callback = new TpmsScanCallback(this);

    /**
     * Written by start()/stop() on the caller's thread and read on the scan thread.
     */
    private volatile boolean active;
    private volatile boolean scanning;
    /**
     * Touched only on the scan thread.
     */
    private long lastTransitionMs;

    public TpmsScanner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setCallback(Callback callback) { this.listener = callback; }
    public boolean isScanning() { return scanning; }
    public boolean isActive() { return active; }

    /**
     * Begin the SCAN-ON/OFF cycle. The first SCAN-ON runs immediately;
     * the watchdog handles every transition on its own thereafter.
     * Returns immediately — all BLE plumbing runs on the scanner thread.
     */
    public void start() {
        if (active) return;
        active = true;
        android.util.Log.d("TpmsScanner", "start() — entering active cycle");
        // The scan thread runs posts in order, so a start() right after stop() runs its
        // doStartScan after the queued doStopScan.
        watchdog.post(() -> {
            doStartScan();
            scheduleNextTick();
        });
    }

    /**
     * Stop scanning and halt the cycle loop. Safe to call before
     * {@link #start} or while a SCAN-ON is in progress.
     */
    public void stop() {
        // Returns only when both flags are already false.
        if (!active && !scanning) return;
        active = false;
        // A tick that is already running sees active == false and doesn't reschedule.
        watchdog.removeCallbacks(watchdogTick);
        watchdog.post(this::doStopScan);
    }

    // ---- Internal: cycle state machine (all called on SCAN_HANDLER) ----

    private boolean doStartScan() {
        if (scanning) return true;
        if (!hasScanPermission()) {
            android.util.Log.w("TpmsScanner", "BLUETOOTH_SCAN not granted — can't start scan");
            // On any failure, scanning stays false and lastTransitionMs is unchanged. The next
            // tick after REST_DURATION_MS retries, and with no earlier transition that is the very
            // next tick.
            return false;
        }
        BluetoothManager mgr = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) return false;
        BluetoothAdapter adapter = mgr.getAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return false;

        // Pre-filter: match by service UUID alone.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build());
        // Low latency plus ALL_MATCHES means every matching advertisement is reported, not only
        // the first per device.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            scanner.startScan(filters, settings, callback);
            scanning = true;
            lastTransitionMs = System.currentTimeMillis();
            android.util.Log.d("TpmsScanner", "Scan started (filtered)");
            return true;
        } catch (Exception e) {
            // SecurityException, adapter state change, etc.
            android.util.Log.w("TpmsScanner", "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            return false;
        }
    }

    private void doStopScan() {
        // Clears the flag even when no scanner was ever obtained.
        if (!scanning || scanner == null) {
            scanning = false;
            return;
        }
        try {
            scanner.stopScan(callback);
        } catch (Exception e) {
            android.util.Log.w("TpmsScanner", "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        scanning = false;
        // Starts the rest period counted by onWatchdogTick.
        lastTransitionMs = System.currentTimeMillis();
        android.util.Log.d("TpmsScanner", "Scan stopped");
    }

    private void scheduleNextTick() {
        watchdog.removeCallbacks(watchdogTick);
        watchdog.postDelayed(watchdogTick, WATCHDOG_TICK_MS);
    }

    private void onWatchdogTick() {
        if (!active) return;
        long now = System.currentTimeMillis();
        // Uses wall-clock time, so a change of the system clock shifts or skips a phase.
        long elapsed = now - lastTransitionMs;
        if (scanning && elapsed >= SCAN_DURATION_MS) {
            doStopScan();
        } else if (!scanning && elapsed >= REST_DURATION_MS) {
            doStartScan();
        }
        // Reached only while active; after stop() the early return ends the tick loop.
        scheduleNextTick();
    }

    // ---- Permission & parsing helpers ----

    private boolean hasScanPermission() {
        // Below Android 12 there is no BLUETOOTH_SCAN runtime permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Walks the raw advertisement AD entries and returns the 13 bytes
     * following the type byte of the first entry whose length byte is 14.
     *
     * @return 13-byte payload sized for {@code parse()}; null if no such
     *         entry is found or the data is malformed.
     */
    private static byte[] extractPayload(ScanRecord record) {
        if (record == null) return null;
        byte[] adv = record.getBytes();
        if (adv == null) return null;
        int i = 0;
        while (i < adv.length) {
            // The length byte counts the type byte plus data, so each entry spans len + 1 bytes.
            // For len 14: the type is at i+1 and the 13 data bytes at i+2..i+14.
            int len = adv[i] & 0xFF;
            // A zero length ends the data; an entry running past the array is treated as malformed
            // and stops the walk.
            if (len == 0 || i + len + 1 > adv.length) break;
            // The type byte is not checked; the first entry of this length is taken, whatever its
            // type.
            if (len == 14) {
                // Skip [length, type] → 13 bytes of payload.
                byte[] payload = new byte[13];
                System.arraycopy(adv, i + 2, payload, 0, 13);
                return payload;
            }
            i += len + 1;
        }
        return null;
    }

    private void onScanResult(ScanResult result) {
        if (result == null) return;
        byte[] payload = extractPayload(result.getScanRecord());
        if (payload == null) return;
        // Read into a local once, so a concurrent setCallback(null) can't null it between the
        // check and the call.
        Callback cb = listener;
        if (cb != null) cb.onReading(payload, result.getDevice() != null ? result.getDevice().getAddress() : null);
    }

    private static String bytesToHex(byte[] b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (byte x : b) sb.append(String.format("%02X ", x & 0xFF));
        return sb.toString().trim();
    }

    private static final class TpmsScanCallback extends ScanCallback {
        private final WeakReference<TpmsScanner> ref;
        TpmsScanCallback(TpmsScanner owner) { this.ref = new WeakReference<>(owner); }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            TpmsScanner s = ref.get();
            if (s != null) s.onScanResult(result);
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            TpmsScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onScanResult(r);
        }

        /**
         * Only logged: scanning stays true until the watchdog's next stop.
         */
        @Override public void onScanFailed(int errorCode) {
            android.util.Log.w(TAG, "Scan failed: " + errorCode);
        }
    }
}
