package com.renvaren.dmdplayground.devices.tpms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * In-memory store of latest TPMS reading per sensor ID. Subscribers are notified
 * on EVERY update. The repository is populated by {@link TpmsClient}, which only
 * forwards advertisements from paired sensors.
 *
 * Threading: updates can come from the scanner handler thread; listeners are
 * called directly on the thread that made the change.
 */
public final class TpmsRepository {

    public interface Listener {
        /** Fired on every reading update, including the very first one for a sensor. */
        void onSensorUpdated(TpmsSensor sensor);

        /** Fired when the SET of tracked sensors changes (pair / unpair / rename). */
        default void onPairedListChanged() {}
    }

    /**
     * Guarded by this; the listener set is not.
     */
    private final Map<String, TpmsSensor> latest = new HashMap<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { if (l != null) listeners.remove(l); }

    public synchronized TpmsSensor get(String id) { return latest.get(id); }

    /** Readings for the given IDs in the given order; IDs without a reading are skipped. */
    public synchronized List<TpmsSensor> snapshotInOrder(List<String> order) {
        // order must not be null; ids repeated in it yield the same reading twice.
        List<TpmsSensor> out = new java.util.ArrayList<>(order.size());
        for (String id : order) {
            TpmsSensor s = latest.get(id);
            if (s != null) out.add(s);
        }
        return out;
    }

    /**
     * Replace the latest reading for {@code sensor.id} and notify listeners.
     * The caller (TpmsClient) is responsible for only forwarding PAIRED
     * sensors here — this method itself has no whitelist.
     */
    public void update(TpmsSensor sensor) {
        if (sensor == null) return;
        synchronized (this) {
            latest.put(sensor.id, sensor);
        }
        // Listeners run outside the lock, so a slow listener doesn't block reads and writes from
        // other threads.
        for (Listener l : listeners) {
            l.onSensorUpdated(sensor);
        }
    }

    /** Drop a sensor's reading (e.g. on unpair). */
    public synchronized void forget(String id) {
        // Doesn't notify anyone; callers fire fireListChanged() themselves.
        latest.remove(id);
    }

    /** Wipe every cached reading. Used when clearAll() drops the whole paired set. */
    public synchronized void clearAll() {
        latest.clear();
    }

    /** Fires {@link Listener#onPairedListChanged()} on all subscribers. */
    public void fireListChanged() {
        for (Listener l : listeners) l.onPairedListChanged();
    }

    /** All sensor IDs that currently have a reading. */
    public synchronized List<String> knownIds() {
        // A copy of the keys, in no defined order; later updates don't change it.
        return Collections.unmodifiableList(new java.util.ArrayList<>(latest.keySet()));
    }
}
