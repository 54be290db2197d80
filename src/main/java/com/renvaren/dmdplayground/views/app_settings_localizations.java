/*
 * Builds a unit and language settings screen entirely in code and writes each choice to the
 * UnitUtils singleton. The constructor and applyTheme read the current preferences into fields,
 * then buildContent recreates the whole view tree inside one persistent FrameLayout and keeps each
 * option row in a field. There are six unit groups: distance, altitude, speed, temperature,
 * pressure and time format. A tap goes through a select method that updates the field, persists
 * the choice, repaints the affected rows through updateOptionVisuals and then notifies the
 * optional listener. refreshSelections resyncs from UnitUtils by repainting only the groups whose
 * stored value changed, and every icon is drawn onto a bitmap in the current theme colours.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsPanel;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * App Settings Localizations Panel.
 * Contains the App Language entry and the Distance, Altitude, Speed, Temperature,
 * Pressure and Time Format options.
 */
public class app_settings_localizations implements SettingsPanel, Themeable {
    private static final String TAG = "AppSettingsLocalizations";

    /**
     * Used for every view, string lookup, font lookup and bitmap resource wrapper created by this
     * panel.
     */
    private final Context context;
    /**
     * Final and never replaced: rebuilds clear its children instead, so a parent that added the
     * view returned by getView keeps showing the current content after applyTheme.
     */
    private final FrameLayout rootLayout;
    /**
     * May be null. Every callback site checks for null first, so taps made before setListener
     * still persist their preference but notify nobody.
     */
    private AppSettingsLocalizationsListener listener;

    /**
     * These booleans mirror UnitUtils, with true meaning the metric, Celsius, 24-hour, meters or
     * km/h side. Select methods compare against them to ignore taps on the row that is already
     * chosen, and refreshSelections compares against them to find which groups changed.
     */
    private boolean useMetric;
    private boolean useCelsius;
    private boolean use24h;
    private boolean altitudeMeters;
    private boolean speedKmh;
    /**
     * Matched with "bar", "psi" and "kpa" through constant.equals(pressureUnit), so a null or
     * unknown value simply leaves all three pressure rows unselected rather than throwing.
     */
    private String pressureUnit;

    // Theme-aware colours — refreshed from AppTheme in loadThemeColors().
    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND, COLOR_CARD_BG, COLOR_SELECTED;

    // Option views for selection updates
    private LinearLayout metricOption;
    /**
     * Rows are kept in pairs, with pressure as a trio, and are reassigned on every buildContent.
     * updateOptionVisuals dereferences them without a null check, so they must be built before any
     * select or refresh call; the constructor guarantees this.
     */
    private LinearLayout imperialOption;
    private LinearLayout celsiusOption;
    private LinearLayout fahrenheitOption;
    private LinearLayout time24hOption;
    private LinearLayout time12hOption;
    private LinearLayout altitudeMetersOption;
    private LinearLayout altitudeFeetOption;
    private LinearLayout speedKmhOption;
    private LinearLayout speedMphOption;
    private LinearLayout pressureBarOption;
    private LinearLayout pressurePsiOption;
    private LinearLayout pressureKpaOption;
    // Language row — summary shows the current app language; tapping it notifies the listener.
    private LinearLayout languageOption;

    /**
     * Must run before any view or icon is created, because rows, headers and bitmaps copy these
     * colours when they are built. Calling it alone does not recolour existing views, which is why
     * buildContent calls it and then rebuilds everything.
     */
    private void loadThemeColors() {
        COLOR_ACCENT      = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT        = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM    = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND  = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG     = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED    = AppTheme.dyn(0x6000B4FF, AppTheme.selected());
    }

    /**
     * The constructor loads preferences, creates the root container and builds the content once,
     * so the panel is fully populated and getView is usable as soon as it returns.
     */
    public app_settings_localizations(Context context) {
        this.context = context;
        // Preferences are read before buildContent because each section builder passes these
        // fields as the initial selected flag of its rows.
        this.useMetric = UnitUtils.getInstance().isMetric();
        this.useCelsius = UnitUtils.getInstance().isCelsius();
        this.use24h = UnitUtils.getInstance().is24h();
        this.altitudeMeters = UnitUtils.getInstance().isAltitudeMetric();
        this.speedKmh = UnitUtils.getInstance().isSpeedMetric();
        this.pressureUnit = UnitUtils.getInstance().getPressureUnit();

        rootLayout = new FrameLayout(context);
        // The root fills its parent in both directions; the scroll area inside it relies on that
        // fixed height to size itself.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /** Rebuild with current UnitUtils preferences and theme colors. */
    @Override public void applyTheme() {
        // Re-reads preferences as well as theme colours, so the full rebuild reflects both.
        // Because the Language row is recreated with selected=false, a rebuild also drops its
        // highlight and refreshes its label.
        this.useMetric      = UnitUtils.getInstance().isMetric();
        this.useCelsius     = UnitUtils.getInstance().isCelsius();
        this.use24h         = UnitUtils.getInstance().is24h();
        this.altitudeMeters = UnitUtils.getInstance().isAltitudeMetric();
        this.speedKmh       = UnitUtils.getInstance().isSpeedMetric();
        this.pressureUnit   = UnitUtils.getInstance().getPressureUnit();
        buildContent();
    }

    private void buildContent() {
        // Colours are loaded before anything is created. The old children are then discarded, and
        // the option fields are overwritten as each section is rebuilt below.
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        // Main vertical layout
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The main column stacks the fixed header above the scrolling sections.
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Header with back button
        LinearLayout header = createHeader();
        mainLayout.addView(header);

        // Scrollable content
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll area take all vertical space left below the
        // header, rather than growing past the screen with its content.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f));
        // Stretches short content to at least the viewport height, so the panel background fills
        // the whole area when all sections fit.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        // Sections are added in the order they appear on screen; each builder also assigns the row
        // fields for its group as a side effect.
        scrollContent.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));

        // App Language
        scrollContent.addView(createLanguageSection());
        // Distance section
        scrollContent.addView(createDistanceSection());
        // Altitude section
        scrollContent.addView(createAltitudeSection());
        // Speed section
        scrollContent.addView(createSpeedSection());
        // Temperature section
        scrollContent.addView(createTemperatureSection());
        // Pressure section
        scrollContent.addView(createPressureSection());
        // Time Format section
        scrollContent.addView(createTimeFormatSection());

        // A ScrollView takes a single direct child, which is why every section goes into
        // scrollContent first.
        scrollView.addView(scrollContent);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        // PanelHeaderStyle supplies the header look; the back button and title are added as its
        // children in order.
        PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        // Both this button and the whole header row call onBackTap, giving a larger touch target
        // for going back.
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        // Title
        TextView title = new TextView(context);
        title.setText(R.string.localizations_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);

        // Make header clickable to go back
        header.setClickable(true);
        // The header is made clickable before applyTapFeedback so that the feedback has a
        // clickable view to react to.
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    /*
     * Language entry — mirrors createDistanceSection's header title + card layout. Summary
     * shows the current app language, or the follow-system phrasing when following the
     * device locale.
     */
    private LinearLayout createLanguageSection() {
        // Uses the same margin, accent header and rounded card as the unit sections, but holds a
        // single row with no check mark because it never starts selected.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header label — matches style of "Distance" / "Temperature" headers below.
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.app_settings_language);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Title carries the live value — either the follow-system summary or the picked
        // locale's display name.
        languageOption = createOptionItem(
                currentLanguageLabel(),
                context.getString(R.string.app_settings_language_desc),
                createGlobeIcon(),
                false);
        // A tap highlights the row first and then notifies the listener. No preference is written
        // here, and the highlight stays until clearSelection, setLanguageSelected(false) or a
        // rebuild.
        languageOption.setOnClickListener(v -> {
            setLanguageSelected(true);
            if (listener != null) listener.onLanguageTap();
        });
        DisplayUtils.applyTapFeedback(languageOption);
        optionsContainer.addView(languageOption);

        section.addView(optionsContainer);
        return section;
    }

    private String currentLanguageLabel() {
        // When the app follows the device locale, the label is the follow-system summary string
        // with the system locale's display name inserted. Otherwise it is the display name of the
        // stored language tag.
        if (com.renvaren.dmdplayground.utils.AppLocale.isFollowingSystem()) {
            return context.getString(R.string.app_language_follow_system_summary,
                    com.renvaren.dmdplayground.utils.AppLocale.displayName(
                            com.renvaren.dmdplayground.utils.AppLocale
                                    .systemLocale().toLanguageTag()));
        }
        return com.renvaren.dmdplayground.utils.AppLocale
                .displayName(com.renvaren.dmdplayground.utils.AppLocale.getCurrentTag());
    }

    /** Sets the selected state of the Language row (card uses the shared tint bg). */
    public void setLanguageSelected(boolean selected) {
        // The guard keeps this public method harmless if it is called before the row exists. Only
        // the background is swapped; no check icon is added or removed.
        if (languageOption != null) {
            languageOption.setBackground(createOptionBackground(selected));
        }
    }

    /** Clears the Language row's selected state. */
    public void clearSelection() {
        // Only the Language row has a selectable highlight outside the radio groups, so clearing
        // means un-tinting that row.
        setLanguageSelected(false);
    }

    /**
     * Refreshes the Language option's label with the current app language.
     */
    public void updateLanguageLabel() {
        if (languageOption == null) return;
        // Relies on the child order set by createOptionItem: child 0 is the icon, child 1 is the
        // text column, and the text column's child 0 is the title. Changing that order breaks this
        // cast chain.
        LinearLayout textCol = (LinearLayout) languageOption.getChildAt(1);
        TextView titleView = (TextView) textCol.getChildAt(0);
        titleView.setText(currentLanguageLabel());
    }

    private LinearLayout createDistanceSection() {
        // Builds the section skeleton shared by every group: a vertical section with 8dp top and
        // bottom margins, an accent header label, and a rounded card with 4dp padding holding the
        // rows.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_distance);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Metric option
        metricOption = createOptionItem(
                context.getString(R.string.localizations_metric),
                context.getString(R.string.localizations_metric_desc),
                createRulerIcon(),
                useMetric);
        // Each row passes a fixed value to the select method, so tapping Metric always requests
        // true and Imperial always requests false, whatever the current state.
        metricOption.setOnClickListener(v -> selectDistanceUnit(true));
        DisplayUtils.applyTapFeedback(metricOption);
        optionsContainer.addView(metricOption);

        // Imperial option
        imperialOption = createOptionItem(
                context.getString(R.string.localizations_imperial),
                context.getString(R.string.localizations_imperial_desc),
                createRulerIcon(),
                !useMetric);
        // The initial flag is !useMetric, so exactly one of the two rows starts selected and
        // carries a check mark.
        imperialOption.setOnClickListener(v -> selectDistanceUnit(false));
        DisplayUtils.applyTapFeedback(imperialOption);
        optionsContainer.addView(imperialOption);

        section.addView(optionsContainer);
        return section;
    }

    private LinearLayout createTemperatureSection() {
        // Same skeleton as the distance section. The Celsius and Fahrenheit rows take useCelsius
        // and its negation, and both use the thermometer icon.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_temperature);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Celsius option
        celsiusOption = createOptionItem(
                context.getString(R.string.localizations_celsius),
                context.getString(R.string.localizations_celsius_desc),
                createThermometerIcon(),
                useCelsius);
        celsiusOption.setOnClickListener(v -> selectTemperatureUnit(true));
        DisplayUtils.applyTapFeedback(celsiusOption);
        optionsContainer.addView(celsiusOption);

        // Fahrenheit option
        fahrenheitOption = createOptionItem(
                context.getString(R.string.localizations_fahrenheit),
                context.getString(R.string.localizations_fahrenheit_desc),
                createThermometerIcon(),
                !useCelsius);
        fahrenheitOption.setOnClickListener(v -> selectTemperatureUnit(false));
        DisplayUtils.applyTapFeedback(fahrenheitOption);
        optionsContainer.addView(fahrenheitOption);

        section.addView(optionsContainer);
        return section;
    }

    private LinearLayout createAltitudeSection() {
        // Same skeleton. The meters and feet rows are driven by altitudeMeters and both show the
        // mountain icon.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_altitude);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Meters option
        altitudeMetersOption = createOptionItem(
                context.getString(R.string.localizations_altitude_meters),
                context.getString(R.string.localizations_altitude_meters_desc),
                createMountainIcon(),
                altitudeMeters);
        altitudeMetersOption.setOnClickListener(v -> selectAltitudeUnit(true));
        DisplayUtils.applyTapFeedback(altitudeMetersOption);
        optionsContainer.addView(altitudeMetersOption);

        // Feet option
        altitudeFeetOption = createOptionItem(
                context.getString(R.string.localizations_altitude_feet),
                context.getString(R.string.localizations_altitude_feet_desc),
                createMountainIcon(),
                !altitudeMeters);
        altitudeFeetOption.setOnClickListener(v -> selectAltitudeUnit(false));
        DisplayUtils.applyTapFeedback(altitudeFeetOption);
        optionsContainer.addView(altitudeFeetOption);

        section.addView(optionsContainer);
        return section;
    }

    private void selectAltitudeUnit(boolean meters) {
        // Re-tapping the current unit does nothing: no write, no repaint, no callback. Otherwise
        // the order is field, then UnitUtils, then visuals, then listener, so a listener that
        // reads UnitUtils already sees the new value.
        if (altitudeMeters != meters) {
            altitudeMeters = meters;
            UnitUtils.getInstance().setAltitudeUnit(meters);

            // Update visuals
            updateOptionVisuals(altitudeMetersOption, meters);
            updateOptionVisuals(altitudeFeetOption, !meters);

            if (listener != null) {
                listener.onAltitudeUnitChanged(meters);
            }
        }
    }

    private LinearLayout createSpeedSection() {
        // Same skeleton. The km/h and mph rows are driven by speedKmh and share the gauge icon.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_speed);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // km/h option
        speedKmhOption = createOptionItem(
                context.getString(R.string.localizations_speed_kmh),
                context.getString(R.string.localizations_speed_kmh_desc),
                createSpeedIcon(),
                speedKmh);
        speedKmhOption.setOnClickListener(v -> selectSpeedUnit(true));
        DisplayUtils.applyTapFeedback(speedKmhOption);
        optionsContainer.addView(speedKmhOption);

        // mph option
        speedMphOption = createOptionItem(
                context.getString(R.string.localizations_speed_mph),
                context.getString(R.string.localizations_speed_mph_desc),
                createSpeedIcon(),
                !speedKmh);
        speedMphOption.setOnClickListener(v -> selectSpeedUnit(false));
        DisplayUtils.applyTapFeedback(speedMphOption);
        optionsContainer.addView(speedMphOption);

        section.addView(optionsContainer);
        return section;
    }

    private void selectSpeedUnit(boolean kmh) {
        // Follows the same guarded order as the other selectors: update the field, persist it,
        // repaint both rows, then notify the listener.
        if (speedKmh != kmh) {
            speedKmh = kmh;
            UnitUtils.getInstance().setSpeedUnit(kmh);

            // Update visuals
            updateOptionVisuals(speedKmhOption, kmh);
            updateOptionVisuals(speedMphOption, !kmh);

            if (listener != null) {
                listener.onSpeedUnitChanged(kmh);
            }
        }
    }

    private LinearLayout createPressureSection() {
        // Three-way group. Each row's selected flag is an exact, case-sensitive string match of
        // pressureUnit.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_pressure);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Bar option
        pressureBarOption = createOptionItem(
                context.getString(R.string.localizations_pressure_bar),
                context.getString(R.string.localizations_pressure_bar_desc),
                createPressureIcon(),
                "bar".equals(pressureUnit));
        // These literal unit strings must stay identical to the ones tested in selectPressureUnit
        // and refreshSelections, or the rows and the stored value will drift apart.
        pressureBarOption.setOnClickListener(v -> selectPressureUnit("bar"));
        DisplayUtils.applyTapFeedback(pressureBarOption);
        optionsContainer.addView(pressureBarOption);

        // PSI option
        pressurePsiOption = createOptionItem(
                context.getString(R.string.localizations_pressure_psi),
                context.getString(R.string.localizations_pressure_psi_desc),
                createPressureIcon(),
                "psi".equals(pressureUnit));
        pressurePsiOption.setOnClickListener(v -> selectPressureUnit("psi"));
        DisplayUtils.applyTapFeedback(pressurePsiOption);
        optionsContainer.addView(pressurePsiOption);

        // kPa option
        pressureKpaOption = createOptionItem(
                context.getString(R.string.localizations_pressure_kpa),
                context.getString(R.string.localizations_pressure_kpa_desc),
                createPressureIcon(),
                "kpa".equals(pressureUnit));
        pressureKpaOption.setOnClickListener(v -> selectPressureUnit("kpa"));
        DisplayUtils.applyTapFeedback(pressureKpaOption);
        optionsContainer.addView(pressureKpaOption);

        section.addView(optionsContainer);
        return section;
    }

    private void selectPressureUnit(String unit) {
        // A null current unit always counts as different, so the first selection is accepted and
        // persisted. For example, going from "psi" to "bar" repaints Bar as selected and PSI and
        // kPa as unselected.
        if (pressureUnit == null || !pressureUnit.equals(unit)) {
            pressureUnit = unit;
            UnitUtils.getInstance().setPressureUnit(unit);

            // Update visuals
            updateOptionVisuals(pressureBarOption, "bar".equals(unit));
            updateOptionVisuals(pressurePsiOption, "psi".equals(unit));
            updateOptionVisuals(pressureKpaOption, "kpa".equals(unit));

            if (listener != null) {
                listener.onPressureUnitChanged(unit);
            }
        }
    }

    private LinearLayout createTimeFormatSection() {
        // Same skeleton. The 24-hour and 12-hour rows are driven by use24h and share the clock
        // icon.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.setLayoutParams(sectionParams);

        // Header
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.localizations_time_format);
        headerTitle.setTextColor(COLOR_ACCENT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        section.addView(headerTitle);

        // Options container
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setBackground(createCardBackground());
        optionsContainer.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // 24-hour option
        time24hOption = createOptionItem(
                context.getString(R.string.localizations_24hour),
                context.getString(R.string.localizations_24hour_desc),
                createClockIcon(),
                use24h);
        time24hOption.setOnClickListener(v -> selectTimeFormat(true));
        DisplayUtils.applyTapFeedback(time24hOption);
        optionsContainer.addView(time24hOption);

        // 12-hour option
        time12hOption = createOptionItem(
                context.getString(R.string.localizations_12hour),
                context.getString(R.string.localizations_12hour_desc),
                createClockIcon(),
                !use24h);
        time12hOption.setOnClickListener(v -> selectTimeFormat(false));
        DisplayUtils.applyTapFeedback(time12hOption);
        optionsContainer.addView(time12hOption);

        section.addView(optionsContainer);
        return section;
    }

    private LinearLayout createOptionItem(String title, String description,
                                          Drawable icon, boolean selected) {
        // Child order is fixed: icon at index 0, text column at index 1, and an optional check
        // mark at index 2 only when selected. updateLanguageLabel and updateOptionVisuals both
        // depend on this order.
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        item.setLayoutParams(itemParams);
        // The 72dp minimum height keeps rows the same size even when a description is short.
        item.setMinimumHeight(DisplayUtils.dp(72));
        item.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(12),
                DisplayUtils.dp(12), DisplayUtils.dp(12));
        // The background tint is the selected colour or fully transparent. The card colour behind
        // it shows through unselected rows.
        item.setBackground(createOptionBackground(selected));
        item.setClickable(true);

        // Icon
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40), DisplayUtils.dp(40));
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        item.addView(iconView);

        // Text container
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // A zero width with weight 1 lets the text column absorb all space between the 40dp icon
        // and the optional 24dp check, so long text wraps instead of pushing the check off the
        // row.
        textContainer.setLayoutParams(textParams);

        // Title
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18f));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        textContainer.addView(titleView);

        // Description
        TextView descView = new TextView(context);
        descView.setText(description);
        descView.setTextColor(COLOR_TEXT_DIM);
        descView.setTextSize(DisplayUtils.sp(15f));
        descView.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descView);
        textContainer.addView(descView);

        item.addView(textContainer);

        // Check icon (visible if selected)
        if (selected) {
            // The check is appended last, so it becomes the third child that updateOptionVisuals
            // later removes or re-adds.
            ImageView checkView = new ImageView(context);
            checkView.setImageDrawable(createCheckIcon());
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(24), DisplayUtils.dp(24));
            checkView.setLayoutParams(checkParams);
            item.addView(checkView);
        }

        return item;
    }

    private void selectDistanceUnit(boolean metric) {
        // A tap on the already selected row returns early. Otherwise the new value is persisted,
        // both rows are repainted and the listener receives the new flag.
        if (useMetric != metric) {
            useMetric = metric;
            UnitUtils.getInstance().setUseMetric(metric);

            // Update visuals
            updateOptionVisuals(metricOption, metric);
            updateOptionVisuals(imperialOption, !metric);

            if (listener != null) {
                listener.onDistanceUnitChanged(metric);
            }
        }
    }

    private void selectTemperatureUnit(boolean celsius) {
        // Same guarded sequence as the distance selector: no-op when unchanged, otherwise update
        // the field, write it, repaint, then notify.
        if (useCelsius != celsius) {
            useCelsius = celsius;
            UnitUtils.getInstance().setUseCelsius(celsius);

            // Update visuals
            updateOptionVisuals(celsiusOption, celsius);
            updateOptionVisuals(fahrenheitOption, !celsius);

            if (listener != null) {
                listener.onTemperatureUnitChanged(celsius);
            }
        }
    }

    private void selectTimeFormat(boolean is24h) {
        // Same guarded sequence for the time format: field, UnitUtils, both rows' visuals, then
        // onTimeFormatChanged.
        if (use24h != is24h) {
            use24h = is24h;
            UnitUtils.getInstance().setUse24h(is24h);

            // Update visuals
            updateOptionVisuals(time24hOption, is24h);
            updateOptionVisuals(time12hOption, !is24h);

            if (listener != null) {
                listener.onTimeFormatChanged(is24h);
            }
        }
    }

    private void updateOptionVisuals(LinearLayout option, boolean selected) {
        // A fresh background drawable is created on each call, so rows never share one mutable
        // drawable.
        option.setBackground(createOptionBackground(selected));

        // Update/add/remove check icon
        int childCount = option.getChildCount();
        // A row with more than two children has a trailing check. For example, a selected row has
        // three children, so child 2 is removed; an unselected row has two, so nothing is removed.
        // Removing before re-adding means repeated calls never stack two checks.
        if (childCount > 2) {
            View lastChild = option.getChildAt(childCount - 1);
            if (lastChild instanceof ImageView) {
                option.removeViewAt(childCount - 1);
            }
        }

        // Adds a freshly drawn check at the end for a selected row. A deselected row is left with
        // only its icon and text.
        if (selected) {
            ImageView checkView = new ImageView(context);
            checkView.setImageDrawable(createCheckIcon());
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(24), DisplayUtils.dp(24));
            checkView.setLayoutParams(checkParams);
            option.addView(checkView);
        }
    }

    // Icon creation methods

    private Drawable createBackIcon() {
        // Draws a left-pointing chevron. For a 72 px bitmap, arrowSize is 21.6, so the stroke runs
        // from (46.8, 14.4) to the tip at (25.2, 36) and back out to (46.8, 57.6).
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.3f;

        // Draw back arrow (chevron-left)
        Path arrow = new Path();
        arrow.moveTo(cx + arrowSize * 0.5f, cy - arrowSize);
        arrow.lineTo(cx - arrowSize * 0.5f, cy);
        arrow.lineTo(cx + arrowSize * 0.5f, cy + arrowSize);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createCheckIcon() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path check = new Path();
        // The check mark runs from 20% across and 50% down, to 40% and 70%, then up to 80% and
        // 30%. In a 72 px bitmap that is (14.4, 36) to (28.8, 50.4) to (57.6, 21.6).
        check.moveTo(size * 0.2f, size * 0.5f);
        check.lineTo(size * 0.4f, size * 0.7f);
        check.lineTo(size * 0.8f, size * 0.3f);
        canvas.drawPath(check, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Globe glyph for the Language option row. */
    private Drawable createGlobeIcon() {
        // Uses the accent colour, unlike the unit icons which use the text colour. For a 100 px
        // bitmap, r is 35, so the meridian oval spans x 32.5 to 67.5 and y 15 to 85 inside the 35
        // px circle.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.35f;
        // Outer circle.
        canvas.drawCircle(cx, cy, r, paint);
        // Horizontal equator line.
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        // Inner vertical ellipse (meridian line).
        canvas.drawOval(new android.graphics.RectF(cx - r * 0.5f, cy - r, cx + r * 0.5f, cy + r), paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createRulerIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Draw ruler shape
        float left = size * 0.15f;
        float top = size * 0.3f;
        float right = size - size * 0.15f;
        float bottom = size * 0.7f;

        RectF rect = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rect, DisplayUtils.dp(2), DisplayUtils.dp(2), paint);

        // Draw measurement marks
        float step = (right - left) / 6;
        // The ruler body spans 15% to 85% of the width. Dividing it into six steps gives five
        // interior marks; at 100 px the step is about 11.67, placing marks near x 26.7, 38.3, 50,
        // 61.7 and 73.3.
        for (int i = 1; i <= 5; i++) {
            float x = left + i * step;
            float markTop = top;
            // Even marks reach half the ruler height and odd marks 30%. At 100 px the body is 40
            // tall, so marks drop 20 and 12 px from the top edge.
            float markBottom = top + (i % 2 == 0 ? (bottom - top) * 0.5f : (bottom - top) * 0.3f);
            canvas.drawLine(x, markTop, x, markBottom, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createThermometerIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));

        float cx = size / 2f;
        // At 100 px the tube spans x 38 to 62 and y 10 to 60, and the bulb is centred at y 75 with
        // radius 15, just below the tube.
        float tubeWidth = size * 0.12f;
        float tubeTop = size * 0.1f;
        float tubeBottom = size * 0.6f;
        float bulbRadius = size * 0.15f;
        float bulbCenterY = size * 0.75f;

        // Draw tube
        RectF tube = new RectF(cx - tubeWidth, tubeTop, cx + tubeWidth, tubeBottom);
        canvas.drawRoundRect(tube, tubeWidth, tubeWidth, paint);

        // Draw bulb
        canvas.drawCircle(cx, bulbCenterY, bulbRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        // setAlpha changes only the paint's alpha, so the inner bulb fill and the mercury column
        // below draw translucent until the alpha is reset.
        paint.setAlpha(180);
        canvas.drawCircle(cx, bulbCenterY, bulbRadius * 0.55f, paint);

        // Fill mercury in tube
        paint.setStyle(Paint.Style.FILL);
        // The mercury top sits at 0.6 times tubeBottom, so at 100 px it runs from y 36 down to the
        // bulb centre at 75, with a width of plus or minus 4.8 px around the centre.
        float mercuryTop = tubeBottom * 0.6f;
        RectF mercury = new RectF(cx - tubeWidth * 0.4f, mercuryTop,
                cx + tubeWidth * 0.4f, bulbCenterY);
        canvas.drawRect(mercury, paint);

        // Draw degree marks
        paint.setStyle(Paint.Style.STROKE);
        // Alpha goes back to fully opaque before the degree marks are drawn, so the marks are not
        // faded like the fill.
        paint.setAlpha(255);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        float markX = cx + tubeWidth + DisplayUtils.dp(2);
        float markLen = DisplayUtils.dp(4);
        // The tube length is split into quarters and the marks are offset by 30% of a quarter. At
        // 100 px the four marks fall at y 13.75, 26.25, 38.75 and 51.25, just right of the tube.
        float spacing = (tubeBottom - tubeTop) / 4;
        for (int i = 0; i <= 3; i++) {
            float y = tubeTop + i * spacing + spacing * 0.3f;
            canvas.drawLine(markX, y, markX + markLen, y, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createClockIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));

        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.35f;

        // Draw clock circle
        canvas.drawCircle(cx, cy, radius, paint);

        // Draw clock hands
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Hour hand (pointing up-left, ~10 o'clock)
        float hourAngle = (float) Math.toRadians(-60);
        float hourLen = radius * 0.5f;
        // The angles are measured clockwise from twelve o'clock, so x uses sin and y subtracts
        // cos. At 100 px, -60 degrees with a length of 17.5 ends near (34.8, 41.3), which is ten
        // o'clock.
        canvas.drawLine(cx, cy, cx + hourLen * (float)Math.sin(hourAngle),
                cy - hourLen * (float)Math.cos(hourAngle), paint);

        // Minute hand (pointing right, ~2 o'clock)
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        float minAngle = (float) Math.toRadians(60);
        float minLen = radius * 0.75f;
        // The minute hand uses +60 degrees with a length of 26.25 at 100 px and ends near (72.7,
        // 36.9), which is two o'clock, drawn thinner than the hour hand.
        canvas.drawLine(cx, cy, cx + minLen * (float)Math.sin(minAngle),
                cy - minLen * (float)Math.cos(minAngle), paint);

        // Center dot
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.dp(2), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSpeedIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Draw speedometer gauge (semicircle)
        float cx = size / 2f;
        // The pivot sits slightly below centre, at 58% of the height, so the upper semicircle
        // fits. At 100 px its top reaches y 22 and it spans x 14 to 86.
        float cy = size * 0.58f;
        float radius = size * 0.36f;

        // Gauge arc (semicircle from 180° to 0°)
        RectF gaugeRect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles run clockwise from three o'clock, so starting at 180 and sweeping 180
        // traces the upper half of the circle from left to right.
        canvas.drawArc(gaugeRect, 180, 180, false, paint);

        // Draw needle pointing up-right (high speed)
        float needleX = size * 0.72f;
        // The needle runs from the pivot (50, 58) to (72, 34) at 100 px, pointing into the upper
        // right of the gauge.
        float needleY = size * 0.34f;
        canvas.drawLine(cx, cy, needleX, needleY, paint);

        // Center pivot
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.dp(2.5f), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createMountainIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Draw mountain peaks
        float bottom = size * 0.78f;
        float peakY = size * 0.22f;
        float leftX = size * 0.1f;
        float midX = size * 0.35f;
        float rightX = size * 0.48f;
        float farRightX = size * 0.65f;
        float farRightBottom = size * 0.9f;

        Path mountain = new Path();
        // A single open stroke draws both peaks: it rises to a small peak at 35% across, dips to a
        // valley, climbs to the main peak at 65% across and 22% down, then descends to the right
        // edge area.
        mountain.moveTo(leftX, bottom);
        mountain.lineTo(midX, size * 0.45f);  // First small peak
        mountain.lineTo(rightX, size * 0.6f);  // Valley
        mountain.lineTo(farRightX, peakY);     // Main peak
        mountain.lineTo(farRightBottom, bottom);
        canvas.drawPath(mountain, paint);

        // Filled snow cap on the main peak
        paint.setStyle(Paint.Style.FILL);
        // Switching to fill style turns this closed triangle, anchored at the main peak, into a
        // solid cap that is drawn over the outline.
        Path snowCap = new Path();
        snowCap.moveTo(farRightX, peakY);
        snowCap.lineTo(bottom, size * 0.27f);
        snowCap.lineTo(farRightX, size * 0.32f);
        snowCap.close();
        canvas.drawPath(snowCap, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createPressureIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));

        float cx = size / 2f;
        // At 100 px the outer gauge ring is centred at (50, 60) with radius 32, and the inner ring
        // has radius 16.
        float gaugeY = size * 0.6f;
        float gaugeRadius = size * 0.32f;

        // Draw gauge outline
        canvas.drawCircle(cx, gaugeY, gaugeRadius, paint);

        // Draw inner circle (gauge center)
        canvas.drawCircle(cx, gaugeY, gaugeRadius * 0.5f, paint);

        // Draw small pressure indicator above the gauge
        float indicatorX = size * 0.5f;
        // The indicator circle is centred 38% of the size above the gauge centre, which is y 22 at
        // 100 px, with radius 13.
        float indicatorY = gaugeY - size * 0.38f;
        float indicatorRadius = size * 0.13f;
        canvas.drawCircle(indicatorX, indicatorY, indicatorRadius, paint);

        // Draw bar (like pressure measurement)
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Small bar extending from indicator
        float barLength = indicatorRadius * 0.85f;
        double barAngle = (float) Math.toRadians(40);
        // The short bar leans 40 degrees clockwise from vertical. At 100 px its length is about
        // 11.05, ending near (57.1, 13.5).
        float barEndX = indicatorX + barLength * (float) Math.sin(barAngle);
        float barEndY = indicatorY - barLength * (float) Math.cos(barAngle);
        canvas.drawLine(indicatorX, indicatorY, barEndX, barEndY, paint);

        // Vertical line connecting to gauge
        canvas.drawLine(indicatorX, indicatorY + indicatorRadius, indicatorX, gaugeY - gaugeRadius, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Each call returns a new drawable, so every section card gets its own rounded 12dp background
     * in the current card colour.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_CARD_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    private GradientDrawable createOptionBackground(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        // Unselected rows are fully transparent rather than colourless-opaque, so the card colour
        // shows through, while the 8dp corners keep the selected tint rounded inside the 12dp
        // card.
        drawable.setColor(selected ? COLOR_SELECTED : 0x00000000);
        drawable.setCornerRadius(DisplayUtils.dp(8));
        return drawable;
    }

    private Typeface getCustomTypeface() {
        // Bold is used for the screen title, section headers and row titles; the regular face is
        // used only for row descriptions.
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * Sets the listener for panel events.
     */
    public void setListener(AppSettingsLocalizationsListener listener) {
        // Replaces any earlier listener. Passing null silences callbacks but does not stop taps
        // from persisting preferences.
        this.listener = listener;
    }

    /**
     * Refresh the panel to reflect the current unit preferences.
     */
    public void refreshSelections() {
        // All six values are read up front. Each group is then compared with its field and
        // repainted only if it differs; this method neither rebuilds views nor touches the
        // language label or colours.
        boolean newMetric  = UnitUtils.getInstance().isMetric();
        boolean newCelsius = UnitUtils.getInstance().isCelsius();
        boolean new24h     = UnitUtils.getInstance().is24h();
        boolean newAltitudeMeters = UnitUtils.getInstance().isAltitudeMetric();
        boolean newSpeedKmh       = UnitUtils.getInstance().isSpeedMetric();
        String  newPressure       = UnitUtils.getInstance().getPressureUnit();

        // Repainting both rows of a pair keeps exactly one check in the group. No listener is
        // called here, since the change came from preferences rather than a tap.
        if (useMetric != newMetric) {
            useMetric = newMetric;
            updateOptionVisuals(metricOption, useMetric);
            updateOptionVisuals(imperialOption, !useMetric);
        }
        if (useCelsius != newCelsius) {
            useCelsius = newCelsius;
            updateOptionVisuals(celsiusOption, useCelsius);
            updateOptionVisuals(fahrenheitOption, !useCelsius);
        }
        if (use24h != new24h) {
            use24h = new24h;
            updateOptionVisuals(time24hOption, use24h);
            updateOptionVisuals(time12hOption, !use24h);
        }
        if (altitudeMeters != newAltitudeMeters) {
            altitudeMeters = newAltitudeMeters;
            updateOptionVisuals(altitudeMetersOption, altitudeMeters);
            updateOptionVisuals(altitudeFeetOption, !altitudeMeters);
        }
        if (speedKmh != newSpeedKmh) {
            speedKmh = newSpeedKmh;
            updateOptionVisuals(speedKmhOption, speedKmh);
            updateOptionVisuals(speedMphOption, !speedKmh);
        }
        // A null pressure unit from UnitUtils is ignored, leaving the current rows as they are.
        // Any other new value repaints all three pressure rows against it.
        if (newPressure != null && !newPressure.equals(pressureUnit)) {
            pressureUnit = newPressure;
            updateOptionVisuals(pressureBarOption, "bar".equals(pressureUnit));
            updateOptionVisuals(pressurePsiOption, "psi".equals(pressureUnit));
            updateOptionVisuals(pressureKpaOption, "kpa".equals(pressureUnit));
        }
    }

    /**
     * Gets the root view for this panel.
     * Use this to add the panel to a parent container.
     */
    public View getView() {
        // Always returns the same FrameLayout instance, whose children are swapped by buildContent
        // on every rebuild.
        return rootLayout;
    }

    @Override
    public String getPanelId() {
        // A fixed identifier for this panel, returned unchanged on every call.
        return "app_settings_localizations";
    }

    @Override
    public void reloadFromPrefs() {
        // A preferences reload only resyncs selection marks through refreshSelections. A theme
        // change needs applyTheme, which rebuilds the whole view tree.
        refreshSelections();
    }

    /**
     * Interface for panel events.
     */
    public interface AppSettingsLocalizationsListener {
        /** User pressed back. */
        void onBackTap();
        /** User selected a distance unit. */
        void onDistanceUnitChanged(boolean useMetric);
        /** User selected a temperature unit. */
        void onTemperatureUnitChanged(boolean useCelsius);
        /** User selected a time format. */
        void onTimeFormatChanged(boolean use24h);
        /** User selected an altitude unit. */
        default void onAltitudeUnitChanged(boolean altitudeMeters) {}
        /** User tapped the App Language row. */
        default void onLanguageTap() {}
        /** User selected a speed unit. */
        default void onSpeedUnitChanged(boolean speedKmh) {}
        /** User selected a pressure unit. */
        default void onPressureUnitChanged(String pressureUnit) {}
    }
}
