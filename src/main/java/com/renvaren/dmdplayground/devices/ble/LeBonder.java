/*
 * Runs one bond cycle on the main looper. A six-second low-latency LE scan collects advertisers
 * that carry manufacturer data for APPLE_MANUFACTURER_ID, and endScan ranks them by best RSSI and
 * queues up to MAX_CANDIDATES connectable ones. nextCandidate then probes each over GATT in turn:
 * connect, discover services, read the GAP name, and let decideFrom either move on or clear the
 * old identity bond and start LE pairing. A bond-state receiver registered in start ends the cycle
 * when the identity address reports BONDED. finish tears down the scan, GATT, timers and receiver
 * once per cycle before posting the Result.
 */
package com.renvaren.dmdplayground.devices.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Bonds with an iPhone <b>over the LE link</b>.
 *
 * <p>Scans for Apple advertisers above an RSSI floor, then probes the strongest
 * connectable candidates one at a time: connect, discover services and read the GAP
 * device name. A candidate whose name matches the expected name, looks like an Apple
 * device name, or which exposes ANCS is treated as the target, and an LE bond is
 * created with it. The cycle finishes successfully once the identity address reports
 * BOND_BONDED.
 */
public class LeBonder {

    /**
     * Receives the cycle outcome. finish posts it to the main handler, while start's adapter-off
     * path calls it directly and synchronously.
     */
    public interface Result { void onFinished(boolean success); }

    private static final String TAG = "ANCS";
    /**
     * Key looked up in each scan record's manufacturer-specific data; adverts with no entry under
     * it are dropped before any RSSI check.
     */
    private static final int APPLE_MANUFACTURER_ID = 0x004C;
    /** Weakest RSSI (dBm) accepted for a candidate. */
    private static final int MIN_RSSI = -72;
    /** Scan this long to build the candidate set. */
    private static final long SCAN_MS = 6000;
    /** Per-candidate wait for connect + handshake + NAME READ. */
    private static final long CANDIDATE_MS = 20000;
    /** Cap distinct Apple candidates probed per cycle. */
    private static final int MAX_CANDIDATES = 6;
    /**
     * After LE pairing starts, wait this long before falling back to an ANCS subscribe
     * (or another createBond) if the cycle is still running.
     */
    private static final long EXPLICIT_BOND_GRACE_MS = 6000;

    /**
     * These are the standard 16-bit GAP service and Device Name characteristic, expanded onto the
     * Bluetooth base UUID.
     */
    private static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
    private static final UUID GAP_DEVICE_NAME = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

    /**
     * Application context is used for connectGatt and receiver registration, so no Activity is
     * referenced.
     */
    private final Context appContext;
    /**
     * Timers and most GATT follow-up calls are posted here, which orders them with the bond
     * receiver's onReceive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in start and cleared only in finish. Timers, GATT callbacks and the receiver check it,
     * so events arriving after finish are dropped.
     */
    private volatile boolean running = false;

    /**
     * Per-cycle inputs, set in start. onDone is nulled in finish so the result is delivered once.
     */
    private String identityAddress;
    private String expectedName;
    private Result onDone;

    /** address -> best rssi of Apple advertisers seen during the scan window. */
    private final Map<String, Integer> candidates = new HashMap<>();
    /** address -> the scanned BluetoothDevice used for connectGatt. */
    private final Map<String, BluetoothDevice> candidateDevices = new HashMap<>();
    /** address -> true if any advert seen from that address was connectable. */
    private final Map<String, Boolean> candidateConnectable = new HashMap<>();
    /**
     * Addresses still to probe, strongest first; nextCandidate takes from the head.
     */
    private final List<String> queue = new ArrayList<>();

    /**
     * The one open GATT link and the address being probed. closeGatt nulls gatt but leaves
     * current, which is only used for logging.
     */
    private BluetoothGatt gatt;
    private String current;
    /** True once LE pairing has been triggered on the current candidate's link. */
    private volatile boolean pairingTriggered = false;
    /** True once a candidate was identified as the target and LE pairing was triggered on it. */
    private volatile boolean identifiedTarget = false;

    /**
     * Non-null only while registered; finish unregisters and nulls it, so the next start registers
     * a fresh one.
     */
    private BroadcastReceiver bondReceiver;

    public LeBonder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * True when this cycle identified a candidate (exact name match, Apple-device name
     * or visible ANCS) and LE pairing was triggered on it.
     */
    public boolean identifiedTarget() {
        return identifiedTarget;
    }

    /** Begin the scan-and-match bond cycle. */
    public void start(String identityAddress, String expectedName, Result onDone) {
        // A second start during a cycle is ignored without calling the new onDone, so only the
        // first cycle's callback fires.
        if (running) {
            log("already running \u2014 ignoring start()");
            return;
        }
        BluetoothAdapter adapter = adapter();
        // Fails before any state is touched: running stays false and the callback runs
        // synchronously rather than being posted.
        if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON) {
            log("adapter not ON \u2014 cannot LE-bond");
            if (onDone != null) onDone.onFinished(false);
            return;
        }
        // All per-cycle state is reset so no ranking, queue or flag leaks from a previous cycle.
        // The receiver is registered before scanning so no bond event during the cycle is missed.
        running = true;
        this.identityAddress = identityAddress;
        this.expectedName = expectedName;
        this.onDone = onDone;
        identifiedTarget = false;
        candidates.clear();
        candidateDevices.clear();
        candidateConnectable.clear();
        queue.clear();
        current = null;
        pairingTriggered = false;
        registerBondReceiver();
        startScan();
    }

    public void stop() {
        // Does nothing if no cycle is running; otherwise it fails the cycle through the normal
        // teardown path.
        finish(false, "stopped by caller");
    }

    private BluetoothAdapter adapter() {
        try {
            BluetoothManager manager =
                    (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // Any exception from the system service lookup becomes null, and every caller treats
            // null as "no adapter".
            return manager != null ? manager.getAdapter() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void log(String message) {
        Log.i(TAG, "LeBond: " + message);
    }

    // --- Phase 1: scan ---

    private void startScan() {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            finish(false, "no LE scanner");
            return;
        }
        // Keeps one entry per address holding its strongest RSSI. The stored device is replaced
        // together with that RSSI. Connectable is sticky: one connectable advert marks the address
        // even if later adverts are not. Example: adverts at -80, -65 and -70 dBm give -80 dropped
        // by MIN_RSSI, -65 stored, and -70 ignored as weaker.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) return;
                ScanRecord record = result.getScanRecord();
                if (record == null) return;
                if (record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) == null) return;
                BluetoothDevice device = result.getDevice();
                if (device == null) return;
                String address = device.getAddress();
                if (address == null) return;
                // The floor is inclusive: -72 dBm passes and -73 is rejected.
                if (result.getRssi() < MIN_RSSI) return;
                if (result.isConnectable()) {
                    candidateConnectable.put(address, Boolean.TRUE);
                }
                Integer prev = candidates.get(address);
                if (prev == null || result.getRssi() > prev) {
                    candidates.put(address, result.getRssi());
                    candidateDevices.put(address, device);
                }
            }
        };
        // No scan filters are passed, so every advert reaches onScanResult and the manufacturer
        // check does all the filtering.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            finish(false, "startScan threw: " + e);
            return;
        }
        log("scanning " + SCAN_MS + "ms for Apple adverts >= " + MIN_RSSI + "dBm");
        // endScan runs after SCAN_MS unless finish removes this runnable first.
        handler.postDelayed(endScanRunnable, SCAN_MS);
    }

    /**
     * Non-null only while a scan is active; stopScan nulls it before stopping, so a second stop
     * does nothing.
     */
    private ScanCallback scanCallback;
    private final Runnable endScanRunnable = new Runnable() {
        @Override
        public void run() {
            endScan();
        }
    };

    private void endScan() {
        // The scan is stopped before the running check, so it ends even when this runnable races
        // with finish.
        stopScan();
        if (!running) return;
        List<String> ranked = new ArrayList<>(candidates.keySet());
        // Sorts by best RSSI, descending, counting a missing entry as -127 dBm. Example: {A:-60,
        // B:-71, C:-65} ranks A, C, B.
        Collections.sort(ranked, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                Integer ra = candidates.get(a);
                Integer rb = candidates.get(b);
                return Integer.compare(rb != null ? rb : -127, ra != null ? ra : -127);
            }
        });
        StringBuilder summary = new StringBuilder();
        for (String a : ranked) {
            if (summary.length() > 0) summary.append(", ");
            summary.append(a).append('@').append(candidates.get(a))
                    .append(Boolean.TRUE.equals(candidateConnectable.get(a)) ? "/conn" : "/nonconn");
        }
        log("candidates: " + summary);
        // Non-connectable addresses are skipped rather than counted. With eight connectable and
        // two non-connectable candidates, the six strongest connectable ones are queued.
        queue.clear();
        for (String address : ranked) {
            // Only connectable candidates are probed.
            if (!Boolean.TRUE.equals(candidateConnectable.get(address))) continue;
            queue.add(address);
            if (queue.size() >= MAX_CANDIDATES) break;
        }
        // Fails the cycle when nothing was seen at all or nothing seen was connectable.
        if (queue.isEmpty()) {
            finish(false, "no Apple candidates in range");
            return;
        }
        nextCandidate();
    }

    private void stopScan() {
        if (scanCallback != null) {
            ScanCallback cb = scanCallback;
            scanCallback = null;
            try {
                BluetoothAdapter adapter = adapter();
                // Failures while stopping are swallowed, because stopScan is also called during
                // teardown.
                if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(cb);
                }
            } catch (Exception e) {
                /* ignore */
            }
        }
    }

    // --- Phase 2: one candidate at a time, connect + read name ---

    private void nextCandidate() {
        // Each call closes the previous link, clears pairingTriggered and cancels the old timeout
        // before taking the next address, so at most one link and one candidate timer exist at
        // once. The recursive calls below each consume one queue entry, so they end when the queue
        // empties.
        if (!running) return;
        closeGatt();
        pairingTriggered = false;
        handler.removeCallbacks(candidateTimeoutRunnable);
        if (queue.isEmpty()) {
            finish(false, "all candidates exhausted");
            return;
        }
        final String address = queue.remove(0);
        current = address;
        final BluetoothDevice device = candidateDevices.get(address);
        if (device == null) {
            nextCandidate();
            return;
        }
        log("probing " + address + " (rssi " + candidates.get(address) + ")");
        try {
            // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE keeps a
            // dual-mode device on the LE link.
            gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            log("connectGatt threw: " + e);
            gatt = null;
        }
        if (gatt == null) {
            nextCandidate();
            return;
        }
        // One timer covers connect, discovery, name read and, if pairing starts, the bond itself.
        // decideFrom does not cancel it, so a pairing that never reaches BONDED moves on when it
        // fires.
        handler.postDelayed(candidateTimeoutRunnable, CANDIDATE_MS);
    }

    private final Runnable candidateTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            candidateTimeout();
        }
    };

    private void candidateTimeout() {
        if (!running) return;
        log("candidate " + current + " timed out");
        nextCandidate();
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!running) return;
            // discoverServices is posted to the main handler rather than called inside the
            // connection callback.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                log("connected to " + current + " \u2014 discovering services");
                final BluetoothGatt self = g;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (self != null) self.discoverServices();
                        } catch (Exception e) {
                            /* ignore */
                        }
                    }
                });
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (pairingTriggered) {
                    // A drop after pairing was triggered is not treated as a failure; the
                    // outcome is reported by bondReceiver.
                    log("link dropped during pairing (status=" + status + ") \u2014 waiting on bond state");
                    return;
                }
                // Any other disconnect, including a failed connect, moves to the next candidate,
                // and nextCandidate closes this gatt.
                log("disconnected from " + current + " (status=" + status + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextCandidate();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!running || g == null) return;
            // Diagnostic: log the first 8 characters of each discovered service UUID.
            StringBuilder uuids = new StringBuilder();
            java.util.List<BluetoothGattService> services = g.getServices();
            if (services != null) {
                for (BluetoothGattService svc : services) {
                    if (uuids.length() > 0) uuids.append(", ");
                    // Takes the first 8 characters of the UUID string, which for standard UUIDs
                    // holds the 16-bit short form.
                    uuids.append(svc.getUuid().toString().substring(0, 8));
                }
            }
            log(current + " services=" + (services != null ? services.size() : 0) + ": " + uuids);
            // Read the GAP device name on every candidate; without it, decide right away.
            BluetoothGattService gap = g.getService(GAP_SERVICE);
            final BluetoothGattCharacteristic nameChar =
                    gap != null ? gap.getCharacteristic(GAP_DEVICE_NAME) : null;
            if (nameChar != null) {
                final BluetoothGatt self = g;
                // The name read is posted; its result arrives in onCharacteristicRead, which calls
                // decideFrom.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            self.readCharacteristic(nameChar);
                        } catch (Exception e) {
                            /* ignore */
                        }
                    }
                });
            } else {
                // With no GAP name characteristic, the decision rests only on whether ANCS is
                // among the discovered services.
                decideFrom(g, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!running || g == null) {
                return;
            }
            // The value is decoded as UTF-8 and trimmed (trim also strips NULs at the ends), then
            // cut at the first embedded NUL. Example: "Desk\0xyz" becomes "Desk". A failed read or
            // empty value leaves null, which decideFrom still tests against ANCS.
            String name = null;
            if (status == BluetoothGatt.GATT_SUCCESS && c != null) {
                try {
                    byte[] raw = c.getValue();
                    if (raw != null && raw.length > 0) {
                        name = new String(raw, StandardCharsets.UTF_8).trim();
                        int nul = name.indexOf('\0');
                        if (nul >= 0) name = name.substring(0, nul);
                    }
                } catch (Exception e) {
                    name = null;
                }
            }
            log(current + " gap-name=" + (name != null ? name : "-") + " (status=" + status + ")");
            decideFrom(g, name);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Result of the fallback ANCS subscribe; informational only.
            log(current + " subscribe status=" + status + " \u2014 pairing should be in flight");
        }
    };

    /**
     * A candidate answered the GAP name read (or has no GAP name). It is taken as the
     * target if its name equals expectedName (ignoring case), looks like an
     * iPhone/iPad/iPod name, or it exposes ANCS; then LE pairing is triggered. Otherwise
     * the next candidate is probed.
     */
    private void decideFrom(final BluetoothGatt g, String name) {
        // Both names are trimmed before the case-insensitive compare. Example: expected " Desk "
        // matches read "DESK".
        final String want = expectedName != null ? expectedName.trim() : null;
        final String seen = name != null ? name.trim() : null;
        boolean nameExact = seen != null && want != null && seen.equalsIgnoreCase(want);
        // Lowercasing with Locale.US keeps the substring test independent of the device locale's
        // case rules. Example: "My iPad Pro" sets this flag even when it differs from
        // expectedName.
        boolean iPhoneToken = seen != null
                && (seen.toLowerCase(Locale.US).contains("iphone")
                    || seen.toLowerCase(Locale.US).contains("ipad")
                    || seen.toLowerCase(Locale.US).contains("ipod"));
        // Looks only at the services already discovered on this link.
        BluetoothGattService ancs = g.getService(IPhoneAncsConnector.UUID_SERVICE_ANCS);
        boolean ancsVisible = ancs != null;
        if (!nameExact && !iPhoneToken && !ancsVisible) {
            log(current + " is not our iPhone (name=" + (seen == null ? "-" : seen)
                    + ", no ANCS) \u2014 next");
            // The rejection is posted, so nextCandidate, which closes this gatt, runs outside the
            // GATT callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nextCandidate();
                }
            });
            return;
        }
        if (!ancsVisible) {
            log(current + " name matched (exact=" + nameExact + ") \u2014 ANCS not yet visible, pairing anyway");
        }
        log(current + " identified (name=" + (seen == null ? "-" : seen)
                + " exact=" + nameExact + " ancs=" + ancsVisible + ") \u2014 LE pairing");
        // Any old bond on the identity address is removed first, so that address has to go through
        // a new bond. pairingTriggered is set before pairing starts, so a link drop during pairing
        // is not treated as a failed probe.
        identifiedTarget = true;
        clearIdentityBond();
        pairingTriggered = true;
        triggerPairing(g);
    }

    /**
     * Starts an explicit LE bond, then after EXPLICIT_BOND_GRACE_MS falls back to an ANCS
     * subscribe if the cycle is still running with pairing triggered.
     */
    private void triggerPairing(final BluetoothGatt g) {
        createLeBond(g.getDevice());

        // This runnable is never removed from the handler. It acts only if the cycle is still
        // running and pairingTriggered is still set when it fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running && pairingTriggered) {
                    subscribeToTriggerPairing(g);
                }
            }
        }, EXPLICIT_BOND_GRACE_MS);
    }

    /** Fallback: subscribe to the ANCS notification source to provoke pairing, or bond again. */
    private void subscribeToTriggerPairing(final BluetoothGatt g) {
        BluetoothGattService ancs = g.getService(IPhoneAncsConnector.UUID_SERVICE_ANCS);
        BluetoothGattCharacteristic source = ancs != null
                ? ancs.getCharacteristic(IPhoneAncsConnector.UUID_CHAR_NOTIFICATION_SOURCE) : null;
        // Without the ANCS Notification Source characteristic, the fallback is simply a second
        // createBond.
        if (source == null) {
            log("no ANCS characteristic (expected) \u2014 bonding over the LE link");
            createLeBond(g.getDevice());
            return;
        }
        final BluetoothGattCharacteristic ch = source;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Enables local notification delivery, then writes ENABLE_NOTIFICATION_VALUE
                    // to the CCCD. API 33+ uses the writeDescriptor overload that takes the value;
                    // older versions set it on the descriptor first.
                    g.setCharacteristicNotification(ch, true);
                    BluetoothGattDescriptor cccd = ch.getDescriptor(IPhoneAncsConnector.UUID_DESC_CONFIG);
                    if (cccd == null) {
                        log("no CCCD \u2014 bonding over the LE link instead");
                        createLeBond(g.getDevice());
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(cccd);
                    }
                } catch (Exception e) {
                    log("triggerPairing threw: " + e);
                }
            }
        });
    }

    // --- Bond result ---

    /**
     * Listens for ACTION_BOND_STATE_CHANGED. A BONDED state on the identityAddress
     * finishes the cycle successfully; a bond with any other device is removed and the
     * next candidate is probed.
     */
    private void registerBondReceiver() {
        if (bondReceiver != null) return;
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!running || intent == null) return;
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                final BluetoothDevice dev;
                // The typed getParcelableExtra overload is only available from API 33.
                if (Build.VERSION.SDK_INT >= 33) {
                    dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                } else {
                    dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                }
                if (dev == null) return;
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                // BONDING and NONE transitions are ignored, so a failed or rejected pairing ends
                // only through the candidate timeout or stop().
                if (state != BluetoothDevice.BOND_BONDED) return;
                // Addresses are compared case-insensitively, so "aa:bb..." matches "AA:BB...".
                if (identityAddress != null && identityAddress.equalsIgnoreCase(dev.getAddress())) {
                    finish(true, "LE bond established with " + dev.getAddress());
                } else {
                    log("bonded the WRONG device (" + dev.getAddress()
                            + ") \u2014 unbonding and moving on");
                    // A bond with any other address is removed and probing continues with the next
                    // queued candidate.
                    removeBond(dev);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nextCandidate();
                        }
                    });
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the receiver is registered with an explicit export flag, so the system's
            // bond broadcast can reach it.
            appContext.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                    Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    /**
     * Creates an LE bond: tries the hidden createBond(TRANSPORT_LE) reflectively, then
     * falls back to the plain createBond().
     */
    private void createLeBond(BluetoothDevice device) {
        if (device == null) return;
        // true only means the framework accepted the request; the outcome arrives through
        // bondReceiver. If the reflective call returns false, the plain createBond() is not tried.
        boolean requested = false;
        try {
            Method m =
                    device.getClass().getMethod("createBond", int.class);
            Object out = m.invoke(device, BluetoothDevice.TRANSPORT_LE);
            requested = Boolean.TRUE.equals(out);
        } catch (Exception e) {
            log("createBond(TRANSPORT_LE) unavailable (" + e + ") \u2014 falling back to createBond()");
            try {
                requested = device.createBond();
            } catch (Exception ignored) {
            }
        }
        log("createBond over LE started=" + requested + " on " + device.getAddress());
    }

    /** Removes any existing bond for the identity address before LE pairing. */
    private void clearIdentityBond() {
        // Does nothing when no identity address was given or when that address is not bonded at
        // all.
        final String identity = identityAddress;
        try {
            if (identity == null) return;
            BluetoothAdapter adapter = adapter();
            BluetoothDevice device = adapter != null ? adapter.getRemoteDevice(identity) : null;
            if (device == null || device.getBondState() == BluetoothDevice.BOND_NONE) {
                return;
            }
            log("cleared old bond on " + identity + " before LE pairing -> " + removeBond(device));
        } catch (Exception e) {
            log("clearIdentityBond threw: " + e);
        }
    }

    /** Calls the hidden removeBond() reflectively. Returns the framework's result. */
    private boolean removeBond(BluetoothDevice device) {
        // Any reflection failure returns false, so callers cannot tell a missing method from a
        // refused removal.
        try {
            Method m = device.getClass().getMethod("removeBond");
            Object out = m.invoke(device);
            return Boolean.TRUE.equals(out);
        } catch (Exception e) {
            return false;
        }
    }

    // --- Teardown ---

    private void closeGatt() {
        if (gatt != null) {
            BluetoothGatt g = gatt;
            // gatt is nulled first; disconnect and close sit in separate try blocks, so close
            // still runs if disconnect throws.
            gatt = null;
            try { g.disconnect(); } catch (Exception ignored) { }
            try { g.close(); } catch (Exception ignored) { }
        }
    }

    private void finish(boolean success, String reason) {
        // Only the first call after start does any teardown; later calls and calls with no cycle
        // running return here.
        if (!running) return;
        running = false;
        log("finished success=" + success + " (" + reason + ")");
        handler.removeCallbacks(candidateTimeoutRunnable);
        handler.removeCallbacks(endScanRunnable);
        stopScan();
        closeGatt();
        if (bondReceiver != null) {
            try { appContext.unregisterReceiver(bondReceiver); } catch (Exception ignored) { }
            bondReceiver = null;
        }
        // onDone is captured and nulled before posting, so the callback runs once, after all
        // teardown, on the main looper.
        final Result cb = onDone;
        onDone = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) cb.onFinished(success);
            }
        });
    }
}
