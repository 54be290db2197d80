package com.renvaren.dmdplayground;

import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.devices.devices_menu;
import com.renvaren.dmdplayground.devices.remote.DeviceButtonsHandler;
import com.renvaren.dmdplayground.devices.remote.DeviceButtonsMap;
import com.renvaren.dmdplayground.devices.remote.QuickActionStore;
import com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler;
import com.renvaren.dmdplayground.devices.remote.RemoteKeyMap;
import com.renvaren.dmdplayground.home.home;
import com.renvaren.dmdplayground.home.views.app_list;
import com.renvaren.dmdplayground.home.views.app_picker;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.hub.groups.GroupSessionManager;
import com.renvaren.dmdplayground.hub.signature.SignatureTrackProgressTracker;
import com.renvaren.dmdplayground.intake.IntakeStaging;
import com.renvaren.dmdplayground.map.GPS;
import com.renvaren.dmdplayground.map.Map;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.views.CurveIconGenerator;
import com.renvaren.dmdplayground.map.views.InstructionIconGenerator;
import com.renvaren.dmdplayground.map.views.LaneStripGenerator;
import com.renvaren.dmdplayground.map.views.SpeedLimitIconGenerator;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.roadbook.RoadbookPrefs;
import com.renvaren.dmdplayground.roadbook.Roadbook_Buttons;
import com.renvaren.dmdplayground.roadbook.roadbook;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.first_run_tour;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Central controller of the app. It builds every module, joins them to each other and puts their
 * views into the chrome that {@link LayoutMaster} owns. MainActivity forwards its lifecycle, keys,
 * touches and picture-in-picture changes here; other classes reach it through
 * {@link DMDApplication#getModulesManager()}.
 *
 * <p>Screen layout:
 * <ul>
 *   <li>bottom menu section 1 — the section switcher (Home / Map / Devices / Roadbook). In
 *       portrait it shows only the active section on the raised dome until it is expanded.</li>
 *   <li>bottom menu section 2 — the menu speedo (landscape). In portrait and in locked mode the
 *       speed overlay that LayoutMaster puts in panel 2 shows it instead.</li>
 *   <li>bottom menu section 3 — the menu of the active section.</li>
 *   <li>top bar — the bar of the active section, plus the touch-lock badge while locked.</li>
 *   <li>panels — panel 2 holds the map, panel 1 the roadbook, panel 3 the home and devices
 *       content.</li>
 * </ul>
 */
public class ModulesManager implements RemoteKeyHandler.ActionListener {

    private static final String TAG = "ModulesManager";
    private static final String PREFS_NAME = "DMDPlayground";

    /** Section indices; the first-run tour uses the same numbers (0 home, 1 map, 2 devices). */
    public static final int SECTION_HOME = 0;
    public static final int SECTION_MAP = 1;
    public static final int SECTION_DEVICES = 2;
    public static final int SECTION_ROADBOOK = 3;
    private static final int SECTION_COUNT = 4;

    /** Suffix of the per-section prefs ({@code speedo_content_<key>}). */
    private static final String[] SECTION_KEYS = {"home", "map", "devices", "roadbook"};
    private static final int[] SECTION_ICONS = {
            R.drawable.ic_home, R.drawable.ic_map, R.drawable.ic_devices, R.drawable.ic_roadbook};
    private static final int[] SECTION_TITLES = {
            R.string.sections_home_title, R.string.sections_map_title,
            R.string.sections_devices_title, R.string.sections_roadbook_title};
    /** Panel holding each section's content. The map section shows panel 2, which holds the map. */
    private static final int[] SECTION_PANELS = {3, 2, 3, 1};

    /** Set once the first-run tour was finished or skipped; startFirstRunTour(true) replays it. */
    private static final String PREF_TOUR_DONE = "first_run_tour_done";

    private static final long TOAST_DURATION_MS = 3500L;
    private static final long TOAST_FADE_MS = 180L;

    private final MainActivity activity;
    private final LayoutMaster layoutMaster;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    // ── Hub core ──
    private final HubApiService hubApiService;
    private final HubSessionManager hubSessionManager;
    private final GroupSessionManager groupSessionManager;

    // ── Data ──
    /**
     * The app's single GPX store. SignatureTrackTestHarness reads this field by name through
     * reflection, so it must keep this name.
     */
    private final GpxDataStore gpxDataStore;
    private final MapDataStore mapDataStore;

    // ── Map ──
    /** Null when the map view could not be built. */
    private final Map mapModule;
    private final GPS gpsModule;
    /** Created with the map; null without one. */
    private GpxMapLayerManager gpxMapLayerManager;

    // ── Recording ──
    private final GpxRecordingManager gpxRecordingManager;

    // ── Sections ──
    private final boolean[] sectionEnabled = new boolean[SECTION_COUNT];
    /** Per-section views; each part puts its own here when it lands. Null = nothing to show. */
    private final View[] sectionTopBars = new View[SECTION_COUNT];
    private final View[] sectionMenus = new View[SECTION_COUNT];
    private final View[] sectionContents = new View[SECTION_COUNT];
    /** The app opens on Home (the section that hosts the first-run dialog in panel 3), else on Map. */
    private int currentSection = SECTION_HOME;
    private LinearLayout sectionSwitcher;
    private View shownTopBarView;
    private final devices_menu devicesMenu;

    // ── Home (panel 3) ──
    private final home homeModule;
    /** App picker / app list shown over the home rows; null while closed. */
    private app_picker appPicker;
    private app_list appList;

    // ── Roadbook (panel 1, its buttons in the top bar) ──
    private final roadbook roadbookModule;
    private final Roadbook_Buttons roadbookButtons;
    /** Key bindings of the roadbook, to swallow the system's repeats of a bound key. */
    private final RoadbookPrefs roadbookKeyPrefs;
    /** Roadbook split: the map shows beside (landscape) or under (portrait) the roadbook. */
    private boolean roadbookSplit = false;

    // ── Menu speedo (bottom menu section 2, and the speed overlay in panel 2) ──
    private final MenuSpeedo menuSpeedo;
    private final MenuSpeedo overlaySpeedo;

    // ── Keys and touch ──
    private final RemoteKeyHandler remoteKeyHandler;
    private final DeviceButtonsMap deviceButtonsMap;
    private final DeviceButtonsHandler deviceButtonsHandler;
    private boolean menuFocusActive = false;
    private boolean touchLocked = false;
    /** Decided at ACTION_DOWN, so a gesture is either blocked or delivered as a whole. */
    private boolean blockingGesture = false;
    private ImageView lockBadge;

    // ── Toast card ──
    private LinearLayout toastCard;
    private TextView toastTitle;
    private TextView toastText;
    private final Runnable hideToastRunnable = this::hideToast;

    // ── First-run tour ──
    private first_run_tour tour;
    private OnBackPressedCallback tourBackCallback;

    private boolean hubAppMode = false;
    private boolean pipActive = false;

    public ModulesManager(MainActivity activity, LayoutMaster layoutMaster) {
        this.activity = activity;
        this.layoutMaster = layoutMaster;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Hub core. Built synchronously: MainActivity hands the group session manager to the
        // help-me overlays right after this constructor returns.
        hubApiService = new HubApiService(activity);
        hubSessionManager = new HubSessionManager(activity);
        groupSessionManager = new GroupSessionManager(activity, hubApiService, hubSessionManager);

        mapDataStore = new MapDataStore(activity);
        // The GPX library loads off the main thread; its visible files are drawn once it is in.
        gpxDataStore = new GpxDataStore(activity);
        gpxDataStore.preload(this::showStoredGpxFiles);

        // Map section: the map fills panel 2. GPS reports fixes once it is started (MainActivity
        // on a fresh location grant, onResume on an earlier one).
        gpsModule = new GPS(activity);
        mapModule = createMap(!mapDataStore.getLoadedMaps().isEmpty());
        gpsModule.setListener(gpsListener);

        // GPX recording takes every fix through the GPS recording tap; its track goes into the
        // GPX library.
        gpxRecordingManager = new GpxRecordingManager(activity, gpxDataStore);
        gpsModule.setRecordingListener(recordingGpsListener);

        // Home section: its rows fill panel 3.
        homeModule = new home(activity);
        homeModule.setListener(homeListener);
        sectionContents[SECTION_HOME] = homeModule.getView();

        // Roadbook section: the viewer fills panel 1 and its buttons the top bar. The roadbook
        // open at the last exit is opened again.
        roadbookModule = new roadbook(activity);
        roadbookKeyPrefs = new RoadbookPrefs(activity);
        sectionContents[SECTION_ROADBOOK] = roadbookModule.getView();
        roadbookButtons = new Roadbook_Buttons(activity);
        roadbookButtons.setThemeNight(roadbookModule.isInvertPaper());
        roadbookButtons.setListener(roadbookButtonsListener);
        sectionTopBars[SECTION_ROADBOOK] = roadbookButtons.getView();
        roadbookModule.restorePendingFile();

        // Section menus (bottom menu section 3).
        devicesMenu = new devices_menu(activity);
        devicesMenu.setListener(new devices_menu.DevicesMenuListener() {
            @Override public void onQuickMenuTap() { ModulesManager.this.onQuickMenuTap(); }
            @Override public void onAddDeviceTap() {
                // joined when the devices part lands
            }
        });
        sectionMenus[SECTION_DEVICES] = devicesMenu.getView();

        // Menu speedo: section 2 in landscape, the speed overlay in portrait / locked mode.
        menuSpeedo = new MenuSpeedo(false);
        layoutMaster.getMenuSection2().addView(menuSpeedo.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlaySpeedo = new MenuSpeedo(true);

        // Keys: generic Bluetooth (HID) remotes through their own key map, and the built-in
        // buttons of DMD hardware.
        remoteKeyHandler = new RemoteKeyHandler(activity);
        remoteKeyHandler.setKeyMap(new RemoteKeyMap(activity, RemoteKeyMap.DEVICE_GENERIC));
        remoteKeyHandler.setListener(this);
        deviceButtonsMap = new DeviceButtonsMap(activity);
        deviceButtonsHandler = new DeviceButtonsHandler(deviceButtonsMap, new DeviceButtonsHandler.Listener() {
            @Override
            public void onButtonFunction(int keyCode, int functionId, boolean isLong) {
                runDeviceButtonFunction(keyCode, functionId, isLong);
            }

            @Override
            public void onButtonDoubleTap(int keyCode, String target) {
                runQuickAction(target);
            }
        });

        loadSectionPrefs();
        applySection();
        attachPortraitQuickMenuButton();
        attachOverlaySpeedo();
    }

    // ==================== MODULE ACCESS ====================

    public GPS getGpsModule() {
        return gpsModule;
    }

    public Map getMapModule() {
        return mapModule;
    }

    public GroupSessionManager getGroupSessionManager() {
        return groupSessionManager;
    }

    public SignatureTrackProgressTracker getSignatureTrackTracker() {
        return null; // joined when hub discover, social and signature tracks lands
    }

    public SignatureTrackApi getSignatureTrackApi() {
        return null; // joined when hub discover, social and signature tracks lands
    }

    /** {lat, lon} of the last GPS fix, or null when there is none. */
    public double[] getLastKnownLatLon() {
        Location last = gpsModule.getLastLocation();
        return last == null ? null : new double[]{last.getLatitude(), last.getLongitude()};
    }

    public boolean isNavigating() {
        return false; // joined when navigation lands
    }

    /** True while a recording exists, running or paused. */
    public boolean isGpxRecordingActive() {
        return gpxRecordingManager.isActive();
    }

    // ==================== LIFECYCLE ====================

    public void onResume() {
        // MainActivity starts GPS on a fresh grant; a grant from an earlier run starts it here.
        if (gpsModule.hasPermission()) gpsModule.start();
        if (mapModule != null) mapModule.onResume();
        homeModule.onResume();
        roadbookModule.onResume();
        // joined when the licence part lands
    }

    public void onPause() {
        // A key held while the activity leaves must not fire its long-press later.
        remoteKeyHandler.onKeyUp(0);
        if (menuFocusActive) exitMenuFocus();
        if (mapModule != null) mapModule.onPause();
        homeModule.onPause();
        roadbookModule.onPause();
    }

    public void onStop() {
        // The map keeps its position for the next start.
        if (mapModule != null) mapModule.persistPosition();
        // joined when the devices part lands
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        remoteKeyHandler.onKeyUp(0);
        if (tourBackCallback != null) {
            tourBackCallback.remove();
            tourBackCallback = null;
        }
        tour = null;
        groupSessionManager.destroy();
        hubApiService.destroy();
        gpsModule.setListener(null);
        gpsModule.setRecordingListener(null);
        gpsModule.onDestroy();
        if (mapModule != null) mapModule.onDestroy();
        gpxDataStore.onDestroy();
        closeAppPicker();
        closeAppList();
        homeModule.onDestroy();
    }

    /** LayoutMaster has re-laid the panels and bars already; the sections follow. */
    public void onConfigurationChanged(Configuration newConfig) {
        devicesMenu.onConfigurationChanged();
        homeModule.onConfigurationChanged(newConfig);
        roadbookModule.onConfigurationChanged();
        roadbookButtons.onConfigurationChanged();
        // LayoutMaster resets the portrait main menu to collapsed on every orientation change.
        if (menuFocusActive && layoutMaster.isPortraitMode()) {
            layoutMaster.setMainMenuExpanded(true);
        }
        // Panel visibility survives the orientation change; the bars and the switcher are
        // orientation-dependent and are laid again.
        applySectionChrome();
        if (isRoadbookSplitShown()) layoutMaster.applyRoadbookSplitOrder();
        attachPortraitQuickMenuButton();
        attachOverlaySpeedo();
    }

    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            // Drawn icon bitmaps are rebuilt on demand.
            InstructionIconGenerator.clearCache();
            LaneStripGenerator.clearCache();
            CurveIconGenerator.clearCache();
            SpeedLimitIconGenerator.clearCache();
        }
        if (mapModule != null) mapModule.onTrimMemory(level);
    }

    public void onSignatureTrackActivityResumed() {
        // joined when hub discover, social and signature tracks lands
    }

    public void onSignatureTrackActivityPaused() {
        // joined when hub discover, social and signature tracks lands
    }

    // ==================== MAP ====================

    /**
     * Builds the map and puts its view under whatever LayoutMaster keeps in panel 2 (the speed
     * overlay). The GPX layers come with it. Returns null when the map view cannot be built.
     */
    private Map createMap(boolean hasOfflineMaps) {
        Map map;
        try {
            map = new Map(activity, hasOfflineMaps);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "Failed to create map: " + e.getMessage(), e);
            return null;
        }
        View view = map.getView();
        if (view != null) {
            layoutMaster.getPanel2().addView(view, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (map.getMap() != null) {
            gpxMapLayerManager = new GpxMapLayerManager(activity, map.getMap());
            if (map.getLayerManager() != null) map.getLayerManager().setGpxMapLayerManager(gpxMapLayerManager);
        }
        // Without a saved position the map opens on the last fix.
        map.setInitialLocation(gpsModule.getLastLocation());
        map.setOnFollowReadyCallback(() -> {
            if (destroyed) return;
            // Offline maps load once the base layers are in.
            if (hasOfflineMaps && map.getLayerManager() != null) map.getLayerManager().getMapFileManager();
            bringMapOverlaysToFront();
        });
        return map;
    }

    /** GPX lines added before the base layers must be moved above them. */
    private void bringMapOverlaysToFront() {
        if (mapModule != null && mapModule.getLayerManager() != null) {
            mapModule.getLayerManager().bringOverlaysToFront();
        }
    }

    /**
     * Fixes go to the map's follow camera (which moves the position marker) and to the
     * roadbook's trip counter.
     */
    private final GPS.GpsListener gpsListener = new GPS.GpsListener() {
        @Override
        public void onLocationUpdate(Location location) {
            if (destroyed) return;
            if (mapModule != null && mapModule.getFollowManager() != null) {
                mapModule.getFollowManager().onLocationUpdate(location);
            }
            roadbookModule.onLocationUpdate(location);
        }

        @Override
        public void onGpsStatusChanged(boolean hasFix, float accuracy) {
        }

        @Override
        public void onPermissionDenied() {
        }
    };

    /** Unthrottled fixes for the GPX recording. */
    private final GPS.GpsListener recordingGpsListener = new GPS.GpsListener() {
        @Override
        public void onLocationUpdate(Location location) {
            if (destroyed) return;
            gpxRecordingManager.onLocationUpdate(location);
        }

        @Override
        public void onGpsStatusChanged(boolean hasFix, float accuracy) {
        }

        @Override
        public void onPermissionDenied() {
        }
    };

    // ==================== HOME ====================

    private final home.HomeListener homeListener = new home.HomeListener() {
        @Override
        public void onAppShortcutTap(int slotIndex) {
            launchUserApp(homeModule.getAppShortcutsModule().getShortcutPackage(slotIndex));
        }

        @Override
        public void onAppShortcutLongPress(int slotIndex) {
            showAppPicker(slotIndex);
        }

        @Override
        public void onEmptySlotTap(int slotIndex) {
            showAppPicker(slotIndex);
        }

        @Override
        public void onViewAllAppsTap() {
            showAppList();
        }
    };

    /** Picker for the app of one shortcut slot, over the home rows in panel 3. */
    private void showAppPicker(int slotIndex) {
        closeAppPicker();
        appPicker = new app_picker(activity);
        appPicker.setTargetPosition(slotIndex);
        appPicker.setListener(new app_picker.AppPickerListener() {
            @Override
            public void onAppSelected(int position, String packageName) {
                homeModule.getAppShortcutsModule().setShortcut(position, packageName);
                closeAppPicker();
            }

            @Override
            public void onCancelled() {
                closeAppPicker();
            }

            @Override
            public void onClearRequested(int position) {
                homeModule.getAppShortcutsModule().clearShortcut(position);
                closeAppPicker();
            }
        });
        layoutMaster.getPanel3().addView(appPicker.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeAppPicker() {
        if (appPicker == null) return;
        detach(appPicker.getView());
        appPicker.onDestroy();
        appPicker = null;
    }

    /** All installed apps, over the home rows in panel 3; a tap starts the app. */
    private void showAppList() {
        closeAppList();
        appList = new app_list(activity);
        appList.setListener(new app_list.AppListListener() {
            @Override
            public void onAppTap(String packageName) {
                closeAppList();
                launchUserApp(packageName);
            }

            @Override
            public void onBackTap() {
                closeAppList();
            }
        });
        layoutMaster.getPanel3().addView(appList.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeAppList() {
        if (appList == null) return;
        detach(appList.getView());
        appList.onDestroy();
        appList = null;
    }

    // ==================== ROADBOOK ====================

    private final Roadbook_Buttons.RoadbookButtonsListener roadbookButtonsListener =
            new Roadbook_Buttons.RoadbookButtonsListener() {
        @Override
        public void onGenerateRoadbook() {
            // joined when the roadbook generator lands
        }

        @Override
        public void onMapSplitToggle() {
            setRoadbookSplit(!roadbookSplit);
        }

        /** The roadbook's theme is its inverted (night) paper. */
        @Override
        public void onRoadbookThemeToggle() {
            roadbookModule.toggleInvertPaper();
            roadbookButtons.refreshThemeIcon(roadbookModule.isInvertPaper());
        }

        @Override
        public void onGlobalSettingsTap() {
            // joined when settings lands
        }

        @Override
        public void onShutdownTap() {
            // joined when settings lands
        }

        @Override
        public void onOpenFile() {
            activity.launchRoadbookPicker();
        }

        @Override
        public void onQuickMenuTap() {
            ModulesManager.this.onQuickMenuTap();
        }
    };

    /** The map joins the roadbook only when there is one and the roadbook's rules allow it. */
    private void setRoadbookSplit(boolean split) {
        if (split && (mapModule == null || !roadbookModule.isMapAllowedByRules())) return;
        roadbookSplit = split;
        roadbookModule.setSplitMode(split);
        roadbookButtons.setMapSplitActive(split);
        if (currentSection == SECTION_ROADBOOK) applySection();
    }

    private boolean isRoadbookSplitShown() {
        return currentSection == SECTION_ROADBOOK && roadbookSplit;
    }

    /** Opens a roadbook file (PDF, OpenRally GPX) in the roadbook section. */
    private void openRoadbook(File file) {
        roadbookModule.loadFile(file);
        // A roadbook whose rules forbid the map ends the split.
        if (roadbookSplit && !roadbookModule.isMapAllowedByRules()) setRoadbookSplit(false);
        showSection(SECTION_ROADBOOK);
    }

    // ==================== SECTIONS ====================

    /** Reads which sections are on; the map section is always on. */
    private void loadSectionPrefs() {
        sectionEnabled[SECTION_HOME] = prefs.getBoolean("sections_home_enabled", true);
        sectionEnabled[SECTION_MAP] = true;
        sectionEnabled[SECTION_DEVICES] = prefs.getBoolean("sections_devices_enabled", true);
        sectionEnabled[SECTION_ROADBOOK] = prefs.getBoolean("sections_roadbook_enabled", true);
        int count = 0;
        for (boolean on : sectionEnabled) if (on) count++;
        layoutMaster.setNavSectionCount(count);
        if (!sectionEnabled[currentSection]) currentSection = SECTION_MAP;
    }

    /**
     * Re-reads the section prefs and re-lays the sections if the set of sections changed; for the
     * sections settings page (joined when settings lands).
     */
    private void reloadSectionsFromPrefs() {
        boolean[] before = sectionEnabled.clone();
        loadSectionPrefs();
        if (!java.util.Arrays.equals(before, sectionEnabled)) applySection();
    }

    /** Switches the bottom menu to {@code section}; disabled or unknown sections are ignored. */
    private void showSection(int section) {
        if (section < 0 || section >= SECTION_COUNT || !sectionEnabled[section]) return;
        if (section != SECTION_HOME) {
            closeAppPicker();
            closeAppList();
        }
        currentSection = section;
        applySection();
    }

    /**
     * Puts the current section's views in place: its panel, then its top bar, its menu in
     * section 3, the switcher state and the speedo content.
     */
    private void applySection() {
        int s = currentSection;
        if (s == SECTION_MAP) {
            layoutMaster.setPanelsVisibility(false, true, false);
        } else {
            int panel = SECTION_PANELS[s];
            FrameLayout target = panel == 1 ? layoutMaster.getPanel1() : layoutMaster.getPanel3();
            View content = sectionContents[s];
            if (content == null) {
                layoutMaster.clearPanelContent(panel);
            } else if (content.getParent() != target) {
                detach(content);
                layoutMaster.setPanelContent(panel, content);
            }
            layoutMaster.setPanelsVisibility(panel == 1, isRoadbookSplitShown(), panel == 3);
        }
        if (isRoadbookSplitShown()) layoutMaster.applyRoadbookSplitOrder();
        else layoutMaster.applyDefaultPanelOrder();
        applySectionChrome();
    }

    /** The current section's top bar, section-3 menu, switcher state and speedo content. */
    private void applySectionChrome() {
        setTopBarContent(sectionTopBars[currentSection]);
        setMenuContent(sectionMenus[currentSection]);
        rebuildSectionSwitcher();
        refreshMenuSpeedo();
    }

    private void setTopBarContent(View view) {
        FrameLayout bar = layoutMaster.getTopBar();
        if (shownTopBarView == view && (view == null || view.getParent() == bar)) return;
        if (shownTopBarView != null && shownTopBarView.getParent() == bar) bar.removeView(shownTopBarView);
        shownTopBarView = view;
        if (view != null) {
            detach(view);
            // Index 0 keeps the lock badge above the section bar.
            bar.addView(view, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void setMenuContent(View view) {
        FrameLayout section3 = layoutMaster.getMenuSection3();
        if (view != null && view.getParent() == section3 && section3.getChildCount() == 1) return;
        section3.removeAllViews();
        if (view != null) {
            detach(view);
            section3.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Fills bottom menu section 1. Landscape and the expanded portrait menu show one button per
     * enabled section; the collapsed portrait menu shows only the active section on the dome.
     */
    private void rebuildSectionSwitcher() {
        FrameLayout section1 = layoutMaster.getMenuSection1();
        if (sectionSwitcher == null || sectionSwitcher.getParent() != section1) {
            sectionSwitcher = new LinearLayout(activity);
            sectionSwitcher.setOrientation(LinearLayout.HORIZONTAL);
            sectionSwitcher.setClipChildren(false);
            sectionSwitcher.setClipToPadding(false);
            // Added after the dome LayoutMaster keeps at index 0, so the buttons draw over it.
            section1.addView(sectionSwitcher, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        sectionSwitcher.removeAllViews();

        boolean collapsed = layoutMaster.isPortraitMode() && !layoutMaster.isMainMenuExpanded();
        if (collapsed) {
            sectionSwitcher.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            View button = createSectionButton(currentSection, false);
            int size = DisplayUtils.dp(56);
            sectionSwitcher.addView(button, new LinearLayout.LayoutParams(size, size));
            // Centred on the dome, which rises above the top edge of the bar.
            button.setTranslationX(DisplayUtils.dp(LayoutMaster.portraitActiveDiskXOffsetDp()));
            button.setTranslationY(DisplayUtils.dp(LayoutMaster.portraitActiveDiskDropDp()) - size / 2f);
            button.setOnTouchListener((v, ev) -> {
                int a = ev.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) layoutMaster.setPortraitActiveDomePressed(true);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                    layoutMaster.setPortraitActiveDomePressed(false);
                return false;
            });
        } else {
            sectionSwitcher.setGravity(Gravity.CENTER);
            for (int s = 0; s < SECTION_COUNT; s++) {
                if (!sectionEnabled[s]) continue;
                sectionSwitcher.addView(createSectionButton(s, true), new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        if (menuFocusActive) {
            GradientDrawable ring = new GradientDrawable();
            ring.setCornerRadius(DisplayUtils.dp(12));
            ring.setStroke(DisplayUtils.dp(2), AppTheme.accent());
            sectionSwitcher.setBackground(ring);
        } else {
            sectionSwitcher.setBackground(null);
        }
    }

    /**
     * One section button: the section icon, tinted with the accent colour and underlined while
     * active when {@code showActive} is set.
     */
    private View createSectionButton(int section, boolean showActive) {
        boolean active = showActive && section == currentSection;
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setContentDescription(activity.getString(SECTION_TITLES[section]));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(SECTION_ICONS[section]);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(active || !showActive
                        ? AppTheme.accent()
                        : AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()),
                PorterDuff.Mode.SRC_IN);
        int iconSize = DisplayUtils.dp(32);
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        if (showActive) {
            View indicator = new View(activity);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(AppTheme.accent());
            pill.setCornerRadius(DisplayUtils.dp(3) / 2f);
            indicator.setBackground(pill);
            // INVISIBLE keeps the row, so the icons line up whether active or not.
            indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dp(24), DisplayUtils.dp(3));
            lp.topMargin = DisplayUtils.dp(4);
            cell.addView(indicator, lp);
        }

        cell.setOnClickListener(v -> onSectionButtonTap(section));
        DisplayUtils.applyTapFeedback(cell);
        return cell;
    }

    private void onSectionButtonTap(int section) {
        if (menuFocusActive) exitMenuFocus();
        boolean portrait = layoutMaster.isPortraitMode();
        if (portrait && !layoutMaster.isMainMenuExpanded()) {
            // The collapsed dome opens the section list.
            setMainMenuExpanded(true);
            return;
        }
        if (section != currentSection) showSection(section);
        if (portrait) setMainMenuExpanded(false);
    }

    private void setMainMenuExpanded(boolean expanded) {
        if (layoutMaster.isMainMenuExpanded() == expanded) return;
        layoutMaster.setMainMenuExpanded(expanded);
        rebuildSectionSwitcher();
    }

    /** Next enabled section in {@code direction} (+1 / -1), wrapping around. */
    private void stepSection(int direction) {
        int s = currentSection;
        for (int i = 0; i < SECTION_COUNT; i++) {
            s = (s + direction + SECTION_COUNT) % SECTION_COUNT;
            if (sectionEnabled[s]) {
                showSection(s);
                return;
            }
        }
    }

    /** The portrait quick-menu button is rebuilt by LayoutMaster on each switch to portrait. */
    private void attachPortraitQuickMenuButton() {
        ImageButton button = layoutMaster.getPortraitQuickMenuButton();
        if (button != null) button.setOnClickListener(v -> onQuickMenuTap());
    }

    /** Quick menu (arrow-up button of the section menus, portrait quick-menu button). */
    private void onQuickMenuTap() {
        if (menuFocusActive) exitMenuFocus();
        // joined when settings lands
    }

    // ==================== MENU SPEEDO ====================

    /** Value and unit read-out of the bottom menu (and of the speed overlay). */
    private final class MenuSpeedo {
        final LinearLayout root;
        final TextView value;
        final TextView unit;

        MenuSpeedo(boolean overlay) {
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER);
            if (overlay) root.setPadding(DisplayUtils.dp(16), 0, DisplayUtils.dp(16), 0);
            value = new TextView(activity);
            value.setTypeface(FontCache.getBold(activity));
            value.setTextSize(DisplayUtils.sp(overlay ? 26f : 30f));
            value.setSingleLine(true);
            FontCache.applySharpRendering(value);
            root.addView(value);
            unit = new TextView(activity);
            unit.setTypeface(FontCache.getRegular(activity));
            unit.setTextSize(DisplayUtils.sp(14f));
            unit.setSingleLine(true);
            FontCache.applySharpRendering(unit);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(DisplayUtils.dp(6));
            root.addView(unit, lp);
        }

        void show(String valueText, String unitText) {
            value.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
            unit.setTextColor(AppTheme.textSecondary());
            value.setText(valueText);
            unit.setText(unitText);
            unit.setVisibility(TextUtils.isEmpty(unitText) ? View.GONE : View.VISIBLE);
        }
    }

    /** What the speedo shows in the current section ({@code speedo_content_<section>}). */
    private String currentSpeedoContent() {
        return prefs.getString("speedo_content_" + SECTION_KEYS[currentSection], "SPEED");
    }

    private static String speedoUnit(String content) {
        UnitUtils u = UnitUtils.getInstance();
        switch (content) {
            case "TRIP_DISTANCE":    return u.getDistanceUnit();
            case "ALTITUDE":         return u.getAltitudeUnit();
            case "BEARING":          return "\u00B0";
            case "BEARING_CARDINAL": return "";
            case "OBD_RPM":
            case "BMW_RPM":          return "rpm";
            case "OBD_COOLANT":      return u.getTemperatureUnitWithDegree();
            case "TPMS":
            case "BMW_TPMS":         return u.getPressureUnitLabel();
            default:                 return u.getSpeedUnit();
        }
    }

    /**
     * Shows the current section's speedo content in both read-outs. The readings come from GPS,
     * OBD, TPMS and BMW sensors (joined when the map and devices parts land); until a reading
     * arrives the value shows "--".
     */
    private void refreshMenuSpeedo() {
        String unitText = speedoUnit(currentSpeedoContent());
        menuSpeedo.show("--", unitText);
        overlaySpeedo.show("--", unitText);
    }

    /** LayoutMaster builds and drops the speed overlay with orientation and locked mode. */
    private void attachOverlaySpeedo() {
        FrameLayout overlay = layoutMaster.getSpeedOverlay();
        if (overlay == null || overlaySpeedo.root.getParent() == overlay) return;
        detach(overlaySpeedo.root);
        overlay.addView(overlaySpeedo.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ==================== TOAST ====================

    /** Shows the app's toast card; safe from any thread. */
    public void popToast(String message) {
        popToast(message, null);
    }

    /**
     * Shows the app's toast card with a first line and an optional second text, which is cut
     * with an ellipsis when too long. Either may be null. Safe from any thread.
     */
    public void popToast(String title, String message) {
        mainHandler.post(() -> showToast(title, message));
    }

    private void showToast(String title, String message) {
        if (destroyed || pipActive) return;
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);
        if (!hasTitle && !hasMessage) return;
        ensureToastCard();

        toastTitle.setText(hasTitle ? title : message);
        toastText.setText(hasTitle && hasMessage ? message : "");
        toastText.setVisibility(hasTitle && hasMessage ? View.VISIBLE : View.GONE);

        ViewGroup root = layoutMaster.getRootLayout();
        int rootWidth = root.getWidth() > 0 ? root.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int) (rootWidth * (layoutMaster.isPortraitMode() ? 0.86f : 0.5f));
        toastTitle.setMaxWidth(maxWidth);
        toastText.setMaxWidth(maxWidth);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) toastCard.getLayoutParams();
        int barBottom = layoutMaster.getTopBar().getBottom();
        lp.topMargin = (barBottom > 0 ? barBottom : DisplayUtils.dp(48)) + DisplayUtils.dp(8);
        toastCard.setLayoutParams(lp);

        toastCard.animate().cancel();
        if (toastCard.getVisibility() != View.VISIBLE) {
            toastCard.setAlpha(0f);
            toastCard.setVisibility(View.VISIBLE);
        }
        toastCard.bringToFront();
        toastCard.animate().alpha(1f).setDuration(TOAST_FADE_MS).start();
        mainHandler.removeCallbacks(hideToastRunnable);
        mainHandler.postDelayed(hideToastRunnable, TOAST_DURATION_MS);
    }

    private void ensureToastCard() {
        if (toastCard != null) {
            // Colours follow the current theme.
            styleToastCard();
            return;
        }
        toastCard = new LinearLayout(activity);
        toastCard.setOrientation(LinearLayout.VERTICAL);
        toastCard.setPadding(DisplayUtils.dp(18), DisplayUtils.dp(12), DisplayUtils.dp(18), DisplayUtils.dp(12));
        // Above the first-run tour (50dp), and not clickable, so touches reach the views below.
        toastCard.setElevation(DisplayUtils.dp(60));
        toastCard.setClickable(false);
        toastCard.setFocusable(false);

        toastTitle = new TextView(activity);
        toastTitle.setTypeface(FontCache.getBold(activity));
        toastTitle.setTextSize(DisplayUtils.sp(16f));
        toastTitle.setMaxLines(3);
        toastTitle.setEllipsize(TextUtils.TruncateAt.END);
        FontCache.applySharpRendering(toastTitle);
        toastCard.addView(toastTitle);

        toastText = new TextView(activity);
        toastText.setTypeface(FontCache.getRegular(activity));
        toastText.setTextSize(DisplayUtils.sp(14f));
        toastText.setMaxLines(2);
        toastText.setEllipsize(TextUtils.TruncateAt.END);
        FontCache.applySharpRendering(toastText);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = DisplayUtils.dp(4);
        toastCard.addView(toastText, tlp);
        styleToastCard();

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        toastCard.setVisibility(View.GONE);
        layoutMaster.getRootLayout().addView(toastCard, lp);
    }

    private void styleToastCard() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0xF01A2030, AppTheme.surface()));
        bg.setCornerRadius(DisplayUtils.dp(14));
        bg.setStroke(DisplayUtils.dp(1), AppTheme.border());
        toastCard.setBackground(bg);
        toastTitle.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        toastText.setTextColor(AppTheme.textSecondary());
    }

    private void hideToast() {
        if (toastCard == null || toastCard.getVisibility() != View.VISIBLE) return;
        toastCard.animate().cancel();
        toastCard.animate().alpha(0f).setDuration(TOAST_FADE_MS)
                .withEndAction(() -> toastCard.setVisibility(View.GONE)).start();
    }

    private void hideToastNow() {
        mainHandler.removeCallbacks(hideToastRunnable);
        if (toastCard == null) return;
        toastCard.animate().cancel();
        toastCard.setVisibility(View.GONE);
    }

    // ==================== FIRST-RUN TOUR ====================

    /**
     * Shows the first-run tour over the whole screen, once: finishing or skipping it is
     * remembered. {@code force} replays it (settings "replay tour").
     */
    public void startFirstRunTour(boolean force) {
        if (destroyed || tour != null) return;
        if (!force && prefs.getBoolean(PREF_TOUR_DONE, false)) return;

        tour = new first_run_tour(activity, tourHost);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutMaster.getRootLayout().addView(tour.getView(), lp);
        if (pipActive) tour.getView().setVisibility(View.GONE);

        // Back steps through the tour while it is shown.
        tourBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (tour != null) tour.handleBack();
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, tourBackCallback);

        boolean hadMapsAtStart = !mapDataStore.getAllMaps().isEmpty();
        boolean showHubStep = !hubSessionManager.isLoggedIn();
        tour.start(hadMapsAtStart, showHubStep);
        // Country map offer (setCountryOffer) joined when offline maps land.
    }

    private final first_run_tour.TourHost tourHost = new first_run_tour.TourHost() {
        // UnitUtils already holds the new unit when these arrive.
        @Override public void onTourSpeedUnitChanged(boolean kmh) { refreshMenuSpeedo(); }
        @Override public void onTourDistanceUnitChanged(boolean metric) { refreshMenuSpeedo(); }
        @Override public void onTourAltitudeUnitChanged(boolean meters) { refreshMenuSpeedo(); }
        @Override public void onTourTemperatureUnitChanged(boolean celsius) { refreshMenuSpeedo(); }
        @Override public void onTourPressureUnitChanged(String unit) { refreshMenuSpeedo(); }
        @Override public void onTourTimeFormatChanged(boolean use24h) { }

        @Override
        public void onTourDownloadCountry() {
            // joined when offline maps land
        }

        @Override
        public void onTourChooseMapLater() {
            // joined when offline maps land
        }

        @Override
        public void onTourRequestSection(int section) {
            showSection(section);
            if (layoutMaster.isPortraitMode()) setMainMenuExpanded(false);
        }

        @Override
        public void onTourOpenHubSignIn() {
            // joined when hub core lands
        }

        @Override
        public void onTourFinished() {
            prefs.edit().putBoolean(PREF_TOUR_DONE, true).apply();
            tour = null;
            if (tourBackCallback != null) {
                tourBackCallback.remove();
                tourBackCallback = null;
            }
        }
    };

    // ==================== PICTURE-IN-PICTURE ====================

    /**
     * Whether leaving the app should enter picture-in-picture. Pref {@code bg_pip_mode}:
     * "always", "never", or "auto" (default) — while navigating or recording, if the auto-PiP
     * toggle of the navigation settings is on.
     */
    public boolean shouldEngagePip(boolean isNavigating, boolean isRecording) {
        String mode = prefs.getString("bg_pip_mode", "auto");
        if ("never".equals(mode)) return false;
        if ("always".equals(mode)) return true;
        return prefs.getBoolean("nav_pip_enabled", true) && (isNavigating || isRecording);
    }

    /** Hides what this class draws over the chrome before LayoutMaster hides the chrome itself. */
    public void prepareForPipMode() {
        pipActive = true;
        hideToastNow();
        if (menuFocusActive) exitMenuFocus();
        if (layoutMaster.isMainMenuExpanded()) setMainMenuExpanded(false);
        if (tour != null) tour.getView().setVisibility(View.GONE);
    }

    /** Restores the overlays after picture-in-picture; also called on every plain resume. */
    public void onExitPipMode() {
        pipActive = false;
        if (tour != null) tour.getView().setVisibility(View.VISIBLE);
        attachOverlaySpeedo();
    }

    /**
     * Pushes the current turn instruction to the PiP banner. Nothing navigates until navigation
     * lands, so the banner is cleared (MainActivity hides it in PiP when there is no distance).
     */
    public void refreshPipNavOverlay() {
        activity.updatePipNavOverlay(null, null, null); // instruction joined when navigation lands
    }

    // ==================== KEYS ====================

    /** Roadbook keys go first while the roadbook is shown. */
    public boolean handleRoadbookKey(KeyEvent event) {
        if (destroyed || currentSection != SECTION_ROADBOOK || menuFocusActive) return false;
        if (!isRemoteKeySource(event)) return false;
        int keyCode = event.getKeyCode();
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // The dispatcher repeats held keys itself, so system repeats are only swallowed.
                if (event.getRepeatCount() > 0) return roadbookKeyPrefs.lookupAction(keyCode) != null;
                return roadbookModule.getActionDispatcher().onKeyDown(keyCode);
            case KeyEvent.ACTION_UP:
                return roadbookModule.getActionDispatcher().onKeyUp(keyCode);
            default:
                return false;
        }
    }

    /**
     * Built-in DMD buttons go to the device-buttons handler, keys bound in the generic remote's
     * key map to the remote key handler. Returns true when the key was taken.
     */
    public boolean handleGenericRemoteKey(KeyEvent event) {
        if (destroyed) return false;
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        if (!isRemoteKeySource(event)) return false;
        int keyCode = event.getKeyCode();
        if (isDeviceButtonKey(keyCode)) {
            // Both handlers time long presses themselves, so system repeats are only swallowed.
            if (action == KeyEvent.ACTION_UP) deviceButtonsHandler.onKeyUp(keyCode);
            else if (event.getRepeatCount() == 0) deviceButtonsHandler.onKeyDown(keyCode);
            return true;
        }
        if (!isGenericRemoteKey(keyCode)) return false;
        if (action == KeyEvent.ACTION_UP) remoteKeyHandler.onKeyUp(keyCode);
        else if (event.getRepeatCount() == 0) remoteKeyHandler.onKeyDown(keyCode);
        return true;
    }

    /**
     * Keeps D-pad and Enter keys of a configured remote away from the system's focus navigation
     * when no handler took them.
     */
    public boolean shouldSwallowDefaultNavKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                break;
            default:
                return false;
        }
        if (!isRemoteKeySource(event)) return false;
        return menuFocusActive || remoteKeyHandler.getKeyMap().hasAnyMapping();
    }

    /** Keys typed into a text field, or sent by the on-screen keyboard, stay with the system. */
    private boolean isRemoteKeySource(KeyEvent event) {
        if (event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD) return false;
        return !(activity.getCurrentFocus() instanceof EditText);
    }

    private static boolean isDeviceButtonKey(int keyCode) {
        for (int k : DeviceButtonsMap.ALL_KEYS) if (k == keyCode) return true;
        return false;
    }

    /**
     * True for keys bound in the generic remote's key map, and for the plain arrow keys when a
     * map exists without pan keys (the handler pans on them then).
     */
    private boolean isGenericRemoteKey(int keyCode) {
        RemoteKeyMap map = remoteKeyHandler.getKeyMap();
        if (map.findFunctionForKey(keyCode, 1) != null || map.findFunctionForKey(keyCode, 2) != null) {
            return true;
        }
        boolean panMapped = map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_UP) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_DOWN) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_LEFT) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_RIGHT) > 0;
        return map.hasAnyMapping() && !panMapped && isArrowKey(keyCode);
    }

    private static boolean isArrowKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    private void runDeviceButtonFunction(int keyCode, int functionId, boolean isLong) {
        switch (functionId) {
            case DeviceButtonsMap.FN_DO_NOTHING:
                return;
            case DeviceButtonsMap.FN_TOGGLE_SCREEN_TOUCH:
                setTouchLocked(!touchLocked);
                return;
            case DeviceButtonsMap.FN_START_USER_APP:
                launchUserApp(isLong ? deviceButtonsMap.getUserAppPkgLong(keyCode)
                        : deviceButtonsMap.getUserAppPkg(keyCode));
                return;
            default:
                // Map zoom and the other functions joined when the map and devices parts land.
        }
    }

    private void launchUserApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) return;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "User app not startable: " + pkg);
        }
    }

    /** Runs a quick action by id (QuickActionStore ids). */
    private void runQuickAction(String actionId) {
        if (QuickActionStore.ACTION_TOGGLE_SCREEN_TOUCH.equals(actionId)) {
            setTouchLocked(!touchLocked);
        }
        // The other quick actions joined when the devices part lands.
    }

    // ── RemoteKeyHandler.ActionListener ──

    @Override
    public void onShortPress(int keyCode) {
        // joined when the devices part lands
    }

    /** In menu focus, any key other than the focus keys confirms the section and ends focus. */
    @Override
    public void onAnyKeyPress(int keyCode, boolean longPress) {
        if (menuFocusActive && !longPress && !isMenuFocusKey(keyCode)) exitMenuFocus();
    }

    @Override
    public void onLongPressMenuSelector() {
        if (menuFocusActive) exitMenuFocus();
        else enterMenuFocus();
    }

    @Override
    public void onLongPressTouchLock() {
        setTouchLocked(!touchLocked);
    }

    @Override
    public void onLongPressCancel(String deviceName) {
        // Remote menu joined when the devices part lands.
    }

    @Override
    public void onMapCancelNav() {
        // joined when navigation lands
    }

    @Override
    public void onMapFollowToggle() {
        // joined when the map lands
    }

    @Override
    public void onNavigateUp() {
        // Map pan joined when the map lands.
    }

    @Override
    public void onNavigateDown() {
        // Map pan joined when the map lands.
    }

    @Override
    public void onNavigateLeft() {
        if (menuFocusActive) stepSection(-1);
        // Map pan joined when the map lands.
    }

    @Override
    public void onNavigateRight() {
        if (menuFocusActive) stepSection(1);
        // Map pan joined when the map lands.
    }

    @Override
    public void onMapZoomIn() {
        // joined when the map lands
    }

    @Override
    public void onMapZoomOut() {
        // joined when the map lands
    }

    @Override
    public boolean isMenuFocusActive() {
        return menuFocusActive;
    }

    @Override
    public boolean isMapZoomActive() {
        return currentSection == SECTION_MAP && getMapModule() != null;
    }

    @Override
    public void onDoubleTap(int button) {
        runQuickAction(remoteKeyHandler.getKeyMap().getDoubleTapAction(button));
    }

    /** Pan left/right and zoom keys, which the handler routes to the menu while it has focus. */
    private boolean isMenuFocusKey(int keyCode) {
        RemoteKeyMap map = remoteKeyHandler.getKeyMap();
        RemoteKeyMap.Function f = map.findFunctionForKey(keyCode, 2);
        if (f == RemoteKeyMap.Function.MAP_PAN_LEFT || f == RemoteKeyMap.Function.MAP_PAN_RIGHT
                || f == RemoteKeyMap.Function.MAP_ZOOM_IN || f == RemoteKeyMap.Function.MAP_ZOOM_OUT) {
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** Section menu focus: left/right step through the sections, shown with a ring. */
    private void enterMenuFocus() {
        menuFocusActive = true;
        if (layoutMaster.isPortraitMode()) layoutMaster.setMainMenuExpanded(true);
        rebuildSectionSwitcher();
    }

    private void exitMenuFocus() {
        menuFocusActive = false;
        if (layoutMaster.isPortraitMode()) layoutMaster.setMainMenuExpanded(false);
        rebuildSectionSwitcher();
    }

    // ==================== TOUCH ====================

    /** Injected touches (automation apps) — InputInjectionGuard joined when the licence part lands. */
    public boolean shouldBlockInjectedTouch(MotionEvent event) {
        return false;
    }

    /** Touch lock: every gesture is blocked except one that starts on the lock badge. */
    public boolean shouldBlockScreenTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            blockingGesture = touchLocked && !isOnView(lockBadge, event);
        }
        return blockingGesture;
    }

    private static boolean isOnView(View view, MotionEvent event) {
        if (view == null || !view.isShown()) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight();
    }

    /**
     * Touch lock (remote long press, device button, quick action). While locked, the bottom menu
     * gives way to the speed overlay (LayoutMaster locked mode) and the top bar shows the lock
     * badge, whose tap unlocks.
     */
    private void setTouchLocked(boolean locked) {
        if (touchLocked == locked) return;
        touchLocked = locked;
        if (locked) {
            // The bottom menu goes away while locked.
            if (menuFocusActive) exitMenuFocus();
            else setMainMenuExpanded(false);
        }
        layoutMaster.setLockedMode(locked);
        attachOverlaySpeedo();
        showLockBadge(locked);
    }

    private void showLockBadge(boolean show) {
        FrameLayout bar = layoutMaster.getTopBar();
        if (!show) {
            if (lockBadge != null) detach(lockBadge);
            return;
        }
        if (lockBadge == null) {
            lockBadge = new ImageView(activity);
            lockBadge.setImageResource(R.drawable.status_bar_lock_icon);
            lockBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
            lockBadge.setOnClickListener(v -> setTouchLocked(false));
            DisplayUtils.applyTapFeedback(lockBadge);
        }
        int size = DisplayUtils.dp(28);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
                Gravity.END | Gravity.CENTER_VERTICAL);
        lp.setMarginEnd(DisplayUtils.dp(12));
        detach(lockBadge);
        bar.addView(lockBadge, lp);
    }

    // ==================== PERMISSIONS ====================

    /**
     * Result of the activity-recognition prompt, asked when the background setting
     * {@code bg_activity_recognition_enabled} is switched on; a refusal switches it off again.
     */
    public void onActivityRecognitionPermissionResult(boolean granted) {
        prefs.edit().putBoolean("bg_activity_recognition_enabled", granted).apply();
    }

    public void onBluetoothPermissionGranted() {
        // joined when the devices part lands
    }

    // ==================== LICENCE ====================

    /** Opens Play's in-app purchase sheet; false when billing is not available. */
    public boolean showPlayPurchaseSheet() {
        return false; // joined when licence and billing lands
    }

    public void recheckLicenseNow() {
        // joined when licence and billing lands
    }

    // ==================== GPX / ROADBOOK / INTAKE ====================

    /** GPX files picked in the file picker (the persistable read grant is already taken). */
    public void handleGpxFilesImported(List<Uri> uris) {
        importGpxUris(uris);
    }

    /** GPX files shared with or opened in the app. */
    public void handleGpxFromIntake(List<Uri> uris) {
        importGpxUris(uris);
    }

    /** A file of another format that intake converted to GPX. */
    public void importConvertedGpx(GpxFile gpx) {
        if (gpx == null) return;
        addGpxToLibrary(gpx);
    }

    /**
     * Parses each file off the main thread, then stores it in the GPX library and draws it on the
     * map. A file that cannot be read or parsed is reported by name.
     */
    private void importGpxUris(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        List<Uri> todo = new ArrayList<>(uris);
        new Thread(() -> {
            for (Uri uri : todo) {
                String name = IntakeStaging.queryDisplayName(activity, uri);
                GpxFile gpx = GpxParser.parse(activity, uri, name);
                mainHandler.post(() -> {
                    if (destroyed) return;
                    if (gpx == null) {
                        popToast(activity.getString(R.string.intake_import_failed), name);
                        return;
                    }
                    addGpxToLibrary(gpx);
                });
            }
        }, "dmd-gpx-import").start();
    }

    private void addGpxToLibrary(GpxFile gpx) {
        gpxDataStore.addFile(gpx);
        Log.i(TAG, "GPX imported: " + gpx.getName());
        if (gpxMapLayerManager != null) {
            gpxMapLayerManager.addFileToMap(gpx);
            bringMapOverlaysToFront();
        }
    }

    /** Draws the library's visible files once the store has loaded. */
    private void showStoredGpxFiles() {
        if (destroyed || gpxMapLayerManager == null) return;
        for (GpxFile file : gpxDataStore.getAllFiles()) gpxMapLayerManager.addFileToMap(file);
        bringMapOverlaysToFront();
    }

    /** A file picked with the roadbook buttons' open button, copied into the roadbook folder. */
    public void handleRoadbookFilePicked(File staged) {
        openRoadbook(staged);
    }

    /** A PDF roadbook shared with or opened in the app. */
    public void handleRoadbookFromIntake(File pdf) {
        openRoadbook(pdf);
    }

    /** An OpenRally GPX came in: open it as a roadbook, or import it as a GPX file. */
    public void showIntakeOpenRallyChoice(File staged, Uri source) {
        List<String> labels = Arrays.asList(activity.getString(R.string.sections_roadbook_title),
                activity.getString(R.string.sections_map_title));
        new Dialogs(activity).showCenteredListOverlay(layoutMaster.getRootLayout(), staged.getName(), labels,
                index -> {
                    if (index == 0) openRoadbook(staged);
                    else if (index == 1) handleGpxFromIntake(Collections.singletonList(source));
                });
    }

    public void showIntakeConversionFailed(String kindName, String reason, String detail) {
        // joined when intake and migration lands
    }

    public void showIntakeUnsupported(String kindName, String detail) {
        // joined when intake and migration lands
    }

    public void showIntakeUnreadable(String detail) {
        // joined when intake and migration lands
    }

    // ==================== NAVIGATION ====================

    public void startNavigationFromExternal(double lat, double lon, String name) {
        // joined when navigation lands
    }

    public void showIncomingLocation(double lat, double lon, String name, String address) {
        // joined when navigation lands
    }

    // ==================== HUB ====================

    /** Full-screen hub (launch through the hub launcher icon). */
    public void navigateToHub() {
        hubAppMode = true;
        // Hub shell joined when hub core lands.
    }

    public void exitHubAppMode() {
        if (!hubAppMode) return;
        hubAppMode = false;
        // Hub shell joined when hub core lands.
    }

    public void joinGroupFromInviteLink(String token) {
        // joined when hub groups lands
    }

    public void showGroupFromExternal(String groupId, String groupName) {
        // joined when hub groups lands
    }

    public void openDiscoverDetailFromExternal(String type, String id) {
        // joined when hub discover, social and signature tracks lands
    }
}
