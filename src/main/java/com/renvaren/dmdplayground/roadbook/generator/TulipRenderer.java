/*
 * Turns route geometry into small tulip images for roadbook entries. renderToBase64 projects the
 * before and after paths into local metres around the junction, turns them so the arrival heading
 * points up, scales them to fit the square, and draws the approach with a start dot and the exit
 * with an arrowhead. renderRoundaboutToBase64 needs no geometry and draws a fixed ring layout from
 * an exit angle or number. Both share the paint helpers and drawArrowHead. Both end in toBase64,
 * which encodes the bitmap as PNG and recycles it.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Draws tulip diagrams for generated roadbook entries and returns them as base64 PNG, the
 * format OpenRally files carry in {@code openrally:tulip}.
 *
 * <p>The road is drawn in black on an opaque white square: the roadbook list turns light pixels
 * transparent by day and inverts the image at night, so white must stay the background. The
 * direction of arrival always points up: the approach starts with a dot at the bottom and the
 * way out ends in an arrowhead.
 */
public final class TulipRenderer {

    /** Converts dp to pixels; {@code DisplayUtils::dp} fits. */
    public interface DpConverter {
        /**
         * Every size constant below goes through this converter, so the image edge, line widths,
         * dot and arrow scale together with density.
         */
        float dp(float dp);
    }

    /** Edge of the square image, in dp. */
    private static final float SIZE_DP = 96f;
    /** Share of the half edge the drawing may use. */
    private static final float DRAW_RADIUS = 0.84f;
    private static final float ROAD_WIDTH_DP = 5f;
    private static final float START_DOT_DP = 5f;
    private static final float ARROW_LEN_DP = 14f;
    private static final float ARROW_HALF_WIDTH_DP = 8f;
    /** Smallest extent drawn full size, so a very short path is not blown up. */
    private static final double MIN_EXTENT_M = 20.0;
    /**
     * Metres per degree of latitude. rotate scales longitude differences by cos(latitude), a flat
     * projection that holds over the short distances of one tulip.
     */
    private static final double METERS_PER_DEG = 111_320.0;

    private TulipRenderer() { }

    /**
     * Tulip of an ordinary junction.
     *
     * @param before            path leading to the junction (last point = junction)
     * @param after             path leaving the junction (first point = junction)
     * @param inboundBearingDeg direction of arrival, drawn pointing up
     * @return base64 PNG, or null when there is no way out to draw
     */
    public static String renderToBase64(List<GpxPoint> before, List<GpxPoint> after,
                                        double inboundBearingDeg, DpConverter dp) {
        // The way out needs two points to form a line and give the arrowhead a direction. A null
        // or short before list is allowed.
        if (after == null || after.size() < 2) return null;
        GpxPoint origin = after.get(0);
        double lat0 = origin.getLat();
        double lon0 = origin.getLon();
        // Computed once at the junction's latitude and reused for every point.
        double cosLat = Math.cos(Math.toRadians(lat0));
        double th = Math.toRadians(inboundBearingDeg);
        double cosT = Math.cos(th);
        double sinT = Math.sin(th);

        int nb = before != null ? before.size() : 0;
        double[][] in = new double[nb][];
        double[][] out = new double[after.size()][];
        // Largest absolute coordinate, in metres, over both paths and both axes, never below
        // MIN_EXTENT_M. It maps to DRAW_RADIUS of the half edge, so the farthest point lands just
        // inside the image.
        double extent = MIN_EXTENT_M;
        for (int i = 0; i < nb; i++) {
            in[i] = rotate(before.get(i), lat0, lon0, cosLat, cosT, sinT);
            extent = Math.max(extent, Math.max(Math.abs(in[i][0]), Math.abs(in[i][1])));
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = rotate(after.get(i), lat0, lon0, cosLat, cosT, sinT);
            extent = Math.max(extent, Math.max(Math.abs(out[i][0]), Math.abs(out[i][1])));
        }

        int size = Math.max(1, Math.round(dp.dp(SIZE_DP)));
        float c = size / 2f;
        // Example at 2 px per dp: the image is 192 px and c = 96, so 96 × 0.84 = 80.64 px covers
        // the extent. A 10 m path keeps the 20 m floor, giving 4.03 px per metre. A path reaching
        // 100 m gets 0.81 px per metre.
        float scale = (float) (c * DRAW_RADIUS / extent);

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint road = roadPaint(dp);
        Paint fill = fillPaint();

        // Approach: the given path, or a straight stem from the bottom when there is none.
        Path approach = new Path();
        float startX, startY;
        // With one point or none there is no line to draw, so a straight stem from the bottom to
        // the centre stands in. A single before point is projected but otherwise unused.
        if (nb >= 2) {
            startX = c + (float) in[0][0] * scale;
            // Screen y grows downwards while projected y points up, hence the subtraction here and
            // at every other point.
            startY = c - (float) in[0][1] * scale;
            approach.moveTo(startX, startY);
            for (int i = 1; i < nb; i++) {
                approach.lineTo(c + (float) in[i][0] * scale, c - (float) in[i][1] * scale);
            }
        } else {
            startX = c;
            // Bottom end of the stem, at the same distance from the centre as a point at the full
            // extent.
            startY = c + c * DRAW_RADIUS;
            approach.moveTo(startX, startY);
            approach.lineTo(c, c);
        }
        canvas.drawPath(approach, road);
        // Drawn after the path so the dot sits on top of the line's round cap.
        canvas.drawCircle(startX, startY, dp.dp(START_DOT_DP), fill);

        // Way out, ending in an arrowhead along its last segment.
        Path exit = new Path();
        exit.moveTo(c + (float) out[0][0] * scale, c - (float) out[0][1] * scale);
        for (int i = 1; i < out.length; i++) {
            exit.lineTo(c + (float) out[i][0] * scale, c - (float) out[i][1] * scale);
        }
        canvas.drawPath(exit, road);
        int last = out.length - 1;
        int prev = last - 1;
        // Walk back over repeated points so the arrowhead has a direction.
        while (prev > 0 && out[prev][0] == out[last][0] && out[prev][1] == out[last][1]) prev--;
        float ex = c + (float) out[last][0] * scale;
        float ey = c - (float) out[last][1] * scale;
        float px = c + (float) out[prev][0] * scale;
        float py = c - (float) out[prev][1] * scale;
        // Drawn after the exit path so the filled triangle covers the end of the line.
        drawArrowHead(canvas, px, py, ex, ey, dp, fill);

        return toBase64(bmp);
    }

    /**
     * Tulip of a roundabout: approach from the bottom, the ring, and the exit arm; the arrow
     * runs round the ring in the traffic's direction (anticlockwise for right-hand traffic).
     *
     * @param exitNumber      1-based exit, 0 when unknown
     * @param turnAngleDeg    signed angle between arrival and exit (positive = right), NaN when
     *                        unknown; it wins over the exit number
     * @return base64 PNG, or null when the image cannot be encoded
     */
    public static String renderRoundaboutToBase64(int exitNumber, boolean leftHandTraffic,
                                                  double turnAngleDeg, DpConverter dp) {
        double exitBearing;
        // An infinite angle is treated like NaN and falls through to the exit number.
        if (!Double.isNaN(turnAngleDeg) && !Double.isInfinite(turnAngleDeg)) {
            exitBearing = turnAngleDeg;
        } else if (exitNumber > 0) {
            // Exits taken a quarter turn apart: first exit right (left in left-hand traffic),
            // second straight on, third left, fourth back.
            double step = leftHandTraffic ? -90.0 : 90.0;
            // Bearings here are relative to the arrival: 0 is straight on, clockwise positive.
            // Right-hand traffic, step 90: exit 1 gives 90, exit 2 gives 0, exit 3 gives -90, exit
            // 4 gives -180. Left-hand traffic, step -90: exit 1 gives -90 and exit 3 gives 90.
            exitBearing = step - (exitNumber - 1) * step;
        } else {
            exitBearing = 0.0;
        }
        // Brings any angle into [0, 360), since Java's % keeps the sign of the dividend. Examples:
        // -90 becomes 270 and 450 becomes 90.
        exitBearing = ((exitBearing % 360.0) + 360.0) % 360.0;

        int size = Math.max(1, Math.round(dp.dp(SIZE_DP)));
        float c = size / 2f;
        float outer = c * DRAW_RADIUS;
        float ring = outer * 0.42f;

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint road = roadPaint(dp);
        Paint fill = fillPaint();
        Paint thin = roadPaint(dp);
        thin.setStrokeWidth(Math.max(1f, dp.dp(ROAD_WIDTH_DP) / 2.5f));

        // The ring itself in a thin line.
        canvas.drawCircle(c, c, ring, thin);

        // Approach stem from the bottom edge to the ring, with the start dot.
        float startY = c + outer;
        canvas.drawLine(c, startY, c, c + ring, road);
        canvas.drawCircle(c, startY, dp.dp(START_DOT_DP), fill);

        // Travel round the ring from the entry (bottom) to the exit.
        double sweep = leftHandTraffic
                ? (exitBearing - 180.0 + 360.0) % 360.0
                : (180.0 - exitBearing + 360.0) % 360.0;
        if (sweep == 0.0) sweep = 360.0;
        RectF oval = new RectF(c - ring, c - ring, c + ring, c + ring);
        // Canvas angles: 0 at three o'clock, clockwise positive; the entry is at 90.
        canvas.drawArc(oval, 90f, (float) (leftHandTraffic ? sweep : -sweep), false, road);

        // Exit arm from the ring outwards, ending in the arrowhead.
        double b = Math.toRadians(exitBearing);
        // Bearing 0 is straight up: x grows with sin and y shrinks with cos. Bearing 90 therefore
        // puts the point to the right of the centre.
        float rx = c + (float) (Math.sin(b) * ring);
        float ry = c - (float) (Math.cos(b) * ring);
        float ox = c + (float) (Math.sin(b) * outer);
        float oy = c - (float) (Math.cos(b) * outer);
        canvas.drawLine(rx, ry, ox, oy, road);
        // The direction runs from the ring point to the outer point, so the arrowhead points
        // outwards at the outer end.
        drawArrowHead(canvas, rx, ry, ox, oy, dp, fill);

        return toBase64(bmp);
    }

    /** Local metres of a point, turned so the arrival direction points up: {x right, y up}. */
    private static double[] rotate(GpxPoint p, double lat0, double lon0, double cosLat,
                                   double cosT, double sinT) {
        // Longitude degrees shrink with latitude, so x is scaled by cosLat before both offsets use
        // the same metres-per-degree factor.
        double x = (p.getLon() - lon0) * cosLat * METERS_PER_DEG;
        double y = (p.getLat() - lat0) * METERS_PER_DEG;
        // Rotates by the arrival bearing so that direction maps to {0, 1}. Example for bearing 90:
        // a point 10 m east, {10, 0}, becomes {0, 10}, straight up.
        return new double[]{x * cosT - y * sinT, x * sinT + y * cosT};
    }

    private static Paint roadPaint(DpConverter dp) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp.dp(ROAD_WIDTH_DP));
        // Round caps and joins smooth the corners where sampled track points meet, as well as the
        // stem ends.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    private static Paint fillPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    /** Filled triangle with its tip at (tx, ty), pointing away from (fx, fy). */
    private static void drawArrowHead(Canvas canvas, float fx, float fy, float tx, float ty,
                                      DpConverter dp, Paint fill) {
        double len = Math.hypot(tx - fx, ty - fy);
        if (len <= 0) return;
        // Unit vector of the last segment. It sets the length along the segment and, turned a
        // quarter, the half width.
        float ux = (float) ((tx - fx) / len);
        float uy = (float) ((ty - fy) / len);
        float al = dp.dp(ARROW_LEN_DP);
        float aw = dp.dp(ARROW_HALF_WIDTH_DP);
        float bx = tx - ux * al;
        float by = ty - uy * al;
        Path head = new Path();
        // The tip sits 0.3 of the arrow length beyond (tx, ty), so the head reaches past the road
        // line's end; the base sits a full length behind the end. Example pointing up (ux 0, uy
        // -1) with a 14 dp length: the tip is 4.2 dp above the end and the base 14 dp below it.
        head.moveTo(tx + ux * al * 0.3f, ty + uy * al * 0.3f);
        // (-uy, ux) is perpendicular to the direction. The two base corners lie aw either side of
        // the base point along it.
        head.lineTo(bx - uy * aw, by + ux * aw);
        head.lineTo(bx + uy * aw, by - ux * aw);
        head.close();
        canvas.drawPath(head, fill);
    }

    private static String toBase64(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // The bitmap is recycled whether or not encoding worked. Only the returned string
        // survives.
        bmp.recycle();
        if (!ok) return null;
        // NO_WRAP yields a single unbroken line, suitable as the text of one XML element.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
