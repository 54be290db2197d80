package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Settings for GPX rerouting behaviour.
 *
 * <p>Covers the reroute dialog: whether it is shown, the default method, the
 * auto-pick timeout, which choice is pre-selected, and the remote-focus mode.
 *
 * <p>Keys are namespaced by the active profile via {@link ProfileManager}.
 */
public class GpxRerouteSettings {

    private static final String PREFS_NAME = "gpx_rerouting";

    /** Reroute method codes. */
    public static final int METHOD_TO_LINE = 0;
    public static final int METHOD_TO_NEXT_POINT = 1;
    public static final int METHOD_NONE = 2;

    /** Special marker meaning "remember the method the rider selected last time". */
    public static final int CHOICE_LAST_USED = 3;

    // ── Per-profile keys ──────────────────────────────────────────────────────
    public static final String KEY_DIALOG_ENABLED = "reroute_dialog_enabled";
    public static final String KEY_DEFAULT_METHOD = "reroute_default_method";
    public static final String KEY_DIALOG_TIMEOUT_S = "reroute_dialog_timeout_s";
    public static final String KEY_DIALOG_DEFAULT_CHOICE = "reroute_dialog_default_choice";
    public static final String KEY_REMOTE_FOCUS_MODE = "reroute_remote_focus_mode";

    /**
     * Timeout presets in seconds; stored values snap to the nearest one.
     */
    public static final int[] TIMEOUT_PRESETS_S = {5, 10, 15, 20, 30};

    /**
     * Remote-focus modes for GPX rerouting; {@link #FOCUS_ONCE_PER_NAV} is the default.
     */
    public static final int FOCUS_ALWAYS = 0;
    public static final int FOCUS_NEVER = 1;
    public static final int FOCUS_ONCE_PER_NAV = 2;

    private static final boolean DEFAULT_DIALOG_ENABLED = true;
    private static final int DEFAULT_METHOD = METHOD_TO_LINE;
    private static final int DEFAULT_TIMEOUT_S = 10;
    private static final int DEFAULT_CHOICE = CHOICE_LAST_USED;
    private static final int DEFAULT_FOCUS_MODE = FOCUS_ONCE_PER_NAV;

    private final Context appContext;
    private final SharedPreferences prefs;

    public GpxRerouteSettings(Context context) {
        // Holding the application context keeps the passed-in Context from being retained.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String pk(String key) {
        // The key is namespaced by the active profile. After a profile switch, the same file
        // yields a different value.
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    // ── Master enable switch ─────────────────────────────────────────────────

    public boolean isDialogEnabled() {
        return prefs.getBoolean(pk(KEY_DIALOG_ENABLED), DEFAULT_DIALOG_ENABLED);
    }

    public void setDialogEnabled(boolean enabled) {
        prefs.edit().putBoolean(pk(KEY_DIALOG_ENABLED), enabled).apply();
    }

    // ── Default reroute method ───────────────────────────────────────────────

    public int getDefaultMethod() {
        // Values that aren't a known method come back as METHOD_TO_LINE, on read as well as on
        // write.
        return clampMethod(prefs.getInt(pk(KEY_DEFAULT_METHOD), DEFAULT_METHOD));
    }

    public void setDefaultMethod(int method) {
        prefs.edit().putInt(pk(KEY_DEFAULT_METHOD), clampMethod(method)).apply();
    }

    // ── Dialog auto-pick timeout ─────────────────────────────────────────────

    public int getDialogTimeoutSeconds() {
        return clampTimeout(prefs.getInt(pk(KEY_DIALOG_TIMEOUT_S), DEFAULT_TIMEOUT_S));
    }

    public void setDialogTimeoutSeconds(int seconds) {
        prefs.edit().putInt(pk(KEY_DIALOG_TIMEOUT_S), clampTimeout(seconds)).apply();
    }

    // ── Dialog default radio choice ──────────────────────────────────────────

    /**
     * Which radio is pre-selected when the dialog opens. {@link #CHOICE_LAST_USED}
     * tracks the rider's most recent explicit selection; the other three pin a
     * specific method.
     */
    public int getDialogDefaultChoice() {
        int raw = prefs.getInt(pk(KEY_DIALOG_DEFAULT_CHOICE), DEFAULT_CHOICE);
        // CHOICE_LAST_USED (3) passes through. Other unknown values such as 7 become
        // METHOD_TO_LINE.
        return raw == CHOICE_LAST_USED ? raw : clampMethod(raw);
    }

    public void setDialogDefaultChoice(int choice) {
        int clamped = choice == CHOICE_LAST_USED ? choice : clampMethod(choice);
        prefs.edit().putInt(pk(KEY_DIALOG_DEFAULT_CHOICE), clamped).apply();
    }

    // ── Remote-focus behaviour ───────────────────────────────────────────────

    public int getRemoteFocusMode() {
        int raw = prefs.getInt(pk(KEY_REMOTE_FOCUS_MODE), DEFAULT_FOCUS_MODE);
        // Any value other than ALWAYS or NEVER, including out-of-range ones, reads as
        // FOCUS_ONCE_PER_NAV.
        if (raw != FOCUS_ALWAYS && raw != FOCUS_NEVER) return FOCUS_ONCE_PER_NAV;
        return raw;
    }

    public void setRemoteFocusMode(int mode) {
        int clamped = (mode == FOCUS_ALWAYS || mode == FOCUS_NEVER)
                ? mode : FOCUS_ONCE_PER_NAV;
        prefs.edit().putInt(pk(KEY_REMOTE_FOCUS_MODE), clamped).apply();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Snap an arbitrary seconds value to the nearest curated preset. */
    private static int clampTimeout(int seconds) {
        int best = TIMEOUT_PRESETS_S[0];
        int bestDelta = Integer.MAX_VALUE;
        // The strict < keeps the earlier preset on a tie. 25 → 20, 12 → 10, 0 → 5, 100 → 30.
        for (int v : TIMEOUT_PRESETS_S) {
            int d = Math.abs(v - seconds);
            if (d < bestDelta) {
                bestDelta = d;
                best = v;
            }
        }
        return best;
    }

    private static int clampMethod(int method) {
        if (method == METHOD_TO_LINE || method == METHOD_TO_NEXT_POINT || method == METHOD_NONE) {
            return method;
        }
        return METHOD_TO_LINE;
    }
}
