/*
 * Wraps one private SharedPreferences file shared by the whole app and exposes typed getters and
 * setters, each getter supplying its own default when nothing is stored. Key lookups combine what
 * the user stored with the built-in bindings of `defaultKeyFor`. Viewer state is saved under a
 * prefix plus the roadbook key, so a reader must pass exactly the key the writer used. Every write
 * goes through `apply()`, so later reads on the same preferences see it at once, while the disk
 * write finishes in the background.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * SharedPreferences for the roadbook: the user's display and behaviour settings, the key map
 * for remotes, the last opened file and the per-roadbook viewer state (PDF page/zoom/offset and
 * OpenRally list scroll), stored under the roadbook key ("hub_&lt;id&gt;" or "file_&lt;md5&gt;").
 */
public class RoadbookPrefs {

    /**
     * File name of the store; changing it starts every user back at the defaults.
     */
    private static final String PREFS_NAME = "RoadbookPrefs";

    /**
     * These strings are the stored keys themselves; renaming one makes its getter fall back to the
     * default, and the old entry stays in the file.
     */
    private static final String KEY_LAST_FILE            = "last_file_path";
    private static final String KEY_INVERT_PAPER         = "invert_paper";
    private static final String KEY_TOTAL_SINGLE_DEC     = "total_single_decimal";
    private static final String KEY_PARTIAL_SINGLE_DEC   = "partial_single_decimal";
    private static final String KEY_SHOW_PARTIALS        = "show_partials";
    private static final String KEY_ONSCREEN_BUTTONS     = "show_onscreen_buttons";
    private static final String KEY_COLOR_MATCH          = "color_match_cap_partial";
    private static final String KEY_HIDE_INSTRUMENTS     = "hide_instruments";
    private static final String KEY_AUTO_CHRONO          = "auto_chrono";
    private static final String KEY_AUTO_RESET_PARTIAL   = "auto_reset_partial_on_waypoint";
    private static final String KEY_SCROLL_AMOUNT        = "scroll_amount";
    private static final String KEY_AUTO_FOLLOW          = "auto_follow";
    private static final String KEY_KEY_REPEAT           = "key_repeat_enabled";
    private static final String KEY_KEY_REPEAT_MS        = "key_repeat_interval_ms";
    /** Prefix of the per-instrument visibility keys ({@link roadbook#INSTRUMENT_KEYS}). */
    private static final String PREFIX_INSTRUMENT        = "instrument_visible_";
    /** Prefix of the key-map entries: "key_" + action name, value = Android key code. */
    private static final String PREFIX_KEY               = "key_";

    /**
     * Full key is prefix plus roadbook key, e.g. "pdf_page_" + "hub_42" gives "pdf_page_hub_42";
     * this class never removes these entries.
     */
    private static final String PREFIX_PDF_PAGE  = "pdf_page_";
    private static final String PREFIX_PDF_ZOOM  = "pdf_zoom_";
    private static final String PREFIX_PDF_X     = "pdf_x_";
    private static final String PREFIX_PDF_Y     = "pdf_y_";
    private static final String PREFIX_PDF_W     = "pdf_w_";
    private static final String PREFIX_PDF_H     = "pdf_h_";
    private static final String PREFIX_SCROLL_IX = "scroll_index_";
    private static final String PREFIX_SCROLL_OF = "scroll_offset_";

    /** Default scroll step: half the viewer height per paper up/down. */
    private static final float DEFAULT_SCROLL_AMOUNT = 0.5f;
    private static final int   DEFAULT_KEY_REPEAT_MS = 150;

    private final SharedPreferences prefs;

    public RoadbookPrefs(Context context) {
        // Holding the application context keeps this object from pinning the caller's Activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Key map ──

    /** Default binding of an action, or {@link KeyEvent#KEYCODE_UNKNOWN} when it has none. */
    private static int defaultKeyFor(RoadbookAction action) {
        // Only the four paper and partial actions have a built-in key; every other action stays
        // unbound until the user stores one.
        switch (action) {
            case PAPER_UP:         return KeyEvent.KEYCODE_DPAD_UP;
            case PAPER_DOWN:       return KeyEvent.KEYCODE_DPAD_DOWN;
            case INCREASE_PARTIAL: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case DECREASE_PARTIAL: return KeyEvent.KEYCODE_DPAD_LEFT;
            default:               return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /** Action bound to a key code, or null when the key is not bound. */
    public RoadbookAction lookupAction(int keyCode) {
        // `defaultKeyFor` uses KEYCODE_UNKNOWN to mean "unbound", so without this return an
        // unknown key would match the first action that has no binding.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return null;
        // The stored code replaces the default, and actions are tried in enum order. If PAPER_UP
        // is remapped to VOLUME_UP, DPAD_UP no longer finds it. If two actions share a code, the
        // one declared first wins.
        for (RoadbookAction a : RoadbookAction.values()) {
            if (prefs.getInt(PREFIX_KEY + a.name(), defaultKeyFor(a)) == keyCode) return a;
        }
        return null;
    }

    public boolean isKeyRepeatEnabled() {
        return prefs.getBoolean(KEY_KEY_REPEAT, true);
    }

    /** Interval between repeats of a held key; the dispatcher floors it at 30 ms. */
    public int getKeyRepeatIntervalMs() {
        return prefs.getInt(KEY_KEY_REPEAT_MS, DEFAULT_KEY_REPEAT_MS);
    }

    // ── Last file ──

    public String getLastFilePath() {
        return prefs.getString(KEY_LAST_FILE, null);
    }

    /** Null forgets the file. */
    public void setLastFilePath(String path) {
        // Removing the entry, rather than storing a value, makes `getLastFilePath` return null
        // again.
        if (path == null) prefs.edit().remove(KEY_LAST_FILE).apply();
        else prefs.edit().putString(KEY_LAST_FILE, path).apply();
    }

    // ── PDF viewer state per roadbook key ──

    public boolean hasPdfViewState(String key) {
        // The page entry stands for the whole set, because `setPdfViewState` writes all six values
        // in one edit; a null key reports no state.
        return key != null && prefs.contains(PREFIX_PDF_PAGE + key);
    }

    /**
     * Defaults (page 0, zoom 1, zero offsets and size) are what a caller gets when no state was
     * saved; check `hasPdfViewState` to tell these apart from real values.
     */
    public int getPdfPage(String key)    { return prefs.getInt(PREFIX_PDF_PAGE + key, 0); }
    public float getPdfZoom(String key)  { return prefs.getFloat(PREFIX_PDF_ZOOM + key, 1f); }
    public float getPdfXOff(String key)  { return prefs.getFloat(PREFIX_PDF_X + key, 0f); }
    public float getPdfYOff(String key)  { return prefs.getFloat(PREFIX_PDF_Y + key, 0f); }
    public int getPdfViewW(String key)   { return prefs.getInt(PREFIX_PDF_W + key, 0); }
    public int getPdfViewH(String key)   { return prefs.getInt(PREFIX_PDF_H + key, 0); }

    /**
     * One edit commits all six values together, so a reader never sees a page from one save mixed
     * with offsets from another; a null key saves nothing.
     */
    public void setPdfViewState(String key, int page, float zoom, float xOffset, float yOffset,
                                int viewW, int viewH) {
        if (key == null) return;
        prefs.edit()
                .putInt(PREFIX_PDF_PAGE + key, page)
                .putFloat(PREFIX_PDF_ZOOM + key, zoom)
                .putFloat(PREFIX_PDF_X + key, xOffset)
                .putFloat(PREFIX_PDF_Y + key, yOffset)
                .putInt(PREFIX_PDF_W + key, viewW)
                .putInt(PREFIX_PDF_H + key, viewH)
                .apply();
    }

    // ── OpenRally list scroll per roadbook key ──

    /** First visible entry saved for the roadbook, or -1 when none was saved. */
    public int getRoadbookScrollIndex(String key) {
        // The -1 sentinel is also returned for a null key, so a caller needs only one check.
        return key != null ? prefs.getInt(PREFIX_SCROLL_IX + key, -1) : -1;
    }

    public int getRoadbookScrollOffset(String key) {
        return key != null ? prefs.getInt(PREFIX_SCROLL_OF + key, 0) : 0;
    }

    /**
     * Index and offset go in one edit so they stay a matching pair; a null key is ignored.
     */
    public void setRoadbookScroll(String key, int index, int offset) {
        if (key == null) return;
        prefs.edit()
                .putInt(PREFIX_SCROLL_IX + key, index)
                .putInt(PREFIX_SCROLL_OF + key, offset)
                .apply();
    }

    // ── Display and behaviour ──

    public boolean isInvertPaper() {
        return prefs.getBoolean(KEY_INVERT_PAPER, false);
    }

    public void setInvertPaper(boolean invert) {
        prefs.edit().putBoolean(KEY_INVERT_PAPER, invert).apply();
    }

    public boolean isTotalSingleDecimal() {
        return prefs.getBoolean(KEY_TOTAL_SINGLE_DEC, false);
    }

    public boolean isPartialSingleDecimal() {
        return prefs.getBoolean(KEY_PARTIAL_SINGLE_DEC, false);
    }

    /**
     * Partials default to shown, unlike most flags here, which default to off.
     */
    public boolean isShowPartials() {
        return prefs.getBoolean(KEY_SHOW_PARTIALS, true);
    }

    public void setShowPartials(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_PARTIALS, show).apply();
    }

    public boolean isShowOnScreenButtons() {
        return prefs.getBoolean(KEY_ONSCREEN_BUTTONS, false);
    }

    public boolean isColorMatchCapPartial() {
        return prefs.getBoolean(KEY_COLOR_MATCH, false);
    }

    /** Every instrument is shown until the user hides it. */
    public boolean isInstrumentVisible(String key) {
        // The key is appended to the prefix, e.g. "instrument_visible_" + key; no setter is in
        // this class.
        return prefs.getBoolean(PREFIX_INSTRUMENT + key, true);
    }

    public boolean isHideInstruments() {
        return prefs.getBoolean(KEY_HIDE_INSTRUMENTS, false);
    }

    public boolean isAutoChrono() {
        return prefs.getBoolean(KEY_AUTO_CHRONO, false);
    }

    public boolean isAutoResetPartialOnWaypoint() {
        return prefs.getBoolean(KEY_AUTO_RESET_PARTIAL, false);
    }

    /** Paper up/down step as a fraction of the viewer height. */
    public float getScrollAmount() {
        // With the 0.5 default, a 800 px viewer moves 400 px per paper up or down.
        return prefs.getFloat(KEY_SCROLL_AMOUNT, DEFAULT_SCROLL_AMOUNT);
    }

    /**
     * Auto-follow is on unless the user turned it off.
     */
    public boolean isAutoFollowEnabled() {
        return prefs.getBoolean(KEY_AUTO_FOLLOW, true);
    }
}
