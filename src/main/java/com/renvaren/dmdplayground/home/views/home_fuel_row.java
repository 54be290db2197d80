/*
 * Builds a home-screen row that shows fuel range from a FuelSimulator. The row has a background
 * gradient that follows the remaining fraction, a drawn fuel icon, a label and bar, a numeric
 * readout, and settings and reset buttons that forward taps to a Listener. The row subscribes to
 * the simulator only while its root view is attached to a window. Every state change (simulator
 * swap, fuel update, theme, units, layout mode) goes through render(), which rewrites the texts
 * and animates the background. Theme colors are held in instance fields, so they must be reloaded
 * before anything is re-tinted.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.fuel.FuelBarView;
import com.renvaren.dmdplayground.devices.fuel.FuelLevelBackground;
import com.renvaren.dmdplayground.devices.fuel.FuelLevelStyle;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.fuel.GearIconView;
import com.renvaren.dmdplayground.devices.fuel.ResetIconView;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Used both as the simulator's change callback and as a Themeable, so one instance is registered
 * with the simulator and re-tinted in place rather than rebuilt.
 */
public class home_fuel_row implements FuelSimulator.Listener, Themeable {

    // Palette resolves against AppTheme; this row re-tints itself on theme change.
    private static final int COLOR_BTN_ICON    = 0xFFFFFFFF; // constant on both themes

    /**
     * Despite the constant-style names, these colors are mutable instance fields: loadThemeColors
     * assigns them in the constructor and again in applyTheme, and views read them at those
     * moments.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;

    private int COLOR_DIM;

    private int COLOR_MUTE;

    private int COLOR_SETTINGS_BG;

    private int COLOR_RESET_BG;

    /**
     * Each color is resolved through AppTheme.dyn from a pair of candidates. The text colors pair
     * a fixed value with the theme's own color, while the two button backgrounds pair two fixed
     * shades.
     */
    private void loadThemeColors() {
        COLOR_ACCENT      = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_TEXT        = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM         = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_MUTE        = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        COLOR_SETTINGS_BG = AppTheme.dyn(0xFF2E6FC6, 0xFF3B82D6); // decorative blue
        COLOR_RESET_BG    = AppTheme.dyn(0xFFB83A2E, 0xFFD64A3C); // decorative red
    }

    /**
     * Receives button taps; while no listener is set, the click handlers just ignore taps.
     */
    public interface Listener {
        void onSettingsTap();
        void onResetTap();
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final FuelLevelBackground levelBg;
    private final LinearLayout content;
    private final ImageView icon;
    private final TextView label;
    private final FuelBarView bar;
    private final TextView remainingValue;
    private final TextView remainingUnit;
    private final TextView capacityText;
    private final LinearLayout buttons;
    private final GearIconView gearIcon;
    private final FrameLayout settingsBtn;
    private final ResetIconView resetIcon;
    private final FrameLayout resetBtn;

    /**
     * Mirrors whether rootLayout is attached to a window; setFuelSimulator reads it to decide
     * whether to move the subscription immediately or leave it to the attach callback.
     */
    private Listener listener;
    private FuelSimulator simulator;
    private boolean attached = false;
    /**
     * tallMode takes priority over compactMode: while tall, the label and buttons stay visible
     * whatever compactMode says.
     */
    private boolean tallMode = false;
    private boolean compactMode = false;

    public home_fuel_row(Context context) {
        this.context = context;
        // Must run before any view is built, because the constructor passes the color fields to
        // setTextColor and to the icon drawing.
        loadThemeColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The simulator is still null at this point, so currentTargetColors yields the
        // unconfigured gradient (fraction 0, configured false) as the starting colors.
        levelBg = new FuelLevelBackground(rootLayout, DisplayUtils.dp(12), 0, 0, currentTargetColors());

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        content.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(8), DisplayUtils.dp(14), DisplayUtils.dp(8));
        rootLayout.addView(content);

        icon = new ImageView(context);
        icon.setImageDrawable(createFuelIcon());
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(DisplayUtils.dp(30), DisplayUtils.dp(36));
        iconLp.rightMargin = DisplayUtils.dp(16);
        icon.setLayoutParams(iconLp);
        content.addView(icon);

        LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.VERTICAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the label/bar column take whatever horizontal space the
        // icon, readout and buttons leave.
        strip.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        label = new TextView(context);
        label.setText("FUEL RANGE");
        label.setAllCaps(true);
        label.setLetterSpacing(0.08f);
        label.setTextColor(COLOR_DIM);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        label.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(label);
        strip.addView(label);
        bar = new FuelBarView(context);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(22));
        barLp.topMargin = DisplayUtils.dp(9);
        bar.setLayoutParams(barLp);
        strip.addView(bar);
        content.addView(strip);

        LinearLayout readout = new LinearLayout(context);
        readout.setOrientation(LinearLayout.VERTICAL);
        readout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams roLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        roLp.leftMargin = DisplayUtils.dp(22);
        readout.setLayoutParams(roLp);
        LinearLayout numRow = new LinearLayout(context);
        numRow.setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity lines the small unit text up with the foot of the large number; the
        // unit's 3dp bottom margin then lifts it slightly.
        numRow.setGravity(Gravity.END | Gravity.BOTTOM);
        remainingValue = new TextView(context);
        remainingValue.setTextColor(COLOR_TEXT);
        remainingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(34f));
        remainingValue.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(remainingValue);
        numRow.addView(remainingValue);
        remainingUnit = new TextView(context);
        remainingUnit.setTextColor(COLOR_MUTE);
        remainingUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        remainingUnit.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(remainingUnit);
        LinearLayout.LayoutParams unitLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unitLp.leftMargin = DisplayUtils.dp(3);
        unitLp.bottomMargin = DisplayUtils.dp(3);
        remainingUnit.setLayoutParams(unitLp);
        numRow.addView(remainingUnit);
        readout.addView(numRow);
        capacityText = new TextView(context);
        capacityText.setTextColor(COLOR_MUTE);
        capacityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        capacityText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(capacityText);
        capacityText.setGravity(Gravity.END);
        readout.addView(capacityText);
        content.addView(readout);

        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btnStripLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnStripLp.leftMargin = DisplayUtils.dp(20);
        buttons.setLayoutParams(btnStripLp);

        gearIcon = new GearIconView(context);
        gearIcon.setIconColor(COLOR_BTN_ICON);
        settingsBtn = makeIconButton(gearIcon, COLOR_SETTINGS_BG);
        settingsBtn.setOnClickListener(v -> {
            if (listener != null) listener.onSettingsTap();
        });
        buttons.addView(settingsBtn);

        resetIcon = new ResetIconView(context);
        resetIcon.setIconColor(COLOR_BTN_ICON);
        resetBtn = makeIconButton(resetIcon, COLOR_RESET_BG);
        // makeIconButton already gave the button LinearLayout.LayoutParams, so the cast matches;
        // only the left margin is changed, which spaces it 10dp from the settings button.
        LinearLayout.LayoutParams rstLp = (LinearLayout.LayoutParams) resetBtn.getLayoutParams();
        rstLp.leftMargin = DisplayUtils.dp(10);
        resetBtn.setLayoutParams(rstLp);
        resetBtn.setOnClickListener(v -> {
            if (listener != null) listener.onResetTap();
        });
        buttons.addView(resetBtn);
        content.addView(buttons);

        // Subscribing only while attached keeps the simulator from driving an off-screen row. The
        // render on attach catches up on changes missed while detached, and cancel on detach stops
        // any background animation that is still running.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                if (simulator != null) simulator.addListener(home_fuel_row.this);
                render();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                if (simulator != null) simulator.removeListener(home_fuel_row.this);
                levelBg.cancel();
            }
        });

        // Fills the texts with the unconfigured placeholders, since no simulator has been set yet.
        render();
    }

    /**
     * Wraps an icon view in a 40dp square with a 10dp rounded fill. The params are LinearLayout
     * ones because the result always goes into the horizontal buttons strip.
     */
    private FrameLayout makeIconButton(View inner, int bgColor) {
        int size = DisplayUtils.dp(40);
        FrameLayout wrap = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(DisplayUtils.dp(10));
        wrap.setBackground(bg);

        FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        wrap.addView(inner, innerLp);

        wrap.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        wrap.setClickable(true);
        DisplayUtils.applyTapFeedback(wrap);
        return wrap;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public View getView() {
        return rootLayout;
    }

    /** Re-tints the self-managed palette on theme change. */
    @Override
    public void applyTheme() {
        // Colors are reloaded first because every following line reads them. The background snaps
        // to the new colors without animating, and the icon is redrawn because the accent is baked
        // into its bitmap pixels. remainingValue is not tinted here: render picks its color from
        // whether the simulator is configured.
        loadThemeColors();
        levelBg.setColorsImmediate(currentTargetColors());
        icon.setImageDrawable(createFuelIcon());
        label.setTextColor(COLOR_DIM);
        remainingUnit.setTextColor(COLOR_MUTE);
        capacityText.setTextColor(COLOR_MUTE);
        retintButton(settingsBtn, COLOR_SETTINGS_BG);
        retintButton(resetBtn, COLOR_RESET_BG);
        gearIcon.setIconColor(COLOR_BTN_ICON);
        resetIcon.setIconColor(COLOR_BTN_ICON);
        bar.applyTheme();
        render();
    }

    /**
     * Builds a fresh drawable of the same shape makeIconButton creates, rather than changing the
     * existing background.
     */
    private void retintButton(FrameLayout btn, int bgColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(DisplayUtils.dp(10));
        btn.setBackground(bg);
    }

    /**
     * Passing the same instance returns early, so a simulator is never added twice. When detached,
     * only the field changes and the attach callback subscribes later. Null is accepted and
     * renders as unconfigured.
     */
    public void setFuelSimulator(FuelSimulator simulator) {
        if (this.simulator == simulator) return;
        if (attached && this.simulator != null) {
            this.simulator.removeListener(this);
        }
        this.simulator = simulator;
        if (attached && simulator != null) {
            simulator.addListener(this);
        }
        render();
    }

    @Override
    public void onFuelStateChanged() {
        render();
    }

    /**
     * A missing or unconfigured simulator maps to fraction 0 with configured false, so the
     * gradient style can tell an empty tank from no data.
     */
    private int[] currentTargetColors() {
        boolean configured = simulator != null && simulator.isConfigured();
        float fraction = configured ? simulator.getRemainingFraction() : 0f;
        return FuelLevelStyle.backgroundGradient(fraction, configured, AppTheme.isLight());
    }

    private void render() {
        if (levelBg != null) {
            // The background always eases to the new target over 500 ms, including during the
            // constructor's first render.
            levelBg.animateTo(currentTargetColors(), 500L);
        }

        // Unconfigured branch: empty bar, muted "--", no unit, and a hint whose wording is
        // shortened in compact mode.
        if (simulator == null || !simulator.isConfigured()) {
            bar.setFraction(0f);
            remainingValue.setText("--");
            remainingValue.setTextColor(COLOR_MUTE);
            remainingUnit.setText("");
            capacityText.setText(compactMode ? "tap gear to set" : "tap the gear to set tank range");
            return;
        }

        bar.setFraction(simulator.getRemainingFraction());

        // distanceSmartSplit is expected to return the number and then the unit. With only one
        // part, the unit falls back to the current distance unit; with none, "--" is shown.
        String[] parts = UnitUtils.distanceSmartSplit(simulator.getRemainingKm());
        remainingValue.setText(parts.length > 0 ? parts[0] : "--");
        remainingValue.setTextColor(COLOR_TEXT);
        remainingUnit.setText(parts.length > 1 ? parts[1] : UnitUtils.getInstance().getDistanceUnit());

        // Shows the full tank range as "/ " plus the formatted capacity, for example "/ " followed
        // by the text UnitUtils.distance gives for the capacity.
        capacityText.setText("/ " + UnitUtils.distance(simulator.getCapacityKm()));
    }

    /**
     * The flag is stored even in tall mode, so a later setTallMode(false) applies it. While tall,
     * this returns before touching visibility or rendering. For example, setCompactMode(true)
     * while tall changes nothing visible, but leaving tall mode then hides the label and buttons.
     */
    public void setCompactMode(boolean compact) {
        if (this.compactMode == compact) return;
        this.compactMode = compact;
        if (tallMode) return;
        label.setVisibility(compact ? View.GONE : View.VISIBLE);
        buttons.setVisibility(compact ? View.GONE : View.VISIBLE);
        render();
    }

    /**
     * The layout is switched between centered/vertical-strip and row form. Label and buttons are
     * shown if tall or not compact: tall=false with compact=true hides both, and any other
     * combination shows them.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        content.setGravity(tall ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        DisplayUtils.flipStripOrientation(content, tall);
        label.setVisibility(tall || !compactMode ? View.VISIBLE : View.GONE);
        buttons.setVisibility(tall || !compactMode ? View.VISIBLE : View.GONE);
        render();
    }

    /**
     * Only re-renders; the view tree is not rebuilt on configuration changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        render();
    }

    /**
     * Re-renders so the distance texts and unit are formatted again with the current unit setting.
     */
    public void refreshUnits() {
        render();
    }

    /**
     * Draws the icon in the accent color on a 30x36dp bitmap, the same size as the ImageView's
     * params, so it is not scaled.
     */
    private BitmapDrawable createFuelIcon() {
        int w = DisplayUtils.dp(30);
        int h = DisplayUtils.dp(36);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_ACCENT);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // The body spans x 4dp to 20dp and y 4dp to 4dp above the bottom; with h = 36dp that is a
        // 16x28dp rounded rectangle.
        float l = DisplayUtils.dp(4);
        float t = DisplayUtils.dp(4);
        float r = DisplayUtils.dp(20);
        float b = h - DisplayUtils.dp(4);
        canvas.drawRoundRect(new RectF(l, t, r, b), DisplayUtils.dp(3), DisplayUtils.dp(3), p);
        canvas.drawLine(l, t + DisplayUtils.dp(7), r, t + DisplayUtils.dp(7), p);
        // From the body's right edge, 12dp below its top, a 5dp stub goes right and then a line
        // runs down to 6dp above the body's bottom.
        canvas.drawLine(r, t + DisplayUtils.dp(12), r + DisplayUtils.dp(5), t + DisplayUtils.dp(12), p);
        canvas.drawLine(r + DisplayUtils.dp(5), t + DisplayUtils.dp(12),
                r + DisplayUtils.dp(5), b - DisplayUtils.dp(6), p);
        // The arc box spans x from r+2dp to r+8dp and y from b-10dp to b-4dp. The arc starts at 0
        // degrees (the box's right side) and sweeps 90 degrees clockwise to its bottom, curving
        // the end of the line drawn above.
        canvas.drawArc(new RectF(r + DisplayUtils.dp(2), b - DisplayUtils.dp(10),
                        r + DisplayUtils.dp(8), b - DisplayUtils.dp(4)),
                0, 90, false, p);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
