/*
 * Builds a full-screen settings panel with six on/off switches for GPX map overlay layers and
 * warnings, and draws each row icon onto its own bitmap. The constructor stores the starting flag
 * values and calls buildContent, which empties and refills one root FrameLayout. applyTheme runs
 * buildContent again, so colors are re-read from AppTheme. Each switch first writes its new value
 * into its matching boolean field and then forwards it to the listener if one is set, so a rebuild
 * recreates the switches from the latest choices. The back button and taps on the header both call
 * onBackTap.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.profile.ProfileScopedDot;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

/**
 * GPX Settings view for the map section.
 * Provides toggles for the GPX map overlay layers and warnings.
 */
public class gpx_settings implements Themeable {
    /**
     * Used for every view, string lookup, bitmap resource and font in this class.
     */
    private final Context context;
    /**
     * Created once in the constructor and never replaced, so the View returned by getView stays
     * valid after any number of rebuilds.
     */
    private final FrameLayout rootLayout;

    // Callback interface
    public interface GpxSettingsListener {
        /**
         * Fired by both the back button and a tap on the header area; the toggle callbacks below
         * receive the switch's new state.
         */
        void onBackTap();
        void onPavedUnpavedChanged(boolean showPaved);
        void onSlopeColoringChanged(boolean enabled);
        void onSlopeWarningChanged(boolean enabled);
        void onUnpavedWarningChanged(boolean enabled);
        void onSpeedLimitPinsChanged(boolean enabled);
        void onOverlapArrowsChanged(boolean enabled);
    }

    /**
     * Null until setListener is called; every call site checks for null, so a switch can still
     * change its field when no listener is set.
     */
    private GpxSettingsListener listener;

    // UI state
    private ToggleSwitch pavedUnpavedToggle;
    /**
     * Each boolean below seeds its ToggleSwitch on every build and is updated by that switch's
     * callback; the ToggleSwitch references are replaced with new objects each time buildContent
     * runs.
     */
    private boolean pavedUnpavedEnabled;
    private ToggleSwitch slopeColoringToggle;
    private boolean slopeColoringEnabled;
    private ToggleSwitch slopeWarningToggle;
    private boolean slopeWarningEnabled;
    private ToggleSwitch unpavedWarningToggle;
    private boolean unpavedWarningEnabled;
    private ToggleSwitch speedLimitPinsToggle;
    private boolean speedLimitPinsEnabled;
    private ToggleSwitch overlapArrowsToggle;
    private boolean overlapArrowsEnabled;

    // Theme colors
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;

    /**
     * Each color is AppTheme.dyn applied to a fixed ARGB constant and a theme getter. AppTheme
     * decides which value is returned. This runs at the start of every build, so a rebuild picks
     * up the current theme.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
    }

    /**
     * The six booleans are positional and must be passed in this order: paved/unpaved, slope
     * coloring, slope warning, unpaved warning, speed limit pins, overlap arrows.
     */
    public gpx_settings(Context context, boolean pavedUnpavedEnabled, boolean slopeColoringEnabled,
                        boolean slopeWarningEnabled, boolean unpavedWarningEnabled,
                        boolean speedLimitPinsEnabled, boolean overlapArrowsEnabled) {
        this.context = context;
        this.pavedUnpavedEnabled = pavedUnpavedEnabled;
        this.slopeColoringEnabled = slopeColoringEnabled;
        this.slopeWarningEnabled = slopeWarningEnabled;
        this.unpavedWarningEnabled = unpavedWarningEnabled;
        this.speedLimitPinsEnabled = speedLimitPinsEnabled;
        this.overlapArrowsEnabled = overlapArrowsEnabled;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Must come after the field assignments above, because buildContent reads context and
        // every flag.
        buildContent();
    }

    @Override
    public void applyTheme() {
        // Re-theming rebuilds the whole tree instead of recoloring existing views; switch states
        // survive because they are rebuilt from the boolean fields.
        buildContent();
    }

    private void buildContent() {
        // Must run before any header, label or icon is built, since those read the COLOR fields
        // when they are created.
        loadThemeColors();

        // Without this, each rebuild would stack a second copy of the panel inside the root.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Header
        LinearLayout headerLayout = createHeader();
        contentLayout.addView(headerLayout);

        // Scroll view for content
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 gives the scroll view all the vertical space left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stretches short content to the viewport height rather than letting it shrink to its
        // content.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                                  DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Section label
        TextView sectionLabel = new TextView(context);
        sectionLabel.setText(R.string.gpx_additional_layers);
        sectionLabel.setTextColor(COLOR_ACCENT);
        sectionLabel.setTextSize(DisplayUtils.sp(15f));
        sectionLabel.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(sectionLabel);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        sectionLabel.setLayoutParams(labelParams);
        scrollContent.addView(sectionLabel);

        // Show Paved/Unpaved toggle
        pavedUnpavedToggle = new ToggleSwitch(context, pavedUnpavedEnabled);
        // The field is updated before the listener call, so the choice is kept for the next
        // rebuild even when no listener is attached.
        pavedUnpavedToggle.setOnToggleListener(enabled -> {
            pavedUnpavedEnabled = enabled;
            if (listener != null) {
                listener.onPavedUnpavedChanged(enabled);
            }
        });
        // The order of addView calls is the on-screen order: section label, two layer rows,
        // warnings label, then four warning and marker rows.
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_show_paved_unpaved),
                context.getString(R.string.gpx_show_paved_unpaved_desc),
                createPavedIcon(),
                pavedUnpavedToggle));

        // Use slope coloring toggle
        slopeColoringToggle = new ToggleSwitch(context, slopeColoringEnabled);
        slopeColoringToggle.setOnToggleListener(enabled -> {
            slopeColoringEnabled = enabled;
            if (listener != null) {
                listener.onSlopeColoringChanged(enabled);
            }
        });
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_use_slope_coloring),
                context.getString(R.string.gpx_use_slope_coloring_desc),
                createSlopeIcon(),
                slopeColoringToggle));

        // Warnings Section
        TextView warningsLabel = new TextView(context);
        warningsLabel.setText(R.string.gpx_warnings_section);
        warningsLabel.setTextColor(COLOR_ACCENT);
        warningsLabel.setTextSize(DisplayUtils.sp(15f));
        warningsLabel.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(warningsLabel);

        LinearLayout.LayoutParams warnLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 16dp top margin, against 8dp on the first label, separates the warnings group from
        // the rows above it.
        warnLabelParams.setMargins(0, DisplayUtils.dp(16), 0, DisplayUtils.dp(12));
        warningsLabel.setLayoutParams(warnLabelParams);
        scrollContent.addView(warningsLabel);

        // Slope warning toggle
        slopeWarningToggle = new ToggleSwitch(context, slopeWarningEnabled);
        slopeWarningToggle.setOnToggleListener(enabled -> {
            slopeWarningEnabled = enabled;
            if (listener != null) {
                listener.onSlopeWarningChanged(enabled);
            }
        });
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_slope_warning),
                context.getString(R.string.gpx_slope_warning_desc),
                createSlopeWarningIcon(),
                slopeWarningToggle));

        // Unpaved warning toggle
        unpavedWarningToggle = new ToggleSwitch(context, unpavedWarningEnabled);
        unpavedWarningToggle.setOnToggleListener(enabled -> {
            unpavedWarningEnabled = enabled;
            if (listener != null) {
                listener.onUnpavedWarningChanged(enabled);
            }
        });
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_unpaved_warning),
                context.getString(R.string.gpx_unpaved_warning_desc),
                createUnpavedWarningIcon(),
                unpavedWarningToggle));

        // Speed limit pins toggle
        speedLimitPinsToggle = new ToggleSwitch(context, speedLimitPinsEnabled);
        speedLimitPinsToggle.setOnToggleListener(enabled -> {
            speedLimitPinsEnabled = enabled;
            if (listener != null) {
                listener.onSpeedLimitPinsChanged(enabled);
            }
        });
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_speed_limit_pins),
                context.getString(R.string.gpx_speed_limit_pins_desc),
                createSpeedLimitPinIcon(),
                speedLimitPinsToggle));

        // Overlap arrows toggle
        overlapArrowsToggle = new ToggleSwitch(context, overlapArrowsEnabled);
        overlapArrowsToggle.setOnToggleListener(enabled -> {
            overlapArrowsEnabled = enabled;
            if (listener != null) {
                listener.onOverlapArrowsChanged(enabled);
            }
        });
        scrollContent.addView(createToggleRow(
                context.getString(R.string.gpx_overlap_arrows),
                context.getString(R.string.gpx_overlap_arrows_desc),
                createOverlapArrowsIcon(),
                overlapArrowsToggle));

        // Assembled bottom-up: rows into the scroll content, then the scroll view under the
        // header, then the whole column into the root.
        scrollView.addView(scrollContent);
        contentLayout.addView(scrollView);
        rootLayout.addView(contentLayout);
        // Called on each rebuild, after the new content is in place in rootLayout.
        ProfileScopedDot.attach(rootLayout);
    }

    /**
     * Reads COLOR_TEXT for the title and back arrow, so it depends on loadThemeColors having run
     * in the same build.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        // The button handles its own clicks; the header listener below covers taps elsewhere in
        // the header, and both lead to onBackTap.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(R.string.gpx_settings_map_overlays);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);

        // Make header area tappable — forwards to back callback.
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        // Applied after the header's click listener has been set.
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    // Toggle row — widget sizing / tap feedback metrics live in the shared SettingsCard.
    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        // Sizing, layout and tap feedback all come from SettingsCard; this wrapper only passes
        // this panel's context along.
        return SettingsCard.toggleRow(
                context, title, description, icon, toggle);
    }

    /**
     * Draws a left-pointing chevron with round caps and joins. If dp(24) gives 24 px, center is 12
     * and arrowSize is 6, so the path runs (13.8, 4.8) → (6, 12) → (13.8, 19.2).
     */
    private Drawable createBackIcon() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float center = size / 2f;
        float arrowSize = size * 0.25f;

        Path path = new Path();
        path.moveTo(center + arrowSize * 0.3f, center - arrowSize * 1.2f);
        path.lineTo(center - arrowSize, center);
        path.lineTo(center + arrowSize * 0.3f, center + arrowSize * 1.2f);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ==================== ICON CREATION ====================

    private Drawable createPavedIcon() {
        // All icon coordinates are fractions of size, so the shapes scale with density. The top
        // line is solid. The bottom line is cut into dashes by stepping x by dash plus gap, and
        // Math.min clamps the last dash at right. If dp(40) gives 40 px, left is 4, right 36, dash
        // 3.2 and gap 2.4. Dashes start at 4, 9.6, 15.2, 20.8, 26.4 and 32; the last ends at 35.2,
        // the next x would be 37.6, and the loop stops after six dashes.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float left = size * 0.1f;
        float right = size * 0.9f;
        float offset = size * 0.12f;

        // Top line - solid (paved)
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(left, center - offset, right, center - offset, paint);

        // Bottom line - dashed (unpaved)
        float dashLen = size * 0.08f;
        float gap = size * 0.06f;
        float x = left;
        while (x < right) {
            float dashEnd = Math.min(x + dashLen, right);
            canvas.drawLine(x, center + offset, dashEnd, center + offset, paint);
            x = dashEnd + gap;
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws four joined segments in green, yellow, orange and red, each starting where the
     * previous one ended. The left margin, 0.1 of size, is reused as a vertical offset. At 40 px,
     * left is 4, right 36, bottom 30, top 10 and mid 20, giving points (4,30) → (14,26) → (20,22)
     * → (26,14) → (36,10).
     */
    private Drawable createSlopeIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float left = size * 0.1f;
        float right = size * 0.9f;
        float bottom = size * 0.75f;
        float top = size * 0.25f;
        float mid = (left + right) / 2;

        // Draw slope segments with different colors
        // Green section
        paint.setColor(0xFF22C55E);
        canvas.drawLine(left, bottom, mid * 0.7f, bottom - left, paint);

        // Yellow section
        paint.setColor(0xFFFFD600);
        canvas.drawLine(mid * 0.7f, bottom - left, mid, bottom - size * 0.2f, paint);

        // Orange section
        paint.setColor(0xFFFF9800);
        canvas.drawLine(mid, bottom - size * 0.2f, mid * 1.3f, top + left, paint);

        // Red section (steepest)
        paint.setColor(0xFFEF4444);
        canvas.drawLine(mid * 1.3f, top + left, right, top, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a filled orange triangle with an exclamation mark on it. At 40 px the corners are
     * (20,4), (36,36) and (4,36). The bar runs from y 12.8 to 23.2, and the dot sits at y 28.8.
     */
    private Drawable createSlopeWarningIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float center = size / 2f;
        float margin = size * 0.1f;

        // Warning triangle (filled orange)
        paint.setColor(0xFFFF9800);
        paint.setStyle(Paint.Style.FILL);
        Path triangle = new Path();
        triangle.moveTo(center, margin);
        triangle.lineTo(size - margin, size - margin);
        triangle.lineTo(margin, size - margin);
        triangle.close();
        canvas.drawPath(triangle, paint);

        // Exclamation mark (white)
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // One Paint is reused, so the style goes to STROKE for the bar and back to FILL for the
        // dot; the dot uses the radius given here and ignores the stroke width.
        paint.setStyle(Paint.Style.STROKE);

        // Vertical line
        canvas.drawLine(center, size * 0.32f, center, size * 0.58f, paint);
        // Dot
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, size * 0.72f, DisplayUtils.dp(2), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a filled orange disc of radius center minus margin (16.8 at 40 px) with three rows of
     * two white dashes. The margin doubles as the gap between the two dashes in a row.
     */
    private Drawable createUnpavedWarningIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float center = size / 2f;
        float margin = size * 0.08f;

        // Warning circle (filled orange)
        paint.setColor(0xFFFF9800);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, center - margin, paint);

        // Gravel dashes (white)
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Three rows of horizontal dashes
        float x = size * 0.2f;
        float dashH = size * 0.18f;
        canvas.drawLine(x, size * 0.32f, x + dashH, size * 0.32f, paint);
        canvas.drawLine(x + dashH + margin, size * 0.32f, x + dashH * 2 + margin, size * 0.32f, paint);

        // The middle row starts further right than the others, so the rows are staggered. At 40 px
        // its dashes span 11.2–18.4 and 21.6–28.8, against 8–15.2 and 18.4–25.6 in the outer rows.
        x = size * 0.28f;
        canvas.drawLine(x, size * 0.5f, x + dashH, size * 0.5f, paint);
        canvas.drawLine(x + dashH + margin, size * 0.5f, x + dashH * 2 + margin, size * 0.5f, paint);

        x = size * 0.2f;
        canvas.drawLine(x, size * 0.68f, x + dashH, size * 0.68f, paint);
        canvas.drawLine(x + dashH + margin, size * 0.68f, x + dashH * 2 + margin, size * 0.68f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a white disc over a larger red one, which leaves a red ring. At 40 px the radii are
     * 17.6 and 12.8, so the ring is 4.8 px wide.
     */
    private Drawable createSpeedLimitPinIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;

        // Draw red ring
        paint.setColor(0xFFCC0000);
        canvas.drawCircle(center, center, size * 0.44f, paint);

        // Draw white center
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, size * 0.32f, paint);

        // Draw "50"
        paint.setColor(0xFF000000);
        paint.setTypeface(getCustomTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.4f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so this puts the midpoint between ascent and descent at the icon
        // center. With ascent −12 and descent 4, textY = 20 − (−8)/2 = 24.
        float textY = center - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("50", center, textY, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws two arrows on separate rows pointing opposite ways, each a shaft plus two head
     * strokes. At 40 px the shafts span x 6–34. The top one is at y 12 with its head at x 6,
     * running back to x 12. The bottom one is at y 28 with its head at x 34, running back to x 28;
     * both heads spread ±4.8 px vertically.
     */
    private Drawable createOverlapArrowsIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Two horizontal arrows going opposite directions on
        // offset lines.
        // Top arrow: red (right → left)
        paint.setColor(0xFFFF1744);
        float topY = size * 0.3f;
        float rightX = size * 0.85f;
        float leftX = size * 0.15f;
        float headLen = size * 0.12f;
        canvas.drawLine(rightX, topY, leftX, topY, paint);
        canvas.drawLine(leftX, topY, size * 0.3f, topY - headLen, paint);
        canvas.drawLine(leftX, topY, size * 0.3f, topY + headLen, paint);

        // Bottom arrow: blue (left → right)
        paint.setColor(0xFF2979FF);
        float botY = size * 0.7f;
        canvas.drawLine(leftX, botY, rightX, botY, paint);
        canvas.drawLine(rightX, botY, size * 0.7f, botY - headLen, paint);
        canvas.drawLine(rightX, botY, size * 0.7f, botY + headLen, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ==================== UTILITY METHODS ====================

    private Typeface getCustomTypeface() {
        // The same bold face is used for the section labels, the header title and the digits in
        // the speed-limit icon.
        return FontCache.getBold(context);
    }

    /**
     * The callbacks read this field when they fire, not when they are created, so a listener set
     * after construction or after a rebuild takes effect on the next tap.
     */
    public void setListener(GpxSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same FrameLayout for this object's whole lifetime; rebuilds only replace its
     * children.
     */
    public View getView() {
        return rootLayout;
    }
}
