/*
 * Draws a fixed-height live dashboard panel from readings pushed by a sensor receiver: engine
 * speed as a segmented bar, gear, coolant and outside temperature gauges, throttle position, and
 * front and rear tyre pressure. Each reading from the receiver is copied into fields and triggers
 * a redraw. A self-rescheduling check on the main thread switches the view to a no-data state and
 * resets those fields once updates stop for the stale timeout. onDraw splits the height into a
 * header, an RPM strip and a row of five weighted cells. Every section draws with two shared Paint
 * objects, so each one sets the style, shader, colour, alignment and spacing it needs before
 * drawing.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * BMW Sync Box Dashboard - one compact status panel for the sync-box data.
 *
 * Header with LIVE/NO DATA status, a segmented RPM bar, then
 * gear, coolant temperature, outside temperature, throttle and TPMS.
 */
public class bmw_sync_box_dashboard extends View implements Themeable {
    
    // =========================================================================
    // Theme colors (loaded from AppTheme, refreshed via applyTheme()).
    // =========================================================================
    
    private int COLOR_PANEL_BG;
    private int COLOR_PANEL_STROKE;
    private int COLOR_SUB_PANEL_BG;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_TEXT_MUTE;
    
    /**
     * These status colours do not change with the theme. The RPM bar, gauges, throttle and TPMS
     * choose among them by thresholds, while loadThemeColors reassigns the mutable colour fields
     * above.
     */
    private static final int COLOR_ACCENT       = 0xFF00B4FF;
    private static final int COLOR_ACCENT_DIM   = 0x3300B4FF;
    private static final int COLOR_OK           = 0xFF4CAF50;
    private static final int COLOR_WARN         = 0xFFFFC107;
    private static final int COLOR_DANGER       = 0xFFFF3B30;
    private int COLOR_STALE_OVERLAY;
    
    // =========================================================================
    // Tunables
    // =========================================================================
    
    private static final int RPM_MAX     = 14000;
    /**
     * All RPM positions are scaled against RPM_MAX. With 36 segments each segment covers about 389
     * rpm, the yellow band starts at segment round(9000*36/14000) = 23 and the red band at
     * round(11000*36/14000) = 28.
     */
    private static final int RPM_REDLINE = 11000;
    private static final int RPM_YELLOW_START = 9000;
    private static final int RPM_SEGMENTS = 36;
    
    /**
     * The coolant gauge maps COOLANT_MIN..COOLANT_MAX onto the arc. COOLANT_WARN switches it to
     * the danger colour, and a literal 100 in drawMainRow starts the warning band below that.
     */
    private static final int COOLANT_MIN  = 30;
    private static final int COOLANT_WARN = 110;
    private static final int COOLANT_MAX  = 130;
    
    /**
     * Ambient gauge range; readings outside it are clamped to an empty or a full arc.
     */
    private static final int AMBIENT_MIN = -20;
    private static final int AMBIENT_MAX = 50;
    
    /**
     * Pressure thresholds in bar, checked in tpmsColor: below 1.5 is danger, below 1.8 or above
     * 2.9 is warning, and anything in between is OK.
     */
    private static final float TPMS_LOW_DANGER = 1.5f;
    private static final float TPMS_LOW_WARN = 1.8f;
    private static final float TPMS_HIGH_WARN = 2.9f;
    
    /**
     * A reading at least STALE_TIMEOUT_MS old marks the view as not live. The check runs every
     * STALE_CHECK_INTERVAL, so the switch can lag the timeout by up to half a second.
     */
    private static final long STALE_TIMEOUT_MS     = 3000;
    private static final long STALE_CHECK_INTERVAL = 500;
    
    /**
     * Letter spacing in ems, applied to the cell captions both when fitting and when drawing them,
     * so the fitted size matches the drawn width.
     */
    private static final float CAPTION_TRACKING = 0.15f;

    /**
     * Caption order matches the cell order in drawMainRow; the draw methods index 0 to 4 directly.
     */
    private static final String[] CELL_LABELS = {
            "GEAR", "COOLANT", "AMBIENT", "THROTTLE", "TPMS"
    };

    /**
     * Shared caption size, recomputed each frame in drawMainRow before any cell is drawn and then
     * read by drawCellLabel. All five captions therefore use the smallest size that fits any of
     * them.
     */
    private float cellLabelSize;
    
    // =========================================================================
    // State
    // =========================================================================
    
    private boolean live = false;
    /**
     * Timestamp of the last reading, taken from the data itself and compared against
     * System.currentTimeMillis by the stale check.
     */
    private long lastUpdateMs = 0;
    
    private int rpm = 0;
    private int gear = 0;
    private int engineTemp = 0;
    private int ambTemp = 0;
    private int tbPosition = 0;
    /**
     * -1 means no pressure reading; formatTpms shows it as "--" and tpmsColor mutes it.
     */
    private float tpmsFront = -1f;
    private float tpmsRear = -1f;
    
    // =========================================================================
    // Drawing
    // =========================================================================
    
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Every draw method reuses both paints, so style, shader, colour, alignment and text settings
     * carry over between calls unless they are reset.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused for each gauge's arc bounds, so onDraw does not allocate one per
     * cell per frame.
     */
    private final RectF tmpRect = new RectF();
    private final Path tmpPath = new Path();
    
    // =========================================================================
    // Receiver / stale check
    // =========================================================================

    private void loadThemeColors() {
        // Each colour is resolved by passing a fixed colour and a theme colour to AppTheme.dyn.
        // This runs from the constructor and again from applyTheme, so the fields are set before
        // the first draw.
        COLOR_PANEL_BG      = AppTheme.dyn(0xFF0F1220, AppTheme.surface());
        COLOR_PANEL_STROKE  = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_SUB_PANEL_BG  = AppTheme.dyn(0xFF151830, AppTheme.surfaceVariant());
        COLOR_TEXT          = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM      = AppTheme.dyn(0xFF8A95B5, AppTheme.textSecondary());
        COLOR_TEXT_MUTE     = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        // Semi-transparent overlay (~69% alpha) in the background colour.
        COLOR_STALE_OVERLAY = AppTheme.dyn(0xB00F1220, (AppTheme.background() & 0xFFFFFF) | 0xB0000000);
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        // Colours are only read at draw time, so invalidating is enough to repaint with the new
        // theme.
        invalidate();
    }

    private final BMWSensorReceiver receiver = new BMWSensorReceiver();
    /**
     * The handler uses the main looper, so the stale check runs on the UI thread alongside onDraw,
     * which reads the same fields it resets.
     */
    private final Handler staleHandler = new Handler(Looper.getMainLooper());
    private final Runnable staleCheck = new Runnable() {
        @Override
        public void run() {
            // Recomputes the live flag from the age of the last update. For example, a last update
            // at 10,000 ms and a current time of 13,200 ms give an age of 3,200, which is not
            // below 3,000, so live becomes false.
            boolean wasLive = live;
            live = (System.currentTimeMillis() - lastUpdateMs) < STALE_TIMEOUT_MS;
            
            // Readings are reset to their idle values (zeros, and -1 for TPMS) only on the
            // live-to-stale edge, so the dashboard shows empty values instead of frozen numbers.
            // Later ticks leave a stale view untouched.
            if (wasLive && !live) {
                rpm = 0;
                gear = 0;
                engineTemp = 0;
                ambTemp = 0;
                tbPosition = 0;
                tpmsFront = -1f;
                tpmsRear = -1f;
                invalidate();
            } else if (wasLive != live) {
                invalidate();
            }
            
            // Reschedules itself, so the check keeps running until removeCallbacks stops it on
            // detach or when the view is hidden.
            staleHandler.postDelayed(this, STALE_CHECK_INTERVAL);
        }
    };
    
    public bmw_sync_box_dashboard(Context context) {
        super(context);
        loadThemeColors();
        textPaint.setTypeface(FontCache.getBold(context));
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is set before registering so that the first delivered reading reaches
        // onSensorUpdate. The first stale tick leaves live false, because lastUpdateMs starts at
        // 0.
        receiver.setListener(this::onSensorUpdate);
        receiver.register(getContext());
        staleHandler.post(staleCheck);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listener before unregistering keeps a late delivery from updating a
        // detached view. Removing the callback ends the self-rescheduling loop.
        receiver.setListener(null);
        receiver.unregister(getContext());
        staleHandler.removeCallbacks(staleCheck);
        super.onDetachedFromWindow();
    }

    /** Pause sensor updates and the stale check while the view is not visible. */
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // A hidden view pauses the receiver. When the view becomes visible again, the check runs
        // immediately.
        receiver.setPaused(!isVisible);
        // Removing the callback before posting keeps a single chain of the self-rescheduling
        // check; posting twice would start two loops.
        staleHandler.removeCallbacks(staleCheck);
        if (isVisible) staleHandler.post(staleCheck);
    }

    private void onSensorUpdate(BMWSensorReceiver.BMWSensorData d) {
        // Copies each value and records the reading's timestamp as the reference for the stale
        // check. live is set here directly so the header turns live on the next frame rather than
        // at the next stale tick.
        rpm = d.rpm;
        gear = d.gear;
        engineTemp = d.engineTemp;
        ambTemp = d.ambTemp;
        tbPosition = d.tbPosition;
        tpmsFront = d.tpmsFront;
        tpmsRear = d.tpmsRear;
        lastUpdateMs = d.timestampMs;
        live = true;
        invalidate();
    }
    
    // =========================================================================
    // Measure & Layout
    // =========================================================================
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width offered by the parent; the height is fixed.
        int desiredHeight = DisplayUtils.dp(250);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int pad = DisplayUtils.dp(8);
        
        // The background is drawn first, since every section paints over it.
        drawPanelBackground(canvas, 0, 0, w, h, DisplayUtils.dp(16));
        
        // Sections stack from top to bottom: a 26dp header, a 74dp RPM strip, a 6dp gap, then the
        // main row takes the rest. At the 250dp height from onMeasure with 8dp padding, the main
        // row spans 114dp to 242dp, which is 128dp tall.
        int headerTop = pad;
        int headerBottom = headerTop + DisplayUtils.dp(26);
        int rpmTop = headerBottom;
        int rpmBottom = rpmTop + DisplayUtils.dp(74);
        int mainTop = rpmBottom + DisplayUtils.dp(6);
        int mainBottom = h - pad;
        
        drawHeader(canvas, pad, headerTop, w - pad, headerBottom);
        drawRpmBar(canvas, pad, rpmTop, w - pad, rpmBottom);
        drawMainRow(canvas, pad, mainTop, w - pad, mainBottom);
    }
    
    // =========================================================================
    // Section rendering
    // =========================================================================
    
    private void drawPanelBackground(Canvas canvas, int l, int t, int r, int b, float radius) {
        paint.setStyle(Paint.Style.FILL);
        // Vertical gradient from a second start colour down to the panel colour, clamped outside
        // the panel's span.
        int solidEnd = COLOR_PANEL_BG;
        int solidStart = AppTheme.dyn(0xFF141830, solidEnd);
        paint.setShader(new LinearGradient(0, t, 0, b,
                solidStart, solidEnd, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
        // The shader is cleared because a shader on the shared paint would override setColor, both
        // for this outline and for later sections.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setColor(COLOR_PANEL_STROKE);
        // The outline is pulled in by half a pixel on each side so the stroke is not cut off at
        // the panel edge.
        canvas.drawRoundRect(l + 0.5f, t + 0.5f, r - 0.5f, b - 0.5f, radius, radius, paint);
    }

    private void drawSubPanel(Canvas canvas, float l, float t, float r, float b, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_SUB_PANEL_BG);
        // Reset in case an earlier draw left a shader on the shared paint.
        paint.setShader(null);
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(0.5f));
        paint.setColor(COLOR_PANEL_STROKE);
        canvas.drawRoundRect(l + 0.5f, t + 0.5f, r - 0.5f, b - 0.5f, radius, radius, paint);
    }
    
    private void drawHeader(Canvas canvas, int l, int t, int r, int b) {
        // Vertical centre of the header strip; the dot, the status and the title are all centred
        // on it.
        float cy = (t + b) / 2f;
        float dotR = DisplayUtils.dp(4);
        float dotX = l + dotR + DisplayUtils.dp(2);
        
        // Live indicator: solid green dot when live, grey dot when stale.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(live ? COLOR_OK : COLOR_TEXT_MUTE);
        canvas.drawCircle(dotX, cy, dotR, paint);
        if (live) {
            // Keeps the green's RGB, replaces its alpha byte, then draws a larger translucent
            // circle over the dot as a halo.
            paint.setColor((COLOR_OK & 0x00FFFFFF) | 0x60000000);
            canvas.drawCircle(dotX, cy, dotR + DisplayUtils.dp(3), paint);
        }
        
        // Status text sits on the right of the header.
        String status = live ? "LIVE" : "— NO DATA —";
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(live ? COLOR_OK : COLOR_TEXT_MUTE);
        textPaint.setTextSize(DisplayUtils.dp(14));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The status is measured first because its width limits how much room the title gets.
        float statusWidth = textPaint.measureText(status);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Baseline for vertical centring: ascent is negative, so subtracting half of ascent plus
        // descent moves the baseline below cy. For example, an ascent of -13 and a descent of 3
        // place it at cy + 5.
        canvas.drawText(status, r, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);

        textPaint.setColor(COLOR_TEXT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        String title = "BMW Sync Box";
        float titleLeft = dotX + dotR + DisplayUtils.dp(8);
        // The title gets the room left between the dot and the status, minus a 10dp gap. The fit's
        // return value is unused; the metrics are read from textPaint afterwards to centre the
        // title at whatever size it leaves there.
        float availableTitleWidth = r - statusWidth - DisplayUtils.dp(10) - titleLeft;
        DisplayUtils.fitTextSize(textPaint, title, availableTitleWidth, DisplayUtils.dp(15), DisplayUtils.dp(10));
        metrics = textPaint.getFontMetrics();
        canvas.drawText(title, titleLeft,
                cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }
    
    private void drawStaleBanner(Canvas canvas, int w, int h) {
        textPaint.setColor(COLOR_TEXT_DIM);
        textPaint.setTextSize(DisplayUtils.dp(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0.20f);
        canvas.drawText("WAITING FOR SYNC BOX DATA", w / 2f, h / 2f + DisplayUtils.dp(4), textPaint);
        textPaint.setLetterSpacing(0f);
    }
    
    // -------------------------------------------------------------------------
    // RPM bar - segmented, color-ramped, redline tick
    // -------------------------------------------------------------------------
    
    private void drawRpmBar(Canvas canvas, int l, int t, int r, int b) {
        // The bar spans the strip minus 12dp insets. Its right 96dp stays free for the numeric RPM
        // readout, which is drawn right-aligned at barR.
        drawSubPanel(canvas, l, t, r, b, DisplayUtils.dp(10));

        float inset = DisplayUtils.dp(12);
        float rpmValueWidth = DisplayUtils.dp(96);
        float barL = l + inset;
        float barR = r - inset;
        float barT = t + DisplayUtils.dp(12);
        float barB = barT + DisplayUtils.dp(30);
        float labelY = barB + DisplayUtils.dp(16);
        
        // Rounded count of lit segments for the clamped RPM. For example, 7,200 rpm gives
        // 7200*36/14000 = 18.51, so 19 segments light, and any value of 14,000 or more lights all
        // 36. The int product is at most 504,000, far inside int range.
        int filledSegments = Math.round(clamp(rpm, 0, RPM_MAX) * RPM_SEGMENTS / (float) RPM_MAX);
        int yellowIndex = Math.round(RPM_YELLOW_START * RPM_SEGMENTS / (float) RPM_MAX);
        int redIndex = Math.round(RPM_REDLINE * RPM_SEGMENTS / (float) RPM_MAX);
        float gap = DisplayUtils.dp(1.5f);
        float totalWidth = (barR - rpmValueWidth) - barL;
        // The bar width minus the 35 gaps is shared equally among the 36 segments.
        float segW = (totalWidth - gap * (RPM_SEGMENTS - 1)) / RPM_SEGMENTS;
        
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        for (int i = 0; i < RPM_SEGMENTS; i++) {
            // The band is chosen by index: with yellowIndex 23 and redIndex 28, segments 0 to 22
            // use the accent colour, 23 to 27 the warning colour, and 28 to 35 the danger colour.
            int colorOff = (i >= redIndex) ? COLOR_DANGER
                    : (i >= yellowIndex) ? COLOR_WARN : COLOR_ACCENT;
            // Unlit segments keep their band colour with a low replaced alpha, so the whole scale
            // stays visible.
            paint.setColor(i < filledSegments ? colorOff : (colorOff & 0x00FFFFFF) | 0x24000000);

            // Each lit segment first gets a translucent rectangle 2dp larger behind it as a glow.
            // The colour is then restored to full strength for the segment itself.
            if (i < filledSegments) {
                paint.setColor((colorOff & 0x00FFFFFF) | 0x30000000);
                float glowPad = DisplayUtils.dp(2);
                float sx = barL + i * (segW + gap);
                canvas.drawRoundRect(sx - glowPad / 2f, barT - glowPad / 2f,
                        sx + segW + glowPad / 2f, barB + glowPad / 2f,
                        DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
                paint.setColor(colorOff);
            }

            float sx = barL + i * (segW + gap);
            canvas.drawRoundRect(sx, barT, sx + segW, barB, DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
        }

        // The redline tick uses the exact proportion rather than a segment edge; 11000/14000 puts
        // it about 79% of the way across the segment area.
        float redlineX = barL + totalWidth * RPM_REDLINE / (float) RPM_MAX;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setColor((COLOR_DANGER & 0x00FFFFFF) | 0xB0000000);
        canvas.drawLine(redlineX, barT - DisplayUtils.dp(2), redlineX, barB + DisplayUtils.dp(2), paint);
        
        // Tick labels along the bottom: 0, 3k, 6k, 9k, 12k.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.dp(14));
        textPaint.setColor(COLOR_TEXT_MUTE);
        // Tick positions use the same scale as the segments, so 12k sits at 12000/14000 of the
        // segment area, short of its right end.
        int[] ticks = {0, 3000, 6000, 9000, 12000};
        for (int rTick : ticks) {
            float tx = barL + totalWidth * rTick / (float) RPM_MAX;
            String label = rTick == 0 ? "0" : (rTick / 1000) + "k";
            canvas.drawText(label, tx, labelY, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The readout colour uses the same thresholds as the bar bands. It prints the raw value,
        // so a reading above RPM_MAX still shows in full.
        textPaint.setColor(rpm >= RPM_REDLINE ? COLOR_DANGER
                : (rpm >= RPM_YELLOW_START ? COLOR_WARN : COLOR_TEXT));
        textPaint.setTextSize(DisplayUtils.dp(32));
        Paint.FontMetrics m = textPaint.getFontMetrics();
        // Right-aligned at barR inside the reserved 96dp and centred vertically on the bar.
        canvas.drawText(String.valueOf(rpm), barR,
                (barT + barB) / 2f - (m.ascent + m.descent) / 2f, textPaint);
    }
    
    // -------------------------------------------------------------------------
    // Main row - five cells across the lower part of the dashboard
    // -------------------------------------------------------------------------

    private void drawMainRow(Canvas canvas, int l, int t, int r, int b) {
        // Relative widths of the gear, coolant, ambient, throttle and TPMS cells. They sum to 6.1,
        // so, for example, the TPMS cell gets 1.75/6.1, about 29% of the width left after the four
        // 6dp gaps.
        float[] cellWeights = {1.15f, 1.0f, 1.0f, 1.2f, 1.75f};
        float weightTotal = 0f;
        for (float weight : cellWeights) weightTotal += weight;

        float spacing = DisplayUtils.dp(6);
        float totalSpacing = spacing * (cellWeights.length - 1);
        float availableWidth = (r - l) - totalSpacing;

        float[] cellLeft = new float[cellWeights.length];
        float[] cellRight = new float[cellWeights.length];
        float x = l;
        for (int i = 0; i < cellWeights.length; i++) {
            cellLeft[i] = x;
            // The last cell ends exactly at r, so float rounding never leaves a sliver or overruns
            // the panel.
            cellRight[i] = i == cellWeights.length - 1
                    ? r
                    : x + availableWidth * cellWeights[i] / weightTotal;
            x = cellRight[i] + spacing;
        }

        // Starts at 14dp and keeps the minimum fitted size over all captions. Each caption may use
        // its cell width minus 6dp, with the letter spacing used when drawing. This must run
        // before the cells below, which read cellLabelSize.
        cellLabelSize = DisplayUtils.dp(14);
        textPaint.setLetterSpacing(CAPTION_TRACKING);
        for (int i = 0; i < CELL_LABELS.length; i++) {
            cellLabelSize = Math.min(cellLabelSize, DisplayUtils.fitTextSize(textPaint,
                    CELL_LABELS[i], cellRight[i] - cellLeft[i] - DisplayUtils.dp(6),
                    DisplayUtils.dp(14), DisplayUtils.dp(9)));
        }
        textPaint.setLetterSpacing(0f);

        drawGearCell(canvas, cellLeft[0], t, cellRight[0], b);
        UnitUtils units = UnitUtils.getInstance();
        String tempUnit = units.getTemperatureUnitWithDegree();
        // The coolant arc fills from 30 to 130; for example, 90 gives (90-30)/100 = 0.6 of the
        // arc. 100 to 109 use the warning colour, and 110 or more the danger colour.
        drawCircularGauge(canvas, cellLeft[1], t, cellRight[1], b, CELL_LABELS[1],
                units.formatTemperatureNumeric(engineTemp), tempUnit,
                normalizeRange(engineTemp, COOLANT_MIN, COOLANT_MAX),
                engineTemp >= COOLANT_WARN ? COLOR_DANGER
                        : engineTemp >= 100 ? COLOR_WARN : COLOR_ACCENT);
        // The ambient arc spans -20..50 and always uses the accent colour; for example, 15 fills
        // (15+20)/70 = 0.5 of the arc.
        drawCircularGauge(canvas, cellLeft[2], t, cellRight[2], b, CELL_LABELS[2],
                units.formatTemperatureNumeric(ambTemp), tempUnit,
                normalizeRange(ambTemp, AMBIENT_MIN, AMBIENT_MAX), COLOR_ACCENT);
        drawThrottle(canvas, cellLeft[3], t, cellRight[3], b);
        drawTpms(canvas, cellLeft[4], t, cellRight[4], b);
    }

    private void drawCellLabel(Canvas canvas, String label, float l, float r, float baselineY) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(COLOR_TEXT_MUTE);
        textPaint.setLetterSpacing(CAPTION_TRACKING);
        // Falls back to 14dp while the shared size is unset; only drawMainRow computes it.
        textPaint.setTextSize(cellLabelSize > 0 ? cellLabelSize : DisplayUtils.dp(14));
        canvas.drawText(label, (l + r) / 2f, baselineY, textPaint);
        // Spacing is reset so later text drawn with the shared paint is not tracked.
        textPaint.setLetterSpacing(0f);
    }

    private void drawGearCell(Canvas canvas, float l, float t, float r, float b) {
        drawSubPanel(canvas, l, t, r, b, DisplayUtils.dp(10));

        float cx = (l + r) / 2f;
        float gearBottomInset = DisplayUtils.dp(18);
        // The circle centre is lifted above the bottom 18dp kept for the caption. The radius is
        // half the smaller free dimension minus 2dp, capped at 34dp.
        float cy = (t + b - gearBottomInset) / 2f;
        float radius = Math.min(DisplayUtils.dp(34), Math.min(r - l, b - t - gearBottomInset) / 2f - DisplayUtils.dp(2));
        // Gear 0 shows as N in the accent colour. Any other value prints as its number, in the
        // text colour only when positive.
        String gearText = gear == 0 ? "N" : String.valueOf(gear);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(COLOR_ACCENT_DIM);
        canvas.drawCircle(cx, cy, radius, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(gear > 0 ? COLOR_TEXT : COLOR_ACCENT);
        textPaint.setLetterSpacing(0f);
        // The gear text may use up to 1.8 times the radius, sized between 24dp and 50dp.
        DisplayUtils.fitTextSize(textPaint, gearText, radius * 1.8f,
                DisplayUtils.dp(50), DisplayUtils.dp(24));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(gearText, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        drawCellLabel(canvas, CELL_LABELS[0], l, r, b - DisplayUtils.dp(10));
    }

    private void drawCircularGauge(Canvas canvas, float l, float t, float r, float b,
                                   String label, String value, String unit,
                                   float fraction, int color) {
        drawSubPanel(canvas, l, t, r, b, DisplayUtils.dp(10));

        float captionBottomInset = DisplayUtils.dp(16);
        float cx = (l + r) / 2f;
        float cy = (t + b - captionBottomInset) / 2f;
        // The ring radius is half the smaller free dimension less 10dp, which leaves room for the
        // 6dp stroke and the caption band below.
        float gaugeRadius = Math.min(r - l, b - t - captionBottomInset) / 2f - DisplayUtils.dp(10);
        float stroke = DisplayUtils.dp(6);
        tmpRect.set(cx - gaugeRadius, cy - gaugeRadius, cx + gaugeRadius, cy + gaugeRadius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(null);
        paint.setColor(COLOR_PANEL_STROKE);
        // Canvas angles run clockwise from three o'clock, so a 270 degree sweep from 135 degrees
        // draws a track from lower left over the top to lower right, open at the bottom.
        canvas.drawArc(tmpRect, 135f, 270f, false, paint);

        // The fill sweep is the clamped fraction of that track; for example, 0.6 gives 162
        // degrees. A zero sweep is skipped.
        float sweep = 270f * clamp(fraction, 0f, 1f);
        if (sweep > 0f) {
            paint.setColor(color);
            canvas.drawArc(tmpRect, 135f, sweep, false, paint);
        }
        // The cap goes back to BUTT so later strokes on the shared paint, such as panel outlines,
        // have square ends.
        paint.setStrokeCap(Paint.Cap.BUTT);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(live ? color : COLOR_TEXT_MUTE);
        // When not live, the value reads "--" in the muted colour while the arc still follows the
        // stored reading.
        String mainValue = live ? value : "--";
        DisplayUtils.fitTextSize(textPaint, mainValue, gaugeRadius * 1.5f,
                DisplayUtils.dp(30), DisplayUtils.dp(14));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The value is centred on the ring centre and lifted 4dp. The unit line sits 18dp below
        // its baseline.
        float mainBaseline = cy - (metrics.ascent + metrics.descent) / 2f - DisplayUtils.dp(4);
        canvas.drawText(mainValue, cx, mainBaseline, textPaint);

        textPaint.setColor(COLOR_TEXT_DIM);
        DisplayUtils.fitTextSize(textPaint, unit, gaugeRadius * 1.6f,
                DisplayUtils.dp(14), DisplayUtils.dp(9));
        canvas.drawText(unit, cx, mainBaseline + DisplayUtils.dp(18), textPaint);
        drawCellLabel(canvas, label, l, r, b - DisplayUtils.dp(10));
    }

    private void drawThrottle(Canvas canvas, float l, float t, float r, float b) {
        drawSubPanel(canvas, l, t, r, b, DisplayUtils.dp(10));

        float captionBottomInset = DisplayUtils.dp(20);
        float barHeight = DisplayUtils.dp(18);
        float valueBandHeight = DisplayUtils.dp(14);
        float horizontalPad = DisplayUtils.dp(10);
        // The bar sits above a 14dp band and the 20dp caption area. The percentage text is centred
        // between the cell top and the bar.
        float barB = b - captionBottomInset - valueBandHeight;
        float barT = barB - barHeight;
        float barL = l + horizontalPad;
        float barR = r - horizontalPad;
        float radius = barHeight / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(COLOR_PANEL_STROKE);
        canvas.drawRoundRect(barL, barT, barR, barB, radius, radius, paint);

        // The fill length is the clamped percentage; for example, 65 fills 0.65 of the bar in the
        // warning colour. 80 or more is danger, below 50 is OK, and 0 draws no fill.
        float pct = clamp(tbPosition, 0, 100) / 100f;
        if (pct > 0f) {
            float fillR = barL + (barR - barL) * pct;
            int fillColor = tbPosition >= 80 ? COLOR_DANGER
                    : tbPosition >= 50 ? COLOR_WARN : COLOR_OK;
            // Horizontal gradient from a partly transparent copy of the fill colour to full
            // strength. It is cleared right after so the shared paint carries no shader.
            paint.setShader(new LinearGradient(barL, barT, fillR, barT,
                    (fillColor & 0x00FFFFFF) | 0xE0000000, fillColor, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(barL, barT, fillR, barB, radius, radius, paint);
            paint.setShader(null);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(live ? COLOR_TEXT : COLOR_TEXT_MUTE);
        // When not live, the text reads 0% whatever tbPosition holds.
        String throttleValue = (live ? tbPosition : 0) + "%";
        DisplayUtils.fitTextSize(textPaint, throttleValue, barR - barL,
                DisplayUtils.dp(28), DisplayUtils.dp(14));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float valueCy = (t + barT) / 2f;
        canvas.drawText(throttleValue, (barL + barR) / 2f,
                valueCy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        drawCellLabel(canvas, CELL_LABELS[3], l, r, b - DisplayUtils.dp(10));
    }

    private void drawTpms(Canvas canvas, float l, float t, float r, float b) {
        drawSubPanel(canvas, l, t, r, b, DisplayUtils.dp(10));

        float horizontalPad = DisplayUtils.dp(10);
        float captionBottomInset = DisplayUtils.dp(20);
        float top = t + DisplayUtils.dp(4);
        float bottom = b - captionBottomInset;
        float h = bottom - top;
        float leftPad = l + horizontalPad;
        float rightPad = r - horizontalPad;

        // The content area is split into two equal rows, with centres at one quarter and three
        // quarters of its height.
        drawTpmsTextRow(canvas, "FRONT", tpmsFront, leftPad, rightPad,
                top + h * 0.5f * 0.5f, h * 0.5f);
        drawTpmsTextRow(canvas, "REAR", tpmsRear, leftPad, rightPad,
                top + h * 0.5f * 1.5f, h * 0.5f);
        drawCellLabel(canvas, CELL_LABELS[4], l, r, b - DisplayUtils.dp(10));
    }

    private void drawTpmsTextRow(Canvas canvas, String label, float bar, float l, float r,
                                 float cy, float lineHeight) {
        int color = tpmsColor(bar);
        UnitUtils units = UnitUtils.getInstance();
        String unitText = units.getPressureUnitLabel();
        String value = formatTpms(bar);
        float rowWidth = r - l;
        float spacing = DisplayUtils.dp(5);
        textPaint.setLetterSpacing(0f);
        textPaint.setTextSize(DisplayUtils.dp(14));
        Paint.FontMetrics sizingMetrics = textPaint.getFontMetrics();
        // The baseline is computed at 14dp before the label shrinks, so the label and the unit
        // share one baseline. The value is centred separately with its own metrics.
        float baseline = cy - (sizingMetrics.ascent + sizingMetrics.descent) / 2f;

        // The label and the unit share the smaller of their fitted sizes, each within 9dp to 11dp
        // and 30% or 22% of the row. The size is set explicitly because the second fit may leave a
        // different size on the paint.
        float labelSize = Math.min(
                DisplayUtils.fitTextSize(textPaint, label, rowWidth * 0.30f,
                        DisplayUtils.dp(11), DisplayUtils.dp(9)),
                DisplayUtils.fitTextSize(textPaint, unitText, rowWidth * 0.22f,
                        DisplayUtils.dp(11), DisplayUtils.dp(9)));
        textPaint.setTextSize(labelSize);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(COLOR_TEXT_DIM);
        float labelWidth = textPaint.measureText(label);
        canvas.drawText(label, l, baseline, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(COLOR_TEXT_DIM);
        float unitWidth = textPaint.measureText(unitText);
        canvas.drawText(unitText, r, baseline, textPaint);

        // The value is right-aligned just left of the unit and may widen back to the label's end
        // plus spacing. Its size ranges from 16dp up to the lesser of 40dp and 92% of the row
        // height.
        float valueRight = r - unitWidth - spacing;
        textPaint.setColor(color);
        DisplayUtils.fitTextSize(textPaint, value,
                valueRight - (l + labelWidth + spacing),
                Math.min(DisplayUtils.dp(40), lineHeight * 0.92f),
                DisplayUtils.dp(16));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(value, valueRight,
                cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }
    
    // =========================================================================
    // Helpers
    // =========================================================================
    
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float normalizeRange(int value, int min, int max) {
        // A zero or inverted range yields an empty gauge instead of dividing by zero or a negative
        // span.
        if (max <= min) return 0f;
        return clamp((value - min) / (float) (max - min), 0f, 1f);
    }
    
    private int tpmsColor(float bar) {
        // -1 means no reading, and exactly 5.1 is shown as ERR by formatTpms; both are muted.
        // Otherwise, for example, 1.2 is danger, 1.6 and 3.0 are warning, and 2.2 is OK.
        if (bar == -1f || bar == 5.1f) return COLOR_TEXT_MUTE;
        if (bar < TPMS_LOW_DANGER) return COLOR_DANGER;
        if (bar < TPMS_LOW_WARN) return COLOR_WARN;
        if (bar > TPMS_HIGH_WARN) return COLOR_WARN;
        return COLOR_OK;
    }
    
    private String formatTpms(float bar) {
        if (bar == -1f) return "--";
        // Every other reading is passed to UnitUtils, which formats it starting from bar.
        if (bar == 5.1f) return "ERR";
        UnitUtils units = UnitUtils.getInstance();
        return units.formatPressureValueFromBar(bar);
    }
}
