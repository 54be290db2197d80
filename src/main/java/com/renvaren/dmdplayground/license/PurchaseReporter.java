package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fire-and-forget reporter that POSTs Play Billing purchase tokens to the HUB's
 * <code>POST /api/subscription.php?action=report</code> endpoint.
 *
 * <h3>Offline robustness</h3>
 * <p>Reports may fire before a HUB email is available. In that case the token is stashed
 * in SharedPreferences and replayed later by {@link #replayPending}. Failed reports are
 * stashed the same way. Once a token has been successfully reported for a given email,
 * it is remembered in a small recently-reported ledger so it is not posted again.</p>
 *
 * <p>When a HUB token is available, the request carries an
 * {@code Authorization: Bearer} header.</p>
 */
public class PurchaseReporter {
    private static final String TAG = "PurchaseReporter";
    private static final String REPORT_URL =
            "https://reports.example/api/subscription.php?action=report";

    private static final String PREFS_NAME = "play_purchase_reports";
    private static final String KEY_PENDING = "pending_reports";
    private static final String KEY_DONE_TOKENS = "reported_tokens";
    private static final int DONE_TOKENS_MAX = 20;

    /**
     * Static, so all instances share one worker thread: posts, replays and their ledger and queue
     * updates run one at a time, in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final SharedPreferences prefs;
    private final Context appContext;
    /**
     * Blank until a supplier is set, so reports made before that are stashed rather than posted.
     */
    private volatile Supplier<String> emailSupplier = () -> "";
    private volatile Supplier<String> tokenSupplier = () -> "";

    public PurchaseReporter(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param supplier Source of the current HUB email. Returning blank (or null) means
     *                 "no email yet" — reports get stashed and replayed later via
     *                 {@link #replayPending}.
     */
    public void setEmailSupplier(Supplier<String> supplier) {
        // A null supplier is ignored and the previous one stays in place.
        if (supplier != null) this.emailSupplier = supplier;
    }

    /**
     * @param supplier Source of the current HUB token. When non-blank the report POST
     *                 carries an {@code Authorization: Bearer} header; blank omits it.
     */
    public void setTokenSupplier(Supplier<String> supplier) {
        if (supplier != null) this.tokenSupplier = supplier;
    }

    /**
     * Report a single purchase. No-op when:
     *   - the token is null/empty
     *   - no email available — the report is stashed for later replay
     *   - the (token, email) pair has already been reported successfully
     *
     * @param productId     Google product id
     * @param purchaseToken PurchaseToken from BillingClient
     * @param purchaseType  Purchase type, passed through to the HUB
     */
    public void reportPurchase(String productId, String purchaseToken, String purchaseType) {
        // An empty or null token is dropped without stashing, since replay skips entries with no
        // token.
        if (purchaseToken == null || purchaseToken.isEmpty()) return;
        String email = safeEmail();
        // No email yet → stash and wait for replayPending.
        if (email.isEmpty()) {
            stash(productId, purchaseToken, purchaseType);
            Log.d(TAG, "No HUB email yet — stashed report for " + productId);
            return;
        }
        // Checked on the caller's thread before queuing, against the ledger as it stands at this
        // moment.
        if (isDone(purchaseToken, email)) return;

        // The email is captured now, so the post uses it even if the supplier changes before this
        // runs.
        executor.execute(() -> {
            boolean ok = postReport(productId, purchaseToken, purchaseType, email);
            if (ok) {
                markDone(purchaseToken, email);
                // Also clears any earlier stash of this token, for example from a call made before
                // an email existed.
                unstash(purchaseToken);
            } else {
                stash(productId, purchaseToken, purchaseType);
            }
        });
    }

    /** Replay any stashed reports. */
    public void replayPending() {
        String email = safeEmail();
        // Without an email the queue is left untouched for a later call.
        if (email.isEmpty()) return;
        executor.execute(() -> {
            JSONArray pending = readPending();
            if (pending.length() == 0) return;
            JSONArray stillPending = new JSONArray();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject entry = pending.optJSONObject(i);
                if (entry == null) continue;
                String token = entry.optString("purchase_token", "");
                // Entries with no token or already in the ledger are removed from the queue
                // without posting.
                if (token.isEmpty() || isDone(token, email)) continue;
                String productId = entry.optString("product_id", "");
                String type = entry.optString("purchase_type", "");
                if (postReport(productId, token, type, email)) {
                    markDone(token, email);
                } else {
                    stillPending.put(entry);
                }
            }
            // The queue is rewritten to hold only entries whose post failed.
            prefs.edit().putString(KEY_PENDING, stillPending.toString()).apply();
            Log.d(TAG, "Replay done — " + stillPending.length() + " report(s) still pending");
        });
    }

    /**
     * A supplier that throws or returns null counts as no token; the value is trimmed.
     */
    private String safeToken() {
        try {
            String t = tokenSupplier.get();
            return t == null ? "" : t.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * A supplier that throws or returns null counts as no email, which leads to stashing.
     */
    private String safeEmail() {
        try {
            String e = emailSupplier.get();
            return e == null ? "" : e.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private boolean postReport(String productId, String purchaseToken,
                                String purchaseType, String email) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);
            body.put("purchase_token", purchaseToken);
            body.put("user_email", email);
            body.put("purchase_type", purchaseType);
            body.put("package_name", appContext.getPackageName());

            URL url = new URL(REPORT_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Read for each request, so the current token is sent even on replay.
            String jwt = safeToken();
            if (!jwt.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            // Each stalled request can hold the shared worker for up to about 20 seconds before
            // later reports run.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // 2xx counts as reported; anything else is stashed by the caller for retry.
            boolean ok = code >= 200 && code < 300;
            Log.d(TAG, "Report " + productId + " -> HTTP " + code);
            return ok;
        } catch (Exception e) {
            Log.d(TAG, "Report failed (will retry later): " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── Pending queue (SharedPreferences JSON array) ─────────────────────────

    private synchronized void stash(String productId, String purchaseToken, String purchaseType) {
        try {
            JSONArray arr = readPending();
            // de-dupe by token
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Deduplication is by token alone: the first stashed product id and type are kept.
                if (o != null && purchaseToken.equals(o.optString("purchase_token"))) return;
            }
            JSONObject entry = new JSONObject();
            entry.put("product_id", productId);
            entry.put("purchase_token", purchaseToken);
            entry.put("purchase_type", purchaseType);
            entry.put("ts", System.currentTimeMillis());
            arr.put(entry);
            prefs.edit().putString(KEY_PENDING, arr.toString()).apply();
        } catch (Exception ignore) {}
    }

    private synchronized void unstash(String purchaseToken) {
        try {
            JSONArray arr = readPending();
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (purchaseToken.equals(o.optString("purchase_token"))) continue;
                out.put(o);
            }
            prefs.edit().putString(KEY_PENDING, out.toString()).apply();
        } catch (Exception ignore) {}
    }

    private JSONArray readPending() {
        try {
            // Missing or unparsable stored data reads as an empty queue, and the next write
            // replaces it.
            return new JSONArray(prefs.getString(KEY_PENDING, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // ── Recently-reported ledger (avoids re-POSTing the same token) ──────────

    private boolean isDone(String purchaseToken, String email) {
        String ledger = prefs.getString(KEY_DONE_TOKENS, "");
        // Compact ledger format: tokenHash@emailHash, comma-separated, capped to last N.
        return ledger.contains(ledgerKey(purchaseToken, email));
    }

    private synchronized void markDone(String purchaseToken, String email) {
        String ledger = prefs.getString(KEY_DONE_TOKENS, "");
        String key = ledgerKey(purchaseToken, email);
        if (ledger.contains(key)) return;
        // An empty ledger gives no parts, because splitting "" would yield one empty element.
        String[] parts = ledger.isEmpty() ? new String[0] : ledger.split(",");
        // Keeps at most the last DONE_TOKENS_MAX - 1 entries, so the total including the new key
        // stays at or below 20. With 20 stored, start is 1, 19 are kept, and the new key makes 20.
        int start = Math.max(0, parts.length - DONE_TOKENS_MAX + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < parts.length; i++) {
            sb.append(parts[i]).append(',');
        }
        sb.append(key);
        prefs.edit().putString(KEY_DONE_TOKENS, sb.toString()).apply();
    }

    /**
     * The email is trimmed and lowercased with Locale.ROOT, so case differences give the same key,
     * while the token stays case-sensitive. A negative hash prints as eight hex digits, e.g. -1
     * becomes "ffffffff".
     */
    private String ledgerKey(String purchaseToken, String email) {
        // Stores hashes rather than the raw token and email.
        return Integer.toHexString(purchaseToken.hashCode())
                + "@" + Integer.toHexString(email.trim().toLowerCase(Locale.ROOT).hashCode());
    }
}
