package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.Locale;

/**
 * Named swatch palette for the route / track color pickers.
 *
 * <p>Imported files may carry arbitrary colors; {@link GpxColorUtils#getColorInt} resolves
 * those when we display them, while colors picked in the UI come from this fixed, named set.
 */
public final class GpxColorPalette {

    /** Swatch colors (full ARGB), in display order. */
    public static final int[] COLORS = {
            0xFF00FF00,   // green
            0xFFFF0000,   // red
            0xFF000000,   // black
            0xFF00FFFF,   // cyan
            0xFFFFFF00,   // yellow
            0xFFFF00FF,   // magenta
            0xFF888888,   // gray
            0xFF444444,   // dark gray
            0xFF0000FF,   // blue
            0xFFFFFFFF,   // white
            0xFFFF8800,   // orange
            0xFF800080    // purple
    };

    private GpxColorPalette() {
    }

    /** Uppercase "#RRGGBB" hex string for a palette color (alpha ignored). */
    public static String toHex(int argb) {
        // The mask drops alpha and %06X zero-pads, so 0x80FF0000 gives "#FF0000" and 0xFF0000FF
        // gives "#0000FF".
        return String.format(Locale.US, "#%06X", 0xFFFFFF & argb);
    }

    /** The palette-menu label for a swatch (localized common colors, else its hex). */
    public static String colorName(Context context, int argb) {
        // Alpha is masked off, so any alpha of a named RGB gets the same label. Keep these cases
        // in step with COLORS.
        switch (0xFFFFFF & argb) {
            case 0x00FF00: return context.getString(R.string.gpx_color_green);
            case 0xFF0000: return context.getString(R.string.gpx_color_red);
            case 0x000000: return context.getString(R.string.gpx_color_black);
            case 0x00FFFF: return context.getString(R.string.gpx_color_cyan);
            case 0xFFFF00: return context.getString(R.string.gpx_color_yellow);
            case 0xFF00FF: return context.getString(R.string.gpx_color_magenta);
            case 0x888888: return context.getString(R.string.gpx_color_gray);
            case 0x444444: return context.getString(R.string.gpx_color_dark_gray);
            case 0x0000FF: return context.getString(R.string.gpx_color_blue);
            case 0xFFFFFF: return context.getString(R.string.gpx_color_white);
            case 0xFF8800: return context.getString(R.string.gpx_color_orange);
            case 0x800080: return context.getString(R.string.gpx_color_purple);
            default:       return toHex(argb);
        }
    }

    /**
     * A small swatch drawable for a menu row or picker thumbnail: a filled circle in the
     * swatch color, with a checkmark when {@code selected}.
     */
    public static Drawable circle(Context context, int argb, boolean selected) {
        // Size is in pixels. The radius is 2 px short of half, so the anti-aliased edge isn't
        // clipped by the bitmap border.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f;
        float cy = size / 2f;
        float radius = cx - 2f;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(argb);
        fill.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, fill);

        // Light ring so a black swatch doesn't vanish against a dark menu background.
        if ((0xFFFFFF & argb) == 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setColor(0x60FFFFFF);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(DisplayUtils.dp(1));
            canvas.drawCircle(cx, cy, radius - 1f, ring);
        }

        if (selected) {
            Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
            check.setColor(isLight(argb) ? 0xFF000000 : 0xFFFFFFFF);
            check.setStyle(Paint.Style.STROKE);
            check.setStrokeWidth(DisplayUtils.dp(3));
            check.setStrokeCap(Paint.Cap.ROUND);
            check.setStrokeJoin(Paint.Join.ROUND);
            // The checkmark points scale with size. For 100 px they are (35,50), (47,62) and
            // (67,38).
            Path path = new Path();
            path.moveTo(cx - size * 0.15f, cy);
            path.lineTo(cx - size * 0.03f, cy + size * 0.12f);
            path.lineTo(cx + size * 0.17f, cy - size * 0.12f);
            canvas.drawPath(path, check);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Rec. 709 luminance - true when the color is light enough to need a dark checkmark. */
    public static boolean isLight(int argb) {
        // Each channel is masked after the shift, so the sign of the ARGB int doesn't matter and
        // alpha is ignored.
        double luma = 0.2126 * ((argb >> 16) & 0xFF)
                + 0.7152 * ((argb >> 8) & 0xFF)
                + 0.0722 * (argb & 0xFF);
        // Yellow gives 236.6/255 ≈ 0.93 and gray 0x88 gives ≈ 0.53, so both are light. Red gives ≈
        // 0.21, so it is dark and gets a white check.
        return luma / 255.0 > 0.5;
    }
}
