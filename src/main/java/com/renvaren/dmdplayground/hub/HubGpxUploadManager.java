package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Two persistent queues of GpxFile ids kept in SharedPreferences: fresh uploads and replaces of
 * already-uploaded files. One chain drains both, uploads first, and the processing flag lets only
 * one chain run at a time.
 */
public class HubGpxUploadManager {
    private static final String TAG = "HubGpxUploadManager";
    private static final String PREFS_NAME = "dmd_hub_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_upload_ids";
    private static final String KEY_IMPORTED_FOLDER_ID = "imported_folder_id";
    private static final long RETRY_DELAY_MS = 30_000;

    public interface UploadListener {
        void onUploadComplete(GpxFile file, String hubGpxId);
    }

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final GpxDataStore gpxDataStore;
    private final SharedPreferences prefs;
    /**
     * Set by the compareAndSet in processQueue. It is cleared in processNextReplace, when the
     * replace queue is empty, in uploadNextFile, when every pending upload is deferred and no
     * replace is queued, and in retryLater.
     */
    private final java.util.concurrent.atomic.AtomicBoolean processing = new java.util.concurrent.atomic.AtomicBoolean(false);
    private final android.os.Handler mainHandler;

    private Integer cachedImportedFolderId;
    private UploadListener uploadListener;
    private boolean networkAvailable = true;

    // Replace (overwrite an existing Hub cloud GPX) queue. Same SharedPreferences
    // file, different key from KEY_PENDING_IDS. Set of GpxFile ids whose backing
    // record needs to overwrite a previously-uploaded Hub cloud row.
    private static final String KEY_PENDING_REPLACE_IDS = "pending_replace_ids";

    // Single background thread for toGpxBytes, so serialization stays off the UI thread.
    private final java.util.concurrent.ExecutorService serializeExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "HubGpxSerialize");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    // When false, processQueue does nothing (pauses any retry chains).
    private volatile boolean licensed = true;

    public HubGpxUploadManager(Context context, HubApiService apiService, HubSessionManager sessionManager, GpxDataStore gpxDataStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.gpxDataStore = gpxDataStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        // -1 is the "no cached id" marker, matching the -1 that createFolderWithId reports when no
        // id came back.
        int cached = prefs.getInt(KEY_IMPORTED_FOLDER_ID, -1);
        if (cached != -1) this.cachedImportedFolderId = cached;
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Optional sink for the freshly-serialized GPX bytes after a successful
     * replace, so they can be cached under the hub GPX id.
     */
    private ByteCacheSink byteCacheSink;

    public interface ByteCacheSink {
        void cache(String hubGpxId, byte[] gpxBytes, long serverModifiedAt);
    }

    public void setByteCacheSink(ByteCacheSink sink) { this.byteCacheSink = sink; }

    public void enqueueUpload(GpxFile file) {
        if (file == null || file.getId() == null) return;
        if (file.isNavigation() || file.isRecording()) {
            Log.d(TAG, "Skipping enqueue — navigation/recording file: " + file.getName());
            return;
        }
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Skipping enqueue — file already has hubGpxId: " + file.getName());
            return;
        }

        Set<String> pending = getPendingIds();
        if (pending.contains(file.getId())) {
            Log.d(TAG, "File already in upload queue: " + file.getName());
            return;
        }
        pending.add(file.getId());
        savePendingIds(pending);
        Log.d(TAG, "Enqueued file for upload: " + file.getName() + " (queue size: " + pending.size() + ")");
        processQueue();
    }

    /**
     * Enqueue a re-upload of a file that already has hubGpxId set. Overwrites
     * the matching cloud record on the server.
     *
     * Skips silently if the file has no hubGpxId — those go through
     * enqueueUpload instead.
     */
    public void enqueueReplace(GpxFile file) {
        if (file == null || file.getId() == null) return;
        if (file.getHubGpxId() == null) return;

        Set<String> pendingReplace = getReplaceIds();
        if (pendingReplace.contains(file.getId())) {
            Log.d(TAG, "File already in replace queue: " + file.getName());
            return;
        }
        pendingReplace.add(file.getId());
        saveReplaceIds(pendingReplace);
        Log.d(TAG, "Enqueued file for replace: " + file.getName() + " (hubGpxId=" + file.getHubGpxId() + ")");
        processQueue();
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public void processQueue() {
        if (!licensed) return;
        if (!sessionManager.isLoggedIn()) {
            Log.d(TAG, "Not logged in — upload queue deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "No network — upload queue deferred");
            return;
        }

        Set<String> pending = getPendingIds();
        Set<String> pendingReplace = getReplaceIds();
        // Drain both queues. Replace queue runs after the upload queue empties
        // (handled inside uploadNextFile's empty-queue branch).
        if (pending.isEmpty() && pendingReplace.isEmpty()) {
            Log.d(TAG, "Upload and replace queues are empty");
            return;
        }

        // A caller that loses this race just returns. Its id is still picked up, because the
        // running chain rereads both queues from prefs at every step.
        if (!processing.compareAndSet(false, true)) {
            Log.d(TAG, "Already processing upload queue");
            return;
        }

        Log.d(TAG, "Processing queues (uploads=" + pending.size() + ", replaces=" + pendingReplace.size() + ")");

        // Uploads go first. The replace queue is started only from the end of the upload chain.
        if (!pending.isEmpty()) {
            // resolveImportedFolder chains into the upload loop.
            resolveImportedFolder();
        } else {
            processNextReplace();
        }
    }

    public void setNetworkAvailable(boolean available) {
        this.networkAvailable = available;
    }

    /**
     * Forget the cached "Imported" folder ID. The next upload will trigger
     * resolveImportedFolder, which finds or creates the folder again.
     */
    public void clearCachedFolderId() {
        cachedImportedFolderId = null;
        prefs.edit().remove(KEY_IMPORTED_FOLDER_ID).apply();
    }

    public boolean hasPendingUploads() {
        return !getPendingIds().isEmpty();
    }

    // Folder resolution

    private void resolveImportedFolder() {
        // A cached id skips the folder listing. It is cleared when an upload error looks
        // folder-related.
        if (cachedImportedFolderId != null) {
            Log.d(TAG, "Using cached Imported folder ID: " + cachedImportedFolderId);
            uploadNextFile(cachedImportedFolderId);
            return;
        }

        // Check if "Imported" folder already exists on server
        apiService.listMyGpx(null, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files, List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                for (HubGpxFolder folder : folders) {
                    if ("Imported".equals(folder.getName())) {
                        cachedImportedFolderId = folder.getId();
                        prefs.edit().putInt(KEY_IMPORTED_FOLDER_ID, folder.getId()).apply();
                        Log.d(TAG, "Found existing Imported folder: ID=" + folder.getId());
                        uploadNextFile(folder.getId());
                        return;
                    }
                }
                // Folder doesn't exist — create it
                Log.d(TAG, "Imported folder not found — creating...");
                createImportedFolder();
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Failed to list root folder: " + message);
                retryLater();
            }
        });
    }

    private void createImportedFolder() {
        apiService.createFolderWithId("Imported", null, new HubApiService.CreateFolderCallback() {
            @Override
            public void onSuccess(int folderId, String folderName) {
                // -1 means the folder was created without an id. Listing again should now find it
                // by name.
                if (folderId == -1) {
                    Log.w(TAG, "Created folder but no ID returned — re-listing...");
                    cachedImportedFolderId = null;
                    resolveImportedFolder();
                    return;
                }
                cachedImportedFolderId = folderId;
                prefs.edit().putInt(KEY_IMPORTED_FOLDER_ID, folderId).apply();
                Log.d(TAG, "Created Imported folder: ID=" + folderId);
                uploadNextFile(folderId);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Failed to create Imported folder: " + message);
                retryLater();
            }
        });
    }

    // Upload chain

    private void uploadNextFile(int importedFolderId) {
        // Defer-set: files whose folder is still pending in our local DB. Their
        // upload waits until the folder exists on the server. Per-file skip —
        // other files still drain.
        java.util.Set<String> deferred = new java.util.HashSet<>();
        Set<String> pending;
        String fileId;
        // Pending ids are reread from prefs on each pass, so ids enqueued or cancelled while the
        // chain runs are seen.
        while (true) {
            pending = getPendingIds();
            if (pending.isEmpty()) {
                Log.d(TAG, "Upload queue complete — checking replace queue");
                // When both queues are empty, processNextReplace flips processing=false.
                // When replace work exists, it continues the chain.
                processNextReplace();
                return;
            }
            fileId = null;
            // HashSet iteration order, so files are not uploaded in the order they were enqueued.
            for (String candidate : pending) {
                if (!deferred.contains(candidate)) { fileId = candidate; break; }
            }
            // Every remaining id is deferred in this pass, so only the replace queue is drained
            // from here.
            if (fileId == null) {
                Log.d(TAG, "All remaining pending files deferred to pending local folders — waiting for folder upload");
                if (getReplaceIds().isEmpty()) {
                    processing.set(false);
                } else {
                    processNextReplace();
                }
                return;
            }
            GpxFile file = gpxDataStore.getFileById(fileId);
            if (file == null) {
                Log.w(TAG, "Pending file not found in data store — removing from queue: " + fileId);
                pending.remove(fileId);
                savePendingIds(pending);
                continue;
            }
            // Gate: file's folder is a still-pending local folder.
            // Folder ids are stored as Strings; negative ids are pending local folders.
            int useFolderId = importedFolderId;
            String fileFolderId = file.getFolderId();
            if (fileFolderId != null && !fileFolderId.isEmpty()) {
                try {
                    int parsed = Integer.parseInt(fileFolderId);
                    if (parsed < 0) {
                        Log.d(TAG, "File " + file.getName() + " is in pending local folder " + parsed + " — deferring upload until folder uploads");
                        deferred.add(fileId);
                        continue;
                    }
                    useFolderId = parsed;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad folder id on file " + file.getName() + ": " + fileFolderId + " — falling back to default");
                }
            }
            // Already uploaded? Remove from queue and continue.
            if (file.getHubGpxId() != null) {
                Log.d(TAG, "File already has hubGpxId — skipping: " + file.getName());
                pending.remove(fileId);
                savePendingIds(pending);
                continue;
            }
            // Found one we can act on now. Serialize off-thread, then
            // finishUpload posts back to the main thread before hitting the network.
            final String capturedFileId = fileId;
            final int capturedFolderId = useFolderId;
            // Serialization runs on the single background thread. If the executor rejects the
            // task, the bytes are built on the current thread instead, so the chain still
            // continues.
            try {
                serializeExecutor.execute(() -> {
                    byte[] gpx = safeToGpxBytes(file);
                    // Posting back keeps the network call, the queue edits and the next step on
                    // the main looper.
                    mainHandler.post(() -> finishUpload(capturedFileId, file, gpx, capturedFolderId, importedFolderId));
                });
            } catch (java.util.concurrent.RejectedExecutionException rej) {
                finishUpload(capturedFileId, file, safeToGpxBytes(file), capturedFolderId, importedFolderId);
            }
            return;
        }
    }

    /** Main-thread continuation of uploadNextFile after the bytes are built. */
    private void finishUpload(String fileId, GpxFile file, byte[] gpxBytes, int folderId, int importedFolderId) {
        // Null or empty bytes, including a serialize failure, drop the file from the queue for
        // good instead of retrying it.
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty — removing from queue: " + file.getName());
            Set<String> pendingLater = getPendingIds();
            pendingLater.remove(fileId);
            savePendingIds(pendingLater);
            uploadNextFile(importedFolderId);
            return;
        }

        String fileName = file.getName();
        // Example: "Trip" becomes "Trip.gpx", "a.GPX" is kept as is, and a missing name becomes
        // "imported.gpx".
        if (fileName == null || fileName.isEmpty()) {
            fileName = "imported.gpx";
        }
        if (!fileName.toLowerCase().endsWith(".gpx")) {
            fileName += ".gpx";
        }

        Log.d(TAG, "Uploading file: " + fileName + " (" + gpxBytes.length + " bytes) to folder " + folderId);

        final String uploadFileName = fileName;
        apiService.uploadGpxFile(gpxBytes, uploadFileName, folderId, new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String hubGpxId, long serverModifiedAt) {
                Log.d(TAG, "Upload success: " + file.getName() + " → gpxId=" + hubGpxId);
                // A null hubGpxId leaves the local record untouched, but the id is still removed
                // from the queue below.
                if (hubGpxId != null) {
                    // Record the modified time the server returned.
                    GpxFile latest = gpxDataStore.getFileById(file.getId());
                    final GpxFile target = latest != null ? latest : file;
                    if (serverModifiedAt > 0) target.setServerModifiedAt(serverModifiedAt);
                    target.setHubGpxId(hubGpxId);
                    // Tie the file to the current account
                    target.setSyncedAccountId(sessionManager.getUserId());
                    gpxDataStore.updateFile(target);
                    pushLocalDetailsIfPresent(hubGpxId, target);
                    uploadStagedGpxPhotosIfPresent(file.getId(), hubGpxId);

                    // The listener is read again inside the posted task, after this check.
                    if (uploadListener != null) {
                        // Notify the listener on the main thread.
                        mainHandler.post(() -> uploadListener.onUploadComplete(target, hubGpxId));
                    }

                    // Auto-set show_on_map = true for uploaded files
                    apiService.toggleShowOnMap(hubGpxId, true, new HubApiService.SimpleCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Log.d(TAG, "show_on_map set to true for uploaded file: " + hubGpxId);
                        }
                        @Override
                        public void onError(String message) {
                            Log.w(TAG, "Failed to set show_on_map for " + hubGpxId + ": " + message);
                        }
                    });

                }

                // Remove from queue regardless
                Set<String> pending = getPendingIds();
                pending.remove(file.getId());
                savePendingIds(pending);

                // Continue chain immediately
                uploadNextFile(importedFolderId);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Upload failed for " + file.getName() + ": " + message);
                // If the message suggests folder not found, clear cache and retry
                if (message != null && (message.contains("folder") || message.contains("not found"))) {
                    Log.w(TAG, "Possible folder issue — clearing cache and retrying");
                    cachedImportedFolderId = null;
                    prefs.edit().remove(KEY_IMPORTED_FOLDER_ID).apply();
                }
                // The file stays queued. The whole chain restarts after RETRY_DELAY_MS.
                retryLater();
            }
        });
    }

    /**
     * Replace queue drain. Sequential like the upload chain. When the replace
     * queue is empty, flip {@code processing} back to false to release the chain.
     */
    private void processNextReplace() {
        Set<String> pendingReplace = getReplaceIds();
        if (pendingReplace.isEmpty()) {
            // Replace queue is empty — release the chain, then pick up anything enqueued meanwhile.
            processing.set(false);
            Log.d(TAG, "All queues complete");
            if (!getPendingIds().isEmpty() || !getReplaceIds().isEmpty()) processQueue();
            return;
        }
        // An arbitrary element. The replace queue has no order either.
        String fileId = pendingReplace.iterator().next();
        GpxFile file = gpxDataStore.getFileById(fileId);
        // Entries whose file is gone, or that have no hubGpxId, cannot be replaced and are
        // dropped. Each one dropped adds a nested call.
        if (file == null || file.getHubGpxId() == null) {
            Log.w(TAG, "Replace file not found or missing hubGpxId — removing: " + fileId);
            pendingReplace.remove(fileId);
            saveReplaceIds(pendingReplace);
            processNextReplace();
            return;
        }
        // Serialize off-thread, post back to the main thread, and let
        // finishReplace do the network call.
        try {
            serializeExecutor.execute(() -> {
                byte[] gpx = safeToGpxBytes(file);
                mainHandler.post(() -> finishReplace(fileId, file, gpx));
            });
        } catch (java.util.concurrent.RejectedExecutionException rej) {
            finishReplace(fileId, file, safeToGpxBytes(file));
        }
    }

    private void finishReplace(String fileId, GpxFile file, byte[] gpxBytes) {
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty for replace — removing: " + file.getName());
            Set<String> pendingReplace = getReplaceIds();
            pendingReplace.remove(fileId);
            saveReplaceIds(pendingReplace);
            processNextReplace();
            return;
        }
        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) fileName = "replaced.gpx";
        if (!fileName.toLowerCase().endsWith(".gpx")) fileName += ".gpx";
        Log.d(TAG, "Replacing file on server: " + fileName + " (hubGpxId=" + file.getHubGpxId() + ")");
        apiService.replaceGpxFile(gpxBytes, fileName, file.getHubGpxId(), new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String hubGpxId, long serverModifiedAt) {
                Log.d(TAG, "Replace success: " + file.getName() + " → gpxId=" + hubGpxId);
                // Record the server's modified time on the latest stored copy.
                if (serverModifiedAt > 0) {
                    GpxFile latest = gpxDataStore.getFileById(file.getId());
                    if (latest != null) {
                        latest.setServerModifiedAt(serverModifiedAt);
                        gpxDataStore.updateFile(latest);
                    }
                }
                // Hand the uploaded bytes to the cache sink.
                if (byteCacheSink != null && file.getHubGpxId() != null) {
                    byteCacheSink.cache(file.getHubGpxId(), gpxBytes, serverModifiedAt);
                }
                Set<String> pendingReplace = getReplaceIds();
                pendingReplace.remove(file.getId());
                saveReplaceIds(pendingReplace);
                processNextReplace();
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Replace failed for " + file.getName() + ": " + message);
                retryLater();
            }
        });
    }

    /**
     * Releases the chain before scheduling, so the delayed processQueue can take it again. That
     * call checks licence, login and network again.
     */
    private void retryLater() {
        processing.set(false);
        mainHandler.postDelayed(this::processQueue, RETRY_DELAY_MS);
    }

    /**
     * Defensive wrapper around GpxWriter.toGpxBytes. Any throwable is logged
     * and turned into null, so the callers drop the file and the chain keeps
     * moving.
     */
    private static byte[] safeToGpxBytes(com.renvaren.dmdplayground.map.gpx.GpxFile file) {
        // Throwable, not Exception, so errors thrown while serializing also become null.
        try {
            return com.renvaren.dmdplayground.map.gpx.GpxWriter.toGpxBytes(file);
        } catch (Throwable t) {
            Log.e(TAG, "GPX serialize failed: " + (file != null ? file.getName() : "null"), t);
            return null;
        }
    }

    public void cancelUpload(String fileId) {
        Set<String> pending = getPendingIds();
        if (pending.remove(fileId)) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled upload: id=" + fileId);
        }
    }

    // Upload queue persistence

    public Set<String> getPendingIds() {
        // The set from getStringSet is copied and never modified in place. Callers get their own
        // mutable set.
        Set<String> stored = prefs.getStringSet(KEY_PENDING_IDS, null);
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    private void savePendingIds(Set<String> ids) {
        // A fresh copy is stored, so later edits to the caller's set do not reach the stored
        // value.
        prefs.edit().putStringSet(KEY_PENDING_IDS, new HashSet<>(ids)).apply();
    }

    // Replace queue persistence — same SharedPreferences file as the upload queue.

    private Set<String> getReplaceIds() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_REPLACE_IDS, null);
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    private void saveReplaceIds(Set<String> ids) {
        prefs.edit().putStringSet(KEY_PENDING_REPLACE_IDS, new HashSet<>(ids)).apply();
    }

    /**
     * Push local-only fields to the hub after a fresh upload.
     *
     * Skips when there's nothing local to send (default-state files don't
     * generate a redundant network call).
     */
    public static void pushLocalDetails(HubApiService apiService, String hubGpxId,
                                          com.renvaren.dmdplayground.map.gpx.GpxFile file) {
        if (apiService == null || hubGpxId == null || file == null) return;
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            // hasContent is set only by a field that differs from its default. A file with no
            // details sends no request.
            boolean hasContent = false;
            if (file.getDescription() != null) { body.put("description", file.getDescription()); hasContent = true; }
            if (file.getWarnings() != null) { body.put("warnings", file.getWarnings()); hasContent = true; }
            if (file.getTags() != null) { body.put("tags", file.getTags()); hasContent = true; }
            if (file.getDifficulty() != null) { body.put("difficulty", file.getDifficulty()); hasContent = true; }
            if (file.isPublic()) { body.put("is_public", true); hasContent = true; }
            // A negative percentage counts as unset and is not sent.
            if (file.getOffRoadPercentage() >= 0) { body.put("off_road_percentage", file.getOffRoadPercentage()); hasContent = true; }
            if (file.getContinent() != null) { body.put("continent", file.getContinent()); hasContent = true; }
            if (file.getCountry() != null) { body.put("country", file.getCountry()); hasContent = true; }
            if (file.getYoutube() != null) { body.put("youtube", file.getYoutube()); hasContent = true; }
            if (!file.getVehicles().isEmpty()) {
                body.put("vehicles", new org.json.JSONArray(file.getVehicles()));
                hasContent = true;
            }
            if (!file.getBestTime().isEmpty()) {
                body.put("best_time", new org.json.JSONArray(file.getBestTime()));
                hasContent = true;
            }
            // When other details are sent, include the local name as `title`.
            if (hasContent && file.getName() != null && !file.getName().isEmpty()) {
                body.put("title", file.getName());
            }
            if (!hasContent) return;
        } catch (org.json.JSONException e) { return; }
        apiService.updateGpxDetails(hubGpxId, body, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String message) {
                Log.d(TAG, "Pushed local details for " + hubGpxId);
            }
            @Override public void onError(String message) {
                Log.w(TAG, "Failed to push local details for " + hubGpxId + ": " + message);
            }
        });
    }

    private void pushLocalDetailsIfPresent(String hubGpxId, GpxFile file) {
        pushLocalDetails(apiService, hubGpxId, file);
    }

    /**
     * Resolves a staged GPX photo file by local file id + role. Returns null
     * or a non-existent file when no photo is staged for this slot.
     */
    public interface LocalPhotoResolver {
        java.io.File resolveStagedPhoto(String localFileId, boolean primary);
    }

    private LocalPhotoResolver photoResolver;

    public void setLocalPhotoResolver(LocalPhotoResolver r) { this.photoResolver = r; }

    /**
     * Uploads photos staged under the local file id (primary, then secondary)
     * to the freshly uploaded hub trip. Each staged file is deleted after a
     * successful upload.
     */
    public static void uploadPendingGpxPhotos(HubApiService service,
                                              LocalPhotoResolver resolver,
                                              String localFileId,
                                              String hubGpxId) {
        if (service == null || resolver == null || localFileId == null || hubGpxId == null) return;
        // Primary is handled before secondary. Each role uploads on its own, and one failing does
        // not stop the other.
        boolean[] roles = { true, false };
        for (boolean isPrimary : roles) {
            java.io.File staged = resolver.resolveStagedPhoto(localFileId, isPrimary);
            // A missing or empty staged file means no photo for that role.
            if (staged == null || !staged.exists() || staged.length() <= 0) continue;
            byte[] bytes;
            try {
                bytes = readAllBytes(staged);
            } catch (Exception ex) {
                Log.w(TAG, "Could not read staged GPX photo " + staged.getAbsolutePath() + ": " + ex.getMessage());
                continue;
            }
            final boolean primaryFlag = isPrimary;
            final java.io.File stagedFile = staged;
            final String serverId = hubGpxId;
            // Always sent as image/jpeg, whatever the staged file holds.
            service.uploadGpxImage(hubGpxId, bytes, stagedFile.getName(), "image/jpeg", isPrimary,
                    new HubApiService.ImageUploadCallback() {
                        @Override public void onSuccess(String message) {
                            Log.d(TAG, "Uploaded staged GPX photo " + (primaryFlag ? "primary" : "secondary")
                                    + " for " + serverId + " → " + message);
                            // Deleted only after a successful upload. A failed upload leaves it on
                            // disk.
                            stagedFile.delete();
                        }
                        @Override public void onError(String message) {
                            Log.w(TAG, "Staged GPX photo upload failed for " + serverId + ": " + message);
                        }
                    });
        }
    }

    private static final long MAX_STAGED_PHOTO_BYTES = 20L * 1024L * 1024L;

    private static byte[] readAllBytes(java.io.File f) throws java.io.IOException {
        long len = f.length();
        // Files over 20 MiB (20 × 1024 × 1024 = 20,971,520 bytes) come back as an empty array, not
        // an exception.
        if (len <= 0 || len > MAX_STAGED_PHOTO_BYTES) return new byte[0];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int) len)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // Delegates to the static helper above.
    private void uploadStagedGpxPhotosIfPresent(String localFileId, String hubGpxId) {
        uploadPendingGpxPhotos(apiService, photoResolver, localFileId, hubGpxId);
    }
}
