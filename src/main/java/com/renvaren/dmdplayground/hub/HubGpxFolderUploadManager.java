package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads GPX folders created locally (with negative IDs) to the server.
 *
 * Flow:
 *  1. Folder created locally with a negative ID → added to this
 *     manager's queue (or picked up from the store when seeding).
 *  2. On processing the queue: create each pending folder on the
 *     server → get server ID → upgrade local row from negative to
 *     positive ID + remap references to the old local ID.
 *  3. Retry after 30s on failure.
 *
 * Folders whose parent is still pending wait until the parent has
 * been uploaded.
 */
public class HubGpxFolderUploadManager {

    private static final String TAG = "HubGpxFolderUpload";
    private static final String PREFS_NAME = "dmd_hub_folder_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_folder_ids";
    private static final long RETRY_DELAY_MS = 30_000;

    public interface UploadListener {
        default void onUploadComplete(int localFolderId, int newServerFolderId) {}
        default void onAllUploadsComplete() {}
    }

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final HubGpxFileStore fileStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private UploadListener uploadListener;
    private boolean networkAvailable = true;
    private volatile boolean licensed = true;

    /**
     * A single Runnable instance is kept so removeCallbacks can find and cancel an earlier retry.
     */
    private final Runnable retryRunnable = this::processQueue;

    public HubGpxFolderUploadManager(Context context, HubApiService apiService,
                                     HubSessionManager sessionManager, HubGpxFileStore fileStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.fileStore = fileStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    public void setNetworkAvailable(boolean available) {
        boolean wasOffline = !this.networkAvailable;
        this.networkAvailable = available;
        // Only an offline-to-online transition starts processing; repeated "available" calls do
        // nothing.
        if (available && wasOffline) processQueue();
    }

    /**
     * Remove a single folder from the pending upload queue.
     */
    public void cancelUpload(int folderId) {
        Set<String> pending = getPendingIds();
        if (pending.remove(String.valueOf(folderId))) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled folder upload: id=" + folderId);
        }
    }

    /**
     * Enqueue a locally created folder (negative ID) for upload.
     * Folders with non-negative IDs (already on the server) are a no-op.
     */
    public void enqueueUpload(int localFolderId) {
        if (localFolderId >= 0) return; // already on the server
        Set<String> pending = getPendingIds();
        // Ids are stored as strings because SharedPreferences only keeps string sets; a duplicate
        // id does not rewrite prefs.
        if (pending.add(String.valueOf(localFolderId))) {
            savePendingIds(pending);
            Log.d(TAG, "Enqueued folder for upload: id=" + localFolderId
                    + " (queue=" + pending.size() + ")");
        }
        // Runs even when the id was already queued, so re-enqueueing also acts as a nudge to
        // process.
        processQueue();
    }

    /**
     * Scan the GPX store for locally-created folders and add them to
     * the queue.
     */
    public void seedFromStore() {
        if (fileStore == null) return;
        List<HubGpxFolder> pending = fileStore.getPendingFolderUploads();
        if (pending.isEmpty()) return;
        Set<String> existing = getPendingIds();
        int added = 0;
        for (HubGpxFolder f : pending) {
            if (existing.add(String.valueOf(f.getId()))) added++;
        }
        if (added > 0) {
            savePendingIds(existing);
            Log.d(TAG, "Seeded " + added + " pending folders from store");
        }
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * Attempt to upload all pending folders to the server.
     * No-op when already processing, not licensed, not logged in,
     * without auth token, or offline. Uploads run sequentially with
     * 30s retry on error.
     */
    public void processQueue() {
        if (!licensed) return;
        if (sessionManager == null || !sessionManager.isLoggedIn()) {
            Log.d(TAG, "Not logged in — folder upload deferred");
            return;
        }
        if (apiService == null || !apiService.hasAuthToken()) {
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "Offline — folder upload deferred");
            return;
        }
        // Only one pass runs at a time. Every path that ends a pass (empty queue, all blocked,
        // upload error) resets this flag; otherwise later calls would return here forever.
        if (!processing.compareAndSet(false, true)) return;

        seedFromStore();
        processNext(false);
    }

    private void processNext(boolean notifyIfEmpty) {
        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) {
            processing.set(false);
            if (notifyIfEmpty) {
                mainHandler.post(() -> {
                    // The listener is read when the posted task runs on the main thread, not when
                    // the task is posted.
                    if (uploadListener != null) uploadListener.onAllUploadsComplete();
                });
            } else {
                Log.d(TAG, "Folder upload queue empty");
            }
            return;
        }

        // Pick the first pending folder whose parent is not itself
        // still pending. Folders with pending parents must wait.
        int localId = -1;
        HubGpxFolder folder = null;
        // The full set of pending ids is built before the scan, so a parent is recognised as
        // pending even if it comes later in iteration order.
        Set<Integer> pendingSet = new java.util.HashSet<>();
        for (String idStr : pending) {
            try { pendingSet.add(Integer.parseInt(idStr)); } catch (NumberFormatException ignored) {}
        }
        for (String idStr : pending) {
            int ldId;
            try {
                ldId = Integer.parseInt(idStr);
            } catch (NumberFormatException e) {
                continue;
            }
            HubGpxFolder f = findPendingFolder(ldId);
            if (f == null) {
                // Stale id — remove it.
                pending.remove(idStr);
                savePendingIds(pending);
                processNext(notifyIfEmpty);
                return;
            }
            Integer pid = f.getParentId();
            // Only a negative parent that is itself queued blocks the child. A negative parent
            // that is not queued does not block, and resolveParentForUpload sends the child to
            // root.
            if (pid != null && pid < 0 && pendingSet.contains(pid)) {
                continue; // parent still pending — skip this one
            }
            localId = ldId;
            folder = f;
            break;
        }

        if (folder == null) {
            // Every remaining pending folder is blocked by another
            // pending folder — shouldn't happen in a well-formed tree,
            // but bail gracefully instead of infinite-looping.
            Log.w(TAG, "All pending folders blocked by pending parents — bailing");
            // No retry is scheduled here, so blocked folders stay queued until something calls
            // processQueue again.
            processing.set(false);
            return;
        }

        // A still-negative parent id can't be sent to the server;
        // resolveParentForUpload falls back to root in that case.
        Integer parentForUpload = resolveParentForUpload(folder.getParentId());
        final int finalLocalId = localId;
        apiService.createFolderWithId(folder.getName(), parentForUpload,
                new HubApiService.CreateFolderCallback() {
                    @Override
                    public void onSuccess(int newServerFolderId, String serverName) {
                        // The store is updated before the id leaves the queue. If the store update
                        // throws, the id stays queued.
                        fileStore.upgradeLocalFolderToServer(finalLocalId, newServerFolderId);
                        fileStore.remapFolderIdReferences(finalLocalId, newServerFolderId);
                        Set<String> remaining = getPendingIds();
                        remaining.remove(String.valueOf(finalLocalId));
                        savePendingIds(remaining);
                        Log.i(TAG, "Uploaded folder " + finalLocalId + " → " + newServerFolderId);
                        if (uploadListener != null) {
                            mainHandler.post(() -> uploadListener.onUploadComplete(
                                    finalLocalId, newServerFolderId));
                        }
                        // Advance to the next pending folder.
                        processNext(true);
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "Folder upload failed for " + finalLocalId
                                + ": " + error + " — will retry in "
                                + (RETRY_DELAY_MS / 1000) + "s");
                        // Clear the flag before scheduling the retry, or the retry's compareAndSet
                        // would fail and the retry would do nothing.
                        processing.set(false);
                        retryLater();
                    }
                });
    }

    private void retryLater() {
        // Cancelling first keeps at most one retry pending, so repeated failures never stack
        // timers.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
    }

    private HubGpxFolder findPendingFolder(int localFolderId) {
        if (fileStore == null) return null;
        for (HubGpxFolder f : fileStore.getPendingFolderUploads()) {
            if (f.getId() == localFolderId) return f;
        }
        return null;
    }

    /**
     * Pick the parent id to send to the server. If the parent is
     * a negative pending id, we should have uploaded it first — but
     * if something went wrong we fall back to null (root) to avoid
     * mis-parenting a folder on the server.
     */
    private Integer resolveParentForUpload(Integer parentId) {
        if (parentId == null) return null;
        if (parentId < 0) {
            // Pending parent — should have been uploaded by now.
            // If it still shows as negative we can't safely use it.
            Log.w(TAG, "Unexpected pending parent at dispatch time: "
                    + parentId + " — falling back to root");
            return null;
        }
        return parentId;
    }

    public Set<String> getPendingIds() {
        // Callers add to and remove from the result, and the set returned by SharedPreferences
        // must not be modified, so a fresh copy is always returned.
        return new HashSet<>(prefs.getStringSet(KEY_PENDING_IDS, Collections.emptySet()));
    }

    private void savePendingIds(Set<String> ids) {
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }
}
