/*
 * Builds a fullscreen, scrollable options panel for a route being navigated, entirely in code, and
 * passes each tap to a NavOptionsListener. buildContent reads the theme colors, clears the one
 * root FrameLayout and rebuilds the header and eight sections. It runs from the constructor and
 * again from applyTheme, so every view field is replaced on each rebuild. Route color is handled
 * here: a palette pick or a reset writes the user color on the GpxRoute, redraws the swatch and
 * its name, tells the listener, then closes the palette. The other buttons only call the listener,
 * which may be null, so taps before setListener do nothing. The profile label can be refreshed
 * from outside through updateProfileDisplay.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxColorUtils;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Navigation Options view controller.
 * Fullscreen panel with track color, routing profile, finish navigation, and
 * export as GPX in one scrollable column.
 */
public class nav_options_view implements Themeable {

    /**
     * Callbacks fired by the panel's taps. Each is called only when a listener is set. The last
     * three have empty default bodies, so an implementer that leaves them out makes those buttons
     * do nothing.
     */
    public interface NavOptionsListener {
        void onFinishNavigationTap();
        void onChangeProfileTap();
        /**
         * Receives the "#RRGGBB" string built by colorToHex for a palette pick, with the alpha
         * byte dropped, or null after the reset button.
         */
        void onColorChanged(String colorHex);  // null = reset to default
        void onBackTap();
        void onSaveAsGpxTap();
        /** Opens the Route Points panel. */
        void onRoutePointsTap();
        /** Open the "measure distances along the route" tool. */
        default void onMeasureDistancesTap() {}
        /** Show weather along the route. */
        default void onWeatherAlongRouteTap() {}
        /** Open the Route Info panel. */
        default void onRouteInfoTap() {}
    }

    // Default route color
    private static final int NAV_ROUTE_COLOR = 0xFF64B5F6;

    // Palette colors
    private static final int[] COLOR_PALETTE = {
        0xFF00B4FF,  // Blue
        0xFFFF5722,  // Orange
        0xFF00FF00,  // Green
        0xFFFF9800,  // Amber
        0xFF9C27B0,  // Purple
        0xFFE91E63,  // Pink
        0xFF006994,  // Dark blue
        0xFFFFEB3B,  // Yellow
        0xFFFF0000,  // Red
        0xFF000000,  // Black
        0xFF888888   // Gray
    };

    /**
     * Used to create every view, look up every string and supply resources for the drawn bitmaps.
     */
    private final Context context;
    /**
     * Read for the user color and the routing profile when sections are built. Written through
     * setUserColor when a color is picked or reset. The panel never replaces it.
     */
    private final GpxRoute route;
    /**
     * Created once and returned by getView. Only its children are swapped on a rebuild, so a host
     * holding this view keeps a valid reference across theme changes.
     */
    private final FrameLayout rootLayout;

    // Theme-aware colors
    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM, COLOR_BACKGROUND, COLOR_CARD_BG;
    /**
     * Set in loadThemeColors and read by the create methods. They must be loaded before any
     * section is built, or views would get stale or zero colors.
     */
    private int COLOR_GREEN, COLOR_RED, COLOR_PINK, COLOR_MEASURE, COLOR_ORANGE;
    
    /**
     * May stay null. Every click handler reads it at tap time and checks it first.
     */
    private NavOptionsListener listener;
    
    /**
     * Points at the swatch in the color row of the current build. updateColorDisplay redraws it
     * after a pick, and each rebuild replaces it.
     */
    private ImageView colorSwatchView;
    private TextView colorHexText;
    private LinearLayout colorPaletteContainer;
    /**
     * Set by createProfileSection. updateProfileDisplay writes into it without rebuilding the
     * panel.
     */
    private TextView profileNameView;
    
    /**
     * Tracks whether the palette is shown. togglePalette flips it, and buildContent resets it to
     * false because the new palette always starts GONE.
     */
    private boolean paletteVisible = false;

    /**
     * Each base color comes from AppTheme.dyn, given a fixed value and the theme's value; which
     * one is used is decided inside AppTheme. The button accents below branch on AppTheme.isLight
     * directly.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_GREEN = AppTheme.dyn(0xFF4CAF50, AppTheme.ok());
        COLOR_RED = AppTheme.dyn(0xFFFF4444, AppTheme.danger());
        // Per-action button accents, darker in light themes.
        COLOR_PINK    = AppTheme.isLight() ? 0xFFC2185B : 0xFFF06292;
        // Unlike the pink and orange accents, this one has no light/dark branch here and is taken
        // as returned by AppTheme.familyTrip.
        COLOR_MEASURE = AppTheme.familyTrip();
        COLOR_ORANGE  = AppTheme.isLight() ? 0xFFE65100 : 0xFFFFA726;
    }

    /**
     * Builds the whole view right away, so getView returns a filled layout even before a listener
     * is set.
     */
    public nav_options_view(Context context, GpxRoute route) {
        this.context = context;
        this.route = route;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Runs last because buildContent reads both context and route.
        buildContent();
    }

    /**
     * A theme change rebuilds everything from scratch. An open palette closes, and the profile
     * label is derived again from route.getRoutingProfile(), not from the last value passed to
     * updateProfileDisplay.
     */
    @Override
    public void applyTheme() {
        buildContent();
    }

    private void buildContent() {
        // Must come first, since every create method below reads the color fields.
        loadThemeColors();
        // Clears the previous tree so a rebuild does not stack a second copy of the panel under
        // the first.
        rootLayout.removeAllViews();
        // The new palette is created hidden, so the flag must match or the first tap on the color
        // row would leave it hidden.
        paletteVisible = false;
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Header with back button
        outerLayout.addView(createHeader());

        // Scrollable content area
        BottomFadeScrollView scrollView = new BottomFadeScrollView(context);
        // Zero height with weight 1 makes the scroll area take all the height left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        // Stretches the content to at least the visible height when the sections are shorter than
        // the screen.
        scrollView.setFillViewport(true);
        DisplayUtils.styleScrollbar(scrollView);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 16 dp and top padding of 12 dp keep the cards off the panel edges.
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12),
                                 DisplayUtils.dp(16), DisplayUtils.dp(16));

        // 1. Route Color
        contentLayout.addView(createColorSection());
        contentLayout.addView(createSpacer(16));

        // 2. Finish Navigation
        contentLayout.addView(createFinishButton());
        contentLayout.addView(createSpacer(16));

        // 3. Routing Profile
        contentLayout.addView(createProfileSection());
        contentLayout.addView(createSpacer(16));

        // 4. Route Points
        contentLayout.addView(createRoutePointsButton());
        contentLayout.addView(createSpacer(12));

        // 5. Route Info
        contentLayout.addView(createRouteInfoButton());
        contentLayout.addView(createSpacer(12));

        // 6. Measure Distances
        contentLayout.addView(createMeasureDistancesButton());
        contentLayout.addView(createSpacer(12));

        // 7. Weather Along Route
        contentLayout.addView(createWeatherButton());
        contentLayout.addView(createSpacer(16));

        // 8. Export as GPX
        contentLayout.addView(createSaveAsGpxButton());
        
        // A ScrollView holds a single child, so all sections live in contentLayout and that one
        // layout is added.
        scrollView.addView(contentLayout);
        outerLayout.addView(scrollView);
        
        rootLayout.addView(outerLayout);
    }

    /**
     * Header row styled by PanelHeaderStyle, with a back button that calls onBackTap and a title
     * that fills the rest of the row.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);

        // The listener is read when tapped, so a listener set after the build still receives the
        // tap.
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.nav_options_title));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take whatever width the back button leaves.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        return header;
    }

    /**
     * Builds the route color section: a label, a tappable card showing the current swatch and
     * color name, and the palette under it. Stores the swatch, name view and palette in fields so
     * later picks can update them in place.
     */
    private LinearLayout createColorSection() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(containerParams);

        // Section label
        TextView label = new TextView(context);
        label.setText(context.getString(R.string.nav_route_color));
        label.setTextColor(COLOR_ACCENT);
        label.setTextSize(DisplayUtils.sp(18));
        label.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(label);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, DisplayUtils.dp(8));
        label.setLayoutParams(labelParams);
        container.addView(label);

        // Current color display with dropdown
        int currentColor = getEffectiveColor();
        
        // The card row takes its first swatch and name from getEffectiveColor, so a route with no
        // user color shows NAV_ROUTE_COLOR.
        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        colorRow.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12),
                            DisplayUtils.dp(16), DisplayUtils.dp(12));
        colorRow.setBackground(createCardBackground());
        colorRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Color swatch — rounded to match the card background
        colorSwatchView = new ImageView(context);
        // The swatch is a bitmap drawn at build time. A pick replaces the drawable through
        // updateColorDisplay and does not rebuild the row.
        colorSwatchView.setImageDrawable(createRoundedSwatch(currentColor));
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(48), DisplayUtils.dp(32));
        swatchParams.setMargins(0, 0, DisplayUtils.dp(12), 0);
        colorSwatchView.setLayoutParams(swatchParams);
        colorRow.addView(colorSwatchView);

        // Color name text
        colorHexText = new TextView(context);
        // The label shows a palette name when one matches, otherwise a hex string from colorToHex.
        colorHexText.setText(colorToName(currentColor));
        colorHexText.setTextColor(COLOR_TEXT);
        colorHexText.setTextSize(DisplayUtils.sp(16));
        colorHexText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(colorHexText);
        LinearLayout.LayoutParams hexParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        colorHexText.setLayoutParams(hexParams);
        colorRow.addView(colorHexText);

        // Down arrow
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(createChevronDown());
        arrow.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dp(24), DisplayUtils.dp(24)));
        colorRow.addView(arrow);

        // Click to toggle palette
        colorRow.setClickable(true);
        // Each tap flips the palette between shown and hidden.
        colorRow.setOnClickListener(v -> togglePalette());
        DisplayUtils.applyTapFeedback(colorRow);

        container.addView(colorRow);

        // Palette grid (hidden by default)
        colorPaletteContainer = createColorPalette(currentColor);
        // Starts hidden, matching paletteVisible, which buildContent has just set to false.
        colorPaletteContainer.setVisibility(View.GONE);
        container.addView(colorPaletteContainer);

        return container;
    }

    /**
     * Lays out COLOR_PALETTE in rows of four circles, followed by a reset button. With the current
     * eleven colors the rows hold 4, 4 and 3. A checkmark goes on the circle whose ARGB int equals
     * currentColor exactly. It is drawn into the bitmap at build time, so it marks the color that
     * was current at the last buildContent.
     */
    private LinearLayout createColorPalette(int currentColor) {
        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paletteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paletteParams.setMargins(0, DisplayUtils.dp(8), 0, 0);
        palette.setLayoutParams(paletteParams);
        palette.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(12), 
                           DisplayUtils.dp(8), DisplayUtils.dp(12));
        palette.setBackground(createCardBackground());

        // Create rows of color swatches (4 per row)
        int colorsPerRow = 4;
        // i steps through the palette by four, giving the index of the first color in each row: 0,
        // 4, 8.
        for (int i = 0; i < COLOR_PALETTE.length; i += colorsPerRow) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
            row.setLayoutParams(rowParams);

            // The second bound stops the last row early. With eleven colors, the row starting at i
            // = 8 takes j = 0..2 and stops at index 11.
            for (int j = 0; j < colorsPerRow && (i + j) < COLOR_PALETTE.length; j++) {
                // Copied into final locals so the click lambda below can capture them.
                final int colorIndex = i + j;
                final int color = COLOR_PALETTE[colorIndex];
                
                // Container for the swatch
                FrameLayout swatchContainer = new FrameLayout(context);
                LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                        DisplayUtils.dp(40), DisplayUtils.dp(40));
                swatchParams.setMargins(DisplayUtils.dp(8), 0, DisplayUtils.dp(8), 0);
                swatchContainer.setLayoutParams(swatchParams);
                
                // Circle swatch
                ImageView swatch = new ImageView(context);
                // Passes true for only the one circle matching the route's current color. When the
                // default color is in use, no palette entry matches and no circle is checked.
                swatch.setImageDrawable(createColorCircle(color, color == currentColor));
                swatch.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                swatchContainer.addView(swatch);
                
                swatchContainer.setClickable(true);
                // Each circle passes its own full ARGB color to selectColor.
                swatchContainer.setOnClickListener(v -> selectColor(color));
                DisplayUtils.applyTapFeedback(swatchContainer);
                
                row.addView(swatchContainer);
            }
            palette.addView(row);
        }

        // Add "Default" / Reset option
        TextView resetButton = new TextView(context);
        resetButton.setText(context.getString(R.string.gpx_route_color_reset));
        resetButton.setAllCaps(true);
        resetButton.setTextColor(COLOR_TEXT);
        resetButton.setTextSize(DisplayUtils.sp(16));
        resetButton.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(resetButton);
        resetButton.setGravity(Gravity.CENTER);
        resetButton.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12),
                               DisplayUtils.dp(16), DisplayUtils.dp(12));
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        resetParams.setMargins(DisplayUtils.dp(8), DisplayUtils.dp(12), DisplayUtils.dp(8), 0);
        resetButton.setLayoutParams(resetParams);
        
        GradientDrawable resetBg = new GradientDrawable();
        resetBg.setColor(Color.TRANSPARENT);
        resetBg.setStroke(DisplayUtils.dp(2), COLOR_TEXT_DIM);
        resetBg.setCornerRadius(DisplayUtils.dp(8));
        resetButton.setBackground(resetBg);
        
        // Clears the route's user color, then shows NAV_ROUTE_COLOR and sends null to the
        // listener. The route is written before the listener runs, so a listener reading the route
        // sees the cleared value. The last toggle closes the palette, which was open for this
        // button to be tapped.
        resetButton.setOnClickListener(v -> {
            route.setUserColor(null);
            updateColorDisplay(NAV_ROUTE_COLOR);
            if (listener != null) listener.onColorChanged(null);
            togglePalette();
        });
        DisplayUtils.applyTapFeedback(resetButton);
        palette.addView(resetButton);

        return palette;
    }

    /**
     * Turns the color into "#RRGGBB", stores it on the route, updates the card row and notifies
     * the listener, in that order. For example, orange 0xFFFF5722 becomes "#FF5722". Because
     * togglePalette flips rather than sets, the final call closes the palette on the assumption
     * that it was open when the circle was tapped.
     */
    private void selectColor(int color) {
        String hex = colorToHex(color);
        route.setUserColor(hex);
        updateColorDisplay(color);
        if (listener != null) listener.onColorChanged(hex);
        togglePalette();
    }

    /**
     * Redraws the card swatch and name only. The palette circles, and their checkmark, stay as
     * drawn.
     */
    private void updateColorDisplay(int color) {
        if (colorSwatchView != null) {
            colorSwatchView.setImageDrawable(createRoundedSwatch(color));
        }
        if (colorHexText != null) {
            colorHexText.setText(colorToName(color));
        }
    }

    /**
     * Flips the flag and shows or hides the palette to match. The card row tap, the color picks
     * and the reset all go through here.
     */
    private void togglePalette() {
        paletteVisible = !paletteVisible;
        if (colorPaletteContainer != null) {
            colorPaletteContainer.setVisibility(paletteVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the routing profile section: a label, a card with the formatted profile name, and an
     * outlined button that calls onChangeProfileTap. The profile itself is changed by the
     * listener, not here.
     */
    private LinearLayout createProfileSection() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(containerParams);

        // Section label
        TextView label = new TextView(context);
        label.setText(context.getString(R.string.gpx_route_profile));
        label.setTextColor(COLOR_ACCENT);
        label.setTextSize(DisplayUtils.sp(18));
        label.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(label);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, DisplayUtils.dp(8));
        label.setLayoutParams(labelParams);
        container.addView(label);

        // Profile display card
        LinearLayout profileCard = new LinearLayout(context);
        profileCard.setOrientation(LinearLayout.VERTICAL);
        profileCard.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                               DisplayUtils.dp(16), DisplayUtils.dp(14));
        profileCard.setBackground(createCardBackground());
        profileCard.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Profile name
        profileNameView = new TextView(context);
        // A null or empty profile shows the gpx_route_profile_none string instead of a formatted
        // name.
        String currentProfile = route.getRoutingProfile();
        String displayName = (currentProfile != null && !currentProfile.isEmpty())
            ? formatProfileDisplayName(currentProfile)
            : context.getString(R.string.gpx_route_profile_none);
        profileNameView.setText(displayName);
        profileNameView.setTextColor(COLOR_TEXT);
        profileNameView.setTextSize(DisplayUtils.sp(18));
        profileNameView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(profileNameView);
        profileNameView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        profileNameView.setLayoutParams(nameParams);
        profileCard.addView(profileNameView);

        container.addView(profileCard);
        container.addView(createSpacer(8));

        // Change profile button
        TextView changeButton = new TextView(context);
        changeButton.setText(context.getString(R.string.nav_change_profile));
        changeButton.setAllCaps(true);
        changeButton.setTextColor(COLOR_ACCENT);
        changeButton.setTextSize(DisplayUtils.sp(16));
        changeButton.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(changeButton);
        changeButton.setGravity(Gravity.CENTER);
        changeButton.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                                DisplayUtils.dp(16), DisplayUtils.dp(14));

        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(Color.TRANSPARENT);
        buttonBg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        buttonBg.setCornerRadius(DisplayUtils.dp(12));
        changeButton.setBackground(buttonBg);

        changeButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Only tells the listener. The label changes when updateProfileDisplay is called or the
        // panel is rebuilt.
        changeButton.setOnClickListener(v -> {
            if (listener != null) listener.onChangeProfileTap();
        });
        DisplayUtils.applyTapFeedback(changeButton);
        container.addView(changeButton);

        return container;
    }
    
    /**
     * Update profile display (call when profile changes).
     */
    public void updateProfileDisplay(String profileName) {
        // Uses the same null and empty rule as createProfileSection. It only changes the label
        // text; the route is not updated, so a later applyTheme shows route.getRoutingProfile()
        // again.
        if (profileNameView != null) {
            String displayName = (profileName != null && !profileName.isEmpty())
                ? formatProfileDisplayName(profileName)
                : context.getString(R.string.gpx_route_profile_none);
            profileNameView.setText(displayName);
        }
    }

    /**
     * Route Info button — pink stroke with transparent fill.
     */
    private View createRouteInfoButton() {
        // Outlined buttons share one recipe: uppercase bold text, 2 dp stroke and text in the same
        // accent, a transparent fill, 12 dp corners, full width and the standard minimum height.
        TextView button = new TextView(context);
        button.setText(context.getString(R.string.nav_route_info_button));
        button.setAllCaps(true);
        button.setTextColor(COLOR_PINK);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Minimum touch target height.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(DisplayUtils.dp(2), COLOR_PINK);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        button.setOnClickListener(v -> {
            if (listener != null) listener.onRouteInfoTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    /**
     * Measure Distances button — opens the distance measuring tool.
     */
    private View createMeasureDistancesButton() {
        TextView button = new TextView(context);
        button.setText(context.getString(R.string.nav_measure_distances_button));
        button.setAllCaps(true);
        // Text and stroke both use COLOR_MEASURE, which is read at build time, so a theme change
        // takes effect only through applyTheme.
        button.setTextColor(COLOR_MEASURE);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Minimum touch target height.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(DisplayUtils.dp(2), COLOR_MEASURE);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        button.setOnClickListener(v -> {
            if (listener != null) listener.onMeasureDistancesTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    /**
     * "Weather Along Route" button.
     * Stroke uses a yellow accent (the theme's warn color in light themes).
     */
    private View createWeatherButton() {
        TextView button = new TextView(context);
        button.setText(R.string.nav_weather_button);
        button.setAllCaps(true);
        // The color expression is evaluated here and again for the stroke, not stored in a field.
        // Both read the theme at build time, so they stay the same until the next rebuild.
        button.setTextColor(AppTheme.isLight() ? AppTheme.warn() : 0xFFFFCC00);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Gives this button the same minimum touch height as the other action buttons.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(DisplayUtils.dp(2), AppTheme.isLight() ? AppTheme.warn() : 0xFFFFCC00);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        button.setOnClickListener(v -> {
            if (listener != null) listener.onWeatherAlongRouteTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    /**
     * "Route Points" button — opens the Route Points panel.
     */
    private View createRoutePointsButton() {
        // Green text and stroke from COLOR_GREEN. A tap only calls onRoutePointsTap.
        TextView button = new TextView(context);
        button.setText(context.getString(R.string.gpx_route_points_title));
        button.setAllCaps(true);
        button.setTextColor(COLOR_GREEN);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Minimum touch target height.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(DisplayUtils.dp(2), COLOR_GREEN);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        button.setOnClickListener(v -> {
            if (listener != null) listener.onRoutePointsTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    /**
     * Export button in the orange accent. The export itself is left to the listener's
     * onSaveAsGpxTap.
     */
    private View createSaveAsGpxButton() {
        TextView button = new TextView(context);
        button.setText(context.getString(R.string.nav_save_as_gpx));
        button.setAllCaps(true);
        button.setTextColor(COLOR_ORANGE);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Minimum touch target height.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setStroke(DisplayUtils.dp(2), COLOR_ORANGE);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        button.setOnClickListener(v -> {
            if (listener != null) listener.onSaveAsGpxTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    /**
     * The only action button with a solid COLOR_RED fill and no stroke, so its text uses
     * COLOR_TEXT rather than an accent.
     */
    private View createFinishButton() {
        TextView button = new TextView(context);
        button.setText(context.getString(R.string.nav_finish_navigation));
        button.setAllCaps(true);
        button.setTextColor(COLOR_TEXT);
        button.setTextSize(DisplayUtils.sp(16));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(14),
                          DisplayUtils.dp(16), DisplayUtils.dp(14));
        // Minimum touch target height.
        button.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_RED);
        bg.setCornerRadius(DisplayUtils.dp(12));
        button.setBackground(bg);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        button.setOnClickListener(v -> {
            if (listener != null) listener.onFinishNavigationTap();
        });
        DisplayUtils.applyTapFeedback(button);
        return button;
    }

    // === Helper Methods ===

    private int getEffectiveColor() {
        // A null or empty stored color falls back to NAV_ROUTE_COLOR. Otherwise the string is
        // parsed by GpxColorUtils.getColorInt, with the same default passed as its fallback.
        String routeUserColor = route.getUserColor();
        if (routeUserColor != null && !routeUserColor.isEmpty()) {
            return GpxColorUtils.getColorInt(routeUserColor, NAV_ROUTE_COLOR);
        }
        return NAV_ROUTE_COLOR;
    }

    private static String colorToHex(int color) {
        // Masks off the alpha byte and prints six uppercase hex digits, zero-padded. For example,
        // 0xFF006994 gives "#006994" and 0xFF000000 gives "#000000".
        return String.format("#%06X", (0xFFFFFF & color));
    }
    
    /**
     * Get friendly color name for display.
     */
    private String colorToName(int color) {
        // Match against known palette colors and the default route color
        switch (0xFFFFFF & color) {
            // The switch masks off alpha, so colors differing only in alpha get the same name.
            // NAV_ROUTE_COLOR (0x64B5F6) shares the accent blue name with 0x00B4FF. Any other
            // color falls through to hex; for example, 0xFF123456 shows "#123456".
            case 0x00B4FF: return context.getString(R.string.gpx_color_accent_blue);
            case 0xFF5722: return context.getString(R.string.gpx_color_orange_red);
            case 0x00FF00: return context.getString(R.string.gpx_color_green);
            case 0xFF9800: return context.getString(R.string.gpx_color_orange);
            case 0x9C27B0: return context.getString(R.string.gpx_color_purple);
            case 0xE91E63: return context.getString(R.string.gpx_color_pink);
            case 0x64B5F6: return context.getString(R.string.gpx_color_accent_blue);
            case 0xFFEB3B: return context.getString(R.string.gpx_color_yellow);
            case 0xFF0000: return context.getString(R.string.gpx_color_red);
            case 0x000000: return context.getString(R.string.gpx_color_black);
            case 0x888888: return context.getString(R.string.gpx_color_gray);
            case 0x006994: return context.getString(R.string.gpx_color_dark_blue);
            default: return colorToHex(color); // fallback to hex for custom colors
        }
    }

    private String formatProfileDisplayName(String profile) {
        // Callers already skip null and empty profiles, so this return is only reached on a direct
        // call.
        if (profile == null || profile.isEmpty()) return "";
        
        // Check for custom GPX match-any prefix
        if (profile.startsWith("gpx-match-any") || profile.startsWith("match-any")) {
            // Any profile starting with either prefix shows one fixed localized name, whatever
            // follows the prefix.
            return context.getString(R.string.nav_profile_match_any);
        }
        
        // Remove version suffix for cleaner display
        String baseName = profile.split("--")[0];
        // Cuts everything from the first "--" on, then removes every "-all" and "-avoid", wherever
        // they appear in the remaining text. For example, "bike-touring-all--2" becomes
        // "bike-touring", and then "Bike Touring" below.
        baseName = baseName.replace("-all", "").replace("-avoid", "");
        
        // If nothing is left, the raw profile is shown. For example, "--x" splits to "" and "-all"
        // is emptied by the replace, so both come back unchanged.
        if (baseName.isEmpty()) return profile;
        
        // Capitalize words
        String[] parts = baseName.split("-");
        // Empty parts, from doubled or edge hyphens, are skipped, so no extra spaces appear. Only
        // the first letter of each part is uppercased and the rest is kept, so "mtb-XC" gives "Mtb
        // XC".
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (result.length() > 0) result.append(" ");
                result.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) result.append(part.substring(1));
            }
        }
        
        return result.toString();
    }

    /**
     * Fixed-height gap converted from dp. The sections use 16 or 12 dp between them.
     */
    private View createSpacer(int heightDp) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(heightDp)
        ));
        return spacer;
    }

    /**
     * Returns a new drawable on each call, so each card gets its own background instance.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(10));
        return bg;
    }

    /**
     * Create a rounded-rectangle color swatch bitmap.
     */
    private Drawable createRoundedSwatch(int color) {
        // Same 48 x 32 dp as the swatch layout params in createColorSection, so the bitmap fills
        // its view without stretching.
        int w = DisplayUtils.dp(48);
        int h = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float radius = DisplayUtils.dp(6);
        canvas.drawRoundRect(0, 0, w, h, radius, radius, paint);
        // Passing resources sets the drawable's density from the device, so the pixel-sized bitmap
        // is not rescaled.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Create a circle drawable for the color palette.
     */
    private Drawable createColorCircle(int color, boolean selected) {
        // Matches the 40 dp swatch container, so the circle fills it.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        float center = size / 2f;
        // Leaves a 2 dp margin so the anti-aliased edge of the circle stays inside the bitmap. For
        // example, at 120 px the center is 60 and the radius is 54 minus nothing more than the 2
        // dp inset.
        float radius = center - DisplayUtils.dp(2);
        
        // Draw color circle
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, radius, fillPaint);
        
        // Draw checkmark if selected
        if (selected) {
            Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The check is white only on an exact Color.BLACK, which the palette's black entry
            // equals, and black on every other color.
            checkPaint.setColor(color == Color.BLACK ? Color.WHITE : Color.BLACK);
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeWidth(DisplayUtils.dp(3));
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            checkPaint.setStrokeJoin(Paint.Join.ROUND);
            
            // The check is scaled from the bitmap size. For a 120 px bitmap, checkSize is 14.4 and
            // the path runs from (42.72, 60) to (57.12, 74.4) to (77.28, 48.48).
            float checkSize = size * 0.12f;
            Path checkPath = new Path();
            checkPath.moveTo(center - checkSize * 1.2f, center);
            checkPath.lineTo(center - checkSize * 0.2f, center + checkSize);
            checkPath.lineTo(center + checkSize * 1.2f, center - checkSize * 0.8f);
            canvas.drawPath(checkPath, checkPaint);
        }
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Draw a down-chevron for the dropdown indicator. */
    private Drawable createChevronDown() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The arms reach s, 20% of the size, from the center. For a 72 px bitmap, s = 14.4 and the
        // chevron runs from (21.6, 30.24) to (36, 41.76) to (50.4, 30.24), a V pointing down.
        float cx = size / 2f, cy = size / 2f, s = size * 0.2f;
        Path chevron = new Path();
        chevron.moveTo(cx - s, cy - s * 0.4f);
        chevron.lineTo(cx, cy + s * 0.4f);
        chevron.lineTo(cx + s, cy - s * 0.4f);
        canvas.drawPath(chevron, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Every text in the panel is set with this bold face from FontCache.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * Can be called at any time. Handlers read the field when tapped, so a new listener takes
     * effect at once, and null silences all callbacks.
     */
    public void setListener(NavOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns the same rootLayout, including after applyTheme.
     */
    public View getView() {
        return rootLayout;
    }
}
