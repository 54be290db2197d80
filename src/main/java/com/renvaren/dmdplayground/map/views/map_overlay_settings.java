/*
 * Keeps, per profile, which map overlays are enabled and whether all of them are hidden, and
 * builds the panel that edits both. The static helpers read the profile-scoped key first, fall
 * back to the plain key only for profile slot 0, and otherwise use defaults. The panel builds its
 * rows from those helpers. A toggle stores the new set and then tells the listener. The notice's
 * button clears the hide-all flag, rebuilds the rows so the notice disappears, then tells the
 * listener. applyTheme rebuilds the whole panel, while reloadFromPrefs rebuilds only the rows.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.MapOverlayManager;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.SettingsPanel;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings panel that picks which overlays are drawn over the map: one toggle per bundled
 * overlay and one per registered camera / camera-sync card. While the rider has hidden all
 * overlays, a notice at the top says so and offers to show them again.
 *
 * <p>The chosen ids and the hide-all flag are stored per profile in the "map_overlays"
 * preferences under {@code enabled_overlays} and {@code hide_all_overlays}; the static helpers
 * are the only readers and writers of these two keys.</p>
 */
public class map_overlay_settings implements SettingsPanel, Themeable {

    /**
     * Each key below is turned into a per-profile key by ProfileManager.activeKey before it is
     * written, so one preferences file holds every profile's choices.
     */
    private static final String PREFS_NAME = "map_overlays";
    private static final String KEY_ENABLED_OVERLAYS = "enabled_overlays";
    private static final String KEY_HIDE_ALL_OVERLAYS = "hide_all_overlays";

    /**
     * Overlays enabled while the profile has no stored choice: only the GPX progress box, the
     * one card that hide-all and modal suppression keep on screen.
     */
    private static final Set<String> DEFAULT_ENABLED = Collections.singleton("progress");

    /** Bundled overlay ids and their labels, in the order MapOverlayManager inflates them. */
    private static final Object[][] OVERLAYS = {
            {"progress", R.string.map_overlay_progress},
            {"trip_distance", R.string.map_overlay_trip_distance},
            {"trip_total_time", R.string.map_overlay_total_time},
            {"trip_travel_time", R.string.map_overlay_travel_time},
            {"trip_stop_time", R.string.map_overlay_stop_time},
            {"speed", R.string.map_overlay_speed},
            {"avg_speed", R.string.map_overlay_avg_speed},
            {"altitude", R.string.map_overlay_altitude},
            {"heading", R.string.map_overlay_heading},
            {"clock", R.string.map_overlay_clock},
            {"road_name", R.string.map_overlay_road_name},
            {"recorder", R.string.map_overlay_recorder},
            {"media_player", R.string.map_overlay_media_player},
            {"bmw_rpm", R.string.map_overlay_bmw_rpm},
            {"bmw_gear", R.string.map_overlay_bmw_gear},
            {"bmw_coolant", R.string.map_overlay_bmw_coolant},
            {"bmw_ambient", R.string.map_overlay_bmw_ambient},
            {"bmw_throttle", R.string.map_overlay_bmw_throttle},
            {"bmw_tpms", R.string.map_overlay_bmw_tpms},
            {"dmd_tpms", R.string.map_overlay_dmd_tpms},
            {"fuel_simulator", R.string.map_overlay_fuel_simulator},
            {"obd_sensors", R.string.map_overlay_obd_sensors},
    };

    /**
     * Every callback is fired only when a listener is set; onBackTap comes from the header's back
     * button.
     */
    public interface MapOverlaySettingsListener {
        void onBackTap();
        /** Fired after an overlay was switched on or off and the choice was stored. */
        void onOverlayToggled(String overlayId, boolean enabled);
        /** Fired after the notice's button cleared the stored hide-all flag. */
        void onHideAllDisabled();
    }

    // ===================== STORED STATE =====================

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller reaches the same preferences
        // file, whatever context it passes in.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The exact form of the scoped key is decided by ProfileManager; this class only uses it as an
     * opaque key.
     */
    private static String profileKey(Context context, String base) {
        return ProfileManager.getInstance(context).activeKey(base);
    }

    /**
     * Only slot 0 may fall back to the plain, unscoped keys; every other slot sees either its own
     * scoped value or the default.
     */
    private static boolean isSlotZero(Context context) {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Ids of the enabled overlays for the active profile (a new set the caller may change).
     * The profile-scoped key wins; the plain key is read only for slot 0; with neither stored
     * the default set applies.
     */
    public static Set<String> getEnabledOverlays(Context context) {
        SharedPreferences sp = prefs(context);
        String scoped = profileKey(context, KEY_ENABLED_OVERLAYS);
        Set<String> stored = null;
        // This tests contains() instead of checking for a null result, so a stored empty set
        // counts as a real choice. A profile that switched everything off gets an empty set back,
        // not the default {"progress"}.
        if (sp.contains(scoped)) {
            stored = sp.getStringSet(scoped, null);
        } else if (isSlotZero(context) && sp.contains(KEY_ENABLED_OVERLAYS)) {
            stored = sp.getStringSet(KEY_ENABLED_OVERLAYS, null);
        }
        // The copy lets setOverlayEnabled add and remove ids. The default is an immutable
        // singleton, and a set returned by SharedPreferences must not be modified.
        return new HashSet<>(stored != null ? stored : DEFAULT_ENABLED);
    }

    /** Switch one overlay on or off for the active profile. */
    public static void setOverlayEnabled(Context context, String overlayId, boolean enabled) {
        // A null id is ignored, so nothing is written.
        if (overlayId == null) return;
        // This is a read-modify-write on the effective set, fallbacks included. Example: slot 1
        // with nothing stored, enabling "speed" stores {"progress","speed"}. On slot 0 the first
        // toggle copies the plain-key set into the scoped key.
        Set<String> ids = getEnabledOverlays(context);
        if (enabled) ids.add(overlayId);
        else ids.remove(overlayId);
        // Only the scoped key is written and the plain key is left as it was. apply() updates the
        // in-memory preferences at once, so the next read sees the change.
        prefs(context).edit()
                .putStringSet(profileKey(context, KEY_ENABLED_OVERLAYS), new LinkedHashSet<>(ids))
                .apply();
    }

    /** Whether the rider hid every overlay but the progress card (active profile). */
    public static boolean isHideAllOverlays(Context context) {
        SharedPreferences sp = prefs(context);
        String scoped = profileKey(context, KEY_HIDE_ALL_OVERLAYS);
        // A scoped value wins even when it is false, so the plain key can never override a profile
        // that switched hide-all off.
        if (sp.contains(scoped)) return sp.getBoolean(scoped, false);
        if (isSlotZero(context)) return sp.getBoolean(KEY_HIDE_ALL_OVERLAYS, false);
        // Profiles other than slot 0 that have nothing stored show their overlays.
        return false;
    }

    /**
     * Always writes the scoped key, so after the first call the plain-key fallback no longer
     * applies to this profile.
     */
    public static void setHideAllOverlays(Context context, boolean hidden) {
        prefs(context).edit()
                .putBoolean(profileKey(context, KEY_HIDE_ALL_OVERLAYS), hidden)
                .apply();
    }

    // ===================== PANEL =====================

    private final Context context;
    /**
     * The same frame lives for the whole panel; buildContent replaces only its children.
     */
    private final FrameLayout rootLayout;
    /**
     * The dynamic cards are taken once, when the panel is built. Cards registered later get no row
     * until a new panel is created.
     */
    private final List<MapOverlayManager.DynamicOverlayInfo> dynamicOverlays;
    /**
     * The listener may be null; every callback site checks it first.
     */
    private MapOverlaySettingsListener listener;

    /**
     * Replaced by each buildContent and refilled by fillToggleList; the notice's button and
     * reloadFromPrefs use it.
     */
    private LinearLayout toggleList;

    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM, COLOR_BACKGROUND;

    /**
     * Called at the start of every build, so a theme change takes effect on the next rebuild.
     */
    private void loadThemeColors() {
        COLOR_ACCENT     = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT       = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM   = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
    }

    /**
     * @param dynamicOverlays the camera and camera-sync cards registered right now
     *                        ({@link MapOverlayManager#getDynamicOverlays()}); null for none
     */
    public map_overlay_settings(Context context,
                                List<MapOverlayManager.DynamicOverlayInfo> dynamicOverlays) {
        this.context = context;
        // Replacing null with an empty list lets fillToggleList loop over the dynamic cards
        // without a null check.
        this.dynamicOverlays = dynamicOverlays != null
                ? dynamicOverlays : Collections.<MapOverlayManager.DynamicOverlayInfo>emptyList();
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /**
     * Rebuilds everything, header included, because colors are baked into the views when they are
     * created.
     */
    @Override
    public void applyTheme() { buildContent(); }

    private void buildContent() {
        loadThemeColors();
        // Clears the previous content so that repeated builds do not stack panels on top of each
        // other.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        toggleList = new LinearLayout(context);
        toggleList.setOrientation(LinearLayout.VERTICAL);
        toggleList.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));
        // The rows are filled before the list is put into the scroll view.
        fillToggleList();

        scrollView.addView(toggleList);
        content.addView(scrollView);
        rootLayout.addView(content);
    }

    /** (Re)creates the notice and every toggle from the stored state. */
    private void fillToggleList() {
        toggleList.removeAllViews();
        // The notice goes first so that it sits above every toggle.
        if (isHideAllOverlays(context)) {
            toggleList.addView(createHideAllNotice());
        }

        Set<String> enabled = getEnabledOverlays(context);
        // Bundled rows come first, in array order, then the dynamic cards in list order. A stored
        // id that matches no row gets no toggle but stays in the stored set.
        for (Object[] def : OVERLAYS) {
            String id = (String) def[0];
            toggleList.addView(createOverlayRow(id, context.getString((Integer) def[1]),
                    enabled.contains(id)));
        }
        for (MapOverlayManager.DynamicOverlayInfo info : dynamicOverlays) {
            toggleList.addView(createOverlayRow(info.id, info.displayName,
                    enabled.contains(info.id)));
        }
    }

    private LinearLayout createOverlayRow(String id, String title, boolean on) {
        ToggleSwitch toggle = new ToggleSwitch(context, on);
        // The choice is stored before the listener is told, so a listener that reads
        // getEnabledOverlays already sees the new value.
        toggle.setOnToggleListener(checked -> {
            setOverlayEnabled(context, id, checked);
            if (listener != null) listener.onOverlayToggled(id, checked);
        });
        return SettingsCard.toggleRow(context, title, null, null, toggle);
    }

    /** Card telling that every overlay is hidden, with a button that shows them again. */
    private LinearLayout createHideAllNotice() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        card.setLayoutParams(cardLp);
        card.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0x40000000, AppTheme.cardScrim()));
        bg.setCornerRadius(DisplayUtils.dp(12));
        // The accent outline sets the notice apart from the toggle rows below it.
        bg.setStroke(DisplayUtils.dp(1), COLOR_ACCENT);
        card.setBackground(bg);

        TextView title = new TextView(context);
        title.setText(R.string.map_overlay_hide_all_notice_title);
        title.setTextColor(COLOR_ACCENT);
        title.setTextSize(DisplayUtils.sp(16));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        card.addView(title);

        TextView message = new TextView(context);
        message.setText(R.string.map_overlay_hide_all_notice_message);
        message.setTextColor(COLOR_TEXT_DIM);
        message.setTextSize(DisplayUtils.sp(15));
        message.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(message);
        message.setPadding(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(8));
        card.addView(message);

        TextView disable = new TextView(context);
        disable.setText(R.string.map_overlay_hide_all_notice_disable);
        disable.setTextColor(COLOR_TEXT);
        disable.setTextSize(DisplayUtils.sp(15));
        disable.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(disable);
        disable.setGravity(Gravity.CENTER);
        disable.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(8));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(AppTheme.dyn(0x33FFFFFF, 0x1A000000));
        btnBg.setCornerRadius(DisplayUtils.dp(8));
        disable.setBackground(btnBg);
        disable.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The order matters here. Clearing the flag first makes fillToggleList leave out this
        // notice, and the listener hears about it only after the rows already show the new state.
        disable.setOnClickListener(v -> {
            setHideAllOverlays(context, false);
            fillToggleList();
            if (listener != null) listener.onHideAllDisabled();
        });
        DisplayUtils.applyTapFeedback(disable);
        card.addView(disable);
        return card;
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> { if (listener != null) listener.onBackTap(); });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(R.string.map_overlay_settings_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // A width of 0 with weight 1 lets the title fill the header width left of the back button.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        return header;
    }

    private Typeface getCustomTypeface() { return FontCache.getBold(context); }

    public void setListener(MapOverlaySettingsListener listener) { this.listener = listener; }
    public View getView() { return rootLayout; }

    @Override public String getPanelId() { return "map_overlay_settings"; }

    @Override
    public void reloadFromPrefs() {
        // Re-reads the stored state into the rows but keeps the header and scroll view, so the
        // rows follow changes made elsewhere.
        if (toggleList != null) fillToggleList();
    }
}
