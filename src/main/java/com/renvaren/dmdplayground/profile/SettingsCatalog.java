/*
 * Builds an English description of the per-profile preferences that can be exported, then turns it
 * into JSON for the companion app. Two static builders hold the content. buildCategories returns
 * the fixed navigation tree. buildSettings creates one English-locale context and passes it with a
 * single shared list through a fixed series of add* helpers, each appending Setting rows. The
 * zoom-picker helpers read default and floor zooms from the road, POI and label registries and
 * label zoom choices through ZoomScaleLabels. The two public entry points, keysByPrefsFile and
 * toJson, rebuild the whole catalog on every call; the only state kept between calls is the static
 * zoom-label map.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.res.Configuration;

import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.poi.LabelRegistry;
import com.renvaren.dmdplayground.map.poi.PoiRegistry;
import com.renvaren.dmdplayground.map.road.RoadRegistry;
import com.renvaren.dmdplayground.utils.ZoomScaleLabels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalog of the per-profile settings that can be exported to the mobile companion app.
 *
 * <p>Holds two Java-side lists:
 *
 * <ul>
 *   <li>{@link #buildCategories()} — the navigation hierarchy (7 top-level categories
 *       and their sub-categories) the mobile companion app uses for its category drawer.</li>
 *   <li>{@link #buildSettings(Context)} — the full {@code Setting} catalog, with
 *       prefs file + sub-category + label + description + type + widget + default +
 *       range + options for each entry.</li>
 * </ul>
 *
 * <p>Labels and most descriptions are resolved from the app's string resources in
 * English via {@link #str(Context, String)}.
 */
public final class SettingsCatalog {

    /** Schema version of the export JSON. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Written into the export root by toJson as catalog_generation, next to schema_version.
     * Nothing else in this class reads it, so changing it alters only that one JSON field.
     */
    public static final int CATALOG_GENERATION = 7;

    // ─────────────────────────────────────────────────────────────────────────
    //  POJOs
    // ─────────────────────────────────────────────────────────────────────────

    /** A top-level category — drawn as a tab / drawer entry in the mobile app. */
    public static final class Category {
        /** Stable id. */
        public final String id;
        /** Display label (EN). */
        public final String label;
        /** Icon name (bx-*) for the mobile-app drawer. */
        public final String icon;
        /** Sub-categories belonging to this category. */
        public final List<SubCategory> subCategories;

        /**
         * Stores the sub-category list it is given instead of copying it. Every list passed in
         * buildCategories is either a fixed-size Arrays.asList view or a fresh empty ArrayList.
         */
        public Category(String id, String label, String icon, List<SubCategory> subCategories) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            // A null list becomes an empty ArrayList, so toJson's loop over subCategories never
            // meets null. A category with no sub-categories still writes an empty sub_categories
            // array.
            this.subCategories = subCategories == null ? new ArrayList<>() : subCategories;
        }
    }

    /** Sub-category — drawn under a Category in the nav tree. */
    public static final class SubCategory {
        /**
         * Dotted id such as map.pois.fuel. Setting.category values point at these ids. In every
         * entry built below, the part before the first dot equals the owning Category id.
         */
        public final String id;
        public final String label;

        public SubCategory(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** A single tunable — one row on a screen the user sees. */
    public static final class Setting {
        /** Preference key. */
        public final String key;
        /** SharedPreferences file the value lives in. */
        public final String prefsFile;
        /** Sub-category id (or top-level category id when there is no sub-category). */
        public final String category;
        /** EN display label. */
        public final String label;
        /** EN description. */
        public final String description;
        /** Wire type — "b" / "i" / "f" / "s" / "S". */
        public final String type;
        /** How the mobile app renders the setting — toggle / slider / number / dropdown / multi_select / text. */
        public final String widget;
        /** Device-side default value. May be null. */
        public final Object defaultValue;
        /** Minimum value (null when unused). */
        public final Double min;
        /** Maximum value (null when unused). */
        public final Double max;
        /** Step value (null when unused). */
        public final Double step;
        /** Choices for dropdown / multi-select widgets (null otherwise). */
        public final List<Option> options;

        /**
         * Takes twelve positional arguments in field order and stores each one as is, with no
         * check. Note that key comes first and prefsFile second here, unlike rowTypeSetting, where
         * the order differs.
         */
        public Setting(
                String key,
                String prefsFile,
                String category,
                String label,
                String description,
                String type,
                String widget,
                Object defaultValue,
                Double min,
                Double max,
                Double step,
                List<Option> options) {
            this.key = key;
            this.prefsFile = prefsFile;
            this.category = category;
            this.label = label;
            this.description = description;
            this.type = type;
            this.widget = widget;
            // No conversion to the wire type happens here. An "f" row given 1.3 holds a Double, an
            // "i" row given 100 holds an Integer, a "b" row holds a Boolean, and the multi-select
            // rows hold a List or null. toJson writes each of these as it finds it.
            this.defaultValue = defaultValue;
            // min, max and step are boxed types so that null can mean no range. Toggles, dropdowns
            // and text rows pass null for all three, and toJson turns each null into JSON null.
            this.min = min;
            this.max = max;
            this.step = step;
            // Kept by reference. toJson writes JSON null both when this is null and when it is an
            // empty list, so the consumer cannot tell those two cases apart.
            this.options = options;
        }
    }

    /** Dropdown / multi-select choice. */
    public static final class Option {
        /**
         * Always a String, even for integer-typed settings. For example, a dropdown whose default
         * is the Integer 250 corresponds to the option whose value is the text "250".
         */
        public final String value;
        public final String label;

        public Option(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Category tree — the navigation hierarchy the mobile companion app shows.
    // ─────────────────────────────────────────────────────────────────────────

    private static List<Category> buildCategories() {
        // Rebuilt on every call. The order of these add calls is the order of the categories array
        // in toJson, and each Arrays.asList keeps its sub-categories in the order written.
        List<Category> out = new ArrayList<>();

        // Has no sub-categories, and no Setting in this catalog uses identity as its category, so
        // it is exported as a drawer entry with an empty sub_categories array.
        out.add(new Category("identity", "Identity", "bx-id-card", new ArrayList<>()));

        // Three sub-categories, matching the home.* ids that addHomeSetup uses: one for choosing
        // the active home and one for each of the two layouts.
        out.add(new Category("home", "Home", "bx-home", Arrays.asList(
            new SubCategory("home.active",                 "Active home"),
            new SubCategory("home.layout1",                "Home 1 layout"),
            new SubCategory("home.layout2",                "Home 2 layout")
        )));

        // Forty sub-categories. The roads, POIs and labels groups are filled by the three zoom
        // builders, the online.* groups by addOnlineLayers, and warnings, scale, routing, camera,
        // appearance, setup, elements and auto-POI by their own add* helpers.
        out.add(new Category("map", "Map", "bx-map", Arrays.asList(
            new SubCategory("map.warnings.navigation",      "Warnings — Navigation"),
            new SubCategory("map.warnings.speed_limit",     "Warnings — Speed limit"),
            new SubCategory("map.warnings.speed_cameras",   "Warnings — Speed cameras"),
            new SubCategory("map.warnings.user_speed_1",    "Warnings — User speed slot 1"),
            new SubCategory("map.warnings.user_speed_2",    "Warnings — User speed slot 2"),
            new SubCategory("map.scale",                    "Scale"),
            new SubCategory("map.roads.highways",           "Roads — Highways"),
            new SubCategory("map.roads.main",               "Roads — Main roads"),
            new SubCategory("map.roads.urban",              "Roads — Urban / minor"),
            new SubCategory("map.roads.paths",              "Roads — Paths & trails"),
            new SubCategory("map.roads.pedestrian",         "Roads — Pedestrian"),
            new SubCategory("map.pois.fuel",                "POIs — Fuel & charging"),
            new SubCategory("map.pois.food",                "POIs — Food & drink"),
            new SubCategory("map.pois.accommodation",       "POIs — Accommodation"),
            new SubCategory("map.pois.health",              "POIs — Health"),
            new SubCategory("map.pois.tourism",             "POIs — Tourism & leisure"),
            new SubCategory("map.pois.shopping",            "POIs — Shopping & finance"),
            new SubCategory("map.pois.transport",           "POIs — Transport"),
            new SubCategory("map.pois.education",           "POIs — Education"),
            new SubCategory("map.pois.safety",              "POIs — Safety & enforcement"),
            new SubCategory("map.pois.nature",              "POIs — Nature"),
            new SubCategory("map.pois.amenity",             "POIs — Amenity"),
            new SubCategory("map.pois.barriers",            "POIs — Barriers & structures"),
            new SubCategory("map.labels.places",            "Labels — Places"),
            new SubCategory("map.labels.terrain",           "Labels — Terrain"),
            new SubCategory("map.labels.water",             "Labels — Water"),
            new SubCategory("map.labels.nature",            "Labels — Nature"),
            new SubCategory("map.labels.poi",               "Labels — POIs"),
            new SubCategory("map.labels.buildings",         "Labels — Buildings"),
            new SubCategory("map.online.satellite",         "Online layers — Satellite & raster"),
            new SubCategory("map.online.hillshading",       "Online layers — Hillshading"),
            new SubCategory("map.online.gps_traces",        "Online layers — Public GPS traces"),
            new SubCategory("map.online.weather",           "Online layers — Weather"),
            new SubCategory("map.online.fire",              "Online layers — Fire & hazards"),
            new SubCategory("map.routing",                  "Routing"),
            new SubCategory("map.camera",                   "Camera & follow"),
            new SubCategory("map.appearance",               "Appearance"),
            new SubCategory("map.setup",                    "Map Setup"),
            new SubCategory("map.elements",                 "UI & Controls"),
            new SubCategory("map.auto_poi",                 "Auto POI")
        )));

        // Ten sub-categories. Warnings come from addGpxWarnings, rerouting from addGpxRerouting,
        // recording from addGpxRecording, display from both addGpxDisplay and addGpxDisplayExtras,
        // appearance from addGpxAppearance and overlays from addGpxOverlays.
        out.add(new Category("gpx", "GPX", "bx-trip", Arrays.asList(
            new SubCategory("gpx.warnings.away_from_track",     "Warnings — Away from track"),
            new SubCategory("gpx.warnings.wrong_direction",     "Warnings — Wrong direction"),
            new SubCategory("gpx.warnings.waypoint_proximity",  "Warnings — Waypoint proximity"),
            new SubCategory("gpx.rerouting",                    "Route Re-Routing"),
            new SubCategory("gpx.recording.auto",               "Recording — Auto record"),
            new SubCategory("gpx.recording.line",               "Recording — Map line"),
            new SubCategory("gpx.recording.background",         "Recording — Background"),
            new SubCategory("gpx.display",                      "Display"),
            new SubCategory("gpx.appearance",                   "Appearance"),
            new SubCategory("gpx.overlays",                     "Overlays")
        )));

        // No sub-categories. Its single Setting, the hidden quick actions, uses the top-level id
        // quick_actions as its category. That is the fallback case the Setting.category field
        // comment allows.
        out.add(new Category("quick_actions", "Quick Actions", "bx-grid", new ArrayList<>()));

        // Only the fuel simulator group. addFuelWarnings files its three toggles under
        // devices.fuel, even though their prefs file is fuel_warnings.
        out.add(new Category("devices", "Devices", "bx-devices", Arrays.asList(
            new SubCategory("devices.fuel", "Fuel simulator")
        )));

        // Six groups fed by addGlobalSettings and addDisplayScale. global.display gets rows from
        // both: the orientation lock from the first and the interface scale from the second.
        out.add(new Category("global", "Global settings", "bx-cog", Arrays.asList(
            new SubCategory("global.localization", "Localization"),
            new SubCategory("global.display",      "Display"),
            new SubCategory("global.sections",    "App sections"),
            new SubCategory("global.menu_speedo", "Speedometer area"),
            new SubCategory("global.audio",         "Audio"),
            new SubCategory("global.background",    "Background activity")
        )));

        return out;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Setting catalog — one row per exported pref.
    //  Built at runtime with an English resource context so labels come from
    //  strings.xml.
    // ─────────────────────────────────────────────────────────────────────────

    private static List<Setting> buildSettings(Context context) {
        // Every label below is resolved through this English-locale context, so the exported text
        // does not follow the device language. The caller's own context and configuration are left
        // unchanged.
        Context en = englishContext(context);
        // One shared list that every add* helper appends to. Nothing is removed or sorted, so the
        // call order below is exactly the order of the settings array in toJson and the order of
        // iteration in keysByPrefsFile.
        List<Setting> out = new ArrayList<>();

        // The call order does not follow the category tree: home rows come first, then the warning
        // groups, and the camera rows come after the road, POI and label zoom rows. Each helper
        // only appends and reads nothing from the list, so moving a call only reorders the
        // exported array.
        addHomeSetup(en, out);
        addMapWarnings(en, out);
        addGpxWarnings(en, out);
        addGpxRerouting(en, out);
        addFuelWarnings(en, out);
        addMapScale(en, out);
        addOnlineLayers(en, out);
        addRouting(en, out);
        addGlobalSettings(en, out);
        addDisplayScale(en, out);
        addQuickActions(en, out);
        addGpxRecording(en, out);
        addRoadZoom(en, out);
        addPoiZoom(en, out);
        addLabelZoom(en, out);
        addCameraFollow(en, out);
        addGpxDisplay(en, out);
        addMapAppearance(en, out);
        addGpxAppearance(en, out);
        addGpxDisplayExtras(en, out);
        addGpxOverlays(en, out);
        addMapElements(en, out);
        addAutoPoi(en, out);

        return out;
    }

    /**
     * Fills the five map.warnings.* groups in prefs file map_warnings. The flash and voice rows
     * reuse shared label strings, so the same label appears in several groups; only the key and
     * category tell those rows apart.
     */
    private static void addMapWarnings(Context en, List<Setting> out) {
        // ── map.warnings.navigation ────────────────────────────────────────
        out.add(new Setting("nav_flash",   "map_warnings", "map.warnings.navigation", str(en, "warnings_flash_screen"),
            str(en, "warnings_flash_screen_desc"),
            "b", "toggle", true, null, null, null, null));

        // ── map.warnings.speed_limit ───────────────────────────────────────
        out.add(new Setting("speed_show",  "map_warnings", "map.warnings.speed_limit", str(en, "warnings_speed_show_in_speedo"),
            str(en, "warnings_speed_show_in_speedo_desc"),
            "b", "toggle", true, null, null, null, null));
        // Uses the same label string as nav_flash, but with a speed-limit description and a
        // default of false instead of true.
        out.add(new Setting("speed_flash", "map_warnings", "map.warnings.speed_limit", str(en, "warnings_flash_screen"),
            str(en, "warnings_speed_flash_screen_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("speed_voice", "map_warnings", "map.warnings.speed_limit", str(en, "warnings_voice_warning"),
            str(en, "warnings_voice_warning_desc"),
            "b", "toggle", false, null, null, null, null));

        // ── map.warnings.speed_cameras ─────────────────────────────────────
        out.add(new Setting("speedcam_show",  "map_warnings", "map.warnings.speed_cameras", str(en, "warnings_speedcam_show_in_speedo"),
            str(en, "warnings_speedcam_show_in_speedo_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("speedcam_flash", "map_warnings", "map.warnings.speed_cameras", str(en, "warnings_flash_screen"),
            str(en, "warnings_speedcam_flash_screen_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("speedcam_voice", "map_warnings", "map.warnings.speed_cameras", str(en, "warnings_voice_warning"),
            str(en, "warnings_speedcam_voice_desc"),
            "b", "toggle", true, null, null, null, null));

        // ── map.warnings.user_speed_1 ──────────────────────────────────────
        out.add(new Setting("user_speed1_enabled", "map_warnings", "map.warnings.user_speed_1", str(en, "warnings_user_speed_enabled"),
            str(en, "warnings_user_speed_enabled_desc"),
            "b", "toggle", false, null, null, null, null));
        // Integer number field bounded 20 to 250 in steps of 5. The default of 100 is a multiple
        // of 5 inside that range. The description is a literal sentence rather than a resource
        // lookup, so it is English whatever the context.
        out.add(new Setting("user_speed1_limit",   "map_warnings", "map.warnings.user_speed_1", str(en, "warnings_user_speed_limit"),
            "Speed at which slot 1 fires. Stored in km/h; the app converts to mph " +
            "for imperial-unit riders.",
            "i", "number", 100, 20.0, 250.0, 5.0, null));
        // Reuses the speed-limit flash description for this custom slot. Unlike that row it
        // defaults to true, so slot 1 flashes as soon as it is enabled.
        out.add(new Setting("user_speed1_flash",   "map_warnings", "map.warnings.user_speed_1", str(en, "warnings_flash_screen"),
            str(en, "warnings_speed_flash_screen_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("user_speed1_voice",   "map_warnings", "map.warnings.user_speed_1", str(en, "warnings_voice_warning"),
            str(en, "warnings_voice_warning_desc"),
            "b", "toggle", false, null, null, null, null));

        // ── map.warnings.user_speed_2 ──────────────────────────────────────
        out.add(new Setting("user_speed2_enabled", "map_warnings", "map.warnings.user_speed_2", str(en, "warnings_user_speed_enabled"),
            str(en, "warnings_user_speed_enabled_desc"),
            "b", "toggle", false, null, null, null, null));
        // Same bounds as slot 1, 20 to 250 in steps of 5. Only the key, the category, the slot
        // number in the description and the default of 130 differ.
        out.add(new Setting("user_speed2_limit",   "map_warnings", "map.warnings.user_speed_2", str(en, "warnings_user_speed_limit"),
            "Speed at which slot 2 fires. Stored in km/h; the app converts to mph " +
            "for imperial-unit riders.",
            "i", "number", 130, 20.0, 250.0, 5.0, null));
        out.add(new Setting("user_speed2_flash",   "map_warnings", "map.warnings.user_speed_2", str(en, "warnings_flash_screen"),
            str(en, "warnings_speed_flash_screen_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("user_speed2_voice",   "map_warnings", "map.warnings.user_speed_2", str(en, "warnings_voice_warning"),
            str(en, "warnings_voice_warning_desc"),
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Three warning groups in prefs file gpx_warnings. The away-from-track and wrong-direction
     * groups share all four label and description keys. They differ only in the key prefix and the
     * flash default, which is false for away-from-track and true for wrong-direction.
     */
    private static void addGpxWarnings(Context en, List<Setting> out) {
        // ── gpx.warnings.away_from_track ───────────────────────────────────
        out.add(new Setting("away_from_track_enabled", "gpx_warnings", "gpx.warnings.away_from_track", str(en, "gpx_warning_enable"),
            str(en, "gpx_warning_enable_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("away_from_track_flash",   "gpx_warnings", "gpx.warnings.away_from_track", str(en, "gpx_warning_blink_led"),
            str(en, "gpx_warning_blink_led_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("away_from_track_voice",   "gpx_warnings", "gpx.warnings.away_from_track", str(en, "gpx_warning_voice"),
            str(en, "gpx_warning_voice_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("away_from_track_speedo",  "gpx_warnings", "gpx.warnings.away_from_track", str(en, "gpx_warning_speedo_indicator"),
            str(en, "gpx_warning_speedo_indicator_desc"),
            "b", "toggle", false, null, null, null, null));

        // ── gpx.warnings.wrong_direction ───────────────────────────────────
        out.add(new Setting("wrong_direction_enabled", "gpx_warnings", "gpx.warnings.wrong_direction", str(en, "gpx_warning_enable"),
            str(en, "gpx_warning_enable_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("wrong_direction_flash",   "gpx_warnings", "gpx.warnings.wrong_direction", str(en, "gpx_warning_blink_led"),
            str(en, "gpx_warning_blink_led_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("wrong_direction_voice",   "gpx_warnings", "gpx.warnings.wrong_direction", str(en, "gpx_warning_voice"),
            str(en, "gpx_warning_voice_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("wrong_direction_speedo",  "gpx_warnings", "gpx.warnings.wrong_direction", str(en, "gpx_warning_speedo_indicator"),
            str(en, "gpx_warning_speedo_indicator_desc"),
            "b", "toggle", false, null, null, null, null));

        // ── gpx.warnings.waypoint_proximity ────────────────────────────────
        out.add(new Setting("waypoint_proximity_enabled",    "gpx_warnings", "gpx.warnings.waypoint_proximity", str(en, "gpx_warning_waypoint_proximity_enable"),
            str(en, "gpx_warning_waypoint_proximity_enable_desc"),
            "b", "toggle", false, null, null, null, null));
        // Integer setting shown as a dropdown of six fixed distances in metres. min, max and step
        // stay null because the options list the choices. The default 250 corresponds to the
        // option value "250", labelled 250 m.
        out.add(new Setting("waypoint_proximity_distance_m", "gpx_warnings", "gpx.warnings.waypoint_proximity", str(en, "gpx_warning_waypoint_proximity_distance"),
            "How close to a waypoint the rider has to come before the proximity " +
            "warning fires.",
            "i", "dropdown", 250, null, null, null,
            Arrays.asList(
                new Option("100",  "100 m"),
                new Option("250",  "250 m"),
                new Option("500",  "500 m"),
                new Option("1000", "1 km"),
                new Option("2500", "2.5 km"),
                new Option("5000", "5 km")
            )));
        out.add(new Setting("waypoint_proximity_flash",   "gpx_warnings", "gpx.warnings.waypoint_proximity", str(en, "gpx_warning_blink_led"),
            str(en, "gpx_warning_blink_led_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("waypoint_proximity_voice",   "gpx_warnings", "gpx.warnings.waypoint_proximity", str(en, "gpx_warning_voice"),
            str(en, "gpx_warning_voice_desc"),
            "b", "toggle", false, null, null, null, null));
        // The speedo row uses proximity-specific string keys, while the flash and voice rows of
        // this group reuse the generic GPX warning strings.
        out.add(new Setting("waypoint_proximity_speedo",  "gpx_warnings", "gpx.warnings.waypoint_proximity", str(en, "gpx_warning_waypoint_proximity_speedo"),
            str(en, "gpx_warning_waypoint_proximity_speedo_desc"),
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Five rows in gpx_rerouting, all under the single gpx.rerouting sub-category. The method
     * codes 0, 1 and 2 appear in both the default-method and the dialog-default dropdowns with the
     * same three labels.
     */
    private static void addGpxRerouting(Context en, List<Setting> out) {
        out.add(new Setting("reroute_dialog_enabled",       "gpx_rerouting", "gpx.rerouting", str(en, "gpx_reroute_dialog_enable"),
            str(en, "gpx_reroute_dialog_enable_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("reroute_default_method",       "gpx_rerouting", "gpx.rerouting", str(en, "gpx_reroute_method_title"),
            str(en, "gpx_reroute_method_desc"),
            "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", str(en, "gpx_reroute_to_line")),
                new Option("1", str(en, "gpx_reroute_to_next_point")),
                new Option("2", str(en, "gpx_reroute_skip"))
            )));
        // Timeout in seconds. Option values are the integers as text, and the default of 10
        // corresponds to the "10" option.
        out.add(new Setting("reroute_dialog_timeout_s",     "gpx_rerouting", "gpx.rerouting", str(en, "gpx_reroute_timeout_title"),
            str(en, "gpx_reroute_timeout_desc"),
            "i", "dropdown", 10, null, null, null, Arrays.asList(
                new Option("5",  "5 s"),
                new Option("10", "10 s"),
                new Option("15", "15 s"),
                new Option("20", "20 s"),
                new Option("30", "30 s")
            )));
        // Adds a fourth code, 3, which is listed first and used as the default. The plain method
        // dropdown above offers only 0 to 2, so this row is the only place code 3 can be chosen.
        out.add(new Setting("reroute_dialog_default_choice", "gpx_rerouting", "gpx.rerouting", str(en, "gpx_reroute_default_title"),
            str(en, "gpx_reroute_default_desc"),
            "i", "dropdown", 3, null, null, null, Arrays.asList(
                new Option("3", str(en, "gpx_reroute_default_last_used")),
                new Option("0", str(en, "gpx_reroute_to_line")),
                new Option("1", str(en, "gpx_reroute_to_next_point")),
                new Option("2", str(en, "gpx_reroute_skip"))
            )));
        // Three focus behaviours coded 0 to 2. The default of 2 corresponds to the third option,
        // whose label comes from gpx_reroute_focus_once.
        out.add(new Setting("reroute_remote_focus_mode",    "gpx_rerouting", "gpx.rerouting", str(en, "gpx_reroute_focus_title"),
            str(en, "gpx_reroute_focus_desc"),
            "i", "dropdown", 2, null, null, null, Arrays.asList(
                new Option("0", str(en, "gpx_reroute_focus_always")),
                new Option("1", str(en, "gpx_reroute_focus_never")),
                new Option("2", str(en, "gpx_reroute_focus_once"))
            )));
    }

    /**
     * Three toggles stored in fuel_warnings and shown under devices.fuel. Titles and descriptions
     * are read into locals first; each str call stands alone, so the order of the lookups does not
     * change the result.
     */
    private static void addFuelWarnings(Context en, List<Setting> out) {
        String fuelLowTitle  = str(en, "fuel_low_warning");
        String fuelLowDesc   = str(en, "fuel_low_warning_desc");
        out.add(new Setting("low_fuel_enabled", "fuel_warnings", "devices.fuel",
            fuelLowTitle, fuelLowDesc,
            "b", "toggle", true, null, null, null, null));
        // The flash label is the shared "flash the screen" string; its description is
        // the fuel-specific one.
        String fuelFlashTitle = resolveFlashLabel(en);
        String fuelFlashDesc  = resolveFuelFlashDesc(en);
        out.add(new Setting("low_fuel_flash", "fuel_warnings", "devices.fuel",
            fuelFlashTitle, fuelFlashDesc,
            "b", "toggle", false, null, null, null, null));
        // The voice row borrows the GPX warning voice strings instead of a fuel-specific pair, so
        // its text matches the GPX voice toggles.
        String fuelVoiceTitle = str(en, "gpx_warning_voice");
        String fuelVoiceDesc  = str(en, "gpx_warning_voice_desc");
        out.add(new Setting("low_fuel_voice", "fuel_warnings", "devices.fuel",
            fuelVoiceTitle, fuelVoiceDesc,
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * A thin wrapper over str that returns the shared flash-screen label, the same key the map
     * warnings use. A missing resource yields the @-prefixed key.
     */
    private static String resolveFlashLabel(Context en) {
        return str(en, "warnings_flash_screen");
    }

    /**
     * Wraps str for the fuel-specific flash description, so the fuel flash row pairs a shared
     * label with its own description.
     */
    private static String resolveFuelFlashDesc(Context en) {
        return str(en, "warnings_fuel_flash_screen_desc");
    }

    /**
     * Three float sliders in map_scale_prefs. Labels and descriptions are literals, so they stay
     * English without a resource lookup. Each default sits on a 0.1 step inside its range: 1.3 in
     * 1.0 to 4.0, 0.9 in 0.5 to 1.3, and 1.6 in 1.0 to 2.3.
     */
    private static void addMapScale(Context en, List<Setting> out) {
        out.add(new Setting("map_scale", "map_scale_prefs", "map.scale",
            "Map Scale",
            "Global map rendering scale (roads, terrain, everything).",
            "f", "slider", 1.3, 1.0, 4.0, 0.1, null));
        out.add(new Setting("labels_scale", "map_scale_prefs", "map.scale",
            "Labels Scale",
            "Text labels only (road names, place names). Multiplies on top of Map Scale.",
            "f", "slider", 0.9, 0.5, 1.3, 0.1, null));
        out.add(new Setting("symbols_scale", "map_scale_prefs", "map.scale",
            "Symbols Scale",
            "POI and symbol icons. Multiplies on top of Map Scale.",
            "f", "slider", 1.6, 1.0, 2.3, 0.1, null));
    }

    /**
     * Fourteen rows in online_layers across the five online.* groups. The toggles default to
     * false, and each group has an opacity slider from 0.0 to 1.0 in 0.05 steps. Most of these
     * sliders reuse the same transparency label.
     */
    private static void addOnlineLayers(Context en, List<Setting> out) {
        // ── map.online.satellite / hillshading / gps_traces / weather / fire ──
        List<Option> rasterOptions = Arrays.asList(
            new Option("",                str(en, "online_layers_none")),
            new Option("ESRI_SATELLITE",  str(en, "online_layers_esri_satellite")),
            new Option("US_TOPO",         str(en, "online_layers_us_topo")),
            new Option("SWEDEN_LANTMATERIET", str(en, "online_layers_sweden")),
            new Option("AUSTRALIA_GEOSCIENCE", str(en, "online_layers_australia")),
            new Option("NORWAY_KARTVERKET",     str(en, "online_layers_norway") + " (license)"),
            new Option("CZECH_ZM50",            str(en, "online_layers_czech") + " (license)"),
            new Option("FRANCE_IGN",            str(en, "online_layers_france_ign") + " (license)")
        );
        // A string dropdown, so only one raster source can be chosen. Three options have "
        // (license)" appended to their resolved English label; the stored option value is not
        // changed.
        out.add(new Setting("active_raster", "online_layers", "map.online.satellite",
            str(en, "online_layers_satellite_raster"),
            "One raster basemap at a time. Norway / Czech / France need an active DMD " +
            "license to draw tiles; picking them without one stays as a no-op on the device.",
            "s", "dropdown", "", null, null, null, rasterOptions));
        // Opacity from 0.0 to 1.0 in 0.05 steps, which gives 21 positions. The default 1.0 is the
        // top of the range.
        out.add(new Setting("raster_alpha", "online_layers", "map.online.satellite",
            str(en, "online_layers_transparency"),
            "Opacity of the active raster layer. 1.0 = fully visible, 0.0 = invisible.",
            "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        out.add(new Setting("hillshading_enabled", "online_layers", "map.online.hillshading",
            str(en, "online_layers_hillshading"),
            "Adds 3D-like terrain shading to the map.",
            "b", "toggle", false, null, null, null, null));
        // Unlike the other layer opacities, which default to 1.0, hillshading starts at 0.1, the
        // second step above zero.
        out.add(new Setting("hillshading_alpha", "online_layers", "map.online.hillshading",
            str(en, "online_layers_transparency"),
            "Opacity of the hillshading layer.",
            "f", "slider", 0.1, 0.0, 1.0, 0.05, null));

        out.add(new Setting("gps_traces_enabled", "online_layers", "map.online.gps_traces",
            str(en, "online_layers_gps_traces"),
            "Overlays anonymised public GPS tracks (OSM Tracelayer) — useful for " +
            "spotting unmapped trails.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gps_traces_alpha", "online_layers", "map.online.gps_traces",
            str(en, "online_layers_transparency"),
            "Opacity of the GPS-traces layer.",
            "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        out.add(new Setting("weather_precip_enabled", "online_layers", "map.online.weather",
            str(en, "online_layers_precipitation"),
            "Live precipitation tiles.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("weather_wind_enabled",   "online_layers", "map.online.weather",
            str(en, "online_layers_wind"),
            "Live wind tiles.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("weather_temp_enabled",   "online_layers", "map.online.weather",
            str(en, "online_layers_temperature"),
            "Live temperature tiles.",
            "b", "toggle", false, null, null, null, null));
        // A single opacity that the description says applies to all three weather toggles above.
        // The catalog has no separate alpha for precipitation, wind or temperature.
        out.add(new Setting("weather_alpha",          "online_layers", "map.online.weather",
            str(en, "online_layers_transparency"),
            "Opacity shared by all three weather overlays.",
            "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        out.add(new Setting("active_fires_enabled",   "online_layers", "map.online.fire",
            str(en, "online_layers_active_fires_toggle"),
            "Near-real-time active fire detections (NASA FIRMS / GIBS, VIIRS + " +
            "MODIS). Awareness only — not a safety-critical source.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("fire_danger_enabled",    "online_layers", "map.online.fire",
            str(en, "online_layers_fire_danger_toggle"),
            "Copernicus GWIS Fire Weather Index forecast overlay.",
            "b", "toggle", false, null, null, null, null));
        // Label and description are literals here, while the other fire rows take their labels
        // from resources.
        out.add(new Setting("apps_pt_enabled",        "online_layers", "map.online.fire",
            "Portugal APPS overlay",
            "Shades Portugal's APPS zones (critical forest areas with legal access " +
            "restrictions). Draws only when the Portugal Avisos module is active on the device.",
            "b", "toggle", false, null, null, null, null));
        // Opacity slider for the no-ride overlay. The label comes from a resource; the default of
        // 0.5 is the middle of the 0.0 to 1.0 range.
        out.add(new Setting("apps_noride_alpha",      "online_layers", "map.online.fire",
            str(en, "portugal_avisos_noride_opacity"),
            "Opacity of the Portugal no-ride-today overlay (APPS circulation bans).",
            "f", "slider", 0.5, 0.0, 1.0, 0.05, null));
    }

    /**
     * One routing-profile dropdown plus nine boolean modifiers, all in routing_profile_prefs under
     * map.routing. Each title is fetched into a local first and the descriptions are literals.
     * consider_town, consider_forest, avoid_tertiary and avoid_urban default to true; the other
     * five default to false.
     */
    private static void addRouting(Context en, List<Setting> out) {
        // ── map.routing (BRouter) ─────────────────────────────────────────
        String selTitle = str(en, "nav_profile_title");
        List<Option> profOptions = Arrays.asList(
            new Option("road-fast",       str(en, "nav_profile_road_fast")),
            new Option("road-fun",        str(en, "nav_profile_road_fun")),
            new Option("offroad-easy",    str(en, "nav_profile_offroad_easy")),
            new Option("offroad-medium",  str(en, "nav_profile_offroad_medium")),
            new Option("offroad-hard",    str(en, "nav_profile_offroad_hard")),
            new Option("adventure-advanced", str(en, "nav_profile_adventure"))
        );
        // String dropdown of six profile ids. The default road-fast is the value of the first
        // option.
        out.add(new Setting("selected_profile", "routing_profile_prefs", "map.routing",
            selTitle,
            "Drives every BRouter request the app makes. Modifiers below are " +
            "appended to the chosen profile at calculation time; the engine " +
            "ignores ones that don't apply to the active profile.",
            "s", "dropdown", "road-fast", null, null, null, profOptions));

        String avoidTollsTitle    = str(en, "nav_avoid_tolls");
        out.add(new Setting("avoid_tolls", "routing_profile_prefs", "map.routing",
            avoidTollsTitle, "Skip toll roads on road profiles.", "b", "toggle", false, null, null, null, null));

        String avoidMwTitle       = str(en, "nav_avoid_motorways");
        out.add(new Setting("avoid_motorways", "routing_profile_prefs", "map.routing",
            avoidMwTitle, "Avoid motorways / autobahns on road profiles.", "b", "toggle", false, null, null, null, null));

        // The key is consider_town but the label comes from nav_avoid_cities. The key and the
        // string name differ, so search by key when tracing this row.
        String considerTownTitle  = str(en, "nav_avoid_cities");
        out.add(new Setting("consider_town", "routing_profile_prefs", "map.routing",
            considerTownTitle, "Bias Road Fun away from urban centres.", "b", "toggle", true, null, null, null, null));

        String considerForestTitle = str(en, "nav_prefer_forests");
        out.add(new Setting("consider_forest", "routing_profile_prefs", "map.routing",
            considerForestTitle, "Bias Road Fun toward forested areas.", "b", "toggle", true, null, null, null, null));

        String considerRiverTitle = str(en, "nav_prefer_rivers");
        out.add(new Setting("consider_river", "routing_profile_prefs", "map.routing",
            considerRiverTitle, "Bias Road Fun toward river valleys.", "b", "toggle", false, null, null, null, null));

        String avoidPrimaryTitle   = str(en, "nav_avoid_primary");
        out.add(new Setting("avoid_primary", "routing_profile_prefs", "map.routing",
            avoidPrimaryTitle, "Discourage primary roads (trunk-class).", "b", "toggle", false, null, null, null, null));

        String avoidSecondaryTitle = str(en, "nav_avoid_secondary");
        out.add(new Setting("avoid_secondary", "routing_profile_prefs", "map.routing",
            avoidSecondaryTitle, "Discourage secondary roads.", "b", "toggle", false, null, null, null, null));

        String avoidTertiaryTitle  = str(en, "nav_avoid_tertiary");
        out.add(new Setting("avoid_tertiary", "routing_profile_prefs", "map.routing",
            avoidTertiaryTitle, "Discourage tertiary roads.", "b", "toggle", true, null, null, null, null));

        String avoidUrbanTitle     = str(en, "nav_avoid_urban");
        out.add(new Setting("avoid_urban", "routing_profile_prefs", "map.routing",
            avoidUrbanTitle, "Discourage urban / residential surface streets.", "b", "toggle", true, null, null, null, null));
    }

    /**
     * Fills the localization, display, audio, background, sections and speedometer-area rows.
     * Localization rows live in unit_utils_prefs and orientation in display_utils_prefs. The rest
     * use the shared prefs file that the camera, GPX display and appearance rows also use.
     */
    private static void addGlobalSettings(Context en, List<Setting> out) {
        // ── global.localization ────────────────────────────────────────────
        String distTitle = str(en, "localizations_distance");
        // Boolean that switches between metric and imperial. The default true selects metric,
        // which the altitude and speed rows below follow when set to auto.
        out.add(new Setting("use_metric_distance", "unit_utils_prefs", "global.localization",
            distTitle, "Metric (km / km/h) when ON, imperial (mi / mph) when OFF.",
            "b", "toggle", true, null, null, null, null));

        String tempTitle = str(en, "localizations_temperature");
        out.add(new Setting("use_celsius", "unit_utils_prefs", "global.localization",
            tempTitle, "Celsius when ON, Fahrenheit when OFF.",
            "b", "toggle", true, null, null, null, null));

        out.add(new Setting("use_24h_time", "unit_utils_prefs", "global.localization",
            "Time format",
            "24-hour clock when ON, 12-hour AM/PM when OFF.",
            "b", "toggle", true, null, null, null, null));

        String altTitle = str(en, "localizations_altitude");
        // Adds a literal Auto option that is not taken from resources, ahead of the two
        // resource-labelled units. The default is auto.
        out.add(new Setting("altitude_unit", "unit_utils_prefs", "global.localization",
            altTitle, "Auto follows the distance unit (km → m, mi → ft). Override here when needed.",
            "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto", "Auto"),
                new Option("m",    str(en, "localizations_altitude_meters")),
                new Option("ft",   str(en, "localizations_altitude_feet"))
            )));

        String spdTitle = str(en, "localizations_speed");
        // Same three-way pattern as altitude: auto, kmh or mph, with auto as the default.
        out.add(new Setting("speed_unit", "unit_utils_prefs", "global.localization",
            spdTitle, "Auto follows the distance unit (km → km/h, mi → mph). Override to read speed in mph while keeping distances in km.",
            "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto", "Auto"),
                new Option("kmh",  str(en, "localizations_speed_kmh")),
                new Option("mph",  str(en, "localizations_speed_mph"))
            )));

        // Label is a literal string. The default bar is the value of the first option.
        out.add(new Setting("pressure_unit", "unit_utils_prefs", "global.localization",
            "Pressure unit",
            "Used by TPMS displays + the fuel simulator's atmospheric model.",
            "s", "dropdown", "bar", null, null, null, Arrays.asList(
                new Option("bar", str(en, "localizations_pressure_bar")),
                new Option("psi", str(en, "localizations_pressure_psi")),
                new Option("kpa", str(en, "localizations_pressure_kpa"))
            )));

        // ── global.display ─────────────────────────────────────────────────
        String orientationTitle = str(en, "orientation_lock");
        String orientationDesc  = str(en, "orientation_lock_desc");
        // Five orientation modes. The default sensor is the value of the first option.
        out.add(new Setting("orientation_lock", "display_utils_prefs", "global.display",
            orientationTitle, orientationDesc,
            "s", "dropdown", "sensor", null, null, null, Arrays.asList(
                new Option("sensor",           str(en, "orientation_sensor")),
                new Option("portrait",         str(en, "orientation_portrait")),
                new Option("reverse_portrait", str(en, "orientation_reverse_portrait")),
                new Option("landscape",        str(en, "orientation_landscape")),
                new Option("reverse_landscape",str(en, "orientation_reverse_landscape"))
            )));

        // ── global.audio ───────────────────────────────────────────────────
        out.add(new Setting("nav_voice_volume", "DMDPlayground", "global.audio",
            str(en, "audio_voice_volume"), str(en, "audio_voice_volume_desc"),
            "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        // ── global.background ──────────────────────────────────────────────
        out.add(new Setting("bg_trip_computer_enabled", "DMDPlayground", "global.background",
            str(en, "bg_trip_computer_title"), str(en, "bg_trip_computer_desc"),
            "b", "toggle", true, null, null, null, null));
        // Like the trip-computer row just above, defaults to true. These background toggles differ
        // only in their keys and string keys.
        out.add(new Setting("bg_group_riding_enabled", "DMDPlayground", "global.background",
            str(en, "bg_group_riding_title"), str(en, "bg_group_riding_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("bg_gpx_recorder_enabled", "DMDPlayground", "global.background",
            str(en, "bg_gpx_recorder_title"), str(en, "bg_gpx_recorder_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("bg_voice_progress_enabled", "DMDPlayground", "global.background",
            str(en, "bg_voice_progress_title"), str(en, "bg_voice_progress_desc"),
            "b", "toggle", true, null, null, null, null));

        // ── global.sections ────────────────────────────────────────────────
        out.add(new Setting("sections_home_enabled", "DMDPlayground",
            "global.sections", str(en, "sections_home_title"), str(en, "sections_home_desc"),
            "b", "toggle", true, null, null, null, null));
        // Section toggles share the pattern of the home row above: resource title and description,
        // default true.
        out.add(new Setting("sections_devices_enabled", "DMDPlayground",
            "global.sections", str(en, "sections_devices_title"), str(en, "sections_devices_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("sections_roadbook_enabled", "DMDPlayground",
            "global.sections", str(en, "sections_roadbook_title"), str(en, "sections_roadbook_desc"),
            "b", "toggle", true, null, null, null, null));

        // The speedometer area's content, one setting per section.
        out.add(menuSpeedoSetting(en, "speedo_content_home",     str(en, "sections_home_title")));
        // Each call passes the section's English title, which becomes both the row label and part
        // of its description. Only the key and title change between these four calls.
        out.add(menuSpeedoSetting(en, "speedo_content_map",      str(en, "sections_map_title")));
        out.add(menuSpeedoSetting(en, "speedo_content_devices",  str(en, "sections_devices_title")));
        out.add(menuSpeedoSetting(en, "speedo_content_roadbook", str(en, "sections_roadbook_title")));

        // Labelled with a literal, but its description reuses the description string of the auto
        // option. The default auto is the value of the first option.
        out.add(new Setting("bg_pip_mode", "DMDPlayground", "global.background",
            "Picture-in-Picture", str(en, "bg_pip_auto_desc"),
            "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto",   str(en, "bg_pip_auto_title")),
                new Option("always", str(en, "bg_pip_always_title")),
                new Option("never",  str(en, "bg_pip_never_title"))
            )));

        // The resource description is extended with one extra English sentence by plain
        // concatenation. On a lookup miss the text starts with the @-prefixed key.
        out.add(new Setting("bg_activity_recognition_enabled", "DMDPlayground", "global.background",
            str(en, "bg_activity_recognition_title"),
            str(en, "bg_activity_recognition_desc")
                + " Requires Android's activity-recognition permission on the device.",
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Builds one string dropdown for global.menu_speedo. The key changes per caller, while the ten
     * options and the SPEED default are the same for all four. A section title T produces the
     * description "What the speedometer area shows while the T section is active." Each call
     * builds a fresh option list with its own str lookups.
     */
    private static Setting menuSpeedoSetting(Context en, String key, String sectionTitle) {
        return new Setting(key, "DMDPlayground", "global.menu_speedo", sectionTitle,
            "What the speedometer area shows while the " + sectionTitle + " section is active.",
            "s", "dropdown", "SPEED", null, null, null, Arrays.asList(
                new Option("SPEED",            str(en, "menu_speedo_opt_speed")),
                new Option("TRIP_DISTANCE",    str(en, "menu_speedo_opt_trip")),
                new Option("ALTITUDE",         str(en, "menu_speedo_opt_altitude")),
                new Option("BEARING",          str(en, "menu_speedo_opt_bearing")),
                new Option("BEARING_CARDINAL", str(en, "menu_speedo_opt_bearing_cardinal")),
                new Option("OBD_RPM",          str(en, "menu_speedo_opt_obd_rpm")),
                new Option("OBD_COOLANT",      str(en, "menu_speedo_opt_obd_coolant")),
                new Option("TPMS",             str(en, "menu_speedo_opt_tpms")),
                new Option("BMW_RPM",          str(en, "menu_speedo_opt_bmw_rpm")),
                new Option("BMW_TPMS",         str(en, "menu_speedo_opt_bmw_tpms"))
            ));
    }

    /**
     * Single float slider in display_utils_prefs under global.display, next to the orientation
     * lock. The range is 0.85 to 1.2 in 0.05 steps; the default 1.0 is three steps above the
     * minimum (0.85 + 3 × 0.05).
     */
    private static void addDisplayScale(Context en, List<Setting> out) {
        out.add(new Setting("user_scale_factor", "display_utils_prefs", "global.display",
            str(en, "display_scale"),
            "Scales the entire app interface. 1.0 = default; below shrinks, above enlarges. "
            + "Changing it restarts the app on the device.",
            "f", "slider", 1.0, 0.85, 1.2, 0.05, null));
    }

    /**
     * One multi-select row of type S, keyed hidden in prefs file quick_actions. Its default is an
     * empty ArrayList, which toJson writes as an empty JSON array, so by default no action is
     * checked. It has fourteen options, three of them with literal English labels.
     */
    private static void addQuickActions(Context en, List<Setting> out) {
        out.add(new Setting("hidden", "quick_actions", "quick_actions",
            "Hidden quick actions",
            "Check the actions you want HIDDEN from the remote-controller menu. "
          + "Unchecked = visible. The full list mirrors the in-app picker; fixed "
          + "actions (Help Me, finish-nav, camera-record etc.) and per-paired-camera "
          + "shortcuts are managed on-device and never appear here.",
            "S", "multi_select", new ArrayList<String>(), null, null, null, Arrays.asList(
                new Option("quick_save_location",   str(en, "quick_actions_save_locations")),
                new Option("toggle_auto_zoom",      str(en, "quick_actions_auto_zoom")),
                new Option("toggle_tilt_map",       "Tilt Map"),
                new Option("gpx_recorder",          str(en, "quick_actions_gpx_recorder")),
                new Option("toggle_nav_voice",      str(en, "quick_actions_nav_voice")),
                new Option("toggle_map_theme",      str(en, "quick_actions_map_theme")),
                new Option("toggle_user_speed",     str(en, "quick_actions_user_speed")),
                new Option("toggle_esri_satellite", str(en, "quick_actions_esri_satellite")),
                new Option("media_next",            "Next Song"),
                new Option("media_play_pause",      "Play / Pause"),
                new Option("toggle_hillshading",    str(en, "quick_actions_hillshading")),
                new Option("toggle_precipitation",  str(en, "quick_actions_precipitation")),
                new Option("toggle_offline_content", str(en, "quick_actions_offline_content")),
                new Option("toggle_distance_circles", str(en, "quick_actions_distance_circles"))
            )));
    }

    /**
     * Eight rows in gpx_recording_state: five under recording.auto and three under recording.line.
     * The dropdowns store upper-case codes as strings, and each default is one of its own option
     * values.
     */
    private static void addGpxRecording(Context en, List<Setting> out) {
        // ── Recorder ─────────────────────────────────────────────────
        out.add(new Setting("auto_record_enabled", "gpx_recording_state", "gpx.recording.auto",
            str(en, "gpx_recorder_auto_record_enable"), str(en, "gpx_recorder_auto_record_enable_desc"),
            "b", "toggle", false, null, null, null, null));
        List<Option> recMode = Arrays.asList(
            new Option("DAILY",          str(en, "gpx_recorder_mode_daily")),
            new Option("AFTER_STOPPING", str(en, "gpx_recorder_mode_after_stopping"))
        );
        // DAILY is the default and the first of the two modes. The long literal description
        // explains both modes.
        out.add(new Setting("auto_record_mode", "gpx_recording_state", "gpx.recording.auto",
            str(en, "gpx_recorder_mode"),
            "Daily — finish the current recording at midnight and start " +
            "fresh; After Stopping — finish once the rider has been " +
            "stopped for the configured Stop Duration.",
            "s", "dropdown", "DAILY", null, null, null, recMode));
        List<Option> stopDurations = Arrays.asList(
            new Option("MIN_30",   str(en, "gpx_recorder_stop_30min")),
            new Option("HOUR_1",   str(en, "gpx_recorder_stop_1hour")),
            new Option("HOUR_2",   str(en, "gpx_recorder_stop_2hours")),
            new Option("HOUR_5",   str(en, "gpx_recorder_stop_5hours")),
            new Option("HOUR_12",  str(en, "gpx_recorder_stop_12hours"))
        );
        // Five stop durations. The default HOUR_1 is the second option.
        out.add(new Setting("stop_duration", "gpx_recording_state", "gpx.recording.auto",
            str(en, "gpx_recorder_stop_duration"),
            str(en, "gpx_recorder_stop_duration_desc"),
            "s", "dropdown", "HOUR_1", null, null, null, stopDurations));
        List<Option> ignorePresets = Arrays.asList(
            new Option("KM_1",  str(en, "auto_record_ignore_1km")),
            new Option("KM_5",  str(en, "auto_record_ignore_5km")),
            new Option("KM_10", str(en, "auto_record_ignore_10km"))
        );
        // Three distance presets. The default KM_1 is the first and smallest.
        out.add(new Setting("ignore_below_distance", "gpx_recording_state", "gpx.recording.auto",
            str(en, "auto_record_ignore_if"),
            "Auto-recorded tracks shorter than this distance are " +
            "discarded silently — keeps the GPX folder free of noise " +
            "from \"walked to the bike, came back\" micro-trips.",
            "s", "dropdown", "KM_1", null, null, null, ignorePresets));
        List<Option> organizeModes = Arrays.asList(
            new Option("NONE",    str(en, "gpx_recorder_organize_none")),
            new Option("MONTHLY", str(en, "gpx_recorder_organize_monthly")),
            new Option("YEARLY",  str(en, "gpx_recorder_organize_yearly"))
        );
        // NONE is the default and the first option.
        out.add(new Setting("organize_mode", "gpx_recording_state", "gpx.recording.auto",
            str(en, "gpx_recorder_organize"),
            "How auto-recorded tracks are filed in the rider's GPX library.",
            "s", "dropdown", "NONE", null, null, null, organizeModes));

        // ── Map Line ─────────────────────────────────────────────────
        out.add(new Setting("show_recording_path", "gpx_recording_state", "gpx.recording.line",
            str(en, "gpx_recorder_line_show"), str(en, "gpx_recorder_line_show_desc"),
            "b", "toggle", true, null, null, null, null));
        List<Option> lineTransparencies = Arrays.asList(
            new Option("40",  "40%"),
            new Option("60",  "60%"),
            new Option("80",  "80%"),
            new Option("100", "100%")
        );
        // Integer-typed dropdown with string option values. The default of 80 corresponds to the
        // "80" option, labelled 80%.
        out.add(new Setting("recording_path_transparency", "gpx_recording_state", "gpx.recording.line",
            str(en, "gpx_recorder_line_transparency"),
            "Opacity of the recording line on the map (percent — 100 = fully visible).",
            "i", "dropdown", 80, null, null, null, lineTransparencies));
        out.add(new Setting("recording_path_dashed", "gpx_recording_state", "gpx.recording.line",
            str(en, "gpx_recorder_line_style"),
            "Solid line when OFF, dashed when ON.",
            "b", "toggle", false, null, null, null, null));
    }

    // ── road_zoom_prefs ───────────────────────────────────────────────────
    private static void addRoadZoom(Context en, List<Setting> out) {
        // Eighteen road types across five sub-categories. Each roadType should be an id known to
        // RoadRegistry. It sets the picker's floor through roadMinZoom and, through the road_zoom_
        // key prefix, the theme default shown on the Default option.
        addRoad(en, out, "map.roads.highways", "motorway", "road_motorway");
        addRoad(en, out, "map.roads.highways", "trunk", "road_trunk");
        addRoad(en, out, "map.roads.highways", "trunk_link", "road_trunk_link");
        addRoad(en, out, "map.roads.main", "primary", "road_primary");
        addRoad(en, out, "map.roads.main", "secondary", "road_secondary");
        addRoad(en, out, "map.roads.main", "tertiary", "road_tertiary");
        addRoad(en, out, "map.roads.urban", "residential", "road_residential");
        addRoad(en, out, "map.roads.urban", "minor", "road_minor");
        addRoad(en, out, "map.roads.urban", "service", "road_service");
        addRoad(en, out, "map.roads.urban", "construction", "road_construction");
        addRoad(en, out, "map.roads.paths", "track", "road_track");
        addRoad(en, out, "map.roads.paths", "path", "road_path");
        addRoad(en, out, "map.roads.paths", "bridleway", "road_bridleway");
        addRoad(en, out, "map.roads.pedestrian", "byway", "road_byway");
        addRoad(en, out, "map.roads.pedestrian", "pedestrian", "road_pedestrian");
        addRoad(en, out, "map.roads.pedestrian", "footway", "road_footway");
        addRoad(en, out, "map.roads.pedestrian", "cycleway", "road_cycleway");
        addRoad(en, out, "map.roads.pedestrian", "steps", "road_steps");
    }

    /**
     * Builds the key road_zoom_ plus roadType, in road_zoom_prefs. For example, motorway gives
     * road_zoom_motorway with RoadRegistry's uiMinZoom as its floor, or 6 when the id is unknown.
     * themeDefaultZoom later removes the prefix and looks motorway up again.
     */
    private static void addRoad(Context en, List<Setting> out, String category, String roadType, String labelKey) {
        out.add(zoomSetting(en, "road_zoom_prefs", category, "road_zoom_" + roadType, labelKey, roadMinZoom(roadType)));
    }

    // ── poi_zoom_prefs ────────────────────────────────────────────────────
    private static void addPoiZoom(Context en, List<Setting> out) {
        // Ninety-two POI rows. All go through the five-argument zoomSetting, so each picker starts
        // at zoom 8. The part of the key after poi_zoom_ must be a PoiRegistry id for the Default
        // option to show a distance; otherwise it reads plain Default.
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.fuel", "poi_zoom_amenity_fuel", "poi_fuel_station"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.fuel", "poi_zoom_amenity_charging_station", "poi_ev_charging"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_restaurant", "poi_restaurant"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_cafe", "poi_cafe"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_fast_food", "poi_fast_food"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_bar", "poi_bar"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_pub", "poi_pub"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_drinking_water", "poi_drinking_water"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_hotel", "poi_hotel"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_motel", "poi_motel"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_hostel", "poi_hostel"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_camp_site", "poi_campsite"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_caravan_site", "poi_caravan_site"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_alpine_hut", "poi_alpine_hut"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_wilderness_hut", "poi_wilderness_hut"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_chalet", "poi_chalet"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_picnic_site", "poi_picnic_site"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_amenity_shelter", "poi_shelter"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.health", "poi_zoom_amenity_hospital", "poi_hospital"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.health", "poi_zoom_amenity_pharmacy", "poi_pharmacy"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_viewpoint", "poi_viewpoint"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_attraction", "poi_attraction"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_museum", "poi_museum"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_information", "poi_information"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_castle", "poi_castle"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_ruins", "poi_ruins"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_memorial", "poi_memorial"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_monument", "poi_monument"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_other", "poi_historic_other"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_leisure_swimming", "poi_swimming"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_leisure_bathing", "poi_bathing_place"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_amenity_cinema", "poi_cinema"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_amenity_theatre", "poi_theatre"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_supermarket", "poi_supermarket"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_bakery", "poi_bakery"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_motorcycle", "poi_motorcycle_shop"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_motorcycle_repair", "poi_motorcycle_repair"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_atm", "poi_atm"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_bank", "poi_bank"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_post_office", "poi_post_office"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_aeroway_airport", "poi_airport"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_aeroway_helipad", "poi_helipad"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_parking", "poi_parking"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_motorcycle_parking", "poi_motorcycle_parking"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_bus_station", "poi_bus_station"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_bicycle_rental", "poi_bicycle_rental"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_motorcycle_rental", "poi_motorcycle_rental"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_station", "poi_train_station"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_halt", "poi_tram_stop"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_level_crossing", "poi_level_crossing"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_crossing", "poi_railway_crossing"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_mini_roundabout", "poi_mini_roundabout"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_motorway_junction", "poi_motorway_junction"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_services", "poi_services"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_rest_area", "poi_rest_area"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_kindergarten", "poi_kindergarten"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_school", "poi_school"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_university", "poi_university"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_library", "poi_library"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_speed_camera", "poi_speed_camera"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_speed_camera_enforcement", "poi_speed_camera_enforcement"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_signals", "poi_traffic_signals"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_calming", "poi_traffic_calming"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_calming_type", "poi_traffic_calming_type"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_highway_stop", "poi_stop_sign"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_highway_give_way", "poi_give_way"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_highway_crossing", "poi_pedestrian_crossing"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_peak", "poi_peak"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_volcano", "poi_volcano"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_cave", "poi_cave_entrance"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_waterfall", "poi_waterfall"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_hot_spring", "poi_hot_spring"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_spring", "poi_spring"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_mountain_pass", "poi_mountain_pass"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_toilets", "poi_toilets"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_bench", "poi_bench"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_fountain", "poi_fountain"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_place_of_worship", "poi_place_of_worship"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_fire_station", "poi_fire_station"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_post_box", "poi_post_box"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_recycling", "poi_recycling"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_telephone", "poi_telephone"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_border_control", "poi_border_control"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_toll_booth", "poi_toll_booth"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_gate", "poi_gate"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_lift_gate", "poi_lift_gate"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_bollard", "poi_bollard"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_block", "poi_block"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_cycle_barrier", "poi_cycle_barrier"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_kissing_gate", "poi_kissing_gate"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_turnstile", "poi_turnstile"));
        out.add(zoomSetting(en, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_stile", "poi_stile"));
    }

    // ── label_zoom_prefs ──────────────────────────────────────────────────
    private static void addLabelZoom(Context en, List<Setting> out) {
        // Twenty-eight label rows across six sub-categories. For each row addLabel reads
        // LabelRegistry twice: directly for the floor, and through themeDefaultZoom for the
        // Default label.
        addLabel(en, out, "map.labels.places", "place_country", "label_place_country");
        addLabel(en, out, "map.labels.places", "place_island", "label_place_island");
        addLabel(en, out, "map.labels.places", "place_city", "label_place_city");
        addLabel(en, out, "map.labels.places", "place_town", "label_place_town");
        addLabel(en, out, "map.labels.places", "place_village", "label_place_village");
        addLabel(en, out, "map.labels.places", "place_suburb", "label_place_suburb");
        addLabel(en, out, "map.labels.places", "place_hamlet", "label_place_hamlet");
        addLabel(en, out, "map.labels.places", "place_locality", "label_place_locality");
        addLabel(en, out, "map.labels.terrain", "terrain_peak", "label_terrain_peak");
        addLabel(en, out, "map.labels.terrain", "terrain_volcano", "label_terrain_volcano");
        addLabel(en, out, "map.labels.water", "water_river", "label_water_river");
        addLabel(en, out, "map.labels.water", "water_lake", "label_water_lake");
        addLabel(en, out, "map.labels.nature", "natural_waterfall", "label_natural_waterfall");
        addLabel(en, out, "map.labels.nature", "natural_hot_spring", "label_natural_hot_spring");
        addLabel(en, out, "map.labels.nature", "natural_spring", "label_natural_spring");
        addLabel(en, out, "map.labels.nature", "natural_glacier", "label_natural_glacier");
        addLabel(en, out, "map.labels.nature", "mountain_pass", "label_mountain_pass");
        addLabel(en, out, "map.labels.nature", "protected_area", "label_protected_area");
        addLabel(en, out, "map.labels.poi", "historic_castle", "label_historic_castle");
        addLabel(en, out, "map.labels.poi", "historic_ruins", "label_historic_ruins");
        addLabel(en, out, "map.labels.poi", "historic_memorial", "label_historic_memorial");
        addLabel(en, out, "map.labels.poi", "historic_monument", "label_historic_monument");
        addLabel(en, out, "map.labels.poi", "tourism_viewpoint", "label_tourism_viewpoint");
        addLabel(en, out, "map.labels.poi", "tourism_picnic_site", "label_tourism_picnic_site");
        addLabel(en, out, "map.labels.poi", "natural_cave", "label_natural_cave");
        addLabel(en, out, "map.labels.poi", "railway_station", "label_railway_station");
        addLabel(en, out, "map.labels.poi", "railway_halt", "label_railway_halt");
        addLabel(en, out, "map.labels.buildings", "building_addr", "label_building_addr");
    }

    /** Label rows use the registry's tile minimum zoom as their floor (6 when unknown). */
    private static void addLabel(Context en, List<Setting> out, String category, String labelId, String labelKey) {
        // labelId is used both here and, after themeDefaultZoom removes the label_zoom_ prefix,
        // for the second lookup. Both lookups therefore hit the same registry entry.
        LabelRegistry.LabelEntry e = LabelRegistry.getById(labelId);
        int minZoom = e != null ? e.tileMinZoom : 6;
        // The key becomes label_zoom_ plus labelId in label_zoom_prefs. For example, place_city
        // gives label_zoom_place_city.
        out.add(zoomSetting(en, "label_zoom_prefs", category, "label_zoom_" + labelId, labelKey, minZoom));
    }

    /**
     * Seven rows in HomeSettings: the active-home dropdown, then three row slots for each of the
     * two layouts. All text here is literal English rather than resource lookups.
     */
    private static void addHomeSetup(Context en, List<Setting> out) {
        // Integer-typed choice between the two layouts. The default 1 corresponds to the option
        // value "1", labelled Home 1.
        out.add(new Setting(
            "current_home",
            "HomeSettings",
            "home.active",
            "Active home screen",
            "Which of the two Home layouts is the landing screen when the rider starts "
            + "the app or taps the Home button. Each profile remembers its own choice.",
            "i",
            "dropdown",
            1,
            null,
            null,
            null,
            Arrays.asList(
                new Option("1", "Home 1"),
                new Option("2", "Home 2")
            )
        ));

        // Home 1 slots default to APP_SHORTCUTS, GPS_DASHBOARD and INDICATORS from top to bottom,
        // with keys row1_type to row3_type.
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout1",
            "row1_type",
            "Top row (Home 1)",
            "Module shown on the top of Home 1.",
            "APP_SHORTCUTS"
        ));
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout1",
            "row2_type",
            "Middle row (Home 1)",
            "Module shown in the middle of Home 1.",
            "GPS_DASHBOARD"
        ));
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout1",
            "row3_type",
            "Bottom row (Home 1)",
            "Module shown at the bottom of Home 1.",
            "INDICATORS"
        ));

        // Home 2 keys carry a home2_ prefix, which keeps them distinct from the Home 1 keys in the
        // same HomeSettings file. A repeated key would collapse into one entry in
        // keysByPrefsFile's set.
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout2",
            "home2_row1_type",
            "Top row (Home 2)",
            "Module shown on the top of Home 2.",
            "FAVORITE_LOCATIONS"
        ));
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout2",
            "home2_row2_type",
            "Middle row (Home 2)",
            "Module shown in the middle of Home 2.",
            "GPS_DASHBOARD"
        ));
        out.add(rowTypeSetting(
            "HomeSettings",
            "home.layout2",
            "home2_row3_type",
            "Bottom row (Home 2)",
            "Module shown at the bottom of Home 2.",
            "TRIP_INFO"
        ));
    }

    /**
     * Wraps the shared seventeen-option module list, and each call gets a new copy of that list.
     * Parameters come in the order prefsFile, category, key, unlike the Setting constructor. All
     * six callers pass a default that is one of these option values.
     */
    private static Setting rowTypeSetting(
            String prefsFile,
            String category,
            String key,
            String label,
            String description,
            String defaultValue) {
        return new Setting(
            key,
            prefsFile,
            category,
            label,
            description,
            "s",
            "dropdown",
            defaultValue,
            null,
            null,
            null,
            Arrays.asList(
                new Option("APP_SHORTCUTS", "App Shortcuts"),
                new Option("FAVORITE_LOCATIONS", "Favorite Locations"),
                new Option("MEDIA_PLAYER", "Media Player"),
                new Option("INDICATORS", "Useful Indicators"),
                new Option("GPS_DASHBOARD", "GPS Dashboard"),
                new Option("TRIP_INFO", "Trip Info"),
                new Option("ODOMETER", "Odometer"),
                new Option("PROFILE_SWITCHER", "Profile Switcher"),
                new Option("OBD2_SENSORS", "OBD2 Sensors"),
                new Option("TPMS", "TPMS"),
                new Option("POWER_BOX", "Power Box"),
                new Option("FUEL_LEVEL", "Fuel Level"),
                new Option("ACTION_CAMERAS", "Action Cameras"),
                new Option("LAST_NOTIFICATIONS", "Last Notifications"),
                new Option("WEATHER_DETAILS", "Weather Details"),
                new Option("SPEEDOMETER", "Speedometer"),
                new Option("HIDDEN", "Hide Row")
            )
        );
    }

    /**
     * Camera and follow rows in map.camera. Several descriptions and the top-speed bounds are
     * computed from MapFollowManager getters while the catalog is built, so the exported text and
     * range follow whatever those getters return at that moment.
     */
    private static void addCameraFollow(Context en, List<Setting> out) {
        // String dropdown of three follow modes. The default bearing_up is the first option.
        out.add(new Setting("map_follow_mode", "DMDPlayground", "map.camera",
            "Follow mode",
            "How the map tracks the rider. Bearing up rotates the map to the "
            + "direction of travel. North up keeps north fixed at the top. "
            + "Free mode disables auto-follow — the rider pans manually.",
            "s", "dropdown", "bearing_up", null, null, null, Arrays.asList(
                new Option("bearing_up",    str(en, "follow_mode_compass")),
                new Option("north_up",      str(en, "follow_mode_north")),
                new Option("not_following", str(en, "follow_mode_free"))
            )));

        out.add(new Setting("map_auto_zoom", "DMDPlayground", "map.camera",
            "Auto zoom",
            "Automatically adjusts map zoom based on the rider's speed "
            + "(closer at low speed, wider at highway speeds). The separate "
            + "Turn preview setting controls the extra zoom-out before navigation turns.",
            "b", "toggle", false, null, null, null, null));

        // Boxed locals passed straight to the Object and Double parameters. zero and unitStep are
        // reused by the tilt and pause sliders further down, so changing either one changes every
        // row that uses it.
        Integer zoomInDelayDefault = 8;
        Double zero = 0.0;
        Double delayMax = 30.0;
        Double unitStep = 1.0;
        // Integer slider from 0 to 30 in steps of 1, defaulting to 8. The description says 0
        // switches the delay off.
        out.add(new Setting("map_auto_zoom_in_delay_s", "DMDPlayground", "map.camera",
            "Auto zoom — zoom in delay",
            "Seconds a lower speed must hold before auto zoom is allowed to zoom "
            + "back IN. Stops the map snapping in on a momentary speed dip at cruise. "
            + "Zooming OUT when the rider speeds up is unaffected. 0 disables the delay.",
            "i", "slider", zoomInDelayDefault, zero, delayMax, unitStep, null));

        // Read once, then indexed at 0, 1 and 2 below, so the getter must return at least three
        // speeds or the array access throws. Indexes 0 and 1 are the bracket steps; index 2 is
        // quoted as the default top speed.
        int[] autoZoomBracketSpeedsKmh = MapFollowManager.getAutoZoomBracketSpeedsKmh();
        // Text fragment reused in the rest-zoom and rest-tilt descriptions. With speeds a and b it
        // reads "steps at a and b km/h, then glides to the far end between b km/h and the top
        // speed".
        String bracketLabel = "steps at " + autoZoomBracketSpeedsKmh[0] + " and " + autoZoomBracketSpeedsKmh[1]
            + " km/h, then glides to the far end between " + autoZoomBracketSpeedsKmh[1]
            + " km/h and the top speed";

        // Quotes the third bracket speed as the default top speed, so the sentence changes with
        // the MapFollowManager values.
        String topSpeedDesc =
            "Speed in km/h at which the zoom and tilt curves reach their far end. " +
            "Above it the view stops changing, so a rider who cruises well past the " +
            "default " + autoZoomBracketSpeedsKmh[2] + " km/h should raise it. " +
            "Applies in km/h whatever units the app is displaying.";
        // The default stays an Integer. min, max and step are widened to Double because those
        // Setting fields are Double, so an int minimum m is written to JSON as the number m.0.
        Integer topSpeedDefault = MapFollowManager.getAutoZoomTopSpeedDefaultKmh();
        Double topMinKmh = (double) MapFollowManager.getAutoZoomTopSpeedMinKmh();
        Double topMaxKmh = (double) MapFollowManager.getAutoZoomTopSpeedMaxKmh();
        Double topStepKmh = (double) MapFollowManager.getAutoZoomTopSpeedStepKmh();
        out.add(new Setting("map_auto_zoom_top_speed_kmh", "DMDPlayground", "map.camera",
            "Auto zoom — top speed",
            topSpeedDesc,
            "i", "slider", topSpeedDefault, topMinKmh, topMaxKmh, topStepKmh, null));

        // Zoom levels 12..20 paired with the scale-bar distance they show.
        StringBuilder digitalScale = new StringBuilder();
        // Visits zooms 12, 14, 16, 18 and 20, giving five pairs. A separator goes in front of
        // every entry except the first, so the result reads "12 ≈ x, 14 ≈ y, …" with no trailing
        // comma.
        for (int z = 12; z <= 20; z += 2) {
            if (digitalScale.length() > 0) digitalScale.append(", ");
            digitalScale.append(z).append(" ≈ ").append(ZoomScaleLabels.metricScaleLabel(z));
        }

        // Label built from the first bracket speed, so the row title moves if that speed changes.
        String restZoomLabel =
            "Auto zoom — zoom up to " + autoZoomBracketSpeedsKmh[0] + " km/h";
        String restZoomDesc =
            "Zoom level the map holds below " + autoZoomBracketSpeedsKmh[0] + " km/h " +
            "— the close end of the auto zoom curve. The app shows these as scale-bar " +
            "distances (" + digitalScale + "). " +
            "Higher is closer in. Must stay at or above the highway value; the view " +
            bracketLabel + ".";
        // Float slider from 12 to 20 in 0.5 steps. The default 18 is twelve steps above the
        // minimum ((18 − 12) / 0.5). It sits above the top-speed default of 16, as the
        // descriptions require.
        Double restDefault = 18.0;
        Double restMin = 12.0;
        Double restMax = 20.0;
        Double restStep = 0.5;
        out.add(new Setting("map_auto_zoom_rest_level", "DMDPlayground", "map.camera",
            restZoomLabel,
            restZoomDesc,
            "f", "slider", restDefault, restMin, restMax, restStep, null));

        // Same 12 to 20 range in 0.5 steps. The default 16 is eight steps above the minimum and
        // two levels below the rest default.
        Double speedDefault = 16.0;
        Double speedMin = 12.0;
        Double speedMax = 20.0;
        Double speedStep = 0.5;
        out.add(new Setting("map_auto_zoom_speed_level", "DMDPlayground", "map.camera",
            "Auto zoom — zoom at top speed",
            "Zoom level the map holds at and above the top speed — the wide end of "
            + "the auto zoom curve. Same scale mapping as the stopped value; lower is "
            + "further out. Must stay at or below the stopped value. The distances "
            + "above are the map's own scale-bar readings, which step 1/2/5 — set the "
            + "two ends at least one step apart or the scale bar will read the same "
            + "at both.",
            "f", "slider", speedDefault, speedMin, speedMax, speedStep, null));

        // Master toggle for the tilt rows below. Defaults to false.
        out.add(new Setting("map_auto_tilt", "DMDPlayground", "map.camera",
            "Auto tilt",
            "Automatically tilts the map to a 3D perspective view at higher "
            + "speeds.",
            "b", "toggle", false, null, null, null, null));

        String restTiltLabel =
            "Auto tilt — tilt up to " + autoZoomBracketSpeedsKmh[0] + " km/h";
        String restTiltDesc =
            "Map lean below " + autoZoomBracketSpeedsKmh[0] + " km/h, in degrees. 0 " +
            "is flat top-down, 60 is the maximum lean. The lean " + bracketLabel + ". " +
            "Only applies in the 3D travel mode.";
        // The default equals the maximum of 60, so the slider starts at its top end. The 0 to 60
        // range in steps of 1 reuses the shared zero and unitStep locals.
        Double restTiltDefault = 60.0;
        Double restTiltMax = 60.0;
        out.add(new Setting("map_auto_tilt_rest_deg", "DMDPlayground", "map.camera",
            restTiltLabel,
            restTiltDesc,
            "f", "slider", restTiltDefault, zero, restTiltMax, unitStep, null));

        // Same 0 to 60 range in steps of 1. The default of 38 sits below the rest default of 60;
        // the description allows setting it above.
        Double tiltTopDefault = 38.0;
        Double tiltTopMax = 60.0;
        out.add(new Setting("map_auto_tilt_speed_deg", "DMDPlayground", "map.camera",
            "Auto tilt — tilt at top speed",
            "Map lean at and above the top speed, in degrees. Unlike the zoom pair "
            + "this may be set ABOVE the stopped value for a more pronounced 3D "
            + "view on motorways. Only applies in the 3D travel mode.",
            "f", "slider", tiltTopDefault, zero, tiltTopMax, unitStep, null));

        // Integer slider from 0 to 60 in steps of 1, defaulting to 10 seconds. The description
        // says 0 switches the pause off.
        Integer pauseDefault = 10;
        Double pauseMax = 60.0;
        out.add(new Setting("map_auto_zoom_pause_s", "DMDPlayground", "map.camera",
            "Auto zoom — pause after manual zoom",
            "Seconds auto zoom stands down after the rider zooms by hand, so their "
            + "zoom stays put. Covers the remote controller, mapped buttons and the "
            + "on-screen +/- buttons. Re-arms on every press. 0 disables the pause.",
            "i", "slider", pauseDefault, zero, pauseMax, unitStep, null));

        // Read once and placed into the start-distance description below, so the exported text
        // quotes the current threshold.
        int turnPreviewSpeedThresholdKmh = MapFollowManager.getTurnPreviewSpeedThresholdKmh();
        out.add(new Setting("map_turn_preview", "DMDPlayground", "map.camera",
            "Turn preview",
            "While navigating with auto zoom on, the view flattens and zooms out "
            + "as a turn approaches so the manoeuvre comes into view, then returns "
            + "to the speed-based view. Off = the speed curve alone drives the "
            + "camera, even while navigating.",
            "b", "toggle", true, null, null, null, null));

        String previewDesc =
            "How far before a turn the preview begins, in meters. Above "
            + turnPreviewSpeedThresholdKmh + " km/h the window keeps growing with speed in "
            + "proportion to this base (at the 350 m default it reaches about 600"
            + " m at 100 km/h), so it always covers roughly the same riding time.";
        // Integer slider from 150 to 800 in steps of 50, which gives 14 positions. The default 350
        // is four steps above the minimum (150 + 4 × 50).
        Integer previewStartDefault = 350;
        Double previewMin = 150.0;
        Double previewMax = 800.0;
        Double previewStep = 50.0;
        out.add(new Setting("map_turn_preview_start_m", "DMDPlayground", "map.camera",
            "Turn preview — start distance",
            previewDesc,
            "i", "slider", previewStartDefault, previewMin, previewMax, previewStep, null));

        // Float slider from 0 to 4 zoom levels in 0.5 steps. The default 2.0 is four steps above
        // zero.
        Double zoomOutDefault = 2.0;
        Double zoomOutMax = 4.0;
        Double zoomOutStep = 0.5;
        out.add(new Setting("map_turn_preview_max_zoom_out", "DMDPlayground", "map.camera",
            "Turn preview — max zoom out",
            "The most the preview may zoom out below the speed-based level, in "
            + "zoom levels. The view is flattened first; zoom only moves if the "
            + "turn still doesn't fit on screen, and never goes below zoom level "
            + "14. 0 = tilt-only preview that never changes zoom.",
            "f", "slider", zoomOutDefault, zero, zoomOutMax, zoomOutStep, null));

        // Plain boolean, false by default, so the zoom buttons show unless it is turned on.
        out.add(new Setting("map_hide_zoom_buttons", "DMDPlayground", "map.camera",
            "Hide on-map zoom buttons",
            "Hides the floating +/- zoom buttons on the map. Useful on touchscreen-less "
            + "setups or when the rider zooms with the remote controller only.",
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * A single row. The other gpx.display rows come from addGpxDisplayExtras, which buildSettings
     * calls later, so this one comes first among them in the export.
     */
    private static void addGpxDisplay(Context en, List<Setting> out) {
        out.add(new Setting("gpx_show_route_points", "DMDPlayground", "gpx.display",
            str(en, "gpx_show_route_points"), str(en, "gpx_show_route_points_desc"),
            "b", "toggle", true, null, null, null, null));
    }

    /**
     * Two string dropdowns and one toggle in map.appearance. The theme defaults to light and the
     * language to en, each the first of its options.
     */
    private static void addMapAppearance(Context en, List<Setting> out) {
        out.add(new Setting("map_theme", "DMDPlayground", "map.appearance",
            str(en, "map_theme"), str(en, "map_theme_desc"),
            "s", "dropdown", "light", null, null, null, Arrays.asList(
                new Option("light", str(en, "map_theme_light")),
                new Option("dark",  str(en, "map_theme_dark")),
                new Option("auto",  str(en, "map_theme_auto")),
                new Option("app",   str(en, "map_theme_app"))
            )));

        out.add(new Setting("map_high_contrast", "DMDPlayground", "map.appearance",
            str(en, "map_high_contrast"), str(en, "map_high_contrast_desc"),
            "b", "toggle", false, null, null, null, null));

        out.add(new Setting("map_language", "DMDPlayground", "map.appearance",
            str(en, "map_language"), str(en, "map_language_desc"),
            "s", "dropdown", "en", null, null, null, Arrays.asList(
                new Option("en",    str(en, "map_lang_en")),
                new Option("de",    str(en, "map_lang_de")),
                new Option("fr",    str(en, "map_lang_fr")),
                new Option("es",    str(en, "map_lang_es")),
                new Option("local", str(en, "map_lang_local"))
            )));
    }

    private static void addGpxAppearance(Context en, List<Setting> out) {
        // Float slider from 1 to 20 in 0.5 steps. The default 5.0 is eight steps above the
        // minimum.
        out.add(new Setting("gpx_line_thickness", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_line_thickness"),
            "Stroke width of all GPX track and route lines on the map.",
            "f", "slider", 5.0, 1.0, 20.0, 0.5, null));

        // Integer type with Double bounds. The default is the Integer 100, while min, max and step
        // are 0.0, 100.0 and 5.0; toJson writes each one as it is.
        out.add(new Setting("gpx_line_opacity", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_line_opacity"),
            "How transparent GPX lines are. 0 = invisible, 100 = solid.",
            "i", "slider", 100, 0.0, 100.0, 5.0, null));

        // Integer pixel slider from 12 to 80 in steps of 2. The default 44 is sixteen steps above
        // the minimum.
        out.add(new Setting("gpx_waypoint_size", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_pin_size"),
            "Pixel size of waypoint pins on the map. Bigger = easier to tap on a touchscreen.",
            "i", "slider", 44, 12.0, 80.0, 2.0, null));

        out.add(new Setting("gpx_show_waypoint_labels", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_show_waypoint_labels"), str(en, "gpx_show_waypoint_labels_desc"),
            "b", "toggle", false, null, null, null, null));

        out.add(new Setting("gpx_arrow_size_percent", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_arrow_size"),
            "Size of the direction chevrons drawn along GPX lines, as a percentage "
            + "of the standard size.",
            "i", "slider", 100, 50.0, 200.0, 5.0, null));

        // The minimum equals the default of 100, so this slider starts at its floor and can only
        // go up to 200.
        out.add(new Setting("gpx_waypoint_label_size_percent", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_label_size"),
            "Waypoint name-label text size as a percentage of the standard size. "
            + "100 is the bold font's legibility floor — the size only grows from there.",
            "i", "slider", 100, 100.0, 200.0, 5.0, null));

        // The stored integer is an index into the distance ladder, not a distance. The default 3
        // selects the fourth option, labelled 5 km.
        out.add(new Setting("gpx_waypoint_label_hide_idx", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_appearance_hide_labels_zoom"),
            "Waypoint labels collapse to plain pins once the visible map is wider "
            + "than this. Metric ladder — the app shows miles for imperial riders.",
            "i", "dropdown", 3, null, null, null, Arrays.asList(
                new Option("0",  "1 km"),
                new Option("1",  "2 km"),
                new Option("2",  "3 km"),
                new Option("3",  "5 km"),
                new Option("4",  "8 km"),
                new Option("5",  "10 km"),
                new Option("6",  "15 km"),
                new Option("7",  "20 km"),
                new Option("8",  "30 km"),
                new Option("9",  "50 km"),
                new Option("10", "100 km")
            )));

        // Free text with no options or range. The default is an empty string, and toJson writes
        // options, min, max and step as JSON null.
        out.add(new Setting("gpx_override_track_color", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_override_track_color"), str(en, "gpx_override_track_color_desc"),
            "s", "text", "", null, null, null, null));

        out.add(new Setting("gpx_override_route_color", "DMDPlayground", "gpx.appearance",
            str(en, "gpx_override_route_color"), str(en, "gpx_override_route_color_desc"),
            "s", "text", "", null, null, null, null));
    }

    /**
     * Fifteen rows in gpx.display, mixing resource-labelled and literal-labelled toggles with two
     * integer dropdowns. They follow addGpxDisplay's row in the export.
     */
    private static void addGpxDisplayExtras(Context en, List<Setting> out) {
        String distPinsTitle = str(en, "gpx_distance_pins");
        String distPinsDesc  = str(en, "gpx_distance_pins_desc");
        out.add(new Setting("gpx_distance_pins_enabled", "DMDPlayground", "gpx.display",
            distPinsTitle, distPinsDesc,
            "b", "toggle", false, null, null, null, null));

        String intervalTitle = str(en, "gpx_distance_pins_interval");
        // Option values are indexes 0 to 4, and the labels are bare numbers with no unit. The
        // default index 2 selects the option labelled 100.
        List<Option> intervals = Arrays.asList(
            new Option("0", "25"),
            new Option("1", "50"),
            new Option("2", "100"),
            new Option("3", "250"),
            new Option("4", "500")
        );
        out.add(new Setting("gpx_distance_pins_interval_idx", "DMDPlayground", "gpx.display",
            intervalTitle, "Spacing between distance pins, in the rider's distance unit "
                + "(km for metric riders, miles for imperial).",
            "i", "dropdown", 2, null, null, null, intervals));

        // The three progress toggles use literal English labels and descriptions and all default
        // to true.
        out.add(new Setting("gpx_show_track_route_eta", "DMDPlayground", "gpx.display",
            "Track / route progress",
            "Show running distance + ETA along the active track or route in the progress box.",
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("gpx_show_next_waypoint_eta", "DMDPlayground", "gpx.display",
            "Next-waypoint progress",
            "Show remaining distance + ETA to the next route waypoint.",
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("gpx_show_priority_waypoint", "DMDPlayground", "gpx.display",
            "Priority-waypoint progress",
            "Show a second line with distance + ETA to the next waypoint marked as a priority.",
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("gpx_compact_progress", "DMDPlayground", "gpx.display",
            str(en, "gpx_compact_progress"), str(en, "gpx_compact_progress_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_show_paved_unpaved", "DMDPlayground", "gpx.display",
            str(en, "gpx_show_paved_unpaved"), str(en, "gpx_show_paved_unpaved_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_use_slope_coloring", "DMDPlayground", "gpx.display",
            str(en, "gpx_use_slope_coloring"), str(en, "gpx_use_slope_coloring_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_show_slope_warnings", "DMDPlayground", "gpx.display",
            "Slope warnings",
            "While the rider is following a file, pin the next few steep sections (15%+) ahead on the line.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_show_unpaved_warnings", "DMDPlayground", "gpx.display",
            "Unpaved warnings",
            "While the rider is following a file, pin where the next few unpaved sections start ahead on the line.",
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_show_overlap_arrows", "DMDPlayground", "gpx.display",
            "Overlap arrows",
            "Add direction arrows where a track loops back over itself so the rider can tell which leg they're on.",
            "b", "toggle", false, null, null, null, null));
        String speedPinsTitle = str(en, "gpx_speed_limit_pins");
        String speedPinsDesc  = str(en, "gpx_speed_limit_pins_desc");
        out.add(new Setting("gpx_show_speed_limit_pins", "DMDPlayground", "gpx.display",
            speedPinsTitle, speedPinsDesc,
            "b", "toggle", true, null, null, null, null));

        String trackNavTitle = str(en, "gpx_track_navigation");
        String trackNavDesc = str(en, "gpx_track_navigation_desc");
        // Boxed Integer default 0, which selects the first of the four modes, labelled from
        // track_nav_mode_off.
        Integer trackNavDefault = 0;
        List<Option> trackNavModes = Arrays.asList(
            new Option("0", str(en, "track_nav_mode_off")),
            new Option("1", str(en, "track_nav_mode_tbt")),
            new Option("2", str(en, "track_nav_mode_curve")),
            new Option("3", str(en, "track_nav_mode_hybrid"))
        );
        out.add(new Setting("gpx_track_navigation_mode", "DMDPlayground", "gpx.display",
            trackNavTitle, trackNavDesc,
            "i", "dropdown", trackNavDefault, null, null, null, trackNavModes));
        out.add(new Setting("gpx_track_nav_curve_alert_flash", "DMDPlayground", "gpx.display",
            str(en, "track_nav_curve_alerts_flash"), str(en, "track_nav_curve_alerts_flash_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("gpx_track_nav_curve_alert_voice", "DMDPlayground", "gpx.display",
            str(en, "track_nav_curve_alerts_voice"), str(en, "track_nav_curve_alerts_voice_desc"),
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Multi-select of twenty-two overlay ids, with a null default that toJson writes as JSON null.
     * The hidden quick-actions row instead has an empty list, which becomes an empty array.
     */
    private static void addGpxOverlays(Context en, List<Setting> out) {
        out.add(new Setting("enabled_overlays", "map_overlays", "gpx.overlays",
            "Enabled overlays",
            "Pick which on-map overlays render. Each rider profile keeps its own set "
            + "— Mike's setup can show fuel + media, John's can show RPM + coolant only.",
            "S", "multi_select", null, null, null, null, Arrays.asList(
                new Option("progress",        "Progress box"),
                new Option("trip_distance",   "Trip distance"),
                new Option("trip_total_time", "Trip total time"),
                new Option("trip_travel_time","Trip travel time"),
                new Option("trip_stop_time",  "Trip stopped time"),
                new Option("speed",           "Current speed"),
                new Option("avg_speed",       "Average speed"),
                new Option("altitude",        "Altitude"),
                new Option("heading",         "Heading"),
                new Option("clock",           "Clock"),
                new Option("road_name",       "Current road name"),
                new Option("recorder",        "GPX recorder"),
                new Option("media_player",    "Media player"),
                new Option("bmw_rpm",         "BMW — RPM"),
                new Option("bmw_gear",        "BMW — gear"),
                new Option("bmw_coolant",     "BMW — coolant temp"),
                new Option("bmw_ambient",     "BMW — ambient temp"),
                new Option("bmw_throttle",    "BMW — throttle %"),
                new Option("bmw_tpms",        "BMW — TPMS"),
                new Option("dmd_tpms",        "DMD TPMS"),
                new Option("fuel_simulator",  "Fuel simulator"),
                new Option("obd_sensors",     "OBD2 sensors")
            )));
        // Stored in the same map_overlays file as the picker above, and false by default.
        out.add(new Setting("hide_all_overlays", "map_overlays", "gpx.overlays",
            "Hide all overlays",
            "Master toggle that hides every overlay regardless of the picker above. "
            + "Useful for screenshots or focused riding.",
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Seven toggles. Six go to map.elements and the contour-line toggle goes to map.setup. All
     * labels except the distance rings come from paired title and description resources.
     */
    private static void addMapElements(Context en, List<Setting> out) {
        out.add(new Setting("map_scale_bar_visible", "DMDPlayground", "map.elements",
            str(en, "map_other_elements_show_scale"), str(en, "map_other_elements_show_scale_desc"),
            "b", "toggle", true, null, null, null, null));
        // Filed under map.setup instead of map.elements, so it appears in a different sub-category
        // from the rows around it.
        out.add(new Setting("map_contour_lines_visible", "DMDPlayground", "map.setup",
            str(en, "map_other_elements_altitude_lines"), str(en, "map_other_elements_altitude_lines_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("map_skip_follow_pause_north", "DMDPlayground", "map.elements",
            str(en, "map_other_elements_skip_follow_north"), str(en, "map_other_elements_skip_follow_north_desc"),
            "b", "toggle", true, null, null, null, null));
        out.add(new Setting("map_disable_north_up_mode", "DMDPlayground", "map.elements",
            str(en, "map_other_elements_disable_north_up"), str(en, "map_other_elements_disable_north_up_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("map_disable_3d_travel", "DMDPlayground", "map.elements",
            str(en, "map_other_elements_disable_3d"), str(en, "map_other_elements_disable_3d_desc"),
            "b", "toggle", false, null, null, null, null));
        out.add(new Setting("map_use_magnetic_sensor", "DMDPlayground", "map.elements",
            str(en, "map_other_elements_use_magnetic_sensor"), str(en, "map_other_elements_use_magnetic_sensor_desc"),
            "b", "toggle", false, null, null, null, null));
        // Distance rings around the rider's position. Defaults OFF.
        out.add(new Setting("map_distance_circles", "DMDPlayground", "map.elements",
            str(en, "quick_actions_distance_circles"),
            "Concentric distance rings around your position so ranges can be judged at a glance.",
            "b", "toggle", false, null, null, null, null));
    }

    /**
     * Rows for map.auto_poi. Six are in prefs file auto_poi, with bare keys such as enabled and
     * slot_0. The last row is stored in the shared prefs file instead.
     */
    private static void addAutoPoi(Context en, List<Setting> out) {
        out.add(new Setting("enabled", "auto_poi", "map.auto_poi",
            str(en, "auto_poi_enable"), str(en, "auto_poi_desc"),
            "b", "toggle", false, null, null, null, null));
        // Slot keys count from zero (slot_0 to slot_2) while their labels count from one. The
        // three slots are free text that defaults to an empty string.
        out.add(new Setting("slot_0", "auto_poi", "map.auto_poi",
            "Slot 1 category",
            "Which POI category occupies the first auto-POI slot (e.g. amenity_fuel). "
            + "Edit from the app to pick from the visual list.",
            "s", "text", "", null, null, null, null));
        out.add(new Setting("slot_1", "auto_poi", "map.auto_poi",
            "Slot 2 category",
            "Which POI category occupies the second auto-POI slot.",
            "s", "text", "", null, null, null, null));
        out.add(new Setting("slot_2", "auto_poi", "map.auto_poi",
            "Slot 3 category",
            "Which POI category occupies the third auto-POI slot.",
            "s", "text", "", null, null, null, null));
        // Integer slider from 500 to 10000 metres in steps of 500, which gives 20 positions. The
        // default equals the minimum of 500.
        out.add(new Setting("search_radius_m", "auto_poi", "map.auto_poi",
            str(en, "auto_poi_radius"),
            "How far from the active Nav/GPX line — or from the rider when not "
            + "following one — to look for POIs, in metres. The app offers 500 m / 1 / 2 / "
            + "5 / 10 km pills and converts to mi for imperial riders at display time.",
            "i", "slider", 500, 500.0, 10000.0, 500.0, null));
        out.add(new Setting("extend_if_none", "auto_poi", "map.auto_poi",
            str(en, "auto_poi_extend_if_none"), str(en, "auto_poi_extend_if_none_desc"),
            "b", "toggle", true, null, null, null, null));
        // Stored outside the auto_poi file, unlike the rest of this group. The default 3 selects
        // the last option, whose label comes from auto_poi_hide_beyond_always.
        out.add(new Setting(
            "auto_poi_marker_hide_idx",
            "DMDPlayground",
            "map.auto_poi",
            str(en, "auto_poi_hide_beyond"),
            str(en, "auto_poi_hide_beyond_desc"),
            "i",
            "dropdown",
            3,
            null, null, null,
            Arrays.asList(
                new Option("0", "2 km"),
                new Option("1", "5 km"),
                new Option("2", "10 km"),
                new Option("3", str(en, "auto_poi_hide_beyond_always"))
            )
        ));
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Metric scale-bar labels for zoom levels 3..21, offered by the per-row zoom pickers.
     * See {@code ZoomScaleLabels}. */
    private static final LinkedHashMap<Integer, String> ZOOM_DISTANCE_LABEL;
    static {
        // A LinkedHashMap keeps insertion order, so iterating it yields zooms 3 to 21 in ascending
        // order. zoomOptions relies on that order to list choices from far to near. It is filled
        // once, when the class is initialised.
        ZOOM_DISTANCE_LABEL = new LinkedHashMap<>();
        // Nineteen entries, one for each zoom from 3 to 21 inclusive.
        for (int z = 3; z <= 21; z++) {
            ZOOM_DISTANCE_LABEL.put(z, ZoomScaleLabels.metricScaleLabel(z));
        }
    }

    /** Build per-row zoom picker options with an explicit "Default" entry.
     *
     * @param minZoom Drop every option strictly below this zoom.
     * @param uiDefault The theme default zoom, used to label the "Default" row with
     *                  its distance. */
    private static List<Option> zoomOptions(int minZoom, int uiDefault) {
        // Result layout: a Default entry with value 0, then one entry per ladder zoom at or above
        // minZoom, then Hidden with value 99.
        List<Option> opts = new ArrayList<>();

        // 0 = "Default (..)". The label spells out the distance the default resolves to,
        // when known.
        String defaultDist = ZOOM_DISTANCE_LABEL.get(uiDefault);
        // A uiDefault of −1 from themeDefaultZoom, or any zoom outside 3 to 21, has no map entry.
        // In that case the label falls back to plain Default.
        String defaultLabel = defaultDist != null
            ? "Default (" + defaultDist + ")"
            : "Default";
        // Value 0 is also the default that zoomSetting gives every zoom row, so a new row starts
        // on this entry.
        opts.add(new Option("0", defaultLabel));

        // Explicit map-zoom values from the label ladder, starting at minZoom.
        for (Map.Entry<Integer, String> e : ZOOM_DISTANCE_LABEL.entrySet()) {
            // Skips zooms below minZoom. For example, minZoom 8 keeps zooms 8 to 21, which is 14
            // entries, so with Default and Hidden the picker offers 16 choices. A minZoom above 21
            // would leave only Default and Hidden.
            if (e.getKey() < minZoom) continue;
            opts.add(new Option(Integer.toString(e.getKey()), e.getValue()));
        }
        // 99 = hidden.
        opts.add(new Option("99", "Hidden"));
        return opts;
    }

    /** Zoom setting with a floor of 8 for POI rows and 6 otherwise. */
    private static Setting zoomSetting(
            Context en,
            String prefsFile,
            String category,
            String key,
            String labelKey) {
        // Only addPoiZoom reaches this overload, so road and label rows bypass it and take their
        // floor from the registries. The prefs file name is compared exactly, so any other name
        // gets 6.
        int minZoom = "poi_zoom_prefs".equals(prefsFile) ? 8 : 6;
        return zoomSetting(en, prefsFile, category, key, labelKey, minZoom);
    }

    private static Setting zoomSetting(
            Context en,
            String prefsFile,
            String category,
            String key,
            String labelKey,
            int minZoom) {
        // min is the floor, max is fixed at 21 to match the top of the ladder, and step is 1. The
        // special option values 0 and 99 fall outside that range. themeDefaultZoom(key) supplies
        // the distance shown on the Default entry.
        return new Setting(
            key,
            prefsFile,
            category,
            str(en, labelKey),
            "Lowest zoom (closest distance) at which this appears on the map. \"Default\" uses the "
                + "theme value; \"Hidden\" never renders. Larger distances = visible further out.",
            "i",
            "dropdown",
            0,                 // default = "Default"
            (double) minZoom,
            21.0,
            1.0,
            zoomOptions(minZoom, themeDefaultZoom(key))
        );
    }

    /** Resolve a per-row zoom key's theme default from the road / POI / label registries.
     *
     * @return The theme default zoom, or {@code -1} if the key isn't recognised. */
    private static int themeDefaultZoom(String key) {
        // Prefixes are checked in order, and the rest of the key must be a registry id. For
        // example, poi_zoom_amenity_fuel looks up amenity_fuel in PoiRegistry. An unknown id or
        // prefix returns −1, which matches no ladder entry.
        if (key.startsWith("road_zoom_")) {
            RoadRegistry.RoadEntry e = RoadRegistry.getById(key.substring("road_zoom_".length()));
            return e != null ? e.themeDefault : -1;
        }
        if (key.startsWith("poi_zoom_")) {
            PoiRegistry.PoiEntry e = PoiRegistry.getById(key.substring("poi_zoom_".length()));
            return e != null ? e.themeDefault : -1;
        }
        if (key.startsWith("label_zoom_")) {
            LabelRegistry.LabelEntry e = LabelRegistry.getById(key.substring("label_zoom_".length()));
            return e != null ? e.themeDefault : -1;
        }
        return -1;
    }

    /** Look up the UI floor for a road type — {@link RoadRegistry.RoadEntry#uiMinZoom}.
     * Returns 6 if the road type isn't recognised. */
    private static int roadMinZoom(String roadType) {
        // Falls back to the same 6 that addLabel and the non-POI zoomSetting overload use, so
        // every non-POI zoom row has floor 6 when its registry has no entry.
        RoadRegistry.RoadEntry e = RoadRegistry.getById(roadType);
        return e != null ? e.uiMinZoom : 6;
    }

    /** String resource lookup by name. Returns a "@name" placeholder on miss. */
    private static String str(Context ctx, String key) {
        // getIdentifier finds the string resource by name at runtime and returns 0 when there is
        // none. Any Throwable during the lookup, including one from a null context, goes to the
        // placeholder return instead of propagating.
        try {
            int resId = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
            if (resId != 0) return ctx.getString(resId);
        } catch (Throwable ignore) { /* fall through */ }
        return "@" + key;
    }

    private static Context englishContext(Context context) {
        // Copies the current configuration, so the caller's configuration object is not changed.
        // The locale is set only on the copy, and createConfigurationContext returns a new Context
        // whose resources use it.
        Configuration cfg = new Configuration(context.getResources().getConfiguration());
        cfg.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(cfg);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Public accessors
    // ─────────────────────────────────────────────────────────────────────────

    /** All keys in the catalog, grouped by SharedPreferences file name. */
    public static Map<String, Set<String>> keysByPrefsFile(Context context) {
        // Rebuilds the whole catalog, with every string lookup, on each call. The HashMap and
        // HashSet keep no order. A key repeated in the same file collapses to one entry, while the
        // same key in two different files stays in both sets.
        Map<String, Set<String>> out = new HashMap<>();
        for (Setting s : buildSettings(context)) {
            Set<String> bag = out.get(s.prefsFile);
            // Creates the set for a prefs file the first time one of its keys appears.
            if (bag == null) {
                bag = new HashSet<>();
                out.put(s.prefsFile, bag);
            }
            bag.add(s.key);
        }
        return out;
    }

    /** Build the catalog JSON: header fields, category tree and settings. */
    public static JSONObject toJson(Context context) throws JSONException {
        // Writes four header fields, then the category tree, then every setting with all its
        // fields. Each setting always carries the same eleven fields; unused ones hold JSON null
        // instead of being left out.
        JSONObject root = new JSONObject();
        root.put("schema_version", SCHEMA_VERSION);
        // The version fields are fixed literals written here, not read from the installed package.
        root.put("version_code", 77);
        root.put("version_name", "1.0.77");
        root.put("catalog_generation", CATALOG_GENERATION);

        JSONArray categories = new JSONArray();
        // buildCategories runs fresh on each call. A category with no sub-categories still gets an
        // empty sub_categories array.
        for (Category c : buildCategories()) {
            JSONObject co = new JSONObject();
            co.put("id", c.id);
            co.put("label", c.label);
            co.put("icon", c.icon);
            JSONArray subs = new JSONArray();
            for (SubCategory s : c.subCategories) {
                JSONObject so = new JSONObject();
                so.put("id", s.id);
                so.put("label", s.label);
                subs.put(so);
            }
            co.put("sub_categories", subs);
            categories.put(co);
        }
        root.put("categories", categories);

        JSONArray settings = new JSONArray();
        // Calls buildSettings again, separately from keysByPrefsFile. Each export repeats every
        // resource lookup.
        for (Setting s : buildSettings(context)) {
            JSONObject so = new JSONObject();
            so.put("key", s.key);
            so.put("prefs_file", s.prefsFile);
            so.put("category", s.category);
            so.put("label", s.label);
            so.put("description", s.description);
            so.put("type", s.type);
            so.put("widget", s.widget);
            // Null becomes JSON null. A List becomes a JSONArray, so the empty hidden-actions list
            // is written as an empty array. Any other value, whether Boolean, Integer, Double or
            // String, is written as it is.
            so.put("default", s.defaultValue == null ? JSONObject.NULL
                : s.defaultValue instanceof List ? new JSONArray((List<?>) s.defaultValue) : s.defaultValue);
            // null range values are written as JSON null, so min, max and step are always present,
            // even on toggles and dropdowns.
            so.put("min", s.min != null ? s.min : JSONObject.NULL);
            so.put("max", s.max != null ? s.max : JSONObject.NULL);
            so.put("step", s.step != null ? s.step : JSONObject.NULL);
            // A null or empty option list is written as JSON null. Toggles, sliders, numbers and
            // text rows therefore all carry options null, and only dropdowns and multi-selects
            // carry arrays.
            if (s.options == null || s.options.isEmpty()) {
                so.put("options", JSONObject.NULL);
            } else {
                JSONArray opts = new JSONArray();
                for (Option o : s.options) {
                    JSONObject oo = new JSONObject();
                    oo.put("value", o.value);
                    oo.put("label", o.label);
                    opts.put(oo);
                }
                so.put("options", opts);
            }
            settings.put(so);
        }
        root.put("settings", settings);
        return root;
    }

    /**
     * Private and empty, so the class cannot be instantiated; every entry point is static.
     */
    private SettingsCatalog() { /* static-only */ }
}
