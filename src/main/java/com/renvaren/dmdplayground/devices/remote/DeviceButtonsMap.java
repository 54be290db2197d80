package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.json.JSONObject;

/**
 * Persistent map of (hardware button → short / long / double-tap
 * function and action targets). One entry set per remote key
 * ({@link #KEY_P1}...{@link #KEY_LOCK}, plus the zoom keys). Stored in
 * {@link SharedPreferences} under keys scoped to the active profile.
 *
 * <p>Function ids are stored as integers; legacy ids are mapped to
 * current ones by {@link #sanitizeFunction(int)}.
 */
public class DeviceButtonsMap {

    // ── Function IDs ─────────────────────────────────────────────
    // Explicit "disabled"
    public static final int FN_DO_NOTHING = 13;
    // User-App — launches an app by package name.
    public static final int FN_START_USER_APP = 10;
    // Legacy user-app ids, mapped to FN_START_USER_APP by sanitizeFunction.
    public static final int FN_SWITCH_USER_APP_HOME = 11;
    /**
     * 11 and 12 are only read back through sanitizeFunction, which turns them into
     * FN_START_USER_APP.
     */
    public static final int FN_SWITCH_USER_APP_DMD2 = 12;

    // System
    public static final int FN_TOGGLE_SCREEN_TOUCH = 8;

    // Map view
    public static final int FN_MAP_ZOOM_IN = 21;
    public static final int FN_MAP_ZOOM_OUT = 22;

    /**
     * sanitizeFunction maps a stored 0 to this id.
     */
    public static final int FN_MAX = 34;

    /** Function ids offered for selection. */
    public static final int[] SELECTABLE_FUNCTIONS = {14, 15, 16, 17, 18, 19, 20, 21, 22, 24, 25, 26, 27, 28, 29, 31,
            34};

    // ── Button keycodes ──────────────────────────────────────────
    public static final int KEY_P1 = 291;
    public static final int KEY_P2 = 292;
    public static final int KEY_P3 = 293;
    public static final int KEY_P4 = 294;
    public static final int KEY_LOCK = 295;
    /** Keys whose default short function is map zoom. */
    public static final int KEY_ZOOM_IN = 168;
    /**
     * 168 and 169 match Android's KeyEvent.KEYCODE_ZOOM_IN and KEYCODE_ZOOM_OUT.
     */
    public static final int KEY_ZOOM_OUT = 169;

    /** All raw Android keycodes watched by the dispatch graph. Includes zoom keys. */
    public static final int[] ALL_KEYS = {KEY_P1, KEY_P2, KEY_P3, KEY_P4,
                                            KEY_LOCK, KEY_ZOOM_IN, KEY_ZOOM_OUT};

    /**
     * Renaming this file name leaves every stored binding and flag behind.
     */
    private static final String PREFS_NAME = "device_buttons_map";

    /**
     * Resolve the button keys the customiser editor should show on the
     * current device. Returns a fresh array per call.
     *
     * <ul>
     *   <li>T665 / mdt665 — 1 button.</li>
     *   <li>T865 / mdt865 / T880 / mdt880 — 3 buttons.</li>
     *   <li>Anything else — 4 buttons.</li>
     * </ul>
     */
    public static int[] editorKeys() {
        // KEY_LOCK and the zoom keys are never offered here, so they keep their defaults unless
        // set elsewhere.
        int[] buttons;
        if (DisplayUtils.deviceModelIs("T665", "mdt665")) {
            buttons = new int[]{KEY_P3};
        } else if (DisplayUtils.deviceModelIs("T865", "mdt865",
                                                "T880", "mdt880")) {
            buttons = new int[]{KEY_P1, KEY_P2, KEY_P3};
        } else {
            buttons = new int[]{KEY_P1, KEY_P2, KEY_P3, KEY_P4};
        }
        return buttons;
    }

    /** Key under which we set "defaults have been written" once on first run. */
    private static final String KEY_DEFAULTS = "defaults_written_v1";

    private final SharedPreferences prefs;
    private final Context appContext;

    public DeviceButtonsMap(Context context) {
        // The application context is kept so the map does not retain the caller's Activity.
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults are written only for the profile active at construction. Other profiles get the
        // same values through the getters' fallbacks until they are written.
        writeDefaultsIfEmpty();
    }

    /** Prefs key scoped to the active profile. */
    private String prefKey(String baseKey) {
        // Nothing is cached. Every get or set resolves the active profile afresh, so a profile
        // switch takes effect on the next call.
        return ProfileManager.getInstance(appContext).activeKey(baseKey);
    }

    /**
     * Reads are sanitised so legacy stored ids never reach the listener. The setters store the id
     * as given.
     */
    public int getShortFunction(int keyCode) {
        // Unset entries fall back to the key's default short function.
        return sanitizeFunction(prefs.getInt(
                prefKey("short_" + keyCode), defaultShortFor(keyCode)));
    }

    public void setShortFunction(int keyCode, int functionId) {
        // apply() updates the in-memory prefs at once and writes to disk asynchronously.
        prefs.edit().putInt(prefKey("short_" + keyCode), functionId).apply();
    }

    public int getLongFunction(int keyCode) {
        // Defaults to FN_DO_NOTHING (13).
        return sanitizeFunction(prefs.getInt(prefKey("long_" + keyCode), FN_DO_NOTHING));
    }

    public void setLongFunction(int keyCode, int functionId) {
        prefs.edit().putInt(prefKey("long_" + keyCode), functionId).apply();
    }

    // ── Double-tap action ────────────────────────────────────────
    // Dispatched via {@code DeviceButtonsHandler.Listener.onButtonDoubleTap}.

    /**
     * Action target for the double-tap on {@code keyCode}, or "" if none
     * is bound. Stored under {@code double_<keyCode>}.
     */
    public String getDoubleTapAction(int keyCode) {
        String v = prefs.getString(prefKey("double_" + keyCode), "");
        return v != null ? v : "";
    }

    public void setDoubleTapAction(int keyCode, String target) {
        // null is stored as "" so a cleared target reads the same as an unset one.
        prefs.edit().putString(prefKey("double_" + keyCode),
                target == null ? "" : target).apply();
    }

    // ── Double-tap FUNCTION ──────────────────────────────────────
    // Independent of {@link #getDoubleTapAction}. If BOTH are set the
    // action wins (see DeviceButtonsHandler).

    public int getDoubleTapFunction(int keyCode) {
        return sanitizeFunction(prefs.getInt(
                prefKey("double_fn_" + keyCode), FN_DO_NOTHING));
    }

    public void setDoubleTapFunction(int keyCode, int functionId) {
        prefs.edit().putInt(prefKey("double_fn_" + keyCode), functionId).apply();
    }

    /** True iff {@code keyCode} has a double-tap binding (action OR custom func). */
    public boolean hasDoubleTapBinding(int keyCode) {
        // While this is true, the handler delays every short press of this key by
        // DOUBLE_TAP_WINDOW_MS.
        return !getDoubleTapAction(keyCode).isEmpty()
                || getDoubleTapFunction(keyCode) != FN_DO_NOTHING;
    }

    /** User-App package for the short press; "" if unset. */
    public String getUserAppPkg(int keyCode) {
        String v = prefs.getString(prefKey("pkg_" + keyCode), "");
        return v != null ? v : "";
    }

    public void setUserAppPkg(int keyCode, String pkg) {
        prefs.edit().putString(prefKey("pkg_" + keyCode),
                pkg == null ? "" : pkg).apply();
    }

    /** Long-press App target's package name. Mirrors {@link #getUserAppPkg}. */
    public String getUserAppPkgLong(int keyCode) {
        String v = prefs.getString(prefKey("pkgL_" + keyCode), "");
        return v != null ? v : "";
    }

    public void setUserAppPkgLong(int keyCode, String pkg) {
        prefs.edit().putString(prefKey("pkgL_" + keyCode),
                pkg == null ? "" : pkg).apply();
    }

    // ── Short / long action targets ─────────────────────────────
    // When set, the action target fires instead of the slot's stock
    // function (see DeviceButtonsHandler).

    /** Quick-action under {@code short_qa_<keyCode>}; "" if unset. */
    public String getShortAction(int keyCode) {
        String v = prefs.getString(prefKey("short_qa_" + keyCode), "");
        return v != null ? v : "";
    }

    public void setShortAction(int keyCode, String target) {
        prefs.edit().putString(prefKey("short_qa_" + keyCode),
                target == null ? "" : target).apply();
    }

    /** Quick-action under {@code long_qa_<keyCode>}; "" if unset. */
    public String getLongAction(int keyCode) {
        String v = prefs.getString(prefKey("long_qa_" + keyCode), "");
        return v != null ? v : "";
    }

    public void setLongAction(int keyCode, String target) {
        prefs.edit().putString(prefKey("long_qa_" + keyCode),
                target == null ? "" : target).apply();
    }

    /**
     * Default short-press function. Lock and zoom keys get a fixed
     * default; other keys fall back to {@link #FN_DO_NOTHING}.
     */
    private int defaultShortFor(int keyCode) {
        switch (keyCode) {
            case KEY_LOCK:     return FN_TOGGLE_SCREEN_TOUCH;
            case KEY_ZOOM_IN:  return FN_MAP_ZOOM_IN;
            case KEY_ZOOM_OUT: return FN_MAP_ZOOM_OUT;
            default:           return FN_DO_NOTHING;
        }
    }

    /**
     * Install the one-shot defaults if the "defaults_written_v1" flag is
     * absent for the active profile: every key in {@link #ALL_KEYS} gets
     * its {@link #defaultShortFor} short function and FN_DO_NOTHING as
     * long function.
     */
    private void writeDefaultsIfEmpty() {
        // The flag key is profile-scoped, so each profile gets its own one-shot defaults.
        if (prefs.getBoolean(prefKey(KEY_DEFAULTS), false)) return;
        SharedPreferences.Editor ed = prefs.edit();
        for (int k : ALL_KEYS) {
            ed.putInt(prefKey("short_" + k), defaultShortFor(k));
            ed.putInt(prefKey("long_" + k),  FN_DO_NOTHING);
        }
        ed.putBoolean(prefKey(KEY_DEFAULTS), true);
        ed.apply();
    }

    // ── Migration from legacy "manage" settings ──────────────────

    private static final String KEY_MIGRATED = "migrated_from_manage_v1";

    /** True if {@link #importFromManage(JSONObject)} has already run. */
    public boolean isMigratedFromManage() {
        // Unlike the button keys, this flag is not profile-scoped. One import covers the whole
        // prefs file and is written into whichever profile was active.
        return prefs.getBoolean(KEY_MIGRATED, false);
    }

    /**
     * Import legacy button settings. Expects objects under "p1".."p4",
     * each shaped {@code {"s":N,"l":M,"pkg":"x","pkgL":"y"}}, and sets the
     * migrated flag afterwards.
     */
    public void importFromManage(JSONObject legacy) {
        if (legacy == null) return;
        importButton(legacy.optJSONObject("p1"), KEY_P1);
        importButton(legacy.optJSONObject("p2"), KEY_P2);
        importButton(legacy.optJSONObject("p3"), KEY_P3);
        importButton(legacy.optJSONObject("p4"), KEY_P4);
        // The flag is set even when none of p1..p4 was present.
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply();
    }

    private void importButton(JSONObject slot, int keycode) {
        // A missing slot leaves that key's existing bindings untouched.
        if (slot == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        // A slot that is present but lacks "s" or "l" overwrites that binding with FN_DO_NOTHING.
        ed.putInt(prefKey("short_" + keycode), sanitizeFunction(slot.optInt("s", FN_DO_NOTHING)));
        ed.putInt(prefKey("long_" + keycode),  sanitizeFunction(slot.optInt("l", FN_DO_NOTHING)));
        // Per-chip launcher targets (empty by default).
        String pkgShort = slot.optString("pkg", "");
        String pkgLong = slot.optString("pkgL", "");
        // Empty package names are skipped so they never clear a package already stored.
        if (!pkgShort.isEmpty()) ed.putString(prefKey("pkg_" + keycode), pkgShort);
        if (!pkgLong.isEmpty()) ed.putString(prefKey("pkgL_" + keycode), pkgLong);
        ed.apply();
    }

    /**
     * Map a stored fn id to a current value. Legacy user-app ids decay
     * to FN_START_USER_APP, 30 maps to FN_DO_NOTHING and 0 to FN_MAX.
     */
    public static int sanitizeFunction(int v) {
        // Examples: 11 → 10, 12 → 10, 30 → 13, 0 → 34. Any other id, such as 21, passes through
        // unchanged, even one outside SELECTABLE_FUNCTIONS.
        switch (v) {
            case FN_SWITCH_USER_APP_HOME:
            case FN_SWITCH_USER_APP_DMD2:
                return FN_START_USER_APP;
            case 30:
                return FN_DO_NOTHING;
            case 0:
                return DeviceButtonsMap.FN_MAX;
            default:
                return v;
        }
    }

    /**
     * True for functions whose short/long binding needs an
     * additional app-picker target launched by the fire-handler:
     * <ul>
     *   <li>{@link #FN_START_USER_APP}            — target app to drive.</li>
     * </ul>
     */
    public static boolean functionTakesApp(int fn) {
        return fn == FN_START_USER_APP;
    }

}
