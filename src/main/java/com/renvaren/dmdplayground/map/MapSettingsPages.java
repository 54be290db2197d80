/*
 * Builds the map settings screens and routes each control's change to where it is read. These
 * destinations are the live follow manager, profile-scoped values in one preferences file,
 * WarningSettings, MapScalePrefs, TripResetPrefs, AutoPoiManager and OnlineLayerManager. Pages are
 * shown through push and left through pop. The plain list pages are built by a single SettingsPage
 * helper, which opens a page and returns its row list. The map and voice suppliers are queried at
 * each use rather than kept, because either may be null before it is built. Handlers that drive
 * the live map therefore check for null and skip the live update when the target is missing.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.WarningSettings;
import com.renvaren.dmdplayground.map.views.settings_other_elements;
import com.renvaren.dmdplayground.map.views.settings_warnings;
import com.renvaren.dmdplayground.map.views.settings_warnings_navigation;
import com.renvaren.dmdplayground.map.views.settings_warnings_speed_cameras;
import com.renvaren.dmdplayground.map.views.settings_warnings_speed_limit;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.SettingsPage;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The map settings pages behind the map settings hub: other map elements, the warnings menu
 * with its pages, and the plain pages for map scale, trip reset, online layers, map theme and
 * map setup (the last two are read by the offline maps' render theme). Values are kept where
 * their readers take them: the follow camera's own setters, the "DMDPlayground" keys of the
 * active profile (SettingsCatalog's map.elements / map.camera keys), {@link MapScalePrefs}
 * (read when the map is built) and {@link TripResetPrefs}.
 */
public final class MapSettingsPages {

    /**
     * Every profile-scoped key read or written here lives in this one private preferences file.
     */
    private static final String PREFS_NAME = "DMDPlayground";

    private final Context context;
    private final Consumer<View> push;
    private final Runnable pop;
    /**
     * Queried on each use, never kept, so a map built after a page opened is still reached by its
     * handlers.
     */
    private final Supplier<Map> map;
    private final Supplier<NavigationVoiceManager> voice;
    private final SharedPreferences prefs;
    /**
     * Turns a plain key into the active profile's key and tells which slot is active.
     */
    private final ProfileManager profiles;
    /**
     * Receives the same push and pop, so its pages sit on the same page stack as the custom ones.
     */
    private final SettingsPage plain;

    /**
     * @param push  shows a page over the current one
     * @param pop   goes back to the page below
     * @param map   the map module (null while it is not built)
     * @param voice the navigation voice (null while navigation is not built)
     */
    public MapSettingsPages(Context context, Consumer<View> push, Runnable pop, Supplier<Map> map,
                            Supplier<NavigationVoiceManager> voice) {
        this.context = context;
        this.push = push;
        this.pop = pop;
        this.map = map;
        this.voice = voice;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.profiles = ProfileManager.getInstance(context);
        this.plain = new SettingsPage(context, push, pop);
    }

    // ===================== STORED KEYS =====================

    /** The active profile's value; slot 0 also reads the plain key. */
    private boolean getBool(String key, boolean def) {
        // The lookup order is: the active profile's key if it was ever written, then the unscoped
        // key but only in slot 0, then def. For example, in slot 2 with only the plain key stored,
        // def is returned; in slot 0, the plain key's value is returned.
        String scoped = profiles.activeKey(key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, def);
        if (profiles.getActiveSlotId() == 0) return prefs.getBoolean(key, def);
        return def;
    }

    private void putBool(String key, boolean value) {
        // Writes go only to the scoped key, so an unscoped value stays as slot 0's fallback until
        // the scoped key exists, and from then on it is ignored.
        prefs.edit().putBoolean(profiles.activeKey(key), value).apply();
    }

    /**
     * Same lookup order as getBool, for string values such as the map theme mode.
     */
    private String getString(String key, String def) {
        String scoped = profiles.activeKey(key);
        if (prefs.contains(scoped)) return prefs.getString(scoped, def);
        if (profiles.getActiveSlotId() == 0) return prefs.getString(key, def);
        return def;
    }

    /**
     * Null whenever the map is not built; every caller must handle that.
     */
    private MapFollowManager follow() {
        Map m = map.get();
        return m != null ? m.getFollowManager() : null;
    }

    // ===================== OTHER ELEMENTS =====================

    /** Map settings -> other map elements: auto zoom and tilt, scale bar, buttons, north-up. */
    public void openOtherElements() {
        MapFollowManager f = follow();
        settings_other_elements.AutoZoomTuning t = new settings_other_elements.AutoZoomTuning();
        // Without a map, each tuning value comes from MapFollowManager's static defaults, so the
        // page still shows numbers.
        t.inDelayS = f != null ? f.getAutoZoomInDelaySeconds() : MapFollowManager.getAutoZoomInDelayDefaultSeconds();
        t.topSpeedKmh = f != null ? f.getAutoZoomTopSpeedKmh() : MapFollowManager.getAutoZoomTopSpeedDefaultKmh();
        t.zoomAtRest = f != null ? f.getAutoZoomRestLevel() : MapFollowManager.getAutoZoomRestDefault();
        t.zoomAtSpeed = f != null ? f.getAutoZoomSpeedLevel() : MapFollowManager.getAutoZoomSpeedDefault();
        t.tiltAtRest = f != null ? f.getAutoTiltRestDeg() : MapFollowManager.getAutoTiltRestDefault();
        t.tiltAtSpeed = f != null ? f.getAutoTiltSpeedDeg() : MapFollowManager.getAutoTiltSpeedDefault();
        t.pauseS = f != null ? f.getAutoZoomPauseSeconds() : MapFollowManager.getAutoZoomPauseDefaultSeconds();
        t.turnPreviewOn = f != null ? f.isTurnPreviewEnabled() : MapFollowManager.getTurnPreviewEnabledDefault();
        t.turnPreviewStartM = f != null ? f.getTurnPreviewStartMeters() : MapFollowManager.getTurnPreviewStartDefaultMeters();
        t.turnPreviewMaxZoomOut = f != null ? f.getTurnPreviewMaxZoomOut() : MapFollowManager.getTurnPreviewMaxZoomOutDefault();

        // Without a map, auto zoom shows as off and the current zoom falls back to the rest zoom.
        // The six booleans are the stored profile values with their defaults.
        settings_other_elements page = new settings_other_elements(context,
                f != null && f.isAutoZoomEnabled(), t, f != null ? f.getCurrentMapZoomLevel() : t.zoomAtRest,
                getBool("map_scale_bar_visible", true), getBool("map_hide_zoom_buttons", false),
                getBool("map_skip_follow_pause_north", false), getBool("map_disable_north_up_mode", false),
                getBool("map_disable_3d_travel", false), getBool("map_use_magnetic_sensor", false));
        page.setListener(new settings_other_elements.OtherElementsListener() {
            @Override public void onBackTap() { pop.run(); }

            @Override
            public void onScaleBarChanged(boolean visible) {
                // Stored first, so the choice persists even without a map; the live scale bar
                // changes only when the map and its layer manager exist, and applyStoredElements
                // reapplies the stored value later.
                putBool("map_scale_bar_visible", visible);
                Map m = map.get();
                if (m != null && m.getLayerManager() != null) m.getLayerManager().setScaleBarEnabled(visible);
            }

            @Override
            public void onHideZoomButtonsChanged(boolean hidden) {
                // Same pattern as the scale bar: stored always, and applied live only when the
                // zoom buttons and their view exist.
                putBool("map_hide_zoom_buttons", hidden);
                Map m = map.get();
                if (m != null && m.getZoomButtons() != null && m.getZoomButtons().getView() != null) {
                    m.getZoomButtons().getView().setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }

            // These four are only stored for the active profile; nothing on the live map is
            // changed from this page.
            @Override public void onSkipFollowPauseNorthChanged(boolean skip) { putBool("map_skip_follow_pause_north", skip); }
            @Override public void onDisableNorthUpModeChanged(boolean disabled) { putBool("map_disable_north_up_mode", disabled); }
            @Override public void onDisable3DTravelModeChanged(boolean disabled) { putBool("map_disable_3d_travel", disabled); }
            @Override public void onUseMagneticSensorChanged(boolean use) { putBool("map_use_magnetic_sensor", use); }

            // The auto zoom values go straight to the follow manager's setters, with no preference
            // write here; without a map, the change is dropped.
            @Override public void onAutoZoomChanged(boolean enabled) { if (follow() != null) follow().setAutoZoomEnabled(enabled); }
            @Override public void onAutoZoomInDelayChanged(int seconds) { if (follow() != null) follow().setAutoZoomInDelaySeconds(seconds); }
            @Override public void onAutoZoomTopSpeedChanged(int kmh) { if (follow() != null) follow().setAutoZoomTopSpeedKmh(kmh); }
            @Override public void onAutoZoomRestLevelChanged(double level) { if (follow() != null) follow().setAutoZoomRestLevel(level); }
            @Override public void onAutoZoomSpeedLevelChanged(double level) { if (follow() != null) follow().setAutoZoomSpeedLevel(level); }
            @Override public void onAutoTiltRestChanged(float degrees) { if (follow() != null) follow().setAutoTiltRestDeg(degrees); }
            @Override public void onAutoTiltSpeedChanged(float degrees) { if (follow() != null) follow().setAutoTiltSpeedDeg(degrees); }
            @Override public void onAutoZoomPauseChanged(int seconds) { if (follow() != null) follow().setAutoZoomPauseSeconds(seconds); }
            @Override public void onTurnPreviewChanged(boolean enabled) { if (follow() != null) follow().setTurnPreviewEnabled(enabled); }
            @Override public void onTurnPreviewStartChanged(int meters) { if (follow() != null) follow().setTurnPreviewStartMeters(meters); }
            @Override public void onTurnPreviewMaxZoomOutChanged(double zoomOutLevels) { if (follow() != null) follow().setTurnPreviewMaxZoomOut(zoomOutLevels); }

            @Override
            public void onAutoZoomResetTapped() {
                // Restores every tuning value to its static default; the auto zoom on/off switch
                // itself is left as it is.
                MapFollowManager fm = follow();
                if (fm == null) return;
                fm.setAutoZoomInDelaySeconds(MapFollowManager.getAutoZoomInDelayDefaultSeconds());
                fm.setAutoZoomTopSpeedKmh(MapFollowManager.getAutoZoomTopSpeedDefaultKmh());
                fm.setAutoZoomRestLevel(MapFollowManager.getAutoZoomRestDefault());
                fm.setAutoZoomSpeedLevel(MapFollowManager.getAutoZoomSpeedDefault());
                fm.setAutoTiltRestDeg(MapFollowManager.getAutoTiltRestDefault());
                fm.setAutoTiltSpeedDeg(MapFollowManager.getAutoTiltSpeedDefault());
                fm.setAutoZoomPauseSeconds(MapFollowManager.getAutoZoomPauseDefaultSeconds());
                fm.setTurnPreviewEnabled(MapFollowManager.getTurnPreviewEnabledDefault());
                fm.setTurnPreviewStartMeters(MapFollowManager.getTurnPreviewStartDefaultMeters());
                fm.setTurnPreviewMaxZoomOut(MapFollowManager.getTurnPreviewMaxZoomOutDefault());
            }
        });
        push.accept(page.getView());
    }

    /** Applies the stored scale bar and zoom button choices once the map's buttons are in. */
    public void applyStoredElements() {
        Map m = map.get();
        if (m == null) return;
        if (m.getLayerManager() != null) m.getLayerManager().setScaleBarEnabled(getBool("map_scale_bar_visible", true));
        // Only hides the buttons; when the stored value is false, their visibility is left as the
        // map set it.
        if (m.getZoomButtons() != null && m.getZoomButtons().getView() != null
                && getBool("map_hide_zoom_buttons", false)) {
            m.getZoomButtons().getView().setVisibility(View.GONE);
        }
    }

    // ===================== WARNINGS =====================

    /** Map settings -> warnings: navigation, speed limit, user speed and speed camera pages. */
    public void openWarnings() {
        settings_warnings page = new settings_warnings(context);
        page.setListener(new settings_warnings.WarningsListener() {
            @Override public void onBackTap() { pop.run(); }

            @Override
            public void onCategoryTap(String categoryId) {
                // These are separate checks; an id matching none of the four constants opens
                // nothing.
                if (settings_warnings.CATEGORY_NAVIGATION.equals(categoryId)) openNavigationWarnings();
                if (settings_warnings.CATEGORY_SPEED_LIMIT.equals(categoryId)) openSpeedLimitWarnings();
                if (settings_warnings.CATEGORY_SPEED_CAMERAS.equals(categoryId)) openSpeedCameraWarnings();
                if (settings_warnings.CATEGORY_USER_SPEED.equals(categoryId)) openUserSpeedWarnings();
            }
        });
        push.accept(page.getView());
    }

    private void openNavigationWarnings() {
        MapFollowManager f = follow();
        NavigationVoiceManager v = voice.get();
        // Dead reckoning and voice show as off while their modules are not built.
        settings_warnings_navigation page = new settings_warnings_navigation(context,
                f != null && f.isDeadReckoningEnabled(), v != null && v.isEnabled());
        page.setListener(new settings_warnings_navigation.NavigationWarningsListener() {
            @Override public void onBackTap() { pop.run(); }
            // The page stores the flash itself.
            @Override public void onFlashChanged(boolean enabled) { }
            // The voice is fetched again at change time, so a voice module built after the page
            // opened still receives the change.
            @Override public void onNavVoiceChanged(boolean enabled) { if (voice.get() != null) voice.get().setEnabled(enabled); }
            @Override public void onDeadReckoningChanged(boolean enabled) { if (follow() != null) follow().setDeadReckoningEnabled(enabled); }
        });
        push.accept(page.getView());
    }

    /** The page stores its values in WarningSettings, where the alerts read them. */
    private void openSpeedLimitWarnings() {
        settings_warnings_speed_limit page = new settings_warnings_speed_limit(context);
        page.setListener(new settings_warnings_speed_limit.SpeedLimitWarningsListener() {
            @Override public void onFlashChanged(boolean enabled) { }
            @Override public void onShowChanged(boolean enabled) { }
            @Override public void onVoiceChanged(boolean enabled) { }
            @Override public void onBackTap() { pop.run(); }
        });
        push.accept(page.getView());
    }

    /** The page stores its values in WarningSettings, where the alerts read them. */
    private void openSpeedCameraWarnings() {
        settings_warnings_speed_cameras page = new settings_warnings_speed_cameras(context);
        page.setListener(new settings_warnings_speed_cameras.SpeedCameraWarningsListener() {
            @Override public void onFlashChanged(boolean enabled) { }
            @Override public void onShowChanged(boolean enabled) { }
            @Override public void onVoiceChanged(boolean enabled) { }
            @Override public void onBackTap() { pop.run(); }
        });
        push.accept(page.getView());
    }

    /**
     * The rider's two speed thresholds (SettingsCatalog map.warnings.user_speed_1 / _2): each on or
     * off, its limit (20..250 km/h in steps of 5, shown in the rider's unit), flash and voice;
     * stored in WarningSettings, where the alerts read them.
     */
    private void openUserSpeedWarnings() {
        // The page reads its starting values from this instance, and each row's handler writes
        // through it at once.
        WarningSettings ws = new WarningSettings(context);
        LinearLayout list = newPage(context.getString(R.string.warnings_user_speed));
        // Both slots build the same rows; one picks the slot-1 or slot-2 getters and setters for
        // every row.
        for (int slot = 1; slot <= 2; slot++) {
            boolean one = slot == 1;
            list.addView(text(context.getString(one ? R.string.warnings_user_speed_section_1
                    : R.string.warnings_user_speed_section_2), 16, true));
            list.addView(plain.toggleRow(context.getString(R.string.warnings_user_speed_enabled),
                    context.getString(R.string.warnings_user_speed_enabled_desc),
                    one ? ws.isUserSpeed1Enabled() : ws.isUserSpeed2Enabled(),
                    on -> { if (one) ws.setUserSpeed1Enabled(on); else ws.setUserSpeed2Enabled(on); }));
            // Read again on every step, so each change builds on the stored limit rather than on
            // the value when the page opened.
            Supplier<Integer> limit = () -> one ? ws.getUserSpeed1LimitKmh() : ws.getUserSpeed2LimitKmh();
            list.addView(stepperRow(context.getString(R.string.warnings_user_speed_limit),
                    () -> UnitUtils.speed(limit.get()), step -> {
                        // Steps are 5 km/h, clamped to 20..250. From 250, a "+" stays at 250. From
                        // 25, a "−" gives 20, and another "−" stays at 20. The shown text goes
                        // through UnitUtils.speed.
                        int kmh = Math.max(20, Math.min(250, limit.get() + step * 5));
                        if (one) ws.setUserSpeed1LimitKmh(kmh); else ws.setUserSpeed2LimitKmh(kmh);
                    }));
            list.addView(plain.toggleRow(context.getString(R.string.warnings_flash_screen),
                    context.getString(R.string.warnings_speed_flash_screen_desc),
                    one ? ws.isUserSpeed1FlashEnabled() : ws.isUserSpeed2FlashEnabled(),
                    on -> { if (one) ws.setUserSpeed1FlashEnabled(on); else ws.setUserSpeed2FlashEnabled(on); }));
            list.addView(plain.toggleRow(context.getString(R.string.warnings_voice_warning),
                    context.getString(R.string.warnings_voice_warning_desc),
                    one ? ws.isUserSpeed1VoiceEnabled() : ws.isUserSpeed2VoiceEnabled(),
                    on -> { if (one) ws.setUserSpeed1VoiceEnabled(on); else ws.setUserSpeed2VoiceEnabled(on); }));
        }
    }

    // ===================== MAP SCALE =====================

    /** Map, label and symbol scale in steps of 0.1; they apply when the map is built again. */
    public void openMapScale() {
        LinearLayout list = newPage(context.getString(R.string.map_scale));
        list.addView(text(context.getString(R.string.map_scale_restart_notice), 15, false));
        // Local copies of the three scales; each step changes one entry, and then all three are
        // saved together.
        float[] v = {MapScalePrefs.getMapScale(context), MapScalePrefs.getLabelsScale(context),
                MapScalePrefs.getSymbolsScale(context)};
        float[][] range = {{MapScalePrefs.MIN_MAP_SCALE, MapScalePrefs.MAX_MAP_SCALE},
                {MapScalePrefs.MIN_LABELS_SCALE, MapScalePrefs.MAX_LABELS_SCALE},
                {MapScalePrefs.MIN_SYMBOLS_SCALE, MapScalePrefs.MAX_SYMBOLS_SCALE}};
        // The names SettingsCatalog gives these three values.
        String[] titles = {"Map Scale", "Labels Scale", "Symbols Scale"};
        for (int i = 0; i < 3; i++) {
            final int k = i;
            list.addView(stepperRow(titles[i], () -> String.format(Locale.US, "%.1f", v[k]), step -> {
                // Adds 0.1 per step, rounds to one decimal to remove float drift, then clamps to
                // that value's own range. For example, 1.2f + 0.1f gives about 1.3000001; times 10
                // rounds to 13, and 13 / 10f gives 1.3.
                v[k] = Math.max(range[k][0], Math.min(range[k][1], Math.round((v[k] + step * 0.1f) * 10f) / 10f));
                MapScalePrefs.saveAll(context, v[0], v[1], v[2]);
            }));
        }
    }

    // ===================== AUTO POI =====================

    /**
     * Auto POI: on/off, the category of each of the three slots, the search radius and the
     * wider search when nothing is found. {@code onEnabled} hears the on/off switch (the card).
     */
    public void openAutoPoi(AutoPoiManager poi, java.util.function.Consumer<Boolean> onEnabled) {
        LinearLayout list = newPage(context.getString(R.string.auto_poi_title));
        ToggleSwitch enabled = new ToggleSwitch(context, poi.isEnabled());
        // The manager is updated first, then onEnabled hears the same value, so the caller's card
        // can match the switch.
        enabled.setOnToggleListener(checked -> {
            poi.setEnabled(checked);
            onEnabled.accept(checked);
        });
        list.addView(SettingsCard.toggleRow(context, context.getString(R.string.auto_poi_enable),
                context.getString(R.string.auto_poi_desc), null, enabled));

        // Each slot steps through "empty" and the category keys.
        java.util.List<String> keys = new java.util.ArrayList<>();
        // Index 0 is the empty choice, so stepping cycles through "no category" as well as every
        // real key.
        keys.add("");
        keys.addAll(AutoPoiManager.getAvailableCategoryKeys());
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            list.addView(stepperRow(context.getString(R.string.auto_poi_pick_category) + " " + (slot + 1), () -> {
                String key = poi.getSlot(slot);
                return key == null || key.isEmpty() ? context.getString(R.string.auto_poi_slot_empty) : key;
            }, step -> {
                String key = poi.getSlot(slot);
                // A stored key missing from the list (indexOf gives -1) counts as the empty choice
                // at index 0. The step wraps: with 4 entries at index 0, "−" gives (0 − 1 + 4) % 4
                // = 3, the last key.
                int idx = Math.max(0, keys.indexOf(key == null ? "" : key));
                poi.setSlot(slot, keys.get((idx + step + keys.size()) % keys.size()));
            }));
        }
        list.addView(stepperRow(context.getString(R.string.auto_poi_radius),
                () -> String.format(Locale.US, "%.1f km", poi.getSearchRadiusM() / 1000f),
                step -> poi.setSearchRadiusM(poi.getSearchRadiusM() + step * AutoPoiManager.MIN_RADIUS_M)));
        ToggleSwitch extend = new ToggleSwitch(context, poi.isExtendIfNone());
        extend.setOnToggleListener(poi::setExtendIfNone);
        list.addView(SettingsCard.toggleRow(context, context.getString(R.string.auto_poi_extend_if_none),
                context.getString(R.string.auto_poi_extend_if_none_desc), null, extend));
    }

    // ===================== TRIP RESET =====================

    /** Automatic trip reset: after a pause of the chosen length, on a schedule, and both trips. */
    public void openTripReset() {
        LinearLayout list = newPage(context.getString(R.string.trip_reset_title));
        // Must stay in the same order and count as TripResetPrefs.INTERVAL_HOURS, because the
        // index found there picks the label.
        int[] labels = {R.string.trip_reset_off, R.string.trip_reset_6h, R.string.trip_reset_12h,
                R.string.trip_reset_1d, R.string.trip_reset_2d, R.string.trip_reset_5d};
        list.addView(stepperRow(context.getString(R.string.trip_reset_section_inactivity), () -> {
            int idx = indexOf(TripResetPrefs.INTERVAL_HOURS, TripResetPrefs.getIntervalHours(context));
            // A stored value not in INTERVAL_HOURS gives -1, which is shown as the first label.
            return context.getString(labels[Math.max(0, idx)]);
        }, step -> {
            int idx = indexOf(TripResetPrefs.INTERVAL_HOURS, TripResetPrefs.getIntervalHours(context));
            // Clamped, not wrapped: "+" on the last interval stays there. An unknown stored value
            // (-1) plus 1 becomes index 0.
            int next = Math.max(0, Math.min(TripResetPrefs.INTERVAL_HOURS.length - 1, idx + step));
            TripResetPrefs.setIntervalHours(context, TripResetPrefs.INTERVAL_HOURS[next]);
        }));
        // Must match TripResetPrefs.SCHEDULE_MODES in order and count, as the labels above match
        // the intervals.
        int[] modes = {R.string.trip_reset_off, R.string.trip_reset_schedule_daily,
                R.string.trip_reset_schedule_weekly, R.string.trip_reset_schedule_monthly};
        list.addView(stepperRow(context.getString(R.string.trip_reset_section_schedule), () -> {
            int idx = indexOf(TripResetPrefs.SCHEDULE_MODES, TripResetPrefs.getScheduleMode(context));
            return context.getString(modes[Math.max(0, idx)]);
        }, step -> {
            int idx = indexOf(TripResetPrefs.SCHEDULE_MODES, TripResetPrefs.getScheduleMode(context));
            int next = Math.max(0, Math.min(TripResetPrefs.SCHEDULE_MODES.length - 1, idx + step));
            TripResetPrefs.setScheduleMode(context, TripResetPrefs.SCHEDULE_MODES[next]);
        }));
        list.addView(stepperRow(context.getString(R.string.trip_reset_schedule_time),
                () -> String.format(Locale.US, "%02d:00", TripResetPrefs.getScheduleHour(context)),
                step -> TripResetPrefs.setScheduleHour(context, (TripResetPrefs.getScheduleHour(context) + step + 24) % 24)));
        ToggleSwitch both = new ToggleSwitch(context, TripResetPrefs.isResetBothTrips(context));
        both.setOnToggleListener(checked -> TripResetPrefs.setResetBothTrips(context, checked));
        list.addView(SettingsCard.toggleRow(context, context.getString(R.string.trip_reset_both_title),
                context.getString(R.string.trip_reset_both_desc), null, both));
    }

    // ===================== ONLINE LAYERS =====================

    /**
     * Online map layers: the layers of the OnlineLayerManager (the built-in raster, then the
     * custom layers from the hub), one shown at a time; the map shows the one switched on.
     */
    public void openOnlineLayers(OnlineLayerManager online) {
        LinearLayout list = newPage(context.getString(R.string.online_layers_title));
        list.addView(text(context.getString(R.string.online_layers_satellite_raster), 15, false));
        // Collects every switch so that toggling one can switch all the others off.
        java.util.List<ToggleSwitch> switches = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> layer : online.getLayers().entrySet()) {
            // The custom layers follow the built-in one under their own heading.
            if (switches.size() == 1) list.addView(text(context.getString(R.string.online_layers_user_links), 15, false));
            ToggleSwitch toggle = new ToggleSwitch(context, layer.getKey().equals(online.getActiveRaster()));
            toggle.setOnToggleListener(on -> {
                // Any toggle switches all other switches off; turning one on makes it the active
                // raster, and turning it off clears the active raster.
                for (ToggleSwitch other : switches) if (other != toggle) other.setOn(false);
                online.setActiveRaster(on ? layer.getKey() : "");
            });
            switches.add(toggle);
            list.addView(SettingsCard.toggleRow(context, layer.getValue(), null, null, toggle));
        }
        // Exactly one switch means the map held no custom layers, so the empty notice follows the
        // built-in raster.
        if (switches.size() == 1) list.addView(text(context.getString(R.string.online_layers_user_links_empty), 15, false));
    }

    // ===================== MAP THEME AND SETUP =====================

    /** Map theme (light, dark, by the light sensor, as the app) and high contrast; the map re-draws at once. */
    public void openMapTheme() {
        LinearLayout list = newPage(context.getString(R.string.map_theme));
        // modes and labels are parallel arrays; the chosen index picks the mode string that is
        // stored.
        String[] modes = {"light", "dark", "auto", "app"};
        String[] labels = {context.getString(R.string.map_theme_light), context.getString(R.string.map_theme_dark),
                context.getString(R.string.map_theme_auto), context.getString(R.string.map_theme_app)};
        list.addView(plain.choiceRow(context.getString(R.string.map_theme), labels,
                java.util.Arrays.asList(modes).indexOf(getString("map_theme", "light")), i -> {
                    prefs.edit().putString(profiles.activeKey("map_theme"), modes[i]).apply();
                    reloadMapTheme();
                }));
        list.addView(mapThemeToggle("map_high_contrast", false, R.string.map_high_contrast, R.string.map_high_contrast_desc));
    }

    /** Light and dark map in turn (the remote's map theme action); the map re-draws at once. */
    public void toggleMapTheme() {
        // Decides from the map's current rendered darkness, not the stored mode, so a stored
        // "auto" or "app" becomes a fixed "light" or "dark".
        prefs.edit().putString(profiles.activeKey("map_theme"), AppTheme.isMapRenderDark() ? "light" : "dark").apply();
        reloadMapTheme();
    }

    /** Map setup: the contour lines of the offline maps. */
    public void openMapSetup() {
        LinearLayout list = newPage(context.getString(R.string.map_setup));
        list.addView(mapThemeToggle("map_contour_lines_visible", true, R.string.map_other_elements_altitude_lines,
                R.string.map_other_elements_altitude_lines_desc));
    }

    /** A switch stored under {@code key} that the offline maps' render theme reads. */
    private LinearLayout mapThemeToggle(String key, boolean def, int title, int description) {
        // Stores the switch for the active profile, then reloads the render theme so it reads the
        // new value.
        return plain.toggleRow(context.getString(title), context.getString(description), getBool(key, def), on -> {
            putBool(key, on);
            reloadMapTheme();
        });
    }

    private void reloadMapTheme() {
        Map m = map.get();
        // Does nothing when the map, its layer manager or its map file manager is missing.
        if (m != null && m.getLayerManager() != null && m.getLayerManager().peekMapFileManager() != null) {
            m.getLayerManager().peekMapFileManager().reloadTheme();
        }
    }

    /**
     * Linear search that gives -1 when the value is absent; the trip reset callers turn that into
     * index 0.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    // ===================== PLAIN PAGE PARTS =====================

    /** Pushes a page with a header and returns its (scrolling) list of rows. */
    private LinearLayout newPage(String title) {
        return plain.open(title);
    }

    /** Title, current value, and "−" / "+" buttons that change it by one step. */
    private LinearLayout stepperRow(String title, Supplier<String> value, java.util.function.IntConsumer change) {
        return plain.stepperRow(title, value, change);
    }

    private TextView text(String s, int sp, boolean bold) {
        return plain.text(s, sp, bold);
    }
}
