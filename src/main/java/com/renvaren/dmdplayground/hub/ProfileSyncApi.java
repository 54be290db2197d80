package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the three profile sync endpoints. All callbacks are
 * delivered on the main looper via an internal {@link Handler}; HTTP
 * traffic itself runs on a daemon worker thread so the UI thread is
 * never blocked.
 *
 * Every call requires {@link HubSessionManager#getToken()} non-empty.
 * If the user isn't logged in, callbacks fire with
 * {@code "not logged in"} on the main thread.
 *
 * Three endpoints:
 *   - GET  /api/profile-version.php          (cheap version probe)
 *   - POST /api/profile-sync.php             (bulk bundle reconciliation)
 *   - GET/POST /api/profile-photo.php?slot=N (per-slot PNG download / upload)
 *
 * No retries; caller drives retry policy by re-invoking the same
 * method on the next event. {@link LegacyServerAuthMonitor} is fed
 * the raw HTTP code from every response.
 */
public class ProfileSyncApi {

    private static final String TAG = "ProfileSyncApi";
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");
    private static final MediaType PNG_MEDIA_TYPE = MediaType.get("image/png");

    /** Host base for the profile API. */
    private static final String BASE_URL = "https://app.hub-server.example";

    private static final String PATH_VERSION = "/api/profile-version.php";
    private static final String PATH_SYNC    = "/api/profile-sync.php";
    private static final String PATH_PHOTO   = "/api/profile-photo.php";

    /** 15 s connect, 30 s read for the JSON endpoints. */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** Photo transfers get a longer read window. */
    private static final int PHOTO_READ_TIMEOUT_MS = 60_000;
    private static final int CALL_TIMEOUT_MS = 60_000;

    private final HubSessionManager session;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public ProfileSyncApi(Context context, HubSessionManager session) {
        this.session = session;
        // Single worker thread, so requests run one at a time in submission order and a later call
        // never overtakes an earlier one. The thread is a daemon, so it does not keep the process
        // alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ProfileSyncApi");
            t.setDaemon(true);
            return t;
        });
        // Callbacks are posted to the main looper whichever thread called the public method.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Public callback for {@link #fetchVersion(VersionCallback)}. */
    public interface VersionCallback {
        /**
         * On failure, version is -1 and error is non-null. On success, error is null, and a 2xx
         * body without "version" gives 0.
         */
        void onResult(long version, String error);
    }

    /** Public callback for {@link #syncBundles(long, java.util.List, SyncCallback)}. */
    public interface SyncCallback {
        void onSuccess(SyncResult result);
        void onFailure(String error);
    }

    /** Public callback for {@link #uploadPhoto(int, java.io.File, PhotoUploadCallback)}. */
    public interface PhotoUploadCallback {
        void onSuccess(String photoSig);
        void onFailure(String error);
    }

    /**
     * Public result of a successful sync POST.
     *
     *  - `version`     — the server's current profile version.
     *  - `serverSlots` — bundle list returned by the server.
     *
     * HTTP-level failures go to the failure callback; this type only
     * carries successful payloads.
     */
    public static final class SyncResult {
        public final long version;
        public final List<JSONObject> serverSlots;

        public SyncResult(long version, List<JSONObject> serverSlots) {
            this.version = version;
            this.serverSlots = serverSlots;
        }
    }

    /** Public callback for {@link #downloadPhoto(int, PhotoDownloadCallback)}. */
    public interface PhotoDownloadCallback {
        /** @param pngBytes empty bytes array ⇒ 404, server has no photo
         *                  for this slot. */
        void onSuccess(byte[] pngBytes);
        void onFailure(String error);
    }

    /**
     * GET /api/profile-version.php
     * Cheap probe — caller can skip sync if the returned version equals
     * the last value seen.
     */
    public void fetchVersion(VersionCallback callback) {
        executor.execute(() -> {
            // The token is read when the task runs, not when it is queued. A logout while the task
            // waits in the queue therefore yields "not logged in".
            String token = session.getToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onResult(-1L, "not logged in"));
                return;
            }

            try {
                Request request = newGetBuilder(PATH_VERSION, token).build();
                try (Response response = newHttpClient(
                        CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).newCall(request).execute()) {
                    int code = response.code();
                    // Recorded before the status check, so failure codes reach the monitor too.
                    LegacyServerAuthMonitor.recordResponse(code);
                    // The body is read inside try-with-resources, and closing the Response
                    // releases the connection. A missing body becomes "", so errorEnvelope returns
                    // "HTTP <code>".
                    String body = (response.body() != null) ? response.body().string() : "";

                    if (code < 200 || code >= 300) {
                        String error = errorEnvelope(body, code);
                        mainHandler.post(() -> callback.onResult(-1L, error));
                        return;
                    }

                    // A 2xx body that is not a JSON object throws JSONException, which the catch
                    // below reports as a failure.
                    JSONObject json = new JSONObject(body);
                    long version = json.optLong("version", 0L);
                    mainHandler.post(() -> callback.onResult(version, null));
                }
            } catch (Exception e) {
                // This catch covers IO errors, timeouts and JSON parse errors. The text has the
                // form "<SimpleName>: <message>", e.g. "SocketTimeoutException: timeout".
                String failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w(TAG, "fetchVersion failed — " + failure);
                mainHandler.post(() -> callback.onResult(-1L, failure));
            }
        });
    }

    /**
     * POST /api/profile-sync.php
     *
     * Hub caller passes its pre-encoded local bundle list — this POST
     * is pure transport.
     *   1. builds the JSON body from `lastSeenVersion` and the supplied
     *      `slots` list
     *   2. POSTs, parses the response
     *   3. returns version + serverSlots via the callback.
     *
     * @param lastSeenVersion version the caller last saw committed
     * @param slots           local bundle list — one JSONObject per slot
     * @param callback        main-thread callback with the result.
     */
    public void syncBundles(long lastSeenVersion,
                             List<JSONObject> slots,
                             SyncCallback callback) {
        executor.execute(() -> {
            String token = session.getToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onFailure("not logged in"));
                return;
            }

            try {
                JSONObject request = new JSONObject();
                request.put("lastSeenVersion", lastSeenVersion);

                JSONArray slotsArr = new JSONArray();
                // Bundles are put as given. A null list throws NullPointerException, which is
                // reported through onFailure.
                for (JSONObject bundle : slots) {
                    slotsArr.put(bundle);
                }
                request.put("slots", slotsArr);

                RequestBody body = RequestBody.create(request.toString(), JSON_MEDIA_TYPE);
                Request req = newPostBuilder(PATH_SYNC, token)
                        .post(body)
                        .build();

                try (Response response = newHttpClient(
                        CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).newCall(req).execute()) {
                    int code = response.code();
                    LegacyServerAuthMonitor.recordResponse(code);
                    String bodyStr = (response.body() != null) ? response.body().string() : "";

                    if (code < 200 || code >= 300) {
                        String error = errorEnvelope(bodyStr, code);
                        mainHandler.post(() -> callback.onFailure(error));
                        return;
                    }

                    JSONObject resp = new JSONObject(bodyStr);
                    long version = resp.optLong("version", 0L);
                    // A missing "slots" gives an empty list. Non-object entries are dropped, so
                    // serverSlots can be shorter than the server's array.
                    JSONArray serverSlotsArr = resp.optJSONArray("slots");
                    List<JSONObject> serverSlots = new ArrayList<>();
                    if (serverSlotsArr != null) {
                        for (int i = 0; i < serverSlotsArr.length(); i++) {
                            JSONObject s = serverSlotsArr.optJSONObject(i);
                            if (s != null) serverSlots.add(s);
                        }
                    }

                    SyncResult result = new SyncResult(version, serverSlots);
                    mainHandler.post(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                String failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w(TAG, "syncBundles failed — " + failure);
                mainHandler.post(() -> callback.onFailure(failure));
            }
        });
    }

    /**
     * POST /api/profile-photo.php?slot=N with raw `image/png` body.
     *
     * A missing or empty file fails synchronously on the calling thread.
     *
     * @param slot     profile slot number
     * @param pngFile  source PNG on disk
     * @param callback main-thread success/failure callback
     */
    public void uploadPhoto(int slot, File pngFile, PhotoUploadCallback callback) {
        // This check runs on the caller's thread, so this onFailure fires synchronously there, not
        // through the main handler. A nonexistent file also reports length 0.
        if (!pngFile.exists() || pngFile.length() == 0) {
            callback.onFailure("photo file missing or empty");
            return;
        }
        executor.execute(() -> {
            String token = session.getToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onFailure("not logged in"));
                return;
            }

            try {
                // Read the whole PNG into memory for the request body.
                byte[] bytes;
                int len = (int) pngFile.length();
                bytes = new byte[len];
                try (FileInputStream fis = new FileInputStream(pngFile)) {
                    // A single read must fill the buffer. Any shorter count, e.g. a file truncated
                    // after the length check, fails instead of sending a partial PNG.
                    int read = fis.read(bytes);
                    if (read != len) {
                        mainHandler.post(() -> callback.onFailure("short read on photo file"));
                        return;
                    }
                }
                RequestBody body = RequestBody.create(bytes, PNG_MEDIA_TYPE);

                // Same headers as newPostBuilder, with the slot appended as a query parameter.
                Request request = new Request.Builder()
                        .url(BASE_URL + PATH_PHOTO + "?slot=" + slot)
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .post(body)
                        .build();

                // Photo calls get a 60 s read timeout, but the 60 s call timeout in newHttpClient
                // caps the whole exchange, connect included.
                try (Response response = newHttpClient(
                        CONNECT_TIMEOUT_MS, PHOTO_READ_TIMEOUT_MS).newCall(request).execute()) {
                    int code = response.code();
                    LegacyServerAuthMonitor.recordResponse(code);
                    String responseBody = (response.body() != null) ? response.body().string() : "";

                    if (code < 200 || code >= 300) {
                        String error = errorEnvelope(responseBody, code);
                        mainHandler.post(() -> callback.onFailure(error));
                        return;
                    }

                    JSONObject json = new JSONObject(responseBody);
                    // A 2xx body without "photoSig" delivers "" to onSuccess, not a failure.
                    String photoSig = json.optString("photoSig", "");
                    mainHandler.post(() -> callback.onSuccess(photoSig));
                }
            } catch (Exception e) {
                String failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w(TAG, "uploadPhoto(" + slot + ") failed — " + failure);
                mainHandler.post(() -> callback.onFailure(failure));
            }
        });
    }

    /**
     * GET /api/profile-photo.php?slot=N
     * Returns raw PNG bytes via callback on the main thread.
     *
     * A 404 response is turned into a zero-length success (empty
     * `pngBytes` array) meaning "no photo on the server for this slot",
     * so callers can branch on emptiness without inspecting HTTP codes.
     */
    public void downloadPhoto(int slot, PhotoDownloadCallback callback) {
        executor.execute(() -> {
            String token = session.getToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onFailure("not logged in"));
                return;
            }

            try {
                Request request = new Request.Builder()
                        .url(BASE_URL + PATH_PHOTO + "?slot=" + slot)
                        .addHeader("Accept", "image/png")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .get()
                        .build();

                try (Response response = newHttpClient(
                        CONNECT_TIMEOUT_MS, PHOTO_READ_TIMEOUT_MS).newCall(request).execute()) {
                    int code = response.code();
                    LegacyServerAuthMonitor.recordResponse(code);

                    // Checked before the 2xx test, since a 404 would otherwise be reported as a
                    // failure.
                    if (code == 404) {
                        // Server has no photo for this slot — empty success
                        // so callers can distinguish from a real error.
                        mainHandler.post(() -> callback.onSuccess(new byte[0]));
                        return;
                    }
                    // Failure text here is only "HTTP <code>"; the body is not parsed for an error
                    // message.
                    if (code < 200 || code >= 300 || response.body() == null) {
                        String msg = "HTTP " + code;
                        mainHandler.post(() -> callback.onFailure(msg));
                        return;
                    }
                    // bytes() loads the whole body into memory before the response is closed.
                    byte[] body = response.body().bytes();
                    mainHandler.post(() -> callback.onSuccess(body));
                }
            } catch (Exception e) {
                String failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w(TAG, "downloadPhoto(" + slot + ") failed — " + failure);
                mainHandler.post(() -> callback.onFailure(failure));
            }
        });
    }

    // --------------------------------------------------------------------
    // internals
    // --------------------------------------------------------------------

    private Request.Builder newGetBuilder(String path, String token) {
        return new Request.Builder()
                .url(BASE_URL + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                .addHeader("Authorization", "Bearer " + token)
                .get();
    }

    /**
     * No method is set here. Callers must add post(...) before build(); otherwise OkHttp builds a
     * GET.
     */
    private Request.Builder newPostBuilder(String path, String token) {
        return new Request.Builder()
                .url(BASE_URL + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                .addHeader("Authorization", "Bearer " + token);
    }

    /**
     * Each request gets a new client built from HubHttpClient's builder. The call timeout bounds
     * the full call at 60 s whatever connectMs and readMs are.
     */
    private okhttp3.OkHttpClient newHttpClient(int connectMs, int readMs) {
        return HubHttpClient.newBuilder()
                .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(readMs, TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Extract `{"error":"…"}` → `"…"`; fall back to a
     * status-code-only string when the body isn't parseable or has no error.
     */
    private static String errorEnvelope(String body, int code) {
        // An empty body, a non-JSON body, or a missing or empty "error" all give "HTTP <code>",
        // e.g. "HTTP 500".
        if (body == null || body.isEmpty()) return "HTTP " + code;
        try {
            JSONObject json = new JSONObject(body);
            String err = json.optString("error", "");
            if (!err.isEmpty()) return err;
        } catch (JSONException ignore) {
            // fall through to status-only fallback
        }
        return "HTTP " + code;
    }
}
