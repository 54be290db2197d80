/*
 * Builds a themed panel that lets the user pick a map language from five fixed choices and reports
 * each new pick through a listener. The constructor and applyTheme both run buildContent, which
 * reloads the colors, clears the root frame and rebuilds the header, a scrollable card and one row
 * per language code, storing each row in optionItems by index. Tapping a row calls selectLanguage,
 * which records the code, restyles every stored row in place and then notifies the listener. The
 * back button only forwards to the listener. Hosts take the root from getView and set a listener
 * to receive taps.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.profile.ProfileScopedDot;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Map language settings screen content.
 * Displays available language options as simple radio selections.
 */
public class settings_map_language implements Themeable {

    // Theme colors — loaded at creation and on re-applyTheme()
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED;

    // Language codes
    private static final String[] LANGUAGE_CODES = {"en", "de", "fr", "es", "local"};

    /**
     * Each field takes the result of AppTheme.dyn given a fixed ARGB constant and the matching
     * AppTheme getter. The icon and background builders read these fields when they run, so this
     * must run before any of them, which buildContent does by calling it first.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED = AppTheme.dyn(0x6000B4FF, AppTheme.selected());
    }

    // UI References
    private final Context context;
    /**
     * The same frame is kept across rebuilds and only its children are replaced, so a view a host
     * got from getView stays the one on screen after applyTheme.
     */
    private final FrameLayout rootLayout;
    /**
     * May stay null; every use checks for null first, so taps before setListener are simply
     * dropped.
     */
    private MapLanguageListener listener;

    // Current selection
    private String currentLanguage;

    // Option items
    private final LinearLayout[] optionItems = new LinearLayout[5];

    public interface MapLanguageListener {
        void onBackTap();
        void onLanguageChanged(String languageCode);
    }

    /**
     * A null initial language becomes "en". A code not in LANGUAGE_CODES, for example "it", is
     * kept as is and leaves every row unselected until the user taps one.
     */
    public settings_map_language(Context ctx, String initialLanguage) {
        this.context = ctx;
        this.currentLanguage = initialLanguage != null ? initialLanguage : "en";
        this.rootLayout = new FrameLayout(ctx);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /** Reloads theme colors and rebuilds this panel. */
    @Override
    public void applyTheme() {
        // currentLanguage is not touched here, so the selected row survives a theme change;
        // optionItems entries are overwritten with the new rows.
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Clearing first keeps repeated builds from stacking a second panel on top of the old one.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        // Main layout
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Header with back button
        mainLayout.addView(createHeader());

        // Scrollable content area
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 gives the scroll view all height left under the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Container with background
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackground(createCardBackground());
        container.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Add language options
        int[] labelResIds = {
            R.string.map_lang_en,
            R.string.map_lang_de,
            R.string.map_lang_fr,
            R.string.map_lang_es,
            R.string.map_lang_local
        };

        // labelResIds must keep the same order and length as LANGUAGE_CODES, since index i pairs a
        // code with its label. optionItems has exactly five slots, so a sixth code would throw
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            String code = LANGUAGE_CODES[i];
            String label = context.getString(labelResIds[i]);
            optionItems[i] = createOptionItem(label, code, code.equals(currentLanguage));
            container.addView(optionItems[i]);
        }

        contentLayout.addView(container);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
        // Runs on every rebuild, after all content has been added to the root.
        ProfileScopedDot.attach(rootLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout headerLayout = new LinearLayout(context);
        PanelHeaderStyle.applyTo(headerLayout);

        // Back button
        ImageButton backButton = new ImageButton(context);
        // Back button: chevron left
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        // The listener field is read at click time, so a listener set after the panel is built
        // still receives the tap.
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        headerLayout.addView(backButton);

        // Title
        TextView titleText = new TextView(context);
        titleText.setText(R.string.map_language);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18f));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take the rest of the row after the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleText.setLayoutParams(titleParams);
        headerLayout.addView(titleText);

        return headerLayout;
    }

    /**
     * Children are added in a fixed order: globe, label, then a check icon only when selected.
     * updateOptionVisuals depends on this order to find and remove the check.
     */
    private LinearLayout createOptionItem(String label, String languageCode, boolean isSelected) {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(64));
        layoutParams.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        itemLayout.setLayoutParams(layoutParams);
        itemLayout.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(8), DisplayUtils.dp(12), DisplayUtils.dp(8));
        itemLayout.setBackground(createOptionBackground(isSelected));
        itemLayout.setClickable(true);

        // Globe icon
        ImageView globeIcon = new ImageView(context);
        globeIcon.setImageDrawable(createGlobeIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40), DisplayUtils.dp(40));
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        globeIcon.setLayoutParams(iconParams);
        itemLayout.addView(globeIcon);

        // Language name
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(COLOR_TEXT);
        labelView.setTextSize(DisplayUtils.sp(18f));
        labelView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(labelView);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        labelView.setLayoutParams(labelParams);
        itemLayout.addView(labelView);

        // Check icon (visible when selected)
        if (isSelected) {
            ImageView checkIcon = new ImageView(context);
            checkIcon.setImageDrawable(createCheckIcon());
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(24), DisplayUtils.dp(24));
            checkIcon.setLayoutParams(checkParams);
            itemLayout.addView(checkIcon);
        }

        // Click handler
        itemLayout.setOnClickListener(v -> selectLanguage(languageCode));

        // Press feedback
        DisplayUtils.applyTapFeedback(itemLayout);
        return itemLayout;
    }

    private void selectLanguage(String languageCode) {
        // Tapping the row that is already selected returns early, with no restyle and no callback.
        if (languageCode.equals(currentLanguage)) return;

        currentLanguage = languageCode;

        // Update UI for all option items
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            // Every row is restyled, not only the old and new ones, so this also works when the
            // start language matched no row.
            updateOptionVisuals(optionItems[i], LANGUAGE_CODES[i].equals(languageCode));
        }

        // Notify listener
        if (listener != null) {
            // Runs after the visuals are updated, so the listener sees a panel that already shows
            // the new choice.
            listener.onLanguageChanged(languageCode);
        }
    }

    private void updateOptionVisuals(LinearLayout item, boolean isSelected) {
        item.setBackground(createOptionBackground(isSelected));

        // Remove existing check icon if present
        int childCount = item.getChildCount();
        // A row has more than two children only when a check icon was appended. Example: a
        // selected row has globe, label and check (3), so index 2 is removed. An unselected row
        // has two children, and its last child is the TextView, which is kept. The globe is also
        // an ImageView, but it is always first, so the instanceof test never reaches it.
        if (childCount > 2) {
            View lastChild = item.getChildAt(childCount - 1);
            if (lastChild instanceof ImageView) {
                item.removeViewAt(childCount - 1);
            }
        }

        // Add check icon if selected
        if (isSelected) {
            ImageView checkIcon = new ImageView(context);
            checkIcon.setImageDrawable(createCheckIcon());
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(24), DisplayUtils.dp(24));
            checkIcon.setLayoutParams(checkParams);
            item.addView(checkIcon);
        }
    }

    // Drawable creation methods
    private Drawable createCheckIcon() {
        // Path points are fractions of the side. At 72 px the check runs (14.4, 36) to (28.8,
        // 50.4) to (57.6, 21.6): a short stroke down, then a long stroke up. The round caps and
        // joins soften both ends and the corner.
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT); // Accent for check
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path checkPath = new Path();
        checkPath.moveTo(size * 0.2f, size * 0.5f);
        checkPath.lineTo(size * 0.4f, size * 0.7f);
        checkPath.lineTo(size * 0.8f, size * 0.3f);
        canvas.drawPath(checkPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createGlobeIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));

        float centerX = size / 2f;
        float centerY = size / 2f;
        // A radius of 0.35 of the side leaves room for the stroke. At 120 px the center is 60 and
        // the radius 42, so the circle spans 18 to 102.
        float radius = size * 0.35f;

        // Outer circle
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Horizontal line
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);

        // Vertical ellipse
        RectF ellipseRect = new RectF(
                centerX - radius * 0.5f, centerY - radius,
                centerX + radius * 0.5f, centerY + radius);
        // The oval is half as wide as the circle and just as tall, so it draws a meridian inside
        // the outer ring.
        canvas.drawOval(ellipseRect, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    /**
     * Built fresh on each call, so selected and unselected rows never share a drawable whose color
     * could later change.
     */
    private GradientDrawable createOptionBackground(boolean isSelected) {
        GradientDrawable bg = new GradientDrawable();
        // Selected: highlight tint, Unselected: transparent (track the panel bg).
        bg.setColor(isSelected ? COLOR_SELECTED : Color.TRANSPARENT);
        bg.setCornerRadius(DisplayUtils.dp(8));
        return bg;
    }

    /**
     * All text in the panel uses the bold face from FontCache, fetched again for each view.
     */
    private Typeface getCustomTypeface() { return FontCache.getBold(context); }

    // Public API
    public void setListener(MapLanguageListener listener) {
        // Replaces any earlier listener; passing null silences callbacks, since every call site
        // checks for null.
        this.listener = listener;
    }

    public View getView() {
        // Returns the same frame for the panel's whole lifetime, including after applyTheme
        // rebuilds its contents.
        return rootLayout;
    }
}
