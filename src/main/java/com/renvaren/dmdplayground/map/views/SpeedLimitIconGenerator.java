package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamically generates speed limit sign bitmap icons.
 * 
 * Renders a classic speed limit sign: red circle ring with white center and black number.
 * Bitmaps are cached by size and displayed value to avoid redundant generation.
 */
public class SpeedLimitIconGenerator {

    private static final float OUTER_RADIUS = 0.45f;
    private static final float INNER_RADIUS = 0.34f;
    private static final float HALO_RADIUS = 0.48f;

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_RED_RING = 0xFFCC0000;
    private static final int COLOR_BLACK = 0xFF000000;
    private static final int COLOR_HALO = 0x33000000;

    // Cache for generated bitmaps keyed on size+limit to avoid redraws during a static sign
    private static final Map<String, Bitmap> bitmapCache = new HashMap<>();

    // Cached Typeface - resolved once on first use
    private static Typeface cachedTypeface;

    private SpeedLimitIconGenerator() {
        // Utility class
    }

    /**
     * Get a bitmap for the given speed limit value and size.
     * The returned bitmap is cached by speed value and size.
     * 
     * @param context Android context.
     * @param sizePx The desired size in pixels.
     * @param speedKmh The speed limit value in km/h (will be converted to current unit).
     * @return A Bitmap with the generated sign icon.
     */
    public static Bitmap getIconBitmap(Context context, int sizePx, int speedKmh) {
        // A non-positive speed or size returns null, and nothing is cached.
        if (speedKmh <= 0 || sizePx <= 0) {
            return null;
        }

        // Convert speed to current unit if UnitUtils is initialized
        int displayValue = speedKmh;
        if (UnitUtils.isInitialized()) {
            displayValue = (int) Math.round(UnitUtils.getInstance().convertSpeed(speedKmh));
        }

        // After unit conversion and rounding the value can reach 0, so it is checked again.
        if (displayValue <= 0) return null;

        // The key uses the converted value, not km/h. For example, size 64 and value 50 gives
        // "64_50". A unit change therefore produces new entries rather than reusing old ones.
        String key = sizePx + "_" + displayValue;

        Bitmap cached = bitmapCache.get(key);
        if (cached != null) {
            // The same Bitmap instance is returned to every caller with this key, so callers share
            // it.
            return cached;
        }

        Bitmap bitmap = createRoundel(context, sizePx, displayValue);
        bitmapCache.put(key, bitmap);
        return bitmap;
    }

    private static Bitmap createRoundel(Context context, int sizePx, int displayValue) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);

        fill.setColor(COLOR_HALO);
        // The translucent halo extends to 0.48 of the size, just beyond the ring at 0.45.
        canvas.drawCircle(cx, cy, sizePx * HALO_RADIUS, fill);

        // Draw outer ring (red border)
        fill.setColor(COLOR_RED_RING);
        canvas.drawCircle(cx, cy, sizePx * OUTER_RADIUS, fill);

        // Draw white inner circle
        fill.setColor(COLOR_WHITE);
        canvas.drawCircle(cx, cy, sizePx * INNER_RADIUS, fill);

        // Draw number text
        String text = String.valueOf(displayValue);
        // One or two digits use 0.46 of the size, and three or more use 0.34 so the text fits the
        // white face. At sizePx 100, "50" is 46 px and "120" is 34 px.
        float textSize = sizePx * (text.length() <= 2 ? 0.46f : INNER_RADIUS);

        // Draw white stroke around text for readability over maps
        Paint textPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintStroke.setTypeface(getTypeface(context));
        textPaintStroke.setTextAlign(Paint.Align.CENTER);
        textPaintStroke.setColor(COLOR_WHITE);
        textPaintStroke.setStyle(Paint.Style.STROKE);
        textPaintStroke.setStrokeWidth(sizePx * 0.04f);
        textPaintStroke.setTextSize(textSize);

        // Draw black filled text
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(getTypeface(context));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(COLOR_BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent + descent puts the glyphs' vertical
        // middle at cy.
        float textY = cy - (fm.ascent + fm.descent) / 2f;

        // The stroke is drawn first so the black fill covers its inner half, leaving a white
        // outline.
        canvas.drawText(text, cx, textY, textPaintStroke);
        canvas.drawText(text, cx, textY, textPaint);

        return bitmap;
    }

    private static Typeface getTypeface(Context context) {
        if (cachedTypeface == null) {
            // The application context is used because the typeface is held in a static field.
            cachedTypeface = FontCache.getBold(context.getApplicationContext());
        }
        return cachedTypeface;
    }

    /**
     * Clear the bitmap cache. Call when re-creating overlays or changing resources significantly.
     */
    public static void clearCache() {
        bitmapCache.clear();
    }
}
