package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the profile settings catalog to the hub. The catalog is sent once per
 * catalog version, and again under the same version only when its content hash
 * changes. Uploads run on a dedicated single-threaded daemon executor.
 *
 * <h3>Skip rules</h3>
 * <ul>
 *   <li>Already uploaded at this version with an unchanged content hash.</li>
 *   <li>Not logged in, or no bearer token.</li>
 *   <li>Non-2xx response, transport failure or a response without
 *       {@code "accepted":true}: the cache is not updated, so a later check retries.</li>
 * </ul>
 */
public final class SettingsCatalogUploader {

    /**
     * Only used as the log tag.
     */
    private static final String TAG = "ProfileCatalogUp";

    private static final String PREFS                    = "profile_settings_catalog_uploader";
    private static final String K_UPLOADED_VERSION       = "last_uploaded_version_code";
    /** SHA-256 content signature of the catalog payload last accepted by the server. */
    private static final String K_UPLOADED_HASH          = "last_uploaded_content_hash";

    private static final int CALL_TIMEOUT_MS    = 60_000;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final String PATH = "/api/profile-settings-catalog.php";
    private static final int READ_TIMEOUT_MS    = 30_000; /* 30s */

    private static final String BASE_URL = "https://app.profile-hub.example";

    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    private final Context appContext;
    private final ExecutorService executor;
    private final HubSessionManager session;

    /**
     * Keeps the application context, so the uploader never holds a dialog or activity context. The
     * single daemon thread runs uploads one at a time and does not keep the process alive.
     */
    public SettingsCatalogUploader(Context context, HubSessionManager session) {
        this.appContext = context.getApplicationContext();
        this.session = session;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SettingsCatalogUp");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Uploads when the stored catalog version differs from the current one, or
     * when the catalog content hash changed under the same version.
     */
    public void uploadIfNeeded(String reason) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The stored version defaults to 0. A fresh install or a reset cache therefore differs
        // from this value and takes the upload path without hashing first.
        int currentVersion = 77;
        int uploadedVersion = prefs.getInt(K_UPLOADED_VERSION, 0);

        // On a version change the hash is not computed here, because doUpload builds and hashes
        // the catalog itself.
        if (uploadedVersion != currentVersion) {
            if (!session.isLoggedIn()) {
                Log.d(TAG, "uploadIfNeeded(" + reason + "): skipped — not logged in");
                return;
            }
            // The task is queued, not deduplicated: two calls made before the first upload
            // finishes queue two uploads.
            executor.execute(() -> doUpload(reason, currentVersion, prefs));
            return;
        }

        /* Version unchanged: hash the current catalog to see whether its content changed. */
        final String currentHash;
        final String uploadedHash;
        // This catch covers both a catalog build failure and a missing SHA-256 provider. In either
        // case nothing is uploaded and nothing is stored.
        try {
            String currentJson = SettingsCatalog.toJson(appContext).toString();
            currentHash  = sha256Hex(currentJson);
            uploadedHash = prefs.getString(K_UPLOADED_HASH, "");
        } catch (Exception e) {
            Log.e(TAG, "uploadIfNeeded(" + reason + "): catalog build/hash failed", e);
            return;
        }

        if (currentHash.equals(uploadedHash)) {
            Log.d(TAG, "uploadIfNeeded(" + reason + "): already up to date (stored=" + uploadedVersion +
                    ", current=" + currentVersion + ", hash unchanged)");
            return;
        }
        // The login check comes after the hash comparison, so an unchanged catalog logs "up to
        // date" even when logged out.
        if (!session.isLoggedIn()) {
            Log.d(TAG, "uploadIfNeeded(" + reason + "): content changed but skipped — not logged in");
            return;
        }
        Log.i(TAG, "uploadIfNeeded(" + reason + "): catalog content changed under v" + currentVersion + " — re-uploading");
        executor.execute(() -> doUpload(reason, currentVersion, prefs));
    }

    /** Lowercase hex SHA-256 of {@code input} (UTF-8). Used to detect catalog drift. */
    private static String sha256Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // "& 0xff" turns the signed byte into 0..255, so -1 prints as "ff" and not as a
            // negative number. "%02x" pads to two digits, so 32 digest bytes give 64 characters.
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private void doUpload(String reason, int versionCode, SharedPreferences prefs) {
        String token = session.getToken();
        // The token is read when the task runs, so a logout between queueing and running makes the
        // upload abort.
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "doUpload(" + reason + "): aborted — no token");
            return;
        }

        String payloadJson;
        String payloadHash;
        try {
            // The catalog is rebuilt here instead of reusing the caller's hash, so the stored hash
            // always matches the bytes actually sent.
            payloadJson = SettingsCatalog.toJson(appContext).toString();
            payloadHash = sha256Hex(payloadJson);
        } catch (Exception e) {
            Log.e(TAG, "doUpload(" + reason + "): catalog build failed", e);
            return;
        }

        try {
            Request req = new Request.Builder()
                    .url(BASE_URL + PATH)
                    .addHeader("Accept",        "application/json")
                    .addHeader("User-Agent",    "DMD-Playground-Android/1.0")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(RequestBody.create(payloadJson, JSON_MEDIA))
                    .build();

            // These per-call timeouts apply to this upload: 15s to connect, 30s per read, and at
            // most 60s for the whole call.
            OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout   (READ_TIMEOUT_MS,    TimeUnit.MILLISECONDS)
                    .callTimeout   (CALL_TIMEOUT_MS,    TimeUnit.MILLISECONDS)
                    .build();

            // try-with-resources closes the response even on the early return below.
            try (Response res = client.newCall(req).execute()) {
                int code = res.code();
                String body = (res.body() != null) ? res.body().string() : "";
                if (code >= 200 && code < 300) {
                    /* Only an explicit acceptance updates the cache; otherwise
                     * a later check retries the upload. */
                    if (body.contains("\"accepted\":true")) {
                        // Version and hash are written in one edit so they stay paired. apply()
                        // persists asynchronously.
                        prefs.edit()
                                .putInt(K_UPLOADED_VERSION, versionCode)
                                .putString(K_UPLOADED_HASH, payloadHash)
                                .apply();
                        Log.i(TAG, "doUpload(" + reason + "): catalog v" + versionCode + " accepted");
                    } else {
                        Log.d(TAG, "doUpload(" + reason + "): no-op — server has equal or newer catalog (will retry next launch)");
                    }
                    return;
                }
                Log.w(TAG, "doUpload(" + reason + "): HTTP " + code + " — body=" + body);
                /* Cache left untouched so the upload is retried later. */
            }
        } catch (IOException e) {
            Log.w(TAG, "doUpload(" + reason + "): transport error: " + e.getMessage());
            /* Cache left untouched so the upload is retried later. */
        }
    }

    /** Debug-only: clear the stored version and hash so the next check uploads again. */
    public void resetForDebug() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With both keys removed, the next uploadIfNeeded sees version 0 and uploads again.
        prefs.edit()
                .remove(K_UPLOADED_VERSION)
                .remove(K_UPLOADED_HASH)
                .apply();
    }
}
