package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.remote.bmw.BMWSensorReceiver;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.tpms.TpmsAlarmMonitor;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.devices.tpms.TpmsRepository;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensor;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.auto_poi_card;
import com.renvaren.dmdplayground.map.views.gpx_progress_card;
import com.renvaren.dmdplayground.map.views.map_overlay_settings;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.MslAltitude;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Manages the map overlay cards that are displayed on top of the map.
 *
 * Owns card inflation, state propagation, and lifecycle for map overlays:
 *   - Which cards are currently visible (based on settings + hideAll + modalSuppress)
 *   - Card initialization (action listeners, tap listeners)
 *   - Theme application (via Themeable since this manager owns every card)
 *   - Data updates (trip, location, road name, clock, BMW, OBD, TPMS, fuel)
 *
 * Cards are created programmatically; labels come from string resources.
 *
 * Hide-all logic:
 *   hideAllOverlays — persisted flag, set by the hide/show toggle.
 *   modalSuppress   — transient flag, set while a modal dialog is showing.
 *   Cards are visible only when !hideAllOverlays && !modalSuppress.
 *
 * Only the global progress card survives hide-all.
 *
 * Tap behaviour:
 *   Trip-related cards (trip_distance, trip_total_time, trip_travel_time,
 *   trip_stop_time, avg_speed) notify {@link ValueCardTapListener#onTripCardTap()}.
 *   Sensor cards (altitude, heading) notify {@link ValueCardTapListener#onSensorsCardTap()}.
 *   The fuel card notifies {@link ValueCardTapListener#onFuelCardTap()}.
 */
public class MapOverlayManager implements Themeable {

    // ===================== TOP CONTROL REGISTRY =====================

    // Top controls are views that overlay cards should not cover. Default placement
    // stacks cards below them and they receive the map's top inset as translation.
    private final List<View> topControls = new ArrayList<>();

    // Active overlay cards keyed by overlay id
    private final java.util.Map<String, MapOverlayCard> cards = new HashMap<>();

    private final Context context;
    private final FrameLayout panel2;
    private gpx_progress_card progressCard;  // Global progress card, managed separately
    private auto_poi_card autoPoiCard;       // AutoPOI status card
    private ValueCardTapListener valueCardTapListener;
    private RecorderActionListener recorderActionListener;
    private MediaPlayerActionListener mediaPlayerActionListener;
    private TpmsActionListener tpmsActionListener;
    private FuelSimulator fuelSimulator;
    private FuelSimulator.Listener fuelListener;
    private ObdClient obdClient;
    private ObdSetupListener obdSetupListener;
    private ObdRepository.Listener obdRepoListener;
    private TpmsClient tpmsClient;
    private TpmsRepository.Listener tpmsRepoListener;
    /**
     * This is copied onto each newly inflated card and pushed to all cards by setMapFullSize.
     */
    private boolean mapIsFullSize = false;

    // Global hide-all toggle state.
    // Persisted so the user's choice survives app restart.
    private boolean hideAllOverlays = false;

    // Transient flag set while a modal dialog is showing. NOT persisted.
    private boolean modalSuppress = false;

    // Decides whether the AutoPOI card is re-enabled when overlays become visible again.
    private BooleanSupplier autoPoiEnabledSupplier;

    // Cached clock formatter -- avoids rebuilding SimpleDateFormat every GPS tick
    private String cachedClockPattern;
    private SimpleDateFormat cachedClockSdf;

    /**
     * Listener for tap actions on trip-related, sensor and fuel value cards.
     */
    public interface ValueCardTapListener {
        /** Called when any trip-related card is tapped. */
        void onTripCardTap();

        /** Called when a sensor card is tapped. */
        void onSensorsCardTap();

        /** Called when the fuel simulator card is tapped. */
        void onFuelCardTap();
    }

    /**
     * Listener for recorder control button taps.
     * The activity implements this to control the track recorder.
     */
    public interface RecorderActionListener {
        void onRecordTap();

        void onPauseTap();

        void onResumeTap();

        void onStopTap();

        void onAddWaypointTap();
    }

    /**
     * Listener for media player control buttons (play/pause, next).
     */
    public interface MediaPlayerActionListener {
        /**
         * Called when play/pause is tapped.
         */
        void onPlayPauseTap();

        /**
         * Called when next track is tapped.
         */
        void onNextTap();

    }

    /**
     * A card with a SETUP action reserves 50 dp above itself in both layout passes.
     */
    public interface ObdSetupListener {
        /**
         * Fires from the OBD Sensors card's SETUP pill.
         */
        void onObdSetupRequested();
    }

    public interface TpmsActionListener {
        /**
         * Fires when the user taps the DMD TPMS card.
         */
        void onTpmsCardTap();
    }

    /**
     * Periodic repaint interval for the DMD TPMS card, so readings that stop
     * arriving age out to "—" even when no repository event fires.
     */
    private static final long TPMS_REPAINT_INTERVAL_MS = 60_000L;

    /**
     * Staleness threshold for the DMD TPMS card's per-sensor readouts. A sensor with
     * no reading within this many ms renders as "—" rather than its last-known pressure.
     */
    private static final long TPMS_STALE_MS = 15 * 60 * 1000;

    private final Handler tpmsRepaintHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself after every run. The chain keeps going until removeCallbacks in
     * setTpmsClient or onDestroy.
     */
    private final Runnable tpmsRepaintRunnable = new Runnable() {
        @Override
        public void run() {
            applyTpmsData();
            tpmsRepaintHandler.postDelayed(this, TPMS_REPAINT_INTERVAL_MS);
        }
    };

    // ===================== OBD SENSORS OVERLAY =====================
    // Repository updates are throttled so frequent samples don't repaint the card
    // more than once per OBD_REPAINT_MIN_INTERVAL_MS.
    private static final long OBD_REPAINT_MIN_INTERVAL_MS = 500L;
    /**
     * This starts at 0, so the first update sees a huge elapsed time and repaints immediately.
     */
    private long lastObdRepaintMs = 0L;
    private final Handler obdRepaintHandler = new Handler(Looper.getMainLooper());
    private boolean obdRepaintScheduled = false;
    /**
     * The flag is cleared before painting, so an update arriving during or after this paint
     * schedules a new one. The repository is read at paint time, so the latest values are shown
     * even when several updates were folded together.
     */
    private final Runnable obdRepaintRunnable = () -> {
        obdRepaintScheduled = false;
        lastObdRepaintMs = System.currentTimeMillis();
        applyObdData();
    };

    /**
     * Camera overlay support:
     * Activities can register/remove dynamic camera overlays (one per connected camera).
     * Overlay ids use the camera id string (e.g., "1393") prefixed with "camera_".
     */
    public static final class DynamicOverlayInfo {
        public final String id;         // stable internal id (camera_<cameraId>)
        public final String displayName;

        public DynamicOverlayInfo(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    // ===================== SYNC CONTROL OVERLAY =====================
    // Overlay ID of the shared START ALL / STOP ALL card managed by setSyncControlOverlay().
    static final String SYNC_CONTROL_OVERLAY_ID = "camera_sync_control";

    // Latest aggregate recording state; decides whether a tap on the sync card stops or starts.
    private boolean syncAnyRecording;

    /**
     * This is the internal definition for a camera or sync card. It is replaced rather than
     * mutated when a camera is re-added.
     */
    private static final class DynamicOverlayDef {
        final String id;
        final String displayName;
        final Runnable onRecordToggle;

        DynamicOverlayDef(String id, String displayName, Runnable onRecordToggle) {
            this.id = id;
            this.displayName = displayName;
            this.onRecordToggle = onRecordToggle;
        }
    }

    static final String CAMERA_OVERLAY_ID_PREFIX = "camera_";

    /**
     * Overlay definitions: id -> string resource name for the label.
     * These are user-selectable in the overlay settings dialog.
     */
    private static final String[][] OVERLAY_DEFS = {
            {"progress", "map_overlay_progress"},
            {"trip_distance", "map_overlay_trip_distance"},
            {"trip_total_time", "map_overlay_total_time"},
            {"trip_travel_time", "map_overlay_travel_time"},
            {"trip_stop_time", "map_overlay_stop_time"},
            {"speed", "map_overlay_speed"},
            {"avg_speed", "map_overlay_avg_speed"},
            {"altitude", "map_overlay_altitude"},
            {"heading", "map_overlay_heading"},
            {"clock", "map_overlay_clock"},
            {"road_name", "map_overlay_road_name"},
            {"recorder", "map_overlay_recorder"},
            {"media_player", "map_overlay_media_player"},
            {"bmw_rpm", "map_overlay_bmw_rpm"},
            {"bmw_gear", "map_overlay_bmw_gear"},
            {"bmw_coolant", "map_overlay_bmw_coolant"},
            {"bmw_ambient", "map_overlay_bmw_ambient"},
            {"bmw_throttle", "map_overlay_bmw_throttle"},
            {"bmw_tpms", "map_overlay_bmw_tpms"},
            {"dmd_tpms", "map_overlay_dmd_tpms"},
            {"fuel_simulator", "map_overlay_fuel_simulator"},
            {"obd_sensors", "map_overlay_obd_sensors"},
    };

    /**
     * Card ids that get {@link MapOverlayCard#setValueGrowToFit(boolean) grow-to-fit}
     * enabled so the big numeric value scales up to use unused card height. The
     * road-name overlay is excluded; it is a single-line text card instead.
     */
    private static final Set<String> GROW_TO_FIT_VALUE_IDS = new HashSet<>(
            Arrays.asList(
                    "trip_distance",
                    "trip_total_time",
                    "trip_travel_time",
                    "trip_stop_time",
                    "speed",
                    "avg_speed",
                    "altitude",
                    "heading",
                    "clock",
                    "bmw_rpm",
                    "bmw_gear",
                    "bmw_coolant",
                    "bmw_ambient",
                    "bmw_throttle",
                    "bmw_tpms",
                    "fuel_simulator"
            ));

    /**
     * Card ids that open the trip stats dialog on tap.
     */
    private static final Set<String> TRIP_TAP_IDS = new HashSet<>(
            Arrays.asList(
                    "trip_distance",
                    "trip_total_time",
                    "trip_travel_time",
                    "trip_stop_time",
                    "avg_speed"
            ));

    /**
     * Card ids that open the sensor stats dialog on tap.
     */
    private static final Set<String> SENSORS_TAP_IDS = new HashSet<>(
            Arrays.asList(
                    "altitude", "heading"
            ));

    // Reused for clock and time formatting
    private final Date cachedClockDate = new Date();
    /**
     * This buffer is shared by every formatTime call. Each call returns a new String, so a later
     * call does not change earlier results.
     */
    private final StringBuilder timeBuilder = new StringBuilder(10);
    /**
     * The field is volatile so the repaint runnable sees the most recent payload written by
     * onBmwData. Only one payload is held at a time.
     */
    private volatile BMWSensorReceiver.BMWSensorData latestBmwData;

    // ===================== BMW SENSORS =====================
    private static final long BMW_REPAINT_MIN_INTERVAL_MS = 500L;
    // BMW sensor broadcasts; repaints are throttled and only the most recent payload is kept.
    private final BMWSensorReceiver bmwReceiver = new BMWSensorReceiver();
    /**
     * This starts at 0, so the first BMW payload is painted without delay.
     */
    private long lastBmwRepaintMs = 0L;
    private final Handler bmwRepaintHandler = new Handler(Looper.getMainLooper());
    private boolean bmwRepaintScheduled = false;
    private final Runnable bmwRepaintRunnable = () -> {
        bmwRepaintScheduled = false;
        lastBmwRepaintMs = System.currentTimeMillis();
        // The payload is read once into a local, so the null check and the paint use the same
        // object.
        BMWSensorReceiver.BMWSensorData d = latestBmwData;
        if (d != null) applyBmwData(d);
    };

    /**
     * Vertical translation applied to every registered top control.
     */
    private int mapTopInsetPx = 0;

    /**
     * Most recent recorder state label dispatched from the activity.
     * Stored so the recorder card can replay the correct state after it is
     * rebuilt or reinitialized.
     */
    private String lastRecorderState = "IDLE";

    public MapOverlayManager(Context context, FrameLayout panel2) {
        this.context = context;
        this.panel2 = panel2;
        // The persisted hide-all flag must be read before the first rebuild, or hidden cards would
        // be inflated once and then removed.
        this.hideAllOverlays = map_overlay_settings.isHideAllOverlays(context);
        rebuildCards();

        // BMW sensor receiver for map overlay cards
        bmwReceiver.setListener(this::onBmwData);
        // Registration uses the application context, and onDestroy unregisters with the same
        // context.
        bmwReceiver.register(context.getApplicationContext());
    }

    // ===================== THEME IMPLEMENTATION =====================

    @Override
    public void applyTheme() {
        // Only cards in the map are themed. The progress and AutoPOI cards are not touched here.
        for (MapOverlayCard card : cards.values()) {
            if (card != null) card.applyTheme();
        }
    }

    // ===================== SETTERS =====================

    /**
     * Set the value card tap listener.
     */
    public void setValueCardTapListener(ValueCardTapListener listener) {
        this.valueCardTapListener = listener;
    }

    // ===================== RECORDER ACTION LISTENER =====================

    /**
     * Set the recorder action listener.
     * Must be called BEFORE rebuildCards() creates the recorder card.
     */
    public void setRecorderActionListener(RecorderActionListener listener) {
        this.recorderActionListener = listener;
    }

    // ===================== MEDIA PLAYER ACTION LISTENER =====================

    /**
     * Set the media player action listener.
     * Must be called BEFORE rebuildCards() creates the media-player card.
     */
    public void setMediaPlayerActionListener(MediaPlayerActionListener listener) {
        this.mediaPlayerActionListener = listener;
    }

    // ===================== TPMS =====================

    /**
     * Bind the app's TPMS client. Pass null to unbind. The DMD TPMS card repaints
     * on repository events and periodically while a client is bound.
     */
    public void setTpmsClient(TpmsClient client) {
        // The listener is detached from the previous client's repository before switching, so old
        // events no longer repaint.
        if (this.tpmsClient != null && tpmsRepoListener != null) {
            this.tpmsClient.getRepository().removeListener(tpmsRepoListener);
        }
        this.tpmsClient = client;
        // Any pending repaint is dropped before reposting, so only one periodic chain exists. A
        // null client leaves none.
        tpmsRepaintHandler.removeCallbacks(tpmsRepaintRunnable);
        if (client != null) {
            // One listener instance is reused across clients, so removeListener always receives
            // the same object that was added.
            if (tpmsRepoListener == null) {
                tpmsRepoListener = new TpmsRepository.Listener() {
                    @Override
                    public void onSensorUpdated(TpmsSensor sensor) {
                        applyTpmsData();
                    }

                    @Override
                    public void onPairedListChanged() {
                        applyTpmsData();
                    }
                };
            }
            client.getRepository().addListener(tpmsRepoListener);
            // The card is painted immediately instead of waiting for the first repository event or
            // the 60 s repaint.
            applyTpmsData();
            // Periodic repaint so stale pressures age out to "—".
            tpmsRepaintHandler.postDelayed(tpmsRepaintRunnable, TPMS_REPAINT_INTERVAL_MS);
        }
    }

    /**
     * Wire the DMD TPMS card's tap callback.
     */
    public void setTpmsActionListener(TpmsActionListener listener) {
        this.tpmsActionListener = listener;
        MapOverlayCard card = cards.get("dmd_tpms");
        if (card != null) {
            // This covers a card that already exists. rebuildCards applies the same listener to
            // cards inflated later.
            card.setOnTapAction(listener == null ? null : listener::onTpmsCardTap);
        }
    }

    // --------------------- FUEL SIMULATOR ---------------------

    public void setFuelSimulator(FuelSimulator simulator) {
        // The listener is detached from the previous simulator first, so it stops driving the
        // card.
        if (fuelSimulator != null && fuelListener != null) {
            fuelSimulator.removeListener(fuelListener);
        }
        fuelSimulator = simulator;
        if (simulator != null) {
            if (fuelListener == null) {
                // One listener instance is reused, so removeListener on the old simulator matches
                // what was added.
                fuelListener = this::applyFuelData;
            }
            simulator.addListener(fuelListener);
            applyFuelData();
        }
    }

    private void applyFuelData() {
        MapOverlayCard card = cards.get("fuel_simulator");
        if (card == null) return;
        // An unbound or unconfigured simulator shows "—" with an empty unit.
        if (fuelSimulator == null || !fuelSimulator.isConfigured()) {
            card.updateValue("—", "");
            return;
        }
        // The first part is the number and the second is the unit, for example a value and "km".
        String[] parts = UnitUtils.distanceSmartSplit(fuelSimulator.getRemainingKm());
        card.updateValue(parts[0], parts[1]);
    }

    /**
     * Repaint the DMD TPMS card from the paired-sensor list and the live repository.
     * One line per paired sensor: "<label>: <pressure> <unit>"; a sensor without a
     * reading or with a stale one renders as "<label>: —". The card shows "—" while
     * no client is bound, and a single "no sensors paired" line when nothing is paired.
     */
    private void applyTpmsData() {
        MapOverlayCard card = cards.get("dmd_tpms");
        if (card == null) return;
        if (tpmsClient == null) {
            card.updateMultiLineText("—");
            return;
        }
        List<TpmsSensorStore.Paired> paired = tpmsClient.getPairedSensors();
        if (paired == null || paired.isEmpty()) {
            // getIdentifier returns 0 when the string resource is missing, so the inline English
            // text is used instead.
            int resId = context.getResources().getIdentifier(
                    "tpms_no_sensors_paired", "string", context.getPackageName());
            String msg = resId != 0 ? context
                    .getString(resId) : "No sensors paired";
            card.updateMultiLineText(msg);
            return;
        }
        UnitUtils u = UnitUtils.getInstance();
        String unit = u.getPressureUnitLabel();
        StringBuilder sb = new StringBuilder();
        // One timestamp is used for the whole pass, so every sensor is judged against the same
        // cutoff.
        long now = System.currentTimeMillis();
        TpmsAlarmMonitor alarms = tpmsClient.getAlarmMonitor();
        for (int i = 0; i < paired.size(); i++) {
            TpmsSensorStore.Paired p = paired.get(i);
            if (i > 0) sb.append('\n');
            // A null or empty label falls back to the sensor id.
            String name = (p.label != null && !p.label.isEmpty()) ? p.label : p.id;
            TpmsSensor live = tpmsClient.getRepository().get(p.id);
            String value;
            // No reading received yet OR the last one is older than TPMS_STALE_MS.
            if (live == null || now - live.timestampMs > TPMS_STALE_MS) {
                // 15 minutes is 900,000 ms. A reading 16 minutes old (960,000 ms) shows "—".
                // Because the periodic repaint runs every 60 s, the change can appear up to a
                // minute late.
                value = "—";
            } else {
                value = u.formatPressureValueFromBar(live.pressureBar) + " " + unit;
            }
            // The alarm marker depends only on the alarm monitor. It is shown even when the value
            // itself is "—".
            if (alarms != null && alarms.isAlarmActive(p.id)) sb.append("⚠ ");
            sb.append(name).append(": ").append(value);
        }
        card.updateMultiLineText(sb.toString());
    }

    // --------------------- OBD SENSOR OVERLAYS ---------------------

    public void setObdClient(ObdClient client) {
        if (this.obdClient != null && obdRepoListener != null) {
            this.obdClient.getRepository().removeListener(obdRepoListener);
        }
        this.obdClient = client;
        if (client != null) {
            if (obdRepoListener == null) {
                obdRepoListener = new ObdRepository.Listener() {
                    @Override
                    public void onSensorUpdated(ObdSensorState s) {
                        scheduleObdRepaint();
                    }

                    @Override
                    public void onSupportedPidsChanged(Set<String> k) {
                        scheduleObdRepaint();
                    }

                    @Override
                    public void onCleared() {
                        scheduleObdRepaint();
                    }
                };
            }
            client.getRepository().addListener(obdRepoListener);
            // Both branches repaint right away, so binding or unbinding is visible without waiting
            // for a repository event.
            applyObdData();
        } else {
            applyObdData();
        }
    }

    public void setObdSetupListener(ObdSetupListener listener) {
        this.obdSetupListener = listener;
        MapOverlayCard card = cards.get("obd_sensors");
        if (card != null) {
            // This covers a card that already exists. New cards get the SETUP action in
            // rebuildCards. A card with a setup action also reserves pill space during layout.
            card.setSetupAction(listener == null ? null : listener::onObdSetupRequested);
        }
    }

    /**
     * Updates are coalesced into at most one pending repaint. For example, if the last repaint was
     * 200 ms ago, the next one is posted 300 ms out. After 500 ms or more it is posted with no
     * delay.
     */
    private void scheduleObdRepaint() {
        if (obdRepaintScheduled) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastObdRepaintMs;
        long delay = elapsed >= OBD_REPAINT_MIN_INTERVAL_MS
                ? 0L : OBD_REPAINT_MIN_INTERVAL_MS - elapsed;
        obdRepaintScheduled = true;
        obdRepaintHandler.postDelayed(obdRepaintRunnable, delay);
    }

    /**
     * Repaint the OBD Sensors card from the user's enabled-list +
     * the live repository snapshot. Always uses "—" for sensors
     * without displayable data; we never carry forward a stale number.
     */
    private void applyObdData() {
        MapOverlayCard card = cards.get("obd_sensors");
        if (card == null) return;
        List<String> enabled = ObdOverlayPrefs.getEnabledPids(context);
        if (enabled.isEmpty()) {
            int resId = context.getResources().getIdentifier(
                    "map_overlay_obd_empty", "string", context.getPackageName());
            String msg = resId != 0 ? context.getString(resId) : "Tap SETUP in placement mode to choose sensors";
            card.updateMultiLineText(msg);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < enabled.size(); i++) {
            String key = enabled.get(i);
            ObdPid def = ObdPidRegistry.byKey(key);
            // PIDs unknown to the registry are skipped entirely, with no line for them.
            if (def == null) continue;
            if (i > 0) sb.append('\n');
            String label = ObdOverlayPrefs.shortLabel(key);
            sb.append(label).append("  ");
            String valueStr;
            // With no client bound, every enabled sensor shows "—".
            ObdSensorState sample = obdClient != null
                    ? obdClient.getRepository().getForDisplay(key) : null;
            if (sample != null && sample.isDisplayable()) {
                valueStr = formatObdValue(def, sample.value);
            } else {
                valueStr = "—";
            }
            sb.append(valueStr);
            // A unit is appended only to a real value, never to "—".
            if (def.unit != null && !def.unit.isEmpty() && !"—".equals(valueStr)) {
                // Route pressure / speed / temperature / distance labels through
                // UnitUtils so the label matches the value formatted by formatObdValue.
                UnitUtils u = UnitUtils.getInstance();
                String unitDisplay;
                // Source units are mapped to the user's display units so the label matches what
                // formatObdValue produced. Any other unit is shown as it is.
                if ("kPa".equals(def.unit)) unitDisplay = u.getPressureUnitLabel();
                else if ("bar".equals(def.unit)) unitDisplay = u.getPressureUnitLabel();
                else if ("°C".equals(def.unit)) unitDisplay = u.getTemperatureUnitWithDegree();
                else if ("km/h".equals(def.unit)) unitDisplay = u.getSpeedUnit();
                else if ("km".equals(def.unit)) unitDisplay = u.getDistanceUnit();
                else unitDisplay = def.unit;
                // Skip the unit when it equals the card label (case-insensitive)
                // to avoid showing it twice.
                if (!unitDisplay.equalsIgnoreCase(label)) {
                    sb.append(' ').append(unitDisplay);
                }
            }
        }
        card.updateMultiLineText(sb.toString());
    }

    /**
     * Public repaint hook called after the user edits the picked
     * sensors, so the card refreshes immediately.
     */
    public void refreshObdOverlay() {
        applyObdData();
    }

    /**
     * Format an OBD sample in the user's preferred units.
     *
     * <p>Pressure, temperature, speed and distance values go through
     * UnitUtils. RPM, percentages and counts are rounded to whole
     * numbers; everything else gets one decimal.</p>
     */
    private static String formatObdValue(ObdPid def, float v) {
        // A null unit becomes "", which falls through to the one-decimal branch.
        String unit = def.unit != null ? def.unit : "";
        UnitUtils u = UnitUtils.getInstance();
        if ("kPa".equals(unit)) return u.formatPressureValueFromKPa(v);
        if ("°C".equals(unit)) return u.formatTemperatureNumeric(v);
        if ("km/h".equals(unit)) return u.formatSpeedValue(v);
        if ("km".equals(unit)) return u.formatDistanceValue(v);
        if ("bar".equals(unit)) return u.formatPressureValueFromBar(v);
        if ("rpm".equals(unit) || "%".equals(unit) || "count".equals(unit))
            return Integer.toString(Math.round(v));
        if ("V".equals(unit)) {
            // Locale.US always gives a dot decimal separator, for example 12.345 shows "12.3"
            // whatever the device locale.
            return String.format(Locale.US, "%.1f", v);
        }
        // Everything else: one decimal.
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Add or update a dynamic camera overlay.
     * <p>
     * A REC toggle button is rendered on the overlay card. Tapping it calls
     * {@code onRecordToggle}.
     *
     * @param cameraId       camera identifier (e.g. "1393")
     * @param cameraName     user-facing name (e.g. "Front Camera")
     * @param onRecordToggle callback invoked on REC tap
     */
    public void addCameraOverlay(String cameraId, String cameraName, Runnable onRecordToggle) {
        if (cameraId == null || cameraId.isEmpty()) {
            return;
        }
        String id = CAMERA_OVERLAY_ID_PREFIX + cameraId;
        // isNew and nameChanged are computed from the old definition before put overwrites it.
        boolean isNew = !dynamicOverlays.containsKey(id);
        String displayName = (cameraName != null && !cameraName.isEmpty()) ? cameraName : "Camera";
        boolean nameChanged = !isNew && !displayName.equals(dynamicOverlays.get(id).displayName);
        // The definition is replaced, not mutated. Tap handlers look it up by id, so they pick up
        // the new Runnable.
        dynamicOverlays.put(id, new DynamicOverlayDef(id, displayName, onRecordToggle));
        if (isNew) {
            // Rebuild to inflate a new card.
            rebuildCards();
        } else {
            // Update callback reference + camera mode. Existing card must see the latest Runnable.
            MapOverlayCard card = cards.get(id);
            if (card != null) {
                // The existing card gets a handler that reads the current definition at tap time
                // instead of capturing onRecordToggle.
                card.setCameraMode(true, () -> {
                    // Call whatever callback is currently registered
                    DynamicOverlayDef def = dynamicOverlays.get(id);
                    Runnable r = def != null ? def.onRecordToggle : null;
                    if (r != null) r.run();
                });
                if (nameChanged) {
                    card.setCardLabel(displayName);
                }
            }
        }
    }

    /**
     * Remove a dynamic overlay entry. Called when a camera disconnects.
     *
     * @param cameraId camera identifier
     */
    public void removeCameraOverlay(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) return;
        String id = CAMERA_OVERLAY_ID_PREFIX + cameraId;
        // All per-camera state is cleared, so a camera added again later starts from the
        // disconnected defaults.
        dynamicOverlays.remove(id);
        dynamicOverlayConnected.remove(id);
        dynamicOverlayRecording.remove(id);
        dynamicOverlayBattery.remove(id);
        // The card is removed directly, without a rebuild, so other cards keep their places.
        MapOverlayCard card = cards.remove(id);
        if (card != null) {
            panel2.removeView(card);
        }
    }

    /**
     * Update the REC button state on a camera overlay card.
     *
     * @param cameraId       camera identifier
     * @param isConnected    true if camera is physically reachable
     * @param isRecording    true if this camera is currently in a recording session
     * @param batteryPercent battery level, shown only while connected
     */
    public void setCameraOverlayState(String cameraId, boolean isConnected, boolean isRecording, int batteryPercent) {
        if (cameraId == null || cameraId.isEmpty()) return;
        String id = CAMERA_OVERLAY_ID_PREFIX + cameraId;
        // State is stored even when the card does not exist, so a later rebuild replays it.
        dynamicOverlayConnected.put(id, isConnected);
        dynamicOverlayRecording.put(id, isRecording);
        // Battery is recorded as -1 whenever the camera is disconnected. For example, (false,
        // false, 80) stores -1, not 80.
        dynamicOverlayBattery.put(id, isConnected ? batteryPercent : -1);
        MapOverlayCard card = cards.get(id);
        if (card != null) {
            card.updateCameraState(isConnected, isRecording);
            card.updateCameraBattery(isConnected ? batteryPercent : -1);
        }
    }

    /**
     * Show, hide, or update the camera sync control card.
     * When visible, the card's button starts or stops all cameras.
     * When hidden, the card and its definition are removed.
     *
     * @param visible          whether the sync control card should be shown
     * @param isAnyRecording   true if any connected camera is recording (button shows STOP ALL)
     * @param onStartAll       callback for START ALL tap
     * @param onStopAll        callback for STOP ALL tap
     */
    public void setSyncControlOverlay(boolean visible, boolean isAnyRecording,
                                      Runnable onStartAll, Runnable onStopAll) {
        if (!visible) {
            // Remove sync card from cache
            dynamicOverlays.remove(SYNC_CONTROL_OVERLAY_ID);
            dynamicOverlayConnected.remove(SYNC_CONTROL_OVERLAY_ID);
            dynamicOverlayRecording.remove(SYNC_CONTROL_OVERLAY_ID);
            // The callbacks are cleared along with the definition, so the shared tap handler
            // cannot run stale callbacks.
            syncStartAll = null;
            syncStopAll = null;
            MapOverlayCard card = cards.remove(SYNC_CONTROL_OVERLAY_ID);
            if (card != null) {
                panel2.removeView(card);
            }
        } else {
            // Store callbacks read by the card's tap handler.
            syncStartAll = onStartAll;
            syncStopAll = onStopAll;
            // The tap handler reads this at tap time to choose STOP ALL or START ALL.
            syncAnyRecording = isAnyRecording;
            // Add the sync card definition on first show
            if (!dynamicOverlays.containsKey(SYNC_CONTROL_OVERLAY_ID)) {
                // The definition and its tap handler are created only on the first show. Later
                // calls update only the callback fields and the recording flag.
                dynamicOverlays.put(SYNC_CONTROL_OVERLAY_ID, new DynamicOverlayDef(
                        SYNC_CONTROL_OVERLAY_ID,
                        context.getString(R.string.map_overlay_action_cam_sync),
                        // Runnable tap handler toggles between START ALL and STOP ALL
                        () -> {
                            if (syncAnyRecording) {
                                Runnable stopAll = syncStopAll;
                                if (stopAll != null) stopAll.run();
                            } else {
                                Runnable startAll = syncStartAll;
                                if (startAll != null) startAll.run();
                            }
                        }
                ));
                // First-time creation — rebuild to inflate the card
                rebuildCards();
            }
            // Update aggregate sync button state.
            dynamicOverlayConnected.put(SYNC_CONTROL_OVERLAY_ID, true);
            // The sync card is always shown as connected. Its recording flag is the aggregate
            // passed in.
            dynamicOverlayRecording.put(SYNC_CONTROL_OVERLAY_ID, isAnyRecording);
            MapOverlayCard card = cards.get(SYNC_CONTROL_OVERLAY_ID);
            if (card != null) {
                card.updateCameraState(true, isAnyRecording);
            }
        }
    }


    /**
     * Get the list of currently registered dynamic overlays.
     * Includes both camera overlays ({@code camera_<id>}) and the camera sync
     * control overlay ({@link #SYNC_CONTROL_OVERLAY_ID}).
     */
    public List<DynamicOverlayInfo> getDynamicOverlays() {
        // The result is a new list of new info objects, in registration order. The sync card sits
        // wherever it was first shown.
        ArrayList<DynamicOverlayInfo> out = new ArrayList<>();
        for (DynamicOverlayDef def : dynamicOverlays.values()) {
            out.add(new DynamicOverlayInfo(def.id, def.displayName));
        }
        return out;
    }

    /**
     * Registered dynamic overlay definitions.
     * Preserves insertion order.
     */
    private final LinkedHashMap<String, DynamicOverlayDef> dynamicOverlays = new LinkedHashMap<>();

    // Camera connected state tracking (for overlay status rendering)
    private final HashMap<String, Boolean> dynamicOverlayConnected = new HashMap<>();
    private final HashMap<String, Boolean> dynamicOverlayRecording = new HashMap<>();
    private final HashMap<String, Integer> dynamicOverlayBattery = new HashMap<>();

    // Callbacks for the shared START ALL / STOP ALL sync control. Cleared by
    // setSyncControlOverlay(false, ...) when the card is removed.
    private Runnable syncStartAll;
    private Runnable syncStopAll;

    // Interface for camera action taps
    public interface CameraActionListener {
        void onRecordToggleTap();
    }

    /**
     * Set the reference to the global progress card.
     */
    public void setProgressCard(gpx_progress_card card) {
        this.progressCard = card;
    }

    /**
     * Set the reference to the global AutoPOI status card.
     * The card lives outside the cards map because it's a single shared instance.
     */
    public void setAutoPoiCard(auto_poi_card card) {
        this.autoPoiCard = card;
    }

    /**
     * Provide a supplier that tells whether the AutoPOI card should be enabled
     * again when overlays are un-hidden or modal suppression ends. Without a
     * supplier the card stays disabled in that case.
     */
    public void setAutoPoiEnabledSupplier(BooleanSupplier supplier) {
        this.autoPoiEnabledSupplier = supplier;
    }

    // ===================== AUTO-ARRANGE =====================

    /**
     * Lay out every map overlay card into three zones: a left column (AutoPOI
     * card first, then value cards top-down), a bottom row continuing with the
     * cards that didn't fit in the column and stopping short of the road-name
     * card, and the road-name card itself centered along the bottom edge.
     * Cards that fit nowhere keep their positions.
     */
    public void autoArrange() {
        if (panel2 == null) return;
        // Posting defers the work until the panel has been laid out, so getWidth and getHeight are
        // real. If the panel still has no size, the arrange is dropped and not retried.
        panel2.post(() -> {
            int panelW = panel2.getWidth();
            int panelH = panel2.getHeight();
            if (panelW <= 0 || panelH <= 0) {
                return;
            }

            // Measure all cards AT_MOST the panel size so each card reports its natural size.
            int mWspec = View.MeasureSpec.makeMeasureSpec(panelW, View.MeasureSpec.AT_MOST);
            int mHspec = View.MeasureSpec.makeMeasureSpec(panelH, View.MeasureSpec.AT_MOST);
            for (MapOverlayCard card : cards.values()) {
                // Measuring AT_MOST the panel size gives each card its natural size. Laying it out
                // at its current top-left commits that size, so getWidth and getRight agree before
                // positions are computed.
                card.measure(mWspec, mHspec);
                // Commit the measured size to layout so card.getRight() etc. return the new bounds.
                card.layout(card.getLeft(), card.getTop(), card.getLeft() + card.getMeasuredWidth(), card.getTop() + card.getMeasuredHeight());
                card.forceLayoutDeep();
            }
            if (autoPoiCard != null) {
                autoPoiCard.forceMeasure(panelW, panelH);
            }

            // Layout constants (px)
            int edge = DisplayUtils.dp(8);
            int gap = DisplayUtils.dp(8);
            int bottomSafeMargin = DisplayUtils.dp(8);
            int columnTopLimit = DisplayUtils.dp(100);

            // Reserve room for the on-screen zoom buttons unless the device has
            // hardware zoom buttons or the user hid them.
            boolean hardwareZoomButtons = LicenseChecker.hasHardwareZoomButtons();
            // Zoom space is reserved only when the device has no hardware zoom buttons and the
            // user has not hidden the on-screen ones.
            boolean hideZoomButtons = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).getBoolean("map_hide_zoom_buttons", false);
            boolean zoomButtonsActive = !hardwareZoomButtons && !hideZoomButtons;
            // These sizes apply only while the on-screen zoom buttons are shown. The 84 dp is
            // their width on the left, and the 122 dp and 70 dp are the space kept above and below
            // them.
            int zoomPanelExtra = zoomButtonsActive ? DisplayUtils.dp(84) : 0;
            int zoomPanelTopMargin = zoomButtonsActive ? DisplayUtils.dp(122) : 0;
            int zoomPanelBottomMargin = zoomButtonsActive ? DisplayUtils.dp(70) : 0;

            // Global progress card reverts to its built-in default position.
            if (progressCard != null) progressCard.resetToDefaultPosition();

            // Cards in OVERLAY_DEFS order, then dynamic (camera) cards.
            // Road name is held out and placed centered along the bottom edge.
            List<MapOverlayCard> slotList = new ArrayList<>();
            MapOverlayCard roadNameCard = null;
            for (int i = 0; i < OVERLAY_DEFS.length; i++) {
                String id = OVERLAY_DEFS[i][0];
                if ("progress".equals(id)) continue;          // skip — owns its own position
                MapOverlayCard c = cards.get(id);
                if (c == null) continue;                       // settings hide this card
                if ("road_name".equals(id)) roadNameCard = c;
                else slotList.add(c);
            }
            // Dynamic (per-camera) cards after the bundled ones.
            for (String camId : dynamicOverlays.keySet()) {
                MapOverlayCard c = cards.get(camId);
                if (c == null) continue;
                slotList.add(c);
            }

            // Extra space above cards that show a SETUP pill.
            int expandedReserveHeight = DisplayUtils.dp(50);

            // LEFT COLUMN: stacks top-down, starting below the top-left controls and
            // ending above the zoom button area.
            int topY = topLeftControlReserveBottom(columnTopLimit, panelH, DisplayUtils.dp(120) + edge);
            // With zoom buttons shown the column stops 192 dp above the panel bottom. For example,
            // a 600 dp tall panel ends the column at 408 dp.
            int colBottomLimit = panelH - zoomPanelTopMargin - zoomPanelBottomMargin;

            int placedLeftCount = 0;

            // AutoPOI card takes the head of the left column.
            if (autoPoiCard != null) {
                View pillView = autoPoiCard.getView();
                // The AutoPOI size is the larger of the live view size and the card's measured
                // size. If both are 0, it falls back to 200 x 260 dp so the column still reserves
                // room.
                int actualPillWPx = Math.max(pillView != null ? pillView.getWidth() : 0, autoPoiCard.getMeasuredWidthDp());
                int actualPillHPx = Math.max(pillView != null ? pillView.getHeight() : 0, autoPoiCard.getMeasuredHeightDp());
                int pillRenderedWPx = actualPillWPx > 0 ? actualPillWPx : DisplayUtils.dp(200);
                int pillRenderedHPx = actualPillHPx > 0 ? actualPillHPx : DisplayUtils.dp(260);
                // If AutoPOI does not fit, it keeps its old position and the value cards start at
                // the same topY.
                if (topY + pillRenderedHPx <= colBottomLimit) {
                    autoPoiCard.moveToAndSave(edge, topY);
                    Log.d("MapOverlayManager", "autoArrange: AutoPOI at (" + edge + "," + topY + ") size=" + pillRenderedWPx + "x" + pillRenderedHPx);
                    topY += pillRenderedHPx + gap;
                    placedLeftCount++;
                } else {
                    Log.w("MapOverlayManager", "autoArrange: AutoPOI didn't fit (colY=" + topY + ", h=" + pillRenderedHPx + ", limit=" + colBottomLimit + ")");
                }
            }

            int slot;
            // slot is declared outside the loop so the bottom row can continue from the first card
            // the column could not take.
            for (slot = 0; slot < slotList.size(); slot++) {
                MapOverlayCard card = slotList.get(slot);
                // Prefer live getWidth/getHeight (reflects current resize state) over the
                // measured dimensions. Fall back to defaults if both are 0.
                int w = Math.max(card.getWidth(), card.getMeasuredWidth());
                int h = Math.max(card.getHeight(), card.getMeasuredHeight());
                if (w <= 0) w = DisplayUtils.dp(160);
                if (h <= 0) h = DisplayUtils.dp(80);

                // Cards with a SETUP pill get 50 dp of free space above them so the pill does not
                // cover the card stacked above.
                int pillHeight = card.hasSetupAction() ? expandedReserveHeight : 0;
                int yAbove = topY + pillHeight;

                // The first card that does not fit ends the column. Smaller cards later in the
                // list are not tried in the column and go to the bottom row instead.
                if (yAbove + h > colBottomLimit) {
                    break;
                }
                card.setAnchorAlignment(0);
                card.moveToAndSave(edge, yAbove);

                Log.d("MapOverlayManager", "autoArrange: column[" + slot + "]=" + card.getCardId() + " at (" + edge + "," + yAbove + ") size=" + w + "x" + h + (pillHeight > 0 ? " (+pill " + pillHeight + ")" : ""));
                topY += pillHeight + h + gap;
                placedLeftCount++;
            }

            // ---- BOTTOM ROW: remaining cards left to right, stopping
            // short of the centered road-name card ----
            int roadNameRenderedW = 0;
            if (roadNameCard != null) {
                roadNameRenderedW = roadNameCard.getMeasuredWidth();
                if (roadNameRenderedW <= 0) roadNameRenderedW = DisplayUtils.dp(200);
            }
            int bottomRowRightLimit = panelW - edge;
            // The bottom row must stop one gap left of where the road-name card will be centered.
            // For example, with panelW 1000 px and a 300 px road name, the road name starts at 350
            // and the row must end by 342.
            if (roadNameCard != null) {
                int roadNameLeftX = (panelW - roadNameRenderedW) / 2;
                // Cap the bottom-row right edge so we never overlap road name.
                int capX = roadNameLeftX - gap;
                if (capX < bottomRowRightLimit) bottomRowRightLimit = capX;
            }
            // The row starts right of the zoom buttons when they are shown.
            int bottomRowX = zoomButtonsActive ? zoomPanelExtra + gap : edge;
            int bottomRowPlacedCount = 0;
            // This is where the left column actually ended. Bottom-row cards are pushed down below
            // it if the column reached the panel bottom.
            int columnBottom = topY - gap;
            while (slot < slotList.size()) {
                MapOverlayCard card = slotList.get(slot);
                int w = Math.max(card.getWidth(), card.getMeasuredWidth());
                int h = Math.max(card.getHeight(), card.getMeasuredHeight());
                if (w <= 0) w = DisplayUtils.dp(160);
                if (h <= 0) h = DisplayUtils.dp(80);

                // Sit on the bottom margin, but never above the left column's end.
                int yTop = Math.max(panelH - bottomSafeMargin - h, columnBottom + gap);

                // If this card would not fit within the bottom-row right limit,
                // leave the rest where they are.
                if (bottomRowX + w > bottomRowRightLimit) {
                    // Every card from this one on keeps its previous position. Nothing later in
                    // the list is attempted, even if it is narrower.
                    int dropped = slotList.size() - slot;  // includes the one that didn't fit
                    if (dropped > 0) {
                        Log.w("MapOverlayManager", "autoArrange: " + dropped + " card(s) didn't fit in left column or bottom row — their positions left unchanged" + " (rowRightLimit=" + bottomRowRightLimit + ")");
                    }
                    break;
                }
                card.setAnchorAlignment(0);
                card.moveToAndSave(bottomRowX, yTop);

                Log.d("MapOverlayManager", "autoArrange: bottom-row=" + card.getCardId() + " at (" + bottomRowX + "," + yTop + ") size=" + w + "x" + h);
                bottomRowX += w + gap;
                bottomRowPlacedCount++;
                slot++;
            }

            // ---- ROAD NAME: bottom-centered ----
            if (roadNameCard != null) {
                int rw = Math.max(roadNameCard.getWidth(), roadNameCard.getMeasuredWidth());
                int rh = Math.max(roadNameCard.getHeight(), roadNameCard.getMeasuredHeight());
                if (rw <= 0) rw = DisplayUtils.dp(200);
                if (rh <= 0) rh = DisplayUtils.dp(56);
                // A road-name card wider than the panel is pinned to the left edge instead of
                // getting a negative x.
                int rx = Math.max(edge, (panelW - rw) / 2);
                int bottomY = panelH - bottomSafeMargin - rh;
                roadNameCard.setAnchorAlignment(1);
                roadNameCard.moveToAndSave(rx, bottomY);
                // The road-name card is raised so it is drawn above any bottom-row card that
                // reaches under it.
                roadNameCard.bringToFront();
                Log.i("MapOverlayManager", "autoArrange: road_name at (" + rx + "," + bottomY + ") size=" + rw + "x" + rh + " (panel=" + panelW + "x" + panelH + ")");
            } else {
                Log.w("MapOverlayManager", "autoArrange: road_name card was null — skipped bottom-centre placement");
            }

            Log.i("MapOverlayManager", "autoArrange: placed " + placedLeftCount + " in left column, " + bottomRowPlacedCount + " in bottom row (panel=" + panelW + "x" + panelH + ", colBottomLimit=" + colBottomLimit + ", zoomVisible=" + zoomButtonsActive + ")");
        });
    }

    /**
     * Natural-bottom Y for stacking in the top-left zone, pushed below any registered
     * visible top controls whose x is within {@code maxX}. Controls lying below the
     * top third of the panel are skipped so they don't push the column down.
     */
    private int topLeftControlReserveBottom(int nat0, int panelH, int maxX) {
        int nat = nat0;
        for (View v : topControls) {
            // Controls that are hidden, gone or not yet laid out (height 0) take no space.
            if (v == null || v.getVisibility() != View.VISIBLE || v.getHeight() <= 0) continue;
            // Only consider controls that sit in the default column's horizontal span.
            if (v.getX() > maxX) continue;
            // Ignore controls in the lower part of the panel.
            if (v.getY() > panelH / 3f) continue;
            // The reserve is the control's bottom edge plus 8 dp. For example, a control at y 20
            // px with height 60 px gives 88 px at density 1. That only wins over nat0 when it is
            // larger than the default top limit.
            int bottom = Math.round(v.getY()) + v.getHeight() + DisplayUtils.dp(8);
            if (bottom > nat) nat = bottom;
        }
        return nat;
    }

    /**
     * Place only the cards that don't have a saved position for the CURRENT orientation.
     * Cards with a saved position keep their restored values. Unpositioned cards fill
     * the left column below the top-left controls and saved left-side cards, then a
     * bottom row; the road-name card is centered along the bottom edge.
     *
     * <p>Called from {@link #rebuildCards} after new cards are inflated. Distinct from
     * {@link #autoArrange()} which resets every card.</p>
     */
    public void placeUnpositionedCards() {
        if (panel2 == null) return;
        panel2.post(() -> {
            int panelW = panel2.getWidth();
            int panelH = panel2.getHeight();
            // A panel that is not laid out yet means no placement. The next rebuild, orientation
            // change or full-size change triggers it again.
            if (panelW <= 0 || panelH <= 0) return;
            // Transient windows keep their own positions; don't default-place there.
            if (OverlayPositionStore.isTransientWindow(context)) return;

            int mWspec = View.MeasureSpec.makeMeasureSpec(panelW, View.MeasureSpec.AT_MOST);
            int mHspec = View.MeasureSpec.makeMeasureSpec(panelH, View.MeasureSpec.AT_MOST);

            int edge = DisplayUtils.dp(8);
            int gap = DisplayUtils.dp(8);
            int bottomSafeMargin = DisplayUtils.dp(8);
            int columnTopLimit = DisplayUtils.dp(100);
            boolean hardwareZoomButtons = LicenseChecker.hasHardwareZoomButtons();
            boolean hideZoomButtons = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).getBoolean("map_hide_zoom_buttons", false);
            boolean zoomButtonsActive = !hardwareZoomButtons && !hideZoomButtons;
            int zoomPanelExtra = zoomButtonsActive ? DisplayUtils.dp(84) : 0;
            int zoomPanelTopMargin = zoomButtonsActive ? DisplayUtils.dp(122) : 0;
            int zoomPanelBottomMargin = zoomButtonsActive ? DisplayUtils.dp(70) : 0;
            int colBottomLimit = panelH - zoomPanelTopMargin - zoomPanelBottomMargin;
            int expandedReserveHeight = DisplayUtils.dp(50);

            // Same ordering as autoArrange.
            List<MapOverlayCard> slotList = new ArrayList<>();
            MapOverlayCard roadNameCard = null;
            for (int i = 0; i < OVERLAY_DEFS.length; i++) {
                String id = OVERLAY_DEFS[i][0];
                if ("progress".equals(id)) continue;
                MapOverlayCard c = cards.get(id);
                if (c == null) continue;
                // Only place cards that don't have a saved position for the CURRENT orientation.
                if (c.hasSavedPositionForCurrentOrientation()) continue;
                if ("road_name".equals(id)) roadNameCard = c;
                else slotList.add(c);
            }
            // Dynamic (per-camera) cards after bundled ones.
            for (String camId : dynamicOverlays.keySet()) {
                MapOverlayCard c = cards.get(camId);
                if (c == null) continue;
                if (c.hasSavedPositionForCurrentOrientation()) continue;
                slotList.add(c);
            }

            // Nothing to place: the log, measuring and layout are all skipped.
            if (slotList.isEmpty() && roadNameCard == null) return;

            // Log which cards are being default-placed and whether they have saved data
            // for the OTHER orientation.
            boolean isPortrait = context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            StringBuilder logSb = new StringBuilder();
            for (MapOverlayCard c : slotList) {
                // For logging only: whether each card being placed has a saved position for the
                // other orientation.
                logSb.append(c.getCardId()).append("[otherOrientSaved=").append(c.hasSavedPositionForOrientation(!isPortrait)).append("] ");
            }
            if (roadNameCard != null) {
                logSb.append("road_name[otherOrientSaved=").append(roadNameCard.hasSavedPositionForOrientation(!isPortrait)).append("] ");
            }
            Log.i("MapOverlayManager", "placeUnpositionedCards: orient=" + (isPortrait ? "port" : "land") + " panel=" + panelW + "x" + panelH + " default-placing " + (slotList.size() + (roadNameCard != null ? 1 : 0)) + " card(s): " + logSb);

            for (MapOverlayCard card : slotList) {
                // Only the cards being placed are measured here. Saved cards keep whatever size
                // they already have.
                card.measure(mWspec, mHspec);
                card.layout(card.getLeft(), card.getTop(), card.getLeft() + card.getMeasuredWidth(), card.getTop() + card.getMeasuredHeight());
                card.forceLayoutDeep();
            }

            if (roadNameCard != null) {
                roadNameCard.measure(mWspec, mHspec);
                roadNameCard.layout(roadNameCard.getLeft(), roadNameCard.getTop(), roadNameCard.getLeft() + roadNameCard.getMeasuredWidth(), roadNameCard.getTop() + roadNameCard.getMeasuredHeight());
                roadNameCard.forceLayoutDeep();
            }

            // Left column starts below the top-left controls within the column span.
            final int COLUMN_MAX_WIDTH_DP = 120;  // expected max width of placed cards
            int maxColX = DisplayUtils.dp(COLUMN_MAX_WIDTH_DP) + edge;
            int colTopLimit = topLeftControlReserveBottom(columnTopLimit, panelH, maxColX);
            // Also start below saved cards that sit in the left column span.
            int savedBottom = 0;
            // Cards that keep a saved position in the left span push the column start below their
            // bottom edge plus the gap, so new cards do not stack on top of them.
            for (MapOverlayCard c : cards.values()) {
                if (c == null) continue;
                if (!c.hasSavedPositionForCurrentOrientation()) continue;
                if (c.getX() > maxColX) continue;  // right-side card, doesn't affect left column
                // For example, a saved card at y 300 px with height 80 px and an 8 px gap moves
                // the column start to 388.
                int b = Math.round(c.getY()) + Math.max(c.getHeight(), c.getMeasuredHeight()) + gap;
                if (b > savedBottom) savedBottom = b;
            }
            if (savedBottom > colTopLimit) colTopLimit = savedBottom;

            // Cards with a SETUP pill reserve extra space above them.
            int colY = colTopLimit;
            int slot;
            for (slot = 0; slot < slotList.size(); slot++) {
                MapOverlayCard card = slotList.get(slot);
                int h = Math.max(card.getHeight(), card.getMeasuredHeight());
                if (h <= 0) h = DisplayUtils.dp(80);
                int pillHeight = card.hasSetupAction() ? expandedReserveHeight : 0;
                int yAbove = colY + pillHeight;
                if (yAbove + h > colBottomLimit) break;
                // Default placement goes through setDefaultAnchorAlignment and placeAt, while
                // autoArrange uses setAnchorAlignment and moveToAndSave.
                card.setDefaultAnchorAlignment(0);
                card.placeAt(edge, yAbove);
                colY = yAbove + h + gap;
            }

            // Bottom row for the cards that didn't fit in the column
            int rowRightLimit = panelW - edge;
            if (roadNameCard != null) {
                int rw = Math.max(roadNameCard.getWidth(), roadNameCard.getMeasuredWidth());
                if (rw <= 0) rw = DisplayUtils.dp(200);
                int roadLeft = (panelW - rw) / 2;
                int capX = roadLeft - gap;
                if (capX < rowRightLimit) rowRightLimit = capX;
            }
            int bottomRowX = zoomButtonsActive ? zoomPanelExtra + gap : edge;
            // Same rule as autoArrange: bottom-row cards never sit above the end of the left
            // column.
            int columnBottom = colY - gap;
            for (; slot < slotList.size(); slot++) {
                MapOverlayCard card = slotList.get(slot);
                int w = Math.max(card.getWidth(), card.getMeasuredWidth());
                int h = Math.max(card.getHeight(), card.getMeasuredHeight());
                if (w <= 0) w = DisplayUtils.dp(160);
                if (h <= 0) h = DisplayUtils.dp(80);
                // Sit on the bottom margin, but never above the left column's end.
                int yTop = Math.max(panelH - bottomSafeMargin - h, columnBottom + gap);
                if (bottomRowX + w > rowRightLimit) break;
                card.setDefaultAnchorAlignment(0);
                card.placeAt(bottomRowX, yTop);
                bottomRowX += w + gap;
            }

            if (roadNameCard != null) {
                int rw = Math.max(roadNameCard.getWidth(), roadNameCard.getMeasuredWidth());
                int rh = Math.max(roadNameCard.getHeight(), roadNameCard.getMeasuredHeight());
                if (rw <= 0) rw = DisplayUtils.dp(200);
                if (rh <= 0) rh = DisplayUtils.dp(56);
                int rx = Math.max(edge, (panelW - rw) / 2);
                // Bottom-centered, matching autoArrange.
                roadNameCard.setDefaultAnchorAlignment(1);
                roadNameCard.placeAt(rx, panelH - bottomSafeMargin - rh);
                roadNameCard.bringToFront();
            }
        });
    }

    // ===================== OFF-SCREEN RESCUE =====================

    private static final int OFFSCREEN_THRESHOLD_DP = 16;

    /**
     * Safety net after size changes: any card that ended up off-screen is moved
     * back on-screen, starting at the top-left below the top controls and sliding
     * past cards already on screen until it finds a free spot.
     */
    public void rescueOffScreenCards() {
        rescueOffScreenCards(0);
    }

    private static final int    RESCUE_MAX_RETRIES        = 8;

    private void rescueOffScreenCards(int attempt) {
        if (panel2 == null) return;
        panel2.post(() -> {
            int panelW = panel2.getWidth();
            int panelH = panel2.getHeight();
            if (panelW <= 0 || panelH <= 0) return;
            // Transient windows keep their own positions; don't rescue there.
            if (OverlayPositionStore.isTransientWindow(context)) return;

            // Wait until the panel reaches its parent's height so cards aren't
            // relocated against a transient, shorter panel size.
            View rootForGuard = (panel2.getParent() instanceof View)
                    ? (View) panel2.getParent() : null;
            // The panel counts as still settling while it is more than 4 dp shorter than its
            // parent. For example, a 900 px parent and an 880 px panel at density 2 is 20 px short
            // against an 8 px tolerance, so the rescue is retried.
            if (rootForGuard != null && rootForGuard.getHeight() > 0
                    && panelH < rootForGuard.getHeight() - DisplayUtils.dp(4)) {
                // Each retry is a fresh post, so at most 8 extra frames are waited before giving
                // up with a warning.
                if (attempt < RESCUE_MAX_RETRIES) {
                    rescueOffScreenCards(attempt + 1);
                } else {
                    Log.w("MapOverlayManager",
                            "rescueOffScreenCards: panel never reached full size (" + panelH
                                    + " vs " + rootForGuard.getHeight() + ") — skipped");
                }
                return;
            }

            final int PANEL_EDGE     = DisplayUtils.dp(8);
            final int STEP           = DisplayUtils.dp(8);
            final int BOTTOM_RESERVE = DisplayUtils.dp(80);
            final int fallbackCardW  = DisplayUtils.dp(160);
            final int fallbackCardH  = DisplayUtils.dp(72);

            int mWspec = View.MeasureSpec.makeMeasureSpec(panelW, View.MeasureSpec.AT_MOST);
            int mHspec = View.MeasureSpec.makeMeasureSpec(panelH, View.MeasureSpec.AT_MOST);

            // Reserve the top-left control area so rescued cards land below it.
            final int columnTopLimit = DisplayUtils.dp(100);
            int reserveWidth = DisplayUtils.dp(192);
            // Rescued cards start below any top controls in the left 192 dp, or 100 dp down if
            // that is lower.
            int taskbarReserveBottom = topLeftControlReserveBottom(columnTopLimit, panelH, reserveWidth);
            // Boxes here and in occupied are [x, y, w, h], not [left, top, right, bottom].
            int[] taskbarRect = new int[]{ 0, 0, reserveWidth, taskbarReserveBottom };

            // Pass 1: build the occupied list from cards that are on-screen.
            List<int[]> occupied = new ArrayList<>();
            occupied.add(taskbarRect);  // top-left control reserve
            for (MapOverlayCard c : cards.values()) {
                if (c == null) continue;
                // Every card is measured here, including off-screen ones. Pass 2 reads these
                // measured sizes without measuring again.
                c.measure(mWspec, mHspec);
                int mw = c.getMeasuredWidth();
                int mh = c.getMeasuredHeight();
                if (mw <= 0) mw = fallbackCardW;
                if (mh <= 0) mh = fallbackCardH;
                // The int cast truncates fractional translation toward zero.
                int leftPx = (int) c.getX();
                int topPx  = (int) c.getY();
                // Off-screen cards are left out of the occupied list, so their old spots don't
                // block the search for new ones.
                if (isOffScreen(leftPx, topPx, mw, mh, panelW, panelH)) continue;
                occupied.add(new int[]{ leftPx, topPx, mw, mh });
            }

            // Pass 2: relocate every off-screen card, starting below the reserve.
            int rescued = 0;
            for (MapOverlayCard c : cards.values()) {
                int mw = c.getMeasuredWidth();
                int mh = c.getMeasuredHeight();
                if (mw <= 0) mw = fallbackCardW;
                if (mh <= 0) mh = fallbackCardH;
                int leftPx = (int) c.getX();
                int topPx  = (int) c.getY();
                if (!isOffScreen(leftPx, topPx, mw, mh, panelW, panelH)) continue;

                // The search starts at x = STEP, just below the top-left reserve. The argument
                // order puts PANEL_EDGE in the column-gap slot and STEP in the margin slot.
                int[] pos = resolveOverlap(occupied, STEP, taskbarReserveBottom, mw, mh,
                        panelW, panelH, PANEL_EDGE, STEP, BOTTOM_RESERVE);
                c.moveToAndSave(pos[0], pos[1]);
                // Reserve the slot we just took so the next off-screen card avoids it.
                occupied.add(new int[]{ pos[0], pos[1], mw, mh });
                rescued++;
                Log.i("MapOverlayManager", "rescueOffScreenCards: moved card from ("
                        + leftPx + "," + topPx + ") to (" + pos[0] + "," + pos[1]
                        + ") panel=" + panelW + "x" + panelH);
            }
            if (rescued > 0) {
                Log.i("MapOverlayManager", "rescueOffScreenCards: relocated "
                        + rescued + " off-screen indicator(s)");
            }
        });
    }

    /**
     * A card is off-screen when less than 16 dp of it lies inside the panel on any side. With pad
     * 16 px and panelW 1000, a card whose left edge is at 985 counts as off-screen, and one at 984
     * does not.
     */
    private boolean isOffScreen(int leftPx, int topPx, int mw, int mh,
                                int panelW, int panelH) {
        int pad = DisplayUtils.dp(OFFSCREEN_THRESHOLD_DP);
        boolean inLeft  = leftPx + mw >= pad;
        boolean inRight = leftPx      <= panelW - pad;
        boolean inTop   = topPx  + mh >= pad;
        boolean inBot   = topPx       <= panelH - pad;
        return !inLeft || !inRight || !inTop || !inBot;
    }

    /**
     * Rounds to the nearest multiple of step, for example snap(13, 8) = 16 and snap(11, 8) = 8. A
     * step of 0 would divide by zero.
     */
    private static int snap(int value, int step) {
        return Math.round((float) value / step) * step;
    }

    /**
     * Find a spot for a {@code w}x{@code h} box starting at ({@code x}, {@code y}) that
     * doesn't overlap any {@code occupied} box. On overlap the box jumps below the
     * blocking box; when it passes the bottom limit it moves one column to the right
     * and restarts at {@code marginPx}. Returns the resolved {@code (x, y)}; the caller
     * adds it to {@code occupied}.
     *
     * @param occupied        boxes to avoid, as [x, y, w, h] in pixels.
     * @param columnGapPx     horizontal gap added when moving to the next column.
     * @param marginPx        right margin and restart y for a new column.
     * @param bottomReservePx space kept free at the bottom of the panel.
     */
    private static int[] resolveOverlap(List<int[]> occupied,
                                        int x, int y, int w, int h,
                                        int panelW, int panelH,
                                        int columnGapPx, int marginPx, int bottomReservePx) {
        // These are the last x and y at which a box of this size still leaves the right margin and
        // the bottom reserve free. Either can go negative for a box larger than the panel.
        int maxY = panelH - bottomReservePx - h;
        int maxX = panelW - marginPx - w;
        int attempts = 0;
        // The 2000-attempt cap guarantees the loop ends even if the occupied boxes keep pushing y
        // back up. After the cap the last candidate is returned, clamped to maxX and maxY.
        while (attempts < 2000) {
            boolean overlaps = false;
            for (int[] box : occupied) {
                if (x >= box[0] + box[2]) continue;
                if (x + w <= box[0]) continue;
                if (y >= box[1] + box[3]) continue;
                if (y + h <= box[1]) continue;
                overlaps = true;
                // Two boxes overlap only if their interiors intersect, so a box that only touches
                // another edge to edge is free. On a hit, y jumps to the blocking box's bottom
                // edge and the scan starts over against the whole list.
                y = box[1] + box[3];  // jump past blocking box
                break;
            }
            if (!overlaps) return new int[] { x, y };
            if (y > maxY) {
                // Column full — move to the next column.
                x = Math.min(maxX, x + w + columnGapPx);
                // Once the column step reaches the right limit there is no free spot left. The box
                // is clamped to the right edge and placed at the top margin (or maxY if that is
                // smaller), and the overlap is accepted.
                if (x >= maxX) {
                    // No room left: clamp and accept overlap.
                    return new int[] { x, Math.min(marginPx, maxY) };
                }
                y = marginPx;
            }
            attempts++;
        }
        return new int[] { Math.min(x, maxX), Math.min(y, maxY) };
    }

    // ===================== BMW DATA =====================

    private void onBmwData(BMWSensorReceiver.BMWSensorData data) {
        latestBmwData = data;
        if (bmwRepaintScheduled) return;
        long elapsed = System.currentTimeMillis() - lastBmwRepaintMs;
        // The same 500 ms throttle as OBD applies. Payloads arriving while a repaint is pending
        // only replace latestBmwData, so intermediate samples are never painted.
        long delay = elapsed >= BMW_REPAINT_MIN_INTERVAL_MS
                ? 0L : BMW_REPAINT_MIN_INTERVAL_MS - elapsed;
        bmwRepaintScheduled = true;
        bmwRepaintHandler.postDelayed(bmwRepaintRunnable, delay);
    }

    private void applyBmwData(BMWSensorReceiver.BMWSensorData data) {
        UnitUtils units = UnitUtils.getInstance();
        String tempUnit = units.getTemperatureUnitWithDegree();
        MapOverlayCard rpmCard = cards.get("bmw_rpm");
        if (rpmCard != null) {
            rpmCard.updateValue(String.valueOf(data.rpm), "rpm");
        }
        MapOverlayCard gearCard = cards.get("bmw_gear");
        if (gearCard != null) {
            // Gear 0 is shown as N.
            gearCard.updateValue(data.gear == 0 ? "N" : String.valueOf(data.gear), "");
        }
        MapOverlayCard coolantCard = cards.get("bmw_coolant");
        if (coolantCard != null) {
            coolantCard.updateValue(units.formatTemperatureNumeric(data.engineTemp), tempUnit);
        }
        MapOverlayCard ambientCard = cards.get("bmw_ambient");
        if (ambientCard != null) {
            ambientCard.updateValue(units.formatTemperatureNumeric(data.ambTemp), tempUnit);
        }
        MapOverlayCard throttleCard = cards.get("bmw_throttle");
        if (throttleCard != null) {
            // The percent sign goes into the value text, so the unit slot stays empty.
            throttleCard.updateValue(data.tbPosition + "%", "");
        }
        MapOverlayCard tpmsCard = cards.get("bmw_tpms");
        if (tpmsCard != null) {
            String pressureUnit = UnitUtils.getInstance().getPressureUnitLabel();
            // Front and rear pressures share one unit label. Each side can independently show "--"
            // or "ERR".
            tpmsCard.updateValue(formatTpms(data.tpmsFront) + " / " + formatTpms(data.tpmsRear), pressureUnit);
        }
    }

    // -1 means no reading, 5.1 is reported as an error value.
    private static String formatTpms(float bar) {
        // These are exact float comparisons. A sentinel only matches if the sender produces the
        // same float value, for example -1.0f, or 5.1f for the error.
        if (bar == -1.0f) return "--";
        if (bar == 5.1f) return "ERR";
        return UnitUtils.getInstance().formatPressureValueFromBar(bar);
    }

    // ===================== CARD CREATION =====================

    public void rebuildCards() {
        Set<String> enabled = map_overlay_settings.getEnabledOverlays(context);
        // Hide-all and modal suppression both leave only the global progress card.
        Set<String> visible;
        // Hide-all and modal suppression leave only "progress" in the visible set, and only if the
        // user has it enabled. Camera cards are dropped as well.
        if (hideAllOverlays || modalSuppress) {
            if (enabled.contains("progress")) {
                visible = Collections.singleton("progress");
            } else {
                visible = Collections.emptySet();
            }
        } else {
            visible = enabled;
        }

        // Remove cards for disabled overlays
        for (String id : new ArrayList<>(cards.keySet())) {
            // The key set is copied first because cards.remove would otherwise break the
            // iteration.
            if (!visible.contains(id)) {
                MapOverlayCard card = cards.remove(id);
                if (card != null) {
                    panel2.removeView(card);
                }
            }
        }

        // Propagate enabled state to global progress card
        if (progressCard != null) {
            // This uses the enabled set, not the visible one, so the progress card keeps its own
            // setting through hide-all and modal suppression.
            progressCard.setOverlayEnabled(enabled.contains("progress"));
        }

        // Inflate cards that are now enabled but have no card yet, in OVERLAY_DEFS order.
        for (int i = 0; i < OVERLAY_DEFS.length; i++) {
            String id = OVERLAY_DEFS[i][0];
            // The progress card never enters the cards map. It is handled only through
            // progressCard.
            if ("progress".equals(id)) continue;
            if (!visible.contains(id)) continue;
            // An existing card is kept as is. Listeners set after it was built reach it only
            // through the setters or the reinit methods.
            if (cards.containsKey(id)) continue;

            // Inflate static card
            String labelKey = OVERLAY_DEFS[i][1];
            int resId = context.getResources().getIdentifier(labelKey, "string", context.getPackageName());
            // A missing string resource shows the overlay id as the label.
            String label = resId != 0 ? context.getString(resId) : id;

            MapOverlayCard card = new MapOverlayCard(context, id, label);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(lp);
            card.setMapFullSize(mapIsFullSize);

            // Special: media player card gets action buttons.
            if ("media_player".equals(id) && mediaPlayerActionListener != null) {
                // The listener field is read on every tap, so a later setMediaPlayerActionListener
                // call takes effect without rebuilding. If the field is null at build time, the
                // card gets no media buttons at all.
                card.setMediaMode(true, new MapOverlayCard.MediaActionListener() {
                    @Override
                    public void onPlayPauseTap() {
                        mediaPlayerActionListener.onPlayPauseTap();
                    }

                    @Override
                    public void onNextTap() {
                        mediaPlayerActionListener.onNextTap();
                    }
                });
            }

            // Special: recorder card gets action buttons
            if ("recorder".equals(id) && recorderActionListener != null) {
                // As with media, recorder buttons exist only if the listener was set before this
                // card was inflated.
                card.setRecorderMode(true, new MapOverlayCard.RecorderActionListener() {
                    @Override
                    public void onRecordTap() {
                        recorderActionListener.onRecordTap();
                    }

                    @Override
                    public void onPauseTap() {
                        recorderActionListener.onPauseTap();
                    }

                    @Override
                    public void onResumeTap() {
                        recorderActionListener.onResumeTap();
                    }

                    @Override
                    public void onStopTap() {
                        recorderActionListener.onStopTap();
                    }

                    @Override
                    public void onAddWaypointTap() {
                        recorderActionListener.onAddWaypointTap();
                    }
                });
                // Replay the most-recent recorder state so the correct buttons
                // are visible immediately after rebuild.
                card.updateRecorderState(lastRecorderState);
            }

            // Special: DMD TPMS card tap → activity callback.
            // Skipped when the listener isn't bound yet.
            if ("dmd_tpms".equals(id) && tpmsActionListener != null) {
                card.setOnTapAction(tpmsActionListener::onTpmsCardTap);
            }

            // Special: OBD Sensors card SETUP pill → activity-managed picker.
            if ("obd_sensors".equals(id) && obdSetupListener != null) {
                card.setSetupAction(obdSetupListener::onObdSetupRequested);
            }

            // Special: road_name is a single line capped at 30 characters.
            if ("road_name".equals(id)) {
                // The road-name card is limited to a single line of 30 characters.
                card.setSingleLineOnly(true, 30);
            }

            // Fill unused card height with the big value.
            // See {@link #GROW_TO_FIT_VALUE_IDS} for the full list.
            if (GROW_TO_FIT_VALUE_IDS.contains(id)) {
                card.setValueGrowToFit(true);
            }

            card.setAlignmentButtonsEnabled(true);

            // Special: tap-to-view-details
            if (TRIP_TAP_IDS.contains(id)) {
                // Trip-related cards -- open the trip stats dialog
                card.setOnTapAction(() -> {
                    if (valueCardTapListener != null) valueCardTapListener.onTripCardTap();
                });
            } else if (SENSORS_TAP_IDS.contains(id)) {
                // Sensor cards -- open the sensor stats dialog
                card.setOnTapAction(() -> {
                    if (valueCardTapListener != null) valueCardTapListener.onSensorsCardTap();
                });
            } else if ("fuel_simulator".equals(id)) {
                // Fuel card -- notify the listener
                card.setOnTapAction(() -> {
                    if (valueCardTapListener != null) valueCardTapListener.onFuelCardTap();
                });
            }

            panel2.addView(card);
            // The card must be in the map before the apply calls below, because they look it up by
            // id.
            cards.put(id, card);
            // Paint data-driven cards right away instead of waiting for the next update.
            if ("dmd_tpms".equals(id)) {
                applyTpmsData();
            }
            if ("fuel_simulator".equals(id)) {
                applyFuelData();
            }
            if ("obd_sensors".equals(id)) {
                applyObdData();
            }
        }

        // Inflate dynamic camera overlays after all static cards (order = registration order).
        for (DynamicOverlayDef def : dynamicOverlays.values()) {
            String dynId = def.id;
            // A camera or sync card is shown only when its id is in the visible set from settings.
            // Registering it alone does not make it appear.
            if (!visible.contains(dynId)) continue;
            if (cards.containsKey(dynId)) continue;
            MapOverlayCard card = new MapOverlayCard(context, dynId, def.displayName);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(lp);
            card.setMapFullSize(mapIsFullSize);
            // Camera mode with REC button; the callback is looked up at tap time.
            card.setCameraMode(true, () -> {
                // The definition is looked up at tap time, so re-adding a camera with a new
                // Runnable needs no rebuild.
                DynamicOverlayDef current = dynamicOverlays.get(dynId);
                Runnable r = current != null ? current.onRecordToggle : null;
                if (r != null) r.run();
            });
            card.setAlignmentButtonsEnabled(true);
            // Replay the last known camera state.
            Boolean cConnected = dynamicOverlayConnected.get(dynId);
            Boolean cRecording = dynamicOverlayRecording.get(dynId);
            // Cards built before any state update show as disconnected, not recording, with no
            // battery.
            card.updateCameraState(cConnected != null ? cConnected : false,
                                   cRecording != null ? cRecording : false);
            Integer cBat = dynamicOverlayBattery.get(dynId);
            card.updateCameraBattery(cBat != null ? cBat : -1);
            panel2.addView(card);
            cards.put(dynId, card);
        }

        // Place cards that don't have a position for the current orientation.
        placeUnpositionedCards();

        // Newly inflated cards land on top of the panel; bring top controls back
        // above them and re-apply the map's top inset.
        raiseTopControls();
    }

    // ===================== TOP CONTROL REGISTRY IMPLEMENTATION =====================

    public void registerTopControl(View v) {
        // A null or already registered view is ignored, but the re-stacking and inset still run.
        if (v != null && !topControls.contains(v)) topControls.add(v);
        raiseTopControls();
    }

    /** Re-stack top controls above any cards inflated afterwards and re-apply the top inset. */
    private void raiseTopControls() {
        for (View v : topControls) {
            // Only controls that are direct children of this panel can be raised above the cards.
            if (v != null && v.getParent() == panel2) v.bringToFront();
        }
        reapplyMapTopInset();
    }

    public void setMapTopInset(int px) {
        mapTopInsetPx = px;
        reapplyMapTopInset();
    }

    public void reapplyMapTopInset() {
        for (View v : topControls) {
            // The translation is set only when it differs, to avoid redundant view updates.
            if (v != null && v.getTranslationY() != mapTopInsetPx) v.setTranslationY(mapTopInsetPx);
        }
    }

    /**
     * Reinitialize the recorder card's action buttons and replay the last
     * known recorder state.
     */
    public void reinitRecorderCard() {
        // The card must already exist and the listener must be set. Otherwise this does nothing.
        MapOverlayCard card = cards.get("recorder");
        if (card != null && recorderActionListener != null) {
            card.setRecorderMode(true, new MapOverlayCard.RecorderActionListener() {
                @Override
                public void onRecordTap() {
                    recorderActionListener.onRecordTap();
                }

                @Override
                public void onPauseTap() {
                    recorderActionListener.onPauseTap();
                }

                @Override
                public void onResumeTap() {
                    recorderActionListener.onResumeTap();
                }

                @Override
                public void onStopTap() {
                    recorderActionListener.onStopTap();
                }

                @Override
                public void onAddWaypointTap() {
                    recorderActionListener.onAddWaypointTap();
                }
            });
            // Replay the last known state so the card is correct on first paint.
            card.updateRecorderState(lastRecorderState);

        }
    }

    /**
     * Reinitialize the media player card's action buttons.
     * <p>
     * Mirrors {@link #reinitRecorderCard()}.
     */
    public void reinitMediaCard() {
        MapOverlayCard card = cards.get("media_player");
        if (card != null && mediaPlayerActionListener != null) {
            card.setMediaMode(true, new MapOverlayCard.MediaActionListener() {
                @Override
                public void onPlayPauseTap() {
                    mediaPlayerActionListener.onPlayPauseTap();
                }

                @Override
                public void onNextTap() {
                    mediaPlayerActionListener.onNextTap();
                }
            });
        }
    }

    // ===================== OVERLAY STATE =====================

    /**
     * Called when an overlay's enabled state changes.
     * Convenience wrapper = {@link #rebuildCards()}.
     */
    public void onOverlayToggled(String overlayId, boolean enabled) {
        // The arguments are not used. The rebuild re-reads every overlay's enabled state from
        // settings.
        rebuildCards();
    }

    /**
     * Force-remove a card and disable it in settings so it won't reappear.
     *
     * @param overlayId The overlay ID to remove (e.g. "trip_distance", "speed").
     */
    public void removeOverlay(String overlayId) {
        // The disabled state is persisted before the rebuild, which reads settings to decide what
        // to remove.
        if (overlayId == null) return;
        // Persist the disabled state so it survives rebuilds and app restarts
        map_overlay_settings.setOverlayEnabled(context, overlayId, false);
        // Rebuild will remove the card and skip it next time
        rebuildCards();
    }

    // ==================== HIDE ALL OVERLAYS ====================

    /**
     * Set the hide-all-overlays state.
     * When true, all overlays except the global progress card are hidden.
     * When false, normal per-overlay visibility rules apply.
     */
    public void setHideAllOverlays(boolean hidden) {
        // An unchanged value returns early, so nothing is persisted, rebuilt or re-enabled.
        if (hideAllOverlays == hidden) return;  // no change
        hideAllOverlays = hidden;
        map_overlay_settings.setHideAllOverlays(context, hidden);  // persist the state
        rebuildCards();
        // The AutoPOI card is not in the cards map, so handle it here: disable it
        // while hidden, restore it from the supplier otherwise.
        if (autoPoiCard != null) {
            if (hidden) {
                autoPoiCard.setAutoPoiEnabled(false);
            } else {
                // Without a supplier, AutoPOI stays disabled after un-hiding.
                autoPoiCard.setAutoPoiEnabled(autoPoiEnabledSupplier != null
                        && autoPoiEnabledSupplier.getAsBoolean());
            }
        }
    }

    /**
     * Returns true if the user has explicitly hidden all overlays via the toggle.
     */
    public boolean isHideAllOverlays() {
        return hideAllOverlays;
    }

    /**
     * Re-read the active profile's hide-all preference, rebuild the visible
     * cards and let each card reload its own profile state.
     */
    public void reloadForActiveProfile() {
        // The flag is read straight from settings, bypassing setHideAllOverlays, so nothing is
        // written back and the AutoPOI card is not touched.
        hideAllOverlays = map_overlay_settings.isHideAllOverlays(context);
        rebuildCards();
        // Iterate over a snapshot of the cards.
        for (MapOverlayCard card : new ArrayList<>(cards.values())) {
            if (card == null) continue;
            try {
                // Throwable is caught so one failing card still lets the rest reload.
                card.reloadForActiveProfile();
            } catch (Throwable t) {
                // A single card's reload throwing shouldn't
                // prevent the rest from reloading.
                Log.w("MapOverlayMgr", "reload on " + card.getCardId()
                        + " failed: " + t.getMessage());
            }
        }
    }

    /**
     * Suppress non-progress overlays while a modal dialog is showing.
     * Does NOT persist -- this is purely transient.
     */
    public void setModalSuppress(boolean suppress) {
        // Modal suppression is never persisted, so it resets to false on a new manager.
        if (modalSuppress == suppress) return;
        modalSuppress = suppress;
        rebuildCards();
        if (autoPoiCard != null) {
            if (suppress) {
                autoPoiCard.setAutoPoiEnabled(false);
            } else {
                // The same rule as hide-all applies: with no supplier, AutoPOI stays disabled when
                // suppression ends.
                autoPoiCard.setAutoPoiEnabled(autoPoiEnabledSupplier != null
                        && autoPoiEnabledSupplier.getAsBoolean());
            }
        }
    }

    /**
     * Check if overlays are currently suppressed by a modal dialog.
     */
    public boolean isModalSuppress() {
        return modalSuppress;
    }

    /**
     * Returns true if the media player overlay card is currently visible.
     * Returns false if the card is disabled, hidden by the global hide-all
     * toggle, or suppressed by a modal dialog.
     */
    public boolean isMediaPlayerOverlayActive() {
        // Checked first because the hidden state is decided by these flags, not by the card.
        if (hideAllOverlays || modalSuppress) return false;
        MapOverlayCard card = cards.get("media_player");
        // A card that is in the map but detached from any parent counts as inactive.
        return card != null && card.getParent() != null;
    }

    // ===================== CARD STATE PROPAGATION =====================

    /**
     * Call after an orientation change to restore each card's position
     * for the new orientation, then default-place cards without one.
     */
    public void onConfigurationChanged() {
        // Saved positions are restored first, so placeUnpositionedCards only fills in cards with
        // no position for the new orientation.
        for (MapOverlayCard card : cards.values()) {
            if (card != null) {
                card.restorePositionForCurrentOrientation();
            }
        }
        placeUnpositionedCards();
    }

    /**
     * Populate trip and location cards immediately from the last known data.
     */
    public void populateInitialData(GPS.TripData trip, Location location) {
        if (trip != null) {
            onTripUpdate(trip);
        }
        if (location != null) {
            onLocationUpdate(location);
        }
    }

    /**
     * Update all overlay cards from a TripData snapshot.
     *
     * @param trip The current trip data.
     */
    public void onTripUpdate(GPS.TripData trip) {
        if (trip == null) return;

        UnitUtils units = UnitUtils.getInstance();

        // Distance -- smart split into number and unit fields.
        MapOverlayCard distCard = cards.get("trip_distance");
        if (distCard != null) {
            // distanceSmartSplit takes kilometres, as with getRemainingKm, so the trip distance is
            // divided by 1000 before the value and unit are split.
            String[] distParts = UnitUtils.distanceSmartSplit(trip.distance / 1000.0);
            distCard.updateValue(distParts[0], distParts[1]);
        }

        // Total time
        MapOverlayCard totalCard = cards.get("trip_total_time");
        if (totalCard != null) {
            // A null unit is passed for time values, which carry their format in the text.
            totalCard.updateValue(formatTime(trip.totalTime), null);
        }

        // Travel time
        MapOverlayCard travelCard = cards.get("trip_travel_time");
        if (travelCard != null) {
            travelCard.updateValue(formatTime(trip.travelTime), null);
        }

        // Stop time
        MapOverlayCard stopCard = cards.get("trip_stop_time");
        if (stopCard != null) {
            stopCard.updateValue(formatTime(trip.stoppedTime), null);
        }

        // Average speed
        MapOverlayCard avgSpeedCard = cards.get("avg_speed");
        if (avgSpeedCard != null) {
            avgSpeedCard.updateValue(units.formatSpeedValue(trip.averageSpeed), units.getSpeedUnit());
        }
    }

    /**
     * Update location-derived overlays: altitude, speed, heading, and clock.
     *
     * @param location The current GPS location; ignored if null.
     */
    public void onLocationUpdate(Location location) {
        if (location == null) return;

        // Altitude
        MapOverlayCard altCard = cards.get("altitude");
        if (altCard != null && location.hasAltitude()) {
            // Value and unit follow the user's unit preference via UnitUtils.
            UnitUtils units = UnitUtils.getInstance();
            // The MSL altitude is used where available, otherwise the ellipsoidal height, in the
            // user's altitude unit.
            altCard.updateValue(units.formatAltitudeValue(MslAltitude.getMslOrEllipsoidalMeters(location)),
                    units.getAltitudeUnit());
        }

        // Speed
        MapOverlayCard speedCard = cards.get("speed");
        if (speedCard != null && location.hasSpeed()) {
            speedCard.updateValue(UnitUtils.getInstance().formatSpeedValue(shownSpeedKmh(location)), null);
        }

        // Heading
        MapOverlayCard headingCard = cards.get("heading");
        if (headingCard != null && location.hasBearing()) {
            // Math.round can give 360 for bearings just under 360. The degree text then reads 360°
            // while the compass tag is N.
            int bearingInt = Math.round(location.getBearing());
            String cardinal = bearingToCompass(bearingInt);
            headingCard.updateValue(bearingInt + "°", cardinal);
        }

        // Clock -- tick on every location update
        updateClock();
    }

    /**
     * Update the road name / surface overlay card.
     * Shows the road name on line 1 and surface info on line 2.
     *
     * @param roadName     Road name, or null/empty for unnamed roads.
     * @param surfaceLabel Surface label string (e.g. "Asphalt (smooth)"), or null/empty.
     */
    public void updateRoadName(String roadName, String surfaceLabel) {
        updateRoadName(roadName, surfaceLabel, null);
    }

    public void updateRoadName(String roadName, String surfaceLabel,
                               String surfaceGrade) {
        MapOverlayCard card = cards.get("road_name");
        if (card == null) return;

        // Color based on surface grade. See {@link #trackGradeColor}.
        int gradeColor = trackGradeColor(surfaceGrade);

        // Show "—" when there is no road name.
        card.updateTwoLineText(
                (roadName == null || roadName.isEmpty()) ? "—" : roadName,
                surfaceLabel,
                gradeColor);
    }

    /**
     * Map a surface grade key to the ARGB color used for the road-name card.
     * Unknown or missing grades use the theme color from {@link AppTheme#dynMap}.
     */
    private static int trackGradeColor(String surfaceGrade) {
        // A missing grade and an unknown grade both get the theme-dependent default color.
        if (surfaceGrade == null) return AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        // Locale.ROOT keeps lowercasing independent of the device language, so "GRADE1" matches
        // under any locale.
        switch (surfaceGrade.toLowerCase(Locale.ROOT)) {
            case "grade1":
                return 0xFF4CAF50;  // Green
            case "grade2":
                return 0xFF8BC34A;  // Light green
            case "grade3":
                return 0xFFFFEB3B;  // Yellow
            case "grade4":
                return 0xFFFF9800;  // Orange
            case "grade5":
                return 0xFFF44336;  // Red
            default:
                return AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        }
    }

    /**
     * Tick the clock overlay using the CURRENT system time, independent of
     * {@link #onLocationUpdate(Location)}.
     */
    public void updateClock() {
        MapOverlayCard clockCard = cards.get("clock");
        if (clockCard == null) return;

        // Rebuild the cached SimpleDateFormat only if the 24h/12h setting changed.
        String wantedPattern = UnitUtils.getInstance().is24h() ? "HH:mm" : "h:mm a";
        // The formatter is rebuilt only when the 12h/24h pattern changes. A change of default
        // locale alone keeps the old formatter.
        if (cachedClockSdf == null || !wantedPattern.equals(cachedClockPattern)) {
            cachedClockPattern = wantedPattern;
            cachedClockSdf = new SimpleDateFormat(wantedPattern, Locale.getDefault());
        }
        cachedClockDate.setTime(System.currentTimeMillis());
        clockCard.updateValue(cachedClockSdf.format(cachedClockDate), null);
    }

    /** The speed a fix shows, in km/h: 0 for poor accuracy or a crawl. */
    public static float shownSpeedKmh(Location location) {
        // Location speed is in m/s, so it is multiplied by 3.6. For example, 1.2 m/s becomes
        // 4.32 km/h, which is below 5 and shows 0.
        float speedKmh = location.getSpeed() * 3.6f;
        // Show 0 for low speeds (below 5 km/h) or poor accuracy
        if (location.hasAccuracy() && location.getAccuracy() > 15.0f) {
            // A fix with accuracy worse than 15 m shows 0 whatever the reported speed.
            speedKmh = 0f;
        } else if (speedKmh < 5.0f) {
            speedKmh = 0f;
        }
        return speedKmh;
    }

    private static final String[] COMPASS_DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Convert a bearing in degrees (0–360) to a compass tag (N, NE, E, SE, S, SW, W, NW).
     */
    public static String bearingToCompass(int bearing) {
        // Adding 22 shifts the 45° sectors so each name is centered on its direction. For example,
        // 350 gives 12, which is N; 23 gives 45, which is NE; 338 wraps to 0, which is N. A
        // bearing that rounds to 360 also gives N. The input must not be negative, or the index
        // goes below 0.
        return COMPASS_DIRS[((bearing + 22) % 360) / 45];
    }

    /**
     * Update the map full-size state. When the map transitions from
     * compact to full-size, cards without saved positions are placed.
     */
    public void setMapFullSize(boolean fullSize) {
        boolean wasFullSize = mapIsFullSize;
        mapIsFullSize = fullSize;
        for (MapOverlayCard card : cards.values()) {
            card.setMapFullSize(fullSize);
        }

        // Place unpositioned cards when transitioning to full-size.
        if (fullSize && !wasFullSize) {
            // Default placement runs only on the compact-to-full transition, not on every call or
            // when shrinking.
            placeUnpositionedCards();
        }

        if (progressCard != null) {
            progressCard.setMapFullSize(fullSize);
            // The progress card's visibility is refreshed after its full-size flag changes.
            progressCard.refreshVisibility();
        }

        if (autoPoiCard != null) autoPoiCard.setMapFullSize(fullSize);
    }

    /**
     * Update the recorder card state.
     *
     * @param state Recorder state label.
     */
    public void updateRecorderState(String state) {
        // Stash so we can re-apply after the card is rebuilt or reinitialized.
        lastRecorderState = state;
        // The state is stored even when no card exists, so a card built later starts from it.
        MapOverlayCard card = cards.get("recorder");
        if (card != null) {
            card.updateRecorderState(state);
        }
    }

    /**
     * Update the media player card with the current track title and artist
     * and the play/pause state.
     *
     * @param title     Current track title (or null if not available).
     * @param artist    Current track artist (or null if not available).
     * @param isPlaying Current playback state.
     */
    public void updateMediaState(String title, String artist, boolean isPlaying) {
        MapOverlayCard card = cards.get("media_player");
        if (card != null) {
            card.updateMediaState(title, artist, isPlaying);
        }
    }

    /**
     * Update only the play/pause icon on the media player card.
     *
     * @param isPlaying Current playback state.
     */
    public void updateMediaPlayState(boolean isPlaying) {
        MapOverlayCard card = cards.get("media_player");
        if (card != null) {
            card.updateMediaPlayState(isPlaying);
        }
    }

    // ===================== CLEANUP =====================

    /**
     * Call during activity cleanup (e.g., onDestroy).
     * Unregisters the BMW sensor receiver and the OBD and TPMS repository listeners.
     */
    public void onDestroy() {
        bmwReceiver.unregister(context.getApplicationContext());
        if (obdClient != null && obdRepoListener != null) {
            // Removal errors are swallowed so cleanup continues with the TPMS listener.
            try {
                obdClient.getRepository().removeListener(obdRepoListener);
            } catch (Exception ignored) {
            }
        }
        obdClient = null;
        obdRepoListener = null;
        if (tpmsClient != null && tpmsRepoListener != null) {
            try {
                tpmsClient.getRepository().removeListener(tpmsRepoListener);
            } catch (Exception ignored) {
            }
        }
        tpmsClient = null;
        tpmsRepoListener = null;
        // Stopping the periodic TPMS repaint here keeps the main-looper handler from repainting
        // after cleanup.
        tpmsRepaintHandler.removeCallbacks(tpmsRepaintRunnable);
    }

    /**
     * Exit resize mode on every card in the manager (tracked cards, progress
     * card and AutoPOI card).
     */
    public void exitAllResizeModes() {
        for (MapOverlayCard card : cards.values()) {
            card.exitResizeMode();
        }
        if (progressCard != null) {
            progressCard.exitResizeMode();
        }
        if (autoPoiCard != null) {
            autoPoiCard.exitResizeMode();
        }
    }

    // ===================== HELPER FORMATTERS =====================

    /**
     * Format milliseconds as H:MM:SS or M:SS.
     */
    private String formatTime(long millis) {
        // For example, 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05". Minutes are
        // zero-padded only when hours are shown.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        timeBuilder.setLength(0);
        if (hours > 0) {
            timeBuilder.append(hours).append(':');
            if (minutes < 10) timeBuilder.append('0');
            timeBuilder.append(minutes).append(':');
        } else {
            timeBuilder.append(minutes).append(':');
        }
        if (secs < 10) timeBuilder.append('0');
        timeBuilder.append(secs);
        return timeBuilder.toString();
    }

}
