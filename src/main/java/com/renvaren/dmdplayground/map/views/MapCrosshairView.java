/*
 * Draws a four-armed crosshair centred in the view, with a gap around the middle. Each arm is
 * drawn twice: first a wider translucent stroke whose colour comes from AppTheme.dynMap, then a
 * thin fixed blue line on top, so the blue has an outline. applyTheme reloads the colours and
 * requests a redraw.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

public class MapCrosshairView extends View implements Themeable {
    private final Paint strokePaint;
    private final Paint bluePaint;

    public MapCrosshairView(Context context) {
        super(context);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.dp(3));
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(DisplayUtils.dp(1.5f));
        bluePaint.setStrokeCap(Paint.Cap.ROUND);

        loadThemeColors();
    }

    /**
     * Only the outline colour follows the theme; the blue stays the same.
     */
    private void loadThemeColors() {
        bluePaint.setColor(0xFF00B4FF);
        strokePaint.setColor(AppTheme.dynMap(0x80000000, 0x80FFFFFF));
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // Each arm starts 5 dp from the centre and runs 18 dp outward, leaving a clear 10 dp
        // square in the middle.
        float lineLength = DisplayUtils.dp(18);
        float gap = DisplayUtils.dp(5);

        // The wider stroke is drawn first so the blue line lands on top of it; reversing the order
        // would hide the blue.
        canvas.drawLine(centerX, centerY - gap - lineLength,
                centerX, centerY - gap, strokePaint);
        canvas.drawLine(centerX, centerY + gap,
                centerX, centerY + gap + lineLength, strokePaint);
        canvas.drawLine(centerX, centerY - gap - lineLength,
                centerX, centerY - gap, bluePaint);
        canvas.drawLine(centerX, centerY + gap,
                centerX, centerY + gap + lineLength, bluePaint);

        canvas.drawLine(centerX - gap - lineLength, centerY,
                centerX - gap, centerY, strokePaint);
        canvas.drawLine(centerX + gap, centerY,
                centerX + gap + lineLength, centerY, strokePaint);
        canvas.drawLine(centerX - gap - lineLength, centerY,
                centerX - gap, centerY, bluePaint);
        canvas.drawLine(centerX + gap, centerY,
                centerX + gap + lineLength, centerY, bluePaint);
    }
}
