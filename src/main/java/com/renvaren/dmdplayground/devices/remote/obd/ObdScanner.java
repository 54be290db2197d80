package com.renvaren.dmdplayground.devices.remote.obd;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Dongle discovery scan. Start and stop run on the shared scan thread
 * ({@link DeviceScanThread}) so the caller's handler is never blocked.
 *
 * <p>Two discovery paths:
 * <ul>
 *   <li><b>BLE</b> ({@link BluetoothLeScanner}, SCAN_MODE_LOW_LATENCY,
 *       MATCH_MODE_AGGRESSIVE) without a UUID filter. Every named device
 *       is reported.</li>
 *   <li><b>Bluetooth Classic</b> ({@code startDiscovery}) for dongles
 *       that do not advertise over BLE.</li>
 * </ul>
 *
 * <p>Only BLUETOOTH_SCAN is required to start; the other permissions are
 * merely logged.
 */
public final class ObdScanner {

    private static final String TAG = "ObdScanner";

    /** A device may be reported multiple times — consumers must dedupe. */
    public interface Callback {
        void onObdFound(String mac, String name, int rssi, boolean isBle);
    }

    private final Context appContext;
    private final Handler scanHandler;

    private BluetoothAdapter adapter;
    private BluetoothLeScanner bleScanner;
    private BroadcastReceiver classicReceiver;

    /** WeakReference indirection so a registered scan callback can never
     *  keep the scanner alive. */
    private final ObdScanCallback bleCallback = new ObdScanCallback(this);
    private volatile boolean active;
    private Callback listener;

    public ObdScanner(Context context) {
        appContext = context.getApplicationContext();
        // Shared scan thread, used for both start and stop.
        scanHandler = DeviceScanThread.handler();
    }

    public void setCallback(@Nullable Callback cb) { listener = cb; }

    public boolean isScanning() { return active; }

    /**
     * Starts discovery. Returns false (and logs why) when BLUETOOTH_SCAN is
     * not granted.
     */
    public boolean start() {
        // An active scanner counts as success.
        if (active) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        logPermissionState();
        // Set before posting, so a stop() issued before doStart runs turns doStart into a no-op.
        active = true;
        scanHandler.post(this::doStart);
        return true;
    }

    public void stop() {
        if (!active) return;
        active = false;
        scanHandler.post(this::doStop);
    }

    // ── scan-thread side ────────────────────────────────────────────────

    private void doStart() {
        // stop() may have run between the post and now.
        if (!active) return;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) { active = false; return; }
        adapter = bm.getAdapter();
        // active is cleared here, so a later start() tries again.
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter null or disabled — cannot scan");
            active = false;
            return;
        }
        startBleScan();
        startClassicDiscovery();
    }

    /** Errors while stopping are ignored. */
    private void doStop() {
        try {
            // Each step is guarded separately so one failure does not skip the rest.
            // unregisterReceiver throws if the receiver was never registered.
            if (bleScanner != null) bleScanner.stopScan(bleCallback);
        } catch (Exception ignored) {}
        bleScanner = null;
        if (classicReceiver != null) {
            try { appContext.unregisterReceiver(classicReceiver); } catch (Exception ignored) {}
            classicReceiver = null;
        }
        try {
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (Exception ignored) {}
    }

    private void startBleScan() {
        // When this is null, BLE is skipped but classic discovery still starts.
        bleScanner = adapter.getBluetoothLeScanner();
        if (bleScanner == null) return;

        // No UUID filter: a single empty filter reports every advertising device.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().build());
        // CALLBACK_TYPE_ALL_MATCHES reports every advertisement, so the same device arrives
        // repeatedly.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            bleScanner.startScan(filters, settings, bleCallback);
            Log.d(TAG, "BLE scan started");
        } catch (SecurityException e) {
            Log.w(TAG, "BLE startScan denied: " + e.getMessage());
        }
    }

    private void onBleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice device = result.getDevice();
        // Prefer the advertised name; fall back to the device name, which
        // may be refused without BLUETOOTH_CONNECT.
        String name = null;
        ScanRecord rec = result.getScanRecord();
        if (rec != null) name = rec.getDeviceName();
        if (name == null) {
            try { name = device.getName(); } catch (SecurityException ignored) {}
        }
        // Unnamed devices are never reported, on either path.
        if (name == null || name.isEmpty()) return;
        Callback cb = listener;
        // listener is read once so a concurrent setCallback(null) cannot clear it between the
        // check and the call.
        if (cb != null) cb.onObdFound(device.getAddress(), name, result.getRssi(), true);
    }

    private void startClassicDiscovery() {
        classicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // No handler is passed to registerReceiver, so onReceive runs on the main thread.
                if (!BluetoothDevice.ACTION_FOUND.equals(i.getAction())) return;
                BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                String name;
                try { name = device.getName(); } catch (SecurityException e) { return; }
                if (name == null || name.isEmpty()) return;
                // Short.MIN_VALUE marks a missing RSSI extra.
                int rssi = i.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Callback cb = listener;
                if (cb != null) cb.onObdFound(device.getAddress(), name, rssi, false);
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The export flag exists from API 33. ACTION_FOUND is sent by the system, so the receiver
        // is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(classicReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            //noinspection UnspecifiedRegisterReceiverFlag
            appContext.registerReceiver(classicReceiver, f);
        }
        try {
            // A discovery that is already running is cancelled and started again.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            // Even when this returns false, the receiver stays registered until stop().
            boolean started = adapter.startDiscovery();
            Log.d(TAG, "Classic discovery started=" + started);
        } catch (SecurityException e) {
            Log.w(TAG, "startDiscovery denied: " + e.getMessage());
        }
    }

    // ── permissions ─────────────────────────────────────────────────────

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN is a runtime permission only from API 31, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For logging only; the result has no effect on whether scanning starts.
     */
    private void logPermissionState() {
        boolean scan = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        boolean connect = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean location = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "perms: SCAN=" + scan
                + " CONNECT=" + connect
                + " FINE_LOCATION=" + location
                + " sdk=" + Build.VERSION.SDK_INT);
    }

    /** Holds the scanner weakly and forwards BLE results to it. */
    private static final class ObdScanCallback extends ScanCallback {
        private final WeakReference<ObdScanner> ref;
        ObdScanCallback(ObdScanner owner) { ref = new WeakReference<>(owner); }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            ObdScanner s = ref.get();
            // Results that arrive after the scanner has been collected are dropped.
            if (s != null) s.onBleScanResult(result);
        }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            ObdScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onBleScanResult(r);
        }
        @Override public void onScanFailed(int errorCode) {
            // A failure is only logged; active stays true.
            Log.w(TAG, "BLE scan failed: " + errorCode);
        }
    }
}
