/*
 * Builds and runs a full-screen Android settings panel for how imported GPX tracks and routes are
 * drawn: line thickness and opacity, waypoint pin size, direction-arrow size, waypoint labels, and
 * optional per-track and per-route override colours. Every setting lives in its own cur* field,
 * and buildContent creates the whole view tree from those fields, both at construction and again
 * whenever applyTheme runs. Each slider, toggle or palette tap first writes its cur* field, then
 * refreshes its value label and reports the new value to the one listener, if one is set. The
 * Reset button restores every default, moves the widgets back and then reports all values to the
 * listener.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxColorPalette;
import com.renvaren.dmdplayground.map.gpx.GpxImportColorOverride;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * GPX Appearance Settings Panel.
 * Controls line thickness, opacity, pin size,
 * and per-track/route colour overrides.
 *
 */
public class gpx_appearance_settings implements Themeable {

    /**
     * Callbacks through which the panel reports changes to its host. Only the first four methods
     * must be implemented; the rest have empty defaults, so an implementer can ignore them. Every
     * call site checks that a listener is set first, so the panel also works with no listener at
     * all.
     */
    public interface GpxAppearanceListener {
        /**
         * Receives the slider value widened from int, so during normal use it gets whole numbers
         * from 1 to 10. A reset sends the float default directly.
         */
        void onLineThicknessChanged(float thickness);
        /**
         * Receives a percentage between 10 and 100 when the slider is moved.
         */
        void onLineOpacityChanged(int opacity);
        /**
         * Receives a size in dp between 24 and 64 when the slider is moved.
         */
        void onWaypointSizeChanged(int sizeDp);
        /**
         * Fired by the back button and also by a tap anywhere on the header row.
         */
        void onBackTap();

        /**
         * Called when the user taps the Reset button, after the panel has
         * restored all values and reported each of them through the other callbacks.
         */
        default void onResetDefaults() {}

        /**
         * Called when the user sets or clears a per-track override colour.
         * @param hex "#RRGGBB" to set, or null to clear
         */
        default void onOverrideTrackColorChanged(String hex) {}

        /**
         * Called when the user sets or clears a per-route override colour.
         * @param hex "#RRGGBB" to set, or null to clear
         */
        default void onOverrideRouteColorChanged(String hex) {}

        /**
         * Called when the user changes the direction-arrow size slider.
         * @param percent arrow size in percent (50..200, default 100)
         */
        default void onDirectionArrowSizeChanged(int percent) {}

        /**
         * Called when the user toggles "Show waypoint labels".
         */
        default void onShowWaypointLabelsChanged(boolean show) { }

        /**
         * Called when the user changes the waypoint-label size slider.
         * @param percent label size in percent (100..200, default 100)
         */
        default void onWaypointLabelSizeChanged(int percent) { }

        /**
         * Called when the user changes the "hide labels zoomed out" slider.
         * @param sliderIndex index into {@link GpxMapLayerManager#WAYPOINT_LABEL_HIDE_DISTANCES_KM}
         */
        default void onHideLabelsZoomChanged(int sliderIndex) { }
    }

    /**
     * Used to create every view and drawable and to look up string resources. It is held for the
     * panel's whole life.
     */
    private final Context context;
    /**
     * The one view handed out by getView. buildContent only swaps its children, so a host that
     * keeps this reference still sees the panel after a theme rebuild.
     */
    private final FrameLayout rootLayout;

    // Theme colors
    private int COLOR_ACCENT;
    /**
     * Colour used for titles and for the colour name in the swatch row.
     */
    private int COLOR_TEXT;
    /**
     * Colour used for the override note and for the chevron stroke.
     */
    private int COLOR_TEXT_DIM;
    /**
     * Colour painted behind the whole panel by buildContent.
     */
    private int COLOR_BACKGROUND;
    /**
     * Fill colour of every card background built by createCardBackground, including slider cards,
     * the swatch row and the palette.
     */
    private int COLOR_CARD_BG;
    /**
     * Colour of the unfilled part of each seek bar. loadThemeColors builds it from an alpha byte
     * and an RGB base.
     */
    private int COLOR_SEEKBAR_TRACK;

    /**
     * Refreshes all theme colour fields. buildContent calls it first on every rebuild, so views
     * made after a theme change pick up the new values. Each colour comes from AppTheme.dyn, which
     * is given a fixed ARGB value and the matching theme value.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());

        // Seek bar background (unfilled) - theme row variant
        int seekBarRgbBase = AppTheme.isLight() ? AppTheme.textPrimaryRgb() : 0xFFFFFF;
        // Both branches give 0x40, which is 64 of 255, about 25% opacity.
        int alpha = AppTheme.isLight() ? 0x40 : 0x40; // 25%
        // Moves the alpha byte into the top eight bits and ORs in the RGB. In the dark case this
        // gives 0x40FFFFFF. The result only has 25% alpha if the base has no bits set in its top
        // byte.
        COLOR_SEEKBAR_TRACK = (alpha << 24) | seekBarRgbBase;
    }

    // Current values
    private float curThickness;
    /**
     * Line opacity in percent, backing the 10..100 slider.
     */
    private int curOpacity;
    /**
     * Waypoint pin size in dp, backing the 24..64 slider.
     */
    private int curPinSizeDp;
    /**
     * Direction-arrow size in percent. It holds the value passed in until the user moves the
     * slider, while the slider itself shows the clamped value.
     */
    private int curArrowSizePercent;
    /**
     * Whether waypoint labels are shown. The label toggle's listener writes it, and reset clears
     * it.
     */
    private boolean curShowWaypointLabels;
    private int curLabelSizePercent;   // 100..200, default 100
    private int curHideLabelsZoomIdx;  // index into WAYPOINT_LABEL_HIDE_DISTANCES_KM, default 3
    private String curTrackOverride;  // "" or "#RRGGBB"
    private String curRouteOverride;  // "" or "#RRGGBB"

    // First-tap-to-expand state for per-color palettes
    private boolean trackPaletteVisible;
    /**
     * Whether the route colour palette is open under its swatch row. It works like
     * trackPaletteVisible, and every toggle change, palette pick or reset sets it back to false.
     */
    private boolean routePaletteVisible;

    // Child views for live UI updates on reset
    private TextView thicknessValueView;
    /**
     * Value labels and seek bars are saved by the setter lambdas passed to createSliderCard. Each
     * buildContent replaces them with the new views. resetToDefaults writes through them without
     * rebuilding.
     */
    private TextView opacityValueView;
    private TextView pinSizeValueView;
    private TextView arrowSizeValueView;
    private TextView labelSizeValueView;
    private TextView hideLabelsZoomValueView;
    /**
     * Waypoint-label toggle, kept so resetToDefaults can switch it off without rebuilding.
     */
    private ToggleSwitch waypointLabelsToggle;
    private SeekBar thicknessSeekBar;
    private SeekBar opacitySeekBar;
    private SeekBar pinSizeSeekBar;
    private SeekBar arrowSizeSeekBar;
    private SeekBar labelSizeSeekBar;
    private SeekBar hideLabelsZoomSeekBar;

    // Override sections - kept as fields so rebuild can selectively repopulate
    private LinearLayout trackOverrideSection;
    /**
     * Outer containers for the two override blocks. They stay in place while
     * populateOverrideSection clears and refills only their children.
     */
    private LinearLayout routeOverrideSection;

    /**
     * Optional receiver of every change. It stays null until setListener is called, and each use
     * checks for null.
     */
    private GpxAppearanceListener listener;

    // Defaults used by resetToDefaults()
    private static final float DEFAULT_THICKNESS = 5f;
    /**
     * Opacity default equals the slider maximum, so after a reset the opacity thumb sits at the
     * far right.
     */
    private static final int DEFAULT_OPACITY = 100;
    /**
     * Pin size default. With the slider's 24 minimum this gives progress 20.
     */
    private static final int DEFAULT_PIN_SIZE = 44;
    /**
     * Arrow-size default, inside the 50..200 range set by the two constants below.
     */
    private static final int DEFAULT_ARROW_SIZE = 100;
    /**
     * Arrow size limits, shared by the slider range, clampArrowSize and the progress offset used
     * in resetToDefaults.
     */
    private static final int ARROW_SIZE_MIN = 50;
    private static final int ARROW_SIZE_MAX = 200;
    /**
     * Label size default equals its minimum, so the slider resets to progress 0.
     */
    private static final int DEFAULT_LABEL_SIZE = 100;
    /**
     * Label size limits, shared by the slider range, clampLabelSize and the reset offset.
     */
    private static final int LABEL_SIZE_MIN = 100;
    private static final int LABEL_SIZE_MAX = 200;
    /**
     * Default index into the hide-labels distance array. The slider starts at 0, so this is also
     * its progress.
     */
    private static final int DEFAULT_HIDE_LABELS_ZOOM_IDX = 3;
    /**
     * Waypoint labels are off by default.
     */
    private static final boolean DEFAULT_WAYPOINT_LABELS = false;

    /**
     * Create GPX appearance settings panel.
     * @param overrideTrackColor  "" or "#RRGGBB" - current per-track colour override
     * @param overrideRouteColor  "" or "#RRGGBB" - current per-route colour override
     */
    public gpx_appearance_settings(Context context,
                                  float initialLineThickness,
                                  int initialLineOpacity,
                                  int initialWaypointSizeDp,
                                  int initialDirectionArrowSizePercent,
                                  boolean initialShowWaypointLabels,
                                  int initialWaypointLabelSizePercent,
                                  int initialHideLabelsZoomSliderIdx,
                                  String overrideTrackColor,
                                  String overrideRouteColor) {
        // Only copies the starting values into state here. The views are created afterwards by
        // buildContent, which reads these fields.
        this.context = context;
        this.curThickness = initialLineThickness;
        this.curOpacity = initialLineOpacity;
        this.curPinSizeDp = initialWaypointSizeDp;
        this.curArrowSizePercent = initialDirectionArrowSizePercent;
        this.curShowWaypointLabels = initialShowWaypointLabels;
        this.curLabelSizePercent = initialWaypointLabelSizePercent;
        this.curHideLabelsZoomIdx = initialHideLabelsZoomSliderIdx;
        // A null override becomes an empty string, so later code can test for "no override" with
        // isEmpty alone.
        this.curTrackOverride = overrideTrackColor != null ? overrideTrackColor : "";
        this.curRouteOverride = overrideRouteColor != null ? overrideRouteColor : "";

        // The root fills its parent. It is created once, and buildContent only swaps its children.
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Builds the whole view tree before the constructor returns, so getView is usable right
        // away. The listener is still null at this point.
        buildContent();
    }

    /**
     * Applies a theme change by rebuilding everything from the current cur* state. Slider
     * positions, toggle states and open palettes survive because they are read back from fields,
     * not from the old views.
     */
    @Override
    public void applyTheme() {
        buildContent();
    }

    /**
     * Clears the root and builds the header, a scrolling list of setting cards and the Reset
     * button. Each slider or section also overwrites the matching view field, so later updates
     * reach the new widgets. Call order matters: theme colours load first, and each override
     * container is assigned before populateOverrideSection runs, because that method returns early
     * on a null container.
     */
    private void buildContent() {
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        // Reads the current state into locals before building. The slider callbacks below write
        // the fields while these locals only provide start positions.
        float thickness = curThickness;
        int opacity = curOpacity;
        int pinSizeDp = curPinSizeDp;
        int arrowSizePercent = curArrowSizePercent;
        boolean showWaypointLabels = curShowWaypointLabels;
        int labelSizePercent = curLabelSizePercent;
        int hideLabelsZoomIdx = curHideLabelsZoomIdx;

        // Container
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Header with back button
        container.addView(createHeader());

        // Scrollable content
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 lets the scroll area take all vertical space left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Line Thickness slider
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_line_thickness),
            v -> String.valueOf(v),
            1, 10, Math.round(thickness),
            v -> {
                // Stores the int slider value as a float. The value label is set to the same text
                // the formatter would give.
                curThickness = v;
                if (thicknessValueView != null) thicknessValueView.setText(String.valueOf(v));
                if (listener != null) listener.onLineThicknessChanged(v);
            },
            tv -> thicknessValueView = tv,
            sb -> thicknessSeekBar = sb,
            Math.round(thickness)
        ));

        // Line Opacity slider
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_line_opacity),
            v -> v + "%",
            10, 100, opacity,
            v -> {
                // Each slider callback follows the same three steps: store the state, update the
                // label, then notify the listener.
                curOpacity = v;
                if (opacityValueView != null) opacityValueView.setText(v + "%");
                if (listener != null) listener.onLineOpacityChanged(v);
            },
            tv -> opacityValueView = tv,
            sb -> opacitySeekBar = sb,
            opacity
        ));

        // Per-track colour override section (container so it can be rebuilt on toggle)
        trackOverrideSection = new LinearLayout(context);
        // Vertical container that populateOverrideSection fills with the toggle row and, when an
        // override is set, the swatch row and palette.
        trackOverrideSection.setOrientation(LinearLayout.VERTICAL);
        trackOverrideSection.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        populateOverrideSection(true);
        content.addView(trackOverrideSection);

        // Per-route colour override section
        routeOverrideSection = new LinearLayout(context);
        routeOverrideSection.setOrientation(LinearLayout.VERTICAL);
        routeOverrideSection.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        populateOverrideSection(false);
        content.addView(routeOverrideSection);

        // Note about overrides - spans the full card width so the text
        // wraps cleanly without awkward column breaks
        content.addView(createOverrideNote());

        // Pin Size slider
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_pin_size),
            v -> v + "dp",
            24, 64, pinSizeDp,
            v -> {
                // Pin size callback. Its value is already inside 24..64 because it comes from
                // slider progress plus the minimum.
                curPinSizeDp = v;
                if (pinSizeValueView != null) pinSizeValueView.setText(v + "dp");
                if (listener != null) listener.onWaypointSizeChanged(v);
            },
            tv -> pinSizeValueView = tv,
            sb -> pinSizeSeekBar = sb,
            pinSizeDp
        ));

        // Direction Arrow Size slider (% scale)
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_arrow_size),
            v -> v + "%",
            ARROW_SIZE_MIN, ARROW_SIZE_MAX, clampArrowSize(arrowSizePercent),
            v -> {
                // Arrow size callback. Only slider moves reach it, so the value is always within
                // 50..200.
                curArrowSizePercent = v;
                if (arrowSizeValueView != null) arrowSizeValueView.setText(v + "%");
                if (listener != null) listener.onDirectionArrowSizeChanged(v);
            },
            tv -> arrowSizeValueView = tv,
            sb -> arrowSizeSeekBar = sb,
            clampArrowSize(arrowSizePercent)
        ));

        // Show Waypoint Names toggle
        waypointLabelsToggle = new ToggleSwitch(context, showWaypointLabels);
        // Label visibility is saved and reported straight away. The toggle has no separate value
        // label to refresh.
        waypointLabelsToggle.setOnToggleListener(isOn -> {
            curShowWaypointLabels = isOn;
            if (listener != null) listener.onShowWaypointLabelsChanged(isOn);
        });
        content.addView(createToggleRow(
            context.getString(R.string.gpx_show_waypoint_labels),
            context.getString(R.string.gpx_show_waypoint_labels_desc),
            createWaypointLabelIcon(),
            waypointLabelsToggle
        ));

        // Waypoint Label Size slider (% scale)
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_label_size),
            v -> v + "%",
            LABEL_SIZE_MIN, LABEL_SIZE_MAX, clampLabelSize(labelSizePercent),
            v -> {
                // Label size callback, receiving 100..200 from the slider.
                curLabelSizePercent = v;
                if (labelSizeValueView != null) labelSizeValueView.setText(v + "%");
                if (listener != null) listener.onWaypointLabelSizeChanged(v);
            },
            tv -> labelSizeValueView = tv,
            sb -> labelSizeSeekBar = sb,
            clampLabelSize(labelSizePercent)
        ));

        // Hide Labels When Zoomed Out slider (discrete km thresholds)
        int clampedHideIdx = clampHideLabelsIdx(hideLabelsZoomIdx);
        // Slider positions are indexes into the distance array, so the slider range is 0 to length
        // minus 1. For example, a six-entry array gives positions 0..5.
        int hideMaxIdx = GpxMapLayerManager.WAYPOINT_LABEL_HIDE_DISTANCES_KM.length - 1;
        content.addView(createSliderCard(
            context.getString(R.string.gpx_appearance_hide_labels_zoom),
            this::formatHideLabelsZoom,
            0, hideMaxIdx, clampedHideIdx,
            v -> {
                // Stores and reports the index, not the distance. The label shows the distance
                // found through formatHideLabelsZoom.
                curHideLabelsZoomIdx = v;
                if (hideLabelsZoomValueView != null) hideLabelsZoomValueView.setText(formatHideLabelsZoom(v));
                if (listener != null) listener.onHideLabelsZoomChanged(v);
            },
            tv -> hideLabelsZoomValueView = tv,
            sb -> hideLabelsZoomSeekBar = sb,
            clampedHideIdx
        ));

        // Reset all settings to defaults - lives at the bottom of the panel
        content.addView(createResetButton());

        // A ScrollView holds one direct child, so all cards are grouped in content first.
        scrollView.addView(content);
        container.addView(scrollView);

        rootLayout.addView(container);
    }

    /** Header with back button and panel title; tapping the header also goes back. */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(R.string.gpx_appearance_title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18f));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(titleView);

        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        DisplayUtils.applyTapFeedback(header);
        return header;
    }

    // -- Helpers -------------------------------------------------------------

    private interface ValueFormatter { String format(int value); }
    private interface SliderCallback { void onValueChanged(int value); }
    private interface ValueViewSetter { void set(TextView tv); }
    private interface SeekBarSetter { void set(SeekBar sb); }

    /**
     * Builds one card with a title, a formatted value label and a seek bar covering min..max.
     * SeekBar progress always starts at 0, so the value is stored as an offset from min. For
     * example, opacity 10..100 gives max 90, a value of 55 gives progress 45, and a drag to
     * progress 45 reports 55. The value argument places the thumb and displayValue sets the label
     * text; every caller passes the same number for both.
     */
    private LinearLayout createSliderCard(String title, ValueFormatter valueFormatter,
                                          int min, int max, int value,
                                          SliderCallback callback,
                                          ValueViewSetter valueViewSetter,
                                          SeekBarSetter seekBarSetter,
                                          int displayValue) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        card.setLayoutParams(cardParams);

        LinearLayout cardContent = new LinearLayout(context);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        cardContent.setBackground(createCardBackground());

        // Title row with current value
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(16f));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(titleView);

        TextView valueView = new TextView(context);
        // Sets the label once here. After that, each slider's own callback updates the label text.
        valueView.setText(valueFormatter.format(displayValue));
        valueView.setTextColor(COLOR_ACCENT);
        valueView.setTextSize(DisplayUtils.sp(16f));
        valueView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(valueView);
        titleRow.addView(valueView);

        // Passes the new label to the caller, which stores it in a field so callbacks and reset
        // can update it.
        valueViewSetter.set(valueView);

        cardContent.addView(titleRow);

        // SeekBar
        SeekBar seekBar = new SeekBar(context);
        // Moves the range to start at zero. For example, 24..64 becomes progress 0..40.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setMinimumHeight(DisplayUtils.dp(64));
        seekBar.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(16), DisplayUtils.dp(16), DisplayUtils.dp(16));

        seekBar.setThumbTintList(ColorStateList.valueOf(COLOR_ACCENT));
        seekBar.setProgressTintList(ColorStateList.valueOf(COLOR_ACCENT));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(COLOR_SEEKBAR_TRACK));

        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtils.dp(64)
        ));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags reach the callback. Calls to setProgress from code, as in
                // resetToDefaults, do not change state or notify the listener from here.
                if (fromUser) {
                    callback.onValueChanged(progress + min);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // Passes the seek bar to the caller so resetToDefaults can set its position later.
        seekBarSetter.set(seekBar);

        cardContent.addView(seekBar);
        card.addView(cardContent);
        return card;
    }

    /**
     * Clamp a direction-arrow-size percent to the supported [50, 200] range.
     */
    private static int clampArrowSize(int percent) {
        // Keeps a value between 50 and 200. For example, 30 becomes 50 and 250 becomes 200.
        return Math.max(ARROW_SIZE_MIN, Math.min(ARROW_SIZE_MAX, percent));
    }

    /** Clamp a waypoint label size percent to the supported [100, 200] range. */
    private static int clampLabelSize(int percent) {
        // Keeps a value between 100 and 200. For example, 80 becomes 100.
        return Math.max(LABEL_SIZE_MIN, Math.min(LABEL_SIZE_MAX, percent));
    }

    /** Clamp a "hide labels when zoomed out" slider index to a valid position. */
    private static int clampHideLabelsIdx(int idx) {
        // Highest valid index. Values below 0 become 0 and values above this become this index.
        int max = GpxMapLayerManager.WAYPOINT_LABEL_HIDE_DISTANCES_KM.length - 1;
        if (idx < 0) return 0;
        if (idx > max) return max;
        return idx;
    }

    /** Format a "hide labels past X" value (km) for the slider's value label, honouring the user's units. */
    private String formatHideLabelsZoom(int sliderIdx) {
        // Clamps first so an out-of-range index cannot cause an array index error.
        int idx = clampHideLabelsIdx(sliderIdx);
        int km = GpxMapLayerManager.WAYPOINT_LABEL_HIDE_DISTANCES_KM[idx];
        // WAYPOINT_LABEL_HIDE_DISTANCES_KM holds kilometres; fall back to plain km
        // when the unit settings are not available yet.
        if (UnitUtils.isInitialized()) {
            // Hands the kilometre value to the unit helper, which formats it for the user's chosen
            // units. Before the helper is set up, the plain fallback below is used.
            return UnitUtils.distanceSmart(km);
        }
        return km + " km";
    }

    /** Theme-aware Reset button shown at the very bottom of the panel. */
    private LinearLayout createResetButton() {
        // Full-width wrapper that centres the button horizontally and spaces it 24dp below the
        // last card.
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        wrapLp.setMargins(0, DisplayUtils.dp(24), 0, DisplayUtils.dp(16));
        wrap.setLayoutParams(wrapLp);

        TextView btn = new TextView(context);
        btn.setText(R.string.gpx_appearance_reset_defaults);
        btn.setTextColor(COLOR_ACCENT);
        btn.setTextSize(DisplayUtils.sp(14f));
        btn.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(btn);
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setPadding(DisplayUtils.dp(24), DisplayUtils.dp(12), DisplayUtils.dp(24), DisplayUtils.dp(12));
        btn.setMinHeight(StandardButton.minHeightPx());

        // Outline pill - transparent fill + accent stroke
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.dp(8));
        bg.setStroke(DisplayUtils.dp(1), COLOR_ACCENT);
        bg.setColor(0x00000000);
        btn.setBackground(bg);

        btn.setClickable(true);
        // A tap resets every setting at once. There is no confirmation step.
        btn.setOnClickListener(v -> resetToDefaults());
        DisplayUtils.applyTapFeedback(btn);

        wrap.addView(btn);
        return wrap;
    }

    /** Restore all sliders/toggles + parent listener callbacks to factory defaults. */
    private void resetToDefaults() {
        // Update backing state
        curThickness = DEFAULT_THICKNESS;
        // Every cur* field goes back to its default first, because the override rebuild below
        // reads these fields.
        curOpacity = DEFAULT_OPACITY;
        curPinSizeDp = DEFAULT_PIN_SIZE;
        curArrowSizePercent = DEFAULT_ARROW_SIZE;
        curShowWaypointLabels = DEFAULT_WAYPOINT_LABELS;
        curLabelSizePercent = DEFAULT_LABEL_SIZE;
        curHideLabelsZoomIdx = DEFAULT_HIDE_LABELS_ZOOM_IDX;
        curTrackOverride = "";
        curRouteOverride = "";
        // Closing both palettes makes the rebuilt override sections show only their toggle rows.
        trackPaletteVisible = false;
        routePaletteVisible = false;

        // Refresh override sections so the swatches and palettes collapse
        populateOverrideSection(true);
        // Both sections are rebuilt from the empty overrides, so each shows only its toggle,
        // switched off.
        populateOverrideSection(false);

        // Update SeekBar + TextView entries via the captured child views
        if (thicknessSeekBar != null) {
            // The thickness slider starts at 1, so default 5 becomes progress 4.
            thicknessSeekBar.setProgress(Math.round(DEFAULT_THICKNESS) - 1);
            if (thicknessValueView != null) thicknessValueView.setText(String.valueOf(Math.round(DEFAULT_THICKNESS)));
        }
        if (opacitySeekBar != null) {
            // Opacity slider max - min = 100 - 10 = 90, default 100 -> progress 90
            opacitySeekBar.setProgress(DEFAULT_OPACITY - 10);
            // The offset 10 here has to match the opacity slider minimum set in buildContent.
            if (opacityValueView != null) opacityValueView.setText(DEFAULT_OPACITY + "%");
        }
        if (pinSizeSeekBar != null) {
            // 24..64 -> 40 steps, default 44 -> progress 20
            pinSizeSeekBar.setProgress(DEFAULT_PIN_SIZE - 24);
            // The offset 24 here has to match the pin slider minimum set in buildContent.
            if (pinSizeValueView != null) pinSizeValueView.setText(DEFAULT_PIN_SIZE + "dp");
        }
        if (arrowSizeSeekBar != null) {
            // 50..200 -> 150 steps, default 100 -> progress 50
            arrowSizeSeekBar.setProgress(DEFAULT_ARROW_SIZE - ARROW_SIZE_MIN);
            if (arrowSizeValueView != null) arrowSizeValueView.setText(DEFAULT_ARROW_SIZE + "%");
        }
        if (labelSizeSeekBar != null) {
            // 100..200 -> 100 steps, default 100 -> progress 0
            labelSizeSeekBar.setProgress(DEFAULT_LABEL_SIZE - LABEL_SIZE_MIN);
            if (labelSizeValueView != null) labelSizeValueView.setText(DEFAULT_LABEL_SIZE + "%");
        }
        if (hideLabelsZoomSeekBar != null) {
            // The hide-labels slider starts at 0, so the index is used as the progress with no
            // offset.
            hideLabelsZoomSeekBar.setProgress(DEFAULT_HIDE_LABELS_ZOOM_IDX);
            if (hideLabelsZoomValueView != null) hideLabelsZoomValueView.setText(formatHideLabelsZoom(DEFAULT_HIDE_LABELS_ZOOM_IDX));
        }
        if (waypointLabelsToggle != null) {
            // Sets the toggle to its default state. The listener call below reports the value on
            // its own.
            waypointLabelsToggle.setOn(DEFAULT_WAYPOINT_LABELS);
        }

        // Notify the listener of the new defaults
        if (listener != null) {
            // Listener calls come after all widgets are updated, in a fixed order. Both overrides
            // are cleared with null, and onResetDefaults comes last, as the interface
            // documentation says.
            listener.onLineThicknessChanged(DEFAULT_THICKNESS);
            listener.onLineOpacityChanged(DEFAULT_OPACITY);
            listener.onWaypointSizeChanged(DEFAULT_PIN_SIZE);
            listener.onDirectionArrowSizeChanged(DEFAULT_ARROW_SIZE);
            listener.onShowWaypointLabelsChanged(DEFAULT_WAYPOINT_LABELS);
            listener.onWaypointLabelSizeChanged(DEFAULT_LABEL_SIZE);
            listener.onHideLabelsZoomChanged(DEFAULT_HIDE_LABELS_ZOOM_IDX);
            listener.onOverrideTrackColorChanged(null);
            listener.onOverrideRouteColorChanged(null);
            listener.onResetDefaults();
        }
    }

    /**
     * Rebuild just the per-track or per-route override section contents.
     * Shows: toggle → colour swatch + name → chevron → expandable palette.
     * Clicking the swatch row expands/collapses the palette.
     */
    private void populateOverrideSection(boolean isTrack) {
        // Rebuilds one override block, chosen by isTrack, from the current state. It always shows
        // the toggle row. When an override is set it also shows a swatch row, and when that
        // palette is open it shows the palette below. The toggle, the swatch row and each palette
        // colour all call this method again after changing state, so the block always matches the
        // fields.
        LinearLayout section = isTrack ? trackOverrideSection : routeOverrideSection;
        // Returns without doing anything if the container does not exist yet. resetToDefaults
        // relies on this before the first build.
        if (section == null) return;
        section.removeAllViews();

        String currentHex = isTrack ? curTrackOverride : curRouteOverride;
        // An empty string means no override. The constructor and setOverride never store null.
        boolean enabled = !currentHex.isEmpty();
        // Each kind has its own fallback colour, shown in the icon while no override is set. It is
        // also passed as the fallback when the stored hex is turned into a colour.
        int defaultColor = isTrack ? 0xFF0000FF : 0xFFFF8800;
        int displayColor = enabled
                ? GpxImportColorOverride.toColorInt(currentHex, defaultColor)
                : defaultColor;

        // The toggle starts on exactly when an override hex is stored.
        ToggleSwitch toggle = new ToggleSwitch(context, enabled);
        toggle.setOnToggleListener(isOn -> {
            // Switching on stores the colour already shown, which is the fallback when no override
            // existed. Switching off stores an empty string, which the listener receives as null.
            String newHex = isOn ? GpxColorPalette.toHex(displayColor) : "";
            setOverride(isTrack, newHex);
            // Collapse palette when toggled
            if (isTrack) trackPaletteVisible = false;
            else routePaletteVisible = false;
            // Rebuilds this same section so the swatch row appears or disappears to match the
            // toggle.
            populateOverrideSection(isTrack);
        });

        String title = isTrack
                ? context.getString(R.string.gpx_override_track_color)
                : context.getString(R.string.gpx_override_route_color);
        String desc = isTrack
                ? context.getString(R.string.gpx_override_track_color_desc)
                : context.getString(R.string.gpx_override_route_color_desc);

        // The row icon is drawn in the current display colour, so it changes when a new colour is
        // picked.
        section.addView(createToggleRow(title, desc, createOverrideIcon(displayColor, isTrack), toggle));

        // Only show the colour swatch when override is enabled
        if (!enabled) return;

        // Colour swatch row - tap to expand/collapse the palette
        LinearLayout swatchRow = new LinearLayout(context);
        // Swatch row: a colour preview, the colour name filling the middle, and a chevron at the
        // end.
        swatchRow.setOrientation(LinearLayout.HORIZONTAL);
        swatchRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        swatchRow.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        swatchRow.setBackground(createCardBackground());
        LinearLayout.LayoutParams swatchRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        swatchRowParams.setMargins(0, 0, 0, DisplayUtils.dp(8));
        swatchRow.setLayoutParams(swatchRowParams);

        ImageView swatchView = new ImageView(context);
        swatchView.setImageDrawable(createRoundedSwatch(displayColor));
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(DisplayUtils.dp(48), DisplayUtils.dp(32));
        swLp.setMargins(0, 0, DisplayUtils.dp(12), 0);
        swatchView.setLayoutParams(swLp);
        swatchRow.addView(swatchView);

        // Weight 1 so the colour name fills the space before the chevron
        TextView nameView = new TextView(context);
        // The colour name comes from the palette helper for the displayed colour.
        nameView.setText(GpxColorPalette.colorName(context, displayColor));
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(DisplayUtils.sp(16f));
        nameView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(nameView);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        swatchRow.addView(nameView);

        // Chevron - always pointing down
        ImageView chevron = new ImageView(context);
        // The chevron always points down; its direction does not change with the palette state.
        chevron.setImageDrawable(createChevronDown());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(24), DisplayUtils.dp(24)));
        swatchRow.addView(chevron);

        // Clicking anywhere on the row toggles the palette
        swatchRow.setClickable(true);
        // Flips the open flag for this kind only and rebuilds, so the track and route palettes
        // open and close on their own.
        swatchRow.setOnClickListener(v -> {
            boolean nowVisible;
            if (isTrack) {
                nowVisible = !trackPaletteVisible;
                trackPaletteVisible = nowVisible;
            } else {
                nowVisible = !routePaletteVisible;
                routePaletteVisible = nowVisible;
            }
            populateOverrideSection(isTrack);
        });
        DisplayUtils.applyTapFeedback(swatchRow);

        section.addView(swatchRow);

        // Collapsible palette - only shown when expanded
        boolean paletteVisible = isTrack ? trackPaletteVisible : routePaletteVisible;
        // Reads the flag again after the swatch row is built. Its value is the one set by the last
        // tap or reset.
        if (paletteVisible) {
            section.addView(createOverridePalette(isTrack, displayColor));
        }
    }

    /**
     * 3-row colour palette grid for per-track / per-route overrides.
     * Tapping a colour sets the override and collapses the palette.
     */
    private LinearLayout createOverridePalette(boolean isTrack, int currentColor) {
        // Palette card that lays out GpxColorPalette.COLORS in up to three rows of four, for at
        // most twelve circles. A tap stores that colour as the override, closes the palette and
        // rebuilds the section.
        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams palLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        palLp.setMargins(0, 0, 0, DisplayUtils.dp(8));
        palette.setLayoutParams(palLp);
        palette.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(12), DisplayUtils.dp(8), DisplayUtils.dp(12));
        palette.setBackground(createCardBackground());

        // There are always three rows. If there are fewer colours, the later rows are still added
        // but stay empty or part-filled.
        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rp.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
            rowLayout.setLayoutParams(rp);

            for (int col = 0; col < 4; col++) {
                // Row-major index into the palette. For example, row 1, column 2 gives 1*4+2 = 6.
                int idx = row * 4 + col;
                // Stops the current row once the palette runs out of colours. Colours past index
                // 11 are never shown.
                if (idx >= GpxColorPalette.COLORS.length) break;
                int color = GpxColorPalette.COLORS[idx];

                FrameLayout frame = new FrameLayout(context);
                int sz = DisplayUtils.dp(40);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(sz, sz);
                fp.setMargins(DisplayUtils.dp(8), 0, DisplayUtils.dp(8), 0);
                frame.setLayoutParams(fp);

                // Circle fills the frame; the current colour is drawn as selected
                ImageView circle = new ImageView(context);
                // A circle is marked selected only when its int value exactly equals the displayed
                // colour, including the alpha byte.
                circle.setImageDrawable(GpxColorPalette.circle(context, color, color == currentColor));
                circle.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ));
                frame.addView(circle);

                frame.setClickable(true);
                // Each click listener captures the colour of its own circle.
                frame.setOnClickListener(v -> {
                    // Stores the colour as a hex string, the same format the constructor receives.
                    String hex = GpxColorPalette.toHex(color);
                    setOverride(isTrack, hex);
                    // Collapse palette after selection
                    if (isTrack) trackPaletteVisible = false;
                    else routePaletteVisible = false;
                    populateOverrideSection(isTrack);
                });
                DisplayUtils.applyTapFeedback(frame);

                rowLayout.addView(frame);
            }

            palette.addView(rowLayout);
        }

        return palette;
    }

    /** Update backing state and notify the listener. */
    private void setOverride(boolean isTrack, String hex) {
        // Changes a null hex to an empty string, so the stored override is never null.
        if (hex == null) hex = "";
        if (isTrack) curTrackOverride = hex;
        else curRouteOverride = hex;
        // The state is stored even without a listener, so the UI stays right when no host is
        // listening.
        if (listener == null) return;
        // Sends null instead of an empty string, because the listener uses null to mean that the
        // override is cleared.
        String finalHex = hex.isEmpty() ? null : hex;
        if (isTrack) listener.onOverrideTrackColorChanged(finalHex);
        else listener.onOverrideRouteColorChanged(finalHex);
    }

    /**
     * Explainer note displayed below the override rows.
     * Styled as a subtle description using the dim text colour and regular font.
     */
    private TextView createOverrideNote() {
        // Full-width note shown once below both override sections, with a 4dp side inset.
        TextView note = new TextView(context);
        note.setText(R.string.gpx_override_color_note);
        note.setTextColor(COLOR_TEXT_DIM);
        note.setTextSize(DisplayUtils.sp(15f));
        note.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(note);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(DisplayUtils.dp(4), 0, DisplayUtils.dp(4), DisplayUtils.dp(8));
        note.setLayoutParams(lp);
        return note;
    }

    /** Chevron pointing down (▾) used as the expand affordance. */
    private Drawable createChevronDown() {
        // Draws a down-pointing V on a square bitmap 24dp wide, using a round-capped stroke in the
        // dim text colour.
        int size = DisplayUtils.dp(24);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float cx = size / 2f;
        float cy = size / 2f;
        // Each arm reaches 20% of the size sideways from the centre. At 24px the arm is 4.8,
        // giving points (7.2, 9.6), (12, 14.4) and (16.8, 9.6).
        float arm = size * 0.20f;
        Path p = new Path();
        p.moveTo(cx - arm, cy - arm * 0.5f);
        p.lineTo(cx, cy + arm * 0.5f);
        p.lineTo(cx + arm, cy - arm * 0.5f);
        canvas.drawPath(p, paint);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        // Uses the shared settings-card toggle row with 8dp passed as its spacing argument, so
        // toggle rows look like the other settings cards.
        return SettingsCard.toggleRow(context, title, description, icon, toggle, DisplayUtils.dp(8));
    }

    /** Create a 40x40 drawable showing a label plaque above a waypoint pin (red teardrop with white dot). */
    private Drawable createWaypointLabelIcon() {
        // Every coordinate is a fraction of the 40dp size, so the drawing scales with screen
        // density.
        int size = DisplayUtils.dp(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 1) Blue label plaque with light text rows
        float plaqueLeft   = size * 0.16f;
        float plaqueRight  = size * 0.84f;
        float plaqueTop    = size * 0.12f;
        float plaqueBottom = size * 0.40f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0F4C81);
        canvas.drawRoundRect(new RectF(plaqueLeft, plaqueTop, plaqueRight, plaqueBottom),
                DisplayUtils.dp(4), DisplayUtils.dp(4), paint);

        // Plaque pointer (little triangle pointing down to the pin) - same color
        Path plaquePtr = new Path();
        // Small triangle under the plaque, from 0.43 to 0.57 of the width, pointing down to 0.49
        // of the height.
        float plaqueMidX = size * 0.5f;
        plaquePtr.moveTo(plaqueMidX - size * 0.07f, plaqueBottom);
        plaquePtr.lineTo(plaqueMidX + size * 0.07f, plaqueBottom);
        plaquePtr.lineTo(plaqueMidX, size * 0.49f);
        plaquePtr.close();
        canvas.drawPath(plaquePtr, paint);

        // Two short light-colored text rows inside the plaque, centred on 0.26 of the height
        paint.setColor(0xFFFFFFFF);
        // Two bars, each 9% of the size tall and centred at 26% of the height, sit inside the
        // plaque, which spans 12% to 40%.
        float rowMid  = size * 0.26f;
        float rowHalf = size * 0.045f;
        float rowTop1 = rowMid - rowHalf;
        float rowBot1 = rowMid + rowHalf;
        float rowL    = size * 0.24f;
        float rowR    = size * 0.46f;
        canvas.drawRect(rowL, rowTop1, rowR, rowBot1, paint);
        canvas.drawRect(size * 0.52f, rowTop1, size * 0.70f, rowBot1, paint);

        // 2) Small red destination pin at the bottom-centre
        float pinCx = 0.5f * size;
        // The pin head is centred at 66% of the height with a radius of 13% of the size.
        float pinCy = 0.66f * size;
        float pinR  = 0.13f * size;
        paint.setColor(0xFFE53935);
        canvas.drawCircle(pinCx, pinCy, pinR, paint);
        Path pinTri = new Path();
        // The triangle tail starts inside the head circle, so the two shapes join into one
        // teardrop. It ends 2.1 radii below the centre. At 40px that is 26.4 + 10.92, about 37.3.
        float triHalf = pinR * 0.7f;
        float triTop  = pinCy + pinR * 0.6f;
        pinTri.moveTo(pinCx - triHalf, triTop);
        pinTri.lineTo(pinCx + triHalf, triTop);
        pinTri.lineTo(pinCx, pinCy + pinR * 2.1f);
        pinTri.close();
        canvas.drawPath(pinTri, paint);
        paint.setColor(0xFFFFFFFF);
        // White centre dot with a radius of 38% of the pin head.
        canvas.drawCircle(pinCx, pinCy, pinR * 0.38f, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /** Colour swatch: rounded rectangle filled with the override colour. */
    private Drawable createRoundedSwatch(int color) {
        // Bitmap sized to fit the 48x32dp ImageView it is shown in.
        int w = DisplayUtils.dp(48);
        int h = DisplayUtils.dp(32);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float r = DisplayUtils.dp(6);
        // The rectangle fills the bitmap with 6dp rounded corners.
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /** Override row icon in the given colour: a zigzag line for tracks, a V with end dots for routes. */
    private Drawable createOverrideIcon(int color, boolean isTrack) {
        // Draws a 40dp square icon in the given colour: a four-point zigzag for tracks, or a V
        // with dots at its ends for routes.
        int size = DisplayUtils.dp(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 11% of the icon size, so the lines stay in proportion at any density.
        paint.setStrokeWidth(size * 0.11f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path path = new Path();
        if (isTrack) {
            // Zigzag - GPS track
            path.moveTo(size * 0.18f, size * 0.70f);
            path.lineTo(size * 0.38f, size * 0.34f);
            path.lineTo(size * 0.58f, size * 0.66f);
            path.lineTo(size * 0.82f, size * 0.30f);
        } else {
            // V shape - GPS route
            path.moveTo(size * 0.22f, size * 0.68f);
            path.lineTo(size * 0.50f, size * 0.36f);
            path.lineTo(size * 0.78f, size * 0.64f);
        }
        canvas.drawPath(path, paint);

        // Draw dots at endpoints
        if (!isTrack) {
            // The dots are drawn at the same two points where the V starts and ends, so if the V
            // coordinates change these must change too.
            paint.setStyle(Paint.Style.FILL);
            float dotR = size * 0.09f;
            canvas.drawCircle(size * 0.22f, size * 0.68f, dotR, paint);
            canvas.drawCircle(size * 0.78f, size * 0.64f, dotR, paint);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Replaces any earlier listener. Passing null stops all callbacks, since every call site
     * checks for null.
     */
    public void setListener(GpxAppearanceListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same root view before and after theme rebuilds.
     */
    public View getView() {
        return rootLayout;
    }

    private Drawable createBackIcon() {
        return DisplayUtils.createBackIconLeft(context);
    }

    /**
     * Each call returns a new drawable, because one drawable instance should not be shared by
     * several views.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.dp(12));
        bg.setColor(COLOR_CARD_BG);
        return bg;
    }

    /**
     * Every title, value and button label uses the bold face, while the override note uses the
     * regular face.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }
}
