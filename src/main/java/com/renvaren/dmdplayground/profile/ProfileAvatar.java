package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

/**
 * Renders the avatar {@link Bitmap} for one profile slot -- the cropped face photo, a bold-initials
 * letter avatar, or the empty "+" slot -- already cropped and sized for direct display. The
 * active-slot ring is drawn in by the same renderer (pass {@code active=true}) rather than by a
 * View on top, so it shares the same crop bounds.
 *
 * Stateless; every call renders a new bitmap.
 */
public final class ProfileAvatar {

    /** Ring color and width for the active slot. */
    private static final int ACTIVE_RING_COLOR = 0xFF00B4FF;
    private static final int RING_WIDTH_DP = 3;

    /**
     * Letter-avatar backdrop colors, indexed by slot number (mod the palette size, so there can be
     * more slots than colors).
     */
    private static final int[] SLOT_COLORS = {
            0xFF1976D2, // blue   (slot 0)
            0xFF388E3C, // green  (slot 1)
            0xFFF57C00, // orange (slot 2)
            0xFF7B1FA2, // purple (slot 3)
            0xFFD32F2F, // red    (slot 4)
            0xFF00838F, // teal   (slot 5)
    };

    private ProfileAvatar() {}

    /**
     * Crops {@code source} to a centered square, scales it to {@code sizePx}, and draws it into a
     * circle-clipped {@link Bitmap}, plus the active ring if set.
     */
    public static Bitmap renderPhoto(Bitmap source, int sizePx, int slot, boolean active) {
        // The output is a square of sizePx by sizePx. Pixels outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = sizePx / 2f;

        // Center-crop: scale so the source fills the square on both axes, then
        // translate to center -- draws a real crop, not a squash, for any source aspect ratio.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger scale makes the source cover both axes. For example, a 200x100 source at
        // sizePx 100 gets scale max(0.5, 1) = 1, and the translate of (-50, 0) trims 50px from
        // each side.
        float scale = Math.max(sizePx / (float) source.getWidth(), sizePx / (float) source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                (sizePx - source.getWidth() * scale) / 2f,
                (sizePx - source.getHeight() * scale) / 2f
        );
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, paint);

        // The ring is drawn last, so it sits on top of the photo's edge.
        if (active) drawActiveRing(canvas, sizePx);
        return output;
    }

    /**
     * A circle in the slot's palette color with {@code initials} centered in bold white ("?" if
     * null), plus the active ring if set.
     */
    public static Bitmap renderInitials(Context context, String initials, int slot, int sizePx, boolean active) {
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = SLOT_COLORS;
        // The double modulo keeps the index non-negative for negative slots. For example, slot -1
        // gives (-1 % 6 + 6) % 6 = 5, and slot 7 reuses color 1.
        paint.setColor(colors[(slot % colors.length + colors.length) % colors.length]);
        float radius = sizePx / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(FontCache.getBold(context));
        // The glyph height is 42% of the diameter, so two initials fit inside the circle.
        textPaint.setTextSize(sizePx * 0.42f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Vertically center the text's ascent/descent box on the circle's center.
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive. With ascent -40 and descent 10, the baseline is
        // radius + 15, which puts the glyph box's middle on the center.
        float baseline = radius - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(initials == null ? "?" : initials, radius, baseline, textPaint);

        if (active) drawActiveRing(canvas, sizePx);
        return output;
    }

    /** A dashed circle with a "+" -- the empty slot's avatar. */
    public static Bitmap renderEmpty(Context context, int sizePx) {
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0x66FFFFFF);
        float strokeWidth = DisplayUtils.dp(2);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setPathEffect(new DashPathEffect(
                new float[]{DisplayUtils.dp(6), DisplayUtils.dp(4)}, 0));
        float radius = sizePx / 2f;
        // The stroke is centered on the path, so an inset of the full stroke width leaves the
        // dashed ring's outer edge half a stroke inside the bitmap.
        canvas.drawCircle(radius, radius, radius - strokeWidth, ringPaint);

        Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plusPaint.setColor(0x99FFFFFF);
        plusPaint.setStyle(Paint.Style.STROKE);
        plusPaint.setStrokeWidth(DisplayUtils.dp(3));
        plusPaint.setStrokeCap(Paint.Cap.ROUND);
        // Each arm reaches 18% of the size from the center, so a bar spans 36% of the avatar.
        float plusSize = sizePx * 0.18f;
        Path plusPath = new Path();
        plusPath.moveTo(radius - plusSize, radius);
        plusPath.lineTo(radius + plusSize, radius);
        plusPath.moveTo(radius, radius - plusSize);
        plusPath.lineTo(radius, radius + plusSize);
        canvas.drawPath(plusPath, plusPaint);

        return output;
    }

    private static void drawActiveRing(Canvas canvas, int sizePx) {
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ACTIVE_RING_COLOR);
        float strokeWidth = DisplayUtils.dp(RING_WIDTH_DP);
        ringPaint.setStrokeWidth(strokeWidth);
        float radius = sizePx / 2f;
        // An inset of half the stroke makes the ring's outer edge meet the bitmap edge exactly, so
        // no part is clipped.
        canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, ringPaint);
    }

}
