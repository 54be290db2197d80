/*
 * Wires the app together. The constructor builds the hub services, data stores, map, GPS,
 * recording, sections, devices, navigation, overlays, profiles, alerts and licence in a fixed
 * order, because later parts take references from earlier ones. GPS fixes fan out from two
 * listeners to the map, roadbook, overlays, regional alerts, home rows, alerts, progress tracker
 * and hub sync, and the tracker's results then drive voice prompts, rerouting and waypoint alerts.
 * The current section and the per-section view arrays decide what LayoutMaster shows. Keys, device
 * buttons and quick actions all end in runQuickAction or the RemoteKeyHandler callbacks, and work
 * from other threads returns through mainHandler.
 */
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
    /**
     * The same file GpxSettingsPages uses. The section switches, speedo contents, PiP mode, tour
     * flag and activity-recognition flag all live here.
     */
    private static final String PREFS_NAME = "DMDPlayground";

    /** Section indices; the first-run tour uses the same numbers (0 home, 1 map, 2 devices). */
    public static final int SECTION_HOME = 0;
    public static final int SECTION_MAP = 1;
    public static final int SECTION_DEVICES = 2;
    public static final int SECTION_ROADBOOK = 3;
    /**
     * Length of every per-section array. Adding a section means growing SECTION_KEYS,
     * SECTION_ICONS, SECTION_TITLES, SECTION_PANELS and this count together; all of them are
     * indexed by the SECTION_ constants.
     */
    private static final int SECTION_COUNT = 4;

    /** Suffix of the per-section prefs ({@code speedo_content_<key>}). */
    private static final String[] SECTION_KEYS = {"home", "map", "devices", "roadbook"};
    /**
     * Indexed by the section constants, in the same order as SECTION_KEYS and SECTION_TITLES.
     */
    private static final int[] SECTION_ICONS = {
            R.drawable.ic_home, R.drawable.ic_map, R.drawable.ic_devices, R.drawable.ic_roadbook};
    private static final int[] SECTION_TITLES = {
            R.string.sections_home_title, R.string.sections_map_title,
            R.string.sections_devices_title, R.string.sections_roadbook_title};
    /** Panel holding each section's content. The map section shows panel 2, which holds the map. */
    private static final int[] SECTION_PANELS = {3, 2, 3, 1};

    /** Set once the first-run tour was finished or skipped; startFirstRunTour(true) replays it. */
    private static final String PREF_TOUR_DONE = "first_run_tour_done";

    /**
     * How long the card stays after the last popToast. Each new toast restarts this timer, so a
     * burst of toasts keeps the card up until 3.5 s after the last one.
     */
    private static final long TOAST_DURATION_MS = 3500L;
    /**
     * The same duration is used for fading in and fading out.
     */
    private static final long TOAST_FADE_MS = 180L;

    private final MainActivity activity;
    private final LayoutMaster layoutMaster;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper. Posting through it is how callbacks from worker threads reach
     * views, and onDestroy clears its whole queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set first in onDestroy. Posted runnables and asynchronous callbacks check it, so late
     * results are dropped instead of touching views that have been torn down.
     */
    private boolean destroyed = false;

    // ── Hub core ──
    private final HubApiService hubApiService;
    /**
     * Built in the constructor with the API service and handed straight to GroupSessionManager.
     */
    private final HubSessionManager hubSessionManager;
    private final GroupSessionManager groupSessionManager;
    /** Hub uploads, syncs and the signature-track / personal-progress trackers. */
    private final com.renvaren.dmdplayground.hub.HubSyncJobs hubSync;

    // ── Data ──
    /**
     * The app's single GPX store. SignatureTrackTestHarness reads this field by name through
     * reflection, so it must keep this name.
     */
    private final GpxDataStore gpxDataStore;
    /**
     * Built before createMap, which is told whether any offline map is loaded.
     */
    private final MapDataStore mapDataStore;

    // ── Map ──
    /** Null when the map view could not be built. */
    private final Map mapModule;
    /**
     * Built unconditionally, unlike the map. It reports fixes only after start(), which onResume
     * calls when the location grant already exists.
     */
    private final GPS gpsModule;
    /** Created with the map; null without one. */
    private GpxMapLayerManager gpxMapLayerManager;

    // ── Recording ──
    private final GpxRecordingManager gpxRecordingManager;
    private final com.renvaren.dmdplayground.recording.RecorderController recorderController;
    private final com.renvaren.dmdplayground.recording.HubGpxRecordingUploadManager recordingUploadManager;

    // ── Sections ──
    private final boolean[] sectionEnabled = new boolean[SECTION_COUNT];
    /** Per-section views; each part puts its own here when it lands. Null = nothing to show. */
    private final View[] sectionTopBars = new View[SECTION_COUNT];
    private final View[] sectionMenus = new View[SECTION_COUNT];
    private final View[] sectionContents = new View[SECTION_COUNT];
    /** The app opens on Home (the section that hosts the first-run dialog in panel 3), else on Map. */
    private int currentSection = SECTION_HOME;
    /**
     * Replaced whenever its parent is no longer menu section 1, which happens when LayoutMaster
     * rebuilds that section.
     */
    private LinearLayout sectionSwitcher;
    /**
     * The view this class last put in the top bar. setTopBarContent compares against it to avoid
     * removing and re-adding the same view.
     */
    private View shownTopBarView;
    private final devices_menu devicesMenu;

    // ── Home (panel 3) ──
    private final home homeModule;
    /** App picker / app list shown over the home rows; null while closed. */
    private app_picker appPicker;
    private app_list appList;
    /** Fills the rows per HomeSettings and feeds them. */
    private com.renvaren.dmdplayground.home.HomeRows homeRows;
    /** Alert outputs (screen flashes, LED, voice) and the fix checks that fire them. */
    private com.renvaren.dmdplayground.alerts.AlertHost alertHost;

    // ── Roadbook (panel 1, its buttons in the top bar) ──
    private final roadbook roadbookModule;
    private final Roadbook_Buttons roadbookButtons;
    /** Key bindings of the roadbook, to swallow the system's repeats of a bound key. */
    private final RoadbookPrefs roadbookKeyPrefs;
    /** Load / generate panels, results, trip edit, map track and alerts of the roadbook. */
    private com.renvaren.dmdplayground.roadbook.RoadbookHost roadbookHost;
    /** Roadbook split: the map shows beside (landscape) or under (portrait) the roadbook. */
    private boolean roadbookSplit = false;

    // ── Menu speedo (bottom menu section 2, and the speed overlay in panel 2) ──
    private final MenuSpeedo menuSpeedo;
    /**
     * A second read-out showing the same content as menuSpeedo. attachOverlaySpeedo moves it into
     * whatever speed overlay LayoutMaster currently has.
     */
    private final MenuSpeedo overlaySpeedo;

    // ── Keys and touch ──
    private final RemoteKeyHandler remoteKeyHandler;
    private final DeviceButtonsMap deviceButtonsMap;
    private final DeviceButtonsHandler deviceButtonsHandler;
    /**
     * While true, left and right keys step through the sections instead of panning, and the
     * switcher draws an accent ring.
     */
    private boolean menuFocusActive = false;
    /**
     * Changed only by setTouchLocked, which also drives LayoutMaster's locked mode and the badge.
     */
    private boolean touchLocked = false;
    /** Decided at ACTION_DOWN, so a gesture is either blocked or delivered as a whole. */
    private boolean blockingGesture = false;
    /**
     * Created on the first lock. While locked, it is the only touch target that still works.
     */
    private ImageView lockBadge;

    // ── Toast card ──
    private LinearLayout toastCard;
    private TextView toastTitle;
    private TextView toastText;
    /**
     * One instance is kept, so removeCallbacks can cancel the pending hide when a new toast
     * arrives.
     */
    private final Runnable hideToastRunnable = this::hideToast;

    // ── First-run tour ──
    private first_run_tour tour;
    /**
     * Registered only while the tour runs, so back steps through the tour instead of leaving the
     * app.
     */
    private OnBackPressedCallback tourBackCallback;
    /** The catalogue map the tour's map step offers, or null (the step offers the catalogue). */
    private com.renvaren.dmdplayground.map.offline.MapServerEntry tourOfferMap;
    /** "Choose map" in the tour: the offline-maps catalogue opens when the tour ends. */
    private boolean openOfflineMapsAfterTour;

    /**
     * True while the hub shell owns panel 3 and the top bar; onConfigurationChanged shows the
     * shell again when it is set.
     */
    private boolean hubAppMode = false;
    /**
     * While true, toasts are dropped and the tour view is hidden.
     */
    private boolean pipActive = false;

    // ── Devices section: clients, the rows in panel 3, the companion app's remotes ──
    private com.renvaren.dmdplayground.devices.DeviceStore deviceStore;
    private com.renvaren.dmdplayground.devices.DeviceRowOrder deviceRowOrder;
    private com.renvaren.dmdplayground.devices.tpms.TpmsClient tpmsClient;
    private com.renvaren.dmdplayground.devices.tpms.TpmsAlarmMonitor tpmsAlarmMonitor;
    private com.renvaren.dmdplayground.devices.remote.obd.ObdClient obdClient;
    private com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig obdUserConfig;
    private com.renvaren.dmdplayground.devices.fuel.FuelSimulator fuelSimulator;
    private com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient powerBoxClient;
    private com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver remoteControllerReceiver;
    /** Pans the map from a remote's joystick and from the pan keys. */
    private com.renvaren.dmdplayground.devices.remote.MapJoystickController mapJoystick;
    private com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver canCableReceiver;
    /** ANCS link to the paired iPhone; its notifications join the home notifications. */
    private com.renvaren.dmdplayground.devices.ble.IPhoneAncsConnector iphoneConnector;
    /** One client per paired camera, by MAC (DJI / GoPro / Insta360 client). */
    private final java.util.LinkedHashMap<String, Object> cameraClients = new java.util.LinkedHashMap<>();
    /** The device rows, in DeviceRowOrder's order. */
    private LinearLayout deviceRowsList;
    /**
     * Guards startDeviceClients, so the scanners and connects run once per instance; later resumes
     * reconnect OBD instead.
     */
    private boolean deviceClientsStarted;
    // ── end devices section ──

    // ── Hub shell: full-screen hub in panel 3, hub_menu in the top bar ──
    private com.renvaren.dmdplayground.hub.hub_app_shell hubShell;
    private com.renvaren.dmdplayground.hub.hub_menu hubMenu;
    private com.renvaren.dmdplayground.hub.HubReauthPrompt hubReauthPrompt;
    /**
     * Non-null only while the hub shell is shown; hideHubShell removes it so back returns to its
     * default handling.
     */
    private OnBackPressedCallback hubBackCallback;
    // ── end hub shell ──

    // ── Navigation: route to a point, progress, foreground service, PiP banner ──
    private com.renvaren.dmdplayground.map.gpx.BRouterClient brouterClient;
    private com.renvaren.dmdplayground.map.gpx.GpxProgressTracker progressTracker;
    private com.renvaren.dmdplayground.map.gpx.TrackNavigationManager trackNavigationManager;
    /** Gives the routing client the offline engine's data folder; built on the first route. */
    private com.renvaren.dmdplayground.map.offline.MapDownloadManager routingMapDownloadManager;
    /**
     * The in-memory navigation file. It is never added to gpxDataStore, so every rebuild of the
     * progress tracker adds it by hand.
     */
    private GpxFile navFile;
    /**
     * Last progress result while navigating. The PiP banner reads it, and rerouteNavigation uses
     * it to find the next via-point.
     */
    private com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult lastNavResult;
    /**
     * True from startRouteNavigation until stopNavigation. Suppliers handed to other parts read it
     * at call time.
     */
    private boolean navigating = false;
    /** Spoken turn prompts; also the voice of the alerts (speakExternal). */
    private com.renvaren.dmdplayground.map.NavigationVoiceManager navigationVoiceManager;
    private com.renvaren.dmdplayground.map.gpx.InstructionEnricher instructionEnricher;
    private com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings rerouteSettings;
    private com.renvaren.dmdplayground.map.RouteAlertsManager routeAlertsManager;
    private com.renvaren.dmdplayground.map.views.nav_road_info_bar navRoadInfoBar;
    /** Via-points of the routed navigation (start replaced by the fix on a reroute). */
    private List<com.renvaren.dmdplayground.map.gpx.GpxPoint> navVia;
    /** Routing profile of the navigation (the rider's pick from the remote), null for the default. */
    private String navProfile;
    /** True once this off-route spell was handled; cleared back on the route. */
    private boolean offRouteHandled = false;
    /**
     * The reroute dialog on screen. It is compared by identity, so a timeout or an answer that
     * belongs to an older dialog does nothing.
     */
    private com.renvaren.dmdplayground.views.Dialogs rerouteDialog;
    /** The rider's last pick in the reroute dialog (for CHOICE_LAST_USED), -1 before any. */
    private int lastRerouteMethod = -1;
    /**
     * Identity of the upcoming turn at the last result; a different key at the next result means
     * that turn was passed.
     */
    private String lastRoadInstructionKey;
    private com.renvaren.dmdplayground.map.gpx.InstructionPoint lastRoadInstruction;
    /** The waypoints ("lat,lon") whose proximity warning and navigation card last fired. */
    private String proximityWaypointKey, cardWaypointKey;
    /** The GPX warning settings (the proximity distance), read on each progress result. */
    private com.renvaren.dmdplayground.alerts.GpxWarningSettings gpxWarningSettings;
    /** Route planner, built when the hub's Planner tab first opens it. */
    private com.renvaren.dmdplayground.planner.PlannerModule plannerModule;
    // ── end navigation ──

    // ── Profiles: switcher row on home, edit dialog, sync with the hub ──
    private com.renvaren.dmdplayground.profile.ProfileManager profileManager;
    /**
     * Kept so destroyProfiles removes exactly this listener from the shared ProfileManager.
     */
    private com.renvaren.dmdplayground.profile.ProfileManager.ProfileChangeListener profileChangeListener;
    private com.renvaren.dmdplayground.profile.ProfileSyncCoordinator profileSync;
    private com.renvaren.dmdplayground.profile.profile_edit_dialog profileEditDialog;
    // ── end profiles ──

    // ── Regional alerts: Catalunya (Pla Alfa) page and startup briefing ──
    private com.renvaren.dmdplayground.map.fire.PlaAlfaService plaAlfaService;
    /**
     * Set on the first real fix, so the startup briefing runs at most once per instance.
     */
    private boolean regionalBriefingDone = false;
    private com.renvaren.dmdplayground.map.fire.FranceAlertsService franceAlerts;
    private com.renvaren.dmdplayground.map.fire.PortugalAlertsManager portugalAlerts;
    private com.renvaren.dmdplayground.map.fire.RegionalAlertLayers regionalLayers;
    // ── end regional alerts ──

    // ── Licence and billing (licence part; set up by initLicence) ──
    private com.renvaren.dmdplayground.license.LicenseChecker licenseChecker;
    private com.renvaren.dmdplayground.license.LicenseLockView licenseLockView;
    private com.renvaren.dmdplayground.utils.InputInjectionGuard inputInjectionGuard;
    private com.renvaren.dmdplayground.license.BillingManager billingManager;

    // ── Settings (settings part): a stack of pages over the app, app_settings at the bottom ──
    /** Full-screen host of the settings pages; null while settings are closed. */
    private FrameLayout settingsHost;
    private final java.util.ArrayDeque<View> settingsPages = new java.util.ArrayDeque<>();
    private com.renvaren.dmdplayground.views.app_settings appSettings;
    private com.renvaren.dmdplayground.views.app_settings_display displaySettings;
    private com.renvaren.dmdplayground.map.views.map_settings mapSettings;
    private OnBackPressedCallback settingsBackCallback;

    /**
     * The order of the calls below matters, because later parts read fields set earlier.
     * initDevices needs mapModule, HomeRows and AlertHost need the device clients and
     * navigationVoiceManager, and initMapOverlays replaces the progress listener that
     * initNavigation set. Nothing here starts GPS or Bluetooth scanning; onResume and the
     * permission callbacks do that.
     */
    public ModulesManager(MainActivity activity, LayoutMaster layoutMaster) {
        this.activity = activity;
        this.layoutMaster = layoutMaster;
        // Opened once and shared by every method of the class; every write uses apply().
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Hub core. Built synchronously: MainActivity hands the group session manager to the
        // help-me overlays right after this constructor returns.
        hubApiService = new HubApiService(activity);
        hubSessionManager = new HubSessionManager(activity);
        groupSessionManager = new GroupSessionManager(activity, hubApiService, hubSessionManager);
        // Installs the token-refresh authenticator and the session-expired listener before any
        // other hub part starts making calls.
        initHubShell(); // hub shell

        // Must exist before createMap is called below, which receives whether any offline map is
        // loaded.
        mapDataStore = new MapDataStore(activity);
        // The GPX library loads off the main thread; its visible files are drawn once it is in.
        gpxDataStore = new GpxDataStore(activity);
        // The callback runs when loading ends. showStoredGpxFiles checks destroyed and returns
        // early when no GPX layer manager exists.
        gpxDataStore.preload(this::showStoredGpxFiles);
        // Built before createMap, which hands the map hubSync's online layer manager.
        hubSync = new com.renvaren.dmdplayground.hub.HubSyncJobs(activity, hubApiService, hubSessionManager, gpxDataStore);

        // Map section: the map fills panel 2. GPS reports fixes once it is started (MainActivity
        // on a fresh location grant, onResume on an earlier one).
        gpsModule = new GPS(activity);
        // Can be null when the map view could not be built; every later use of mapModule checks
        // for that.
        mapModule = createMap(!mapDataStore.getLoadedMaps().isEmpty());
        // The listener is set once the map exists, because each fix goes to the map's follow
        // manager.
        gpsModule.setListener(gpsListener);
        // Group riding posts the rider's own position from the GPS fixes.
        groupSessionManager.setLocationSupplier(gpsModule::getLastLocation);
        groupSessionManager.addListener(groupMapListener); // the other riders on the map

        // GPX recording takes every fix through the GPS recording tap; its track goes into the
        // GPX library.
        gpxRecordingManager = new GpxRecordingManager(activity, gpxDataStore);
        // A second GPS tap, separate from gpsListener, so the recorder gets every fix whatever the
        // main listener does.
        gpsModule.setRecordingListener(recordingGpsListener);
        // Its page (Map settings -> Track Recorder) and map card; finished recordings go to the
        // hub's "My Recordings" folder.
        recorderController = new com.renvaren.dmdplayground.recording.RecorderController(activity,
                gpxRecordingManager, new com.renvaren.dmdplayground.recording.RecorderController.PageHost() {
                    // Recorder pages share the settings page stack, so back from them pops like
                    // any other settings page.
                    @Override public void pushPage(View page) { pushSettingsPage(page); }
                    @Override public void popPage() { popSettingsPage(); }
                });
        recordingUploadManager = new com.renvaren.dmdplayground.recording.HubGpxRecordingUploadManager(
                activity, hubApiService, hubSessionManager, gpxDataStore);
        // Finished recordings upload through this manager; initLicence later tells it whether the
        // app is licensed.
        gpxRecordingManager.setUploadManager(recordingUploadManager);
        // Redraws one file after the recorder changes it: a file still in the store is added
        // again, and a file that is gone is removed from the map. Without a map layer manager
        // nothing happens.
        recorderController.setLineRedraw(id -> {
            if (destroyed || gpxMapLayerManager == null) return;
            GpxFile f = gpxDataStore.getFileById(id);
            if (f != null) gpxMapLayerManager.addFileToMap(f);
            else gpxMapLayerManager.removeFileFromMap(id);
        });

        // Home section: its rows fill panel 3.
        homeModule = new home(activity);
        homeModule.setListener(homeListener);
        // Each section puts its view into the arrays; applySection later moves that view into the
        // section's panel.
        sectionContents[SECTION_HOME] = homeModule.getView();

        // Roadbook section: the viewer fills panel 1 and its buttons the top bar. The roadbook
        // open at the last exit is opened again.
        roadbookModule = new roadbook(activity);
        roadbookKeyPrefs = new RoadbookPrefs(activity);
        sectionContents[SECTION_ROADBOOK] = roadbookModule.getView();
        roadbookButtons = new Roadbook_Buttons(activity);
        // The buttons take the paper theme before the first draw, so the theme icon matches the
        // restored roadbook.
        roadbookButtons.setThemeNight(roadbookModule.isInvertPaper());
        roadbookButtons.setListener(roadbookButtonsListener);
        sectionTopBars[SECTION_ROADBOOK] = roadbookButtons.getView();
        // Done after the buttons exist, so the roadbook that was open at the last exit comes back
        // with its controls in place.
        roadbookModule.restorePendingFile();

        // Devices section: devices_menu is the section's top bar.
        devicesMenu = new devices_menu(activity);
        devicesMenu.setListener(new devices_menu.DevicesMenuListener() {
            @Override public void onQuickMenuTap() { ModulesManager.this.onQuickMenuTap(); }
            @Override public void onMilTap() { readObdTroubleCodes(); } // devices section
            // The dialog reports a new device to onDeviceAdded, which builds a camera client when
            // needed, connects, and rebuilds the rows.
            @Override public void onAddDeviceTap() {
                new com.renvaren.dmdplayground.devices.AddDeviceDialog(activity, deviceStore, tpmsClient,
                        ModulesManager.this::onDeviceAdded).show(); // devices section
            }
            @Override public void onArrangeRowsTap() {
                new com.renvaren.dmdplayground.devices.ArrangeRowsDialog(activity, deviceRowOrder,
                        ModulesManager.this::rebuildDeviceRows).show(); // devices section
            }
        });
        // The devices menu becomes the Devices section's top bar; applySectionChrome puts it in
        // the bar when that section is shown.
        sectionTopBars[SECTION_DEVICES] = devicesMenu.getView();

        // Menu speedo: section 2 in landscape, the speed overlay in portrait / locked mode.
        menuSpeedo = new MenuSpeedo(false);
        // Fills menu section 2 once; LayoutMaster decides when that section is visible.
        layoutMaster.getMenuSection2().addView(menuSpeedo.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Not attached here. attachOverlaySpeedo places it once LayoutMaster provides a speed
        // overlay.
        overlaySpeedo = new MenuSpeedo(true);

        // Keys: generic Bluetooth (HID) remotes through their own key map, and the built-in
        // buttons of DMD hardware.
        remoteKeyHandler = new RemoteKeyHandler(activity);
        // Starts with the generic map; useRemoteKeyMap swaps in a per-remote map when a
        // companion-app remote sends a key.
        remoteKeyHandler.setKeyMap(new RemoteKeyMap(activity, RemoteKeyMap.DEVICE_GENERIC));
        // This class is the handler's ActionListener; the overrides further down receive its
        // presses and navigation.
        remoteKeyHandler.setListener(this);
        deviceButtonsMap = new DeviceButtonsMap(activity);
        deviceButtonsHandler = new DeviceButtonsHandler(deviceButtonsMap, new DeviceButtonsHandler.Listener() {
            @Override
            public void onButtonFunction(int keyCode, int functionId, boolean isLong) {
                // DeviceButtonsHandler has already turned a short or long press of a built-in
                // button into a function id.
                runDeviceButtonFunction(keyCode, functionId, isLong);
            }

            @Override
            public void onButtonDoubleTap(int keyCode, String target) {
                // A double tap names a quick action id, which runs like any other quick action.
                runQuickAction(target);
            }
        });

        // The device clients must exist before HomeRows takes them below and before
        // tpmsAlarmMonitor gets its alert manager.
        initDevices(); // devices section
        // Creates progressTracker and navigationVoiceManager, which the GPS listener, the map
        // overlays and AlertHost all use.
        initNavigation(); // navigation
        // Runs after initNavigation, because it replaces the progress listener with one that also
        // feeds the progress card.
        initMapOverlays(); // map overlays
        // Profiles come before placeProfileSwitcherRow, whose switcher calls switchProfile and
        // reads profileManager.
        initProfiles(); // profiles
        homeRows = new com.renvaren.dmdplayground.home.HomeRows(activity, homeModule, gpsModule,
                layoutMaster.getPanel3()); // home rows
        homeRows.setDevices(tpmsClient, obdClient, fuelSimulator, powerBoxClient);
        homeRows.setCameras(deviceStore, cameraClients);
        // Fills the home rows from their settings. placeProfileSwitcherRow must follow, because
        // one row may be set to the profile switcher.
        homeRows.apply();
        placeProfileSwitcherRow(); // profiles
        // Alerts: flashes on the top bar and the speedometer area, voice through the
        // navigation voice; TPMS alarms and navigation instructions go through the same manager.
        alertHost = new com.renvaren.dmdplayground.alerts.AlertHost(
                new com.renvaren.dmdplayground.alerts.AlertManager(activity),
                new com.renvaren.dmdplayground.alerts.CameraLegalityGate(activity),
                layoutMaster.getTopBar(), layoutMaster.getMenuSection2());
        // The alarm monitor, the home rows and the navigation voice all share the one AlertManager
        // built above.
        tpmsAlarmMonitor.setAlertManager(alertHost.getAlertManager());
        homeRows.setAlertManager(alertHost.getAlertManager());
        navigationVoiceManager.setAlertManager(alertHost.getAlertManager());
        // Alert speech goes through the navigation voice, so prompts and alerts share a single
        // speaker.
        alertHost.getAlertManager().setVoiceTarget(navigationVoiceManager::speakExternal);
        // The supplier reads navigating at call time, so the roadbook sees the navigation file
        // only while a navigation runs.
        roadbookHost = new com.renvaren.dmdplayground.roadbook.RoadbookHost(this, activity, roadbookModule,
                roadbookButtons, layoutMaster, gpxDataStore, hubApiService, () -> navigating ? navFile : null,
                alertHost.getAlertManager(), navigationVoiceManager); // roadbook

        // Section prefs come before applySection; when Home is switched off, the start section
        // moves to Map here.
        loadSectionPrefs();
        applySection();
        attachPortraitQuickMenuButton();
        // Both attach calls are repeated on orientation changes, because LayoutMaster rebuilds the
        // views they attach to.
        attachOverlaySpeedo();

        // Licence last: its lock covers everything built above while unlicensed.
        initLicence();
        // Starts after initLicence, which has already told hubSync whether the app is licensed.
        hubSync.start(); // hub (issues 14, 16), once initLicence gave it the licence state
        // Data of the classic app: import it or start clean (intake part).
        offerClassicMigration();
    }

    // ==================== PROFILES ====================

    /** Home row type (HomeSettings row1..3_type, home2_row1..3_type) that shows the profile switcher row. */
    private static final String HOME_ROW_PROFILE_SWITCHER = "PROFILE_SWITCHER";

    /**
     * Rider profiles: the active profile's settings follow a switch, and the profiles sync with
     * the hub. The switcher row goes into the home row set to "Profile Switcher" once the rows are
     * in ({@link #placeProfileSwitcherRow}).
     */
    private void initProfiles() {
        // A shared instance; GpxSettingsPages and the settings pickers use the same one for
        // activeKey.
        profileManager = com.renvaren.dmdplayground.profile.ProfileManager.getInstance(activity);
        profileChangeListener = new com.renvaren.dmdplayground.profile.ProfileManager.ProfileChangeListener() {
            @Override
            public void onActiveProfileChanged(int fromSlot, int toSlot) {
                // Posted, so the reload runs on the main thread whichever thread reported the
                // switch.
                mainHandler.post(ModulesManager.this::reloadProfileScopedPages);
            }
        };
        profileManager.addListener(profileChangeListener);

        profileSync = com.renvaren.dmdplayground.profile.ProfileSyncCoordinator.getInstance(activity, hubSessionManager);
        // A classic migration meeting HUB profiles asks the rider; server changes reload the pages.
        profileSync.setMigrationConflictListener(slots -> com.renvaren.dmdplayground.profile.ProfileConflictDialog
                .show(activity, layoutMaster.getRootLayout(), profileSync, slots));
        // Unlike the profile listener above, this listener calls the reload directly, without
        // posting.
        profileSync.setSyncListener(changed -> reloadProfileScopedPages());
        profileSync.start();
        // The settings catalog goes to the HUB once per app version (or when its content changes).
        new com.renvaren.dmdplayground.profile.SettingsCatalogUploader(activity, hubSessionManager)
                .uploadIfNeeded("startup");
    }

    /** Switch under the spinner overlay (0.7 s); the listeners reload what the profile scopes. */
    private void switchProfile(int slotId) {
        // Picking the slot that is already active is a no-op, so no spinner appears.
        if (slotId == profileManager.getActiveSlotId()) return;
        com.renvaren.dmdplayground.profile.Profile p = profileManager.getProfile(slotId);
        // An empty or unconfigured slot opens the editor for that slot instead of switching to it.
        if (p == null || !p.isConfigured()) {
            openProfileEditor(slotId);
            return;
        }
        View spinner = com.renvaren.dmdplayground.profile.profile_switch_spinner.show(
                activity, layoutMaster.getRootLayout(), p.getDisplayName());
        // The switch itself happens at once; the spinner only stays up 700 ms for feedback, and
        // the profile listeners do the reloading.
        profileManager.setActiveSlotId(slotId);
        mainHandler.postDelayed(() ->
                com.renvaren.dmdplayground.profile.profile_switch_spinner.dismiss(spinner), 700);
    }

    /** Settings pages read the active profile's keys when built: back to the settings root. */
    private void reloadProfileScopedPages() {
        // With settings closed, no page can show stale values, so there is nothing to pop.
        if (settingsHost == null) return;
        while (settingsPages.size() > 1) popSettingsPage();
        if (displaySettings != null && settingsPages.peek() == displaySettings.getView()) {
            displaySettings.reloadFromPrefs();
        }
    }

    /** Create, edit or clear a slot; the photo comes from MainActivity's picker. */
    private void openProfileEditor(int slotId) {
        // Only one editor at a time; an open one is removed before the new one is built.
        if (profileEditDialog != null) closeProfileEditor();
        profileEditDialog = new com.renvaren.dmdplayground.profile.profile_edit_dialog(activity, slotId);
        profileEditDialog.setListener(new com.renvaren.dmdplayground.profile.profile_edit_dialog.Listener() {
            @Override
            public void onProfileSaved(int slot) {
                closeProfileEditor();
            }

            @Override
            public void onDismiss() {
                closeProfileEditor();
            }

            @Override
            public void onPickPhotoTapped(int slot) {
                // Captured before the picker opens, so a late photo lands on this dialog even if
                // another editor has since replaced the field.
                final com.renvaren.dmdplayground.profile.profile_edit_dialog dialog = profileEditDialog;
                activity.launchProfilePhotoPicker(new com.renvaren.dmdplayground.profile.ProfilePhotoCallback() {
                    @Override
                    public void onProfilePhotoResult(android.graphics.Bitmap cropped) {
                        // A cancelled or failed crop gives null, and then the dialog keeps its old
                        // photo.
                        if (dialog != null && cropped != null) dialog.applyPhoto(cropped);
                    }

                    @Override
                    public void onProfilePhotoCancelled() {
                    }
                });
            }
        });
        // Full screen over the root layout, with no back callback; only the dialog's own save and
        // dismiss close it.
        layoutMaster.getRootLayout().addView(profileEditDialog.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeProfileEditor() {
        // Safe to call repeatedly; the second call finds no dialog.
        if (profileEditDialog == null) return;
        detach(profileEditDialog.getView());
        profileEditDialog = null;
    }

    private void destroyProfiles() {
        // The listener is removed from the shared manager, so a later switch does not call into
        // this destroyed instance.
        if (profileManager != null && profileChangeListener != null) {
            profileManager.removeListener(profileChangeListener);
        }
        if (profileSync != null) profileSync.destroy();
    }

    // ==================== REGIONAL ALERTS ====================

    private com.renvaren.dmdplayground.map.fire.PlaAlfaService plaAlfa() {
        // Built on first use. onDestroy shuts it down only if it was ever built.
        if (plaAlfaService == null) {
            plaAlfaService = new com.renvaren.dmdplayground.map.fire.PlaAlfaService(activity);
        }
        return plaAlfaService;
    }

    private com.renvaren.dmdplayground.map.fire.FranceAlertsService franceAlerts() {
        // Built lazily like the Catalunya service, and shut down in onDestroy only if it was used.
        if (franceAlerts == null) franceAlerts = new com.renvaren.dmdplayground.map.fire.FranceAlertsService(activity);
        return franceAlerts;
    }

    private com.renvaren.dmdplayground.map.fire.PortugalAlertsManager portugalAlerts() {
        if (portugalAlerts == null) portugalAlerts = new com.renvaren.dmdplayground.map.fire.PortugalAlertsManager(activity);
        return portugalAlerts;
    }

    /** Redraws the regional alert layers (closures, danger maps, incidents, ZFE) their settings ask for. */
    private void refreshRegionalLayers() {
        // Needs a live map. The layers object is built once with the three services and after that
        // only refreshed.
        if (destroyed || mapModule == null || mapModule.getMap() == null) return;
        if (regionalLayers == null) {
            regionalLayers = new com.renvaren.dmdplayground.map.fire.RegionalAlertLayers(mapModule.getMap(),
                    plaAlfa(), franceAlerts(), portugalAlerts());
        }
        regionalLayers.refresh();
    }

    /** A Catalunya layer (closures or danger map) on or off from the remote; on turns the region on too. */
    private void toggleCatalunyaLayer(boolean closures) {
        com.renvaren.dmdplayground.map.fire.PlaAlfaService pla = plaAlfa();
        // Turns the layer on when the region is off or the layer is off, and off otherwise. With
        // the master off and closures on, on is true, so the master turns on and closures stay on
        // instead of going off.
        boolean on = !pla.isMasterEnabled() || !(closures ? pla.isClosuresEnabled() : pla.isDangerMapEnabled());
        // Turning a layer off leaves the master as it was; only turning one on forces the master
        // on.
        if (on) pla.setMasterEnabled(true);
        if (closures) pla.setClosuresEnabled(on);
        else pla.setDangerMapEnabled(on);
        refreshRegionalLayers();
    }

    /** Map settings → Country modules: the regions with a settings page (Catalunya). */
    private void openCountryModules() {
        // A single region is offered. The list callback maps index 0 to Catalunya, so any new
        // label needs its own branch there.
        List<String> labels = new ArrayList<>();
        labels.add(activity.getString(R.string.country_modules_catalunya));
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.map_settings_country_modules), labels, index -> {
                    if (index == 0) openCatalunyaAvisos();
                });
    }

    /** Catalunya (Pla Alfa) page: its toggles are the service's profile-scoped settings. */
    private void openCatalunyaAvisos() {
        final com.renvaren.dmdplayground.map.fire.PlaAlfaService pla = plaAlfa();
        com.renvaren.dmdplayground.map.views.catalunya_avisos page =
                new com.renvaren.dmdplayground.map.views.catalunya_avisos(activity);
        page.syncState(pla.isMasterEnabled(), pla.isClosuresEnabled(), pla.isDangerMapEnabled(),
                pla.isIncidentsEnabled(), pla.isStartupBriefEnabled());
        page.setListener(new com.renvaren.dmdplayground.map.views.catalunya_avisos.Listener() {
            @Override public void onMasterChanged(boolean enabled) { pla.setMasterEnabled(enabled); refreshRegionalLayers(); }
            @Override public void onClosuresChanged(boolean enabled) { pla.setClosuresEnabled(enabled); refreshRegionalLayers(); }
            @Override public void onDangerMapChanged(boolean enabled) { pla.setDangerMapEnabled(enabled); refreshRegionalLayers(); }
            @Override public void onIncidentsChanged(boolean enabled) { pla.setIncidentsEnabled(enabled); refreshRegionalLayers(); }
            // No redraw here, because this setting is read only in onRegionalAlertsLocation at the
            // next run's first fix.
            @Override public void onStartupBriefChanged(boolean enabled) { pla.setStartupBriefEnabled(enabled); }
            @Override public void onBackTap() { popSettingsPage(); }
        });
        pushSettingsPage(page.getView());
    }

    /** First fix of the run: Catalunya's master turns on once inside it, then the startup briefing. */
    private void onRegionalAlertsLocation(Location location) {
        // A null location returns without setting the flag, so the first real fix still runs the
        // briefing.
        if (regionalBriefingDone || location == null) return;
        // Set before any asynchronous work, so later fixes never start a second briefing, even
        // while this one is still pending.
        regionalBriefingDone = true;
        final com.renvaren.dmdplayground.map.fire.PlaAlfaService pla = plaAlfa();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // France and Portugal: the same first-fix rule, their status at the rider's position.
        new com.renvaren.dmdplayground.map.fire.RegionalStartupBriefing(franceAlerts(), portugalAlerts())
                .run(lat, lon, (title, body) -> { if (!destroyed) showToast(title, body); });
        // May switch the Catalunya master on when the fix lies inside the region; the layers are
        // then redrawn to match.
        pla.maybeAutoEnableMaster(lat, lon);
        refreshRegionalLayers();
        // The Catalunya briefing needs the master on at this position and its startup-brief
        // setting on.
        if (!pla.isMasterEnabled(lat, lon) || !pla.isStartupBriefEnabled()) return;
        // The result can arrive off the main thread, so it is posted before any view work.
        pla.briefing(lat, lon, b -> mainHandler.post(() -> {
            // A result that does not apply or whose data failed shows nothing at all.
            if (destroyed || b == null || !b.applicable || !b.dataOk) return;
            String body;
            // The body is built by priority: first the closure the rider is inside, then the
            // closure count with the nearest closure, and otherwise a no-closures line. Only the
            // first weather warning is appended, on a new line.
            if (b.riderClosure != null) {
                body = activity.getString(R.string.catalunya_brief_in_closure_title) + ": " + b.riderClosure;
            } else if (b.closureCount() > 0) {
                // Three closures with a nearest one named give the closures title followed by ": 3
                // (name)"; without a nearest one, the part in brackets is left out.
                body = activity.getString(R.string.catalunya_brief_closures_title) + ": " + b.closureCount()
                        + (b.nearestClosure != null ? " (" + b.nearestClosure + ")" : "");
            } else {
                body = activity.getString(R.string.catalunya_brief_no_closures_title);
            }
            if (!b.weatherWarnings.isEmpty()) {
                body += "\n" + activity.getString(R.string.catalunya_brief_weather_title) + ": "
                        + b.weatherWarnings.get(0);
            }
            showToast(activity.getString(R.string.catalunya_brief_title), body);
        }));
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
        // The tracker lives in hubSync; this only passes it on.
        return hubSync.getSignatureTrackTracker();
    }

    public SignatureTrackApi getSignatureTrackApi() {
        return hubSync.getSignatureTrackApi();
    }

    /** {lat, lon} of the last GPS fix, or null when there is none. */
    public double[] getLastKnownLatLon() {
        // Reads the cached fix from GPS and requests no new one.
        Location last = gpsModule.getLastLocation();
        return last == null ? null : new double[]{last.getLatitude(), last.getLongitude()};
    }

    public boolean isNavigating() {
        return navigating;
    }

    /** True while a recording exists, running or paused. */
    public boolean isGpxRecordingActive() {
        return gpxRecordingManager.isActive();
    }

    // ==================== LIFECYCLE ====================

    public void onResume() {
        // MainActivity starts GPS on a fresh grant; a grant from an earlier run starts it here.
        if (gpsModule.hasPermission()) gpsModule.start();
        // A Bluetooth grant from an earlier run starts the device clients here; back from the
        // background, the OBD link picks up again.
        if (activity.hasBluetoothPermission()) { // devices section
            // When the clients have started before, OBD reconnects after its background
            // suspension; the first time, the scanners and every paired client start.
            if (deviceClientsStarted) resumeDeviceClients();
            else startDeviceClients();
        }
        // The map, home and roadbook get their resume calls whether or not Bluetooth was granted.
        if (mapModule != null) mapModule.onResume();
        homeModule.onResume();
        roadbookModule.onResume();
        if (roadbookHost != null) roadbookHost.onResume(); // roadbook
        if (profileSync != null) profileSync.onResume(); // profiles
        // A group ride kept from an earlier run polls again (nothing while no group is active).
        groupSessionManager.startPolling(); // hub groups
        // Play entitlement may have changed while the app was away.
        billingManager.onResume();
        // Re-reads whether the guard must enforce, because the licence may have changed while the
        // app was away.
        inputInjectionGuard.refresh();
    }

    public void onPause() {
        // A key held while the activity leaves must not fire its long-press later.
        remoteKeyHandler.onKeyUp(0);
        // Menu focus is dropped, so the app does not come back with the ring showing and the arrow
        // keys captured.
        if (menuFocusActive) exitMenuFocus();
        if (mapModule != null) mapModule.onPause();
        homeModule.onPause();
        roadbookModule.onPause();
        if (roadbookHost != null) roadbookHost.onPause(); // roadbook
        if (profileSync != null) profileSync.onPause(); // profiles
    }

    /**
     * OBD is suspended here rather than disconnected, and onResume's resumeDeviceClients
     * reconnects it.
     */
    public void onStop() {
        // The map keeps its position for the next start.
        if (mapModule != null) mapModule.persistPosition();
        // OBD polling, watchdog and reconnects rest while the app is away; the link stays open.
        if (obdClient != null) obdClient.suspendForBackground(); // devices section
    }

    /**
     * Teardown order: first stop deferred work through the flag and the handler queue, then the
     * listeners and services, then the views and the licence parts. destroyed is set before
     * anything else, so callbacks already in flight see it.
     */
    public void onDestroy() {
        destroyed = true;
        // Drops every pending runnable at once, such as the toast hide, the overlay clock tick, a
        // reroute timeout and a spinner dismiss.
        mainHandler.removeCallbacksAndMessages(null);
        remoteKeyHandler.onKeyUp(0);
        if (tourBackCallback != null) {
            // The tour's back callback goes too, so back is not routed into a tour that no longer
            // exists.
            tourBackCallback.remove();
            tourBackCallback = null;
        }
        tour = null;
        destroyProfiles(); // profiles
        if (plaAlfaService != null) plaAlfaService.shutdown(); // regional alerts
        if (franceAlerts != null) franceAlerts.shutdown();
        if (portugalAlerts != null) portugalAlerts.shutdown();
        // Group polling stops before the hub services it uses are destroyed.
        groupSessionManager.destroy();
        hubSync.destroy(); // hub
        hubApiService.destroy();
        // Both listeners are cleared before gpsModule.onDestroy, so no last fix reaches modules
        // that are being torn down.
        gpsModule.setListener(null);
        gpsModule.setRecordingListener(null);
        gpsModule.onDestroy();
        // The overlays go before the map's own onDestroy.
        destroyMapOverlays(); // map overlays
        if (mapModule != null) mapModule.onDestroy();
        gpxDataStore.onDestroy();
        closeAppPicker();
        closeAppList();
        homeModule.onDestroy();
        if (homeRows != null) homeRows.onDestroy(); // home rows
        if (roadbookHost != null) roadbookHost.onDestroy(); // roadbook
        if (alertHost != null) alertHost.shutdown(); // alerts
        destroyDevices(); // devices section
        // Also stops a running navigation, which removes the navigation foreground service.
        destroyNavigation(); // navigation
        billingManager.destroy();
        licenseLockView.detach(null);
        inputInjectionGuard.detach();
    }

    /** LayoutMaster has re-laid the panels and bars already; the sections follow. */
    public void onConfigurationChanged(Configuration newConfig) {
        // LayoutMaster has already re-laid its chrome, so each section view now adapts to the new
        // size.
        devicesMenu.onConfigurationChanged();
        homeModule.onConfigurationChanged(newConfig);
        roadbookModule.onConfigurationChanged();
        roadbookButtons.onConfigurationChanged();
        // LayoutMaster resets the portrait main menu to collapsed on every orientation change.
        if (menuFocusActive && layoutMaster.isPortraitMode()) {
            // Portrait menu focus needs the expanded menu, which LayoutMaster collapsed during the
            // change.
            layoutMaster.setMainMenuExpanded(true);
        }
        // Panel visibility survives the orientation change; the bars and the switcher are
        // orientation-dependent and are laid again.
        applySectionChrome();
        // The split order is applied again, because the orientation decides whether the map sits
        // beside or under the roadbook.
        if (isRoadbookSplitShown()) layoutMaster.applyRoadbookSplitOrder();
        attachPortraitQuickMenuButton();
        attachOverlaySpeedo();
        // Shows the hub again so its bar replaces the section bar that applySectionChrome just put
        // back.
        if (hubAppMode) showHubShell(); // hub shell keeps its bar
    }

    public void onTrimMemory(int level) {
        // Only at critical memory pressure are the generated icon caches cleared; the map gets
        // every level.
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
        hubSync.onActivityResumed();
    }

    public void onSignatureTrackActivityPaused() {
        hubSync.onActivityPaused();
    }

    // ==================== NAVIGATION ====================

    /**
     * Routing client, progress tracker and track navigation. The routing client gets its context
     * (and with it the offline engine's data folder) on the first route.
     */
    private void initNavigation() {
        // The routing client starts without context; ensureRoutingContext gives it one before the
        // first route.
        brouterClient = new com.renvaren.dmdplayground.map.gpx.BRouterClient();
        progressTracker = new com.renvaren.dmdplayground.map.gpx.GpxProgressTracker();
        // initMapOverlays replaces this listener when a map exists; without a map this one stays.
        progressTracker.setResultListener(this::onNavProgress);
        // gpxMapLayerManager is read now, so it must already be set by createMap, or be null when
        // there is no map.
        trackNavigationManager = new com.renvaren.dmdplayground.map.gpx.TrackNavigationManager(
                progressTracker, gpxMapLayerManager, brouterClient,
                work -> work.accept(() -> { }),
                () -> navigating,
                () -> {
                    // Speed supplier: the last fix's speed in m/s, or 0 without a fix.
                    Location l = gpsModule.getLastLocation();
                    return l != null ? l.getSpeed() : 0d;
                },
                (difficulty, direction, distanceM, max) -> {
                    // Curve alert hook: the flash and the voice are each gated by the GPX layer
                    // manager's own toggles.
                    if (destroyed || gpxMapLayerManager == null) return;
                    if (gpxMapLayerManager.isTrackNavCurveAlertFlash() && alertHost != null) {
                        alertHost.getAlertManager().fireTrackNavCurveAlert(difficulty);
                    }
                    if (gpxMapLayerManager.isTrackNavCurveAlertVoice()) {
                        // The sign of direction becomes a boolean, and the distance goes from
                        // metres to kilometres, so 250 m becomes 0.25.
                        navigationVoiceManager.announceCurve(difficulty, direction < 0, distanceM / 1000.0, max);
                    }
                });
        navigationVoiceManager = new com.renvaren.dmdplayground.map.NavigationVoiceManager(activity);
        // Initialised right after creation; later it also becomes the alert manager's voice
        // target.
        navigationVoiceManager.init();
        // Turns get road names, signs and lanes from the loaded offline maps.
        instructionEnricher = new com.renvaren.dmdplayground.map.gpx.InstructionEnricher(() -> {
            // Opens the loaded offline maps each time the enricher asks for them.
            return offlineMapTileSources();
        });
        // Both hooks pass the instruction list to the enricher; their result callbacks do nothing.
        progressTracker.setInstructionEnrichmentListener((fileId, instructions) ->
                instructionEnricher.enrichInstructions(instructions, enriched -> { }));
        trackNavigationManager.setInstructionEnrichHook(instructions ->
                instructionEnricher.enrichInstructions(instructions, enriched -> { }));
        // Read by checkNavRoute for dialog, default method, preset and timeout.
        rerouteSettings = new com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings(activity);
        routeAlertsManager = new com.renvaren.dmdplayground.map.RouteAlertsManager(activity,
                new com.renvaren.dmdplayground.map.RouteWeatherService(),
                new com.renvaren.dmdplayground.map.RouteFireService());
        navRoadInfoBar = new com.renvaren.dmdplayground.map.views.nav_road_info_bar(activity);
        // Added after the map view, which sits at index 0 of panel 2, so the road bar draws above
        // the map.
        layoutMaster.getPanel2().addView(navRoadInfoBar.getView());
    }

    private void ensureRoutingContext() {
        // Runs only once: the first caller builds the download manager and starts the lookups
        // update, later callers return here.
        if (routingMapDownloadManager != null) return;
        routingMapDownloadManager = new com.renvaren.dmdplayground.map.offline.MapDownloadManager(
                activity, mapDataStore, licenseChecker);
        // The routing client gets its context and the offline data folder from the download
        // manager.
        brouterClient.setContext(activity, routingMapDownloadManager);
        // The engine's lookups.dat follows the server's routing manifest.
        com.renvaren.dmdplayground.map.offline.RoutingManifest manifest = DMDApplication.getRoutingManifest();
        java.io.File mapDir = routingMapDownloadManager.getMapDirectory();
        // Without a manifest or a map folder, no update is attempted, but routing keeps its
        // context.
        if (manifest != null && mapDir != null) {
            java.io.File routingDir = com.renvaren.dmdplayground.map.offline.BRouterGridUtils.getRoutingDirectory(mapDir);
            com.renvaren.dmdplayground.map.offline.LookupsUpdater updater =
                    new com.renvaren.dmdplayground.map.offline.LookupsUpdater(activity, manifest, routingDir);
            // A worker thread, because copying the profiles and checking lookups.dat are file work
            // that must not block the main thread.
            new Thread(() -> {
                // The shipped profiles first, so that their copy cannot land over a newer lookups.dat.
                com.renvaren.dmdplayground.map.gpx.RoutingProfileManager.copyProfilesIfNeeded(activity, routingDir);
                // The updater's result is only logged; nothing else waits for it.
                Log.i(TAG, "lookups.dat: " + updater.checkAndUpdate());
            }, "dmd-lookups").start();
        }
    }

    /** The enabled offline .map files, opened for the instruction enricher (off the main thread). */
    private List<org.oscim.tiling.source.mapfile.MapFileTileSource> offlineMapTileSources() {
        // Called by the enricher; every call opens a new tile source per file.
        List<org.oscim.tiling.source.mapfile.MapFileTileSource> sources = new ArrayList<>();
        java.io.File root = com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(activity);
        for (com.renvaren.dmdplayground.map.offline.DownloadedMapEntry entry : mapDataStore.getLoadedMaps()) {
            java.io.File file = new java.io.File(root, String.valueOf(entry.getFileName()));
            // Entries whose file is missing on disk are skipped rather than failing the whole
            // list.
            if (!file.isFile()) continue;
            org.oscim.tiling.source.mapfile.MapFileTileSource source =
                    new org.oscim.tiling.source.mapfile.MapFileTileSource();
            // A file the map library refuses to open is left out.
            if (source.setMapFile(file.getAbsolutePath())) sources.add(source);
        }
        return sources;
    }

    /** Routes from the last fix to the target and navigates the route. */
    private void routeAndNavigate(double lat, double lon, String name) {
        // A new destination always starts on the default profile; only the remote's profile picker
        // sets navProfile.
        navProfile = null;
        Location from = gpsModule.getLastLocation();
        // Unnamed targets are titled by five-decimal coordinates, for example "12.34568,
        // 56.78901".
        String title = TextUtils.isEmpty(name) ? String.format(java.util.Locale.US, "%.5f, %.5f", lat, lon) : name;
        // Without a fix there is no start point, so a toast says so and nothing is routed.
        if (from == null) {
            popToast(activity.getString(R.string.nav_no_gps), title);
            return;
        }
        // Must come before calculateRoute, so the client has its data folder.
        ensureRoutingContext();
        List<com.renvaren.dmdplayground.map.gpx.GpxPoint> via = new ArrayList<>();
        // Two via-points: the fix as the start and the target carrying the title. Reroutes later
        // replace the start with a newer fix.
        via.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(from.getLatitude(), from.getLongitude()));
        via.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(lat, lon, 0, 0, title));
        brouterClient.calculateRoute(via, null,
                new com.renvaren.dmdplayground.map.gpx.BRouterClient.RouteWithInstructionsCallback() {
            @Override
            public void onSuccess(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                  List<com.renvaren.dmdplayground.map.gpx.InstructionPoint> instructions) {
                // The route can arrive after teardown, hence the destroyed check.
                if (!destroyed) startRouteNavigation(title, via, points, instructions);
            }

            @Override
            public void onError(String error) {
                if (!destroyed) popToast(activity.getString(R.string.nav_route_failed), error);
            }
        });
    }

    /** The route becomes a navigation file: drawn, tracked, and shown in the foreground service. */
    private void startRouteNavigation(String title, List<com.renvaren.dmdplayground.map.gpx.GpxPoint> via,
                                      List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                      List<com.renvaren.dmdplayground.map.gpx.InstructionPoint> instructions) {
        // Clears any previous navigation first, including its drawn file, dialog and foreground
        // notification.
        stopNavigation();
        com.renvaren.dmdplayground.map.gpx.GpxRoute route =
                new com.renvaren.dmdplayground.map.gpx.GpxRoute(title, via);
        route.setCalculatedPoints(points);
        route.setInstructionPoints(instructions);
        // The route records the profile it was computed with: the picked one, or the client's
        // default.
        route.setRoutingProfile(navProfile != null ? navProfile
                : com.renvaren.dmdplayground.map.gpx.BRouterClient.DEFAULT_PROFILE);
        // An in-memory file flagged as navigation; it is never stored in gpxDataStore.
        GpxFile file = new GpxFile(title, "");
        file.setNavigation(true);
        file.getRoutes().add(route);
        navFile = file;
        // Copied, so later changes to the caller's list cannot change the stored via-points.
        navVia = new ArrayList<>(via);
        navigating = true;
        // A new route starts with no off-route spell handled yet.
        offRouteHandled = false;
        navigationVoiceManager.reset();
        if (alertHost != null) {
            // Away and wrong-direction states from the previous line would otherwise carry over to
            // the new route.
            alertHost.getAlertManager().resetAwayFromTrackState();
            alertHost.getAlertManager().resetWrongDirectionState();
        }
        // The road bar only shows road changes while a navigation is active.
        navRoadInfoBar.setNavigationActive(true);
        // Weather and fires along the route; a toast once per route when there is something.
        routeAlertsManager.fetchAlerts(file.getId(), title, true, points, 100.0, false,
                new com.renvaren.dmdplayground.map.RouteAlertsManager.AlertsListener() {
                    @Override
                    public void onAlertsReady(com.renvaren.dmdplayground.map.RouteAlertsManager.AlertsData data,
                                              boolean fromCache) {
                        // Nothing is shown for a route without alerts, or when the manager says
                        // this route has already been announced.
                        if (destroyed || !data.hasAlerts() || !routeAlertsManager.shouldToastFor(data)) return;
                        String weather = null;
                        // Only the first adverse checkpoint is named.
                        if (!data.getAdverseCheckpoints().isEmpty()) {
                            com.renvaren.dmdplayground.map.RouteWeatherService.RouteWeatherCheckpoint cp =
                                    data.getAdverseCheckpoints().get(0);
                            weather = joinLines(cp.label,
                                    com.renvaren.dmdplayground.map.RouteWeatherService.getDisplayCondition(activity, cp));
                        }
                        // Fires come nearest first.
                        String fires = data.getFireCount() == 0 ? null : activity.getResources().getQuantityString(
                                R.plurals.route_fires_near, data.getFireCount(), data.getFireCount(),
                                UnitUtils.getInstance().formatDistance(data.fires.get(0).distFromRouteKm));
                        // joinLines drops a null part, so a route with fires but no bad weather
                        // shows only the fires line.
                        popToast(title, joinLines(weather, fires));
                    }

                    @Override
                    public void onAlertsError(String sourceId, String message) {
                        // Alert failures are only logged; the navigation goes on regardless.
                        Log.w(TAG, "Route alerts: " + message);
                    }
                });
        // Closures (Catalunya) and no-ride zones (Portugal) on the route.
        new com.renvaren.dmdplayground.map.fire.RegionalRouteCheck(activity, plaAlfa(), portugalAlerts())
                .run(points, (t, m) -> { if (!destroyed) popToast(t, m); });
        // Drawn and brought above the base layers. Without a layer manager the route is still
        // tracked, just not drawn.
        if (gpxMapLayerManager != null) {
            gpxMapLayerManager.addFileToMap(file);
            bringMapOverlaysToFront();
        }
        // The tracker gets the library plus the navigation file, because the file is not in the
        // store.
        List<GpxFile> files = new ArrayList<>(gpxDataStore.getAllFiles());
        files.add(file);
        progressTracker.rebuildTrackData(files);
        // Points progress at the navigation file's id.
        progressTracker.setProgressLockTarget(file.getId(), true, null, true);
        // The foreground service starts with the title and an empty line, which onNavProgress
        // fills with the next instruction.
        com.renvaren.dmdplayground.services.NavigationForegroundService.start(activity, title, "");
        Location last = gpsModule.getLastLocation();
        // The last fix is fed at once, so the first progress result does not wait for the next GPS
        // update.
        if (last != null) progressTracker.onLocationUpdate(last);
        // Hub sync is told last, after the file is drawn and tracked.
        hubSync.onNavigationStarted(file); // signature tracks, personal progress
    }

    private void onNavProgress(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult result) {
        // A result queued before teardown is dropped.
        if (destroyed) return;
        // Track navigation, voice, the route checks and the waypoints run for every active result,
        // navigating or not. Only the work after the early return below needs a navigation.
        trackNavigationManager.onProgressUpdate(result);
        Location fix = gpsModule.getLastLocation();
        navigationVoiceManager.onProgressUpdate(result, fix != null ? fix.getSpeed() : 0f);
        checkNavRoute(result, fix);
        // A signature track followed from the library is tracked for its completion.
        if (!navigating) hubSync.onFollowing(result.isActive ? gpxDataStore.getFileById(result.activeFileId) : null);
        // Waypoint alerts also apply to lines followed from the library.
        checkWaypointAlerts(result);
        // Everything below concerns a running navigation.
        if (!navigating || navFile == null) return;
        // Saved for the PiP banner and for rerouteNavigation's next via-point lookup.
        lastNavResult = result;
        showRoadOfPassedTurn(result);
        com.renvaren.dmdplayground.services.NavigationForegroundService.update(activity, navFile.getName(),
                navInstructionText(result));
        // The banner is only refreshed while picture-in-picture is showing.
        if (pipActive) refreshPipNavOverlay();
    }

    /** "Turn right · 300 m" for the next instruction, else the distance to the end. */
    private String navInstructionText(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r) {
        UnitUtils u = UnitUtils.getInstance();
        if (r.nextInstructionName != null) {
            return r.nextInstructionName + " \u00B7 " + u.formatDistance(r.distToNextInstructionKm);
        }
        return u.formatDistance(r.distToFileEndKm);
    }

    private void stopNavigation() {
        // Can be called repeatedly; with nothing running and no file left it returns at once.
        if (!navigating && navFile == null) return;
        // Cleared first, so callbacks arriving during teardown see no navigation.
        navigating = false;
        hubSync.onNavigationStopped(); // signature tracks, personal progress
        lastNavResult = null;
        if (navFile != null && gpxMapLayerManager != null) gpxMapLayerManager.removeFileFromMap(navFile.getId());
        if (navFile != null) routeAlertsManager.clearIfSource(navFile.getId());
        navFile = null;
        navVia = null;
        // An open reroute dialog is dismissed. Its timeout still runs later, but reroute returns
        // at once because navigating is false.
        if (rerouteDialog != null) rerouteDialog.dismiss();
        navRoadInfoBar.setNavigationActive(false);
        navigationVoiceManager.reset();
        // Unpins progress and rebuilds the tracker from the library alone, dropping the navigation
        // file.
        progressTracker.setProgressLockTarget(null, true, null, true);
        progressTracker.rebuildTrackData(gpxDataStore.getAllFiles());
        // The foreground service stops together with the navigation.
        com.renvaren.dmdplayground.services.NavigationForegroundService.stop(activity);
        if (pipActive) refreshPipNavOverlay();
    }

    private void destroyNavigation() {
        // When initNavigation never ran, there is nothing to tear down.
        if (brouterClient == null) return;
        // The planner goes first, because it was built with the routing client that is shut down
        // below.
        if (plannerModule != null) plannerModule.onDestroy();
        stopNavigation();
        trackNavigationManager.shutdown();
        progressTracker.onDestroy();
        brouterClient.shutdown();
        navigationVoiceManager.shutdown();
        instructionEnricher.shutdown();
        routeAlertsManager.shutdown();
    }

    /** The progress tracker follows the library's files (and the navigation's own route). */
    private void onLibraryFilesChanged() {
        // A copy, so the navigation file can be added without touching the store's list.
        List<GpxFile> files = new ArrayList<>(gpxDataStore.getAllFiles());
        if (navFile != null) files.add(navFile);
        progressTracker.rebuildTrackData(files);
    }

    /** Farther than this from the followed line the rider is away from it (m). */
    private static final double OFF_ROUTE_M = 60.0;
    /** A course this far from the line's direction rides it the wrong way (degrees). */
    private static final double WRONG_DIRECTION_DEG = 135.0;
    /** Below this speed the GPS course says nothing about the direction (m/s). */
    private static final float WRONG_DIRECTION_MIN_SPEED_MS = 3f;

    /**
     * Away-from-line and wrong-direction checks of the followed line. Off the route of a
     * navigation, the rider is offered a reroute once per off-route spell (GpxRerouteSettings).
     */
    private void checkNavRoute(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r,
                               Location fix) {
        // Applies to any followed line, not only a navigation. Inactive results or a missing fix
        // skip every check.
        if (!r.isActive || fix == null) return;
        // Within 60 m the rider is on the line, and the off-route spell ends, so the next
        // departure can offer a reroute again.
        if (r.distFromRouteM <= OFF_ROUTE_M) {
            offRouteHandled = false;
            // The direction is only trusted from a moving fix: a bearing and at least 3 m/s, about
            // 10.8 km/h.
            if (fix.hasBearing() && fix.getSpeed() >= WRONG_DIRECTION_MIN_SPEED_MS
                    && !Double.isNaN(r.trackBearingDeg)) {
                // Smallest angle between the two bearings. A fix at 350° on a 10° track gives 340,
                // folded to 20, so no alert; a fix at 190° gives 180, which is at least 135 and
                // alerts.
                double d = Math.abs(fix.getBearing() - r.trackBearingDeg) % 360.0;
                if (d > 180.0) d = 360.0 - d;
                if (d >= WRONG_DIRECTION_DEG) onWrongDirection();
            }
            return;
        }
        // The away alert is raised on every off-route result, not once per spell.
        onAwayFromRoute();
        // Rerouting is offered only for a navigation with via-points, and once per spell.
        if (!navigating || navVia == null || offRouteHandled) return;
        offRouteHandled = true;
        // With the dialog switched off, the default method runs at once.
        if (!rerouteSettings.isDialogEnabled()) {
            reroute(rerouteSettings.getDefaultMethod(), r, fix);
            return;
        }
        int preset = rerouteSettings.getDialogDefaultChoice();
        // Last-used falls back to the default method until the rider has picked something in this
        // session.
        if (preset == com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings.CHOICE_LAST_USED) {
            preset = lastRerouteMethod >= 0 ? lastRerouteMethod : rerouteSettings.getDefaultMethod();
        }
        final int autoPick = preset;
        // Same order as the method codes: to the line, to the next point, none.
        List<String> labels = Arrays.asList(activity.getString(R.string.gpx_reroute_to_line),
                activity.getString(R.string.gpx_reroute_to_next_point), activity.getString(R.string.gpx_reroute_skip));
        List<Integer> colors = new ArrayList<>();
        // The preselected choice is drawn in the accent colour; list indexes match the method
        // codes.
        for (int i = 0; i < labels.size(); i++) colors.add(i == autoPick ? AppTheme.accent() : AppTheme.surfaceVariant());
        com.renvaren.dmdplayground.views.Dialogs dialog = new com.renvaren.dmdplayground.views.Dialogs(activity);
        // Stored so the timeout and the answer can tell whether this dialog is still the current
        // one.
        rerouteDialog = dialog;
        // If this dialog is still the current one when time runs out, it is closed and the preset
        // method runs from the latest fix, not the fix that raised the dialog.
        Runnable timeout = () -> {
            if (rerouteDialog != dialog) return;
            rerouteDialog = null;
            dialog.dismiss();
            reroute(autoPick, r, gpsModule.getLastLocation());
        };
        dialog.showCenteredListOverlay(layoutMaster.getRootLayout(),
                activity.getString(R.string.nav_off_route_label), labels, colors, index -> {
                    // An answer cancels the timeout, so the preset cannot run as well.
                    mainHandler.removeCallbacks(timeout);
                    if (rerouteDialog == dialog) rerouteDialog = null;
                    // A negative index means dismissed. Nothing is rerouted, and the spell stays
                    // handled until the rider is back on the line.
                    if (index < 0) return;
                    lastRerouteMethod = index;
                    reroute(index, r, gpsModule.getLastLocation());
                });
        // Seconds to milliseconds, so a 10 s setting gives 10000 ms.
        mainHandler.postDelayed(timeout, rerouteSettings.getDialogTimeoutSeconds() * 1000L);
    }

    /**
     * Routes again from the fix: back to the line (the point the fix projects on) or on to the
     * next via-point, then through the remaining via-points to the destination.
     */
    private void reroute(int method, com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r,
                         Location fix) {
        // METHOD_NONE, a lost fix, or a navigation that stopped meanwhile all end here.
        if (destroyed || !navigating || navVia == null || fix == null
                || method == com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings.METHOD_NONE) return;
        List<com.renvaren.dmdplayground.map.gpx.GpxPoint> via = new ArrayList<>();
        via.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(fix.getLatitude(), fix.getLongitude()));
        // Back to the line adds the snap point as a via-point, unless the tracker reported none
        // (NaN).
        if (method == com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings.METHOD_TO_LINE
                && !Double.isNaN(r.snapPointLat)) {
            via.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(r.snapPointLat, r.snapPointLon));
        }
        // Then the remaining via-points from the next one onward, so passed points are not visited
        // again.
        via.addAll(navVia.subList(nextViaIndex(r), navVia.size()));
        routeNavigation(via);
    }

    /** Index in navVia of the next via-point the tracker reports (else the destination). */
    private int nextViaIndex(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r) {
        if (r != null && r.nextRoutePoint != null) {
            // Starts at 1, because index 0 is the start point (a fix at routing time), which is
            // never a target.
            for (int i = 1; i < navVia.size(); i++) {
                com.renvaren.dmdplayground.map.gpx.GpxPoint p = navVia.get(i);
                // Exact coordinate equality; a point that differs in any digit matches nothing and
                // falls back to the destination.
                if (p.getLat() == r.nextRoutePoint.getLat() && p.getLon() == r.nextRoutePoint.getLon()) return i;
            }
        }
        // Fallback: only the destination is left. With four via-points this is index 3.
        return navVia.size() - 1;
    }

    /** The navigation routed again through {@code via} (from the fix), with its routing profile. */
    private void routeNavigation(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> via) {
        // Needs navFile; every caller has already checked navigating.
        String title = navFile.getName();
        popToast(activity.getString(R.string.nav_rerouting), title);
        // Keeps the navigation's profile, unlike routeAndNavigate, which resets it.
        brouterClient.calculateRoute(via, navProfile,
                new com.renvaren.dmdplayground.map.gpx.BRouterClient.RouteWithInstructionsCallback() {
            @Override
            public void onSuccess(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                  List<com.renvaren.dmdplayground.map.gpx.InstructionPoint> instructions) {
                // Also dropped when the navigation stopped while the route was being computed.
                if (!destroyed && navigating) startRouteNavigation(title, via, points, instructions);
            }

            @Override
            public void onError(String error) {
                if (!destroyed) popToast(activity.getString(R.string.nav_route_failed), error);
            }
        });
    }

    /**
     * Remote quick actions on the navigation: routed again from the fix on through the via-points
     * ahead (a new profile), past the next one (skip), or back through the passed ones (invert).
     */
    private void rerouteNavigation(String actionId) {
        Location fix = gpsModule.getLastLocation();
        if (destroyed || !navigating || navVia == null || fix == null) return;
        // Uses the last result. Before any result, nextViaIndex falls back to the destination.
        int next = nextViaIndex(lastNavResult);
        List<com.renvaren.dmdplayground.map.gpx.GpxPoint> via = new ArrayList<>();
        via.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(fix.getLatitude(), fix.getLongitude()));
        if (QuickActionStore.FIXED_ACTION_INVERT_DIRECTION.equals(actionId)) {
            // Invert: the passed via-points in reverse. With via A, B, C, D and next=2 the new
            // list is fix, B, A.
            List<com.renvaren.dmdplayground.map.gpx.GpxPoint> back = new ArrayList<>(navVia.subList(0, next));
            Collections.reverse(back);
            via.addAll(back);
        } else {
            if (QuickActionStore.FIXED_ACTION_SKIP_NEXT_ROUTE_POINT.equals(actionId)) {
                // Skip moves one further, but never past the destination; with next already at the
                // destination it stays there.
                next = Math.min(next + 1, navVia.size() - 1);
            }
            // Change profile also takes this branch, so it keeps the via-points ahead and routes
            // them with the new navProfile.
            via.addAll(navVia.subList(next, navVia.size()));
        }
        routeNavigation(via);
    }

    /** The routing profile picker over the screen; a pick routes the navigation again with it. */
    private void showNavProfilePicker() {
        // Without a navigation there is nothing to reroute, so the picker does not open.
        if (!navigating) return;
        com.renvaren.dmdplayground.map.views.routing_profile_picker picker =
                new com.renvaren.dmdplayground.map.views.routing_profile_picker(activity, navProfile != null
                        ? navProfile : com.renvaren.dmdplayground.map.gpx.BRouterClient.DEFAULT_PROFILE, null);
        picker.setListener(new com.renvaren.dmdplayground.map.views.routing_profile_picker.ProfilePickerListener() {
            @Override
            public void onProfileSelected(String brouterProfile, String vehicle) {
                detach(picker.getView());
                // Stored before rerouting, so routeNavigation and later reroutes use it.
                navProfile = brouterProfile;
                rerouteNavigation(QuickActionStore.FIXED_ACTION_CHANGE_ROUTING_PROFILE);
            }

            @Override
            public void onAdventureConfigRequested() {
                // Its settings are the planner's; the navigation has no page for them.
            }

            @Override
            public void onCancelTap() {
                detach(picker.getView());
            }

            @Override
            public void onPreviewRequested(String brouterProfile) {
            }

            @Override
            public void onPreviewClear() {
            }
        });
        // Elevated so the picker draws above the panels and bars.
        picker.getView().setElevation(DisplayUtils.dp(16));
        layoutMaster.getRootLayout().addView(picker.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The next waypoint of the followed file: its proximity warning within the GPX warning
     * distance, and its navigation card within the waypoint's own warning distance, once each.
     */
    private void checkWaypointAlerts(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r) {
        // NaN coordinates mean there is no waypoint ahead.
        if (alertHost == null || Double.isNaN(r.nextWaypointLat)) return;
        if (gpxWarningSettings == null) {
            gpxWarningSettings = new com.renvaren.dmdplayground.alerts.GpxWarningSettings(activity);
        }
        // Waypoints are identified by their coordinate text, so each alert fires once per waypoint
        // until another waypoint becomes the next one.
        String key = r.nextWaypointLat + "," + r.nextWaypointLon;
        // Kilometres to metres: 0.42 km becomes 420 m.
        double metres = r.distToNextWaypointKm * 1000.0;
        // With a 500 m setting, 420 m fires once; later results for the same key are skipped.
        if (!key.equals(proximityWaypointKey) && metres <= gpxWarningSettings.getWaypointProximityDistanceMetres()) {
            proximityWaypointKey = key;
            alertHost.getAlertManager().fireWaypointProximityAlert(r.nextWaypointName);
        }
        // The card needs the waypoint's own flag, a message, and the rider within the waypoint's
        // own distance.
        if (!key.equals(cardWaypointKey) && r.nextWaypointShowNavCard
                && !TextUtils.isEmpty(r.nextWaypointWarningMessage) && metres <= r.nextWaypointWarningDistanceM) {
            cardWaypointKey = key;
            alertHost.getAlertManager().fireWaypointNavigationCardAlert(r.nextWaypointName,
                    r.nextWaypointWarningMessage);
        }
    }

    /** Away from the followed line (the warning's own settings decide flash and voice). */
    private void onAwayFromRoute() {
        if (alertHost != null) alertHost.getAlertManager().fireAwayFromTrackAlert();
    }

    /** Riding the followed line against its direction. */
    private void onWrongDirection() {
        if (alertHost != null) alertHost.getAlertManager().fireWrongDirectionAlert();
    }

    /**
     * Once a turn is passed the rider is on its road: the road bar flashes its name. The passed
     * turn is the one that was next before the next one changed.
     */
    private void showRoadOfPassedTurn(com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r) {
        // The first upcoming instruction, or null when none is left.
        com.renvaren.dmdplayground.map.gpx.InstructionPoint next =
                r.upcomingInstructions.isEmpty() ? null : r.upcomingInstructions.get(0);
        // A turn is identified by its position plus its instruction text.
        String key = next == null ? null : next.getLat() + "," + next.getLon() + "," + next.getInstruction();
        // A changed key means the remembered turn was passed, so its road is shown. No change, or
        // the first result after start, shows nothing.
        if (lastRoadInstructionKey != null && !lastRoadInstructionKey.equals(key) && lastRoadInstruction != null) {
            navRoadInfoBar.showRoadChange(lastRoadInstruction.getRoadName(), lastRoadInstruction.getRoadRef());
        }
        lastRoadInstructionKey = key;
        lastRoadInstruction = next;
    }

    /**
     * The hub shell's Planner tab opens the route planner over the map: the map in panel 2, the
     * planner's sheet in panel 3. Needs the map.
     */
    private void openPlanner() {
        // The planner draws on the map, so it needs a live one.
        if (mapModule == null || mapModule.getMap() == null) return;
        // Built once; from then on map taps go through mapTaps.
        if (plannerModule == null) {
            plannerModule = new com.renvaren.dmdplayground.planner.PlannerModule(activity, mapModule.getMap(),
                    gpxDataStore, brouterClient, plannerHost);
            mapModule.setInteractionListener(mapTaps);
        }
        // Leaving the hub restores the section chrome before the planner takes over the panels.
        if (hubAppMode) exitHubAppMode();
        ensureRoutingContext();
        showSection(SECTION_MAP);
        // Map and planner share the screen: panel 2 and panel 3 visible, panel 1 hidden.
        layoutMaster.setPanelsVisibility(false, true, true);
        if (mapOverlayManager != null) mapOverlayManager.setMapFullSize(false); // the map shares the screen
        plannerModule.open(layoutMaster.getPanel3(), null);
    }

    /** Map taps draw while the group drawing toolbar is on, else go to the planner while it is open. */
    private final Map.MapInteractionListener mapTaps = new Map.MapInteractionListener() {
        @Override
        public void onMapLongPress(org.oscim.core.GeoPoint geoPoint) {
            // The drawing toolbar gets the first chance; a tap it handles goes no further.
            if (groupDrawingsToolbar != null && groupDrawingsToolbar.onMapLongPress(geoPoint)) return;
            if (plannerModule != null && plannerModule.isActive()) plannerModule.onMapLongPress(geoPoint);
        }

        @Override
        public void onMapSingleTap(org.oscim.core.GeoPoint geoPoint) {
            if (groupDrawingsToolbar != null && groupDrawingsToolbar.onMapTap(geoPoint)) return;
            if (plannerModule != null && plannerModule.isActive()) plannerModule.onMapSingleTap(geoPoint);
        }
    };

    private final com.renvaren.dmdplayground.planner.PlannerModule.HostCallbacks plannerHost =
            new com.renvaren.dmdplayground.planner.PlannerModule.HostCallbacks() {
        @Override
        public GpxMapLayerManager getGpxMapLayerManager() {
            return gpxMapLayerManager;
        }

        @Override
        public List<File> getPoiFiles() {
            // The planner is handed no POI files.
            return Collections.emptyList();
        }

        @Override
        public void popToast(String title, String message) {
            ModulesManager.this.popToast(title, message);
        }

        @Override
        public void onPlannerClosed() {
            if (destroyed) return;
            // The planner may have hidden the bottom menu; closing it restores the menu and the
            // current section.
            layoutMaster.setBottomMenuVisibility(View.VISIBLE);
            applySection();
        }

        @Override
        public void setBottomMenuVisible(boolean visible) {
            layoutMaster.setBottomMenuVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPlannerRouteSaved(GpxFile file) {
            addGpxToLibrary(file);
        }

        @Override
        public double[] getUserLocation() {
            return getLastKnownLatLon();
        }
    };

    // ==================== end NAVIGATION ====================

    // ==================== HUB SHELL ====================

    /**
     * Token refresh on 401 for every hub call, and the session-expired card. Runs in the
     * constructor, right after the hub core is built.
     */
    private void initHubShell() {
        // Every hub HTTP call from now on goes through an authenticator that can refresh the
        // session on 401.
        com.renvaren.dmdplayground.utils.HubHttpClient.install(
                new com.renvaren.dmdplayground.hub.HubAuthenticator(hubSessionManager, hubApiService));
        // The bus calls on the main thread; the dead session is dropped and the card asks to sign in.
        com.renvaren.dmdplayground.hub.SessionExpiredBus.setListener(() -> {
            // After teardown the bus is ignored.
            if (destroyed) return;
            // The dead session is cleared before the prompt, so no further call uses it.
            hubSessionManager.clearSession();
            showHubReauthPrompt();
        });
    }

    /** Puts the hub shell in panel 3 (the only panel shown), hub_menu in the top bar, no bottom menu. */
    private void showHubShell() {
        // The shell and its menu are built on first use and then kept for the rest of the run.
        if (hubShell == null) {
            hubShell = new com.renvaren.dmdplayground.hub.hub_app_shell(activity);
            hubShell.setApiService(hubApiService);
            hubShell.setSessionManager(hubSessionManager);
            hubShell.setListener(tab -> {
                // The Planner tab opens the route planner (navigation).
                if (tab == com.renvaren.dmdplayground.hub.hub_app_shell.Tab.PLANNER) openPlanner();
            });
            hubMenu = new com.renvaren.dmdplayground.hub.hub_menu(activity);
            hubMenu.setListener(this::onQuickMenuTap);
        }
        // The app picker and list sit in panel 3 and would otherwise cover the shell.
        closeAppPicker();
        closeAppList();
        // Signed in: the tabs; signed out: the sign-in screen.
        hubShell.show();
        View shell = hubShell.getView();
        // Moved into panel 3 only when it is not already there, so showing it again does not
        // re-add it.
        if (shell.getParent() != layoutMaster.getPanel3()) {
            detach(shell);
            layoutMaster.setPanelContent(3, shell);
        }
        // Only panel 3 is visible while the hub is open.
        layoutMaster.setPanelsVisibility(false, false, true);
        layoutMaster.applyDefaultPanelOrder();
        setTopBarContent(hubMenu.getView());
        // Menu section 3 is emptied; applySection fills it again when the hub closes.
        setMenuContent(null);
        layoutMaster.setBottomMenuVisibility(View.GONE);
        // One back callback per shown hub; the field guards against registering it twice.
        if (hubBackCallback == null) {
            // Back leaves the hub for the app's sections.
            hubBackCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    exitHubAppMode();
                }
            };
            // The dispatcher offers back to the most recently added enabled callback first, so
            // while the hub is open, back leaves the hub before any earlier handler runs.
            activity.getOnBackPressedDispatcher().addCallback(activity, hubBackCallback);
        }
    }

    private void hideHubShell() {
        if (hubBackCallback != null) {
            // Removed, so back no longer leaves a hub that is not shown.
            hubBackCallback.remove();
            hubBackCallback = null;
        }
        if (hubShell != null) detach(hubShell.getView());
        layoutMaster.setBottomMenuVisibility(View.VISIBLE);
        // Restores the section that was current before the hub opened.
        applySection();
    }

    /** "Session expired" card over the whole screen: sign in opens the hub's sign-in screen. */
    private void showHubReauthPrompt() {
        // At most one prompt; further expiries while it is shown are ignored.
        if (hubReauthPrompt != null) return;
        hubReauthPrompt = new com.renvaren.dmdplayground.hub.HubReauthPrompt(activity,
                new com.renvaren.dmdplayground.hub.HubReauthPrompt.Listener() {
            @Override
            public void onSignIn() {
                dismissHubReauthPrompt();
                navigateToHub();
            }

            @Override
            public void onLater() {
                dismissHubReauthPrompt();
            }
        });
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        View v = hubReauthPrompt.getView();
        // 55 dp puts the card above the tour at 50 dp and below the toast card at 60 dp.
        v.setElevation(DisplayUtils.dp(55));
        layoutMaster.getRootLayout().addView(v, lp);
    }

    /** The card is answered: a later expiry may show it again. */
    private void dismissHubReauthPrompt() {
        if (hubReauthPrompt == null) return;
        detach(hubReauthPrompt.getView());
        hubReauthPrompt = null;
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
    }

    // ==================== end HUB SHELL ====================

    // ==================== DEVICES ====================

    /**
     * Builds the device clients, the device rows (panel 3 of the Devices section) and the
     * companion app's remote receiver. Scanning and connecting wait for the Bluetooth grant
     * ({@link #onBluetoothPermissionGranted()}); until then the rows show their disconnected state.
     */
    private void initDevices() {
        // Everything here only builds objects; no Bluetooth scan or connect starts before the
        // grant.
        deviceStore = new com.renvaren.dmdplayground.devices.DeviceStore(activity);
        deviceRowOrder = new com.renvaren.dmdplayground.devices.DeviceRowOrder(activity);
        tpmsClient = new com.renvaren.dmdplayground.devices.tpms.TpmsClient(activity);
        tpmsAlarmMonitor = new com.renvaren.dmdplayground.devices.tpms.TpmsAlarmMonitor(activity, tpmsClient);
        // The map card and the rows read the alarm monitor from the client.
        tpmsClient.setAlarmMonitor(tpmsAlarmMonitor);
        // OBD client plus the user's slot configuration, which the rows and the full grid share.
        obdClient = new com.renvaren.dmdplayground.devices.remote.obd.ObdClient(activity);
        obdUserConfig = new com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig(activity);
        // The poll set is applied before any connection, so the first session already polls the
        // values on screen.
        applyObdPollSet();
        // The check-engine (MIL) icon of the devices bar: the stored trouble codes are read once
        // the dongle is up; the icon is hidden while it is not.
        obdClient.addConnectionListener((state, detail) -> mainHandler.post(() -> {
            // Connection events can arrive off the main thread, hence the post.
            if (destroyed) return;
            if (state == com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener.State.READY) {
                readObdTroubleCodes();
            } else {
                devicesMenu.setMilState(devices_menu.MilState.HIDDEN);
            }
        }));
        fuelSimulator = new com.renvaren.dmdplayground.devices.fuel.FuelSimulator(activity);
        // The fuel range goes down with the odometer.
        gpsModule.setOdometerListener((totalKm, tripAKm, tripBKm) -> fuelSimulator.onTotalKmUpdate(totalKm));
        // Under a quarter of the tank's range (the fuel bar's red level) the low-fuel warning fires.
        fuelSimulator.addListener(() -> {
            // A configured tank with 24% left fires the alert; 26% does not. The check runs on
            // every simulator update.
            if (!destroyed && alertHost != null && fuelSimulator.isConfigured()
                    && fuelSimulator.getRemainingFraction() <= 0.25f) {
                alertHost.getAlertManager().fireLowFuelAlert();
            }
        });
        powerBoxClient = new com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient(activity);
        // Camera clients must exist before the rows are built, because camera rows look them up.
        createCameraClients();
        // The wired CAN cable's status comes from the companion app; its row is an OBD row fed by it.
        canCableReceiver = new com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver();
        // Registered now; destroyDevices unregisters it.
        canCableReceiver.register(activity);

        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.setFillViewport(true);
        deviceRowsList = new LinearLayout(activity);
        deviceRowsList.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.dp(8);
        deviceRowsList.setPadding(pad, pad, pad, pad);
        scroll.addView(deviceRowsList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view, not the list, is the section content; rebuildDeviceRows fills the list
        // inside it.
        sectionContents[SECTION_DEVICES] = scroll;
        rebuildDeviceRows();

        // Keys, joystick and GPIO zoom keys of the companion app's remotes.
        remoteControllerReceiver = new com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver();
        // Keys from companion-app remotes enter the same RemoteKeyHandler as built-in keys.
        remoteControllerReceiver.setKeyListener(
                new com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver.KeyListener() {
            @Override
            public void onKeyDown(int keyCode, String deviceName) {
                if (destroyed) return;
                // The key map is switched before the key is handled, so a key from another remote
                // uses that remote's bindings.
                useRemoteKeyMap(deviceName);
                remoteKeyHandler.onKeyDown(keyCode);
            }

            @Override
            public void onKeyUp(int keyCode, String deviceName) {
                if (destroyed) return;
                useRemoteKeyMap(deviceName);
                remoteKeyHandler.onKeyUp(keyCode);
            }
        });
        remoteControllerReceiver.setGpioKeyListener(
                new com.renvaren.dmdplayground.devices.remote.RemoteControllerReceiver.GpioKeyListener() {
            // GPIO zoom keys bypass the key maps and zoom the map directly.
            @Override public void onGpioZoomIn() { if (!destroyed) onMapZoomIn(); }
            @Override public void onGpioZoomOut() { if (!destroyed) onMapZoomOut(); }
        });
        // The joystick pans the map; a pan ends follow mode, as a drag on the map does.
        mapJoystick = new com.renvaren.dmdplayground.devices.remote.MapJoystickController(activity);
        // Without a map the joystick has nothing to pan.
        if (mapModule != null) mapJoystick.setVtmMap(mapModule.getMap());
        mapJoystick.setOnPanStart(() -> {
            if (mapModule != null && mapModule.getFollowManager() != null) {
                // The pan source tag is passed along, so the follow manager gets the same call a
                // drag would give it.
                mapModule.getFollowManager().onUserMapInteraction(mapJoystick.getPanSource());
            }
        });
        remoteControllerReceiver.setJoystickListener((joy, deviceName) -> {
            if (!destroyed) mapJoystick.processJoy(joy, deviceName);
        });
        // Registered last, once every listener is set, so no event arrives half-wired.
        remoteControllerReceiver.register(activity);
    }

    /** Each remote has its own key bindings; the handler switches to the map of the sending remote. */
    private void useRemoteKeyMap(String deviceName) {
        // A sender without a name keeps the current map.
        if (TextUtils.isEmpty(deviceName)) return;
        // The same device keeps its map; a new map object is not built for every key.
        if (deviceName.equals(remoteKeyHandler.getKeyMap().getDeviceName())) return;
        remoteKeyHandler.setKeyMap(new RemoteKeyMap(activity, deviceName));
    }

    /**
     * Connects to the paired iPhone over ANCS (the bonded device when the adapter knows it). An
     * added or changed notification is posted to the home notifications, a removed one taken out.
     */
    private void connectIphone(String address) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth adapter, nothing to connect.
        if (adapter == null) return;
        android.bluetooth.BluetoothDevice device = null;
        try {
            // The bonded entry is preferred; addresses compare without regard to case.
            for (android.bluetooth.BluetoothDevice d : adapter.getBondedDevices()) {
                if (address.equalsIgnoreCase(d.getAddress())) device = d;
            }
        } catch (SecurityException e) {
            // Without the grant, the bonded list cannot be read; the fallback below still builds a
            // device from the address.
            Log.w(TAG, "Bonded devices not readable: " + e.getMessage());
        }
        // getRemoteDevice throws IllegalArgumentException for an address that is not well-formed.
        if (device == null) device = adapter.getRemoteDevice(address);
        // One connector, built once; its listener is set once too.
        if (iphoneConnector == null) {
            iphoneConnector = new com.renvaren.dmdplayground.devices.ble.IPhoneAncsConnector();
            iphoneConnector.setNotificationListener((nid, eventId, appId, title, message, category) ->
                    mainHandler.post(() -> {
                        if (destroyed || homeRows == null) return;
                        // Keys carry a prefix, so phone notifications cannot collide with other
                        // home notifications.
                        String key = "ancs:" + nid;
                        // Event id 2 only removes. Any other event removes the old entry and posts
                        // the new one, so a changed notification does not appear twice.
                        if (eventId == 2) {
                            homeRows.onNotificationRemoved(key);
                            return;
                        }
                        homeRows.onNotificationRemoved(key);
                        // An empty title falls back to the app name looked up from the app id; the
                        // time is when the event reached this code.
                        homeRows.onNotificationPosted(new com.renvaren.dmdplayground.home.views.notifications.NotificationData(
                                key, appId,
                                com.renvaren.dmdplayground.devices.ble.AncsIconHelper.getIconForCategory(activity, category),
                                TextUtils.isEmpty(title) ? com.renvaren.dmdplayground.devices.ble.AppleApps.displayName(appId) : title,
                                message, System.currentTimeMillis(), null));
                    }));
        }
        iphoneConnector.connect(activity, device);
    }

    /** The full OBD grid in place of the device rows; its back button brings the rows back. */
    private void openObdFullView() {
        final com.renvaren.dmdplayground.devices.remote.obd.ui.obd_full_view full =
                new com.renvaren.dmdplayground.devices.remote.obd.ui.obd_full_view(activity, obdClient, obdUserConfig);
        // The rows view is kept, so back restores it without rebuilding.
        final View rows = sectionContents[SECTION_DEVICES];
        full.setListener(new com.renvaren.dmdplayground.devices.remote.obd.ui.obd_full_view.Listener() {
            @Override public void onBackTap() {
                full.detach();
                sectionContents[SECTION_DEVICES] = rows;
                // Re-laid only while the devices section shows; otherwise the next applySection
                // picks up the array.
                if (currentSection == SECTION_DEVICES) applySection();
            }

            @Override public void onSlotTap(int slotIndex) {
                // The sensor picker of a slot is not part of this code base.
            }
        });
        // The full grid takes the rows' place in the section array until its back button restores
        // them.
        sectionContents[SECTION_DEVICES] = full.getView();
        if (currentSection == SECTION_DEVICES) applySection();
    }

    /** After the background: connect() clears the OBD suspension and keeps a live link. */
    private void resumeDeviceClients() {
        for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevicesByType(
                com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.OBD2)) {
            // Entries without an address cannot be connected and are skipped.
            if (e.address != null) obdClient.connect(e.address);
        }
    }

    /** Reads the stored trouble codes; the MIL icon shows ERROR when there is any, else OK. */
    private void readObdTroubleCodes() {
        // The answer is posted to the main thread; null counts as no codes, so the icon shows OK.
        obdClient.readStoredDtcs(codes -> mainHandler.post(() -> {
            if (!destroyed) devicesMenu.setMilState(codes != null && !codes.isEmpty()
                    ? devices_menu.MilState.ERROR : devices_menu.MilState.OK);
        }));
    }

    /**
     * The OBD client polls what the screens show: the home gauges (HomeObdConfig) and the slots
     * of the devices row and the full grid (ObdUserConfig).
     */
    private void applyObdPollSet() {
        // The set drops duplicates and keeps insertion order: the home gauges first, then each
        // view's slots.
        java.util.LinkedHashSet<com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid> pids =
                new java.util.LinkedHashSet<>(new com.renvaren.dmdplayground.devices.remote.obd.HomeObdConfig(activity).pollSet());
        for (com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig.View v
                : com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig.View.values()) {
            // Only the first defaultCount slots of each view are read.
            for (int slot = 0; slot < v.defaultCount; slot++) {
                com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid pid = obdUserConfig.get(v, slot);
                if (pid != null) pids.add(pid);
            }
        }
        // Handed over as a list in the set's order.
        obdClient.setActivePids(new ArrayList<>(pids));
    }

    /** One client per paired camera; each client takes one listener, which rebuilds the rows. */
    private void createCameraClients() {
        // Skips entries without an address and those that already have a client, so calling it
        // again only adds new cameras.
        for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevices()) {
            if (e.address == null || cameraClients.containsKey(e.address)) continue;
            switch (e.type) {
                case DJI_CAMERA: {
                    com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient c =
                            new com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient(activity);
                    // The client is told its camera's MAC before any connect.
                    c.setPairedMac(e.address);
                    // Keep-alive (default on) keeps the camera awake between recordings.
                    c.setKeepCameraOn(com.renvaren.dmdplayground.devices.camera.CameraKeepAlivePrefs.isEnabled(activity, e.address));
                    // Each client takes one listener; every change rebuilds all rows through
                    // postDeviceRowsRebuild.
                    c.setListener(new com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.Listener() {
                        @Override public void onStateChanged(
                                com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.State state) {
                            postDeviceRowsRebuild();
                        }
                        @Override public void onRecordingStateChanged(boolean recording) { postDeviceRowsRebuild(); }
                        @Override public void onBatteryLevelChanged(int batteryPercent) { postDeviceRowsRebuild(); }
                        @Override public void onSleepStateChanged() { postDeviceRowsRebuild(); }
                        // Errors show as a toast titled with the device's name.
                        @Override public void onError(String message) { popToast(e.name, message); }
                    });
                    cameraClients.put(e.address, c);
                    break;
                }
                case GOPRO_CAMERA: {
                    com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient c =
                            new com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient(activity);
                    c.setPairedMac(e.address);
                    // The keep-alive pref is inverted into allow-sleep: keep-alive on means sleep
                    // off.
                    c.setAllowSleep(!com.renvaren.dmdplayground.devices.camera.CameraKeepAlivePrefs.isEnabled(activity, e.address));
                    c.setListener(new com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient.Listener() {
                        @Override public void onStateChanged(
                                com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient.State state) {
                            postDeviceRowsRebuild();
                        }
                        @Override public void onRecordingStateChanged(boolean recording) { postDeviceRowsRebuild(); }
                        @Override public void onBatteryLevelChanged(int percent) { postDeviceRowsRebuild(); }
                        @Override public void onSleepStateChanged() { postDeviceRowsRebuild(); }
                        @Override public void onError(String message) { popToast(e.name, message); }
                    });
                    cameraClients.put(e.address, c);
                    break;
                }
                case INSTA360_CAMERA: {
                    com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient c =
                            new com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient(activity);
                    c.setPairedMac(e.address);
                    // Same inversion as above: keep-alive on means sleep off.
                    c.setAllowSleep(!com.renvaren.dmdplayground.devices.camera.CameraKeepAlivePrefs.isEnabled(activity, e.address));
                    c.setListener(new com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient.Listener() {
                        @Override public void onStateChanged(
                                com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient.State s) {
                            postDeviceRowsRebuild();
                        }
                        @Override public void onRecordingStateChanged(boolean recording) { postDeviceRowsRebuild(); }
                        @Override public void onBatteryLevelChanged(int percent) { postDeviceRowsRebuild(); }
                        @Override public void onSleepStateChanged() { postDeviceRowsRebuild(); }
                        @Override public void onError(String message) { popToast(e.name, message); }
                    });
                    cameraClients.put(e.address, c);
                    break;
                }
                default:
                    // Non-camera device types get no camera client.
                    break;
            }
        }
    }

    /** A device picked in the add dialog: its client is made and connected, the rows follow. */
    private void onDeviceAdded(com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e) {
        if (destroyed) return;
        // Builds a client for the new entry if it is a camera; existing clients are left alone.
        createCameraClients();
        Object camera = cameraClients.get(e.address);
        // Shared clients connect the non-camera types; a camera connects through its own client,
        // found by its class.
        if (e.type == com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.OBD2) {
            obdClient.connect(e.address);
        } else if (e.type == com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.DMD_POWERBOX) {
            powerBoxClient.connect(e.address);
        } else if (e.type == com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.IPHONE) {
            connectIphone(e.address);
        } else if (camera instanceof com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) camera).connect(e.address);
        } else if (camera instanceof com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) camera).connect(e.address);
        } else if (camera instanceof com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) camera).connect(e.address);
        }
        // Rebuilt whatever the type, so the new device's row appears at once.
        rebuildDeviceRows();
    }

    private void postDeviceRowsRebuild() {
        // Each camera callback posts one full rebuild of the device rows plus a refresh of the
        // home camera rows.
        mainHandler.post(() -> {
            if (!destroyed) rebuildDeviceRows();
            if (!destroyed && homeRows != null) homeRows.refreshCameras(); // home rows
        });
    }

    /**
     * Fills the devices list with one row per DeviceRowOrder entry, in its order. Rows without a
     * view of their own (other) are left out; cameras give one row per paired camera, a paired CAN
     * cable an OBD row fed by the cable and a paired BMW Sync Box its sensor panel.
     */
    private void rebuildDeviceRows() {
        // All rows are recreated from scratch, so row views keep no state between rebuilds.
        deviceRowsList.removeAllViews();
        for (com.renvaren.dmdplayground.devices.DeviceRowOrder.Row row : deviceRowOrder.getOrder()) {
            switch (row) {
                case TPMS: {
                    com.renvaren.dmdplayground.home.views.home_tpms_row r =
                            new com.renvaren.dmdplayground.home.views.home_tpms_row(activity);
                    r.setTpmsClient(tpmsClient);
                    addDeviceRow(r.getView(), row);
                    break;
                }
                case OBD: {
                    com.renvaren.dmdplayground.devices.remote.obd.ui.obd_devices_row r =
                            new com.renvaren.dmdplayground.devices.remote.obd.ui.obd_devices_row(activity, obdClient, obdUserConfig);
                    // A tap outside the row's cells opens the full OBD grid.
                    r.setOnClickListener(v -> openObdFullView());
                    // A tap outside the cells swaps the rows for the full grid through
                    // openObdFullView.
                    addDeviceRow(r, row);
                    break;
                }
                case CAN_CABLE:
                    // One OBD row per paired cable, each fed by the cable receiver under the
                    // entry's name.
                    for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevicesByType(
                            com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.CAN_CABLE)) {
                        com.renvaren.dmdplayground.devices.remote.obd.ui.obd_devices_row r =
                                new com.renvaren.dmdplayground.devices.remote.obd.ui.obd_devices_row(activity, obdClient, obdUserConfig);
                        r.setCanCableSource(canCableReceiver, e.name);
                        addDeviceRow(r, row);
                    }
                    break;
                case BMW:
                    // The BMW Sync Box reaches the app as a remote of the companion app; with one
                    // paired, its row is the live sensor panel fed by the companion's broadcasts.
                    for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevicesByType(
                            com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.REMOTE_CONTROLLER)) {
                        // Only the first remote with this name gets a row; this break leaves the
                        // for loop, not the switch.
                        if (RemoteKeyMap.DEVICE_BMW_SYNC_BOX.equals(e.name)) {
                            addDeviceRow(new com.renvaren.dmdplayground.devices.remote.bmw.bmw_sync_box_dashboard(activity), row);
                            break;
                        }
                    }
                    break;
                case FUEL:
                    addDeviceRow(new com.renvaren.dmdplayground.devices.fuel.fuel_devices_row(
                            activity, fuelSimulator), row);
                    break;
                case POWER_BOX: {
                    com.renvaren.dmdplayground.home.views.home_powerbox_row r =
                            new com.renvaren.dmdplayground.home.views.home_powerbox_row(activity);
                    r.setPowerBoxClient(powerBoxClient);
                    addDeviceRow(r.getView(), row);
                    break;
                }
                case CAMERAS:
                    // Cameras follow the store's order; entries without a client, such as
                    // non-camera devices, give no row.
                    for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevices()) {
                        Object c = cameraClients.get(e.address);
                        if (c instanceof com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) {
                            addDeviceRow(new com.renvaren.dmdplayground.devices.camera.dji.ui.dji_camera_row(activity,
                                    (com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) c, e.name), row);
                        } else if (c instanceof com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) {
                            addDeviceRow(new com.renvaren.dmdplayground.devices.camera.gopro.ui.gopro_camera_row(activity,
                                    (com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) c, e.name), row);
                        } else if (c instanceof com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) {
                            addDeviceRow(new com.renvaren.dmdplayground.devices.camera.insta360.ui.insta360_camera_row(activity,
                                    (com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) c, e.name), row);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void addDeviceRow(View view, com.renvaren.dmdplayground.devices.DeviceRowOrder.Row row) {
        // Detached first, because a view can have only one parent.
        detach(view);
        // The row enum is kept as the view's tag.
        view.setTag(row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = DisplayUtils.dp(8);
        // 8 dp gap below every row.
        deviceRowsList.addView(view, lp);
    }

    /** Starts the Bluetooth work of the devices section (once): scanners and paired clients. */
    private void startDeviceClients() {
        // Also refused after teardown, when a late permission result arrives.
        if (deviceClientsStarted || destroyed) return;
        // Set before the work, so a second call during it returns at once.
        deviceClientsStarted = true;
        // TPMS scanning and its alarm monitor start with the clients.
        tpmsClient.start();
        tpmsAlarmMonitor.start();
        for (com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry e : deviceStore.getDevices()) {
            if (e.address == null) continue;
            switch (e.type) {
                case OBD2:
                    obdClient.connect(e.address);
                    break;
                case DMD_POWERBOX:
                    powerBoxClient.connect(e.address);
                    break;
                case IPHONE:
                    connectIphone(e.address);
                    break;
                default:
                    break;
            }
        }
        for (java.util.Map.Entry<String, Object> c : cameraClients.entrySet()) {
            // Cameras connect only when their auto-connect pref is on; the others wait for the
            // rider.
            if (!com.renvaren.dmdplayground.devices.camera.CameraAutoConnectPrefs.isEnabled(activity, c.getKey())) continue;
            Object client = c.getValue();
            if (client instanceof com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) client).connect(c.getKey());
            } else if (client instanceof com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) client).connect(c.getKey());
            } else if (client instanceof com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) client).connect(c.getKey());
            }
        }
    }

    private void destroyDevices() {
        // The receivers are unregistered first, so no broadcast reaches clients being shut down.
        if (remoteControllerReceiver != null) remoteControllerReceiver.unregister(activity);
        if (mapJoystick != null) mapJoystick.destroy();
        if (canCableReceiver != null) canCableReceiver.unregister(activity);
        if (tpmsAlarmMonitor != null) tpmsAlarmMonitor.shutdown();
        if (tpmsClient != null) tpmsClient.stop();
        if (obdClient != null) obdClient.disconnect();
        if (powerBoxClient != null) powerBoxClient.disconnect();
        if (iphoneConnector != null) iphoneConnector.disconnect();
        for (Object client : cameraClients.values()) {
            if (client instanceof com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) client).disconnect();
            } else if (client instanceof com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) client).disconnect();
            } else if (client instanceof com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) {
                ((com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) client).disconnect();
            }
        }
    }

    /**
     * Camera quick actions: record toggle of one camera ("camera_record:<mac>"), of the first DJI
     * or Insta360 camera, or of every paired camera. False for any other action id.
     */
    private boolean runCameraQuickAction(String actionId) {
        if (actionId == null) return false;
        // A per-camera id carries the MAC. An unknown MAC gives null, which toggleCameraRecording
        // ignores.
        if (QuickActionStore.isCameraAction(actionId)) {
            toggleCameraRecording(cameraClients.get(QuickActionStore.cameraAddressFromActionId(actionId)));
        } else if (QuickActionStore.FIXED_ACTION_RECORD_ALL_CAMERAS.equals(actionId)) {
            // Every camera toggles on its own, so mixed states stay mixed: a recording camera
            // stops while an idle one starts.
            for (Object client : cameraClients.values()) toggleCameraRecording(client);
        } else if (QuickActionStore.FIXED_ACTION_DJI_RECORD.equals(actionId)
                || QuickActionStore.FIXED_ACTION_INSTA360_RECORD.equals(actionId)) {
            Class<?> type = QuickActionStore.FIXED_ACTION_DJI_RECORD.equals(actionId)
                    ? com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.class
                    : com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient.class;
            for (Object client : cameraClients.values()) {
                if (type.isInstance(client)) {
                    toggleCameraRecording(client);
                    // Only the first matching client in insertion order, which is the store's
                    // order at the time the clients were built.
                    break;
                }
            }
        } else {
            // Not a camera action; runQuickAction then looks the id up in its own switch.
            return false;
        }
        return true;
    }

    private static void toggleCameraRecording(Object client) {
        // Null and unknown types fall through every branch and do nothing.
        if (client instanceof com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient) client).toggleRecording();
        } else if (client instanceof com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient) client).toggleRecording();
        } else if (client instanceof com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) {
            ((com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient) client).toggleRecording();
        }
    }

    // ==================== end DEVICES ====================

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
            // LinkageError is caught too, so a missing native library leaves the app running
            // without a map.
            Log.e(TAG, "Failed to create map: " + e.getMessage(), e);
            return null;
        }
        View view = map.getView();
        if (view != null) {
            // Index 0 puts the map under every other child of panel 2.
            layoutMaster.getPanel2().addView(view, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Without the vector map there is no GPX layer manager, so no GPX file is drawn.
        if (map.getMap() != null) {
            gpxMapLayerManager = new GpxMapLayerManager(activity, map.getMap());
            if (map.getLayerManager() != null) {
                // The layer manager needs the GPX manager to keep GPX lines above the base layers.
                map.getLayerManager().setGpxMapLayerManager(gpxMapLayerManager);
                // The online layer chosen in settings, among them the hub's custom layers.
                map.getLayerManager().setOnlineLayerManager(hubSync.getOnlineLayerManager());
            }
        }
        // Without a saved position the map opens on the last fix.
        map.setInitialLocation(gpsModule.getLastLocation());
        // Runs once the follow system is ready; the buttons and stored elements wait for it.
        map.setOnFollowReadyCallback(() -> {
            if (destroyed) return;
            // Offline maps load once the base layers are in.
            if (hasOfflineMaps && map.getLayerManager() != null) map.getLayerManager().getMapFileManager();
            // GPX lines added before the base layers were in are moved back above them.
            bringMapOverlaysToFront();
            attachMapButtons(map); // map overlays
            // Stored map elements are applied only now that the map can take them.
            mapSettingsPages().applyStoredElements(); // map pages
        });
        return map;
    }

    /** GPX lines added before the base layers must be moved above them. */
    private void bringMapOverlaysToFront() {
        // Does nothing without a map or layer manager.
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
            // The follow manager moves the camera and the position marker.
            if (mapModule != null && mapModule.getFollowManager() != null) {
                mapModule.getFollowManager().onLocationUpdate(location);
            }
            roadbookModule.onLocationUpdate(location);
            onMapOverlaysLocation(location); // map overlays
            onRegionalAlertsLocation(location); // regional alerts
            if (homeRows != null) homeRows.onLocationUpdate(location); // home rows
            if (alertHost != null) alertHost.onLocationUpdate(location); // alerts
            // Every fix reaches the progress tracker; its results call back into onNavProgress.
            progressTracker.onLocationUpdate(location); // progress along the shown GPX lines
            hubSync.onLocation(location); // signature tracks, personal progress
            // Kept for the speedo, which is also refreshed without a new fix, such as after a unit
            // or section change.
            speedoFix = location;
            refreshMenuSpeedo();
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
            // Every fix goes to the recorder, which decides itself whether to keep it.
            gpxRecordingManager.onLocationUpdate(location);
        }

        @Override
        public void onGpsStatusChanged(boolean hasFix, float accuracy) {
        }

        @Override
        public void onPermissionDenied() {
        }
    };

    // ==================== MAP OVERLAYS ====================

    private com.renvaren.dmdplayground.map.MapOverlayManager mapOverlayManager;
    private com.renvaren.dmdplayground.map.views.gpx_progress_card progressCard;
    private com.renvaren.dmdplayground.map.views.auto_poi_card autoPoiCard;
    private com.renvaren.dmdplayground.map.AutoPoiManager autoPoiManager;

    /** The clock card is refreshed every second while the app runs. */
    private final Runnable overlayClockTick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling after teardown; destroyMapOverlays also removes the pending tick.
            if (destroyed || mapOverlayManager == null) return;
            mapOverlayManager.updateClock();
            // Posts itself again every 1000 ms on the main handler.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The cards over the map in panel 2 (the ones map_overlay_settings has on), the GPX progress
     * card fed by the progress tracker and the Auto POI card fed by AutoPoiManager. Trip values
     * come from the GPS overlay trip tap, positions from the GPS listener.
     */
    private void initMapOverlays() {
        // Without a map none of the overlay parts exist, and every user of these fields checks
        // them for null.
        if (mapModule == null) return;
        FrameLayout panel2 = layoutMaster.getPanel2();
        mapOverlayManager = new com.renvaren.dmdplayground.map.MapOverlayManager(activity, panel2);

        progressCard = new com.renvaren.dmdplayground.map.views.gpx_progress_card(activity);
        // The progress card goes into panel 2 above the map.
        panel2.addView(progressCard.getView());
        mapOverlayManager.setProgressCard(progressCard);
        mapOverlayManager.setRecorderActionListener(recorderController); // recording
        // Builds the cards once the progress card and recorder listener are set, since the cards
        // depend on both.
        mapOverlayManager.rebuildCards();
        recorderController.setOverlayManager(mapOverlayManager);
        // Replaces the listener initNavigation set; it keeps that call and adds the progress card.
        if (progressTracker != null) {
            progressTracker.setResultListener(result -> {
                onNavProgress(result);
                if (!destroyed && progressCard != null) progressCard.onProgressUpdate(result);
            });
        }

        autoPoiCard = new com.renvaren.dmdplayground.map.views.auto_poi_card(activity);
        panel2.addView(autoPoiCard.getView());
        mapOverlayManager.setAutoPoiCard(autoPoiCard);
        autoPoiManager = new com.renvaren.dmdplayground.map.AutoPoiManager(activity);
        autoPoiManager.setGpxProgressTracker(progressTracker);
        // Results arrive on a non-main thread or not is not assumed; the card is updated only
        // while not destroyed.
        autoPoiManager.setResultListener((results, allResults, mode) -> {
            if (!destroyed) autoPoiCard.onAutoPoiUpdate(results, allResults, mode);
        });
        autoPoiCard.setAutoPoiEnabled(autoPoiManager.isEnabled());
        // The POI databases of the offline maps loaded now.
        autoPoiManager.setPoiFiles(offlinePoiFiles());
        mapOverlayManager.setAutoPoiEnabledSupplier(autoPoiManager::isEnabled);

        // Trip values arrive through their own GPS tap.
        gpsModule.setOverlayTripListener(trip -> {
            if (!destroyed) mapOverlayManager.onTripUpdate(trip);
        });
        // Seeds the cards with the current trip and the last fix, so they are not blank until the
        // next update.
        mapOverlayManager.populateInitialData(gpsModule.getTripData(), gpsModule.getLastLocation());
        // Starts the one-second clock tick.
        mainHandler.post(overlayClockTick);
        initSpeedDetectors();
        initPlacementMode(panel2);
    }

    /**
     * The map's follow button (top start) and zoom buttons (bottom start; absent on devices with
     * hardware zoom keys) go over the map once its follow system is up; the follow button stays
     * above the cards.
     */
    private void attachMapButtons(Map map) {
        FrameLayout panel2 = layoutMaster.getPanel2();
        // Follow button: added only when present and not yet parented.
        if (map.getFollowButton() != null) {
            View follow = map.getFollowButton().getView();
            // Added only when it has no parent, so a repeated ready callback does not add it
            // twice.
            if (follow != null && follow.getParent() == null) panel2.addView(follow);
            if (mapOverlayManager != null) mapOverlayManager.registerTopControl(follow);
        }
        if (map.getZoomButtons() != null) {
            View zoom = map.getZoomButtons().getView();
            if (zoom != null && zoom.getParent() == null) panel2.addView(zoom);
        }
        // The active-group shortcut (top start) shows while a group ride is on.
        if (map.getActiveGroupButton() != null) {
            // The group button is added even when no group is active; its visibility is set below.
            View group = map.getActiveGroupButton().getView();
            if (group.getParent() == null) panel2.addView(group);
            // Shown only while a group is active.
            group.setVisibility(groupSessionManager.getActiveGroupId() != null ? View.VISIBLE : View.GONE);
            map.getActiveGroupButton().setListener(activeGroupButtonListener);
            if (mapOverlayManager != null) mapOverlayManager.registerTopControl(group);
        }
    }

    // ── Group riding on the map ──
    private static final long GROUP_UNREAD_REFRESH_MS = 30_000L;
    /** A sharing rider's position older than this counts as not ok (GroupSessionManager's stale mark). */
    private static final long GROUP_MEMBER_STALE_MS = 90_000L;
    /**
     * Time of the last unread-count request; members updates send one at most every 30 s.
     */
    private long groupUnreadFetchMs;
    /**
     * Unread chat of the active group, shown on the group button.
     */
    private int groupUnread;

    /**
     * The other riders of the active group go on the map's member marker layer; the active-group
     * button shows the group's health: RED while one asks for help, AMBER while a sharing rider's
     * position is older than 90 s, GREEN otherwise, with the unread chat of the group.
     * The group's active GPX and its drawings are drawn too, and the rider is told when another
     * device of the account takes the position posting.
     */
    private final GroupSessionManager.GroupSessionListener groupMapListener = new GroupSessionManager.GroupSessionListener() {
        @Override
        public void onMembersUpdated(List<com.renvaren.dmdplayground.hub.groups.HubGroupMember> members) {
            // After teardown the update is dropped.
            if (destroyed) return;
            // Members are drawn first, then brought above the base layers.
            if (gpxMapLayerManager != null) {
                gpxMapLayerManager.setGroupMembers(members);
                bringMapOverlaysToFront();
            }
            long now = System.currentTimeMillis();
            // Members updated 10 s after the last fetch do not fetch again; at 31 s a new request
            // goes out. The count lands later and shows at the next update.
            if (now - groupUnreadFetchMs > GROUP_UNREAD_REFRESH_MS) {
                groupUnreadFetchMs = now;
                hubApiService.getGroupUnreadChatCounts(new HubApiService.GroupUnreadCallback() {
                    @Override
                    public void onSuccess(List<org.json.JSONObject> groups, int totalUnread) {
                        for (org.json.JSONObject g : groups) {
                            // Only the active group's count is kept.
                            if (g.optString("group_id").equals(groupSessionManager.getActiveGroupId())) {
                                groupUnread = g.optInt("unread_count", 0);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            }
            int active = 0, ok = 0, help = 0;
            for (com.renvaren.dmdplayground.hub.groups.HubGroupMember m : members) {
                // Help counts every member; the rest counts only members sharing their position.
                if (m.isNeedsHelp()) help++;
                if (!m.isSharingLocation()) continue;
                active++;
                long age = m.positionAgeMs(now);
                // A negative age does not count as ok.
                if (age >= 0L && age <= GROUP_MEMBER_STALE_MS) ok++;
            }
            com.renvaren.dmdplayground.map.MapActiveGroupButton button =
                    mapModule != null ? mapModule.getActiveGroupButton() : null;
            // Without a map or button the state cannot be shown.
            if (button == null) return;
            button.getView().setVisibility(View.VISIBLE);
            // RED while anyone needs help, NEUTRAL when no one shares, AMBER when some sharing
            // positions are missing or older than 90 s, GREEN otherwise. Four sharing, three fresh
            // and no help gives AMBER.
            button.updateState(help > 0 ? com.renvaren.dmdplayground.map.MapActiveGroupButton.Status.RED
                    : active == 0 ? com.renvaren.dmdplayground.map.MapActiveGroupButton.Status.NEUTRAL
                    : ok < active ? com.renvaren.dmdplayground.map.MapActiveGroupButton.Status.AMBER
                    : com.renvaren.dmdplayground.map.MapActiveGroupButton.Status.GREEN,
                    active, ok, help, groupUnread);
        }

        @Override
        public void onMemberNeedsHelp(com.renvaren.dmdplayground.hub.groups.HubGroupMember member) {
            // The help alert goes through the shared alert manager.
            if (!destroyed && alertHost != null) alertHost.getAlertManager().fireGroupHelpAlert();
        }

        @Override
        public void onActiveGpxUrlChanged(String url) {
            if (!destroyed) showGroupActiveGpx(url);
        }

        @Override
        public void onDrawingsUpdated(List<com.renvaren.dmdplayground.hub.groups.HubGroupDrawing> drawings) {
            if (destroyed) return;
            // Kept so a saved or deleted drawing can be merged into the latest list.
            groupDrawings = drawings;
            if (gpxMapLayerManager != null) {
                gpxMapLayerManager.setGroupDrawings(drawings);
                bringMapOverlaysToFront();
            }
            // The open toolbar gets the same list.
            if (groupDrawingsToolbar != null) groupDrawingsToolbar.setExistingDrawings(drawings);
        }

        @Override
        public void onGroupCleared() {
            if (destroyed) return;
            // Zero makes the next group fetch its unread count at once.
            groupUnread = 0;
            groupUnreadFetchMs = 0L;
            if (gpxMapLayerManager != null) gpxMapLayerManager.setGroupMembers(null);
            if (mapModule != null && mapModule.getActiveGroupButton() != null) {
                mapModule.getActiveGroupButton().getView().setVisibility(View.GONE);
            }
            showGroupActiveGpx(null);
            // Reuses onDrawingsUpdated with an empty list to clear both the drawn and the toolbar
            // drawings.
            onDrawingsUpdated(new ArrayList<>());
            // An open toolbar is stopped and removed.
            if (groupDrawingsToolbar != null) {
                groupDrawingsToolbar.stop();
                detach(groupDrawingsToolbar.getView());
                groupDrawingsToolbar = null;
            }
        }

        /** Another device of the account posts its position: the rider may take posting back here. */
        @Override
        public void onDeviceConflict(String deviceName) {
            if (destroyed) return;
            // Claim calls forceClaimDevice; cancel leaves posting on the other device.
            new Dialogs(activity).showCenteredOverlay(layoutMaster.getRootLayout(),
                    activity.getString(R.string.map_group_device_conflict_title),
                    activity.getString(R.string.map_group_device_conflict, deviceName),
                    activity.getString(R.string.map_group_device_claim), activity.getString(R.string.cancel), null,
                    AppTheme.accent(), AppTheme.surfaceVariant(), 0, groupSessionManager::forceClaimDevice);
        }
    };

    /**
     * Tapping the group button shows the group (the hub at its Groups place); holding it offers
     * the rider's location sharing on or off and drawing on the group's map.
     */
    private final com.renvaren.dmdplayground.map.MapActiveGroupButton.Listener activeGroupButtonListener =
            new com.renvaren.dmdplayground.map.MapActiveGroupButton.Listener() {
        @Override
        public void onTap() {
            // navigateToHub builds the shell first, so hubShell is not null on the next line.
            navigateToHub();
            hubShell.openGroups();
        }

        @Override
        public void onLongPress() {
            // Read once before the dialog; the choice toggles from this value.
            boolean sharing = groupSessionManager.isSharingLocation();
            new Dialogs(activity).showCenteredListOverlay(layoutMaster.getRootLayout(),
                    groupSessionManager.getActiveGroupName(), Arrays.asList(
                            activity.getString(sharing ? R.string.map_group_sharing_stop : R.string.map_group_sharing_start),
                            activity.getString(R.string.map_group_draw)), choice -> {
                        if (choice == 0) {
                            // Sets the opposite of the value read before the dialog.
                            groupSessionManager.setSharingLocation(!sharing);
                            popToast(groupSessionManager.getActiveGroupName(), activity.getString(
                                    sharing ? R.string.map_group_sharing_off : R.string.map_group_sharing_on));
                        } else if (choice == 1) {
                            startGroupDrawing();
                        }
                    });
        }
    };

    /** URL of the group's active GPX shown or being fetched, and the id it is drawn under. */
    private String groupActiveGpxUrl, groupActiveGpxId;

    /**
     * The active group's GPX is fetched and drawn as an in-memory "group_active:" file, which stays
     * out of the GPX library (the rider's toggles on it are restored); null takes it off the map.
     */
    private void showGroupActiveGpx(String url) {
        // The previous group file is removed first, so a new URL or null always clears the old
        // drawing.
        if (gpxMapLayerManager != null && groupActiveGpxId != null) gpxMapLayerManager.removeFileFromMap(groupActiveGpxId);
        // The URL is stored before the fetch, and a result is dropped if another call has changed
        // it since.
        groupActiveGpxUrl = url;
        groupActiveGpxId = null;
        String groupId = groupSessionManager.getActiveGroupId();
        // Null URL or no active group: the map stays cleared.
        if (url == null || groupId == null) return;
        // Network and parsing happen on a worker thread.
        new Thread(() -> {
            GpxFile gpx = null;
            // Uses the hub HTTP client, so the authenticator can refresh the session;
            // try-with-resources closes the response.
            try (okhttp3.Response r = com.renvaren.dmdplayground.utils.HubHttpClient.getInstance()
                    .newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                if (r.isSuccessful() && r.body() != null) gpx = GpxParser.parseStream(r.body().byteStream(), groupId + ".gpx");
            } catch (java.io.IOException | IllegalArgumentException e) {
                // A failed fetch only logs; no file is drawn.
                Log.w(TAG, "Group GPX not fetched: " + e.getMessage());
            }
            GpxFile file = gpx;
            mainHandler.post(() -> {
                // Stale results are dropped: a changed URL, teardown, or no layer manager.
                if (destroyed || file == null || !url.equals(groupActiveGpxUrl) || gpxMapLayerManager == null) return;
                // A fixed id per group keeps this file apart from library files and lets the next
                // call remove it.
                file.setId("group_active:" + groupId);
                file.setGroupActive(true);
                // Restores the rider's stored toggles for the group file before drawing.
                gpxDataStore.applyGroupActiveOverrides(file);
                groupActiveGpxId = file.getId();
                gpxMapLayerManager.addFileToMap(file);
                bringMapOverlaysToFront();
            });
        }, "dmd-group-gpx").start();
    }

    private com.renvaren.dmdplayground.hub.groups.hub_group_drawings_toolbar groupDrawingsToolbar;
    /** The group's drawings as last heard from the session. */
    private List<com.renvaren.dmdplayground.hub.groups.HubGroupDrawing> groupDrawings = new ArrayList<>();

    /** The drawing toolbar over the map for the active group: map taps draw until it is closed. */
    private void startGroupDrawing() {
        String groupId = groupSessionManager.getActiveGroupId();
        // Needs an active group, the GPX layer manager and the map.
        if (groupId == null || gpxMapLayerManager == null || mapModule == null) return;
        // An open toolbar is replaced rather than stacked.
        if (groupDrawingsToolbar != null) detach(groupDrawingsToolbar.getView());
        groupDrawingsToolbar = new com.renvaren.dmdplayground.hub.groups.hub_group_drawings_toolbar(
                activity, hubApiService, groupId, gpxMapLayerManager);
        groupDrawingsToolbar.setListener(new com.renvaren.dmdplayground.hub.groups.hub_group_drawings_toolbar.Listener() {
            @Override
            public void onDrawingSaved(com.renvaren.dmdplayground.hub.groups.HubGroupDrawing drawing) {
                // The saved drawing is added to a copy of the list and sent through the same path
                // as server updates.
                List<com.renvaren.dmdplayground.hub.groups.HubGroupDrawing> all = new ArrayList<>(groupDrawings);
                all.add(drawing);
                groupMapListener.onDrawingsUpdated(all);
            }

            @Override
            public void onDrawingDeleted(String drawingId) {
                List<com.renvaren.dmdplayground.hub.groups.HubGroupDrawing> all = new ArrayList<>(groupDrawings);
                // Removed from a copy by id, then sent through the same path.
                all.removeIf(d -> drawingId.equals(d.getId()));
                groupMapListener.onDrawingsUpdated(all);
            }

            @Override
            public void onDismiss() {
            }
        });
        // The toolbar starts with the drawings already known.
        groupDrawingsToolbar.setExistingDrawings(groupDrawings);
        layoutMaster.getPanel2().addView(groupDrawingsToolbar.getView());
        // Map taps go through mapTaps, so the toolbar sees them first.
        mapModule.setInteractionListener(mapTaps);
        groupDrawingsToolbar.start();
    }

    /**
     * Holding a card still for 3 s asks for placement mode: the cards and map buttons can then be
     * dragged (their places are saved per profile and orientation) until "done" is tapped.
     */
    private void initPlacementMode(FrameLayout panel2) {
        // A static listener on MapOverlayCard; destroyMapOverlays clears it.
        com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementModeRequestListener(() -> {
            // Ignored while placement mode is already on, so a second hold does not add a second
            // done button.
            if (destroyed || com.renvaren.dmdplayground.map.views.MapOverlayCard.isPlacementMode()) return;
            TextView done = new TextView(activity);
            done.setText(R.string.map_overlay_placement_done);
            done.setTextColor(0xFFFFFFFF);
            done.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.sp(16));
            int pad = com.renvaren.dmdplayground.utils.DisplayUtils.dp(12);
            done.setPadding(pad * 2, pad, pad * 2, pad);
            done.setBackgroundColor(0xCC00B4FF);
            // Done ends placement mode and removes itself from panel 2.
            done.setOnClickListener(v -> {
                com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementMode(false);
                panel2.removeView(done);
            });
            panel2.addView(done, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
            // Placement mode is switched on after the button is in place.
            com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementMode(true);
        });
    }

    /** A fix for the overlay cards and Auto POI. */
    private void onMapOverlaysLocation(Location location) {
        if (mapOverlayManager != null) mapOverlayManager.onLocationUpdate(location);
        if (autoPoiManager != null) autoPoiManager.onLocationUpdate(location);
        // m/s to km/h: 20 m/s becomes 72 km/h. Stored for the speed-limit check, which runs later
        // on the main thread.
        lastFixSpeedKmh = location.getSpeed() * 3.6f;
        // Without a bearing the speed-limit detector gets NaN, while the camera detector below
        // gets 0.
        float bearing = location.hasBearing() ? location.getBearing() : Float.NaN;
        if (speedLimitDetector != null) {
            speedLimitDetector.onLocationUpdate(location.getLatitude(), location.getLongitude(), bearing);
        }
        if (speedCameraDetector != null) {
            speedCameraDetector.onLocationUpdate(location.getLatitude(), location.getLongitude(),
                    location.hasBearing() ? location.getBearing() : 0f, lastFixSpeedKmh);
        }
    }

    // ── Speed limits and speed cameras from the offline maps ──
    private com.renvaren.dmdplayground.map.SpeedLimitDetector speedLimitDetector;
    private com.renvaren.dmdplayground.map.SpeedCameraDetector speedCameraDetector;
    private volatile float lastFixSpeedKmh;

    /**
     * The speed limit of the road under the fix comes from the .map files on the map; the speed
     * cameras from each loaded map's camera database. A limit below the speed and an active
     * camera go to the alert manager; limit and camera show on the home speedometer row.
     */
    private void initSpeedDetectors() {
        // Reads the map's sources on demand, so offline maps added later are seen.
        speedLimitDetector = new com.renvaren.dmdplayground.map.SpeedLimitDetector(activity,
                this::shownOfflineMapSources);
        speedCameraDetector = new com.renvaren.dmdplayground.map.SpeedCameraDetector(
                () -> com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(activity),
                mapDataStore::getLoadedMaps);
        // Loads the camera databases of the maps loaded now; reloadOfflineMaps loads them again.
        speedCameraDetector.reloadDatabases(); // the camera databases of the loaded maps
        // Results are posted to the main thread.
        speedLimitDetector.setResultListener(result -> mainHandler.post(() -> {
            if (destroyed) return;
            if (homeRows != null) homeRows.onSpeedLimitUpdate(result); // home speedometer
            // The camera detector is told the road under the fix.
            speedCameraDetector.setCurrentRoad(result.roadRef, result.roadName, result.highway);
            // Fires when the last fix is faster than a known limit: 58 km/h on a 50 road fires,
            // and a limit of 0 never fires.
            if (alertHost != null && result.limitKmh > 0 && lastFixSpeedKmh > result.limitKmh) {
                alertHost.getAlertManager().fireSpeedLimitAlert(lastFixSpeedKmh, result.limitKmh);
            }
        }));
        speedCameraDetector.setResultListener(alert -> mainHandler.post(() -> {
            // The home row gets every result, including null or inactive ones; the alerts get only
            // active cameras.
            if (!destroyed && homeRows != null) homeRows.onSpeedCameraAlert(alert); // home speedometer
            if (destroyed || alertHost == null || alert == null || !alert.isActive) return;
            // Cameras are keyed by their coordinates; an unknown maximum speed is passed as -1.
            alertHost.getAlertManager().fireSpeedCameraAlert(alert.lat + "," + alert.lon,
                    alert.maxspeed != null
                            ? com.renvaren.dmdplayground.map.SpeedLimitDetector.parseMaxSpeedValueKmh(alert.maxspeed)
                            : -1);
        }));
    }

    /** The .map files the map shows now (empty before the offline layers are in). */
    private List<org.oscim.tiling.source.mapfile.MapFileTileSource> shownOfflineMapSources() {
        // The peek call, unlike getMapFileManager, does not create the offline layers, so this
        // never loads maps as a side effect.
        com.renvaren.dmdplayground.map.offline.MapFileManager mfm =
                mapModule != null && mapModule.getLayerManager() != null
                        ? mapModule.getLayerManager().peekMapFileManager() : null;
        return mfm != null ? mfm.getTileSources()
                : java.util.Collections.<org.oscim.tiling.source.mapfile.MapFileTileSource>emptyList();
    }

    private com.renvaren.dmdplayground.map.MapSettingsPages mapSettingsPages;

    /** The map settings pages (other elements, warnings, scale, trip reset). */
    private com.renvaren.dmdplayground.map.MapSettingsPages mapSettingsPages() {
        // Built on first use and kept.
        if (mapSettingsPages == null) {
            mapSettingsPages = new com.renvaren.dmdplayground.map.MapSettingsPages(activity,
                    this::pushSettingsPage, this::popSettingsPage, () -> mapModule, () -> navigationVoiceManager);
        }
        return mapSettingsPages;
    }

    /** Map settings -> offline maps: the catalogue; a map that lands is put on the map at once. */
    private void openOfflineMaps() {
        // The catalogue page needs the download manager that this call creates.
        ensureRoutingContext();
        com.renvaren.dmdplayground.map.views.offline_maps_settings page =
                new com.renvaren.dmdplayground.map.views.offline_maps_settings(activity, mapDataStore,
                        routingMapDownloadManager);
        page.setListener(new com.renvaren.dmdplayground.map.views.offline_maps_settings.OfflineMapsListener() {
            @Override
            public void onBackTap() {
                // The page is destroyed before it is popped.
                page.onDestroy();
                popSettingsPage();
            }

            @Override
            public void onMapDownloaded(com.renvaren.dmdplayground.map.offline.MapServerEntry entry) {
                // A finished download is put on the map at once.
                reloadOfflineMaps();
                // Only an open map settings page has its count updated.
                if (mapSettings != null) mapSettings.updateOfflineMapsCount(mapDataStore.getLoadedMapCount());
            }
        });
        pushSettingsPage(page.getView());
    }

    /** Loads the enabled offline maps again (the first load creates the offline layers). */
    private void reloadOfflineMaps() {
        if (destroyed || mapModule == null || mapModule.getLayerManager() == null) return;
        // An existing manager reloads, otherwise asking for it creates the offline layers.
        com.renvaren.dmdplayground.map.offline.MapFileManager mfm = mapModule.getLayerManager().peekMapFileManager();
        if (mfm != null) mfm.reload();
        else mapModule.getLayerManager().getMapFileManager();
        // Auto POI and the camera databases follow the set of loaded maps.
        if (autoPoiManager != null) autoPoiManager.setPoiFiles(offlinePoiFiles());
        if (speedCameraDetector != null) speedCameraDetector.reloadDatabases(); // a new map's cameras
    }

    /** The POI databases that came with the enabled offline maps, for Auto POI. */
    private List<java.io.File> offlinePoiFiles() {
        List<java.io.File> files = new ArrayList<>();
        java.io.File root = com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(activity);
        for (com.renvaren.dmdplayground.map.offline.DownloadedMapEntry entry : mapDataStore.getLoadedMaps()) {
            // A map without a POI file on disk adds nothing.
            java.io.File poi = new java.io.File(root, entry.getPoiFileName());
            if (poi.isFile()) files.add(poi);
        }
        return files;
    }

    /** Map settings -> map overlays: switching a card on or off rebuilds the cards at once. */
    private void openMapOverlaySettings() {
        com.renvaren.dmdplayground.map.views.map_overlay_settings page =
                new com.renvaren.dmdplayground.map.views.map_overlay_settings(activity,
                        mapOverlayManager != null ? mapOverlayManager.getDynamicOverlays() : null);
        page.setListener(new com.renvaren.dmdplayground.map.views.map_overlay_settings.MapOverlaySettingsListener() {
            @Override
            public void onBackTap() {
                popSettingsPage();
            }

            @Override
            public void onOverlayToggled(String overlayId, boolean enabled) {
                if (mapOverlayManager != null) mapOverlayManager.onOverlayToggled(overlayId, enabled);
            }

            @Override
            public void onHideAllDisabled() {
                if (mapOverlayManager != null) mapOverlayManager.setHideAllOverlays(false);
            }
        });
        pushSettingsPage(page.getView());
    }

    private com.renvaren.dmdplayground.map.views.DistanceCirclesOverlay distanceCircles;

    /** The distance rings over the map (around the rider while following), on or off. */
    private void toggleDistanceCircles() {
        if (mapModule == null || mapModule.getMap() == null) return;
        // Built and added once; later calls only flip running.
        if (distanceCircles == null) {
            distanceCircles = new com.renvaren.dmdplayground.map.views.DistanceCirclesOverlay(activity);
            distanceCircles.setVtmMap(mapModule.getMap());
            distanceCircles.setFollowManager(mapModule.getFollowManager());
            layoutMaster.getPanel2().addView(distanceCircles, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        distanceCircles.setRunning(!distanceCircles.isRunning());
    }

    private void destroyMapOverlays() {
        // The clock tick stops first.
        mainHandler.removeCallbacks(overlayClockTick);
        com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementModeRequestListener(null);
        // Placement mode is static, so it is reset for the next instance.
        com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementMode(false);
        if (speedLimitDetector != null) speedLimitDetector.onDestroy();
        if (speedCameraDetector != null) speedCameraDetector.onDestroy();
        if (autoPoiManager != null) autoPoiManager.onDestroy();
        if (mapOverlayManager != null) mapOverlayManager.onDestroy();
    }

    // ==================== end MAP OVERLAYS ====================

    // ==================== HOME ====================

    private final home.HomeListener homeListener = new home.HomeListener() {
        @Override
        public void onAppShortcutTap(int slotIndex) {
            // Launches the slot's package; an empty slot gives no package and nothing starts.
            launchUserApp(homeModule.getAppShortcutsModule().getShortcutPackage(slotIndex));
        }

        @Override
        public void onAppShortcutLongPress(int slotIndex) {
            // A long press opens the picker for that slot.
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

        /** The Home settings page, at the pressed row. */
        @Override
        public void onRowLongPress(int sectionIndex) {
            // Settings open first, then the Home page is pushed over the root.
            openSettings();
            openHomeSettings(sectionIndex);
        }
    };

    /** Settings -> Home (at a row of the home shown, 0 for the top); each change rebuilds the rows. */
    private void openHomeSettings(int row) {
        // Home settings use the settings stack through a SettingsPage wrapper.
        homeRows.openSettings(new com.renvaren.dmdplayground.utils.SettingsPage(activity,
                this::pushSettingsPage, this::popSettingsPage), row, () -> {
            // Each change applies the rows again, then places the switcher row, since apply can
            // replace its slot.
            homeRows.apply();
            placeProfileSwitcherRow();
        });
    }

    /** The switcher row goes into the first row of the home shown that is set to "Profile Switcher". */
    private void placeProfileSwitcherRow() {
        // Rows 1 to 3; the first match wins and later matches get nothing.
        for (int row = 1; row <= 3; row++) {
            if (!HOME_ROW_PROFILE_SWITCHER.equals(homeRows.rowType(row))) continue;
            com.renvaren.dmdplayground.home.views.home_profile_switcher_row switcher =
                    homeModule.getProfileSwitcherRowModule();
            // No switcher module, no row.
            if (switcher == null) break;
            switcher.setListener(new com.renvaren.dmdplayground.home.views.home_profile_switcher_row.Listener() {
                @Override
                public void onProfileActivateRequested(int slotId) {
                    switchProfile(slotId);
                }

                @Override
                public void onSlotLongPress(int slotId) {
                    openProfileEditor(slotId);
                }
            });
            // Detached from a previous row first.
            detach(switcher.getView());
            homeModule.setSectionContent(row, switcher.getView());
            homeModule.setRowVisible(row, true);
            break;
        }
    }

    /** Picker for the app of one shortcut slot, over the home rows in panel 3. */
    private void showAppPicker(int slotIndex) {
        // Any open picker is closed first.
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
        // Covers panel 3 until a choice or cancel closes it.
        layoutMaster.getPanel3().addView(appPicker.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeAppPicker() {
        if (appPicker == null) return;
        detach(appPicker.getView());
        // Destroyed as well as detached.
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
            // The roadbook host toggles its generate panel.
            roadbookHost.toggleGeneratePanel();
        }

        @Override
        public void onMapSplitToggle() {
            // Same checks as any split request.
            setRoadbookSplit(!roadbookSplit);
        }

        /** The roadbook's theme is its inverted (night) paper. */
        @Override
        public void onRoadbookThemeToggle() {
            // The buttons' icon follows the paper after the toggle.
            roadbookModule.toggleInvertPaper();
            roadbookButtons.refreshThemeIcon(roadbookModule.isInvertPaper());
        }

        @Override
        public void onGlobalSettingsTap() {
            openSettings();
        }

        @Override
        public void onShutdownTap() {
            // Roadbook_Buttons draws no shutdown button, so nothing calls this.
        }

        @Override
        public void onOpenFile() {
            roadbookHost.toggleLoadPanel();
        }

        @Override
        public void onQuickMenuTap() {
            ModulesManager.this.onQuickMenuTap();
        }
    };

    /** The map joins the roadbook only when there is one and the roadbook's rules allow it. */
    private void setRoadbookSplit(boolean split) {
        // Turning on needs a map and the roadbook's permission; turning off always works.
        if (split && (mapModule == null || !roadbookModule.isMapAllowedByRules())) return;
        roadbookSplit = split;
        roadbookModule.setSplitMode(split);
        roadbookButtons.setMapSplitActive(split);
        // Only re-laid while the roadbook is shown.
        if (currentSection == SECTION_ROADBOOK) applySection();
    }

    private boolean isRoadbookSplitShown() {
        return currentSection == SECTION_ROADBOOK && roadbookSplit;
    }

    /** Opens a roadbook file (PDF, OpenRally GPX) in the roadbook section. */
    private void openRoadbook(File file) {
        // Loading happens before the split check, because the new file's rules decide.
        roadbookModule.loadFile(file);
        // A roadbook whose rules forbid the map ends the split.
        if (roadbookSplit && !roadbookModule.isMapAllowedByRules()) setRoadbookSplit(false);
        // Opens the roadbook section after loading.
        showSection(SECTION_ROADBOOK);
    }

    // ==================== SECTIONS ====================

    /** Reads which sections are on; the map section is always on. */
    private void loadSectionPrefs() {
        sectionEnabled[SECTION_HOME] = prefs.getBoolean("sections_home_enabled", true);
        // Map is set on here, whatever the prefs hold.
        sectionEnabled[SECTION_MAP] = true;
        sectionEnabled[SECTION_DEVICES] = prefs.getBoolean("sections_devices_enabled", true);
        sectionEnabled[SECTION_ROADBOOK] = prefs.getBoolean("sections_roadbook_enabled", true);
        // The count sizes the switcher: with Roadbook off it is 3.
        int count = 0;
        for (boolean on : sectionEnabled) if (on) count++;
        layoutMaster.setNavSectionCount(count);
        // When the current section was switched off, Map takes over.
        if (!sectionEnabled[currentSection]) currentSection = SECTION_MAP;
    }

    /**
     * Re-reads the section prefs and re-lays the sections if the set of sections changed; for the
     * sections settings page.
     */
    private void reloadSectionsFromPrefs() {
        // A clone, because loadSectionPrefs writes into the same array.
        boolean[] before = sectionEnabled.clone();
        loadSectionPrefs();
        // Re-laid only when the set of sections changed.
        if (!java.util.Arrays.equals(before, sectionEnabled)) applySection();
    }

    /** Switches the bottom menu to {@code section}; disabled or unknown sections are ignored. */
    private void showSection(int section) {
        // Disabled or out-of-range sections are ignored.
        if (section < 0 || section >= SECTION_COUNT || !sectionEnabled[section]) return;
        // Leaving Home closes its overlays, so they do not reappear later.
        if (section != SECTION_HOME) {
            closeAppPicker();
            closeAppList();
        }
        currentSection = section;
        applySection();
        // The devices section asks for the Bluetooth grant; a grant starts the clients.
        if (section == SECTION_DEVICES) activity.requestBluetoothPermission(); // devices section
    }

    /**
     * Puts the current section's views in place: its panel, then its top bar, its menu in
     * section 3, the switcher state and the speedo content.
     */
    private void applySection() {
        int s = currentSection;
        // Map shows panel 2 alone; its content is never moved.
        if (s == SECTION_MAP) {
            layoutMaster.setPanelsVisibility(false, true, false);
        } else {
            int panel = SECTION_PANELS[s];
            // Only panel 1 is told apart; every other section content goes into panel 3.
            FrameLayout target = panel == 1 ? layoutMaster.getPanel1() : layoutMaster.getPanel3();
            View content = sectionContents[s];
            // No content clears the panel.
            if (content == null) {
                layoutMaster.clearPanelContent(panel);
            } else if (content.getParent() != target) {
                // Moved only when it sits elsewhere, so re-applying the same section does not
                // re-add it.
                detach(content);
                layoutMaster.setPanelContent(panel, content);
            }
            // Panel 1 for the roadbook, panel 2 only in roadbook split, panel 3 for home and
            // devices. The roadbook with split on gives (true, true, false).
            layoutMaster.setPanelsVisibility(panel == 1, isRoadbookSplitShown(), panel == 3);
        }
        if (isRoadbookSplitShown()) layoutMaster.applyRoadbookSplitOrder();
        else layoutMaster.applyDefaultPanelOrder();
        // The value cards show over the full map only, not beside the roadbook.
        if (mapOverlayManager != null) mapOverlayManager.setMapFullSize(s == SECTION_MAP);
        // The chrome follows once the panels are in place.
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
        // Nothing to do when the same view is still in the bar, or when null is asked and null is
        // shown.
        if (shownTopBarView == view && (view == null || view.getParent() == bar)) return;
        // Only the view this class put there is removed; the lock badge stays.
        if (shownTopBarView != null && shownTopBarView.getParent() == bar) bar.removeView(shownTopBarView);
        // Recorded before adding, so the next call can compare.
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
        // Skips when the view is already the only child.
        if (view != null && view.getParent() == section3 && section3.getChildCount() == 1) return;
        // Anything else in section 3 is cleared.
        section3.removeAllViews();
        if (view != null) {
            detach(view);
            section3.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private static void detach(View view) {
        // A view without a ViewGroup parent is left as it is.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Fills bottom menu section 1. Landscape and the expanded portrait menu show one button per
     * enabled section; the collapsed portrait menu shows only the active section on the dome.
     */
    private void rebuildSectionSwitcher() {
        FrameLayout section1 = layoutMaster.getMenuSection1();
        // A switcher whose parent is no longer section 1 is replaced.
        if (sectionSwitcher == null || sectionSwitcher.getParent() != section1) {
            sectionSwitcher = new LinearLayout(activity);
            sectionSwitcher.setOrientation(LinearLayout.HORIZONTAL);
            sectionSwitcher.setClipChildren(false);
            sectionSwitcher.setClipToPadding(false);
            // Added after the dome LayoutMaster keeps at index 0, so the buttons draw over it.
            section1.addView(sectionSwitcher, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Filled from scratch on every call.
        sectionSwitcher.removeAllViews();

        // Collapsed only in portrait with the menu not expanded.
        boolean collapsed = layoutMaster.isPortraitMode() && !layoutMaster.isMainMenuExpanded();
        if (collapsed) {
            sectionSwitcher.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The collapsed dome shows the active section without the active underline.
            View button = createSectionButton(currentSection, false);
            int size = DisplayUtils.dp(56);
            sectionSwitcher.addView(button, new LinearLayout.LayoutParams(size, size));
            // Centred on the dome, which rises above the top edge of the bar.
            button.setTranslationX(DisplayUtils.dp(LayoutMaster.portraitActiveDiskXOffsetDp()));
            // Lifts the button so its centre sits on the dome: the drop minus half of the 56 dp
            // size.
            button.setTranslationY(DisplayUtils.dp(LayoutMaster.portraitActiveDiskDropDp()) - size / 2f);
            button.setOnTouchListener((v, ev) -> {
                int a = ev.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) layoutMaster.setPortraitActiveDomePressed(true);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                    layoutMaster.setPortraitActiveDomePressed(false);
                // Returns false, so the click listener still runs after the pressed state updates.
                return false;
            });
        } else {
            sectionSwitcher.setGravity(Gravity.CENTER);
            for (int s = 0; s < SECTION_COUNT; s++) {
                if (!sectionEnabled[s]) continue;
                // Equal weights share the width evenly.
                sectionSwitcher.addView(createSectionButton(s, true), new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        // The ring marks menu focus.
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
        // Only the expanded row marks an active section.
        boolean active = showActive && section == currentSection;
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setContentDescription(activity.getString(SECTION_TITLES[section]));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(SECTION_ICONS[section]);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // In the expanded row only the active icon is accent; on the collapsed dome the single
        // icon is always accent.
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
            // A radius of half the height gives a pill.
            pill.setCornerRadius(DisplayUtils.dp(3) / 2f);
            indicator.setBackground(pill);
            // INVISIBLE keeps the row, so the icons line up whether active or not.
            indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dp(24), DisplayUtils.dp(3));
            lp.topMargin = DisplayUtils.dp(4);
            cell.addView(indicator, lp);
        }

        // The tap goes to onSectionButtonTap with this section's index.
        cell.setOnClickListener(v -> onSectionButtonTap(section));
        DisplayUtils.applyTapFeedback(cell);
        return cell;
    }

    private void onSectionButtonTap(int section) {
        // A tap ends menu focus first.
        if (menuFocusActive) exitMenuFocus();
        boolean portrait = layoutMaster.isPortraitMode();
        // In portrait, a tap on the collapsed dome expands instead of switching.
        if (portrait && !layoutMaster.isMainMenuExpanded()) {
            // The collapsed dome opens the section list.
            setMainMenuExpanded(true);
            return;
        }
        // Tapping the section already shown does not re-apply it.
        if (section != currentSection) showSection(section);
        // In portrait the menu collapses again after a choice.
        if (portrait) setMainMenuExpanded(false);
    }

    private void setMainMenuExpanded(boolean expanded) {
        // Unchanged state does nothing, so no rebuild.
        if (layoutMaster.isMainMenuExpanded() == expanded) return;
        layoutMaster.setMainMenuExpanded(expanded);
        rebuildSectionSwitcher();
    }

    /** Next enabled section in {@code direction} (+1 / -1), wrapping around. */
    private void stepSection(int direction) {
        int s = currentSection;
        for (int i = 0; i < SECTION_COUNT; i++) {
            // SECTION_COUNT is added before the modulo, so -1 from 0 wraps to 3 instead of -1. On
            // Map with Devices off, +1 skips 2 and lands on Roadbook.
            s = (s + direction + SECTION_COUNT) % SECTION_COUNT;
            // With no other section on, the loop comes round to the current one and shows it
            // again.
            if (sectionEnabled[s]) {
                showSection(s);
                return;
            }
        }
    }

    /** The portrait quick-menu button is rebuilt by LayoutMaster on each switch to portrait. */
    private void attachPortraitQuickMenuButton() {
        ImageButton button = layoutMaster.getPortraitQuickMenuButton();
        // LayoutMaster may have none at the moment.
        if (button == null) return;
        button.setOnClickListener(v -> onQuickMenuTap());
        // Named for accessibility: it opens the settings.
        button.setContentDescription(activity.getString(R.string.app_settings_title));
    }

    /** Quick menu (arrow-up button of the section menus, portrait quick-menu button). */
    private void onQuickMenuTap() {
        // A tap ends menu focus before settings open.
        if (menuFocusActive) exitMenuFocus();
        openSettings();
    }

    // ==================== MENU SPEEDO ====================

    /** Value and unit read-out of the bottom menu (and of the speed overlay). */
    private final class MenuSpeedo {
        /**
         * Both parts are built once per read-out; show only changes text and colour.
         */
        final LinearLayout root;
        final TextView value;
        final TextView unit;

        MenuSpeedo(boolean overlay) {
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER);
            // The overlay version has side padding.
            if (overlay) root.setPadding(DisplayUtils.dp(16), 0, DisplayUtils.dp(16), 0);
            value = new TextView(activity);
            value.setTypeface(FontCache.getBold(activity));
            // 26 sp in the overlay and 30 sp in the menu.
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
            // Colours are set on every show, so a theme change shows at the next refresh.
            value.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
            unit.setTextColor(AppTheme.textSecondary());
            value.setText(valueText);
            unit.setText(unitText);
            // An empty unit hides the unit view.
            unit.setVisibility(TextUtils.isEmpty(unitText) ? View.GONE : View.VISIBLE);
        }
    }

    /** What the speedo shows in the current section ({@code speedo_content_<section>}). */
    private String currentSpeedoContent() {
        // SPEED when no choice was stored for this section.
        return prefs.getString("speedo_content_" + SECTION_KEYS[currentSection], "SPEED");
    }

    private static String speedoUnit(String content) {
        UnitUtils u = UnitUtils.getInstance();
        // Unknown contents and SPEED fall to the speed unit.
        switch (content) {
            case "TRIP_DISTANCE":    return u.getDistanceUnit();
            case "ALTITUDE":         return u.getAltitudeUnit();
            case "BEARING":          return "\u00B0";
            // The cardinal bearing shows its letters with no unit.
            case "BEARING_CARDINAL": return "";
            case "OBD_RPM":
            case "BMW_RPM":          return "rpm";
            case "OBD_COOLANT":      return u.getTemperatureUnitWithDegree();
            case "TPMS":
            case "BMW_TPMS":         return u.getPressureUnitLabel();
            default:                 return u.getSpeedUnit();
        }
    }

    /** The last fix the GPS listener had, for the speedo's GPS contents. */
    private Location speedoFix;

    /**
     * Shows the current section's speedo content in both read-outs; each fix refreshes them.
     * Without a reading (no fix yet; OBD, TPMS and BMW contents) the value shows "--".
     */
    private void refreshMenuSpeedo() {
        // Both read-outs show the same content, read fresh on every call.
        String content = currentSpeedoContent();
        String valueText = speedoValue(content, speedoFix);
        String unitText = speedoUnit(content);
        menuSpeedo.show(valueText, unitText);
        overlaySpeedo.show(valueText, unitText);
    }

    /** The GPS reading of a speedo content in the rider's units, or "--". */
    private String speedoValue(String content, Location fix) {
        UnitUtils u = UnitUtils.getInstance();
        // Trip distance comes from the GPS trip data, so it shows without a fix; metres go to km
        // first, as in 12500 m to 12.5.
        if ("TRIP_DISTANCE".equals(content)) return u.formatDistanceValue(gpsModule.getTripData().distance / 1000.0);
        // No fix yet: every other content shows "--".
        if (fix == null) return "--";
        switch (content) {
            case "SPEED":
                // Shown only when the fix carries a speed.
                return fix.hasSpeed() ? u.formatSpeedValue(
                        com.renvaren.dmdplayground.map.MapOverlayManager.shownSpeedKmh(fix)) : "--";
            case "ALTITUDE":
                // Mean-sea-level altitude when available, else ellipsoidal.
                return fix.hasAltitude() ? u.formatAltitudeValue(
                        com.renvaren.dmdplayground.utils.MslAltitude.getMslOrEllipsoidalMeters(fix)) : "--";
            case "BEARING":
                // Rounded whole degrees.
                return fix.hasBearing() ? String.valueOf(Math.round(fix.getBearing())) : "--";
            case "BEARING_CARDINAL":
                return fix.hasBearing() ? com.renvaren.dmdplayground.map.MapOverlayManager.bearingToCompass(
                        Math.round(fix.getBearing())) : "--";
            // OBD, TPMS and sync-box contents have no GPS value here.
            default:
                return "--";
        }
    }

    /** LayoutMaster builds and drops the speed overlay with orientation and locked mode. */
    private void attachOverlaySpeedo() {
        FrameLayout overlay = layoutMaster.getSpeedOverlay();
        // No overlay at the moment, or already attached: nothing to do.
        if (overlay == null || overlaySpeedo.root.getParent() == overlay) return;
        // Removed from a previous overlay first.
        detach(overlaySpeedo.root);
        overlay.addView(overlaySpeedo.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ==================== TOAST ====================

    /** Shows the app's toast card; safe from any thread. */
    public void popToast(String message) {
        // Same as the two-argument form with no second text.
        popToast(message, null);
    }

    /**
     * Shows the app's toast card with a first line and an optional second text, which is cut
     * with an ellipsis when too long. Either may be null. Safe from any thread.
     */
    public void popToast(String title, String message) {
        // Always posted, even on the main thread, so the card shows after the current work.
        mainHandler.post(() -> showToast(title, message));
    }

    private void showToast(String title, String message) {
        // Dropped, not queued, while in PiP or after teardown.
        if (destroyed || pipActive) return;
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);
        // Both parts empty: nothing to show.
        if (!hasTitle && !hasMessage) return;
        ensureToastCard();

        // With only a message, the message becomes the title: (null, "Saved") shows "Saved" as the
        // bold line with no second line.
        toastTitle.setText(hasTitle ? title : message);
        toastText.setText(hasTitle && hasMessage ? message : "");
        toastText.setVisibility(hasTitle && hasMessage ? View.VISIBLE : View.GONE);

        ViewGroup root = layoutMaster.getRootLayout();
        // Before the first layout the root width is 0, so the screen width stands in.
        int rootWidth = root.getWidth() > 0 ? root.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        // Portrait allows 86% of the width and landscape 50%; a 1080 px root gives 928 px in
        // portrait.
        int maxWidth = (int) (rootWidth * (layoutMaster.isPortraitMode() ? 0.86f : 0.5f));
        toastTitle.setMaxWidth(maxWidth);
        toastText.setMaxWidth(maxWidth);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) toastCard.getLayoutParams();
        int barBottom = layoutMaster.getTopBar().getBottom();
        // Placed 8 dp below the top bar; before layout, 48 dp stands in for the bar.
        lp.topMargin = (barBottom > 0 ? barBottom : DisplayUtils.dp(48)) + DisplayUtils.dp(8);
        toastCard.setLayoutParams(lp);

        // A running fade is cancelled before the new fade.
        toastCard.animate().cancel();
        // Only a hidden card fades from 0; a card already shown just updates its text and timer.
        if (toastCard.getVisibility() != View.VISIBLE) {
            toastCard.setAlpha(0f);
            toastCard.setVisibility(View.VISIBLE);
        }
        // Brought above views added after it.
        toastCard.bringToFront();
        toastCard.animate().alpha(1f).setDuration(TOAST_FADE_MS).start();
        // Restarts the 3.5 s timer.
        mainHandler.removeCallbacks(hideToastRunnable);
        mainHandler.postDelayed(hideToastRunnable, TOAST_DURATION_MS);
    }

    private void ensureToastCard() {
        // An existing card is restyled and reused.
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
        // Not clickable, so touches pass to the views below.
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
        // Starts hidden; showToast makes it visible.
        toastCard.setVisibility(View.GONE);
        // Added once to the root layout, under the top bar by its margin.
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
        // Nothing shown, nothing to hide.
        if (toastCard == null || toastCard.getVisibility() != View.VISIBLE) return;
        toastCard.animate().cancel();
        // GONE is set at the end of the fade.
        toastCard.animate().alpha(0f).setDuration(TOAST_FADE_MS)
                .withEndAction(() -> toastCard.setVisibility(View.GONE)).start();
    }

    private void hideToastNow() {
        // Cancels the pending hide and any running fade, then hides the card at once.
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
        // A tour already running is not started again.
        if (destroyed || tour != null) return;
        // Without force, a finished or skipped tour stays done.
        if (!force && prefs.getBoolean(PREF_TOUR_DONE, false)) return;

        tour = new first_run_tour(activity, tourHost);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutMaster.getRootLayout().addView(tour.getView(), lp);
        // Started during PiP, the view stays hidden until onExitPipMode.
        if (pipActive) tour.getView().setVisibility(View.GONE);

        // Back steps through the tour while it is shown.
        tourBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (tour != null) tour.handleBack();
            }
        };
        // Tied to the activity's lifecycle; removed again when the tour finishes.
        activity.getOnBackPressedDispatcher().addCallback(activity, tourBackCallback);

        // The map step needs to know whether any map was on the device at start.
        boolean hadMapsAtStart = !mapDataStore.getAllMaps().isEmpty();
        // The hub step only appears while signed out.
        boolean showHubStep = !hubSessionManager.isLoggedIn();
        tour.start(hadMapsAtStart, showHubStep);
        // Runs after start and asynchronously; the offer appears in the tour when the list
        // arrives.
        offerTourCountryMap();
    }

    /** The map step offers the catalogue's map of the device's country when it is not on the device. */
    private void offerTourCountryMap() {
        // Cleared first, so an old offer is not kept.
        tourOfferMap = null;
        // The English display name of the default locale's country is compared with the
        // catalogue's names; a locale with no country makes no offer.
        String country = java.util.Locale.getDefault().getDisplayCountry(java.util.Locale.ENGLISH);
        if (country.isEmpty()) return;
        com.renvaren.dmdplayground.map.offline.MapServerApi api = new com.renvaren.dmdplayground.map.offline.MapServerApi();
        api.fetchMapList(mapDataStore, new com.renvaren.dmdplayground.map.offline.MapServerApi.MapListCallback() {
            @Override
            public void onSuccess(List<com.renvaren.dmdplayground.map.offline.MapServerEntry> maps) {
                // The API is released once it has answered.
                api.onDestroy();
                for (com.renvaren.dmdplayground.map.offline.MapServerEntry e : maps) {
                    String name = com.renvaren.dmdplayground.map.offline.MapNames.display(e.getCountry());
                    // Skips maps already downloaded, and everything once the tour is gone.
                    if (tour == null || e.isDownloaded() || !name.equalsIgnoreCase(country)) continue;
                    tourOfferMap = e;
                    tour.setCountryOffer(name,
                            com.renvaren.dmdplayground.map.offline.DownloadedMapEntry.formatFileSize(e.getFilesize()));
                    // The first match only.
                    return;
                }
            }

            @Override
            public void onError(String message) {
                api.onDestroy();
            }
        });
    }

    /** The tour's country map goes into the map downloads; the toast card shows its progress. */
    private void downloadTourMap(com.renvaren.dmdplayground.map.offline.MapServerEntry entry) {
        // Builds the download manager if needed.
        ensureRoutingContext();
        String name = com.renvaren.dmdplayground.map.offline.MapNames.display(entry.getCountry());
        // Replaces the download manager's listener; progress shows as repeated toasts.
        routingMapDownloadManager.setListener(new com.renvaren.dmdplayground.map.offline.MapDownloadManager.DownloadListener() {
            @Override
            public void onProgressUpdate(com.renvaren.dmdplayground.map.offline.MapServerEntry map) {
                // A toast under the map's name, such as the downloading text followed by "42%".
                popToast(name, activity.getString(R.string.offline_maps_downloading) + " " + map.getDownloadProgress() + "%");
            }

            @Override
            public void onDownloadComplete(com.renvaren.dmdplayground.map.offline.MapServerEntry map, boolean wasUpdate) {
                // A finished map is loaded at once.
                reloadOfflineMaps();
            }

            @Override
            public void onDownloadError(com.renvaren.dmdplayground.map.offline.MapServerEntry map, int errorCode,
                                        String message) {
                popToast(name, message);
            }

            @Override
            public void onQueueChanged() {
            }

            @Override
            public void onDownloadsPausedForNetwork(int queuedCount) {
                popToast(name, activity.getString(R.string.download_paused_waiting_network));
            }
        });
        // Queued with the other downloads.
        routingMapDownloadManager.addToQueue(entry);
    }

    private final first_run_tour.TourHost tourHost = new first_run_tour.TourHost() {
        // UnitUtils already holds the new unit when these arrive.
        @Override public void onTourSpeedUnitChanged(boolean kmh) { refreshMenuSpeedo(); }
        // Each unit change redraws the speedo with the new unit.
        @Override public void onTourDistanceUnitChanged(boolean metric) { refreshMenuSpeedo(); }
        @Override public void onTourAltitudeUnitChanged(boolean meters) { refreshMenuSpeedo(); }
        @Override public void onTourTemperatureUnitChanged(boolean celsius) { refreshMenuSpeedo(); }
        @Override public void onTourPressureUnitChanged(String unit) { refreshMenuSpeedo(); }
        @Override public void onTourTimeFormatChanged(boolean use24h) { }

        @Override
        public void onTourDownloadCountry() {
            if (tourOfferMap != null) downloadTourMap(tourOfferMap);
        }

        @Override
        public void onTourChooseMapLater() {
            // Remembered until the tour ends, then acted on in onTourFinished.
            openOfflineMapsAfterTour = true;
        }

        @Override
        public void onTourRequestSection(int section) {
            // Section change from the tour; portrait collapses the menu.
            showSection(section);
            if (layoutMaster.isPortraitMode()) setMainMenuExpanded(false);
        }

        @Override
        public void onTourOpenHubSignIn() {
            // After the tour's own exit (which asks for the map section): signed out, the hub
            // shell opens on its sign-in screen.
            mainHandler.post(ModulesManager.this::navigateToHub);
        }

        @Override
        public void onTourFinished() {
            // Stored on finish or skip, so the tour does not start again without force.
            prefs.edit().putBoolean(PREF_TOUR_DONE, true).apply();
            tour = null;
            if (tourBackCallback != null) {
                tourBackCallback.remove();
                tourBackCallback = null;
            }
            // Opens settings, then map settings, then the catalogue, so back walks the same stack.
            if (openOfflineMapsAfterTour) { // Settings -> Map -> Offline maps
                openOfflineMapsAfterTour = false;
                openSettings();
                openMapSettings();
                openOfflineMaps();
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
        // Auto when nothing is stored.
        String mode = prefs.getString("bg_pip_mode", "auto");
        // Never wins over everything else.
        if ("never".equals(mode)) return false;
        if ("always".equals(mode)) return true;
        // Auto needs nav_pip_enabled (default true) and a navigation or recording running.
        return prefs.getBoolean("nav_pip_enabled", true) && (isNavigating || isRecording);
    }

    /** Hides what this class draws over the chrome before LayoutMaster hides the chrome itself. */
    public void prepareForPipMode() {
        // Set first, so toasts arriving during the transition are dropped.
        pipActive = true;
        hideToastNow();
        if (menuFocusActive) exitMenuFocus();
        // The expanded portrait menu collapses before PiP.
        if (layoutMaster.isMainMenuExpanded()) setMainMenuExpanded(false);
        if (tour != null) tour.getView().setVisibility(View.GONE);
    }

    /** Restores the overlays after picture-in-picture; also called on every plain resume. */
    public void onExitPipMode() {
        pipActive = false;
        // The tour shows again if it was running.
        if (tour != null) tour.getView().setVisibility(View.VISIBLE);
        // LayoutMaster may have rebuilt the speed overlay.
        attachOverlaySpeedo();
    }

    /**
     * Pushes the current turn instruction to the PiP banner: its icon, the distance to it and the
     * road. Without navigation the banner is cleared (MainActivity hides it in PiP when there is
     * no distance).
     */
    public void refreshPipNavOverlay() {
        // Read once, since onNavProgress can replace it.
        com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.GpxProgressResult r = lastNavResult;
        // Without a navigation or an instruction, the banner is cleared with nulls.
        if (!navigating || r == null || r.nextInstructionName == null) {
            activity.updatePipNavOverlay(null, null, null);
            return;
        }
        android.graphics.drawable.Drawable icon =
                InstructionIconGenerator.getIcon(activity, r.nextInstructionName, 48);
        // The distance in the rider's units and the road name.
        activity.updatePipNavOverlay(icon, UnitUtils.getInstance().formatDistance(r.distToNextInstructionKm),
                r.nextInstructionRoadName);
    }

    // ==================== KEYS ====================

    /** Roadbook keys go first while the roadbook is shown. */
    public boolean handleRoadbookKey(KeyEvent event) {
        // Only on the roadbook, and not while the section menu has focus.
        if (destroyed || currentSection != SECTION_ROADBOOK || menuFocusActive) return false;
        // Keys typed into text or from the on-screen keyboard stay with the system.
        if (!isRemoteKeySource(event)) return false;
        int keyCode = event.getKeyCode();
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // The dispatcher repeats held keys itself, so system repeats are only swallowed.
                if (event.getRepeatCount() > 0) return roadbookKeyPrefs.lookupAction(keyCode) != null;
                // Down goes to the roadbook's action dispatcher.
                return roadbookModule.getActionDispatcher().onKeyDown(keyCode);
            case KeyEvent.ACTION_UP:
                // Up goes to the dispatcher too.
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
        // Multiple and other actions are left to the system.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        if (!isRemoteKeySource(event)) return false;
        int keyCode = event.getKeyCode();
        // Built-in buttons are always taken, bound or not.
        if (isDeviceButtonKey(keyCode)) {
            // Both handlers time long presses themselves, so system repeats are only swallowed.
            if (action == KeyEvent.ACTION_UP) deviceButtonsHandler.onKeyUp(keyCode);
            else if (event.getRepeatCount() == 0) deviceButtonsHandler.onKeyDown(keyCode);
            // Taken even for ignored repeats, so the system does not act on them.
            return true;
        }
        // Keys the generic map does not know are left to the system.
        if (!isGenericRemoteKey(keyCode)) return false;
        if (action == KeyEvent.ACTION_UP) remoteKeyHandler.onKeyUp(keyCode);
        else if (event.getRepeatCount() == 0) remoteKeyHandler.onKeyDown(keyCode);
        // Down, repeats and up are all taken.
        return true;
    }

    /**
     * Keeps D-pad and Enter keys of a configured remote away from the system's focus navigation
     * when no handler took them.
     */
    public boolean shouldSwallowDefaultNavKey(KeyEvent event) {
        // Only D-pad keys and the two Enter keys are candidates.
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
        // Keys from text fields or the virtual keyboard are never swallowed.
        if (!isRemoteKeySource(event)) return false;
        // In menu focus, or with any mapping on the key map, these keys never reach focus
        // navigation.
        return menuFocusActive || remoteKeyHandler.getKeyMap().hasAnyMapping();
    }

    /** Keys typed into a text field, or sent by the on-screen keyboard, stay with the system. */
    private boolean isRemoteKeySource(KeyEvent event) {
        // The virtual keyboard is never a remote.
        if (event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD) return false;
        // Any key while a text field has focus stays with the system.
        return !(activity.getCurrentFocus() instanceof EditText);
    }

    private static boolean isDeviceButtonKey(int keyCode) {
        // Linear search over the built-in key list.
        for (int k : DeviceButtonsMap.ALL_KEYS) if (k == keyCode) return true;
        return false;
    }

    /**
     * True for keys bound in the generic remote's key map, and for the plain arrow keys when a
     * map exists without pan keys (the handler pans on them then).
     */
    private boolean isGenericRemoteKey(int keyCode) {
        // The current key map, which useRemoteKeyMap may have swapped.
        RemoteKeyMap map = remoteKeyHandler.getKeyMap();
        // Both lookup slots, 1 and 2, are checked.
        if (map.findFunctionForKey(keyCode, 1) != null || map.findFunctionForKey(keyCode, 2) != null) {
            return true;
        }
        // A pan function counts as bound when its key code is above 0.
        boolean panMapped = map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_UP) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_DOWN) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_LEFT) > 0
                || map.getMappedKey(RemoteKeyMap.Function.MAP_PAN_RIGHT) > 0;
        // A remote with only zoom keys bound lets plain arrows through to the handler for panning;
        // once any pan key is bound, unbound arrows are left to the system.
        return map.hasAnyMapping() && !panMapped && isArrowKey(keyCode);
    }

    private static boolean isArrowKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    private void runDeviceButtonFunction(int keyCode, int functionId, boolean isLong) {
        // Function ids come from the buttons map.
        switch (functionId) {
            case DeviceButtonsMap.FN_DO_NOTHING:
                return;
            case DeviceButtonsMap.FN_TOGGLE_SCREEN_TOUCH:
                setTouchLocked(!touchLocked);
                return;
            case DeviceButtonsMap.FN_START_USER_APP:
                // Short and long presses can start different apps.
                launchUserApp(isLong ? deviceButtonsMap.getUserAppPkgLong(keyCode)
                        : deviceButtonsMap.getUserAppPkg(keyCode));
                return;
            case DeviceButtonsMap.FN_MAP_ZOOM_IN: // devices section
                onMapZoomIn();
                return;
            case DeviceButtonsMap.FN_MAP_ZOOM_OUT:
                onMapZoomOut();
                return;
            // Unknown ids only log.
            default:
                // The selectable ids other than the ones above have no function named in the app.
                Log.w(TAG, "Device button " + keyCode + ": no function " + functionId);
        }
    }

    private void launchUserApp(String pkg) {
        // An empty package does nothing.
        if (TextUtils.isEmpty(pkg)) return;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        // A package without a launcher activity gives no intent and is ignored.
        if (launch == null) return;
        // New task, since the app is started from outside its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "User app not startable: " + pkg);
        }
    }

    /** Runs a quick action by id (QuickActionStore ids). */
    private void runQuickAction(String actionId) {
        // Camera ids are tried first; an id they handle does not reach the switch.
        if (actionId == null || runCameraQuickAction(actionId)) return; // devices section
        com.renvaren.dmdplayground.map.MapFollowManager follow =
                mapModule != null ? mapModule.getFollowManager() : null;
        switch (actionId) {
            case QuickActionStore.ACTION_TOGGLE_SCREEN_TOUCH: setTouchLocked(!touchLocked); break;
            case QuickActionStore.FIXED_ACTION_HELP_ME: // hub groups
                // Toggles the rider's help flag in the active group.
                groupSessionManager.setNeedsHelp(!groupSessionManager.isNeedsHelp());
                break;
            case QuickActionStore.ACTION_TOGGLE_FOLLOW: onMapFollowToggle(); break;
            case QuickActionStore.ACTION_TOGGLE_AUTO_ZOOM:
                // Needs the follow manager; without a map nothing happens.
                if (follow != null) follow.setAutoZoomEnabled(!follow.isAutoZoomEnabled());
                break;
            case QuickActionStore.ACTION_TOGGLE_USER_SPEED: {
                // A new settings object per toggle; it reads and writes the stored flag.
                com.renvaren.dmdplayground.alerts.WarningSettings ws =
                        new com.renvaren.dmdplayground.alerts.WarningSettings(activity);
                ws.setUserSpeedMasterEnabled(!ws.isUserSpeedMasterEnabled());
                break;
            }
            case QuickActionStore.ACTION_QUICK_SAVE_LOCATION: quickSaveLocation(); break;
            case QuickActionStore.ACTION_TOGGLE_DISTANCE_CIRCLES: toggleDistanceCircles(); break;
            case QuickActionStore.ACTION_TRIP_RESET: gpsModule.resetTrip(); break;
            case QuickActionStore.ACTION_TRIP_SWITCH: gpsModule.toggleTrip(); break;
            case QuickActionStore.ACTION_TOGGLE_NAV_VOICE:
                navigationVoiceManager.setEnabled(!navigationVoiceManager.isEnabled());
                break;
            case QuickActionStore.ACTION_TOGGLE_MAP_THEME: mapSettingsPages().toggleMapTheme(); break;
            case QuickActionStore.ACTION_TOGGLE_ESRI_SATELLITE: { // map pages
                com.renvaren.dmdplayground.map.OnlineLayerManager online = hubSync.getOnlineLayerManager();
                String esri = com.renvaren.dmdplayground.map.OnlineLayerManager.ESRI_SATELLITE;
                // Switches the active raster to the satellite layer, or away from it when it is
                // already active.
                online.setActiveRaster(esri.equals(online.getActiveRaster()) ? "" : esri);
                break;
            }
            case QuickActionStore.ACTION_TOGGLE_APP_THEME:
                // Flips between dark and light by the current look; recreates only when the mode
                // actually changed.
                if (AppTheme.setMode(activity, AppTheme.isLight() ? AppTheme.MODE_DARK : AppTheme.MODE_LIGHT)) {
                    activity.recreate();
                }
                break;
            case QuickActionStore.ACTION_MEDIA_NEXT: sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT); break;
            case QuickActionStore.ACTION_MEDIA_PLAY_PAUSE: sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); break;
            case QuickActionStore.ACTION_GO_TO_DEVICE_HOME:
                // Opens the device's home screen in a new task.
                activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case QuickActionStore.ACTION_CLOSE_DMD2: activity.finish(); break;
            case QuickActionStore.ACTION_GPX_RECORDER: // recording
                // Settings open first, so the recorder page has a stack to push onto.
                openSettings();
                recorderController.openRecorder();
                break;
            case QuickActionStore.ACTION_CAT_CLOSURES: toggleCatalunyaLayer(true); break; // regional alerts
            case QuickActionStore.ACTION_CAT_DANGER_MAP: toggleCatalunyaLayer(false); break;
            case QuickActionStore.FIXED_ACTION_FINISH_NAVIGATION: stopNavigation(); break; // navigation
            case QuickActionStore.FIXED_ACTION_CHANGE_ROUTING_PROFILE: showNavProfilePicker(); break;
            case QuickActionStore.FIXED_ACTION_INVERT_DIRECTION:
            // Both use the via-point rerouting.
            case QuickActionStore.FIXED_ACTION_SKIP_NEXT_ROUTE_POINT: rerouteNavigation(actionId); break;
            case QuickActionStore.FIXED_ACTION_VIEW_ACTIVE_GROUP: activeGroupButtonListener.onTap(); break;
            // The BMW Sync Box's sensor panel is its row in the devices section.
            case QuickActionStore.FIXED_ACTION_BMW_SENSOR_DETAILS: showSection(SECTION_DEVICES); break;
            case QuickActionStore.FIXED_ACTION_TOGGLE_MAP_HOME: toggleMapSection(SECTION_HOME); break;
            case QuickActionStore.FIXED_ACTION_TOGGLE_MAP_DEVICES: toggleMapSection(SECTION_DEVICES); break;
            case QuickActionStore.FIXED_ACTION_TOGGLE_MAP_ROADBOOK: toggleMapSection(SECTION_ROADBOOK); break;
            default:
                // Hillshading, precipitation, offline content, tilt map and the Portugal and
                // Victoria maps have no layer or switch in the app.
                Log.w(TAG, "Quick action without a function: " + actionId);
        }
    }

    /** From the map to {@code section}, from any other section to the map. */
    private void toggleMapSection(int section) {
        // From Map, TOGGLE_MAP_HOME shows Home; from Home or Roadbook it shows Map.
        showSection(currentSection == SECTION_MAP ? section : SECTION_MAP);
    }

    /** The last fix saved as a location (as a shared one is), named by its coordinates. */
    private void quickSaveLocation() {
        Location fix = gpsModule.getLastLocation();
        // Without a fix only a toast shows.
        if (fix == null) {
            popToast(activity.getString(R.string.nav_no_gps));
            return;
        }
        // Named by six-decimal coordinates, with no address.
        saveIncomingLocation(fix.getLatitude(), fix.getLongitude(), String.format(java.util.Locale.US, "%.6f, %.6f",
                fix.getLatitude(), fix.getLongitude()), null);
    }

    /** A media key (down and up) to the player that has the media session. */
    private void sendMediaKey(int keyCode) {
        // The system audio service takes media keys for the active session.
        android.media.AudioManager audio = activity.getSystemService(android.media.AudioManager.class);
        // Down and up together form one press.
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    // ── RemoteKeyHandler.ActionListener ──

    /** A key without a function in the remote's map runs its binding in the buttons map, if it has one. */
    @Override
    public void onShortPress(int keyCode) {
        // Only built-in buttons have a fallback; other keys are dropped.
        if (!isDeviceButtonKey(keyCode)) return;
        String action = deviceButtonsMap.getShortAction(keyCode);
        // A stored quick action wins over the function id.
        if (!action.isEmpty()) runQuickAction(action);
        else runDeviceButtonFunction(keyCode, deviceButtonsMap.getShortFunction(keyCode), false);
    }

    /** In menu focus, any key other than the focus keys confirms the section and ends focus. */
    @Override
    public void onAnyKeyPress(int keyCode, boolean longPress) {
        // Ends focus on the first other short press; long presses and the focus keys keep it.
        if (menuFocusActive && !longPress && !isMenuFocusKey(keyCode)) exitMenuFocus();
    }

    @Override
    public void onLongPressMenuSelector() {
        // The same long press enters and leaves focus.
        if (menuFocusActive) exitMenuFocus();
        else enterMenuFocus();
    }

    @Override
    public void onLongPressTouchLock() {
        setTouchLocked(!touchLocked);
    }

    /** The remote's menu: the quick actions the rider keeps shown, then the fixed ones not hidden; a pick runs it. */
    @Override
    public void onLongPressCancel(String deviceName) {
        // Read fresh on every long press.
        QuickActionStore store = new QuickActionStore(activity);
        // Copied, so adding the fixed actions does not change the store's list.
        List<String> ids = new ArrayList<>(store.getOrder());
        // Fixed actions come after the ordered ones unless hidden.
        for (String id : QuickActionStore.getFixedActions()) if (!store.isActionHidden(id)) ids.add(id);
        List<String> labels = new ArrayList<>();
        for (String id : ids) labels.add(QuickActionStore.getDisplayName(id, activity));
        new com.renvaren.dmdplayground.views.Dialogs(activity).showCenteredListOverlay(layoutMaster.getRootLayout(),
                deviceName, labels, index -> {
                    // Indexes match ids, because the labels were built in the same order.
                    if (index >= 0) runQuickAction(ids.get(index));
                });
    }

    @Override
    public void onMapCancelNav() {
        stopNavigation();
    }

    /** Follow off as a drag ends it (its mode kept for the way back), on as the follow button's tap. */
    @Override
    public void onMapFollowToggle() {
        com.renvaren.dmdplayground.map.MapFollowManager follow = mapModule != null ? mapModule.getFollowManager() : null;
        // Without a map nothing toggles.
        if (follow == null) return;
        if (follow.getCurrentMode() == com.renvaren.dmdplayground.map.MapFollowManager.FollowMode.NOT_FOLLOWING) {
            // From not following, follow mode turns on again.
            follow.cycleFollowMode(true);
        } else {
            // Any other mode ends following as a drag would.
            follow.onUserMapInteraction("remote follow toggle");
        }
    }

    @Override
    public void onNavigateUp() {
        // Up and down always pan, even in menu focus.
        panMapByKey("U3");
    }

    @Override
    public void onNavigateDown() {
        panMapByKey("D3");
    }

    @Override
    public void onNavigateLeft() {
        // In menu focus, left and right step through sections instead of panning.
        if (menuFocusActive) stepSection(-1);
        else panMapByKey("L3");
    }

    @Override
    public void onNavigateRight() {
        if (menuFocusActive) stepSection(1);
        else panMapByKey("R3");
    }

    /** Pan key source tag; a tap pans PAN_KEY_MIN_MS, a held key's repeats keep the pan going. */
    private static final String PAN_KEY_SOURCE = "remote pan key";
    private static final long PAN_KEY_MIN_MS = 400;

    /** A pan key pans the map as the joystick at level 3 in its direction, until released. */
    private void panMapByKey(String joy) {
        // Tags the pan with PAN_KEY_SOURCE, so only the release of a pan key stops it.
        if (mapJoystick != null) mapJoystick.processJoy(joy, PAN_KEY_SOURCE, PAN_KEY_MIN_MS);
    }

    @Override
    public void onKeyRelease(int keyCode) {
        // Stops only a pan started by keys; a joystick pan from a remote continues.
        if (mapJoystick != null && PAN_KEY_SOURCE.equals(mapJoystick.getPanSource())) mapJoystick.requestStop();
    }

    @Override
    public void onMapZoomIn() {
        // Without a map the zoom key does nothing.
        if (getMapModule() != null) getMapModule().zoomIn(); // remote keys
    }

    @Override
    public void onMapZoomOut() {
        if (getMapModule() != null) getMapModule().zoomOut(); // remote keys
    }

    @Override
    public boolean isMenuFocusActive() {
        return menuFocusActive;
    }

    @Override
    public boolean isMapZoomActive() {
        // Zoom keys count as map zoom only in the Map section with a map.
        return currentSection == SECTION_MAP && getMapModule() != null;
    }

    @Override
    public void onDoubleTap(int button) {
        // The remote's double-tap binding names a quick action, run like any other.
        runQuickAction(remoteKeyHandler.getKeyMap().getDoubleTapAction(button));
    }

    /** Pan left/right and zoom keys, which the handler routes to the menu while it has focus. */
    private boolean isMenuFocusKey(int keyCode) {
        RemoteKeyMap map = remoteKeyHandler.getKeyMap();
        // Only slot 2 of the key map is checked here.
        RemoteKeyMap.Function f = map.findFunctionForKey(keyCode, 2);
        if (f == RemoteKeyMap.Function.MAP_PAN_LEFT || f == RemoteKeyMap.Function.MAP_PAN_RIGHT
                || f == RemoteKeyMap.Function.MAP_ZOOM_IN || f == RemoteKeyMap.Function.MAP_ZOOM_OUT) {
            return true;
        }
        // Plain left and right always count as focus keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** Section menu focus: left/right step through the sections, shown with a ring. */
    private void enterMenuFocus() {
        // Set before the rebuild, so the switcher draws the ring.
        menuFocusActive = true;
        // Portrait expands the menu, so every section is visible while stepping.
        if (layoutMaster.isPortraitMode()) layoutMaster.setMainMenuExpanded(true);
        rebuildSectionSwitcher();
    }

    private void exitMenuFocus() {
        menuFocusActive = false;
        // Portrait collapses the menu again.
        if (layoutMaster.isPortraitMode()) layoutMaster.setMainMenuExpanded(false);
        rebuildSectionSwitcher();
    }

    // ==================== TOUCH ====================

    /** Injected touches (automation apps) are dropped while the guard enforces (unlicensed). */
    public boolean shouldBlockInjectedTouch(MotionEvent event) {
        // Null guard, because touches can arrive before initLicence has run.
        return inputInjectionGuard != null && inputInjectionGuard.shouldBlockTouch(event);
    }

    /** Touch lock: every gesture is blocked except one that starts on the lock badge. */
    public boolean shouldBlockScreenTouch(MotionEvent event) {
        // Decided once per gesture, so a lock change in the middle of a gesture does not cut it in
        // half.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Locked and not on the badge: the whole gesture is blocked.
            blockingGesture = touchLocked && !isOnView(lockBadge, event);
        }
        // Moves and ups follow the decision made at down.
        return blockingGesture;
    }

    private static boolean isOnView(View view, MotionEvent event) {
        // Hidden or missing views never match.
        if (view == null || !view.isShown()) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = event.getRawX();
        float y = event.getRawY();
        // Screen coordinates on both sides; the right and bottom edges are exclusive.
        return x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight();
    }

    /**
     * Touch lock (remote long press, device button, quick action). While locked, the bottom menu
     * gives way to the speed overlay (LayoutMaster locked mode) and the top bar shows the lock
     * badge, whose tap unlocks.
     */
    private void setTouchLocked(boolean locked) {
        // Unchanged state does nothing.
        if (touchLocked == locked) return;
        touchLocked = locked;
        if (locked) {
            // The bottom menu goes away while locked.
            if (menuFocusActive) exitMenuFocus();
            else setMainMenuExpanded(false);
        }
        // LayoutMaster switches to its locked layout.
        layoutMaster.setLockedMode(locked);
        // Re-attached after the mode change, which can come with a new speed overlay.
        attachOverlaySpeedo();
        showLockBadge(locked);
    }

    private void showLockBadge(boolean show) {
        // The badge lives in the top bar.
        FrameLayout bar = layoutMaster.getTopBar();
        if (!show) {
            if (lockBadge != null) detach(lockBadge);
            return;
        }
        // Built once; its tap is the only unlock by touch.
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
        // Moved if it was already in the bar.
        detach(lockBadge);
        // Added last, so it sits above the section bar at index 0.
        bar.addView(lockBadge, lp);
    }

    // ==================== PERMISSIONS ====================

    /**
     * Result of the activity-recognition prompt, asked when the background setting
     * {@code bg_activity_recognition_enabled} is switched on; a refusal switches it off again.
     */
    public void onActivityRecognitionPermissionResult(boolean granted) {
        // The stored flag follows the answer, granted or not.
        prefs.edit().putBoolean("bg_activity_recognition_enabled", granted).apply();
    }

    public void onBluetoothPermissionGranted() {
        // startDeviceClients runs only once, however many grants arrive.
        startDeviceClients(); // devices section
    }

    // ==================== LICENCE ====================

    /**
     * Opens the in-app purchase sheet: one choice per subscription whose details Play returned,
     * with its price. False when billing is not available (no store, nothing loaded), so
     * LicensePurchaseFlow falls back to the DMD2 app or the store listing.
     */
    public boolean showPlayPurchaseSheet() {
        // Refused after teardown, or when billing cannot sell.
        if (destroyed || billingManager == null || !billingManager.isPurchaseAvailable()) return false;
        List<com.android.billingclient.api.ProductDetails> products = new ArrayList<>();
        // Only products with loaded details are offered.
        if (billingManager.getSubs6() != null) products.add(billingManager.getSubs6());
        if (billingManager.getSubs12() != null) products.add(billingManager.getSubs12());
        List<String> labels = new ArrayList<>();
        for (com.android.billingclient.api.ProductDetails pd : products) {
            String price = billingManager.priceOf(pd);
            // Without a price the name alone is shown.
            labels.add(TextUtils.isEmpty(price) ? pd.getName() : pd.getName() + "  " + price);
        }
        new Dialogs(activity).showCenteredListOverlay(lockHost(), activity.getString(R.string.app_settings_license),
                labels, index -> {
                    // The index is checked against the product list.
                    if (index >= 0 && index < products.size()) {
                        billingManager.launchPurchase(activity, products.get(index));
                    }
                });
        // True tells the caller the sheet is shown.
        return true;
    }

    /** Back from an external purchase hand-off: ask the licence server and Play again. */
    public void recheckLicenseNow() {
        // Before initLicence nothing to check.
        if (licenseChecker == null) return;
        // Asks the licence server again with the hub email.
        licenseChecker.forceCheck(hubSessionManager.getUserEmail());
        billingManager.refresh();
    }

    // ── Licence part: checker, lock, injection guard, billing ──

    /**
     * Builds the licence checker and runs its start check with the hub account's email. While
     * unlicensed the lock covers the app and the injection guard enforces; a licensed result
     * removes the lock (LicenseLockView does that itself) and stops the guard.
     */
    private void initLicence() {
        // Runs last in the constructor. onResume and onDestroy use billingManager,
        // inputInjectionGuard and licenseLockView without null checks, so this call must stay
        // there.
        licenseChecker = new com.renvaren.dmdplayground.license.LicenseChecker(activity);
        // Every licence change goes through onLicenseStateChanged.
        licenseChecker.setCallback((licensed, productId, purchaseType, isDmdDevice) ->
                onLicenseStateChanged(licensed));

        inputInjectionGuard = new com.renvaren.dmdplayground.utils.InputInjectionGuard(activity, licenseChecker);
        // Attached to the content frame, so it covers everything.
        inputInjectionGuard.attach(lockHost());

        billingManager = new com.renvaren.dmdplayground.license.BillingManager(activity, licenseChecker);
        billingManager.getReporter().setEmailSupplier(hubSessionManager::getUserEmail);
        // No token is supplied while signed out.
        billingManager.getReporter().setTokenSupplier(() ->
                hubSessionManager.isLoggedIn() ? hubSessionManager.getToken() : "");
        billingManager.addListener(new com.renvaren.dmdplayground.license.BillingManager.Listener() {
            @Override
            public void onPurchaseFailed(String errorMessage) {
                if (!destroyed && !TextUtils.isEmpty(errorMessage)) popToast(errorMessage);
            }
        });
        // Billing starts before pending reports are replayed.
        billingManager.start();
        // Sends reports that were waiting from earlier runs.
        billingManager.getReporter().replayPending();

        licenseLockView = new com.renvaren.dmdplayground.license.LicenseLockView(
                activity, licenseChecker, hubSessionManager);
        licenseLockView.setListener(new com.renvaren.dmdplayground.license.LicenseLockView.Listener() {
            @Override
            public void onRequestHubLogin() {
                // The hub sign-in opens with the hub shell (navigateToHub).
                navigateToHub();
            }

            @Override
            public void onRequestHubLicenseCheck() {
                licenseChecker.forceCheck(hubSessionManager.getUserEmail());
            }
        });
        // The lock is attached before the start check; a licensed result later removes it.
        if (!licenseChecker.isLicensed()) licenseLockView.attach(lockHost());
        // Recording uploads follow the licence state from the start.
        recordingUploadManager.setLicensed(licenseChecker.isLicensed()); // recording (issue 11)
        hubSync.setLicensed(licenseChecker.isLicensed()); // hub uploads and syncs (issue 6)
        // The start check runs with the hub email.
        licenseChecker.checkOnStart(hubSessionManager.getUserEmail());
    }

    /** The activity's content frame: the lock and the guard's shield cover the whole app. */
    private ViewGroup lockHost() {
        // Android's content frame, above every panel of the layout.
        return activity.findViewById(android.R.id.content);
    }

    private void onLicenseStateChanged(boolean licensed) {
        if (destroyed) return;
        // The guard re-reads the licence first.
        inputInjectionGuard.refresh();
        // Recording uploads follow the new state.
        recordingUploadManager.setLicensed(licensed); // recording (issue 11)
        hubSync.setLicensed(licensed); // hub uploads and syncs (issue 6)
        // Licensed: the lock removes itself. A later loss of the licence (hub logout) locks again.
        if (!licensed && !licenseLockView.isAttached()) licenseLockView.attach(lockHost());
    }

    /**
     * Hub sign-in: the licence is looked up for the account (a returning network is heard by the
     * checker itself). For the hub part's sign-in to call.
     */
    public void onHubLoginForLicence() {
        // Looks the licence up for the signed-in account.
        licenseChecker.onLoginOrNetworkAvailable(hubSessionManager.getUserEmail());
    }

    /** Hub sign-out: the hub subscription no longer counts. For the hub part's sign-out to call. */
    public void onHubLogoutForLicence() {
        // The checker drops the hub subscription.
        licenseChecker.onHubLoggedOut();
    }

    // ==================== SETTINGS (settings part) ====================

    /** Opens the settings root (Global / Home / Map / Roadbook) over the app. */
    public void openSettings() {
        // Only one settings host at a time.
        if (destroyed || settingsHost != null) return;
        settingsHost = new FrameLayout(activity);
        // Clickable, so touches on empty areas do not reach the app behind.
        settingsHost.setClickable(true);
        // Above the panels and bars, below the first-run tour (50dp) and the toast card (60dp).
        settingsHost.setElevation(DisplayUtils.dp(40));
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // Fills the root layout edge to edge.
        layoutMaster.getRootLayout().addView(settingsHost, lp);

        appSettings = new com.renvaren.dmdplayground.views.app_settings(activity);
        appSettings.setListener(appSettingsListener);
        // The root page is the bottom of the stack; popping it closes settings.
        pushSettingsPage(appSettings.getView());

        settingsBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                settingsBack();
            }
        };
        // Registered last, so back is handled here before the hub or tour callbacks registered
        // earlier.
        activity.getOnBackPressedDispatcher().addCallback(activity, settingsBackCallback);
    }

    public void closeSettings() {
        // Closed settings: nothing to do.
        if (settingsHost == null) return;
        detach(settingsHost);
        settingsHost = null;
        // Pages go with the host; the stack must be empty for the next open.
        settingsPages.clear();
        appSettings = null;
        displaySettings = null;
        mapSettings = null;
        // The back callback goes too, so back leaves settings closed.
        if (settingsBackCallback != null) {
            settingsBackCallback.remove();
            settingsBackCallback = null;
        }
    }

    public boolean isSettingsOpen() {
        return settingsHost != null;
    }

    private void pushSettingsPage(View page) {
        // The page below is hidden, not removed, so back shows it again with its state.
        View top = settingsPages.peek();
        if (top != null) top.setVisibility(View.GONE);
        settingsPages.push(page);
        // Detached from any earlier parent first.
        detach(page);
        // Needs an open host: callers must have opened settings first, or this throws.
        settingsHost.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Back from a page: the page below shows again; back from the root closes settings. */
    private void popSettingsPage() {
        if (settingsHost == null) return;
        // Removes the top page.
        View top = settingsPages.poll();
        if (top != null) detach(top);
        View below = settingsPages.peek();
        // Nothing left: settings close.
        if (below == null) {
            closeSettings();
            return;
        }
        below.setVisibility(View.VISIBLE);
        // The display page reloads, because pages above it may have changed its values.
        if (displaySettings != null && below == displaySettings.getView()) displaySettings.reloadFromPrefs();
    }

    /** System back: the Global list goes back to the root chooser, a page to the one below. */
    private void settingsBack() {
        // The root has two levels; back from Global returns to the chooser instead of closing.
        if (appSettings != null && settingsPages.peek() == appSettings.getView()
                && appSettings.isInGlobalLevel()) {
            appSettings.backToRoot();
            return;
        }
        // Any other page pops.
        popSettingsPage();
    }

    private final com.renvaren.dmdplayground.views.app_settings.AppSettingsListener appSettingsListener =
            new com.renvaren.dmdplayground.views.app_settings.AppSettingsListener() {
        @Override
        public void onCategoryTap(String categoryId) {
            // Category ids are handled in onSettingsCategoryTap.
            onSettingsCategoryTap(categoryId);
        }

        @Override
        public void onBackTap() {
            settingsBack();
        }

        @Override
        public void onOpenHomeSettings() {
            openHomeSettings(0);
        }
    };

    private void onSettingsCategoryTap(String id) {
        // Unknown ids do nothing.
        switch (id) {
            case "root_global":
                appSettings.enterGlobal();
                break;
            case "root_home":
                appSettingsListener.onOpenHomeSettings();
                break;
            case "root_map":
                openMapSettings();
                break;
            case "root_roadbook":
                openRoadbookSettings();
                break;
            case "display":
                openDisplaySettings();
                break;
            case "localizations":
                openLocalizationSettings();
                break;
            case "app_theme":
                showThemePicker();
                break;
            case "app_sections":
                showSectionsPage();
                break;
            case "replay_tour":
                // Settings close first, so the tour is not hidden under them.
                closeSettings();
                startFirstRunTour(true);
                break;
            case "menu_speedo":
                showMenuSpeedoSectionPicker();
                break;
            case "background_activity":
                showPipModePicker();
                break;
            case "audio":
                showVoiceVolumePicker();
                break;
            case "license":
                // The licence page shows inside the settings host.
                new com.renvaren.dmdplayground.license.LicensePage(activity, licenseChecker, hubSessionManager)
                        .show(settingsHost);
                break;
            case "apk_notice":
                showLicenceStatus(activity.getString(R.string.apk_notice_title),
                        activity.getString(R.string.apk_notice_message));
                break;
            case "app_update":
                checkAppUpdate();
                break;
            case "report_issue": {
                // Returns how many pending reports were shared; the toast shows the count.
                int sent = com.renvaren.dmdplayground.utils.CrashReporter.sharePending(activity,
                        activity.getString(R.string.app_settings_report_issue));
                popToast(activity.getString(R.string.report_issue_sent, sent));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Roadbook settings: the roadbook's settings sheet (show partials), stored in RoadbookPrefs
     * and pushed to the roadbook's instrument column at once.
     */
    private void openRoadbookSettings() {
        // Built with the stored show-partials value.
        com.renvaren.dmdplayground.roadbook.RoadbookSettingsOverlay page =
                new com.renvaren.dmdplayground.roadbook.RoadbookSettingsOverlay(activity,
                        roadbookKeyPrefs.isShowPartials());
        page.setListener(new com.renvaren.dmdplayground.roadbook.RoadbookSettingsOverlay.Listener() {
            @Override
            public void onShowPartialsChanged(boolean showPartials) {
                // Stored, then applied to the roadbook at once.
                roadbookKeyPrefs.setShowPartials(showPartials);
                roadbookModule.applyShowPartialsFromPrefs();
            }

            @Override
            public void onDismiss() {
                popSettingsPage();
            }
        });
        // The overlay is itself the page view.
        pushSettingsPage(page);
    }

    /** Map settings (map part's page); its map-language row opens the label-language picker. */
    private void openMapSettings() {
        com.renvaren.dmdplayground.map.views.map_settings page =
                new com.renvaren.dmdplayground.map.views.map_settings(activity);
        // Kept so a finished download can update the count while the page is open.
        mapSettings = page; // its offline-maps count follows the downloads
        page.updateOfflineMapsCount(mapDataStore.getLoadedMapCount()); // offline maps
        page.updateOfflineMapsUpdateCount(mapDataStore.getUpdateAvailableCount());
        page.setListener(new com.renvaren.dmdplayground.map.views.map_settings.MapSettingsListener() {
            @Override
            public void onBackTap() {
                popSettingsPage();
            }

            @Override
            public void onCategoryTap(String categoryId) {
                // Ifs rather than a switch; each id matches at most one.
                if ("map_language".equals(categoryId)) openMapLanguageSettings();
                if ("map_overlays".equals(categoryId)) openMapOverlaySettings(); // map overlays
                if ("offline_maps".equals(categoryId)) openOfflineMaps(); // offline maps
                if ("other_elements".equals(categoryId)) mapSettingsPages().openOtherElements(); // map pages
                if ("warnings".equals(categoryId)) mapSettingsPages().openWarnings(); // map pages
                if ("map_scale".equals(categoryId)) mapSettingsPages().openMapScale(); // map pages
                if ("trip_reset".equals(categoryId)) mapSettingsPages().openTripReset(); // map pages
                // Auto POI only with an overlay manager; the card follows the toggle.
                if ("auto_poi".equals(categoryId) && autoPoiManager != null) { // map pages
                    mapSettingsPages().openAutoPoi(autoPoiManager, on -> autoPoiCard.setAutoPoiEnabled(on));
                }
                if ("gpx_settings".equals(categoryId)) openGpxSettings(); // GPX pages
                if ("country_modules".equals(categoryId)) openCountryModules(); // regional alerts
                if ("gpx_recorder".equals(categoryId)) recorderController.openRecorder(); // recording
                if ("online_map_layers".equals(categoryId)) { // map pages
                    mapSettingsPages().openOnlineLayers(hubSync.getOnlineLayerManager());
                }
                if ("map_theme".equals(categoryId)) mapSettingsPages().openMapTheme(); // map pages
                if ("map_setup".equals(categoryId)) mapSettingsPages().openMapSetup(); // map pages
            }
        });
        pushSettingsPage(page.getView());
    }

    /**
     * Map label language: stored under the active profile's "map_language" key, which
     * MapFileManager reads when it loads the offline maps.
     */
    private void openMapLanguageSettings() {
        com.renvaren.dmdplayground.profile.ProfileManager pm =
                com.renvaren.dmdplayground.profile.ProfileManager.getInstance(activity);
        // The active profile's key.
        String key = pm.activeKey("map_language");
        // The profile key first; on slot 0 the bare key is the fallback, elsewhere English. Slot 1
        // with nothing stored gives en.
        String current = prefs.getString(key, pm.getActiveSlotId() == 0
                ? prefs.getString("map_language", "en") : "en");
        com.renvaren.dmdplayground.views.settings_map_language page =
                new com.renvaren.dmdplayground.views.settings_map_language(activity, current);
        page.setListener(new com.renvaren.dmdplayground.views.settings_map_language.MapLanguageListener() {
            @Override
            public void onBackTap() {
                popSettingsPage();
            }

            @Override
            public void onLanguageChanged(String languageCode) {
                // Written to the profile key only.
                prefs.edit().putString(key, languageCode).apply();
            }
        });
        pushSettingsPage(page.getView());
    }

    private void openDisplaySettings() {
        // Kept, so back from a page above can reload it.
        displaySettings = new com.renvaren.dmdplayground.views.app_settings_display(activity);
        displaySettings.setListener(new com.renvaren.dmdplayground.views.app_settings_display.AppSettingsDisplayListener() {
            @Override
            public void onBackTap() {
                popSettingsPage();
            }

            @Override
            public void onDisplayScaleTap() {
                showDisplayScalePicker();
            }

            @Override
            public void onFontTap() {
                showFontPicker();
            }

            @Override
            public void onOrientationLockTap() {
                openOrientationLockSettings();
            }
        });
        pushSettingsPage(displaySettings.getView());
    }

    /** Display scale steps; the scale is read at start, so the activity is recreated. */
    private void showDisplayScalePicker() {
        float[] steps = DisplayUtils.USER_SCALE_STEPS;
        List<String> labels = new ArrayList<>();
        // Labels as percentages: 1.25 gives 125%.
        for (float step : steps) labels.add(Math.round(step * 100) + "%");
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.display_scale), labels, index -> {
                    if (index < 0) return;
                    // Stored, then the activity is recreated.
                    DisplayUtils.getInstance().setUserScaleFactor(steps[index]);
                    activity.recreate();
                });
    }

    /** App font: stored in FontPrefs, put in place app-wide, then the views are rebuilt. */
    private void showFontPicker() {
        String[] families = com.renvaren.dmdplayground.utils.FontPrefs.ALL_FAMILIES;
        List<String> labels = new ArrayList<>();
        for (String family : families) {
            labels.add(activity.getString(com.renvaren.dmdplayground.utils.FontPrefs.labelRes(family)));
        }
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.font_title), labels, index -> {
                    if (index < 0) return;
                    com.renvaren.dmdplayground.utils.FontPrefs.setFamily(activity, families[index]);
                    // Applied app-wide before the recreate.
                    MainActivity.setFontAppWide(activity);
                    activity.recreate();
                });
    }

    /** Orientation lock: stored where OrientationUtils reads it, and applied at once. */
    private void openOrientationLockSettings() {
        com.renvaren.dmdplayground.views.settings_orientation_lock page =
                new com.renvaren.dmdplayground.views.settings_orientation_lock(activity);
        page.setListener(new com.renvaren.dmdplayground.views.settings_orientation_lock.OrientationLockListener() {
            @Override
            public void onBackTap() {
                popSettingsPage();
            }

            @Override
            public void onOrientationChanged(String mode) {
                // Stored with commit(), which writes before returning, then applied at once.
                activity.getSharedPreferences("display_utils_prefs", Context.MODE_PRIVATE)
                        .edit().putString("orientation_lock", mode).commit();
                com.renvaren.dmdplayground.utils.OrientationUtils.applyOrientation(activity);
                // The page's selection follows the stored mode.
                page.refreshSelection();
            }
        });
        pushSettingsPage(page.getView());
    }

    /** Units (UnitUtils, stored by the page itself) and the app language. */
    private void openLocalizationSettings() {
        com.renvaren.dmdplayground.views.app_settings_localizations page =
                new com.renvaren.dmdplayground.views.app_settings_localizations(activity);
        page.setListener(new com.renvaren.dmdplayground.views.app_settings_localizations.AppSettingsLocalizationsListener() {
            // Units are stored by the page; each change refreshes the speedo.
            @Override public void onBackTap() { popSettingsPage(); }
            @Override public void onDistanceUnitChanged(boolean useMetric) { refreshMenuSpeedo(); }
            @Override public void onTemperatureUnitChanged(boolean useCelsius) { refreshMenuSpeedo(); }
            @Override public void onTimeFormatChanged(boolean use24h) { }
            @Override public void onAltitudeUnitChanged(boolean altitudeMeters) { refreshMenuSpeedo(); }
            @Override public void onSpeedUnitChanged(boolean speedKmh) { refreshMenuSpeedo(); }
            @Override public void onPressureUnitChanged(String pressureUnit) { refreshMenuSpeedo(); }
            @Override public void onLanguageTap() { showAppLanguagePicker(page); }
        });
        pushSettingsPage(page.getView());
    }

    /**
     * App language: follow the system or one of the shipped languages. AppLocale stores it and
     * the activity is recreated, so its resources load in that language (attachBaseContext).
     */
    private void showAppLanguagePicker(com.renvaren.dmdplayground.views.app_settings_localizations page) {
        List<String> tags = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Index 0 is follow-system; tags and labels are built in step, so one index picks both.
        tags.add(com.renvaren.dmdplayground.utils.AppLocale.FOLLOW_SYSTEM);
        labels.add(activity.getString(R.string.app_language_follow_system));
        for (String tag : com.renvaren.dmdplayground.utils.AppLocale.shippedTags(activity)) {
            tags.add(tag);
            labels.add(com.renvaren.dmdplayground.utils.AppLocale.displayName(tag));
        }
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.app_language_follow_system), labels, index -> {
                    if (index < 0) return;
                    String tag = tags.get(index);
                    // Choosing the current language does nothing, which avoids a recreate.
                    if (tag.equals(com.renvaren.dmdplayground.utils.AppLocale.getCurrentTag())) return;
                    com.renvaren.dmdplayground.utils.AppLocale.setLanguage(activity, tag);
                    page.updateLanguageLabel();
                    activity.recreate();
                });
    }

    /** Theme modes (AppTheme); a changed palette rebuilds the views. */
    private void showThemePicker() {
        // Modes in the same order as the labels.
        final int[] modes = {com.renvaren.dmdplayground.utils.AppTheme.MODE_DARK,
                com.renvaren.dmdplayground.utils.AppTheme.MODE_LIGHT,
                com.renvaren.dmdplayground.utils.AppTheme.MODE_AUTO_SYSTEM,
                com.renvaren.dmdplayground.utils.AppTheme.MODE_AUTO_SENSOR};
        List<String> labels = Arrays.asList(activity.getString(R.string.theme_dark),
                activity.getString(R.string.theme_light), activity.getString(R.string.theme_auto_system),
                activity.getString(R.string.theme_auto_sensor));
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.theme_title), labels, index -> {
                    if (index < 0) return;
                    // Recreates only when the mode actually changed.
                    if (AppTheme.setMode(activity, modes[index])) activity.recreate();
                });
    }

    /** Speedo contents ({@code speedo_content_<section>} values) and their labels. */
    private static final String[] SPEEDO_CONTENTS = {"SPEED", "TRIP_DISTANCE", "ALTITUDE", "BEARING",
            "BEARING_CARDINAL", "OBD_RPM", "OBD_COOLANT", "TPMS", "BMW_RPM", "BMW_TPMS"};
    /**
     * Parallel to SPEEDO_CONTENTS; both must keep the same order and length.
     */
    private static final int[] SPEEDO_CONTENT_LABELS = {R.string.menu_speedo_opt_speed,
            R.string.menu_speedo_opt_trip, R.string.menu_speedo_opt_altitude, R.string.menu_speedo_opt_bearing,
            R.string.menu_speedo_opt_bearing_cardinal, R.string.menu_speedo_opt_obd_rpm,
            R.string.menu_speedo_opt_obd_coolant, R.string.menu_speedo_opt_tpms,
            R.string.menu_speedo_opt_bmw_rpm, R.string.menu_speedo_opt_bmw_tpms};

    /** Menu speedo: first the section, then what its speedo shows. */
    private void showMenuSpeedoSectionPicker() {
        List<String> labels = new ArrayList<>();
        // All four sections are offered, including ones switched off.
        for (int title : SECTION_TITLES) labels.add(activity.getString(title));
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.menu_speedo_title), labels, section -> {
                    // Dismissing gives a negative index, and nothing opens.
                    if (section >= 0) showMenuSpeedoContentPicker(section);
                });
    }

    private void showMenuSpeedoContentPicker(int section) {
        String key = "speedo_content_" + SECTION_KEYS[section];
        // Same default as currentSpeedoContent.
        String current = prefs.getString(key, "SPEED");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < SPEEDO_CONTENTS.length; i++) {
            // The current choice carries a check mark.
            labels.add(activity.getString(SPEEDO_CONTENT_LABELS[i])
                    + (SPEEDO_CONTENTS[i].equals(current) ? "  \u2713" : ""));
        }
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(SECTION_TITLES[section]), labels, index -> {
                    if (index < 0) return;
                    // Stored under the picked section's key.
                    prefs.edit().putString(key, SPEEDO_CONTENTS[index]).apply();
                    // Refreshes at once; if another section was edited, the shown value does not
                    // change.
                    refreshMenuSpeedo();
                });
    }

    /** Picture-in-picture on leaving the app ({@code bg_pip_mode}, read by shouldEngagePip). */
    private void showPipModePicker() {
        // Indexes 0 to 2 are the modes.
        final String[] modes = {"auto", "always", "never"};
        final int[] titles = {R.string.bg_pip_auto_title, R.string.bg_pip_always_title, R.string.bg_pip_never_title};
        String current = prefs.getString("bg_pip_mode", "auto");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            labels.add(activity.getString(titles[i]) + (modes[i].equals(current) ? "  \u2713" : ""));
        }
        // Activity recognition: switched on only with the permission (its result stores the choice).
        boolean recognition = prefs.getBoolean("bg_activity_recognition_enabled", false);
        // A fourth entry, after the three modes.
        labels.add(activity.getString(R.string.bg_activity_recognition_title) + (recognition ? "  \u2713" : ""));
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.bg_pip_section), labels, index -> {
                    // Indexes 0 to 2 store a mode.
                    if (index >= 0 && index < modes.length) {
                        prefs.edit().putString("bg_pip_mode", modes[index]).apply();
                    } else if (index == modes.length) {
                        // On switches off directly; off turns on at once when granted, otherwise
                        // it asks and the result stores the choice.
                        if (recognition) onActivityRecognitionPermissionResult(false);
                        else if (activity.hasActivityRecognitionPermission()) onActivityRecognitionPermissionResult(true);
                        else activity.requestActivityRecognitionPermission();
                    }
                });
    }

    /**
     * Voice volume of navigation ({@code nav_voice_volume} of the active profile, read by
     * NavigationVoiceManager when it speaks).
     */
    private void showVoiceVolumePicker() {
        String key = com.renvaren.dmdplayground.profile.ProfileManager.getInstance(activity)
                .activeKey("nav_voice_volume");
        List<String> labels = new ArrayList<>();
        // Eleven steps from 0% to 100%; index 7 stores 0.7.
        for (int pct = 0; pct <= 100; pct += 10) labels.add(pct + "%");
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.audio_voice_volume), labels, index -> {
                    // Stored under the active profile's key.
                    if (index >= 0) prefs.edit().putFloat(key, index / 10f).apply();
                });
    }

    /** The APK notice with the subscribe hand-off and the way to the offline key (licence page). */
    private void showLicenceStatus(String title, String message) {
        // Play hand-off, close, and the licence page.
        new Dialogs(activity).showCenteredOverlay(settingsHost, title, message,
                activity.getString(R.string.apk_notice_play), activity.getString(R.string.apk_notice_close),
                activity.getString(R.string.apk_notice_enter_key),
                AppTheme.accent(), AppTheme.surfaceVariant(), AppTheme.accent(),
                new Dialogs.DialogCallback() {
                    @Override
                    public void onButton1() {
                        com.renvaren.dmdplayground.license.LicensePurchaseFlow.openSubscribe(activity);
                    }

                    @Override
                    public void onButton3() {
                        onSettingsCategoryTap("license");
                    }
                });
    }

    /**
     * App update: this app's entry in the update metadata (SideAppUpdater), shown in the row; a
     * newer version is offered in the update dialog and installed the way the sideapps are.
     */
    private void checkAppUpdate() {
        // The page is captured now, so a late result still updates the same row.
        com.renvaren.dmdplayground.views.app_settings page = appSettings;
        page.setUpdateDescription(activity.getString(R.string.app_settings_update_checking));
        com.renvaren.dmdplayground.utils.SideAppUpdater.getInstance().checkAppUpdate(activity,
                new com.renvaren.dmdplayground.utils.SideAppUpdater.AppUpdateCallback() {
                    @Override
                    public void onChecked(String newVersion, String apkUrl) {
                        // Results are posted to the main thread.
                        mainHandler.post(() -> {
                            page.setUpdateDescription(activity.getString(newVersion == null
                                    ? R.string.app_settings_update_up_to_date : R.string.app_settings_update_available));
                            // The dialog only appears while settings are still open.
                            if (newVersion != null && settingsHost != null) showUpdateDialog(apkUrl);
                        });
                    }

                    @Override
                    public void onError() {
                        mainHandler.post(() -> page.setUpdateDescription(
                                activity.getString(R.string.app_settings_update_error)));
                    }
                });
    }

    private void showUpdateDialog(String apkUrl) {
        new Dialogs(activity).showCenteredOverlay(settingsHost, activity.getString(R.string.update_title),
                activity.getString(R.string.update_message), activity.getString(R.string.update_button),
                activity.getString(R.string.update_later), null, AppTheme.accent(), AppTheme.surfaceVariant(), 0,
                () -> {
                    // A progress dialog without buttons while the download runs.
                    Dialogs progress = new Dialogs(activity);
                    progress.showCenteredCustomOverlay(settingsHost, activity.getString(R.string.update_downloading_title),
                            progress.messageView(activity.getString(R.string.update_downloading_message)),
                            null, null, null, false);
                    com.renvaren.dmdplayground.utils.SideAppUpdater.getInstance().installAppUpdate(activity, apkUrl,
                            (downloaded, installing) -> mainHandler.post(() -> {
                                // The progress dialog goes first.
                                progress.dismiss();
                                if (settingsHost == null) return;
                                // Three outcomes: download failed, install started, install
                                // failed.
                                int title = !downloaded ? R.string.update_download_failed_title
                                        : installing ? R.string.update_title : R.string.update_install_failed_title;
                                int message = !downloaded ? R.string.update_download_failed_message
                                        : installing ? R.string.update_installing_message
                                        : R.string.update_install_failed_message;
                                new Dialogs(activity).showAlert(settingsHost, activity.getString(title),
                                        activity.getString(message), activity.getString(R.string.update_download_failed_ok), null);
                            }));
                });
    }

    /** Which sections the bottom menu offers (the map is always on). */
    private void showSectionsPage() {
        // Map is not listed, because it cannot be switched off.
        final String[] keys = {"sections_home_enabled", "sections_devices_enabled", "sections_roadbook_enabled"};
        final int[] titles = {R.string.sections_home_title, R.string.sections_devices_title,
                R.string.sections_roadbook_title};
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            labels.add(activity.getString(titles[i]) + (prefs.getBoolean(keys[i], true) ? "  \u2713" : ""));
        }
        new Dialogs(activity).showCenteredListOverlay(settingsHost,
                activity.getString(R.string.app_settings_sections), labels, index -> {
                    if (index < 0) return;
                    // Toggles the stored flag (default true), then applies it and reopens the page
                    // to show the new marks.
                    prefs.edit().putBoolean(keys[index], !prefs.getBoolean(keys[index], true)).apply();
                    reloadSectionsFromPrefs();
                    showSectionsPage();
                });
    }

    // ==================== GPX / ROADBOOK / INTAKE ====================

    /** GPX files picked in the file picker (the persistable read grant is already taken). */
    public void handleGpxFilesImported(List<Uri> uris) {
        // Same path as intake.
        importGpxUris(uris);
    }

    /** GPX files shared with or opened in the app. */
    public void handleGpxFromIntake(List<Uri> uris) {
        importGpxUris(uris);
    }

    /** A file of another format that intake converted to GPX. */
    public void importConvertedGpx(GpxFile gpx) {
        // A failed conversion gives null and imports nothing.
        if (gpx == null) return;
        prepareImportedGpx(gpx);
        addGpxToLibrary(gpx);
    }

    /** An oversized import is thinned; every import takes the rider's import colours. */
    private void prepareImportedGpx(GpxFile gpx) {
        // Only oversized files are thinned.
        if (gpx.getTotalPointCount() > com.renvaren.dmdplayground.map.gpx.GpxDecimator.OVERSIZED_POINT_THRESHOLD) {
            com.renvaren.dmdplayground.map.gpx.GpxDecimator.decimateInPlace(gpx);
        }
        // Import colours apply to every import.
        com.renvaren.dmdplayground.map.gpx.GpxImportColorOverride.apply(activity, gpx);
    }

    /**
     * Parses each file off the main thread, then stores it in the GPX library and draws it on the
     * map. A file that cannot be read or parsed is reported by name.
     */
    private void importGpxUris(List<Uri> uris) {
        // Null or empty lists do nothing.
        if (uris == null || uris.isEmpty()) return;
        // Copied before the thread starts, so the caller's list can change.
        List<Uri> todo = new ArrayList<>(uris);
        new Thread(() -> {
            for (Uri uri : todo) {
                // The display name is used for the file and for the failure toast.
                String name = IntakeStaging.queryDisplayName(activity, uri);
                GpxFile parsed = GpxParser.parse(activity, uri, name);
                // A file without any point (an empty file) imports nothing and is reported.
                GpxFile gpx = parsed != null && (parsed.getTotalPointCount() > 0
                        || !parsed.getWaypoints().isEmpty()) ? parsed : null;
                // Thinning and colours run on the worker thread, before the file reaches the main
                // thread.
                if (gpx != null) prepareImportedGpx(gpx);
                // One post per file, so files land in the library one by one.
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
        // Stored first, then uploaded and drawn.
        gpxDataStore.addFile(gpx);
        // Uploads to the hub's Imported folder.
        hubSync.onGpxAddedToLibrary(gpx); // up to the hub's Imported folder
        Log.i(TAG, "GPX imported: " + gpx.getName());
        // Without a map the file is stored but not drawn.
        if (gpxMapLayerManager != null) {
            gpxMapLayerManager.addFileToMap(gpx);
            bringMapOverlaysToFront();
        }
        // The tracker follows the new file too.
        onLibraryFilesChanged(); // navigation
    }

    /** Draws the library's visible files once the store has loaded. */
    private void showStoredGpxFiles() {
        // Also the redraw callback of the GPX pages.
        if (destroyed || gpxMapLayerManager == null) return;
        for (GpxFile file : gpxDataStore.getAllFiles()) gpxMapLayerManager.addFileToMap(file);
        bringMapOverlaysToFront();
        onLibraryFilesChanged(); // navigation
    }

    /** GPX pages of the map settings; a changed appearance draws the library's files again. */
    private void openGpxSettings() {
        // A new pages object each time; redraw re-adds the library's files.
        new GpxSettingsPages(activity, this::pushSettingsPage, this::popSettingsPage,
                this::showStoredGpxFiles).openCategories();
    }

    /** A file picked with the roadbook buttons' open button, copied into the roadbook folder. */
    public void handleRoadbookFilePicked(File staged) {
        // Same path as intake.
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
                    // Index 0 opens the file as a roadbook, and 1 imports the original URI as GPX.
                    if (index == 0) openRoadbook(staged);
                    else if (index == 1) handleGpxFromIntake(Collections.singletonList(source));
                });
    }

    // ── Intake outcomes (intake part) ──

    /** A file of a convertible kind that could not be converted: kind, reason and detail. */
    public void showIntakeConversionFailed(String kindName, String reason, String detail) {
        // The kind and reason on one line, the detail on the next.
        showIntakeCard(joinLines(kindName + ": " + reason, detail));
    }

    /** A file of a kind the app does not open. */
    public void showIntakeUnsupported(String kindName, String detail) {
        showIntakeCard(joinLines(kindName, detail));
    }

    /** A file or link that could not be read at all. */
    public void showIntakeUnreadable(String detail) {
        showIntakeCard(detail);
    }

    // ── Classic data migration (intake part) ──

    /**
     * When the classic app's data is still there, the rider chooses once between importing it and
     * starting clean; a chosen run that did not finish runs again at the next start.
     */
    private void offerClassicMigration() {
        // No classic data: nothing to offer.
        if (!com.renvaren.dmdplayground.migration.ClassicDataMigrator.isNeeded(activity)) return;
        // A stored choice runs again without asking, so a run that did not finish resumes.
        String choice = com.renvaren.dmdplayground.migration.ClassicDataMigrator.getChoice(activity);
        if (com.renvaren.dmdplayground.migration.ClassicDataMigrator.CHOICE_MIGRATE.equals(choice)) {
            runClassicMigration();
            return;
        }
        if (com.renvaren.dmdplayground.migration.ClassicDataMigrator.CHOICE_CLEAN.equals(choice)) {
            runClassicStartClean();
            return;
        }
        // Beta users see other texts, with clean recommended.
        boolean beta = com.renvaren.dmdplayground.migration.ClassicDataMigrator.isBetaUser(activity);
        // Over the licence lock: the import may bring the classic licence and hub login along.
        new Dialogs(activity).showCenteredOverlay(lockHost(),
                activity.getString(R.string.migration_choice_title),
                activity.getString(beta ? R.string.migration_choice_message_beta : R.string.migration_choice_message),
                activity.getString(R.string.migration_choice_migrate),
                activity.getString(beta ? R.string.migration_choice_clean_recommended : R.string.migration_choice_clean),
                null, AppTheme.accent(), AppTheme.surfaceVariant(), 0,
                new Dialogs.DialogCallback() {
                    @Override
                    public void onButton1() {
                        // The choice is stored before the run starts.
                        com.renvaren.dmdplayground.migration.ClassicDataMigrator.setChoice(activity,
                                com.renvaren.dmdplayground.migration.ClassicDataMigrator.CHOICE_MIGRATE);
                        runClassicMigration();
                    }

                    @Override
                    public void onButton2() {
                        com.renvaren.dmdplayground.migration.ClassicDataMigrator.setChoice(activity,
                                com.renvaren.dmdplayground.migration.ClassicDataMigrator.CHOICE_CLEAN);
                        // The choice is stored before the clean run starts.
                        runClassicStartClean();
                    }
                });
    }

    private com.renvaren.dmdplayground.migration.ClassicDataMigrator newClassicMigrator() {
        // Built fresh for each run.
        return new com.renvaren.dmdplayground.migration.ClassicDataMigrator(activity, gpxDataStore,
                new com.renvaren.dmdplayground.hub.HubLocationStore(activity.getApplicationContext()),
                mapDataStore, hubApiService, hubSessionManager, licenseChecker,
                new com.renvaren.dmdplayground.migration.ClassicDataMigrator.Callbacks() {
                    // Status lines appear as toasts.
                    @Override public void onStatus(String text) { popToast(text); }
                    @Override public void reloadMapsAfterAdoption() { reloadOfflineMaps(); }
                    @Override public void onMapsAdopted(int mapCount, long classicSidecarBytes) { }
                    @Override public void refreshAfterGpx() { showStoredGpxFiles(); }
                    @Override public void refreshAfterLocations() { }
                    // After teardown the summary is dropped.
                    @Override public void onFinished(String summary) {
                        if (destroyed) return;
                        new Dialogs(activity).showAlert(lockHost(),
                                activity.getString(R.string.migration_finished_title), summary,
                                activity.getString(R.string.ok), null);
                        // A classic licence or hub login may have come along.
                        licenseChecker.forceCheck(hubSessionManager.getUserEmail());
                    }
                });
    }

    private void runClassicMigration() {
        popToast(activity.getString(R.string.migration_started));
        // Runs asynchronously; onFinished reports the end.
        newClassicMigrator().runAsync();
    }

    private void runClassicStartClean() {
        com.renvaren.dmdplayground.migration.ClassicDataMigrator migrator = newClassicMigrator();
        // Clean start on a worker thread.
        new Thread(() -> {
            migrator.startClean();
            // popToast posts to the main thread, so calling it from this worker is fine.
            popToast(activity.getString(R.string.migration_clean_done));
        }, "dmd-classic-clean").start();
    }

    /** Message card over the app for an intake result that imported nothing. */
    private void showIntakeCard(String message) {
        // After teardown nothing shows.
        if (destroyed) return;
        new Dialogs(activity).showAlert(layoutMaster.getRootLayout(),
                activity.getString(R.string.intake_import_failed), message,
                activity.getString(R.string.ok), null);
    }

    private static String joinLines(String first, String second) {
        // ("A", null) gives A, ("A", "A") gives A, (null, "B") gives B, and ("A", "B") gives A, a
        // newline, then B.
        if (TextUtils.isEmpty(second) || second.equals(first)) return first;
        if (TextUtils.isEmpty(first)) return second;
        return first + "\n" + second;
    }

    // ==================== NAVIGATION ====================

    public void startNavigationFromExternal(double lat, double lon, String name) {
        // The same path as any external navigation request.
        routeAndNavigate(lat, lon, name);
    }

    /**
     * A location opened in or shared with the app: the map section shows it centred, with a card
     * to navigate there or to save it as a location.
     */
    public void showIncomingLocation(double lat, double lon, String name, String address) {
        // After teardown nothing shows.
        if (destroyed) return;
        // The map section shows the point.
        showSection(SECTION_MAP);
        if (mapModule != null) {
            // Following the rider would move the map away from the point at the next fix.
            if (mapModule.getFollowManager() != null) mapModule.getFollowManager().setFollowMode(
                    com.renvaren.dmdplayground.map.MapFollowManager.FollowMode.NOT_FOLLOWING);
            // Zoom 15 on the point.
            mapModule.setPosition(lat, lon, INCOMING_LOCATION_ZOOM);
        }
        // Unnamed points are titled by six-decimal coordinates.
        String title = !TextUtils.isEmpty(name) ? name
                : String.format(java.util.Locale.US, "%.6f, %.6f", lat, lon);
        // The address, then the coordinates.
        String body = joinLines(address, String.format(java.util.Locale.US, "%.6f, %.6f", lat, lon));
        new Dialogs(activity).showCenteredOverlay(layoutMaster.getRootLayout(), title, body,
                activity.getString(R.string.nav_navigate_to_go), activity.getString(R.string.save),
                activity.getString(R.string.cancel),
                AppTheme.accent(), AppTheme.surfaceVariant(), AppTheme.surfaceVariant(),
                new Dialogs.DialogCallback() {
                    @Override
                    public void onButton1() {
                        // Passes the original name, so an unnamed point gets five-decimal
                        // coordinates as its route title.
                        startNavigationFromExternal(lat, lon, name);
                    }

                    @Override
                    public void onButton2() {
                        // Saved under the title shown.
                        saveIncomingLocation(lat, lon, title, address);
                    }

                    @Override
                    public void onButton3() {
                    }
                });
    }

    /** Zoom level the map shows an incoming location at. */
    private static final int INCOMING_LOCATION_ZOOM = 15;

    /** Saves a location as a local HubLocation (uploaded with the hub's pending uploads). */
    private void saveIncomingLocation(double lat, double lon, String title, String address) {
        // A local HubLocation, shown on the map.
        com.renvaren.dmdplayground.hub.HubLocation loc = new com.renvaren.dmdplayground.hub.HubLocation();
        loc.setTitle(title);
        // A null address is stored as an empty text.
        loc.setAddress(address != null ? address : "");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setShowOnMap(true);
        // The database insert runs off the main thread.
        new Thread(() -> {
            hubSync.onLocationSavedLocally( // uploaded by the hub's location queue
                    new com.renvaren.dmdplayground.hub.HubLocationStore(activity.getApplicationContext()).insertLocal(loc));
            // Confirms with the title.
            popToast(activity.getString(R.string.save), title);
        }, "dmd-save-location").start();
    }

    // ==================== HUB ====================

    /** Full-screen hub (launch through the hub launcher icon). */
    public void navigateToHub() {
        // Set before showing, so onConfigurationChanged re-shows it.
        hubAppMode = true;
        showHubShell();
    }

    public void exitHubAppMode() {
        // Not in hub mode: nothing to leave.
        if (!hubAppMode) return;
        hubAppMode = false;
        hideHubShell();
    }

    /**
     * A group invite link (dmdhub://join?t= or the https form): signed in, the hub redeems its
     * token and the group becomes the active group ride; signed out, the hub opens on its sign-in
     * screen.
     */
    public void joinGroupFromInviteLink(String token) {
        // Accepts the full link or the token.
        String t = HubApiService.extractInviteToken(token);
        // No token: a toast and nothing else.
        if (t == null) {
            popToast(activity.getString(R.string.hub_groups), "Invalid invite link");
            return;
        }
        // Signed out, the token is not kept; the rider must open the link again after signing in.
        if (!hubSessionManager.isLoggedIn()) {
            navigateToHub();
            return;
        }
        // Redeems the token with the hub.
        hubApiService.joinGroupInviteLink(t, new HubApiService.InviteJoinCallback() {
            @Override
            public void onSuccess(String groupId, String groupName, boolean alreadyMember) {
                if (!destroyed) showGroupFromExternal(groupId, groupName);
            }

            @Override
            public void onError(String error) {
                if (!destroyed) popToast(activity.getString(R.string.hub_groups), error);
            }
        });
    }

    /** SHOW_GROUP from another app: that group becomes the active group ride. */
    public void showGroupFromExternal(String groupId, String groupName) {
        // The current sharing setting carries over to the new group.
        groupSessionManager.setActiveGroup(groupId, groupSessionManager.isSharingLocation());
        groupSessionManager.setActiveGroupName(groupName);
    }

    /** SHOW_DISCOVER from another app: the hub opens on its Navigate tab with the item's detail. */
    public void openDiscoverDetailFromExternal(String type, String id) {
        // navigateToHub builds the shell first, so hubShell is not null here.
        navigateToHub();
        hubShell.openDiscoverDetail(type, id);
    }

    /** The hub's GPX files at one of its top folders (the recorder's "My recordings"). */
    public void openHubGpxFolder(String name) {
        // Settings close first, so the hub is not hidden.
        closeSettings();
        navigateToHub();
        hubShell.openMyGpxFolder(name);
    }

    /** A sign-in on the hub's screen: the licence lookup and the hub's waiting queues follow. */
    public void onHubSignedIn() {
        // The licence lookup and hub queues follow a sign-in.
        onHubLoginForLicence();
        hubSync.onSignedIn();
    }

    /** A GPX fetched from the hub joins the library (and the map), like an imported file. */
    public void addHubGpxToLibrary(GpxFile gpx) {
        // Unlike addGpxToLibrary, no upload to the hub follows, since the file came from it.
        gpxDataStore.addFile(gpx);
        if (gpxMapLayerManager != null) {
            gpxMapLayerManager.addFileToMap(gpx);
            bringMapOverlaysToFront();
        }
        onLibraryFilesChanged(); // followed like the library's other files
    }

    /** My GPX files changed on the hub (sync cursor): the hub's Profile tab lists them again. */
    public void onHubGpxChanged() {
        // The shell refreshes only if it exists.
        if (hubShell != null) hubShell.refreshMyGpx();
    }

    /** The destination the rider is being asked about ("navigate to" from the portal), or null. */
    private String offeredHubDestination;

    /**
     * A destination sent from the hub's web portal: the rider navigates there or declines, and
     * the hub hears the answer either way.
     */
    public void offerHubDestination(String destId, double lat, double lng, String name) {
        // The same destination offered again while its dialog is open is ignored.
        if (destroyed || destId.equals(offeredHubDestination)) return;
        offeredHubDestination = destId;
        new Dialogs(activity).showCenteredOverlay(layoutMaster.getRootLayout(),
                activity.getString(R.string.nav_navigate_to_title),
                joinLines(name, activity.getString(R.string.nav_navigate_to_message)),
                activity.getString(R.string.nav_navigate_to_go), activity.getString(R.string.nav_navigate_to_dismiss),
                null, AppTheme.accent(), AppTheme.surfaceVariant(), 0, new Dialogs.DialogCallback() {
                    @Override
                    public void onButton1() {
                        // Cleared on an answer, so the same id can be offered again later.
                        offeredHubDestination = null;
                        hubApiService.respondToNavDestination(destId, "accept");
                        // The hub shell is left, so the map shows the navigation.
                        exitHubAppMode();
                        startNavigationFromExternal(lat, lng, name);
                    }

                    @Override
                    public void onButton2() {
                        // Cleared on decline too.
                        offeredHubDestination = null;
                        hubApiService.respondToNavDestination(destId, "decline");
                    }
                });
    }
}
