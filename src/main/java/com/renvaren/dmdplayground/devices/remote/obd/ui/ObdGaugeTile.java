/*
 * Renders one custom-drawn gauge tile for a single OBD sensor reading, with no child views.
 * Callers push a full snapshot through setData, and setCompact or applyTheme adjust the layout or
 * colors; each of these calls invalidate, so onDraw repaints from the stored fields. onDraw either
 * paints the placeholder box alone, or paints an optional label band and then dispatches on style
 * to the numeric, circular or bar routine, passing down the y where content may start. The five
 * Paint objects and the RectF are shared by all routines, so each routine sets the size, color or
 * stroke it needs before drawing.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.obd.HomeObdConfig;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Draws one OBD2 gauge tile:
 * <ul>
 *   <li>{@link HomeObdConfig.Style#NUMERIC}: big value + unit, label on top.</li>
 *   <li>{@link HomeObdConfig.Style#CIRCULAR}: 270-degree arc progress gauge with the value centered.</li>
 *   <li>{@link HomeObdConfig.Style#VERTICAL_BAR}: vertical fill bar + value below.</li>
 * </ul>
 * In placeholder mode it renders a muted dashed "+" box inviting the user to pick a sensor.
 */
public class ObdGaugeTile extends View implements Themeable {

    // Theme-resolved in loadThemeColors().
    private int COLOR_ACCENT;
    private int COLOR_VALUE;
    private int COLOR_LABEL;
    private int COLOR_MUTE;
    private int COLOR_ARC_TRACK;
    private int COLOR_BAR_TRACK;
    private int COLOR_BAR_STROKE;

    /**
     * Tint for the bar fill and the arc progress. It starts as the theme accent and is replaced by
     * every setData call.
     */
    private int accentColor;

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused by every draw routine; each one sets its bounds before drawing.
     */
    private final RectF tmp = new RectF();

    private HomeObdConfig.Style style = HomeObdConfig.Style.NUMERIC;
    private String label = "";
    private String valueText = "--";
    private String unitText = "";
    /**
     * NaN means no progress is known, and the bar and arc routines then draw only their empty
     * tracks. Values outside 0..1 are clamped at draw time, not when stored.
     */
    private float fraction = Float.NaN;
    private boolean placeholder = false;
    /**
     * When false, text is drawn in the muted color. The bar and circular styles also show "--" and
     * hide the unit and the progress fill.
     */
    private boolean valid = false;
    /** When true the label line is not drawn and the content area starts right below the inset. */
    private boolean compact = false;

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_VALUE = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_LABEL = AppTheme.dyn(0xFF9FB0C8, AppTheme.textSecondary());
        COLOR_MUTE = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        COLOR_ARC_TRACK = AppTheme.dyn(0xFF243049, AppTheme.surfaceVariant());
        COLOR_BAR_TRACK = AppTheme.dyn(0xFF0E1626, AppTheme.surfaceVariant());
        COLOR_BAR_STROKE = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
    }

    public ObdGaugeTile(Context context) {
        super(context);
        // Theme colors must be loaded first, because accentColor and the paint colors below are
        // copied from the COLOR_ fields.
        loadThemeColors();
        accentColor = COLOR_ACCENT;

        Typeface bold = FontCache.getBold(context);
        Typeface regular = FontCache.getRegular(context);

        labelPaint.setColor(COLOR_LABEL);
        labelPaint.setTypeface(regular);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint.setColor(COLOR_VALUE);
        valuePaint.setTypeface(bold);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        unitPaint.setColor(COLOR_MUTE);
        unitPaint.setTypeface(regular);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Update what this tile renders.
     *
     * @param style gauge style; null falls back to {@link HomeObdConfig.Style#NUMERIC}.
     * @param label top line (PID name or placeholder).
     * @param value formatted value text.
     * @param unit unit suffix (may be empty).
     * @param progressFraction 0..1 used by circular/bar (or {@link Float#NaN} when unknown/placeholder).
     * @param color per-sensor tint.
     * @param valid false when the PID has not produced a value yet.
     * @param placeholder true for the empty "+ add sensor" slot.
     */
    public void setData(HomeObdConfig.Style style, String label, String value, String unit,
                        float progressFraction, int color, boolean valid, boolean placeholder) {
        // Nulls are replaced with defaults here, so the draw routines can call length() and
        // drawText without null checks.
        this.style = style != null ? style : HomeObdConfig.Style.NUMERIC;
        this.label = label != null ? label : "";
        this.valueText = value != null ? value : "--";
        this.unitText = unit != null ? unit : "";
        this.fraction = progressFraction;
        this.accentColor = color;
        this.valid = valid;
        this.placeholder = placeholder;
        invalidate();
    }

    /** Switch to a compact layout: when true the label line is not drawn and the content uses the full tile. */
    public void setCompact(boolean compact) {
        // Returns early when the value is unchanged, so repeated calls do not schedule redraws.
        if (this.compact == compact) {
            return;
        }
        this.compact = compact;
        invalidate();
    }

    @Override
    public void applyTheme() {
        // Only the COLOR_ fields are reloaded. accentColor keeps the last value from setData or
        // the constructor.
        loadThemeColors();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        // Width or height is zero before layout, and nothing can be drawn then.
        if (w <= 0 || h <= 0) {
            return;
        }

        final float inset = DisplayUtils.dp(6);
        if (placeholder) {
            drawPlaceholder(canvas, w, h, inset);
            return;
        }

        // Reserve a top band for the label, respecting the inset area.
        float labelSize = clamp(h * 0.13f, DisplayUtils.dp(10), DisplayUtils.dp(13));
        // The size is 13% of the height, held between dp(10) and dp(13). A tile dp(80) tall gives
        // 10.4 dp, while one dp(200) tall is capped at dp(13).
        labelPaint.setTextSize(labelSize);
        float contentTop = inset;
        // Compact tiles skip the label line.
        if (!compact && label.length() > 0) {
            labelPaint.setColor(valid ? COLOR_LABEL : COLOR_MUTE);
            // The baseline sits one text size below the inset, so the label glyphs occupy roughly
            // the band from the inset to inset plus labelSize.
            canvas.drawText(label, w / 2f, inset + labelSize, labelPaint);
            // Content starts below the label with a 3 dp gap. Without a label it starts right at
            // the inset.
            contentTop = inset + labelSize + DisplayUtils.dp(3);
        }

        // Any style other than CIRCULAR or VERTICAL_BAR, including NUMERIC, falls through to the
        // numeric layout.
        switch (style) {
            case CIRCULAR:
                drawCircular(canvas, w, h, inset, contentTop);
                break;
            case VERTICAL_BAR:
                drawBar(canvas, w, h, inset, contentTop);
                break;
            default:
                drawNumeric(canvas, w, h, contentTop);
                break;
        }
    }

    /**
     * Centers a value-plus-unit block vertically below contentTop. Unlike the other styles, an
     * invalid reading still shows valueText, only in the muted color.
     */
    private void drawNumeric(Canvas canvas, int w, int h, float contentTop) {
        float valueSize = clamp(h * 0.30f, DisplayUtils.dp(20), DisplayUtils.dp(40));
        float unitSize = clamp(h * 0.12f, DisplayUtils.dp(9), DisplayUtils.dp(13));
        valuePaint.setTextSize(valueSize);
        unitPaint.setTextSize(unitSize);
        valuePaint.setColor(valid ? COLOR_VALUE : COLOR_MUTE);

        float blockH = valueSize + (unitText.length() > 0 ? unitSize + DisplayUtils.dp(2) : 0);
        // The center ignores the bottom inset. With contentTop 20 and h 100, the block is centered
        // on y 60.
        float cy = (contentTop + h) / 2f;
        float startY = cy - blockH / 2f;

        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        // Font ascent is negative, so subtracting it puts the top of the value glyphs at startY.
        float valueBaseline = startY - fm.ascent;
        canvas.drawText(valueText, w / 2f, valueBaseline, valuePaint);
        if (unitText.length() > 0) {
            // The unit baseline sits one descent plus one unit size below the value baseline.
            canvas.drawText(unitText, w / 2f, valueBaseline + fm.descent + unitSize, unitPaint);
        }
    }

    private void drawBar(Canvas canvas, int w, int h, float inset, float contentTop) {
        float valueSize = clamp(h * 0.16f, DisplayUtils.dp(14), DisplayUtils.dp(22));
        float unitSize = clamp(h * 0.10f, DisplayUtils.dp(9), DisplayUtils.dp(12));
        valuePaint.setTextSize(valueSize);
        unitPaint.setTextSize(unitSize);

        // Bar centered; value + unit below it, anchored to the bottom inset.
        float textBlockH = valueSize + (valid && unitText.length() > 0 ? unitSize + DisplayUtils.dp(1) : 0);
        // The bar runs from 4 dp below contentTop down to 6 dp above the text block, and the text
        // block is anchored to the bottom inset.
        float barBottom = h - inset - textBlockH - DisplayUtils.dp(6);
        float barTop = contentTop + DisplayUtils.dp(4);
        float barH = barBottom - barTop;
        // If that space is under 12 dp, the bar keeps its bottom and grows upward to 12 dp, so on
        // very short tiles it can reach into the label band.
        if (barH < DisplayUtils.dp(12)) {
            barH = DisplayUtils.dp(12);
            barTop = barBottom - barH;
        }
        // Width is at most 16 dp, or 22% of the tile width when that is smaller. A radius of half
        // the width makes both ends fully round.
        float barW = Math.min(DisplayUtils.dp(16), w * 0.22f);
        float barLeft = (w - barW) / 2f;
        float radius = barW / 2f;

        // Track
        tmp.set(barLeft, barTop, barLeft + barW, barBottom);
        fillPaint.setColor(COLOR_BAR_TRACK);
        canvas.drawRoundRect(tmp, radius, radius, fillPaint);
        // trackPaint is shared with the arc and placeholder routines, so its style and width are
        // set again here.
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(DisplayUtils.dp(1));
        trackPaint.setColor(COLOR_BAR_STROKE);
        canvas.drawRoundRect(tmp, radius, radius, trackPaint);

        // Fill from the bottom up.
        if (valid && !Float.isNaN(fraction)) {
            float f = clamp(fraction, 0f, 1f);
            // For a bar 100 px tall, a fraction of 0.4 fills the lower 40 px, and a fraction of
            // 1.5 is clamped to a full bar.
            float fillH = barH * f;
            if (fillH > 0) {
                tmp.set(barLeft, barBottom - fillH, barLeft + barW, barBottom);
                fillPaint.setColor(accentColor);
                canvas.drawRoundRect(tmp, radius, radius, fillPaint);
            }
        }

        // Value + unit below the bar.
        valuePaint.setColor(valid ? COLOR_VALUE : COLOR_MUTE);
        String v = valid ? valueText : "--";
        // The value baseline is valueSize below the top of the text block, and the unit baseline
        // lies on the bottom inset.
        canvas.drawText(v, w / 2f, h - inset - textBlockH + valueSize, valuePaint);
        if (valid && unitText.length() > 0) {
            unitPaint.setColor(COLOR_MUTE);
            canvas.drawText(unitText, w / 2f, h - inset, unitPaint);
        }
    }

    private void drawCircular(Canvas canvas, int w, int h, float inset, float contentTop) {
        float availH = h - inset - contentTop;
        float cx = w / 2f;
        float cy = contentTop + availH / 2f;
        // Bound radius to fit within the tile below the label band.
        float radius = Math.min(cx - inset, availH / 2f);
        // The radius is the smaller of half the width less the inset and half the available
        // height. It is floored at 10 dp, so tiny tiles still show a ring.
        if (radius < DisplayUtils.dp(10)) {
            radius = DisplayUtils.dp(10);
        }

        float stroke = clamp(radius * 0.22f, DisplayUtils.dp(4), DisplayUtils.dp(8));
        // Strokes are centered on their path, so drawing the oval at radius minus half the stroke
        // keeps the stroke's outer edge at radius.
        float oval = radius - stroke / 2f;

        // 270-degree arc: starts at 135deg (bottom-left) sweeping clockwise through the top to 405deg.
        float startAngle = 135f;
        float sweepTotal = 270f;

        // Canvas angles run clockwise from the positive x axis. Angle 135 is bottom-left, and the
        // 270-degree sweep ends at 45, bottom-right, which leaves a gap at the bottom. A fraction
        // of 0.5 sweeps 135 degrees and ends at 270, straight up.
        tmp.set(cx - oval, cy - oval, cx + oval, cy + oval);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(COLOR_ARC_TRACK);
        // The full track is drawn first, so the progress arc is painted over it.
        canvas.drawArc(tmp, startAngle, sweepTotal, false, trackPaint);

        if (valid && !Float.isNaN(fraction)) {
            float sweep = sweepTotal * clamp(fraction, 0f, 1f);
            trackPaint.setColor(accentColor);
            canvas.drawArc(tmp, startAngle, sweep, false, trackPaint);
        }

        // Text sizes scale with the oval radius so the value fits inside the ring.
        float valueSize = clamp(oval * 0.62f, DisplayUtils.dp(13), DisplayUtils.dp(22));
        float unitSize = clamp(oval * 0.34f, DisplayUtils.dp(8), DisplayUtils.dp(12));
        valuePaint.setTextSize(valueSize);
        unitPaint.setTextSize(unitSize);
        valuePaint.setColor(valid ? COLOR_VALUE : COLOR_MUTE);

        float blockH = valueSize + (valid && unitText.length() > 0 ? unitSize : 0);
        float blockTop = cy - blockH / 2f;
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        // The ascent is subtracted as in the numeric layout, so the block of value and unit is
        // centered on the ring center cy.
        float valueBaseline = blockTop - fm.ascent;
        canvas.drawText(valid ? valueText : "--", cx, valueBaseline, valuePaint);
        if (valid && unitText.length() > 0) {
            unitPaint.setColor(COLOR_MUTE);
            // Placing the unit at 0.85 of its size gives a tighter gap than the numeric layout
            // uses.
            canvas.drawText(unitText, cx, valueBaseline + fm.descent + unitSize * 0.85f, unitPaint);
        }
    }

    private void drawPlaceholder(Canvas canvas, int w, int h, float inset) {
        // Dashed rounded box + centered "+" and a prompting label.
        float pad = DisplayUtils.dp(8);
        // The dashed box is inset by 8 dp on every side.
        tmp.set(pad, pad, w - pad, h - pad);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(DisplayUtils.dp(1.2f));
        trackPaint.setColor(COLOR_MUTE);
        // The pattern alternates 4 dp dashes with 4 dp gaps, starting at phase 0.
        trackPaint.setPathEffect(new DashPathEffect(
                new float[]{DisplayUtils.dp(4), DisplayUtils.dp(4)}, 0));
        canvas.drawRoundRect(tmp, DisplayUtils.dp(10), DisplayUtils.dp(10), trackPaint);
        // The path effect is cleared right away because trackPaint is reused by the bar and arc
        // routines, which would otherwise draw dashed strokes.
        trackPaint.setPathEffect(null);

        float plusSize = clamp(h * 0.28f, DisplayUtils.dp(20), DisplayUtils.dp(34));
        float hintSize = clamp(h * 0.12f, DisplayUtils.dp(10), DisplayUtils.dp(12));
        valuePaint.setTextSize(plusSize);
        valuePaint.setColor(COLOR_MUTE);
        labelPaint.setTextSize(hintSize);
        labelPaint.setColor(COLOR_MUTE);

        float cx = w / 2f;
        float cy = h / 2f;
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        // Subtracting the mean of ascent and descent centers the plus glyph on cy. It is then
        // lifted by hintSize to make room for the hint below.
        canvas.drawText("+", cx, cy - (fm.ascent + fm.descent) / 2f - hintSize, valuePaint);
        // The hint baseline sits half the plus size plus one hint size below center. labelPaint is
        // left muted, and onDraw sets its color again before drawing any label.
        canvas.drawText(getContext().getString(R.string.obd2_add_sensor), cx, cy + plusSize / 2f + hintSize, labelPaint);
    }

    /**
     * Returns lo when v is below lo, hi when v is above hi, and v otherwise. A NaN v fails both
     * tests and comes back as NaN, so the bar and arc routines check fraction for NaN before
     * clamping it.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
