package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;

import java.util.concurrent.atomic.AtomicBoolean;

import org.oscim.android.MapView;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Wraps the VTM MapView and owns a private background HandlerThread. Setup is asynchronous: the
 * tile source is built on the background thread, and only when the layer manager reports ready is
 * the position restored, the follow system built and isInitialized set.
 */
public class Map {

    private static final String TAG = "MapModule";

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_MAP_LAT = "map_last_lat";
    private static final String KEY_MAP_LON = "map_last_lon";
    private static final String KEY_MAP_ZOOM = "map_last_zoom";
    private static final String KEY_MAP_BEARING = "map_last_bearing";
    private static final String KEY_MAP_TILT = "map_last_tilt";
    /**
     * The MapPosition scale factor (1 << zoom at persist time) — the map's own canonical
     * continuous zoom. Saved/restored so a fractional zoom survives a restart exactly instead of
     * snapping back to an integer level.
     */
    private static final String KEY_MAP_SCALE = "map_last_scale";

    private static final int DEFAULT_ZOOM = 12;
    // Defaults for the saved-position keys — also the fallback for an implausible saved position.
    private static final double DEFAULT_LAT = 48.8566;  // Paris
    private static final double DEFAULT_LON = 2.3522;

    private static final long ZOOM_ANIMATION_MS = 250L;

    private final Context context;
    private final Handler mainHandler;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    private MapView mapView;
    private org.oscim.map.Map vtmMap;
    private MapLayerManager layerManager;
    private MapFollowManager followManager;
    private MapFollowButton followButton;
    private MapLocationLayer locationLayer;
    private MapZoomButtons zoomButtons;
    private MapActiveGroupButton activeGroupButton;

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final boolean hasOfflineMaps;

    private Runnable onFollowReadyCallback;
    private MapInteractionListener interactionListener;
    private ValueAnimator zoomAnimator;
    // Position hint used by restoreMapPosition when no usable saved position exists.
    private volatile Location initialLocation;

    private GestureDetector gestureDetector;

    /**
     * Returns before the map is usable. isInitialized stays false until the layers-ready callback
     * has run.
     */
    public Map(Context context, boolean hasOfflineMaps) {
        this.context = context;
        this.hasOfflineMaps = hasOfflineMaps;
        this.mainHandler = new Handler(Looper.getMainLooper());

        initBackgroundThread();
        initializeMapView();
    }

    public Map(Context context) {
        this(context, false);
    }

    private void initBackgroundThread() {
        backgroundThread = new HandlerThread("MapBackgroundThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void initializeMapView() {
        // Checkpoint + trace section around the map view setup.
        com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb("phase", "map.initializeMapView");
        android.os.Trace.beginSection("map.initializeMapView");
        try {
            // Set DPI for VTM canvas rendering
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // These are static, process-wide VTM settings. They are set before the MapView below
            // is created.
            CanvasAdapter.dpi = dm.densityDpi;

            // Scale VTM rendering by the display scale factor (1 if DisplayUtils isn't ready)
            // and the user's map scale preference.
            float mapScaleFactor = com.renvaren.dmdplayground.utils.DisplayUtils.isInitialized()
                    ? com.renvaren.dmdplayground.utils.DisplayUtils.getInstance().getScaleFactor()
                    : 1f;
            // For example, a display scale factor of 1.5 and a map scale preference of 1.2 give
            // userScale 1.8.
            CanvasAdapter.userScale = mapScaleFactor * MapScalePrefs.getMapScale(context);
            CanvasAdapter.textScale = MapScalePrefs.getLabelsScale(context);
            CanvasAdapter.symbolScale = MapScalePrefs.getSymbolsScale(context);

            // Create MapView
            mapView = new DmdMapView(context);
            
            // Gesture detector for long-press and single-tap
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (interactionListener != null && vtmMap != null) {
                        GeoPoint geoPoint = vtmMap.viewport().fromScreenPoint(e.getX(), e.getY());
                        if (geoPoint != null) {
                            interactionListener.onMapLongPress(geoPoint);
                        }
                    }
                }
                
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (interactionListener != null && vtmMap != null) {
                        GeoPoint geoPoint = vtmMap.viewport().fromScreenPoint(e.getX(), e.getY());
                        if (geoPoint != null) {
                            interactionListener.onMapSingleTap(geoPoint);
                        }
                    }
                    // Returns false so the tap is not reported as consumed.
                    return false;
                }
            });
            gestureDetector.setIsLongpressEnabled(true);
            
            mapView.setOnTouchListener((v, event) -> {
                // gestureDetector is null after onDestroy, so touches then fall straight through
                // to the MapView.
                if (gestureDetector == null) return false;
                // While a long-press card is placing, swallow every touch so the map
                // can't be zoomed/panned mid-placement.
                if (MapOverlayCard.isPlacementMode()) return true;
                // The detector's result is ignored. Long-press and tap are reported through its
                // listener only.
                gestureDetector.onTouchEvent(event);
                // A move on the map is a user pan gesture.
                if (event.getAction() == MotionEvent.ACTION_MOVE && interactionListener != null) {
                    interactionListener.onUserPanGesture();
                }
                // A move on the map is a user interaction for follow mode; while following,
                // pass a touch fingerprint (pointers, tool, source, device, position) along.
                if (event.getAction() == MotionEvent.ACTION_MOVE && followManager != null
                        && followManager.getCurrentMode()
                                != MapFollowManager.FollowMode.NOT_FOLLOWING) {
                    // The detailed fingerprint is built only while following. Otherwise the
                    // no-argument variant is called.
                    followManager.onUserMapInteraction("touch ptrs=" + event.getPointerCount()
                            + " tool=" + event.getToolType(0)
                            + " src=0x" + Integer.toHexString(event.getSource())
                            + " dev=" + event.getDeviceId()
                            + " xy=" + (int) event.getX() + "," + (int) event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && followManager != null) {
                    followManager.onUserMapInteraction();
                }
                // Fire interaction listener on move/up to catch map panning
                // (ACTION_MOVE covers drag, ACTION_UP covers fling end, ACTION_POINTER_UP covers multi-touch end)
                int action = event.getActionMasked();
                if (interactionListener != null && (action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_POINTER_UP)) {
                    interactionListener.onMapMoved();
                }
                // Returning false leaves the event to the MapView so its own pan and zoom still
                // work.
                return false;
            });
            
            vtmMap = mapView.map();
            
            // Initialize layer manager with callback to restore position
            layerManager = new MapLayerManager(context, vtmMap, hasOfflineMaps);
            // Order matters here: the position is restored before isInitialized is set, so
            // saveMapPosition never persists the default viewport. The follow-ready callback is
            // read when this runs, so a callback set or cleared before then is the one used.
            layerManager.setOnLayersReadyCallback(() -> {
                // Restore map position
                restoreMapPosition();

                initFollowSystem();

                // Mark as initialized
                isInitialized.set(true);

                Log.d(TAG, "Map initialized successfully with raster tiles");

                // Fire follow-ready callback on main thread
                if (onFollowReadyCallback != null) {
                    mainHandler.post(onFollowReadyCallback);
                }
            });
            
            // Setup tile source on background thread
            backgroundHandler.post(layerManager::setupTileSource);
            
        } catch (Exception e) {
            // On failure some fields may remain null. The public methods guard against a null
            // vtmMap or mapView.
            Log.e(TAG, "Failed to initialize map: " + e.getMessage(), e);
        } finally {
            // Ends before the asynchronous layer setup finishes, so this covers entry-to-handoff.
            android.os.Trace.endSection();
        }
    }
    
    /**
     * Initializes the follow mode system (location layer, follow manager, follow button)
     * after the map view is ready.
     */
    private void initFollowSystem() {
        // Checkpoint + trace section; endSection in finally keeps the trace balanced on errors.
        com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb("phase", "map.initFollowSystem");
        android.os.Trace.beginSection("map.initFollowSystem");
        try {
        // Create location layer
        locationLayer = new MapLocationLayer(context, vtmMap);
        
        // Wire location layer to layer manager for position marker update
        if (layerManager != null) {
            layerManager.setLocationLayer(locationLayer);
        }
        
        // Create follow manager
        followManager = new MapFollowManager(context, vtmMap);
        followManager.setLocationLayer(locationLayer);
        
        // Create follow button
        followButton = new MapFollowButton(context);
        followButton.setListener(new MapFollowButton.FollowButtonListener() {
            @Override
            public void onFollowButtonTapped() {
                if (followManager != null) {
                    followManager.cycleFollowMode();
                }
            }

            @Override
            public void onFollowButtonLongPressed() {
                if (followManager != null) {
                    followManager.handleFollowButtonLongPress();
                }
            }
        });
        followManager.setFollowButton(followButton);
        
        // Connect manager to button state (with main thread guard)
        followManager.addListener(mode -> {
            // Mode changes may be reported off the main thread, so the button is updated on main.
            // followButton is re-checked because onDestroy nulls it.
            mainHandler.post(() -> {
                if (followButton != null) {
                    followButton.setMode(mode);
                }
            });
        });
        
        // Zoom-in/out buttons: only on models with no hardware zoom buttons.
        if (!LicenseChecker.hasHardwareZoomButtons()) {
        zoomButtons = new MapZoomButtons(context);
        zoomButtons.setListener(new MapZoomButtons.ZoomListener() {
            @Override
            public void onZoomIn() {
                // 2.0 is one zoom level in, 0.5 one level out.
                applyZoomStep(2.0);
            }

            @Override
            public void onZoomOut() {
                applyZoomStep(0.5);
            }
        });
        }

        // Create active group selector button
        activeGroupButton = new MapActiveGroupButton(context);

        Log.d(TAG, "Follow mode system initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize follow system: " + e.getMessage(), e);
        } finally {
            android.os.Trace.endSection();
        }
    }

    public void zoomIn() {
        applyZoomStep(2.0);
    }

    public void zoomOut() {
        applyZoomStep(0.5);
    }
    
    /**
     * Applies one zoom factor (>1 = in, <1 = out) with a quick ease-out ramp.
     */
    private void applyZoomStep(double factor) {
        // This does nothing before the MapView exists or after onDestroy.
        if (vtmMap == null) return;
        // Manual zoom pauses auto-zoom.
        if (followManager != null && followManager.isAutoZoomEnabled()) {
            // The pause is only requested when auto-zoom is on.
            followManager.pauseAutoZoomForRemote();
        }
        // A running ramp is cancelled and the new one starts from the scale the map has reached.
        // Quick repeated taps therefore compound, for example two zoom-ins from scale 4096 end
        // near 16384.
        if (zoomAnimator != null && zoomAnimator.isRunning()) zoomAnimator.cancel();
        MapPosition mp = new MapPosition();
        vtmMap.getMapPosition(mp);
        final double startScale = mp.getScale();
        // Scale is 2^zoom, so a factor of 2.0 is exactly one zoom level. For example, scale 4096
        // (zoom 12) targets 8192 (zoom 13), and 0.5 targets 2048 (zoom 11).
        final double targetScale = startScale * factor;
        zoomAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(ZOOM_ANIMATION_MS);
        zoomAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        zoomAnimator.addUpdateListener(anim -> {
            if (vtmMap == null) return;
            float t = (float) anim.getAnimatedValue();
            // Interpolate the scale geometrically from start to target
            double s = startScale * Math.pow(targetScale / startScale, t);
            // The current position is re-read on every frame and only the scale is replaced, so a
            // pan or rotation during the ramp is kept. At t=0.5 from 4096 toward 8192, s is about
            // 5793, which is zoom 12.5.
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            pos.setScale(s);
            vtmMap.setMapPosition(pos);
            vtmMap.updateMap(true);
            // This fires on every animation frame, not just once at the end.
            if (interactionListener != null) interactionListener.onMapMoved();
        });
        zoomAnimator.start();
    }

    /**
     * Sets the map position.
     * @param latitude Latitude
     * @param longitude Longitude
     * @param zoom Zoom level
     */
    public void setPosition(double latitude, double longitude, int zoom) {
        if (vtmMap != null) {
            // Applied on the main thread. vtmMap is checked again inside because onDestroy may
            // null it before the post runs.
            mainHandler.post(() -> {
                if (vtmMap != null) {
                    // VTM uses scale instead of zoom level: scale = 2^zoom
                    double scale = 1 << zoom;
                    vtmMap.setMapPosition(latitude, longitude, scale);
                }
            });
        }
    }
    
    /**
     * Sets the map position from a GeoPoint.
     * @param geoPoint The position to set
     * @param zoom Zoom level
     */
    public void setPosition(GeoPoint geoPoint, int zoom) {
        setPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), zoom);
    }
    
    /**
     * Gets the map view for adding to the view hierarchy.
     */
    public View getView() {
        return mapView;
    }
    
    /**
     * Gets the underlying VTM Map for advanced operations.
     */
    public org.oscim.map.Map getMap() {
        return vtmMap;
    }
    
    /**
     * Gets the layer manager for adding overlays.
     */
    public MapLayerManager getLayerManager() {
        return layerManager;
    }
    
    /**
     * Gets the follow mode manager.
     */
    public MapFollowManager getFollowManager() {
        return followManager;
    }

    /**
     * Gets the follow button view to add to layout.
     */
    public MapFollowButton getFollowButton() {
        return followButton;
    }

    /**
     * Gets the location layer for GPS position updates.
     */
    public MapLocationLayer getLocationLayer() {
        return locationLayer;
    }

    public MapZoomButtons getZoomButtons() {
        return zoomButtons;
    }

    public MapActiveGroupButton getActiveGroupButton() {
        return activeGroupButton;
    }

    /**
     * Interface for map interaction callbacks.
     */
    public interface MapInteractionListener {
        void onMapLongPress(GeoPoint geoPoint);
        void onMapSingleTap(GeoPoint geoPoint);
        default void onMapMoved() {}
        /**
         * User is panning the map by touch. Unlike onMapMoved() this is NOT triggered by
         * programmatic map position updates.
         */
        default void onUserPanGesture() {}
    }
    
    /**
     * Sets a callback to be called when follow mode system is ready.
     */
    public void setOnFollowReadyCallback(Runnable callback) {
        this.onFollowReadyCallback = callback;
    }
    
    /**
     * Sets the map interaction listener.
     */
    public void setInteractionListener(MapInteractionListener listener) {
        this.interactionListener = listener;
    }
    
    public boolean isInitialized() {
        return isInitialized.get();
    }
    
    /**
     * Saves the current map position to SharedPreferences.
     */
    private void saveMapPosition() {
        if (vtmMap == null) return;
        // The same guard means persistPosition does nothing before the layers are ready or after
        // onDestroy.
        if (!isInitialized.get()) {
            // Until restoreMapPosition() has run the map still holds its default viewport,
            // which would overwrite the saved position.
            Log.i(TAG, "Skipping map position save — map not initialized yet (restoreMapPosition " +
                    "has not run; would clobber saved position)");
            return;
        }
        try {
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);

            double lat = pos.getLatitude();
            double lon = pos.getLongitude();
            // Never persist an implausible position such as 0,0.
            if (!isPlausiblePosition(lat, lon)) {
                Log.i(TAG, "Refusing to save implausible map position: " + lat + ", " + lon
                        + " — keeping previous saved position");
                return;
            }

            // Lat, lon and scale are stored as raw double bits in longs, which keeps full
            // precision that putFloat would lose. restoreMapPosition must decode them with
            // longBitsToDouble. apply() writes asynchronously.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_MAP_LAT, Double.doubleToRawLongBits(lat))
                    .putLong(KEY_MAP_LON, Double.doubleToRawLongBits(lon))
                    .putFloat(KEY_MAP_BEARING, pos.bearing)
                    .putFloat(KEY_MAP_TILT, pos.tilt)
                    .putInt(KEY_MAP_ZOOM, pos.getZoomLevel())
                    // Full precision, so a restart resumes the exact (fractional) zoom.
                    .putLong(KEY_MAP_SCALE, Double.doubleToRawLongBits(pos.scale))
                    .apply();

            Log.i(TAG, "Saved map position: " + pos.getLatitude() + ", "
                    + pos.getLongitude() + " z" + pos.getZoomLevel() + " scale=" + pos.scale);
        } catch (Exception e) {
            Log.e(TAG, "Error saving map position: " + e.getMessage(), e);
        }
    }

    /**
     * A map position we can honestly persist/restore: finite, inside the Web Mercator envelope
     * (~±85.0511° lat), and not 0,0 (which sits inside the bounds, so a bounds check alone
     * would let it through).
     */
    private static boolean isPlausiblePosition(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return false;
        if (Double.isInfinite(latitude) || Double.isInfinite(longitude)) return false;
        if (latitude > 85.05112877980659 || latitude < -85.05112877980659) return false;
        if (longitude > 180.0 || longitude < -180.0) return false;
        // Only the exact pair 0,0 is rejected. 0,10 or 10,0 pass.
        return latitude != 0.0 || longitude != 0.0;
    }

    /**
     * Set an initial location to use if no saved map position exists.
     * Call before map is fully initialized for best results.
     */
    public void setInitialLocation(Location location) {
        this.initialLocation = location;
    }

    /**
     * Restores the saved map position from SharedPreferences.
     * If no position is saved, uses initialLocation hint if available, otherwise defaults to Paris.
     */
    private void restoreMapPosition() {
        com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb("phase", "map.restoreMapPosition");
        if (vtmMap == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The presence of the lat key alone decides whether a saved position exists.
        if (!prefs.contains(KEY_MAP_LAT)) {
            // No saved map position - use initial location hint if available
            Location hint = initialLocation;
            if (hint != null) {
                // 4096.0 is 1 << 12, the same as DEFAULT_ZOOM. This path sets no bearing or tilt.
                vtmMap.setMapPosition(hint.getLatitude(), hint.getLongitude(), 4096.0);
                Log.i(TAG, "No saved map position, using initial location hint: " +
                        hint.getLatitude() + ", " + hint.getLongitude());
            } else {
                vtmMap.setMapPosition(DEFAULT_LAT, DEFAULT_LON, 4096.0);
                Log.i(TAG, "No saved map position, using defaults (Paris)");
            }
            return;
        }

        // Restore saved position
        double lat = Double.longBitsToDouble(prefs.getLong(KEY_MAP_LAT,
                Double.doubleToRawLongBits(DEFAULT_LAT)));
        double lon = Double.longBitsToDouble(prefs.getLong(KEY_MAP_LON,
                Double.doubleToRawLongBits(DEFAULT_LON)));
        // The integer zoom is used only when no scale was saved, and for the log line.
        int zoom = prefs.getInt(KEY_MAP_ZOOM, DEFAULT_ZOOM);
        float bearing = prefs.getFloat(KEY_MAP_BEARING, 0);
        float tilt = prefs.getFloat(KEY_MAP_TILT, 0);

        // Refuse to restore an implausible position; fall back to the initial location hint,
        // then the default.
        if (!isPlausiblePosition(lat, lon)) {
            Location hint = initialLocation;
            double fbLat = hint != null ? hint.getLatitude() : DEFAULT_LAT;
            double fbLon = hint != null ? hint.getLongitude() : DEFAULT_LON;
            Log.i(TAG, "Saved map position is implausible (" + lat + ", " + lon
                    + ") — falling back to " + fbLat + ", " + fbLon);
            // The fallback drops the saved zoom, bearing and tilt and uses zoom 12.
            vtmMap.setMapPosition(fbLat, fbLon, 4096.0);
            return;
        }

        MapPosition pos = new MapPosition();
        pos.setPosition(lat, lon);
        // The getLong default here cannot be used because contains() was just checked.
        if (prefs.contains(KEY_MAP_SCALE)) {
            // Exact continuous zoom (written by saveMapPosition).
            pos.scale = Double.longBitsToDouble(prefs.getLong(KEY_MAP_SCALE,
                    Double.doubleToRawLongBits(1 << zoom)));
        } else {
            // No saved scale: whole-number zoom.
            pos.setZoomLevel(zoom);
        }
        pos.bearing = bearing;
        pos.tilt = tilt;

        // Bearing and tilt are restored only on this path, the one with a plausible saved
        // position.
        vtmMap.setMapPosition(pos);
        Log.i(TAG, "Restored map position: " + lat + ", " + lon
                + " z" + zoom + " scale=" + pos.scale);
    }

    /**
     * Responds to the OS memory-pressure signal. At TRIM_MEMORY_RUNNING_CRITICAL (15) and above,
     * clear the map's retained tiles; below that they are kept.
     */
    public void onTrimMemory(int level) {
        if (level >= 15) { // TRIM_MEMORY_RUNNING_CRITICAL
            com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb("mem", "map.clearMap level=" + level);
            try {
                if (vtmMap != null) vtmMap.clearMap();
            } catch (Throwable t) {
                Log.w(TAG, "map.onTrimMemory clearMap failed: " + t.getMessage());
            }
        }
    }

    /**
     * Persists the current map position without touching the MapView.
     */
    public void persistPosition() {
        saveMapPosition();
    }

    /**
     * Call this from Activity.onResume()
     */
    public void onResume() {
        com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb("phase", "map.onResume");
        if (mapView != null) {
            // The flag is set before mapView.onResume, so it stays true even if that call throws.
            isRunning.set(true);
            try {
                mapView.onResume();
                Log.d(TAG, "Map resumed");
            } catch (Exception e) {
                Log.e(TAG, "Error resuming map: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Call this from Activity.onPause()
     */
    public void onPause() {
        // compareAndSet runs the pause work only once per resume, so a repeated onPause is a
        // no-op. onResume sets the flag unconditionally.
        if (mapView != null && isRunning.compareAndSet(true, false)) {
            try {
                // Pause follow mode before the map view
                if (followManager != null) {
                    followManager.onPause();
                }
                
                mapView.onPause();
                Log.d(TAG, "Map paused");
            } catch (Exception e) {
                Log.e(TAG, "Error pausing map: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Call this from Activity.onDestroy()
     */
    public void onDestroy() {
        // Clearing the flags first makes any later persistPosition skip saving.
        isRunning.set(false);
        isInitialized.set(false);
        onFollowReadyCallback = null;

        // Prevent posting updates to a dead UI
        mainHandler.removeCallbacksAndMessages(null);

        if (followManager != null) {
            followManager.onDestroy();
            followManager = null;
        }
        if (locationLayer != null) {
            locationLayer.onDestroy();
            locationLayer = null;
        }
        if (followButton != null) {
            followButton = null;
        }
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        zoomButtons = null;
        activeGroupButton = null;
        interactionListener = null;
        gestureDetector = null;

        if (layerManager != null) {
            layerManager.onDestroy();
            layerManager = null;
        }

        // quitSafely lets messages already due on the background thread finish before the looper
        // stops.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }

        if (mapView != null) {
            try {
                mapView.onDestroy();
                Log.d(TAG, "Map destroyed");
            } catch (Exception e) {
                Log.e(TAG, "Error destroying map: " + e.getMessage(), e);
            }
        }

        // After this every public method that null-checks vtmMap or mapView becomes a no-op.
        mapView = null;
        vtmMap = null;
    }

    /**
     * No-op — the roadbook is not drawn on the map.
     */
    public void setRoadbookOverlay(OpenRallyRoadbook roadbook) {
    }

}
