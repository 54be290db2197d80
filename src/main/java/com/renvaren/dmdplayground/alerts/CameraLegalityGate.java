package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Single source of truth for whether camera data may be shown or alerted.
 *
 * Determination is at country granularity:
 *   - Default from the device locale's country (offline): CH, DE, FR -> blocked,
 *     anything else -> allowed.
 *   - Refined by a platform-Geocoder reverse lookup at the current fix.
 *
 * Threading:
 *   - camerasAllowed() only reads a cached field and is safe on the main thread.
 *   - update(lat, lon) runs the reverse-geocode on its own short-lived thread and
 *     is rate-limited (only after moving ~25 km or ~10 min since the last
 *     successful lookup), and does nothing when Geocoder.isPresent() is false.
 */
public class CameraLegalityGate {

    /**
     * Both the locale seed and every reverse-geocode result are upper-cased with Locale.US before
     * being checked against BLOCKED, so its entries must stay upper-case ISO codes.
     */
    private static final String TAG = "CameraLegalityGate";

    /** Baseline blocked country set. */
    private static final Set<String> BLOCKED =
            new HashSet<>(Arrays.asList("DE", "CH", "FR"));

    /** Re-geocode once we've moved this many metres since the last lookup. */
    private static final double REFRESH_MOVE_M = 25_000;
    /** …or once this long has elapsed since the last successful lookup. */
    private static final long REFRESH_AGE_MS = 600_000;
    /** Back-off after a failed or empty lookup before trying again. */
    private static final long FAILURE_RETRY_MS = 60_000;

    // Process-wide allow value, seeded at class init from the device locale and
    // updated by gate instances.
    private static volatile boolean camerasAllowedGlobal = seedAllowedFromDeviceRegion();

    private static boolean seedAllowedFromDeviceRegion() {
        String c = Locale.getDefault().getCountry();
        // A locale can carry a language without a region, giving an empty country. That case stays
        // allowed.
        if (c == null || c.isEmpty()) return true;            // unknown -> allowed
        // Locale.US keeps the case mapping independent of the default locale's rules.
        return !BLOCKED.contains(c.toUpperCase(Locale.US));
    }

    /** Process-wide camera draw / alert gate (safe to call from any thread). */
    public static boolean camerasLegallyAllowed() { return camerasAllowedGlobal; }

    private final Context appContext;

    private volatile boolean geocodeInFlight = false;

    // Country implied by a lookup but not yet confirmed by a second one.
    private volatile String pendingFlipCountry = null;
    /** Last known ISO country code (null until known). */
    private String currentCountry = null;

    private double lastGeocodeLat = Double.NaN;
    private double lastGeocodeLon = Double.NaN;
    private long lastGeocodeMs   = 0;
    private volatile long lastGeocodeFailMs = 0;

    public CameraLegalityGate(Context context) {
        this.appContext = context.getApplicationContext();
        // Baseline from device locale.
        String c = Locale.getDefault().getCountry();
        if (c != null && !c.isEmpty()) {
            currentCountry = c.toUpperCase(Locale.US);
            // Every new gate resets the process-wide value to the locale baseline, replacing any
            // state an earlier gate had confirmed.
            camerasAllowedGlobal = !BLOCKED.contains(currentCountry);
        }
    }

    /** Cached value only. Safe on the main thread. Never blocks. */
    public boolean camerasAllowed() { return camerasAllowedGlobal; }

    /**
     * Start a reverse-geocode on its own thread when we've moved far enough or
     * the last lookup is stale. Safe to call on every tick.
     */
    public void update(final double lat, final double lon) {
        final long now = System.currentTimeMillis();
        // lastGeocodeMs starts at 0, so the first call is always stale.
        boolean age   = (now - lastGeocodeMs) > REFRESH_AGE_MS;
        // The NaN start also forces the first lookup. After that, a move of more than 25 km
        // triggers one.
        boolean moved = Double.isNaN(lastGeocodeLat)
                || haversineM(lat, lon, lastGeocodeLat, lastGeocodeLon) > REFRESH_MOVE_M;
        // No refresh needed yet.
        if (!age && !moved) return;
        if (geocodeInFlight) return;
        // Failure cooldown: after a failed attempt, wait FAILURE_RETRY_MS before trying again.
        if (lastGeocodeFailMs != 0 && (now - lastGeocodeFailMs) < FAILURE_RETRY_MS) return;
        if (!Geocoder.isPresent()) return;   // no backend on this hardware -> keep baseline

        // Set before the thread starts so a tick arriving in the meantime returns at the in-flight
        // check.
        geocodeInFlight = true;
        new Thread(() -> {
            try {
                Geocoder gc = new Geocoder(appContext, Locale.US);
                // Blocking network lookup, which is why it runs off the caller's thread.
                List<Address> res = gc.getFromLocation(lat, lon, 1);
                if (res != null && !res.isEmpty()) {
                    String cc = res.get(0).getCountryCode();
                    if (cc != null && !cc.isEmpty()) {
                        String newCountry = cc.toUpperCase(Locale.US);
                        currentCountry = newCountry;
                        boolean implied = !BLOCKED.contains(newCountry);   // allow value this lookup says
                        // Two lookups must agree before the state flips. For example, while
                        // cameras are allowed, a lookup giving DE only records DE as pending, and
                        // the next DE blocks cameras. A different country in between replaces the
                        // pending one and needs its own second lookup.
                        if (implied != camerasAllowedGlobal) {
                            // Would change the allow state — hold for a second
                            // agreeing lookup before flipping.
                            if (!newCountry.equals(pendingFlipCountry)) {
                                pendingFlipCountry = newCountry;
                                Log.i(TAG, "reverse-geocode says " + newCountry
                                        + " (would flip cameras " + (implied ? "ON" : "OFF")
                                        + ") \u2014 holding for a second agreeing fix");
                            } else {
                                pendingFlipCountry = null;
                                camerasAllowedGlobal = implied;
                                Log.i(TAG, "confirmed " + newCountry + " \u2014 cameras "
                                        + (implied ? "allowed" : "blocked"));
                            }
                        } else {
                            // Agrees with current state -> drop any stale pending flip.
                            pendingFlipCountry = null;
                        }
                    }
                    // The position and time are recorded for any non-empty result, even one with
                    // no country code. The 25 km / 10 min limit then applies without any state
                    // change.
                    lastGeocodeLat = lat;
                    lastGeocodeLon = lon;
                    lastGeocodeMs  = System.currentTimeMillis();
                    lastGeocodeFailMs = 0;   // clear any prior cooldown
                } else {
                    // Empty result is treated like a failed lookup.
                    lastGeocodeFailMs = System.currentTimeMillis();
                }
            } catch (IOException e) {
                Log.w(TAG, "reverse-geocode failed (keeping last country): " + e.getMessage());
                // An IOException starts the 60 s cooldown. The finally block still clears the
                // in-flight flag so a later tick can retry.
                lastGeocodeFailMs = System.currentTimeMillis();
            } finally {
                geocodeInFlight = false;
            }
        }, "CameraLegalityGeocode").start();
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371 km. One degree of latitude is
     * about 111.2 km, so the 25 km threshold is roughly 0.22° north–south.
     */
    private static double haversineM(double la1, double lo1, double la2, double lo2) {
        double r = 6371000;
        double dLa = Math.toRadians(la2 - la1);
        double dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2))
                * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
