/*
 * Builds and updates the Home screen speedometer row: a speed-limit sign slot, a custom-drawn
 * speed strip gauge and a speed-camera slot, placed side by side in a LinearLayout inside the
 * FrameLayout that getView returns. Callers push data through updateSpeed, onSpeedLimitUpdate,
 * onSpeedCameraAlert and onRoadNameUpdate. The row keeps the last shown speed and the last
 * accepted limit, and passes both to the inner gauge, which redraws only when either value
 * changes. The gauge reads the outer instance's theme color fields and its tallMode flag while
 * drawing, so applyTheme reloads the colors and invalidates instead of rebuilding views.
 * setTallMode also hands the content layout to DisplayUtils.flipStripOrientation and switches the
 * gauge to drawing the number stacked over its unit.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.map.SpeedLimitDetector;
import com.renvaren.dmdplayground.map.views.SpeedCameraAlertView;
import com.renvaren.dmdplayground.map.views.SpeedLimitSignView;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Objects;

/**
 * Presentation helper for the Home screen speedometer row.
 *
 * Layout: [SpeedLimitSign] | [SpeedStripGauge] | [SpeedCameraAlertView + distance+units]
 * Both sides share equal 80dp slots so the gauge stays centered
 * whether or not a sign is currently shown.
 */
public class home_speedo_row implements Themeable {

    /**
     * Both side slots use this size so the gauge, which takes the space between them, stays
     * centered.
     */
    private static final int SLOT_DP = 80;
    /**
     * Converted speeds under this value are shown as 0, which hides GPS jitter while standing
     * still.
     */
    private static final float MIN_DISPLAY_SPEED_KMH = 5.0f;
    /**
     * A fix whose reported accuracy radius is larger than this many meters is treated as unusable
     * for speed.
     */
    private static final float MAX_GPS_ACCURACY_FOR_SPEED = 15.0f;
    /**
     * Width of the band below the limit in which the gauge turns orange, given in km/h and
     * converted to display units in rampColor.
     */
    private static final float SPEED_LIMIT_WARNING_MARGIN_KMH = 10f;
    private static final int COLOR_ACCENT_FILL = 0xFF00B4FF;
    private static final int COLOR_NEAR_LIMIT = 0xFFFF9800;
    private static final int COLOR_OVER_LIMIT = 0xFFFF5252;

    /**
     * These fields are not final because applyTheme reloads them; the gauge reads them on every
     * draw.
     */
    private int COLOR_TEXT;
    private int COLOR_DIM;
    private int COLOR_SEG_OFF;
    private int[] BACKGROUND_GRADIENT_COLORS;

    /**
     * Must run before applyBackground, which builds its gradient from BACKGROUND_GRADIENT_COLORS.
     */
    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_SEG_OFF = AppTheme.dyn(0xFF233046, AppTheme.surfaceVariant());
        int surface = AppTheme.surface();
        // A light theme gets a flat surface color, using three equal stops; a dark theme gets a
        // fixed three-step dark gradient.
        BACKGROUND_GRADIENT_COLORS = AppTheme.isLight()
                ? new int[]{surface, surface, surface}
                : new int[]{0xFF151D2C, 0xFF10161F, 0xFF0C111B};
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout content;
    private final SpeedLimitSignView speedLimitSign;
    private final FrameLayout limitSlot;
    private final SpeedCameraAlertView speedCameraAlert;
    private final TextView cameraDistanceText;
    private final LinearLayout cameraSlot;

    private final SpeedStripGauge gauge;

    private boolean compactMode = false;
    private boolean tallMode = false;

    /**
     * Last speed passed to the gauge, kept so a later limit update can redraw with it.
     */
    private float currentDisplayedSpeedKmh = 0f;
    /**
     * -1 means there is no accepted limit; the gauge treats any value of 0 or less as no limit.
     */
    private int currentSpeedLimitKmh = -1;

    public home_speedo_row(Context context) {
        this.context = context;

        loadThemeColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Relies on loadThemeColors having run just above.
        applyBackground();

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int horizontalPadding = DisplayUtils.dp(14);
        content.setPadding(horizontalPadding, DisplayUtils.dp(8), horizontalPadding, DisplayUtils.dp(8));
        rootLayout.addView(content);

        limitSlot = new FrameLayout(context);
        LinearLayout.LayoutParams limitSlotParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(SLOT_DP), DisplayUtils.dp(SLOT_DP));
        limitSlotParams.gravity = Gravity.CENTER;
        limitSlot.setLayoutParams(limitSlotParams);
        speedLimitSign = new SpeedLimitSignView(context);
        FrameLayout.LayoutParams limitParams = new FrameLayout.LayoutParams(
                DisplayUtils.dp(76), DisplayUtils.dp(76));
        limitParams.gravity = Gravity.CENTER;
        speedLimitSign.setLayoutParams(limitParams);
        speedLimitSign.setShowNoneState(true);
        limitSlot.addView(speedLimitSign);
        content.addView(limitSlot);

        gauge = new SpeedStripGauge(context);
        // Zero width with weight 1 makes the gauge take all the width left after the two fixed
        // slots and its margins.
        LinearLayout.LayoutParams gaugeParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        int gaugeMargin = DisplayUtils.dp(10);
        gaugeParams.setMargins(gaugeMargin, 0, gaugeMargin, 0);
        gauge.setLayoutParams(gaugeParams);
        content.addView(gauge);

        cameraSlot = new LinearLayout(context);
        cameraSlot.setOrientation(LinearLayout.VERTICAL);
        cameraSlot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cameraSlotParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(SLOT_DP), DisplayUtils.dp(SLOT_DP));
        cameraSlotParams.gravity = Gravity.CENTER;
        cameraSlot.setLayoutParams(cameraSlotParams);

        speedCameraAlert = new SpeedCameraAlertView(context);
        LinearLayout.LayoutParams camParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(48), DisplayUtils.dp(48));
        camParams.gravity = Gravity.CENTER_HORIZONTAL;
        speedCameraAlert.setLayoutParams(camParams);
        speedCameraAlert.setShowNoneState(true);
        cameraSlot.addView(speedCameraAlert);

        cameraDistanceText = new TextView(context);
        cameraDistanceText.setTextColor(COLOR_OVER_LIMIT);
        cameraDistanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
        cameraDistanceText.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(cameraDistanceText);
        cameraDistanceText.setMaxLines(1);
        cameraDistanceText.setIncludeFontPadding(false);
        LinearLayout.LayoutParams distTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        distTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        distTextParams.topMargin = DisplayUtils.dp(2);
        cameraDistanceText.setLayoutParams(distTextParams);
        // Stays hidden until onSpeedCameraAlert receives an active alert.
        cameraDistanceText.setVisibility(View.GONE);
        cameraSlot.addView(cameraDistanceText);
        content.addView(cameraSlot);
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Stacks a faint radial accent glow, centered near the bottom edge, over the base gradient.
     * Both layers use the same 12dp corner radius so the glow does not spill past the rounded
     * corners.
     */
    private void applyBackground() {
        GradientDrawable baseBackground = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        baseBackground.setCornerRadius(DisplayUtils.dp(12));
        GradientDrawable topGlow = new GradientDrawable();
        topGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        topGlow.setColors(new int[]{0x2E00B4FF, 0x0C00B4FF, 0x0000B4FF});
        topGlow.setGradientCenter(0.5f, 0.9f);
        topGlow.setGradientRadius(DisplayUtils.dp(300));
        topGlow.setCornerRadius(DisplayUtils.dp(12));
        LayerDrawable background = new LayerDrawable(new Drawable[]{baseBackground, topGlow});
        rootLayout.setBackground(background);
    }

    /**
     * Converts m/s to km/h (factor 3.6). For example, 1.2 m/s gives 4.32 km/h, which is below the
     * 5 km/h floor and is shown as 0. A reading with an accuracy of 20 m also shows 0, whatever
     * its speed.
     */
    public void updateSpeed(float speedMs, float gpsAccuracyMeters) {
        float speedVal;
        if (gpsAccuracyMeters > MAX_GPS_ACCURACY_FOR_SPEED && gpsAccuracyMeters > 0f) {
            speedVal = 0f;
        } else {
            speedVal = speedMs * 3.6f;
            if (speedVal < MIN_DISPLAY_SPEED_KMH) speedVal = 0f;
        }
        // Stored so onSpeedLimitUpdate can redraw the gauge with the current speed.
        currentDisplayedSpeedKmh = speedVal;
        gauge.setData(speedVal, currentSpeedLimitKmh);
    }

    public void onSpeedLimitUpdate(SpeedLimitDetector.SpeedLimitResult result) {
        // Only a positive, confirmed limit whose source is "maxspeed" is accepted. A null result
        // or any other source clears the sign and resets the limit to -1.
        if (result != null && result.limitKmh > 0 && result.isConfirmed && "maxspeed".equals(result.source)) {
            currentSpeedLimitKmh = result.limitKmh;
            speedLimitSign.setSpeedLimit(currentSpeedLimitKmh);
        } else {
            currentSpeedLimitKmh = -1;
            speedLimitSign.clearSpeedLimit();
        }
        // Redraws the gauge at once so its color and limit tick follow the new limit without
        // waiting for the next speed update.
        gauge.setData(currentDisplayedSpeedKmh, currentSpeedLimitKmh);
    }

    public void onSpeedCameraAlert(SpeedCameraDetector.SpeedCameraAlert alert) {
        if (alert == null || !alert.isActive) {
            speedCameraAlert.clearAlert();
            cameraDistanceText.setVisibility(View.GONE);
            return;
        }
        speedCameraAlert.showAlert(alert);
        // The distance arrives in meters; UnitUtils.distanceSmart is given kilometers, so 250 m is
        // passed as 0.25.
        cameraDistanceText.setText(UnitUtils.distanceSmart(alert.distanceMeters / 1000.0));
        cameraDistanceText.setVisibility(View.VISIBLE);
    }

    public void onRoadNameUpdate(String roadName) {
        gauge.setRoadName(roadName);
    }

    /**
     * The gauge converts units each time it draws, so invalidating it is enough for the new units
     * to show.
     */
    public void refreshUnits() {
        gauge.invalidate();
        speedLimitSign.refreshUnits();
    }

    /**
     * Setting GONE rather than INVISIBLE frees the slots' space, so the weighted gauge grows to
     * the full row width.
     */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        limitSlot.setVisibility(compact ? View.GONE : View.VISIBLE);
        cameraSlot.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns early when the mode is unchanged, so the padding and layout params are not reset on
     * every call.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        DisplayUtils.flipStripOrientation(content, tall);
        int horizontalPad = DisplayUtils.dp(tall ? 4 : 14);
        content.setPadding(horizontalPad, DisplayUtils.dp(8), horizontalPad, DisplayUtils.dp(8));
        // The margins are swapped because the gauge's spacing from the slots moves from its sides
        // to above and below it.
        ViewGroup.LayoutParams lp = gauge.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams glp = (LinearLayout.LayoutParams) lp;
            int gm = DisplayUtils.dp(10);
            if (tall) {
                // Vertical strip: no horizontal margins, half margins above and below.
                glp.setMargins(0, gm / 2, 0, gm / 2);
            } else {
                glp.setMargins(gm, 0, gm, 0);
            }
            gauge.setLayoutParams(glp);
        }
        gauge.invalidate();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        applyBackground();
        gauge.invalidate();
        speedLimitSign.applyTheme();
        speedCameraAlert.applyTheme();
    }

    /**
     * Strip at the bottom of the row: a segmented scale (0-180 km/h) with a
     * speed-limit tick when near or over the limit, otherwise the road name.
     * The numeric speed and its unit are drawn above the strip.
     */
    private class SpeedStripGauge extends View {

        /**
         * Speed that fills the whole segmented strip; any faster speed is clamped to a full strip.
         */
        static final float GAUGE_MAX_KMH = 180f;

        private float speedKmh = 0f;
        private int limitKmh = -1;
        private String roadName;

        private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint unitPaint;
        private final Paint roadPaint;
        private final Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SpeedStripGauge(Context ctx) {
            super(ctx);
            digitPaint.setTypeface(FontCache.getBold(ctx));
            digitPaint.setTextAlign(Paint.Align.CENTER);
            unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            unitPaint.setTypeface(FontCache.getRegular(ctx));
            unitPaint.setTextAlign(Paint.Align.LEFT);
            roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            roadPaint.setTypeface(FontCache.getRegular(ctx));
            roadPaint.setTextAlign(Paint.Align.CENTER);
            segPaint.setStyle(Paint.Style.FILL);
            tickPaint.setColor(COLOR_OVER_LIMIT);
            tickPaint.setStrokeWidth(DisplayUtils.dp(2.5f));
            tickPaint.setStrokeCap(Paint.Cap.ROUND);
            tickTextPaint.setColor(COLOR_OVER_LIMIT);
            tickTextPaint.setTypeface(FontCache.getBold(ctx));
            tickTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setData(float speedKmh, int limitKmh) {
            // Skips the invalidate when nothing changed, so repeated identical GPS updates cause
            // no redraw.
            if (this.speedKmh == speedKmh && this.limitKmh == limitKmh) return;
            this.speedKmh = speedKmh;
            this.limitKmh = limitKmh;
            invalidate();
        }

        void setRoadName(String name) {
            // Treats an empty name as null, so an empty name and no name compare equal and cause
            // no extra redraw.
            if (name == null || name.isEmpty()) name = null;
            if (Objects.equals(name, roadName)) return;
            roadName = name;
            invalidate();
        }

        // Neutral color at rest, ramping toward over/near limit as the limit is approached.
        private int rampColor(int neutral) {
            if (speedKmh > 0 && limitKmh > 0) {
                UnitUtils u = UnitUtils.getInstance();
                int speedDisp = (int) Math.round(u.convertSpeed(speedKmh));
                int limitDisp = (int) Math.round(u.convertSpeed(limitKmh));
                int marginDisp = Math.max(1, (int) Math.round(u.convertSpeed(SPEED_LIMIT_WARNING_MARGIN_KMH)));
                if (speedDisp > limitDisp) return COLOR_OVER_LIMIT;
                if (speedDisp >= limitDisp - marginDisp) return COLOR_NEAR_LIMIT;
            }
            return neutral;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            UnitUtils u = UnitUtils.getInstance();

            // The strip is 16% of the view height, clamped between 14dp and 22dp, and sits 2dp
            // above the bottom edge.
            float stripH = Math.max(DisplayUtils.dp(14), Math.min(DisplayUtils.dp(22), h * 0.16f));
            float stripBottom = h - DisplayUtils.dp(2);
            float stripTop = stripBottom - stripH;

            // The road name takes the strip unless the speed is near or over the limit,
            // in which case the segmented fill and limit tick are shown.
            boolean showRoad = limitKmh <= 0 || rampColor(0) == 0;
            if (showRoad && roadName != null) {
                roadPaint.setColor(COLOR_DIM);
                DisplayUtils.fitTextSize(roadPaint, roadName, w * 0.96f, stripH * 1.05f, DisplayUtils.dp(15));
                String label = roadName;
                // Ellipsizes only when the fitted text is still wider than 96% of the view width.
                if (roadPaint.measureText(label) > w * 0.96f) {
                    label = TextUtils.ellipsize(roadName, new TextPaint(roadPaint), w * 0.96f, TextUtils.TruncateAt.END).toString();
                }
                // Moves the baseline so the glyphs' ascent-to-descent box is centered vertically
                // in the strip.
                float ty = (stripTop + stripBottom) / 2f - (roadPaint.ascent() + roadPaint.descent()) / 2f;
                canvas.drawText(label, w / 2f, ty, roadPaint);
            } else {
                // One segment per 26dp of width, with at least 10. For example, a view 520dp wide
                // gets 20 segments.
                int n = Math.max(10, w / DisplayUtils.dp(26));
                float gap = DisplayUtils.dp(4);
                float segW = (w - gap * (n - 1)) / (float) n;
                float frac = Math.max(0f, Math.min(1f, speedKmh / GAUGE_MAX_KMH));
                // For example, 90 km/h gives a fraction of 0.5, which lights 5 of 10 segments;
                // rounding means a partly reached segment lights at the halfway point.
                int litSegs = Math.round(frac * n);
                int fillColor = rampColor(COLOR_ACCENT_FILL);
                float radius = DisplayUtils.dp(3);
                for (int i = 0; i < n; i++) {
                    segPaint.setColor(i < litSegs ? fillColor : COLOR_SEG_OFF);
                    float left = i * (segW + gap);
                    canvas.drawRoundRect(left, stripTop, left + segW, stripBottom, radius, radius, segPaint);
                }

                // Speed-limit tick across the strip.
                if (limitKmh > 0) {
                    // The tick is placed at the same km/h-to-width ratio as the fill, so a 120
                    // km/h limit sits at two thirds of the width. It is kept 4dp from each edge so
                    // the rounded stroke is not clipped.
                    float lf = Math.min(1f, limitKmh / GAUGE_MAX_KMH) * w;
                    float lx = Math.max(DisplayUtils.dp(4), Math.min(w - DisplayUtils.dp(4), lf));
                    canvas.drawLine(lx, stripTop - DisplayUtils.dp(4), lx,
                            stripBottom + DisplayUtils.dp(2), tickPaint);
                    tickTextPaint.setTextSize(DisplayUtils.dp(14));
                    // The label shows the limit in display units and is clamped 12dp from the
                    // edges so a centered number stays inside the view.
                    canvas.drawText(String.valueOf((int) Math.round(u.convertSpeed(limitKmh))),
                            Math.max(DisplayUtils.dp(12), Math.min(w - DisplayUtils.dp(12), lx)),
                            stripTop - DisplayUtils.dp(8), tickTextPaint);
                }
            }

            // Numeric speed drawn above the strip; the digits are centered and the
            // unit label sits to their right.
            float gapTop = DisplayUtils.dp(30);
            // Vertical space for the number ends 22dp above the strip, but never less than 30dp,
            // so a very short view still gets a usable text height.
            float gapBottom = Math.max(gapTop, stripTop - DisplayUtils.dp(22));
            String main = String.valueOf((int) Math.round(u.convertSpeed(speedKmh)));
            String unit = u.getSpeedUnit();

            unitPaint.setTextSize(Math.max(DisplayUtils.dp(15), Math.min(DisplayUtils.dp(18), gapBottom * 0.16f)));
            unitPaint.setColor(COLOR_DIM);

            float cx = w / 2f;
            // Centers the number slightly below the middle of the area above the strip.
            float cy = stripTop * 0.52f;
            if (tallMode) {
                // Vertical layout: stack the number over its unit, both centered horizontally.
                unitPaint.setTextAlign(Paint.Align.CENTER);
                float unitH = unitPaint.descent() - unitPaint.ascent();
                float groupH = Math.max(DisplayUtils.dp(24), gapBottom * 0.84f - unitH);
                // Pin the digit size to the widest label so the block never scales per value.
                String sizer = main.length() > 3 ? main : "000";
                float maxDigitW = w * 0.92f - DisplayUtils.dp(2);
                DisplayUtils.fitTextSize(digitPaint, sizer, maxDigitW, groupH, DisplayUtils.dp(24));
                digitPaint.setColor(rampColor(COLOR_TEXT));
                float glyphH = (digitPaint.descent() - digitPaint.ascent()) + unitH;
                // Places the top of the combined digit-plus-unit block at half its height above
                // cy, so the whole block is centered on cy.
                float baseline = cy - glyphH / 2f - digitPaint.ascent();
                canvas.drawText(main, cx, baseline, digitPaint);
                // The unit baseline sits just under the digits' descent, plus the unit's own
                // ascent.
                canvas.drawText(unit, cx, baseline + digitPaint.descent() - unitPaint.ascent(), unitPaint);
                // Returns so the side-by-side layout below is not drawn as well.
                return;
            }

            unitPaint.setTextAlign(Paint.Align.LEFT);
            float unitW = unitPaint.measureText(unit);
            float gap = DisplayUtils.dp(8);
            // Reserves the unit width plus the gap on both sides, so the digits can stay centered
            // on cx while the unit sits to their right.
            float maxDigitW = w - 2 * (unitW + gap) - DisplayUtils.dp(8); // stay clear of row edges
            DisplayUtils.fitTextSize(digitPaint, main, maxDigitW, gapBottom * 0.84f, DisplayUtils.dp(24));
            digitPaint.setColor(rampColor(COLOR_TEXT));
            float baseline = cy - (digitPaint.ascent() + digitPaint.descent()) / 2f;
            canvas.drawText(main, cx, baseline, digitPaint);
            // The digits are center-aligned, so half their measured width reaches their right
            // edge; the unit starts one gap after it.
            canvas.drawText(unit, cx + digitPaint.measureText(main) / 2f + gap, baseline, unitPaint);
        }
    }
}
