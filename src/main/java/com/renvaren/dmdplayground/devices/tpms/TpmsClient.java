package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * High-level TPMS client.
 *
 * Responsibilities:
 *  1. Hold a {@link TpmsScanner} and dispatch each incoming reading to the
 *     in-memory {@link TpmsRepository}.
 *  2. Persist paired sensor labels (id + optional friendly name) via
 *     {@link TpmsSensorStore} so subscribers see consistent labels.
 *  3. Provide pair / unpair / label-edit operations for the UI layer.
 *
 * Lifecycle:
 *   {@link #start()} starts the scanner's ON / OFF cycle on its background
 *   handler thread. {@link #stop()} stops the scan and the cycle.
 */
public final class TpmsClient {
    /** Toggle verbose debug logging. */
    public static final boolean DEBUG = false;

    /**
     * Latest reading of a sensor that was seen but is not paired,
     * keyed by its sensor id.
     */
    public static final class DiscoveredSensor {
        public final String id;
        public final String address;
        public double pressureBar;
        public int temperatureC;
        public int batteryMv;
        public long timestampMs;
        DiscoveredSensor(String id, String address) {
            this.id = id;
            this.address = address;
        }
    }

    /** Callback for every parsed advertisement, paired or not. Posted on the main thread. */
    public interface DiscoveryListener {
        void onDiscovered(TpmsAdvertisementParser.Reading reading, String address);
    }

    private final Context appContext;
    private final TpmsSensorStore store;
    private final TpmsRepository repository = new TpmsRepository();
    private final TpmsScanner scanner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<DiscoveryListener> discoveryListeners = new CopyOnWriteArraySet<>();
    /** Latest readings of unpaired sensors, keyed by sensor id. Backs {@link #getDiscoveredUnpaired()}. */
    private final java.util.LinkedHashMap<String, DiscoveredSensor> discoveredUnpaired = new java.util.LinkedHashMap<>();

    private TpmsAlarmMonitor alarmMonitor;

    public TpmsClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.store = new TpmsSensorStore(appContext);
        this.scanner = new TpmsScanner(appContext);

        // The scan callback delivers on the thread of the scan result. Discovery listeners are
        // posted to the main thread, but repository listeners run on that delivering thread.
        scanner.setCallback((payload, address) -> onAdvertisement(payload, address));
    }

    // ---- Scan lifecycle ----

    public void start() { scanner.start(); }
    public void stop() { scanner.stop(); }
    public boolean isScanning() { return scanner.isScanning(); }

    // ---- Paired sensor management ----

    /** All currently paired sensors in stored order. */
    public List<TpmsSensorStore.Paired> getPairedSensors() {
        return store.getAll();
    }

    /** True iff {@code id} is in the paired set. */
    public boolean isPaired(String id) { return store.isPaired(id); }

    /**
     * Pair a discovered sensor with the given label. The label can be
     * changed later via {@link #rename(String, String)}.
     */
    public void pair(String id, String defaultLabel) {
        store.add(id, defaultLabel, null);
        // Also flush the latest cached reading into the repository so
        // the dashboard doesn't wait for the next advertisement to
        // populate the row.
        TpmsClient.DiscoveredSensor cached;
        // Removed under the same lock onAdvertisement uses. Once the id is in the store, later
        // advertisements take the paired path and don't recreate this entry.
        synchronized (discoveredUnpaired) { cached = discoveredUnpaired.remove(id); }
        if (cached != null) {
            // The row keeps the cached reading's receive time, not the pairing time.
            repository.update(new TpmsSensor(id, defaultLabel,
                    cached.pressureBar, cached.temperatureC, cached.batteryMv,
                    cached.address, cached.timestampMs));
        }
        // Fired even when no reading was cached, so list views still pick up the new pairing.
        repository.fireListChanged();
    }

    /**
     * Snapshot of unpaired sensors seen by the scanner. Walks
     * {@link #discoveredUnpaired} and excludes anything in the paired store.
     */
    public List<TpmsClient.DiscoveredSensor> getDiscoveredUnpaired() {
        synchronized (discoveredUnpaired) {
            java.util.ArrayList<TpmsClient.DiscoveredSensor> out = new java.util.ArrayList<>(discoveredUnpaired.size());
            for (TpmsClient.DiscoveredSensor s : discoveredUnpaired.values()) {
                // Filtered because the paired set can change without pair(), e.g. when the store
                // switches to another profile's key.
                if (!store.isPaired(s.id)) out.add(s);
            }
            // The list is new, but its elements are the live cache objects; later advertisements
            // overwrite their reading fields in place.
            return out;
        }
    }

    /** Update a sensor's user-facing label. */
    public void rename(String id, String newLabel) {
        store.rename(id, newLabel);
        // Only a sensor that already has a reading gets its row relabelled; otherwise the new
        // label only reaches the repository with the next advertisement.
        TpmsSensor s = repository.get(id);
        if (s != null) repository.update(s.withLabel(newLabel));
        repository.fireListChanged();
    }

    /** Remove a sensor from the paired set and drop its cached reading. */
    public void unpair(String id) {
        // The sensor is not put back into discoveredUnpaired here; it reappears there on its next
        // advertisement.
        store.remove(id);
        repository.forget(id);
        repository.fireListChanged();
    }

    /**
     * Wipe every paired TPMS sensor: stops the scanner, clears the persisted
     * paired-sensors store, the repository and the discovered sensors.
     */
    public void clearAll() {
        // Scanning stays stopped afterwards; start() must be called again to resume.
        stop();
        store.clearAll();
        repository.clearAll();
        synchronized (discoveredUnpaired) { discoveredUnpaired.clear(); }
        repository.fireListChanged();
    }

    // ---- Discovery ----

    public void addDiscoveryListener(DiscoveryListener l) { if (l != null) discoveryListeners.add(l); }
    public void removeDiscoveryListener(DiscoveryListener l) { if (l != null) discoveryListeners.remove(l); }

    public TpmsRepository getRepository() { return repository; }

    /** Wire (or clear) the alarm-threshold monitor. */
    public void setAlarmMonitor(TpmsAlarmMonitor monitor) { this.alarmMonitor = monitor; }
    public TpmsAlarmMonitor getAlarmMonitor() { return alarmMonitor; }

    /** Ordered IDs of paired sensors. */
    public List<String> getPairedIds() {
        List<TpmsSensorStore.Paired> all = store.getAll();
        List<String> out = new java.util.ArrayList<>(all.size());
        for (TpmsSensorStore.Paired p : all) out.add(p.id);
        return out;
    }

    // ---- Scanner callback ----

    private void onAdvertisement(byte[] payload, String address) {
        TpmsAdvertisementParser.Reading r = TpmsAdvertisementParser.parse(payload);
        // A payload the parser rejects produces neither a discovery event nor a reading.
        if (r == null) return;
        // Always post the discovery event first so the scan dialog can
        // show every visible TPMS regardless of paired state.
        if (!discoveryListeners.isEmpty()) {
            // The listener set is read when the runnable runs, so a listener added after posting
            // still gets this reading.
            mainHandler.post(() -> {
                for (DiscoveryListener l : discoveryListeners) l.onDiscovered(r, address);
            });
        }

        // The stored label decides paired state: null means unpaired, while an empty label still
        // counts as paired.
        String pairedLabel = store.getLabel(r.sensorId);
        if (pairedLabel == null) {
            // Unpaired sensor — cache the latest reading keyed by
            // sensor id so the discovery panel sees it.
            synchronized (discoveredUnpaired) {
                DiscoveredSensor ds = discoveredUnpaired.get(r.sensorId);
                if (ds == null) {
                    // The address is taken from the first sighting only; later sightings update
                    // just the reading fields.
                    ds = new DiscoveredSensor(r.sensorId, address);
                    discoveredUnpaired.put(r.sensorId, ds);
                }
                ds.pressureBar = r.pressureBar;
                ds.temperatureC = r.temperatureC;
                ds.batteryMv = r.batteryMv;
                // Receive time on this device, not a time reported by the sensor.
                ds.timestampMs = System.currentTimeMillis();
            }
            return;
        }
        // Each reading builds a new immutable sensor carrying the currently stored label, so a
        // rename applies from the next reading on.
        TpmsSensor sensor = new TpmsSensor(r.sensorId, pairedLabel,
                r.pressureBar, r.temperatureC, r.batteryMv,
                address, System.currentTimeMillis());
        repository.update(sensor);
    }

    private static String bytesToHexDbg(byte[] b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (byte x : b) sb.append(String.format("%02X ", x & 0xFF));
        return sb.toString().trim();
    }
}
