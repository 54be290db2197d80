/*
 * Builds a full-screen settings panel with a header (a back button and a title) and a scrolling
 * list of two toggle rows. Each row shows a bitmap icon drawn in the accent colour. Each toggle
 * writes its state to the "DMDPlayground" SharedPreferences and then notifies an optional
 * listener. buildContent rebuilds the whole view tree; the constructor and applyTheme both use it.
 * reloadFromPrefs brings the current toggles back in line with the stored values, using the same
 * keys and defaults as buildContent.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.SettingsPanel;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

public class nav_settings implements SettingsPanel, Themeable {

    /**
     * buildContent and reloadFromPrefs both read this file. The keys and defaults must match in
     * both places: PiP defaults to true, background navigation to false.
     */
    private static final String PREFS_NAME = "DMDPlayground";

    /**
     * The listener may be unset, and every call site checks it for null before calling back.
     */
    public interface NavSettingsListener {
        void onBackTap();
        /** Fired when the auto-PiP toggle flips. */
        void onPipEnabledChanged(boolean enabled);
        /** Fired when the keep-nav-in-background toggle flips. */
        void onContinueInBackgroundChanged(boolean enabled);
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private NavSettingsListener listener;
    /**
     * Each buildContent replaces these fields, so reloadFromPrefs always works on the toggles
     * currently on screen.
     */
    private ToggleSwitch pipToggle;
    private ToggleSwitch backgroundNavToggle;

    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM, COLOR_BACKGROUND;

    /**
     * AppTheme.dyn chooses between the fixed ARGB value and the AppTheme value for each colour.
     */
    private void loadThemeColors() {
        COLOR_ACCENT     = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT       = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());      // high contrast
        COLOR_TEXT_DIM   = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());    // moderate contrast
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
    }

    public nav_settings(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /**
     * The icons are bitmaps painted with the accent colour, so a full rebuild is needed to repaint
     * them along with the text. The rebuild also reads the toggle states from preferences again.
     */
    @Override
    public void applyTheme() { buildContent(); }

    private void buildContent() {
        loadThemeColors();
        // Clearing first makes each rebuild replace the panel instead of stacking a second copy
        // inside it.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll view take all the space below the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout toggleList = new LinearLayout(context);
        toggleList.setOrientation(LinearLayout.VERTICAL);
        toggleList.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        TextView bgHeader = new TextView(context);
        bgHeader.setText(R.string.nav_settings_section_background);
        bgHeader.setTextColor(COLOR_ACCENT);
        bgHeader.setTextSize(DisplayUtils.sp(15));
        bgHeader.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(bgHeader);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        bgHeader.setLayoutParams(headerParams);
        toggleList.addView(bgHeader);

        // The toggle listeners below capture this prefs instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // ── Auto picture-in-picture ──────────────────────────────────────────
        boolean pipEnabled = prefs.getBoolean("nav_pip_enabled", true);
        pipToggle = new ToggleSwitch(context, pipEnabled);
        pipToggle.setOnToggleListener(on -> {
            // apply() saves the value without waiting for the disk write, then the listener is
            // told about the new state.
            prefs.edit().putBoolean("nav_pip_enabled", on).apply();
            if (listener != null) listener.onPipEnabledChanged(on);
        });
        LinearLayout pipRow = createToggleRow(
                context.getString(R.string.nav_pip_enabled_title),
                context.getString(R.string.nav_pip_enabled_desc),
                createPipIcon(),
                pipToggle);
        toggleList.addView(pipRow);

        // ── Keep nav in background ───────────────────────────────────────────
        boolean bgNav = prefs.getBoolean("nav_continue_in_background", false);
        backgroundNavToggle = new ToggleSwitch(context, bgNav);
        backgroundNavToggle.setOnToggleListener(on -> {
            prefs.edit().putBoolean("nav_continue_in_background", on).apply();
            if (listener != null) listener.onContinueInBackgroundChanged(on);
        });
        LinearLayout bgRow = createToggleRow(
                context.getString(R.string.nav_continue_in_background_title),
                context.getString(R.string.nav_continue_in_background_desc),
                createBackgroundIcon(),
                backgroundNavToggle);
        toggleList.addView(bgRow);

        scrollView.addView(toggleList);
        content.addView(scrollView);
        rootLayout.addView(content);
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
        title.setText(R.string.nav_settings_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        return header;
    }

    /** Delegates to the shared SettingsCard.toggleRow. */
    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        return SettingsCard.toggleRow(context, title, description, icon, toggle);
    }

    /** PIP icon: a rectangle frame with a smaller filled rectangle anchored
     * at the bottom-right — the "PIP" icon convention.  Drawn at 40dp in
     * the accent colour. */
    private Drawable createPipIcon() {
        int sizePx = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // dp holds the full edge length in pixels, not a single dp, so every shape scales with the
        // icon size.
        float dp = sizePx;

        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(COLOR_ACCENT);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(DisplayUtils.dp(2));
        outerPaint.setStrokeJoin(Paint.Join.ROUND);
        float insetOuter = dp * 0.16f;
        canvas.drawRoundRect(
                insetOuter, insetOuter, dp - insetOuter, dp - insetOuter,
                dp * 0.06f, dp * 0.06f, outerPaint);

        Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(COLOR_ACCENT);
        innerPaint.setStyle(Paint.Style.FILL);
        float innerWidth  = (dp - insetOuter * 2f) * 0.45f;
        float innerHeight = (dp - insetOuter * 2f) * 0.42f;
        // The inner rectangle is placed from the bottom-right corner of the frame, minus a gap of
        // 4 % of the icon size.
        float innerLeft   = dp - insetOuter - innerWidth - dp * 0.04f;
        float innerTop    = dp - insetOuter - innerHeight - dp * 0.04f;
        canvas.drawRoundRect(
                innerLeft, innerTop,
                innerLeft + innerWidth, innerTop + innerHeight,
                dp * 0.06f * 0.6f, dp * 0.06f * 0.6f, innerPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Background icon: a rounded rectangle (window/screen) with a filled
     * arrow head at its centre, in the accent colour. */
    private Drawable createBackgroundIcon() {
        int sizePx = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float dp = sizePx;

        // Outer rounded rectangle — the window silhouette
        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(COLOR_ACCENT);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(DisplayUtils.dp(2));
        outerPaint.setStrokeCap(Paint.Cap.ROUND);
        outerPaint.setStrokeJoin(Paint.Join.ROUND);
        // The sides are inset 20 % and the top and bottom 10 %, giving a portrait window. For a
        // 100 px icon the rectangle spans x 20–80 and y 10–90.
        float inset = dp * 0.2f;
        float topInset = inset * 0.5f;
        canvas.drawRoundRect(
                inset, topInset, dp - inset, dp - topInset,
                dp * 0.08f, dp * 0.08f, outerPaint);

        // Arrow head
        Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(COLOR_ACCENT);
        arrowPaint.setStyle(Paint.Style.FILL);
        // The bitmap is square, so cx serves as both the horizontal and the vertical centre.
        float cx = dp / 2f;
        float arrowHalf = dp * 0.18f;
        Path arrow = new Path();
        // For a 100 px icon, the arrow's tip is at (50, 32), its base corners are at (68, 68) and
        // (32, 68), and its notch is at (50, 57.2). The result is an upward arrow with a notched
        // base.
        arrow.moveTo(cx, cx - arrowHalf);
        arrow.lineTo(cx + arrowHalf, cx + arrowHalf);
        arrow.lineTo(cx, cx + arrowHalf * 0.4f);
        arrow.lineTo(cx - arrowHalf, cx + arrowHalf);
        arrow.close();
        canvas.drawPath(arrow, arrowPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getCustomTypeface() { return FontCache.getBold(context); }

    public void setListener(NavSettingsListener listener) { this.listener = listener; }
    public View getView() { return rootLayout; }

    @Override public String getPanelId() { return "nav_settings"; }

    @Override
    public void reloadFromPrefs() {
        // The null checks only matter if this runs before buildContent, which the constructor
        // always calls.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pipToggle != null)
            pipToggle.setOn(prefs.getBoolean("nav_pip_enabled", true));
        if (backgroundNavToggle != null)
            backgroundNavToggle.setOn(prefs.getBoolean("nav_continue_in_background", false));
    }
}
