/*
 * Converts GPS altitude to mean sea level, preferring the fix's own MSL value and otherwise
 * subtracting a cached geoid height. A cache miss starts at most one lookup on a single daemon
 * executor thread. That lookup either replaces the cached triple or, on failure, turns off further
 * lookups for the rest of the process. Callers never block: the first fixes in a new area get the
 * ellipsoidal value until the lookup completes.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.location.Location;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Altitude above mean sea level for GPS fixes.
 * <p>
 * GPS reports height above the WGS84 ellipsoid, which differs from sea level by the geoid
 * height (from about -106 m to +85 m around the world). The fix's own MSL altitude is used
 * when the location provider supplies one. Otherwise, on Android 14 and later, the geoid
 * height comes from the platform's built-in geoid model ({@link AltitudeConverter}). That
 * lookup reads model tiles from disk, so it runs on a background thread and its result is
 * reused for nearby fixes; until it is known, and on older Android versions, the
 * ellipsoidal altitude is returned unchanged.
 */
public final class MslAltitude {

    private static final String TAG = "MslAltitude";

    /**
     * A geoid height is reused within this many degrees of where it was looked up (about
     * 11 km north-south). The geoid changes by well under a metre over such a distance in
     * most places.
     */
    private static final double REUSE_DEG = 0.1;

    private static volatile Context appContext;
    private static ExecutorService executor;
    /**
     * Stops a second lookup from being queued while one is in flight. It is cleared in the finally
     * block whether the lookup succeeds or fails.
     */
    private static final AtomicBoolean lookupRunning = new AtomicBoolean(false);
    /** Set after the model failed to load; no further lookups are tried. */
    private static volatile boolean modelUnavailable = false;

    /** {lat, lon, geoidHeightMeters} of the last lookup, or null. Replaced as a whole. */
    private static volatile double[] lastGeoid;

    private MslAltitude() { }

    /** Keeps the application context for the geoid model; call once at start-up. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * MSL altitude of the fix in metres when it can be had, else the fix's ellipsoidal
     * altitude. The caller checks {@link Location#hasAltitude()} first.
     */
    public static double getMslOrEllipsoidalMeters(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && location.hasMslAltitude()) {
            return location.getMslAltitudeMeters();
        }
        double ellipsoidal = location.getAltitude();
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        double[] geoid = lastGeoid;
        // Reuse covers a square in degrees. With a last lookup at lat 48.10, lon 11.50, a fix at
        // 48.18, 11.41 is within 0.1 on both axes and reuses the height, while a fix at lat 48.21
        // starts a new lookup. Longitude degrees cover less ground away from the equator, so the
        // square narrows east-west.
        if (geoid != null
                && Math.abs(lat - geoid[0]) <= REUSE_DEG
                && Math.abs(lon - geoid[1]) <= REUSE_DEG) {
            // Example: an ellipsoidal altitude of 100 m with a geoid height of 47 m gives 53 m
            // above sea level.
            return ellipsoidal - geoid[2];
        }
        requestLookup(lat, lon);
        return ellipsoidal;
    }

    /** Starts one background geoid lookup for the position unless one is already running. */
    private static void requestLookup(double lat, double lon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        Context ctx = appContext;
        if (ctx == null || modelUnavailable) return;
        // compareAndSet lets only one caller through. The executor is created lazily under the
        // class lock, so concurrent first calls share one thread.
        if (!lookupRunning.compareAndSet(false, true)) return;
        synchronized (MslAltitude.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "MslAltitude");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        executor.execute(() -> {
            try {
                double n = Api34.geoidHeight(ctx, lat, lon);
                // A fresh array is published through the volatile field, so readers never see the
                // old position paired with the new height.
                lastGeoid = new double[] {lat, lon, n};
            } catch (Exception e) {
                modelUnavailable = true;
                Log.w(TAG, "Geoid model unavailable, using ellipsoidal altitude: " + e.getMessage());
            } finally {
                lookupRunning.set(false);
            }
        });
    }

    /** Platform calls that exist from Android 14 on. */
    private static final class Api34 {
        private static AltitudeConverter converter;

        /** Geoid height (metres above the ellipsoid) at the position. */
        static double geoidHeight(Context ctx, double lat, double lon) throws java.io.IOException {
            // This is only called from the single executor thread, so the lazily created converter
            // is used by one thread at a time.
            if (converter == null) converter = new AltitudeConverter();
            Location probe = new Location("msl");
            probe.setLatitude(lat);
            probe.setLongitude(lon);
            probe.setAltitude(0.0);
            converter.addMslAltitudeToLocation(ctx, probe);
            // MSL altitude of a point on the ellipsoid is minus the geoid height there.
            return -probe.getMslAltitudeMeters();
        }
    }
}
