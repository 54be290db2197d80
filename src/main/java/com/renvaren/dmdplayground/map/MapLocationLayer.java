package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.renderer.LocationCallback;

/**
 * Manages the location indicator (blue dot / navigation arrow) on the map.
 */
public class MapLocationLayer {
    /**
     * Every public method checks for a null locationLayer first, so if initLayer fails before the
     * layer is created, all updates become no-ops.
     */
    private static final String TAG = "MapLocationLayer";

    // Location colors
    private static final int COLOR_BLUE = 0xFF0089CE;
    private static final int COLOR_GREY = 0xFF9E9E9E;
    private static final int COLOR_BLUE_GLOW = 0x400089CE;   // Translucent glow ring (real GPS)
    private static final int COLOR_GREY_GLOW = 0x409E9E9E;   // Glow for estimated
    private static final int COLOR_BLUE_ARROW_BG = 0xB30089CE;
    private static final int COLOR_GREY_ARROW_BG = 0xB39E9E9E;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private static final int DOT_SIZE_DP = 48;   // Total bitmap size — large enough for glow ring
    private static final int ARROW_SIZE_DP = 60;

    // Track estimated state
    private boolean isEstimated = false;

    // Real GPS location data (for VTM billboard rotation)
    private volatile Location realLocation = null;

    private final org.oscim.map.Map vtmMap;
    private LocationTextureLayer locationLayer;
    private AndroidBitmap dotBitmap;
    private AndroidBitmap arrowBitmap;
    private AndroidBitmap dotEstimatedBitmap;
    private AndroidBitmap arrowEstimatedBitmap;

    // Visibility: starts hidden, shows on first position update
    private boolean externallyVisible = true;
    /**
     * The layer stays disabled until this becomes true, even though externallyVisible starts true.
     * Only the first position update sets it, and nothing clears it again.
     */
    private boolean hasPosition = false;

    /**
     * Initialization errors are only logged. The constructor never throws for them.
     */
    public MapLocationLayer(Context context, org.oscim.map.Map vtmMap) {
        this.vtmMap = vtmMap;
        initLayer(context);
    }

    private void initLayer(Context context) {
        try {
            // Create location indicator bitmaps — blue for real GPS, grey for estimated
            dotBitmap = createDotBitmap(false);
            arrowBitmap = createArrowBitmap(false);
            dotEstimatedBitmap = createDotBitmap(true);
            arrowEstimatedBitmap = createArrowBitmap(true);

            // Create location layer
            locationLayer = new LocationTextureLayer(vtmMap);

            // Apply bitmaps and visual properties to the renderer
            locationLayer.locationRenderer.setBitmapMarker(dotBitmap);
            locationLayer.locationRenderer.setBitmapArrow(arrowBitmap);

            // Enable animation for smooth transitions between GPS updates
            locationLayer.locationRenderer.animate(true);
            // onDestroy turns off both of these flags.
            locationLayer.locationRenderer.setAnimate(true);
            // Show accuracy circle from zoom level 16 up
            locationLayer.locationRenderer.setShowAccuracyZoom(16);
            // Accuracy circle color: translucent blue
            locationLayer.locationRenderer.setColor(COLOR_BLUE_GLOW);

            // Provide rotation from real GPS bearing
            locationLayer.locationRenderer.setCallback(new LocationCallback() {
                @Override
                public boolean hasRotation() {
                    // Rotation is reported only while the stored Location carries a bearing.
                    // Without one, the arrow is not rotated by GPS heading.
                    return realLocation != null && realLocation.hasBearing();
                }

                @Override
                public float getRotation() {
                    if (realLocation != null && realLocation.hasBearing()) {
                        return realLocation.getBearing();
                    }
                    return 0;
                }
            });

            // Center on location — disable to allow manual map panning while tracking
            locationLayer.locationRenderer.setCenter(false);

            // Enabled flag is gated on having a real position (see applyEnabled).
            applyEnabled();

            // Add to map (on top of other layers)
            vtmMap.layers().add(locationLayer);

            Log.d(TAG, "Location layer initialized (billboard=default, DMD2 match, hidden until first position)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize location layer: " + e.getMessage(), e);
        }
    }

    /**
     * Create a location dot bitmap with glow ring (inside DOT_SIZE_DP):
     * outer translucent ring + white border + center dot.
     */
    private AndroidBitmap createDotBitmap(boolean estimated) {
        int size = DisplayUtils.dp(DOT_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Example for a 144 px bitmap: the glow ring has radius 69 px, the white ring 55 px and
        // the dot 40 px. Each band is about 14 px wide.
        float cx = size / 2f;
        float cy = size / 2f;

        // 1. Outer glow ring (translucent)
        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(estimated ? COLOR_GREY_GLOW : COLOR_BLUE_GLOW);
        glowPaint.setStyle(Paint.Style.FILL);
        // The circles are drawn largest first, so each smaller one covers the middle of the
        // previous one. Drawing them in another order would hide the smaller circles.
        canvas.drawCircle(cx, cy, size * 0.48f, glowPaint);

        // 2. White border ring
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(COLOR_WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * 0.38f, whitePaint);

        // 3. Center dot (solid)
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(estimated ? COLOR_GREY : COLOR_BLUE);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * 0.28f, dotPaint);

        return new AndroidBitmap(bitmap);
    }

    /**
     * Create a navigation arrow bitmap with semi-transparent circle background.
     */
    private AndroidBitmap createArrowBitmap(boolean estimated) {
        int size = DisplayUtils.dp(ARROW_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float center = size / 2f;

        // Semi-transparent circle background
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(estimated ? COLOR_GREY_ARROW_BG : COLOR_BLUE_ARROW_BG);
        bgPaint.setStyle(Paint.Style.FILL);
        // The oval is slightly taller than it is wide (0.84 × 0.80 of size). For example, a 180 px
        // bitmap gives a 144 × 151 px oval.
        canvas.drawOval(new RectF(size * 0.1f, size * 0.08f,
                size * 0.9f, size * 0.92f), bgPaint);

        // Navigation arrow (white, pointing up)
        Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(COLOR_WHITE);
        arrowPaint.setStyle(Paint.Style.FILL);

        Path arrowPath = new Path();
        // Arrow pointing up
        arrowPath.moveTo(center, size * 0.12f);      // Top point
        arrowPath.lineTo(size * 0.78f, size * 0.78f); // Right point
        arrowPath.lineTo(center, size * 0.60f);      // Middle notch
        arrowPath.lineTo(size * 0.22f, size * 0.78f); // Left point
        arrowPath.close();

        canvas.drawPath(arrowPath, arrowPaint);

        return new AndroidBitmap(bitmap);
    }

    /**
     * Store the raw GPS Location for VTM rotation callback,
     * so hasRotation()/getRotation() reflect real GPS bearing.
     */
    public void setRealLocation(Location location) {
        // Only bearing is read from this Location by the rotation callback. updateMotionState
        // later writes speed and accuracy into this same object.
        this.realLocation = location;
    }

    /**
     * Update the location layer with a new GPS location.
     */
    public void updateLocation(Location location) {
        // A null location is ignored. This method never touches realLocation, so rotation only
        // follows setRealLocation or updatePosition.
        if (locationLayer == null || location == null) return;

        // A missing accuracy is passed as 0.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;

        locationLayer.setPosition(location.getLatitude(), location.getLongitude(), accuracy);

        // The layer is enabled on the first fix only. Later calls just move the position.
        if (!hasPosition) {
            hasPosition = true;
            applyEnabled();
        }
    }

    /**
     * Update location from synthetic parameters.
     */
    public void updatePosition(double lat, double lon, float bearing, float speed, float accuracy) {
        // Create a temporary Location for the rotation callback
        Location tempLocation = new Location("synthetic");
        tempLocation.setLatitude(lat);
        tempLocation.setLongitude(lon);
        // Setting a bearing on an android.location.Location marks it as having one. Synthetic
        // positions therefore always rotate the arrow, even for bearing 0.
        tempLocation.setBearing(bearing);
        tempLocation.setSpeed(speed);
        tempLocation.setAccuracy(accuracy);
        // realLocation is stored even when the layer is null.
        this.realLocation = tempLocation;

        if (locationLayer != null) {
            locationLayer.setPosition(lat, lon, accuracy);
            if (!hasPosition) {
                hasPosition = true;
                applyEnabled();
            }
        }
    }

    /**
     * Update GPS motion state (speed & accuracy) without touching the position.
     */
    public void updateMotionState(float speed, float accuracy) {
        // Nothing happens before any Location has been stored. Otherwise the stored object is
        // changed in place rather than replaced.
        if (realLocation != null) {
            realLocation.setSpeed(speed);
            realLocation.setAccuracy(accuracy);
        }
    }

    /**
     * Set whether to center the map on the location.
     */
    public void setCenter(boolean center) {
        if (locationLayer != null) {
            locationLayer.locationRenderer.setCenter(center);
        }
    }

    /**
     * Set whether the location indicator should show as estimated (grey) or real (blue).
     */
    public void setEstimated(boolean estimated) {
        // Repeating the current state is a no-op. With no layer, the method returns before the
        // flag is recorded.
        if (this.isEstimated == estimated) return;
        if (locationLayer == null) return;
        this.isEstimated = estimated;

        // Swap bitmaps
        locationLayer.locationRenderer.setBitmapMarker(estimated ? dotEstimatedBitmap : dotBitmap);
        locationLayer.locationRenderer.setBitmapArrow(estimated ? arrowEstimatedBitmap : arrowBitmap);
    }

    /**
     * Set external visibility flag.
     * Actual enabled state is gated on hasPosition — see applyEnabled().
     */
    public void setVisible(boolean visible) {
        this.externallyVisible = visible;
        applyEnabled();
        if (vtmMap != null) {
            // Requests a map redraw so the enabled-state change is reflected.
            vtmMap.updateMap(true);
        }
    }

    private void applyEnabled() {
        if (locationLayer != null) {
            // Both flags are required. Hiding externally wins, and showing has no effect until a
            // position exists.
            locationLayer.setEnabled(externallyVisible && hasPosition);
        }
    }

    /**
     * Force location layer to top (call after adding other layers)
     */
    public void bringToFront() {
        if (locationLayer != null) {
            try {
                // Removing and re-adding puts the layer at the end of the layer list, which is
                // drawn on top of earlier layers.
                vtmMap.layers().remove(locationLayer);
                vtmMap.layers().add(locationLayer);
                Log.d(TAG, "Location layer moved to front");
            } catch (Exception e) {
                Log.e(TAG, "Error bringing location layer to front: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Clean up resources
     */
    public void onDestroy() {
        if (locationLayer != null) {
            try {
                locationLayer.locationRenderer.setAnimate(false);
                locationLayer.locationRenderer.animate(false);
                locationLayer.setEnabled(false);
                vtmMap.layers().remove(locationLayer);
            } catch (Exception e) {
                Log.e(TAG, "Error removing location layer: " + e.getMessage(), e);
            }
            // The field is cleared even if removal threw. This makes repeated onDestroy calls and
            // later updates no-ops.
            locationLayer = null;
        }
    }
}
