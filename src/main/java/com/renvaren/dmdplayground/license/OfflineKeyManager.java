/*
 * Binds a license key to this device through three JSON POST calls (activate, verify, release) and
 * keeps the key and product info in SharedPreferences between runs. Each public call checks its
 * precondition on the calling thread, then runs the request on one shared background thread and
 * posts every callback to the main looper. postJson does the HTTP exchange for all three calls,
 * putFingerprintExtras adds the device-id scheme fields to each body, and the mask and redact
 * helpers shorten identifiers before anything is logged. A successful activate writes all stored
 * fields, an invalid verify or a successful release wipes them, and network failures leave them
 * untouched.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline license-key flow, bound to this device.
 *
 * Three calls into a license-issuing back-end:
 *
 *   activate(key, email, cb)  — first-time binding. Stores the key locally.
 *   verify(force, cb)         — periodic re-check (24h backoff by default).
 *   release(cb)               — return a key from this device.
 *
 * Each request body also carries a `device_id_scheme: "v2"` field plus
 * an optional `legacy_device_id` — see
 * {@link DeviceFingerprint#legacy(Context)}.
 *
 * State is persisted to SharedPreferences so the user doesn't need to
 * re-enter the key on every cold start.
 */
public class OfflineKeyManager {

    private static final String TAG = "OfflineKeyManager";
    private static final String DEBUG_TAG = "LicenseDebug";
    /**
     * The three endpoints differ only in the action query parameter, and postJson sends the same
     * kind of JSON body to each.
     */
    private static final String ACTIVATE_URL = "https://licensing.example/api/license.php?action=activate";
    private static final String VERIFY_URL   = "https://licensing.example/api/license.php?action=verify";
    private static final String RELEASE_URL  = "https://licensing.example/api/license.php?action=release";

    /**
     * All five entries live in one preferences file, and clearLocalState removes exactly these
     * five, so any other entries in the same file survive a wipe.
     */
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_KEY = "license_offline_key";
    private static final String PREF_PRODUCT_ID = "license_offline_product_id";
    private static final String PREF_PRODUCT_NAME = "license_offline_product_name";
    private static final String PREF_ACTIVATED_AT = "license_offline_activated_at";
    private static final String PREF_LAST_VERIFIED = "license_offline_last_verified";

    /** Minimum interval between non-forced verifications. */
    private static final long VERIFY_BACKOFF_MS = 24L * 60L * 60L * 1000L; // 24 hours

    /**
     * A timeout surfaces as an exception from postJson, which lands in the caller's catch block
     * and reaches onError without changing stored state.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Static and single-threaded, so requests from every instance run one after another in
     * submission order and never overlap.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();

    public enum RejectReason {
        KEY_NOT_FOUND,
        KEY_REJECTED,
        KEY_BOUND_TO_OTHER_DEVICE,
        DEVICE_NOT_ELIGIBLE,
        DEVICE_MISMATCH,
        RELEASED,
        EXPIRED,
        UNKNOWN_PRODUCT,
        /** Server reports its upstream license service is unavailable. */
        UPSTREAM_UNAVAILABLE,
        /** Catch-all for unknown or missing error codes. */
        SERVER_ERROR;

        /**
         * A null code and any unrecognised code map to SERVER_ERROR. The String switch is
         * case-sensitive, so "expired" gives EXPIRED but "EXPIRED" gives SERVER_ERROR.
         */
        static RejectReason fromString(String s) {
            if (s == null) return SERVER_ERROR;
            switch (s) {
                case "key_not_found":              return KEY_NOT_FOUND;
                case "key_rejected":               return KEY_REJECTED;
                case "key_bound_to_other_device":  return KEY_BOUND_TO_OTHER_DEVICE;
                case "device_not_eligible":        return DEVICE_NOT_ELIGIBLE;
                case "device_mismatch":            return DEVICE_MISMATCH;
                case "released":                   return RELEASED;
                case "expired":                    return EXPIRED;
                case "unknown_product":            return UNKNOWN_PRODUCT;
                case "lmfwc_unavailable":          return UPSTREAM_UNAVAILABLE;
                default:                           return SERVER_ERROR;
            }
        }
    }

    /**
     * Each activate call ends in exactly one of these, posted to the main thread: onError for an
     * empty key or an exception, onSuccess or onReject otherwise.
     */
    public interface ActivateCallback {
        void onSuccess(String productId, String productName);
        void onReject(RejectReason reason, String detail);
        void onError(String message);
    }

    /**
     * onValid can come from the cached preferences without any request when the backoff window has
     * not passed.
     */
    public interface VerifyCallback {
        void onValid(String productId, String productName);
        void onInvalid(RejectReason reason);
        void onError(String message);
    }

    public interface ReleaseCallback {
        void onSuccess();
        void onError(String message);
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Callbacks are posted here so they run on the UI thread whichever thread called in, and even
     * the early-exit cases are delivered asynchronously.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeping the application context means a manager that outlives the caller's Activity does not
     * hold on to that Activity.
     */
    public OfflineKeyManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "Active" only means a non-empty key is stored; it says nothing about whether the server
     * still accepts it.
     */
    public boolean hasActiveKey() {
        return !getKey().isEmpty();
    }

    /**
     * Getters return the empty string when an entry is absent, which is what hasActiveKey and
     * getMaskedKey rely on.
     */
    public String getKey() { return prefs.getString(PREF_KEY, ""); }
    public String getProductId() { return prefs.getString(PREF_PRODUCT_ID, ""); }
    public String getProductName() { return prefs.getString(PREF_PRODUCT_NAME, ""); }
    /**
     * Holds whatever string the server sent as activated_at, or a device-clock ISO-8601 instant
     * when the response lacked it.
     */
    public String getActivatedAt() { return prefs.getString(PREF_ACTIVATED_AT, ""); }

    /** Returns the key as bullet-masked plus the last 4 characters. */
    public String getMaskedKey() {
        // Keys shorter than 4 characters come back unmasked, including the empty string when none
        // is stored. For example, "ABCD-1234-WXYZ" becomes three groups of four bullets followed
        // by "WXYZ".
        String k = getKey();
        if (k.length() < 4) return k;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) sb.append("\u2022\u2022\u2022\u2022 ");
        sb.append(k.substring(k.length() - 4));
        return sb.toString();
    }

    /** Wipes the persisted key + product info. No server call. */
    public void clearLocalState() {
        // apply() updates the in-memory view at once and writes to disk later, so hasActiveKey is
        // already false when this returns.
        prefs.edit()
             .remove(PREF_KEY)
             .remove(PREF_PRODUCT_ID)
             .remove(PREF_PRODUCT_NAME)
             .remove(PREF_ACTIVATED_AT)
             .remove(PREF_LAST_VERIFIED)
             .apply();
    }

    /**
     * Activate this device with the given key. On success, persists the key
     * + product info locally and notifies the callback on the main thread.
     *
     * @param key   The offline key as the user typed it (whitespace trimmed,
     *              uppercased automatically).
     * @param email Optional e-mail sent along with the activation.
     */
    public void activate(String key, String email, ActivateCallback cb) {
        // Normalising before the empty check makes a key of only spaces count as empty; for
        // example, " abcd-12 " is sent as "ABCD-12".
        final String normalized = key == null ? "" : key.trim().toUpperCase();
        if (normalized.isEmpty()) {
            // Empty key never touches the network.
            Log.w(DEBUG_TAG, "activate: rejected (empty key) — early exit before network");
            // Posting instead of calling directly keeps delivery asynchronous and on the main
            // thread, the same as for the network outcomes.
            mainHandler.post(() -> cb.onError("Please enter a license key."));
            return;
        }
        Log.i(DEBUG_TAG, "activate: starting"
                + " key=" + maskKey(normalized)
                + " device_id=" + maskDeviceId(DeviceFingerprint.get(context))
                + " device_label=\"" + DeviceFingerprint.label(context) + "\""
                + " user_email=" + (email != null && !email.isEmpty() ? email : "<none>"));
        // Network I/O cannot run on Android's main thread, so the whole request and the preference
        // writes happen on the IO executor.
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", normalized);
                body.put("device_id", DeviceFingerprint.get(context));
                body.put("device_label", DeviceFingerprint.label(context));
                putFingerprintExtras(body);
                if (email != null && !email.isEmpty()) body.put("user_email", email);

                JSONObject res = postJson(ACTIVATE_URL, body);
                // A missing or false "success" field is treated as a rejection, not an error.
                if (res.optBoolean("success", false)) {
                    Log.i(DEBUG_TAG, "activate: SUCCESS"
                            + " product_id=" + res.optString("product_id", "?")
                            + " product_name=\"" + res.optString("product_name", "?") + "\""
                            + (res.optBoolean("already_bound_to_this_device", false)
                                    ? " (idempotent re-activation)" : " (fresh activation)"));
                    final String productId = res.optString("product_id", "");
                    final String productName = res.optString("product_name", "");
                    // Uses the device clock when the server omits activated_at.
                    final String activatedAt = res.optString("activated_at",
                            Instant.now().toString());
                    // Recording last-verified here means a verify(false) within 24 hours of
                    // activation answers from cache without a request.
                    prefs.edit()
                         .putString(PREF_KEY, normalized)
                         .putString(PREF_PRODUCT_ID, productId)
                         .putString(PREF_PRODUCT_NAME, productName)
                         .putString(PREF_ACTIVATED_AT, activatedAt)
                         .putLong(PREF_LAST_VERIFIED, System.currentTimeMillis())
                         .apply();
                    mainHandler.post(() -> cb.onSuccess(productId, productName));
                } else {
                    // A response with no error code defaults to "key_rejected", giving
                    // KEY_REJECTED. verify instead defaults to "server_error", which gives
                    // SERVER_ERROR.
                    final String err = res.optString("error", "key_rejected");
                    String detail = res.optString("detail", "");
                    // For these two codes the detail passed to onReject is replaced by a label
                    // field: the bound device's label (default "another device") or the eligible
                    // label (default empty). Every other code keeps "detail".
                    if (err.equals("key_bound_to_other_device")) {
                        detail = res.optString("current_device_label", "another device");
                    } else if (err.equals("device_not_eligible")) {
                        detail = res.optString("eligible_label", "");
                    }
                    final RejectReason reason = RejectReason.fromString(err);
                    Log.w(DEBUG_TAG, "activate: REJECTED error=" + err
                            + " reason=" + reason + " detail=\"" + detail + "\"");
                    // detail is reassigned above, so the lambda needs this effectively final copy.
                    final String finalDetail = detail;
                    mainHandler.post(() -> cb.onReject(reason, finalDetail));
                }
            } catch (Exception e) {
                // Any exception ends here, whether from I/O, a timeout or a response body that is
                // not JSON. Nothing is persisted.
                Log.w(DEBUG_TAG, "activate: NETWORK ERROR — " + e.getClass().getSimpleName()
                        + ": " + e.getMessage());
                Log.w(TAG, "activate failed: " + e.getMessage(), e);
                // getMessage() can be null, so a fixed text keeps the callback argument non-null.
                final String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * Re-check the currently-stored key for revocation / mismatch. Skipped
     * (cb.onValid called immediately) if the last verification was within
     * the backoff window unless {@code force=true}.
     */
    public void verify(boolean force, VerifyCallback cb) {
        // With no stored key, verify reports KEY_NOT_FOUND without a request, still through the
        // main handler.
        if (!hasActiveKey()) {
            Log.i(DEBUG_TAG, "verify: skipped (no active key on this device)");
            mainHandler.post(() -> cb.onInvalid(RejectReason.KEY_NOT_FOUND));
            return;
        }
        if (!force) {
            // The default of 0 makes a missing timestamp look very old, so the backoff cannot hit.
            // A check 23 hours ago (82,800,000 ms) is under 86,400,000 ms and returns cached; one
            // 25 hours ago goes to the network.
            long last = prefs.getLong(PREF_LAST_VERIFIED, 0L);
            final long ageMs = System.currentTimeMillis() - last;
            if (ageMs < VERIFY_BACKOFF_MS) {
                Log.i(DEBUG_TAG, "verify: backoff hit (last check " + (ageMs / 60_000L)
                        + " min ago, backoff is " + (VERIFY_BACKOFF_MS / 60_000L)
                        + " min) — returning cached valid");
                // The cached answer reads product info from preferences, not from any server
                // response.
                mainHandler.post(() -> cb.onValid(getProductId(), getProductName()));
                return;
            }
        }

        // The key is read on the calling thread, so the task sends the key that existed when the
        // checks passed.
        final String key = getKey();
        Log.i(DEBUG_TAG, "verify: starting key=" + maskKey(key)
                + " device_id=" + maskDeviceId(DeviceFingerprint.get(context))
                + " force=" + force);
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", key);
                body.put("device_id", DeviceFingerprint.get(context));
                putFingerprintExtras(body);

                JSONObject res = postJson(VERIFY_URL, body);
                // Only an explicit "valid": true counts. An HTTP 500 whose JSON body has no
                // "valid" field still parses, falls into the invalid branch and wipes local state.
                if (res.optBoolean("valid", false)) {
                    // The stored values are the fallback when the server omits product fields, so
                    // an empty reply field list keeps the previous product.
                    final String productId = res.optString("product_id", getProductId());
                    final String productName = res.optString("product_name", getProductName());
                    Log.i(DEBUG_TAG, "verify: VALID product_id=" + productId);
                    prefs.edit()
                         .putString(PREF_PRODUCT_ID, productId)
                         .putString(PREF_PRODUCT_NAME, productName)
                         .putLong(PREF_LAST_VERIFIED, System.currentTimeMillis())
                         .apply();
                    mainHandler.post(() -> cb.onValid(productId, productName));
                } else {
                    final String err = res.optString("error", "server_error");
                    final RejectReason reason = RejectReason.fromString(err);
                    Log.w(DEBUG_TAG, "verify: INVALID — server says \"" + err + "\""
                            + " (reason=" + reason + ") — wiping local state");
                    // Hard failure — wipe the local copy.
                    clearLocalState();
                    // clearLocalState runs before the callback is posted, so the callback already
                    // sees hasActiveKey() as false.
                    mainHandler.post(() -> cb.onInvalid(reason));
                }
            } catch (Exception e) {
                // Transient failure — keep cached state, just don't update
                // last-verified.
                Log.w(DEBUG_TAG, "verify: NETWORK ERROR — keeping cached state — "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w(TAG, "verify failed: " + e.getMessage(), e);
                // No timestamp is written on this path, so the next non-forced verify tries the
                // network again.
                final String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * Release the stored key from this device. Wipes local state on success.
     */
    public void release(ReleaseCallback cb) {
        // Without a stored key there is nothing to release, so the callback gets an error and no
        // request is sent.
        if (!hasActiveKey()) {
            Log.w(DEBUG_TAG, "release: refused — no active key on this device");
            mainHandler.post(() -> cb.onError("No active license key on this device."));
            return;
        }
        final String key = getKey();
        Log.i(DEBUG_TAG, "release: starting key=" + maskKey(key)
                + " device_id=" + maskDeviceId(DeviceFingerprint.get(context)));
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", key);
                body.put("device_id", DeviceFingerprint.get(context));
                putFingerprintExtras(body);

                JSONObject res = postJson(RELEASE_URL, body);
                // Local state is cleared only on an explicit success; on a rejection the key stays
                // stored and the message carries the server's error code.
                if (res.optBoolean("success", false)) {
                    Log.i(DEBUG_TAG, "release: SUCCESS — local state cleared");
                    clearLocalState();
                    mainHandler.post(cb::onSuccess);
                } else {
                    final String err = res.optString("error", "server_error");
                    Log.w(DEBUG_TAG, "release: REJECTED — server says \"" + err + "\"");
                    mainHandler.post(() -> cb.onError("Release rejected: " + err));
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "release: NETWORK ERROR — "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w(TAG, "release failed: " + e.getMessage(), e);
                final String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * POST a JSON body to one of the offline-key endpoints and parse the
     * response. Logs the redacted request and the status, elapsed time and
     * (truncated) response body.
     */
    private static JSONObject postJson(String urlStr, JSONObject body)
            throws IOException, JSONException {
        // Wall-clock milliseconds, used only to log the elapsed time of the exchange.
        final long startNs = System.currentTimeMillis();
        Log.d(DEBUG_TAG, "HTTP →  POST " + urlStr
                + "  body=" + redactBody(body));
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Output must be enabled before getOutputStream can send the request body.
            conn.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            // For status 400 and above getInputStream would throw, so the error stream is read
            // instead and the server's JSON error body still reaches the caller. A null error
            // stream leaves the text empty, and new JSONObject("") then throws a JSONException.
            int code = conn.getResponseCode();
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            final long elapsedMs = System.currentTimeMillis() - startNs;
            final String bodyStr = sb.toString();
            // Only the first 500 characters of the response are logged; the full text is still
            // parsed below.
            Log.d(DEBUG_TAG, "HTTP ←  " + code + " in " + elapsedMs + "ms"
                    + "  body=" + (bodyStr.length() > 500
                            ? bodyStr.substring(0, 500) + "…(truncated)"
                            : bodyStr));
            return new JSONObject(bodyStr);
        } finally {
            // In finally, so the connection is released on both a normal return and an exception.
            conn.disconnect();
        }
    }

    // ─── Device fingerprint scheme helpers ──────────────────────────────────

    /**
     * Annotate the request body with the device-id scheme and, when
     * available, the legacy fingerprint for this device.
     */
    private void putFingerprintExtras(JSONObject body) throws JSONException {
        // Every request body gets scheme "v2"; the legacy id is added only when DeviceFingerprint
        // returns a non-empty one.
        body.put("device_id_scheme", "v2");
        String legacy = DeviceFingerprint.legacy(context);
        if (!legacy.isEmpty()) {
            body.put("legacy_device_id", legacy);
        }
    }

    // ─── Debug redaction helpers ────────────────────────────────────────────
    // Log only a short suffix of keys and device ids; never the whole
    // identifier.

    private static String redactBody(JSONObject body) {
        // Masking works on a copy made by a toString round trip, so the body that is actually sent
        // keeps the full values. Any failure returns a placeholder, so logging cannot abort the
        // request.
        try {
            JSONObject clone = new JSONObject(body.toString());
            if (clone.has("key")) {
                clone.put("key", maskKey(clone.optString("key", "")));
            }
            if (clone.has("device_id")) {
                clone.put("device_id", maskDeviceId(clone.optString("device_id", "")));
            }
            if (clone.has("legacy_device_id")) {
                clone.put("legacy_device_id", maskDeviceId(clone.optString("legacy_device_id", "")));
            }
            return clone.toString();
        } catch (Exception e) {
            return "<unable to redact>";
        }
    }

    /**
     * Keeps the last 4 characters behind an ellipsis, so "ABCD-1234-WXYZ" logs as "…WXYZ". A key
     * of 4 or fewer characters is shown whole.
     */
    private static String maskKey(String key) {
        if (key == null || key.isEmpty()) return "<empty>";
        if (key.length() <= 4) return "\u2026" + key;
        return "\u2026" + key.substring(key.length() - 4);
    }

    /**
     * Keeps the last 8 characters, so a 16-character id "0123456789abcdef" logs as "…89abcdef". An
     * id of 8 or fewer characters is shown whole.
     */
    private static String maskDeviceId(String id) {
        if (id == null || id.isEmpty()) return "<empty>";
        if (id.length() <= 8) return "\u2026" + id;
        return "\u2026" + id.substring(id.length() - 8);
    }
}
