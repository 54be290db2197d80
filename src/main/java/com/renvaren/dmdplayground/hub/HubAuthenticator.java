package com.renvaren.dmdplayground.hub;

import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles 401 responses by refreshing the token and retrying the request.
 * OkHttp calls this automatically when a 401 is received.
 *
 * The synchronized(lock) block coalesces concurrent 401s: when another caller
 * has already refreshed, the request is retried with the stored token, and a
 * repeat refresh of the same refresh token within REFRESH_RETRY_COOLDOWN_MS is
 * suppressed.
 *
 * Calls to /auth/refresh, /auth/login and /auth/register are never retried.
 * On best-effort paths (BEST_EFFORT_PATH_PREFIXES) a terminal error_code on the
 * 401 itself, a failed retry or a missing refresh token does not fire
 * SessionExpiredBus; the session is preserved and the failure is only reported.
 *
 * SessionExpiredBus fires when:
 *   1. a core endpoint returns a terminal error_code (token_invalid etc.), or
 *   2. a core endpoint 401s while a token but no refresh token is stored, or
 *   3. /auth/refresh itself is rejected with 401/403 and a terminal error_code.
 */
public class HubAuthenticator implements Authenticator {

    private static final String TAG = "HubAuth";
    private static final int MAX_RETRIES = 1;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Path prefixes for non-critical background reads. A 401 on these is NOT
     * treated as authoritative — see class doc.
     */
    private static final String[] BEST_EFFORT_PATH_PREFIXES = {
            "/api/profile-version",
            "/api/profile-sync",
            "/api/profile-photo",
            "/api/profile-settings-catalog",
            "/api/personal-progress",
            "/api/ios/custom-layers",
    };

    private static boolean isBestEffortPath(String path) {
        for (String p : BEST_EFFORT_PATH_PREFIXES) {
            // This is a prefix match, so sub-paths such as "/api/profile-sync/..." are covered
            // too.
            if (path.startsWith(p)) return true;
        }
        return false;
    }

    private static final int PEEK_BYTES = 2048;

    /** Timeouts for the /auth/refresh call. */
    private static final int REFRESH_CONNECT_TIMEOUT_S = 15;
    private static final int REFRESH_READ_TIMEOUT_S = 20;
    private static final int REFRESH_CALL_TIMEOUT_S = 30;

    /**
     * Window of time during which a second 401 on the SAME refresh token is treated
     * as coalesced (skip the network call — another caller already attempted).
     */
    private static final long REFRESH_RETRY_COOLDOWN_MS = 15_000L;

    /** Minimum interval (ms) between *transient* auth-failure diagnostic reports. */
    private static final long TRANSIENT_REPORT_MIN_INTERVAL_MS = 5 * 60 * 1000L;

    /** Shorter interval for terminal/session-expired reports. */
    private static final long TERMINAL_REPORT_MIN_INTERVAL_MS = 30 * 1000L;

    /** reportAuthFailure may be reached from concurrent threads; process-wide static clamps are fine. */
    private static final AtomicLong lastTransientReportMs = new AtomicLong(0L);
    private static final AtomicLong lastTerminalReportMs = new AtomicLong(0L);

    /**
     * Serialises refresh attempts — and the session-state reads around them — so
     * concurrent 401s are coalesced. Held across the refresh network call itself.
     */
    private final Object lock = new Object();

    /** Wall-clock time (ms) when a refresh was last actually attempted. Guarded by lock. */
    private long lastRefreshAttemptMs = 0L;

    /** Refresh token whose refresh was last attempted (or null if N/A). Guarded by lock. */
    private String lastTriedRefreshToken = null;

    private final HubSessionManager session;
    private final HubApiService api;

    public HubAuthenticator(HubSessionManager session, HubApiService api) {
        this.session = session;
        this.api = api;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Never try to refresh a refresh, login or register call — would loop forever.
        String path = response.request().url().encodedPath();
        // Matching on endsWith covers these endpoints under any base path prefix.
        if (path.endsWith("/auth/refresh") || path.endsWith("/auth/login") || path.endsWith("/auth/register")) {
            return null;
        }

        boolean bestEffort = isBestEffortPath(path);

        // No token stored at all: the user signed out or never authenticated, so
        // there is nothing to refresh. Report it and give up without firing
        // SessionExpiredBus.
        if (session != null && !session.hasStoredToken()) {
            // This only decides the report branch name; neither case fires SessionExpiredBus.
            boolean hadAccount = session.wasTokenEverStored();
            Log.w(TAG, "401 on " + path + " with no token stored ("
                    + (hadAccount ? "signed out" : "never authed") + ") — suppressing session-expired");
            reportAuthFailure(
                    hadAccount ? "signed_out_401" : "never_authed_401",
                    path, response.code(), peekErrorCode(response), bestEffort, false);
            return null;
        }

        // Bail after a single attempt — don't loop.
        if (countAuthRetries(response) >= MAX_RETRIES) {
            String code = peekErrorCode(response);
            if (bestEffort) {
                // Best-effort retry already happened and still failed. Don't
                // tear down the session; only record it.
                Log.w(TAG, "Retry limit hit for " + path + " — giving up (best-effort, session preserved)");
                reportAuthFailure("retry_cap_best_effort", path, response.code(), code, true, false);
            } else if (isTerminalErrorCode(code)) {
                Log.w(TAG, "Retry limit hit for " + path + " with terminal code " + code + " — session expired");
                reportAuthFailure("retry_cap_terminal", path, response.code(), code, false, true);
                SessionExpiredBus.fire();
            } else {
                // Retry failed without a terminal code: treated as transient.
                // Don't tear down the session, but record it so it isn't invisible.
                Log.w(TAG, "Retry limit hit for " + path + " without terminal code (" + code
                        + ") — transient, session preserved");
                reportAuthFailure("retry_cap_transient", path, response.code(), code, false, false);
            }
            return null;
        }

        String code = peekErrorCode(response);

        // A terminal code is acted on before taking the lock, so no refresh is attempted and this
        // caller never waits behind an in-flight refresh.
        if (isTerminalErrorCode(code)) {
            if (bestEffort) {
                // The error code is not treated as authoritative on best-effort
                // paths; a core endpoint tears the session down if it is really dead.
                Log.w(TAG, "Terminal error_code=" + code + " on best-effort " + path
                        + " — NOT authoritative, session preserved"
                        + " (a core endpoint will tear down if truly dead)");
                reportAuthFailure("first_401_terminal_best_effort", path, response.code(), code, true, false);
                return null;
            }
            Log.w(TAG, "Server returned error_code=" + code + " on " + path + " — refresh won't help, session expired");
            reportAuthFailure("first_401_terminal", path, response.code(), code, false, true);
            SessionExpiredBus.fire();
            return null;
        }

        // From here, everything runs inside synchronized(lock) so concurrent 401s
        // are coalesced: only one caller hits /auth/refresh, the others retry with
        // the token it stored.
        synchronized (lock) {
            // After acquiring the lock, check whether another caller already refreshed
            // while we were blocked on this call.
            String currentToken = session.getToken();
            // If the failed request carried a bearer that differs from the stored token, another
            // caller already swapped tokens while this one waited. In that case the request is
            // retried with the stored token and no refresh is made. A request with no
            // Authorization header skips this shortcut.
            String requestHeader = response.request().header("Authorization");
            if (currentToken != null && !currentToken.isEmpty() && requestHeader != null
                    && !requestHeader.equals("Bearer " + currentToken)) {
                Log.d(TAG, "Token already refreshed by another caller — retrying " + path + " with stored token");
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + currentToken)
                        .build();
            }

            String refreshToken = session.getRefreshToken();

            // Case 1: refresh token present. Attempt a refresh (deduped if same token
            // we already tried within cooldown).
            if (refreshToken != null && !refreshToken.isEmpty()) {
                long now = System.currentTimeMillis();

                // Within 15 s of an attempt on the same refresh token, this caller gives up and
                // its 401 is returned rather than waiting. For example, with an attempt at t=0, a
                // 401 at t=10 s returns null, while one at t=16 s refreshes again.
                if (refreshToken.equals(lastTriedRefreshToken) &&
                        (now - lastRefreshAttemptMs) < REFRESH_RETRY_COOLDOWN_MS) {
                    // Another caller already tried this refresh inside the cooldown
                    // window. Don't repeat it — let that outcome decide.
                    Log.d(TAG, "Refresh recently attempted for this token — coalescing " + path
                            + " (suppressing repeat /auth/refresh)");
                    return null;
                }

                // This is recorded before the network call, so a failed or transient refresh still
                // opens the cooldown window.
                lastTriedRefreshToken = refreshToken;
                lastRefreshAttemptMs = now;

                String newToken = refreshTokenSync(refreshToken);
                if (newToken == null) {
                    return null;
                }
                // Reset the cooldown window so a future 401 after this fresh token
                // misbehaves doesn't immediately get suppressed.
                lastTriedRefreshToken = null;
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + newToken)
                        .build();
            }

            // Case 2: no refresh token. Sub-cases distinguished by the CURRENT token:
            //   (a) token already cleared → session already torn down; stay quiet
            //       and only report.
            //   (b) token still present → best-effort paths keep the session, core
            //       paths fire SessionExpiredBus.
            boolean hadToken = session.hasStoredToken();
            if (!hadToken) {
                Log.w(TAG, "No refresh token AND no auth token on " + path
                        + " — session already torn down, staying quiet");
                reportAuthFailure("no_refresh_token_already_cleared", path, response.code(), null, bestEffort, false);
                return null;
            }
            if (bestEffort) {
                // Best-effort path, no refresh token stored: give up without
                // tearing down the session.
                Log.w(TAG, "No refresh token stored — best-effort path " + path
                        + ", session preserved");
                reportAuthFailure("no_refresh_token_best_effort", path, response.code(), null, true, false);
                return null;
            }
            Log.w(TAG, "No refresh token stored — session expired");
            reportAuthFailure("no_refresh_token", path, response.code(), null, false, true);
            SessionExpiredBus.fire();
            return null;
        }
    }

    private int countAuthRetries(Response response) {
        int count = 0;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    /**
     * Non-destructively reads the JSON body of a 401 and returns the hub's
     * error_code field if present. Used to decide whether the failure is terminal.
     */
    private String peekErrorCode(Response response) {
        // peekBody copies at most 2048 bytes and leaves the body readable for the caller. An
        // error_code beyond that limit, or truncated JSON, yields null and so counts as
        // non-terminal.
        try (ResponseBody peek = response.peekBody(PEEK_BYTES)) {
            return errorCodeFromBody(peek.string());
        } catch (IOException e) {
            return null;
        }
    }

    private static String errorCodeFromBody(String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            // An empty error_code is turned into null, so "" and an absent field are treated
            // alike.
            String code = new JSONObject(body).optString("error_code", null);
            return (code != null && !code.isEmpty()) ? code : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /** Error codes that explicitly mean the session can't be recovered via refresh. */
    private static boolean isTerminalErrorCode(String code) {
        if (code == null) return false;
        switch (code) {
            case "token_invalid":
            case "user_not_found":
            case "refresh_invalid":
            case "refresh_expired":
                return true;
            default:
                return false;
        }
    }

    /**
     * Leaves a "hubauth" breadcrumb for an auth branch and, rate-limited separately
     * for transient and session-expired cases, writes a hub auth report.
     */
    private void reportAuthFailure(String branch, String path, int httpCode, String errorCode,
            boolean bestEffort, boolean firedSessionExpired) {
        try {
            String code = (errorCode != null) ? errorCode : "none";

            // Always leave the breadcrumb, even when the report itself is rate-limited.
            try {
                // The breadcrumb is written before the rate limit, so every branch is recorded
                // even when the report is skipped.
                CrashReporter.breadcrumb("hubauth", branch + " path=" + path + " http=" + httpCode
                        + " code=" + code + " fired=" + firedSessionExpired);
            } catch (Throwable ignored) {}

            // Transient and session-expired reports have separate clamps: 5 min and 30 s. A flood
            // of transient 401s therefore cannot hide a later teardown report.
            if (!firedSessionExpired) {
                long now = System.currentTimeMillis();
                long last = lastTransientReportMs.get();
                if (now - last < TRANSIENT_REPORT_MIN_INTERVAL_MS) return;
                // If two threads pass the interval check together, the compareAndSet lets only one
                // of them write the report.
                if (!lastTransientReportMs.compareAndSet(last, now)) return;
            } else {
                long now = System.currentTimeMillis();
                long last = lastTerminalReportMs.get();
                if (now - last < TERMINAL_REPORT_MIN_INTERVAL_MS) return;
                if (!lastTerminalReportMs.compareAndSet(last, now)) return;
            }

            JSONObject branchInfo = new JSONObject();
            branchInfo.put("path", path);
            branchInfo.put("http_code", httpCode);
            branchInfo.put("error_code", code);
            branchInfo.put("best_effort", bestEffort);
            branchInfo.put("fired_session_expired", firedSessionExpired);
            if (session != null) session.putAuthDiagnostics(branchInfo);
            CrashReporter.writeHubAuthReport(branch, branchInfo);
        } catch (Throwable ignored) {
            // Diagnostic only — must never affect session handling.
        }
    }

    /** Client for the refresh call, with its own timeouts. */
    private static OkHttpClient buildRefreshClient() {
        return HubHttpClient.newBuilder()
                .connectTimeout(REFRESH_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(REFRESH_READ_TIMEOUT_S, TimeUnit.SECONDS)
                .callTimeout(REFRESH_CALL_TIMEOUT_S, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronously calls POST /auth/refresh and returns the new access token.
     * Returns null AND fires SessionExpiredBus only on a definitive refresh failure:
     * 401 or 403 with a terminal error_code.
     * Any other failure (transport offline, 429, 5xx, ambiguous 403 without
     * error_code) is a transient null — never fires SessionExpiredBus.
     */
    private String refreshTokenSync(String refreshToken) {
        // This runs while the lock is held, so other 401s on this authenticator block for up to
        // the 30 s call timeout.
        OkHttpClient client = buildRefreshClient();

        JSONObject refreshBody = new JSONObject();
        try {
            refreshBody.put("refresh_token", refreshToken);
            // Include the device meta on this refresh path too.
            api.putDeviceMeta(refreshBody);
        } catch (JSONException e) {
            Log.w(TAG, "Refresh request build failed — transient, session preserved");
            reportAuthFailure("refresh_build_failed", "/auth/refresh", 0, null, false, false);
            return null;
        }

        RequestBody body = RequestBody.create(refreshBody.toString(), JSON_MEDIA_TYPE);

        Request request = new Request.Builder()
                .url(HubApiService.getBaseUrl() + "/auth/refresh")
                .post(body)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .build();

        try (Response refreshResp = client.newCall(request).execute()) {
            String refreshBodyStr = refreshResp.body() != null
                    ? refreshResp.body().string() : "";

            // Only 200 counts as success. Any other 2xx falls to the final branch and, not being
            // 401/403, is treated as transient.
            if (refreshResp.code() == 200) {
                try {
                    JSONObject json = new JSONObject(refreshBodyStr);
                    JSONObject data = json.optJSONObject("data");
                    String newToken = data != null
                            ? data.optString("token", null) : null;
                    // The response may carry a new refresh token; store it along with the access token.
                    String newRefreshToken = data != null
                            ? data.optString("refresh_token", null) : null;
                    if (newToken != null && !newToken.isEmpty()) {
                        // The session is updated before api and before returning, so callers
                        // waiting on the lock see the new token and take the shortcut above.
                        session.updateToken(newToken, newRefreshToken);
                        api.setAuthToken(newToken);
                        Log.d(TAG, "Token refresh succeeded");
                        return newToken;
                    }
                    // 200 but no usable token in body — treated as transient, the
                    // session is kept.
                    Log.w(TAG, "Refresh 200 but no token in body — transient, session preserved");
                    reportAuthFailure("refresh_200_no_token", "/auth/refresh", refreshResp.code(), null, false, false);
                } catch (JSONException jsonErr) {
                    // Non-JSON 200 — treated as transient, the session is kept.
                    Log.w(TAG, "Refresh 200 but non-JSON body (edge/proxy?) — transient, session preserved");
                    reportAuthFailure("refresh_200_non_json", "/auth/refresh", refreshResp.code(), null, false, false);
                }
            } else if (refreshResp.code() == 429) {
                // Rate limited — not a session-death signal. Back off.
                Log.w(TAG, "Refresh rate-limited (429), backing off");
                reportAuthFailure("refresh_rate_limited", "/auth/refresh", refreshResp.code(), null, false, false);
            } else {
                String refreshErr = errorCodeFromBody(refreshBodyStr);
                int rc = refreshResp.code();

                // Only fire SessionExpiredBus on a definitive 401/403 with a
                // terminal code.
                boolean isRefreshSessionDead =
                        (rc == 401 || rc == 403) &&
                        isTerminalErrorCode(refreshErr);

                if (!isRefreshSessionDead) {
                    // Ambiguous failure: do NOT fire SessionExpiredBus; the next
                    // request will retry.
                    Log.w(TAG, "Refresh failed transiently (" + rc
                            + (refreshErr != null ? " / " + refreshErr : "")
                            + ") — session preserved, will retry");
                    reportAuthFailure("refresh_transient", "/auth/refresh", rc, refreshErr, false, false);
                } else {
                    Log.w(TAG, "Refresh rejected (" + rc + " / " + refreshErr + ") — session expired");
                    reportAuthFailure("refresh_terminal", "/auth/refresh", rc, refreshErr, false, true);
                    SessionExpiredBus.fire();
                }
            }
        } catch (IOException e) {
            // Network failure (offline, timeout, host unreachable) — genuinely transient.
            Log.d(TAG, "Refresh transport error (offline?): " + e.getMessage());
        }
        // Every path other than success returns null. authenticate() then returns null, and OkHttp
        // hands the original 401 to the caller.
        return null;
    }
}
