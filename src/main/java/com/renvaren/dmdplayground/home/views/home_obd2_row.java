package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.HomeObdConfig;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.devices.remote.obd.ui.ObdGaugeTile;
import com.renvaren.dmdplayground.map.ObdOverlayPrefs;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Single row that shows the 5 user-selected OBD2 gauges side-by-side.
 * Slots without a current reading show "--".
 *
 * <p>Slot taps are delivered through {@link Listener} so this view stays UI-only.</p>
 */
public class home_obd2_row implements Themeable {

    /** Hosts forward slot-tap events here so the picker dialog can attach. */
    public interface Listener {
        void onSlotTap(int slotIndex);
    }

    // Fixed zone colours: red = danger, amber = warning, accent = normal.
    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private static final int COLOR_AMBER  = 0xFFFFB300;
    private static final int COLOR_RED    = 0xFFFF4D4F;

    // Kept for the dark-mode fallback only — light mode uses a flat fill.
    private static final int[] BACKGROUND_GRADIENT_COLORS = {
            0xFF0C1930,
            0xFF0A1426,
            0xFF080E1C
    };

    private int COLOR_CARD_BG;

    private void loadThemeColors() {
        // This is re-read on each theme change, so the light-mode fill follows the current surface
        // colour.
        COLOR_CARD_BG = AppTheme.surface();
    }

    private GradientDrawable cardBackground() {
        GradientDrawable bg;
        if (AppTheme.isLight()) {
            bg = new GradientDrawable();
        } else {
            bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    BACKGROUND_GRADIENT_COLORS
            );
        }
        // setColor is called only in light mode, so the dark-mode gradient colours are not
        // overwritten by a solid fill.
        if (AppTheme.isLight()) bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    private final Context context;
    private final HomeObdConfig config;

    private final FrameLayout rootLayout;
    private final LinearLayout slotsContainer;
    /** Small dot at the top-right of the card signalling OBD connection state. */
    private final View statusDot;
    private final GradientDrawable statusDotBg;
    /**
     * There are five slots, and config.getSensor and config.getStyle are indexed 0–4 to match.
     */
    private final ObdGaugeTile[] tiles = new ObdGaugeTile[5];

    @Nullable private Listener listener;
    @Nullable private ObdClient client;
    @Nullable private ObdRepository repository;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ObdConnectionListener.State connState = ObdConnectionListener.State.IDLE;

    private boolean attached;
    private boolean subscribed;
    private boolean compactMode;
    private boolean tallMode;
    private boolean refreshScheduled;
    private long lastApplyAt;

    /** Minimum interval between tile repaints — 2 Hz max. */
    private static final long REPAINT_MIN_INTERVAL_MS = 500L;

    /** PID keys configured for this row; repository fires only when one changes. */
    private final Set<String> relevantKeys = new HashSet<>();

    public home_obd2_row(Context context) {
        this.context = context;
        this.config = new HomeObdConfig(context);

        loadThemeColors();
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT  // fill strip height so stretch fills correctly
        ));
        rootLayout.setBackground(cardBackground());

        slotsContainer = new LinearLayout(context);
        slotsContainer.setOrientation(LinearLayout.HORIZONTAL);
        slotsContainer.setGravity(Gravity.CENTER);
        // MATCH_PARENT both axes so the row fills the card.
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        slotsContainer.setLayoutParams(containerLp);
        int pad = DisplayUtils.dp(4);
        slotsContainer.setPadding(pad, pad, pad, pad);
        rootLayout.addView(slotsContainer);

        for (int i = 0; i < tiles.length; i++) {
            ObdGaugeTile tile = new ObdGaugeTile(context);
            // Equal-weight tiles that fill the row height.
            tile.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
            ));
            tile.setClickable(true);
            tile.setFocusable(true);
            DisplayUtils.applyTapFeedback(tile);
            final int slot = i;
            tile.setOnClickListener(v -> {
                // The listener is read at tap time, so setListener can be called after
                // construction.
                if (listener != null) listener.onSlotTap(slot);
            });
            tiles[i] = tile;
            slotsContainer.addView(tile);
        }

        // OBD status dot — green when connected + reading, amber mid-connect,
        // grey when offline. Top-right, sized to read at a glance without
        // pulling attention from the gauges.
        statusDot = new View(context);
        statusDotBg = new GradientDrawable();
        statusDotBg.setShape(GradientDrawable.OVAL);
        statusDotBg.setColor(0xFF5A6480);
        statusDot.setBackground(statusDotBg);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                DisplayUtils.dp(8), DisplayUtils.dp(8));
        dotLp.gravity = Gravity.TOP | Gravity.END;
        dotLp.setMargins(0, DisplayUtils.dp(5), DisplayUtils.dp(6), 0);
        statusDot.setLayoutParams(dotLp);
        rootLayout.addView(statusDot);

        // The subscription follows window attachment, so repository and connection listeners are
        // removed when the view leaves the window.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                attached = true;
                subscribe();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                attached = false;
                unsubscribe();
            }
        });

        // The first paint happens before any client is set, so configured slots start as "--" and
        // the dot starts grey.
        recomputeRelevantKeys();
        applyAllSlots();
    }

    public void setListener(@Nullable Listener listener) { this.listener = listener; }

    public View getView() { return rootLayout; }

    @Override
    public void applyTheme() {
        loadThemeColors();
        if (rootLayout != null) rootLayout.setBackground(cardBackground());
        applyAllSlots();
    }

    public HomeObdConfig getConfig() { return config; }

    public void setObdClient(@Nullable ObdClient client) {
        if (this.client == client) return;
        // Listeners are removed through the current client and repository fields, so this must run
        // before the client is replaced.
        if (subscribed) unsubscribe();
        this.client = client;
        // When detached or cleared, the tiles are repainted now. A null client makes every
        // configured slot show "--".
        if (attached && client != null) subscribe();
        else applyAllSlots();
    }

    private void subscribe() {
        if (subscribed || client == null) return;
        repository = client.getRepository();
        if (repository != null) repository.addListener(repoListener);
        client.addConnectionListener(connListener);
        // Seeds the state from the client, since the listener is not shown to report the current
        // state on registration.
        connState = client.getState();
        subscribed = true;
        applyAllSlots();
    }

    private void unsubscribe() {
        if (!subscribed) return;
        if (repository != null) repository.removeListener(repoListener);
        if (client != null) client.removeConnectionListener(connListener);
        // Drops a pending repaint so it cannot run after detach.
        mainHandler.removeCallbacks(applyRunnable);
        // The flag must be reset here. If it stayed true, scheduleRefresh would return early
        // forever after resubscribing.
        refreshScheduled = false;
        subscribed = false;
    }

    private final ObdRepository.Listener repoListener = new ObdRepository.Listener() {
        @Override
        public void onSensorUpdated(ObdSensorState state) {
            // Skip updates for PIDs not in this row's slots.
            if (state == null || state.pid == null) return;
            // Updates for keys outside relevantKeys are ignored, so unrelated fast PIDs never
            // cause repaints.
            if (relevantKeys.contains(state.pid.key)) scheduleRefresh();
        }

        @Override
        public void onSupportedPidsChanged(Set<String> newlyCached) {
            // Newly discovered PIDs may resolve placeholders ("--") on this
            // row; schedule a refresh in case one of our slot PIDs just
            // became live.
            scheduleRefresh();
        }

        @Override
        public void onCleared() {
            // Cached values were dropped; blank the tiles immediately so
            // stale numbers don't keep showing.
            applyAllSlots();
        }
    };

    private final ObdConnectionListener connListener = new ObdConnectionListener() {
        @Override
        public void onStateChanged(State state, @Nullable String detail) {
            connState = state;
            // Connection changes repaint immediately, without the 500 ms throttle.
            applyAllSlots();
        }
    };

    private final Runnable applyRunnable = new Runnable() {
        @Override public void run() {
            // The flag is cleared before painting so updates arriving during or after this pass
            // can schedule the next one.
            refreshScheduled = false;
            // Only scheduled repaints set lastApplyAt. Direct applyAllSlots calls do not push back
            // the next throttled repaint.
            lastApplyAt = SystemClock.uptimeMillis();
            applyAllSlots();
        }
    };

    /** Re-reads preferences after the user saves changes in the picker. */
    public void refreshConfig() {
        // Slot PIDs may have changed, so the keys are rebuilt before the repaint reads them.
        recomputeRelevantKeys();
        applyAllSlots();
    }

    private void recomputeRelevantKeys() {
        relevantKeys.clear();
        boolean needsRelativeThrottle = false;
        for (int i = 0; i < tiles.length; i++) {
            ObdPid pid = config.getSensor(i);
            if (pid == null) continue;
            relevantKeys.add(pid.key);
            if ("throttle_pos".equals(pid.key)) needsRelativeThrottle = true;
        }
        // When a slot shows "throttle_pos", updates to "relative_throttle" also trigger a repaint
        // of this row.
        if (needsRelativeThrottle) relevantKeys.add("relative_throttle");
    }

    private void applyAllSlots() {
        boolean live = client != null && connState == ObdConnectionListener.State.READY;
        boolean anyPidRead = false;
        for (int i = 0; i < tiles.length; i++) {
            ObdPid pid = config.getSensor(i);
            HomeObdConfig.Style style = config.getStyle(i);
            ObdGaugeTile tile = tiles[i];

            if (pid == null) {
                // An unconfigured slot renders blank with no label, unlike a configured slot
                // without data, which shows "--".
                tile.setData(style, "", "", "", Float.NaN, COLOR_ACCENT, false, true);
                continue;
            }

            String label = ObdOverlayPrefs.shortLabel(pid.key);
            ObdSensorState state = effectiveState(pid);
            // Show the tile as live only when the cached state is displayable;
            // otherwise it collapses to "--".
            boolean fresh = client != null && state != null && state.isDisplayable();
            if (!fresh) {
                tile.setData(style, label, "--", "", Float.NaN, COLOR_ACCENT, false, false);
                continue;
            }

            float value = state.value;
            String input = formatValue(pid, value);
            String unit = unitLabel(pid);
            float fraction = fraction(pid, value);
            int color = zoneColor(pid, value);
            tile.setData(style, label, input, unit, fraction, color, true, false);
            anyPidRead = true;
        }

        // OBD status dot — three states:
        //   A) ready, or any reading shown → green
        //   B) connecting / initializing → amber
        //   C) anything else → grey
        boolean isConnected = live || anyPidRead;
        int dotColor;
        if (isConnected) {
            dotColor = 0xFF4CAF50;   // green
        } else if (connState == ObdConnectionListener.State.CONNECTING
                || connState == ObdConnectionListener.State.INITIALIZING) {
            dotColor = COLOR_AMBER;  // amber warn
        } else {
            // This matches the initial dot colour set in the constructor.
            dotColor = 0xFF5A6480;   // grey offline
        }
        statusDotBg.setColor(dotColor);
        statusDot.invalidate();
    }

    /** Returns the state to render for a tile, or null without a repository. */
    @Nullable
    private ObdSensorState effectiveState(ObdPid pid) {
        if (repository == null) return null;
        return repository.getForDisplay(pid.key);
    }

    // -----------------------------------------------------------------
    // Formatting (delegates to UnitUtils for unit conversion)
    // -----------------------------------------------------------------

    static String formatValue(ObdPid pid, float modeValue) {
        UnitUtils units = UnitUtils.getInstance();
        // pid.unit must be non-null, because a String switch throws NullPointerException on null.
        switch (pid.unit) {
            case "km/h":  return units.formatSpeedValue(modeValue);
            case "°C":    return units.formatTemperatureNumeric(modeValue);
            case "kPa":   return units.formatPressureValueFromKPa(modeValue);
            case "":      return String.format(Locale.US, "%.0f", modeValue);
            case "rpm":   return String.format(Locale.US, "%.0f", modeValue);
            case "%":     return String.format(Locale.US, "%.0f", modeValue);
            // Voltage keys starting with "o2_" get two decimals, while other voltages get one.
            case "V":     return String.format(Locale.US, pid.key.startsWith("o2_") ? "%.2f" : "%.1f", modeValue);
            case "L/h":   return String.format(Locale.US, "%.1f", modeValue);
            case "g/s":   return String.format(Locale.US, "%.1f", modeValue);
            case "s":     return String.format(Locale.US, "%.0f", modeValue);
            case "°":     return String.format(Locale.US, "%.0f", modeValue);
            case "λ":     return String.format(Locale.US, "%.2f", modeValue);
            case "min":   return String.format(Locale.US, "%.0f", modeValue);
            default:      return String.format(Locale.US, "%.1f", modeValue);
        }
    }

    static String unitLabel(ObdPid pid) {
        UnitUtils units = UnitUtils.getInstance();
        switch (pid.unit) {
            case "km/h":  return units.getSpeedUnit();
            case "°C":    return units.getTemperatureUnitWithDegree();
            case "kPa":   return units.getPressureUnitLabel();
            default:      return pid.unit; // "" → blank label
        }
    }

    // -----------------------------------------------------------------
    // Scaling + zone colour
    // -----------------------------------------------------------------

    /**
     * Per-PID display min/max used to scale the gauge fill.
     */
    private static float[] displayRange(ObdPid pid) {
        // Fixed ranges for a few well-known PIDs.
        switch (pid.key) {
            // Key-specific ranges are checked before unit ranges, so "rpm" and "battery_voltage"
            // never use the unit fallback.
            case "vehicle_speed":   return new float[]{0f, 160f};
            case "rpm":             return new float[]{0f, 10000f};
            case "battery_voltage": return new float[]{10f, 15f};
        }
        // Otherwise per-unit ranges, then the PID's own limits.
        switch (pid.unit) {
            case "°C":  return new float[]{40f, 120f};
            case "%":   return new float[]{0f, 100f};
            case "kPa": return new float[]{0f, 250f};
            // The PID's own limits are used here. If max is not above min, fraction returns 0.
            default:    return new float[]{pid.minValue, pid.maxValue};
        }
    }

    private static float fraction(ObdPid pid, float value) {
        float[] r = displayRange(pid);
        float min = r[0], max = r[1];
        // Guards against division by zero or an inverted range.
        if (max <= min) return 0f;
        // For example, 90 °C in the 40–120 range gives (90 − 40) / 80 = 0.625. Results are clamped
        // to 0–1.
        float f = (value - min) / (max - min);
        if (f < 0f) return 0f;
        if (f > 1f) return 1f;
        return f;
    }

    private static int zoneColor(ObdPid pid, float value) {
        // RPM zones use the fraction of the fixed range.
        if ("rpm".equals(pid.key)) {
            // RPM 7200 gives 0.72, which is amber. RPM 8800 gives 0.88, which is red.
            float f = fraction(pid, value);
            if (f >= 0.88f) return COLOR_RED;
            if (f >= 0.72f) return COLOR_AMBER;
            return COLOR_ACCENT;
        }
        // Temperatures: zone in °C space.
        if ("°C".equals(pid.unit)) {
            // The thresholds compare the raw °C value. Conversion happens only in formatValue, so
            // the zones do not change with the display unit.
            if (value >= 112f) return COLOR_RED;
            if (value >= 104f) return COLOR_AMBER;
            return COLOR_ACCENT;
        }
        if ("battery_voltage".equals(pid.key)) {
            // Battery voltage below 11.8 is red, 11.8 up to but not including 12.2 is amber, and
            // 12.2 or above is the accent colour.
            if (value < 11.8f) return COLOR_RED;
            if (value < 12.2f) return COLOR_AMBER;
            return COLOR_ACCENT;
        }
        return COLOR_ACCENT;
    }

    // -----------------------------------------------------------------
    // Stripe-mode scaling (landscape bottom strip vs portrait card)
    // -----------------------------------------------------------------

    /**
     * Toggle the tiles' compact scaling. Ignored by the tiles while tall mode
     * is active.
     */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        // compactMode is still recorded here, so setTallMode can restore it when tall mode ends.
        if (tallMode) return; // tall scaling takes priority
        for (ObdGaugeTile tile : tiles) tile.setCompact(compact);
    }

    /**
     * Tall layout: flips the strip orientation and turns compact scaling off
     * while active.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;

        DisplayUtils.flipStripOrientation(slotsContainer, tall);

        for (ObdGaugeTile tile : tiles) {
            // Leaving tall mode re-applies whatever compact setting was last requested.
            tile.setCompact(tall ? false : compactMode);
        }
    }

    public void onConfigurationChanged(@Nullable Configuration newConfig) { applyAllSlots(); }

    /** Re-formats tile values and units after a unit setting change. */
    public void refreshUnits() { applyAllSlots(); }

    /**
     * Coalesce burst updates from the repository into ≤ 2 calls/sec so the
     * tiles aren't redrawn every time a fast PID polls.
     */
    private void scheduleRefresh() {
        // One pending post absorbs every update until it runs, so a burst of sensor updates costs
        // a single repaint.
        if (refreshScheduled) return;
        refreshScheduled = true;
        long now = SystemClock.uptimeMillis();
        // Waits out the rest of the 500 ms window since the last scheduled repaint. For example,
        // lastApplyAt 1000 and now 1200 give a delay of 300, so the repaint runs at 1500. If 500
        // ms or more have passed, it posts with no delay.
        long delay = (now - lastApplyAt) >= REPAINT_MIN_INTERVAL_MS
                ? 0L : REPAINT_MIN_INTERVAL_MS - (now - lastApplyAt);
        mainHandler.postDelayed(applyRunnable, delay);
    }

}
