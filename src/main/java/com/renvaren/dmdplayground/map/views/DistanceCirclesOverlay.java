package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.map.Map;

public class DistanceCirclesOverlay extends View {

    private static final String TAG = "DistanceCircles";

    /* Styling */
    private static final int COLOR_BEARING_TEXT = 0xFFE53935;
    private static final int COLOR_CIRCLE = 0xFF000000;
    private static final int COLOR_CIRCLE_OUTLINE = 0xAAFFFFFF;
    private static final int COLOR_TEXT = 0xFF000000;
    private static final int COLOR_TEXT_OUTLINE = 0xCCFFFFFF;
    private static final int COLOR_N_MARKER = 0xFFE53935;
    /**
     * Same red as the north marker at reduced alpha, so south reads as secondary.
     */
    private static final int COLOR_S_MARKER = 0x66E53935;

    /* Circle config */
    private static final float OUTER_RADIUS_FRACTION = 0.45f;
    private static final int RING_COUNT = 5;
    private static final int RING_SEGMENTS = 72;
    private static final double EARTH_RADIUS_M = 6371000.0;

    /** Spacing of the compass ticks around the outer ring, in degrees. */
    private static final int TICK_DEGREES = 10;
    private static final String[] DIR_NAMES = {"N", "E", "S", "W"};

    /* Observed VTM inputs */
    private Map vtmMap;
    private MapFollowManager followManager;

    /* Paints */
    private final Paint circleOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bearingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bearingStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Reused triangle/ring path objects to avoid allocations per draw. */
    private final Path triPath = new Path();
    private final Path ringPath = new Path();

    /** Reused projection result. */
    private final Point projOut = new Point();

    /** Reused geodesic scratch buffer to avoid per-point double[] allocation. */
    private final double[] destScratch = new double[2];

    /** Choreographer-driven repaint; live only while the overlay is enabled. */
    private boolean running = false;
    private final Choreographer.FrameCallback frameCallback = this::onFrame;
    private final MapPosition scratchPos = new MapPosition();
    private double lastDrawnMapX = Double.NaN;
    private double lastDrawnMapY = Double.NaN;
    private double lastDrawnScale = Double.NaN;
    private float lastDrawnMapBearing = Float.NaN;
    private float lastDrawnTilt = Float.NaN;
    private double lastDrawnUserLat = Double.NaN;
    private double lastDrawnUserLon = Double.NaN;
    private float lastDrawnTravelBearing = Float.NaN;
    private boolean lastDrawnFollowing = false;

    /** Throttled-log timestamp. */
    private long lastDrawLogMs = 0;

    /**
     * Bearings 45° and 225° lie on one diagonal; 135° and 315° lie on the other.
     */
    private static final double[] DIST_LABEL_BEARINGS_SLASH = {
            Math.toRadians(45), Math.toRadians(225)};
    private static final double[] DIST_LABEL_BEARINGS_BACKSLASH = {
            Math.toRadians(135), Math.toRadians(315)};

    /** Reused projection "before" point. */
    private final Point projA = new Point();

    /** Reused projection "after" point. */
    private final Point projB = new Point();

    public DistanceCirclesOverlay(Context context) {
        super(context);
        // A View without a background skips onDraw unless this is cleared.
        setWillNotDraw(false);
        // Non-clickable and non-focusable, so touches and focus pass through to the map
        // underneath.
        setClickable(false);
        setFocusable(false);

        circleOutlinePaint.setStyle(Paint.Style.STROKE);
        circleOutlinePaint.setColor(COLOR_CIRCLE_OUTLINE);
        circleOutlinePaint.setStrokeWidth(DisplayUtils.dp(6f));
        circleOutlinePaint.setStrokeJoin(Paint.Join.ROUND);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(COLOR_CIRCLE);
        circlePaint.setStrokeWidth(DisplayUtils.dp(2.5f));
        circlePaint.setStrokeJoin(Paint.Join.ROUND);

        tickOutlinePaint.setStyle(Paint.Style.STROKE);
        tickOutlinePaint.setColor(COLOR_CIRCLE_OUTLINE);
        tickOutlinePaint.setStrokeWidth(DisplayUtils.dp(4f));
        tickOutlinePaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(COLOR_CIRCLE);
        tickPaint.setStrokeWidth(DisplayUtils.dp(2f));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        float textPx = spToPx(16f);
        float bearingPx = spToPx(20f);
        float stroke = DisplayUtils.dp(4f);
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setColor(COLOR_TEXT);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        textFillPaint.setTypeface(FontCache.getBold(context));
        textFillPaint.setTextSize(textPx);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setColor(COLOR_TEXT_OUTLINE);
        textStrokePaint.setStrokeWidth(stroke);
        textStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        textStrokePaint.setTypeface(FontCache.getBold(context));
        textStrokePaint.setTextSize(textPx);

        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(COLOR_N_MARKER);
        markerDimPaint.setStyle(Paint.Style.FILL);
        markerDimPaint.setColor(COLOR_S_MARKER);

        /* Bearing readout, right-aligned next to the centre. Larger than the
         * distance labels. */
        bearingPaint.setStyle(Paint.Style.FILL);
        bearingPaint.setColor(COLOR_BEARING_TEXT);
        bearingPaint.setTextAlign(Paint.Align.RIGHT);
        bearingPaint.setTypeface(FontCache.getBold(context));
        bearingPaint.setTextSize(bearingPx);
        bearingStrokePaint.setStyle(Paint.Style.STROKE);
        bearingStrokePaint.setColor(COLOR_TEXT_OUTLINE);
        bearingStrokePaint.setStrokeWidth(DisplayUtils.dp(3.5f));
        bearingStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        bearingStrokePaint.setTextAlign(Paint.Align.RIGHT);
        bearingStrokePaint.setTypeface(FontCache.getBold(context));
        bearingStrokePaint.setTextSize(bearingPx);
    }

    /** sp→px using the display density. */
    private float spToPx(float sp) {
        float scaledDensity = DisplayUtils.sp(sp);
        android.util.DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return scaledDensity * dm.density;
    }

    public void setVtmMap(Map vtmMap) {
        this.vtmMap = vtmMap;
    }

    public void setFollowManager(MapFollowManager followManager) {
        this.followManager = followManager;
    }

    /**
     * Enable / disable the overlay. While enabled the view attaches a Choreographer
     * frame callback that invalidates whenever the map or user state changed.
     * Disabling removes the callback entirely so the view doesn't burn frames
     * while off.
     */
    public void setRunning(boolean active) {
        if (active == running) return;
        running = active;
        Log.d(TAG, "setRunning(" + active + ") attached=" + isAttachedToWindow()
                + " w=" + getWidth() + " h=" + getHeight()
                + " vtmMap=" + (vtmMap != null) + " followManager=" + (followManager != null));
        if (active) {
            // Raised above sibling views so the rings draw over the map.
            bringToFront();
            invalidate();
            // Removing before posting keeps exactly one callback pending even if an earlier one is
            // still queued.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            invalidate();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the frame loop that detach stopped while the overlay is still enabled.
        if (running) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop so the Choreographer no longer holds this view after detach.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        super.onDetachedFromWindow();
    }

    private void onFrame(long frameTimeNanos) {
        if (!running) return;
        /* Only redraw when the map/user state has actually changed since the last
         * draw — during long idle stretches this skips invalidate() entirely,
         * so the GPU compositor doesn't re-composite this overlay every frame. */
        if (drawInputsChanged()) {
            invalidate();
        }
        // Re-posts only while attached. Once detached the loop stops and stays stopped until
        // the view is reattached or setRunning re-posts it.
        if (isAttachedToWindow()) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /** Returns true if anything that affects what's on screen has changed
     *  vs. the values captured at the last drawn frame. Reads the same map
     *  position / followManager fields {@link #onDraw} uses, then compares. */
    private boolean drawInputsChanged() {
        // Without a map there is nothing to compare, so this reports a change every frame. onDraw
        // then bails on the same null check.
        if (vtmMap == null) return true;
        vtmMap.getMapPosition(scratchPos);

        boolean followActive = followManager != null
                && followManager.getCurrentMode() != MapFollowManager.FollowMode.NOT_FOLLOWING
                && followManager.hasFirstFix();

        double userLat = Double.NaN;
        double userLon = Double.NaN;
        float travelBearing = Float.NaN;
        if (followManager != null) {
            userLat = followManager.getDisplayLat();
            userLon = followManager.getDisplayLon();
            travelBearing = followManager.getSmoothedBearing();
        }

        /* Tight enough to catch any visible map motion, loose enough to ignore
         * floating-point dust from the position getters. Map x/y are in
         * mercator coords normalised to [0..1], so a 0.25 px change at the
         * current zoom maps to ~0.25/(scale*tileSize). */
        double posThreshold = 0.25 / (scratchPos.scale * Tile.SIZE);

        boolean followChanged = followActive != lastDrawnFollowing;
        boolean mapMoved = !near(scratchPos.x, lastDrawnMapX, posThreshold)
                || !near(scratchPos.y, lastDrawnMapY, posThreshold);
        // The first frame has lastDrawnScale as NaN, so eps is NaN and the comparison is false.
        // That forces a redraw even though near() alone would not.
        boolean scaleChanged = !near(scratchPos.scale, lastDrawnScale, lastDrawnScale * 1e-6);
        boolean rotated = !near(scratchPos.bearing, lastDrawnMapBearing, 0.05);
        boolean tilted = !near(scratchPos.tilt, lastDrawnTilt, 0.05);
        boolean userMoved = !near(userLat, lastDrawnUserLat, 1e-7)
                || !near(userLon, lastDrawnUserLon, 1e-7);
        boolean bearingChanged = !near(travelBearing, lastDrawnTravelBearing, 0.25);

        if (!(followChanged || mapMoved || scaleChanged || rotated || tilted
                || userMoved || bearingChanged)) {
            return false;
        }

        lastDrawnFollowing = followActive;
        lastDrawnMapX = scratchPos.x;
        lastDrawnMapY = scratchPos.y;
        lastDrawnScale = scratchPos.scale;
        lastDrawnMapBearing = scratchPos.bearing;
        lastDrawnTilt = scratchPos.tilt;
        lastDrawnUserLat = userLat;
        lastDrawnUserLon = userLon;
        lastDrawnTravelBearing = travelBearing;
        return true;
    }

    /**
     * Two NaNs count as equal, so an absent user position stays "unchanged" frame to frame. NaN
     * against a number is never near, because the comparison with NaN is false. The
     * NaN-initialised lastDrawn* fields therefore trigger the first draw.
     */
    private static boolean near(double a, double b, double eps) {
        if (Double.isNaN(a) && Double.isNaN(b)) return true;
        return Math.abs(a - b) <= eps;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) return;
        if (vtmMap == null) {
            logThrottled("onDraw bail: vtmMap is null");
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            logThrottled("onDraw bail: w=" + w + " h=" + h);
            return;
        }

        MapPosition pos = scratchPos;
        vtmMap.getMapPosition(pos);
        float mapBearingDeg = pos.bearing;

        /* Anchor the circles on the user's display location when following.
         * In free-browse mode the screen centre is used instead. */
        final boolean followActive = followManager != null
                && followManager.getCurrentMode() != MapFollowManager.FollowMode.NOT_FOLLOWING
                && followManager.hasFirstFix();

        double centerLat;
        double centerLon;
        float cx;
        float cy;
        if (followActive) {
            centerLat = followManager.getDisplayLat();
            centerLon = followManager.getDisplayLon();
            try {
                double mapLon = MercatorProjection.longitudeToX(centerLon);
                double mapLat = MercatorProjection.latitudeToY(centerLat);
                vtmMap.viewport().toScreenPoint(mapLon, mapLat, projOut);
            } catch (Throwable t) {
                logThrottled("onDraw bail: toScreenPoint threw: " + t.getMessage());
                return;
            }
            // toScreenPoint returns coordinates relative to the view centre, hence the half-size
            // shift to top-left origin.
            cx = (float) projOut.x + w / 2f;
            cy = (float) projOut.y + h / 2f;
            /* If the user's position is far off-screen (more than the smaller
             * view dimension beyond an edge), skip drawing this frame. */
            int pad = Math.min(w, h);
            if (cx < -pad || cx > w + pad || cy < -pad || cy > h + pad) {
                logThrottled("onDraw bail: follow centre off-screen cx=" + cx + " cy=" + cy);
                return;
            }
        } else {
            cx = w / 2f;
            cy = h / 2f;
            try {
                GeoPoint centre = vtmMap.viewport().fromScreenPoint(cx, cy);
                if (centre != null) {
                    centerLat = centre.getLatitude();
                    centerLon = centre.getLongitude();
                } else {
                    centerLat = 0;
                    centerLon = 0;
                }
            } catch (Throwable t) {
                logThrottled("onDraw bail: fromScreenPoint threw: " + t.getMessage());
                return;
            }
        }

        // (0, 0) is treated as "no position", both for a null free-browse centre and for a real
        // fix there. Nothing is drawn at that exact coordinate.
        if (centerLat == 0 && centerLon == 0) {
            logThrottled("onDraw bail: no usable center coords");
            return;
        }

        /* Scale: derive m/px at this location by projecting two nearby
         * latitude points. */
        double mPerPx = computeMetersPerPixelByProjection(centerLat, centerLon);
        if (mPerPx <= 0 || Double.isInfinite(mPerPx) || Double.isNaN(mPerPx)) {
            logThrottled("onDraw bail: bad metersPerPixel=" + mPerPx);
            return;
        }

        // Worked example: 1080 px wide × 0.45 = 486 px. At 2 m/px that is 972 m, giving 194.4 m
        // per ring, which rounds to a 200 m step. The outer ring is then 1000 m, or 500 px, so
        // rounding can push it slightly beyond the fraction.
        float outerRadiusPx = Math.min(w, h) * OUTER_RADIUS_FRACTION;
        double outerRadiusM = outerRadiusPx * mPerPx;
        double step = pickNiceStep(outerRadiusM / RING_COUNT);
        if (step <= 0) return;

        double[] stepRadii = new double[RING_COUNT];
        for (int i = 0; i < RING_COUNT; i++) stepRadii[i] = step * (i + 1);

        /* Ticks, cardinal labels and markers sit on the outermost ring. */
        double outerForTicksM = stepRadii[RING_COUNT - 1];
        float outerForTicksPx = (float) (outerForTicksM / mPerPx);

        /* Concentric geodesic rings; rings too small on screen are skipped. */
        for (int i = 0; i < RING_COUNT; i++) {
            float rPx = (float) (stepRadii[i] / mPerPx);
            // Rings, ticks and labels are all measured in metres but filtered by their on-screen
            // size, converted with the centre's m/px.
            if (rPx < DisplayUtils.dp(20)) continue; /* too small to draw */
            boolean ok = buildRingPath(ringPath, centerLat, centerLon, stepRadii[i], w, h);
            if (ok) {
                canvas.drawPath(ringPath, circleOutlinePaint);
                canvas.drawPath(ringPath, circlePaint);
            }
        }

        /* Ticks INSIDE the outermost ring. */
        double minorTickM = DisplayUtils.dp(6f) * mPerPx;
        double majorTickM = DisplayUtils.dp(12f) * mPerPx;
        for (int deg = 0; deg < 360; deg += TICK_DEGREES) {
            double bearingRad = Math.toRadians(deg);
            // Multiples of 90° (N, E, S, W) get the long tick.
            double tickLen = (deg % 90 == 0) ? majorTickM : minorTickM;
            destinationPoint(centerLat, centerLon, outerForTicksM, bearingRad, destScratch);
            if (!projectToScreen(destScratch[0], destScratch[1], w, h)) continue;
            float outerX = (float) projOut.x;
            float outerY = (float) projOut.y;
            // Ticks run inward from the outermost ring, so they never extend past it.
            destinationPoint(centerLat, centerLon, outerForTicksM - tickLen, bearingRad, destScratch);
            if (!projectToScreen(destScratch[0], destScratch[1], w, h)) continue;
            float innerX = (float) projOut.x;
            float innerY = (float) projOut.y;
            canvas.drawLine(outerX, outerY, innerX, innerY, tickOutlinePaint);
            canvas.drawLine(outerX, outerY, innerX, innerY, tickPaint);
        }

        /* N/E/S/W cardinal labels just outside the outermost ring. */
        if (outerForTicksPx > DisplayUtils.dp(60)) {
            // 8% beyond the ring keeps the letters clear of the ticks and markers.
            double labelRadiusM = outerForTicksM * 1.08;
            for (int i = 0; i < DIR_NAMES.length; i++) {
                double bear = Math.toRadians(i * 90.0);
                destinationPoint(centerLat, centerLon, labelRadiusM, bear, destScratch);
                if (!projectToScreen(destScratch[0], destScratch[1], w, h)) continue;
                float px = (float) projOut.x;
                float py = (float) projOut.y;
                // The 6 dp drop moves the baseline down so the glyph sits roughly centred on the
                // point.
                drawStrokedText(canvas, DIR_NAMES[i], px, py + DisplayUtils.dp(6));
            }
        }

        /* Distance labels at every ring, in two groups (/ and \) that mirror each
         * other across the vertical so the labels sit symmetrically. Each label
         * is nudged slightly inward (toward the centre). */
        float labelOffsetPx = DisplayUtils.dp(6f);
        float inwardNudgePx = DisplayUtils.dp(14f);
        float minRingPx = DisplayUtils.dp(50);
        for (int i = 0; i < RING_COUNT; i++) {
            double ringMeters = stepRadii[i];
            float rPx = (float) (ringMeters / mPerPx);
            if (rPx < minRingPx) continue;
            String label = UnitUtils.distanceSmart(ringMeters / 1000.0);
            /* Alternate between the two symmetric pairs as you go out. */
            double[] pair = (i % 2 == 0) ? DIST_LABEL_BEARINGS_SLASH : DIST_LABEL_BEARINGS_BACKSLASH;
            for (double bear : pair) {
                destinationPoint(centerLat, centerLon, ringMeters, bear, destScratch);
                if (!projectToScreen(destScratch[0], destScratch[1], w, h)) continue;
                float px = (float) projOut.x;
                float py = (float) projOut.y;
                /* Nudge the label inward (toward the centre) so it sits between
                 * the ring and the centre rather than overlapping the ring line. */
                float dx = px - cx;
                float dy = py - cy;
                float dist = (float) Math.hypot(dx, dy);
                // The guard avoids dividing by a near-zero distance when the label projects onto
                // the centre.
                if (dist > 1f) {
                    px -= dx / dist * inwardNudgePx;
                    py -= dy / dist * inwardNudgePx;
                }
                drawStrokedText(canvas, label, px, py + labelOffsetPx);
            }
        }

        /* North marker at 0° and a dimmed south marker at 180° on the
         * outermost ring. */
        if (outerForTicksPx > DisplayUtils.dp(40)) {
            drawTriangleAtBearing(canvas, centerLat, centerLon, outerForTicksM, 0f, w, h, cx, cy, markerPaint);
            drawTriangleAtBearing(canvas, centerLat, centerLon, outerForTicksM, 180f, w, h, cx, cy, markerDimPaint);
        }

        /* Travel bearing readout as a number and compass letter, right-aligned
         * just left of and below the centre. */
        if (followActive) {
            float bearingDeg = followManager.getSmoothedBearing();
            // Worked example: 7.4° formats as "007° N". A bearing of 359.6° rounds to "360° N".
            String bearingText = String.format(Locale.US, "%03d° %s",
                    Math.round(bearingDeg), compassLetter(bearingDeg));
            float rx = cx - DisplayUtils.dp(14);
            float ry = cy + DisplayUtils.dp(8);
            canvas.drawText(bearingText, rx, ry, bearingStrokePaint);
            canvas.drawText(bearingText, rx, ry, bearingPaint);
        }
    }

    /**
     * The stroke is drawn first so the fill sits on top and the outline forms a halo behind the
     * glyphs.
     */
    private void drawStrokedText(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y, textStrokePaint);
        canvas.drawText(text, x, y, textFillPaint);
    }

    /**
     * Build a concentric ring polygon by sampling RING_SEGMENTS points along the
     * destination circle and storing screen positions in the path. Returns false
     * if no point could be projected.
     */
    private boolean buildRingPath(Path out, double lat, double lon, double radiusM,
                                  int w, int h) {
        out.reset();
        boolean started = false;
        // 72 segments sample every 5°. Points that fail to project are skipped and their
        // neighbours are joined directly.
        for (int seg = 0; seg < RING_SEGMENTS; seg++) {
            double bears = (2 * Math.PI * seg) / RING_SEGMENTS;
            destinationPoint(lat, lon, radiusM, bears, destScratch);
            if (!projectToScreen(destScratch[0], destScratch[1], w, h)) continue;
            float x = (float) projOut.x;
            float y = (float) projOut.y;
            if (!started) {
                out.moveTo(x, y);
                started = true;
            } else {
                out.lineTo(x, y);
            }
        }
        // The path is closed only when at least one point was added. False tells the caller to
        // draw nothing.
        if (started) out.close();
        return started;
    }

    private void drawTriangleAtBearing(Canvas canvas,
                                       double lat, double lon, double radiusM,
                                       float bearingDeg, int w, int h,
                                       float cx, float cy, Paint paint) {
        destinationPoint(lat, lon, radiusM, Math.toRadians(bearingDeg), destScratch);
        if (!projectToScreen(destScratch[0], destScratch[1], w, h)) return;
        float ax = (float) projOut.x;
        float ay = (float) projOut.y;
        float dx = ax - cx;
        float dy = ay - cy;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // With no screen distance from the centre there is no direction to point the triangle.
        if (len < 1f) return;
        float ux = dx / len;
        float uy = dy / len;
        float triLen = DisplayUtils.dp(7);
        float triHalfWidth = DisplayUtils.dp(7);
        // The apex sits on the ring and the base lies 7 dp farther out, so the triangle points
        // inward. Its base is 14 dp wide.
        float baseX = ax + ux * triLen;
        float baseY = ay + uy * triLen;
        // (-uy, ux) is the radial unit vector rotated 90°, giving the base's half-width direction.
        float px = -uy * triHalfWidth;
        float py = ux * triHalfWidth;
        triPath.reset();
        triPath.moveTo(ax, ay);
        triPath.lineTo(baseX + px, baseY + py);
        triPath.lineTo(baseX - px, baseY - py);
        triPath.close();
        canvas.drawPath(triPath, paint);
    }

    /* ======================================================================
     *  Geo / projection helpers
     * ====================================================================== */

    /** Spherical destination at distance {@code distM} along initial bearing
     *  {@code bearingRad} from {@code (latDeg, lonDeg)}. Writes
     *  {@code [destLatDeg, destLonDeg]} into {@code out}. */
    private static void destinationPoint(double latDeg, double lonDeg,
                                         double distM, double bearingRad,
                                         double[] out) {
        double lat1 = Math.toRadians(latDeg);
        double lon1 = Math.toRadians(lonDeg);
        double angular = distM / EARTH_RADIUS_M;
        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinAng = Math.sin(angular);
        double cosAng = Math.cos(angular);
        // Spherical great-circle destination on a sphere of EARTH_RADIUS_M. The resulting
        // longitude is not wrapped into [-180, 180].
        double lat2 = Math.asin(sinLat1 * cosAng + cosLat1 * sinAng * Math.cos(bearingRad));
        double lon2 = lon1 + Math.atan2(
                Math.sin(bearingRad) * sinAng * cosLat1,
                cosAng - sinLat1 * Math.sin(lat2));
        out[0] = Math.toDegrees(lat2);
        out[1] = Math.toDegrees(lon2);
    }

    /** Project a lat/lon to view pixel coordinates (top-left origin) by shifting
     *  the viewport's centre-relative result by {@code (w/2, h/2)}. Populates
     *  {@link #projOut} (reused scratch to avoid per-call allocation). Returns
     *  false if the projection failed. */
    private boolean projectToScreen(double latDeg, double lonDeg, int w, int h) {
        try {
            double mapLon = MercatorProjection.longitudeToX(lonDeg);
            double mapLat = MercatorProjection.latitudeToY(latDeg);
            vtmMap.viewport().toScreenPoint(mapLon, mapLat, projOut);
            projOut.x += w / 2.0;
            projOut.y += h / 2.0;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Estimate metres-per-pixel at ({@code latDeg}, {@code lonDeg}) by projecting
     *  two nearby points and comparing screen distance to real distance.
     *  Returns -1 if projection fails. */
    private double computeMetersPerPixelByProjection(double latDeg, double lonDeg) {
        double pixDist;
        try {
            double mapLon = MercatorProjection.longitudeToX(lonDeg);
            double mapLat = MercatorProjection.latitudeToY(latDeg);
            // Only latitude is varied. The screen distance is measured with Euclidean length, so
            // map rotation does not change it.
            double mapLatPlus = MercatorProjection.latitudeToY(latDeg + 0.001);
            vtmMap.viewport().toScreenPoint(mapLon, mapLat, projA);
            vtmMap.viewport().toScreenPoint(mapLon, mapLatPlus, projB);
            double dx = projB.x - projA.x;
            double dy = projB.y - projA.y;
            pixDist = Math.sqrt(dx * dx + dy * dy);
        } catch (Throwable t) {
            return -1;
        }
        // Below 1e-4 px the two points are effectively coincident, and dividing would give an
        // unusable scale.
        if (pixDist <= 1e-4) return -1;
        /* 0.001° latitude ≈ 111.32 m. */
        return 111.32000000000001 / pixDist;
    }

    /* ======================================================================
     *  Formatting helpers
     * ====================================================================== */

    private void logThrottled(String msg) {
        long now = System.currentTimeMillis();
        if (now - lastDrawLogMs > 1000) {
            lastDrawLogMs = now;
            Log.d(TAG, msg);
        }
    }

    /**
     * Rounds to a 1, 2, 2.5, 5 or 10 multiple of a power of ten. Returns 0 for non-positive, NaN
     * or infinite input, which makes onDraw skip. Worked example: 370 gives exponent 2, base 100,
     * ratio 3.7, so 5 × 100 = 500. 0.8 gives base 0.1, ratio 8, so 10 × 0.1 = 1.
     */
    private static double pickNiceStep(double approximate) {
        if (approximate <= 0 || Double.isNaN(approximate) || Double.isInfinite(approximate)) return 0;
        double exp = Math.floor(Math.log10(approximate));
        double base = Math.pow(10, exp);
        double ratio = approximate / base;
        double nice;
        if (ratio < 1.5) nice = 1;
        else if (ratio < 2.2) nice = 2;
        else if (ratio < 3.5) nice = 2.5;
        else if (ratio < 7.5) nice = 5;
        else nice = 10;
        return nice * base;
    }

    /** 8-point compass letter for a bearing in degrees (0 = N, 90 = E). */
    private static String compassLetter(float bearingDeg) {
        // Normalises negatives and values above 360. Worked example: -10 gives -10 + 360 = 350,
        // which is "N". Each letter covers a 45° sector centred on its direction.
        float b = ((bearingDeg % 360f) + 360f) % 360f;
        if (b < 22.5f || b >= 337.5f) return "N";
        if (b < 67.5f) return "NE";
        if (b < 112.5f) return "E";
        if (b < 157.5f) return "SE";
        if (b < 202.5f) return "S";
        if (b < 247.5f) return "SW";
        if (b < 292.5f) return "W";
        return "NW";
    }
}
