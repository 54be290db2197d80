/*
 * Runs an unfiltered low-latency BLE scan on the shared DeviceScanThread handler and forwards each
 * named advertisement, wrapped as a BleDevice, to one callback. start() and stop() flip the
 * volatile active flag on the caller's thread and post doStart or doStop to the scan handler, so
 * the Bluetooth calls stay on one thread. Results arrive through a weakly held ScanCallback and
 * are dropped once active is false. Failing to get the manager, adapter or LE scanner, or to start
 * the scan, clears active so a later start() can try again.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.clj.fastble.data.BleDevice;
import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * BLE scanner used by {@link Insta360CameraClient} to find a known camera before handing it to
 * the SDK's {@code connectBle(BleDevice)}.
 *
 * <p>Every advertisement with a non-empty name and address is reported, wrapped in a FastBle
 * {@link BleDevice} built from the scan result (the same rule the SDK's own scan relay applies);
 * the client picks its camera by MAC.</p>
 */
public final class Insta360Scanner {

    private static final String TAG = "Insta360Scanner";

    public interface Callback {
        /** Called for each named scan result. */
        void onCameraFound(String address, String name, int rssi, BleDevice device);
    }

    private final Context appContext;
    private final Insta360ScanCallback callback;
    private final Handler scanHandler;

    private BluetoothLeScanner scanner;
    /**
     * Read once per result into a local, so a setCallback during delivery cannot swap it mid-call.
     */
    private Callback listener;
    /**
     * Volatile because it is written on the caller's thread and read on the scan handler and in
     * the Bluetooth callbacks.
     */
    private volatile boolean active;

    public Insta360Scanner(@NonNull Context ctx) {
        // The application context is kept so the scanner does not hold on to an activity.
        this.appContext = ctx.getApplicationContext();
        this.callback = new Insta360ScanCallback(this);
        this.scanHandler = DeviceScanThread.handler();
    }

    public void setCallback(Callback cb) { this.listener = cb; }

    public boolean start() {
        // A second start while scanning counts as success.
        if (active) return true;
        // A missing permission returns false and leaves active unchanged.
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        // Set before posting, so a second start() returns early and a stop() before the post runs
        // can still cancel it.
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
        // A queued start that runs after stop() must not start a scan the queued doStop has
        // already passed over.
        if (!active) return;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Every early exit clears active, so start() is not stuck returning early for a scan that
        // never began.
        if (bm == null) { active = false; return; }
        BluetoothAdapter adapter = bm.getAdapter();
        // With Bluetooth off, start() has already returned true, but no scan begins and active
        // ends up false.
        if (adapter == null || !adapter.isEnabled()) { active = false; return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { active = false; return; }

        // Low latency, all matches and aggressive matching trade battery for finding the camera
        // quickly.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        try {
            // No filter: the name check in onScanResult keeps nameless advertisers out.
            scanner.startScan(null, settings, callback);
            Log.d(TAG, "Scan started");
        } catch (Exception e) {
            Log.w(TAG, "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            active = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void doStop() {
        // scanner is only read and written in doStart and doStop, which both run on the scan
        // handler.
        BluetoothLeScanner s = scanner;
        if (s == null) return;
        try { s.stopScan(callback); } catch (Exception e) {
            Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        // Cleared so a second queued doStop finds no scanner and returns.
        scanner = null;
        Log.d(TAG, "Scan stopped");
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN only exists from API 31, so older versions always pass this check.
        if (Build.VERSION.SDK_INT < 31) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static final class Insta360ScanCallback extends ScanCallback {
        /**
         * Weak, so the callback held by the Bluetooth stack does not keep this scanner alive.
         */
        private final WeakReference<Insta360Scanner> ref;
        Insta360ScanCallback(Insta360Scanner s) { this.ref = new WeakReference<>(s); }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            Insta360Scanner s = ref.get();
            if (s != null) s.onScanResult(result);
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            Insta360Scanner s = ref.get();
            if (s == null || results == null) return;
            // Batched results go through the same per-result path as single ones.
            for (ScanResult r : results) s.onScanResult(r);
        }

        @Override public void onScanFailed(int errorCode) {
            // Only logs. active stays true, so start() keeps returning at once until stop() is
            // called.
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }

    @SuppressLint("MissingPermission")
    private void onScanResult(ScanResult result) {
        // A result arriving after stop() is dropped.
        if (!active || result == null || result.getDevice() == null) return;
        String address = result.getDevice().getAddress();
        ScanRecord rec = result.getScanRecord();
        // The name comes from the advertisement's scan record, not from any name the system has
        // cached for the device.
        String name = rec != null ? rec.getDeviceName() : null;
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) return;

        Callback cb = listener;
        if (cb == null) return;
        // Missing manufacturer data or service UUIDs become empty collections, so BleDevice always
        // gets non-null ones.
        SparseArray<byte[]> manufacturerData = rec.getManufacturerSpecificData();
        List<ParcelUuid> serviceUuids = rec.getServiceUuids();
        BleDevice device = new BleDevice(
                result.getDevice(),
                name,
                result.getRssi(),
                rec.getBytes(),
                result.getTimestampNanos(),
                manufacturerData != null ? manufacturerData : new SparseArray<byte[]>(),
                serviceUuids != null ? serviceUuids : Collections.emptyList());
        // The RSSI is passed both on its own and inside the BleDevice.
        cb.onCameraFound(address, name, result.getRssi(), device);
    }
}
