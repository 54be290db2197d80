/*
 * Draws a stroked gear centred in the view and scaled by its shorter side: eight radial tooth
 * lines around a ring, plus a smaller hub circle. The stroke colour comes from the theme through
 * loadThemeColors, at construction and in applyTheme, or from setIconColor. Each path writes the
 * colour into the shared paint and requests a redraw. A later applyTheme call replaces a colour
 * set through setIconColor.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Custom-drawn gear / hub icon used on the fuel screen.
 *
 * <p>Drawn with strokes; the tint can be changed via {@link #setIconColor(int)}.</p>
 */
public class GearIconView extends View implements Themeable {

    /**
     * Number of radial tooth lines, spaced evenly at 360/8 = 45° apart.
     */
    private static final int TEETH = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int  iconColor;

    public GearIconView(Context context) {
        super(context);
        // Must run before paint.setColor so the paint takes the theme colour rather than the
        // field's default of 0.
        loadThemeColors();
        paint.setColor(iconColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void loadThemeColors() {
        iconColor = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
    }

    public void setIconColor(int color) {
        this.iconColor = color;
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        paint.setColor(iconColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;

        final float cx = w / 2f;
        final float cy = h / 2f;
        // The ring radius is 0.58*0.34 ≈ 0.197 of the shorter side; a 100px square gives about
        // 19.7px, and the teeth reach 1.5x that, about 29.6px.
        final float outerR = Math.min(w, h) * 0.58f * 0.34f;
        final float toothOuterR = outerR * 1.5f;
        // Teeth start just outside the ring radius, at 1.02x, and end at 1.5x.
        final float toothInnerR = outerR * 1.02f;

        // Stroke width is in dp, so line thickness stays fixed in physical size while the gear
        // scales with the view.
        paint.setStrokeWidth(DisplayUtils.dp(2.2f));
        paint.setStyle(Paint.Style.STROKE);

        // Outer toothed ring (drawn as radial lines that bridge inner ring → outer ring)
        for (int i = 0; i < TEETH; i++) {
            // Angle 0 points right; because screen y grows downward, each step of i moves the
            // tooth clockwise.
            double angle = (2 * Math.PI * i) / TEETH;
            float x1 = cx + toothInnerR * (float) Math.cos(angle);
            float y1 = cy + toothInnerR * (float) Math.sin(angle);
            float x2 = cx + toothOuterR * (float) Math.cos(angle);
            float y2 = cy + toothOuterR * (float) Math.sin(angle);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        // Inner ring outline
        canvas.drawCircle(cx, cy, outerR, paint);
        // Inner hub outline
        canvas.drawCircle(cx, cy, outerR * 0.42f, paint);
    }
}
