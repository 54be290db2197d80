/*
 * Stores the app-wide theme mode as one int in a private preferences file and keeps it within
 * 0..3. Values outside that range are clamped to 0 both when written and when read. For example,
 * setMode(5) stores 0, and a stored 7 would come back from getMode as 0.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;

/**
 * Tiny SharedPreferences helper for the app-wide theme mode — a single int
 * persisted under one key inside a dedicated {@code theme_prefs} file.
 *
 * <p>Valid modes are 0..3; unknown values clamp to 0.
 *
 * <p>All writes use {@code SharedPreferences.Editor#commit()} (not
 * {@code apply()}) so the value is written <em>synchronously</em> and the
 * very next {@code getMode} sees it.
 */
public final class ThemePrefs {

    private static final String PREFS_NAME = "theme_prefs";
    private static final String KEY_MODE   = "app_theme_mode";

    private ThemePrefs() {}

    /**
     * Read the stored theme mode. Defaults to 0 on first launch and for
     * out-of-range stored values.
     *
     * @param ctx any non-null Context.
     * @return a mode in the range 0..3.
     */
    public static int getMode(Context ctx) {
        int v = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                   .getInt(KEY_MODE, 0);
        // This read-side clamp also covers values written by any code other than setMode.
        if (v < 0 || v > 3) {
            return 0;
        }
        return v;
    }

    /**
     * Persist a new theme mode. Synchronous — writes before returning so
     * subsequent {@link #getMode} calls see the new value. Out-of-range input
     * is clamped to 0.
     *
     * @param ctx  any non-null Context.
     * @param mode a mode in the range 0..3.
     */
    public static void setMode(Context ctx, int mode) {
        if (mode < 0 || mode > 3) {
            mode = 0;
        }
        // commit blocks the calling thread until the write reaches disk.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
           .edit()
           .putInt(KEY_MODE, mode)
           .commit();   // synchronous flush — see class Javadoc.
    }
}
