/*
 * Finds nearby GoPro cameras over Bluetooth LE and reports each matching advertisement to a
 * listener. start() and stop() only flip the volatile active flag on the caller's thread. They
 * then post doStart or doStop to the handler from DeviceScanThread, so the real scanner calls and
 * the scanner field run on that handler's thread in post order. System scan results pass through a
 * weakly-referenced ScanCallback into onScanResult. There, a result matches on the advertised
 * service UUID or on the name test in matchesPrefix.
 */
package com.renvaren.dmdplayground.devices.camera.gopro;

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

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE scanner for GoPro cameras.
 *
 * <p>A result matches when it advertises the GoPro service UUID <em>or</em>
 * its device name starts with a known name prefix.</p>
 */
public final class GoproScanner {

    private static final String TAG = "GoproScanner";

    public interface Callback {
        /** Called for each matching scan result. */
        void onCameraFound(String address, String name, int rssi);
    }

    /**
     * Used both as the first hardware filter and for the equality check against each record's
     * advertised UUID list in onScanResult.
     */
    private static final ParcelUuid SERVICE_UUID =
            new ParcelUuid(GoproBleTransport.SERVICE_UUID);

    /** Case-insensitive name prefixes we recognise. */
    private static final String[] NAME_PREFIXES = {
            "GoPro"
    };

    private final Context appContext;
    private final GoproScanCallback callback;
    private final Handler scanHandler;

    /**
     * Written only by doStart and doStop, which both run on scanHandler. It is non-null only after
     * startScan was reached, so doStop knows whether there is anything to stop.
     */
    private BluetoothLeScanner scanner;
    private Callback listener;
    /**
     * Written by start/stop on the caller's thread and cleared by doStart on failure. It is read
     * on both threads, so volatile makes each write visible to the other.
     */
    private volatile boolean active;

    public GoproScanner(@NonNull Context ctx) {
        this.appContext = ctx.getApplicationContext();
        this.callback = new GoproScanCallback(this);
        this.scanHandler = DeviceScanThread.handler();
    }

    public void setCallback(Callback cb) { this.listener = cb; }
    public boolean isScanning() { return active; }

    /**
     * Returns true once a start is queued, not once scanning runs. doStart may still fail and
     * clear active, so isScanning() is the later check. Returns false only when the permission is
     * missing.
     */
    public boolean start() {
        if (active) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        active = true;
        scanHandler.post(this::doStart);
        return true;
    }

    public void stop() {
        if (!active) return;
        active = false;
        scanHandler.post(this::doStop);
    }

    @SuppressLint("MissingPermission")
    private void doStart() {
        // A stop() that lands between the post and this run clears active, so the queued start
        // does nothing.
        if (!active) return;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Each failure path clears active so isScanning() reports false and a later start() is not
        // swallowed by the early return there.
        if (bm == null) { active = false; return; }
        BluetoothAdapter adapter = bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { active = false; return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { active = false; return; }

        // Two scan filters: one for the service UUID, one bare that matches every advertisement
        // (those are then filtered by name in onScanResult).
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build());
        filters.add(new ScanFilter.Builder().build());

        // With CALLBACK_TYPE_ALL_MATCHES every received advertisement is delivered, so one camera
        // yields repeated onCameraFound calls for the same address. Nothing here removes
        // duplicates.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        try {
            scanner.startScan(filters, settings, callback);
            Log.d(TAG, "Scan started");
        } catch (Exception e) {
            Log.w(TAG, "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            active = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void doStop() {
        // A null scanner means doStart never reached startScan (or a stop already ran), so there
        // is nothing to stop.
        BluetoothLeScanner s = scanner;
        if (s == null) return;
        try { s.stopScan(callback); } catch (Exception e) {
            Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        scanner = null;
        Log.d(TAG, "Scan stopped");
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN exists only from API 31. Below that no runtime grant of it is checked
        // here.
        if (Build.VERSION.SDK_INT < 31) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Holds the scanner weakly, so the system's reference to this callback does not keep a
     * GoproScanner reachable. Once it has been collected, results are dropped.
     */
    private static final class GoproScanCallback extends ScanCallback {
        private final WeakReference<GoproScanner> ref;
        GoproScanCallback(GoproScanner s) { this.ref = new WeakReference<>(s); }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            GoproScanner s = ref.get();
            if (s != null) s.onScanResult(result);
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            GoproScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onScanResult(r);
        }

        @Override public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void onScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        ScanRecord rec = result.getScanRecord();
        String name = rec != null ? rec.getDeviceName() : null;
        boolean match = false;
        if (rec != null && rec.getServiceUuids() != null
                && rec.getServiceUuids().contains(SERVICE_UUID)) {
            match = true;
        }
        // Either test alone is enough, so a record with the UUID but no name, or a name with no
        // UUID list, still matches.
        if (name != null && matchesPrefix(name)) match = true;
        if (!match) return;
        // The listener is read once into a local so a concurrent setCallback(null) cannot land
        // between the null check and the call.
        Callback cb = listener;
        if (cb != null) {
            cb.onCameraFound(result.getDevice().getAddress(),
                    name != null ? name : "GoPro",
                    result.getRssi());
        }
    }

    /**
     * Case-insensitive prefix plus a check on the next character. "GoPro" and "gopro-123" pass,
     * "GoPro7" passes via the digit, "GoProX" fails, and "Go" fails because regionMatches returns
     * false when the name is shorter than the prefix.
     */
    private static boolean matchesPrefix(@NonNull String name) {
        for (String p : NAME_PREFIXES) {
            if (name.regionMatches(true, 0, p, 0, p.length())) {
                // Additional safety: reject random strings that merely contain the
                // prefix at index 0 but aren't followed by an expected token.
                // Valid patterns: "GoPro" alone, or "GoPro " / "GoPro-" / "GoPro_" / "GoPro" + digit.
                if (name.length() == p.length()) return true;
                char next = name.charAt(p.length());
                if (next == ' ' || next == '-' || next == '_' || Character.isDigit(next)) return true;
            }
        }
        return false;
    }
}
