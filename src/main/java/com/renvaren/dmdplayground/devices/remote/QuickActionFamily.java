/*
 * Sorts quick-action ids into display families and supplies each family's label string, theme
 * color and glyph, plus a glyph for each individual action. A caller first turns an action id into
 * a family key with familyOf, then passes that key to nameRes, color or iconRes; iconForAction
 * skips the family step and maps the id straight to a drawable. Null and unrecognised input, for
 * both ids and family keys, falls back to the system family's resources. DEFAULT_ORDER fixes the
 * order in which sections are listed. No method keeps state between calls.
 */
package com.renvaren.dmdplayground.devices.remote;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;

import java.util.Arrays;
import java.util.List;

/**
 * Family a quick action belongs to, used to group the picker and tag each tile
 * with its family name, color and glyph.
 */
public final class QuickActionFamily {

    /**
     * Family keys; familyOf returns exactly these strings, and nameRes, color and iconRes compare
     * against them by value in their switches.
     */
    public static final String NAVIGATION = "navigation";
    public static final String DEVICES    = "devices";
    public static final String SAVE       = "save";
    public static final String MAP        = "map";
    public static final String SAFETY     = "safety";
    public static final String MEDIA      = "media";
    public static final String TRIP       = "trip";
    public static final String SYSTEM     = "system";
    /**
     * These two are action ids, not family keys, and are absent from DEFAULT_ORDER; they carry the
     * same text as the case labels in familyOf, which files both under SAVE.
     */
    public static final String ENTRY_RECORDER_ADD_WAYPOINT = "entry_recorder_add_waypoint";
    public static final String ENTRY_RECORDER_NEW_TRACK    = "entry_recorder_new_track";

    /** Section order for the families. */
    public static final String[] DEFAULT_ORDER = {SAFETY, NAVIGATION, DEVICES, SAVE, MAP, MEDIA, TRIP, SYSTEM};

    /**
     * Static-only holder, so instances cannot be created.
     */
    private QuickActionFamily() {}

    public static List<String> all() {
        // Arrays.asList gives a fixed-size view backed by DEFAULT_ORDER: add or remove throws
        // UnsupportedOperationException, and set writes through to the array. The order matches
        // DEFAULT_ORDER, so SAFETY comes first.
        return Arrays.asList(DEFAULT_ORDER);
    }

    /** The family for an action id; camera actions always belong to devices. */
    public static String familyOf(String id) {
        // Needed before the switch, because a String switch calls hashCode on its operand and
        // would throw NullPointerException on null.
        if (id == null) return SYSTEM;
        // Checked ahead of the switch, so any id that QuickActionStore treats as a camera action
        // returns DEVICES, even one that would otherwise fall through to the SYSTEM default.
        if (QuickActionStore.isCameraAction(id)) return DEVICES;

        switch (id) {
            // NAVIGATION — in-ride trip / routing control.
            case "fixed_finish_navigation":
            case "fixed_skip_next_route_point":
            case "fixed_change_routing_profile":
            case "fixed_invert_direction":
            case "toggle_nav_voice":
                return NAVIGATION;

            // DEVICES — device controls + sensor view.
            case "fixed_dji_record":
            case "fixed_insta360_record":
            case "fixed_record_all_cameras":
            case "fixed_bmw_sensor_details":
                return DEVICES;

            // SAVE — recorders, waypoints, pins.
            case "gpx_recorder":
            case "entry_recorder_add_waypoint":
            case "quick_save_location":
            case "entry_recorder_new_track":
                return SAVE;

            // MAP — what the map shows.
            case "toggle_distance_circles":
            case "toggle_hillshading":
            case "toggle_precipitation":
            case "toggle_map_theme":
            case "toggle_auto_zoom":
            case "toggle_offline_content":
            case "toggle_esri_satellite":
            case "toggle_tilt_map":
            case "toggle_follow":
                return MAP;

            // SAFETY — alerts, emergency, caution toggles.
            case "fixed_help_me":
            case "fixed_view_active_group":
            case "toggle_user_speed":
            case "pt_avisos_danger_map":
            case "pt_avisos_no_ride":
            case "cat_avisos_danger_map":
            case "cat_avisos_closures":
            case "vic_avisos_danger_map":
                return SAFETY;

            // MEDIA — music / playback.
            case "media_play_pause":
            case "media_next":
                return MEDIA;

            // TRIP — trip lifecycle.
            case "trip_switch":
            case "trip_reset":
                return TRIP;

            default:
                // Any other action falls under the generic bucket.
                return SYSTEM;
        }
    }

    /**
     * Resolves a family key to its label string, for example familyOf("media_next") gives "media",
     * which maps here to R.string.remote_family_media.
     */
    public static int nameRes(String family) {
        if (family == null) return R.string.remote_family_system;
        switch (family) {
            case NAVIGATION: return R.string.remote_family_navigation;
            case DEVICES:    return R.string.remote_family_devices;
            case SAVE:       return R.string.remote_family_save;
            case MAP:        return R.string.remote_family_map;
            case SAFETY:     return R.string.remote_family_safety;
            case MEDIA:      return R.string.remote_family_media;
            case TRIP:       return R.string.remote_family_trip;
            // The SYSTEM label falls through into default, so any key not listed, such as
            // "save_location" or an id passed by mistake instead of a family, gets the system
            // label.
            case SYSTEM:
            default:         return R.string.remote_family_system;
        }
    }

    /**
     * Returns whatever AppTheme yields for the family, with the same null and unknown-key fallback
     * to the system entry as nameRes.
     */
    public static int color(String family) {
        if (family == null) return AppTheme.familySystem();
        switch (family) {
            case NAVIGATION: return AppTheme.familyNavigation();
            case DEVICES:    return AppTheme.familyDevices();
            case SAVE:       return AppTheme.familySave();
            case MAP:        return AppTheme.familyMap();
            case SAFETY:     return AppTheme.familySafety();
            case MEDIA:      return AppTheme.familyMedia();
            case TRIP:       return AppTheme.familyTrip();
            case SYSTEM:
            default:         return AppTheme.familySystem();
        }
    }

    /**
     * Family-level glyph used for a section or tag, as opposed to the per-action glyph from
     * iconForAction.
     */
    public static int iconRes(String family) {
        if (family == null) return R.drawable.ic_qa_fam_system;
        switch (family) {
            case NAVIGATION: return R.drawable.ic_qa_fam_navigation;
            case DEVICES:    return R.drawable.ic_qa_fam_devices;
            case SAVE:       return R.drawable.ic_qa_fam_save;
            case MAP:        return R.drawable.ic_qa_fam_map;
            case SAFETY:     return R.drawable.ic_qa_fam_safety;
            case MEDIA:      return R.drawable.ic_qa_fam_media;
            case TRIP:       return R.drawable.ic_qa_fam_trip;
            case SYSTEM:
            default:         return R.drawable.ic_qa_fam_system;
        }
    }

    /**
     * Tile glyph for an action id, independent of family — so every tile in a
     * section shows its own distinct meaning instead of one shared section symbol.
     * Unknown ids fall back to the system family glyph.
     */
    public static int iconForAction(String id) {
        // Same null guard as familyOf; the result matches iconRes(SYSTEM).
        if (id == null) return R.drawable.ic_qa_fam_system;
        // All camera actions share one glyph.
        if (QuickActionStore.isCameraAction(id)) return R.drawable.ic_qa_camera;
        switch (id) {
            // Recording / devices / GPX / tracks
            case "fixed_dji_record":
            case "fixed_insta360_record":
            // These three record actions share the camera_all glyph, which differs from
            // ic_qa_camera, the glyph returned earlier for ids that isCameraAction accepts.
            case "fixed_record_all_cameras": return R.drawable.ic_qa_camera_all;
            case "gpx_recorder": return R.drawable.ic_qa_gpx_rec;
            case "entry_recorder_new_track": return R.drawable.ic_qa_new_track;
            case "entry_recorder_add_waypoint": return R.drawable.ic_qa_waypoint;
            case "quick_save_location": return R.drawable.ic_qa_save_pin;
            // go_to_device_home has a glyph here, but familyOf has no case for it, so its family
            // is SYSTEM.
            case "go_to_device_home": return R.drawable.ic_qa_device_home;
            case "trip_switch": return R.drawable.ic_qa_trip_switch;
            case "trip_reset":  return R.drawable.ic_qa_trip_reset;
            // Navigation
            case "fixed_change_routing_profile": return R.drawable.ic_qa_route_fork;
            case "fixed_invert_direction": return R.drawable.ic_qa_invert;
            case "fixed_skip_next_route_point": return R.drawable.ic_qa_skip_point;
            case "fixed_finish_navigation": return R.drawable.ic_qa_nav_stop;
            case "toggle_nav_voice": return R.drawable.ic_qa_voice;
            // Grouped here among navigation glyphs, but familyOf files toggle_esri_satellite under
            // MAP.
            case "toggle_esri_satellite": return R.drawable.ic_qa_satellite;
            // Map / display
            case "toggle_map_theme": return R.drawable.ic_qa_map_theme;
            case "toggle_hillshading":return R.drawable.ic_qa_hillshade;
            case "toggle_precipitation": return R.drawable.ic_qa_precip;
            case "toggle_distance_circles": return R.drawable.ic_qa_circles;
            case "toggle_auto_zoom": return R.drawable.ic_qa_auto_zoom;
            case "toggle_tilt_map": return R.drawable.ic_qa_tilt;
            case "toggle_offline_content": return R.drawable.ic_qa_offline;
            // Safety / alerts
            case "fixed_help_me": return R.drawable.ic_qa_sos;
            case "toggle_user_speed": return R.drawable.ic_qa_speed_warn;
            case "fixed_bmw_sensor_details": return R.drawable.ic_qa_gauge;
            // The regional danger-map variants with the pt, cat and vic prefixes all share one
            // glyph, as do the two ride-closure ids below.
            case "pt_avisos_danger_map": case "cat_avisos_danger_map":
            case "vic_avisos_danger_map": return R.drawable.ic_qa_fire_danger;
            case "pt_avisos_no_ride":
            case "cat_avisos_closures": return R.drawable.ic_qa_no_ride;
            // Media
            case "media_play_pause": return R.drawable.ic_qa_play_pause;
            case "media_next":  return R.drawable.ic_qa_next_track;
            // System / links
            case "close_dmd2":  return R.drawable.ic_qa_close;
            case "toggle_app_theme": return R.drawable.ic_qa_app_theme;
            case "fixed_view_active_group": return R.drawable.ic_qa_group;
            case "toggle_screen_touch": return R.drawable.ic_qa_touch_lock;
            // Comma-separated case labels require Java 14 or later; all three section ids share
            // one swap glyph.
            case "fixed_toggle_map_home", "fixed_toggle_map_roadbook", "fixed_toggle_map_devices":
                return R.drawable.ic_qa_section_swap;
            case "toggle_follow":
                // toggle_follow belongs to MAP in familyOf but reuses the gauge drawable that
                // fixed_bmw_sensor_details also returns.
                return R.drawable.ic_qa_gauge;
            // Ids without a case, for example a new toggle id, show the system family glyph until
            // a case is added here.
            default:            return R.drawable.ic_qa_fam_system;
        }
    }
}
