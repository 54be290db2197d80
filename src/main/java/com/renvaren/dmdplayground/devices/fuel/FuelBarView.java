/*
 * Draws a horizontal rounded bar in three layers: a track, a fill whose width and colour follow a
 * fraction, and a 1dp outline on top. setFraction clamps the fraction to 0..1, stores it and
 * requests a redraw only when it changed. onDraw reads the stored fraction and gets the fill
 * colour from fillColor, which blends between fixed red, amber and green stops. Track and outline
 * colours come from the theme in loadThemeColors, which runs at construction and again from
 * applyTheme.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Horizontal fuel-level bar.
 *
 * <p>Custom-drawn (no ProgressBar); the fill colour blends from red through amber to green
 * with the fraction set via {@link #setFraction(float)}.</p>
 */
public class FuelBarView extends View implements Themeable {

    /**
     * Fill colour stops: a fraction at or below 0.25 is LOW, and 0.75 or more is HIGH.
     */
    private static final int COLOR_LOW    = 0xFFFF3B30;
    private static final int COLOR_MID    = 0xFFFFC107;
    private static final int COLOR_HIGH   = 0xFF4CAF50;

    /**
     * These stay zero until loadThemeColors runs, and the constructor calls it before any draw.
     */
    private int COLOR_TRACK        = 0;
    private int COLOR_TRACK_STROKE = 0;

    private void loadThemeColors() {
        COLOR_TRACK        = AppTheme.dyn(0xFF2A2F45, AppTheme.surfaceVariant());
        COLOR_TRACK_STROKE = AppTheme.dyn(0xFF3A4060, AppTheme.border());
    }

    private final Paint  paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF  rect   = new RectF();
    private       float  fraction = 0f;   // 0..1

    public FuelBarView(Context context) {
        super(context);
        loadThemeColors();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        invalidate();
    }

    public void setFraction(float fraction) {
        if (fraction < 0f) fraction = 0f;
        if (fraction > 1f) fraction = 1f;
        // Skips the redraw when the clamped value is unchanged; for example, calls with 1.5 and
        // then 2 both store 1, so the second call does nothing.
        if (this.fraction == fraction) return;
        this.fraction = fraction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w = getWidth();
        final float h = getHeight();
        if (w <= 0 || h <= 0) return;

        // A radius of half the height rounds both ends into full semicircles.
        final float radius = h / 2f;

        // Track
        rect.set(0f, 0f, w, h);
        // Style must be set back to FILL on every draw, because the outline step leaves the shared
        // paint in STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TRACK);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Filled portion
        if (fraction > 0f) {
            // The fill starts at the left edge and spans w * fraction; for example, w=200 and
            // fraction 0.3 give 60px.
            rect.set(0f, 0f, w * fraction, h);
            paint.setColor(fillColor(fraction));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        // Outline
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in dp, so the outline keeps the same physical thickness on any screen
        // density.
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setColor(COLOR_TRACK_STROKE);
        rect.set(0f, 0f, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private static int fillColor(float f) {
        if (f <= 0.25f) return COLOR_LOW;
        // Example: f=0.375 gives t=(0.375-0.25)/0.25=0.5, halfway between red and amber.
        if (f < 0.5f) return lerp(COLOR_LOW, COLOR_MID, (f - 0.25f) / 0.25f);
        if (f < 0.75f) return lerp(COLOR_MID, COLOR_HIGH, (f - 0.5f) / 0.25f);
        return COLOR_HIGH;
    }

    private static int lerp(int c1, int c2, float t) {
        // Interpolates each channel linearly and truncates it with the int cast; t is not clamped
        // here, and fillColor only passes values in 0..1.
        int a  = (int) (Color.alpha(c1) + t * (Color.alpha(c2) - Color.alpha(c1)));
        int r  = (int) (Color.red(c1)   + t * (Color.red(c2)   - Color.red(c1)));
        int g  = (int) (Color.green(c1) + t * (Color.green(c2) - Color.green(c1)));
        int b  = (int) (Color.blue(c1)  + t * (Color.blue(c2)  - Color.blue(c1)));
        return Color.argb(a, r, g, b);
    }
}
