/*
 * Sends a user's per-file ride progress to the hub and reads it back through three public
 * operations (sync, delete, list). Each one builds a JSON body with an "action" field and goes
 * through one private POST helper. Argument checks that need no network post their error straight
 * away, while all other work runs on a single worker thread owned by the instance, so one
 * instance's requests run one at a time in submission order. The session token is read on that
 * worker when the request is sent, not when the method is called. Every outcome reaches the caller
 * on the main looper, and a null callback simply drops the result.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client HTTP {@code /api/personal-progress-sync/}.
 *
 * Thread-safety : appels sur un {@link ExecutorService} mono-thread. Les
 * callbacks sont remontés sur le Looper principal via {@link Handler}.
 */
public class PersonalProgressApi {
    private static final String TAG = "PersonalProgressApi";
    private static final String BASE_URL = "https://hub.example";
    private static final String PATH_SYNC = "/api/personal-progress-sync/";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * The connect and read limits apply to each phase separately; the 60-second call limit caps
     * the whole exchange, including writing the body and reading the response.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int CALL_TIMEOUT_MS = 60_000;

    /**
     * A single-thread executor serialises every sync, reset and list call made on this instance;
     * its thread is a daemon, so it does not keep the process alive.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;

    /**
     * May be null; each operation then reports "no user token" instead of sending a request.
     */
    private final HubSessionManager session;

    /**
     * The context argument is not stored; only the session and the freshly built worker and
     * main-thread handler are kept.
     */
    public PersonalProgressApi(Context context, HubSessionManager session) {
        this.session = session;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PersonalProgressApi");
            t.setDaemon(true);
            return t;
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Both methods default to no-ops, so callers override only what they need; onError receives
     * httpCode 0 whenever no HTTP status exists (bad arguments, missing token, network or JSON
     * failure).
     */
    public interface SyncCallback {
        default void onSuccess() {}
        default void onError(int httpCode, String message) {}
    }

    /**
     * Pousse la version actuelle de la trace d'un fichier (au moins 2 points).
     */
    public void postRide(String fileKey,
                         String hubGpxId,
                         String fileName,
                         JSONArray gpsTrack,
                         long durationSAccumulated,
                         long firstCapturedAt,
                         long lastCapturedAt,
                         int threshold,
                         SyncCallback callback) {
        // Even this early rejection is posted to the main handler, so the callback never runs
        // synchronously inside postRide.
        if (fileKey == null || fileKey.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing file_key"));
            return;
        }
        // A track holding a single point is rejected here and no request is sent.
        if (gpsTrack == null || gpsTrack.length() < 2) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "gps_track needs >= 2 points"));
            return;
        }
        executor.execute(() -> {
            // The token is read on the worker thread at send time, so a login or logout between
            // the call and its turn in the queue is taken into account.
            final String token = session != null ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "sync");
                body.put("file_key", fileKey);
                // hub_gpx_id is left out when null or empty, whereas file_name is left out only
                // when null, so an empty name is still sent.
                if (hubGpxId != null && !hubGpxId.isEmpty()) {
                    body.put("hub_gpx_id", hubGpxId);
                }
                if (fileName != null) {
                    body.put("file_name", fileName);
                }
                body.put("gps_track", gpsTrack);
                body.put("duration_s_accumulated", durationSAccumulated);
                body.put("first_captured_at", firstCapturedAt);
                body.put("last_captured_at", lastCapturedAt);
                body.put("threshold", threshold);

                // doPost throws HttpFail for any non-2xx status; on success the response body is
                // only logged.
                String resp = doPost(body, token);
                Log.i("sigtrack", "[pp] ride sync OK — key=" + fileKey
                        + " pts=" + gpsTrack.length() + " resp=" + resp);
                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (HttpFail e) {
                // HttpFail carries the real status code and the server's "error" text when the
                // server provided one.
                if (callback != null) mainHandler.post(() -> callback.onError(e.code, e.message));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure"));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, "body build failed: " + e.getMessage()));
            }
        });
    }

    /** Supprime la ligne du serveur pour un fichier donné. */
    public void postReset(String fileKey, SyncCallback callback) {
        if (fileKey == null || fileKey.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing file_key"));
            return;
        }
        // Runs on the same worker as postRide, so a reset queued after a sync for the same key is
        // sent after it.
        executor.execute(() -> {
            final String token = session != null ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete");
                body.put("file_key", fileKey);
                doPost(body, token);
                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (HttpFail e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.code, e.message));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure"));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, "body build failed: " + e.getMessage()));
            }
        });
    }

    /**
     * DTO pour une ligne renvoyée par {@code action=list}.
     */
    public static class Row {
        /**
         * Each field falls back to a default (an empty string, 0, or 90 for threshold) when the
         * server omits it.
         */
        public String fileKey;
        public String hubGpxId;
        public String fileName;
        public int totalSamples;
        public int coveredCount;
        public double bestCoveragePct;
        public long durationSAccumulated;
        public long firstCapturedAt;
        public long lastCapturedAt;
        public long localCompletedAt;
        public int threshold;
        // Dernière position connue pour la trace. NaN si absente.
        public double lastPosLat = Double.NaN;
        public double lastPosLon = Double.NaN;
        public long lastPosTs = 0L;

        /**
         * All three parts must be present; a row with coordinates but a ts of 0 is treated as
         * having no last position.
         */
        public boolean hasLastPosition() {
            return lastPosTs > 0L && !Double.isNaN(lastPosLat) && !Double.isNaN(lastPosLon);
        }
    }

    /**
     * Unlike SyncCallback, onSuccess has no default and must be implemented.
     */
    public interface ListCallback {
        void onSuccess(List<Row> rows);
        default void onError(int httpCode, String message) {}
    }

    /**
     * Liste toutes les lignes de l'utilisateur. Un {@code file_key} fixe
     * est envoyé avec {@code action=list}.
     */
    public void listAll(ListCallback callback) {
        executor.execute(() -> {
            final String token = session != null ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list");
                // The same constant key is sent on every list call, because this request is not
                // about any single file.
                body.put("file_key", "list:_"); // valeur fixe

                String resp = doPost(body, token);
                JSONObject root = new JSONObject(resp);
                // A response without a "rows" array yields an empty list rather than an error; a
                // body that is not JSON at all fails in the line above and is reported as "parse
                // failed".
                JSONArray rows = root.optJSONArray("rows");
                List<Row> out = new ArrayList<>(rows != null ? rows.length() : 0);
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject r = rows.optJSONObject(i);
                        if (r == null) continue;
                        Row row = new Row();
                        row.fileKey = r.optString("file_key", "");
                        row.hubGpxId = r.optString("hub_gpx_id", "");
                        row.fileName = r.optString("file_name", "");
                        row.totalSamples = r.optInt("total_samples", 0);
                        row.coveredCount = r.optInt("covered_count", 0);
                        row.bestCoveragePct = r.optDouble("best_coverage_pct", 0.0);
                        row.durationSAccumulated = r.optLong("duration_s_accumulated", 0L);
                        row.firstCapturedAt = r.optLong("first_captured_at", 0L);
                        row.lastCapturedAt = r.optLong("last_captured_at", 0L);
                        row.localCompletedAt = r.optLong("local_completed_at", 0L);
                        // Rows without a threshold get 90 by default.
                        row.threshold = r.optInt("threshold", 90);
                        JSONObject lastPos = r.optJSONObject("last_position");
                        if (lastPos != null) {
                            row.lastPosLat = lastPos.optDouble("lat", Double.NaN);
                            row.lastPosLon = lastPos.optDouble("lon", Double.NaN);
                            row.lastPosTs = lastPos.optLong("ts", 0L);
                        }
                        // Rows whose file_key is missing or empty are dropped: if three rows
                        // arrive and one has no key, the callback receives two.
                        if (row.fileKey != null && !row.fileKey.isEmpty()) {
                            out.add(row);
                        }
                    }
                }
                if (callback != null) mainHandler.post(() -> callback.onSuccess(out));
            } catch (HttpFail e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.code, e.message));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure"));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() ->
                        callback.onError(0, "parse failed: " + e.getMessage()));
            }
        });
    }

    /**
     * Exécute un POST JSON sur {@code /api/personal-progress-sync/} et
     * retourne le body de la réponse.
     */
    private String doPost(JSONObject body, String token) throws IOException, HttpFail {
        // The body is serialised as UTF-8 JSON and the token travels in the X-User-Token header,
        // not in the body.
        RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(BASE_URL + PATH_SYNC)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                .addHeader("X-User-Token", token)
                .post(requestBody)
                .build();

        // A new client is built on each call from the shared builder, and its timeouts are
        // overridden with this class's values.
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        // try-with-resources closes the response on every path, including the HttpFail throw;
        // connection errors and timeouts escape as IOException.
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that a failure can still use the
            // server's error text.
            String respBody = response.body() != null ? response.body().string() : "";
            int code = response.code();
            // Every status, success or failure, is passed to the monitor before it is checked.
            LegacyServerAuthMonitor.recordResponse(code);
            // For example, a 401 with body {"error":"bad token"} becomes HttpFail(401, "bad
            // token"), while a 500 with a non-JSON body fails to parse and keeps "HTTP 500".
            if (code < 200 || code >= 300) {
                String msg = "HTTP " + code;
                if (!respBody.isEmpty()) {
                    try {
                        JSONObject err = new JSONObject(respBody);
                        String s = err.optString("error", "");
                        if (!s.isEmpty()) msg = s;
                    } catch (JSONException ignored) {}
                }
                throw new HttpFail(code, msg);
            }
            return respBody;
        }
    }

    /**
     * Callers read the code and message fields directly; getMessage() returns the combined "HTTP
     * code: message" string built by super.
     */
    private static final class HttpFail extends Exception {
        final int code;
        final String message;
        HttpFail(int code, String message) {
            super("HTTP " + code + ": " + message);
            this.code = code;
            this.message = message;
        }
    }
}
