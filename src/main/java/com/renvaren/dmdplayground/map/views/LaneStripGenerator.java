/*
 * Draws a lane guidance strip into a Bitmap, one square cell per lane, and keeps each result in a
 * static map so repeat requests return the same Bitmap. getStrip works out which lanes are active
 * for the turn type through computeActiveLanes and wantedTokensFor, builds a cache key, and on a
 * miss draws each cell with drawLaneArrows. Active cells get a single arrow: a peel-off curve when
 * exitDirectionSign gives a side, otherwise a straight one. Inactive cells draw one dimmed arrow
 * per ";"-separated token. The drawing helpers share one Paint, and the stroke-based ones restore
 * its style, stroke width, cap and join before returning, so later calls see it in FILL style.
 */
package com.renvaren.dmdplayground.map.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a lane guidance strip: one square cell per lane, active lane(s) in
 * full white and the other lanes dimmed. Built strips are cached by lane
 * tokens, active state and exit side.
 */
public final class LaneStripGenerator {

    private LaneStripGenerator() {}

    /**
     * Active arrows are opaque white; inactive ones are the same white at alpha 0x55, about one
     * third opacity.
     */
    private static final int COLOR_ARROW_ACTIVE   = 0xFFFFFFFF;
    private static final int COLOR_ARROW_INACTIVE = 0x55FFFFFF;

    /**
     * Shared by all calls and keyed by the string built in getStrip; it gains one entry per
     * distinct key and loses entries only through clearCache.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    /**
     * Build (or fetch cached) lane strip bitmap.
     *
     * @param lanes     per-lane arrow tokens; fewer than two lanes gives null
     * @param turnType  the manoeuvre's turn type (decides which lanes are active)
     * @param laneWidthDp width per lane in dp
     * @return bitmap of size (lanes.size()*laneWidthDpPx) x laneWidthDpPx
     */
    public static Bitmap getStrip(List<String> lanes, String turnType,
                                  int laneWidthDp) {
        // With fewer than two lanes nothing is drawn or cached and the caller gets null.
        if (lanes == null || lanes.size() < 2) return null;
        int laneWPx = DisplayUtils.dp(laneWidthDp);
        int totalW = laneWPx * lanes.size();

        // The active flags go into the key because the same lane tokens render differently for
        // different turns.
        boolean[] activeLanes = computeActiveLanes(lanes, turnType);

        StringBuilder keyBuilder = new StringBuilder(64);
        keyBuilder.append(laneWPx).append('|');
        for (String lane : lanes) keyBuilder.append(lane).append(',');
        keyBuilder.append('|');
        for (boolean active : activeLanes) keyBuilder.append(active ? '1' : '0');
        keyBuilder.append('|').append(exitDirectionSign(turnType));
        // The key holds the pixel width, every lane string, the active flags and the exit side.
        // For example, 80 px with lanes "left" and "through", only the first active and a left
        // turn gives "80|left,through,|10|-1.0".
        String key = keyBuilder.toString();

        // A hit returns the very Bitmap drawn earlier, so drawing on a returned strip would change
        // what later callers get.
        Bitmap cached = CACHE.get(key);
        if (cached != null) return cached;

        // The height equals one lane width, so each cell is square; for example, 3 lanes at 80 px
        // give a 240 x 80 bitmap.
        Bitmap bmp = Bitmap.createBitmap(totalW, laneWPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // FILL is the style the stroke helpers restore, and drawUTurn draws with the paint
        // unchanged, so it depends on this setting.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < lanes.size(); i++) {
            int xLeft = i * laneWPx;
            drawLaneArrows(canvas, paint, xLeft, 0, laneWPx, laneWPx, lanes.get(i), activeLanes[i], turnType);
        }

        CACHE.put(key, bmp);
        return bmp;
    }

    /**
     * Determine which lanes are "active" for this turn.
     *
     * A lane is active when one of its tokens matches a token wanted for the
     * turn type. Fallback: left-most lane for left turns, right-most for right
     * turns.
     */
    private static boolean[] computeActiveLanes(List<String> lanes, String turnType) {
        // Matching splits each lane on ";", trims each token and compares it ignoring case, and a
        // lane stops at its first match. For "slight left" with lanes "left;through", "through"
        // and "right", only lane 0 matches.
        int n = lanes.size();
        boolean[] active = new boolean[n];
        String[] tokens = wantedTokensFor(turnType);
        // Null or unrecognised turn types, including "Take exit ..." ones, give no wanted tokens,
        // so no lane is active and the fallback below is skipped.
        if (tokens.length == 0) return active;

        for (int i = 0; i < lanes.size(); i++) {
            String raw = lanes.get(i);
            if (raw == null) continue;
            String[] laneTokens = raw.split(";");
            for (String t : laneTokens) {
                t = t.trim();
                for (String wanted : tokens) {
                    if (t.equalsIgnoreCase(wanted)) {
                        active[i] = true;
                        break;
                    }
                }
                if (active[i]) break;
            }
        }

        boolean anyActive = false;
        for (boolean a : active) if (a) { anyActive = true; break; }
        if (anyActive) return active;

        // This is reached only when nothing matched, and turnType is non-null here because a null
        // one returned above. For "keep right" with lanes "through" and "through", neither lane
        // has slight_right or right, so the last lane is marked. Straight and u-turn get no
        // fallback.
        if (n > 0) {
            switch (turnType) {
                case "left": case "sharp left": case "slight left":
                case "exit left": case "keep left":
                    active[0] = true;
                    break;
                case "right": case "sharp right": case "slight right":
                case "exit right": case "keep right":
                    active[n - 1] = true;
                    break;
            }
        }
        return active;
    }

    /**
     * Each turn type maps to the lane tokens that can serve it, exact token first; the left and
     * right families here match the cases the fallback and exitDirectionSign handle.
     */
    private static String[] wantedTokensFor(String turnType) {
        if (turnType == null) return new String[0];
        switch (turnType) {
            case "left":         return new String[]{"left", "sharp_left", "slight_left"};
            case "sharp left":   return new String[]{"sharp_left", "left"};
            case "slight left":  return new String[]{"slight_left", "left"};
            case "right":        return new String[]{"right", "sharp_right", "slight_right"};
            case "sharp right":  return new String[]{"sharp_right", "right"};
            case "slight right": return new String[]{"slight_right", "right"};
            case "u-turn":       return new String[]{"reverse"};
            case "straight":     return new String[]{"through", "none"};
            case "exit left":    return new String[]{"slight_left", "left"};
            case "exit right":   return new String[]{"slight_right", "right"};
            case "keep left":    return new String[]{"slight_left", "left"};
            case "keep right":   return new String[]{"slight_right", "right"};
            default:
                if (turnType.startsWith("Take exit")) {
                    return new String[0];
                }
                return new String[0];
        }
    }

    /**
     * A lane counts as unusable when it is null or every trimmed token is "none"; "none;left" is
     * usable.
     */
    private static boolean isUnusableLane(String lane) {
        if (lane == null) return true;
        for (String t : lane.split(";")) {
            if (!"none".equalsIgnoreCase(t.trim())) return false;
        }
        return true;
    }

    private static void drawLaneArrows(Canvas canvas, Paint paint, int xLeft, int yTop,
                                       int w, int h, String lane, boolean active,
                                       String turnType) {
        // The colour is set before the early return, so it is set even for cells left blank.
        paint.setColor(active ? COLOR_ARROW_ACTIVE : COLOR_ARROW_INACTIVE);

        // Null, empty or all-"none" lanes leave their cell transparent, even when active.
        if (lane == null || lane.isEmpty() || isUnusableLane(lane)) return;

        float cx = xLeft + w / 2f;
        float cy = yTop + h / 2f;
        float size = h * 0.96f;

        // Active cells ignore their own tokens and show the manoeuvre: a peel-off arrow for the
        // left and right families, otherwise a plain upward arrow, which u-turns also get.
        if (active) {
            float sign = exitDirectionSign(turnType);
            if (sign != 0f) {
                drawPeelOffArrow(canvas, paint, cx, cy, size, sign);
            } else {
                drawAngledArrow(canvas, paint, cx, cy, size, 0f, false);
            }
        } else {
            String[] tokens = lane.split(";");
            int count = tokens.length;
            // Several tokens share the cell in equal sub-columns at 78% scale; with w = 80 and two
            // tokens the arrows are centred 20 and 60 px into the cell.
            float scale = count == 1 ? 1.0f : 0.78f;
            for (int i = 0; i < count; i++) {
                float ax = xLeft + (i + 0.5f) * w / count;
                drawArrowToken(canvas, paint, ax, cy, size * scale, tokens[i].trim());
            }
        }
    }

    /**
     * Gives +1 for right-hand turn types, -1 for left-hand ones and 0 for everything else,
     * including null; the value chooses the peel-off side and is also part of the cache key.
     */
    private static float exitDirectionSign(String turnType) {
        if (turnType == null) return 0f;
        switch (turnType) {
            case "right":
            case "sharp right":
            case "slight right":
            case "keep right":
            case "exit right":
                return 1f;
            case "left":
            case "sharp left":
            case "slight left":
            case "keep left":
            case "exit left":
                return -1f;
            default:
                return 0f;
        }
    }

    /**
     * Draw the peel-off exit arrow: a curved shaft that sweeps up and bends to
     * one side, ending in a triangular arrowhead. {@code sign} is the bend side:
     * +1 = right, -1 = left.
     */
    private static void drawPeelOffArrow(Canvas canvas, Paint paint,
                                         float cx, float cy, float size,
                                         float sign) {
        Paint.Style oldStyle = paint.getStyle();
        float oldStroke = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();

        // The curve runs from a tail below centre, through a control point straight above it, to a
        // tip moved sideways by 0.38 size and up by 0.40 size.
        float tailY = cy + size * 0.44f;
        float ctrlY = cy + size * 0.05f;
        float tipX = cx + sign * size * 0.38f;
        float tipY = cy - size * 0.40f;
        // The shaft stops at t = 0.78 along the quadratic curve; the head's base
        // starts there and runs on to the tip.
        float t = 0.78f;
        float u = 1f - t;
        // This is the quadratic Bezier point u²·P0 + 2ut·P1 + t²·P2 at t = 0.78, where P0 is the
        // tail, P1 the control point and P2 the tip.
        float endX = u * u * cx + 2f * u * t * cx + t * t * tipX;
        float endY = u * u * tailY + 2f * u * t * ctrlY + t * t * tipY;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);   // flat, so the curve stops cleanly
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size * 0.18f);

        Path shaft = new Path();
        shaft.moveTo(cx, tailY);
        shaft.quadTo(cx, ctrlY, endX, endY);
        canvas.drawPath(shaft, paint);

        // Head along the curve's tangent at the shaft's end.
        float dx = 1.56f * (tipX - cx);
        float dy = 0.44f * (ctrlY - tailY) + 1.56f * (tipY - ctrlY);
        float mag = (float) Math.sqrt(dx * dx + dy * dy);
        // Normalising gives a unit direction, and (px, py) is that direction turned a right angle,
        // so the head base spreads halfW either side of the shaft end; the check avoids dividing
        // by zero.
        if (mag > 0f) { dx /= mag; dy /= mag; }
        float px = -dy, py = dx;
        float halfW = size * 0.22f;

        paint.setStyle(Paint.Style.FILL);
        Path head = new Path();
        head.moveTo(tipX, tipY);
        head.lineTo(endX + px * halfW, endY + py * halfW);
        head.lineTo(endX - px * halfW, endY - py * halfW);
        head.close();
        canvas.drawPath(head, paint);

        // Restoring leaves the shared paint as the caller had it, which drawUTurn relies on.
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
    }

    private static void drawArrowToken(Canvas canvas, Paint paint, float cx, float cy,
                                       float size, String token) {
        // Unknown tokens fall through to a straight arrow, and so do null ones, which lower turns
        // into "". Angles are in degrees about the given centre; with Android's downward y axis a
        // positive angle turns clockwise, so -90 points left.
        switch ((lower(token))) {
            case "sharp_left":   drawAngledArrow(canvas, paint, cx, cy, size, -135, false); break;
            case "slight_left":  drawAngledArrow(canvas, paint, cx, cy, size,  -45, false); break;
            case "left":         drawAngledArrow(canvas, paint, cx, cy, size,  -90, false); break;
            case "sharp_right":  drawAngledArrow(canvas, paint, cx, cy, size,  135, false); break;
            case "slight_right": drawAngledArrow(canvas, paint, cx, cy, size,   45, false); break;
            case "right":        drawAngledArrow(canvas, paint, cx, cy, size,   90, false); break;
            case "reverse":      drawUTurn(canvas, paint, cx, cy, size); break;
            case "through": case "none":
                                 drawAngledArrow(canvas, paint, cx, cy, size,    0, false); break;
            case "merge_to_left":  drawAngledArrow(canvas, paint, cx, cy, size, -45, true);  break;
            case "merge_to_right": drawAngledArrow(canvas, paint, cx, cy, size,  45, true);  break;
            default:             drawAngledArrow(canvas, paint, cx, cy, size,    0, false); break;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static void drawAngledArrow(Canvas canvas, Paint paint, float cx, float cy,
                                        float size, float angleDeg, boolean curved) {
        Paint.Style oldStyle = paint.getStyle();
        float oldStroke = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();

        // The arrow is built pointing up: the shaft runs from 0.44 size below centre to 0.08 above
        // it, and the triangle runs from that level to a point 0.44 above centre.
        float lineEndY = cy + size * 0.44f;
        float tipY = cy - size * 0.08f;
        float headBaseY = cy - size * 0.44f;
        float headHalfW = size * 0.26f;
        float curveOffset = size * 0.20f;

        Matrix rot = null;
        // A zero angle skips the matrix and leaves the paths as built.
        if (angleDeg != 0) {
            rot = new Matrix();
            rot.setRotate(angleDeg, cx, cy);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size * 0.18f);

        Path line = new Path();
        line.moveTo(cx, lineEndY);
        // A curved shaft bends left by 0.2 size on its way up, and the rotation is applied to it
        // and to the head afterwards.
        if (curved) {
            line.quadTo(cx, cy + size * 0.10f, cx - curveOffset, tipY);
        } else {
            line.lineTo(cx, tipY);
        }
        if (rot != null) line.transform(rot);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        Path head = new Path();
        head.moveTo(cx, headBaseY);
        head.lineTo(cx + headHalfW, tipY);
        head.lineTo(cx - headHalfW, tipY);
        head.close();
        if (rot != null) head.transform(rot);
        canvas.drawPath(head, paint);

        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
    }

    private static void drawUTurn(Canvas canvas, Paint paint, float cx, float cy, float size) {
        // This draws with whatever style the paint has, FILL as left by getStrip and the other
        // helpers. lw is half the stroke thickness, so each leg and the ring band are 2·lw wide
        // and centred on cx ± halfW.
        float lw = size * 0.06f;
        float halfW = size * 0.22f;
        float yTop = cy - size * 0.18f;
        float yBot = cy + size * 0.30f;
        float outerRight = cx + halfW + lw;
        float innerRight = cx + halfW - lw;

        canvas.drawRect(innerRight, yTop, outerRight, yBot, paint);

        Path arc = new Path();
        // The band lies between two circles centred on (cx, yTop) with radii halfW + lw and halfW
        // − lw; the path goes over the outer circle from right to left, across to the inner circle
        // and back, filling the half-ring above yTop.
        RectF outer = new RectF(cx - halfW - lw, yTop - halfW - lw, outerRight, yTop + halfW + lw);
        RectF inner = new RectF(cx - halfW + lw, yTop - halfW + lw, innerRight, yTop + halfW - lw);
        arc.moveTo(outerRight, yTop);
        arc.arcTo(outer, 0, -180, false);
        arc.lineTo(cx - halfW + lw, yTop);
        arc.arcTo(inner, 180, 180, false);
        arc.close();
        canvas.drawPath(arc, paint);

        // The head points down with its tip at yBot on the left leg, 6·lw wide and 4·lw tall.
        Path head = new Path();
        head.moveTo(cx - halfW, yBot);
        head.lineTo(cx - halfW - 3 * lw, yBot - 4 * lw);
        head.lineTo(cx - halfW + 3 * lw, yBot - 4 * lw);
        head.close();
        canvas.drawPath(head, paint);

        canvas.drawRect(cx - halfW - lw, yTop, cx - halfW + lw, yBot, paint);
    }

    /** Clear the memoisation cache. */
    public static void clearCache() {
        // Only the map entries are removed; strips already handed out stay with whoever holds
        // them.
        CACHE.clear();
    }
}
