/*
 * Persists, for each of five home-screen slots, which sensor to show and how to draw it, in one
 * SharedPreferences file. Writes always go to the key namespaced by the active profile. Reads go
 * through readNamespaced: first the namespaced key, then the plain key when profile slot 0 is
 * active, and finally the built-in defaults. pollSet and hasAnySensor are built on getSensor, so
 * they follow the same fallback chain. Writes use apply(), so they are asynchronous.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Per-profile mapping of "which sensor lives in which Home Screen slot" plus
 * "how should it be rendered". Five slots, one consolidated store, namespaced
 * by {@link ProfileManager}.
 *
 * Storage layout (per slot {@code i} in {@code 0..4}):
 *   {@code home_obd.sensor.i}  — {@code ObdPid.key} string or {@link #NONE}
 *   {@code home_obd.style.i}    — {@link Style} name
 *
 * When profile slot 0 is active, the same keys without the profile namespace
 * are read as a fallback.
 *
 * Defaults (used when a slot has no saved value):
 *   slot 0: RPM           + VERTICAL_BAR
 *   slot 1: Coolant temp  + CIRCULAR
 *   slot 2: Speed         + NUMERIC
 *   slot 3: Throttle %    + VERTICAL_BAR
 *   slot 4: Battery V     + CIRCULAR
 */
public final class HomeObdConfig {

    /**
     * Stored by constant name, so a stored name that no longer matches a constant reads back as
     * the slot default.
     */
    public enum Style {
        VERTICAL_BAR,
        CIRCULAR,
        NUMERIC;

        /**
         * Null or unrecognised names return the fallback instead of throwing.
         */
        public static Style fromName(String name, Style fallback) {
            if (name == null) return fallback;
            try { return Style.valueOf(name); }
            catch (IllegalArgumentException e) { return fallback; }
        }
    }

    public static final int SLOT_COUNT = 5;

    private static final String PREFS_NAME     = "home_obd_config";
    private static final String KEY_SENSOR     = "home_obd.sensor.";
    private static final String KEY_STYLE      = "home_obd.style.";

    /**
     * Marks a slot the user cleared on purpose, which differs from a slot that was never written
     * and so gets its default.
     */
    private static final String NONE           = "__none__";

    /**
     * Indexed by slot number; this array and DEFAULT_STYLES must each hold SLOT_COUNT entries.
     */
    private static final String[] DEFAULT_KEYS = {
            "rpm",
            "coolant_temp",
            "vehicle_speed",
            "throttle_pos",
            "battery_voltage",
    };
    private static final Style[] DEFAULT_STYLES = {
            Style.VERTICAL_BAR,
            Style.CIRCULAR,
            Style.NUMERIC,
            Style.VERTICAL_BAR,
            Style.CIRCULAR,
    };

    private final SharedPreferences prefs;
    private final Context context;

    public HomeObdConfig(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Sensor bound to {@code slot} for the active profile, or {@code null} when "None". */
    public ObdPid getSensor(int slot) {
        // Out-of-range slots read as empty rather than throwing.
        if (slot < 0 || slot >= SLOT_COUNT) return null;
        // Try namespaced first; readNamespaced falls back to the flat key for profile slot 0.
        String key = readNamespaced(KEY_SENSOR + slot);
        // A never-written slot gets its default, e.g. slot 2 resolves to "vehicle_speed".
        if (key == null) key = DEFAULT_KEYS[slot];
        if (key == null || key.isEmpty() || NONE.equals(key)) return null;
        return ObdPidRegistry.byKey(key);
    }

    public void setSensor(int slot, ObdPid pid) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        // A null pid stores NONE, so the slot reads back as empty instead of reverting to its
        // default.
        prefs.edit()
                .putString(profileKey(KEY_SENSOR + slot), pid != null ? pid.key : NONE)
                .apply();
    }

    public Style getStyle(int slot) {
        // Out-of-range slots get NUMERIC, since there is no per-slot default to use.
        if (slot < 0 || slot >= SLOT_COUNT) return Style.NUMERIC;
        String name = readNamespaced(KEY_STYLE + slot);
        if (name == null) return DEFAULT_STYLES[slot];
        return Style.fromName(name, DEFAULT_STYLES[slot]);
    }

    public void setStyle(int slot, Style style) {
        // A null style is ignored rather than stored.
        if (slot < 0 || slot >= SLOT_COUNT || style == null) return;
        prefs.edit().putString(profileKey(KEY_STYLE + slot), style.name()).apply();
    }

    /**
     * Distinct list of ELM PIDs that should be polled, in stable order.
     * Throttle position also pulls in relative throttle.
     */
    public List<ObdPid> pollSet() {
        // Insertion-ordered set: a sensor chosen in two slots is polled once, at the position of
        // its first slot.
        LinkedHashSet<ObdPid> out = new LinkedHashSet<>();
        boolean needRelativeThrottle = false;
        for (int i = 0; i < SLOT_COUNT; i++) {
            ObdPid pid = getSensor(i);
            if (pid == null) continue;
            out.add(pid);
            if ("throttle_pos".equals(pid.key)) needRelativeThrottle = true;
        }
        // Added after all slots, and only once, however many slots show throttle position.
        if (needRelativeThrottle) {
            ObdPid rel = ObdPidRegistry.byKey("relative_throttle");
            if (rel != null) out.add(rel);
        }
        return new ArrayList<>(out);
    }

    public boolean hasAnySensor() {
        // True when at least one slot resolves to a sensor after defaults are applied.
        for (int i = 0; i < SLOT_COUNT; i++) if (getSensor(i) != null) return true;
        return false;
    }

    private String profileKey(String key) { return ProfileManager.getInstance(context).activeKey(key); }
    /**
     * Profile slot 0 is the only one allowed to read the plain keys.
     */
    private boolean isSlotZero() { return ProfileManager.getInstance(context).getActiveSlotId() == 0; }

    /**
     * Read the profile-namespaced value for {@code namespacedKey}, falling back
     * to the un-namespaced key when profile slot 0 is active.
     */
    private String readNamespaced(String namespacedKey) {
        String full = profileKey(namespacedKey);
        // contains() is checked first, so a stored namespaced value wins and the plain key is
        // consulted only when it is absent.
        if (prefs.contains(full)) return prefs.getString(full, null);
        if (isSlotZero() && prefs.contains(namespacedKey)) {
            return prefs.getString(namespacedKey, null);
        }
        return null;
    }
}
