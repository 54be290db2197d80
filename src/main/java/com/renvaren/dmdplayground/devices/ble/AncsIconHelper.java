/*
 * Builds small category icons for notifications by drawing them, with no image resources.
 * getIconForCategory maps a category string to one of eight builders. Each builder allocates a
 * fresh square ARGB bitmap with the edge length from size() and paints a filled circle of radius
 * 0.42 times that edge in the category colour. It then draws a white glyph whose coordinates are
 * all fractions of the edge, and wraps the bitmap in a BitmapDrawable using the context's
 * resources. Each builder reuses one Paint and changes its colour, style and stroke width between
 * steps, so the order of those calls decides how later shapes render.
 */
package com.renvaren.dmdplayground.devices.ble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Vector DMD Icon Creator — no bundled bitmaps.
 *
 * All category icons are drawn procedurally: a solid filled circle in the
 * category brand colour, with pure-white line-art glyphs drawn on top.
 */
public class AncsIconHelper {

    // ── Category brand colours ────────────────────────────────────────────────
    private static final int COLOR_PHONE    = 0xFFE53935; // 🔴 Red
    /**
     * Email and entertainment use the same orange value, and location uses the same blue as the
     * default, so those pairs differ only by glyph.
     */
    private static final int COLOR_EMAIL    = 0xFFFF7043; // 🟠 Orange
    private static final int COLOR_SOCIAL   = 0xFFE91E63; // 🩷 Pink
    private static final int COLOR_LOCATION = 0xFF42A5F5; // 🔵 Blue
    private static final int COLOR_NEWS     = 0xFFEF5350; // 🔴 Light Red
    private static final int COLOR_PLAY     = 0xFFFF7043; // 🟠 Orange
    private static final int COLOR_CALENDAR = 0xFF26A69A; // Teal
    private static final int COLOR_DEFAULT  = 0xFF42A5F5; // 🔵 Blue

    // Pure white glyphs
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    // ── Entry point ───────────────────────────────────────────────────────────

    public static Drawable getIconForCategory(Context context, String category) {
        // A null category is handled before the switch because switching on a null String throws a
        // NullPointerException.
        if (category == null) return createDefaultIcon(context);
        switch (category) {
            // The three call categories share the handset icon. The strings match
            // AncsNotification.CATEGORIES exactly, and OTHER, HEALTH_AND_FITNESS,
            // BUSINESS_AND_FINANCE or any unknown string fall through to the default icon.
            case "INCOMING_CALL":
            case "VOICE_CALL":
            case "MISSED_CALL":  return createPhoneIcon(context);
            case "EMAIL":        return createEmailIcon(context);
            case "SOCIAL":       return createSocialIcon(context);
            case "SCHEDULE":     return createCalendarIcon(context);
            case "LOCATION":     return createLocationIcon(context);
            case "NEWS":         return createNewsIcon(context);
            case "ENTERTAINMENT":return createPlayIcon(context);
            default:             return createDefaultIcon(context);
        }
    }

    // ── Size ──────────────────────────────────────────────────────────────────

    private static int size(Context context) {
        // The edge length comes from DisplayUtils.dp(28) alone and the context parameter plays no
        // part in it, so every icon has the same pixel size.
        return DisplayUtils.dp(28);
    }

    // ── Phone: Red circle + white handset ────────────────────────────────────

    private static Drawable createPhoneIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid red circle
        p.setColor(COLOR_PHONE);
        // With the centre at half the edge, radius 0.42 leaves a margin of 0.08 of the edge on
        // each side; for a 56-pixel bitmap that is a radius of 23.52 and a 4.48-pixel gap, which
        // keeps the anti-aliased rim inside the bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White handset glyph
        p.setColor(COLOR_WHITE);
        // A new Paint starts in FILL style, which is why the circle above is solid; switching to
        // STROKE here makes the handset an outline.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.08f);
        p.setStrokeCap(Paint.Cap.ROUND);

        Path handset = new Path();
        handset.moveTo(size * 0.28f, size * 0.38f);
        // The path starts near the upper left, curves up and right, runs a straight diagonal down
        // to the lower right, and ends with a curve that turns back upward.
        handset.cubicTo(size * 0.28f, size * 0.28f, size * 0.38f, size * 0.25f, size * 0.45f, size * 0.3f);
        handset.lineTo(size * 0.55f, size * 0.7f);
        handset.cubicTo(size * 0.62f, size * 0.75f, size * 0.72f, size * 0.72f, size * 0.72f, size * 0.62f);
        canvas.drawPath(handset, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Email: Orange circle + white envelope ────────────────────────────────

    private static Drawable createEmailIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid orange circle
        p.setColor(COLOR_EMAIL);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White envelope glyph
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeJoin(Paint.Join.ROUND);

        // The envelope body spans 0.24 to 0.76 across and 0.32 to 0.68 down, well inside the
        // circle.
        float l = size * 0.24f, r = size * 0.76f, t = size * 0.32f, b = size * 0.68f;
        canvas.drawRect(new RectF(l, t, r, b), p);
        float midX = size * 0.5f, flapY = size * 0.52f;
        // Two lines from the top corners meet at (0.5, 0.52), just below mid-height, to form the
        // flap.
        canvas.drawLine(l, t, midX, flapY, p);
        canvas.drawLine(r, t, midX, flapY, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Social: Pink circle + white chat bubble ──────────────────────────────

    private static Drawable createSocialIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid pink circle
        p.setColor(COLOR_SOCIAL);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White chat bubble glyph
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // The bubble sits above centre, from 0.26 to 0.58 down, which leaves room below for the
        // tail.
        float l = size * 0.24f, r = size * 0.76f, t = size * 0.26f, b = size * 0.58f;
        canvas.drawRoundRect(new RectF(l, t, r, b), size * 0.08f, size * 0.08f, p);

        // Chat tail
        Path tail = new Path();
        // The tail is an open path that starts and ends on the bubble's bottom edge with its tip
        // at (0.30, 0.72); only the two sides are stroked.
        tail.moveTo(size * 0.35f, b);
        tail.lineTo(size * 0.30f, size * 0.72f);
        tail.lineTo(size * 0.48f, b);
        canvas.drawPath(tail, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Calendar: Teal circle + white calendar grid ──────────────────────────

    private static Drawable createCalendarIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid teal circle
        p.setColor(COLOR_CALENDAR);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White calendar glyph
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);

        float l = size * 0.26f, r = size * 0.74f, t = size * 0.30f, b = size * 0.72f;
        canvas.drawRoundRect(new RectF(l, t, r, b), size * 0.04f, size * 0.04f, p);

        // Header bar
        float headerY = size * 0.42f;
        // This line at 0.42 splits the header strip from the date area below it.
        canvas.drawLine(l, headerY, r, headerY, p);

        // Pins
        p.setStyle(Paint.Style.FILL);
        // The loop places dots at x 0.38 and 0.50 in rows 0.53 and 0.63, and the next call adds x
        // 0.62 to the top row, giving three dots above and two below.
        for (int i = 0; i < 2; i++) {
            float x = size * (0.38f + i * 0.12f);
            canvas.drawCircle(x, size * 0.53f, size * 0.03f, p);
            canvas.drawCircle(x, size * 0.63f, size * 0.03f, p);
        }
        canvas.drawCircle(size * 0.62f, size * 0.53f, size * 0.03f, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Location: Blue circle + white pin ────────────────────────────────────

    private static Drawable createLocationIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid blue circle
        p.setColor(COLOR_LOCATION);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White location pin
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        float cx = size * 0.5f, r = size * 0.14f, t = size * 0.24f;
        Path pin = new Path();
        // The arc starts at the left of its circle (-180 degrees) and sweeps 180 degrees clockwise
        // over the top to the right side, because Android angles grow clockwise with y pointing
        // down. lineTo then runs to the tip at 0.72, and close() returns to the arc start, which
        // gives a teardrop.
        pin.addArc(new RectF(cx - r, t, cx + r, t + 2*r), -180f, 180f);
        pin.lineTo(cx, size * 0.72f);
        pin.close();
        canvas.drawPath(pin, p);

        p.setStyle(Paint.Style.FILL);
        // The filled dot sits at t + r, the centre of the arc's circle.
        canvas.drawCircle(cx, t + r, size * 0.04f, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── News: Light red circle + white newspaper ─────────────────────────────

    private static Drawable createNewsIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid light red circle
        p.setColor(COLOR_NEWS);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White newspaper glyph
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);

        float l = size * 0.26f, r = size * 0.74f, t = size * 0.26f, b = size * 0.74f;
        canvas.drawRoundRect(new RectF(l, t, r, b), size * 0.03f, size * 0.03f, p);

        canvas.drawLine(size * 0.34f, size * 0.38f, size * 0.66f, size * 0.38f, p);
        // The narrower width is set after the headline is drawn, so only the two body lines use
        // it.
        p.setStrokeWidth(size * 0.04f);
        for (int i = 0; i < 2; i++) {
            float y = size * (0.5f + i * 0.1f);
            // The body lines sit at y 0.50 and 0.60 and end at x 0.58 and 0.52, so the second one
            // is shorter.
            canvas.drawLine(size * 0.34f, y, size * (0.58f - i * 0.06f), y, p);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Entertainment: Orange circle + white play triangle ───────────────────

    private static Drawable createPlayIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid orange circle
        p.setColor(COLOR_PLAY);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White play triangle
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.FILL);

        Path play = new Path();
        float px = size * 0.38f, py = size * 0.28f;
        play.moveTo(px, py);
        // Vertices at x 0.38, 0.70 and 0.38 put the centroid at about x 0.487, close to the circle
        // centre.
        play.lineTo(size * 0.7f, size * 0.5f);
        play.lineTo(px, size * 0.72f);
        play.close();
        canvas.drawPath(play, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Default fallback: Blue circle + white phone ──────────────────────────

    private static Drawable createDefaultIcon(Context context) {
        int size = size(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = dotPaint();

        // Solid blue circle
        p.setColor(COLOR_DEFAULT);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, p);

        // White phone outline
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The phone body is a tall rounded rectangle from 0.36 to 0.64 across and 0.22 to 0.78
        // down, and the small stroked circle at (0.5, 0.7) sits near its bottom edge.
        canvas.drawRoundRect(new RectF(size * 0.36f, size * 0.22f, size * 0.64f, size * 0.78f),
                size * 0.06f, size * 0.06f, p);

        p.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(size * 0.5f, size * 0.7f, size * 0.04f, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ── Shared paint factory ──────────────────────────────────────────────────

    private static Paint dotPaint() {
        // Anti-aliasing smooths circle and curve edges at this small size; each call returns a new
        // Paint, so no paint state carries between builders.
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
