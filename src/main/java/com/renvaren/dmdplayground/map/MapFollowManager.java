/*
 * Drives the map camera and the location marker from incoming location fixes. onLocationUpdate
 * sorts each fix into first fix, stationary, moving, or a fix dropped as GPS loss, stores it, and
 * starts either the 248 ms interpolation loop or the 50 ms stationary heading loop; both loops and
 * all camera moves are posted to Handlers on the main looper. Each interpolation step runs
 * runInterpolationStep. It projects the last fix forward along a constant-turn-rate arc. When
 * fixes go stale it switches to dead reckoning along a route snapshot or to free coasting, and it
 * blends back linearly when a fix returns. The step then feeds the marker and, while following,
 * animates the camera with eased auto zoom and tilt. Follow mode and all zoom, tilt and preview
 * tuning are stored per profile in SharedPreferences, read in the constructor and again on a
 * profile switch.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.ZoomScaleLabels;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.AbstractMapEventLayer;

/**
 * Holds all follow, interpolation, dead-reckoning and auto-zoom state in plain fields. Both
 * handlers are built on the main looper, so the step loop, the stationary loop and every posted
 * camera block run one after another on the main thread.
 */
public class MapFollowManager {
    private static final String TAG = "MapFollowManager";

    private static final float BACKWARD_FIX_SAFETY_THRESHOLD_M = 25f;

    /**
     * Queue for one-shot camera moves and follow-button updates; kept apart from stepHandler so
     * each can be cleared on its own.
     */
    private final Handler mainHandler;

    /**
     * Earth radius used only by haversineMeters for distances between fixes.
     */
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * Flat-earth conversion used by extrapolateCtrv and projectMeters; an east offset is also
     * divided by cos(latitude), so one degree of longitude at 60° latitude counts as about 55660
     * m.
     */
    private static final double METERS_PER_DEG_LAT = 111320.0;

    /**
     * Camera animation length per step, a little shorter than the 248 ms step interval, so each
     * animation ends before the next step wants the camera; the vtmAnimActive flag is cleared
     * after the same duration.
     */
    private static final int ANIMATE_DURATION_MS = 230;

    /**
     * Duration of the rotate-to-north animation that cycleFollowMode plays instead of changing
     * mode when a free map is rotated.
     */
    private static final int SNAP_TO_NORTH_MS = 300;

    /**
     * Length of the entry animation for follow modes; tiltAnimatorEndAt is set this far ahead so
     * tilt capture ignores the animated tilt.
     */
    private static final long TILT_ENTRY_ANIMATOR_MS = 300L;

    /**
     * When unset or returning false, North Up stays in the cycle; when it returns true,
     * cycleFollowMode replaces North Up with Bearing Up.
     */
    private BooleanSupplier northUpDisabledSupplier;

    public FollowMode getCurrentMode() { return currentMode; }

    /**
     * Any layer may be set, including null; every use in this class checks for null first.
     */
    public void setLocationLayer(MapLocationLayer layer) { this.locationLayer = layer; }
    /**
     * Rebinds the map-bearing listener that keeps the compass on the button in sync with the map
     * rotation, then pushes the current bearing once. A null button only clears the reference and
     * leaves any earlier listener bound.
     */
    public void setFollowButton(MapFollowButton button) {
        this.followButton = button;
        if (button == null) return;

        // Unbinding the previous listener first keeps repeated calls from stacking listeners that
        // would each post a button update.
        if (mapBearingListener != null) {
            vtmMap.events.unbind(mapBearingListener);
            mapBearingListener = null;
        }
        // NaN makes the dedupe check below fail for the first event, since shortestArcDelta(NaN,
        // x) is NaN and Math.abs(NaN) < 0.5 is false, so the new button always gets an initial
        // update.
        lastPostedBearing = Float.NaN;
        lastPostedBearingMode = null;

        mapBearingListener = new org.oscim.map.Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition pos) {
                // Map events can still arrive after onDestroy until the unbind takes effect, so
                // they are ignored here.
                if (destroyed) return;

                final float bearing = pos.getBearing();
                final FollowMode mode = currentMode;

                // Drops events whose bearing moved less than 0.5° since the last posted one in the
                // same mode. A mode change always posts, even with an unchanged bearing. Example:
                // last posted 10.2°, new 10.5° in the same mode gives a 0.3° delta and no post.
                if (mode == lastPostedBearingMode &&
                        Math.abs(shortestArcDelta(lastPostedBearing, bearing)) < 0.5f) {
                    return;
                }
                lastPostedBearingMode = mode;
                lastPostedBearing = bearing;

                // The bearing is captured in a final local, so the posted runnable shows the value
                // from this event even if later events arrive before it runs.
                mainHandler.post(() -> {
                    if (destroyed || followButton == null) return;
                    followButton.updateCompassBearing(bearing);
                });
            }
        };
        vtmMap.events.bind(mapBearingListener);

        // Seeds the compass from the map's current bearing, so the button is correct before the
        // map fires any event.
        MapPosition currentPos = new MapPosition();
        vtmMap.getMapPosition(currentPos);
        float initialBearing = currentPos.getBearing();
        mainHandler.post(() -> {
            if (destroyed || followButton == null) return;
            followButton.updateCompassBearing(initialBearing);
        });
    }

    /**
     * Toggles the rotation lock, which only applies in free mode. The map's rotation gesture is
     * enabled with the old lock state: locking passes false, which disables rotation, and
     * unlocking passes true.
     */
    public void handleFollowButtonLongPress() {
        if (followButton == null) return;
        if (currentMode != FollowMode.NOT_FOLLOWING) return;

        boolean isLocked = followButton.isLocked();
        followButton.setLocked(!isLocked);

        AbstractMapEventLayer eventLayer = vtmMap.getEventLayer();
        if (eventLayer != null) {
            eventLayer.enableRotation(isLocked);
        }
    }

    /**
     * cycleFollowMode steps through these values in the order Bearing Up, Bearing Up 3D, North Up,
     * and back to Bearing Up; the disabled-mode suppliers can skip a step.
     */
    public enum FollowMode {
        NOT_FOLLOWING,

        NORTH_UP,

        BEARING_UP,

        BEARING_UP_3D
    }

    /** Upper speed (m/s) of each auto-zoom bracket; the last one is the configurable top speed. */
    private static final float[] SPEED_THRESHOLDS = {
            9.72f,  // ~35 km/h
            13.8f,  // ~50 km/h
            25.0f   // ~90 km/h
    };

    /** Zoom level per speed bracket. */
    private static final double[] ZOOM_BASE_DEFAULTS = {
            18.0,
            17.5,
            17.0,
            16.0
    };

    /** Auto tilt per speed bracket. */
    private static final float[] TILT_DEFAULTS = {
            60.0f,
            54.0f,
            48.0f,
            38.0f
    };

    /**
     * Tilt that Bearing Up uses with the tilt-map option on; also the starting value of
     * lastBearingUpTilt.
     */
    private static final float TILT_MAP_ON_DEGREES = 48f;

    /**
     * Fixed tilt that travelTilt returns in Bearing Up 3D.
     */
    private static final float BEARING_UP_3D_TILT = 55f;


    /**
     * Base limit on auto-zoom change in levels per second; maxZoomDeltaPerSec raises it in
     * proportion when the configured rest-to-speed span is wider than the default 2 levels.
     */
    private static final double MAX_ZOOM_DELTA_PER_SEC = 0.6;

    /**
     * Fraction of the remaining zoom error closed per second, applied as 1 - (1 - 0.65)^dt so the
     * result does not depend on frame rate. At dt = 0.25 s that closes about 23% of the gap.
     */
    private static final double ZOOM_LERP_FACTOR = 0.65;
    /**
     * Zoom errors below this snap straight to the target, so the easing does not creep forever.
     */
    private static final double ZOOM_SNAP_THRESHOLD = 0.005;
    /**
     * Tilt eases faster than zoom: at dt = 0.25 s, 1 - 0.1^0.25 closes about 44% of the gap.
     */
    private static final double TILT_LERP_FACTOR = 0.9;
    private static final float TILT_SNAP_THRESHOLD = 0.1f;

    /**
     * Viewport centre offsets passed to setMapViewCenter; free mode and North Up keep the followed
     * point on the centre.
     */
    private static final float VIEWPORT_CENTER_X = 0.0f;
    private static final float VIEWPORT_CENTER_Y = 0.0f;

    /**
     * Vertical offset of the followed point in the travel-up modes; the same 0.65 factor reappears
     * in computeVisibleAheadMeters and in the zoom-fit formula of updateAutoZoomTargets.
     */
    private static final float VIEWPORT_OFFSET_Y_BEARING = 0.65f;

    private static final float VIEWPORT_OFFSET_Y_NORTH = 0.0f;

    private MapLocationLayer locationLayer;
    private MapFollowButton followButton;
    private final org.oscim.map.Map vtmMap;

    /**
     * Checked by posted runnables and the bearing listener, so work queued before onDestroy does
     * nothing afterwards.
     */
    private volatile boolean destroyed = false;

    /**
     * Read both by the step loop and by map listeners, so it is volatile and is written before
     * setFollowMode posts its camera block.
     */
    private volatile FollowMode currentMode = FollowMode.NOT_FOLLOWING;

    /**
     * Mode and map scale captured when the user breaks follow; cycleFollowMode uses them once to
     * return to that mode and zoom, then resets them to null and -1.
     */
    private FollowMode lastActiveMode = null;
    private double lastActiveScale = -1;

    /**
     * Copy-on-write lets a listener add or remove listeners while setFollowMode is iterating,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<FollowModeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * One-shot restore request set by cycleFollowMode and consumed, then cleared, by the next
     * setFollowMode; -1 or false means nothing to restore.
     */
    private double pendingRestoreScale = -1;
    private boolean pendingRestorePosition = false;

    /**
     * Runs only the two repeating loops, so stopStepLoop and stopStationaryBearingLoop can cancel
     * their runnables without touching camera moves queued on mainHandler.
     */
    private final Handler stepHandler;

    /**
     * Last position and bearing written by a step or by jumpToPosition. They start at 0, and
     * getDisplayLat and getDisplayLon treat 0 as unset.
     */
    private double currentInterpLat;
    private double currentInterpLon;
    private float currentInterpBearing;

    /**
     * Last accepted moving or first fix. Stationary fixes do not update it, so the stationary gate
     * keeps measuring drift from where the device stopped.
     */
    private double lastLat;
    public double getLastLat() { return lastLat; }
    public double getLastLon() { return lastLon; }

    /** Latest rendered position when following; otherwise the latest real fix. */
    public double getDisplayLat() {
        // While following, returns the interpolated position so overlays match the camera. A value
        // of exactly 0 counts as unset and falls back to the last real fix.
        return currentMode != FollowMode.NOT_FOLLOWING && currentInterpLat != 0 ? currentInterpLat : lastLat;
    }

    public double getDisplayLon() {
        return currentMode != FollowMode.NOT_FOLLOWING && currentInterpLon != 0 ? currentInterpLon : lastLon;
    }

    public boolean hasFirstFix() { return hasFirstFix; }
    private double lastLon;
    /**
     * Speed of the last accepted fix in m/s. It gates fix dropping and dead-reckoning entry,
     * drives the speed brackets and band position for auto zoom, and sets the distance advanced
     * per dead-reckoning step.
     */
    private float lastSpeed;
    private float lastBearing;
    private float lastAccuracy;
    private Location lastRealLocation;  // full location object (carries elapsedRealtimeNanos)
    private long lastFixWallClockMs;    // elapsed-realtime ms of last fix
    private boolean hasFirstFix = false;
    /**
     * True after a fix passes the stationary gate; while set, the step loop is stopped and only
     * the stationary heading loop may run.
     */
    private boolean isStationary = false;

    /**
     * Time the speed first fell below MAGNETIC_SENSOR_SPEED_THRESHOLD_MS; 0 means the speed is
     * currently above it. isMagneticSensorEligible needs this to be at least 3 s old.
     */
    private long magneticSensorEligibleSinceMs = 0;

    /**
     * Single Location reused as the result of every extrapolation; each call overwrites it, and
     * runInterpolationStep then changes its position and bearing again before passing it on.
     */
    private final Location reusableExtrapLocation = new Location("extrap");

    /**
     * Bearing produced by the previous step. New fixes are smoothed and split starting from it,
     * and a fix without a bearing takes this value.
     */
    private float lastFloatingBearing = 0f;

    private long lastReceivedLocationMs = 0; // for GPS-loss detection
    /**
     * Set when onLocationUpdate discarded the latest fix as GPS loss, cleared on the next accepted
     * fix; exposed through wasLastFixDropped.
     */
    private boolean lastFixWasDropped = false;

    /**
     * Heading currently shown, in degrees clockwise from north. The map bearing is always set to
     * its negation.
     */
    private float displayedBearing = 0f;

    /**
     * Signed turn-rate average in degrees per second; positive means the bearing is increasing,
     * that is turning clockwise. It feeds the arc in extrapolateCtrv, the bearing-hold test and
     * the seed for free coasting.
     */
    private float smoothedTurnRateDegPerS = 0f;

    /**
     * While true, a moving fix produces no intermediate bearings, so steps keep showing
     * displayedBearing and small GPS bearing jitter does not rotate the map.
     */
    private boolean bearingHoldActive = false;

    private static final boolean BEARING_HOLD_ENABLED = true;

    /**
     * Turn rates under 3°/s in magnitude are treated as zero by extrapolateCtrv, which then
     * projects along a straight line.
     */
    private static final float TURN_RATE_DEADBAND_DEG_S = 3.0f;

    /** EMA alpha for turn-rate smoothing (higher = more responsive, lower = smoother). */
    private static final float TURN_RATE_EMA_ALPHA = 0.5f;
    /** Safety cap on turn rate to reject GPS bearing spikes. */
    private static final float TURN_RATE_CAP_DEG_S = 35f;


    /**
     * Hysteresis for bearing hold. Hold engages when the fix bearing differs from the shown one by
     * at most 1.5° and |turn rate| is under 1.5°/s. It releases when the difference reaches 3° or
     * the rate reaches 1.5°/s.
     */
    private static final float BEARING_HOLD_ENGAGE_DEG     = 1.5f;
    private static final float BEARING_HOLD_RELEASE_DEG    = 3.0f;
    private static final float BEARING_HOLD_TURN_RATE_DEG_S= 1.5f;

    /**
     * Added to the step count when splitting a turn, so the last intermediate bearing lands short
     * of the target: with 4 steps the divisor is 4.2 and step 4 covers 4/4.2, about 95% of the
     * turn.
     */
    private static final float BEARING_SPLIT_DIVISOR_BIAS = 0.2f;

    /**
     * Bearings for the coming steps toward the latest fix bearing, and the index of the next one;
     * null while bearing hold is active.
     */
    private float[] intermediateBearings = null;
    private int bearingStepIndex = 0;

    /**
     * Becomes true once any accepted fix carried a bearing; until then setFollowMode leaves the
     * map rotation alone when entering a travel-up mode.
     */
    private boolean hasBearing = false;

    /**
     * Milliseconds of projection ahead of the anchor fix. It is seeded with the fix's age when a
     * new fix is seen and grows by 250 each step.
     */
    private long extrapolationTimestampMs = 0;
    /**
     * Compared by reference with lastRealLocation, so a new Location object marks a new fix and
     * restarts the projection timeline.
     */
    private Location lastUsedRealLocation = null;
    /**
     * Age of the fix when it was accepted, from computeFixAgeMs; it is the starting projection
     * time for that fix.
     */
    private long fixAgeAtArrivalMs = 0;
    /**
     * When non-null it replaces lastRealLocation as the base of the projection; it is cleared
     * whenever a new fix is seen.
     */
    private Location extrapolationAnchor = null;
    private int consecutiveHoldCount = 0;
    /**
     * Caps the fix-age seed, so a late-delivered fix projects at most 400 ms ahead on its first
     * step before the 250 ms step advance.
     */
    private static final long FIX_AGE_SEED_CAP_MS = 400;

    /**
     * The growth-based loss test ignores accuracies of 22 m or less, so a jump from 5 m to 10 m
     * does not count as GPS loss.
     */
    private static final float DR_DROP_GROWTH_FLOOR_M = 22f;

    private static final int CONSECUTIVE_HOLD_LIMIT = 2;

    private static final boolean EXTRAP_CAP_ENABLED = true;
    /**
     * Delay between steps. Each step still advances the projection by a fixed 250 ms, regardless
     * of how late the step actually runs.
     */
    private static final long STEP_INTERVAL_MS = 248L;
    /**
     * Projection cap. With a zero age seed the sixth step reaches 1500 ms, and later steps reuse
     * that point, so without a new fix the marker stops advancing unless dead reckoning takes
     * over.
     */
    private static final float MAX_EXTRAPOLATION_TIME_S = 1.5f;

    /**
     * Enables the fix-age seed in computeFixAgeMs; if false every fix projects from 0 ms.
     */
    private static final boolean FIX_AGE_SEED_ENABLED = true;

    private static final boolean CURVED_EXTRAPOLATION_ENABLED = true;

    /**
     * Selects the biased divisor in getIntermediateBearings; with this true the bias applies for
     * any step count.
     */
    private static final boolean FULL_BEARING_SPLIT_ENABLED = true;

    private static final boolean GUARD_NO_SKIP_ENABLED = true;
    private static final boolean HOLD_WHEN_BEHIND_ENABLED = false;

    /**
     * Stationary gate: speed under 2 m/s and movement from the last moving fix under max(8 m, half
     * the reported accuracy).
     */
    private static final float POSITION_GATE_SPEED_MS = 2.0f;
    private static final float POSITION_GATE_ACCURACY_FACTOR = 0.5f;

    /**
     * OFF is normal projection, ACTIVE is dead reckoning without fresh fixes, RECOVERING is a
     * timed linear blend from the last dead-reckoned point to the first returned fix.
     */
    private enum TunnelState { OFF, ACTIVE, RECOVERING }

    private TunnelState tunnelState = TunnelState.OFF;

    /**
     * Distance along the snapshot line while route-following in dead reckoning; -1 when free
     * coasting or idle.
     */
    private double tunnelCumDistM = -1.0;

    /**
     * Time of the previous dead-reckoning frame, for the distance advanced per step.
     */
    private long tunnelLastFrameMs = 0;

    /**
     * Last dead-reckoned output, used as the start of the recovery blend; NaN whenever the state
     * is OFF or a recovery has finished.
     */
    private double tunnelLastInterpLat = Double.NaN;
    private double tunnelLastInterpLon = Double.NaN;
    private float tunnelLastBearing = 0f;

    /**
     * Smoothed route-tangent bearing used while route-following; seeded with displayedBearing when
     * dead reckoning engages.
     */
    private float tunnelBearingEma = 0f;
    /**
     * Both blends close 25% of the angle gap per step, for route tangent and compass alike.
     */
    private static final float TUNNEL_TANGENT_EMA_ALPHA = 0.25f;
    private static final float TUNNEL_GYRO_EMA_ALPHA    = 0.25f;

    private static final boolean TUNNEL_DROP_DEGRADED_FIX_ENABLED = true;
    /**
     * Loss thresholds: accuracy above 50 m, or growth by more than 1.5× past the 22 m floor, marks
     * a fix as GPS loss.
     */
    private static final float TUNNEL_STALE_ACCURACY_GROWTH = 1.5f;
    private static final float TUNNEL_STALE_ACCURACY_M = 50.0f;
    /**
     * isGpsStale treats fixes as stale after 2.5 s of silence, or after 1 s when the last fix had
     * degraded accuracy.
     */
    private static final long TUNNEL_STALE_AGE_DEGRADED_MS = 1000L;
    private static final long TUNNEL_STALE_AGE_MS = 2500L;

    /**
     * A non-navigation snapshot is usable for dead reckoning only while the vehicle is within 40 m
     * of its line; navigation snapshots skip this limit.
     */
    private static final float DR_TRACK_MAX_CROSS_TRACK_M = 40.0f;

    /**
     * Free-coast turn rate shrinks to 75% each step and is zeroed under 1°/s; 10°/s reaches 1.0
     * after 8 steps and is zeroed on the 9th.
     */
    private static final float COAST_TURN_DECAY_PER_STEP = 0.75f;

    /**
     * Free-coast state: position, bearing and turn rate are projected forward from their values at
     * engagement without any route.
     */
    private boolean tunnelFreeCoast = false;
    private double coastLat = Double.NaN, coastLon = Double.NaN;
    private float  coastBearing;
    private float  coastTurnRateDegS;
    private long   tunnelEngagedMs = 0L;
    /**
     * Direction along the snapshot line, +1 with increasing distance and -1 against it; it also
     * flips the tangent bearing by 180°.
     */
    private int    tunnelDirSign = 1;

    /**
     * Free-coast speed is full for 90 s after engagement, then falls linearly to zero at 120 s; at
     * 105 s it is half.
     */
    private static final long DR_DECAY_START_MS = 90_000L;
    private static final long DR_DECAY_END_MS   = 120_000L;

    /**
     * Compass changes under 0.3° are ignored while stationary, so sensor noise does not rotate the
     * map.
     */
    private static final float STATIONARY_BEARING_DEADBAND_DEG = 0.3f;

    /**
     * Tick interval of the stationary heading loop; the map rotation animation in each tick lasts
     * the same 50 ms.
     */
    private static final long STATIONARY_BEARING_INTERVAL_MS = 50L;

    private static final float STATIONARY_SPEED_THRESHOLD = 1.0f;

    /**
     * Speeds below this start the 3 s timer before the compass may steer the map in the follow
     * modes.
     */
    private static final float MAGNETIC_SENSOR_SPEED_THRESHOLD_MS = 0.278f;

    private static final long MAGNETIC_SENSOR_DELAY_MS = 3000L;

    /**
     * Each 50 ms stationary tick closes 6% of the gap to the compass heading.
     */
    private static final float STATIONARY_GYRO_EMA_ALPHA = 0.06f;

    /**
     * Minimum movement radius of the stationary gate, used when half the accuracy is smaller.
     */
    private static final float STATIONARY_POSITION_GATE_M = 8.0f;

    private static final float LATERAL_ESCAPE_M = 15f;

    /**
     * Fixes are dropped as GPS loss, and dead reckoning starts, only when the last accepted speed
     * is at least this.
     */
    private static final float DR_MIN_ENGAGE_SPEED_MS = 2.777778f;

    private static final float HOLD_MIN_SPEED_MS = 1.5f;

    /**
     * Accuracy given to locations built by buildDeadReckonedLocation.
     */
    private static final float DR_SYNTHETIC_ACCURACY_M = 15f;

    /**
     * Margin in m/s that speed must pass beyond a bracket edge before
     * getSpeedBracketWithHysteresis proposes a new bracket.
     */
    private static final float SPEED_HYSTERESIS = 1.5f;


    /**
     * Recovery blend parameters, captured when a fix arrives during dead reckoning: start time,
     * duration, and the start and end positions and bearings.
     */
    private long recoverStartMs = 0;
    private long recoverDurationMs = 0;
    private double recoverStartLat, recoverStartLon;
    private double recoverEndLat, recoverEndLon;
    private float recoverStartBearing;
    private float recoverEndBearing;

    /**
     * Auto-zoom state: targets are recomputed by updateAutoZoomTargets, and the current values are
     * eased toward them in applyAutoZoom. A value of -1 means unset; the current value is then
     * read back from the map on the next frame.
     */
    private boolean autoZoomEnabled = false;
    private boolean autoTiltEnabled = false;
    private double autoZoomTarget = -1;
    private double autoZoomCurrent = -1;
    private float autoTiltTarget = -1;
    private float autoTiltCurrent = -1;
    /**
     * lastAutoZoomUpdateTime throttles target recomputation; lastAutoZoomFrameTime gives the
     * easing time step.
     */
    private long lastAutoZoomUpdateTime = 0;
    private long lastAutoZoomFrameTime = 0;

    /**
     * Outside a turn preview, targets are recomputed at most every 3 s.
     */
    private static final long AUTO_ZOOM_UPDATE_INTERVAL_MS = 3000L;

    /**
     * Normalised shapes filled by the static block; rebuilding a curve maps each shape onto the
     * configured rest and speed values.
     */
    private static final double[] AUTO_TILT_SHAPE = new double[TILT_DEFAULTS.length];
    private static final double[] AUTO_ZOOM_SHAPE = new double[ZOOM_BASE_DEFAULTS.length];

    // Normalised 0..1 position of each bracket between the rest and top-speed defaults.
    static {
        // With the default levels 18, 17.5, 17, 16 the span is -2, so the zoom shape becomes 0,
        // 0.25, 0.5, 1.
        double zoomRest = ZOOM_BASE_DEFAULTS[0];
        double zoomSpan = ZOOM_BASE_DEFAULTS[ZOOM_BASE_DEFAULTS.length - 1] - zoomRest;
        for (int i = 0; i < ZOOM_BASE_DEFAULTS.length; i++) {
            AUTO_ZOOM_SHAPE[i] = (ZOOM_BASE_DEFAULTS[i] - zoomRest) / zoomSpan;
        }
        // Tilts 60, 54, 48, 38 give a span of -22 and a shape of 0, about 0.273, about 0.545, 1.
        float tiltRest = TILT_DEFAULTS[0];
        float tiltSpan = TILT_DEFAULTS[TILT_DEFAULTS.length - 1] - tiltRest;
        for (int i = 0; i < TILT_DEFAULTS.length; i++) {
            AUTO_TILT_SHAPE[i] = (double) (TILT_DEFAULTS[i] - tiltRest) / tiltSpan;
        }
    }

    private static final double AUTO_ZOOM_REST_DEFAULT = ZOOM_BASE_DEFAULTS[0];
    private static final double AUTO_ZOOM_SPEED_DEFAULT =
            ZOOM_BASE_DEFAULTS[ZOOM_BASE_DEFAULTS.length - 1];
    private static final float AUTO_TILT_REST_DEFAULT = TILT_DEFAULTS[0];
    private static final float AUTO_TILT_SPEED_DEFAULT =
            TILT_DEFAULTS[TILT_DEFAULTS.length - 1];

    /**
     * Top-speed slider range in km/h; clampTopSpeedKmh also rounds to the 10 km/h step.
     */
    private static final int AUTO_ZOOM_TOP_SPEED_MAX_KMH = 200;
    private static final int AUTO_ZOOM_TOP_SPEED_MIN_KMH = 60;
    private static final int AUTO_ZOOM_TOP_SPEED_STEP_KMH = 10;

    /**
     * Limits for the configured rest and speed zoom levels and tilts.
     */
    private static final double AUTO_ZOOM_LEVEL_MAX = 20.0;
    private static final double AUTO_ZOOM_LEVEL_MIN = 12.0;
    private static final double AUTO_ZOOM_LEVEL_STEP = 0.5;
    private static final float AUTO_TILT_DEG_MAX = 60.0f;
    private static final float AUTO_TILT_DEG_MIN = 0.0f;

    /**
     * Pause after a remote interaction in seconds; 0 disables pausing.
     */
    private static final int AUTO_ZOOM_PAUSE_DEFAULT_S = 10;
    private static final int AUTO_ZOOM_PAUSE_MAX_S = 60;
    private static final int AUTO_ZOOM_PAUSE_MIN_S = 0;

    /**
     * Adopted speed bracket, and a candidate waiting out its dwell with its start time; -1 means
     * none.
     */
    private int currentSpeedBracket = -1;
    private int pendingSpeedBracket = -1;
    private long pendingSpeedBracketSinceMs = 0;

    /**
     * A change toward a faster bracket or a higher band position, that is zooming out, needs 1.5 s
     * of agreement; zooming in waits autoZoomInDelayS instead.
     */
    private static final long AUTO_ZOOM_OUT_DWELL_MS = 1500L;

    /**
     * Band position is rounded to eighths, so it can take nine values from 0 to 1.
     */
    private static final double BAND_POS_STEP = 0.125;
    /**
     * Adopted band position, plus a pending value and the time it first appeared; -1 pending means
     * none.
     */
    private double bandPosAdopted = 0.0;
    private double bandPosPending = -1.0;
    private long bandPosPendingSinceMs = 0;

    /**
     * Default, minimum and maximum zoom-in dwell in seconds.
     */
    private static final int AUTO_ZOOM_IN_DELAY_DEFAULT_S = 8;
    private static final int AUTO_ZOOM_IN_DELAY_MIN_S = 0;

    private static final int AUTO_ZOOM_IN_DELAY_MAX_S = 30;
    private int autoZoomInDelayS = AUTO_ZOOM_IN_DELAY_DEFAULT_S;

    /**
     * Per-instance copy whose last entry is replaced by the configured top speed; the lower
     * thresholds stay fixed.
     */
    private final float[] speedThresholds = SPEED_THRESHOLDS.clone();
    /**
     * Defaults to the last static threshold in km/h, 25 m/s × 3.6 = 90.
     */
    private int autoZoomTopSpeedKmh = getAutoZoomTopSpeedDefaultKmh();
    private double autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;
    private double autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;
    private float autoTiltRestDeg = AUTO_TILT_REST_DEFAULT;
    private float autoTiltSpeedDeg = AUTO_TILT_SPEED_DEFAULT;

    /**
     * Per-instance zoom and tilt for each speed bracket, rebuilt from the shapes whenever the rest
     * or speed values change.
     */
    private final double[] zoomCurve = ZOOM_BASE_DEFAULTS.clone();
    private final float[] tiltCurve = TILT_DEFAULTS.clone();

    /**
     * Turn-preview settings: on or off, the distance in metres at which the preview starts, and
     * the largest zoom-out in levels.
     */
    private boolean turnPreviewEnabled = true;
    private double turnPreviewStartM = 350.0;
    private double turnPreviewMaxZoomOut = 2.0;

    /**
     * Configured pause length and the elapsed-realtime end of the current pause; 0 means not
     * paused.
     */
    private int autoZoomPauseS = AUTO_ZOOM_PAUSE_DEFAULT_S;
    private long autoZoomPausedUntil = 0L;

    private static final boolean TURN_PREVIEW_ENABLED_DEFAULT = true;
    private static final int TURN_PREVIEW_START_MAX_M = 800;
    private static final int TURN_PREVIEW_START_MIN_M = 150;
    private static final int TURN_PREVIEW_START_STEP_M = 50;
    private static final double TURN_PREVIEW_ZOOM_OUT_MAX = 4.0;
    private static final double TURN_PREVIEW_ZOOM_OUT_MIN = 0.0;
    private static final double TURN_PREVIEW_ZOOM_OUT_STEP = 0.5;

    /**
     * Reference distance for speed scaling of the preview start: above the speed threshold the
     * start becomes speedKmh × (configured start / 350 × 6).
     */
    private static final double INSTRUCTION_PREVIEW_BASE_M = 350.0;

    /**
     * Preview-start scaling applies only above 16.67 m/s, which rounds to 60 km/h.
     */
    private static final double INSTRUCTION_PREVIEW_SPEED_FACTOR = 6.0;
    private static final float INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS = 16.67f;

    private static final double INSTRUCTION_PREVIEW_START_KM = INSTRUCTION_PREVIEW_BASE_M / 1000.0;
    private static final double INSTRUCTION_PREVIEW_END_KM = 0.05;
    /**
     * The preview ends 50 m before the instruction, and the camera returns to the base zoom and
     * tilt.
     */
    private static final double INSTRUCTION_PREVIEW_END_M = 50.0;
    private static final float INSTRUCTION_PREVIEW_TILT = 25.0f;

    /**
     * Preview zoom-out never goes below level 14 unless the base zoom is already lower.
     */
    private static final double INSTRUCTION_MIN_ZOOM = 14.0;

    private static final double INSTRUCTION_MAX_ZOOM_REDUCTION = 2.0;

    private static final double INSTRUCTION_MAX_ZOOM_OUT = 2.0;
    /**
     * Lowest preview tilt, reached halfway through the preview; a base tilt already below it is
     * kept.
     */
    private static final float INSTRUCTION_MIN_TILT  = 25.0f;

    /**
     * Ground metres per pixel at zoom 0 on the equator; it is scaled by cos(latitude) and divided
     * by 2^zoom.
     */
    private static final double METERS_PER_PIXEL_AT_EQUATOR_Z0 = 156543.03;

    /**
     * Next routing instruction; NaN and a negative distance mean none. A distance of 0 or less
     * never starts a preview.
     */
    private double nextInstructionLat = Double.NaN;
    private double nextInstructionLon = Double.NaN;
    private double nextInstructionDistKm = -1;   // remaining distance; <0 = no turn pending

    /**
     * Map view height used for visible-distance estimates; 800 until setMapViewHeight gives a
     * positive value.
     */
    private int mapViewHeightPx = 800;

    /**
     * One runnable instance, so removeCallbacks can cancel a pending step.
     */
    private final Runnable stepRunnable = this::runInterpolationStep;

    /**
     * Guards the step chain: stopStepLoop clears it, and a step that runs afterwards exits without
     * rescheduling.
     */
    private volatile boolean stepLoopActive = false;
    private final Runnable stationaryBearingRunnable = this::runStationaryBearingTick;
    private boolean stationaryBearingLoopActive = false;

    /**
     * True from a step's camera animation until its clear runnable fires 230 ms later. While set,
     * steps skip the camera update and, in follow modes, hold the bearing index.
     */
    private volatile boolean vtmAnimActive = false;

    /**
     * Posted after each camera animation starts; it is removed before each new post, so only one
     * is pending.
     */
    private final Runnable clearVtmAnimActiveRunnable = () -> vtmAnimActive = false;

    /**
     * Shared scratch position for steps, stationary ticks and posted camera blocks; all of them
     * run on the main looper, so they never overlap.
     */
    private final MapPosition reusablePos = new MapPosition();

    /**
     * Last bearing and mode posted to the button by the map listener, for dedupe.
     */
    private float lastPostedBearing = Float.NaN;
    private FollowMode lastPostedBearingMode = null;
    private org.oscim.map.Map.UpdateListener mapBearingListener;

    /**
     * The application context is kept so the manager does not hold a caller's Activity.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    /**
     * Preference file shared with other settings; keys are scoped per profile through profileKey.
     */
    private static final String PREFS_NAME       = "DMDPlayground";
    private static final String KEY_FOLLOW_MODE  = "map_follow_mode";

    /**
     * Saved follow mode waiting to be applied on the first fix or by
     * applyRestoredFollowModeWithoutFix; null once applied, or when the saved mode was free.
     */
    private FollowMode restoredMode     = null;

    /**
     * Listener that records a user-chosen tilt; unbound in onDestroy.
     */
    private org.oscim.map.Map.UpdateListener persistTiltListener;

    /**
     * Elapsed-realtime end of the current entry animation; tilt capture in setFollowMode and in
     * persistTiltListener waits until it has passed.
     */
    private volatile long tiltAnimatorEndAt = 0L;
    private BooleanSupplier bearingUp3DDisabledSupplier;

    /**
     * Optional compass source for stationary heading and free coasting, and the source of route
     * snapshots for dead reckoning; each use checks for null.
     */
    private HeadingSensorFusion headingSensor;
    private TunnelSnapshotProvider tunnelSnapshotProvider;

    public void setNorthUpModeDisabledSupplier(BooleanSupplier supplier) {
        this.northUpDisabledSupplier = supplier;
    }

    /**
     * An unset supplier counts as not disabled; the other supplier checks below follow the same
     * rule.
     */
    private boolean isNorthUpModeDisabled() {
        return northUpDisabledSupplier != null && northUpDisabledSupplier.getAsBoolean();
    }

    public void setBearingUp3DDisabledSupplier(BooleanSupplier supplier) {
        this.bearingUp3DDisabledSupplier = supplier;
    }

    private boolean isBearingUp3DDisabled() {
        return bearingUp3DDisabledSupplier != null && bearingUp3DDisabledSupplier.getAsBoolean();
    }

    private BooleanSupplier useMagneticSensorSupplier;

    public void setUseMagneticSensorSupplier(BooleanSupplier supplier) {
        this.useMagneticSensorSupplier = supplier;
    }

    private boolean isUseMagneticSensorEnabled() {
        return useMagneticSensorSupplier != null && useMagneticSensorSupplier.getAsBoolean();
    }

    /**
     * Example: speed dropped below the threshold at elapsed 10000 ms, so the compass becomes
     * eligible from 13000 ms. A value of 0 means the speed is above the threshold.
     */
    private boolean isMagneticSensorEligible() {
        if (magneticSensorEligibleSinceMs == 0L) return false;
        return SystemClock.elapsedRealtime() - magneticSensorEligibleSinceMs >= MAGNETIC_SENSOR_DELAY_MS;
    }

    private BooleanSupplier memberFollowActiveSupplier;

    public void setMemberFollowActiveSupplier(BooleanSupplier supplier) {
        this.memberFollowActiveSupplier = supplier;
    }

    /**
     * Consulted only by cycleFollowMode, where an active member follow skips the snap-to-north
     * step.
     */
    private boolean isMemberFollowActive() {
        return memberFollowActiveSupplier != null && memberFollowActiveSupplier.getAsBoolean();
    }

    private boolean isBearingUp3DAvailable() {
        return !isBearingUp3DDisabled();
    }

    private boolean isTravelUp(FollowMode mode) {
        return mode == FollowMode.BEARING_UP || mode == FollowMode.BEARING_UP_3D;
    }

    /**
     * Tilt target for the current mode: 55° in Bearing Up 3D. With 3D disabled it is the stored
     * Bearing Up tilt, otherwise 0. It checks only for 3D, so North Up and free mode get the same
     * non-3D value.
     */
    private float travelTilt() {
        if (currentMode == FollowMode.BEARING_UP_3D) return BEARING_UP_3D_TILT;
        return isBearingUp3DDisabled() ? lastBearingUpTilt : 0f;
    }

    /**
     * Auto tilt drives Bearing Up 3D, and drives Bearing Up only when 3D is disabled and plain
     * Bearing Up therefore carries the tilt.
     */
    private boolean autoTiltAppliesToCurrentMode() {
        if (!autoTiltEnabled) return false;
        if (currentMode == FollowMode.BEARING_UP_3D) return true;
        return currentMode == FollowMode.BEARING_UP && isBearingUp3DDisabled();
    }

    /** Preference key scoped to the active profile. */
    private String profileKey(String key) {
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * Reads the profile-scoped key first. Only profile slot 0 falls back to the unscoped key;
     * other slots get the default. readFloat, readInt and readString use the same lookup.
     */
    private boolean readBool(String key, boolean def) {
        String slotKey = profileKey(key);
        if (prefs.contains(slotKey)) return prefs.getBoolean(slotKey, def);
        return isSlotZero() && prefs.contains(key) ? prefs.getBoolean(key, def) : def;
    }

    private float readFloat(String key, float def) {
        String slotKey = profileKey(key);
        if (prefs.contains(slotKey)) return prefs.getFloat(slotKey, def);
        return isSlotZero() && prefs.contains(key) ? prefs.getFloat(key, def) : def;
    }

    private int readInt(String key, int def) {
        String slotKey = profileKey(key);
        if (prefs.contains(slotKey)) return prefs.getInt(slotKey, def);
        return isSlotZero() && prefs.contains(key) ? prefs.getInt(key, def) : def;
    }

    private String readString(String key, String def) {
        String slotKey = profileKey(key);
        if (prefs.contains(slotKey)) return prefs.getString(slotKey, def);
        return isSlotZero() && prefs.contains(key) ? prefs.getString(key, def) : def;
    }

    /**
     * Switches mode at once, persists it, and notifies listeners synchronously. The camera change
     * is posted to the main looper, so it runs after the listeners and after any work already
     * queued. Both the restore request and the manual tilt state are reset on every call,
     * including a call with an unchanged mode.
     */
    public void setFollowMode(FollowMode mode) {
        FollowMode previous = currentMode;

        // When leaving Bearing Up with 3D disabled, after its entry animation and with no tilt
        // easing pending, the current map tilt above 0.5° is saved as the user's Bearing Up tilt.
        if (previous == FollowMode.BEARING_UP
                && isBearingUp3DDisabled()
                && !manualTiltActive
                && SystemClock.elapsedRealtime() >= tiltAnimatorEndAt) {
            MapPosition current = new MapPosition();
            vtmMap.getMapPosition(current);
            float currentTilt = current.getTilt();
            if (currentTilt > 0.5f) {
                lastBearingUpTilt = currentTilt;
                prefs.edit().putFloat(profileKey("map_last_bearing_up_tilt"), lastBearingUpTilt).apply();
            }
        }

        // Set before the posted block so that travelTilt and isTravelUp inside it see the new
        // mode.
        currentMode = mode;

        // North Up never uses the compass loop; other modes restart it if the device is already
        // stationary, subject to that loop's own gates.
        if (mode == FollowMode.NORTH_UP) {
            stopStationaryBearingLoop();
        } else if (isStationary) {
            startStationaryBearingLoop();
        }
        // Free mode is saved too, and restoreFollowMode maps it to null, so it is never restored.
        saveFollowMode(mode);

        // Asks applyAutoZoom to ease tilt from the map's current value; the posted block clears
        // this again for the follow modes, because their entry animation already sets the tilt.
        manualTiltActive = true;
        manualTiltCurrent = -1f;
        // Forces auto tilt, if active, to restart from the map's current tilt.
        autoTiltCurrent = -1f;

        // Copies and clears the one-shot restore request before posting, so a second setFollowMode
        // cannot reuse it.
        final double scaleToRestore = pendingRestoreScale;
        final boolean doRestore = pendingRestorePosition;
        pendingRestoreScale = -1;
        pendingRestorePosition = false;

        // Camera changes run on the main looper; every case restarts the step loop when a moving
        // fix exists.
        mainHandler.post(() -> {
            switch (mode) {
                case NOT_FOLLOWING:
                    // Free mode centres the viewport and stops the marker layer from centring the
                    // map.
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, VIEWPORT_CENTER_Y);
                    if (locationLayer != null) {
                        locationLayer.setCenter(false);
                    }
                    // The step loop keeps running in free mode so the marker still moves; only the
                    // camera updates are skipped.
                    if (hasFirstFix && !isStationary) startStepLoop();
                    break;
                case NORTH_UP:
                    // Rotates to north and flattens the tilt, centring on the last fix when one
                    // exists. A pending restore animates to the saved scale over 500 ms; otherwise
                    // a 300 ms entry animation plays.
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, VIEWPORT_OFFSET_Y_NORTH);
                    MapPosition northUp = new MapPosition();
                    vtmMap.getMapPosition(northUp);
                    northUp.setBearing(0f);
                    northUp.setTilt(0f);
                    if (hasFirstFix) {
                        northUp.setPosition(lastLat, lastLon);
                    }
                    if (doRestore && scaleToRestore > 0) {
                        northUp.setScale(scaleToRestore);
                        vtmMap.animator().animateTo(500, northUp);
                    } else {
                        vtmMap.animator().animateTo(TILT_ENTRY_ANIMATOR_MS, northUp);
                    }

                    // manualTiltCurrent 0 records that the tilt is already at the North Up target.
                    manualTiltActive = false;
                    manualTiltCurrent = 0f;
                    // Tilt capture waits until this entry animation has finished.
                    tiltAnimatorEndAt = SystemClock.elapsedRealtime() + TILT_ENTRY_ANIMATOR_MS;
                    if (hasFirstFix && !isStationary) startStepLoop();
                    break;

                case BEARING_UP:
                case BEARING_UP_3D:
                    // Moves the followed point off-centre, rotates to the shown heading and
                    // applies the mode's tilt. Without a fix only the tilt animates.
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, VIEWPORT_OFFSET_Y_BEARING);
                    if (hasFirstFix) {
                        MapPosition bearingUp = new MapPosition();
                        vtmMap.getMapPosition(bearingUp);
                        bearingUp.setPosition(lastLat, lastLon);
                        // The map bearing is the negated heading; without any bearing-carrying fix
                        // the current rotation is kept.
                        if (hasBearing) {
                            bearingUp.setBearing(-displayedBearing);
                        }
                        bearingUp.setTilt(travelTilt());
                        if (doRestore && scaleToRestore > 0) {
                            bearingUp.setScale(scaleToRestore);
                            vtmMap.animator().animateTo(500, bearingUp);
                        } else {
                            vtmMap.animator().animateTo(TILT_ENTRY_ANIMATOR_MS, bearingUp);
                        }
                    } else {
                        MapPosition tiltOnly = new MapPosition();
                        vtmMap.getMapPosition(tiltOnly);
                        tiltOnly.setTilt(travelTilt());
                        vtmMap.animator().animateTo(TILT_ENTRY_ANIMATOR_MS, tiltOnly);
                    }

                    // The entry animation already reaches travelTilt, so no extra tilt easing is
                    // needed and the easing value starts at that tilt.
                    manualTiltActive = false;
                    manualTiltCurrent = travelTilt();
                    tiltAnimatorEndAt = SystemClock.elapsedRealtime() + TILT_ENTRY_ANIMATOR_MS;
                    if (hasFirstFix && !isStationary) startStepLoop();
                    break;
            }
        });

        // Listeners see the new mode before the posted camera block runs.
        for (FollowModeListener l : listeners) {
            l.onFollowModeChanged(mode);
        }

        // Any real mode change clears the free-mode rotation lock and re-enables map rotation.
        if (followButton != null) {
            if (previous != mode && followButton.isLocked()) {
                followButton.setLocked(false);
                AbstractMapEventLayer ev = vtmMap.getEventLayer();
                if (ev != null) ev.enableRotation(true);
            }

            // Resyncs the compass with the map's current bearing; the animation posted above has
            // not run yet, so this is the pre-change rotation.
            MapPosition _pos = new MapPosition();
            vtmMap.getMapPosition(_pos);
            followButton.updateCompassBearing(_pos.getBearing());
        }

        Log.d(TAG, "Follow mode: " + previous + " → " + mode);
    }

    private BooleanSupplier touchSkipNorthSnapSupplier;

    public void setTouchSkipNorthSnapSupplier(BooleanSupplier s) {
        this.touchSkipNorthSnapSupplier = s;
    }

    public void cycleFollowMode() {
        cycleFollowMode(touchSkipNorthSnapSupplier != null
                && touchSkipNorthSnapSupplier.getAsBoolean());
    }

    /**
     * In free mode, a map rotated by 1° or more is first rotated back to north and the mode stays
     * free, unless skipNorthSnap is set or a member follow is active. Otherwise the mode advances:
     * free returns to the saved mode or to Bearing Up; Bearing Up goes to 3D, else North Up; 3D
     * goes to North Up, else Bearing Up; North Up goes to Bearing Up.
     */
    public void cycleFollowMode(boolean skipNorthSnap) {
        if (!skipNorthSnap && currentMode == FollowMode.NOT_FOLLOWING
                && vtmMap != null && !isMemberFollowActive()) {
            MapPosition _nPos = new MapPosition();
            vtmMap.getMapPosition(_nPos);
            // Java's % keeps the sign, so a bearing of -30 becomes 330 and counts as rotated,
            // while 0.5 and 359.5 count as north.
            float b = _nPos.getBearing() % 360;
            if (b < 0) b += 360;
            // A rotated free map first snaps back to north.
            if (b >= 1f && b <= 359f) {
                _nPos.setBearing(0);
                vtmMap.animator().animateTo(SNAP_TO_NORTH_MS, _nPos);
                return;
            }
        }

        switch (currentMode) {
            case NOT_FOLLOWING: {
                // Returns to the mode that was active when the user broke follow, consuming the
                // saved mode and scale.
                if (lastActiveMode != null && lastActiveMode != FollowMode.NOT_FOLLOWING) {
                    FollowMode prev = lastActiveMode;
                    double savedScale = lastActiveScale;
                    lastActiveMode = null;
                    lastActiveScale = -1;
                    // The saved scale is restored only with a fix, because the restore also
                    // recentres on the last fix.
                    if (hasFirstFix && savedScale > 0) {
                        pendingRestoreScale = savedScale;
                        pendingRestorePosition = true;
                    }
                    // A saved mode that is now disabled falls back to Bearing Up.
                    if (prev == FollowMode.NORTH_UP && isNorthUpModeDisabled()) {
                        prev = FollowMode.BEARING_UP;
                    }
                    if (prev == FollowMode.BEARING_UP_3D && !isBearingUp3DAvailable()) {
                        prev = FollowMode.BEARING_UP;
                    }
                    setFollowMode(prev);
                } else {
                    setFollowMode(FollowMode.BEARING_UP);
                }
                break;
            }
            // With 3D unavailable and North Up disabled, nothing is called and the mode stays
            // Bearing Up.
            case BEARING_UP:
                if (isBearingUp3DAvailable()) setFollowMode(FollowMode.BEARING_UP_3D);
                else if (!isNorthUpModeDisabled()) setFollowMode(FollowMode.NORTH_UP);
                break;
            case BEARING_UP_3D:
                if (isNorthUpModeDisabled()) setFollowMode(FollowMode.BEARING_UP);
                else setFollowMode(FollowMode.NORTH_UP);
                break;
            case NORTH_UP:
                setFollowMode(FollowMode.BEARING_UP);
                break;
        }
    }

    public void onUserMapInteraction() {
        onUserMapInteraction("unspecified");
    }

    /**
     * A gesture in a follow mode saves the mode and map scale for cycleFollowMode, then drops to
     * free mode. In free mode it only stops the marker layer from centring. The compass is
     * resynced either way.
     */
    public void onUserMapInteraction(String source) {
        if (currentMode != FollowMode.NOT_FOLLOWING) {
            Log.i(TAG, "Follow broken by [" + source + "] (was " + currentMode + ")");
            CrashReporter.breadcrumb("followBreak", source + " (was " + currentMode + ")");
            lastActiveMode = currentMode;
            MapPosition _pos = new MapPosition();
            vtmMap.getMapPosition(_pos);
            lastActiveScale = _pos.scale;
            setFollowMode(FollowMode.NOT_FOLLOWING);
        } else {

            if (locationLayer != null) {
                locationLayer.setCenter(false);
            }
        }
        if (followButton != null) {
            MapPosition mpPos = new MapPosition();
            vtmMap.getMapPosition(mpPos);
            followButton.updateCompassBearing(mpPos.getBearing());
        }
    }

    /**
     * Each fix is first tested for GPS loss. A lost fix is discarded without touching stored
     * state; otherwise it updates the compass timer and any dead-reckoning recovery, and takes one
     * of three paths: first fix, stationary, or moving. Timestamps use elapsed realtime, so
     * wall-clock changes do not matter.
     */
    public void onLocationUpdate(Location location) {
        double rawLat = location.getLatitude();
        double rawLon = location.getLongitude();

        // Receives the raw latitude of every fix, including fixes dropped below as GPS loss.
        ZoomScaleLabels.setReferenceLatitude(rawLat);

        // Missing fields default to speed 0, the previous step's bearing and accuracy 0; with
        // accuracy 0 the loss test below cannot fire.
        float speed   = location.hasSpeed()   ? location.getSpeed()    : 0f;
        float bearing = location.hasBearing() ? location.getBearing()  : lastFloatingBearing;
        float accuracy= location.hasAccuracy() ? location.getAccuracy(): 0f;
        double lat = rawLat;
        double lon = rawLon;

        final long nowMs = SystemClock.elapsedRealtime();

        // Example: last accuracy 10 m and new 25 m gives 25 > 15 and 25 > 22, so the fix counts as
        // lost. A new 20 m fails the 22 m floor and is kept; any fix above 50 m is lost.
        final boolean gpsLost = accuracy > TUNNEL_STALE_ACCURACY_M
                || (lastAccuracy > 0
                    && accuracy > lastAccuracy * TUNNEL_STALE_ACCURACY_GROWTH
                    && accuracy > DR_DROP_GROWTH_FLOOR_M);
        // The fix is dropped only while dead reckoning is enabled and the last speed was at least
        // 2.78 m/s. The step loop is started so dead reckoning can take over from the stored
        // state.
        if (hasFirstFix && deadReckoningEnabled && lastSpeed >= DR_MIN_ENGAGE_SPEED_MS && gpsLost) {
            lastFixWasDropped = true;
            isStationary = false;
            if (!stepLoopActive) startStepLoop();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(
                        "GPS-lost fix dropped (acc=%.0fm lastAcc=%.0fm lastSpeed=%.1fm/s) — dead reckoning continues",
                        accuracy, lastAccuracy, lastSpeed));
            }
            return;
        }
        // From here on the fix is accepted.
        lastFixWasDropped = false;

        // Only accepted fixes refresh this time, so isGpsStale measures silence from the last
        // usable fix.
        lastReceivedLocationMs = nowMs;

        // Starts the compass timer on the first slow fix; a fast fix resets it and stops the
        // stationary compass loop.
        boolean isTooLowForMagnetic = speed < MAGNETIC_SENSOR_SPEED_THRESHOLD_MS;
        if (isTooLowForMagnetic) {
            if (magneticSensorEligibleSinceMs == 0L) {
                magneticSensorEligibleSinceMs = nowMs;
            }
        } else {
            if (magneticSensorEligibleSinceMs != 0L) {
                magneticSensorEligibleSinceMs = 0L;
                stopStationaryBearingLoop();
            }
        }

        // A fix during dead reckoning ends it. The gap between the dead-reckoned point and the fix
        // sets the blend time: under 5 m takes 150 ms, under 20 m 500 ms, under 50 m 1500 ms. At
        // 50 m or more the state turns OFF and the marker jumps. Example: a 12 m gap blends over
        // 500 ms.
        if (tunnelState == TunnelState.ACTIVE && !Double.isNaN(tunnelLastInterpLat)
                && !Double.isNaN(tunnelLastInterpLon)) {
            double offsetM = haversineMeters(tunnelLastInterpLat, tunnelLastInterpLon, lat, lon);
            long recoveryMs = 0;
            if (offsetM < 5)        recoveryMs = 150;
            else if (offsetM < 20)  recoveryMs = 500;
            else if (offsetM < 50)  recoveryMs = 1500;

            if (recoveryMs > 0) {
                tunnelState = TunnelState.RECOVERING;
                recoverStartMs = nowMs;
                recoverDurationMs = recoveryMs;
                recoverStartLat = tunnelLastInterpLat;
                recoverStartLon = tunnelLastInterpLon;
                recoverEndLat = lat; recoverEndLon = lon;
                recoverStartBearing = tunnelLastBearing;
                recoverEndBearing = bearing;
            } else {
                tunnelState = TunnelState.OFF;
            }
        }

        // Example: accuracy 30 m makes the gate max(8, 15) = 15 m, so a slow fix within 15 m of
        // the last moving fix counts as stationary. The very first fix never does.
        boolean isActuallyStationary = hasFirstFix
                && speed < POSITION_GATE_SPEED_MS
                && haversineMeters(lastLat, lastLon, lat, lon) <
                        Math.max(STATIONARY_POSITION_GATE_M, accuracy * POSITION_GATE_ACCURACY_FACTOR);

        // The first fix seeds every position, bearing and timing field, so the first step has a
        // consistent base.
        if (!hasFirstFix) {
            hasFirstFix = true;
            lastLat = lat;
            lastLon = lon;
            lastSpeed = speed;
            lastBearing = bearing;
            lastAccuracy = accuracy;
            lastRealLocation = location;
            lastFixWallClockMs = nowMs;

            lastFloatingBearing = bearing;
            displayedBearing = bearing;

            currentInterpLat = lat;
            currentInterpLon = lon;
            currentInterpBearing = bearing;
            hasBearing = location.hasBearing();
            smoothedTurnRateDegPerS = 0f;
            bearingHoldActive = false;

            if (locationLayer != null) {
                locationLayer.setRealLocation(location);
                locationLayer.updatePosition(lat, lon, bearing, speed, accuracy);
            }

            // A saved mode is applied now, with 3D downgraded to Bearing Up when disabled, and the
            // camera is placed on the fix without animation.
            if (restoredMode != null && restoredMode != FollowMode.NOT_FOLLOWING) {
                FollowMode followModeToRestore = restoredMode == FollowMode.BEARING_UP_3D
                        && isBearingUp3DDisabled()
                        ? FollowMode.BEARING_UP
                        : restoredMode;
                setFollowMode(followModeToRestore);
                restoredMode = null;

                jumpToPosition(lat, lon, bearing);
            } else if (currentMode != FollowMode.NOT_FOLLOWING) {
                jumpToPosition(lat, lon, bearing);
            }

            // Starts interpolation unless a stationary state was set earlier, for example by
            // onSimulationStopped.
            if (!isStationary) startStepLoop();

        } else if (isActuallyStationary) {
            // Keeps lastLat, lastLon and the bearings, so the marker stays where it stopped. The
            // stored Location still changes, so a restarted step loop starts a fresh projection.
            isStationary = true;

            lastSpeed = speed;
            lastAccuracy = accuracy;
            lastRealLocation = location;
            lastFixWallClockMs = nowMs;

            if (locationLayer != null) {
                locationLayer.setRealLocation(location);
                locationLayer.updateMotionState(speed, accuracy);
                locationLayer.setCenter(false);
            }

            // The marker stops moving, and the compass loop may take over the heading.
            stopStepLoop();

            // Nudges the camera onto the fix over 150 ms in any follow mode.
            if (currentMode != FollowMode.NOT_FOLLOWING) {
                final double finalLat = lat;
                final double finalLon = lon;
                mainHandler.post(() -> {
                    vtmMap.getMapPosition(reusablePos);
                    reusablePos.setPosition(finalLat, finalLon);
                    vtmMap.animator().animateTo(150, reusablePos);
                });
            }
            startStationaryBearingLoop();

        } else {
            // Moving fix: the bearing is smoothed and split across steps, the turn rate is
            // updated, and the fix becomes the new projection base.
            boolean wasStationary = isStationary;
            isStationary = false;

            // After a stop the fix bearing is adopted directly, not smoothed from the
            // compass-driven heading.
            if (wasStationary) {
                stopStationaryBearingLoop();
                displayedBearing = bearing;
                lastFloatingBearing = bearing;
                bearingHoldActive = false;
            }

            // Faster travel uses a smaller smoothing factor, so less of each new bearing is taken.
            // Example: at 8 m/s from 350° to 10° the arc is +20°, and 0.85 × 20 = 17 gives 7°.
            float smoothedBearing = bearing;
            float smoothing;
            if (location.hasBearing()) {
                if (speed < 10f)        smoothing = 0.85f;
                else if (speed < 14f)   smoothing = 0.80f;
                else if (speed < 20f)   smoothing = 0.75f;
                else if (speed < 32f)   smoothing = 0.70f;
                else                    smoothing = 0.65f;

                smoothedBearing = smoothBearing(lastFloatingBearing, bearing, smoothing);
                hasBearing = true;
            }

            // Must run before lastBearing and lastFixWallClockMs are overwritten below, because it
            // measures the change since the previous fix.
            updateTurnRate(bearing, nowMs, wasStationary, location.hasBearing());

            if (location.hasBearing()) {
                // Compares the raw fix bearing with the last shown bearing and the smoothed turn
                // rate, using the hold hysteresis thresholds.
                float bearingDelta = Math.abs(angleDiff(bearing, lastFloatingBearing));
                boolean rateAboveEngage = Math.abs(smoothedTurnRateDegPerS) >= BEARING_HOLD_TURN_RATE_DEG_S;
                if (bearingHoldActive) {
                    if (rateAboveEngage || bearingDelta >= BEARING_HOLD_RELEASE_DEG) {
                        bearingHoldActive = false;
                        Log.i(TAG, String.format(
                                "BearingHold released (Δ=%.1f° ω=%.1f°/s)",
                                bearingDelta, smoothedTurnRateDegPerS));
                    }
                } else if (!rateAboveEngage && bearingDelta <= BEARING_HOLD_ENGAGE_DEG) {
                    bearingHoldActive = true;
                    Log.i(TAG, String.format(
                            "BearingHold engaged (Δ=%.1f° ω=%.1f°/s)",
                            bearingDelta, smoothedTurnRateDegPerS));
                }
            } else {
                bearingHoldActive = false;
            }

            // Under hold, no split is made and steps keep the current displayed bearing; otherwise
            // four steps turn from the last shown bearing toward the smoothed one.
            if (bearingHoldActive) {
                intermediateBearings = null;
            } else {
                intermediateBearings = getIntermediateBearings(lastFloatingBearing, smoothedBearing, BEARING_STEPS);
                bearingStepIndex = 0;
            }

            // Storing a new Location object makes the next step notice the new fix by reference
            // and reseed its projection time with this fix age.
            lastRealLocation = location;
            fixAgeAtArrivalMs = computeFixAgeMs(location);
            lastFixWallClockMs = nowMs;

            lastLat = lat;
            lastLon = lon;
            lastSpeed = speed;
            lastBearing = bearing;
            lastAccuracy = accuracy;

            if (locationLayer != null) {
                locationLayer.setRealLocation(location);
                locationLayer.updateMotionState(speed, accuracy);

                // The layer centres the map only in the follow modes and only with a speed above
                // 0.
                boolean shouldCenter = (isTravelUp(currentMode) || currentMode == FollowMode.NORTH_UP) && speed > 0;
                locationLayer.setCenter(shouldCenter);
            }

            startStepLoop();
        }
    }

    /**
     * Idempotent start. It stops the compass loop, and removing any pending step before posting
     * keeps a second step chain from forming.
     */
    private void startStepLoop() {
        if (stepLoopActive) return;
        stopStationaryBearingLoop();
        stepLoopActive = true;
        stepHandler.removeCallbacks(stepRunnable);
        stepHandler.post(stepRunnable);
    }

    private void stopStepLoop() {
        stepLoopActive = false;
        stepHandler.removeCallbacks(stepRunnable);
    }

    /**
     * Starts only in free mode or in a travel-up mode with the magnetic option on. It also needs
     * an available sensor, and in the follow modes 3 s below the compass speed threshold.
     */
    private void startStationaryBearingLoop() {
        if (stationaryBearingLoopActive) return;
        if (!isTravelUp(currentMode) && currentMode != FollowMode.NOT_FOLLOWING) return;
        if (isTravelUp(currentMode) && !isUseMagneticSensorEnabled()) return;
        if (headingSensor == null || !headingSensor.isAvailable()) return;
        if (currentMode != FollowMode.NOT_FOLLOWING && !isMagneticSensorEligible()) return;
        stationaryBearingLoopActive = true;
        stepHandler.removeCallbacks(stationaryBearingRunnable);
        stepHandler.post(stationaryBearingRunnable);
    }

    private void stopStationaryBearingLoop() {
        stationaryBearingLoopActive = false;
        stepHandler.removeCallbacks(stationaryBearingRunnable);
    }

    /**
     * Each tick eases the shown heading toward the compass, rotates the map in the travel-up
     * modes, and reschedules itself every 50 ms while stationary.
     */
    private void runStationaryBearingTick() {
        if (!stationaryBearingLoopActive) return;

        // The loop ends itself once the device moves or the mode no longer allows compass heading;
        // it also ends when the sensor stops.
        boolean travelMode = currentMode == FollowMode.NOT_FOLLOWING
                || (isTravelUp(currentMode) && isUseMagneticSensorEnabled());
        if (!isStationary || !travelMode) {
            stationaryBearingLoopActive = false;
            return;
        }
        if (headingSensor == null || !headingSensor.isAvailable() || !headingSensor.isRunning()) {
            stationaryBearingLoopActive = false;
            return;
        }

        float sensorBearing = headingSensor.getCurrentAzimuth();
        if (!Float.isNaN(sensorBearing)) {
            // Example: shown 10°, compass 30° gives a delta of 20°, above the deadband, and 10 +
            // 20 × 0.06 = 11.2°.
            float delta = shortestArcDelta(displayedBearing, sensorBearing);

            if (Math.abs(delta) >= STATIONARY_BEARING_DEADBAND_DEG) {
                displayedBearing = (displayedBearing + delta * STATIONARY_GYRO_EMA_ALPHA + 360f) % 360f;
            }

            // In the travel-up modes the map is rotated and re-centred on the stationary fix each
            // tick, with a 50 ms animation that matches the tick.
            if (isTravelUp(currentMode)) {
                vtmMap.getMapPosition(reusablePos);
                reusablePos.setPosition(lastLat, lastLon);
                reusablePos.setBearing(-displayedBearing);
                reusablePos.setTilt(travelTilt());
                vtmMap.animator().animateTo(STATIONARY_BEARING_INTERVAL_MS, reusablePos);
                if (followButton != null) {
                    followButton.updateCompassBearing(-displayedBearing);
                }
            }

            // The heading indicator follows the compass in free mode as well.
            if (followButton != null) {
                followButton.setHeading(displayedBearing);
            }
        }

        // Reschedules even when the compass has no reading yet, so the loop waits for one.
        stepHandler.postDelayed(stationaryBearingRunnable, STATIONARY_BEARING_INTERVAL_MS);
    }

    /**
     * One interpolation step. It projects the latest fix forward, replaces the result with a
     * dead-reckoned or recovery position when needed, and picks the bearing. It then pushes both
     * to the marker and, in follow modes, to the camera. Each run reschedules itself while the
     * loop is active.
     */
    private void runInterpolationStep() {
        if (!stepLoopActive || lastRealLocation == null) {
            stepLoopActive = false;
            return;
        }

        final long now = SystemClock.elapsedRealtime();

        // A new fix restarts the projection time at that fix's age.
        if (lastUsedRealLocation != lastRealLocation) {
            extrapolationAnchor = null;
            consecutiveHoldCount = 0;
            extrapolationTimestampMs = fixAgeAtArrivalMs;
            lastUsedRealLocation = lastRealLocation;
        }

        // Example: a fix aged 120 ms projects 370 ms ahead on its first step, then 620 ms, 870 ms
        // and so on, until the 1500 ms cap.
        extrapolationTimestampMs += 250L;
        long timeFromAnchorMs = extrapolationTimestampMs;

        if (EXTRAP_CAP_ENABLED) {
            timeFromAnchorMs = Math.min(timeFromAnchorMs, (long)(MAX_EXTRAPOLATION_TIME_S * 1000f));
        }

        Location extrapolated;
        // Without an anchor the last real fix is the base of the projection.
        Location base = (extrapolationAnchor == null)
                ? lastRealLocation
                : extrapolationAnchor;
        extrapolated = extrapolateLocation(base, timeFromAnchorMs);

        double finalLat = extrapolated.getLatitude();
        double finalLon = extrapolated.getLongitude();

        // A snapshot is usable with at least two line points and a valid snapped distance. For a
        // non-navigation snapshot the vehicle must also be within 40 m of the line.
        GpxProgressTracker.TunnelSnapshot snap = tunnelSnapshotProvider != null
                ? tunnelSnapshotProvider.getTunnelSnapshot() : null;
        boolean snapUsable = snap != null
                && snap.linePoints != null
                && snap.linePoints.size() >= 2
                && snap.snappedCumDistM >= 0.0
                && (snap.isNavigation || snap.crossTrackM <= DR_TRACK_MAX_CROSS_TRACK_M);

        // Dead reckoning starts when fixes are stale, the device is not stationary and the last
        // speed was at least 2.78 m/s. It follows the route with a usable snapshot, and otherwise
        // coasts freely from the projected point with the current turn rate.
        if (tunnelState == TunnelState.OFF && deadReckoningEnabled
                && isGpsStale(now) && !isStationary
                && lastSpeed >= DR_MIN_ENGAGE_SPEED_MS) {
            tunnelState = TunnelState.ACTIVE;
            tunnelEngagedMs = now;
            tunnelLastFrameMs = now;
            float seedBearing = displayedBearing;
            tunnelBearingEma = seedBearing;
            if (snapUsable) {
                tunnelFreeCoast = false;
                tunnelCumDistM = snap.snappedCumDistM;
                tunnelDirSign = (snap.directionSign != 0) ? snap.directionSign : 1;
            } else {
                tunnelFreeCoast = true;
                tunnelCumDistM = -1.0;
                coastLat = finalLat;
                coastLon = finalLon;
                coastBearing = seedBearing;
                coastTurnRateDegS = smoothedTurnRateDegPerS;
            }
            if (locationLayer != null) locationLayer.setEstimated(true);
        }

        if (tunnelState == TunnelState.ACTIVE) {
            // Time steps are capped at 0.5 s, so a long gap between steps advances at most half a
            // second of travel.
            double dtSec = Math.min((now - tunnelLastFrameMs) / 1000.0, 0.5);
            tunnelLastFrameMs = now;

            if (!tunnelFreeCoast && snapUsable) {
                // Moves along the line at the last speed in the route direction: 20 m/s over 0.248
                // s is about 5 m per step.
                tunnelCumDistM += tunnelDirSign * lastSpeed * dtSec;
                // At either end of the line the distance is clamped. Only a non-navigation
                // snapshot then switches to free coasting from that point, with zero turn rate.
                boolean atEndpoint =
                        tunnelCumDistM <= 0.0 || tunnelCumDistM >= snap.totalLengthM;
                tunnelCumDistM = Math.max(0.0, Math.min(tunnelCumDistM, snap.totalLengthM));
                double[] ll = GpxProgressTracker.lookupCoordsAlongLine(snap, tunnelCumDistM);
                if (ll != null) { finalLat = ll[0]; finalLon = ll[1]; }

                if (atEndpoint && !snap.isNavigation) {
                    tunnelFreeCoast = true;
                    tunnelEngagedMs = now;
                    coastLat = finalLat;
                    coastLon = finalLon;
                    coastBearing = displayedBearing;
                    coastTurnRateDegS = 0f;
                }
            } else {
                // With the magnetic option on and a compass reading, the coast bearing closes 25%
                // of the gap to the compass each step; without one, the seeded turn rate decays
                // and keeps turning the bearing.
                boolean gyroLive = isUseMagneticSensorEnabled()
                        && headingSensor != null
                        && headingSensor.isAvailable()
                        && !Float.isNaN(headingSensor.getCurrentAzimuth());
                if (gyroLive) {
                    float sensorBearing = headingSensor.getCurrentAzimuth();
                    float deltaB = shortestArcDelta(coastBearing, sensorBearing);
                    coastBearing = (coastBearing + deltaB * TUNNEL_GYRO_EMA_ALPHA + 360f) % 360f;
                    coastTurnRateDegS = 0f;
                } else {
                    coastTurnRateDegS *= COAST_TURN_DECAY_PER_STEP;
                    if (Math.abs(coastTurnRateDegS) < 1.0f) coastTurnRateDegS = 0f;
                    coastBearing = (coastBearing
                            + (float) (coastTurnRateDegS * dtSec) + 360f) % 360f;
                }

                // Distance per step is speed × decay × dt; after 120 s it is zero, and the
                // dead-reckoned point stops.
                long elapsedFreeMs = now - tunnelEngagedMs;
                double decayM = lastSpeed * coastSpeedDecay(elapsedFreeMs) * dtSec;
                if (decayM > 0 && !Double.isNaN(coastLat)) {
                    double[] c = projectMeters(coastLat, coastLon, coastBearing, decayM);
                    coastLat = c[0];
                    coastLon = c[1];
                }
                if (!Double.isNaN(coastLat)) {
                    finalLat = coastLat;
                    finalLon = coastLon;
                }
            }
            // Replaces the projected coordinates with the dead-reckoned ones, and records them as
            // the start for a later recovery blend.
            extrapolated.setLatitude(finalLat);
            extrapolated.setLongitude(finalLon);
            tunnelLastInterpLat = finalLat;
            tunnelLastInterpLon = finalLon;
        } else if (tunnelState == TunnelState.RECOVERING) {
            // Linear blend fraction: 250 ms into a 500 ms recovery gives t = 0.5, halfway between
            // the two points.
            float t = (float)(now - recoverStartMs) / (float)recoverDurationMs;
            // When the blend completes, the state returns to OFF, the trail is cleared and the
            // marker is no longer shown as estimated.
            if (t >= 1f) {
                tunnelState = TunnelState.OFF;
                tunnelFreeCoast = false;
                finalLat = recoverEndLat;
                finalLon = recoverEndLon;
                tunnelLastInterpLat = Double.NaN;
                tunnelLastInterpLon = Double.NaN;
                if (locationLayer != null) locationLayer.setEstimated(false);
            } else {
                finalLat = recoverStartLat + (recoverEndLat - recoverStartLat) * t;
                finalLon = recoverStartLon + (recoverEndLon - recoverStartLon) * t;
            }
            extrapolated.setLatitude(finalLat);
            extrapolated.setLongitude(finalLon);
        } else {
            tunnelLastInterpLat = Double.NaN;
            tunnelLastInterpLon = Double.NaN;
            tunnelFreeCoast = false;
            if (locationLayer != null) locationLayer.setEstimated(false);
        }

        float interpBearing;

        // Advances through the split bearings. In follow modes the index stays put while the
        // previous camera animation runs, so no bearing step is skipped for the camera.
        if (intermediateBearings != null && bearingStepIndex < intermediateBearings.length) {
            interpBearing = intermediateBearings[bearingStepIndex];
            if (currentMode == FollowMode.NOT_FOLLOWING || !vtmAnimActive) {
                bearingStepIndex++;
            }
        } else if (intermediateBearings != null && intermediateBearings.length > 0) {
            interpBearing = intermediateBearings[intermediateBearings.length - 1];
        } else {
            interpBearing = displayedBearing;
        }

        // During recovery the bearing blends along the shortest arc. During dead reckoning it
        // comes from the coast bearing or the route tangent.
        if (tunnelState == TunnelState.RECOVERING && recoverDurationMs > 0) {
            float t = Math.min(1f, (now - recoverStartMs) / (float) recoverDurationMs);
            float recBearing = lerpAngle(recoverStartBearing, recoverEndBearing, t);
            interpBearing = recBearing;
        } else if (tunnelState == TunnelState.ACTIVE) {
            if (tunnelFreeCoast) {
                interpBearing = coastBearing;
            } else {
                interpBearing = getTunnelModeBearing(snap, snapUsable, tunnelDirSign);
            }
            tunnelLastBearing = interpBearing;
        }
        // The chosen bearing becomes the shown heading and the start for the next fix's smoothing
        // and split.
        displayedBearing = interpBearing;

        extrapolated.setBearing(interpBearing);

        lastFloatingBearing = interpBearing;
        currentInterpLat = finalLat;
        currentInterpLon = finalLon;
        currentInterpBearing = interpBearing;

        // Notifies only while dead reckoning follows the route.
        if (deadReckonStepListener != null && tunnelState == TunnelState.ACTIVE
                && !tunnelFreeCoast && snapUsable) {
            deadReckonStepListener.onDeadReckonStep();
        }

        if (locationLayer != null) {
            locationLayer.updateLocation(extrapolated);
        }

        // The camera moves only in follow modes and only when the previous step's animation has
        // finished; this animation holds the flag for 230 ms.
        if (currentMode != FollowMode.NOT_FOLLOWING && !vtmAnimActive) {
            vtmMap.getMapPosition(reusablePos);
            reusablePos.setPosition(finalLat, finalLon);

            if (isTravelUp(currentMode)) {
                reusablePos.setBearing(-interpBearing);
            } else if (currentMode == FollowMode.NORTH_UP) {
                reusablePos.setBearing(0);
            }

            // May change the scale and tilt of reusablePos according to the auto-zoom, auto-tilt
            // and manual tilt state.
            applyAutoZoom(reusablePos);

            // The fixed mode tilt is set here only when neither auto tilt nor manual easing took
            // control in applyAutoZoom.
            boolean apply3dTilt = autoTiltAppliesToCurrentMode();
            boolean applyManualTilt = manualTiltActive && !autoTiltEnabled;
            if (!apply3dTilt && !applyManualTilt) {
                if (isTravelUp(currentMode))           reusablePos.setTilt(travelTilt());
                else if (currentMode == FollowMode.NORTH_UP) reusablePos.setTilt(0);
            }

            vtmAnimActive = true;
            vtmMap.animator().animateTo(ANIMATE_DURATION_MS, reusablePos);
            mainHandler.removeCallbacks(clearVtmAnimActiveRunnable);
            mainHandler.postDelayed(clearVtmAnimActiveRunnable, ANIMATE_DURATION_MS);
        }

        // The compass on the button gets the negated heading, matching the map rotation.
        if (followButton != null && isTravelUp(currentMode)) {
            followButton.updateCompassBearing(-interpBearing);
        }

        if (followButton != null) {
            followButton.setHeading(interpBearing);
        }

        // A stop between the post and this point ends the chain; a step already queued exits at
        // the top.
        if (stepLoopActive) {
            stepHandler.postDelayed(stepRunnable, STEP_INTERVAL_MS);
        }
    }

    /**
     * Places the camera at once without animation and forces a redraw; the map bearing is set only
     * in the follow modes.
     */
    private void jumpToPosition(double lat, double lon, float bearing) {
        currentInterpLat = lat;
        currentInterpLon = lon;
        currentInterpBearing = bearing;

        mainHandler.post(() -> {
            vtmMap.getMapPosition(reusablePos);
            reusablePos.setPosition(lat, lon);

            if (isTravelUp(currentMode)) {
                reusablePos.setBearing(-bearing);
            } else if (currentMode == FollowMode.NORTH_UP) {
                reusablePos.setBearing(0);
            }

            vtmMap.setMapPosition(reusablePos);
            vtmMap.updateMap(true);
        });
    }

    /**
     * Splits the shortest turn into equal steps. Example: from 350° to 20° the diff is 30°,
     * divided by 4.2 gives 7.14° per step, so the steps are 357.1°, 4.3°, 11.4° and 18.6°.
     */
    private static float[] getIntermediateBearings(float from, float to, int steps) {
        float[] bearings = new float[steps];
        float start = normalizeBearing(from);
        float diff  = (normalizeBearing(to) - start + 360f) % 360f;
        if (diff > 180f) diff -= 360f;

        final float divisor = (FULL_BEARING_SPLIT_ENABLED || steps > 2)
                ? (steps + BEARING_SPLIT_DIVISOR_BIAS) : steps;

        float delta = diff / divisor;
        for (int i = 0; i < steps; i++) {
            bearings[i] = normalizeBearing((i + 1) * delta + start);
        }
        return bearings;
    }

    /**
     * Signed shortest turn in (-180, 180]: from 350° to 10° gives +20°, from 10° to 350° gives
     * -20°, and exactly 180° stays +180°.
     */
    private static float shortestArcDelta(float from, float to) {
        float diff = normalizeBearing(to - from);
        return diff > 180f ? diff - 360f : diff;
    }

    /**
     * Moves a fraction alpha along the shortest arc from `from` toward `to`.
     */
    private static float smoothBearing(float from, float to, float alpha) {
        float diff = shortestArcDelta(from, to);
        return normalizeBearing(from + alpha * diff);
    }

    /**
     * Same as smoothBearing but with t as the fraction; t = 1 lands exactly on b.
     */
    private static float lerpAngle(float a, float b, float t) {
        float result = (a + shortestArcDelta(a, b) * t) % 360f;
        return result < 0f ? result + 360f : result;
    }

    /**
     * Wraps any angle into [0, 360): -30 becomes 330 and 725 becomes 5.
     */
    private static float normalizeBearing(float bearing) {
        return (bearing % 360f + 360f) % 360f;
    }

    /**
     * Age of a fix from its elapsed-realtime stamp. A missing stamp or a stamp in the future gives
     * 0, and ages cap at 400 ms, so a fix 1.2 s old seeds 400.
     */
    private static long computeFixAgeMs(Location location) {
        if (!FIX_AGE_SEED_ENABLED) return 0L;
        long elapsedNanos = location.getElapsedRealtimeNanos();
        if (elapsedNanos <= 0L) return 0L;
        long ageMs = (SystemClock.elapsedRealtimeNanos() - elapsedNanos) / 1_000_000L;
        if (ageMs < 0L) return 0L;
        return Math.min(ageMs, FIX_AGE_SEED_CAP_MS);
    }

    /**
     * Projects forward only when the fix has both speed and bearing; otherwise the result is a
     * copy of the fix and the marker does not advance.
     */
    private Location extrapolateLocation(Location from, long elapsedMs) {
        if (from != null && from.hasSpeed() && from.hasBearing()) {
            return extrapolateCtrv(from, elapsedMs);
        }

        Location result = reusableExtrapLocation;
        if (from != null) {
            result.set(from);
        } else {
            result.reset();
        }
        return result;
    }

    /**
     * Updates the turn-rate average from the previous fix. It resets to zero after a stop, a fix
     * without bearing, or with no previous fix time.
     */
    private void updateTurnRate(float newBearing, long nowMs, boolean wasStationary, boolean hasBearingValue) {
        if (wasStationary || !hasBearingValue || lastFixWallClockMs <= 0) {
            smoothedTurnRateDegPerS = 0f;
            return;
        }

        float timeDeltaS = (nowMs - lastFixWallClockMs) / 1000f;
        // Gaps of 50 ms or less, or over 3 s, make the rate unreliable, so the average is only
        // halved.
        if (timeDeltaS <= 0.05f || timeDeltaS > 3.0f) { smoothedTurnRateDegPerS *= 0.5f; return; }

        // Example: from 90° to 100° in 1 s is 10°/s raw; with α = 0.5 a previous average of 0
        // becomes 5°/s.
        float bearingChange = shortestArcDelta(lastBearing, newBearing);
        float rawTurnRate = bearingChange / timeDeltaS;

        // Raw rates are clamped to ±35°/s before averaging.
        if (rawTurnRate >  TURN_RATE_CAP_DEG_S) rawTurnRate =  TURN_RATE_CAP_DEG_S;
        if (rawTurnRate < -TURN_RATE_CAP_DEG_S) rawTurnRate = -TURN_RATE_CAP_DEG_S;

        smoothedTurnRateDegPerS += (rawTurnRate - smoothedTurnRateDegPerS) * TURN_RATE_EMA_ALPHA;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(
                    "TurnRate raw=%.1f°/s smoothed=%.1f°/s dt=%.2fs (Δbrg=%.1f°)",
                    rawTurnRate, smoothedTurnRateDegPerS, timeDeltaS, bearingChange));
        }
    }

    /**
     * Projects along a circle at constant speed and turn rate, or a straight line when the rate is
     * inside the deadband. Example: 20 m/s heading north at 10°/s for 1 s gives a 114.6 m radius
     * and moves about 19.9 m north and 1.7 m east.
     */
    private Location extrapolateCtrv(Location state, long elapsedMs) {
        double dt = elapsedMs / 1000.0;
        double v = state.getSpeed();
        double bearingRad = Math.toRadians(state.getBearing());
        double sourceLat = state.getLatitude();
        double sourceLon = state.getLongitude();

        // Small average rates count as straight travel, so drift in the average does not curve the
        // projection.
        float effectiveTurnRate = Math.abs(smoothedTurnRateDegPerS) < TURN_RATE_DEADBAND_DEG_S
                ? 0f : smoothedTurnRateDegPerS;
        double omegaRad = Math.toRadians(effectiveTurnRate);

        double deltaEast, deltaNorth;
        // Straight line: the distance is split into north and east by the bearing.
        if (omegaRad == 0.0) {
            double distance = v * dt;
            deltaEast  = distance * Math.sin(bearingRad);
            deltaNorth = distance * Math.cos(bearingRad);
        } else {
            double endBearingRad = bearingRad + omegaRad * dt;
            double radius = v / omegaRad;
            deltaEast  = radius * (Math.cos(bearingRad) - Math.cos(endBearingRad));
            deltaNorth = radius * (Math.sin(endBearingRad) - Math.sin(bearingRad));
        }

        double latRad = Math.toRadians(sourceLat);
        double cosLatVal = Math.cos(latRad);
        // Avoids division by zero at the poles, where cos(latitude) reaches 0.
        if (Math.abs(cosLatVal) < 1e-9) cosLatVal = 1e-9;

        double outputLat = sourceLat + deltaNorth / METERS_PER_DEG_LAT;
        double outputLon = sourceLon + deltaEast  / (cosLatVal * METERS_PER_DEG_LAT);

        // The fix's other fields are copied; position and time move forward and speed and bearing
        // stay the same.
        reusableExtrapLocation.set(state);
        reusableExtrapLocation.setLatitude(outputLat);
        reusableExtrapLocation.setLongitude(outputLon);
        reusableExtrapLocation.setSpeed(state.getSpeed());
        reusableExtrapLocation.setBearing(state.getBearing());
        reusableExtrapLocation.setTime(state.getTime() + elapsedMs);
        return reusableExtrapLocation;
    }

    /**
     * Written by setFollowMode when leaving Bearing Up, by persistTiltListener and by
     * setTiltMapOn; travelTilt returns it when 3D is disabled.
     */
    private volatile float lastBearingUpTilt = TILT_MAP_ON_DEGREES; // last tilt the user picked in Bearing Up

    /**
     * Smooths the route tangent at the current distance, turned 180° when travelling against the
     * line direction. Example: average 80° and tangent 100° gives 85°. An unusable snapshot leaves
     * the average as it is.
     */
    private float getTunnelModeBearing(GpxProgressTracker.TunnelSnapshot snap,
                                       boolean snapUsable, int dirSign) {
        if (snapUsable) {
            float tangent = tangentBearingAtCumDist(snap, tunnelCumDistM);
            float effective = dirSign < 0 ? (tangent + 180f) % 360f : tangent;
            tunnelBearingEma = (tunnelBearingEma + shortestArcDelta(tunnelBearingEma, effective)
                    * TUNNEL_TANGENT_EMA_ALPHA + 360f) % 360f;
        }
        return tunnelBearingEma;
    }

    /**
     * Disabling clears the targets and asks for manual easing back to the mode tilt.
     */
    public void setAutoZoomEnabled(boolean enabled) {
        autoZoomEnabled = enabled;
        autoTiltCurrent = -1;
        if (!enabled) {
            autoZoomTarget = -1;
            autoZoomCurrent = -1;
            manualTiltActive = true;
            manualTiltCurrent = -1f;
        }
        prefs.edit().putBoolean(profileKey("map_auto_zoom"), enabled).apply();
    }

    public boolean isAutoZoomEnabled() {
        return autoZoomEnabled;
    }

    public static int getAutoZoomInDelayMinSeconds() { return AUTO_ZOOM_IN_DELAY_MIN_S; }
    public static int getAutoZoomInDelayMaxSeconds() { return AUTO_ZOOM_IN_DELAY_MAX_S; }

    public static int getAutoZoomInDelayDefaultSeconds() { return AUTO_ZOOM_IN_DELAY_DEFAULT_S; }

    public int getAutoZoomInDelaySeconds() { return autoZoomInDelayS; }

    /**
     * Clamped to 0–30 s; any pending bracket change is cancelled, so the new delay applies from
     * its next appearance.
     */
    public void setAutoZoomInDelaySeconds(int seconds) {
        autoZoomInDelayS = Math.max(AUTO_ZOOM_IN_DELAY_MIN_S,
                Math.min(AUTO_ZOOM_IN_DELAY_MAX_S, seconds));
        pendingSpeedBracket = -1;
        prefs.edit().putInt(profileKey("map_auto_zoom_in_delay_s"), autoZoomInDelayS).apply();
    }

    public static double getAutoZoomLevelMin() { return AUTO_ZOOM_LEVEL_MIN; }
    public static double getAutoZoomLevelMax() { return AUTO_ZOOM_LEVEL_MAX; }
    public static double getAutoZoomLevelStep() { return AUTO_ZOOM_LEVEL_STEP; }
    public static float getAutoTiltDegMin() { return AUTO_TILT_DEG_MIN; }
    public static float getAutoTiltDegMax() { return AUTO_TILT_DEG_MAX; }

    /**
     * Maps the normalised shapes onto the configured values and forces a recompute on the next
     * frame.
     */
    private void rebuildAutoZoomCurves() {
        double[] fresh = computeZoomCurve(autoZoomRestLevel, autoZoomSpeedLevel);
        System.arraycopy(fresh, 0, zoomCurve, 0, zoomCurve.length);
        for (int i = 0; i < tiltCurve.length; i++) {
            tiltCurve[i] = (float) (autoTiltRestDeg
                    + AUTO_TILT_SHAPE[i] * (autoTiltSpeedDeg - autoTiltRestDeg));
        }
        autoZoomTarget = -1;
        lastAutoZoomUpdateTime = 0;
    }

    private static double clampZoomLevel(double value) {
        return Math.max(AUTO_ZOOM_LEVEL_MIN, Math.min(AUTO_ZOOM_LEVEL_MAX, value));
    }

    private static float clampTiltDeg(float value) {
        return Math.max(AUTO_TILT_DEG_MIN, Math.min(AUTO_TILT_DEG_MAX, value));
    }

    public double getAutoZoomRestLevel() { return autoZoomRestLevel; }
    public double getAutoZoomSpeedLevel() { return autoZoomSpeedLevel; }
    public float getAutoTiltRestDeg() { return autoTiltRestDeg; }
    public float getAutoTiltSpeedDeg() { return autoTiltSpeedDeg; }

    /**
     * The rest level cannot drop below the speed level: with speed 16, setting rest to 15 stores
     * 16.
     */
    public void setAutoZoomRestLevel(double value) {
        autoZoomRestLevel = Math.max(autoZoomSpeedLevel, clampZoomLevel(value));
        rebuildAutoZoomCurves();
        prefs.edit().putFloat(profileKey("map_auto_zoom_rest_level"), (float) autoZoomRestLevel).apply();
    }

    /**
     * The speed level cannot rise above the rest level.
     */
    public void setAutoZoomSpeedLevel(double value) {
        autoZoomSpeedLevel = Math.min(autoZoomRestLevel, clampZoomLevel(value));
        rebuildAutoZoomCurves();
        prefs.edit().putFloat(profileKey("map_auto_zoom_speed_level"), (float) autoZoomSpeedLevel).apply();
    }

    /**
     * Tilt rest and speed values are independent: no order is enforced between them.
     */
    public void setAutoTiltRestDeg(float value) {
        autoTiltRestDeg = clampTiltDeg(value);
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        prefs.edit().putFloat(profileKey("map_auto_tilt_rest_deg"), autoTiltRestDeg).apply();
    }

    public void setAutoTiltSpeedDeg(float value) {
        autoTiltSpeedDeg = clampTiltDeg(value);
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        prefs.edit().putFloat(profileKey("map_auto_tilt_speed_deg"), autoTiltSpeedDeg).apply();
    }

    public static double getAutoZoomRestDefault() { return AUTO_ZOOM_REST_DEFAULT; }
    public static double getAutoZoomSpeedDefault() { return AUTO_ZOOM_SPEED_DEFAULT; }
    public static float getAutoTiltRestDefault() { return AUTO_TILT_REST_DEFAULT; }
    public static float getAutoTiltSpeedDefault() { return AUTO_TILT_SPEED_DEFAULT; }
    public static int getAutoZoomTopSpeedDefaultKmh() {
        return Math.round(SPEED_THRESHOLDS[SPEED_THRESHOLDS.length - 1] * 3.6f);
    }
    public static int getAutoZoomTopSpeedMinKmh() { return AUTO_ZOOM_TOP_SPEED_MIN_KMH; }
    public static int getAutoZoomTopSpeedMaxKmh() { return AUTO_ZOOM_TOP_SPEED_MAX_KMH; }
    public static int getAutoZoomTopSpeedStepKmh() { return AUTO_ZOOM_TOP_SPEED_STEP_KMH; }

    public int getAutoZoomTopSpeedKmh() { return autoZoomTopSpeedKmh; }

    /**
     * Stores the clamped value and rebuilds only the top threshold; lower brackets keep their
     * fixed speeds.
     */
    public void setAutoZoomTopSpeedKmh(int kmh) {
        autoZoomTopSpeedKmh = clampTopSpeedKmh(kmh);
        applyTopSpeedToThresholds();
        prefs.edit().putInt(profileKey("map_auto_zoom_top_speed_kmh"), autoZoomTopSpeedKmh).apply();
    }

    /**
     * Clamps to 60–200 km/h and rounds to the nearest 10: 87 gives 90, 64 gives 60, 65 gives 70,
     * 250 gives 200.
     */
    private static int clampTopSpeedKmh(int kmh) {
        int min = AUTO_ZOOM_TOP_SPEED_MIN_KMH;
        int max = AUTO_ZOOM_TOP_SPEED_MAX_KMH;
        int clamped = Math.max(min, Math.min(max, kmh));
        int step = AUTO_ZOOM_TOP_SPEED_STEP_KMH;
        return Math.round(clamped / (float) step) * step;
    }

    /**
     * Converts km/h to m/s for the top threshold, then clears the bracket, band and target state
     * so the next frame starts from scratch.
     */
    private void applyTopSpeedToThresholds() {
        speedThresholds[speedThresholds.length - 1] = autoZoomTopSpeedKmh / 3.6f;
        currentSpeedBracket = -1;
        pendingSpeedBracket = -1;
        bandPosAdopted = 0;
        bandPosPending = -1;
        autoZoomTarget = -1;
        lastAutoZoomUpdateTime = 0;
    }

    public static int[] getAutoZoomBracketSpeedsKmh() {
        return getAutoZoomBracketSpeedsKmh(getAutoZoomTopSpeedDefaultKmh());
    }

    /**
     * Bracket edges in km/h for display: the fixed ones round to 35 and 50, and the last is the
     * clamped top speed.
     */
    public static int[] getAutoZoomBracketSpeedsKmh(int topSpeedKmh) {
        int n = SPEED_THRESHOLDS.length;
        int[] kmh = new int[n];
        for (int i = 0; i < n; i++) kmh[i] = Math.round(SPEED_THRESHOLDS[i] * 3.6f);
        kmh[n - 1] = clampTopSpeedKmh(topSpeedKmh);
        return kmh;
    }

    /**
     * Example: rest 18 and speed 15 with the default shape give 18, 17.25, 16.5, 15.
     */
    public static double[] computeZoomCurve(double restLevel, double speedLevel) {
        double[] out = new double[AUTO_ZOOM_SHAPE.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = restLevel + AUTO_ZOOM_SHAPE[i] * (speedLevel - restLevel);
        }
        return out;
    }

    public boolean isTurnPreviewEnabled() { return turnPreviewEnabled; }

    /**
     * Each preview setter forces a target recompute on the next frame.
     */
    public void setTurnPreviewEnabled(boolean enabled) {
        turnPreviewEnabled = enabled;
        autoZoomTarget = -1;
        lastAutoZoomUpdateTime = 0;
        prefs.edit().putBoolean(profileKey("map_turn_preview"), enabled).apply();
    }

    public static int getTurnPreviewStartMinMeters() { return TURN_PREVIEW_START_MIN_M; }

    public static int getTurnPreviewStartMaxMeters() { return TURN_PREVIEW_START_MAX_M; }

    public static int getTurnPreviewStartDefaultMeters() { return 350; }

    public static int getTurnPreviewStartStepMeters() { return TURN_PREVIEW_START_STEP_M; }

    public static double getTurnPreviewZoomOutMin() { return TURN_PREVIEW_ZOOM_OUT_MIN; }

    public static double getTurnPreviewZoomOutMax() { return TURN_PREVIEW_ZOOM_OUT_MAX; }

    public static double getTurnPreviewZoomOutStep() { return TURN_PREVIEW_ZOOM_OUT_STEP; }

    public static boolean getTurnPreviewEnabledDefault() { return TURN_PREVIEW_ENABLED_DEFAULT; }

    public static double getTurnPreviewMaxZoomOutDefault() { return 2.0; }

    public int getTurnPreviewStartMeters() { return (int) Math.round(turnPreviewStartM); }

    public void setTurnPreviewStartMeters(int meters) {
        turnPreviewStartM = clampTurnPreviewStartM(meters);
        autoZoomTarget = -1;
        lastAutoZoomUpdateTime = 0;
        prefs.edit().putInt(profileKey("map_turn_preview_start_m"),
                (int) Math.round(turnPreviewStartM)).apply();
    }

    public double getTurnPreviewMaxZoomOut() { return turnPreviewMaxZoomOut; }

    public void setTurnPreviewMaxZoomOut(double levels) {
        turnPreviewMaxZoomOut = clampTurnPreviewZoomOut(levels);
        autoZoomTarget = -1;
        lastAutoZoomUpdateTime = 0;
        prefs.edit().putFloat(profileKey("map_turn_preview_max_zoom_out"),
                (float) turnPreviewMaxZoomOut).apply();
    }

    private static double clampTurnPreviewStartM(double value) {
        return Math.max(TURN_PREVIEW_START_MIN_M, Math.min(TURN_PREVIEW_START_MAX_M, value));
    }

    private static double clampTurnPreviewZoomOut(double levels) {
        return Math.max(TURN_PREVIEW_ZOOM_OUT_MIN, Math.min(TURN_PREVIEW_ZOOM_OUT_MAX, levels));
    }

    public static int getTurnPreviewSpeedThresholdKmh() {
        return Math.round(INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS * 3.6f);
    }

    /**
     * Up to 60 km/h the configured start is used as is. Above that it scales with speed but never
     * drops below it: 350 m at 100 km/h gives 600 m, and 200 m at 120 km/h gives 411 m.
     */
    public static int computeTurnPreviewStartMeters(int configuredStartMeters, int speedKmh) {
        double start = clampTurnPreviewStartM(configuredStartMeters);
        if (speedKmh <= getTurnPreviewSpeedThresholdKmh()) {
            return (int) Math.round(start);
        }
        double scaled = speedKmh * (start / INSTRUCTION_PREVIEW_BASE_M * INSTRUCTION_PREVIEW_SPEED_FACTOR);
        return (int) Math.round(Math.max(start, scaled));
    }

    /**
     * The zoom-out is limited by how far the map is above level 14: a configured 2 at zoom 15
     * gives 1, and at zoom 13 it gives 0.
     */
    public static double computeTurnPreviewEffectiveZoomOut(double configuredMaxZoomOut,
                                                            double mapZoom) {
        return Math.min(clampTurnPreviewZoomOut(configuredMaxZoomOut),
                Math.max(0.0, mapZoom - INSTRUCTION_MIN_ZOOM));
    }

    /**
     * Does nothing with a zero pause length. Resetting the current values makes easing restart
     * from the map's own zoom and tilt when the pause ends.
     */
    public void pauseAutoZoomForRemote() {
        if (autoZoomPauseS <= 0) return;
        autoZoomPausedUntil = SystemClock.elapsedRealtime() + autoZoomPauseS * 1000L;

        autoZoomCurrent = -1;
        autoTiltCurrent = -1f;
    }

    public static int getAutoZoomPauseMinSeconds() { return AUTO_ZOOM_PAUSE_MIN_S; }
    public static int getAutoZoomPauseMaxSeconds() { return AUTO_ZOOM_PAUSE_MAX_S; }
    public static int getAutoZoomPauseDefaultSeconds() { return AUTO_ZOOM_PAUSE_DEFAULT_S; }

    public int getAutoZoomPauseSeconds() { return autoZoomPauseS; }

    /**
     * Shortening the setting also shortens a running pause; 0 ends it at once.
     */
    public void setAutoZoomPauseSeconds(int seconds) {
        autoZoomPauseS = Math.max(AUTO_ZOOM_PAUSE_MIN_S, Math.min(AUTO_ZOOM_PAUSE_MAX_S, seconds));
        if (autoZoomPauseS <= 0) {
            autoZoomPausedUntil = 0;
        } else {
            long cap = SystemClock.elapsedRealtime() + autoZoomPauseS * 1000L;
            autoZoomPausedUntil = Math.min(autoZoomPausedUntil, cap);
        }
        prefs.edit().putInt(profileKey("map_auto_zoom_pause_s"), autoZoomPauseS).apply();
    }

    public boolean isAutoZoomPaused() {
        return autoZoomPausedUntil > 0
                && SystemClock.elapsedRealtime() < autoZoomPausedUntil;
    }

    /**
     * Restores every tuning value, rebuilds the derived state, and writes all keys in a single
     * editor commit.
     */
    public void resetAutoZoomTuningToDefaults() {
        autoZoomInDelayS = AUTO_ZOOM_IN_DELAY_DEFAULT_S;
        autoZoomTopSpeedKmh = getAutoZoomTopSpeedDefaultKmh();
        autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;
        autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;
        autoTiltRestDeg = AUTO_TILT_REST_DEFAULT;
        autoTiltSpeedDeg = AUTO_TILT_SPEED_DEFAULT;
        autoZoomPauseS = AUTO_ZOOM_PAUSE_DEFAULT_S;
        turnPreviewEnabled = TURN_PREVIEW_ENABLED_DEFAULT;
        turnPreviewStartM = 350.0;
        turnPreviewMaxZoomOut = 2.0;
        applyTopSpeedToThresholds();
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        pendingSpeedBracket = -1;
        autoZoomPausedUntil = 0;
        prefs.edit()
                .putInt(profileKey("map_auto_zoom_in_delay_s"), autoZoomInDelayS)
                .putInt(profileKey("map_auto_zoom_top_speed_kmh"), autoZoomTopSpeedKmh)
                .putFloat(profileKey("map_auto_zoom_rest_level"), (float) autoZoomRestLevel)
                .putFloat(profileKey("map_auto_zoom_speed_level"), (float) autoZoomSpeedLevel)
                .putFloat(profileKey("map_auto_tilt_rest_deg"), autoTiltRestDeg)
                .putFloat(profileKey("map_auto_tilt_speed_deg"), autoTiltSpeedDeg)
                .putInt(profileKey("map_auto_zoom_pause_s"), autoZoomPauseS)
                .putBoolean(profileKey("map_turn_preview"), turnPreviewEnabled)
                .putInt(profileKey("map_turn_preview_start_m"),
                        (int) Math.round(turnPreviewStartM))
                .putFloat(profileKey("map_turn_preview_max_zoom_out"),
                        (float) turnPreviewMaxZoomOut)
                .apply();
    }

    /**
     * Map scale is 2^zoom, so the zoom level is log2(scale).
     */
    public double getCurrentMapZoomLevel() {
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        return Math.log(pos.scale) / Math.log(2.0);
    }

    public void setAutoTiltEnabled(boolean enabled) {
        autoTiltEnabled = enabled;
        if (!enabled) {
            autoTiltTarget = -1;
            autoTiltCurrent = -1;
        }
        prefs.edit().putBoolean(profileKey("map_auto_tilt"), enabled).apply();
    }

    public boolean isAutoTiltEnabled() { return autoTiltEnabled; }

    /**
     * Switching the option sets the stored Bearing Up tilt to 48° or 0° and asks for manual easing
     * toward it.
     */
    public void setTiltMapOn(boolean enabled) {
        tiltMapOn = enabled;
        lastBearingUpTilt = enabled ? TILT_MAP_ON_DEGREES : 0f;
        manualTiltActive = true;
        manualTiltCurrent = -1f;
        prefs.edit()
                .putBoolean(profileKey("map_tilt_map_on"), enabled)
                .putFloat(profileKey("map_last_bearing_up_tilt"), lastBearingUpTilt)
                .apply();
    }

    public boolean isTiltMapOn() { return tiltMapOn; }

    /**
     * Auto-tilt option state, plus manual tilt easing: while manualTiltActive is set,
     * applyAutoZoom eases manualTiltCurrent toward the mode tilt and clears the flag on arrival;
     * -1 means start from the map.
     */
    private boolean tiltMapOn            = false;
    private boolean manualTiltActive     = false;
    private float manualTiltCurrent = -1f;
    /**
     * When false, fixes are never dropped as GPS loss and dead reckoning never starts.
     */
    private boolean deadReckoningEnabled = true;

    /**
     * Reloads all per-profile settings and clamps them to their ranges. Any pause is cleared and
     * the curves and top threshold are rebuilt.
     */
    public void restoreAutoZoomPrefs() {
        autoZoomEnabled = readBool("map_auto_zoom", false);
        autoTiltEnabled = readBool("map_auto_tilt", false);

        autoZoomInDelayS = Math.max(AUTO_ZOOM_IN_DELAY_MIN_S,
                Math.min(AUTO_ZOOM_IN_DELAY_MAX_S,
                        readInt("map_auto_zoom_in_delay_s", AUTO_ZOOM_IN_DELAY_DEFAULT_S)));
        autoZoomTopSpeedKmh = clampTopSpeedKmh(
                readInt("map_auto_zoom_top_speed_kmh", getAutoZoomTopSpeedDefaultKmh()));
        applyTopSpeedToThresholds();
        pendingSpeedBracket = -1;
        autoZoomRestLevel = clampZoomLevel(
                readFloat("map_auto_zoom_rest_level", (float) AUTO_ZOOM_REST_DEFAULT));
        autoZoomSpeedLevel = clampZoomLevel(
                readFloat("map_auto_zoom_speed_level", (float) AUTO_ZOOM_SPEED_DEFAULT));
        // A stored pair where the speed level is above the rest level is discarded, and both
        // return to defaults.
        if (autoZoomSpeedLevel > autoZoomRestLevel) {
            autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;
            autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;
        }
        autoTiltRestDeg = clampTiltDeg(readFloat("map_auto_tilt_rest_deg", AUTO_TILT_REST_DEFAULT));
        autoTiltSpeedDeg = clampTiltDeg(
                readFloat("map_auto_tilt_speed_deg", AUTO_TILT_SPEED_DEFAULT));
        rebuildAutoZoomCurves();
        autoZoomPauseS = Math.max(AUTO_ZOOM_PAUSE_MIN_S,
                Math.min(AUTO_ZOOM_PAUSE_MAX_S,
                        readInt("map_auto_zoom_pause_s", AUTO_ZOOM_PAUSE_DEFAULT_S)));
        autoZoomPausedUntil = 0;
        turnPreviewEnabled = readBool("map_turn_preview", TURN_PREVIEW_ENABLED_DEFAULT);
        turnPreviewStartM = clampTurnPreviewStartM(
                readInt("map_turn_preview_start_m", 350));
        turnPreviewMaxZoomOut = clampTurnPreviewZoomOut(
                readFloat("map_turn_preview_max_zoom_out", 2.0f));
        tiltMapOn = readBool("map_tilt_map_on", false);
        deadReckoningEnabled = readBool("map_dead_reckoning", true);
        // Without a stored tilt, the default follows the tilt-map option.
        lastBearingUpTilt = readFloat("map_last_bearing_up_tilt",
                tiltMapOn ? TILT_MAP_ON_DEGREES : 0f);

        // A stored tilt makes the next follow frame ease toward it.
        manualTiltActive = (tiltMapOn || lastBearingUpTilt > 0.5f);
    }

    /**
     * A distance of 0 or less keeps the preview off.
     */
    public void setNextInstruction(double lat, double lon, double distKm) {
        nextInstructionLat    = lat;
        nextInstructionLon    = lon;
        nextInstructionDistKm = distKm;
    }

    public void clearNextInstruction() {
        nextInstructionLat    = Double.NaN;
        nextInstructionLon    = Double.NaN;
        nextInstructionDistKm = -1;
    }

    public void setMapViewHeight(int px) {
        if (px > 0) mapViewHeightPx = px;
    }

    /**
     * Position of the speed between `top` (the second-to-last threshold) and `bottom` (the last),
     * rounded to eighths. A new value is adopted only after it holds for the dwell time. Example:
     * thresholds 13.8 and 25 at 20 m/s give 0.554, which rounds to 0.5.
     */
    private double updateBandPosition(float speed) {
        final float top = speedThresholds[speedThresholds.length - 2];
        final float bottom = speedThresholds[speedThresholds.length - 1];
        final double raw = Math.max(0.0, Math.min(1.0, (speed - top) / (bottom - top)));

        // A value matching the adopted one cancels any pending change.
        double quantized = Math.round(raw / BAND_POS_STEP) * BAND_POS_STEP;
        if (quantized == bandPosAdopted) {
            bandPosPending = -1; // snapped back to adopted — cancel pending change
            return bandPosAdopted;
        }

        long now = SystemClock.elapsedRealtime();
        if (quantized != bandPosPending) {
            bandPosPending = quantized;
            bandPosPendingSinceMs = now;
            return bandPosAdopted; // hold the adopted position until the band settles
        }

        // A rise, which zooms out, waits 1.5 s; a fall, which zooms in, waits the configured
        // delay. A different pending value restarts the timer.
        long dwell = (quantized > bandPosAdopted)
                ? AUTO_ZOOM_OUT_DWELL_MS
                : (long) autoZoomInDelayS * 1000L;
        if (now - bandPosPendingSinceMs >= dwell) {
            bandPosAdopted = quantized;
            bandPosPending = -1;
        }
        return bandPosAdopted;
    }

    /**
     * Returns the adopted bracket: 0–2 for each threshold the speed is at or under, 3 above all. A
     * change is proposed only past the 1.5 m/s margin and adopted after the same candidate lasts
     * its dwell; the first call adopts at once.
     */
    private int getSpeedBracketWithHysteresis(float speed) {
        int rawBracket = speedThresholds.length;
        for (int i = 0; i < speedThresholds.length; i++) { if (speed <= speedThresholds[i]) { rawBracket = i; break; } }
        final int cur = currentSpeedBracket;
        int candidate = rawBracket;
        if (cur >= 0) {
            // Example: in bracket 0 (9.72) at 10.5 m/s the raw bracket is 1, but 10.5 ≤ 11.22, so
            // the candidate stays 0. Moving down from bracket 1 needs a speed below 9.72 - 1.5 =
            // 8.22.
            if (rawBracket > cur) { if (!(speed > speedThresholds[cur] + SPEED_HYSTERESIS)) candidate = cur; }
            else if (rawBracket < cur) { final float lower = cur - 1 >= 0 ? speedThresholds[cur - 1] : 0f; if (!(speed < lower - SPEED_HYSTERESIS)) candidate = cur; }
        }
        if (cur < 0) { currentSpeedBracket = candidate; pendingSpeedBracket = -1; return candidate; }
        if (candidate == cur) { pendingSpeedBracket = -1; return cur; }
        final long now = SystemClock.elapsedRealtime();
        if (candidate != pendingSpeedBracket) { pendingSpeedBracket = candidate; pendingSpeedBracketSinceMs = now; return currentSpeedBracket; }
        final long dwell = (candidate > currentSpeedBracket) ? AUTO_ZOOM_OUT_DWELL_MS : (long) autoZoomInDelayS * 1000L;
        if (now - pendingSpeedBracketSinceMs >= dwell) { currentSpeedBracket = candidate; pendingSpeedBracket = -1; }
        return currentSpeedBracket;
    }

    /**
     * Estimates the ground distance from the followed point to the top of the view. It uses half
     * of 0.65 of the view height, stretched by 1/cos(tilt) with the cosine floored at 0.3.
     * Example: zoom 17, equator, tilt 0, 800 px gives 1.194 m/px × 260 px ≈ 310 m, and about 621 m
     * at 60° tilt.
     */
    private double computeVisibleAheadMeters(double mapZoom, float tiltDeg, double centerLat) {
        final double mppAtZ0 = METERS_PER_PIXEL_AT_EQUATOR_Z0 * Math.cos(Math.toRadians(centerLat));
        final double mpp = mppAtZ0 / Math.pow(2.0, mapZoom);
        final double projectionScale =
                1.0 / Math.max(Math.cos(Math.toRadians(tiltDeg)), 0.3);
        return mapViewHeightPx * 0.65 * 0.5 * mpp * projectionScale;
    }

    /**
     * Instance version of computeTurnPreviewStartMeters, using the last speed in m/s.
     */
    private double getPreviewStartMeters() {
        if (lastSpeed <= INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS) {
            return turnPreviewStartM;
        }
        double speedKmh = lastSpeed * 3.6;
        double scaledStartM = speedKmh
                * (turnPreviewStartM / INSTRUCTION_PREVIEW_BASE_M * INSTRUCTION_PREVIEW_SPEED_FACTOR);
        return Math.max(turnPreviewStartM, scaledStartM);
    }

    /**
     * Chooses the base zoom and tilt from the speed bracket, or from the band position in the top
     * two brackets. Near an upcoming instruction it lowers the tilt and zooms out enough to show
     * it.
     */
    private void updateAutoZoomTargets() {
        final int bracket = getSpeedBracketWithHysteresis(lastSpeed);
        final int topIdx = zoomCurve.length - 1;

        double baseZoom;
        float baseTilt;
        // Brackets 2 and 3 blend between the last two curve points by band position: 20 m/s gives
        // band 0.5 and zoom 17 + (16 - 17) × 0.5 = 16.5.
        if (bracket >= topIdx - 1) {
            final double band = updateBandPosition(lastSpeed);
            final double lowerZoom = zoomCurve[topIdx - 1];
            baseZoom = lowerZoom + (zoomCurve[topIdx] - lowerZoom) * band;
            final float lowerTilt = tiltCurve[topIdx - 1];
            baseTilt = (float) (lowerTilt + band * (tiltCurve[topIdx] - lowerTilt));
        } else {
            // Below the band the band state is reset, so re-entering the band starts from 0.
            bandPosAdopted = 0;
            bandPosPending = -1;
            baseZoom = zoomCurve[bracket];
            baseTilt = tiltCurve[bracket];
        }

        // Preview floors: zoom 14 and tilt 25°, unless the base is already lower.
        final double minZoom = Math.min(INSTRUCTION_MIN_ZOOM, baseZoom);
        final float minTilt = Math.min(INSTRUCTION_MIN_TILT, baseTilt);

        final double distM = nextInstructionDistKm * 1000.0;
        final double previewStartM = getPreviewStartMeters();
        // The preview runs while the instruction is between 50 m and the speed-scaled start
        // distance.
        final boolean inPreview = turnPreviewEnabled
                && nextInstructionDistKm > 0.0
                && distM < previewStartM
                && distM > INSTRUCTION_PREVIEW_END_M;

        if (inPreview) {
            // Progress is 1 at the start distance and 0 at 50 m. Example: base tilt 48° and
            // minimum 25° give 25° at progress 0.5 and about 31.7° at 0.25.
            double progress = Math.max(0.0, Math.min(1.0,
                    (distM - INSTRUCTION_PREVIEW_END_M)
                            / (previewStartM - INSTRUCTION_PREVIEW_END_M)));
            // Tilt dips towards the minimum mid-preview and recovers near the turn.
            float desiredTilt = baseTilt + (minTilt - baseTilt)
                    * (float) Math.sin(progress * Math.PI);

            // If the instruction already fits at the base zoom, only the tilt changes.
            if (distM <= computeVisibleAheadMeters(baseZoom, desiredTilt, lastLat)) {

                autoZoomTarget = baseZoom;
                autoTiltTarget = desiredTilt;
            } else {

                final double projectionScale =
                        1.0 / Math.max(Math.cos(Math.toRadians(desiredTilt)), 0.3);
                // Solves the visible-distance formula for the zoom that just fits the instruction,
                // adds 0.15 and caps the result at the base zoom. Example: 500 m ahead at the
                // equator, tilt 0, 800 px gives 16.31 + 0.15 = 16.46.
                final double zoomFitPts = Math.min(
                        Math.log(mapViewHeightPx * 0.65 * 0.5
                                * METERS_PER_PIXEL_AT_EQUATOR_Z0
                                * Math.cos(Math.toRadians(lastLat))
                                * projectionScale / distM) / Math.log(2.0)
                                + 0.15,
                        baseZoom);
                // The zoom-out is limited by the configured maximum and by the zoom 14 floor: with
                // base 17 and a limit of 2, the target stays at least 15.
                autoZoomTarget = Math.max(Math.max(zoomFitPts,
                        baseZoom - turnPreviewMaxZoomOut), minZoom);
                autoTiltTarget = desiredTilt;
            }
        } else {
            autoZoomTarget = baseZoom;
            autoTiltTarget = baseTilt;
        }
    }

    /**
     * Wider configured spans get a faster limit: a 4-level span against the default 2 allows 1.2
     * levels per second.
     */
    private double maxZoomDeltaPerSec() {
        double defaultSpan = Math.abs(AUTO_ZOOM_REST_DEFAULT - AUTO_ZOOM_SPEED_DEFAULT);
        double span = Math.abs(autoZoomRestLevel - autoZoomSpeedLevel);
        if (defaultSpan <= 0 || span <= defaultSpan) return MAX_ZOOM_DELTA_PER_SEC;
        return MAX_ZOOM_DELTA_PER_SEC * (span / defaultSpan);
    }

    /**
     * Eases zoom and tilt for the camera position of one step, writing the results into pos.
     * Manual tilt easing applies only when auto tilt is off.
     */
    private void applyAutoZoom(MapPosition pos) {

        // Nothing to ease with every option off and no manual tilt pending.
        if (!autoZoomEnabled && !autoTiltEnabled && !manualTiltActive) return;

        final long nowMs = SystemClock.elapsedRealtime();

        // While paused, the frame time is still refreshed, so the first dt after the pause stays
        // small.
        if (autoZoomPausedUntil > 0 && nowMs < autoZoomPausedUntil) {
            lastAutoZoomFrameTime = nowMs;
            return;
        }
        // The first frame assumes 0.125 s; later ones use the real gap, capped at 0.5 s.
        final float dt = lastAutoZoomFrameTime <= 0 ? 0.125f
                : Math.min((nowMs - lastAutoZoomFrameTime) / 1000f, 0.5f);
        lastAutoZoomFrameTime = nowMs;

        final double distM = nextInstructionDistKm * 1000.0;
        final boolean inPreview = turnPreviewEnabled
                && nextInstructionDistKm > 0.0
                && distM < getPreviewStartMeters()
                && distM > INSTRUCTION_PREVIEW_END_M;
        // During a preview the targets are recomputed every frame and the 3 s timer is not
        // advanced, so leaving the preview recomputes at once.
        if (inPreview
                || (nowMs - lastAutoZoomUpdateTime > AUTO_ZOOM_UPDATE_INTERVAL_MS)
                || autoZoomTarget < 0) {
            updateAutoZoomTargets();
            if (!inPreview) lastAutoZoomUpdateTime = nowMs;
        }

        if (autoZoomEnabled) {
            // The first frame starts from the map's own zoom.
            if (autoZoomCurrent < 0) autoZoomCurrent = Math.log(pos.scale) / Math.log(2.0);

            final double zoomError = autoZoomTarget - autoZoomCurrent;
            if (Math.abs(zoomError) < ZOOM_SNAP_THRESHOLD) {
                autoZoomCurrent = autoZoomTarget;
            } else {

                // Example: a 1-level error at dt 0.25 gives a 0.231 step, which the 0.6 × 0.25 =
                // 0.15 limit clips to 0.15.
                final double factor = 1.0 - Math.pow(1.0 - ZOOM_LERP_FACTOR, dt);
                double zoomDelta = zoomError * factor;
                final double maxDelta = maxZoomDeltaPerSec() * dt;
                if (zoomDelta > maxDelta) zoomDelta = maxDelta;
                else if (zoomDelta < -maxDelta) zoomDelta = -maxDelta;
                autoZoomCurrent += zoomDelta;
            }
            pos.setScale(Math.pow(2.0, autoZoomCurrent));
        }

        // Auto tilt starts from the map's tilt and eases without a rate limit.
        if (autoTiltAppliesToCurrentMode()) {
            if (autoTiltCurrent < 0) autoTiltCurrent = pos.getTilt();
            final double factor = 1.0 - Math.pow(1.0 - TILT_LERP_FACTOR, dt);
            final float tiltError = autoTiltTarget - autoTiltCurrent;
            if (Math.abs(tiltError) < TILT_SNAP_THRESHOLD) autoTiltCurrent = autoTiltTarget;
            else autoTiltCurrent += tiltError * (float) factor;
            pos.setTilt(autoTiltCurrent);
        }

        // Manual easing heads for 0° in North Up and travelTilt otherwise; on arrival within 0.1°
        // it clears manualTiltActive.
        if (manualTiltActive && !autoTiltEnabled) {
            if (manualTiltCurrent < 0) manualTiltCurrent = pos.getTilt();
            final float target = currentMode == FollowMode.NORTH_UP ? 0f : travelTilt();
            final double factor = 1.0 - Math.pow(1.0 - TILT_LERP_FACTOR, dt);
            final float err = target - manualTiltCurrent;
            if (Math.abs(err) < TILT_SNAP_THRESHOLD) {
                manualTiltCurrent = target;
                manualTiltActive = false;
            } else manualTiltCurrent += err * (float) factor;
            pos.setTilt(manualTiltCurrent);
        }
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(FollowModeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Replaces all registered listeners with the given one, or with none.
     */
    @Deprecated
    public void setListener(FollowModeListener listener) {
        listeners.clear();
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(FollowModeListener l) {
        if (l != null) listeners.remove(l);
    }

    public boolean hasReceivedAnyFix() {
        return hasFirstFix;
    }

    public interface FollowModeListener {
        void onFollowModeChanged(FollowMode mode);
    }


    public float getSmoothedBearing() {
        return displayedBearing;
    }

    public double getCurrentInterpLat() { return currentInterpLat; }
    public double getCurrentInterpLon() { return currentInterpLon; }
    public float getCurrentInterpBearing() { return currentInterpBearing; }

    public boolean isDeadReckoning() {
        return tunnelState == TunnelState.ACTIVE;
    }

    public boolean isDeadReckoningOnRoute() {
        return tunnelState == TunnelState.ACTIVE && !tunnelFreeCoast;
    }

    public boolean wasLastFixDropped() {
        return lastFixWasDropped;
    }

    private DeadReckonStepListener deadReckonStepListener;
    public void setDeadReckonStepListener(DeadReckonStepListener listener) {
        this.deadReckonStepListener = listener;
    }
    public interface DeadReckonStepListener {
        void onDeadReckonStep();
    }

    /**
     * Builds a location at the last rendered point with its bearing, the last speed and a fixed 15
     * m accuracy. Other fields come from the template, or from a blank "dr" location.
     */
    public Location buildDeadReckonedLocation(Location template) {
        if (Double.isNaN(currentInterpLat) || Double.isNaN(currentInterpLon)) return null;
        Location out = new Location(template != null ? template : new Location("dr"));
        out.setLatitude(currentInterpLat);
        out.setLongitude(currentInterpLon);
        out.setBearing(currentInterpBearing);
        out.setSpeed(Math.max(0f, lastSpeed));
        out.setAccuracy(DR_SYNTHETIC_ACCURACY_M);
        return out;
    }

    /**
     * Returns all dead-reckoning and projection state to idle and clears the estimated marker
     * flag.
     */
    public void resetTunnelState() {
        tunnelState = TunnelState.OFF;
        tunnelCumDistM = -1.0;
        tunnelLastFrameMs = 0L;
        tunnelLastInterpLat = Double.NaN;
        tunnelLastInterpLon = Double.NaN;
        tunnelBearingEma = 0f;
        tunnelFreeCoast = false;
        coastLat = Double.NaN;
        coastLon = Double.NaN;
        coastTurnRateDegS = 0f;
        tunnelEngagedMs = 0L;
        tunnelDirSign = 1;
        extrapolationTimestampMs = 0L;
        extrapolationAnchor = null;
        consecutiveHoldCount = 0;
        if (locationLayer != null) locationLayer.setEstimated(false);
    }

    /**
     * Freezes the marker: speed becomes 0, the state becomes stationary and the step loop stops,
     * until a moving fix restarts it.
     */
    public void onSimulationStopped() {
        isStationary = true;
        lastSpeed = 0f;
        stopStepLoop();
        extrapolationTimestampMs = 0L;
        extrapolationAnchor = null;
        if (locationLayer != null) {
            locationLayer.updateMotionState(0f, lastAccuracy);
            locationLayer.setEstimated(false);
        }
        Log.d(TAG, "Simulation stopped — marker frozen until next real fix");
    }

    /**
     * A sensor set while stationary in a compass-capable mode starts the compass loop at once.
     */
    public void setHeadingSensor(HeadingSensorFusion sensor) {
        this.headingSensor = sensor;
        if (sensor != null && isStationary
                && (isTravelUp(currentMode) || currentMode == FollowMode.NOT_FOLLOWING)) {
            startStationaryBearingLoop();
        }
    }

    public HeadingSensorFusion getHeadingSensor() {
        return headingSensor;
    }

    public void setTunnelSnapshotProvider(TunnelSnapshotProvider provider) {
        this.tunnelSnapshotProvider = provider;
    }

    public TunnelSnapshotProvider getTunnelSnapshotProvider() {
        return tunnelSnapshotProvider;
    }

    /**
     * Disabling also ends any running dead reckoning immediately.
     */
    public void setDeadReckoningEnabled(boolean enabled) {
        deadReckoningEnabled = enabled;
        if (!enabled) {
            resetTunnelState();
        }
        prefs.edit().putBoolean(profileKey("map_dead_reckoning"), enabled).apply();
    }

    public boolean isDeadReckoningEnabled() {
        return deadReckoningEnabled;
    }

    /**
     * Stale means no stored fix, more than 2.5 s since the last accepted fix, or more than 1 s
     * when the last fix's accuracy exceeds 50 m and 1.5× lastAccuracy.
     */
    private boolean isGpsStale(long now) {
        if (lastRealLocation == null) return true;
        long sinceFixMs = now - lastReceivedLocationMs;
        if (sinceFixMs > TUNNEL_STALE_AGE_MS) return true;
        if (sinceFixMs > TUNNEL_STALE_AGE_DEGRADED_MS) {
            // A fix without accuracy counts as 100 m here.
            float acc = lastRealLocation.hasAccuracy() ? lastRealLocation.getAccuracy() : 100f;
            if (acc > TUNNEL_STALE_ACCURACY_M && acc > lastAccuracy * TUNNEL_STALE_ACCURACY_GROWTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies the route snapshot that dead reckoning follows; it may return null.
     */
    public interface TunnelSnapshotProvider {
        GpxProgressTracker.TunnelSnapshot getTunnelSnapshot();
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = EARTH_RADIUS_METERS;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        return R * c;
    }

    /**
     * Signed difference a - b in [-180, 180): a = 10 and b = 350 give 20.
     */
    private static float angleDiff(float a, float b) {
        return ((a - b) % 360f + 540f) % 360f - 180f;
    }

    /**
     * Speed factor for free coasting: 1 up to 90 s, then linear to 0 at 120 s.
     */
    private static double coastSpeedDecay(long elapsedMs) {
        if (elapsedMs <= DR_DECAY_START_MS) return 1.0;
        if (elapsedMs >= DR_DECAY_END_MS)   return 0.0;
        return 1.0 - (double)(elapsedMs - DR_DECAY_START_MS)
                / (double)(DR_DECAY_END_MS - DR_DECAY_START_MS);
    }

    /**
     * Bearing of the line segment containing cumDistM, with the longitude difference scaled by
     * cos(mean latitude). Too few points give 0°.
     */
    private static float tangentBearingAtCumDist(
            GpxProgressTracker.TunnelSnapshot snap, double cumDistM) {
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2) return 0f;
        double[] cum = snap.cumDistM;
        if (cum.length < 2) return 0f;

        int lo = 0;
        int hi = cum.length - 2;
        // Binary search for the first segment whose end distance is at least cumDistM. Example:
        // cum 0, 100, 250, 400 and 180 m pick segment 1, from 100 to 250.
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (cum[mid + 1] < cumDistM) lo = mid + 1;
            else hi = mid;
        }

        GpxPoint p1 = snap.linePoints.get(lo);
        GpxPoint p2 = snap.linePoints.get(lo + 1);
        double dLat = p2.getLat() - p1.getLat();
        double lonScale = Math.cos(Math.toRadians((p1.getLat() + p2.getLat()) * 0.5));
        double dLon = (p2.getLon() - p1.getLon()) * lonScale;
        double rad = Math.atan2(dLon, dLat);
        float b = (float)Math.toDegrees(rad);
        if (b < 0) b += 360f;
        return b;
    }

    /**
     * Moves a point a distance along a bearing using the flat-earth conversion; fine for the few
     * metres per dead-reckoning step.
     */
    private static double[] projectMeters(double lat, double lon, double bearingDeg, double meters) {
        double rad = Math.toRadians(bearingDeg);
        double dN = meters * Math.cos(rad);
        double dE = meters * Math.sin(rad);
        double newLat = dN / METERS_PER_DEG_LAT + lat;
        double cosLat = Math.cos(Math.toRadians(lat));
        // Prevents division by zero at the poles.
        if (Math.abs(cosLat) < 1e-6) cosLat = 1e-6;
        double newLon = lon + dE / (cosLat * METERS_PER_DEG_LAT);
        return new double[]{ newLat, newLon };
    }

    /**
     * Stored under the profile-scoped key; restoreFollowMode reads the same strings.
     */
    private void saveFollowMode(FollowMode mode) {
        String key;
        switch (mode) {
            case NOT_FOLLOWING:
                key = "not_following"; break;
            case BEARING_UP:
                key = "bearing_up"; break;
            case BEARING_UP_3D:
                key = "bearing_up_3d"; break;
            case NORTH_UP:
            default:
                key = "north_up"; break;
        }
        prefs.edit().putString(profileKey(KEY_FOLLOW_MODE), key).apply();
    }

    /**
     * Saved strings map to a mode to restore, and an absent key means Bearing Up. "not_following"
     * or anything unknown gives null, so nothing is restored.
     */
    private void restoreFollowMode() {
        String saved = readString(KEY_FOLLOW_MODE, "bearing_up");
        switch (saved) {
            case "north_up":
                restoredMode = FollowMode.NORTH_UP;
                break;
            case "bearing_up":
                restoredMode = FollowMode.BEARING_UP;
                break;
            case "bearing_up_3d":
                restoredMode = FollowMode.BEARING_UP_3D;
                break;
            default:

                restoredMode = null;
                break;
        }
        if (restoredMode != null) {
            Log.d(TAG, "Will restore follow mode: " + restoredMode +
                  " after first GPS fix");
        }
    }

    /**
     * Before the first fix, enters the saved mode so the button shows it, and consumes it; the
     * camera is placed on the fix when one arrives.
     */
    public void applyRestoredFollowModeWithoutFix() {
        if (destroyed || hasFirstFix || restoredMode == null
                || restoredMode == FollowMode.NOT_FOLLOWING
                || currentMode != FollowMode.NOT_FOLLOWING) return;
        FollowMode mode = (restoredMode == FollowMode.BEARING_UP_3D
                && isBearingUp3DDisabled()) ? FollowMode.BEARING_UP : restoredMode;
        restoredMode = null;
        Log.i(TAG, "No fix yet — entering saved follow mode " + mode
                + " now so the button reflects it; the camera engages on the first fix.");
        setFollowMode(mode);
    }

    /**
     * Rereads the active profile's settings and saved mode and resets all easing state, so the
     * next frame starts from the map's current view.
     */
    public void reloadForActiveProfile() {
        restoreAutoZoomPrefs();
        autoZoomTarget = -1;
        autoZoomCurrent = -1;
        autoTiltTarget = -1f;
        autoTiltCurrent = -1f;
        manualTiltCurrent = -1f;
        restoreFollowMode();
    }

    /**
     * Stops both loops; the next accepted moving fix or mode change starts the step loop again.
     */
    public void onPause() {
        stopStepLoop();
        stopStationaryBearingLoop();
    }

    /**
     * Marks the manager destroyed, clears both handlers and unbinds both map listeners; unbind
     * errors are ignored.
     */
    public void onDestroy() {
        destroyed = true;
        stopStepLoop();
        stepHandler.removeCallbacks(stationaryBearingRunnable);
        // Also drops anything else queued on the step handler.
        stepHandler.removeCallbacksAndMessages(null);
        if (vtmMap != null && vtmMap.events != null) {
            try {
                if (persistTiltListener    != null) { vtmMap.events.unbind(persistTiltListener);    persistTiltListener = null; }
                if (mapBearingListener     != null) { vtmMap.events.unbind(mapBearingListener);     mapBearingListener = null; }
            } catch (Exception ignored) {}
        }
        mainHandler.removeCallbacks(clearVtmAnimActiveRunnable);
        // Queued camera moves are discarded; any that already ran are unaffected.
        mainHandler.removeCallbacksAndMessages(null);
        // Dropping the button makes the listener and posted button updates stop.
        followButton = null;
    }

    /**
     * Both handlers use the main looper. prefs must be assigned before the restore calls, which
     * read it.
     */
    public MapFollowManager(Context context, org.oscim.map.Map vtmMap) {
        this.vtmMap        = vtmMap;
        this.appContext    = context.getApplicationContext();
        this.mainHandler   = new Handler(Looper.getMainLooper());
        this.stepHandler   = new Handler(Looper.getMainLooper());
        this.prefs         = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The saved mode is only recorded here; it takes effect on the first fix or through
        // applyRestoredFollowModeWithoutFix.
        restoreFollowMode();
        restoreAutoZoomPrefs();

        // Records a user-chosen tilt only with 3D disabled, in Bearing Up or free mode, after the
        // entry animation and with no Bearing Up tilt easing pending. The tilt must be above 0.5°
        // and at least 0.5° away from the stored value.
        persistTiltListener = (e, pos) -> {
            if (!isBearingUp3DDisabled()) return;
            if (currentMode != FollowMode.BEARING_UP && currentMode != FollowMode.NOT_FOLLOWING) return;
            if (SystemClock.elapsedRealtime() < tiltAnimatorEndAt) return;
            if (currentMode == FollowMode.BEARING_UP && manualTiltActive) return;
            float liveTilt = pos.getTilt();
            if (liveTilt < 0.5f) return;
            if (Math.abs(liveTilt - lastBearingUpTilt) < 0.5f) return;
            lastBearingUpTilt = liveTilt;
            prefs.edit().putFloat(profileKey("map_last_bearing_up_tilt"), lastBearingUpTilt).apply();
        };
        // Bound for the manager's lifetime and unbound in onDestroy.
        vtmMap.events.bind(persistTiltListener);
    }

    /**
     * Number of split bearings per moving fix; at 248 ms per step they span about one second.
     */
    private static final int BEARING_STEPS = 4;
}
