/*
 * Static colour lookups for the dashboard tiles. Each one passes a fixed colour and the matching
 * AppTheme colour to AppTheme.dyn on every call.
 */
package com.renvaren.dmdplayground.devices.dashboard;

import android.graphics.Color;

import com.renvaren.dmdplayground.utils.AppTheme;

/**
 * Car dashboard: palette shared by the dashboard tiles ({@link DashboardTile} and its HERO
 * tiles). Each colour is read from {@link AppTheme} on every call, so a theme change shows on the
 * tile's next draw without any cached state.
 */
public final class car_dashboard {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private car_dashboard() {}

    /** Accent for live values, gauge arcs and the RPM strip. */
    public static int colorAccent() {
        return AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
    }

    /** Primary text: big numbers and readouts. */
    public static int colorText() {
        return AppTheme.dyn(Color.WHITE, AppTheme.textPrimary());
    }

    /** "Good" state: the LIVE badge and a low throttle fill. */
    public static int colorOk() {
        return AppTheme.dyn(0xFF4CAF50, AppTheme.ok());
    }
}
