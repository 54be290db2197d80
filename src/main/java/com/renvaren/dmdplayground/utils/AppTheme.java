package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.renvaren.dmdplayground.R;

// Single source of truth for the app-wide light/dark theme.
//
// Every colour accessor returns a dark value or a light value depending on the
// resolved state. dyn(dark, light) picks between the two the same way.
//
// All accessors are static, so they are cheap per call and always current.
// Components call setMode()/setSensorLight() to switch.
public final class AppTheme {

    /**
     * These values are stored through ThemePrefs, so they must not be renumbered; setMode() treats
     * MODE_DARK and MODE_AUTO_SENSOR as the lowest and highest valid values.
     */
    public static final int MODE_DARK = 0;      // the dark palette, always
    public static final int MODE_LIGHT = 1;     // the light palette, always
    public static final int MODE_AUTO_SYSTEM = 2; // follow the phone (night mode)
    public static final int MODE_AUTO_SENSOR = 3; // follow the ambient light sensor

    private static volatile boolean light = false; // resolved state; dark until init()
    private static volatile boolean sensorIsLight = false;
    private static volatile boolean mapDark = false; // map render night mode

    private static int mode = MODE_DARK;

    private AppTheme() {
    }

    // Picks up the stored mode and resolves the theme now.
    public static void init(Context c) {
        mode = ThemePrefs.getMode(c);
        resolve(c);
    }

    public static int getMode() {
        return mode;
    }

    public static boolean isLight() {
        return light;
    }

    // Applies a user-chosen mode. Returns true if the resolved state changed.
    public static boolean setMode(Context c, int newMode) {
        // An out-of-range mode falls back to dark, and that fallback is what gets saved.
        if (newMode < MODE_DARK || newMode > MODE_AUTO_SENSOR) {
            newMode = MODE_DARK;
        }
        mode = newMode;
        // Saved before resolving, so the stored mode and the resolved state agree even if nobody
        // reads the return value.
        ThemePrefs.setMode(c, newMode);
        return resolve(c);
    }

    // Feeds ambient-light readings. Only changes the resolved state in
    // MODE_AUTO_SENSOR; returns true only if the resolved state flipped.
    public static boolean setSensorLight(boolean isLight) {
        // Stored even outside sensor mode, so a later switch to MODE_AUTO_SENSOR starts from the
        // latest reading.
        sensorIsLight = isLight;
        if (mode != MODE_AUTO_SENSOR) return false;
        boolean old = light;
        light = isLight;
        return old != light;
    }

    // Recomputes the resolved state from the mode + live sources.
    // Returns true if the state changed.
    public static boolean resolve(Context c) {
        boolean old = light;
        switch (mode) {
            case MODE_LIGHT:
                light = true;
                break;
            case MODE_AUTO_SYSTEM:
                light = !isSystemNight(c);
                break;
            case MODE_AUTO_SENSOR:
                // Uses the last reading given to setSensorLight(); with no reading yet this stays
                // dark.
                light = sensorIsLight;
                break;
            case MODE_DARK:
            default:
                // Any unrecognised mode also resolves to dark.
                light = false;
                break;
        }
        return old != light;
    }

    private static boolean isSystemNight(Context c) {
        // The mask keeps only the night bits; UNDEFINED and NO both count as not night, which
        // gives the light theme.
        int night = c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    // Core helper: pick the dark value or the light value by the resolved
    // state. Dark first / light second at every call site.
    public static int dyn(int dark, int light2) {
        // Named light2 because the field is already called light.
        return light ? light2 : dark;
    }

    // === MAP / GPX RENDER NIGHT MODE =====================================

    // Stores the map render night flag; returns true if it changed.
    public static boolean setMapDark(boolean dark) {
        boolean old = mapDark;
        mapDark = dark;
        return old != mapDark;
    }

    // Night-map state derived from the UI theme.
    public static boolean isMapDark() {
        // Follows the UI theme only and ignores the flag stored by setMapDark().
        return !light;
    }

    // Map render night flag as last set by setMapDark().
    public static boolean isMapRenderDark() {
        return mapDark;
    }

    // Same selection as dyn(): dark value first / light second, keyed on the
    // resolved UI theme.
    public static int dynMap(int dark, int light2) {
        // Keyed on the UI theme, not on the map render flag.
        return light ? light2 : dark;
    }

    // === WINDOW BACKDROP =================================================

    // Colour used behind the window, status bar and navigation bar.
    public static int appBackdrop() {
        return light ? 0xFFAEB4BF : 0xFF2B2D35;
    }

    // Call right after Activity.setContentView(): paints the status bar,
    // navigation bar, decor view and content root with the app backdrop.
    public static void applyWindow(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;

        int backdrop = appBackdrop();
        window.setStatusBarColor(backdrop);
        window.setNavigationBarColor(backdrop);
        View decor = window.getDecorView();
        if (decor != null) {
            decor.setBackgroundColor(backdrop);
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(window, decor);
            // Status and navigation bar icons use the light-on-dark style in both themes.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }

        // Returns null before setContentView() or when the layout has no R.id.main, and the root
        // step is then skipped.
        View root = activity.findViewById(R.id.main); // activity content root
        if (root != null) {
            root.setBackgroundColor(backdrop);
        }
    }

    // === SURFACES ========================================================

    public static int background() {
        return light ? 0xFFF4F6FA : 0xFF1A1A2A; // page background
    }

    public static int surface() {
        return light ? 0xFFFFFFFF : 0xFF213D57; // elevated popups / queue
    }

    public static int surfaceVariant() {
        return light ? 0xFFE7ECF3 : 0xFF2F5377; // toggle / switch inactive
    }

    public static int bar() {
        return light ? 0xFFFFFFFF : 0xFF0B0F1A; // top / bottom bars
    }

    public static int titleBar() {
        return light ? 0xFFFFFFFF : 0xFF213D57; // title bar base
    }

    public static int titleBarCorner() {
        return light ? 0xFFE7ECF3 : 0xFF2F5377;  // same base, second stop
    }

    // Fullscreen dialog scrim (0x40000000 dark, 0x0A000000 light).
    public static int cardScrim() {
        // Alpha 0x40 is about 25% black; 0x0A is about 4%.
        return light ? 0x0A000000 : 0x40000000;
    }

    // Semantic text ladder.
    public static int textPrimary() {
        return light ? 0xFF15202B : 0xFFFFFFFF; // titles, key values, buttons
    }

    public static int textSecondary() {
        return light ? 0xFF5A6577 : 0xFFCCCCCC; // labels, status/log text
    }

    public static int textMuted() {
        return light ? 0xFF9AA3B2 : 0xFF5A6480; // captions, units, hints
    }

    public static int accentText() {
        return light ? 0xFF0086C3 : 0xFF00B4FF; // values that must be accent-coloured
    }

    public static int selected() {
        // Alpha 0x33 is about 20% and 0x60 about 38% of the accent.
        return light ? 0x3300B4FF : 0x6000B4FF; // selected row / toggle tint
    }

    public static int selectedSurface() {
        return light ? 0xFFD3ECF8 : 0xFF005A80; // selected chip/list wash
    }

    // Hairlines and weak fills.
    public static int divider() {
        return light ? 0x14000000 : 0x20FFFFFF;
    }

    public static int border() {
        return light ? 0x22000000 : 0x33FFFFFF; // borders, per-button tint
    }

    // === WIDGET FAMILY TINTS =============================================
    // One tint per widget domain, shared by every tile of that domain, so a
    // family reads at a glance.

    public static int familySafety() {
        return light ? 0xFFE53935 : 0xFFFF4D42; // kill / disconnect / reset
    }

    public static int familyNavigation() {
        return light ? 0xFFEF6C00 : 0xFFFF9800; // course / zoom
    }

    public static int familySave() {
        return light ? 0xFFD81B8C : 0xFFFF4FD8; // save / remember
    }

    public static int familyDevices() {
        return light ? 0xFF2E7D32 : 0xFF4CD964; // connection / devices
    }

    public static int familyMap() {
        return light ? 0xFF0086C3 : 0xFF00B4FF; // centering / ride / ghost / edit
    }

    public static int familyMedia() {
        return light ? 0xFF5B3FD6 : 0xFF8B6BFF; // music / volume / transport
    }

    public static int familyTrip() {
        return light ? 0xFF00897B : 0xFF26E0CC; // trip / elapsed / secondary action
    }

    public static int familySystem() {
        return light ? 0xFF546E7A : 0xFF8FA3BD; // perspective / footer chip
    }

    // === RGB VALUES ======================================================
    // The colour with the alpha channel stripped (24-bit RGB).
    public static int textPrimaryRgb() {
        // For example, 0xFF15202B & 0xFFFFFF gives 0x15202B.
        return textPrimary() & 0xFFFFFF;
    }

    public static int accentRgb() {
        return accent() & 0xFFFFFF;
    }

    // Reference panel surface, for mask previews.
    public static int backgroundRgb() {
        return background() & 0xFFFFFF;
    }

    // Reference panel surface (elevated), for mask previews.
    public static int surfaceRgb() {
        return surface() & 0xFFFFFF;
    }

    // === MODE-INVARIANT (identical in light and dark) ====================

    public static int accent() {
        return 0xFF00B4FF; // brand pop
    }

    // Ink for text drawn on a fill: dark when the fill's perceived luminance
    // is above 0.6, white otherwise.
    public static int contrastOn(int color) {
        // Rec. 709 weights applied to the raw channel bytes, with alpha ignored. For the accent
        // 0xFF00B4FF: 180/255 × 0.7152 + 1.0 × 0.0722 ≈ 0.577, so the ink is white. Pure white
        // gives 1.0, so the ink is the dark one.
        double lum = ((color >> 16) & 0xFF) / 255.0 * 0.2126
                + ((color >> 8) & 0xFF) / 255.0 * 0.7152
                + (color & 0xFF) / 255.0 * 0.0722;
        return lum > 0.6 ? 0xFF08101A : 0xFFFFFFFF;
    }

    // Destructive button red.
    public static int danger() {
        return 0xFFFF3B30;
    }

    public static int ok() {
        return 0xFF4CAF50;
    }

    // Fixed text colours for content drawn on dark fills.
    public static int onDarkText() {
        return 0xFFFFFFFF;
    }

    public static int onDarkTextDim() {
        return 0xFFCCCCCC;
    }

    public static int warn() {
        return 0xFFFFC107;
    }
}
