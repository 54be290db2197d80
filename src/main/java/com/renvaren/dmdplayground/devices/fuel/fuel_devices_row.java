package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Single row for the fuel-level simulator.
 *
 * Purely presentational. The reset button shows an animated ResetIconView.
 * The row background is a gradient driven by FuelLevelBackground that
 * follows the simulator's remaining fuel fraction.
 *
 * Taps on the row and on the reset button are forwarded through
 * {@link Callbacks}; nothing else is handled here.
 */
public class fuel_devices_row extends LinearLayout implements FuelSimulator.Listener, Themeable {

    /**
     * Both callbacks run from the views' click listeners on the UI thread; they are null-checked
     * at call time, so taps before setCallbacks() or after clearing it are dropped.
     */
    public interface Callbacks {
        void onResetTap();
        void onRowTap();
    }

    // Theme-adaptive colors.
    //   dark:  fixed constants (white text, 70% white dim text,
    //          0xFF2A2F45 stroke).
    //   light: textPrimary / textSecondary / border from the theme.
    //   COLOR_RESET_BTN_BG is a fixed red in both themes
    //   (0xFFB83A2E dark, 0xFFD64A3C light).
    private int COLOR_PANEL_STROKE;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_RESET_BTN_BG;

    private final FuelSimulator simulator;
    private Callbacks callbacks;

    private final FuelLevelBackground levelBg;
    private final FuelBarView bar;
    private final TextView remainingText;
    private final TextView capacityText;
    private final TextView nameText;
    private final FrameLayout resetBtn;
    private final ResetIconView resetIcon;

    /**
     * Must run before any view or drawable takes a color; the constructor calls it before building
     * anything, and applyTheme() calls it again before recoloring. dyn() takes the dark value
     * first and the light value second.
     */
    private void loadThemeColors() {
        COLOR_PANEL_STROKE  = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_TEXT          = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM      = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_RESET_BTN_BG  = AppTheme.dyn(0xFFB83A2E, 0xFFD64A3C);
    }

    /**
     * Resolve the current backdrop coloring from the simulator's live
     * state, for use as an instant-setup target (setColorsImmediate) or
     * an animateTo() destination. When not configured, the gradient is
     * built for an empty tank in its unconfigured style.
     */
    private int[] currentTargetColors() {
        // A null simulator is treated like an unconfigured one, so the gradient is built for
        // fraction 0.
        boolean configured = simulator != null && simulator.isConfigured();
        float fraction = configured ? simulator.getRemainingFraction() : 0f;
        return FuelLevelStyle.backgroundGradient(fraction, configured, AppTheme.isLight());
    }

    public fuel_devices_row(Context ctx, FuelSimulator simulator) {
        super(ctx);
        this.simulator = simulator;
        // Order matters: simulator and colors must be set before levelBg is built, because
        // currentTargetColors() reads the simulator and the stroke color is read here.
        loadThemeColors();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        // Row background: rounded panel with stroke and animated gradient fill.
        levelBg = new FuelLevelBackground(this, dp(16), dp(1), COLOR_PANEL_STROKE, currentTargetColors());

        TextView pumpGlyph = new TextView(ctx);
        pumpGlyph.setText("\u26FD"); // ⛽ fuel pump
        pumpGlyph.setTextSize(DisplayUtils.sp(28));
        pumpGlyph.setGravity(Gravity.CENTER);
        pumpGlyph.setPadding(0, 0, dp(12), 0);
        addView(pumpGlyph);

        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives the text column whatever is left after the glyph, number
        // column and button, so a long name ellipsizes instead of pushing them off the row.
        LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        addView(textCol, colParams);

        nameText = new TextView(ctx);
        nameText.setText("Fuel Level Simulator");
        nameText.setTextColor(COLOR_TEXT);
        nameText.setTextSize(DisplayUtils.sp(15));
        nameText.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(nameText);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(nameText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bar = new FuelBarView(ctx);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(14));
        barParams.setMargins(0, dp(8), 0, dp(2));
        textCol.addView(bar, barParams);

        // Right side: the big remaining-range number + "/ capacity" below it,
        // right-aligned.
        LinearLayout numCol = new LinearLayout(ctx);
        numCol.setOrientation(VERTICAL);
        numCol.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams numColParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        numColParams.setMargins(dp(14), 0, dp(10), 0);
        addView(numCol, numColParams);

        remainingText = new TextView(ctx);
        remainingText.setTextColor(COLOR_TEXT);
        remainingText.setTextSize(DisplayUtils.sp(22));
        remainingText.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(remainingText);
        remainingText.setSingleLine(true);
        remainingText.setGravity(Gravity.END);
        numCol.addView(remainingText);

        capacityText = new TextView(ctx);
        capacityText.setTextColor(COLOR_TEXT_DIM);
        // regular (not bold), one step down from remaining (22 -> 15).
        capacityText.setTextSize(DisplayUtils.sp(15));
        capacityText.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(capacityText);
        capacityText.setSingleLine(true);
        capacityText.setGravity(Gravity.END);
        numCol.addView(capacityText);

        int resetBtnSize = dp(44);

        // ResetIconView fills the button edge-to-edge (match_parent).
        resetBtn = new FrameLayout(ctx);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(COLOR_RESET_BTN_BG);
        btnBg.setCornerRadius(dp(10));
        resetBtn.setBackground(btnBg);

        resetIcon = new ResetIconView(ctx);
        // White icon on the red button in both themes.
        resetIcon.setIconColor(0xFFFFFFFF);
        resetBtn.addView(resetIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(resetBtnSize, resetBtnSize);
        resetParams.setMargins(dp(10), 0, 0, 0); // last child — no need for right margin
        addView(resetBtn, resetParams);
        // Clickable button consumes its own taps so they don't reach the
        // row's click listener below.
        resetBtn.setClickable(true);
        // Reset taps go only to onResetTap(), never also to onRowTap().
        resetBtn.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onResetTap();
        });
        DisplayUtils.applyTapFeedback(resetBtn);

        setClickable(true);
        setOnClickListener(v -> {
            if (callbacks != null) callbacks.onRowTap();
        });
        DisplayUtils.applyTapFeedback(this);

        // Fills text and bar before attach; live updates start only once onAttachedToWindow()
        // registers the listener.
        render();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void applyTheme() {
        // Colors must be reloaded before being reapplied below, or the old theme's values would be
        // reused.
        loadThemeColors();
        // Rebuild in place rather than waiting for the next fuel tick.
        levelBg.setStrokeColor(COLOR_PANEL_STROKE);
        // Jumping straight to the target means the 500 ms animateTo() in render() below starts at
        // its target, so the theme change shows at once instead of fading.
        levelBg.setColorsImmediate(currentTargetColors());
        // A new drawable is built because the button color differs per theme; setCornerRadius must
        // match the constructor's 10dp.
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(COLOR_RESET_BTN_BG);
        btnBg.setCornerRadius(dp(10));
        resetBtn.setBackground(btnBg);
        resetIcon.setIconColor(0xFFFFFFFF);
        bar.applyTheme();
        nameText.setTextColor(COLOR_TEXT);
        capacityText.setTextColor(COLOR_TEXT_DIM);
        // remainingText color is left to render(), which picks COLOR_TEXT or COLOR_TEXT_DIM by
        // configured state.
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is held only while attached; render() catches up on any fuel changes made
        // while detached.
        if (simulator != null) {
            simulator.addListener(this);
            render();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregister before super so a detached row is no longer notified by the simulator, and
        // cancel any running gradient animation.
        if (simulator != null) simulator.removeListener(this);
        if (levelBg != null) levelBg.cancel();
        super.onDetachedFromWindow();
    }

    // ---- FuelSimulator.Listener ----

    @Override
    public void onFuelStateChanged() {
        render();
    }

    // ---- Rendering ----

    private void render() {
        if (simulator == null) return;

        if (levelBg != null) {
            // Runs on every render, including the unconfigured state, so the backdrop eases over
            // 500 ms toward the empty-tank style.
            levelBg.animateTo(currentTargetColors(), 500);
        }

        // Unconfigured: empty bar and dim placeholder text; the early return skips the distance
        // formatting below.
        if (!simulator.isConfigured()) {
            bar.setFraction(0f);
            remainingText.setText("Tap to set");
            remainingText.setTextColor(COLOR_TEXT_DIM);
            capacityText.setText("tank range");
            return;
        }

        bar.setFraction(simulator.getRemainingFraction());
        remainingText.setText(UnitUtils.distance(simulator.getRemainingKm()));
        // Restores full color, since the unconfigured branch dims this text.
        remainingText.setTextColor(COLOR_TEXT);
        // Prefixed with "/ " so it reads as a fraction under the remaining number.
        capacityText.setText("/ " + UnitUtils.distance(simulator.getCapacityKm()));
    }

    private int dp(int v) { return DisplayUtils.dp(v); }
}
