/*
 * Draws a fixed-height dashboard panel with three parts: a connection header, a segmented RPM bar
 * and three configurable round gauges. Sensor readings reach it through an ObdRepository listener.
 * applyUpdate caches the RPM value and timestamps. The gauges instead query the repository on
 * every draw. Connection status comes from a CAN cable receiver when one was set through
 * setCanCableSource before attaching, and otherwise from the ObdClient's connection listener.
 * Listeners are registered on attach and removed on detach. onDraw stores each gauge's rectangle
 * so that onTouchEvent can report taps on slots that are not fixed.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * Implements Themeable so that applyTheme can reload every panel and text color in place, without
 * rebuilding the view.
 */
public class obd_devices_row extends View implements Themeable {

    /**
     * Receives the tapped slot as a 1-based number (1 to 3), matching the slot numbering used by
     * ObdUserConfig.
     */
    public interface SlotTapListener { void onRowSlotTap(int slot); }
    private SlotTapListener slotTapListener;
    public void setSlotTapListener(SlotTapListener l) { this.slotTapListener = l; }

    /**
     * canReceiver is read here, so a CAN source set after attaching gets no status listener until
     * the next attach. In CAN mode the OBD connection listener is not registered, and no reconnect
     * is kicked.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (client != null) {
            client.getRepository().addListener(repoListener);
            if (canReceiver == null) {
                // The connection listener is created once and reused, so that onDetachedFromWindow
                // removes the same instance that was added.
                if (connectionListener == null)
                    connectionListener = (s, m) -> { state = s; invalidate(); };
                client.addConnectionListener(connectionListener);
                client.kickReconnectNow();
            }
        }
        if (canReceiver != null) {
            if (canStatusListener == null) {
                canStatusListener = new CanCableReceiver.Listener() {
                    // postInvalidate is used because it may be called from any thread. Readings
                    // are ignored because this row draws only the link status from this source.
                    @Override public void onStatus(boolean connected, boolean present) { postInvalidate(); }
                    @Override public void onReading(int channel, double value) {}
                };
            }
            canReceiver.addListener(canStatusListener);
        }
        // Loads values already in the repository so the RPM bar does not stay at zero until the
        // next update arrives.
        seedExistingValues();
    }

    /**
     * Removes exactly the listener instances added on attach. repoListener is final, so it is
     * always the same object.
     */
    @Override protected void onDetachedFromWindow() {
        if (client != null) {
            client.getRepository().removeListener(repoListener);
            if (connectionListener != null) client.removeConnectionListener(connectionListener);
        }
        if (canReceiver != null && canStatusListener != null) canReceiver.removeListener(canStatusListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always 200dp whatever the parent allows, while width takes the spec's size.
        // The layout in onDraw depends on this height.
        int h = DisplayUtils.dp(200);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int m = DisplayUtils.dp(8);

        drawPanel(canvas, 0, 0, w, h, DisplayUtils.dp(16));

        // Rows stack top to bottom: 8dp margin, 26dp header, 2dp gap, 68dp RPM row, 4dp gap, then
        // the bottom row down to 8dp above the bottom. At 200dp height the bottom row spans 108dp
        // to 192dp, so it is 84dp tall.
        int y        = m;
        int headerH  = DisplayUtils.dp(26);
        int rpmGap   = DisplayUtils.dp(2);
        int rpmH     = DisplayUtils.dp(68);
        int bottomGap = DisplayUtils.dp(4);

        drawHeader(canvas,   m, y, w - m, y + headerH);
        drawRpmRow(canvas,   m, y + headerH + rpmGap, w - m, y + headerH + rpmGap + rpmH);
        drawBottomRow(canvas, m, y + headerH + rpmGap + rpmH + bottomGap, w - m, h - m);
    }

    private void drawPanel(Canvas c, int x0, int y0, int x1, int y1, float radius) {
        paint.setStyle(Paint.Style.FILL);
        // A new gradient is built on every draw. In light theme both stops are equal, which gives
        // a flat fill; in dark theme the fill fades vertically into COLOR_PANEL_BG.
        paint.setShader(AppTheme.isLight()
                ? new LinearGradient(0, y0, 0, y1, COLOR_PANEL_BG, COLOR_PANEL_BG, Shader.TileMode.CLAMP)
                : new LinearGradient(0, y0, 0, y1, -15460304, COLOR_PANEL_BG, Shader.TileMode.CLAMP));
        c.drawRoundRect(x0, y0, x1, y1, radius, radius, paint);
        // paint is shared by every draw helper, so the shader must be cleared or later fills would
        // pick up this gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setColor(COLOR_PANEL_STROKE);
        // The outline is inset by half a pixel so that its edge is not clipped at the view bounds.
        c.drawRoundRect(x0 + 0.5f, y0 + 0.5f, x1 - 0.5f, y1 - 0.5f, radius, radius, paint);
    }

    private void drawSubPanel(Canvas c, float x0, float y0, float x1, float y1, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(COLOR_SUB_PANEL_BG);
        c.drawRoundRect(x0, y0, x1, y1, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(0.5f));
        paint.setColor(COLOR_PANEL_STROKE);
        c.drawRoundRect(x0 + 0.5f, y0 + 0.5f, x1 - 0.5f, y1 - 0.5f, radius, radius, paint);
    }

    // -------------------- HEADER --------------------
    private void drawHeader(Canvas c, int x0, int y0, int x1, int y1) {
        // Vertical centre of the header. The status dot, title and status label are all aligned to
        // it.
        float y = (y0 + y1) / 2f;
        // In CAN mode, connected means the receiver reports a live link. Otherwise it means the
        // OBD state is READY.
        boolean connected;
        if (canReceiver != null) {
            connected = canReceiver.isConnected();
        } else {
            connected = (state == ObdConnectionListener.State.READY);
        }

        float dotR = DisplayUtils.dp(4);
        float dotX = x0 + dotR + DisplayUtils.dp(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(connected ? COLOR_OK : COLOR_TEXT_MUTE);
        c.drawCircle(dotX, y, dotR, paint);
        if (connected) {
            // A larger translucent circle of the same color, at alpha 0x60, draws a halo around
            // the dot only while connected.
            paint.setColor(applyAlpha(COLOR_OK, 0x60));
            c.drawCircle(dotX, y, dotR + DisplayUtils.dp(3), paint);
        }

        // The CAN title replaces the default title only when both a receiver and a title were
        // given.
        String title = (canReceiver != null && canTitle != null)
                ? canTitle : getContext().getString(R.string.obd2_diagnostic_title);

        String right;
        if (canReceiver != null) {
            right = canStatusLabel();
        } else {
            right = statusLabel();
        }

        textPaint.setLetterSpacing(0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(DisplayUtils.dp(14));
        textPaint.setColor(canReceiver != null ? canStatusColor() : statusColor());
        // The status label is measured before the title is drawn, so the title's width budget can
        // exclude it.
        float rw = textPaint.measureText(right);
        Paint.FontMetrics fmS = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline until
        // the glyphs sit centred on y.
        float baseline = y - (fmS.ascent + fmS.descent) / 2f;
        c.drawText(right, x1, baseline, textPaint);

        float titleX = dotX + dotR + DisplayUtils.dp(8);
        // The title may use the space from just after the dot up to 10dp before the status label.
        // fitTextSize then sizes it between 15dp and 10dp.
        float titleMax = (x1 - rw - DisplayUtils.dp(10)) - titleX;
        textPaint.setColor(COLOR_TEXT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        DisplayUtils.fitTextSize(textPaint, title, titleMax,
                DisplayUtils.dp(15), DisplayUtils.dp(10));
        c.drawText(title, titleX, baseline, textPaint);
    }

    /**
     * Priority is connected, then present, then neither, giving OK, warning and muted colors in
     * that order. canStatusLabel below follows the same order.
     */
    private int canStatusColor() {
        if (canReceiver.isConnected()) return COLOR_OK;
        if (canReceiver.isPresent()) return COLOR_WARN;
        return COLOR_TEXT_MUTE;
    }

    private String canStatusLabel() {
        if (canReceiver.isConnected()) return getContext().getString(R.string.obd2_live);
        if (canReceiver.isPresent()) return getContext().getString(R.string.obd2_connecting);
        return getContext().getString(R.string.obd2_no_link);
    }

    // -------------------- RPM BAR --------------------
    private void drawRpmRow(Canvas c, int x0, int y0, int x1, int y1) {
        drawSubPanel(c, x0, y0, x1, y1, DisplayUtils.dp(10));

        int pad = DisplayUtils.dp(12);
        // 96dp on the right is reserved for the large numeric RPM readout. The bar fills the rest
        // inside 12dp padding.
        int valW = DisplayUtils.dp(96);
        int barX0 = x0 + pad;
        int barX1 = x1 - pad - valW;

        int barY0 = y0 + DisplayUtils.dp(12);
        int barY1 = barY0 + DisplayUtils.dp(28);

        // Without a fresh displayable reading, the bar and number show 0 instead of the last
        // cached rpm.
        boolean fresh = isFresh(rpmAt);
        int displayRpm = fresh ? rpm : 0;
        // Lit segment count is proportional to the clamped rpm. For example, 5000 rpm gives
        // 5000*36/14000 = 12.86, which rounds to 13 lit segments.
        int onCount = Math.round(clamp(displayRpm, 0, RPM_MAX) * RPM_SEGMENTS / (float) RPM_MAX);
        // Zone boundaries in segment indices are round(9000/14000*36) = 23 and
        // round(11000/14000*36) = 28. So segments 0 to 22 are accent, 23 to 27 are warning and 28
        // to 35 are danger.
        int yellowAt = Math.round(RPM_YELLOW_START / (float) RPM_MAX * RPM_SEGMENTS);
        int redAt    = Math.round(RPM_REDLINE      / (float) RPM_MAX * RPM_SEGMENTS);

        float gap = DisplayUtils.dp(1.5f);
        // Each segment's width is the bar width minus 35 gaps, divided by 36, so the last segment
        // ends exactly at barX1.
        float segW = (barX1 - barX0 - gap * (RPM_SEGMENTS - 1)) / (float) RPM_SEGMENTS;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        for (int i = 0; i < RPM_SEGMENTS; i++) {
            int zoneColor = (i >= redAt) ? COLOR_DANGER : (i >= yellowAt) ? COLOR_WARN : COLOR_ACCENT;
            boolean lit = i < onCount;
            float sxSeg = barX0 + i * (segW + gap);

            // A lit segment first gets a glow at alpha 0x30, 1dp larger on each side, then its
            // solid fill. An unlit segment shows its zone color at alpha 0x24.
            if (lit) {
                paint.setColor(applyAlpha(zoneColor, 0x30));
                float g = DisplayUtils.dp(2);
                c.drawRoundRect(sxSeg - g / 2f, barY0 - g / 2f,
                        sxSeg + segW + g / 2f, barY1 + g / 2f,
                        DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
                paint.setColor(zoneColor);
            } else {
                paint.setColor(applyAlpha(zoneColor, 0x24));
            }
            c.drawRoundRect(sxSeg, barY0, sxSeg + segW, barY1,
                    DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
        }

        // The redline marker is placed on the continuous rpm-to-pixel scale used by the tick
        // labels, not on a segment edge.
        float redX = barX0 + RPM_REDLINE * (float) (barX1 - barX0) / RPM_MAX;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setColor(applyAlpha(COLOR_DANGER, 0xB0));
        c.drawLine(redX, barY0 - DisplayUtils.dp(2), redX, barY1 + DisplayUtils.dp(2), paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.dp(14));
        textPaint.setColor(COLOR_TEXT_MUTE);
        // Tick labels are placed on the same 0 to 14000 scale. 12000 is drawn as "12k"; the 14000
        // end has no label.
        int[] labels = {0, 3000, 6000, 9000, 12000};
        int labelY = barY1 + DisplayUtils.dp(16);
        for (int l : labels) {
            float tx = barX0 + l * (float) (barX1 - barX0) / RPM_MAX;
            c.drawText(l == 0 ? "0" : (l / 1000) + "k", tx, labelY, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The readout is muted when stale. Otherwise it turns danger at 11000 rpm or above and
        // warning from 9000 rpm.
        textPaint.setColor(!fresh ? COLOR_TEXT_MUTE
                : displayRpm >= RPM_REDLINE ? COLOR_DANGER
                : displayRpm >= RPM_YELLOW_START ? COLOR_WARN
                : COLOR_TEXT);
        textPaint.setTextSize(DisplayUtils.dp(32));
        Paint.FontMetrics fms = textPaint.getFontMetrics();
        // Centres the large number vertically on the bar's midline, using the same ascent and
        // descent offset as the header.
        float ry = (barY0 + barY1) / 2f - (fms.ascent + fms.descent) / 2f;
        c.drawText(String.valueOf(displayRpm), x1 - pad, ry, textPaint);
    }

    // -------------------- BOTTOM 3 ---------------------
    private void drawBottomRow(Canvas c, int x0, int y0, int x1, int y1) {
        // Three equal cells separated by two 6dp gutters. Each cell's x origin steps by cellW plus
        // one gutter.
        float gutter = DisplayUtils.dp(6);
        float usable = x1 - x0 - gutter * 2;
        float cellW = usable / 3f;
        float[] cx = { x0, x0 + cellW + gutter, x0 + (cellW + gutter) * 2 };
        float[] cw = { cellW, cellW, cellW };

        // Reset every draw, then lowered to the smallest fitted size among the three labels, so
        // all captions share one size. Letter spacing is set to 0.15 during fitting to match
        // drawCellLabel.
        cellLabelSize = DisplayUtils.dp(14);
        textPaint.setLetterSpacing(0.15f);
        for (int i = 0; i < 3; i++) {
            ObdPid pid = slotPid(i + 1);
            String label = pid != null ? pid.displayName : "";
            cellLabelSize = Math.min(cellLabelSize, DisplayUtils.fitTextSize(
                    textPaint, label, cw[i] - DisplayUtils.dp(6),
                    DisplayUtils.dp(14), DisplayUtils.dp(9)));
        }
        textPaint.setLetterSpacing(0f);

        for (int i = 0; i < 3; i++) {
            // These rectangles come from the latest draw and are what onTouchEvent hit-tests.
            // Before the first draw they are empty, so no slot can be tapped.
            cellRects[i].set(cx[i], y0, cx[i] + cw[i], y1);
            drawSensorCell(c, cx[i], y0, cx[i] + cw[i], y1, slotPid(i + 1));
        }
    }

    /**
     * Slots are 1-based. A null config yields no pid, and such a cell draws "--" with no unit or
     * caption.
     */
    private ObdPid slotPid(int slot) {
        return config == null ? null : config.get(ObdUserConfig.View.ROW, slot);
    }

    private void drawSensorCell(Canvas c, float x0, float y0, float x1, float y1, ObdPid pid) {
        drawSubPanel(c, x0, y0, x1, y1, DisplayUtils.dp(10));

        float labelH = DisplayUtils.dp(16);
        float gaugeCX = (x0 + x1) / 2f;
        // The gauge is centred in the cell area above a 16dp strip reserved for the caption.
        float gaugeCY = (y0 + (y1 - labelH)) / 2f;
        // Radius is half the smaller of the cell width and the height above the caption, minus
        // 6dp. With an 84dp row and a cell at least 68dp wide, (84-16)/2-6 = 28dp.
        float r = Math.min(x1 - x0, (y1 - y0 - labelH)) / 2f - DisplayUtils.dp(6);
        float sw = DisplayUtils.dp(5);

        tmpRect.set(gaugeCX - r, gaugeCY - r, gaugeCX + r, gaugeCY + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(null);
        paint.setColor(COLOR_PANEL_STROKE);
        // Android arc angles run clockwise from 3 o'clock. Starting at 135° with a 270° sweep
        // gives a track open at the bottom, from lower-left to lower-right.
        c.drawArc(tmpRect, 135f, 270f, false, paint);

        ObdSensorState st = stateFor(pid);
        boolean ok = st != null && st.isDisplayable();
        float value = ok ? st.value : 0f;
        // Fill fraction of the pid's range. With min 0, max 100 and value 25, p is 0.25 and the
        // sweep is 67.5°.
        float p = (pid == null || !ok) ? 0f : normalizeF(value, pid.minValue, pid.maxValue);
        // Skipping p equal to 0 keeps the round caps from drawing a stray dot at the start of an
        // empty gauge.
        if (ok && pid != null && p > 0f) {
            paint.setColor(COLOR_ACCENT);
            c.drawArc(tmpRect, 135f, p * 270f, false, paint);
        }
        // Restores the butt cap, because the shared paint would otherwise draw later strokes with
        // round ends.
        paint.setStrokeCap(Paint.Cap.BUTT);

        String v = (!ok || pid == null) ? "--" : formatCellValue(pid, value);
        String unit = pid != null ? unitLabel(pid) : "";

        // Value.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(ok ? COLOR_ACCENT : COLOR_TEXT_MUTE);
        // The value is fitted to 1.5 times the radius, between 26dp and 13dp, so it stays inside
        // the ring. Its baseline sits 2dp above the gauge centre.
        DisplayUtils.fitTextSize(textPaint, v, r * 1.5f, DisplayUtils.dp(26), DisplayUtils.dp(13));
        Paint.FontMetrics fmv = textPaint.getFontMetrics();
        float vbase = gaugeCY - DisplayUtils.dp(2) - (fmv.ascent + fmv.descent) / 2f;
        c.drawText(v, gaugeCX, vbase, textPaint);

        if (!unit.isEmpty()) {
            textPaint.setColor(COLOR_TEXT_DIM);
            DisplayUtils.fitTextSize(textPaint, unit, r * 1.6f,
                    DisplayUtils.dp(13), DisplayUtils.dp(9));
            // The unit sits 15dp below the value's baseline and is fitted to 1.6 times the radius,
            // between 13dp and 9dp.
            c.drawText(unit, gaugeCX, vbase + DisplayUtils.dp(15), textPaint);
        }

        drawCellLabel(c, pid != null ? pid.displayName : "",
                x0, x1, y1 - DisplayUtils.dp(6));
    }

    private ObdSensorState stateFor(ObdPid pid) {
        // Gauges read the repository at draw time through getForDisplay. The cached fields filled
        // by applyUpdate feed only the RPM bar.
        return (pid == null || client == null) ? null : client.getRepository().getForDisplay(pid.key);
    }

    /** Formats a slot reading; °C/kPa/km/h readings are converted to the user's units. */
    private String formatCellValue(ObdPid pid, float value) {
        UnitUtils u = UnitUtils.getInstance();
        switch (pid.unit) {
            case "°C": return u.formatTemperatureNumeric(value);
            case "km/h": return u.formatSpeedValue(value);
            case "kPa": return u.formatPressureValueFromKPa(value);
            case "V":
                // Voltage keys starting with "o2_" get two decimals; all other voltages get one.
                return String.format(java.util.Locale.US,
                        pid.key.startsWith("o2_") ? "%.2f" : "%.1f", value);
            case "λ":
                return String.format(java.util.Locale.US, "%.2f", value);
            // These units are shown as whole numbers, and any unit not listed falls to one
            // decimal. All numbers use Locale.US, so the decimal separator is always a dot.
            case "rpm": case "%": case "°": case "min": case "s": case "":
                return String.format(java.util.Locale.US, "%.0f", value);
            default:
                return String.format(java.util.Locale.US, "%.1f", value);
        }
    }

    /**
     * Uses the same three unit conversions as formatCellValue, so the label matches the converted
     * number. Any other unit string is shown as given.
     */
    private String unitLabel(ObdPid pid) {
        UnitUtils u = UnitUtils.getInstance();
        switch (pid.unit) {
            case "°C": return u.getTemperatureUnitWithDegree();
            case "km/h": return u.getSpeedUnit();
            case "kPa": return u.getPressureUnit();
            default: return pid.unit;
        }
    }

    private static float normalizeF(float v, float min, float max) {
        // An empty or inverted range gives 0, and the result is clamped to 0..1, so an
        // out-of-range value still draws a full or empty arc.
        if (max <= min) return 0f;
        return Math.max(0f, Math.min(1f, (v - min) / (max - min)));
    }

    private void drawCellLabel(Canvas c, String name, float x0, float x1, float y) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(COLOR_TEXT_MUTE);
        textPaint.setLetterSpacing(0.15f);
        // Uses the shared size computed in drawBottomRow, falling back to 14dp while that size is
        // not positive. Spacing is reset after drawing because textPaint is shared.
        textPaint.setTextSize(cellLabelSize > 0 ? cellLabelSize : DisplayUtils.dp(14));
        c.drawText(name, (x0 + x1) / 2f, y, textPaint);
        textPaint.setLetterSpacing(0f);
    }

    // -------------------- Repository wiring --------------------

    private void seedExistingValues() {
        // Looks up the same five keys that applyUpdate's switch handles. A key absent from the
        // repository gives a state that applyUpdate ignores if it is null.
        if (client == null) return;
        ObdRepository repo = client.getRepository();
        applyUpdate(repo.get(ObdPidRegistry.byKey("rpm").key));
        applyUpdate(repo.get(ObdPidRegistry.byKey("coolant_temp").key));
        applyUpdate(repo.get(ObdPidRegistry.byKey("throttle_pos").key));
        applyUpdate(repo.get(ObdPidRegistry.byKey("relative_throttle").key));
        applyUpdate(repo.get(ObdPidRegistry.byKey("battery_voltage").key));
    }

    private final ObdRepository.Listener repoListener = new ObdRepository.Listener() {
        @Override public void onSensorUpdated(ObdSensorState s) { applyUpdate(s); }
        // A repository clear marks every cached reading stale instead of erasing values.
        @Override public void onCleared() { blankAll(); }
    };

    private void applyUpdate(ObdSensorState s) {
        if (s == null || s.pid == null) return;
        // A non-displayable state keeps the last value but zeroes its timestamp. isFresh then
        // fails, and the RPM bar falls back to 0 in the muted color.
        boolean ok = s.isDisplayable();
        long ts = ok ? System.currentTimeMillis() : 0L;
        switch (s.pid.key) {
            case "rpm":              if (ok) rpm = (int) s.value;          rpmAt = ts;         break;
            case "coolant_temp":     if (ok) coolant = (int) s.value;      coolantAt = ts;     break;
            case "throttle_pos":     if (ok) throttleAbs = (int) s.value;  throttleAbsAt = ts; break;
            case "relative_throttle":if (ok) throttleRel = (int) s.value;  throttleRelAt = ts; break;
            case "battery_voltage":  if (ok) voltage = s.value;            voltageAt = ts;     break;
            default: break;
        }
        // Any update, even for an unhandled key, triggers a redraw, which refreshes the gauges
        // that read the repository directly.
        postInvalidate();
    }

    private void blankAll() {
        // Only the timestamps are zeroed. Freshness alone decides what is shown, so the stale
        // values left in place are never drawn.
        rpmAt = coolantAt = throttleAbsAt = throttleRelAt = voltageAt = 0L;
        postInvalidate();
    }

    // -------------------- Helpers --------------------

    private int statusColor() {
        // CONNECTING and INITIALIZING share the accent color, and every other state, including the
        // default IDLE, is muted. statusLabel mirrors this grouping.
        switch (state) {
            case READY: return COLOR_OK;
            case CONNECTING: case INITIALIZING: return COLOR_ACCENT;
            case ERROR: return COLOR_DANGER;
            default: return COLOR_TEXT_MUTE;
        }
    }
    private String statusLabel() {
        switch (state) {
            case READY: return getContext().getString(R.string.obd2_live);
            case CONNECTING: case INITIALIZING: return getContext().getString(R.string.obd2_connecting);
            case ERROR: return getContext().getString(R.string.obd2_error);
            default: return getContext().getString(R.string.obd2_no_link);
        }
    }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float normalize(int v, int min, int max) {
        if (max <= min) return 0f;
        return Math.max(0f, Math.min(1f, (v - min) / (float) (max - min)));
    }
    /**
     * Replaces the color's alpha byte. For example, 0x30 gives about 19% opacity whatever the
     * original alpha was.
     */
    private static int applyAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
    /**
     * Freshness only checks that a displayable reading was recorded since the last clear. It does
     * not check the reading's age.
     */
    private boolean isFresh(long ts) { return ts > 0; }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmpRect = new RectF();
    private final ObdClient client;
    private final ObdUserConfig config;
    /**
     * Starts as IDLE, so the header shows the muted "no link" label until the connection listener
     * reports a state.
     */
    private ObdConnectionListener.State state = ObdConnectionListener.State.IDLE;
    private CanCableReceiver canReceiver;
    private String canTitle;
    private CanCableReceiver.Listener canStatusListener;
    private int rpm = 0, coolant = 0, throttleAbs = 0, throttleRel = 0;
    private float voltage = 0f;
    /**
     * A timestamp of 0 means no displayable reading is held for that sensor.
     */
    private long rpmAt = 0L, coolantAt = 0L, throttleAbsAt = 0L, throttleRelAt = 0L, voltageAt = 0L;
    private float cellLabelSize;
    private ObdConnectionListener connectionListener;

    /**
     * RPM scale: the bar spans 0 to 14000 over 36 segments, with the warning zone from 9000 and
     * the red zone from 11000.
     */
    private static final int RPM_MAX = 14000;
    private static final int RPM_REDLINE = 11000;
    private static final int RPM_YELLOW_START = 9000;
    private static final int RPM_SEGMENTS = 36;
    private static final int COOLANT_MIN = 30;
    private static final int COOLANT_MAX = 130;
    private static final int COOLANT_WARN = 110;

    private static final float CAPTION_TRACKING = 0.15f;

    public obd_devices_row(Context context, ObdClient client, ObdUserConfig config) {
        super(context);
        this.client = client;
        this.config = config;
        // Colors must be loaded before the first draw, since every draw helper reads the COLOR
        // fields.
        loadThemeColors();
        textPaint.setTypeface(FontCache.getBold(context));
    }

    private void loadThemeColors() {
        // Each color is resolved through AppTheme.dyn from a fixed value and the matching AppTheme
        // color. applyTheme re-runs this to follow theme changes.
        COLOR_PANEL_BG        = AppTheme.dyn(-15789536,        AppTheme.surface());
        COLOR_PANEL_STROKE    = AppTheme.dyn(-14012603,        AppTheme.border());
        COLOR_SUB_PANEL_BG    = AppTheme.dyn(-15394768,        AppTheme.surfaceVariant());
        COLOR_ACCENT          = AppTheme.dyn(-16730881,        AppTheme.accent());
        COLOR_TEXT            = AppTheme.dyn(-1,               AppTheme.textPrimary());
        COLOR_TEXT_DIM        = AppTheme.dyn(-7694923,         AppTheme.textSecondary());
        COLOR_TEXT_MUTE       = AppTheme.dyn(-10853248,        AppTheme.textMuted());
        COLOR_OK              = AppTheme.dyn(-11751600,        AppTheme.ok());
        COLOR_WARN            = AppTheme.dyn(-16121,           AppTheme.warn());
        COLOR_DANGER          = AppTheme.dyn(-50384,           AppTheme.danger());
    }

    @Override
    public void applyTheme() {
        // Reloads the cached colors and redraws. The panel gradient also checks AppTheme.isLight
        // on every draw.
        loadThemeColors();
        invalidate();
    }

    private int COLOR_PANEL_BG;
    private int COLOR_PANEL_STROKE;
    private int COLOR_SUB_PANEL_BG;
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_TEXT_MUTE;
    private int COLOR_OK;
    private int COLOR_WARN;
    private int COLOR_DANGER;

    /**
     * Index i holds the bounds of slot i+1, written by drawBottomRow and read by onTouchEvent.
     */
    private final RectF[] cellRects = { new RectF(), new RectF(), new RectF() };

    /**
     * Read on attach and on every draw. Call it before the view is attached so the CAN status
     * listener gets registered.
     */
    public void setCanCableSource(CanCableReceiver r, String title) {
        this.canReceiver = r;
        this.canTitle = title;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP inside a non-fixed slot are consumed. Anything else,
        // including taps on fixed slots, goes to the default handling.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && slotTapListener != null && config != null) {
            // Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP. A down
            // in a fixed slot is not consumed, so no tap follows there.
            for (int i = 0; i < cellRects.length; i++) {
                if (cellRects[i].contains(event.getX(), event.getY())
                        && !config.isSlotFixed(ObdUserConfig.View.ROW, i + 1)) return true;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && slotTapListener != null && config != null) {
            float x = event.getX(), y = event.getY();
            for (int i = 0; i < cellRects.length; i++) {
                if (cellRects[i].contains(x, y) && !config.isSlotFixed(ObdUserConfig.View.ROW, i + 1)) {
                    // The pressed state is cleared before the callback, so the view does not stay
                    // pressed if the listener changes the UI.
                    setPressed(false);
                    slotTapListener.onRowSlotTap(i + 1);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
