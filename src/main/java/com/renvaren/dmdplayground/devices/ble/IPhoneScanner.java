/*
 * Finds nearby Apple handheld devices by running a BLE scan and a Classic Bluetooth discovery side
 * by side, and reports matches through a single Callback. start() resets the counters and MAC
 * sets, then posts the radio setup to the shared scan-thread Handler; stop() clears the active
 * flag at once and posts the teardown to the same Handler. A Classic hit needs a name-prefix match
 * or a phone major class, and its MAC goes into classicPhoneMacs. A BLE hit needs a name plus
 * either the ANCS solicitation UUID, a name-prefix match, or a MAC already confirmed by Classic.
 */
package com.renvaren.dmdplayground.devices.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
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
import android.os.ParcelUuid;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceScanThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Discovers nearby iPhones via BLE scan, Classic discovery and an iOS name heuristic.
 */
public final class IPhoneScanner {

    public interface Callback {
        /** Called for each matched device result. */
        void oniPhoneFound(String address, String name, int rssi);
    }

    private static final String TAG = "IPhoneScanner";

    /**
     * Compared against the service-solicitation UUIDs of each BLE advertisement.
     */
    private static final UUID ANCS_UUID =
            UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    /**
     * Key passed to getManufacturerSpecificData; any data stored under this id counts as a
     * manufacturer hit.
     */
    private static final int APPLE_MANUFACTURER_ID = 0x004C;

    /**
     * Matched as case-insensitive substrings, not strict prefixes (see matchesPrefix).
     */
    private static final String[] NAME_PREFIXES = {"iPhone", "iPad", "iPod"};

    private final Context appContext;
    /**
     * Both the setup and the teardown run on this Handler, so doStart and doStop are serialised
     * against each other.
     */
    private final Handler scanHandler = DeviceScanThread.handler();

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BroadcastReceiver classicReceiver;
    private Callback listener;
    /**
     * Written by start/stop on the caller's thread and read by posted work, so it is volatile;
     * clearing it makes pending doStart or discovery-restart tasks return early.
     */
    private volatile boolean active;

    private final IPhoneScanCallback callback = new IPhoneScanCallback(this);
    /**
     * Diagnostic counters only; they are logged and never change which devices are reported.
     */
    private int totalResults = 0;
    private int appleResults = 0;

    /**
     * Filled by Classic hits but never read for filtering in this class.
     */
    private final Set<String> surfacedMacs = new HashSet<>();
    /**
     * Makes the "Apple-like device" log fire once per MAC, while appleResults counts every
     * matching result, repeats included.
     */
    private final Set<String> seenAppleMacs = new HashSet<>();
    // Devices where MAC came through Classic DEVICE_FOUND — used to whitelist BLE
    // matches (service/manufacturer hit) whose name doesn't match the prefixes.
    private final Set<String> classicPhoneMacs = new HashSet<>();

    public IPhoneScanner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setCallback(Callback cb) { this.listener = cb; }

    public boolean isScanning() { return active; }

    /**
     * Returns true as soon as the work is queued, so a true result does not mean the radios
     * started. A second call while active is a no-op that keeps the existing sets.
     */
    public boolean start() {
        if (active) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        logLocationPermissionState();
        totalResults = 0;
        appleResults = 0;
        seenAppleMacs.clear();
        surfacedMacs.clear();
        classicPhoneMacs.clear();
        // Set before posting so isScanning() is true immediately and a stop() issued before
        // doStart runs makes doStart bail out.
        active = true;
        scanHandler.post(this::doStart);
        return true;
    }

    private void doStart() {
        if (!active) return;
        BluetoothManager bm = (BluetoothManager)
                appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Clearing active here lets a later start() try again; otherwise start() would return
        // early forever.
        if (bm == null) { active = false; return; }
        adapter = bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter null or disabled — cannot scan");
            active = false;
            return;
        }
        boolean bleStarted = startBleScan();
        boolean classicStarted = startClassicDiscovery();
        // If only one mechanism starts, scanning continues with that one alone.
        if (!bleStarted && !classicStarted) {
            Log.w(TAG, "Neither BLE scan nor Classic discovery started");
            return;
        }
        Log.d(TAG, "Scan started (ble=" + bleStarted + " classic=" + classicStarted + ")");
    }

    private boolean startBleScan() {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "BluetoothLeScanner null (adapter may be off) — BLE disabled");
            return false;
        }
        // Empty ScanFilter matches every advertised device; we filter in callback.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().build());
        // ALL_MATCHES delivers every advertisement rather than only the first per device, so the
        // same phone can be reported many times.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            scanner.startScan(filters, settings, callback);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "BLE startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            return false;
        }
    }

    private boolean startClassicDiscovery() {
        // The receiver keeps discovery running in a loop: each DISCOVERY_FINISHED posts a new
        // startDiscovery for as long as active stays true.
        classicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device;
                    BluetoothClass deviceClass;
                    // The typed getParcelableExtra overload exists only from API 33; older
                    // versions use the untyped form.
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                        deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.class);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    }
                    // Short.MIN_VALUE acts as the "no RSSI extra" sentinel that onClassicFound
                    // turns into -127.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    onClassicFound(device, deviceClass, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (active) {
                        scanHandler.post(() -> {
                            if (!active) return;
                            try { adapter.startDiscovery(); } catch (SecurityException ignored) { }
                        });
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The overload that takes an export flag exists only from API 33.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(classicReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(classicReceiver, filter);
        }
        try {
            // Cancelling any inquiry already in progress makes the next startDiscovery begin a
            // fresh one.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            boolean started = adapter.startDiscovery();
            Log.d(TAG, "Classic discovery started=" + started);
            return started;
        } catch (Exception e) {
            Log.w(TAG, "Classic startDiscovery failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Devices with no readable or empty name are dropped even when their class is PHONE. A missing
     * RSSI (-32768) is reported as -127. MACs are recorded only when a listener is set, so Classic
     * confirmation for BLE depends on a callback being present.
     */
    private void onClassicFound(BluetoothDevice device, BluetoothClass deviceClass, short rssi) {
        if (device == null) return;
        String name;
        try { name = device.getName(); }
        catch (SecurityException e) { return; }
        if (name == null || name.isEmpty()) return;
        boolean nameMatch = matchesPrefix(name);
        boolean classMatch = deviceClass != null
                && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE;
        if (!nameMatch && !classMatch) return;
        String mac = device.getAddress();
        int hci = deviceClass != null ? deviceClass.getMajorDeviceClass() : 0;
        Log.d(TAG, "Classic iPhone hit: mac=" + mac
                + " name=" + name
                + " rssi=" + rssi
                + " nameMatch=" + nameMatch
                + " phoneClass=" + classMatch
                + (deviceClass != null ? " major=0x" + Integer.toHexString(hci) : ""));
        // Copied to a local so a concurrent setCallback(null) cannot clear it between the null
        // check and the call.
        Callback cb = listener;
        if (cb == null) return;
        int outRssi = rssi == Short.MIN_VALUE ? -127 : rssi;
        surfacedMacs.add(mac);
        classicPhoneMacs.add(mac);
        cb.oniPhoneFound(mac, name, outRssi);
    }

    public void stop() {
        // The stop log shows the counters as they stood when stop() was called; results that
        // arrive before doStop runs are still counted.
        if (!active) return;
        active = false;
        Log.d(TAG, "Scan stopping — total=" + totalResults
                + " appleHits=" + appleResults
                + " uniqueApple=" + seenAppleMacs.size());
        scanHandler.post(this::doStop);
    }

    /**
     * Each step is guarded on its own, so a failure in stopScan or in unregisterReceiver does not
     * stop the later cleanup steps. stopScan must receive the same callback instance that
     * startScan used.
     */
    private void doStop() {
        if (scanner != null) {
            try { scanner.stopScan(callback); }
            catch (Exception e) {
                Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            }
        }
        scanner = null;
        if (classicReceiver != null) {
            try { appContext.unregisterReceiver(classicReceiver); }
            catch (Exception ignored) { }
            classicReceiver = null;
        }
        try {
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (SecurityException ignored) { }
        Log.d(TAG, "Scan stopped");
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN is a runtime permission only from API 31, so older versions pass
        // unconditionally.
        if (android.os.Build.VERSION.SDK_INT < 31) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Logs the permission state only; it never blocks start().
     */
    private void logLocationPermissionState() {
        boolean scan = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        boolean connect = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean fineLoc = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "perms: SCAN=" + scan
                + " CONNECT=" + connect
                + " FINE_LOCATION=" + fineLoc
                + " sdk=" + Build.VERSION.SDK_INT);
    }

    private void onScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        totalResults++;
        ScanRecord rec = result.getScanRecord();
        boolean hasAncs = false;
        // getServiceSolicitationUuids exists only from API 29, so below that the ANCS signal is
        // always false.
        if (rec != null && android.os.Build.VERSION.SDK_INT >= 29) {
            List<ParcelUuid> solic = rec.getServiceSolicitationUuids();
            hasAncs = solic != null && solic.contains(new ParcelUuid(ANCS_UUID));
        }
        boolean hasApple = rec != null
                && rec.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) != null;
        // Prefers the advertised name and falls back to the device's name when the record has
        // none; a SecurityException leaves nm null.
        String nm = rec != null ? rec.getDeviceName() : null;
        if (nm == null) {
            try { nm = result.getDevice().getName(); }
            catch (SecurityException ignored) { }
        }
        boolean hasName = nm != null && !nm.isEmpty();
        boolean nameMatch = hasName && matchesPrefix(nm);

        // Logs on results 1, 31, 61 and so on, which confirms the scan is alive without logging
        // every packet.
        if (totalResults % 30 == 1) {
            Log.d(TAG, "scan heartbeat: total=" + totalResults
                    + " appleHits=" + appleResults
                    + " uniqueApple=" + seenAppleMacs.size());
        }
        if (!hasAncs && !hasApple && !nameMatch) return;

        appleResults++;
        String mac = result.getDevice().getAddress();
        if (seenAppleMacs.add(mac)) {
            Log.d(TAG, "Apple-like device: mac=" + mac
                    + " name=" + (hasName ? nm : "<none>")
                    + " rssi=" + result.getRssi()
                    + " apple=" + hasApple
                    + " solicit=" + hasAncs
                    + " nameMatch=" + nameMatch);
        }
        // An unnamed device is logged and counted but never reported.
        if (!hasName) return;
        boolean classicConfirmed = classicPhoneMacs.contains(mac);
        // A manufacturer-data hit alone is not enough: for example, a named device that carries
        // only manufacturer data is reported only if Classic discovery has already recorded its
        // MAC.
        if (hasAncs || nameMatch || classicConfirmed) {
            Callback cb = listener;
            if (cb != null) cb.oniPhoneFound(mac, nm, result.getRssi());
        }
    }

    /**
     * Substring test after lower-casing with Locale.ROOT, so "My IPHONE 12" matches "iphone"; a
     * null name returns false.
     */
    private static boolean matchesPrefix(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String p : NAME_PREFIXES) {
            if (lower.contains(p.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Static, and holds the scanner only weakly, so the platform's reference to the callback does
     * not keep the scanner alive; once the scanner is collected, results are silently dropped.
     */
    private static final class IPhoneScanCallback extends ScanCallback {
        private final WeakReference<IPhoneScanner> ref;
        IPhoneScanCallback(IPhoneScanner self) { this.ref = new WeakReference<>(self); }

        @Override public void onScanResult(int callbackType, ScanResult result) {
            IPhoneScanner s = ref.get();
            if (s != null) s.onScanResult(result);
        }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            IPhoneScanner s = ref.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.onScanResult(r);
        }
        /**
         * Only logged: active stays true and no retry is made.
         */
        @Override public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }
}
