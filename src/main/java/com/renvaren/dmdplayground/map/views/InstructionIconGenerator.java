/*
 * Draws square navigation-instruction icons as bitmaps: a two-tone disc, a white glyph chosen by
 * instruction type, and an optional STOP or give-way badge in the lower-right corner. Every
 * getIcon overload funnels into the seven-argument one, which converts dp to pixels, builds a key
 * with iconCacheKey and returns a cached BitmapDrawable or renders a new one with createIcon.
 * getIconBitmap does the same with a separate map of raw bitmaps, always using the default colors
 * and no badge. String instructions become types through getTypeFromName, and roundabout exit
 * numbers come from parseExitNumber. Both caches are static maps shared by all callers, and only
 * clearCache empties them.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static; the class keeps no per-instance state, only the two process-wide caches.
 */
public class InstructionIconGenerator {

    // Default circle color constant (0 = use the default ring colors)
    public static final int CIRCLE_COLOR_DEFAULT = 0;

    // Ring colors
    private static final int COLOR_CIRCLE_FILL   = 0xFF1A1A2E;
    /**
     * The border color fills the outer disc and the fill color is painted over it at a smaller
     * radius, so only a ring 0.06 of the icon wide stays visible; at px=100 the radii are 48 and
     * 42, which leaves a 6 px ring.
     */
    private static final int COLOR_CIRCLE_BORDER = 0xFF222222;

    // Arrow colors
    private static final int COLOR_ARROW        = 0xFFFFFFFF;
    /**
     * Only SHARP_LEFT and SHARP_RIGHT use this color, and createIcon sets the paint back to white
     * right after drawing them.
     */
    private static final int COLOR_ARROW_ORANGE = 0xFFFFA500;  // orange for sharp arrows

    // Badge colours
    private static final int COLOR_BADGE_RED   = 0xFFD11F2D;
    /**
     * Used only by the STOP and give-way badges, which draw with their own Paint.
     */
    private static final int COLOR_BADGE_WHITE = 0xFFFFFFFF;

    // Ring radii as fraction of canvas size
    private static final float CIRCLE_OUTER_R = 0.48f;
    private static final float CIRCLE_INNER_R = 0.42f;

    // Arrow proportions (fraction of icon size)
    private static final float ARROW_TIP_OFFSET    = 0.28f;
    /**
     * These offsets are measured from the icon centre before any rotation; at px=100 the tip sits
     * at y=22, the head base at y=52 and the tail at y=72, with a head 36 px wide and a shaft 14
     * px wide.
     */
    private static final float ARROW_MID_OFFSET    = 0.02f;
    private static final float ARROW_BOTTOM_OFFSET = 0.22f;
    private static final float ARROW_HEAD_HALF_W   = 0.18f;
    private static final float ARROW_SHAFT_HALF_W  = 0.07f;

    // Corner-badge variant drawn over the turn glyph.
    public enum Badge {NONE, STOP, GIVE_WAY}

    // Keyed by type name + pixel size + exit number + circle color + badge
    private static final Map<String, Drawable> cache        = new HashMap<>();
    /**
     * cache holds the BitmapDrawables made by getIcon and bitmapCache holds the bare bitmaps made
     * by getIconBitmap; they use the same key format but are separate, so one icon requested
     * through both APIs is rendered twice. For roundabouts the key also carries the traffic side
     * and the bucketed turn angle.
     */
    private static final Map<String, Bitmap>   bitmapCache  = new HashMap<>();

    // ── Drawable API (cached) ─────────────────────────────────────────────────

    public static Drawable getIcon(final Context context, final String instruction, final int sizeDp) {
        // Passing 0 selects CIRCLE_COLOR_DEFAULT, and the chain below adds Badge.NONE and no turn
        // angle.
        return getIcon(context, instruction, sizeDp, 0);
    }

    public static Drawable getIcon(final Context context, final String instruction, final int sizeDp,
                                   final Badge badge) {
        // Circle color 0 means the default ring colors.
        return getIcon(context, instruction, sizeDp, 0, badge);
    }

    public static Drawable getIcon(final Context context, final InstructionPoint instructionPoint,
                                   final int sizeDp, final Badge badge) {
        // A null point goes through the string path with a null name, which getTypeFromName maps
        // to UNKNOWN, so it is drawn as the plain upward arrow.
        if (instructionPoint == null) {
            return getIcon(context, (String) null, sizeDp, badge);
        }
        final InstructionPoint.InstructionType type = instructionPoint.getType();
        // Roundabout: use the parsed exit number, and the relative turn angle when known.
        final int exit = (type == InstructionPoint.InstructionType.ROUNDABOUT)
                ? parseExitNumber(instructionPoint.getInstruction()) : 0;
        // NaN marks a missing angle: it keeps the angle suffix out of the cache key and makes
        // drawRoundaboutArrow count exits instead. The exit is 0 for non-roundabout types, so
        // their keys do not vary with the instruction text.
        final double turnAngle = instructionPoint.hasRoundaboutTurnAngle()
                ? instructionPoint.getRoundaboutTurnAngleDeg() : Double.NaN;
        return getIcon(context, type, sizeDp, exit, 0, badge, turnAngle);
    }

    public static Drawable getIcon(final Context context, final String instruction, final int sizeDp,
                                   final int circleColor) {
        return getIcon(context, instruction, sizeDp, circleColor, Badge.NONE);
    }

    public static Drawable getIcon(final Context context, final String instruction, final int sizeDp,
                                   final int circleColor, final Badge badge) {
        // The type comes from an exact-text lookup; for example "Take exit 2" becomes ROUNDABOUT
        // with exit 2, while "right" stays at exit 0.
        final InstructionPoint.InstructionType type = getTypeFromName(instruction);
        int exit = 0;
        if (type == InstructionPoint.InstructionType.ROUNDABOUT && instruction != null) {
            exit = parseExitNumber(instruction);
        }
        return getIcon(context, type, sizeDp, exit, circleColor, badge);
    }

    public static Drawable getIcon(final Context context, final InstructionPoint.InstructionType type,
                                   final int sizeDp, final int exitNumber) {
        return getIcon(context, type, sizeDp, exitNumber, CIRCLE_COLOR_DEFAULT);
    }

    public static Drawable getIcon(final Context context, final InstructionPoint.InstructionType type,
                                   final int sizeDp, final int exitNumber, final int circleColor) {
        return getIcon(context, type, sizeDp, exitNumber, circleColor, Badge.NONE);
    }

    public static Drawable getIcon(final Context context, final InstructionPoint.InstructionType type,
                                   final int sizeDp, final int exitNumber, final int circleColor,
                                   final Badge badge) {
        // With no turn angle, a roundabout glyph places its exit arm by counting exits.
        return getIcon(context, type, sizeDp, exitNumber, circleColor, badge, Double.NaN);
    }

    public static Drawable getIcon(final Context context, final InstructionPoint.InstructionType type,
                                   final int sizeDp, final int exitNumber, final int circleColor,
                                   final Badge badge, final double turnAngleDeg) {
        // The key uses the pixel size, so different dp sizes that convert to the same pixel count
        // share one entry.
        final int px = DisplayUtils.dp(sizeDp);
        final String key = iconCacheKey(type, px, exitNumber, circleColor, badge, turnAngleDeg);
        Drawable cached = cache.get(key);
        // On a hit, every caller gets the same Drawable instance.
        if (cached != null) return cached;
        Bitmap bmp = createIcon(px, type, exitNumber, circleColor, badge, turnAngleDeg);
        // The Resources passed here supply the display density that BitmapDrawable uses when
        // sizing the bitmap.
        BitmapDrawable drawable = new BitmapDrawable(
                context.getApplicationContext().getResources(), bmp);
        cache.put(key, drawable);
        return drawable;
    }

    // ── Bitmap API (cached) ───────────────────────────────────────────────────

    /** Default-aesthetic bitmap (badge=NONE). */
    public static Bitmap getIconBitmap(final int px, final InstructionPoint.InstructionType type, final int exitNumber) {
        return getIconBitmap(px, type, exitNumber, Double.NaN);
    }

    /**
     * Same as {@link #getIconBitmap(int, InstructionPoint.InstructionType, int)} but places a
     * roundabout's entry/exit arm at a relative turn angle (see {@link #createIcon}); non-roundabout
     * types ignore it.
     */
    public static Bitmap getIconBitmap(final int px, final InstructionPoint.InstructionType type, final int exitNumber,
                                       final double turnAngleDeg) {
        // The color and badge are always the defaults here, and the result goes into bitmapCache
        // rather than the Drawable cache.
        final String key = iconCacheKey(type, px, exitNumber, CIRCLE_COLOR_DEFAULT, Badge.NONE, turnAngleDeg);
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) return cached;
        Bitmap bmp = createIcon(px, type, exitNumber, CIRCLE_COLOR_DEFAULT, Badge.NONE, turnAngleDeg);
        bitmapCache.put(key, bmp);
        return bmp;
    }

    /**
     * Cache key. Roundabout icons also carry the traffic side and, at a real turn angle,
     * the angle bucketed to 5°.
     */
    private static String iconCacheKey(final InstructionPoint.InstructionType type, final int px, final int exitNumber,
                                       final int circleColor, final Badge badge, final double turnAngleDeg) {
        // name() is called on type and badge, so neither may be null. Example: RIGHT at 96 px with
        // exit 0, color 0 and no badge gives "RIGHT_96_0_0_NONE"; a color of 0xFF1A1A2E appears as
        // "ff1a1a2e".
        String key = type.name() + "_" + px + "_" + exitNumber + "_" + Integer.toHexString(circleColor) + "_" + badge.name();
        if (type == InstructionPoint.InstructionType.ROUNDABOUT) {
            // This is the same test as drivesOnLeft(), which createIcon uses when drawing, so the
            // side in the key always matches the mirrored glyph; without it, a change of traffic
            // side would return the old icon.
            final boolean leftHand = UnitUtils.isInitialized() && UnitUtils.getInstance().drivesOnLeft();
            key += leftHand ? "_L" : "_R";
            if (!Double.isNaN(turnAngleDeg)) {
                // The angle is rounded to a multiple of 5: 92 gives 18.4, rounded to 18, so
                // "_a90"; -37.5 gives -7.5, which Math.round takes to -7, so "_a-35". createIcon
                // still receives the exact angle, so the icon cached for a bucket is drawn with
                // the first angle seen in that bucket.
                key += "_a" + (Math.round((float) (turnAngleDeg / 5.0)) * 5);
            }
        }
        return key;
    }

    /** Drops all cached icons. */
    public static void clearCache() {
        // This only drops the maps' references; icons already handed out stay usable by whoever
        // holds them.
        cache.clear();
        bitmapCache.clear();
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    private static Bitmap createIcon(final int px,
                                     final InstructionPoint.InstructionType type,
                                     final int exitNumber,
                                     final int circleColorOverride,
                                     final Badge badge,
                                     final double turnAngleDeg) {
        // The bitmap is square and starts fully transparent, so the corners outside the disc stay
        // clear; px must be positive for createBitmap to succeed.
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float cx = px / 2f;
        float cy = px / 2f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // An override paints both fill and border in the same color, so the ring disappears and
        // one solid disc of radius 0.48 px remains.
        int fillColor   = circleColorOverride != CIRCLE_COLOR_DEFAULT
                ? circleColorOverride : COLOR_CIRCLE_FILL;
        int borderColor = circleColorOverride != CIRCLE_COLOR_DEFAULT
                ? circleColorOverride : COLOR_CIRCLE_BORDER;

        // Outer border ring
        p.setColor(borderColor);
        p.setStyle(Paint.Style.FILL);
        // The outer disc must be drawn before the inner one, which covers all but its rim.
        canvas.drawCircle(cx, cy, px * CIRCLE_OUTER_R, p);

        // Inner solid fill
        p.setColor(fillColor);
        canvas.drawCircle(cx, cy, px * CIRCLE_INNER_R, p);

        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);

        // The base arrow points up, and the canvas y axis points down, so positive rotations turn
        // it clockwise: 90 points right, -90 left, ±45 diagonally up, and ±135 diagonally down for
        // sharp turns.
        switch (type) {
            case LEFT:
                drawArrowRotated(canvas, px, p, -90f);
                break;
            case RIGHT:
                drawArrowRotated(canvas, px, p, 90f);
                break;
            case SLIGHT_LEFT:
                drawArrowRotated(canvas, px, p, -45f);
                break;
            case SLIGHT_RIGHT:
                drawArrowRotated(canvas, px, p, 45f);
                break;
            case SHARP_LEFT:
                p.setColor(COLOR_ARROW_ORANGE);
                drawArrowRotated(canvas, px, p, -135f);
                p.setColor(COLOR_ARROW);
                break;
            case SHARP_RIGHT:
                p.setColor(COLOR_ARROW_ORANGE);
                drawArrowRotated(canvas, px, p, 135f);
                p.setColor(COLOR_ARROW);
                break;
            case KEEP_LEFT:
                drawKeepArrow(canvas, px, p, true);
                break;
            case KEEP_RIGHT:
                drawKeepArrow(canvas, px, p, false);
                break;
            case U_TURN:
                drawUturnArrow(canvas, px, p);
                break;
            case ROUNDABOUT:
                // The traffic side is read at draw time with the same expression iconCacheKey
                // used, so the key and the drawing agree.
                drawRoundaboutArrow(canvas, px, p, exitNumber, drivesOnLeft(), turnAngleDeg);
                break;
            case STRAIGHT:
                drawArrowRotated(canvas, px, p, 0f);
                break;
            case EXIT_RIGHT:
                drawExitArrow(canvas, px, p, false);
                break;
            case EXIT_LEFT:
                drawExitArrow(canvas, px, p, true);
                break;
            case DESTINATION:
                drawDestinationFlag(canvas, px, p);
                break;
            // Covers UNKNOWN and any other type that has no case, drawing the straight-ahead
            // arrow.
            default:
                drawArrowRotated(canvas, px, p, 0f);
                break;
        }

        // The badge is drawn last so it overlaps the ring and glyph in the lower-right corner.
        if (badge != Badge.NONE) {
            drawCornerBadge(canvas, px, badge);
        }
        return bmp;
    }

    /** Corner overlay shown next to the turn glyph for STOP / GIVE_WAY instructions. */
    private static void drawCornerBadge(final Canvas canvas, final int px, final Badge badge) {
        // The badge is centred at 0.78 px with radius 0.20 px, so it reaches 0.98 px and stays
        // inside the bitmap; at px=100 it is centred at (78,78) with radius 20.
        final float radius = px * 0.20f;
        final float cx = px * 0.78f;
        final float cy = px * 0.78f;
        // A fresh Paint means the badge does not inherit the glyph paint's stroke style, width or
        // color.
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        switch (badge) {
            case STOP:
                drawStopBadge(canvas, paint, cx, cy, radius);
                break;
            case GIVE_WAY:
                drawGiveWayBadge(canvas, paint, cx, cy, radius);
                break;
            default:
                break;
        }
    }

    private static void drawStopBadge(final Canvas canvas, final Paint p, final float cx, final float cy, final float r) {
        // White octagonal ring with a red center, lettered STOP.
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_BADGE_WHITE);
        canvas.drawPath(buildOctagon(cx, cy, r), p);
        p.setColor(COLOR_BADGE_RED);
        // The red octagon at 0.86 r leaves a white rim of 0.14 r; at r=20 that is 2.8 px.
        canvas.drawPath(buildOctagon(cx, cy, r * 0.86f), p);

        p.setColor(COLOR_BADGE_WHITE);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(r * 0.55f);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative and descent positive, so (ascent+descent)/2 is the offset from the
        // baseline to the text's vertical middle; subtracting it centres the text on cy. For
        // example, ascent -11 and descent 3 give a baseline at cy+4.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("STOP", cx, baseline, p);
    }

    private static void drawGiveWayBadge(final Canvas canvas, final Paint p, final float cx, final float cy, final float r) {
        // Red down-pointing triangle with a smaller white one inside (give-way sign).
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_BADGE_RED);
        canvas.drawPath(buildDownTriangle(cx, cy, r), p);
        p.setColor(COLOR_BADGE_WHITE);
        // The vertex y offsets of -0.5r, -0.5r and +r average to zero, so both triangles share
        // their centroid at (cx,cy), and the smaller white one sits inside the red one, leaving a
        // red border.
        canvas.drawPath(buildDownTriangle(cx, cy, r * 0.66f), p);
    }

    private static Path buildOctagon(final float cx, final float cy, final float r) {
        Path path = new Path();
        final int sides = 8;
        for (int i = 0; i < sides; i++) {
            // Starting at -67.5° and stepping 45° puts vertices at ±22.5° from each axis; with y
            // pointing down, the vertices at -67.5° and -112.5° form a flat top edge, and the
            // opposite pair forms a flat bottom edge.
            double angle = Math.toRadians(-67.5 + i * 45.0);
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy + r * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    private static Path buildDownTriangle(final float cx, final float cy, final float r) {
        Path path = new Path();
        // The top edge is horizontal at cy-0.5r and spans cx±r, and the apex points down to cy+r.
        path.moveTo(cx - r, cy - r * 0.5f);
        path.lineTo(cx + r, cy - r * 0.5f);
        path.lineTo(cx, cy + r);
        path.close();
        return path;
    }

    private static void drawArrowRotated(Canvas canvas, int px, Paint p, float rotationDeg) {
        float cx = px / 2f;
        float cy = px / 2f;
        Path path = buildArrowPath(cx, cy, px);
        if (rotationDeg != 0f) {
            Matrix matrix = new Matrix();
            // The path rotates about the icon centre; at 90° the tip (cx, cy-0.28px) moves to
            // (cx+0.28px, cy).
            matrix.setRotate(rotationDeg, cx, cy);
            path.transform(matrix);
        }
        canvas.drawPath(path, p);
    }

    private static Path buildArrowPath(float cx, float cy, float size) {
        float tipY    = cy - size * ARROW_TIP_OFFSET;
        float midY    = cy + size * ARROW_MID_OFFSET;
        float bottomY = cy + size * ARROW_BOTTOM_OFFSET;
        float headHalf  = size * ARROW_HEAD_HALF_W;
        float shaftHalf = size * ARROW_SHAFT_HALF_W;

        Path path = new Path();
        // The outline runs from the tip to the right head corner, in to the shaft, down to the
        // tail, across, back up, out to the left head corner, and closes at the tip.
        path.moveTo(cx, tipY);
        path.lineTo(cx + headHalf, midY);
        path.lineTo(cx + shaftHalf, midY);
        path.lineTo(cx + shaftHalf, bottomY);
        path.lineTo(cx - shaftHalf, bottomY);
        path.lineTo(cx - shaftHalf, midY);
        path.lineTo(cx - headHalf, midY);
        path.close();
        return path;
    }

    private static void drawKeepArrow(Canvas canvas, int px, Paint p, boolean left) {
        float cx = px / 2f;
        float cy = px / 2f;
        // dir mirrors every x offset, so one routine draws both the left and right variants.
        float dir = left ? -1f : 1f;

        float fromX = cx;
        float fromY = cy + px * 0.22f;
        float toX   = cx + dir * px * 0.18f;
        float toY   = cy - px * 0.28f;

        p.setColor(0x55FFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(px * 0.09f);
        p.setStrokeCap(Paint.Cap.BUTT);
        // The faint line leans away from the arrow's side: for keep right at px=100 it runs from
        // (50,72) to (34,26), while the white arrow heads to (68,22).
        canvas.drawLine(fromX, fromY, fromX + dir * px * -0.16f, fromY + px * -0.46f, p);

        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);
        float hx = toX - fromX;
        float hy = toY - fromY;
        // (hux,huy) is the unit vector from base to tip; for keep right at px=100, hx=18 and
        // hy=-50, so hLen is about 53.1 and the unit vector is about (0.34,-0.94).
        float hLen = (float) Math.sqrt(hx * hx + hy * hy);
        float hux = hx / hLen, huy = hy / hLen;
        float ht = 0.45f;
        // The head base sits 45% of the way from base to tip, at about (58.1,49.5) in the example
        // above.
        float mx = fromX + hx * ht, my = fromY + hy * ht;
        float headHalf  = px * 0.14f;
        float shaftHalf = px * 0.05f;
        Path path = new Path();
        path.moveTo(toX, toY);
        // (huy,-hux) is perpendicular to the shaft, so each vertex pair is offset by the head or
        // shaft half-width on either side of the centre line.
        path.lineTo(mx + huy * headHalf,  my - hux * headHalf);
        path.lineTo(mx + huy * shaftHalf, my - hux * shaftHalf);
        path.lineTo(fromX + huy * shaftHalf, fromY - hux * shaftHalf);
        path.lineTo(fromX - huy * shaftHalf, fromY + hux * shaftHalf);
        path.lineTo(mx - huy * shaftHalf, my + hux * shaftHalf);
        path.lineTo(mx - huy * headHalf,  my + hux * headHalf);
        path.close();
        canvas.drawPath(path, p);
    }

    private static void drawUturnArrow(Canvas canvas, int px, Paint p) {
        float cx    = px / 2f;
        float cy    = px / 2f;
        float thick = px * 0.05f;
        float headHalf = px * 0.14f;
        float r = px * 0.12f;

        // The body is a band 2·thick wide around a centre line of radius r. At px=100: r=12,
        // thick=5, outer and inner radii 17 and 7, arc centre y=42, right leg bottom y=72, head
        // base y=68.4, tip y=78.
        float outerR = r + thick;
        float innerR = r - thick;
        float rightX = cx + r;
        float leftX  = cx - r;
        float bottomY = cy + px * 0.22f;
        float topY    = cy - px * 0.08f;
        float rightStraightTop    = topY + px * 0.20f;
        float rightStraightBottom = bottomY;
        float arrowTipY = topY + px * 0.36f;
        // The head base lies 40% of the way from rightStraightTop (y=62 at px=100) to the tip,
        // which shortens the left leg.
        float arrowBaseY = rightStraightTop + (arrowTipY - rightStraightTop) * 0.40f;

        RectF outerOval = new RectF(cx - outerR, topY - outerR, cx + outerR, topY + outerR);
        RectF innerOval = new RectF(cx - innerR, topY - innerR, cx + innerR, topY + innerR);

        p.setStyle(Paint.Style.FILL);
        Path body = new Path();
        body.moveTo(rightX + thick, rightStraightBottom);
        // rightX+thick equals cx+outerR, the arc's start point at 0°, so the line and arc join
        // without a gap.
        body.lineTo(rightX + thick, topY);
        // Android angles run clockwise from 3 o'clock, so a -180° sweep from 0° passes through
        // 270°, the top, to reach the left side.
        body.arcTo(outerOval, 0f, -180f, false);
        body.lineTo(leftX - thick, arrowBaseY);
        body.lineTo(leftX + thick, arrowBaseY);
        body.lineTo(leftX + thick, topY);
        // The inner arc retraces the same half circle in the opposite direction, clockwise from
        // 180° through the top back to 0°, which closes the band.
        body.arcTo(innerOval, 180f, 180f, false);
        body.lineTo(rightX - thick, rightStraightBottom);
        body.close();
        canvas.drawPath(body, p);

        Path head = new Path();
        // The head is a separate triangle, 28% of px wide at px=100, pointing down past the end of
        // the left leg.
        head.moveTo(leftX, arrowTipY);
        head.lineTo(leftX + headHalf, arrowBaseY);
        head.lineTo(leftX - headHalf, arrowBaseY);
        head.close();
        canvas.drawPath(head, p);
    }

    /**
     * @param turnAngleDeg the relative turn at the roundabout, or NaN when unknown; the exit arm
     *                     is placed according to that angle.
     */
    private static void drawRoundaboutArrow(Canvas canvas, int px, Paint p, int exitNumber, boolean leftHand,
                                            double turnAngleDeg) {
        float cx = px / 2f;
        // The ring centre is raised 0.03 px, so the entry arm ends at 0.47+0.18+0.13 = 0.78 of the
        // icon, or y=78 at px=100.
        float cy = px / 2f - px * 0.03f;
        float thick = px * 0.09f;
        float r = px * 0.18f;
        float armH = px * 0.13f;
        float outDist = px * 0.14f;
        float headLen = px * 0.11f;
        float headHalf = px * 0.085f;

        // An exit of 0 or below, such as the 0 from non-roundabout paths, counts as the first exit
        // and keeps the division below away from zero.
        int exits = Math.max(1, exitNumber);
        float sweep;
        if (!Double.isNaN(turnAngleDeg)) {
            // Real turn angle: right-hand traffic sweeps negatively by 180° minus the angle;
            // left-hand traffic sweeps positively by 180° plus the angle (clamped to 10°..350°).
            double turnDeg = Math.max(10.0, Math.min(350.0, leftHand ? 180.0 + turnAngleDeg : 180.0 - turnAngleDeg));
            // For right-hand traffic, angle 90 gives turnDeg 90, sweep -90 and an exit arm at 3
            // o'clock; angle 0 gives an arm at the top; angle -90 gives 9 o'clock. Left-hand
            // traffic with angle 90 sweeps +270 and reaches the same 3 o'clock point from the
            // other side. An angle of 180 would give 0 and is clamped to 10.
            sweep = leftHand ? (float) turnDeg : (float) -turnDeg;
        } else {
            // No angle available: count through the sector to the exit-th exit.
            float diff = Math.min(90f, 300f / exits) * exits;
            // diff is 90 per exit up to three exits (90, 180, 270) and 300 from four exits on, for
            // example 75×4 or 60×5. With right-hand traffic, exits 1 to 3 land at 3, 12 and 9
            // o'clock, and later exits at 150°, lower left.
            sweep = leftHand ? diff : -diff;
        }
        // 90° is the bottom of the ring, where the entry arm joins, so the arc and the exit
        // position are both measured from there.
        float exitDeg = 90f + sweep;
        while (exitDeg < 0f) exitDeg += 360f;
        while (exitDeg >= 360f) exitDeg -= 360f;
        float rad = (float) Math.toRadians(exitDeg);
        float dcx = (float) Math.cos(rad);
        // (dcx,dcy) is the unit vector from the ring centre out through the exit point, which
        // orients the exit arm and its arrowhead.
        float dcy = (float) Math.sin(rad);

        // Ghost ring (full circle)
        p.setColor(0x40FFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(thick);
        p.setStrokeCap(Paint.Cap.BUTT);
        // A faint full ring shows the whole roundabout behind the travelled arc.
        canvas.drawCircle(cx, cy, r, p);

        p.setColor(COLOR_ARROW);
        p.setStrokeCap(Paint.Cap.ROUND);
        // A negative sweep runs counter-clockwise on screen, from the bottom through the right
        // side, for right-hand traffic; a positive sweep runs clockwise. The round cap softens the
        // arc's ends.
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 90f, sweep, false, p);

        // Entry arm below the bottom of the circle
        float entryBottom = cy + r;
        p.setStrokeWidth(thick);
        p.setStrokeCap(Paint.Cap.BUTT);
        // The entry arm is a vertical stroke from armH below the ring up to its bottom point.
        canvas.drawLine(cx, entryBottom + armH, cx, entryBottom, p);

        // Exit arm
        float exitJunctionX = cx + r * dcx;
        float exitJunctionY = cy + r * dcy;
        // The exit arm continues outward along the exit direction for outDist beyond the ring.
        float exitTipX = exitJunctionX + outDist * dcx;
        float exitTipY = exitJunctionY + outDist * dcy;
        p.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(exitJunctionX, exitJunctionY, exitTipX, exitTipY, p);

        p.setStyle(Paint.Style.FILL);
        Path arrow = new Path();
        float ux = headLen * dcx, uy = headLen * dcy;
        // The head's point lies 0.3 headLen beyond the arm tip and its base 0.4 headLen behind,
        // with half-width headHalf along (-dcy,dcx). At px=100 with the exit at 3 o'clock: arm tip
        // x=82, point x=85.3, base x=77.6, base corners at y=47±8.5.
        float bx = exitTipX - ux * 0.4f, by = exitTipY - uy * 0.4f;
        arrow.moveTo(exitTipX + ux * 0.3f, exitTipY + uy * 0.3f);
        arrow.lineTo(bx + (-dcy * headHalf), by + (dcx * headHalf));
        arrow.lineTo(bx - (-dcy * headHalf), by - (dcx * headHalf));
        arrow.close();
        canvas.drawPath(arrow, p);
    }

    private static boolean drivesOnLeft() {
        // Returns false while UnitUtils is not initialised, so right-hand traffic is the default.
        return UnitUtils.isInitialized() && UnitUtils.getInstance().drivesOnLeft();
    }

    private static void drawReverseArrowhead(Canvas canvas, int px, Paint p,
                                             float pointingAwayFromX, float pointingAwayFromY,
                                             float tipX, float tipY) {
        float headLen  = px * 0.14f;
        float headHalf = px * 0.12f;
        float dx = tipX - pointingAwayFromX;
        float dy = tipY - pointingAwayFromY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // The direction runs from the reference point to the tip; if they coincide there is no
        // direction, and the method returns before dividing by zero.
        if (len <= 0) return;
        float ux = dx / len, uy = dy / len;
        Path path = new Path();
        // The point lies 0.15 headLen past the tip and the base 0.7 headLen behind it; the full
        // base width is headHalf.
        path.moveTo(tipX + ux * headLen * 0.15f, tipY + uy * headLen * 0.15f);
        path.lineTo(tipX - ux * headLen * 0.7f + (-uy * headHalf / 2f),
                tipY - uy * headLen * 0.7f + (ux * headHalf / 2f));
        path.lineTo(tipX - ux * headLen * 0.7f - (-uy * headHalf / 2f),
                tipY - uy * headLen * 0.7f - (ux * headHalf / 2f));
        path.close();
        canvas.drawPath(path, p);
    }

    private static void drawExitArrow(Canvas canvas, int px, Paint p, boolean left) {
        float cx = px / 2f;
        float cy = px / 2f;
        float dir = left ? -1f : 1f;
        float fromX = cx;
        float fromY = cy + px * 0.22f;
        // The same head-and-shaft construction as drawKeepArrow, but with the tip farther out:
        // (cx±0.24px, cy-0.24px), or (74,26) for exit right at px=100.
        float toX   = cx + dir * px * 0.24f;
        float toY   = cy - px * 0.24f;

        p.setColor(0x55FFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(px * 0.09f);
        p.setStrokeCap(Paint.Cap.BUTT);
        // The faint through-road runs straight up from (cx, cy+0.22px) to (cx, cy-0.28px), behind
        // the diagonal exit arrow.
        canvas.drawLine(fromX, fromY, fromX, fromY - px * 0.50f, p);

        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);
        float hx = toX - fromX;
        float hy = toY - fromY;
        float hLen = (float) Math.sqrt(hx * hx + hy * hy);
        float hux = hx / hLen, huy = hy / hLen;
        float ht = 0.45f;
        float mx = fromX + hx * ht, my = fromY + hy * ht;
        float headHalf  = px * 0.14f;
        float shaftHalf = px * 0.05f;
        Path path = new Path();
        path.moveTo(toX, toY);
        path.lineTo(mx + huy * headHalf,  my - hux * headHalf);
        path.lineTo(mx + huy * shaftHalf, my - hux * shaftHalf);
        path.lineTo(fromX + huy * shaftHalf, fromY - hux * shaftHalf);
        path.lineTo(fromX - huy * shaftHalf, fromY + hux * shaftHalf);
        path.lineTo(mx - huy * shaftHalf, my + hux * shaftHalf);
        path.lineTo(mx - huy * headHalf,  my + hux * headHalf);
        path.close();
        canvas.drawPath(path, p);
    }

    private static void drawDestinationFlag(Canvas canvas, int px, Paint p) {
        float cx = px / 2f;
        float cy = px / 2f;
        float poleBottom = cy + px * 0.22f;
        float poleTop    = cy - px * 0.24f;
        float poleX      = cx - px * 0.10f;
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(px * 0.04f);
        p.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(poleX, poleBottom, poleX, poleTop, p);

        // Both sizes scale with px: flagW is 0.32px/3 and flagH is 0.26px/2, so at px=100 the 3×2
        // grid covers x 40..72 and y 26..52, with cells about 10.67 by 13 px.
        float flagW = (poleBottom - poleX) / 3f;
        float flagH = (cy + px * 0.02f - poleTop) / 2f;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // Cells alternate by the parity of row+col, so the top-left cell is white and its
                // neighbours are dark grey.
                boolean filled = (row + col) % 2 == 0;
                float fx0 = poleX + col * flagW;
                float fy0 = poleTop + row * flagH;
                p.setColor(filled ? 0xFFFFFFFF : 0xFF444444);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(fx0, fy0, fx0 + flagW, fy0 + flagH, p);
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static InstructionPoint.InstructionType getTypeFromName(String name) {
        // A null name gives UNKNOWN, which createIcon draws as the straight arrow.
        if (name == null) return InstructionPoint.InstructionType.UNKNOWN;
        // A string switch compares with equals, so matching is exact and case-sensitive; "Left" or
        // "left " fall through to UNKNOWN.
        switch (name) {
            case "left":             return InstructionPoint.InstructionType.LEFT;
            case "right":            return InstructionPoint.InstructionType.RIGHT;
            case "slight left":      return InstructionPoint.InstructionType.SLIGHT_LEFT;
            case "slight right":     return InstructionPoint.InstructionType.SLIGHT_RIGHT;
            case "sharp left":       return InstructionPoint.InstructionType.SHARP_LEFT;
            case "sharp right":      return InstructionPoint.InstructionType.SHARP_RIGHT;
            case "keep left":        return InstructionPoint.InstructionType.KEEP_LEFT;
            case "keep right":       return InstructionPoint.InstructionType.KEEP_RIGHT;
            case "u-turn":           return InstructionPoint.InstructionType.U_TURN;
            case "straight":         return InstructionPoint.InstructionType.STRAIGHT;
            case "exit right":       return InstructionPoint.InstructionType.EXIT_RIGHT;
            case "exit left":        return InstructionPoint.InstructionType.EXIT_LEFT;
            case "destination":
            case "Route Destination":
            case "finish":           return InstructionPoint.InstructionType.DESTINATION;
            default:
                // Any text that starts with "Take exit", such as "Take exit 3", counts as a
                // roundabout, and its number is read separately by parseExitNumber.
                if (name.startsWith("Take exit")) return InstructionPoint.InstructionType.ROUNDABOUT;
                return InstructionPoint.InstructionType.UNKNOWN;
        }
    }

    private static int parseExitNumber(String instruction) {
        if (instruction == null) return 1;
        try {
            // Every non-digit is removed and the remaining digits are joined, so "Take exit 2"
            // yields 2 but "Take exit 2 to route 45" yields 245.
            String digits = instruction.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                int n = Integer.parseInt(digits);
                // "0" or a digit run too long for an int (the NumberFormatException is caught)
                // falls back to exit 1, as does text with no digits.
                if (n >= 1) return n;
            }
        } catch (NumberFormatException ignored) {}
        return 1;
    }
}
