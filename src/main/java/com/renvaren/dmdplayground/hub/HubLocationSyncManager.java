package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Syncs locations between the local store and the Hub backend.
 *
 * Strategy:
 * - Call sync() to fetch the full location list (own locations plus
 *   favorites) from the backend.
 * - Server locations are upserted into the local store.
 * - Any locations in the local store that are NOT in the server response
 *   are removed (handles server-side deletions).
 *
 * IMPORTANT: Locally-deleted locations must NOT be re-synced from the server.
 * The offline delete flow calls markLocallyDeleted(serverId) which tells the
 * next sync to exclude that ID from upserts, preventing the row from being
 * restored before the offline delete queue can delete it from the API.
 */
public class HubLocationSyncManager {

    private static final String TAG = "HubLocSync";

    /**
     * onSyncComplete arrives through mainHandler after a sync, but loadCachedLocations calls it
     * directly on the caller's thread. onSyncError runs on whatever thread delivers the API error.
     */
    public interface SyncListener {
        void onSyncComplete(List<HubLocation> allLocations);
        void onSyncError(String message);
    }

    private final HubApiService apiService;
    private final HubLocationStore locationStore;
    private final HubSessionManager sessionManager;
    private LocationImageCache imageCache;
    private SyncListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    private ScheduledExecutorService scheduler;

    // Pro gating flag, pushed via setLicensed(). Defaults to true so sync is
    // not blocked before any value has been pushed.
    private volatile boolean licensed = true;

    // Single-thread executor for background image fetches — at most one runs at a time.
    private final ExecutorService imageFetchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Single-thread executor for running the DB-heavy processSyncResult off the UI thread
     * so it cannot cause ANRs. Shut down on destroy().
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    // Location IDs that were deleted locally but may still be returned by the server.
    // While an ID is in this set, sync will not upsert the row from the server.
    // Entries are cleared by processSyncResult() once the server no longer returns the ID.
    private final Set<String> recentlyDeletedIds = ConcurrentHashMap.newKeySet();

    public HubLocationSyncManager(HubApiService apiService,
                                  HubLocationStore locationStore,
                                  HubSessionManager sessionManager) {
        this.apiService = apiService;
        this.locationStore = locationStore;
        this.sessionManager = sessionManager;
    }

    public void setImageCache(LocationImageCache imageCache) {
        this.imageCache = imageCache;
    }
    public void setListener(SyncListener listener) { this.listener = listener; }

    /**
     * Mark a location as locally deleted to prevent re-sync from server.
     */
    public void markLocallyDeleted(String serverId) {
        // Null or empty ids are ignored, because they could never match a server row.
        if (serverId != null && !serverId.isEmpty()) {
            recentlyDeletedIds.add(serverId);
        }
    }

    /**
     * Pro gating. When false, sync() returns immediately without
     * hitting the network.
     */
    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * Full sync from the backend: fetch my own locations + my favorites.
     * Results are merged into the local store.
     */
    public void sync() {
        // Skip if not logged in OR not licensed — both gate the entire sync.
        if (!sessionManager.isLoggedIn() || !licensed) return;
        // Only one sync runs at a time. Every exit path must clear syncing: the fetch error below,
        // dispatchSyncResult's early returns, and the executor task's finally. If any path misses
        // it, every later sync() is skipped.
        if (!syncing.compareAndSet(false, true)) {
            Log.d(TAG, "Sync already in progress, skipping");
            return;
        }

        // First fetch my own locations
        apiService.syncMyLocations(new HubApiService.LocationListCallback() {
            @Override
            public void onSuccess(List<HubLocation> ownedLocations) {
                // Then fetch my favorites (which might contain foreign locations)
                apiService.syncMyFavoriteLocations(new HubApiService.LocationListCallback() {
                    @Override
                    public void onSuccess(List<HubLocation> favoriteLocations) {
                        // Merge both into the local store
                        List<HubLocation> all = new ArrayList<>(ownedLocations);
                        all.addAll(favoriteLocations);
                        dispatchSyncResult(all);
                    }

                    @Override
                    public void onError(String message) {
                        // Favorites failed — the list is incomplete, so nothing is merged and the
                        // local store is left as it is until a later sync succeeds.
                        syncing.set(false);
                        Log.w(TAG, "Favorites sync error: " + message);
                        if (HubLocationSyncManager.this.listener != null) {
                            HubLocationSyncManager.this.listener.onSyncError(message);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                // The flag is cleared before the listener runs, so the listener can start a new
                // sync straight away.
                syncing.set(false);
                Log.e(TAG, "Sync error: " + message);
                if (HubLocationSyncManager.this.listener != null) {
                    HubLocationSyncManager.this.listener.onSyncError(message);
                }
            }
        });
    }

    /**
     * Hand off the parsed server list to the sync executor. The DB work (insert/delete)
     * runs off the UI thread so it cannot cause ANRs or long main-thread stalls.
     */
    private void dispatchSyncResult(List<HubLocation> merged) {
        // After destroy() the executor accepts no work. The flag is reset here so the manager does
        // not stay marked as syncing.
        if (syncExecutor.isShutdown()) {
            syncing.set(false);
            return;
        }
        try {
            syncExecutor.execute(() -> {
                try {
                    processSyncResult(merged);
                } catch (Throwable t) {
                    Log.e(TAG, "processSyncResult error: " + t.getMessage(), t);
                } finally {
                    // The flag is cleared only after the merge finishes, so a second sync cannot
                    // run a merge over a store this one is still writing.
                    syncing.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            syncing.set(false);
        }
    }

    /**
     * Merge server list into local store. Runs on syncExecutor only —
     * never call from the main thread (DB operations here can be slow and cause ANRs).
     */
    private void processSyncResult(List<HubLocation> merged) {
        // Build set of server IDs for stale-row cleanup
        Set<String> serverIds = new HashSet<>();
        // Rows with a null or empty id are left out of serverIds and are also never upserted
        // below.
        for (HubLocation loc : merged) {
            if (loc.getId() != null && !loc.getId().isEmpty()) {
                serverIds.add(loc.getId());
            }
        }

        // Rebind orphan local rows: for each pending local row, look for a server
        // row with the same title and coordinates within 1e-6 degrees. If found,
        // delete the orphan local row — the server row will be upserted below.
        List<HubLocation> localPending = locationStore.getPendingUploads();
        // A null result from the store is treated the same as an empty one.
        if (localPending != null && !localPending.isEmpty()) {
            int rebound = 0;
            for (HubLocation orphan : localPending) {
                if (orphan == null) continue;
                String orphanTitle = orphan.getTitle();
                double orphanLat = orphan.getLatitude();
                double orphanLng = orphan.getLongitude();
                for (HubLocation serverRow : merged) {
                    if (serverRow == null) continue;
                    // 1e-6 degrees is about 0.11 m of latitude, so only coordinates that match
                    // almost exactly count as the same place.
                    if (Math.abs(serverRow.getLatitude() - orphanLat) > 1e-6) continue;
                    if (Math.abs(serverRow.getLongitude() - orphanLng) > 1e-6) continue;
                    String serverTitle = serverRow.getTitle();
                    // Two null titles match each other; a null title never matches a non-null one.
                    if (orphanTitle == null ? serverTitle != null : !orphanTitle.equals(serverTitle)) {
                        continue;
                    }
                    // Match found — drop the local row; the server row will upsert below.
                    locationStore.deleteByServerId(orphan.getId());
                    rebound++;
                    break;
                }
            }
            if (rebound > 0) {
                Log.i(TAG, "Merged " + rebound + " orphan local row(s) into matching server rows");
            }
        }

        // Clear recentlyDeleted entries that the server has already confirmed are gone.
        // This means the API delete succeeded and the server no longer returns them.
        if (!recentlyDeletedIds.isEmpty()) {
            // An id stays blocked for as long as the server keeps returning it. It is released
            // only once the server omits it.
            Iterator<String> it = recentlyDeletedIds.iterator();
            while (it.hasNext()) {
                if (!serverIds.contains(it.next())) it.remove();
            }
        }

        // Remove locations that no longer exist on the server
        List<String> staleIds = locationStore.removeNotInServerIds(serverIds);

        // Upsert server locations — skip IDs that are pending delete.
        //
        // Also track thumbnail URLs not yet in the image cache. We schedule a single
        // background batch fetch after the sync loop.
        List<String> newUrls = new ArrayList<>();
        // Track whether anything actually changed (insert/update/remove), so we
        // only log and notify when the DB content materially changes.
        int inserted = 0;
        int updated = 0;
        for (HubLocation loc : merged) {
            // Ids pending local deletion are neither upserted nor queued for thumbnail fetch.
            if (loc.getId() != null && !loc.getId().isEmpty()
                    && !recentlyDeletedIds.contains(loc.getId())) {
                long existingUpdatedAt = locationStore.getRemoteUpdatedAt(loc.getId());
                long serverUpdatedAt = loc.getUpdatedAtMillis();
                // Overwrite when: (a) row is new, OR
                //                 (b) server version is strictly newer.
                // When timestamps are equal we skip — local is already current.
                if (existingUpdatedAt == 0L || serverUpdatedAt > existingUpdatedAt) {
                    // Stamp the incoming row with the current account.
                    if (sessionManager != null) {
                        loc.setSyncedAccountId(sessionManager.getUserId());
                    }
                    locationStore.upsertFromServer(loc);
                    if (existingUpdatedAt == 0L) inserted++; else updated++;
                }
                // Runs even when the row was skipped as up to date, so a thumbnail that is missing
                // is still fetched for unchanged rows.
                if (imageCache != null) {
                    String thumb = loc.getThumbnailUrl();
                    if (thumb != null && !thumb.isEmpty() && !imageCache.isCached(thumb)) {
                        newUrls.add(thumb);
                    }
                }
            }
        }

        // Example: 0 inserted, 2 updated, 1 removed gives 3, so the listener is notified. A sync
        // with no deltas stays silent.
        boolean changed = (inserted + updated + staleIds.size()) > 0;
        if (changed) {
            Log.d(TAG, "Sync complete — " + inserted + " inserted, " + updated + " updated, "
                    + staleIds.size() + " removed");
        } else {
            // Steady-state sync with no deltas.
            Log.d(TAG, "Sync complete — no changes (server: " + merged.size()
                    + " locations, all already up to date)"
                    + (newUrls.isEmpty() ? "" : ", but " + newUrls.size() + " thumbnail(s) still to cache"));
        }

        // Notify listener with fresh data — but ONLY when something actually changed.
        boolean notifiedThisSync = false;
        if (changed && listener != null) {
            // The snapshot is read here on the sync executor. listener is checked again at post
            // time because it may be cleared in between.
            final List<HubLocation> allLocations = locationStore.getAllLocations();
            notifiedThisSync = true;
            mainHandler.post(() -> {
                if (listener != null) listener.onSyncComplete(allLocations);
            });
        }

        // Kick off a single background batch fetch for any thumbnails that are still
        // missing from the cache. When done, notify the listener once more so the list
        // updates with images without a full sync round-trip.
        if (!newUrls.isEmpty() && imageCache != null) {
            final int total = newUrls.size();
            final List<String> urls = new ArrayList<>(newUrls);
            final boolean hadFirstNotify = notifiedThisSync;
            // After destroy() this throws RejectedExecutionException, which the Throwable handler
            // in dispatchSyncResult logs.
            imageFetchExecutor.execute(() -> {
                int cached = 0;
                for (String url : urls) {
                    try {
                        imageCache.cacheImageSync(url);
                        // Only URLs that are actually present in the cache after the call are
                        // counted as cached.
                        if (imageCache.isCached(url)) cached++;
                    } catch (Throwable t) {
                        // Catch Throwable (not just Exception) so one failing image
                        // does not abort the rest of the batch.
                        Log.w(TAG, "Thumbnail fetch failed for " + url + ": " + t.getMessage());
                    }
                }
                Log.d(TAG, "Thumbnail fetch batch complete — " + cached + "/" + total + " cached");
                // The refresh fires only when at least one image landed, even if no first
                // notification went out this sync.
                if (cached > 0 && listener != null) {
                    // Another onSyncComplete so the list picks up the newly cached images.
                    mainHandler.post(() -> {
                        if (listener == null) return;
                        List<HubLocation> refreshed = locationStore.getAllLocations();
                        Log.d(TAG, "Firing listener after thumbnail fetch (" + (hadFirstNotify ? "2nd" : "1st") + " call this sync)");
                        listener.onSyncComplete(refreshed);
                    });
                }
            });
        }
    }

    /**
     * Load cached locations from local database without hitting the network,
     * so previously synced data can be shown immediately.
     */
    public void loadCachedLocations() {
        if (listener != null) {
            List<HubLocation> allLocations = locationStore.getAllLocations();
            Log.d(TAG, "loadCachedLocations — "
                    + (allLocations == null ? 0 : allLocations.size()) + " locations from local store");
            listener.onSyncComplete(allLocations);
        }
    }

    /**
     * Start periodic background sync.
     *
     * @param intervalMs Sync interval in milliseconds
     */
    public void startPeriodicSync(long intervalMs) {
        // Stops any existing scheduler first, so repeated calls never leave two timers running.
        stopPeriodicSync();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after one full interval, not immediately. sync() is always posted to
        // the main thread. scheduleWithFixedDelay throws IllegalArgumentException if intervalMs is
        // zero or negative.
        scheduler.scheduleWithFixedDelay(
            () -> mainHandler.post(this::sync),
            intervalMs,
            intervalMs,
            TimeUnit.MILLISECONDS
        );
    }

    /** Stop periodic background sync. */
    public void stopPeriodicSync() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Clear all local location data. */
    public void clearLocalData() {
        locationStore.deleteAll();
    }

    /** Clean up resources. */
    public void destroy() {
        stopPeriodicSync();
        // Fetch callbacks still in flight after this reach dispatchSyncResult, which sees the
        // shut-down executor and returns.
        syncing.set(false);
        imageFetchExecutor.shutdownNow();
        syncExecutor.shutdownNow();
    }
}
