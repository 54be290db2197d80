/*
 * Keeps the user's custom raster map layers in step with the hub server. sync pulls the server's
 * list, turns each JSON object into a CustomRasterEntry and replaces every local custom layer with
 * it. schedulePush sends the local list back after a quiet period of 1.5 seconds. Both directions
 * do nothing for signed-out users, and both record their last success time in private
 * SharedPreferences. A background scheduler can run sync at a fixed interval by posting it to the
 * main thread; destroy stops the scheduler and drops any pending push.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.OnlineLayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs custom map layers with the hub server.
 */
public class CustomLayerSyncManager {

    private static final String TAG = "CustomLayerSync";

    private final Context context;
    private final HubApiService apiService;
    private final OnlineLayerManager onlineLayerManager;
    private final HubSessionManager session;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pollFuture;
    /**
     * Set while a pull is in flight; both sync callbacks reset it. It stops overlapping pulls from
     * periodic and manual triggers.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private static final String PREFS_NAME = "custom_layers_sync";
    private static final String KEY_LAST_SYNC = "last_sync_time";
    private static final long PUSH_DEBOUNCE_MS = 1500;

    public interface SyncListener {
        void onSyncComplete(List<OnlineLayerManager.CustomRasterEntry> layers);
        void onSyncError(String error);
    }

    private SyncListener listener;

    public CustomLayerSyncManager(Context context, HubApiService apiService,
                                  OnlineLayerManager onlineLayerManager, HubSessionManager session) {
        this.context = context;
        this.apiService = apiService;
        this.onlineLayerManager = onlineLayerManager;
        this.session = session;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean signedIn() {
        return session != null && session.hasStoredToken();
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /** Pull from the server and replace local layers. */
    public void sync() {
        if (apiService == null || onlineLayerManager == null) return;
        // Signed-out users skip the server entirely.
        if (!signedIn()) return;
        // compareAndSet claims the flag atomically, so a second call made while a pull is running
        // returns without doing anything.
        if (!syncing.compareAndSet(false, true)) {
            return;
        }

        apiService.getCustomLayers(new HubApiService.CustomLayersCallback() {
            @Override
            public void onSuccess(JSONArray layers) {
                List<OnlineLayerManager.CustomRasterEntry> cloudLayers = new ArrayList<>();
                for (int i = 0; i < layers.length(); i++) {
                    JSONObject obj = layers.optJSONObject(i);
                    if (obj == null) continue;
                    OnlineLayerManager.CustomRasterEntry entry = parseServerLayer(obj);
                    if (entry != null) cloudLayers.add(entry);
                }

                // Replaces the local custom layers with exactly the parsed server list. Entries
                // that failed to parse are not kept locally, and an empty server list leaves no
                // custom layers.
                onlineLayerManager.replaceCustomRasters(cloudLayers);

                prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
                syncing.set(false);

                Log.d(TAG, "Sync complete: " + cloudLayers.size() + " layers from server");

                if (listener != null) listener.onSyncComplete(cloudLayers);
            }

            @Override
            public void onError(String error) {
                syncing.set(false);
                Log.w(TAG, "Sync failed: " + error);
                if (listener != null) listener.onSyncError(error);
            }
        });
    }

    /**
     * Returns null when any exception is thrown, and the caller skips that layer. Missing optional
     * strings and empty strings are both turned into null, so downstream code only has to check
     * for null.
     */
    private OnlineLayerManager.CustomRasterEntry parseServerLayer(JSONObject obj) {
        try {
            String id = obj.optString("id", "");
            // A layer without an id gets a fresh random UUID, which changes on every sync.
            if (id.isEmpty()) id = UUID.randomUUID().toString();

            String name = obj.optString("name", "");
            String url = obj.optString("url", "");
            String tilePath = obj.optString("tilePath", "");
            String keyName = obj.optString("keyName", null);
            String apiKey = obj.optString("apiKey", null);
            if (keyName != null && keyName.isEmpty()) keyName = null;
            if (apiKey != null && apiKey.isEmpty()) apiKey = null;

            boolean isWms = obj.optBoolean("isWms", false);
            String wmsLayer = obj.optString("wmsLayer", null);
            if (wmsLayer != null && wmsLayer.isEmpty()) wmsLayer = null;
            String wmsVersion = obj.optString("wmsVersion", "1.1.1");
            if (wmsVersion == null || wmsVersion.isEmpty()) wmsVersion = "1.1.1";
            String authUser = obj.optString("authUser", null);
            String authPass = obj.optString("authPass", null);
            if (authUser != null && authUser.isEmpty()) authUser = null;
            if (authPass != null && authPass.isEmpty()) authPass = null;

            // Rebuild full URL/tilePath when the server sent no tile path
            if (isWms && wmsLayer != null && tilePath.isEmpty()) {
                String fullUrl = OnlineLayerManager.buildWmsGetMapUrl(url, wmsLayer, "image/png", wmsVersion);
                String[] parsed = OnlineLayerManager.parseCustomUrl(fullUrl);
                url = parsed[0];
                tilePath = parsed[1];
            } else if (tilePath.isEmpty()) {
                String[] parsed = OnlineLayerManager.parseCustomUrl(url);
                url = parsed[0];
                tilePath = parsed[1];
            }

            // WMS layers always use BBOX addressing. Other layers use it only if their tile path
            // contains the {BBOX} placeholder.
            boolean useBBOX = isWms ? true : tilePath.contains("{BBOX}");

            return new OnlineLayerManager.CustomRasterEntry(
                    id, name, url, tilePath, keyName, apiKey, useBBOX,
                    wmsLayer, wmsVersion, authUser, authPass
            );
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse server layer: " + e.getMessage());
            return null;
        }
    }

    /** Debounced push of the local layers to the server. */
    public void schedulePush() {
        // Debounce: each call cancels the pending push and starts the 1500 ms wait again. Calls at
        // 0, 500 and 1000 ms give one push at 2500 ms. This works because pushRunnable is a single
        // field instance, so removeCallbacks matches it.
        mainHandler.removeCallbacks(pushRunnable);
        mainHandler.postDelayed(pushRunnable, PUSH_DEBOUNCE_MS);
    }

    private final Runnable pushRunnable = this::pushNow;

    private void pushNow() {
        if (apiService == null || onlineLayerManager == null) return;
        if (!signedIn()) return;

        List<OnlineLayerManager.CustomRasterEntry> local = onlineLayerManager.getCustomRasters();

        JSONArray arr = new JSONArray();
        for (OnlineLayerManager.CustomRasterEntry entry : local) {
            try {
                JSONObject obj = entry.toJson();
                // Fills in enabled=true and maxZoom=19 only when the entry's JSON has no such
                // keys.
                if (!obj.has("enabled")) obj.put("enabled", true);
                if (!obj.has("maxZoom")) obj.put("maxZoom", 19);
                // For WMS layers only the part before '?' is sent as the url, so
                // "host/wms?layers=a" becomes "host/wms". Entries whose toJson fails are silently
                // left out of the push.
                if (entry.isWms && entry.url != null) {
                    int qIdx = entry.url.indexOf('?');
                    String baseUrl = qIdx >= 0 ? entry.url.substring(0, qIdx) : entry.url;
                    obj.put("url", baseUrl);
                }
                arr.put(obj);
            } catch (Exception ignored) {
            }
        }

        apiService.saveCustomLayers(arr, new HubApiService.SimpleCallback() {
            @Override
            public void onSuccess(String msg) {
                // A successful push also updates the last-sync time, so getLastSyncTime reflects
                // whichever direction succeeded last. A failed push is only logged and is not
                // retried.
                prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
                Log.d(TAG, "Push complete: " + msg);
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Push failed: " + error);
            }
        });
    }

    /** Start periodic sync. */
    public void startPeriodicSync(long intervalMs) {
        // Any earlier schedule is stopped first, so repeated calls never leave two pollers
        // running. The first sync runs after one interval has passed, not right away.
        stopPeriodicSync();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        pollFuture = scheduler.scheduleWithFixedDelay(
                () -> mainHandler.post(this::sync),
                intervalMs, intervalMs, TimeUnit.MILLISECONDS
        );
        Log.d(TAG, "Periodic sync started: every " + intervalMs + "ms");
    }

    public void stopPeriodicSync() {
        if (pollFuture != null) {
            // cancel(false) does not interrupt a run already in progress. That run only posts sync
            // to the main thread.
            pollFuture.cancel(false);
            pollFuture = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    public void destroy() {
        stopPeriodicSync();
        mainHandler.removeCallbacks(pushRunnable);
        // Clears the in-flight flag, so a pull whose callback never arrives does not block a later
        // sync.
        syncing.set(false);
    }

    public long getLastSyncTime() {
        // Time of the last successful pull or push in epoch milliseconds, or 0 if neither has ever
        // succeeded.
        return prefs.getLong(KEY_LAST_SYNC, 0);
    }
}
