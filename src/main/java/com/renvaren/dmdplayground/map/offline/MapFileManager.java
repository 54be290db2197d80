/*
 * Turns the enabled offline map files into VTM layers and keeps them in step with downloads,
 * settings and the lifetime of the owning screen. The slow work runs on a private HandlerThread:
 * reading the map list, opening the files and parsing the render theme. Layer fields and listener
 * calls are changed either in onDestroy or in tasks posted to the main thread. Each load builds a
 * complete new tile source and swaps it in whole in attachLayers, closing the previous one, while
 * a load that finds no usable file removes the layers instead. Once onDestroy sets the destroyed
 * flag, a late result closes its own source and changes nothing.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.MapLightSensorManager;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.backend.canvas.Color;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Shows the downloaded offline maps on the VTM map.
 *
 * <p>On creation (and on {@link #reload()}, after a download) the enabled maps of
 * {@link MapDataStore} are opened one by one on a background thread from the active maps folder
 * ({@link MapStorageLocator}); a file that does not open as a map is skipped. The rest form one
 * {@link UnitConvertingMultiMapFileTileSource} (elevations follow the altitude unit). On the
 * main thread a vector tile layer with the render theme, a building layer and a label layer
 * are then added to the map, and the listener hears how many maps were loaded (the map layer
 * manager hides the satellite layer then) and that the layers changed.</p>
 *
 * <p>The render theme follows the map settings of the active profile: {@code map_theme} (light,
 * dark, "auto" by the ambient light sensor, "app" as the app's theme), {@code map_high_contrast}
 * and {@code map_contour_lines_visible}; {@link #reloadTheme()} applies a change.</p>
 */
public class MapFileManager {

    private static final String TAG = "MapFileManager";

    /** Render theme inside the app's assets (vtm theme layout, symbols relative to it). */
    private static final String THEME_ASSET = "vtm/default.xml";

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_MAP_LANGUAGE = "map_language";
    private static final String KEY_MAP_THEME = "map_theme";
    private static final String KEY_HIGH_CONTRAST = "map_high_contrast";
    private static final String KEY_CONTOUR_LINES = "map_contour_lines_visible";
    /** The render theme's category of the contour-line rules. */
    private static final String CONTOUR_CATEGORY = "contour_lines";

    /**
     * Receives the state of the offline layers, always on the main thread.
     */
    public interface MapFileManagerListener {
        /** Offline maps are on the map; {@code mapCount} of them loaded. */
        void onOfflineMapsLoaded(int mapCount);

        /** No offline map is shown any more. */
        void onOfflineMapsCleared();

        /** Layers were added or removed, so overlays need to be re-ordered. */
        void onLayersRebuilt();
    }

    private final Context context;
    private final Map vtmMap;
    /**
     * Carries results from the loader thread to the main thread, where the map's layers are
     * changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Nulled by onDestroy; reload and reloadTheme read it into a local first and do nothing once
     * it is gone.
     */
    private HandlerThread loaderThread;

    private MapFileManagerListener listener;

    /**
     * The combined source behind vectorLayer; each successful load replaces and closes it as a
     * whole, and onDestroy closes it.
     */
    private UnitConvertingMultiMapFileTileSource tileSource;
    /** The opened map files on the map, for readers such as the speed-limit lookup. */
    private volatile List<MapFileTileSource> mapFileSources = Collections.emptyList();
    private VectorTileLayer vectorLayer;
    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;
    /**
     * Count from the last successful attach; reset to 0 whenever the layers are removed.
     */
    private int loadedMapCount;
    private boolean destroyed;
    /** Ambient light watch while the map theme is "auto", and its last verdict. */
    private MapLightSensorManager lightSensor;
    /**
     * Written by the sensor listener and read by loadTheme on the loader thread, hence volatile.
     */
    private volatile boolean sensorDark;

    public MapFileManager(Context context, Map vtmMap) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.vtmMap = vtmMap;
        loaderThread = new HandlerThread("MapFileManager");
        loaderThread.start();
        new Handler(loaderThread.getLooper()).post(this::loadInBackground);
    }

    /** Opens the enabled maps again, e.g. after a download landed or a map was switched off. */
    public void reload() {
        HandlerThread thread = loaderThread;
        if (destroyed || thread == null) return;
        // Loads queue on the single loader thread and run in order; the result of each replaces
        // what the previous one attached.
        new Handler(thread.getLooper()).post(this::loadInBackground);
    }

    /** The map files now shown on the map (opened tile sources); empty while none is shown. */
    public List<MapFileTileSource> getTileSources() {
        return mapFileSources;
    }

    public void setListener(MapFileManagerListener listener) {
        this.listener = listener;
    }

    /** Label layer of the offline maps, or null while none is shown. */
    public LabelLayer getLabelLayer() {
        return labelLayer;
    }

    /** Building layer of the offline maps, or null while none is shown. */
    public BuildingLayer getBuildingLayer() {
        return buildingLayer;
    }

    /** Loads the render theme again with the map settings and puts it on the shown offline maps. */
    public void reloadTheme() {
        HandlerThread thread = loaderThread;
        if (destroyed || thread == null) return;
        // The theme is parsed on the loader thread, after any queued load, and only handed to the
        // main thread once it is built.
        new Handler(thread.getLooper()).post(() -> {
            IRenderTheme theme;
            try {
                theme = loadTheme();
            } catch (Exception e) {
                Log.e(TAG, "Render theme " + THEME_ASSET + " could not be loaded: " + e.getMessage());
                return;
            }
            mainHandler.post(() -> {
                // A theme that arrives after destroy, or while no offline map is shown, is
                // dropped; the next load builds its own theme anyway.
                if (destroyed || vectorLayer == null) return;
                vectorLayer.setTheme(theme);
                // Clearing the map before the forced update makes the visible tiles draw again
                // with the new theme instead of keeping the old colours.
                vtmMap.clearMap();
                vtmMap.updateMap(true);
            });
        });
    }

    /** Remove the offline layers from the map and close the map files. */
    public void onDestroy() {
        // Set first, so main-thread tasks already posted (attachLayers, clearLayers, theme
        // updates) find it and do nothing.
        destroyed = true;
        watchLight(false);
        if (loaderThread != null) {
            // A load still running may yet post attachLayers, which then closes its source because
            // destroyed is set.
            loaderThread.quitSafely();
            loaderThread = null;
        }
        // Layers come off the map before their tile source is closed, so the map never holds a
        // layer whose source is closed.
        boolean hadMaps = removeLayers();
        if (tileSource != null) {
            try {
                tileSource.close();
            } catch (Exception e) {
                Log.w(TAG, "Closing offline maps failed: " + e.getMessage());
            }
            tileSource = null;
        }
        mapFileSources = Collections.emptyList();
        if (hadMaps && listener != null) {
            listener.onOfflineMapsCleared();
        }
    }

    // ===================== LOADING =====================

    /** Runs on the loader thread: open every enabled map file that exists on disk. */
    private void loadInBackground() {
        List<DownloadedMapEntry> entries;
        File root;
        try {
            // A failure reading the list or locating the folder aborts this load and leaves the
            // layers already shown untouched.
            entries = new MapDataStore(context).getLoadedMaps();
            root = MapStorageLocator.getActiveMapRoot(context);
        } catch (Exception e) {
            Log.e(TAG, "Reading the offline map list failed: " + e.getMessage(), e);
            return;
        }

        UnitConvertingMultiMapFileTileSource multi = new UnitConvertingMultiMapFileTileSource();
        String lang = readLanguage();
        // Null means local names, so neither the combined source nor the single files get a
        // preferred language.
        if (lang != null) multi.setPreferredLanguage(lang);

        List<String> names = new ArrayList<>();
        List<MapFileTileSource> sources = new ArrayList<>();
        for (DownloadedMapEntry entry : entries) {
            String fileName = entry.getFileName();
            // An entry without a file name is skipped silently, unlike a missing file, which is
            // logged.
            if (fileName == null || fileName.isEmpty()) continue;
            File file = new File(root, fileName);
            if (!file.isFile() || !file.canRead()) {
                Log.w(TAG, "Enabled map missing on disk: " + file.getAbsolutePath());
                continue;
            }
            CachedInfoMapFileTileSource source = new CachedInfoMapFileTileSource();
            // A path the source rejects is skipped before anything is opened.
            if (!source.setMapFile(file.getAbsolutePath())) continue;
            if (lang != null) source.setPreferredLanguage(lang);
            // Each file is opened on its own, so one damaged file does not keep the others off.
            TileSource.OpenResult result = source.open();
            if (!result.isSuccess()) {
                Log.e(TAG, "Map file " + fileName + " could not be opened: " + result.getErrorMessage());
                source.close();
                continue;
            }
            // A source the combined source will not take is closed here, since nothing else holds
            // it; names and sources grow together, so count equals the files added.
            if (multi.add(source)) {
                names.add(fileName);
                sources.add(source);
            } else {
                source.close();
            }
        }

        // With no usable file, the combined source is closed and the main thread removes any
        // layers from an earlier load.
        if (names.isEmpty()) {
            Log.d(TAG, "No offline maps to load");
            multi.close();
            mainHandler.post(this::clearLayers);
            return;
        }
        // Only reached when at least one opened file was added to the combined source.
        multi.markChildrenOpened();

        IRenderTheme theme;
        try {
            // If the theme fails, the new source is closed and the old layers stay on the map.
            theme = loadTheme();
        } catch (Exception e) {
            Log.e(TAG, "Render theme " + THEME_ASSET + " could not be loaded: " + e.getMessage());
            multi.close();
            return;
        }

        final int count = names.size();
        mainHandler.post(() -> attachLayers(multi, sources, theme, count));
    }

    /** Main thread: no map is left to show, so the layers go and the listener hears of it. */
    private void clearLayers() {
        // Also reached when the very first load finds nothing; no layer was shown then, so the
        // listener is not called.
        if (destroyed) return;
        boolean hadMaps = removeLayers();
        if (tileSource != null) tileSource.close();
        tileSource = null;
        mapFileSources = Collections.emptyList();
        // Both callbacks fire only when layers were really on the map, so repeated empty loads
        // stay quiet.
        if (hadMaps && listener != null) {
            listener.onOfflineMapsCleared();
            listener.onLayersRebuilt();
        }
    }

    /** Main thread: put the vector, building and label layers on the map. */
    private void attachLayers(UnitConvertingMultiMapFileTileSource multi, List<MapFileTileSource> sources,
                              IRenderTheme theme, int count) {
        // A load finishing after onDestroy is the only holder of its source, so it closes it here.
        if (destroyed) {
            multi.close();
            return;
        }
        try {
            // The old layers come off and the old source is closed before the new one takes their
            // place, so two sets never sit on the map together.
            removeLayers();
            if (tileSource != null) tileSource.close();
            tileSource = multi;
            mapFileSources = Collections.unmodifiableList(sources);

            // Buildings and labels are built on vectorLayer; the three are added in this order,
            // which leaves the labels last in the layer list.
            vectorLayer = new VectorTileLayer(vtmMap, multi);
            vectorLayer.setTheme(theme);
            buildingLayer = new BuildingLayer(vtmMap, vectorLayer);
            labelLayer = new LabelLayer(vtmMap, vectorLayer);
            vtmMap.layers().add(vectorLayer);
            vtmMap.layers().add(buildingLayer);
            vtmMap.layers().add(labelLayer);
            loadedMapCount = count;
            // Tiles already drawn came from the previous source or from none, so they are cleared
            // and drawn again from the new one.
            vtmMap.clearMap();
            vtmMap.updateMap(true);
            Log.d(TAG, "Offline maps loaded: " + count);
        } catch (Exception e) {
            // On failure the half-built layers come off again and the listener hears nothing, so
            // it keeps its last state.
            Log.e(TAG, "Adding offline map layers failed: " + e.getMessage(), e);
            removeLayers();
            return;
        }

        if (listener != null) {
            listener.onOfflineMapsLoaded(loadedMapCount);
            listener.onLayersRebuilt();
        }
    }

    /** Remove the offline layers; true when some were on the map. */
    private boolean removeLayers() {
        // Whether maps were shown is judged by vectorLayer alone, since the other two layers only
        // exist together with it.
        boolean had = vectorLayer != null;
        // Labels and buildings go before the vector layer they were built on.
        if (labelLayer != null) vtmMap.layers().remove(labelLayer);
        if (buildingLayer != null) vtmMap.layers().remove(buildingLayer);
        if (vectorLayer != null) vtmMap.layers().remove(vectorLayer);
        labelLayer = null;
        buildingLayer = null;
        vectorLayer = null;
        loadedMapCount = 0;
        return had;
    }

    // ===================== THEME =====================

    /** The render theme with the map settings: dark or light, high contrast, contour lines. */
    private IRenderTheme loadTheme() throws IRenderTheme.ThemeException {
        AssetsRenderTheme file = new AssetsRenderTheme(context.getAssets(), "", THEME_ASSET);
        // Contour lines default to shown; the menu callback hands the theme either the contour
        // category or no category at all.
        boolean contours = prefs().getBoolean(storedKey(KEY_CONTOUR_LINES), true);
        file.setMenuCallback(menu -> contours ? Collections.singleton(CONTOUR_CATEGORY) : Collections.emptySet());
        String mode = prefs().getString(storedKey(KEY_MAP_THEME), "light");
        // Starts the light sensor in auto mode and stops it otherwise, so choosing another mode
        // switches the sensor off at the next theme load.
        watchLight("auto".equals(mode));
        // Example: "app" with a light app theme gives light; "auto" follows the sensor's last
        // verdict, which stays light until the sensor first reports.
        boolean dark = "dark".equals(mode) || ("app".equals(mode) && !AppTheme.isLight())
                || ("auto".equals(mode) && sensorDark);
        AppTheme.setMapDark(dark);
        boolean contrast = prefs().getBoolean(storedKey(KEY_HIGH_CONTRAST), false);
        // Every colour in the theme passes through recolor with the same dark and contrast choice.
        return ThemeLoader.load(file, (origin, color) -> recolor(color, dark, contrast));
    }

    /**
     * Dark turns each colour's lightness over (max + min of its channels becomes 255 - that,
     * which keeps its hue and saturation); high contrast moves each channel away from the middle.
     */
    private static int recolor(int color, boolean dark, boolean contrast) {
        // Example with dark on: (200, 100, 50) has max 200 and min 50, so shift is 5, giving (205,
        // 105, 55); white gets shift -255 and turns black. A shifted channel always stays within
        // 0..255, since the largest becomes 255 minus the old min and the smallest becomes 255
        // minus the old max.
        int[] c = {Color.r(color), Color.g(color), Color.b(color)};
        int shift = dark ? 255 - Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2])) : 0;
        for (int i = 0; i < 3; i++) {
            c[i] += shift;
            // Stretches the distance from 128 by 3/2 with integer division, then clamps: 200 gives
            // 236, 50 gives 11, and 240 would give 296, clamped to 255.
            if (contrast) c[i] = Math.max(0, Math.min(255, 128 + (c[i] - 128) * 3 / 2));
        }
        return Color.get(Color.a(color), c[0], c[1], c[2]);
    }

    /** While the map theme is "auto", the ambient light sensor decides and a change re-draws the map. */
    private synchronized void watchLight(boolean on) {
        // Synchronized because both the loader thread (through loadTheme) and onDestroy call it;
        // no sensor is started after destroy.
        if (on && lightSensor == null && !destroyed) {
            lightSensor = new MapLightSensorManager(context);
            lightSensor.setListener(dark -> {
                // The verdict is stored before reloadTheme, because the reloaded theme reads
                // sensorDark.
                sensorDark = dark;
                reloadTheme();
            });
            lightSensor.start();
        } else if (!on && lightSensor != null) {
            lightSensor.stop();
            lightSensor = null;
        }
    }

    // ===================== SETTINGS =====================

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The key holding a map setting: the active profile's, else (slot 0 only) the unscoped one. */
    private String storedKey(String key) {
        String scoped = ProfileManager.getInstance(context).activeKey(key);
        // Example: in slot 0 with no scoped value saved, the unscoped key is read; in any other
        // slot the scoped key is used even when unset, so its default applies.
        return prefs().contains(scoped) || ProfileManager.getInstance(context).getActiveSlotId() != 0 ? scoped : key;
    }

    /**
     * Map label language from the "map_language" setting of the active profile (slot 0 also
     * reads the unscoped key); null for "local", i.e. the names as mapped.
     */
    private String readLanguage() {
        // English labels when the setting was never saved; empty and "local" both give null.
        String lang = prefs().getString(storedKey(KEY_MAP_LANGUAGE), "en");
        if (lang == null || lang.isEmpty() || "local".equals(lang)) return null;
        return lang;
    }
}
