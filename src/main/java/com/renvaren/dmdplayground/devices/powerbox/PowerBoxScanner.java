/*
 * Finds nearby PowerBox devices over Bluetooth LE and reports each matching advertisement to one
 * Callback. start() and stop() only flip the volatile active flag and post doStart or doStop to
 * the shared scan handler, so the adapter and scanner fields are only touched from work run on
 * that handler. Because doStart checks active again, a stop() that arrives before the posted start
 * runs turns that start into a no-op. Single and batched results both go through onScanResult,
 * which accepts a device when its record lists the Nordic UART service or its name contains a
 * hint.
 */
package com.renvaren.dmdplayground.devices.powerbox;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BLE scanner for PowerBox devices.
 * <p>
 * {@link #start()} is idempotent and safe to call repeatedly; it always
 * triggers a fresh scan. Scanning runs on the shared
 * {@link DeviceScanThread} handler, and {@link Callback} is invoked from
 * the scan callback thread.
 */
public final class PowerBoxScanner {

    private static final String TAG = "PowerBoxScanner";

    /** Nordic UART service UUID, taken from PowerBoxClient.RX_SERVICE_UUID. */
    private static final UUID NORDIC_UART_SERVICE = PowerBoxClient.RX_SERVICE_UUID;

    /** Device name substrings that identify a PowerBox by advertisement alone. */
    private static final String[] NAME_HINTS = {"DMD", "POWERBOX", "POWER BOX", "PB"};

    public interface Callback {
        /**
         * The name passed here is never null or empty, because onScanResult returns early in both
         * cases.
         */
        void onPowerBoxFound(String address, String name, int rssi);
    }

    private final Context appContext;
    private final Handler scanHandler;

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private Callback listener;
    /**
     * Volatile because start() and stop() read and write it on the caller's thread, while doStart
     * clears it from the scan handler.
     */
    private volatile boolean active;

    public PowerBoxScanner(Context context) {
        this.appContext = context.getApplicationContext();
        // Dedicated scan thread shared across the BLE stack.
        this.scanHandler = DeviceScanThread.handler();
    }

    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * Kick off a scan. Returns false if the scan permission is missing;
     * otherwise the scan is posted to the scan thread and true is returned.
     * Idempotent if already active.
     */
    public boolean start() {
        // A second call while active neither restarts nor re-posts the scan; it just reports
        // success.
        if (active) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        active = true;
        // True means the work was posted, not that scanning began; a missing adapter or a denied
        // startScan only shows up later in doStart, which clears active so a later start() can try
        // again.
        scanHandler.post(this::doStart);
        return true;
    }

    public void stop() {
        if (!active) return;
        // Clearing active before posting means a doStart still queued ahead of this doStop returns
        // at its own check instead of starting a scan.
        active = false;
        scanHandler.post(this::doStop);
    }

    @SuppressLint({"MissingPermission"})
    private void doStart() {
        if (!active) return;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) { active = false; return; }
        adapter = bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter null or disabled \u2014 cannot scan");
            active = false;
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "BluetoothLeScanner null \u2014 adapter likely off");
            active = false;
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Empty filter: matching is done in the callback using the scan
        // record's service-UUID list + device name.
        filters.add(new ScanFilter.Builder().build());
        // Low-latency mode with ALL_MATCHES reports every advertisement heard, so the Callback can
        // receive the same address many times with fresh RSSI values.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            scanner.startScan(filters, settings, callback);
            Log.d(TAG, "Scan started");
        } catch (SecurityException se) {
            Log.w(TAG, "BLE startScan denied: " + se.getMessage());
            active = false;
        }
    }

    @SuppressLint({"MissingPermission"})
    private void doStop() {
        BluetoothLeScanner s = this.scanner;
        if (s != null) {
            try { s.stopScan(callback); } catch (SecurityException se) {
                Log.w(TAG, "stopScan denied: " + se.getMessage());
            }
        }
        // Cleared even when stopScan was denied, so the next doStart fetches a new scanner from
        // the adapter.
        this.scanner = null;
        Log.d(TAG, "Scan stopped");
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN only exists from Android 12 (API 31), so older releases are treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(appContext,
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private void onScanResult(ScanResult r) {
        if (r == null || r.getDevice() == null) return;
        ScanRecord rec = r.getScanRecord();
        // The advertised name is preferred; the cached device name is the fallback, and if reading
        // it throws SecurityException the name stays null.
        String name = rec != null ? rec.getDeviceName() : null;
        if (name == null) {
            try { name = r.getDevice().getName(); } catch (SecurityException ignored) {}
        }

        boolean matched = false;
        if (rec != null && rec.getServiceUuids() != null) {
            for (ParcelUuid pu : rec.getServiceUuids()) {
                if (pu != null && NORDIC_UART_SERVICE.equals(pu.getUuid())) {
                    matched = true;
                    break;
                }
            }
        }
        if (!matched && matchesPowerBoxName(name)) {
            matched = true;
        }
        if (!matched) return;
        // Even a service-UUID match is dropped without a usable name, since the Callback reports
        // one.
        if (name == null || name.isEmpty()) return;

        // Reading the field once keeps the null check and the call on the same listener if
        // setCallback runs concurrently.
        Callback l = listener;
        if (l != null) {
            l.onPowerBoxFound(r.getDevice().getAddress(), name, r.getRssi());
        }
    }

    private static boolean matchesPowerBoxName(String name) {
        if (name == null || name.isEmpty()) return false;
        // Locale.ROOT keeps upper-casing independent of the device language; for example
        // "my-pb-01" becomes "MY-PB-01", which contains "PB" and matches.
        String up = name.toUpperCase(Locale.ROOT);
        for (String hint : NAME_HINTS) {
            if (up.contains(hint)) return true;
        }
        return false;
    }

    /**
     * One instance is kept because stopScan has to receive the same callback object that startScan
     * registered.
     */
    private final ScanCallback callback = new BleScanCallback(this);

    /**
     * Static + WeakReference so the ScanCallback does not keep the
     * scanner alive after it goes out of scope.
     */
    private static final class BleScanCallback extends ScanCallback {
        private final WeakReference<PowerBoxScanner> ref;

        BleScanCallback(PowerBoxScanner owner) {
            this.ref = new WeakReference<>(owner);
        }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            PowerBoxScanner s = ref.get();
            // Once the scanner has been garbage-collected, results are discarded.
            if (s == null) return;
            s.onScanResult(result);
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            PowerBoxScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onScanResult(r);
        }

        @Override public void onScanFailed(int errorCode) {
            // Only logged; the active flag is left unchanged here.
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }
}
