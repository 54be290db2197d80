/*
 * Draws small map-layer chip icons into bitmaps using only Canvas shapes and paths, so each glyph
 * scales with the requested size. render allocates a square ARGB bitmap and one fresh Paint, then
 * passes them to a private drawer chosen by the kind code. Each drawer gives its coordinates as
 * fractions of the side length s. Some drawers tint with the caller's color, while others use
 * fixed palette colors and ignore it. drawOverflowCount works apart from render: it writes
 * centered text onto a canvas the caller owns and resets the caller's Paint before using it.
 */
package com.renvaren.dmdplayground.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Glyphs for the active-layer chips, drawn with Canvas vector primitives.
 */
public final class ActiveLayerIcons {

    /**
     * Kind codes accepted by render; any int outside 0 to 16 falls through to the generic-layers
     * glyph, exactly as KIND_GENERIC does.
     */
    public static final int KIND_SATELLITE = 0;
    public static final int KIND_TOPO = 1;
    public static final int KIND_HILLSHADE = 2;
    public static final int KIND_TRACES = 3;
    public static final int KIND_PRECIP = 4;
    public static final int KIND_WIND = 5;
    public static final int KIND_TEMP = 6;
    public static final int KIND_FIRES = 7;
    public static final int KIND_FIRE_DANGER = 8;
    public static final int KIND_APPS = 9;
    public static final int KIND_NO_RIDE = 10;
    public static final int KIND_DANGER_WASH = 11;
    public static final int KIND_CLOSURES = 12;
    public static final int KIND_FIRE_PINS = 13;
    public static final int KIND_CUSTOM = 14;
    public static final int KIND_OFFLINE = 15;
    public static final int KIND_GENERIC = 16;

    /**
     * Fixed colors for kinds whose drawers ignore colorRgb, so those icons look the same whatever
     * tint the caller passes.
     */
    private static final int COLOR_OFFLINE = 0xFF3CCF4E;

    /**
     * COLOR_FIRE serves both the flame and the fire-pin dot, COLOR_DANGER serves fire danger and
     * danger wash, and COLOR_RED serves no-ride and closures.
     */
    private static final int COLOR_PRECIP = 0xFF4FC3F7;
    private static final int COLOR_WIND = 0xFF80DEEA;
    private static final int COLOR_TEMP = 0xFFFFB74D;
    private static final int COLOR_FIRE = 0xFFFF7043;
    private static final int COLOR_DANGER = 0xFFFFA726;
    private static final int COLOR_RED = 0xFFFF4136;

    private static final int COLOR_TRACES = 0xFF9575CD;

    private ActiveLayerIcons() {
    }

    /** Renders one icon into a new transparent bitmap sized sizePx x sizePx (at least 1 x 1). */
    public static Bitmap render(int kind, int sizePx, int colorRgb) {
        // Clamps the side to 1 because Bitmap.createBitmap throws on a zero or negative width or
        // height, so a sizePx of 0 still returns a 1 x 1 bitmap.
        int size = Math.max(1, sizePx);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float s = (float) sizePx;
        // A fresh anti-aliased Paint per call means settings a drawer leaves behind, such as a
        // round stroke cap or a dash effect, never reach another icon.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Only satellite, topo, hillshade, apps, fire pins, custom and generic receive colorRgb.
        // The value goes straight into Paint.setColor, so its top byte acts as alpha.
        switch (kind) {
            case KIND_SATELLITE:
                drawSatellite(canvas, s, paint, colorRgb);
                break;
            case KIND_TOPO:
                drawTopo(canvas, s, paint, colorRgb);
                break;
            case KIND_HILLSHADE:
                drawHillshade(canvas, s, paint, colorRgb);
                break;
            case KIND_TRACES:
                drawTraces(canvas, s, paint);
                break;
            case KIND_PRECIP:
                drawPrecip(canvas, s, paint);
                break;
            case KIND_WIND:
                drawWind(canvas, s, paint);
                break;
            case KIND_TEMP:
                drawTemp(canvas, s, paint);
                break;
            case KIND_FIRES:
                // render only asks for the full-size flame, never the overlay variant.
                drawFlame(canvas, s, paint, false);
                break;
            case KIND_FIRE_DANGER:
                drawFireDanger(canvas, s, paint);
                break;
            case KIND_APPS:
                drawShield(canvas, s, paint, colorRgb);
                break;
            case KIND_NO_RIDE:
                drawNoRide(canvas, s, paint);
                break;
            case KIND_DANGER_WASH:
                drawDangerWash(canvas, s, paint);
                break;
            case KIND_CLOSURES:
                drawClosures(canvas, s, paint);
                break;
            case KIND_FIRE_PINS:
                drawFirePin(canvas, s, paint, colorRgb);
                break;
            case KIND_CUSTOM:
                drawCustomLink(canvas, s, paint, colorRgb);
                break;
            case KIND_OFFLINE:
                drawOffline(canvas, s, paint);
                break;
            case KIND_GENERIC:
            default:
                drawGenericLayers(canvas, s, paint, colorRgb);
                break;
        }
        return bitmap;
    }

    // Satellite/aerial: a globe with a meridian and equator, and a tilted orbit ring with a satellite dot.
    private static void drawSatellite(Canvas c, float s, Paint paint, int rgb) {
        // The globe radius is 0.28 of the side, so at s = 48 the circle has r = 13.44 px around
        // the center 24,24.
        float cx = s / 2f;
        float cy = s / 2f;
        float r = s * 0.28f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.07f);
        paint.setColor(rgb);
        c.drawCircle(cx, cy, r, paint);

        paint.setStrokeWidth(s * 0.05f);
        // The meridian oval is 0.45 of the globe's width but its full height, so it reads as a
        // longitude line seen at an angle.
        RectF meridian = new RectF(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r);
        c.drawOval(meridian, paint);
        c.drawLine(cx - r, cy, cx + r, cy, paint);

        // save and restore limit the tilt to the orbit and the satellite dot. A negative angle
        // turns counterclockwise on screen, which lifts the orbit's right end.
        c.save();
        c.rotate(-28f, cx, cy);
        RectF orbit = new RectF(cx - s * 0.42f, cy - s * 0.16f, cx + s * 0.42f, cy + s * 0.16f);
        paint.setStrokeWidth(s * 0.035f);
        // setAlpha replaces the alpha of rgb, so the orbit is drawn at 170/255 opacity whatever
        // alpha the caller's color had. Resetting to 255 makes the dot fully opaque.
        paint.setAlpha(170);
        c.drawOval(orbit, paint);
        paint.setAlpha(255);

        paint.setStyle(Paint.Style.FILL);
        // In the rotated frame the dot sits at cx + 0.42s, the right end of the orbit oval, so it
        // rides on the ring.
        c.drawCircle(cx + s * 0.42f, cy, s * 0.065f, paint);
        c.restore();
    }

    // Topo: three nested contour loops.
    private static void drawTopo(Canvas c, float s, Paint paint, int rgb) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(rgb);
        paint.setStrokeWidth(s * 0.055f);
        float cx = s * 0.5f;
        float cy = s * 0.52f;
        // Each pass grows the loop: i = 0 gives w = 0.14s and h = 0.09s, and i = 2 gives w = 0.40s
        // and h = 0.30s. The farthest control point is cx + 1.2w = 0.98s, and a cubic stays inside
        // its control points, so even the outer loop stays within the bitmap.
        for (int i = 0; i < 3; i++) {
            float w = s * (0.14f + i * 0.13f);
            float h = s * (0.09f + i * 0.105f);
            Path p = new Path();
            p.moveTo(cx - w, cy);
            p.cubicTo(cx - w, cy - h * 1.15f, cx + w * 0.2f, cy - h * 1.25f, cx + w * 0.75f, cy - h * 0.6f);
            p.cubicTo(cx + w * 1.2f, cy - h * 0.1f, cx + w * 0.85f, cy + h, cx + w * 0.1f, cy + h);
            p.cubicTo(cx - w * 0.6f, cy + h, cx - w, cy + h * 0.6f, cx - w, cy);
            c.drawPath(p, paint);
        }
    }

    // Hillshade: an outlined peak behind a filled one, with a sun.
    private static void drawHillshade(Canvas c, float s, Paint paint, int rgb) {
        paint.setColor(rgb);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.06f);
        Path hill = new Path();
        // The back peak is an open stroked path, so it has no base line. The filled front peak is
        // drawn after it and covers the overlapping part of its left slope.
        hill.moveTo(s * 0.38f, s * 0.72f);
        hill.lineTo(s * 0.62f, s * 0.30f);
        hill.lineTo(s * 0.88f, s * 0.72f);
        c.drawPath(hill, paint);
        paint.setStyle(Paint.Style.FILL);
        Path shade = new Path();
        shade.moveTo(s * 0.10f, s * 0.72f);
        shade.lineTo(s * 0.38f, s * 0.34f);
        shade.lineTo(s * 0.66f, s * 0.72f);
        shade.close();
        c.drawPath(shade, paint);
        // The sun reuses the FILL style set for the front peak.
        c.drawCircle(s * 0.82f, s * 0.22f, s * 0.075f, paint);
    }

    // Apps: a shield with a vertical bar.
    private static void drawShield(Canvas c, float s, Paint paint, int rgb) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.07f);
        paint.setColor(rgb);
        Path shield = new Path();
        // The outline starts at the top center and runs to the right shoulder. Two mirrored cubics
        // meet at the tip at 0.87s, and close() joins the left shoulder back to the start.
        shield.moveTo(s * 0.5f, s * 0.14f);
        shield.lineTo(s * 0.82f, s * 0.26f);
        shield.cubicTo(s * 0.82f, s * 0.58f, s * 0.7f, s * 0.76f, s * 0.5f, s * 0.87f);
        shield.cubicTo(s * 0.3f, s * 0.76f, s * 0.18f, s * 0.58f, s * 0.18f, s * 0.26f);
        shield.close();
        c.drawPath(shield, paint);
        paint.setStrokeWidth(s * 0.06f);
        // The center bar, from 0.30s to 0.68s, stays well inside the shield, whose tip is at
        // 0.87s.
        c.drawLine(s * 0.5f, s * 0.3f, s * 0.5f, s * 0.68f, paint);
    }

    // Custom link: two interlocked rounded links.
    private static void drawCustomLink(Canvas c, float s, Paint paint, int rgb) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.075f);
        paint.setColor(rgb);
        c.save();
        // Both links rotate together about the center. The rectangles overlap between 0.44s and
        // 0.56s, so the outlines cross like joined chain links, and restore keeps the rotation
        // from reaching later drawing.
        c.rotate(-40f, s / 2f, s / 2f);
        RectF left = new RectF(s * 0.16f, s * 0.36f, s * 0.56f, s * 0.64f);
        RectF right = new RectF(s * 0.44f, s * 0.36f, s * 0.84f, s * 0.64f);
        c.drawRoundRect(left, s * 0.14f, s * 0.14f, paint);
        c.drawRoundRect(right, s * 0.14f, s * 0.14f, paint);
        c.restore();
    }

    // Generic layers: stacked diamonds.
    private static void drawGenericLayers(Canvas c, float s, Paint paint, int rgb) {
        paint.setColor(rgb);
        for (int i = 0; i < 3; i++) {
            // Diamond centers fall at 0.32s, 0.49s and 0.66s with a half-height of 0.14s, so each
            // one overlaps the next by 0.11s. Only the top one, i = 0, is filled.
            float y = s * (0.32f + i * 0.17f);
            paint.setStyle(i == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.055f);
            Path p = new Path();
            p.moveTo(s * 0.5f, y - s * 0.14f);
            p.lineTo(s * 0.86f, y);
            p.lineTo(s * 0.5f, y + s * 0.14f);
            p.lineTo(s * 0.14f, y);
            p.close();
            c.drawPath(p, paint);
        }
    }

    // ── Follow traces ────────────────────────────────────────────────────

    // Traces: a dashed route with two endpoint dots.
    private static void drawTraces(Canvas c, float s, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(COLOR_TRACES);
        // Dash and gap lengths scale with the side: at s = 48 the dashes are 6.24 px with 4.8 px
        // gaps, so the pattern looks the same at any icon size.
        paint.setPathEffect(new DashPathEffect(new float[]{s * 0.13f, s * 0.10f}, 0f));
        Path route = new Path();
        route.moveTo(s * 0.16f, s * 0.80f);
        route.cubicTo(s * 0.28f, s * 0.45f, s * 0.52f, s * 0.85f, s * 0.64f, s * 0.50f);
        route.quadTo(s * 0.72f, s * 0.28f, s * 0.84f, s * 0.22f);
        c.drawPath(route, paint);
        // The dash effect is cleared so it does not apply to the endpoint dots, which sit exactly
        // on the route's first and last points.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.16f, s * 0.80f, s * 0.07f, paint);
        c.drawCircle(s * 0.84f, s * 0.22f, s * 0.07f, paint);
    }

    // ── Weather ──────────────────────────────────────────────────────────

    // Precipitation: a water drop with a highlight.
    private static void drawPrecip(Canvas c, float s, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_PRECIP);
        Path drop = new Path();
        // The drop is four cubics mirrored about x = 0.5s: a point at the top, sides widest
        // between 0.22s and 0.78s, and a round bottom at 0.90s.
        drop.moveTo(s * 0.5f, s * 0.12f);
        drop.cubicTo(s * 0.68f, s * 0.42f, s * 0.78f, s * 0.55f, s * 0.78f, s * 0.64f);
        drop.cubicTo(s * 0.78f, s * 0.80f, s * 0.65f, s * 0.90f, s * 0.5f, s * 0.90f);
        drop.cubicTo(s * 0.35f, s * 0.90f, s * 0.22f, s * 0.80f, s * 0.22f, s * 0.64f);
        drop.cubicTo(s * 0.22f, s * 0.55f, s * 0.32f, s * 0.42f, s * 0.5f, s * 0.12f);
        drop.close();
        c.drawPath(drop, paint);
        // An alpha of 0x66 is about 40 percent opaque white, painted over the drop's lower left as
        // a highlight.
        paint.setColor(0x66FFFFFF);
        c.drawCircle(s * 0.40f, s * 0.68f, s * 0.075f, paint);
    }

    // Wind: three flowing strokes.
    private static void drawWind(Canvas c, float s, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(COLOR_WIND);
        // The top stroke ends in a curl that turns back upward, and the middle stroke ends in one
        // that turns downward. Round caps soften every stroke end.
        Path top = new Path();
        top.moveTo(s * 0.12f, s * 0.32f);
        top.lineTo(s * 0.62f, s * 0.32f);
        top.cubicTo(s * 0.78f, s * 0.32f, s * 0.78f, s * 0.12f, s * 0.62f, s * 0.14f);
        c.drawPath(top, paint);
        Path mid = new Path();
        mid.moveTo(s * 0.12f, s * 0.52f);
        mid.lineTo(s * 0.80f, s * 0.52f);
        mid.cubicTo(s * 0.94f, s * 0.52f, s * 0.94f, s * 0.74f, s * 0.78f, s * 0.72f);
        c.drawPath(mid, paint);
        // The bottom stroke is a plain line at 0.72s, the height where the middle curl ends.
        c.drawLine(s * 0.12f, s * 0.72f, s * 0.52f, s * 0.72f, paint);
    }

    // Temperature: a thermometer with a full bulb.
    private static void drawTemp(Canvas c, float s, Paint paint) {
        // stem is both the tube width and the bulb ring's radius. At s = 50 it is 7 px, the bulb
        // center is at y = 37 and the tube ends at 37 - 3.5 = 33.5, inside the ring, whose top is
        // at 30.
        float stem = s * 0.14f;
        float cx = s * 0.5f;
        float bulbY = s * 0.74f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.055f);
        paint.setColor(COLOR_TEMP);
        c.drawRoundRect(new RectF(cx - stem / 2f, s * 0.10f, cx + stem / 2f, bulbY - stem * 0.5f),
                stem / 2f, stem / 2f, paint);
        c.drawCircle(cx, bulbY, stem, paint);

        // The inner bulb, of radius 0.62 stem, and a column 0.4 stem wide running from 0.34s down
        // to the bulb center form the mercury. The column's lower end is hidden inside the filled
        // bulb.
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, bulbY, stem * 0.62f, paint);
        c.drawRect(new RectF(cx - stem * 0.2f, s * 0.34f, cx + stem * 0.2f, bulbY), paint);
    }

    // ── Fire ─────────────────────────────────────────────────────────────

    // Flame; the overlay variant is drawn smaller and higher up.
    private static void drawFlame(Canvas c, float sizePx, Paint paint, boolean overlay) {
        float s = sizePx;
        // k scales every offset, and each offset is measured upward from bottom. The full flame (k
        // = 1, bottom 0.86s) has its tip at 0.12s, while the overlay variant (k = 0.62, bottom
        // 0.60s) has its tip near 0.14s.
        float k = overlay ? 0.62f : 1.0f;
        float cx = s * 0.5f;
        float bottom = s * (overlay ? 0.60f : 0.86f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_FIRE);
        Path flame = new Path();
        // The outline runs from the tip down the right side to the bottom center, then up the left
        // side and back to the tip.
        flame.moveTo(cx, bottom - s * 0.74f * k);
        flame.cubicTo(cx + s * 0.10f * k, bottom - s * 0.52f * k,
                cx + s * 0.30f * k, bottom - s * 0.46f * k, cx + s * 0.28f * k, bottom - s * 0.24f * k);
        flame.cubicTo(cx + s * 0.27f * k, bottom - s * 0.08f * k,
                cx + s * 0.16f * k, bottom, cx, bottom);
        flame.cubicTo(cx - s * 0.16f * k, bottom, cx - s * 0.27f * k, bottom - s * 0.08f * k,
                cx - s * 0.28f * k, bottom - s * 0.24f * k);
        flame.cubicTo(cx - s * 0.29f * k, bottom - s * 0.40f * k,
                cx - s * 0.12f * k, bottom - s * 0.46f * k, cx, bottom - s * 0.74f * k);
        flame.close();
        c.drawPath(flame, paint);
        // The yellow core spans from 0.34 to 0.02 units above bottom, scaled by k, so it fills
        // only the flame's lower part.
        paint.setColor(0xFFFFD54F);
        Path core = new Path();
        core.moveTo(cx, bottom - s * 0.34f * k);
        core.cubicTo(cx + s * 0.12f * k, bottom - s * 0.22f * k,
                cx + s * 0.10f * k, bottom - s * 0.06f * k, cx, bottom - s * 0.02f * k);
        core.cubicTo(cx - s * 0.10f * k, bottom - s * 0.06f * k,
                cx - s * 0.12f * k, bottom - s * 0.22f * k, cx, bottom - s * 0.34f * k);
        core.close();
        c.drawPath(core, paint);
    }

    // Fire danger: a warning triangle with an exclamation mark.
    private static void drawFireDanger(Canvas c, float s, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.075f);
        // Round joins soften the triangle's three corners.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(COLOR_DANGER);
        Path triangle = new Path();
        triangle.moveTo(s * 0.5f, s * 0.14f);
        triangle.lineTo(s * 0.88f, s * 0.80f);
        triangle.lineTo(s * 0.12f, s * 0.80f);
        triangle.close();
        c.drawPath(triangle, paint);

        paint.setStyle(Paint.Style.FILL);
        float cx = s * 0.5f;
        // The exclamation bar is a stroked line with round caps from 0.38s to 0.58s. The dot is a
        // filled circle at 0.70s, above the triangle's base at 0.80s.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(s * 0.09f);
        paint.setStyle(Paint.Style.STROKE);
        c.drawLine(cx, s * 0.38f, cx, s * 0.58f, paint);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, s * 0.70f, s * 0.05f, paint);
    }

    // ── Safety ───────────────────────────────────────────────────────────

    // No-ride: prohibition ring with a diagonal bar.
    private static void drawNoRide(Canvas c, float s, Paint paint) {
        float cx = s / 2f;
        float r = s * 0.34f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.10f);
        paint.setColor(COLOR_RED);
        c.drawCircle(cx, cx, r, paint);
        // 0.7071 is about 1/sqrt(2), so the bar's ends land on the ring at the 45-degree points.
        // cx also serves as the y center because the bitmap is square.
        float delta = r * 0.7071f;
        c.drawLine(cx - delta, cx - delta, cx + delta, cx + delta, paint);
    }

    // Danger wash: hazard rectangle with diagonal hatching.
    private static void drawDangerWash(Canvas c, float s, Paint paint) {
        RectF box = new RectF(s * 0.14f, s * 0.20f, s * 0.86f, s * 0.80f);
        float radius = s * 0.12f;
        paint.setStyle(Paint.Style.FILL);
        // A translucent fill in the danger hue goes down first, then the opaque outline is drawn
        // over it.
        paint.setColor(0x55FFA726);
        c.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.06f);
        paint.setColor(COLOR_DANGER);
        c.drawRoundRect(box, radius, radius, paint);
        // The hatching is clipped to the rounded box inside save and restore. The lines can
        // therefore start and end outside the box and are trimmed to its shape, and the clip is
        // dropped before returning.
        c.save();
        Path clip = new Path();
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        c.clipPath(clip);
        paint.setStrokeWidth(s * 0.045f);
        // Offsets run -0.20s, 0.05s, 0.30s, 0.55s and 0.80s, and each line climbs 0.45s to the
        // right from 0.90s to 0.10s. Starting at i = -1 lets the first line cross the box's upper
        // left corner.
        for (int i = -1; i <= 3; i++) {
            float o = s * 0.05f + i * s * 0.25f;
            c.drawLine(o, s * 0.90f, o + s * 0.45f, s * 0.10f, paint);
        }
        c.restore();
    }

    // Closures: a striped barricade on two legs.
    private static void drawClosures(Canvas c, float s, Paint paint) {
        RectF barrier = new RectF(s * 0.10f, s * 0.30f, s * 0.90f, s * 0.52f);
        float radius = s * 0.05f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F5F5);
        c.drawRoundRect(barrier, radius, radius, paint);

        // The stripes are clipped to the barrier's rounded shape so their slanted ends don't spill
        // past its edges.
        c.save();
        Path clip = new Path();
        clip.addRoundRect(barrier, radius, radius, Path.Direction.CW);
        c.clipPath(clip);
        paint.setColor(COLOR_RED);
        float band = s * 0.16f;
        // Stripes start at x = 0.02s and repeat every 2 * band = 0.32s, so the red and white bands
        // are each 0.16s wide. Each stripe leans 0.10s to the right at the top.
        for (int i = 0; i < 4; i++) {
            float x = s * 0.02f + i * band * 2f;
            Path chevron = new Path();
            chevron.moveTo(x, barrier.bottom);
            chevron.lineTo(x + band, barrier.bottom);
            chevron.lineTo(x + band + s * 0.10f, barrier.top);
            chevron.lineTo(x + s * 0.10f, barrier.top);
            chevron.close();
            c.drawPath(chevron, paint);
        }
        c.restore();

        // The outline and legs are drawn after restore, so they are not clipped, and the outline
        // covers the stripe ends along the barrier's edge.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.035f);
        paint.setColor(0xFF424242);
        c.drawRoundRect(barrier, radius, radius, paint);
        paint.setStrokeWidth(s * 0.07f);
        // The legs hang from the barrier's bottom edge down to 0.84s, at 0.24s and 0.76s across.
        c.drawLine(s * 0.24f, barrier.bottom, s * 0.24f, s * 0.84f, paint);
        c.drawLine(s * 0.76f, barrier.bottom, s * 0.76f, s * 0.84f, paint);
    }

    // Fire pins: a teardrop pin marker with a flame-colored dot inside.
    private static void drawFirePin(Canvas c, float s, Paint paint, int rgb) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rgb);
        float cx = s * 0.5f;
        Path head = new Path();
        // At s = 50 the head has r = 13 at y = 18. The point's base corners, at cx ± 0.62r and
        // headCy + 0.75r, lie about 0.97r from the center, just inside the circle, so the joined
        // shape has no gap.
        float r = s * 0.26f;
        float headCy = s * 0.36f;
        head.addCircle(cx, headCy, r, Path.Direction.CW);
        // Head and point share one path so a translucent color is not drawn twice where they overlap.
        head.moveTo(cx + r * 0.62f, headCy + r * 0.75f);
        head.lineTo(cx, s * 0.90f);
        head.lineTo(cx - r * 0.62f, headCy + r * 0.75f);
        head.close();
        c.drawPath(head, paint);

        // The inner dots use fixed colors whatever rgb is: an orange disc of radius 0.55r, then a
        // smaller yellow one shifted down by 0.12r.
        paint.setColor(COLOR_FIRE);
        c.drawCircle(cx, headCy, r * 0.55f, paint);
        paint.setColor(0xFFFFD54F);
        c.drawCircle(cx, headCy + r * 0.12f, r * 0.24f, paint);
    }

    // Offline: a download arrow into a tray.
    private static void drawOffline(Canvas c, float s, Paint paint) {
        paint.setColor(COLOR_OFFLINE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.075f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The tray is an open three-sided stroke, so its top stays open for the arrow.
        Path tray = new Path();
        tray.moveTo(s * 0.14f, s * 0.62f);
        tray.lineTo(s * 0.14f, s * 0.82f);
        tray.lineTo(s * 0.86f, s * 0.82f);
        tray.lineTo(s * 0.86f, s * 0.62f);
        c.drawPath(tray, paint);
        float cx = s * 0.5f;
        // The shaft ends at 0.58s, and the chevron tip is at 0.60s. Round caps extend each end by
        // half the stroke width, 0.0375s, which closes the gap.
        c.drawLine(cx, s * 0.14f, cx, s * 0.58f, paint);
        Path chevron = new Path();
        chevron.moveTo(s * 0.32f, s * 0.42f);
        chevron.lineTo(cx, s * 0.60f);
        chevron.lineTo(s * 0.68f, s * 0.42f);
        c.drawPath(chevron, paint);
    }

    /** Draws the overflow count text centered in the canvas. */
    public static void drawOverflowCount(Canvas canvas, float sizePx, Paint paint, int colorRgb,
                                         String text, Typeface typeface) {
        // reset clears every setting on the caller's Paint, so no style, stroke or effect from
        // earlier drawing reaches the text; the caller's own settings are lost after this call.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(colorRgb);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text longer than two characters is set at 0.34 of the side instead of 0.42: at sizePx =
        // 40, "9" gets 16.8 px and "99+" gets 13.6 px. A null text throws NullPointerException
        // here.
        paint.setTextSize(sizePx * (text.length() > 2 ? 0.34f : 0.42f));
        // ascent is negative and descent positive, so their mean is the offset from the baseline
        // to the glyphs' vertical middle, and subtracting it centers the text. If ascent were -12
        // and descent 3, then at sizePx = 40 the baseline would be 20 + 4.5 = 24.5.
        float baseline = sizePx / 2f - ((paint.descent() + paint.ascent()) / 2f);
        // With Align.CENTER, x marks the middle of the text, so passing sizePx / 2 centers it
        // across the canvas.
        canvas.drawText(text, sizePx / 2f, baseline, paint);
    }
}
