package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Locale;

/**
 * Per-device key bindings kept in one SharedPreferences file per device name. Every key goes
 * through pk() for the active profile slot, and slot 0 also falls back to the unprefixed key.
 */
public class RemoteKeyMap {

    /**
     * Bindable actions. A key code may be bound to at most one function within a set, and
     * setMappedKey enforces this. The same key can still serve one function in set 1 and another
     * in set 2.
     */
    public enum Function {
        LONG_PRESS_MENU("long_press_menu", "Long Press - Section Menu Focus", 1),
        LONG_PRESS_CANCEL("long_press_cancel", "Long Press - Remote Menu", 1),
        LONG_PRESS_TOUCH_LOCK("long_press_touch_lock", "Long Press - Touch Lock", 1),
        MAP_FOLLOW_TOGGLE("map_follow_toggle", "Map Follow Toggle", 2),
        MAP_CANCEL_NAV("map_cancel_nav", "Back / Locations", 2),
        MAP_ZOOM_IN("map_zoom_in", "Map Zoom In", 2),
        MAP_ZOOM_OUT("map_zoom_out", "Map Zoom Out", 2),
        MAP_PAN_UP("map_pan_up", "Map Pan Up", 2),
        MAP_PAN_DOWN("map_pan_down", "Map Pan Down", 2),
        MAP_PAN_LEFT("map_pan_left", "Map Pan Left", 2),
        MAP_PAN_RIGHT("map_pan_right", "Map Pan Right", 2);

        /**
         * Persisted preference name; renaming it orphans bindings already stored under the old
         * name.
         */
        public final String key;
        public final String displayName;
        public final int set;

        Function(String key, String displayName, int set) {
            this.key = key;
            this.displayName = displayName;
            this.set = set;
        }
    }


    static final String KEY_DEFAULTS_VERSION = "__defaults_version__";
    // Bump when a default changes so existing installs refresh on next launch.
    static final int DEFAULTS_VERSION = 3;

    // Device names (used as prefs file suffix)
    public static final String DEVICE_DEVICE_BUTTONS = "DMD Device Buttons";
    public static final String DEVICE_REMOTE_1 = "Remote 1";
    public static final String DEVICE_REMOTE_2 = "Remote 2";
    public static final String DEVICE_REMOTE_3 = "Remote 3";
    public static final String DEVICE_REMOTE_4 = "Remote 4";
    public static final String DEVICE_GENERIC = "Generic Remote Controller";
    public static final String DEVICE_SILVERFOX_H1 = "SilverFox H1";
    public static final String DEVICE_SILVERFOX_C1 = "SilverFox C1";
    public static final String DEVICE_BMW_SYNC_BOX = "BMW Sync Box";

    /** D-pad-only devices: joystick mode is not available on these. */
    private static boolean isDpadOnlyDevice(String deviceName) {
        return DEVICE_REMOTE_1.equals(deviceName)
                || DEVICE_BMW_SYNC_BOX.equals(deviceName)
                || DEVICE_SILVERFOX_H1.equals(deviceName)
                || DEVICE_SILVERFOX_C1.equals(deviceName)
                // Generic Remote Controller also has joystick mode disabled.
                || DEVICE_GENERIC.equals(deviceName);
    }

    /**
     * Negative, so it cannot collide with an Android key code. getKeyName checks it before the "<=
     * 0 means unset" rule.
     */
    public static final int KEY_JOYSTICK_360 = -999;

    private static final String PREFS_NAME = "remote_keymap";

    private final SharedPreferences prefs;
    private final Context appContext;
    private final String deviceName;

    public RemoteKeyMap(Context context) {
        this(context, null);
    }

    public RemoteKeyMap(Context context, String deviceName) {
        // Pin the application context rather than whatever context was passed in.
        this.appContext = context.getApplicationContext();
        this.deviceName = deviceName;
        this.prefs = appContext.getSharedPreferences(prefsFileFor(deviceName), Context.MODE_PRIVATE);
        writeDefaultsIfEmpty();
    }

    /** Whether joystick mode can be toggled on this device.
     *  False for the D-pad-only devices (Remote 1, BMW Sync Box, SilverFox
     *  H1/C1, Generic Remote Controller). */
    public boolean supportsJoystick() {
        return !isDpadOnlyDevice(deviceName);
    }

    /** Whether a given {@link Function} can be bound on this device.
     *  LONG_PRESS_CANCEL is unavailable on the Generic Remote, and
     *  LONG_PRESS_TOUCH_LOCK is available only there. */
    public boolean isFunctionAvailable(Function f) {
        return isFunctionAvailable(deviceName, f);
    }

    /** Static variant of {@link #isFunctionAvailable(Function)} for a given device name. */
    public static boolean isFunctionAvailable(String deviceName, Function f) {
        boolean isGeneric = DEVICE_GENERIC.equals(deviceName);
        if (isGeneric && f == Function.LONG_PRESS_CANCEL) return false;
        if (!isGeneric && f == Function.LONG_PRESS_TOUCH_LOCK) return false;
        return true;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * A null or empty name uses the base file. Otherwise the normalized name is appended, e.g.
     * "Remote 1" -> "remote_keymap_remote_1". Names that normalize alike share one file.
     */
    static String prefsFileFor(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return PREFS_NAME;
        return PREFS_NAME + "_" + normalizeDeviceName(deviceName);
    }

    /**
     * Each char outside [A-Za-z0-9_] becomes '_', then the result is lowercased: "SilverFox H1" ->
     * "silverfox_h1".
     */
    private static String normalizeDeviceName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private boolean defaultJoystickMode() {
        return supportsJoystick();
    }

    /**
     * Resolved on every call, so switching the active profile changes which keys later reads and
     * writes touch.
     */
    private String pk(String key) {
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * Lookup order: the profile-scoped key, then the unprefixed key (slot 0 only), then def. Slots
     * other than 0 never see unprefixed values.
     */
    private int readInt(String key, int def) {
        String k = pk(key);
        if (prefs.contains(k)) return prefs.getInt(k, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getInt(key, def);
        return def;
    }

    private boolean readBool(String key, boolean def) {
        String k = pk(key);
        if (prefs.contains(k)) return prefs.getBoolean(k, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getBoolean(key, def);
        return def;
    }

    private String readString(String key, String def) {
        String k = pk(key);
        if (prefs.contains(k)) return prefs.getString(k, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getString(key, def);
        return def;
    }

    /**
     * Drops the unprefixed copy too in slot 0, so the read fallback cannot bring a removed value
     * back.
     */
    private void removeKey(SharedPreferences.Editor ed, String key) {
        ed.remove(pk(key));
        if (isSlotZero()) ed.remove(key);
    }

    /**
     * Runs from every constructor. It only acts when the stored version is below DEFAULTS_VERSION.
     * The version is stored per profile slot, so each slot is seeded on its own first use.
     */
    private void writeDefaultsIfEmpty() {
        // Versioned sentinel so existing installs pick up new defaults; the legacy boolean marker counts as v1.
        int storedVersion = readInt(KEY_DEFAULTS_VERSION, 0);
        if (storedVersion == 0 && readBool("__defaults_written__", false)) {
            storedVersion = 1;
        }
        if (storedVersion >= DEFAULTS_VERSION) return;

        boolean isGeneric = DEVICE_GENERIC.equals(deviceName);
        SharedPreferences.Editor ed = prefs.edit();

        if (isGeneric) {
            // Generic Remote gets no seeded mappings; installs at v2 have every mapping cleared.
            if (storedVersion >= 2) {
                for (Function f : Function.values()) {
                    removeKey(ed, f.key);
                }
            }
        } else {
            if (isDpadOnlyDevice(deviceName)) {
                // Seed defaults for unbound slots only.
                fillDefaultIfUnset(ed, Function.LONG_PRESS_MENU, 66);   // ENTER  -> LONG_PRESS_MENU
                fillDefaultIfUnset(ed, Function.LONG_PRESS_CANCEL, 111); // ESCAPE -> LONG_PRESS_CANCEL
                fillDefaultIfUnset(ed, Function.MAP_FOLLOW_TOGGLE, 66);
                fillDefaultIfUnset(ed, Function.MAP_CANCEL_NAV, 111);
                fillDefaultIfUnset(ed, Function.MAP_ZOOM_IN, 136);
                fillDefaultIfUnset(ed, Function.MAP_ZOOM_OUT, 137);
                // Map panning on the DPAD arrows.
                fillDefaultIfUnset(ed, Function.MAP_PAN_UP, KeyEvent.KEYCODE_DPAD_UP);
                fillDefaultIfUnset(ed, Function.MAP_PAN_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
                fillDefaultIfUnset(ed, Function.MAP_PAN_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
                fillDefaultIfUnset(ed, Function.MAP_PAN_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
                if (storedVersion == 0) {
                    // Seed joystick OFF on first-init for D-pad-only devices.
                    // Upgraded installs keep their current joystick-mode pref.
                    ed.putBoolean(pk("joystick_mode"), false);
                }
            } else if (DEVICE_REMOTE_2.equals(deviceName) || DEVICE_REMOTE_4.equals(deviceName)) {
                fillDefaultIfUnset(ed, Function.LONG_PRESS_MENU, 66);   // ENTER  -> LONG_PRESS_MENU (Section Menu Focus)
                fillDefaultIfUnset(ed, Function.LONG_PRESS_CANCEL, 111); // ESCAPE -> LONG_PRESS_CANCEL (Remote Menu)
                // Only fills the unbound slots, so existing saved maps are kept.
                fillDefaultIfUnset(ed, Function.MAP_FOLLOW_TOGGLE, 66);
                fillDefaultIfUnset(ed, Function.MAP_CANCEL_NAV, 111);
                fillDefaultIfUnset(ed, Function.MAP_ZOOM_IN, 136);
                fillDefaultIfUnset(ed, Function.MAP_ZOOM_OUT, 137);
            }
        }

        // Written even when nothing was seeded (Generic, Remote 3), so this block does not rerun
        // until DEFAULTS_VERSION grows.
        ed.putInt(pk(KEY_DEFAULTS_VERSION), DEFAULTS_VERSION);
        // Retire the legacy boolean marker.
        removeKey(ed, "__defaults_written__");
        ed.apply();
    }

    /**
     * Any value <= 0 counts as unbound, including -1 from clearMapping and KEY_JOYSTICK_360. Such
     * a slot is overwritten with the default on the next version upgrade or reset.
     */
    private void fillDefaultIfUnset(SharedPreferences.Editor ed, Function fn, int keyCode) {
        if (readInt(fn.key, -1) <= 0) {
            ed.putInt(pk(fn.key), keyCode);
        }
    }

    /**
     * -1 when nothing is stored; otherwise the stored value, which may itself be non-positive.
     */
    public int getMappedKey(Function f) {
        return readInt(f.key, -1);
    }

    /**
     * Only positive codes count, so KEY_JOYSTICK_360 and cleared slots do not.
     */
    public boolean hasAnyMapping() {
        for (Function f : Function.values()) {
            if (getMappedKey(f) > 0) return true;
        }
        return false;
    }

    /**
     * Any other function in the same set holding keyCode is set to -1 in the same edit, so one
     * apply() keeps the set one-to-one.
     */
    public void setMappedKey(Function f, int keyCode) {
        SharedPreferences.Editor ed = prefs.edit();
        // When user assigns a key, unmap any conflicting mapping to ensure 1-to-1 mapping
        for (Function other : Function.values()) {
            if (other != f && other.set == f.set) {
                if (getMappedKey(other) == keyCode) {
                    ed.putInt(pk(other.key), -1);
                }
            }
        }
        ed.putInt(pk(f.key), keyCode);
        ed.apply();
    }

    /**
     * Stores -1 instead of removing the key, so in slot 0 the unprefixed fallback cannot reappear.
     */
    public void clearMapping(Function f) {
        prefs.edit().putInt(pk(f.key), -1).apply();
    }

    /** Clear every function, double-tap action, joystick mode and the defaults
     *  version, then re-apply the defaults. */
    public void resetToDefaults() {
        // removeKey clears both scoped and unprefixed copies. Removing the version makes
        // writeDefaultsIfEmpty treat this as a first init. That includes seeding joystick OFF on
        // D-pad-only devices.
        SharedPreferences.Editor ed = prefs.edit();
        for (Function f : Function.values()) {
            removeKey(ed, f.key);
        }
        removeKey(ed, doubleTapPrefKey(1));
        removeKey(ed, doubleTapPrefKey(2));
        removeKey(ed, "joystick_mode");
        removeKey(ed, KEY_DEFAULTS_VERSION);
        // Cleanup for older installs that still carry the legacy boolean marker.
        removeKey(ed, "__defaults_written__");
        ed.apply();
        // apply() updates the in-memory map at once, so the reads in writeDefaultsIfEmpty already
        // see the removals.
        writeDefaultsIfEmpty();
    }

    private static String doubleTapPrefKey(int button) {
        return "double_tap_action_" + button;
    }

    /** Action bound to a double-tap of {@code button} (1 or 2), or {@code null} if unassigned. */
    public String getDoubleTapAction(int button) {
        // Only buttons 1 and 2 have storage; any other value reads as unassigned.
        if (button != 1 && button != 2) return null;
        String value = readString(doubleTapPrefKey(button), null);
        // An empty stored string is treated like a missing one.
        return (value == null || value.isEmpty()) ? null : value;
    }

    /** Bind (or clear) the double-tap action for {@code button} (1 or 2). */
    public void setDoubleTapAction(int button, String actionPublicName) {
        if (button != 1 && button != 2) return;
        SharedPreferences.Editor ed = prefs.edit();
        // Null or empty clears the binding rather than storing "".
        if (actionPublicName == null || actionPublicName.isEmpty()) {
            removeKey(ed, doubleTapPrefKey(button));
        } else {
            ed.putString(pk(doubleTapPrefKey(button)), actionPublicName);
        }
        ed.apply();
    }

    /** True for Remote 1..4 and the BMW Sync Box. */
    public static boolean isDmdRemote(String deviceName) {
        return DEVICE_REMOTE_1.equals(deviceName)
                || DEVICE_REMOTE_2.equals(deviceName)
                || DEVICE_REMOTE_3.equals(deviceName)
                || DEVICE_REMOTE_4.equals(deviceName)
                || DEVICE_BMW_SYNC_BOX.equals(deviceName);
    }

    /** Physical remote: Remote 1..4 and the BMW Sync Box. Excludes the
     *  Generic Remote Controller. */
    public static boolean isPhysicalRemote(String deviceName) {
        return DEVICE_REMOTE_1.equals(deviceName)
                || DEVICE_REMOTE_2.equals(deviceName)
                || DEVICE_REMOTE_3.equals(deviceName)
                || DEVICE_REMOTE_4.equals(deviceName)
                || DEVICE_BMW_SYNC_BOX.equals(deviceName);
    }

    /** True for the "Generic Remote Controller" device name. */
    public static boolean isGeneric(String deviceName) {
        return DEVICE_GENERIC.equals(deviceName);
    }

    public boolean isJoystickMode() {
        // Hard-disabled on devices without joystick support; a stored "true"
        // never takes effect there.
        if (!supportsJoystick()) return false;
        // Here the default is true, because supportsJoystick() already passed.
        return readBool("joystick_mode", defaultJoystickMode());
    }

    public void setJoystickMode(boolean enabled) {
        // No-op on devices without joystick support.
        if (!supportsJoystick()) return;
        prefs.edit().putBoolean(pk("joystick_mode"), enabled).apply();
    }

    public static boolean isPanFunction(Function f) {
        return f == Function.MAP_PAN_UP || f == Function.MAP_PAN_DOWN
            || f == Function.MAP_PAN_LEFT || f == Function.MAP_PAN_RIGHT;
    }

    /**
     * The sentinel is checked first, because it also satisfies keyCode <= 0.
     */
    public static String getKeyName(int keyCode) {
        if (keyCode == KEY_JOYSTICK_360) return "360° Joystick";
        if (keyCode <= 0) return "Not Set";
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:      return "DPAD Up";
            case KeyEvent.KEYCODE_DPAD_DOWN:    return "DPAD Down";
            case KeyEvent.KEYCODE_DPAD_LEFT:    return "DPAD Left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:   return "DPAD Right";
            case KeyEvent.KEYCODE_DPAD_CENTER:  return "DPAD Center";
            case KeyEvent.KEYCODE_VOLUME_UP:    return "Volume Up";
            case KeyEvent.KEYCODE_VOLUME_DOWN:  return "Volume Down";
            case KeyEvent.KEYCODE_MENU:         return "Menu";
            case KeyEvent.KEYCODE_ENTER:        return "Button 1";
            case KeyEvent.KEYCODE_ESCAPE:       return "Button 2";

            case 136:                           return "Zoom In";
            case 137:                           return "Zoom Out";

            case 291:                           return "Button P1";
            case 292:                           return "Button P2";
            case 293:                           return "Button P3";
            case 294:                           return "Button P4";
            case 295:                           return "Lock Button";

            case KeyEvent.KEYCODE_ZOOM_IN:      return "Zoom In";
            case KeyEvent.KEYCODE_ZOOM_OUT:     return "Zoom Out";
            default:
                // Fallback: Android's constant name with the "KEYCODE_" prefix stripped and
                // underscores turned into spaces, e.g. "KEYCODE_BUTTON_A" -> "BUTTON A".
                String s = KeyEvent.keyCodeToString(keyCode);
                if (s.startsWith("KEYCODE_")) s = s.substring(8);
                return s.replace("_", " ");
        }
    }

    /**
     * Reverse lookup: given a key code, return the Function it's currently
     * mapped to within the given set. If several functions in the set share
     * the key, the first match wins.
     *
     * @param keyCode  The Android keycode to look up (e.g. KEYCODE_ENTER).
     * @param set      The function set to search (1 = long-press, 2 = map).
     * @return The matching Function, or null if no mapping exists.
     */
    public Function findFunctionForKey(int keyCode, int set) {
        for (Function f : Function.values()) {
            if (f.set != set) continue;
            if (getMappedKey(f) == keyCode) return f;
        }
        return null;
    }
}
