/*
 * Resolves which OBD sensor each slot of the devices-screen row and full grid shows for the active
 * profile. get() rejects bad input, skips storage for the fixed RPM slot, and reads the stored key
 * through the profile namespace. Profile slot 0 also falls back to the plain key. Anything still
 * missing takes the view's default list, and the final key is turned into an ObdPid by the
 * registry. Only reading lives here; a stored NONE marks a slot the user emptied on purpose.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Per-profile mapping of "which sensor lives in which slot" for the devices-screen OBD views:
 * the {@link View#ROW} (obd_devices_row) and the {@link View#FULL} grid (obd_full_view).
 * {@link HomeObdConfig} is the Home Screen counterpart.
 *
 * Storage layout (prefs {@code obd_user_config}, keys namespaced by {@link ProfileManager}):
 *   {@code obd_user.<view>.<slot>}  — {@code ObdPid.key} string or {@link #NONE}
 * When profile slot 0 is active, the same keys without the profile namespace are read as a
 * fallback.
 *
 * ROW slots: slot 0 is the RPM bar and always shows RPM (fixed); slots 1..3 are the three gauge
 * cells under it. FULL slots are 0-based tile indices, none fixed.
 */
public final class ObdUserConfig {

    public enum View {
        /**
         * Each defaults array must hold at least defaultCount entries, because get() indexes it
         * with any slot below defaultCount. ROW has four and FULL has ten.
         */
        ROW(4, new String[] {
                "rpm",
                "coolant_temp",
                "throttle_pos",
                "battery_voltage",
        }),
        FULL(10, new String[] {
                "rpm",
                "vehicle_speed",
                "coolant_temp",
                "throttle_pos",
                "engine_load",
                "intake_air_temp",
                "battery_voltage",
                "map",
                "timing_advance",
                "fuel_level",
        });

        /** Number of slots the view shows. */
        public final int defaultCount;
        private final String[] defaultKeys;

        View(int defaultCount, String[] defaultKeys) {
            this.defaultCount = defaultCount;
            this.defaultKeys = defaultKeys;
        }
    }

    private static final String PREFS_NAME = "obd_user_config";
    private static final String KEY_PREFIX = "obd_user.";

    /**
     * Marker for a deliberately empty slot, so get() can tell it apart from a key that was never
     * stored and therefore falls back to the default.
     */
    private static final String NONE = "__none__";

    private final SharedPreferences prefs;
    private final Context context;

    public ObdUserConfig(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Sensor bound to {@code slot} of {@code view} for the active profile, or {@code null}. */
    public ObdPid get(View view, int slot) {
        // Bad input returns null instead of throwing: a null view, a negative slot, or for example
        // slot 4 of ROW, whose count is 4.
        if (view == null || slot < 0 || slot >= view.defaultCount) return null;
        // A fixed slot always shows its default, whatever is stored.
        String key = isSlotFixed(view, slot) ? null : readNamespaced(slotKey(view, slot));
        // Reached when nothing is stored or the slot is fixed. For example, FULL slot 3 with no
        // stored value resolves to "throttle_pos", and ROW slot 0 is always "rpm".
        if (key == null) key = view.defaultKeys[slot];
        // Empty strings and NONE both mean no sensor in the slot.
        if (key == null || key.isEmpty() || NONE.equals(key)) return null;
        return ObdPidRegistry.byKey(key);
    }

    /** True for a slot the user cannot reassign (the RPM bar of the row). */
    public boolean isSlotFixed(View view, int slot) {
        return view == View.ROW && slot == 0;
    }

    private static String slotKey(View view, int slot) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so FULL slot 3
        // always maps to "obd_user.full.3".
        return KEY_PREFIX + view.name().toLowerCase(java.util.Locale.ROOT) + "." + slot;
    }

    private String profileKey(String key) { return ProfileManager.getInstance(context).activeKey(key); }
    private boolean isSlotZero() { return ProfileManager.getInstance(context).getActiveSlotId() == 0; }

    /**
     * Read the profile-namespaced value for {@code namespacedKey}, falling back
     * to the un-namespaced key when profile slot 0 is active.
     */
    private String readNamespaced(String namespacedKey) {
        String full = profileKey(namespacedKey);
        // contains() is tested before reading, so a value stored for this profile wins even when
        // it is NONE; only an absent key moves on to the fallback.
        if (prefs.contains(full)) return prefs.getString(full, null);
        // Only profile slot 0 may use the un-namespaced key. Other profiles without their own
        // value get null here and then the view default.
        if (isSlotZero() && prefs.contains(namespacedKey)) {
            return prefs.getString(namespacedKey, null);
        }
        return null;
    }
}
