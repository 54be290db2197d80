/*
 * Builds a full-screen settings panel in code for one GPX warning kind. It has a header that goes
 * back, a master enable toggle, and three dependent toggles for blink LED, voice and speedo
 * indicator. Each toggle reports its new state to an optional listener, and the master toggle also
 * dims the three dependent rows. buildContent discards and rebuilds the whole view tree, both in
 * the constructor and in applyTheme, inside one persistent root. The icons are drawn into bitmaps
 * using the current theme colors, and the speedo icon's glyph depends on the Variant.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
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

public class gpx_settings_warning_detail implements Themeable {

    @Override
    public void applyTheme() {
        // Reads the current toggle states before rebuilding, because buildContent replaces every
        // toggle with a new instance. Without this step a theme change would reset the switches to
        // their constructor values. A null toggle is treated as off.
        boolean en = enableToggle != null && enableToggle.isOn();
        boolean b = blinkToggle != null && blinkToggle.isOn();
        boolean v = voiceToggle != null && voiceToggle.isOn();
        boolean s = speedoToggle != null && speedoToggle.isOn();
        buildContent(en, b, v, s);
    }

    /**
     * Variant only changes which red glyph createSpeedoIcon draws. The rows and callbacks are
     * identical for both values.
     */
    public enum Variant { AWAY_FROM_TRACK, WRONG_DIRECTION }

    public interface WarningDetailListener {
        void onEnabledChanged(boolean enabled);
        void onBlinkLedChanged(boolean enabled);
        void onVoiceChanged(boolean enabled);
        /**
         * Has an empty default body, so implementers may ignore speedo changes. The other four
         * callbacks must be implemented.
         */
        default void onSpeedoChanged(boolean enabled) {}
        void onBackTap();
    }

    private final Context context;
    private final String titleText;
    private final Variant variant;
    private WarningDetailListener listener;
    private final FrameLayout rootLayout;
    private LinearLayout blinkRow, voiceRow, speedoRow;
    private ToggleSwitch enableToggle, blinkToggle, voiceToggle, speedoToggle;
    /**
     * These colors are refreshed at the start of each buildContent. The header title and the icons
     * read them, so loadThemeColors must run before any of those are created.
     */
    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM, COLOR_BACKGROUND;

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
    }

    /**
     * Stores the arguments and creates the root FrameLayout once. Later rebuilds only swap its
     * children, so the view from getView stays the same object for the panel's lifetime.
     */
    public gpx_settings_warning_detail(Context context, String title,
                                       boolean enabled, boolean blinkLed, boolean voice,
                                       boolean speedo, Variant variant) {
        this.context = context;
        this.titleText = title;
        this.variant = variant;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        buildContent(enabled, blinkLed, voice, speedo);
    }

    private void buildContent(boolean enabled, boolean blinkLed, boolean voice, boolean speedo) {
        loadThemeColors();
        // Clears the previous tree so a rebuild does not stack a second panel on top. The old
        // toggles and their lambdas are dropped with it.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // header. fillViewport then stretches short content to fill it.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Enable toggle (master)
        enableToggle = new ToggleSwitch(context, enabled);
        // The listener field is read when the tap happens, so a listener set after construction
        // still receives the event. The dependent rows are restyled whether or not a listener
        // exists.
        enableToggle.setOnToggleListener(on -> {
            if (listener != null) listener.onEnabledChanged(on);
            applyMasterEnabledStyling(on);
        });
        content.addView(createToggleRow(
                context.getString(R.string.gpx_warning_enable),
                context.getString(R.string.gpx_warning_enable_desc),
                createEnableIcon(), enableToggle));

        // Blink LED
        blinkToggle = new ToggleSwitch(context, blinkLed);
        blinkToggle.setOnToggleListener(on -> { if (listener != null) listener.onBlinkLedChanged(on); });
        blinkRow = createToggleRow(
                context.getString(R.string.gpx_warning_blink_led),
                context.getString(R.string.gpx_warning_blink_led_desc),
                createLedIcon(), blinkToggle);
        content.addView(blinkRow);

        // Voice
        voiceToggle = new ToggleSwitch(context, voice);
        voiceToggle.setOnToggleListener(on -> { if (listener != null) listener.onVoiceChanged(on); });
        voiceRow = createToggleRow(
                context.getString(R.string.gpx_warning_voice),
                context.getString(R.string.gpx_warning_voice_desc),
                createVoiceIcon(), voiceToggle);
        content.addView(voiceRow);

        // Speedo indicator
        speedoToggle = new ToggleSwitch(context, speedo);
        speedoToggle.setOnToggleListener(on -> { if (listener != null) listener.onSpeedoChanged(on); });
        speedoRow = createToggleRow(
                context.getString(R.string.gpx_warning_speedo_indicator),
                context.getString(R.string.gpx_warning_speedo_indicator_desc),
                createSpeedoIcon(), speedoToggle);
        content.addView(speedoRow);

        scrollView.addView(content);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);

        // Runs after all three dependent rows exist, so the initial dimming matches the enabled
        // argument. If this ran earlier, the null checks would skip rows that had not been built
        // yet.
        applyMasterEnabledStyling(enabled);

        ProfileScopedDot.attach(rootLayout);
    }

    private void applyMasterEnabledStyling(boolean enabled) {
        // When enabled is off, dim the dependent rows (blink/voice/speedo).
        // They're still wired and tappable.
        float alpha = enabled ? 1.0f : 0.45f;
        if (blinkRow != null) blinkRow.setAlpha(alpha);
        if (voiceRow != null) voiceRow.setAlpha(alpha);
        if (speedoRow != null) speedoRow.setAlpha(alpha);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        // The back button and the whole header both call onBackTap. A tap anywhere on the header
        // therefore navigates back.
        backBtn.setOnClickListener(v -> { if (listener != null) listener.onBackTap(); });
        header.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(titleText);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);

        header.setClickable(true);
        header.setOnClickListener(v -> { if (listener != null) listener.onBackTap(); });
        DisplayUtils.applyTapFeedback(header);
        return header;
    }

    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        // Wraps SettingsCard.toggleRow so each row is built the same way. The returned row is kept
        // as a field for the three dependent toggles, so their alpha can be changed later.
        return SettingsCard.toggleRow(context, title, description, icon, toggle);
    }

    // ========== Icons ==========

    private Drawable createEnableIcon() {
        // All geometry below is a fraction of size, so the drawing scales with the dp conversion.
        // For instance, if dp(40) gives 120 px, the circle radius is 38.4 px.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.32f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path check = new Path();
        // The check runs from (0.34, 0.50) down to (0.46, 0.62) and then up to (0.66, 0.40). This
        // keeps it inside the accent circle of radius 0.32 centred at 0.5.
        check.moveTo(size * 0.34f, size * 0.50f);
        check.lineTo(size * 0.46f, size * 0.62f);
        check.lineTo(size * 0.66f, size * 0.40f);
        canvas.drawPath(check, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createLedIcon() {
        // Amber rays around a red core with a highlight dot.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = size / 2f, cy = size / 2f;
        float coreR = size * 0.20f;
        paint.setColor(0xFFFFC107);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The rays run from 0.28 to 0.42 of size, starting beyond the red core's radius of 0.20,
        // so they never touch the core.
        float rayInner = size * 0.28f, rayOuter = size * 0.42f;
        // Eight rays spaced 45 degrees apart, starting at angle 0 (pointing right), make a full
        // ring.
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45);
            canvas.drawLine(cx + (float) Math.cos(a) * rayInner, cy + (float) Math.sin(a) * rayInner,
                    cx + (float) Math.cos(a) * rayOuter, cy + (float) Math.sin(a) * rayOuter, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF3B30);
        canvas.drawCircle(cx, cy, coreR, paint);
        paint.setColor(0x80FFFFFF);
        // A small translucent white dot, shifted up and left from the centre, sits on the red core
        // as a highlight.
        canvas.drawCircle(cx - size * 0.04f, cy - size * 0.04f, size * 0.06f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createVoiceIcon() {
        // Speaker (filled) with sound waves.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        // Speaker box
        Path speaker = new Path();
        float cy = size / 2f;
        // The speaker outline is a box from x 0.12 to 0.28, widening into a cone that ends at x
        // 0.44. It spans 0.26 of size above and below the vertical centre.
        speaker.moveTo(size * 0.12f, cy - size * 0.12f);
        speaker.lineTo(size * 0.28f, cy - size * 0.12f);
        speaker.lineTo(size * 0.44f, cy - size * 0.26f);
        speaker.lineTo(size * 0.44f, cy + size * 0.26f);
        speaker.lineTo(size * 0.28f, cy + size * 0.12f);
        speaker.lineTo(size * 0.12f, cy + size * 0.12f);
        speaker.close();
        canvas.drawPath(speaker, paint);

        // Sound waves
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 3; i++) {
            // The radii are 0.12, 0.22 and 0.32 of size, all centred at (0.5, cy). Each arc sweeps
            // from -45 to +45 degrees, so the waves open to the right of the cone, for example
            // reaching x 0.62, 0.72 and 0.82.
            float r = size * (0.12f + 0.10f * i);
            canvas.drawArc(size * 0.5f - r, cy - r, size * 0.5f + r, cy + r, -45, 90, false, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSpeedoIcon() {
        // Mini speedo gauge: half-dial outline with an accent-colored needle,
        // plus a variant-specific glyph.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Dial outline (arc from 180° to 360° — half-circle gauge)
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xCCFFFFFF);
        // The oval spans x 0.05 to 0.55 and y 0.10 to 0.90. Starting at -180 and sweeping 180
        // degrees draws its upper half, from the left edge over the top to the right edge.
        canvas.drawArc(size * 0.05f, size * 0.10f, size * 0.55f, size * 0.90f, -180, 180, false, paint);

        // Needle
        paint.setStrokeWidth(DisplayUtils.dp(1.8f));
        paint.setColor(COLOR_ACCENT);
        // The needle starts at the dial's centre (0.30, 0.50) and points up and to the right at 45
        // degrees.
        canvas.drawLine(size * 0.30f, size * 0.50f, size * 0.50f, size * 0.30f, paint);

        // Variant-specific glyph on the right side of the icon:
        //   AWAY_FROM_TRACK   → dashed line + small distant route dot (red)
        //   WRONG_DIRECTION   → U-turn arrow (red)
        if (variant == Variant.WRONG_DIRECTION) {
            drawWrongDirectionGlyph(canvas, size);
        } else {
            drawAwayFromTrackGlyph(canvas, size);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void drawAwayFromTrackGlyph(Canvas canvas, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.2f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFF3B30);
        // Dashed horizontal line
        DashPathEffect dash = new DashPathEffect(
                new float[]{DisplayUtils.dp(3.5f), DisplayUtils.dp(2.5f)}, 0);
        paint.setPathEffect(dash);
        canvas.drawLine(size * 0.62f, size * 0.62f, size * 0.95f, size * 0.62f, paint);
        // The path effect is cleared so the dashing does not carry over to the dots drawn next
        // with the same paint.
        paint.setPathEffect(null);

        // Distant dot
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF3B30);
        canvas.drawCircle(size * 0.78f, size * 0.36f, size * 0.075f, paint);
        paint.setColor(0x99FFFFFF);
        canvas.drawCircle(size * 0.76f, size * 0.34f, size * 0.025f, paint);
    }

    private void drawWrongDirectionGlyph(Canvas canvas, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.4f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFF3B30);

        // U-turn arc at the top
        float cx = size * 0.78f, top = size * 0.32f, bot = size * 0.66f;
        // With top 0.32 and bot 0.66, the radius is 0.17 and the arc centre is at 0.49. Sweeping
        // 180 degrees from 180 traces the upper half of that circle, centred at x 0.78.
        float radius = (bot - top) / 2f;
        float arcCy = top + radius;
        canvas.drawArc(cx - radius, arcCy - radius, cx + radius, arcCy + radius, 180, 180, false, paint);
        // Stems pointing down
        canvas.drawLine(cx - radius, arcCy, cx - radius, bot + size * 0.08f, paint);
        canvas.drawLine(cx + radius, arcCy, cx + radius, bot + size * 0.08f, paint);

        // Arrow head at the left stem.
        paint.setStyle(Paint.Style.FILL);
        Path head = new Path();
        // The triangle's tip is at bot + 0.18 (0.84) and its base is at 0.74, the stem's end, 0.12
        // of size wide. It therefore points down from the left stem.
        head.moveTo(cx - radius, bot + size * 0.18f);
        head.lineTo(cx - radius - size * 0.06f, bot + size * 0.08f);
        head.lineTo(cx - radius + size * 0.06f, bot + size * 0.08f);
        head.close();
        canvas.drawPath(head, paint);
    }

    // ========== Public API ==========

    public void setListener(WarningDetailListener listener) {
        // Passing null turns all callbacks off. Because every handler reads this field at event
        // time, it can be set or replaced at any point, even after the view is shown.
        this.listener = listener;
    }

    public View getView() {
        // Returns the persistent root, which stays valid across theme rebuilds, so a caller only
        // needs to attach it once.
        return rootLayout;
    }
}
