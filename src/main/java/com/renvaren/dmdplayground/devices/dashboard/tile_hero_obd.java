/*
 * Draws a live OBD cluster inside a dashboard tile: a segmented RPM strip across the top 38% of
 * the height, and four cards below it for speed, gear, coolant and throttle. The inner ClusterView
 * registers with the client's repository and connection listeners when it is attached to a window,
 * and unregisters when it is detached. While attached it keeps integer copies of the latest
 * readings and invalidates on every accepted update, so onDraw paints only from that cache. The
 * title badge on the right reflects the cache state and the connection state, and theme changes
 * re-run it.
 */
package com.renvaren.dmdplayground.devices.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * HERO — OBD tile rendering a central cluster of RPM, speed, gear, coolant and throttle.
 */
class tile_hero_obd extends DashboardTile {

    private final ObdClient client;
    private final ClusterView cluster;

    tile_hero_obd(Context ctx, ObdClient client) {
        super(ctx, R.string.dashboard_obd_title);
        this.client = client;

        // The cluster fills the whole tile body and keeps its own reference to the same client for
        // listener registration.
        cluster = new ClusterView(ctx, client);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getBody().addView(cluster, lp);
    }

    @Override public void applyTheme() {
        super.applyTheme();
        // cluster is null until the constructor assigns it, so this check guards any applyTheme
        // call made before that point; the badge is recomputed because its colors come from the
        // current theme.
        if (cluster != null) {
            cluster.updateLiveBadge();
            cluster.invalidate();
        }
    }

    /* ============================== ClusterView ============================== */
    private class ClusterView extends View implements ObdRepository.Listener, ObdConnectionListener {

        /**
         * Coolant readings are mapped linearly from this range onto the gauge arc, so 80 gives
         * (80-30)/100 = 0.5 of the sweep.
         */
        private static final int COOLANT_MIN = 30, COOLANT_MAX = 130;
        /**
         * The value arc and number turn amber from COOLANT_WARN-10 (100) and red from 110.
         */
        private static final int COOLANT_WARN = 110;         // red start

        private static final int RPM_MAX = 12000;
        private static final int RPM_REDLINE = 10000;
        private static final int RPM_SEGMENTS = 40;          // number of segments along RPM strip
        /**
         * With 40 segments over 12000 rpm, amber begins at segment round(40*8000/12000) = 27 and
         * red at round(40*10000/12000) = 33.
         */
        private static final int RPM_YELLOW_START = 8000;    // amber zone start

        private static final int COLOR_HIGH = 0xFFFF3B30;    // red
        private static final int COLOR_WARN = 0xFFFFC107;    // amber

        /**
         * Used only by hasLiveData; a displayable value under any one of these keys is enough to
         * show LIVE.
         */
        private final String[] LIVE_KEYS = {
                "rpm",
                "vehicle_speed",
                "throttle_pos",
                "coolant_temp"
        };

        // ---- layout/paints
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared by every draw method, which each set align, size and color before drawing; letter
         * spacing is reset to 0 after every caption so later text is not spaced.
         */
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused for the coolant arc bounds so onDraw does not allocate a rectangle on each frame.
         */
        private final RectF tmp = new RectF();

        /**
         * Starts at IDLE and is refreshed on attach and in onStateChanged; only READY versus
         * anything else affects the badge.
         */
        private ObdConnectionListener.State connState = ObdConnectionListener.State.IDLE;

        // data cache
        private int rpm=0, speed=0, gear=0, throttle=0, coolant=0;

        /**
         * May be null; every use checks it, and with no client the view draws zeros and the NO
         * LINK badge.
         */
        private final ObdClient clientRef;

        ClusterView(Context ctx, ObdClient client) {
            super(ctx);
            this.clientRef = client;
            // All text on the cluster uses this bold typeface.
            textPaint.setTypeface(FontCache.getBold(ctx));
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (clientRef != null) {
                ObdRepository repo = clientRef.getRepository();
                if (repo != null) {
                    repo.addListener(this);
                    // Seeds the cache from values already in the repository, so a freshly attached
                    // view does not show zeros until the next sensor update.
                    pullFromRepo(repo);
                }
                clientRef.addConnectionListener(this);
                // The current state is read after registering, which also picks up any change that
                // arrives in between.
                connState = clientRef.getState();
            }
            updateLiveBadge();
        }
        @Override protected void onDetachedFromWindow() {
            // Unregisters from both sources so a detached view no longer receives callbacks or
            // triggers redraws.
            if (clientRef != null && clientRef.getRepository()!=null) clientRef.getRepository().removeListener(this);
            if (clientRef != null) clientRef.removeConnectionListener(this);
            super.onDetachedFromWindow();
        }

        /**
         * Throttle is seeded only from "throttle_pos"; a key without a displayable value keeps the
         * cached number.
         */
        private void pullFromRepo(ObdRepository repo) {
            rpm      = readInt(repo, "rpm", rpm);
            speed    = readInt(repo, "vehicle_speed", speed);
            throttle = readInt(repo, "throttle_pos", throttle);
            coolant  = readInt(repo, "coolant_temp", coolant);
        }
        private int readInt(ObdRepository repo, String key, int fallback) {
            ObdSensorState s = repo.getForDisplay(key);
            // Any fractional value is dropped by the (int) cast, so 87.9 is cached as 87.
            if (s != null && s.isDisplayable()) return (int)s.value;
            return fallback;
        }

        /**
         * Resets every cached reading, including gear; the badge is then recomputed from whatever
         * the repository still reports.
         */
        @Override public void onCleared() {
            rpm=speed=throttle=coolant=gear=0;
            updateLiveBadge();
            invalidate();
        }

        @Override public void onSensorUpdated(ObdSensorState s) {
            // Updates without a pid or with non-displayable values are ignored and cause no
            // redraw.
            if (s == null || s.pid == null || !s.isDisplayable()) return;
            switch (s.pid.key) {
                case "rpm": rpm = (int)s.value; break;
                case "vehicle_speed": speed = (int)s.value; break;
                case "relative_throttle":
                case "throttle_pos":
                    // Both throttle keys display the repository's "throttle_pos" value; only when
                    // there is no repository is the incoming reading itself (possibly
                    // relative_throttle) used.
                    ObdRepository repo = clientRef!=null ? clientRef.getRepository() : null;
                    ObdSensorState t = repo!=null ? repo.getForDisplay("throttle_pos") : s;
                    if (t!=null && t.isDisplayable()) throttle = (int)t.value;
                    break;
                case "coolant_temp": coolant = (int)s.value; break;
                // Unrelated keys return early and skip the badge update and the redraw.
                default: return;
            }
            updateLiveBadge();
            invalidate();
        }

        @Override public void onStateChanged(ObdConnectionListener.State s, String msg) {
            // The message argument is not used; only the state drives the badge.
            connState = s;
            updateLiveBadge();
            invalidate();
        }

        // Title right badge: shows LIVE only when data is flowing; otherwise shows NO LINK / WAITING
        private void updateLiveBadge() {
            boolean hasLive = hasLiveData();
            String txt;
            int col;
            if (hasLive) {
                txt = "● LIVE";
                col = car_dashboard.colorOk();
            } else if (connState == ObdConnectionListener.State.READY) {
                txt = "— WAITING —";
                col = textMuteColor();
            } else {
                txt = "— NO LINK —";
                col = textMuteColor();
            }
            setTitleRight(txt, col);
        }

        private boolean hasLiveData() {
            if (clientRef == null) return false;
            ObdRepository repo = clientRef.getRepository();
            if (repo == null) return false;
            for (String k : LIVE_KEYS) {
                // Uses repo.get, while the cache is filled through getForDisplay, so the badge and
                // the numbers read through different accessors.
                ObdSensorState s = repo.get(k);
                if (s != null && s.isDisplayable()) return true;
            }
            return false;
        }

        @Override protected void onDraw(Canvas c) {
            int w=getWidth(), h=getHeight();
            // Skips drawing before layout has given the view a size.
            if (w<=0 || h<=0) return;

            // layout proportions
            int pad = DisplayUtils.dp(6);
            // The strip gets 38% of the height, truncated to an int when passed on; the cards
            // start pad below it and run to the bottom.
            float rpmH = h * 0.38f;     // RPM strip
            float cardsW = w;
            // Column weights: speed, gear, coolant, throttle
            float[] weights = new float[]{1.7f, 0.8f, 1.0f, 1.1f};

            drawRpmBar(c, 0, 0, w, (int)rpmH);

            // Bottom row
            int by = (int)rpmH + pad;

            // Compute sub-rects for the four cards
            float totalW = cardsW - pad*3f;
            float sum=0; for (float wt : weights) sum+=wt;
            float[] xs = new float[5]; xs[0] = 0;
            // xs[i] is the left edge of card i, and each card ends pad before the next edge. For
            // example, with w=400 and pad=6, totalW=382 and the weight sum is 4.6: speed spans
            // 0..141.2, gear 147.2..213.6, coolant 219.6..302.6 and throttle 308.6..400, so the
            // last card ends exactly at w.
            for (int i=0;i<4;i++) xs[i+1] = xs[i] + (weights[i]/sum)*totalW + pad;

            // Draw the four cards (left, top, right, bottom)
            drawSpeed   (c, xs[0], by, xs[1]-pad, h);
            drawGear    (c, xs[1], by, xs[2]-pad, h);
            drawCoolant (c, xs[2], by, xs[3]-pad, h);
            drawThrottle(c, xs[3], by, xs[4]-pad, h);
        }

        /* ------------------ RPM STRIP ------------------ */
        private void drawRpmBar(Canvas c, float x0, float y0, float x1, float y1) {
            subPanel(c, x0, y0, x1, y1);

            float pad = DisplayUtils.dp(12);
            float titleW = DisplayUtils.dp(88); // leave room for the RPM number on the right
            float left  = x0 + pad;
            float right = x1 - pad;
            float top   = y0 + DisplayUtils.dp(14);
            float bot   = top + DisplayUtils.dp(28);

            // The integer product is divided as a float and then rounded; rpm 6150 gives
            // 246000/12000 = 20.5, so 21 segments are lit, and readings above 12000 light all 40.
            int lit   = Math.round(clamp(rpm, 0, RPM_MAX) * RPM_SEGMENTS / (float)RPM_MAX);

            int yellowStart = Math.round((float)RPM_SEGMENTS * RPM_YELLOW_START / RPM_MAX);
            int redStart    = Math.round((float)RPM_SEGMENTS * RPM_REDLINE   / RPM_MAX);

            // draw segments
            float gap = DisplayUtils.dp(1.5f);
            // Segment width is what remains of the span after 39 gaps, divided evenly among the 40
            // segments.
            float segW = (right - titleW - left - gap*(RPM_SEGMENTS-1)) / RPM_SEGMENTS;
            paint.setStyle(Paint.Style.FILL);
            for (int i=0;i<RPM_SEGMENTS;i++) {
                // Each segment's color depends on its index, not on the current rpm, so the amber
                // and red zones stay visible even when unlit.
                int color = (i >= redStart) ? COLOR_HIGH :
                        (i >= yellowStart) ? COLOR_WARN : car_dashboard.colorAccent();
                boolean on = i < lit;
                float sx = left + i*(segW+gap);
                // Unlit segments keep their zone color at alpha 34 of 255, drawn as a faint
                // outline of the scale.
                paint.setColor(on ? color : applyAlpha(color, 34));
                c.drawRoundRect(sx, top, sx + segW, bot, DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
            }

            // ticks
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());

            int[] ticks = { 0, 3000, 6000, 9000 };
            for (int t : ticks) {
                // Ticks use the same span as the segments, so the 9000 tick sits at 0.75 of it;
                // integer division gives labels such as "9k".
                float tx = left + t * (right - titleW - left) / (float)RPM_MAX;
                String label = (t==0) ? "0" : (t/1000)+"k";
                c.drawText(label, tx, bot + DisplayUtils.dp(18), textPaint);
            }

            // number on right
            int col = (rpm >= RPM_REDLINE) ? COLOR_HIGH : (rpm >= RPM_YELLOW_START ? COLOR_WARN : car_dashboard.colorText());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(DisplayUtils.dp(28));
            textPaint.setColor(col);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent+descent centers the glyphs
            // vertically on the middle of the segment row.
            float baselineRpm = (top + bot)/2f - (fm.ascent + fm.descent)/2f;
            c.drawText(String.valueOf(rpm), right, baselineRpm, textPaint);
        }

        /* ------------------ SPEED ------------------ */
        private void drawSpeed(Canvas c, float x0, float y0, float x1, float y1) {
            subPanel(c, x0, y0, x1, y1);
            float cx = (x0 + x1)/2f;

            // Reserve a bit of space at the bottom for the caption so nothing overlaps
            float captionSpace = DisplayUtils.dp(18);
            // The number is centered in the card area above the reserved caption band, not in the
            // whole card.
            float centerY = (y0 + (y1 - captionSpace)) / 2f;

            // The cached speed is passed unchanged, and the shown string and unit caption both
            // come from UnitUtils.
            String val = UnitUtils.getInstance().formatSpeedValue(speed);

            // Big number
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(60));
            textPaint.setColor(car_dashboard.colorText());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = centerY - (fm.ascent + fm.descent)/2f;
            c.drawText(val, cx, baseline, textPaint);

            // Caption
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());
            textPaint.setLetterSpacing(0.2f);
            c.drawText(UnitUtils.getInstance().getSpeedUnit().toUpperCase(), cx, y1 - DisplayUtils.dp(4), textPaint);
            textPaint.setLetterSpacing(0f);
        }

        /* ------------------ GEAR ------------------ */
        private void drawGear(Canvas c, float x0, float y0, float x1, float y1) {
            subPanel(c, x0, y0, x1, y1);
            float cx = (x0 + x1)/2f;

            // circle: big gear glyph; caption = GEAR
            float labelSpace = DisplayUtils.dp(18);
            float cy = (y0 + (y1 - labelSpace)) / 2f;

            // The radius fits the smaller of the card width and the height above the caption, less
            // an 8dp margin.
            float maxR = Math.min(x1 - x0, y1 - y0 - labelSpace) / 2f - DisplayUtils.dp(8);
            float r = maxR;

            // soft inner-glow disc
            paint.setStyle(Paint.Style.FILL);
            // A new gradient is built on each draw, fading from partly opaque to fully transparent
            // at the rim; the shader is cleared right after so later fills on the shared paint are
            // plain.
            paint.setShader(new RadialGradient(cx, cy, r,
                    0x5500B4FF, 0x0000B4FF, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, paint);
            paint.setShader(null);

            // gear glyph
            String g = (gear>0) ? String.valueOf(gear) : "—";
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(60));
            textPaint.setColor(gear>0 ? car_dashboard.colorText() : textMuteColor());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float base = cy - (fm.ascent + fm.descent)/2f;
            c.drawText(g, cx, base, textPaint);

            // caption under circle
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());
            textPaint.setLetterSpacing(0.2f);
            c.drawText("GEAR", cx, y1 - DisplayUtils.dp(4), textPaint);
            textPaint.setLetterSpacing(0f);
        }

        /* ------------------ COOLANT ------------------ */
        private void drawCoolant(Canvas c, float x0, float y0, float x1, float y1) {
            subPanel(c, x0, y0, x1, y1);

            float captionSpace = DisplayUtils.dp(18);
            float cx = (x0 + x1)/2f;
            float cy = (y0 + (y1 - captionSpace)) / 2f;

            float maxR = Math.min(x1 - x0, y1 - y0 - captionSpace) / 2f - DisplayUtils.dp(10);
            float sw   = DisplayUtils.dp(6);
            tmp.set(cx - maxR, cy - maxR, cx + maxR, cy + maxR);

            // track
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sw);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(strokeColor());
            // Android angles run clockwise from 3 o'clock, so starting at 135° and sweeping 270°
            // leaves the open gap at the bottom.
            c.drawArc(tmp, 135, 270, false, paint); // three-quarter gauge

            // value arc
            float p = normalize(coolant, COOLANT_MIN, COOLANT_MAX);
            int color = coolant >= COOLANT_WARN ? COLOR_HIGH : coolant >= (COOLANT_WARN-10) ? COLOR_WARN : car_dashboard.colorAccent();
            // The value arc is a fraction of the 270° track, for example 0.5 gives 135°; at or
            // below COOLANT_MIN nothing is drawn.
            float sweep = 270f * p;
            if (sweep > 0) {
                paint.setColor(color);
                c.drawArc(tmp, 135, sweep, false, paint);
            }
            // The cap is restored to BUTT because the paint is shared with the other draw methods.
            paint.setStrokeCap(Paint.Cap.BUTT);

            // text
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(30));
            textPaint.setColor(color);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // A coolant of 0 is treated as no reading, which includes the state right after
            // onCleared.
            String t = (coolant==0) ? "--" : UnitUtils.getInstance().formatTemperatureNumeric(coolant);
            float base = cy - (fm.ascent + fm.descent)/2f - DisplayUtils.dp(2);
            c.drawText(t, cx, base, textPaint);

            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textDimColor());
            c.drawText(UnitUtils.getInstance().getTemperatureUnitWithDegree(), cx, base + DisplayUtils.dp(18), textPaint);

            // caption
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());
            textPaint.setLetterSpacing(0.2f);
            c.drawText("COOLANT", cx, y1 - DisplayUtils.dp(4), textPaint);
            textPaint.setLetterSpacing(0f);
        }

        /* ------------------ THROTTLE ------------------ */
        private void drawThrottle(Canvas c, float x0, float y0, float x1, float y1) {
            subPanel(c, x0, y0, x1, y1);

            float captionSpace = DisplayUtils.dp(18);
            float pad = DisplayUtils.dp(10);
            float barH= DisplayUtils.dp(16);
            // The bar sits 12dp above the caption band, and the percentage is centered in the
            // space above it.
            float bot = y1 - captionSpace - DisplayUtils.dp(12);  // leave room for caption
            float top = bot - barH;
            float left  = x0 + pad;
            float right = x1 - pad;

            // The fill fraction is clamped to 0..1, while the printed percentage below uses the
            // raw cached value.
            float p = clamp(throttle, 0, 100) / 100f;

            // track
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(strokeColor());
            c.drawRoundRect(left, top, right, bot, barH/2, barH/2, paint);

            // fill
            int color = throttle>=80 ? COLOR_HIGH : throttle>=50 ? COLOR_WARN : car_dashboard.colorOk();
            if (p>0) {
                float fx = left + (right-left)*p;
                // The gradient runs from the left end to the current fill end, starting at alpha
                // 208 and reaching full color at the tip.
                paint.setShader(new LinearGradient(left, top, fx, top, applyAlpha(color, 208), color, Shader.TileMode.CLAMP));
                c.drawRoundRect(left, top, fx, bot, barH/2, barH/2, paint);
                paint.setShader(null);
            }

            float cx = (left + right)/2f;

            // percentage above
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(26));
            textPaint.setColor(car_dashboard.colorText());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline1 = (y0 + top)/2f - (fm.ascent + fm.descent)/2f;
            c.drawText(throttle + "%", cx, baseline1, textPaint);

            // caption
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());
            textPaint.setLetterSpacing(0.2f);
            c.drawText("THROTTLE", cx, y1 - DisplayUtils.dp(4), textPaint);
            textPaint.setLetterSpacing(0f);
        }

        /* ------------------ Utils ------------------ */
        private int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
        /**
         * Returns 0 for an empty or inverted range and clamps the result to [0,1], so coolant 20
         * maps to 0 and 150 maps to 1.
         */
        private float normalize(int v, int min, int max) {
            if (max <= min) return 0f;
            return Math.max(0f, Math.min(1f, (float)(v - min) / (max - min)));
        }
        /**
         * Replaces only the alpha byte and keeps the RGB bits, so alpha 34 gives about 13%
         * opacity.
         */
        private int applyAlpha(int color, int alpha) { return (alpha << 24) | (color & 0x00FFFFFF); }

        // Sub-panel plate; draws nothing (no surrounding card/outline)
        private void subPanel(Canvas c, float l, float t, float r, float b) {
        }
    }
}
