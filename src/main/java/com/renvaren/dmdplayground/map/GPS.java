package com.renvaren.dmdplayground.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.renvaren.dmdplayground.map.views.InstructionIconGenerator;
import com.renvaren.dmdplayground.map.views.LaneStripGenerator;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the location feed, trips A and B, the odometer and their persistence. Fixes arrive on the
 * GpsBackground HandlerThread. Listener callbacks and the trip timer tick run on the main thread.
 */
public class GPS {
    private static final String TAG = "GPS";

    /**
     * Minimum time in ms between platform updates, passed as minTime to requestLocationUpdates.
     * That is about two fixes per second.
     */
    private static final long UPDATE_INTERVAL = 500;
    private static final long FASTEST_INTERVAL = 250;
    /**
     * Fixes reporting accuracy worse than 10 m neither add distance nor change the moving state.
     */
    private static final float HIGH_PRECISION_ACCURACY = 10.0f;

    // Platform GPS preference window. GPS_PROVIDER fixes are always used.
    // NETWORK_PROVIDER fixes are ignored while a GPS_PROVIDER fix arrived less than
    // this long ago, so network only acts as a fallback when GPS drops out.
    private static final long PLATFORM_PREFER_GPS_WINDOW_MS = 8000L;

    // We use only platform LocationManager (raw chipset GNSS).
    private static final boolean PREFER_RAW_GPS = true;

    /**
     * Fix and tick paths write trip data at most every 30 s. Explicit trip controls save at once.
     */
    private static final long SAVE_INTERVAL_MS = 30000;
    private static final float MIN_MOVING_SPEED_KMH = 3.0f;
    /**
     * Compared against Location.getSpeed(), which is in m/s: 3 / 3.6 ≈ 0.83 m/s.
     */
    private static final float MIN_MOVING_SPEED_MS = MIN_MOVING_SPEED_KMH / 3.6f;
    private static final long TRIP_TICK_INTERVAL_MS = 1000;

    // Watchdog: if no fix arrives for this long, notify listener so UI can show "no signal".
    private static final long STALE_FIX_THRESHOLD_MS = 5000L;
    /**
     * The check runs every 2 s against a 5 s threshold, so "no signal" is reported between about 5
     * and 7 s after the last fix.
     */
    private static final long STALE_CHECK_INTERVAL_MS = 2000L;

    // Persisted last-known location. Saved as we move so a cold start can show the
    // user their area on the map while a fresh GPS fix is acquired in the background.
    private static final String KEY_LAST_KNOWN_LAT = "lastKnownLat";
    private static final String KEY_LAST_KNOWN_LON = "lastKnownLon";
    private static final String KEY_LAST_KNOWN_ACC = "lastKnownAccuracy";
    private static final String KEY_LAST_KNOWN_TIME = "lastKnownTime";
    private static final String KEY_LAST_KNOWN_HAS_BEARING = "lastKnownHasBearing";
    private static final String KEY_LAST_KNOWN_BEARING = "lastKnownBearing";
    private static final String KEY_LAST_KNOWN_HAS_SPEED = "lastKnownHasSpeed";
    private static final String KEY_LAST_KNOWN_SPEED = "lastKnownSpeed";
    // Throttle writes — we'd otherwise hammer SharedPreferences many times per second.
    private static final long LAST_KNOWN_SAVE_INTERVAL_MS = 10_000L;

    // Minimum movement before reverse geocoding again (we only care about country).
    private static final float GEOCODE_MIN_MOVE_METERS = 5000f;

    // Latest fix waiting to be dispatched to the listener on the main thread.
    private volatile Location pendingListenerFix;

    // Platform GPS priority
    private boolean usePlatformLocationManager = false;
    private LocationManager platformLocationManager;
    private LocationListener platformLocationListener;
    /**
     * Uses the elapsedRealtime clock. 0 means no GPS_PROVIDER fix yet, so network fixes pass until
     * the first GPS fix arrives.
     */
    private volatile long lastGpsProviderFixElapsedMs = 0L;

    private static final String PREFS_NAME = "TripData";

    /**
     * Guards start/stop so that provider registration and removal each happen once per run.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Volatile because it is read by callbacks on the background thread, geocoder threads and the
     * fused callback.
     */
    volatile boolean destroyed = false;

    private final Context context;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private GpsListener listener;
    private TripListener tripListener;
    private TripListener overlayTripListener;
    private TripSelectionListener tripSelectionListener;
    /**
     * May hold a persisted, seeded or live fix. Only handleNewLocation marks it as live for the
     * watchdog.
     */
    private Location lastLocation;

    // Currently selected/viewed trip: 0 = A, 1 = B.
    private int selectedTrip = 0;

    /**
     * Active trip indices: 0 = A, 1 = B.
     * Independent of {@link #selectedTrip} so a counting trip can keep running even when
     * the user flips the displayed trip (default behaviour, togglable off via
     * {@link #setOnlyIncrementActiveTrip}).
     */
    private boolean tripAActive = false;
    private boolean tripAPaused = false;
    private float tripADistance = 0;
    private long tripAStartTime = 0;
    private long tripATotalTime = 0;
    private long tripATravelTime = 0;    // Time while actually moving
    private long tripAStoppedTime = 0;   // Time while stopped
    private boolean tripBActive = false;
    private boolean tripBPaused = false;
    private float tripBDistance = 0;
    private long tripBStartTime = 0;
    private long tripBTotalTime = 0;
    private long tripBTravelTime = 0;
    private long tripBStoppedTime = 0;

    /**
     * When true, only the trip currently selected by the user counts distance/time.
     * Useful when the user wants to watch trip A while keeping B untouched (and vice versa).
     */
    private boolean onlyIncrementActiveTrip = false;

    private float totalOdometer = 0;
    private long lastUpdateTime = 0;
    private long lastSaveTime = 0;
    /**
     * Distance anchor shared by both trips and the odometer. Only accurate fixes, dead-reckoned
     * positions and trip start/reset move it.
     */
    private Location lastTripLocation = null;
    
    // Track if the vehicle is currently moving
    private boolean lastKnownIsMoving = false;

    // Background thread for processing GPS data
    private volatile HandlerThread backgroundThread;
    volatile Handler backgroundHandler;
    final Handler mainHandler;

    // Fires every TRIP_TICK_INTERVAL_MS while any counting trip is active so the UI
    // timer keeps counting even when the vehicle is stopped (no GPS updates → no callback).
    private final Runnable tripTimerTickRunnable = new Runnable() {
        // Runs on mainHandler. It stops rescheduling itself once neither trip is counting.
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // No previous tick recorded: nothing to count on this one.
            long deltaMs = (lastTripTickMs > 0) ? now - lastTripTickMs : 0L;
            lastTripTickMs = now;
            // Clamp big gaps (system sleep, time-sync jumps) so timers don't leap forward.
            if (deltaMs > 5000L) deltaMs = TRIP_TICK_INTERVAL_MS;

            if (deltaMs > 0) {
                if (countingTripA()) {
                    tripATotalTime += deltaMs;
                    // Stopped-versus-moving uses the last accurate fix's speed, so the split can
                    // lag the actual state by up to one fix.
                    if (lastKnownIsMoving) tripATravelTime += deltaMs;
                    else tripAStoppedTime += deltaMs;
                }
                if (countingTripB()) {
                    tripBTotalTime += deltaMs;
                    if (lastKnownIsMoving) tripBTravelTime += deltaMs;
                    else tripBStoppedTime += deltaMs;
                }
            }
            notifyListeners();
            // Saving here too keeps a stopped vehicle's timers persisted even though no fixes
            // advance them.
            if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
                saveTripData();
                lastSaveTime = now;
            }
            if (countingTripA() || countingTripB()) mainHandler.postDelayed(this, TRIP_TICK_INTERVAL_MS);
        }
    };
    private long lastTripTickMs = 0;

    // Last geocoded position, so the Geocoder is only called after significant movement.
    private volatile double lastGeocodedLat = Double.NaN;
    private volatile double lastGeocodedLng = Double.NaN;
    private final AtomicBoolean geocodeInFlight = new AtomicBoolean(false);
    private Geocoder geocoder;

    // Interface for GPS callbacks
    public interface GpsListener {
        void onLocationUpdate(Location location);
        void onGpsStatusChanged(boolean hasFix, float accuracy);
        void onPermissionDenied();
    }

    public interface TripListener {
        void onTripUpdate(TripData data);
    }

    public interface TripSelectionListener {
        void onTripSelectionChanged(int selectedTrip);
    }

    /**
     * A fresh snapshot per call. Listeners may keep it without seeing later changes.
     */
    public static class TripData {
        public float distance;              // meters
        public long totalTime;              // ms
        public long travelTime;             // ms (moving time)
        public long stoppedTime;            // ms (stationary time)
        public float averageSpeed;          // km/h (based on travel time)
        public boolean isActive;
        public boolean isPaused;
        public int tripIndex;               // 0 = A, 1 = B
        public String tripName;             // "TRIP A" or "TRIP B"
    }

    // Constructor
    public GPS(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        initBackgroundThread();
        // The background thread must exist before the client is set up, because location callbacks
        // and start() run on its looper.
        initLocationClient();
        // Read before loadTripData, which arms the tick timer through countingTripA/B, and those
        // read this flag.
        this.onlyIncrementActiveTrip = TripResetPrefs.isOnlyIncrementActiveTrip(context);
        loadTripData();
        // Done last so lastLocation is set before any setListener call can make its one-time
        // initial emit.
        loadLastKnownLocation();
    }

    public interface OdometerListener {
        void onOdometerUpdate(float totalKm, float tripAKm, float tripBKm);
    }

    private OdometerListener odometerListener;

    private void initBackgroundThread() {
        backgroundThread = new HandlerThread("GpsBackground");
        backgroundThread.start();
        // getLooper() blocks until the started thread has its looper ready.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void initLocationClient() {
        // Always true here, so start/stop/onDestroy take the platform branches. The fused branches
        // apply only when this is false.
        usePlatformLocationManager = true;
        Log.i(TAG, "Using platform LocationManager (raw chipset GPS preferred over fused)");
        initPlatformLocationManager();
    }

    private void initPlatformLocationManager() {
        platformLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        platformLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates can still be delivered on the background looper after onDestroy, until
                // removeUpdates runs there.
                if (destroyed || location == null) return;

                // Source preference: GPS_PROVIDER is always trusted. NETWORK_PROVIDER only
                // wins if GPS hasn't produced a fix recently (dropout fallback).
                if (PREFER_RAW_GPS && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    long sinceGpsMs = SystemClock.elapsedRealtime() - lastGpsProviderFixElapsedMs;
                    // Example: a GPS fix at t, then a network fix at t+3 s is ignored, while one
                    // at t+9 s is used. elapsedRealtime keeps this immune to wall-clock changes.
                    if (lastGpsProviderFixElapsedMs != 0L && sinceGpsMs < PLATFORM_PREFER_GPS_WINDOW_MS) {
                        return; // recent GPS fix — ignore network
                    }
                }
                handleNewLocation(location);
            }

            @Override public void onProviderDisabled(String provider) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
    }

    /**
     * Runs on the background thread, reached from the platform listener's looper or from
     * FusedLocationCallback's post. It is package-private for that callback.
     */
    final void handleNewLocation(Location location) {
        if (location == null) return;
        lastLocation = location;
        lastFixElapsedMs = SystemClock.elapsedRealtime();
        // Re-arms the watchdog so the next dropout is reported again.
        staleReported = false;

        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsProviderFixElapsedMs = lastFixElapsedMs;
        }

        // Persist this fix so a cold start can show the user their last known area.
        saveLastKnownLocation(location);

        float accuracy = location.getAccuracy();
        Log.d(TAG, String.format("Location: %.6f, %.6f, Accuracy: %.1fm",
                location.getLatitude(), location.getLongitude(), accuracy));

        // Resolve country from lat/lng; flips drive side and clears icon cache
        maybeResolveCountry(location);

        // Trip accounting runs for every fix. The accuracy gate is inside updateTripData.
        updateTripData(location, accuracy);

        if (listener != null) {
            // Coalescing: only the newest fix is delivered. Remove-then-post keeps at most one
            // dispatch queued, so the main listener can skip intermediate fixes under load.
            pendingListenerFix = location;
            mainHandler.removeCallbacks(listenerDispatchRunnable);
            mainHandler.post(listenerDispatchRunnable);
        }
        // Recording listener receives every fix unconditionally.
        GpsListener recordingListener = this.recordingListener;
        if (recordingListener != null) {
            // Captured in a local so a later setRecordingListener cannot redirect this
            // already-posted fix.
            mainHandler.post(() -> recordingListener.onLocationUpdate(location));
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        // Any failure, including a missing GMS library, counts as unavailable.
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            return result == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            Log.w(TAG, "GMS availability check failed, assuming unavailable: " + t.getMessage());
            return false;
        }
    }

    private void requestPlatformUpdates(HandlerThread thread) {
        if (platformLocationManager == null || platformLocationListener == null) return;
        if (thread == null) return;
        try {
            // minDistance 0 means updates are gated by time only. A SecurityException is not
            // caught here and reaches start()'s handler.
            platformLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL,
                    0f,
                    platformLocationListener,
                    thread.getLooper());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "GPS_PROVIDER unavailable: " + e.getMessage());
        }
        // Also listen on NETWORK_PROVIDER as a fallback while GPS has no fix.
        try {
            // Same listener and looper as GPS. onLocationChanged tells the two apart by provider
            // name.
            platformLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL,
                    0f,
                    platformLocationListener,
                    thread.getLooper());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "NETWORK_PROVIDER unavailable: " + e.getMessage());
        }
    }

    /**
     * Seed the cache with the platform's last-known fix (GPS first, network otherwise)
     * so the UI doesn't stare at a grey map while the chip cold-starts. The cache
     * is replaced as soon as a real update arrives.
     */
    private void seedPlatformLastKnownLocation() {
        if (platformLocationManager == null) return;
        Location seed = null;
        try {
            Location gps = platformLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A GPS last-known fix is always preferred over a network one, whatever their ages.
            if (gps != null) seed = gps;
        } catch (IllegalArgumentException | SecurityException e) { /* fall through */ }
        try {
            Location net = platformLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (net != null && seed == null) seed = net;
        } catch (IllegalArgumentException | SecurityException e) { /* fall through */ }
        if (seed == null) return;
        // Only plant the seed if it's better than what we already cached
        // (typically from the persisted last-known location): clearly more accurate,
        // or fresher and not much worse in accuracy.
        if (lastLocation != null) {
            // Accuracy is compared only when both fixes have it.
            boolean seedHasAccuracy = seed.hasAccuracy() && lastLocation.hasAccuracy();
            boolean accuracyClearlyBetter = seedHasAccuracy
                    && seed.getAccuracy() < lastLocation.getAccuracy();
            boolean seedFresher = seed.getTime() > lastLocation.getTime();
            // Worked numbers with a cached 20 m fix: a fresher seed of 25 m replaces it (25 ≤ 30).
            // A fresher seed of 40 m does not. An older seed of 15 m replaces it because it is
            // clearly better.
            boolean accuracyComparable = !seedHasAccuracy
                    || seed.getAccuracy() <= lastLocation.getAccuracy() * 1.5f;
            // Without accuracy on both sides, freshness alone decides.
            boolean shouldReplace = accuracyClearlyBetter || (seedFresher && accuracyComparable);
            if (!shouldReplace) return;
        }
        lastLocation = seed;
        Log.d(TAG, String.format("Platform last-known seed: %.6f, %.6f (%s, acc %.0fm, age %ds)",
                seed.getLatitude(), seed.getLongitude(), seed.getProvider(),
                seed.hasAccuracy() ? seed.getAccuracy() : -1f,
                (System.currentTimeMillis() - seed.getTime()) / 1000));
        GpsListener l = listener;
        if (l != null) {
            final Location finalSeed = seed;
            // Reported as hasFix = true even though the seed may be old. The watchdog still
            // measures from start time, not from the seed.
            mainHandler.post(() -> {
                l.onLocationUpdate(finalSeed);
                l.onGpsStatusChanged(true, finalSeed.getAccuracy());
            });
        }
    }

    /**
     * Reverse-geocode the new fix to detect the country and pass it to
     * {@link UnitUtils#setGpsCountry(String)}. When that flips the drive side, the
     * instruction icon and lane strip caches are cleared.
     *
     * <p>Uses the async Geocoder API on API 33+ and a background thread for older devices.
     */
    private void maybeResolveCountry(Location location) {
        // Without a geocoder backend the GPS country is never set from here.
        if (!Geocoder.isPresent()) return;
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        // Distance gate so we don't hammer the geocoder on a slow crawl.
        if (!Double.isNaN(lastGeocodedLat)) {
            float[] result = new float[1];
            Location.distanceBetween(lastGeocodedLat, lastGeocodedLng, lat, lng, result);
            if (result[0] < GEOCODE_MIN_MOVE_METERS) return;
        }
        // One request at a time. Every path below, success, error and exception alike, must clear
        // this flag or geocoding stops for good.
        if (!geocodeInFlight.compareAndSet(false, true)) return;

        // Created lazily on the background thread and reused. English locale is used for country
        // codes.
        if (geocoder == null) geocoder = new Geocoder(context, Locale.ENGLISH);
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocation(lat, lng, 1, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> addresses) {
                        // The flag is cleared in finally so a throwing handler cannot leave it
                        // stuck.
                        try { handleGeocodeResult(addresses, lat, lng); }
                        finally { geocodeInFlight.set(false); }
                    }
                    @Override public void onError(String errorMessage) {
                        Log.d(TAG, "Reverse geocode failed: " + errorMessage);
                        geocodeInFlight.set(false);
                    }
                });
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Reverse geocode rejected: " + e.getMessage());
                geocodeInFlight.set(false);
            }
        } else {
            // Pre-Tiramisu API blocks — push it onto a throwaway thread.
            Thread t = new Thread(() -> {
                try {
                    List<Address> addresses =
                            geocoder.getFromLocation(lat, lng, 1);
                    handleGeocodeResult(addresses, lat, lng);
                } catch (IOException | IllegalArgumentException e) {
                    Log.d(TAG, "Reverse geocode failed: " + e.getMessage());
                } finally {
                    geocodeInFlight.set(false);
                }
            }, "GpsGeocodeFallback");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handleGeocodeResult(List<Address> addresses,
                                     double srcLat, double srcLng) {
        // Results can arrive after onDestroy on a geocoder thread, and are dropped.
        if (destroyed) return;
        if (addresses == null || addresses.isEmpty()) return;
        String iso = addresses.get(0).getCountryCode();
        if (iso == null || iso.isEmpty()) return;

        // Recorded before the UnitUtils check. If UnitUtils is not ready, this country is not
        // applied until the vehicle moves another 5 km.
        lastGeocodedLat = srcLat;
        lastGeocodedLng = srcLng;

        // UnitUtils may not be initialized yet — guard against it.
        if (!UnitUtils.isInitialized()) return;
        boolean flipped = UnitUtils.getInstance().setGpsCountry(iso);
        if (!flipped) return;

        // Drive side has changed — rework anything that baked in the prior side.
        InstructionIconGenerator.clearCache();
        LaneStripGenerator.clearCache();
        Log.d(TAG, "Drive side flipped for country " + iso + " — cleared instruction icon cache");
    }

    /** Trip A and trip B each accumulate only when allowed by the independence flag. */
    private boolean countingTripA() {
        return tripAActive && !tripAPaused
                && (!onlyIncrementActiveTrip || selectedTrip == 0);
    }

    private boolean countingTripB() {
        return tripBActive && !tripBPaused
                && (!onlyIncrementActiveTrip || selectedTrip == 1);
    }

    /** Toggle "only increment active trip" — when on, only the selected trip accumulates. */
    public void setOnlyIncrementActiveTrip(boolean enabled) {
        // Skipping unchanged values avoids re-arming the tick, which resets its anchor and drops
        // the partial second.
        if (this.onlyIncrementActiveTrip == enabled) return;
        this.onlyIncrementActiveTrip = enabled;
        Log.d(TAG, "Only-increment-active-trip set to " + enabled);
        // Re-arm the tick timer so it picks up the new gating immediately.
        startTripTimerIfNeeded();
        notifyTripUpdate();
    }

    private void updateTripData(Location location, float accuracy) {
        long now = System.currentTimeMillis();
        // Inaccurate fixes leave the moving state and the anchor untouched. The next accurate fix
        // measures from the last accurate one.
        if (accuracy <= HIGH_PRECISION_ACCURACY) {
            // A missing speed counts as 0, meaning stopped.
            float speed = location.hasSpeed() ? location.getSpeed() : 0;
            // Determine if vehicle is moving
            boolean isMoving = speed >= MIN_MOVING_SPEED_MS;
            lastKnownIsMoving = isMoving;
            
            // Calculate distance only if previous position exists AND moving
            float distance = 0;
            if (lastTripLocation != null && isMoving) {
                float rawDistance = lastTripLocation.distanceTo(location);
                // Only count distance if it's reasonable (less than 100m per update)
                if (rawDistance < 100) {
                    distance = rawDistance;
                }
            }

            // When "only-increment-active-trip" is off, both trips still accumulate
            // whenever active — independently of which one the user is displaying.
            if (countingTripA()) tripADistance += distance;
            if (countingTripB()) tripBDistance += distance;
            
            // Update odometer only when actually moving and distance is valid
            if (isMoving && distance > 0) {
                // The odometer counts regardless of trip state.
                totalOdometer += distance;
            }
            
            // Update last known position regardless of movement
            lastTripLocation = location;
        }
        lastUpdateTime = now;

        if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
            saveTripData();
            lastSaveTime = now;
        }

        // Listeners are notified even for inaccurate fixes so timers and UI stay live.
        notifyListeners();
    }

    /**
     * Bump trip/odometer distance from a dead-reckoned position.
     * Same speed/distance math as {@link #updateTripData} but without the accuracy check —
     * inferred motion, not a fresh GPS fix.
     */
    public void onDeadReckonTripDistance(Location predicted) {
        if (predicted == null) return;

        float speed = predicted.hasSpeed() ? predicted.getSpeed() : 0f;
        boolean isMoving = speed >= MIN_MOVING_SPEED_MS;
        lastKnownIsMoving = isMoving;

        float distance = 0f;
        if (lastTripLocation != null && isMoving) {
            float rawDistance = lastTripLocation.distanceTo(predicted);
            // Zero-length predictions add nothing.
            if (rawDistance > 0 && rawDistance < 100) {
                distance = rawDistance;
            }
        }

        if (countingTripA()) tripADistance += distance;
        if (countingTripB()) tripBDistance += distance;

        if (isMoving && distance > 0) {
            totalOdometer += distance;
        }

        lastTripLocation = predicted;

        long now = System.currentTimeMillis();
        lastUpdateTime = now;

        if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
            saveTripData();
            lastSaveTime = now;
        }

        notifyListeners();
    }

    /** Starts/stops the independent wall-clock tick. Safe to call when state changes. */
    private void startTripTimerIfNeeded() {
        // Removing first means repeated calls never leave two ticks queued.
        mainHandler.removeCallbacks(tripTimerTickRunnable);
        if (countingTripA() || countingTripB()) {
            // Anchor reset so the first tick counts about one interval, not the time since the
            // last tick.
            lastTripTickMs = System.currentTimeMillis();
            mainHandler.postDelayed(tripTimerTickRunnable, TRIP_TICK_INTERVAL_MS);
        }
    }
    
    private void notifyListeners() {
        boolean needTrip = tripListener != null;
        boolean needOverlay = overlayTripListener != null;
        boolean needOdometer = odometerListener != null;
        if (!needTrip && !needOverlay && !needOdometer) return;

        // Values are snapshotted on the calling thread. Listeners are re-read on delivery, so one
        // cleared in between is skipped.
        final TripData data = (needTrip || needOverlay) ? getTripData() : null;
        final float totalKm = needOdometer ? totalOdometer / 1000.0f : 0;
        final float aKm = needOdometer ? tripADistance / 1000.0f : 0;
        final float bKm = needOdometer ? tripBDistance / 1000.0f : 0;

        mainHandler.post(() -> {
            if (needTrip) {
                TripListener trip = tripListener;
                if (trip != null) trip.onTripUpdate(data);
            }
            if (needOverlay) {
                TripListener overlay = overlayTripListener;
                if (overlay != null) overlay.onTripUpdate(data);
            }
            if (needOdometer) {
                OdometerListener odometer = odometerListener;
                if (odometer != null) odometer.onOdometerUpdate(totalKm, aKm, bKm);
            }
        });
    }
    
    private void notifyOdometerUpdate() {
        if (odometerListener == null) return;
        final float totalKm = totalOdometer / 1000.0f;
        final float aKm = tripADistance / 1000.0f;
        final float bKm = tripBDistance / 1000.0f;
        // Reads odometerListener again on delivery, not the instance checked above.
        mainHandler.post(() -> {
            OdometerListener odometer = odometerListener;
            if (odometer != null) odometer.onOdometerUpdate(totalKm, aKm, bKm);
        });
    }
    
    // Throttle pending trip data updates to prevent UI flooding
    private volatile boolean tripUpdatePending = false;
    private volatile boolean overlayTripUpdatePending = false;

    /**
     * Notify listeners of trip changes (reset, start, pause, resume).
     * Posts to the main thread, with at most one pending update per listener.
     */
    private void notifyTripUpdate() {
        final TripData tripData;
        if (tripListener != null && !tripUpdatePending) {
            tripData = getTripData();
            tripUpdatePending = true;
            mainHandler.post(() -> {
                try {
                    TripListener trip = tripListener;
                    if (trip != null) trip.onTripUpdate(tripData);
                } finally {
                    tripUpdatePending = false;
                }
            });
        } else {
            tripData = null;
        }
        if (overlayTripListener != null && !overlayTripUpdatePending) {
            // Both listeners share one snapshot when the first one was built in this call.
            final TripData data = tripData != null ? tripData : getTripData();
            overlayTripUpdatePending = true;
            mainHandler.post(() -> {
                try {
                    TripListener overlay = overlayTripListener;
                    if (overlay != null) overlay.onTripUpdate(data);
                } finally {
                    overlayTripUpdatePending = false;
                }
            });
        }
    }
    
    /**
     * Get trip data for the currently selected trip
     */
    public TripData getTripData() {
        return getTripData(selectedTrip);
    }
    
    /**
     * Get trip data for a specific trip index
     * @param tripIndex 0 = Trip A, 1 = Trip B
     */
    public TripData getTripData(int tripIndex) {
        // Any index other than 0 reads trip B.
        TripData data = new TripData();
        data.tripIndex = tripIndex;
        data.tripName = tripIndex == 0 ? "TRIP A" : "TRIP B";

        if (tripIndex == 0) {
            data.distance = tripADistance;
            data.totalTime = tripATotalTime;
            data.travelTime = tripATravelTime;
            data.stoppedTime = tripAStoppedTime;
            data.isActive = tripAActive;
            data.isPaused = tripAPaused;
        } else {
            data.distance = tripBDistance;
            data.totalTime = tripBTotalTime;
            data.travelTime = tripBTravelTime;
            data.stoppedTime = tripBStoppedTime;
            data.isActive = tripBActive;
            data.isPaused = tripBPaused;
        }
        
        if (data.travelTime > 0) {
            // Example: 12 km over 1,800,000 ms of travel time: 1,800,000 / 3.6e6 = 0.5 h, giving
            // 24 km/h. Stopped time does not lower the average.
            float hours = data.travelTime / 3.6e6f;
            data.averageSpeed = (data.distance / 1000f) / hours;
        } else {
            data.averageSpeed = 0;
        }

        return data;
    }
    
    // Listener setters
    public void setListener(GpsListener listener) {
        this.listener = listener;
        // If we already have a fix and it hasn't been emitted yet, emit it once
        if (listener != null && lastLocation != null && !initialEmitDone) {
            initialEmitDone = true;
            Location seed = lastLocation;
            mainHandler.post(() -> {
                // Delivered to whichever listener is set when the post runs.
                GpsListener l = this.listener;
                if (l != null) {
                    l.onLocationUpdate(seed);
                    l.onGpsStatusChanged(true, seed.getAccuracy());
                }
            });
        }
    }

    /**
     * Optional unthrottled location tap for CSV/GPX recording.
     * Does not affect trip data — call {@link #setListener(GpsListener)} separately if that needs fixes.
     */
    GpsListener recordingListener;

    public void setRecordingListener(GpsListener listener) {
        this.recordingListener = listener;
    }

    private boolean initialEmitDone = false;

    public void setTripListener(TripListener listener) {
        this.tripListener = listener;
    }

    public void setOverlayTripListener(TripListener listener) {
        this.overlayTripListener = listener;
    }

    public void setTripSelectionListener(TripSelectionListener listener) {
        this.tripSelectionListener = listener;
    }

    public void setOdometerListener(OdometerListener listener) {
        this.odometerListener = listener;
        // Pushes the current values at once so a new display does not wait for the next fix.
        if (listener != null) notifyOdometerUpdate();
    }
    
    // ==================== Trip Control Methods ====================

    /**
     * Set which trip is currently selected/viewed
     * @param tripIndex 0 = Trip A, 1 = Trip B
     */
    public void setSelectedTrip(int tripIndex) {
        if (selectedTrip != tripIndex) {
            selectedTrip = tripIndex;
            Log.d(TAG, "Selected trip changed to: " + (tripIndex == 0 ? "A" : "B"));
            // Saved at once because the selection is persisted per profile.
            saveTripData();
            // Re-evaluate timer: with "only-increment-active-trip" the newly selected trip
            // determines whether the wall-clock tick should run.
            startTripTimerIfNeeded();
            notifyTripUpdate();

            if (tripSelectionListener != null) {
                mainHandler.post(() -> {
                    TripSelectionListener selection = tripSelectionListener;
                    if (selection != null) selection.onTripSelectionChanged(tripIndex);
                });
            }
        }
    }
    
    /**
     * Get the currently selected trip index
     */
    public int getSelectedTrip() {
        return selectedTrip;
    }
    
    /**
     * Toggle between Trip A and Trip B
     */
    public void toggleTrip() {
        setSelectedTrip(selectedTrip == 0 ? 1 : 0);
    }
    
    /**
     * Start/Resume the currently selected trip
     */
    public void startTrip() {
        if (selectedTrip == 0) {
            startTripA();
        } else {
            startTripB();
        }
    }
    
    private void startTripA() {
        // A fresh start anchors distance at lastLocation, which may be a persisted or seeded fix.
        // If A is already running, this only saves and notifies.
        if (!tripAActive) {
            tripAActive = true;
            tripAPaused = false;
            tripAStartTime = System.currentTimeMillis();
            lastUpdateTime = System.currentTimeMillis();
            // The anchor is shared, so starting A also moves trip B's and the odometer's anchor.
            lastTripLocation = lastLocation;
            Log.d(TAG, "Trip A started");
        } else if (tripAPaused) {
            tripAPaused = false;
            lastUpdateTime = System.currentTimeMillis();
            Log.d(TAG, "Trip A resumed");
        }
        saveTripData();
        startTripTimerIfNeeded();
        notifyTripUpdate();
    }
    
    private void startTripB() {
        if (!tripBActive) {
            tripBActive = true;
            tripBPaused = false;
            tripBStartTime = System.currentTimeMillis();
            lastUpdateTime = System.currentTimeMillis();
            lastTripLocation = lastLocation;
            Log.d(TAG, "Trip B started");
        } else if (tripBPaused) {
            tripBPaused = false;
            lastUpdateTime = System.currentTimeMillis();
            Log.d(TAG, "Trip B resumed");
        }
        saveTripData();
        startTripTimerIfNeeded();
        notifyTripUpdate();
    }
    
    /**
     * Pause the currently selected trip
     */
    public void pauseTrip() {
        if (selectedTrip == 0) {
            pauseTripA();
        } else {
            pauseTripB();
        }
    }
    
    private void pauseTripA() {
        // The tick is not re-armed here. It stops itself on its next run if no trip still counts.
        if (tripAActive && !tripAPaused) {
            tripAPaused = true;
            Log.d(TAG, "Trip A paused");
            saveTripData();
            notifyTripUpdate();
        }
    }
    
    private void pauseTripB() {
        if (tripBActive && !tripBPaused) {
            tripBPaused = true;
            Log.d(TAG, "Trip B paused");
            saveTripData();
            notifyTripUpdate();
        }
    }
    
    /**
     * Reset the currently selected trip
     */
    public void resetTrip() {
        if (selectedTrip == 0) {
            resetTripA();
        } else {
            resetTripB();
        }
    }
    
    /**
     * Reset Trip A
     */
    public void resetTripA() {
        // A reset always leaves the trip running, even if it was stopped or paused before.
        tripAActive = true;
        tripAPaused = false;
        tripADistance = 0;
        tripAStartTime = System.currentTimeMillis();
        tripATotalTime = 0;
        tripATravelTime = 0;
        tripAStoppedTime = 0;
        lastUpdateTime = System.currentTimeMillis();
        lastTripLocation = lastLocation;
        Log.d(TAG, "Trip A reset and restarted");
        saveTripData();
        startTripTimerIfNeeded();
        notifyTripUpdate();
    }
    
    /**
     * Reset Trip B
     */
    public void resetTripB() {
        tripBActive = true;
        tripBPaused = false;
        tripBDistance = 0;
        tripBStartTime = System.currentTimeMillis();
        tripBTotalTime = 0;
        tripBTravelTime = 0;
        tripBStoppedTime = 0;
        lastUpdateTime = System.currentTimeMillis();
        lastTripLocation = lastLocation;
        Log.d(TAG, "Trip B reset and restarted");
        saveTripData();
        startTripTimerIfNeeded();
        notifyTripUpdate();
    }
    
    /**
     * Check if the currently selected trip is active
     */
    public boolean isTripActive() {
        return selectedTrip == 0 ? tripAActive : tripBActive;
    }
    
    /**
     * Check if the currently selected trip is paused
     */
    public boolean isTripPaused() {
        return selectedTrip == 0 ? tripAPaused : tripBPaused;
    }
    
    /**
     * Get the distance for a specific trip in meters
     */
    public float getTripADistance() {
        return tripADistance;
    }
    
    public float getTripBDistance() {
        return tripBDistance;
    }
    
    /**
     * Get total odometer reading in meters
     */
    public float getTotalOdometer() {
        return totalOdometer;
    }
    
    /**
     * Get total odometer reading in km (convenience method)
     */
    public float getTotalOdometerKm() {
        return totalOdometer / 1000.0f;
    }
    
    /**
     * Get Trip A distance in km
     */
    public float getTripADistanceKm() {
        return tripADistance / 1000.0f;
    }
    
    /**
     * Get Trip B distance in km
     */
    public float getTripBDistanceKm() {
        return tripBDistance / 1000.0f;
    }
    
    /**
     * Set total odometer reading (in km) - allows user to sync with vehicle odometer
     */
    public void setTotalOdometerKm(float km) {
        // Stored in meters, like the other distances.
        totalOdometer = km * 1000.0f;
        saveTripData();
        notifyOdometerUpdate();
        Log.d(TAG, "Odometer set to: " + totalOdometer + "m");
    }

    // ── Persisted last-known location ────────────────────────────────────────

    private void saveLastKnownLocation(Location location) {
        if (location == null) return;
        long now = SystemClock.elapsedRealtime();
        // The first fix is always written. After that, at most once every 10 s on the
        // elapsedRealtime clock.
        if (lastKnownSaveMs != 0L && now - lastKnownSaveMs < LAST_KNOWN_SAVE_INTERVAL_MS) return;
        lastKnownSaveMs = now;
        writeLastKnownLocation(location);
    }

    private volatile long lastKnownSaveMs = 0L;

    /**
     * Bypasses the throttle so stop and destroy persist the newest fix even inside the 10 s
     * window.
     */
    private void flushLastKnownLocation() {
        Location location = this.lastLocation;
        if (location == null) return;
        lastKnownSaveMs = SystemClock.elapsedRealtime();
        writeLastKnownLocation(location);
    }

    private void writeLastKnownLocation(Location location) {
        // Stored as floats: near 90° latitude adjacent values are about 7.6e-6° apart, under 1 m.
        // Near 180° longitude they are about 1.5e-5°, under 2 m at the equator.
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(KEY_LAST_KNOWN_LAT, (float) location.getLatitude())
                .putFloat(KEY_LAST_KNOWN_LON, (float) location.getLongitude())
                .putFloat(KEY_LAST_KNOWN_ACC, location.getAccuracy())
                .putLong(KEY_LAST_KNOWN_TIME, location.getTime())
                .putBoolean(KEY_LAST_KNOWN_HAS_BEARING, location.hasBearing())
                .putBoolean(KEY_LAST_KNOWN_HAS_SPEED, location.hasSpeed());
        // Bearing and speed keys are written only when present. Older values may remain, but the
        // has-flags gate reading them.
        if (location.hasBearing()) e.putFloat(KEY_LAST_KNOWN_BEARING, location.getBearing());
        if (location.hasSpeed()) e.putFloat(KEY_LAST_KNOWN_SPEED, location.getSpeed());
        e.apply();
    }

    private void loadLastKnownLocation() {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!p.contains(KEY_LAST_KNOWN_LAT)) return;
        float lat = p.getFloat(KEY_LAST_KNOWN_LAT, 0f);
        float lon = p.getFloat(KEY_LAST_KNOWN_LON, 0f);
        if (Float.isNaN(lat) || Float.isNaN(lon)) return;
        // 0,0 is treated as "nothing saved".
        if (lat == 0f && lon == 0f) return;
        Location restored = new Location("persisted");
        restored.setLatitude(lat);
        restored.setLongitude(lon);
        // 100 m accuracy is assumed when the key is missing.
        restored.setAccuracy(p.getFloat(KEY_LAST_KNOWN_ACC, 100f));
        // A missing time makes the fix look brand new, age 0.
        restored.setTime(p.getLong(KEY_LAST_KNOWN_TIME, System.currentTimeMillis()));
        if (p.getBoolean(KEY_LAST_KNOWN_HAS_BEARING, false)) {
            restored.setBearing(p.getFloat(KEY_LAST_KNOWN_BEARING, 0f));
        }
        if (p.getBoolean(KEY_LAST_KNOWN_HAS_SPEED, false)) {
            restored.setSpeed(p.getFloat(KEY_LAST_KNOWN_SPEED, 0f));
        }
        // No listener is notified here. setListener's one-time emit delivers it.
        this.lastLocation = restored;
        Log.d(TAG, String.format("Loaded persisted last location: %.6f, %.6f (age %ds)",
                lat, lon, (System.currentTimeMillis() - restored.getTime()) / 1000));
    }

    // All reads/writes of trip distance, odometer, and timer values go through the
    // active profile's key so each profile carries independent trip data.
    private String profileKey(String base) {
        return ProfileManager.getInstance(context).activeKey(base);
    }

    /**
     * Profile-scoped keys win when present; otherwise slot 0 may read the **legacy**
     * un-prefixed keys once (migration). Never mirror defaults for slots &gt; 0.
     */
    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Order: the profile-scoped key, then (slot 0 only) the legacy un-prefixed key, then the
     * default. Slot 0 keeps reading legacy values until the first save writes scoped keys.
     */
    private boolean readBoolPref(SharedPreferences p, String base, boolean dflt) {
        String slotKey = profileKey(base);
        if (p.contains(slotKey)) return p.getBoolean(slotKey, dflt);
        if (isSlotZero() && p.contains(base)) return p.getBoolean(base, dflt);
        return dflt;
    }

    private int readIntPref(SharedPreferences p, String base, int dflt) {
        String slotKey = profileKey(base);
        if (p.contains(slotKey)) return p.getInt(slotKey, dflt);
        if (isSlotZero() && p.contains(base)) return p.getInt(base, dflt);
        return dflt;
    }

    private long readLongPref(SharedPreferences p, String base, long dflt) {
        String slotKey = profileKey(base);
        if (p.contains(slotKey)) return p.getLong(slotKey, dflt);
        if (isSlotZero() && p.contains(base)) return p.getLong(base, dflt);
        return dflt;
    }

    private float readFloatPref(SharedPreferences p, String base, float dflt) {
        String slotKey = profileKey(base);
        if (p.contains(slotKey)) return p.getFloat(slotKey, dflt);
        if (isSlotZero() && p.contains(base)) return p.getFloat(base, dflt);
        return dflt;
    }

    /**
     * Cached key array for the active slot, so {@link #saveTripData()} doesn't rebuild
     * 16 keys on every save. Regenerated when the active slot id changes.
     */
    private String[] tripKeys;
    private int tripKeysSlot = -1;

    private String[] tripKeysFor(int slot) {
        // Assumes profileKey depends only on the active slot id.
        if (tripKeys != null && tripKeysSlot == slot) return tripKeys;
        // The indices must match the put order in saveTripData and the comments below.
        tripKeys = new String[] {
                profileKey("selectedTrip"),       // 0
                profileKey("totalOdometer"),      // 1
                profileKey("tripAActive"),        // 2
                profileKey("tripAPaused"),        // 3
                profileKey("tripADistance"),      // 4
                profileKey("tripAStartTime"),     // 5
                profileKey("tripATotalTime"),     // 6
                profileKey("tripATravelTime"),    // 7
                profileKey("tripAStoppedTime"),   // 8
                profileKey("tripBActive"),        // 9
                profileKey("tripBPaused"),        // 10
                profileKey("tripBDistance"),      // 11
                profileKey("tripBStartTime"),     // 12
                profileKey("tripBTotalTime"),     // 13
                profileKey("tripBTravelTime"),    // 14
                profileKey("tripBStoppedTime"),   // 15
        };
        tripKeysSlot = slot;
        return tripKeys;
    }

    private void saveTripData() {
        // Writes to whichever profile is active at save time. Saving before a switch keeps data in
        // the old profile.
        int slot = ProfileManager.getInstance(context).getActiveSlotId();
        String[] k = tripKeysFor(slot);
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor for all 16 values, so a save lands as a unit. apply() writes asynchronously.
        p.edit()
                .putInt(k[0], selectedTrip)
                .putFloat(k[1], totalOdometer)
                .putBoolean(k[2], tripAActive)
                .putBoolean(k[3], tripAPaused)
                .putFloat(k[4], tripADistance)
                .putLong(k[5], tripAStartTime)
                .putLong(k[6], tripATotalTime)
                .putLong(k[7], tripATravelTime)
                .putLong(k[8], tripAStoppedTime)
                .putBoolean(k[9], tripBActive)
                .putBoolean(k[10], tripBPaused)
                .putFloat(k[11], tripBDistance)
                .putLong(k[12], tripBStartTime)
                .putLong(k[13], tripBTotalTime)
                .putLong(k[14], tripBTravelTime)
                .putLong(k[15], tripBStoppedTime)
                .apply();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Trip data saved (profile slot " + slot + ") - Odometer: "
                    + totalOdometer + "m, A: " + tripADistance + "m, B: " + tripBDistance + "m");
        }
    }

    private void loadTripData() {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        selectedTrip = readIntPref(p, "selectedTrip", 0);
        totalOdometer = readFloatPref(p, "totalOdometer", 0);

        // Trip A state
        tripAActive = readBoolPref(p, "tripAActive", true);
        tripAPaused = readBoolPref(p, "tripAPaused", false);
        tripADistance = readFloatPref(p, "tripADistance", 0);
        tripAStartTime = readLongPref(p, "tripAStartTime", 0);
        tripATotalTime = readLongPref(p, "tripATotalTime", 0);
        tripATravelTime = readLongPref(p, "tripATravelTime", 0);
        tripAStoppedTime = readLongPref(p, "tripAStoppedTime", 0);

        // Trip B state
        tripBActive = readBoolPref(p, "tripBActive", true);
        tripBPaused = readBoolPref(p, "tripBPaused", false);
        tripBDistance = readFloatPref(p, "tripBDistance", 0);
        tripBStartTime = readLongPref(p, "tripBStartTime", 0);
        tripBTotalTime = readLongPref(p, "tripBTotalTime", 0);
        tripBTravelTime = readLongPref(p, "tripBTravelTime", 0);
        tripBStoppedTime = readLongPref(p, "tripBStoppedTime", 0);

        // Update timing for loaded trips
        if ((tripAActive && !tripAPaused) || (tripBActive && !tripBPaused)) {
            lastUpdateTime = System.currentTimeMillis();
        }
        // Only posts to mainHandler, so it is safe to call from the constructor.
        startTripTimerIfNeeded();

        // Delays the first periodic save until 30 s after loading.
        lastSaveTime = System.currentTimeMillis();
        Log.d(TAG, "Trip data loaded (profile slot " + 
              ProfileManager.getInstance(context).getActiveSlotId()
              + ") - Odometer: " + totalOdometer + "m, Selected: " + 
              (selectedTrip == 0 ? "A" : "B") + ", A Distance: " + tripADistance + 
              "m, B Distance: " + tripBDistance + "m");
    }

    /**
     * Re-read TripData for the now-active profile so that widget
     * distances/timers/odometer reflect the new profile without requiring
     * an app restart.
     *
     * <p>Trip and odometer listeners are re-notified. Fields that are
     * live-only (current {@link #lastLocation}, {@link #lastKnownIsMoving}) are left
     * alone: they're sensor-driven, not profile-scoped.</p>
     */
    public void reloadForActiveProfile() {
        Log.d(TAG, "reloadForActiveProfile: reloading trip data for new profile");
        // Re-read trip independence flag from the new profile's prefs slot.
        onlyIncrementActiveTrip = TripResetPrefs.isOnlyIncrementActiveTrip(context);
        loadTripData();
        // Reset the tick anchor so the first wall-clock delta after the reload isn't
        // counted against a stale timestamp from the previous profile.
        lastTripTickMs = System.currentTimeMillis();
        mainHandler.post(() -> {
            notifyTripUpdate();
            notifyOdometerUpdate();
        });
    }

    // ── Permission / lifecycle ───────────────────────────────────────────────

    public boolean hasPermission() {
        // Only fine location is checked. Coarse-only grants count as denied.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start GPS location updates.
     * Started immediately (even before a GPS fix) so the UI updates as soon as hardware responds.
     * Permission check and provider registration run on the GPS background HandlerThread.
     */
    public void start() {
        // Every early exit below clears the flag so a later start() can retry.
        if (!isRunning.compareAndSet(false, true)) {
            Log.d(TAG, "GPS already running");
            return;
        }

        // Queued on the background looper, which is the same looper the updates are delivered on.
        backgroundHandler.post(() -> {
            HandlerThread thread = backgroundThread;
            if (thread == null) {
                isRunning.set(false);
                return;
            }
            if (!hasPermission()) {
                Log.w(TAG, "GPS permission not granted");
                GpsListener l = listener;
                if (l != null) {
                    mainHandler.post(() -> l.onPermissionDenied());
                }
                isRunning.set(false);
                return;
            }
            if (destroyed) {
                isRunning.set(false);
                return;
            }
            try {
                if (usePlatformLocationManager) {
                    requestPlatformUpdates(thread);
                } else {
                    fusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            thread.getLooper()
                    );
                }
                Log.i(TAG, "GPS location updates started (source=" +
                        (usePlatformLocationManager ? "platform GPS_PROVIDER" : "fused/GMS") + ")");

                GpsListener l = listener;
                if (l != null) {
                    // False with accuracy -1 tells the UI "no fix yet" until the first update
                    // arrives.
                    mainHandler.post(() -> l.onGpsStatusChanged(false, -1));
                }

                Handler bg = backgroundHandler;
                if (bg != null) {
                    // The watchdog measures from start, so "no signal" comes at least 5 s after
                    // starting, even after a seed.
                    lastFixElapsedMs = SystemClock.elapsedRealtime();
                    staleReported = false;
                    bg.removeCallbacks(staleWatchdogRunnable);
                    bg.postDelayed(staleWatchdogRunnable, STALE_CHECK_INTERVAL_MS);
                }

                if (usePlatformLocationManager) {
                    // Platform LocationManager: seed from the providers' last-known fixes.
                    seedPlatformLastKnownLocation();
                } else {
                    fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                        if (location != null
                                && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                            lastLocation = location;
                            Log.d(TAG, String.format("Last-known location: %.6f, %.6f (age %ds)",
                                    location.getLatitude(), location.getLongitude(),
                                    (System.currentTimeMillis() - location.getTime()) / 1000));
                            GpsListener current = listener;
                            if (current != null) {
                                mainHandler.post(() -> {
                                    current.onLocationUpdate(location);
                                    current.onGpsStatusChanged(true, location.getAccuracy());
                                });
                            }
                        }
                    });
                }
            } catch (SecurityException e) {
                // Registration stops at the first SecurityException, and the run is marked
                // stopped.
                Log.e(TAG, "SecurityException starting GPS: " + e.getMessage());
                isRunning.set(false);
            }
        });
    }

    /**
     * Stop GPS location updates.
     */
    public void stop() {
        // Cleared at once, so the watchdog's next run returns without rescheduling even before the
        // removal below runs.
        if (!isRunning.compareAndSet(true, false)) return;
        Handler bg = backgroundHandler;
        if (bg == null) return;
        bg.post(() -> {
            if (usePlatformLocationManager) {
                if (platformLocationManager != null && platformLocationListener != null) {
                    try {
                        platformLocationManager.removeUpdates(platformLocationListener);
                    } catch (Throwable t) {
                        Log.w(TAG, "removeUpdates (platform) failed: " + t.getMessage());
                    }
                }
            } else {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            bg.removeCallbacks(staleWatchdogRunnable);
            flushLastKnownLocation();
            Log.d(TAG, "GPS location updates stopped");
        });
    }

    // GPS health watchdog: notify listener if no fix has arrived within the threshold.
    private long lastFixElapsedMs = 0L;
    private boolean staleReported = false;
    private final Runnable staleWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the background thread. Returning here without reposting is what ends the
            // loop.
            if (destroyed || !isRunning.get()) return;
            long now = SystemClock.elapsedRealtime();
            // Reported once per outage. handleNewLocation clears staleReported when fixes resume.
            if (!staleReported && (now - lastFixElapsedMs) > STALE_FIX_THRESHOLD_MS) {
                staleReported = true;
                GpsListener l = listener;
                if (l != null) {
                    mainHandler.post(() -> l.onGpsStatusChanged(false, -1f));
                }
            }
            Handler bg = backgroundHandler;
            if (bg != null) bg.postDelayed(this, STALE_CHECK_INTERVAL_MS);
        }
    };

    /**
     * Called when activity is destroyed.
     * FusedLocationProviderClient / LocationManager teardown runs on the GPS background
     * HandlerThread (serialised after any queued start/stop work); main-thread callbacks are removed after.
     */
    public void onDestroy() {
        // Persists while state is still intact, before destroyed is set.
        saveTripData();
        flushLastKnownLocation();
        // Set before teardown so callbacks already in flight return early.
        destroyed = true;
        isRunning.set(false);

        final FusedLocationProviderClient fused = fusedLocationClient;
        final LocationCallback callback = locationCallback;
        final LocationManager platformMgr = platformLocationManager;
        final LocationListener platformListener = platformLocationListener;
        final boolean usingPlatform = usePlatformLocationManager;
        final Handler bg = backgroundHandler;
        final HandlerThread thread = backgroundThread;

        if (bg != null && thread != null) {
            // Drops queued start work and the watchdog before posting the removal, so a pending
            // start cannot register after it.
            bg.removeCallbacksAndMessages(null);
            if (usingPlatform) {
                if (platformMgr != null && platformListener != null) {
                    bg.post(() -> {
                        try {
                            platformMgr.removeUpdates(platformListener);
                        } catch (Throwable t) {
                            Log.w(TAG, "removeUpdates (platform) failed: " + t.getMessage());
                        }
                    });
                }
            } else if (fused != null && callback != null) {
                bg.post(() -> {
                    try {
                        fused.removeLocationUpdates(callback);
                    } catch (Throwable t) {
                        Log.w(TAG, "removeLocationUpdates failed: " + t.getMessage());
                    }
                });
            }
            // quitSafely still runs messages already due, including the removal just posted, then
            // ends the thread.
            thread.quitSafely();
        } else {
            if (usingPlatform) {
                if (platformMgr != null && platformListener != null) {
                    try {
                        platformMgr.removeUpdates(platformListener);
                    } catch (Throwable t) {
                        Log.w(TAG, "removeUpdates (platform) failed: " + t.getMessage());
                    }
                }
            } else if (fused != null && callback != null) {
                try {
                    fused.removeLocationUpdates(callback);
                } catch (Throwable t) {
                    Log.w(TAG, "removeLocationUpdates failed: " + t.getMessage());
                }
            }
        }
        // Nulled so FusedLocationCallback and stop() see no handler and post nothing.
        backgroundThread = null;
        backgroundHandler = null;

        // Drops pending listener dispatches, trip notifications and the trip tick.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // Getters
    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Calls listeners synchronously on the caller's thread. Trip distance, the watchdog and
     * persistence are not touched.
     */
    public void injectMockLocation(Location location) {
        if (location != null) {
            this.lastLocation = location;
            // 3 m is reported when the fix has no accuracy.
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 3.0f;
            if (this.listener != null) {
                this.listener.onLocationUpdate(location);
                this.listener.onGpsStatusChanged(true, accuracy);
            }
            if (this.recordingListener != null) {
                this.recordingListener.onLocationUpdate(location);
            }
            if (this.overlayTripListener != null) {
                this.overlayTripListener.onTripUpdate(getTripData());
            }
        }
    }

    private final Runnable listenerDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Always delivers the newest fix, even if several arrived since this was posted.
            final Location toDeliver = pendingListenerFix;
            final GpsListener l = listener;
            if (toDeliver == null || l == null) return;
            l.onLocationUpdate(toDeliver);
            l.onGpsStatusChanged(true, toDeliver.getAccuracy());
        }
    };

}
