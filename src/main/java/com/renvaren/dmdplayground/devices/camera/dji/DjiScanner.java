/*
 * Runs a BLE scan on a shared scan-thread handler and reports each advertisement that lists the
 * command service UUID or has a name starting with one of the listed prefixes. start and stop flip
 * the volatile active flag on the caller's thread, then post doStart or doStop to the handler, so
 * the scanner calls run there in posted order. The platform callback holds this object only weakly
 * and forwards single and batched results to onScanResult, which filters them and hands address,
 * name and RSSI to the listener.
 */
package com.renvaren.dmdplayground.devices.camera.dji;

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

import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hunts for DJI Osmo cameras via their BLE advertisement.
 *
 * <p>A device counts as a camera if it advertises the command service ({@code 0000FFF0})
 * or its name starts with one of the known prefixes.</p>
 *
 * <p>This scanner never connects on its own — it just surfaces hits via {@link Callback}.</p>
 */
public final class DjiScanner {

    private static final String TAG = "DjiScanner";

    /** Vendor BLE-SDK command service. */
    private static final UUID SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");

    /** Advertised names seen across DJI cameras — used as a secondary filter. */
    private static final String[] NAME_PREFIXES = {
            "OsmoAction", "Osmo Action", "Osmo 360", "OsmoPocket", "Pocket", "DJI"
    };

    /** One observed camera. */
    public interface Callback {
        void onCameraFound(String address, String name, int rssi);
    }

    private final Context appContext;
    private final Handler scanHandler = DeviceScanThread.handler();
    private Callback listener;

    private BluetoothLeScanner scanner;
    private final DjiScanCallback callback = new DjiScanCallback(this);
    /**
     * Volatile because start and stop write it on the caller's thread while doStart reads it, and
     * may clear it, on the handler thread.
     */
    private volatile boolean active;

    public DjiScanner(Context ctx) {
        this.appContext = ctx.getApplicationContext();
    }

    public void setCallback(Callback cb) {
        this.listener = cb;
    }

    public boolean isScanning() {
        return active;
    }

    /** Begin scanning. Returns false if the scan permission isn't granted. */
    public boolean start() {
        // A second start while active returns true without posting another doStart.
        if (active) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        active = true;
        // doStart checks active again, so a stop called before this task runs turns it into a
        // no-op.
        scanHandler.post(this::doStart);
        return true;
    }

    public void stop() {
        if (!active) return;
        active = false;
        scanHandler.post(this::doStop);
    }

    private void doStart() {
        if (!active) return;
        BluetoothManager bm = (BluetoothManager)
                appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        // Clearing active here lets isScanning report false and lets a later start try again.
        if (adapter == null || !adapter.isEnabled()) { active = false; return; }

        BluetoothLeScanner s = adapter.getBluetoothLeScanner();
        // Stored even when null, so doStop sees null and skips stopScan.
        scanner = s;
        if (s == null) { active = false; return; }

        // Filter by SERVICE_UUID.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build());
        // An empty filter matches every advert, so name-only matches still get through.
        filters.add(new ScanFilter.Builder().build());

        // CALLBACK_TYPE_ALL_MATCHES reports every received advert, so the listener gets the same
        // address many times while a camera stays in range.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        try {
            s.startScan(filters, settings, callback);
            Log.d(TAG, "Scan started");
        } catch (Exception e) {
            Log.w(TAG, "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            active = false;
        }
    }

    private void doStop() {
        BluetoothLeScanner s = scanner;
        // Null when doStart never ran or bailed out before starting a scan.
        if (s == null) return;
        try {
            s.stopScan(callback);
        } catch (Exception e) {
            Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        // Cleared even if stopScan threw, so the next doStop does not retry.
        scanner = null;
        Log.d(TAG, "Scan stopped");
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN exists only from Android 12 (S), so older releases pass this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void onScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        ScanRecord rec = result.getScanRecord();
        String name = rec != null ? rec.getDeviceName() : null;

        // Only UUIDs in the advertised service list count here.
        boolean hasService = rec != null
                && rec.getServiceUuids() != null
                && rec.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID));

        // Accept on (service UUID) OR (name prefix).
        boolean nameMatch = name != null && matchesPrefix(name);

        if (!hasService && !nameMatch) return;

        // The listener is read once so the null check and the call use the same value.
        Callback cb = listener;
        if (cb != null) {
            // The fallback name covers a match on the service UUID alone, when the advert carries
            // no name.
            cb.onCameraFound(result.getDevice().getAddress(),
                    name != null ? name : "DJI Camera",
                    result.getRssi());
        }
    }

    private static boolean matchesPrefix(String name) {
        for (String p : NAME_PREFIXES) {
            // Case-insensitive prefix test: "osmo action 4" matches "Osmo Action", while a name
            // shorter than the prefix never matches.
            if (name.regionMatches(true, 0, p, 0, p.length())) return true;
        }
        return false;
    }

    private static final class DjiScanCallback extends ScanCallback {
        /**
         * The weak reference keeps the registered callback from holding the scanner alive; once it
         * is collected, results are dropped.
         */
        private final WeakReference<DjiScanner> ref;

        DjiScanCallback(DjiScanner owner) {
            this.ref = new WeakReference<>(owner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            DjiScanner s = ref.get();
            if (s != null) s.onScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            DjiScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onScanResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs: active is not changed here, so isScanning stays true after a platform
            // scan failure.
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }
}
