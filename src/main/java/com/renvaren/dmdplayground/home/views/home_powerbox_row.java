/*
 * Renders a home-screen card that shows six power-box switches as tappable tiles in two rows of
 * three, with a small connection dot in the top-right corner. The constructor builds the whole
 * view tree once. An attach-state listener registers this object with the current PowerBoxClient
 * only while the card is in a window, and the client's callbacks then recolor the tiles, relabel
 * them and dim the grid. Tapping a tile asks the client to toggle that switch, and a long press on
 * the card notifies the Listener. The last connection and switch states are cached so that
 * applyTheme can repaint everything after the theme changes.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient;
import com.renvaren.dmdplayground.devices.powerbox.PowerBoxListener;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Each instance owns one view tree, returned by getView(). The attached and subscribed flags
 * together make sure addListener is called at most once per subscription and is undone on detach
 * or when the client is swapped.
 */
public class home_powerbox_row implements PowerBoxListener, Themeable {

    /**
     * Receives the long-press on the card. The press is consumed only when a listener is set;
     * otherwise it is left for other handlers.
     */
    public interface Listener {

        void onOpenDevice();
    }

    // Theme-derived palette refreshed by loadThemeColors().
    private int COLOR_TEXT;
    private int COLOR_MUTE;
    private int COLOR_DIM;
    private int COLOR_PILL_OFF_STROKE;
    private int COLOR_OFF_TILE_BG;
    private int COLOR_CARD_BG;

    /**
     * Sizes every per-switch array and bounds the 1-based switch numbers accepted from callbacks.
     * The row placement in the constructor assumes exactly three tiles per row.
     */
    private static final int SWITCH_COUNT = 6;

    /**
     * Used only for the dark-theme card gradient.
     */
    private static final int[] BACKGROUND_GRADIENT_COLORS = {
            0xFF141B28, 0xFF11161F, 0xFF0D121C
    };

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout pillsRow;
    private final LinearLayout[] gridRows = new LinearLayout[2];
    private final View statusDot;
    private final GradientDrawable statusDotBg;
    private final LinearLayout[] switchPills = new LinearLayout[SWITCH_COUNT];
    private final View[] switchLeds = new View[SWITCH_COUNT];
    private final TextView[] switchNames = new TextView[SWITCH_COUNT];
    private final TextView[] switchStates = new TextView[SWITCH_COUNT];

    private Listener listener;
    private PowerBoxClient client;
    /**
     * Mirrors whether rootLayout is currently attached to a window. setPowerBoxClient reads it to
     * decide whether to subscribe right away.
     */
    private boolean attached = false;
    /**
     * Prevents registering twice with the same client and makes unsubscribe a no-op when nothing
     * was registered.
     */
    private boolean subscribed = false;
    private boolean compactMode = false;
    private boolean tallMode = false;
    private TextView header;
    /**
     * Cached so applyTheme can replay the current state without asking the client again.
     */
    private boolean lastConnected = false;
    private final boolean[] lastSwitchOn = new boolean[SWITCH_COUNT];

    /**
     * Each color except the card background passes a fixed ARGB value and the theme's value to
     * AppTheme.dyn. This must run before any view reads these fields, which is why the constructor
     * calls it first.
     */
    private void loadThemeColors() {
        COLOR_TEXT             = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM              = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_MUTE             = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        COLOR_PILL_OFF_STROKE  = AppTheme.dyn(0xFF2F3A52, AppTheme.border());
        COLOR_OFF_TILE_BG      = AppTheme.dyn(0xFF161D2B, AppTheme.surfaceVariant());
        COLOR_CARD_BG          = AppTheme.surface();
    }

    /** Card background: dark gradient, or a flat surface color in the light theme. */
    private GradientDrawable cardBackground() {
        // A new drawable is created on every call, so applyTheme replaces the card background
        // instead of mutating a shared one. The theme check is repeated because the gradient
        // constructor already sets the fill, and only the plain drawable needs a flat color.
        GradientDrawable g = AppTheme.isLight()
                ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        if (AppTheme.isLight()) g.setColor(COLOR_CARD_BG);
        g.setCornerRadius(DisplayUtils.dp(12));
        return g;
    }

    public home_powerbox_row(Context context) {
        this.context = context;

        loadThemeColors();

        rootLayout = new FrameLayout(context);
        FrameLayout.LayoutParams rootParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setBackground(cardBackground());

        // Content fills the card. The status dot is added to rootLayout afterwards, so the
        // FrameLayout draws it on top of the content.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams contentParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(contentParams);
        int hPadPx = DisplayUtils.dp(8);
        int vTopPx = DisplayUtils.dp(6);
        int vBotPx = DisplayUtils.dp(8);
        content.setPadding(hPadPx, vTopPx, hPadPx, vBotPx);
        rootLayout.addView(content);

        header = new TextView(context);
        header.setText("POWER BOX");
        header.setAllCaps(true);
        header.setLetterSpacing(0.10f);
        header.setTextColor(COLOR_MUTE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        header.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(header);
        content.addView(header);

        // Switches are laid out in two rows of three.
        pillsRow = new LinearLayout(context);
        pillsRow.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the switch grid take all vertical space left below the
        // header.
        LinearLayout.LayoutParams pillsParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f);
        pillsParams.topMargin = DisplayUtils.dp(6);
        pillsRow.setLayoutParams(pillsParams);
        content.addView(pillsRow);

        // Both rows have weight 1 and split the grid height equally. Only the second row gets a
        // 6dp gap above it.
        for (int r = 0; r < 2; r++) {
            LinearLayout gridRow = new LinearLayout(context);
            gridRow.setOrientation(LinearLayout.HORIZONTAL);
            gridRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams gridRowParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1.0f);
            if (r == 1) gridRowParams.topMargin = DisplayUtils.dp(6);
            gridRow.setLayoutParams(gridRowParams);
            pillsRow.addView(gridRow);
            gridRows[r] = gridRow;
        }

        for (int i = 0; i < SWITCH_COUNT; i++) {
            // The 1-based number is captured by the click lambda. It is used both as the default
            // label ("S1" to "S6") and as the argument to toggleSwitch.
            final int switchNumber = i + 1;
            LinearLayout pill = new LinearLayout(context);
            pill.setOrientation(LinearLayout.VERTICAL);
            pill.setGravity(Gravity.CENTER);
            // A width of 0 with weight 1 makes the three tiles in a row share its width equally.
            LinearLayout.LayoutParams phoneParams =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1.0f);
            int outerHMargin = DisplayUtils.dp(3);
            int outerVMargin = DisplayUtils.dp(1);
            phoneParams.setMargins(outerHMargin, outerVMargin, outerHMargin, outerVMargin);
            pill.setLayoutParams(phoneParams);
            pill.setClickable(true);
            DisplayUtils.applyTapFeedback(pill);
            pill.setOnClickListener(v -> {
                // The client is read when the tap happens, not when the view is built, so taps
                // follow later setPowerBoxClient calls. A tap does nothing while there is no
                // client or the client is not connected.
                PowerBoxClient client = this.client;
                if (client == null || !client.isConnected()) return;
                client.toggleSwitch(switchNumber);
            });

            View led = new View(context);
            led.setBackground(oval(0xFF39435C));
            LinearLayout.LayoutParams ledParams =
                    new LinearLayout.LayoutParams(
                            DisplayUtils.dp(7),
                            DisplayUtils.dp(7));
            ledParams.bottomMargin = DisplayUtils.dp(6);
            led.setLayoutParams(ledParams);
            pill.addView(led);
            switchLeds[i] = led;

            TextView name = new TextView(context);
            name.setTextColor(COLOR_TEXT);
            // Slightly larger than the state text below.
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
            name.setTypeface(FontCache.getBold(context));
            FontCache.applySharpRendering(name);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            name.setText("S" + switchNumber);
            pill.addView(name);
            switchNames[i] = name;

            TextView state = new TextView(context);
            state.setTextColor(COLOR_MUTE);
            state.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
            state.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(state);
            state.setGravity(Gravity.CENTER);
            state.setText("OFF");
            pill.addView(state);
            switchStates[i] = state;

            switchPills[i] = pill;
            // Indices 0 to 2 go to the top row and 3 to 5 to the bottom row. For example, i = 4
            // (switch S5) lands in the bottom row, second position.
            gridRows[i < 3 ? 0 : 1].addView(pill);
            // Paints the initial OFF look and seeds lastSwitchOn for applyTheme.
            applySwitchVisual(i, false);
        }

        statusDot = new View(context);
        // Kept as a field so applyConnected can recolor the dot in place instead of replacing its
        // background.
        statusDotBg = new GradientDrawable();
        statusDotBg.setShape(GradientDrawable.OVAL);
        statusDotBg.setColor(COLOR_MUTE);
        statusDot.setBackground(statusDotBg);
        FrameLayout.LayoutParams dotParams =
                new FrameLayout.LayoutParams(
                        DisplayUtils.dp(8),
                        DisplayUtils.dp(8));
        // Pins the dot to the top-right corner with an 8dp inset, overlapping the content padding.
        dotParams.gravity = Gravity.TOP | Gravity.END;
        int dotMargin = DisplayUtils.dp(8);
        dotParams.setMargins(0, dotMargin, dotMargin, 0);
        statusDot.setLayoutParams(dotParams);
        rootLayout.addView(statusDot);

        rootLayout.setClickable(true);
        rootLayout.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onOpenDevice();
                return true;
            }
            return false;
        });

        // Ties the client subscription to window attachment, so no callbacks reach these views
        // while the card is off-screen.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                subscribe();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                unsubscribe();
            }
        });

        // Starts in the disconnected look: a muted dot and a grid at 0.45 alpha.
        applyConnected(false);
    }

    public void setListener(Listener l) {

        this.listener = l;
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Passing the same client again is ignored. The old client is unsubscribed before the field
     * changes, so removeListener reaches the client that was actually registered. The subscribe
     * branch leaves the connection visuals unchanged here, while a null client or a detached card
     * shows the disconnected state.
     */
    public void setPowerBoxClient(PowerBoxClient next) {
        if (this.client == next) return;
        if (subscribed) unsubscribe();
        this.client = next;
        if (attached && this.client != null) {
            subscribe();
        } else {
            applyConnected(false);
        }
    }

    private void subscribe() {
        // Requires a non-null client. The flag is set only after addListener succeeds.
        if (subscribed || client == null) return;
        client.addListener(this);
        subscribed = true;
    }

    private void unsubscribe() {
        if (!subscribed) return;
        // The flag is cleared even if the client is already null, so a later subscribe can
        // register again.
        if (client != null) client.removeListener(this);
        subscribed = false;
    }

    @Override
    public void onPowerBoxConnectionChanged(boolean connected) {
        applyConnected(connected);
    }

    @Override
    public void onSwitchState(int switchNumber, boolean on) {
        // Switch numbers are 1-based. For example, 1 maps to index 0 and 6 to index 5, while 0 or
        // 7 fall outside the range and are ignored.
        int idx = switchNumber - 1;
        if (idx < 0 || idx >= SWITCH_COUNT) return;
        applySwitchVisual(idx, on);
    }

    @Override
    public void onSwitchName(int switchNumber, String name) {
        int idx = switchNumber - 1;
        if (idx < 0 || idx >= SWITCH_COUNT) return;
        // A null name keeps the previous label, which starts as "S" plus the number.
        if (name != null) switchNames[idx].setText(name);
    }

    private void applyConnected(boolean on) {
        lastConnected = on;
        statusDotBg.setColor(on ? 0xFF4CAF50 : COLOR_MUTE);
        // The drawable's color was changed in place, so the dot is invalidated to force a redraw.
        statusDot.invalidate();
        // While disconnected, the grid is dimmed rather than hidden, and tile taps are refused by
        // the click handler.
        pillsRow.setAlpha(on ? 1f : 0.45f);
    }

    /**
     * Builds a new background each call. ON tiles get a fixed blue top-to-bottom gradient with
     * fixed dark text. OFF tiles get a flat fill with a 1dp stroke from the theme fields, so
     * calling this after loadThemeColors picks up the new theme for OFF tiles only.
     */
    private void applySwitchVisual(int idx, boolean on) {
        lastSwitchOn[idx] = on;
        GradientDrawable bg;
        if (on) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1CB4F2, 0xFF0A86C4});
        } else {
            bg = new GradientDrawable();
            bg.setColor(COLOR_OFF_TILE_BG);
            bg.setStroke(DisplayUtils.dp(1), COLOR_PILL_OFF_STROKE);
        }
        bg.setCornerRadius(DisplayUtils.dp(10));
        switchPills[idx].setBackground(bg);
        switchLeds[idx].setBackground(oval(on ? 0xFFEAFAFF : 0xFF39435C));
        switchNames[idx].setTextColor(on ? 0xFF06283D : COLOR_TEXT);
        switchStates[idx].setText(on ? "ON" : "OFF");
        switchStates[idx].setTextColor(on ? 0xFF06283D : COLOR_MUTE);
    }

    /**
     * Reloads the palette, then replays the cached connection and switch states so every
     * theme-dependent color is rebuilt.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        rootLayout.setBackground(cardBackground());
        if (header != null) header.setTextColor(COLOR_MUTE);
        applyConnected(lastConnected);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            applySwitchVisual(i, lastSwitchOn[i]);
        }
    }

    /**
     * Returns a new filled oval each time, used for the switch LEDs.
     */
    private GradientDrawable oval(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Compact mode hides the ON/OFF text, but tall mode overrides it. While tall, only the flag is
     * stored. For example, with compact set to true during tall mode, the labels stay visible
     * until setTallMode(false) hides them.
     */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        if (tallMode) return;
        for (TextView t : switchStates) {
            t.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Flips both grid rows through DisplayUtils.flipStripOrientation. The state labels are then
     * visible when tall or not compact: tall=false with compact=true hides them, and any tall=true
     * shows them.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        DisplayUtils.flipStripOrientation(gridRows[0], tall);
        DisplayUtils.flipStripOrientation(gridRows[1], tall);
        for (TextView t : switchStates) {
            t.setVisibility(tall || !compactMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Intentionally empty; the card shows no units.
     */
    public void refreshUnits() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * Contactor, profile and idle callbacks are part of PowerBoxListener but do not affect this
     * card.
     */
    @Override
    public void onContactorState(int selectedContactor, boolean on) {

    }

    @Override
    public void onSelectedProfile(int newProfile) {

    }

    @Override
    public void onIdleState(boolean isStop) {

    }

}
