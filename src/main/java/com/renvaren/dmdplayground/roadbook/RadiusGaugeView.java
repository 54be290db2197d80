package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Gauge showing how far the driver is from the next gate compared with that
 * gate's open/clear radius.
 *
 * The bar fills from the left as the driver closes in on the gate and is
 * colored by status:
 *   beyond open radius -> a short dim stub
 *   in open radius     -> accent color
 *   in clear radius    -> green
 *   no fix / no radius -> the empty track only
 *
 * Call all methods on the UI thread.
 */
public class RadiusGaugeView extends View implements Themeable {

    /**
     * These greens stay fixed whatever the theme. Only the track, dim, tick and accent colors are
     * reloaded.
     */
    private static final int COLOR_OK   = 0xFF2ECC71; // solid green: clear now
    private static final int COLOR_BAND = 0x332ECC71; // translucent green "clear zone"
    private int COLOR_TRACK, COLOR_ACCENT, COLOR_TICK, COLOR_DIM;

    private void loadThemeColors() {
        COLOR_TRACK  = AppTheme.dyn(0xFF1C2A38, AppTheme.surfaceVariant());
        COLOR_DIM    = AppTheme.dyn(0xFF3A526A, AppTheme.textMuted());
        COLOR_TICK   = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
    }

    private float distM = -1f;  // meters to the next gate; < 0 = no fix
    private float openM = 0f;   // gate open radius; <= 0 = no gauge
    private float clearM = 0f;  // clear radius; 0 = none

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RadiusGaugeView(Context context) {
        super(context);
        loadThemeColors();
    }

    /** Theme changed: repick the colors and redraw. */
    @Override
    public void applyTheme() {
        loadThemeColors();
        invalidate();
    }

    /**
     * Update the gauge. {@code distM < 0} or {@code openM <= 0} leaves only the
     * empty track.
     */
    public void set(float distM, float openM, float clearM) {
        this.distM = distM;
        this.openM = openM;
        this.clearM = clearM;
        invalidate();
    }

    /** Clear the gauge back to the empty track. */
    public void clearGauge() {
        // Only the distance is reset. The radii stay until the next set call.
        this.distM = -1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        if (w <= 0f || h <= 0f) return;
        // A corner radius of half the height gives pill-shaped ends.
        final float rr = h / 2f;

        // Track: the full bar length.
        paint.setColor(COLOR_TRACK);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, rr, rr, paint);

        if (openM <= 0f || distM < 0f) return; // no fix / no radius -> empty track

        // [0,1] fraction of the bar the clear zone occupies, measured from the right edge.
        final float clearFrac = clearM > 0f ? clamp01(clearM / openM) : 0f;
        // For example, open 100 m and clear 25 m gives a clear fraction of 0.25, so the band
        // starts at 0.75 of the width. A clear radius at or beyond the open radius covers the
        // whole bar.
        final float xLeft = (1f - clearFrac) * w;

        // Constant "green clear zone" band spanning the clear span on the right.
        if (clearFrac > 0f) {
            paint.setColor(COLOR_BAND);
            rect.set(xLeft, 0, w, h);
            canvas.drawRoundRect(rect, rr, rr, paint);
        }

        // Fill width grows as the driver closes in, driven by progress through the
        // open radius: at openM it is a minimal pill, at the gate (dist 0) it is full.
        // Its color carries the status (accent inside the open radius, green inside
        // the clear radius).
        float fillW;
        // Outside the open radius the bar stays a one-height stub, regardless of distance.
        if (distM > openM) {
            fillW = h; // beyond open radius: a pill-sized dim stub, not a big bar
            paint.setColor(COLOR_DIM);
        } else {
            // For example, open 100 m and dist 40 m gives progress 0.6, a fill of 0.6 of the
            // width. The fill is never narrower than the height.
            final float progress = 1f - clamp01(distM / openM); // 0 = at openM .. 1 = at the gate
            fillW = Math.max(h, progress * w);                    // min pill width
            boolean clearedNow = clearM > 0f && distM <= clearM;
            paint.setColor(clearedNow ? COLOR_OK : COLOR_ACCENT);
        }
        // This is clamped to the width because the minimum pill width (the height) can exceed a
        // narrow view.
        rect.set(0, 0, Math.min(fillW, w), h);
        canvas.drawRoundRect(rect, rr, rr, paint);

        // Tick marking where the clear span begins.
        if (clearFrac > 0f && clearFrac < 1f) {
            // The tick is only drawn when the clear span is strictly inside the bar. At 0 or full
            // width there is no boundary to mark.
            paint.setColor(COLOR_TICK);
            final float tickW = DisplayUtils.dp(1);
            rect.set(xLeft - tickW, 0, xLeft + tickW, h);
            canvas.drawRect(rect, paint);
        }
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
