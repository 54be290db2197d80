/*
 * Builds the GPX settings pages as views and hands each one to the push callback. Every change is
 * written straight to SharedPreferences under the active profile's key, and then the redraw
 * callback runs so the map shows the new value. Reads go through readKey, which prefers the
 * profile-scoped key and, on slot 0 only, falls back to the unscoped key so older values still
 * show. Back on every page runs the pop callback. The class holds no state besides the preferences
 * and the profile manager.
 */
package com.renvaren.dmdplayground;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renvaren.dmdplayground.map.gpx.GpxImportColorOverride;
import com.renvaren.dmdplayground.map.views.gpx_appearance_settings;
import com.renvaren.dmdplayground.map.views.gpx_settings;
import com.renvaren.dmdplayground.map.views.gpx_settings_categories;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.function.Consumer;

/**
 * The GPX pages of the map settings: the GPX menu, its map-overlay toggles and the line and
 * waypoint appearance. Each value is kept under the active profile's key in "DMDPlayground"
 * (where GpxMapLayerManager reads it) and the library is drawn again with it; the import
 * colour overrides are app-wide and apply to files imported from then on.
 */
final class GpxSettingsPages {

    /**
     * The same preferences file the rest of the app reads; a different name would leave every
     * stored GPX value unseen.
     */
    private static final String PREFS_NAME = "DMDPlayground";

    private final Context context;
    private final Consumer<View> push;
    private final Runnable pop;
    private final Runnable redraw;
    private final SharedPreferences prefs;
    private final ProfileManager profiles;

    /**
     * @param push   shows a page over the current one
     * @param pop    goes back to the page below
     * @param redraw draws the library's files again with the stored appearance
     */
    GpxSettingsPages(Context context, Consumer<View> push, Runnable pop, Runnable redraw) {
        this.context = context;
        this.push = push;
        this.pop = pop;
        this.redraw = redraw;
        // Opened once in private mode. Writes below use apply(), which updates this in-memory
        // instance at once and stores to disk later, so a read right after a write sees the new
        // value.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A shared instance. Because the active profile can change while a page is open, every
        // read and write asks it for the key at that moment instead of caching keys.
        this.profiles = ProfileManager.getInstance(context);
    }

    /** The GPX menu; warnings, rerouting and advanced have no page in the code. */
    void openCategories() {
        gpx_settings_categories page = new gpx_settings_categories(context);
        page.setListener(new gpx_settings_categories.GpxSettingsCategoriesListener() {
            @Override
            public void onBackTap() {
                pop.run();
            }

            @Override
            public void onCategoryTap(String category) {
                // Two independent ifs. An unknown category id, including the menu entries that
                // have no page, matches neither and does nothing.
                if ("map_overlays".equals(category)) openMapOverlays();
                if ("appearance".equals(category)) openAppearance();
            }
        });
        push.accept(page.getView());
    }

    private void openMapOverlays() {
        // The defaults are given here per toggle: speed-limit pins are on for a profile that never
        // stored a value, and everything else is off.
        gpx_settings page = new gpx_settings(context,
                readBool("gpx_show_paved_unpaved", false),
                readBool("gpx_use_slope_coloring", false),
                readBool("gpx_show_slope_warnings", false),
                readBool("gpx_show_unpaved_warnings", false),
                readBool("gpx_show_speed_limit_pins", true),
                readBool("gpx_show_overlap_arrows", false));
        page.setListener(new gpx_settings.GpxSettingsListener() {
            @Override
            public void onBackTap() {
                pop.run();
            }

            @Override
            public void onPavedUnpavedChanged(boolean showPaved) {
                writeBool("gpx_show_paved_unpaved", showPaved);
            }

            @Override
            public void onSlopeColoringChanged(boolean enabled) {
                writeBool("gpx_use_slope_coloring", enabled);
            }

            @Override
            public void onSlopeWarningChanged(boolean enabled) {
                writeBool("gpx_show_slope_warnings", enabled);
            }

            @Override
            public void onUnpavedWarningChanged(boolean enabled) {
                writeBool("gpx_show_unpaved_warnings", enabled);
            }

            @Override
            public void onSpeedLimitPinsChanged(boolean enabled) {
                writeBool("gpx_show_speed_limit_pins", enabled);
            }

            @Override
            public void onOverlapArrowsChanged(boolean enabled) {
                writeBool("gpx_show_overlap_arrows", enabled);
            }
        });
        push.accept(page.getView());
    }

    private void openAppearance() {
        // Line thickness is read as a float and the others as ints. SharedPreferences throws
        // ClassCastException when a key is read with another type than it was written with, so
        // each key's type here must match the type its listener writes.
        gpx_appearance_settings page = new gpx_appearance_settings(context,
                readFloat("gpx_line_thickness", 5f),
                readInt("gpx_line_opacity", 100),
                readInt("gpx_waypoint_size", 44),
                readInt("gpx_arrow_size_percent", 100),
                readBool("gpx_show_waypoint_labels", false),
                readInt("gpx_waypoint_label_size_percent", 100),
                readInt("gpx_waypoint_label_hide_idx", 3),
                GpxImportColorOverride.getTrackColor(context),
                GpxImportColorOverride.getRouteColor(context));
        page.setListener(new gpx_appearance_settings.GpxAppearanceListener() {
            @Override
            public void onLineThicknessChanged(float thickness) {
                // Written inline because the helpers below have no float variant; it still redraws
                // afterwards, as the helpers do.
                prefs.edit().putFloat(profiles.activeKey("gpx_line_thickness"), thickness).apply();
                redraw.run();
            }

            @Override
            public void onLineOpacityChanged(int opacity) {
                // writeInt stores under the active profile's key and redraws at once, so each
                // slider step redraws the library.
                writeInt("gpx_line_opacity", opacity);
            }

            @Override
            public void onWaypointSizeChanged(int sizeDp) {
                writeInt("gpx_waypoint_size", sizeDp);
            }

            @Override
            public void onBackTap() {
                pop.run();
            }

            @Override
            public void onOverrideTrackColorChanged(String hex) {
                // Stored through GpxImportColorOverride rather than the profile key, and no redraw
                // follows.
                GpxImportColorOverride.setTrackColor(context, hex);
            }

            @Override
            public void onOverrideRouteColorChanged(String hex) {
                GpxImportColorOverride.setRouteColor(context, hex);
            }

            @Override
            public void onDirectionArrowSizeChanged(int percent) {
                writeInt("gpx_arrow_size_percent", percent);
            }

            @Override
            public void onShowWaypointLabelsChanged(boolean show) {
                writeBool("gpx_show_waypoint_labels", show);
            }

            @Override
            public void onWaypointLabelSizeChanged(int percent) {
                writeInt("gpx_waypoint_label_size_percent", percent);
            }

            @Override
            public void onHideLabelsZoomChanged(int sliderIndex) {
                // Stores the slider position rather than a zoom value. The default read above for
                // this key is index 3.
                writeInt("gpx_waypoint_label_hide_idx", sliderIndex);
            }
        });
        push.accept(page.getView());
    }

    // ── Active profile's keys; slot 0 also reads the bare key (as GpxMapLayerManager does) ──

    private String readKey(String key) {
        // Slot 2 active with only the bare key stored returns null, so the caller's default is
        // used. On slot 0 the bare key is returned instead, which lets values written before
        // profiles existed still show.
        String scoped = profiles.activeKey(key);
        if (prefs.contains(scoped)) return scoped;
        if (profiles.getActiveSlotId() == 0 && prefs.contains(key)) return key;
        return null;
    }

    private boolean readBool(String key, boolean def) {
        String k = readKey(key);
        // contains() in readKey has already confirmed the key, so def here only sets the return
        // type and is never the result.
        return k != null ? prefs.getBoolean(k, def) : def;
    }

    private int readInt(String key, int def) {
        String k = readKey(key);
        return k != null ? prefs.getInt(k, def) : def;
    }

    private float readFloat(String key, float def) {
        String k = readKey(key);
        return k != null ? prefs.getFloat(k, def) : def;
    }

    private void writeBool(String key, boolean value) {
        // Writes always go to the scoped key, even on slot 0. After one change, the scoped value
        // shadows any older bare value, because readKey checks the scoped key first.
        prefs.edit().putBoolean(profiles.activeKey(key), value).apply();
        // Redraw runs right after apply(). The in-memory preferences already hold the new value,
        // so the redraw sees it.
        redraw.run();
    }

    private void writeInt(String key, int value) {
        prefs.edit().putInt(profiles.activeKey(key), value).apply();
        redraw.run();
    }
}
