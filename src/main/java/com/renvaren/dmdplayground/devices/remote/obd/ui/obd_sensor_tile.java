package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * One dashboard tile bound to an {@link ObdPid}.
 *
 * <p>Subscribes to {@link ObdRepository} itself while attached to the window, so it updates
 * on its own and re-seeds from the repository's cached state whenever it is attached.
 */
public class obd_sensor_tile extends LinearLayout implements Themeable {

    public interface Listener {
        void onTileTap(obd_sensor_tile tile);
    }

    public enum Size { SMALL, MEDIUM, LARGE }

    private final Size size;

    private final TextView valueView;
    private final TextView unitView;
    private final TextView labelView;

    private ObdRepository repository;
    private ObdPid pid;
    private Listener listener;

    // Font metrics aren't known until layout, so the cell can still be too small for a
    // worst-case value ("240", "4.9"). We read the drawn heights in onMeasure and
    // progressively shrink the VALUE/UNIT/LABEL type sizes — a cheap ~3-step search —
    // until everything fits the measured height, rather than clipping. Floored so tiny cells
    // never go unreadable.
    private static final float MIN_TEXT_SCALE = 0.72f;
    private static final float SECONDARY_SP = 14f;   // unit + label base sizes
    private final int labelTopMarginPx;
    private float appliedTextScale = 1f;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text sizes must be settled before super.onMeasure so the children are measured at their
        // final sizes.
        fitToHeight(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fitToHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) { applyTextScale(1f); return; } // unbounded → base sizes
        // AT_MOST and EXACTLY are treated alike: the spec size minus padding is the height budget.
        int avail = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // With no room at all, the last applied scale is kept.
        if (avail <= 0) return;
        float s = 1f;
        for (int i = 0; i < 3; i++) {
            applyTextScale(s);
            int need = contentHeight();
            if (need <= 0 || need <= avail) return;
            // Proportional shrink: with 80 px available and 100 px needed, s goes from 1 to 0.8.
            // The next pass re-measures at that size, because glyph heights don't scale exactly
            // with text size.
            s = s * avail / need;
            if (s <= MIN_TEXT_SCALE) { applyTextScale(MIN_TEXT_SCALE); return; } // floor reached
        }
    }

    private int contentHeight() {
        // This must mirror the vertical stack: three single lines plus the label's top margin. A
        // new child or margin has to be added here too.
        return lineHeight(valueView) + lineHeight(unitView) + labelTopMarginPx + lineHeight(labelView);
    }

    private static int lineHeight(TextView tv) {
        Paint.FontMetricsInt fm = tv.getPaint().getFontMetricsInt();
        // Full top-to-bottom extent of one line at the paint's current size. It is re-read after
        // each setTextSize.
        return fm.bottom - fm.top;
    }

    private void applyTextScale(float scale) {
        // Near-equal scales are skipped so setTextSize, and the relayout it requests, doesn't run
        // on every measure pass. This only holds if the constructor's sizes match scale 1, so
        // valueSp() and SECONDARY_SP must stay in step with it.
        if (Math.abs(scale - appliedTextScale) < 0.001f) return;
        appliedTextScale = scale;
        valueView.setTextSize(DisplayUtils.sp(valueSp() * scale));
        unitView.setTextSize(DisplayUtils.sp(SECONDARY_SP * scale));
        labelView.setTextSize(DisplayUtils.sp(SECONDARY_SP * scale));
    }

    // Resolved from the shared palette so tiles follow the chosen theme.
    private int COLOR_BG;
    private int COLOR_STROKE;
    private int COLOR_TEXT;
    private int COLOR_VALUE;
    private int COLOR_DIM;
    private int COLOR_MUTE;

    private void loadThemeColors() {
        COLOR_BG     = AppTheme.dyn(0xFF151830, AppTheme.surface());
        COLOR_STROKE = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_TEXT   = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_VALUE  = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_DIM    = AppTheme.dyn(0xFF8A95B5, AppTheme.textSecondary());
        COLOR_MUTE   = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
    }

    public obd_sensor_tile(Context context, Size size) {
        super(context);
        // Colors must load before createBg, which reads both COLOR_BG and COLOR_STROKE.
        loadThemeColors();
        this.size = size;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8));
        setBackground(createBg(COLOR_BG));

        valueView = new TextView(context);
        valueView.setTextColor(COLOR_VALUE);
        valueView.setTextSize(DisplayUtils.sp(valueSp()));
        valueView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(valueView);
        valueView.setGravity(Gravity.CENTER);
        valueView.setSingleLine(true);
        valueView.setText("--");
        addView(valueView);

        unitView = new TextView(context);
        unitView.setTextColor(COLOR_DIM);
        unitView.setTextSize(DisplayUtils.sp(14));
        unitView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(unitView);
        unitView.setGravity(Gravity.CENTER);
        unitView.setSingleLine(true);
        addView(unitView);

        labelView = new TextView(context);
        labelView.setTextColor(COLOR_DIM);
        labelView.setTextSize(DisplayUtils.sp(14));
        labelView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(labelView);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Kept in a field because contentHeight() adds the same margin.
        labelTopMarginPx = DisplayUtils.dp(6);
        lp.topMargin = labelTopMarginPx;
        labelView.setLayoutParams(lp);
        addView(labelView);

        // The listener is read at tap time, so setListener can be called later. With none set,
        // taps do nothing.
        setOnClickListener(v -> {
            if (listener != null) listener.onTileTap(this);
        });
    }

    /** Bind this tile to a PID. Pass null to present an empty "+ add sensor" tile. */
    public void bind(ObdPid pid, ObdRepository repository) {
        // An attached tile moves its subscription from the old repository to the new one.
        if (isAttachedToWindow() && this.repository != null) this.repository.removeListener(repoListener);
        this.pid = pid;
        this.repository = repository;
        if (isAttachedToWindow() && repository != null) repository.addListener(repoListener);
        refresh();
    }

    /** The PID currently shown, or null when the tile is an empty "add" tile. */
    public ObdPid getPid() {
        return pid;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        setBackground(createBg(COLOR_BG));
        unitView.setTextColor(COLOR_DIM);
        labelView.setTextColor(COLOR_DIM);
        // value/label are refreshed from live state in refresh()
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (repository != null) repository.addListener(repoListener);
        // Updates that arrive while detached are missed, so the cached state is reloaded here.
        refresh(); // re-seed from the repo's cached state
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the repository from calling into a removed view.
        if (repository != null) repository.removeListener(repoListener);
        super.onDetachedFromWindow();
    }

    private final ObdRepository.Listener repoListener = new ObdRepository.Listener() {
        @Override
        public void onSensorUpdated(ObdSensorState state) {
            if (pid == null || state == null || state.pid == null) return;
            // Another PID can affect a derived display value, so recompute.
            if (ObdRepository.affectsDisplay(pid.key, state.pid.key)) applyState(repository != null ? repository.getForDisplay(pid.key) : state);
        }

        @Override
        public void onCleared() {
            // Empty "add" tiles keep their "+". Unit and label are left as they are; only the
            // value is blanked.
            if (pid != null) {
                valueView.setText("--");
                valueView.setTextColor(COLOR_MUTE);
            }
        }
    };

    private void refresh() {
        if (pid == null) {
            valueView.setText("+");
            valueView.setTextColor(COLOR_MUTE);
            unitView.setText("");
            labelView.setText(R.string.obd2_add_sensor);
            return;
        }
        labelView.setText(pid.displayName);

        // Show the unit label that matches the computed number for the CURRENT
        // temp/pressure/speed setting: "°C"/"°F", "kPa"/"psi" … so the unit shown
        // always matches the value's units no matter when the tile is drawn.
        UnitUtils u = UnitUtils.getInstance();
        // These cases must match the first switch in formatValue, or the unit label and the number
        // can disagree.
        switch (pid.unit) {
            case "°C": unitView.setText(u.getTemperatureUnitWithDegree()); break;
            case "kPa": unitView.setText(u.getPressureUnitLabel()); break;
            case "km/h": unitView.setText(u.getSpeedUnit()); break;
            default: unitView.setText(pid.unit); break;
        }

        if (repository != null) applyState(repository.getForDisplay(pid.key));
    }

    private void applyState(ObdSensorState state) {
        if (pid == null || state == null) return;
        if (!state.isDisplayable()) {
            valueView.setText("--");
            valueView.setTextColor(COLOR_MUTE);
            return;
        }
        valueView.setText(formatValue(pid, state.value));
        valueView.setTextColor(COLOR_VALUE);
    }

    private static String formatValue(ObdPid pid, float value) {
        // Temp/pressure/speed are computed for the CURRENT unit setting via UnitUtils,
        // so the tile value tracks the setting.
        UnitUtils u = UnitUtils.getInstance();
        switch (pid.unit) {
            case "°C":  return u.formatTemperatureNumeric(value);
            case "kPa": return u.formatPressureValueFromKPa(value);
            case "km/h": return u.formatSpeedValue(value);
            default: break;
        }
        switch (pid.unit) {
            case "rpm":
            case "":
            case "%":
            case "s":
            case "min":
            // Locale.US keeps '.' as the decimal separator whatever the device locale. "%.0f"
            // rounds, so 2999.6 rpm shows "3000".
            case "°":  return String.format(Locale.US, "%.0f", value);
            // Keys starting with "o2_" get two decimals: 0.456 V shows "0.46", other voltages show
            // "0.5".
            case "V":   return String.format(Locale.US, pid.key.startsWith("o2_") ? "%.2f" : "%.1f", value);
            case "λ":   return String.format(Locale.US, "%.2f", value);
            case "g/s":
            case "L/h": return String.format(Locale.US, "%.1f", value);
            default:    return String.format(Locale.US, "%.1f", value);
        }
    }

    private float valueSp() {
        switch (size) {
            case LARGE:  return 32f;
            case MEDIUM: return 28f;
            case SMALL:
            default:     return 20f;
        }
    }

    private GradientDrawable createBg(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(DisplayUtils.dp(10));
        bg.setStroke(DisplayUtils.dp(1), COLOR_STROKE);
        return bg;
    }
}
