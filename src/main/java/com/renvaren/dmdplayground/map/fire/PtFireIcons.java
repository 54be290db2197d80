/*
 * Draws the fire-check status glyphs at runtime with Canvas onto new square ARGB_8888 bitmaps, so
 * each call returns a fresh bitmap of the requested size. Every public factory allocates through
 * bmp and gives all its geometry as fractions of sizePx, so the shapes scale with the size. Calls
 * share no state beyond the colour constants.
 */
package com.renvaren.dmdplayground.map.fire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

/**
 * Programmatic glyph drawing for the Portugal fire-check feature — generates the
 * icons with Canvas (no image assets).
 *
 * All bitmap factories take a target pixel size.
 */
public final class PtFireIcons {

    /** No-entry red. */
    public static final int COLOR_NO_ENTRY = 0xFFD2352A;
    /** Orange for "can't verify". */
    public static final int COLOR_QUESTION = 0xFFD98C0F;
    /** Green for "clear". */
    public static final int COLOR_CHECK = 0xFF22C55E;
    /** Fire orange, flame body. */
    public static final int COLOR_FLAME = 0xFFF2711C;
    /** Fire amber, inner flame. */
    public static final int COLOR_FLAME_HI = 0xFFFFD166;

    /**
     * Only static factories are offered, so the private constructor stops instances.
     */
    private PtFireIcons() { }

    private static Bitmap bmp(int sizePx) {
        // Clamps the side to at least 1 pixel, because Bitmap.createBitmap rejects zero or
        // negative dimensions.
        final int s = Math.max(1, sizePx);
        return Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    }

    /** Classic no-entry: red disc with a white bar. */
    @NonNull
    public static Bitmap noEntry(int sizePx) {
        final Bitmap b = bmp(sizePx);
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A radius of 0.46 leaves a 4% margin on each side so the antialiased rim stays inside the
        // bitmap; at 48 px the centre is 24 and the radius 22.08.
        final float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx * 0.46f;
        p.setColor(COLOR_NO_ENTRY);
        c.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        final float barW = sizePx * 0.52f, barH = sizePx * 0.17f;
        // A corner radius of half the bar height gives fully rounded ends; at 48 px the bar is
        // about 24.96 by 8.16 px.
        c.drawRoundRect(cx - barW / 2, cy - barH / 2, cx + barW / 2, cy + barH / 2, barH / 2, barH / 2, p);
        return b;
    }

    /** Orange "?" disc — can't verify. */
    @NonNull
    public static Bitmap question(int sizePx) {
        final Bitmap b = bmp(sizePx);
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx * 0.46f;
        p.setColor(COLOR_QUESTION);
        c.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(sizePx * 0.72f);
        final Paint.FontMetrics fm = p.getFontMetrics();
        // drawText takes y as the baseline, and ascent is negative, so subtracting the mean of
        // ascent and descent puts the glyph's vertical middle on cy.
        c.drawText("?", cx, cy - (fm.ascent + fm.descent) / 2f, p);
        return b;
    }

    /** Green check disc. */
    @NonNull
    public static Bitmap check(int sizePx) {
        final Bitmap b = bmp(sizePx);
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx * 0.46f;
        p.setColor(COLOR_CHECK);
        c.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        // The disc was drawn filled; switching to STROKE draws the tick as a line rather than a
        // filled shape.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sizePx * 0.11f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        final Path pth = new Path();
        // The tick runs from a short leg down and to the right, to a longer leg up and to the
        // right.
        pth.moveTo(sizePx * 0.28f, sizePx * 0.52f);
        pth.lineTo(sizePx * 0.44f, sizePx * 0.68f);
        pth.lineTo(sizePx * 0.73f, sizePx * 0.35f);
        c.drawPath(pth, p);
        return b;
    }

    /**
     * Warning triangle in the given fill colour with a white exclamation mark.
     */
    @NonNull
    public static Bitmap warning(int sizePx, int fillColor) {
        final Bitmap b = bmp(sizePx);
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // apex up
        final float top = sizePx * .13f;
        final float bot = sizePx * .83f;
        final float side = sizePx * .08f;
        final float cx = sizePx * .5f;
        final Path tri = new Path();
        tri.moveTo(cx, top);
        tri.lineTo(sizePx * .92f, bot);   // right corner
        tri.lineTo(side, bot);            // left corner
        tri.close();
        p.setColor(fillColor);
        // FILL_AND_STROKE with a round join rounds the corners but grows the shape by half the
        // stroke width; at 48 px that is 2.4 px, so the corners reach 0.03, 0.08 and 0.88 of the
        // size and stay inside the bitmap.
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(sizePx * .10f);
        p.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(tri, p);
        // exclamation mark, white
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        final float barW = sizePx * .11f;
        c.drawRoundRect(cx - barW / 2, sizePx * .36f, cx + barW / 2, sizePx * .63f, barW / 2, barW / 2, p);
        // The dot radius is 0.62 of the bar width, about 0.068 of the size, so its top sits near
        // 0.66, just under the bar's bottom at 0.63.
        final float dot = barW * .62f;
        c.drawCircle(cx, sizePx * .73f, dot, p);
        return b;
    }

    /**
     * Flame glyph, two-tone (amber core on fire-orange body).
     */
    @NonNull
    public static Bitmap flame(int sizePx) {
        final Bitmap b = bmp(sizePx);
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // teardrop flame: round base, tip straight up
        final Path drop = new Path();
        drop.moveTo(sizePx * .50f, sizePx * .08f);
        // Three cubic curves trace the right flank, the round base and the left flank, returning
        // to the tip at (0.50, 0.08).
        drop.cubicTo(sizePx * .78f, sizePx * .34f, sizePx * .86f, sizePx * .54f, sizePx * .72f, sizePx * .72f);
        drop.cubicTo(sizePx * .62f, sizePx * .86f, sizePx * .38f, sizePx * .86f, sizePx * .28f, sizePx * .72f);
        drop.cubicTo(sizePx * .14f, sizePx * .54f, sizePx * .24f, sizePx * .32f, sizePx * .50f, sizePx * .08f);
        drop.close();
        p.setColor(COLOR_FLAME);
        c.drawPath(drop, p);
        // hot core
        final Path core = new Path();
        // The core is drawn after the body, so it paints over it; it spans 0.40 to 0.78 in height,
        // inside the body's base at 0.72 to 0.86.
        core.moveTo(sizePx * .50f, sizePx * .40f);
        core.cubicTo(sizePx * .64f, sizePx * .56f, sizePx * .64f, sizePx * .68f, sizePx * .50f, sizePx * .78f);
        core.cubicTo(sizePx * .36f, sizePx * .68f, sizePx * .36f, sizePx * .56f, sizePx * .50f, sizePx * .40f);
        core.close();
        p.setColor(COLOR_FLAME_HI);
        c.drawPath(core, p);
        return b;
    }
}
