package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Renders a corner path (flat {@code [x0,y0,...]} normalised to [0,1]) as a
 * round marker icon: a dark ring and fill, the path stroked in the difficulty
 * colour over a black casing, a white start dot and an arrowhead at the end
 * point. Cached per (id, size, difficulty).
 */
public final class CurveIconGenerator {

    // Stroke colours for difficulty 1..5 (index 0 unused).
    private static final int[] DIFFICULTY_COLORS = {
            0xFFFFFFFF, // 0 - n/a
            0xFF4CAF50, // 1
            0xFFCDDC39, // 2
            0xFFFFC107, // 3
            0xFFFF9800, // 4
            0xFFFF5252  // 5
    };
    private static final int CACHE_MAX = 12;

    private static final int COLOR_CIRCLE_BORDER = 0xFF222222;
    private static final int COLOR_CIRCLE_FILL = 0xFF1A1A2E;

    // Circle radii as a fraction of the bitmap size; the gap between them is
    // the dark ring.
    private static final float CIRCLE_OUTER_R = 0.48F;
    private static final float CIRCLE_INNER_R = 0.42F;
    // Side of the centred square the normalised path is drawn into, as a
    // fraction of the bitmap size.
    private static final float DRAW_AREA = 0.46F;

    private static final Map<String, Drawable> cache = new HashMap<>();
    private static final Map<String, Bitmap> bitmapCache = new HashMap<>();
    private CurveIconGenerator() {
    }

    /**
     * Colour for a corner's difficulty band, clamped to 1..5.
     */
    public static int difficultyColor(int diff) {
        // Out-of-range values are clamped, so 0 or negatives map to 1 and anything above 5 maps to
        // 5; index 0 is never read.
        return DIFFICULTY_COLORS[Math.max(1, Math.min(5, diff))];
    }

    /**
     * Returns the icon, or null if {@code cornerFlat} is unavailable. Cached per
     * (id, size, difficulty).
     */
    public static Drawable getIcon(Context context, long id, float[] cornerFlat, int diff, int sizeDp) {
        // At least two points are needed because render reads xs[n - 2] for the arrowhead.
        if (cornerFlat == null || cornerFlat.length < 4) return null;
        int sizePx = DisplayUtils.dp(sizeDp);
        // The key uses the pixel size, so dp sizes that round to the same pixels share one entry.
        // The path is not part of the key: a later call with the same id, size and difficulty
        // returns the cached icon even if cornerFlat differs.
        String key = id + "_" + sizePx + "_" + diff;
        Drawable cached = cache.get(key);
        if (cached != null) return cached;
        Bitmap bmp = render(cornerFlat, difficultyColor(diff), sizePx);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
        // Drops whichever key the HashMap iterates first, not necessarily the oldest, so the cache
        // never exceeds CACHE_MAX entries.
        if (cache.size() >= CACHE_MAX) {
            Iterator<String> it = cache.keySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        cache.put(key, drawable);
        return drawable;
    }

    /** Square bitmap marker at an exact pixel size. */
    public static Bitmap getIconBitmapPx(long id, float[] cornerFlat, int diff, int sizePx) {
        // Bitmap.createBitmap needs positive dimensions.
        if (cornerFlat == null || cornerFlat.length < 4 || sizePx <= 0) return null;
        String key = "px_" + id + "_" + sizePx + "_" + diff;
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) return cached;
        int color = difficultyColor(diff);
        Bitmap bmp = render(cornerFlat, color, sizePx);
        if (bitmapCache.size() >= CACHE_MAX) {
            Iterator<String> it = bitmapCache.keySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        bitmapCache.put(key, bmp);
        return bmp;
    }

    public static void clearCache() {
        cache.clear();
        bitmapCache.clear();
    }

    private static Bitmap render(float[] cornerFlat, int color, int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float s = sizePx;
        float c = s / 2f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        // Dark outer ring + inner fill.
        p.setColor(COLOR_CIRCLE_BORDER);
        canvas.drawCircle(c, c, CIRCLE_OUTER_R * s, p);
        p.setColor(COLOR_CIRCLE_FILL);
        canvas.drawCircle(c, c, CIRCLE_INNER_R * s, p);

        // The path is drawn into a centred square of side DRAW_AREA.
        float area = DRAW_AREA * s;
        // At 100 px: area 46 and offset 27, so [0,1] maps to 27..73. The farthest corner is about
        // 32.5 px from the centre, inside the inner radius of 42.
        float offset = (s - area) / 2f;

        // With an odd length the trailing value is ignored.
        int n = cornerFlat.length / 2;
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = offset + cornerFlat[2 * i] * area;
            ys[i] = cornerFlat[2 * i + 1] * area + offset;
        }

        // Smooth the points: each inner point becomes a quadratic control
        // point ending at the midpoint to the next one.
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        int last = n - 1;
        // With two points this loop never runs and the path is a straight line. Otherwise the
        // curves stop at the last midpoint, and lineTo reaches the true end.
        for (int i = 1; i < last; i++) {
            path.quadTo(xs[i], ys[i], (xs[i + 1] + xs[i]) / 2f, (ys[i + 1] + ys[i]) / 2f);
        }
        path.lineTo(xs[last], ys[last]);

        // Black casing under the coloured stroke.
        float stroke = s * 0.085f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xFF000000);
        p.setStrokeWidth(stroke * 1.6f);
        canvas.drawPath(path, p);
        p.setColor(color);
        p.setStrokeWidth(stroke);
        canvas.drawPath(path, p);

        // White start marker.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        canvas.drawCircle(xs[0], ys[0], stroke * 0.55f, p);

        // Direction cue: a solid triangular arrowhead along the last segment,
        // its apex slightly beyond the end point, coloured with the difficulty.
        int prev = n - 2;
        float ddx = xs[last] - xs[prev];
        float ddy = ys[last] - ys[prev];
        float ln = (float) Math.sqrt(ddx * ddx + ddy * ddy);
        // Skipped when the last two points coincide, since normalising would divide by zero.
        if (ln > 1e-3f) {
            ddx /= ln;
            ddy /= ln;
            float aLen = stroke * 2.1f;  // base-to-apex length
            float aHalf = stroke * 1.5f; // base half-width
            // The first vertex lies 0.6 × aLen past the end point. The other two sit aLen back
            // from it, aHalf to either side, so the triangle straddles the end point. At stroke
            // 8.5 that is 10.7 px beyond and 7.1 px behind.
            float baseX = xs[last] + ddx * aLen * 0.6f;
            float baseY = ys[last] + ddy * aLen * 0.6f;
            float tipX = baseX - ddx * aLen;
            float tipY = baseY - ddy * aLen;
            Path arrow = new Path();
            arrow.moveTo(baseX, baseY);
            arrow.lineTo(tipX + (-ddy) * aHalf, tipY + ddx * aHalf);
            arrow.lineTo(tipX - (-ddy) * aHalf, tipY - ddx * aHalf);
            arrow.close();
            p.setColor(color);
            canvas.drawPath(arrow, p);
        }
        return bmp;
    }
}
