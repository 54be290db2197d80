package com.renvaren.dmdplayground.devices.remote.obd;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * In-memory store for live OBD-II sensor readings and the set of supported
 * sensor keys. Listener notifications are posted to the main looper.
 */
public final class ObdRepository {

    /** Fired on the main looper. */
    public interface Listener {
        void onSensorUpdated(ObdSensorState state);

        /** The supported-key set changed (may be empty). Default no-op. */
        default void onSupportedPidsChanged(@NonNull Set<String> supportedKeys) {
        }

        /** Everything was wiped ({@link #clear()}). Default no-op. */
        default void onCleared() {
        }
    }

    /** Latest state per sensor key. */
    private final ConcurrentHashMap<String, ObdSensorState> states = new ConcurrentHashMap<>();
    /** Keys of the sensors the vehicle supports. */
    private final Set<String> supportedKeys = java.util.Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    /**
     * Every listener call is posted here, so it runs on the main thread after the store has
     * already changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Copy-on-write so listeners can be added or removed during dispatch. */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public ObdRepository() {
    }

    public void addListener(@Nullable Listener l) {
        if (l != null) listeners.add(l);
    }

    public void removeListener(@Nullable Listener l) {
        // null is accepted and changes nothing.
        listeners.remove(l);
    }

    @NonNull
    public ObdSensorState get(@NonNull String key) {
        ObdSensorState s = states.get(key);
        // Never null. An unknown key yields an empty placeholder with a null pid and status
        // NO_DATA.
        return s != null ? s : ObdSensorState.empty(null);
    }

    /**
     * The state to display for {@code key}. Identical to {@link #get} except
     * that "throttle_pos" shows the "relative_throttle" reading whenever that
     * one is displayable.
     */
    @NonNull
    public ObdSensorState getForDisplay(@NonNull String key) {
        if ("throttle_pos".equals(key)) {
            ObdSensorState rel = states.get("relative_throttle");
            // Falls back to the throttle_pos state itself when relative_throttle is absent or not
            // displayable.
            if (rel != null && rel.isDisplayable()) return rel;
        }
        return get(key);
    }

    /**
     * True when a state stored under {@code sourceKey} can change what a
     * display driven by {@code displayKey} shows: identity, plus the
     * relative throttle feeding the throttle display. False if either key
     * is null.
     */
    public static boolean affectsDisplay(@Nullable String displayKey, @Nullable String sourceKey) {
        if (displayKey == null || sourceKey == null) return false;
        return displayKey.equals(sourceKey)
                || ("throttle_pos".equals(displayKey) && "relative_throttle".equals(sourceKey));
    }

    /**
     * Stores {@code state} and notifies listeners. States without a PID are
     * ignored.
     */
    public void put(@Nullable ObdSensorState state) {
        if (state == null || state.pid == null) return;
        // One state per key; a later put replaces the earlier one whatever its status.
        states.put(state.pid.key, state);
        dispatch(state);
    }

    /** Read-only view of the supported keys. */
    @NonNull
    public Set<String> getSupportedKeys() {
        return Collections.unmodifiableSet(supportedKeys);
    }

    public boolean isSupported(@NonNull String key) {
        return supportedKeys.contains(key);
    }

    /**
     * Replaces the supported-key set and notifies listeners with a snapshot.
     */
    public void setSupportedKeys(@Nullable Set<String> keys) {
        supportedKeys.clear();
        if (keys != null) supportedKeys.addAll(keys);
        // The snapshot keeps later changes to the set from reaching listeners. Listeners are
        // notified even when the set did not change.
        final Set<String> snapshot = new java.util.HashSet<>(supportedKeys);
        mainHandler.post(() -> {
            for (Listener l : listeners) l.onSupportedPidsChanged(snapshot);
        });
    }

    /**
     * Merges {@code keys} into the supported-key set; listeners are notified
     * only when the set actually grew.
     */
    public void addSupportedKeys(@Nullable Set<String> keys) {
        if (keys == null || keys.isEmpty()) return;
        // addAll returns true only when at least one key was new.
        if (supportedKeys.addAll(keys)) {
            final Set<String> snapshot = new java.util.HashSet<>(supportedKeys);
            mainHandler.post(() -> {
                for (Listener l : listeners) l.onSupportedPidsChanged(snapshot);
            });
        }
    }

    /**
     * Wipes all readings and the supported-key set, then notifies listeners.
     */
    public void clear() {
        // Listeners get only onCleared, not one update per removed state.
        states.clear();
        supportedKeys.clear();
        mainHandler.post(() -> {
            for (Listener l : listeners) {
                try {
                    l.onCleared();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void dispatch(@NonNull ObdSensorState state) {
        mainHandler.post(() -> {
            for (Listener l : listeners) {
                // A throwing listener is swallowed so the others still receive the update.
                try {
                    l.onSensorUpdated(state);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void putValue(@NonNull ObdPid pid, float value, int[] rawBytes) {
        // Stores a successfully parsed value with status OK.
        put(new ObdSensorState(pid, value, rawBytes,
                System.currentTimeMillis(), ObdResponseParser.Status.OK));
    }
}
