package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.map.offline.MapFileManager;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Manages VTM map layers: satellite tiles, scale bar, location marker, and offline maps.
 * Delegates to {@link MapFileManager} for offline map operations.
 */
public class MapLayerManager implements MapFileManager.MapFileManagerListener {

    private static final String TAG = "MapLayerManager";

    private final Context context;
    private final Map vtmMap;
    private final Handler mainHandler;
    private final boolean skipSatelliteOnInit;

    private BitmapTileLayer satelliteLayer;
    private MapScaleBarLayer scaleBarLayer;
    private DefaultMapScaleBar defaultScaleBar;
    private MapLocationLayer locationLayer;

    private OnlineLayerManager onlineLayerManager;
    /** The online layer chosen in the OnlineLayerManager, on the map; null when none. */
    private BitmapTileLayer onlineLayer;

    // Callback invoked after the tile source and layers are ready
    private Runnable onLayersReadyCallback;

    // Source of the recording path, navigation, measure, line-tap and
    // group member layers used when reordering overlays.
    private GpxMapLayerManager gpxMapLayerManager;
    private boolean satelliteEnabled = true;
    private Boolean pendingScaleBarEnabled = null;

    // Offline maps support
    private MapFileManager mapFileManager;

    public MapLayerManager(Context context, Map vtmMap, boolean skipSatelliteOnInit) {
        this.context = context;
        this.vtmMap = vtmMap;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.skipSatelliteOnInit = skipSatelliteOnInit;
    }

    /**
     * Set callback to run after tile source + layers are configured (on main thread).
     */
    public void setOnLayersReadyCallback(Runnable callback) {
        this.onLayersReadyCallback = callback;
    }

    /**
     * Setup the satellite tile source. The tile source is built on the calling
     * thread; VTM layer calls are posted to the main thread via handler.
     */
    public void setupTileSource() {
        // Even without satellite tiles, configureRasterLayers is still posted so that the scale
        // bar is added and the ready callback runs.
        if (skipSatelliteOnInit) {
            satelliteEnabled = false;
            Log.d(TAG, "Skipping satellite tile source (offline maps available)");
            mainHandler.post(() -> configureRasterLayers(null));
            return;
        }

        // If building the source throws, nothing is posted: no scale bar is added and the ready
        // callback does not run.
        try {
            BitmapTileSource tileSource = buildSatelliteTileSource();
            mainHandler.post(() -> configureRasterLayers(tileSource));
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup tile source: " + e.getMessage(), e);
        }
    }

    /**
     * Build the ArcGIS satellite BitmapTileSource (heavy component with okhttp).
     */
    private BitmapTileSource buildSatelliteTileSource() {
        // Connect and read each time out after 5 s, and a whole tile call is capped at 20 s.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .header("User-Agent", "DMDPlayGround/1.0")
                            .build();
                    return chain.proceed(request);
                })
                // See OnlineLayerManager.createSupersampleInterceptor.
                .addInterceptor(OnlineLayerManager.createSupersampleInterceptor(8, 19,
                        TileCacheManager.TilePathFormat.ZYX));

        return BitmapTileSource.builder()
                .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                .tilePath("/{Z}/{Y}/{X}")
                .zoomMin(2)
                .zoomMax(19)
                .httpFactory(new OkHttpEngine.OkHttpFactory(httpBuilder))
                .build();
    }

    /**
     * Add tile layers and scale bar on the main thread.
     */
    private void configureRasterLayers(BitmapTileSource tileSource) {
        try {
            if (tileSource != null) {
                satelliteLayer = new UnpooledBitmapTileLayer(vtmMap, tileSource);
                vtmMap.layers().add(satelliteLayer);
            }

            // The scale bar is added after the satellite layer so that it draws above it.
            addScaleBar();
            applyOnlineLayer();

            Log.d(TAG, "Map layers configured successfully");

            // Notify listener that layers are ready
            if (onLayersReadyCallback != null) {
                // Runs on the main thread after the layers are added. An exception thrown by the
                // callback is caught and logged below.
                onLayersReadyCallback.run();
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to configure layers: " + e.getMessage(), e);
        }
    }

    /**
     * Add the scale bar at the bottom-left of the map.
     */
    private void addScaleBar() {
        try {
            defaultScaleBar = new DefaultMapScaleBar(vtmMap);
            defaultScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE);

            // Respect the user's metric/imperial preference; falls back to
            // metric when units are not initialized.
            if (UnitUtils.isInitialized() && !UnitUtils.getInstance().isMetric()) {
                defaultScaleBar.setDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
            } else {
                defaultScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
            }

            // The layer must be assigned before updateScaleBarPosition, which returns early while
            // scaleBarLayer is null.
            scaleBarLayer = new MapScaleBarLayer(vtmMap, defaultScaleBar);

            // Position at bottom-left
            scaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_LEFT);

            // Update position based on orientation
            updateScaleBarPosition();

            vtmMap.layers().add(scaleBarLayer);

            // Apply any scale bar state that was set before layer was created
            if (pendingScaleBarEnabled != null) {
                scaleBarLayer.setEnabled(pendingScaleBarEnabled);
                pendingScaleBarEnabled = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to add scale bar: " + e.getMessage(), e);
        }
    }

    /**
     * Update scale bar position based on orientation.
     */
    public void updateScaleBarPosition() {
        if (scaleBarLayer == null) return;

        // Larger horizontal offset in portrait, small one in landscape.
        int orientation = context.getResources().getConfiguration().orientation;
        // In landscape the offset is 5 times the canvas scale; with a scale of 2 that gives 10.
        float mapOffsetX = (orientation == Configuration.ORIENTATION_PORTRAIT)
                ? DisplayUtils.dp(122)
                : 5 * CanvasAdapter.getScale();

        scaleBarLayer.getRenderer().setOffset(mapOffsetX, 0);
        // Forces a redraw so the new offset shows at once.
        vtmMap.updateMap(true);
    }

    /**
     * Update scale bar distance units based on metric/imperial preference.
     */
    public void updateScaleBarUnits() {
        // When units are not initialized, the current adapter is left as it is.
        if (defaultScaleBar != null && UnitUtils.isInitialized()) {
            if (UnitUtils.getInstance().isMetric()) {
                defaultScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
            } else {
                defaultScaleBar.setDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
            }
        }
    }

    /**
     * Hide satellite tiles (call when offline maps are loaded).
     */
    public void hideSatelliteLayer() {
        // The satelliteEnabled guard makes repeated calls no-ops.
        if (satelliteLayer != null && satelliteEnabled) {
            satelliteLayer.setEnabled(false);
            satelliteEnabled = false;
            Log.d(TAG, "Satellite layer hidden (offline maps active)");
        }
    }

    /**
     * Show satellite tiles (call when no offline maps available).
     * Creates the layer if it was not created yet.
     */
    public void showSatelliteLayer() {
        // The tile source is built on the calling thread. On failure the method returns and
        // satelliteEnabled is unchanged.
        if (satelliteLayer == null) {
            // Create satellite layer on demand
            try {
                BitmapTileSource tileSource = buildSatelliteTileSource();
                satelliteLayer = new UnpooledBitmapTileLayer(vtmMap, tileSource);
                vtmMap.layers().add(satelliteLayer);
                // New layer goes to top of z-order; re-place the online layer and the overlays.
                if (onlineLayer != null) placeOnlineLayer();
                else bringOverlaysToFront();
            } catch (Exception e) {
                Log.e(TAG, "Failed to create satellite layer: " + e.getMessage(), e);
                return;
            }
        }
        // After a skipped init, satelliteEnabled is false, so this enables the layer created
        // above.
        if (!satelliteEnabled) {
            satelliteLayer.setEnabled(true);
            satelliteEnabled = true;
            Log.d(TAG, "Satellite layer shown (no offline maps)");
        }
    }

    /**
     * Check if satellite layer is currently enabled.
     */
    public boolean isSatelliteEnabled() {
        return satelliteEnabled;
    }

    /**
     * Get the satellite layer.
     */
    public BitmapTileLayer getSatelliteLayer() {
        return satelliteLayer;
    }

    /**
     * Provide a reference to the active OnlineLayerManager. The layer chosen there is shown on the
     * map, and shown anew when the choice or the custom layers change.
     */
    public void setOnlineLayerManager(OnlineLayerManager mgr) {
        this.onlineLayerManager = mgr;
        mgr.setChangeListener(() -> mainHandler.post(this::applyOnlineLayer));
    }

    /**
     * Main thread: replaces the online layer on the map by the one chosen in the
     * OnlineLayerManager (none: it only goes). It lies above the base and offline map tiles.
     */
    private void applyOnlineLayer() {
        if (onlineLayer != null) {
            vtmMap.layers().remove(onlineLayer);
            onlineLayer.onDetach(); // ends its tile loaders
            onlineLayer = null;
        }
        if (onlineLayerManager == null) return;
        OnlineLayerManager.CustomRasterEntry custom = onlineLayerManager.getActiveCustomRaster();
        BitmapTileSource source = custom != null ? OnlineLayerManager.createTileSource(custom)
                : OnlineLayerManager.ESRI_SATELLITE.equals(onlineLayerManager.getActiveRaster())
                ? buildSatelliteTileSource() : null;
        if (source != null) {
            onlineLayer = new UnpooledBitmapTileLayer(vtmMap, source);
            placeOnlineLayer();
        }
        vtmMap.updateMap(true);
    }

    /** (Re)places the online layer right below the offline maps' building and label layers. */
    private void placeOnlineLayer() {
        vtmMap.layers().remove(onlineLayer);
        int at = vtmMap.layers().size();
        if (mapFileManager != null) {
            for (Layer anchor : new Layer[]{mapFileManager.getBuildingLayer(), mapFileManager.getLabelLayer()}) {
                int i = vtmMap.layers().indexOf(anchor);
                if (i >= 0) at = Math.min(at, i);
            }
        }
        vtmMap.layers().add(at, onlineLayer);
        bringOverlaysToFront();
    }

    public OnlineLayerManager getOnlineLayerManager() {
        return onlineLayerManager;
    }

    /**
     * Set the map location layer.
     */
    public void setLocationLayer(MapLocationLayer layer) {
        this.locationLayer = layer;
    }

    public MapScaleBarLayer getScaleBarLayer() {
        return scaleBarLayer;
    }

    /**
     * Enable or disable the scale bar.
     */
    public void setScaleBarEnabled(boolean enabled) {
        // Before the layer exists, only the last requested state is kept.
        if (scaleBarLayer == null) {
            // Save state to apply when layer is created
            pendingScaleBarEnabled = enabled;
            return;
        }

        scaleBarLayer.setEnabled(enabled);
        vtmMap.updateMap(true);
    }

    /**
     * Check if scale bar is currently enabled.
     */
    public boolean isScaleBarEnabled() {
        // Returns false before the layer is created, even if a pending true is stored.
        return scaleBarLayer != null && scaleBarLayer.isEnabled();
    }

    public MapLocationLayer getLocationLayer() {
        return locationLayer;
    }

    /**
     * Set the GPX manager whose layers {@link #bringOverlaysToFront} places
     * explicitly.
     */
    public void setGpxMapLayerManager(GpxMapLayerManager gpxMapLayerManager) {
        this.gpxMapLayerManager = gpxMapLayerManager;
    }

    /**
     * Reorder the map layers: vector/path overlays go above the base layers
     * and below the offline building/label layers, marker layers and the
     * line-tap layer go above the labels, and the location and scale bar
     * layers end up on top.
     */
    public void bringOverlaysToFront() {
        try {
            // Offline map building/label layers act as anchors for the inserts.
            MapFileManager mfm = mapFileManager;
            org.oscim.layers.tile.vector.labeling.LabelLayer fileLabel =
                    mfm != null ? mfm.getLabelLayer() : null;
            org.oscim.layers.tile.buildings.BuildingLayer fileBuilding =
                    mfm != null ? mfm.getBuildingLayer() : null;
            Layer recordingPathLayer = null;
            Layer lineTapLayer = null;
            // An empty list means the loops below need no null checks when no GPX manager is set.
            List<Layer> measureOverlayLayers = Collections.emptyList();
            if (gpxMapLayerManager != null) {
                recordingPathLayer = gpxMapLayerManager.getRecordingPathLayer();
                lineTapLayer = gpxMapLayerManager.getLineTapLayer();
                measureOverlayLayers = gpxMapLayerManager.getMeasureOverlayLayers();
            }

            // Snapshot of the current layer order.
            List<Layer> allLayers = new ArrayList<>(vtmMap.layers().size());
            for (int i = 0; i < vtmMap.layers().size(); i++) {
                allLayers.add(vtmMap.layers().get(i));
            }

            // Split into marker layers and vector/path overlays; the recording
            // path and measure layers are placed separately below.
            List<Layer> vectors = new ArrayList<>();
            List<org.oscim.layers.marker.ItemizedLayer> itemizedLayers = new ArrayList<>();

            for (Layer l : allLayers) {
                if (l instanceof org.oscim.layers.marker.ItemizedLayer) {
                    itemizedLayers.add((org.oscim.layers.marker.ItemizedLayer) l);
                } else if (l instanceof org.oscim.layers.vector.VectorLayer
                        || l instanceof org.oscim.layers.PathLayer) {
                    if (l == recordingPathLayer) {
                        continue; // placed explicitly after the other overlays
                    }
                    if (containsIdentity(measureOverlayLayers, l)) {
                        continue; // placed explicitly after the recording path
                    }
                    vectors.add(l);
                }
            }

            // Identity-based, so membership is by reference, as in indexOfIn.
            Set<Layer> protectedSet = Collections.newSetFromMap(new IdentityHashMap<>());
            protectedSet.addAll(vectors);
            protectedSet.addAll(itemizedLayers);
            if (recordingPathLayer != null) {
                protectedSet.add(recordingPathLayer);
            }
            if (lineTapLayer != null) {
                protectedSet.add(lineTapLayer);
            }
            protectedSet.addAll(measureOverlayLayers);

            // Every other layer keeps its relative order.
            List<Layer> newOrder = new ArrayList<>(allLayers.size());
            for (Layer l : allLayers) {
                // Base layers, the building and label anchors, the location layer and the scale
                // bar all land here in their current relative order.
                if (!protectedSet.contains(l)) {
                    newOrder.add(l);
                }
            }

            // Navigation layers go above the other vector overlays.
            List<Layer> normal = new ArrayList<>(vectors.size());
            List<Layer> attacker = new ArrayList<>();

            Set<Layer> attackerOverlays = new HashSet<>();
            if (gpxMapLayerManager != null) {
                attackerOverlays.addAll(gpxMapLayerManager.getNavigationLayers());
            }
            for (Layer pl : vectors) {
                if (attackerOverlays.contains(pl)) {
                    attacker.add(pl);
                } else {
                    normal.add(pl);
                }
            }

            // Insert overlays below the lower of the building/label layers,
            // or at the top when neither is present.
            int iii = newOrder.size();
            int iBld = indexOfIn(newOrder, fileBuilding);
            int iLab = indexOfIn(newOrder, fileLabel);
            if (iBld >= 0 && (iLab < 0 || iBld < iLab)) {
                iii = iBld;
            } else if (iLab >= 0) {
                iii = iLab;
            }

            // Each insert advances the index, so the final order from bottom to top is normal
            // overlays, navigation overlays, recording path, then measure layers.
            for (Layer pl : normal) {
                newOrder.add(iii, pl);
                iii++;
            }
            for (Layer pl : attacker) {
                newOrder.add(iii, pl);
                iii++;
            }
            if (recordingPathLayer != null) {
                newOrder.add(iii, recordingPathLayer);
                iii++;
            }
            for (Layer pl : measureOverlayLayers) {
                newOrder.add(iii, pl);
                iii++;
            }

            // Markers go right above the label layer, else above the
            // building layer, else at the top.
            int relTop = indexOfIn(newOrder, fileLabel);
            if (relTop >= 0) {
                iii = relTop + 1;
            } else {
                int relBuilding = indexOfIn(newOrder, fileBuilding);
                iii = relBuilding >= 0 ? relBuilding + 1 : newOrder.size();
            }

            // Group member markers go above the other marker layers.
            if (gpxMapLayerManager != null) {
                org.oscim.layers.marker.ItemizedLayer groupLayer =
                        gpxMapLayerManager.getGroupMemberMarkerLayer();
                // The group layer is moved to the end of the list, so it is inserted last and sits
                // topmost among the markers. It is only moved when it was found.
                if (groupLayer != null && itemizedLayers.remove(groupLayer)) {
                    itemizedLayers.add(groupLayer);
                }
            }
            for (org.oscim.layers.marker.ItemizedLayer markerLayer : itemizedLayers) {
                newOrder.add(iii, markerLayer);
                iii++;
            }
            // Line-tap layer above the marker layers.
            if (lineTapLayer != null) {
                // Inserted at the index after the last marker, which puts it directly above them.
                newOrder.add(iii, lineTapLayer);
            }

            applyLayerOrder(newOrder);

            // MapLocationLayer (vehicle dot) — bring to front
            if (locationLayer != null) {
                // This runs after applyLayerOrder, so the location layer moves above everything
                // placed above.
                locationLayer.bringToFront();
            }

            // Re-add the scale bar so it is the topmost layer.
            if (scaleBarLayer != null) {
                // Removing and re-adding happens after the location layer moves, so the scale bar
                // ends up above it.
                vtmMap.layers().remove(scaleBarLayer);
                vtmMap.layers().add(scaleBarLayer);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error ordering layers: " + e.getMessage(), e);
        }
    }

    /**
     * Identity-based contains.
     */
    private static boolean containsIdentity(List<Layer> list, Layer target) {
        return indexOfIn(list, target) >= 0;
    }

    /**
     * Linear search by identity. Returns -1 if not found or if target is null.
     */
    private static int indexOfIn(List<Layer> list, Layer target) {
        // A null target gives -1, so absent anchors count as not found.
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Apply the given layer order, keeping layers that are already in
     * target order in place and moving only the others.
     */
    private void applyLayerOrder(List<Layer> order) {
        // Fast-path: current order already matches.
        if (vtmMap.layers().size() == order.size()) {
            boolean same = true;
            for (int i = 0; i < order.size(); i++) {
                if (vtmMap.layers().get(i) != order.get(i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }

        // Keep layers whose target ranks increase along the current order,
        // remove the others, then insert layers at their target indices.
        java.util.IdentityHashMap<Layer, Integer> targetRanks = new java.util.IdentityHashMap<>();
        for (int i = 0; i < order.size(); i++) {
            targetRanks.put(order.get(i), i);
        }
        Set<Layer> keep = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        // This is a greedy pass: a layer is kept only if its rank is above that of the last kept
        // layer. For current [A,B,C] and target [C,A,B], A (rank 1) and B (rank 2) are kept and C
        // (rank 0) is removed.
        int cursor = -1;
        for (int i = 0; i < vtmMap.layers().size(); i++) {
            Layer l = vtmMap.layers().get(i);
            Integer k = targetRanks.get(l);
            if (k != null && k > cursor) {
                keep.add(l);
                cursor = k;
            }
        }
        // Removing from the end keeps the indices not yet visited valid. Layers not in the target
        // order are never removed.
        for (int i = vtmMap.layers().size() - 1; i >= 0; i--) {
            Layer l = vtmMap.layers().get(i);
            if (targetRanks.containsKey(l) && !keep.contains(l)) {
                vtmMap.layers().remove(i);
            }
        }
        // Continuing the example, C is inserted at index 0 while A and B already match. Target
        // layers not in the map at all are inserted here too. When i is past the end, the layer is
        // appended.
        for (int i = 0; i < order.size(); i++) {
            Layer l = order.get(i);
            if (i >= vtmMap.layers().size() || vtmMap.layers().get(i) != l) {
                vtmMap.layers().add(i, l);
            }
        }
    }

    // === MapFileManagerListener implementation ===

    @Override
    public void onOfflineMapsLoaded(int mapCount) {
        // With mapCount 0, the satellite state is left unchanged.
        if (mapCount > 0) {
            hideSatelliteLayer();
        }
        // Keep the vehicle marker on top.
        if (locationLayer != null) {
            locationLayer.bringToFront();
        }
    }

    @Override
    public void onOfflineMapsCleared() {
        showSatelliteLayer();
    }

    @Override
    public void onLayersRebuilt() {
        if (onlineLayer != null) placeOnlineLayer();
        else bringOverlaysToFront();
    }

    /**
     * Get or create the MapFileManager for offline maps.
     * Call this lazily after initial setup is complete.
     */
    public MapFileManager getMapFileManager() {
        // Returns null when vtmMap is null.
        if (mapFileManager == null && vtmMap != null) {
            mapFileManager = new MapFileManager(context, vtmMap);
            mapFileManager.setListener(this);
        }
        return mapFileManager;
    }

    /**
     * Peek at the MapFileManager without creating it.
     * Returns null if not yet instantiated.
     */
    public MapFileManager peekMapFileManager() {
        return mapFileManager;
    }

    /**
     * Clear map tile cache (no-op — VTM handles caching internally).
     */
    public void clearMapCache() {
        Log.d(TAG, "Map cache refresh requested (handled by VTM internally)");
    }

    /**
     * Clean up resources.
     */
    public void onDestroy() {
        if (mapFileManager != null) {
            mapFileManager.onDestroy();
            // Cleared so that a later getMapFileManager call creates a new instance.
            mapFileManager = null;
        }
    }
}
