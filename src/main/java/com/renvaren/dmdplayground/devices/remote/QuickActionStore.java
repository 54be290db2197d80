/*
 * Stores the per-profile layout of a quick-action menu: the order of action ids, which actions and
 * families are hidden, the order of families, and the order of entries inside each family. Data is
 * kept in one SharedPreferences file, and each key is scoped to the active profile through pk().
 * Reads on profile slot 0 fall back to the bare legacy key. Constructing the store runs three
 * one-shot migrations, each guarded by its own per-profile flag. The static helpers build and
 * parse camera action ids and turn any action id into a display label.
 */
package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no cached state apart from the context and preferences, so every getter reads preferences
 * again and sees writes made by other instances or by a profile switch.
 */
public class QuickActionStore {

    public static final String ACTION_TOGGLE_SCREEN_TOUCH      = "toggle_screen_touch";
    public static final String ACTION_TOGGLE_PRECIPITATION     = "toggle_precipitation";
    public static final String ACTION_TOGGLE_HILLSHADING       = "toggle_hillshading";
    public static final String ACTION_TOGGLE_USER_SPEED        = "toggle_user_speed";
    public static final String ACTION_QUICK_SAVE_LOCATION      = "quick_save_location";
    public static final String ACTION_TOGGLE_FOLLOW            = "toggle_follow";
    public static final String ACTION_TOGGLE_AUTO_ZOOM         = "toggle_auto_zoom";
    public static final String ACTION_TOGGLE_DISTANCE_CIRCLES  = "toggle_distance_circles";
    public static final String ACTION_TRIP_RESET               = "trip_reset";
    public static final String ACTION_TRIP_SWITCH              = "trip_switch";
    public static final String ACTION_TOGGLE_NAV_VOICE         = "toggle_nav_voice";
    public static final String ACTION_TOGGLE_MAP_THEME         = "toggle_map_theme";
    public static final String ACTION_TOGGLE_ESRI_SATELLITE    = "toggle_esri_satellite";
    public static final String ACTION_TOGGLE_OFFLINE_CONTENT   = "toggle_offline_content";
    public static final String ACTION_TOGGLE_TILT_MAP          = "toggle_tilt_map";
    public static final String ACTION_TOGGLE_APP_THEME         = "toggle_app_theme";
    public static final String ACTION_MEDIA_NEXT               = "media_next";
    public static final String ACTION_MEDIA_PLAY_PAUSE         = "media_play_pause";
    public static final String ACTION_GO_TO_DEVICE_HOME        = "go_to_device_home";
    public static final String ACTION_CLOSE_DMD2               = "close_dmd2";
    public static final String ACTION_GPX_RECORDER             = "gpx_recorder";
    public static final String ACTION_PT_NO_RIDE               = "pt_avisos_no_ride";
    public static final String ACTION_PT_DANGER_MAP            = "pt_avisos_danger_map";
    public static final String ACTION_CAT_CLOSURES             = "cat_avisos_closures";
    public static final String ACTION_CAT_DANGER_MAP           = "cat_avisos_danger_map";
    public static final String ACTION_VIC_DANGER_MAP           = "vic_avisos_danger_map";
    /**
     * A camera action id is this prefix followed by the device address, so there can be any number
     * of camera ids and none of them is a constant.
     */
    public static final String CAMERA_ACTION_PREFIX     = "camera_record:";

    /** Builds an action ID for a specific camera by device address. */
    public static String buildCameraActionId(String address) {
        // A null address gives the bare prefix, which cameraAddressFromActionId turns back into an
        // empty string rather than null.
        return CAMERA_ACTION_PREFIX + (address != null ? address : "");
    }

    /** True if this action toggles a country overlay. */
    public static boolean isCountryOverlayAction(String actionId) {
        // Matches exactly the five Portugal, Catalunya and Victoria ids; any other id, including
        // camera ids, gives false.
        if (actionId == null) return false;
        switch (actionId) {
            case ACTION_PT_NO_RIDE:
            case ACTION_PT_DANGER_MAP:
            case ACTION_CAT_CLOSURES:
            case ACTION_CAT_DANGER_MAP:
            case ACTION_VIC_DANGER_MAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tests the prefix only, so the bare prefix with an empty address also counts as a camera
     * action.
     */
    public static boolean isCameraAction(String actionId) {
        return actionId != null && actionId.startsWith(CAMERA_ACTION_PREFIX);
    }

    /** Extracts the device address from a camera action ID, or null if not a camera action. */
    public static String cameraAddressFromActionId(String actionId) {
        if (!isCameraAction(actionId)) return null;
        // Everything after the prefix is returned unchanged, with no trimming or checking, so the
        // address is whatever was passed to buildCameraActionId.
        return actionId.substring(CAMERA_ACTION_PREFIX.length());
    }

    public static final String FIXED_ACTION_FINISH_NAVIGATION        = "fixed_finish_navigation";
    public static final String FIXED_ACTION_CHANGE_ROUTING_PROFILE   = "fixed_change_routing_profile";
    public static final String FIXED_ACTION_INVERT_DIRECTION         = "fixed_invert_direction";
    public static final String FIXED_ACTION_SKIP_NEXT_ROUTE_POINT    = "fixed_skip_next_route_point";
    public static final String FIXED_ACTION_HELP_ME                  = "fixed_help_me";
    public static final String FIXED_ACTION_VIEW_ACTIVE_GROUP        = "fixed_view_active_group";
    public static final String FIXED_ACTION_BMW_SENSOR_DETAILS       = "fixed_bmw_sensor_details";
    public static final String FIXED_ACTION_DJI_RECORD               = "fixed_dji_record";
    public static final String FIXED_ACTION_INSTA360_RECORD          = "fixed_insta360_record";
    public static final String FIXED_ACTION_RECORD_ALL_CAMERAS       = "fixed_record_all_cameras";
    public static final String FIXED_ACTION_TOGGLE_MAP_HOME          = "fixed_toggle_map_home";
    public static final String FIXED_ACTION_TOGGLE_MAP_DEVICES       = "fixed_toggle_map_devices";
    public static final String FIXED_ACTION_TOGGLE_MAP_ROADBOOK      = "fixed_toggle_map_roadbook";

    /**
     * Fixed actions are never stored or reordered by this class; this array alone sets their
     * order.
     */
    private static final String[] FIXED_ACTIONS_ORDER = {
            FIXED_ACTION_FINISH_NAVIGATION,
            FIXED_ACTION_CHANGE_ROUTING_PROFILE,
            FIXED_ACTION_INVERT_DIRECTION,
            FIXED_ACTION_SKIP_NEXT_ROUTE_POINT,
            FIXED_ACTION_HELP_ME,
            FIXED_ACTION_VIEW_ACTIVE_GROUP,
            FIXED_ACTION_BMW_SENSOR_DETAILS,
            FIXED_ACTION_DJI_RECORD,
            FIXED_ACTION_INSTA360_RECORD,
            FIXED_ACTION_RECORD_ALL_CAMERAS,
            FIXED_ACTION_TOGGLE_MAP_HOME,
            FIXED_ACTION_TOGGLE_MAP_DEVICES,
            FIXED_ACTION_TOGGLE_MAP_ROADBOOK
    };

    /** Returns the fixed action IDs in a stable canonical order. */
    public static List<String> getFixedActions() {
        // Arrays.asList wraps the static array: the list cannot grow or shrink, and set() would
        // write through into FIXED_ACTIONS_ORDER for every caller.
        return Arrays.asList(FIXED_ACTIONS_ORDER);
    }

    private static final String PREFS_NAME = "quick_actions";

    /**
     * Each key below is stored under the profile-scoped name from pk(), not under this bare
     * string, except for legacy slot-0 data.
     */
    private static final String KEY_ORDER    = "order";
    private static final String KEY_HIDDEN   = "hidden";

    /**
     * Camera actions ({@link #CAMERA_ACTION_PREFIX}) are NOT in this list.
     */
    private static final String[] DEFAULT_ORDER = {
            // —— Portugal AVISOS ——
            ACTION_PT_NO_RIDE,
            ACTION_PT_DANGER_MAP,
            // —— Catalunya AVISOS ——
            ACTION_CAT_CLOSURES,
            ACTION_CAT_DANGER_MAP,
            // —— Victoria AVISOS ——
            ACTION_VIC_DANGER_MAP,
            // —— Map controls ——
            ACTION_TOGGLE_SCREEN_TOUCH,
            ACTION_QUICK_SAVE_LOCATION,
            ACTION_TOGGLE_AUTO_ZOOM,
            ACTION_TOGGLE_FOLLOW,
            ACTION_GPX_RECORDER,
            ACTION_TRIP_SWITCH,
            ACTION_TRIP_RESET,
            ACTION_TOGGLE_NAV_VOICE,
            ACTION_TOGGLE_MAP_THEME,
            ACTION_TOGGLE_USER_SPEED,
            ACTION_TOGGLE_ESRI_SATELLITE,
            // —— Global controls ——
            ACTION_MEDIA_NEXT,
            ACTION_MEDIA_PLAY_PAUSE,
            ACTION_GO_TO_DEVICE_HOME,
            ACTION_CLOSE_DMD2,
            ACTION_TOGGLE_APP_THEME,
            ACTION_TOGGLE_PRECIPITATION,
            ACTION_TOGGLE_HILLSHADING,
            ACTION_TOGGLE_OFFLINE_CONTENT,
            ACTION_TOGGLE_DISTANCE_CIRCLES,
    };

    /**
     * Entries hidden by default when no hidden set has been stored yet.
     */
    private static final String[] DEFAULT_HIDDEN = {
            ACTION_TOGGLE_HILLSHADING,
            ACTION_TOGGLE_OFFLINE_CONTENT,
            ACTION_TOGGLE_DISTANCE_CIRCLES,
    };

    /**
     * The application context is kept instead of the caller's, so a store held for a long time
     * does not keep an Activity alive.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    public QuickActionStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The migrations run here, once for whichever profile is active at construction time; a
        // profile switched in later is not migrated until a new store is built.
        applyDefaultsIfNeeded();
    }

    // ── Per-profile keys ──────────────────────────────────────────────────────
    private String pk(String key) {
        // Every read and write goes through this mapping, so two profiles never share order or
        // hidden settings.
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * Lookup order: the profile-scoped key first, then the unscoped legacy key but only for slot
     * 0, then the default. Example: on slot 2 with only the legacy key set, the default is
     * returned.
     */
    private boolean readBool(String key, boolean def) {
        String pk = pk(key);
        if (prefs.contains(pk)) return prefs.getBoolean(pk, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getBoolean(key, def);
        return def;
    }

    /**
     * Same profile-then-legacy fallback as readBool, for string values such as the JSON order
     * arrays.
     */
    private String readString(String key, String def) {
        String pk = pk(key);
        if (prefs.contains(pk)) return prefs.getString(pk, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getString(key, def);
        return def;
    }

    /**
     * The set returned may be the instance held by SharedPreferences, which is why the callers
     * copy it before changing it.
     */
    private Set<String> readStringSet(String key, Set<String> def) {
        String pk = pk(key);
        if (prefs.contains(pk)) return prefs.getStringSet(pk, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getStringSet(key, def);
        return def;
    }

    /**
     * True when a value exists in either place readString would look, so a stored empty set still
     * counts as present.
     */
    private boolean containsProfile(String key) {
        String pk = pk(key);
        if (prefs.contains(pk)) return true;
        return isSlotZero() && prefs.contains(key);
    }

    // ── Migration / defaults ─────────────────────────────────────────────────

    private static final String KEY_DEFAULTS_APPLIED = "defaults_applied_v3";

    private void applyDefaultsIfNeeded() {
        // Runs before the defaults check, so on a fresh profile its flag is set before any hidden
        // set exists, and it does not undo an explicit hide made later.
        unhidePrecipitationOnce();
        migrateCaptureFamilyOnce();
        // Reading the flag through readBool means that slot 0 also honours a flag written by the
        // legacy unscoped layout.
        if (readBool(KEY_DEFAULTS_APPLIED, false)) return;
        SharedPreferences.Editor e = prefs.edit();
        // Seeds hidden entries only when the profile has no hidden set at all; a stored empty set
        // is left alone, so a user who unhid everything is not reset.
        if (!containsProfile(KEY_HIDDEN)) {
            Set<String> hidden = new HashSet<>();
            for (String s : DEFAULT_HIDDEN) hidden.add(s);
            e.putStringSet(pk(KEY_HIDDEN), hidden);
        }
        // The flag goes in the same apply() as the seeded set, so the two are written together.
        e.putBoolean(pk(KEY_DEFAULTS_APPLIED), true);
        e.apply();
    }

    private static final String KEY_CAPTURE_SPLIT_APPLIED = "capture_split_v5";

    /**
     * One-shot migration: carries the old "capture" family's position, hidden state
     * and entry order over to the "save" family.
     */
    private void migrateCaptureFamilyOnce() {
        if (readBool(KEY_CAPTURE_SPLIT_APPLIED, false)) return;
        SharedPreferences.Editor e = prefs.edit();

        // Works on the raw JSON text: every quoted "capture" token becomes "save". If "save" was
        // already in the array it now appears twice, and getFamilyOrder keeps only the first
        // occurrence.
        String orderJson = readString(KEY_FAMILY_ORDER, null);
        if (orderJson != null && orderJson.contains("\"capture\"")) {
            e.putString(pk(KEY_FAMILY_ORDER), orderJson.replace("\"capture\"", "\"save\""));
        }

        Set<String> hiddenFams = getHiddenFamilySet();
        // The family is swapped in place, so a hidden capture family becomes a hidden save family;
        // the set is only written when capture was actually present.
        if (hiddenFams.remove("capture")) { hiddenFams.add("save"); e.putStringSet(pk(KEY_HIDDEN_FAMILIES), hiddenFams); }

        // Seed SAVE's internal order from the old CAPTURE order
        String oldEntries = readString(KEY_FAMILY_ENTRIES_PREFIX + "capture", null);
        // The old capture entry key is copied, not removed, so its JSON stays in preferences and
        // is no longer read by this class.
        if (oldEntries != null) {
            e.putString(pk(KEY_FAMILY_ENTRIES_PREFIX + "save"), oldEntries);
        }

        // The flag is set even when nothing needed migrating, so the migration runs at most once
        // per profile.
        e.putBoolean(pk(KEY_CAPTURE_SPLIT_APPLIED), true).apply();
    }

    private static final String KEY_UNHIDE_PRECIP_APPLIED = "unhide_precip_v4";

    private void unhidePrecipitationOnce() {
        if (readBool(KEY_UNHIDE_PRECIP_APPLIED, false)) return;
        Set<String> hidden = getHiddenSet();
        SharedPreferences.Editor e = prefs.edit();
        // Writes the hidden set only if precipitation was in it; the flag is recorded either way.
        if (hidden.remove(ACTION_TOGGLE_PRECIPITATION)) e.putStringSet(pk(KEY_HIDDEN), hidden);
        e.putBoolean(pk(KEY_UNHIDE_PRECIP_APPLIED), true).apply();
    }

    // ── Order ────────────────────────────────────────────────────────────────

    /** Returns the saved order without hidden entries. */
    public List<String> getOrder() {
        // Visible order is derived from getFullOrder, so newly added defaults and dropped ids show
        // up here too.
        List<String> full = getFullOrder();
        Set<String> hidden = getHiddenSet();
        // With nothing hidden, the full list is returned as it is; it is a fresh list, so callers
        // may still modify it.
        if (hidden.isEmpty()) return full;
        List<String> visible = new ArrayList<>();
        for (String id : full) if (!hidden.contains(id)) visible.add(id);
        return visible;
    }

    /** Returns every known entry — visible AND hidden — in their saved order. */
    public List<String> getFullOrder() {
        // With no saved order, or with JSON that does not parse, the result is DEFAULT_ORDER
        // copied into a new list.
        String json = readString(KEY_ORDER, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                List<String> result = new ArrayList<>();
                // Saved ids are kept even when they are not defaults, for example camera ids, and
                // duplicates in the stored array are not removed.
                for (int i = 0; i < arr.length(); i++) result.add(arr.getString(i));
                for (int i = 0; i < DEFAULT_ORDER.length; i++) {
                    String def = DEFAULT_ORDER[i];
                    // Defaults missing from the saved order are placed next to their nearest
                    // earlier default neighbour. Example: saved [a, c] with defaults [a, b, c]
                    // gives b after a, so the result is [a, b, c]; if no earlier default is
                    // present, b goes to the end.
                    if (!result.contains(def)) {
                        // Insert after the nearest preceding DEFAULT_ORDER entry that is in result.
                        // Fall back to end if none found.
                        int pos = result.size();
                        for (int p = i - 1; p >= 0; p--) {
                            int roughIdx = result.indexOf(DEFAULT_ORDER[p]);
                            // Because earlier defaults are inserted first in this loop, a run of
                            // several missing defaults keeps its default order after the same
                            // anchor.
                            if (roughIdx >= 0) { pos = roughIdx + 1; break; }
                        }
                        result.add(pos, def);
                    }
                }
                // The tilt-map id is no longer offered; drop it from saved orders.
                result.remove(ACTION_TOGGLE_TILT_MAP);
                // Dropping an id from a saved order here only hides it from this result; the
                // stored JSON keeps it until the next saveOrder.
                return result;
            } catch (JSONException ignored) {}
        }
        List<String> result = new ArrayList<>();
        for (String id : DEFAULT_ORDER) result.add(id);
        return result;
    }

    /**
     * Stores the list exactly as given; removing a default id here does not delete it, because
     * getFullOrder adds missing defaults back on the next read.
     */
    public void saveOrder(List<String> order) {
        JSONArray arr = new JSONArray();
        for (String id : order) arr.put(id);
        prefs.edit().putString(pk(KEY_ORDER), arr.toString()).apply();
    }

    /**
     * Moves rather than exchanges: the item at visible index from is removed and reinserted at
     * index to. Indices refer to the visible list from getOrder, and out-of-range values do
     * nothing.
     */
    public void swap(int from, int to) {
        List<String> order = getOrder();
        if (from < 0 || from >= order.size() || to < 0 || to >= order.size()) return;
        String item = order.remove(from);
        order.add(to, item);
        // Only the positions of visible entries in the full order are refilled, in the new
        // sequence; hidden entries stay where they were. Example: full [A, H, B, C] with H hidden,
        // swap(0, 2) makes visible [B, C, A] and full [B, H, C, A].
        List<String> full = getFullOrder();
        Set<String> hidden = getHiddenSet();
        int v = 0;
        // The number of visible slots in full equals order.size(), because both come from the same
        // getFullOrder and hidden set, so v never runs past the end.
        for (int i = 0; i < full.size(); i++) {
            if (!hidden.contains(full.get(i))) full.set(i, order.get(v++));
        }
        saveOrder(full);
    }

    // ── Hidden ───────────────────────────────────────────────────────────────

    private Set<String> getHiddenSet() {
        Set<String> raw = readStringSet(KEY_HIDDEN, new HashSet<String>());
        // Returns a copy so callers can add and remove ids without changing the set held by
        // SharedPreferences.
        return new HashSet<>(raw);
    }

    public boolean isActionHidden(String actionId) {
        return getHiddenSet().contains(actionId);
    }

    /**
     * The whole set is rewritten under the profile key; on slot 0 this new key then takes priority
     * over any legacy unscoped hidden set.
     */
    public void setActionHidden(String actionId, boolean hidden) {
        Set<String> set = getHiddenSet();
        if (hidden) set.add(actionId);
        else set.remove(actionId);
        prefs.edit().putStringSet(pk(KEY_HIDDEN), set).apply();
    }

    // ── Family ordering ─────────────────────────────────────────────────────

    private static final String KEY_FAMILY_ORDER    = "family_order";
    private static final String KEY_HIDDEN_FAMILIES = "hidden_families";

    /** Returns all known families in saved order. Appends any missing defaults at end. */
    public List<String> getFamilyOrder() {
        // Ids in the saved JSON come first with duplicates dropped, then defaults not yet present,
        // then anything outside QuickActionFamily.all() is removed. A parse error keeps whatever
        // ids were read before it failed.
        List<String> result = new ArrayList<>();
        String json = readString(KEY_FAMILY_ORDER, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    String s = arr.getString(i);
                    if (!result.contains(s)) result.add(s);
                }
            } catch (JSONException ignored) {}
        }
        for (String fam : QuickActionFamily.DEFAULT_ORDER) {
            if (!result.contains(fam)) result.add(fam);
        }
        // Drop any families not in QuickActionFamily.all().
        result.retainAll(QuickActionFamily.all());
        return result;
    }

    public void saveFamilyOrder(List<String> order) {
        JSONArray arr = new JSONArray();
        for (String s : order) arr.put(s);
        prefs.edit().putString(pk(KEY_FAMILY_ORDER), arr.toString()).apply();
    }

    /**
     * delta is a signed step, such as -1 for up. Example: [x, y, z] with moveFamily("y", -1) gives
     * [y, x, z]; an unknown family or a move past either end leaves the order unchanged.
     */
    public void moveFamily(String family, int delta) {
        List<String> order = getFamilyOrder();
        int idx = order.indexOf(family);
        if (idx < 0) return;
        int newIdx = idx + delta;
        if (newIdx < 0 || newIdx >= order.size()) return;
        order.remove(idx);
        order.add(newIdx, family);
        // Saves the complete list from getFamilyOrder, so appended defaults become part of the
        // stored order after the first move.
        saveFamilyOrder(order);
    }

    // ── Hidden families ──────────────────────────────────────────────────────

    private Set<String> getHiddenFamilySet() {
        // Copied for the same reason as getHiddenSet, since migrateCaptureFamilyOnce and
        // setFamilyHidden change the returned set.
        return new HashSet<>(readStringSet(KEY_HIDDEN_FAMILIES, new HashSet<String>()));
    }

    public boolean isFamilyHidden(String family) {
        return getHiddenFamilySet().contains(family);
    }

    public void setFamilyHidden(String family, boolean hidden) {
        Set<String> set = getHiddenFamilySet();
        if (hidden) set.add(family);
        else set.remove(family);
        prefs.edit().putStringSet(pk(KEY_HIDDEN_FAMILIES), set).apply();
    }

    // ── Per-family entry ordering ────────────────────────────────────────────

    private static final String KEY_FAMILY_ENTRIES_PREFIX = "family_entries_";

    /** Reorders `entries` to match the saved per-family order; new ids are appended
     *  at the end in their original `entries` order. Pure ordering — no filtering. */
    public List<String> orderEntriesInFamily(String familyName, List<String> entries) {
        // The saved order only ranks ids; ids saved but not in entries are skipped. Example: saved
        // [b, a] and entries [a, b, c] give [b, a, c].
        List<String> saved = readEntryOrder(familyName);
        if (saved.isEmpty()) return new ArrayList<>(entries);
        List<String> result = new ArrayList<>(entries.size());
        for (String s : saved) {
            // The contains check on result drops repeated ids in the saved order, so each entry
            // appears once.
            if (entries.contains(s) && !result.contains(s)) result.add(s);
        }
        for (String s : entries) {
            if (!result.contains(s)) result.add(s);
        }
        return result;
    }

    private List<String> readEntryOrder(String familyName) {
        List<String> out = new ArrayList<>();
        String json = readString(KEY_FAMILY_ENTRIES_PREFIX + familyName, null);
        // A missing key and JSON that does not parse both give an empty list, which
        // orderEntriesInFamily treats as having no custom order.
        if (json == null) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (JSONException ignored) {}
        return out;
    }

    public void saveEntryOrderInFamily(String familyName, List<String> currentIdsInOrder) {
        // Merge so ids missing from the given list keep their saved relative position
        // instead of being scattered to the end on every save.
        List<String> merged = new ArrayList<>(currentIdsInOrder);
        // Ids saved before but absent from the new list are put back after their nearest earlier
        // saved neighbour that is present, or at the end. Example: prev [a, x, b] and current [b,
        // a] give x after a, so [b, a, x].
        List<String> prev = readEntryOrder(familyName);
        for (int i = 0; i < prev.size(); i++) {
            String id = prev.get(i);
            // Each reinserted id is added to merged, so it can act as the anchor for the next
            // missing id in prev.
            if (merged.contains(id)) continue;
            int insertAt = merged.size();
            for (int p = i - 1; p >= 0; p--) {
                int roughIdx = merged.indexOf(prev.get(p));
                if (roughIdx >= 0) { insertAt = roughIdx + 1; break; }
            }
            merged.add(insertAt, id);
        }
        JSONArray arr = new JSONArray();
        for (String s : merged) arr.put(s);
        prefs.edit().putString(pk(KEY_FAMILY_ENTRIES_PREFIX + familyName), arr.toString()).apply();
    }

    /**
     * entryIds is the list the caller shows, perhaps filtered; the move happens on a copy of it,
     * and the merge in saveEntryOrderInFamily keeps any entries it leaves out.
     */
    public void moveEntryInFamily(String familyName, List<String> entryIds, String actionId, int delta) {
        List<String> order = new ArrayList<>(entryIds);
        int idx = order.indexOf(actionId);
        if (idx < 0) return;
        int newIdx = idx + delta;
        if (newIdx < 0 || newIdx >= order.size()) return;
        order.remove(idx);
        order.add(newIdx, actionId);
        saveEntryOrderInFamily(familyName, order);
    }

    // ── Display names ─────────────────────────────────────────────────────────

    public static String getDisplayName(String actionId) {
        if (isCameraAction(actionId)) {
            // Without a context, a camera action is labelled with its raw address.
            return "Record · " + cameraAddressFromActionId(actionId);
        }
        // Ids without a case here, such as the country overlay, app theme and trip ids, come back
        // as the id string itself.
        switch (actionId) {
            case FIXED_ACTION_FINISH_NAVIGATION:       return "Finish Active Navigation";
            case FIXED_ACTION_CHANGE_ROUTING_PROFILE:  return "Change Routing Profile";
            case FIXED_ACTION_INVERT_DIRECTION:        return "Invert Route/Track Direction";
            case FIXED_ACTION_SKIP_NEXT_ROUTE_POINT:   return "Skip Next Route Point";
            case FIXED_ACTION_HELP_ME:                 return "Help Me / I'm OK";
            case FIXED_ACTION_BMW_SENSOR_DETAILS:      return "BMW Sensor Details";
            case FIXED_ACTION_DJI_RECORD:              return "Start/Stop All DJI Cameras";
            case FIXED_ACTION_INSTA360_RECORD:         return "Start/Stop All Insta360 Cameras";
            case FIXED_ACTION_RECORD_ALL_CAMERAS:      return "Start/Stop Record All Cameras";
            case FIXED_ACTION_TOGGLE_MAP_HOME:         return "Map ↔ Home";
            case FIXED_ACTION_TOGGLE_MAP_DEVICES:      return "Map ↔ Devices";
            case FIXED_ACTION_TOGGLE_MAP_ROADBOOK:     return "Map ↔ Roadbook";
            case ACTION_TOGGLE_SCREEN_TOUCH:           return "Screen Touch";
            case ACTION_TOGGLE_ESRI_SATELLITE:         return "ESRI Satellite";
            case ACTION_TOGGLE_PRECIPITATION:          return "Precipitation";
            case ACTION_TOGGLE_HILLSHADING:            return "Hillshading";
            case ACTION_QUICK_SAVE_LOCATION:           return "Quick Save Location";
            case ACTION_TOGGLE_FOLLOW:                 return "Toggle Follow";
            case ACTION_TOGGLE_AUTO_ZOOM:              return "Auto Zoom";
            case ACTION_TOGGLE_NAV_VOICE:              return "Nav Voice";
            case ACTION_TOGGLE_MAP_THEME:              return "Map Theme";
            case ACTION_TOGGLE_USER_SPEED:             return "User Speed Warn";
            case ACTION_TOGGLE_TILT_MAP:               return "Tilt Map";
            case ACTION_GPX_RECORDER:                  return "GPX Recorder";
            case ACTION_MEDIA_NEXT:                    return "Next Song";
            case ACTION_MEDIA_PLAY_PAUSE:              return "Play / Pause";
            case ACTION_GO_TO_DEVICE_HOME:             return "Go to Device Home";
            case ACTION_TOGGLE_OFFLINE_CONTENT:        return "Offline Content";
            case ACTION_TOGGLE_DISTANCE_CIRCLES:       return "Distance Circles";
            case ACTION_CLOSE_DMD2:                    return "Close DMD2";
            default:                                   return actionId;
        }
    }

    /**
     * Context-aware overload: resolves camera names from {@link DeviceStore} by matching
     * the action's address against stored DJI, Insta360 and GoPro camera entries.
     */
    public static String getDisplayName(String actionId, Context ctx) {
        // Localized names take priority.
        if (ctx != null) {
            // Localized labels win over everything else, including camera lookups, when a context
            // is given.
            int r = nameRes(actionId);
            if (r != 0) return ctx.getString(r);
        }
        if (isCameraAction(actionId) && ctx != null) {
            String addr = cameraAddressFromActionId(actionId);
            try {
                // A new DeviceStore is built on each call. The three camera types are searched in
                // turn, and the first entry whose address matches exactly gives the label.
                DeviceStore store = new DeviceStore(ctx);
                // Check all camera types
                DeviceStore.DeviceType[] camTypes = {
                        DeviceStore.DeviceType.DJI_CAMERA,
                        DeviceStore.DeviceType.INSTA360_CAMERA,
                        DeviceStore.DeviceType.GOPRO_CAMERA
                };
                for (DeviceStore.DeviceType type : camTypes) {
                    for (DeviceStore.DeviceEntry e : store.getDevicesByType(type)) {
                        if (e.address != null && e.address.equals(addr)) {
                            // An entry with a null or empty name is labelled with its address
                            // instead.
                            String name = (e.name != null && !e.name.isEmpty()) ? e.name : addr;
                            return "Record · " + name;
                        }
                    }
                }
            } catch (Exception ignored) {}
            // Reached when no stored camera matches the address, so a camera action that outlived
            // its device still gets a label.
            return "Record · (forgotten camera)";
        }
        // Covers a null context and every id that is neither localized nor a camera action.
        return getDisplayName(actionId);
    }

    /**
     * Resource id used by {@link #getDisplayName(String, Context)} to return a localized
     * label for known action ids. Returns {@code 0} when the action doesn't have a
     * dedicated translation — caller falls back to the English switch.
     */
    private static int nameRes(String actionId) {
        // Zero is the "no resource" sentinel, since Android never assigns 0 as a resource id; a
        // null id returns it before the switch.
        if (actionId == null) return 0;
        switch (actionId) {
            case ACTION_PT_NO_RIDE:    return R.string.portugal_avisos_noride;
            case ACTION_PT_DANGER_MAP: return R.string.portugal_avisos_danger_map;
            case ACTION_CAT_DANGER_MAP:return R.string.catalunya_avisos_danger_map;
            case ACTION_CAT_CLOSURES:  return R.string.catalunya_avisos_closures;
            case ACTION_VIC_DANGER_MAP:return R.string.vic_avisos_danger;
            case ACTION_TOGGLE_APP_THEME:   return R.string.quick_action_app_theme;
            case ACTION_TOGGLE_FOLLOW:      return R.string.quick_action_toggle_follow;
            case ACTION_CLOSE_DMD2:         return R.string.quick_action_close_dmd2;
            case ACTION_TRIP_SWITCH:        return R.string.quick_action_trip_switch;
            case ACTION_TRIP_RESET:         return R.string.quick_action_trip_reset;
            case FIXED_ACTION_VIEW_ACTIVE_GROUP:            return R.string.quick_action_view_active_group;
            default: return 0;
        }
    }
}
