/*
 * Builds a rounded card that shows one column per paired tyre-pressure sensor, with a coloured
 * status dot in the corner, and keeps that card current. The view tree is created once in the
 * constructor; after that, rebuild() clears the tiles row and recreates every column from the
 * client's paired list and repository. Repository callbacks, a 60-second tick, and the theme,
 * client, mode, unit and configuration setters all lead to rebuild(). The repository subscription
 * and the tick follow window attachment: attaching subscribes and starts the tick, and detaching
 * unsubscribes and cancels it.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.tpms.TpmsAlarmMonitor;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.devices.tpms.TpmsRepository;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensor;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.List;

/**
 * Compact tyre-pressure row for the home layout.
 * Gradient background, one equally weighted column per paired sensor.
 * <p>
 * Each column: LABEL / pressure value + unit / temperature / battery icon.
 * Tapping the row calls onTap() via Listener.
 */
public class home_tpms_row implements Themeable {
    /**
     * Callback fired when the user taps the TPMS row.
     */
    public interface Listener {
        void onTap();
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout tilesRow;
    private final View statusDot;
    private final GradientDrawable statusDotBg;
    /**
     * Repository callbacks are posted through this handler so that rebuild() always runs on the
     * main looper, whatever thread delivers the event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TpmsClient client;
    private Listener listener;

    /**
     * Mirrors window attachment. It decides whether the refresh tick reschedules itself and
     * whether setTpmsClient subscribes straight away.
     */
    private boolean attached = false;
    /**
     * Stops the listener from being added twice and makes unsubscribe() a no-op when nothing was
     * added.
     */
    private boolean subscribed = false;
    // Compact mode shrinks the pressure value and hides the battery icon.
    private boolean compactMode = false;

    // Stale timeout — if no packet in last 15 min, show "--"
    private static final long STALE_MS = 15 * 60_000L;
    /**
     * Staleness is checked only inside rebuild(). Without this periodic redraw, a sensor that
     * stops sending would keep its last value instead of turning into "--".
     */
    private static final long REFRESH_MS = 60_000L;

    // ---- Theme colors (refreshed in loadThemeColors()) ----
    private int COLOR_ACCENT, COLOR_TEXT, COLOR_DIM, COLOR_MUTE, COLOR_BATTERY_UNLIT, COLOR_DIVIDER;
    // Per-state colors (fixed, not themed)
    private static final int COLOR_OK = 0xFF4CAF50;
    private static final int COLOR_WARN = 0xFFFFB300;
    private static final int COLOR_DANGER = 0xFFFF4D4F;

    /**
     * Holds three stops for the top-left to bottom-right gradient. In a light theme all three are
     * the surface colour, so the fill is flat.
     */
    private int[] BACKGROUND_GRADIENT_COLORS;

    /**
     * Re-resolve all themed colors from AppTheme. Called on construction and
     * from applyTheme() to refresh on user theme switch.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_MUTE = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        int surface = AppTheme.surface();
        BACKGROUND_GRADIENT_COLORS = AppTheme.isLight()
                ? new int[]{surface, surface, surface}
                : new int[]{0xFF1C1433, 0xFF150E27, 0xFF0E0A1A};
        COLOR_BATTERY_UNLIT = AppTheme.dyn(0xFF3A4256, AppTheme.surfaceVariant());
        COLOR_DIVIDER = AppTheme.dyn(0x14FFFFFF, AppTheme.divider());
    }

    /**
     * Both events trigger a full rebuild. Each event posts its own rebuild, so a burst of sensor
     * updates causes several complete redraws.
     */
    private final TpmsRepository.Listener repoListener = new TpmsRepository.Listener() {
        @Override
        public void onSensorUpdated(TpmsSensor sensor) {
            mainHandler.post(() -> rebuild());
        }

        @Override
        public void onPairedListChanged() {
            mainHandler.post(() -> rebuild());
        }
    };

    /**
     * The tick reschedules only while attached. Detaching also removes any pending post, so the
     * loop ends in either order.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            rebuild();
            if (attached) mainHandler.postDelayed(this, REFRESH_MS);
        }
    };

    /**
     * The context must outlive the view, because every rebuild creates new TextViews and Views
     * from it. The client is null at this point, so the final rebuild() shows the empty "No tyre
     * sensors paired" state.
     */
    public home_tpms_row(Context context) {
        this.context = context;
        loadThemeColors();

        // Root — gradient background, no margins
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The drawable takes its colours when it is created. This is why applyTheme() builds a new
        // one instead of only reloading the colour fields.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        bg.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(bg);

        // Tiles row — fills entire height so columns stretch
        tilesRow = new LinearLayout(context);
        tilesRow.setOrientation(LinearLayout.HORIZONTAL);
        tilesRow.setGravity(Gravity.CENTER);
        tilesRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Small inset so content doesn't touch card edges
        int pad = DisplayUtils.dp(6);
        tilesRow.setPadding(pad, pad, pad, pad);
        rootLayout.addView(tilesRow);

        // Status dot (top-right corner)
        statusDot = new View(context);
        statusDotBg = new GradientDrawable();
        statusDotBg.setShape(GradientDrawable.OVAL);
        statusDotBg.setColor(COLOR_MUTE);
        statusDot.setBackground(statusDotBg);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                DisplayUtils.dp(8), DisplayUtils.dp(8));
        dotLp.gravity = Gravity.END | Gravity.TOP;
        dotLp.setMargins(0, DisplayUtils.dp(5), DisplayUtils.dp(6), 0);
        statusDot.setLayoutParams(dotLp);
        // The dot is added after tilesRow, so the FrameLayout draws it above the tiles in the
        // top-right corner.
        rootLayout.addView(statusDot);

        rootLayout.setClickable(true);
        DisplayUtils.applyTapFeedback(rootLayout);
        // The listener field is read at tap time, so setListener can be called at any point after
        // construction.
        rootLayout.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });

        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // subscribe() already rebuilds, so the first tick runs REFRESH_MS later and is not
                // immediate.
                attached = true;
                subscribe();
                mainHandler.postDelayed(refreshTick, REFRESH_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Unsubscribing on detach drops the repository's reference to repoListener while
                // the card is off screen.
                attached = false;
                unsubscribe();
                mainHandler.removeCallbacks(refreshTick);
            }
        });

        rebuild();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public View getView() {
        return rootLayout;
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        bg.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(bg);
        // The status dot has no stored theme colour. rebuild() sets its colour again from the
        // reloaded fields.
        rebuild(); // re-renders tiles with refreshed colors
    }

    public void setTpmsClient(TpmsClient newClient) {
        // Setting the same instance again does nothing, so no redundant unsubscribe, subscribe or
        // rebuild takes place.
        if (this.client == newClient) return;
        // The old client must still be in place here, because unsubscribe() removes the listener
        // through client.getRepository().
        if (subscribed) unsubscribe();
        this.client = newClient;
        // If the row is detached, subscribing waits for the next attach. A null client leaves the
        // row unsubscribed and, after the rebuild, empty.
        if (attached && newClient != null) subscribe();
        rebuild();
    }

    private void subscribe() {
        // If the repository is null, subscribed stays false. The subscription is tried again only
        // on the next attach or client change.
        if (subscribed || client == null || client.getRepository() == null) return;
        client.getRepository().addListener(repoListener);
        subscribed = true;
        rebuild();
    }

    private void unsubscribe() {
        // This is also called before any subscription has been made, for example on the first
        // detach when no client was set, and then it returns at once.
        if (!subscribed) return;
        if (client != null && client.getRepository() != null) {
            client.getRepository().removeListener(repoListener);
        }
        subscribed = false;
    }

    // ------------------------------------------------------------------
    // Rebuild
    // ------------------------------------------------------------------

    // Passed to DisplayUtils.flipStripOrientation on every rebuild; while set,
    // compact mode is ignored.
    private boolean tallMode = false;

    /**
     * Every call throws away all tiles and dividers and builds them again. Nothing is updated in
     * place, so the colours, units and modes in effect at that moment always apply.
     */
    private void rebuild() {
        tilesRow.removeAllViews();

        List<TpmsSensorStore.Paired> sensors = client != null ? client.getPairedSensors() : null;

        // A null client and an empty paired list end up in the same place: a muted dot and one
        // centred message instead of columns.
        if (sensors == null || sensors.isEmpty()) {
            statusDotBg.setColor(COLOR_MUTE);
            statusDot.invalidate();

            TextView noDev = new TextView(context);
            noDev.setText("No tyre sensors paired");
            noDev.setTextColor(COLOR_MUTE);
            noDev.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
            noDev.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(noDev);
            noDev.setGravity(Gravity.CENTER);
            tilesRow.addView(noDev);
            // Orientation is still applied on the empty path, so tall mode is honoured even when
            // there is nothing to show.
            DisplayUtils.flipStripOrientation(tilesRow, tallMode);
            return;
        }

        // Compact mode applies only when tall mode is off.
        boolean compact = compactMode && !tallMode;

        UnitUtils u = UnitUtils.getInstance();
        String pressureLabel = u.getPressureUnitLabel();
        // A single timestamp is shared by all sensors, so every column in one pass uses the same
        // staleness cut-off.
        long now = System.currentTimeMillis();
        boolean anyValid = false;
        boolean anyAlarm = false;

        for (int i = 0; i < sensors.size(); i++) {
            TpmsSensorStore.Paired p = sensors.get(i);
            // A missing repository or a missing reading leaves s null. The column is then treated
            // as invalid and shows placeholders.
            TpmsSensor s = client.getRepository() != null
                    ? client.getRepository().get(p.id) : null;

            // With STALE_MS at 900,000 ms, a reading 899,999 ms old is valid, one exactly 900,000
            // ms old is still valid because of <=, and one 960,000 ms (16 min) old shows "--".
            boolean valid = s != null && (now - s.timestampMs) <= STALE_MS;
            if (valid) anyValid = true;
            // Alarms are checked separately from validity, so a stale sensor whose alarm is active
            // still turns the dot red.
            if (isAlarmActive(p.id)) anyAlarm = true;

            // Dividers go only between columns, so three sensors give column, divider, column,
            // divider, column.
            if (i > 0) tilesRow.addView(buildDivider());
            tilesRow.addView(buildTile(p, s, valid, u, pressureLabel, compact));
        }

        // Strip orientation follows tall mode.
        DisplayUtils.flipStripOrientation(tilesRow, tallMode);

        // Status dot colour — alarm takes priority over validity.
        int dot = anyAlarm ? COLOR_DANGER
                : anyValid ? COLOR_OK : COLOR_MUTE;
        // Alarm comes before fresh data, which comes before muted. For example, one alarmed sensor
        // and two fresh ones still give red, and no alarms with all readings stale gives muted.
        statusDotBg.setColor(dot);
        statusDot.invalidate();
    }

    private boolean isAlarmActive(String sensorId) {
        TpmsAlarmMonitor m = client != null ? client.getAlarmMonitor() : null;
        return m != null && m.isAlarmActive(sensorId);
    }

    // ------------------------------------------------------------------
    // Build one sensor column
    // ------------------------------------------------------------------

    private LinearLayout buildTile(TpmsSensorStore.Paired p, TpmsSensor s,
                                   boolean valid, UnitUtils u, String pressureLabel,
                                   boolean compact) {
        // A width of 0 with weight 1 splits the row's width equally among all columns, whatever
        // their text length.
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        // Sensor label
        TextView lbl = new TextView(context);
        lbl.setText(sensorLabel(p));
        lbl.setAllCaps(true);
        lbl.setLetterSpacing(0.06f);
        lbl.setTextColor(COLOR_DIM);
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        lbl.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(lbl);
        lbl.setSingleLine(true);
        lbl.setGravity(Gravity.CENTER);
        col.addView(lbl);

        // Pressure value + unit inline
        LinearLayout pressureLayout = new LinearLayout(context);
        pressureLayout.setOrientation(LinearLayout.HORIZONTAL);
        pressureLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pLp.topMargin = DisplayUtils.dp(2);
        pressureLayout.setLayoutParams(pLp);

        // The alarm state is queried again per tile and is not passed in from rebuild().
        boolean alarm = isAlarmActive(p.id);

        TextView val = new TextView(context);
        // An active alarm colours the value red even when the reading is stale, so a stale alarmed
        // sensor shows a red "--".
        val.setTextColor(alarm ? COLOR_DANGER : valid ? COLOR_TEXT : COLOR_MUTE);
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 24f : 28f));
        val.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(val);
        // s is never null here when valid is true, because valid already requires s != null.
        val.setText(valid ? u.formatPressureValueFromBar(s.pressureBar) : "--");
        pressureLayout.addView(val);

        TextView unit = new TextView(context);
        unit.setTextColor(COLOR_MUTE);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        unit.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(unit);
        unit.setText(pressureLabel);
        LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        uLp.leftMargin = DisplayUtils.dp(3);
        uLp.bottomMargin = DisplayUtils.dp(3);
        unit.setLayoutParams(uLp);
        // The unit view is built every time but added only for valid readings, so a stale column
        // shows a bare "--" with no unit.
        if (valid) pressureLayout.addView(unit);
        col.addView(pressureLayout);

        // Temperature line under the pressure, above the battery.
        TextView tempView = new TextView(context);
        tempView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        tempView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(tempView);
        tempView.setGravity(Gravity.CENTER);
        if (valid) {
            tempView.setText(UnitUtils.temperature(s.temperatureC));
            tempView.setTextColor(tempColor(s.temperatureC));
        } else {
            // The temperature placeholder is an em dash, while the pressure placeholder is a
            // double hyphen.
            tempView.setText("—");
            tempView.setTextColor(COLOR_MUTE);
        }
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tLp.topMargin = DisplayUtils.dp(1);
        tempView.setLayoutParams(tLp);
        col.addView(tempView);

        // Battery icon — hidden in compact mode.
        if (valid && !compact) {
            // This runs only when the reading is valid, so s is non-null when batteryMv is read.
            View bat = buildBattery(s.batteryMv);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(24), DisplayUtils.dp(9));
            bLp.topMargin = DisplayUtils.dp(4);
            bat.setLayoutParams(bLp);
            col.addView(bat);
        }

        return col;
    }

    /**
     * Horizontal battery icon: 4 segments, colour-coded by voltage.
     * Each segment is a 4dp×9dp View; segments are coloured when charged enough.
     */
    private View buildBattery(int mv) {
        LinearLayout bat = new LinearLayout(context);
        bat.setOrientation(LinearLayout.HORIZONTAL);
        bat.setGravity(Gravity.CENTER);

        int color = batteryColor(mv);
        // Maps 800 mV to 0 and 2400 mV to 1, clamped. For example, 1900 mV gives 1100/1600 =
        // 0.6875, times 4 is 2.75, which rounds to 3 lit segments.
        float frac = Math.min(1f, Math.max(0f, (mv - 800f) / 1600f));
        int segments = 4;
        // At least one segment is always lit. At 1000 mV, frac is 0.125, times 4 is 0.5, and
        // Math.round gives 1. Anything at or below 800 mV is also forced to 1.
        int filledSegments = Math.max(1, Math.round(frac * segments));

        for (int i = 0; i < segments; i++) {
            View seg = new View(context);
            LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(4), DisplayUtils.dp(9));
            sLp.rightMargin = DisplayUtils.dp(1);
            seg.setLayoutParams(sLp);
            // The lit colour comes from batteryColor, independent of how many segments are lit. So
            // 1000 mV shows one red segment and 2400 mV shows four green ones.
            seg.setBackgroundColor(i < filledSegments ? color : COLOR_BATTERY_UNLIT);
            bat.addView(seg);
        }
        return bat;
    }

    private LinearLayout buildDivider() {
        LinearLayout div = new LinearLayout(context);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(1), DisplayUtils.dp(50));
        dLp.setMargins(DisplayUtils.dp(2), 0, DisplayUtils.dp(2), 0);
        div.setLayoutParams(dLp);
        div.setBackgroundColor(COLOR_DIVIDER);
        return div;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private String sensorLabel(TpmsSensorStore.Paired p) {
        // A non-blank label is shown trimmed. Otherwise the last four characters of the id are
        // used, so "A1B2C3D4" becomes "C3D4". A shorter id is shown whole, and a null id gives an
        // empty label.
        if (p.label != null && !p.label.trim().isEmpty()) return p.label.trim();
        String id = p.id != null ? p.id : "";
        return id.length() >= 4 ? id.substring(id.length() - 4) : id;
    }

    private static int batteryColor(int mv) {
        // Thresholds: below 1400 mV is red, 1400–1899 mV is amber, and 1900 mV or more is green.
        if (mv < 1400) return COLOR_DANGER;
        if (mv < 1900) return COLOR_WARN;
        return COLOR_OK;
    }

    /**
     * Temperature colour.
     * <p>
     * <70°C: green
     * 70–90°C: amber
     * >=90°C: red
     */
    private static int tempColor(int tempC) {
        if (tempC >= 90) return COLOR_DANGER;
        if (tempC >= 70) return COLOR_WARN;
        return COLOR_OK;
    }

    /**
     * Compact mode: smaller pressure value and no battery icon.
     * Has no effect while tall mode is on.
     */
    public void setCompactMode(boolean compact) {
        if (this.compactMode == compact) return;
        // The flag is stored even in tall mode, so it takes effect on the rebuild that setTallMode
        // triggers when tall mode is turned off.
        this.compactMode = compact;
        if (!tallMode) rebuild();   // compact irrelevant in tall mode
    }

    /**
     * Tall-panel mode: passed to {@link DisplayUtils#flipStripOrientation} on
     * each rebuild and overrides compact mode.
     */
    public void setTallMode(boolean tall) {
        if (this.tallMode == tall) return;
        this.tallMode = tall;
        // Any change rebuilds, which reapplies the strip orientation and re-evaluates whether
        // compact mode applies.
        rebuild();
    }

    /**
     * Reacts to a panel orientation/resize by re-running {@link #rebuild()},
     * which applies {@link DisplayUtils#flipStripOrientation} again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // newConfig is not read. Orientation handling rests entirely on the next rebuild's call to
        // flipStripOrientation.
        rebuild();
    }

    /**
     * Re-render so pressure/temperature pick up a unit change.
     */
    public void refreshUnits() {
        // rebuild() reads the unit label and formatting from UnitUtils.getInstance() on every
        // pass, so a plain redraw is enough to pick up a new unit.
        rebuild();
    }
}
