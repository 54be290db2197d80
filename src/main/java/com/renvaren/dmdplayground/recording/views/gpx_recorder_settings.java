/*
 * Builds a settings screen entirely in code: a header with a back button and title, above a
 * scrollable list of two category cards (auto-record and recording line), each with a bitmap icon
 * drawn at runtime, a title, a description and a chevron. Tapping a card highlights it and then
 * reports its id to the registered listener, and the back button reports a back tap. Every build,
 * whether from the constructor or from applyTheme, first reloads the theme colors, then discards
 * and recreates the whole view tree, then reapplies the remembered selection. A host gets the view
 * from getView and registers for events with setListener.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsPanel;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings panel for GPX recorder settings.
 * Shows category list with back button header.
 */
public class gpx_recorder_settings implements SettingsPanel, Themeable {

    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Maps each category id to its inner clickable row, not to the outer margin container, so
     * setSelectedCategory can swap that row's background; it is cleared on every rebuild so no
     * entry points at a discarded view.
     */
    private final Map<String, LinearLayout> categoryCards = new HashMap<>();

    private RecorderSettingsListener listener;
    /**
     * Survives rebuilds so the highlight can be restored after a theme change; null means no card
     * is highlighted.
     */
    private String selectedCategoryId;

    // Theme-dependent colors, loaded in loadThemeColors()
    private int COLOR_ACCENT;
    /**
     * These are instance fields rather than constants because each build reloads them, and every
     * view and bitmap builder below reads them at creation time.
     */
    private int COLOR_BACKGROUND;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;

    /**
     * Each color passes a fixed ARGB value together with the matching theme color to AppTheme.dyn,
     * and stores the result for the builders to use.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF00B4FF, com.renvaren.dmdplayground.utils.AppTheme.accentText());
        COLOR_TEXT = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFFFFFFFF, com.renvaren.dmdplayground.utils.AppTheme.textPrimary());
        COLOR_TEXT_DIM = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xB3FFFFFF, com.renvaren.dmdplayground.utils.AppTheme.textSecondary());
        COLOR_BACKGROUND = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF1A1A2A, com.renvaren.dmdplayground.utils.AppTheme.background());
        COLOR_CARD_BG = com.renvaren.dmdplayground.utils.AppTheme.dyn(0x40000000, com.renvaren.dmdplayground.utils.AppTheme.cardScrim());
        COLOR_SELECTED_BG = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF005A80, com.renvaren.dmdplayground.utils.AppTheme.selectedSurface());
    }

    /**
     * Colors are baked into text views, gradient drawables and bitmaps when they are created, so a
     * theme change rebuilds everything instead of recoloring the existing views.
     */
    @Override
    public void applyTheme() { buildContent(); }
    /**
     * Listener interface for settings events.
     */
    public interface RecorderSettingsListener {
        void onBackTap();
        void onCategoryTap(String categoryId);
    }

    public gpx_recorder_settings(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Content is built before any listener is set; the click lambdas read the listener field
        // only at tap time, so a listener registered later still receives events.
        buildContent();
    }

    private void buildContent() {
        // Colors must be loaded first because every builder called below reads them; clearing the
        // views and the card map keeps repeated builds from stacking duplicate layouts or holding
        // stale card references.
        loadThemeColors();
        rootLayout.removeAllViews();
        categoryCards.clear();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Header
        mainLayout.addView(createHeader());

        // Content area
        ScrollView scrollView = new com.renvaren.dmdplayground.views.BottomFadeScrollView(context);
        com.renvaren.dmdplayground.utils.DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll view take all the vertical space left below
        // the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        // Stretches the content to at least the viewport height even when the two cards are
        // shorter than the screen.
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(
                DisplayUtils.dp(16),
                DisplayUtils.dp(8),
                DisplayUtils.dp(16),
                DisplayUtils.dp(16)
        );

        // Category items
        content.addView(createCategoryItem(
                "auto_record",
                context.getString(R.string.gpx_recorder_auto_record_title),
                context.getString(R.string.gpx_recorder_auto_record_settings_desc),
                createAutoRecordIcon()
        ));

        content.addView(createCategoryItem(
                "recording_line",
                context.getString(R.string.gpx_recorder_recording_line_title),
                context.getString(R.string.gpx_recorder_recording_line_desc),
                createRecordingLineIcon()
        ));

        scrollView.addView(content);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
        com.renvaren.dmdplayground.profile.ProfileScopedDot.attach(rootLayout);

        // Re-apply selection after rebuild
        if (selectedCategoryId != null) {
            // The card map now holds the freshly built rows, so the previous-highlight reset and
            // the new highlight both land on the new card. For example, with "auto_record"
            // selected, that row is first given the plain background and then the selected one.
            setSelectedCategory(selectedCategoryId);
        }
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        // A null listener makes the back tap do nothing.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        // Title
        android.widget.TextView title = new android.widget.TextView(context);
        title.setText(R.string.gpx_recorder_settings_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // A width of 0 with weight 1 lets the title take all the width left beside the back
        // button.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        header.addView(title);

        return header;
    }

    /**
     * Returns the outer container, which carries the vertical margins; the inner row is what gets
     * the card background, the click handling and the entry in categoryCards.
     */
    private LinearLayout createCategoryItem(String categoryId, String title, String description, Drawable icon) {
        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        itemContainer.setLayoutParams(containerParams);

        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Keeps each card at least 72dp tall even when the title and description are short.
        itemView.setMinimumHeight(DisplayUtils.dp(72));
        itemView.setPadding(
                DisplayUtils.dp(16),
                DisplayUtils.dp(12),
                DisplayUtils.dp(16),
                DisplayUtils.dp(12)
        );
        // Each card gets its own new drawable, so changing one card's background never affects
        // another card.
        itemView.setBackground(createCardBackground());
        itemView.setClickable(true);

        // Icon
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40),
                DisplayUtils.dp(40)
        );
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        itemView.addView(iconView);

        // Text container
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 lets the text take the space between the fixed 40dp icon and
        // the 24dp chevron.
        textContainer.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        // Title
        android.widget.TextView titleView = new android.widget.TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(titleView);
        textContainer.addView(titleView);

        // Description
        android.widget.TextView descView = new android.widget.TextView(context);
        descView.setText(description);
        descView.setTextColor(COLOR_TEXT_DIM);
        descView.setTextSize(DisplayUtils.sp(15));
        descView.setTypeface(getDescriptionTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(descView);
        textContainer.addView(descView);

        itemView.addView(textContainer);

        // Chevron
        ImageView chevronView = new ImageView(context);
        chevronView.setImageDrawable(createChevronIcon());
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(24),
                DisplayUtils.dp(24)
        );
        chevronView.setLayoutParams(chevronParams);
        itemView.addView(chevronView);

        // Store reference
        categoryCards.put(categoryId, itemView);

        // The card is highlighted before the listener is called, so a listener that calls
        // clearSelection or selects another card overrides this highlight.
        itemView.setOnClickListener(v -> {
            setSelectedCategory(categoryId);
            if (listener != null) {
                listener.onCategoryTap(categoryId);
            }
        });

        // Add tap feedback
        DisplayUtils.applyTapFeedback(itemView);

        itemContainer.addView(itemView);
        return itemContainer;
    }

    /**
     * Draws a right-pointing chevron in a 24dp square. The center is at 12dp and arrowSize is 6dp,
     * so the stroke runs through (9,6), (15,12) and (9,18) in dp.
     */
    private Drawable createChevronIcon() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        // The arrow spans a quarter of the icon on each side of the center, so it scales with the
        // icon size.
        float arrowSize = size * 0.25f;

        Path chevron = new Path();
        chevron.moveTo(cx - arrowSize * 0.5f, cy - arrowSize);
        chevron.lineTo(cx + arrowSize * 0.5f, cy);
        chevron.lineTo(cx - arrowSize * 0.5f, cy + arrowSize);

        canvas.drawPath(chevron, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Auto-record icon - clock face with a record dot above it.
     */
    private Drawable createAutoRecordIcon() {
        // In the 40dp square the center is at 20dp and the radius is 14.4dp, so the upper hand is
        // 8.64dp long and the right hand is 5.76dp long.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(COLOR_ACCENT);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(DisplayUtils.dp(2));

        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.36f;

        // Draw circle outline
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // Draw small clock hand (top)
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        // The round cap is set after the circle is drawn, so it affects only the two hand strokes.
        canvas.drawLine(cx, cy, cx, cy - radius * 0.6f, circlePaint);

        // Draw small clock hand (right)
        canvas.drawLine(cx, cy, cx + radius * 0.4f, cy, circlePaint);

        // Draw record dot above the circle
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This color is fixed rather than loaded from the theme, so the dot looks the same in
        // every theme.
        dotPaint.setColor(0xFFF44336); // Red record indicator
        dotPaint.setStyle(Paint.Style.FILL);
        
        float dotRadius = DisplayUtils.dp(3);
        // With the numbers above, the dot center sits at 20 − 14.4 − 4 = 1.6dp from the top edge.
        float dotY = cy - radius - DisplayUtils.dp(4); // Just above the border
        canvas.drawCircle(cx, dotY, dotRadius, dotPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Recording line icon - squiggle/wave line for track visualization.
     */
    private Drawable createRecordingLineIcon() {
        // Draws one cubic Bézier curve across the 40dp square, from (4,28) to (36,12) in dp. Its
        // control points at (12,8) and (20,32) bend the line up and then down, giving the wave
        // shape.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        // Draw a squiggly line
        Path path = new Path();
        
        float startX = size * 0.1f;
        float endX = size * 0.9f;
        
        path.moveTo(startX, size * 0.7f);
        path.cubicTo(
            size * 0.3f, size * 0.2f,
            size * 0.5f, size * 0.8f,
            endX, size * 0.3f
        );
        
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Uses the same 12dp corner radius as the selected background, so switching a card between the
     * two changes only its color and not its shape.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLOR_CARD_BG);
        background.setCornerRadius(DisplayUtils.dp(12));
        return background;
    }

    /**
     * A new drawable is made for each call, so highlighted cards never share one mutable
     * background.
     */
    private GradientDrawable createSelectedBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLOR_SELECTED_BG);
        background.setCornerRadius(DisplayUtils.dp(12));
        return background;
    }

    private android.graphics.Typeface getCustomTypeface() {
        return com.renvaren.dmdplayground.utils.FontCache.getBold(context);
    }

    private android.graphics.Typeface getDescriptionTypeface() {
        return com.renvaren.dmdplayground.utils.FontCache.getRegular(context);
    }

    /**
     * First resets the previously selected card to the plain background, then stores the new id
     * and highlights its card. An id with no card is still stored, and is looked up again on the
     * next rebuild, but nothing is highlighted. A null id leaves every card plain.
     */
    public void setSelectedCategory(String categoryId) {
        if (selectedCategoryId != null) {
            LinearLayout prev = categoryCards.get(selectedCategoryId);
            if (prev != null) {
                prev.setBackground(createCardBackground());
            }
        }
        selectedCategoryId = categoryId;
        if (categoryId != null) {
            LinearLayout current = categoryCards.get(categoryId);
            if (current != null) {
                current.setBackground(createSelectedBackground());
            }
        }
    }

    public void clearSelection() {
        // Passing null resets the current card and leaves nothing remembered for later rebuilds.
        setSelectedCategory(null);
    }

    public void setListener(RecorderSettingsListener listener) {
        // Replaces any earlier listener; with null, card taps still highlight the card but report
        // nothing.
        this.listener = listener;
    }

    public View getView() {
        // The same FrameLayout is kept across rebuilds, since only its children are replaced, so a
        // host's reference to this view stays valid after applyTheme.
        return rootLayout;
    }

    @Override
    public String getPanelId() {
        // A fixed identifier that the SettingsPanel interface uses to tell this panel apart from
        // others.
        return "gpx_recorder_settings";
    }

    @Override
    public void reloadFromPrefs() {
    }

}
