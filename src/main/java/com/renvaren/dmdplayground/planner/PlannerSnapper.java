package com.renvaren.dmdplayground.planner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Asks BRouter's {@code match-any} profile to snap a single waypoint to the
 * nearest road. On any failure the caller gets the original point back with
 * {@code moved == false}.
 *
 * Runs on a single background thread. Callers invoke {@link #snap(GeoPoint, Callback)};
 * the callback is always invoked on the main thread.
 */
public final class PlannerSnapper {

    private static final String API_URL = "https://routing-service.example/api/brouter";
    private static final int CONNECT_TIMEOUT_SEC = 5;
    private static final int READ_TIMEOUT_SEC = 5;
    private static final int CALL_TIMEOUT_SEC = 8;
    /** Snaps moving the point no more than this are reported as not moved. */
    public static final double SNAP_NEGLIGIBLE_M = 3.0;
    /**
     * A snapped point farther than this from the input counts as a failed snap.
     */
    private static final double MAX_SNAP_DISTANCE_M = 500.0;
    /** ~55 m northward offset for the second point of the request. */
    private static final double OFFSET_LAT_DEG = 0.0005;
    private static final String TAG = "PlannerSnapper";

    public interface Callback {
        /**
         * Called on the main thread with the (possibly moved) point and whether the snap
         * moved the point more than {@link PlannerSnapper#SNAP_NEGLIGIBLE_M} metres.
         * When the snap failed, the returned point is the input point and
         * {@code moved == false}.
         */
        void onSnapResult(@NonNull GeoPoint snapped, boolean moved);
    }

    /**
     * Derived from the shared client. Authenticator.NONE means a 401 response is not retried with
     * credentials. The call timeout bounds the whole request at 8 s.
     */
    private final OkHttpClient client = HubHttpClient.getInstance().newBuilder()
            .authenticator(Authenticator.NONE)
            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_SEC, TimeUnit.SECONDS)
            .build();

    /**
     * A single worker, so snaps run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Snap the given point to the nearest road. The callback is invoked on the main
     * thread. On any failure, the original point is returned with {@code moved=false}.
     * The caller is responsible for deciding whether to reposition the marker based on
     * {@code moved} — the snapper does not manipulate any UI objects.
     */
    public void snap(@NonNull final GeoPoint point, @NonNull final Callback callback) {
        // A null point returns without ever invoking the callback.
        if (point == null) return;
        executor.execute(() -> {
            GeoPoint snapped = querySnap(point);
            if (snapped == null) {
                mainHandler.post(() -> callback.onSnapResult(point, false));
                return;
            }
            double dist = haversineMeters(
                    point.getLatitude(), point.getLongitude(),
                    snapped.getLatitude(), snapped.getLongitude());
            // The comparison is strict: a move of exactly 3 m counts as not moved.
            final boolean moved = dist > SNAP_NEGLIGIBLE_M;
            mainHandler.post(() -> callback.onSnapResult(snapped, moved));
        });
    }

    /** Tear down the worker thread. */
    public void shutdown() {
        // After this, snap throws RejectedExecutionException from execute.
        executor.shutdown();
    }

    /** Performs the blocking HTTP call and returns the snapped GeoPoint, or {@code null}. */
    @Nullable
    private GeoPoint querySnap(GeoPoint point) {
        // BRouter expects longitude first. Locale.US keeps a decimal point rather than a comma.
        // Point pairs are separated by "|".
        final String lonlats = String.format(Locale.US, "%.6f,%.6f|%.6f,%.6f",
                point.getLongitude(), point.getLatitude(),
                point.getLongitude(), point.getLatitude() + OFFSET_LAT_DEG);
        final String url = String.format(Locale.US,
                "%s?lonlats=%s&profile=match-any&format=geojson", API_URL, lonlats);

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "DMD2-Android-Planner")
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }
            String body = responseBody.string();
            JSONObject json = new JSONObject(body);
            // An "error" key in the response counts as a failure even when the HTTP status was
            // successful.
            if (json.has("error")) {
                return null;
            }
            JSONArray features = json.optJSONArray("features");
            if (features == null || features.length() == 0) return null;
            JSONObject geometry = features.getJSONObject(0).optJSONObject("geometry");
            if (geometry == null) return null;
            JSONArray coords = geometry.optJSONArray("coordinates");
            if (coords == null || coords.length() == 0) return null;
            // GeoJSON coordinates are [lon, lat, ...]; only the first coordinate is read.
            JSONArray first = coords.getJSONArray(0);
            if (first.length() < 2) return null;
            double lon = first.getDouble(0);
            double lat = first.getDouble(1);
            double dist = haversineMeters(point.getLatitude(), point.getLongitude(), lat, lon);
            if (dist > MAX_SNAP_DISTANCE_M) {
                Log.d(TAG, "Snap drift " + (int) dist + " m exceeds cap; keeping raw point");
                return null;
            }
            return new GeoPoint(lat, lon);
        } catch (Exception e) {
            Log.d(TAG, "Snap request failed: " + e.getMessage());
            return null;
        }
    }

    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres.
        final double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
