package com.renvaren.dmdplayground.planner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper around {@link BRouterClient} that turns an ordered list of planner
 * waypoints into a {@link RoutedLeg}, with stale-result detection and a 300 ms
 * debounce.
 */
public class PlannerRouter {

    private static final String TAG = "PlannerRouter";
    private static final long DEBOUNCE_MS = 300;

    public interface Callback {
        void onRouteReady(@NonNull RoutedLeg leg);
        void onRouteError(@NonNull String message);
        /** Called on the main thread immediately before the BRouter request is dispatched. */
        default void onRouteStart() {}
    }

    private final BRouterClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped on each dispatch, on cancel, and on an empty request. A BRouter callback whose
     * captured value no longer matches is dropped.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Holds at most one debounced request; replacing it is what makes the debounce work.
     */
    private Runnable pendingRunnable;

    public PlannerRouter(@NonNull BRouterClient client) {
        this.client = client;
    }

    /**
     * Recalculate the route for the given waypoint chain after the debounce. If
     * {@code waypoints} is null or has fewer than 2 elements, an empty leg is
     * posted to the callback on the main thread.
     */
    public void recalculate(@Nullable List<PlannerWaypoint> waypoints,
                            @Nullable PlannerProfile profile,
                            @NonNull Callback callback) {
        if (waypoints == null || waypoints.size() < 2) {
            // Cancel any pending call and emit an empty result.
            generation.incrementAndGet();
            if (pendingRunnable != null) mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            // Posted rather than called directly, so the empty result arrives asynchronously like
            // a routed one.
            mainHandler.post(() -> callback.onRouteReady(emptyLeg()));
            return;
        }

        // Build lat/lon points up front.
        final List<GpxPoint> points = new ArrayList<>(waypoints.size());
        for (PlannerWaypoint w : waypoints) {
            // Elevation and time are left at 0; only latitude and longitude are set.
            points.add(new GpxPoint(
                    w.getGeoPoint().getLatitude(),
                    w.getGeoPoint().getLongitude(),
                    0d, 0L));
        }

        PlannerProfile resolved = profile != null ? profile : PlannerProfile.getDefault();
        final String brouterProfile = resolved.getBrouterProfile();
        final PlannerProfile effective = resolved;
        final String advSettings = resolved.getAdventureSettings();

        // Only the last call within DEBOUNCE_MS is routed; earlier queued ones are removed.
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }

        pendingRunnable = () -> {
            pendingRunnable = null;
            // The generation moves only at dispatch. An in-flight result can still be delivered
            // while a newer request is waiting out its debounce.
            final int gen = generation.incrementAndGet();
            // Notify listeners that routing is actually starting (after the debounce).
            callback.onRouteStart();
            BRouterClient.RouteWithInstructionsCallback routeCb = new BRouterClient.RouteWithInstructionsCallback() {
                /** Total router time reported by BRouter; -1 until reported. */
                private double rawRouterSec = -1.0;

                @Override
                public void onTotalRouterSec(double sec) {
                    this.rawRouterSec = sec;
                }

                @Override
                public void onSuccess(List<GpxPoint> legPoints, List<InstructionPoint> legInstructions) {
                    if (gen != generation.get()) {
                        Log.d(TAG, "Stale routing callback (gen=" + gen + " current=" + generation.get() + ") — dropping");
                        return;
                    }
                    double dist = RoutedLeg.computeDistanceMeters(legPoints);
                    double raw = rawRouterSec > 0.0 ? rawRouterSec : 0.0;
                    double adjusted = effective.adjustTravelTime(raw, dist);
                    callback.onRouteReady(new RoutedLeg(legPoints, legInstructions, dist, adjusted, raw));
                }

                @Override
                public void onError(String message) {
                    if (gen != generation.get()) return;
                    callback.onRouteError(message);
                }
            };
            // Adventure settings are only sent when non-empty; otherwise the plain call is used.
            if (advSettings != null && !advSettings.isEmpty()) {
                client.calculateRoute(points, brouterProfile, advSettings, routeCb);
            } else {
                client.calculateRoute(points, brouterProfile, routeCb);
            }
        };

        mainHandler.postDelayed(pendingRunnable, DEBOUNCE_MS);
    }

    /** Cancel any pending or in-flight routing. */
    public void cancel() {
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // Without this bump, a request already sent to BRouter would still reach the callback.
        generation.incrementAndGet();
    }

    private static RoutedLeg emptyLeg() {
        // The four-argument constructor makes the raw time equal to the adjusted time, both 0.
        return new RoutedLeg(Collections.emptyList(), Collections.emptyList(), 0, 0);
    }
}
