package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Custom-drawn "reset / refresh" icon used by the fuel screen's reset button.
 *
 * <p>Strokes a 300° clockwise arc and closes the gap with a filled arrow head — the
 * recognisable circular-refresh glyph. Drawn directly with {@link Canvas}; the tint can
 * be changed via {@link #setIconColor(int)}.</p>
 */
public class ResetIconView extends View implements Themeable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path  arcPath   = new Path();
    private final Path  arrowPath = new Path();
    private final RectF rect      = new RectF();

    private int  iconColor;

    public ResetIconView(Context context) {
        super(context);
        loadThemeColors();
        paint.setStyle(Paint.Style.STROKE);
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

        // Glyph sized to ~58% of the smaller dimension so it doesn't touch the edges.
        final float size   = Math.min(w, h) * 0.58f;
        final float cx     = w / 2f;
        final float cy     = h / 2f;
        final float radius = size / 2f;
        final float stroke = DisplayUtils.dp(2.2f);

        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);

        // ── Arc: 300° starting at 30° going clockwise ─────────────────────────────────
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPath.reset();
        // Angles run clockwise from the 3 o'clock position on screen. The arc covers 30 to 330
        // degrees, leaving a 60 degree gap centred on the right.
        arcPath.addArc(rect, 30f, 300f);
        canvas.drawPath(arcPath, paint);

        // ── Arrow head at the arc's closing end ───────────────────────────────────────
        final float arrowLength = radius * 0.85f;
        final float arrowWidth  = radius * 0.55f;

        // 330 degrees is where the arc ends, 30 + 300.
        final double endAngle = Math.toRadians(330.0);
        final float  endX     = cx + radius * (float) Math.cos(endAngle);
        final float  endY     = cy + radius * (float) Math.sin(endAngle);

        // Clockwise tangent on screen = (-sin, cos)
        final float tangentX = -(float) Math.sin(endAngle);
        final float tangentY =  (float) Math.cos(endAngle);
        // The tangent rotated 90 degrees gives the direction across the arrow base.
        final float normalX  =  tangentY;
        final float normalY  = -tangentX;

        // The tip sits 0.65 arrowLength ahead of the arc end and the base 0.10 behind, so the head
        // overlaps the stroke's round cap. With radius 29 the tip is about 16 px ahead.
        final float tipX    = endX + tangentX * arrowLength * 0.65f;
        final float tipY    = endY + tangentY * arrowLength * 0.65f;
        final float baseMid = endX - tangentX * arrowLength * 0.10f;
        final float baseMY  = endY - tangentY * arrowLength * 0.10f;
        // The base spans plus or minus arrowWidth, a total of 1.1 times the radius.
        final float baseL   = baseMid + normalX * arrowWidth;
        final float baseLY  = baseMY  + normalY * arrowWidth;
        final float baseR   = baseMid - normalX * arrowWidth;
        final float baseRY  = baseMY  - normalY * arrowWidth;

        arrowPath.reset();
        arrowPath.moveTo(tipX, tipY);
        arrowPath.lineTo(baseL, baseLY);
        arrowPath.lineTo(baseR, baseRY);
        arrowPath.close();

        // The style is switched to FILL for the head; onDraw sets STROKE again before the arc on
        // every pass, so that ordering must stay.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
    }
}
