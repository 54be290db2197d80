package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Default colors used when importing .gpx routes or tracks that have no rider
 * pick. Empty string means "no override for this kind".
 *
 * Disabled when both kinds are empty. Recording / navigation / group-active files
 * are skipped.
 */
public final class GpxImportColorOverride {

    /**
     * This preferences file is app-wide and not split by profile.
     */
    private static final String PREFS_NAME = "DMDPlayground";
    public static final String PREF_TRACK_COLOR = "gpx_override_track_color";
    public static final String PREF_ROUTE_COLOR = "gpx_override_route_color";

    public static final int DEFAULT_ROUTE_COLOR = 0xFFFF8800; // orange
    public static final int DEFAULT_TRACK_COLOR = 0xFF0000FF; // blue

    private GpxImportColorOverride() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getTrackColor(Context context) {
        if (context == null) return "";
        String value = prefs(context).getString(PREF_TRACK_COLOR, "");
        // A null or absent value reads as "", which means the override is off.
        return value != null ? value : "";
    }

    public static String getRouteColor(Context context) {
        if (context == null) return "";
        String value = prefs(context).getString(PREF_ROUTE_COLOR, "");
        return value != null ? value : "";
    }

    public static boolean isTrackOverrideEnabled(Context context) {
        return !getTrackColor(context).isEmpty();
    }

    public static boolean isRouteOverrideEnabled(Context context) {
        return !getRouteColor(context).isEmpty();
    }

    /** Pass an empty string to disable the track override. */
    public static void setTrackColor(Context context, String color) {
        if (context == null) return;
        // Null is stored as "", so null also disables the override.
        prefs(context).edit().putString(PREF_TRACK_COLOR, color != null ? color : "").apply();
    }

    /** Pass an empty string to disable the route override. */
    public static void setRouteColor(Context context, String color) {
        if (context == null) return;
        prefs(context).edit().putString(PREF_ROUTE_COLOR, color != null ? color : "").apply();
    }

    public static String toHex(int color) {
        // This gives the same "#RRGGBB" output as GpxColorPalette.toHex, with alpha dropped.
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    public static int toColorInt(String hex, int fallback) {
        // Stored values are free-form strings, so they resolve through the same parser used for
        // imported colors.
        return GpxColorUtils.getColorInt(hex, fallback);
    }

    /**
     * Apply the import-color defaults to a freshly-imported GPX file. Sets
     * userColor on every track / route that doesn't already have a rider pick — does NOT
     * trigger save / redraw / refresh. Caller owns persistence + UI.
     *
     * @return true if any color was applied (caller should persist when true).
     */
    public static boolean apply(Context context, GpxFile file) {
        if (context == null || file == null) return false;
        // Recording, navigation and group-active files are never recolored.
        if (file.isRecording() || file.isNavigation() || file.isGroupActive()) return false;
        String trackColor = getTrackColor(context);
        String routeColor = getRouteColor(context);
        if (trackColor.isEmpty() && routeColor.isEmpty()) return false;

        boolean changed = false;
        if (!trackColor.isEmpty() && file.getTracks() != null) {
            for (GpxTrack track : file.getTracks()) {
                // A non-empty userColor is left untouched. Only null or empty is replaced.
                if (track == null || hasRiderPick(track.getUserColor())) continue;
                track.setUserColor(trackColor);
                changed = true;
            }
        }
        if (!routeColor.isEmpty() && file.getRoutes() != null) {
            for (GpxRoute route : file.getRoutes()) {
                if (route == null || hasRiderPick(route.getUserColor())) continue;
                route.setUserColor(routeColor);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean hasRiderPick(String userColor) {
        return userColor != null && !userColor.isEmpty();
    }
}
