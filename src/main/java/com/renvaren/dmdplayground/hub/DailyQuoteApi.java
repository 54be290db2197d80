/*
 * Keeps one quote in a private SharedPreferences file. refresh queues a GET on a single worker
 * thread, parses the JSON envelope and drops anything without success=true, an id and a reply. A
 * quote that passes is written through store and then posted to the callback on the main thread.
 * getCached reads back the same four keys that store writes. Any failure or rejection returns
 * before store, so the previous cache stays.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Fetches the hub's "quote of the day" and caches it in SharedPreferences so it
 * can be shown right away on the next launch.
 *
 * Calls {@code GET /api/daily-quote/} on a background thread with a client from
 * HubHttpClient.newBuilder() and its own timeouts.
 */
public class DailyQuoteApi {

    /**
     * Immutable value read from either the cache or the response; publishedAt is whatever number
     * the server sent under published_at, or 0 when absent.
     */
    public static class Quote {
        public final String id;
        public final String question;
        public final String reply;
        public final long publishedAt;

        public Quote(String id, String question, String reply, long publishedAt) {
            this.id = id;
            this.question = question;
            this.reply = reply;
            this.publishedAt = publishedAt;
        }
    }

    private static final String TAG = "DailyQuoteApi";
    private static final String PREFS_NAME = "DailyQuote";
    private static final String KEY_ID = "id";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_REPLY = "reply";
    private static final String KEY_PUBLISHED = "published_at";

    private static final String BASE_URL = "https://quotes.example";
    private static final String PATH = "/api/daily-quote/";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int CALL_TIMEOUT_MS = 20_000;

    public interface Callback {
        void onQuote(Quote quote);
    }

    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public DailyQuoteApi(Context context) {
        this.context = context.getApplicationContext();
        // One worker thread runs refresh tasks one at a time in submission order; marking it
        // daemon keeps it from holding the process open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DailyQuoteApi");
            t.setDaemon(true);
            return t;
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Returns the last quote fetched (from SharedPreferences), or null if none yet. */
    public Quote getCached() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        // store is reached only with a non-empty id, so a missing or empty id means nothing was
        // cached; the other fields fall back to empty strings and 0.
        if (id == null || id.isEmpty()) return null;
        return new Quote(
                id,
                prefs.getString(KEY_QUESTION, ""),
                prefs.getString(KEY_REPLY, ""),
                prefs.getLong(KEY_PUBLISHED, 0L));
    }

    /**
     * Fetches a fresh quote. On success, updates the cache and calls back on the
     * main thread. Any failure (network, bad status, bad body…) is only logged —
     * the cache is the fallback, nothing to surface to the user.
     */
    public void refresh(final Callback callback) {
        executor.execute(() -> {
            Request request = new Request.Builder()
                    .url(BASE_URL + PATH)
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                    .get()
                    .build();

            // A new client is built for every refresh; the call timeout caps the whole exchange at
            // 20 s even when connect and read each stay under their own limits.
            OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // Non-2xx statuses are logged and dropped; try-with-resources still closes the
                // response.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "daily quote HTTP " + response.code());
                    return;
                }
                ResponseBody responseBody = response.body();
                // A missing body becomes an empty string, which the JSONObject constructor rejects
                // with a JSONException, ending in the catch below.
                String raw = responseBody != null ? response.body().string() : "";
                JSONObject body = new JSONObject(raw);
                // A missing or false success flag, or a missing quote object, returns quietly
                // without any log line.
                if (!body.optBoolean("success", false)) return;
                JSONObject quoteJson = body.optJSONObject("quote");
                if (quoteJson == null) return;
                Quote quote = new Quote(
                        quoteJson.optString("id", ""),
                        quoteJson.optString("question", ""),
                        quoteJson.optString("reply", ""),
                        quoteJson.optLong("published_at", 0L));
                // An empty question is accepted, but an empty id would make getCached report no
                // cache, so such quotes are never stored.
                if (quote.id.isEmpty() || quote.reply.isEmpty()) return;
                // Storing before posting means getCached called from the callback already returns
                // this quote, since apply updates the in-memory preferences at once.
                store(quote);
                if (callback != null) {
                    mainHandler.post(() -> callback.onQuote(quote));
                }
            } catch (Exception e) {
                Log.d(TAG, "daily quote fetch failed: " + e.getMessage());
            }
        });
    }

    /**
     * apply writes to disk asynchronously, so a disk failure is not reported back to refresh.
     */
    private void store(Quote quote) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ID, quote.id)
                .putString(KEY_QUESTION, quote.question)
                .putString(KEY_REPLY, quote.reply)
                .putLong(KEY_PUBLISHED, quote.publishedAt)
                .apply();
    }
}
