package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the upload queue for locations created locally.
 *
 * When a location is created locally, it is saved to HubLocationStore with a
 * "local:" prefixed ID. This manager tracks which local locations still need
 * to be uploaded to the backend, and drains the queue when network
 * connectivity and authentication are available.
 *
 * Each successful upload upgrades the local row to its server id.
 *
 * Photos staged on disk under pending_location_images/ are uploaded after
 * their location has been uploaded, and retried on each queue drain.
 */
public class HubLocationUploadManager {

    private static final String TAG = "HubLocUpload";
    private static final String PREFS_NAME = "dmd_hub_location_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_location_ids";

    /**
     * Every callback is posted to the main thread through mainHandler.
     */
    public interface UploadListener {
        default void onUploadComplete(String localId, String serverId) {}
        default void onAllUploadsComplete() {}
        /**
         * Fired each time a staged on-disk photo has been uploaded to the server.
         *
         * Defaulted so existing listeners keep compiling.
         */
        default void onPendingPhotoUploaded() {}
    }

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final HubLocationStore locationStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private final AtomicBoolean processing = new AtomicBoolean(false);
    // Paths of staged photos whose upload request has not finished yet.
    private final Set<String> inFlightPhotos = ConcurrentHashMap.newKeySet();
    private UploadListener uploadListener;
    /**
     * Starts as online, so only a real offline-to-online transition in setNetworkAvailable drains
     * the queue.
     */
    private boolean networkAvailable = true;

    // Pro gating flag; when false the queue is not drained.
    private volatile boolean licensed = true;

    public HubLocationUploadManager(Context context,
                                    HubApiService apiService,
                                     HubSessionManager sessionManager,
                                     HubLocationStore locationStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.locationStore = locationStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Update network state.
     * When network returns, automatically drains the queue.
     */
    public void setNetworkAvailable(boolean available) {
        boolean wasOffline = !networkAvailable;
        networkAvailable = available;
        if (available && wasOffline) {
            processQueue();
        }
    }

    /**
     * Enqueue a location for upload. The location must already exist in
     * HubLocationStore with a "local:" prefixed ID.
     *
     * @param localId The local location ID (must start with "local:")
     */
    public void enqueueUpload(String localId) {
        // Only ids carrying the "local:" prefix are queued; server ids and null are ignored.
        if (localId == null || !localId.startsWith("local:")) return;

        Set<String> pending = getPendingIds();
        // The set drops duplicates, but the queue is drained either way.
        if (pending.add(localId)) {
            savePendingIds(pending);
            Log.d(TAG, "Enqueued location for upload: " + localId + " (queue=" + pending.size() + ")");
        }

        processQueue();
    }

    /**
     * Remove a location from the upload queue.
     * Called when a local location is deleted before it was ever uploaded.
     */
    public void cancelUpload(String localId) {
        if (localId == null) return;
        Set<String> pending = getPendingIds();
        if (pending.remove(localId)) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled location upload: id=" + localId);
        }
    }

    /**
     * Populate the upload queue from existing local-only locations in the store.
     */
    public void seedFromStore() {
        if (locationStore == null) return;
        List<HubLocation> pendingIds = locationStore.getPendingUploads();
        if (pendingIds.isEmpty()) return;

        Set<String> existing = getPendingIds();
        int added = 0;
        for (HubLocation loc : pendingIds) {
            // existing.add returns false for ids already queued, so added counts only new entries.
            if (loc.getId() != null && existing.add(loc.getId())) {
                added++;
            }
        }
        if (added > 0) {
            savePendingIds(existing);
            Log.d(TAG, "Seeded " + added + " pending locations from store");
        }
    }

    /**
     * Seed asynchronously so callers on the main thread don't block on the store.
     */
    public void seedFromStoreAsync() {
        // Starts a new thread on every call, and failures are only logged.
        new Thread(() -> {
            try {
                seedFromStore();
            } catch (Exception e) {
                Log.w(TAG, "Async seedFromStore failed: " + e.getMessage());
            }
        }, "HubLocSeed").start();
    }

    /**
     * Pro gating. When false, the queue is not drained. Locations remain
     * in the local store so they can be uploaded later.
     */
    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * Attempt to drain the upload queue.
     * Uploads one pending location, then recurses after each success.
     * Stops immediately on failure so the locations can be retried later.
     *
     * Checks licensed, then authentication and network before starting.
     */
    public void processQueue() {
        if (!licensed) return;
        if (!sessionManager.isLoggedIn()) {
            Log.d(TAG, "Not logged in — location upload deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "Offline — location upload deferred");
            return;
        }
        // Runs BEFORE the main upload-queue CAS so staged photos are retried
        // even when processing is already held by another run of processQueue.
        retryPendingPhotos();
        // Only one drain may run at a time. Once an upload is in flight, the flag stays set until
        // its callback clears it.
        if (!processing.compareAndSet(false, true)) return;
        try {
            seedFromStore();
            processNext(false);
        } finally {
            // If the queue was empty, processNext cleared processing already.
            // This is a belt-and-braces reset for that case.
            if (getPendingIds().isEmpty()) {
                processing.set(false);
            }
        }
    }

    /**
     * Upload the next pending location, then recurse for the next one.
     */
    private void processNext(boolean anyUploaded) {
        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) {
            processing.set(false);
            if (anyUploaded) {
                mainHandler.post(() -> {
                    if (uploadListener != null) uploadListener.onAllUploadsComplete();
                });
            } else {
                Log.d(TAG, "Location upload queue empty");
            }
            return;
        }

        // The set has no ordering, so uploads do not follow enqueue order.
        String localId = pending.iterator().next();
        // Rows are looked up by their current "local:" id, which the store keeps until
        // upgradeLocalToServer rewrites it.
        HubLocation loc = locationStore.getByServerId(localId);
        if (loc == null) {
            // Row no longer exists — remove from queue and move on
            pending.remove(localId);
            savePendingIds(pending);
            processNext(anyUploaded);
            return;
        }

        try {
            JSONObject body = buildCreatePayload(loc);
            // The account is captured before the request, so the row is tagged with the user who
            // started the upload.
            final String accountId = sessionManager.getUserId();

            apiService.createLocation(body, new HubApiService.CreateLocationCallback() {
                @Override
                public void onSuccess(String serverId) {
                    // Rewrite the local row to point at the confirmed server id,
                    // tagged with the current signed-in user.
                    locationStore.upgradeLocalToServer(localId, serverId, accountId);

                    // Clean up queue
                    Set<String> current = getPendingIds();
                    current.remove(localId);
                    savePendingIds(current);

                    Log.i(TAG, "Uploaded location " + localId + " → " + serverId);

                    // Upload any photos staged under the temp id.
                    uploadPendingPhotos(localId, serverId);

                    if (uploadListener != null) {
                        mainHandler.post(() -> {
                            if (uploadListener != null) uploadListener.onUploadComplete(localId, serverId);
                        });
                    }

                    // Continue draining the queue after this upload completes.
                    processNext(true);
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "Upload failed for " + localId + ": " + message + " — will retry in 30s");
                    // Stop processing to allow retry later
                    processing.set(false);
                    // Retry after delay
                    retryLater();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Build payload failed for " + localId + ": " + e.getMessage(), e);
            // Remove from queue so it doesn't block the rest
            Set<String> current = getPendingIds();
            current.remove(localId);
            savePendingIds(current);
            processNext(anyUploaded);
        }
    }

    /**
     * Build the JSON payload for creating a location from a HubLocation.
     */
    private JSONObject buildCreatePayload(HubLocation loc) throws Exception {
        JSONObject json = new JSONObject();

        if (loc.getTitle() != null) json.put("title", loc.getTitle());
        if (loc.getDescription() != null) json.put("description", loc.getDescription());
        if (loc.getWarnings() != null) json.put("warnings", loc.getWarnings());
        json.put("latitude", loc.getLatitude());
        json.put("longitude", loc.getLongitude());

        // Optional fields — only include if non-null
        if (loc.getMainCategory() != null) json.put("main_category", loc.getMainCategory());
        if (loc.getGround() != null) json.put("ground", loc.getGround());
        if (loc.getCrowded() != null) json.put("crowded", loc.getCrowded());
        if (loc.getCountry() != null) json.put("country", loc.getCountry());
        if (loc.getContinent() != null) json.put("continent", loc.getContinent());
        if (loc.getAddress() != null) json.put("address", loc.getAddress());
        if (loc.getRegion() != null) json.put("region", loc.getRegion());
        if (loc.getTags() != null) json.put("tags", loc.getTags());
        if (loc.getPhone() != null) json.put("phone", loc.getPhone());
        if (loc.getWebsite() != null) json.put("website", loc.getWebsite());
        if (loc.getYoutube() != null) json.put("youtube", loc.getYoutube());

        // List fields
        if (loc.getCategory() != null && !loc.getCategory().isEmpty()) {
            json.put("category", new JSONArray(loc.getCategory()));
        }
        if (loc.getBestTime() != null && !loc.getBestTime().isEmpty()) {
            json.put("best_time", new JSONArray(loc.getBestTime()));
        }
        List<String> vehicle = loc.getVehicleList();
        if (vehicle != null && !vehicle.isEmpty()) {
            json.put("vehicle", new JSONArray(vehicle));
        }

        json.put("is_public", loc.isPublic());

        return json;
    }

    // ====================================================================
    //  Query
    // ====================================================================

    /** Get all pending local location IDs. */
    public Set<String> getPendingIds() {
        // SharedPreferences forbids modifying the set returned by getStringSet, so callers always
        // get a mutable copy.
        return new HashSet<>(prefs.getStringSet(KEY_PENDING_IDS, new HashSet<>()));
    }

    /**
     * Count how many pending-photo files are currently staged on disk.
     */
    public int countPendingPhotoFiles() {
        File dir = pendingImagesDir();
        if (dir == null) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith("_primary.jpg") || name.endsWith("_secondary.jpg")) count++;
        }
        return count;
    }

    // ====================================================================
    //  Persistence
    // ====================================================================

    private void savePendingIds(Set<String> ids) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getPendingIds already sees this set.
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }

    // ====================================================================
    //  Pending photo uploads
    //
    //  Photos are staged in files/pending_location_images/ as
    //  {id}_primary.jpg / {id}_secondary.jpg. Files are deleted after a
    //  successful upload and left in place on failure for the next retry.
    // ====================================================================

    /**
     * Move photos staged under the local id over to the server id, then
     * try to upload them.
     */
    private void uploadPendingPhotos(String localId, String serverId) {
        File dir = pendingImagesDir();
        if (dir == null) return;

        // Rename files staged under the local id to the server-id filename.
        File localPrimary = new File(dir, safeImageFilename(localId, true));
        File localSecondary = new File(dir, safeImageFilename(localId, false));
        File serverPrimary = new File(dir, serverImageFilename(serverId, true));
        File serverSecondary = new File(dir, serverImageFilename(serverId, false));
        // renameTo's result is not checked. If a file for the server id already exists, the
        // local-id file is left where it is.
        if (localPrimary.exists() && !serverPrimary.exists()) localPrimary.renameTo(serverPrimary);
        if (localSecondary.exists() && !serverSecondary.exists()) localSecondary.renameTo(serverSecondary);

        // Best-effort uploads; missing files are skipped.
        attemptPhotoUpload(serverId, true, serverPrimary);
        attemptPhotoUpload(serverId, false, serverSecondary);
    }

    /**
     * Try to upload a single pending photo. On success, deletes the file.
     * On failure, leaves the file on disk for the next retry cycle.
     */
    private void attemptPhotoUpload(String serverId, boolean isPrimary, File file) {
        // Missing and zero-length files are skipped and kept on disk.
        if (!file.exists() || file.length() == 0L) return;
        if (!inFlightPhotos.add(file.getAbsolutePath())) return;
        try {
            byte[] bytes = readFileBytes(file);
            apiService.uploadLocationImage(serverId, bytes, isPrimary, new HubApiService.ImageUploadCallback() {
                @Override
                public void onSuccess(String message) {
                    // The file is deleted only after the server accepts it; this is what keeps
                    // retryPendingPhotos from sending it again.
                    file.delete();
                    inFlightPhotos.remove(file.getAbsolutePath());
                    Log.i(TAG, "Uploaded " + (isPrimary ? "primary" : "secondary") + " photo for " + serverId);
                    if (uploadListener != null) {
                        mainHandler.post(() -> {
                            if (uploadListener != null) uploadListener.onPendingPhotoUploaded();
                        });
                    }
                }
                @Override public void onError(String m) {
                    // Keep the file on disk; retryLater will try again.
                    inFlightPhotos.remove(file.getAbsolutePath());
                    Log.w(TAG, "Photo upload failed for " + serverId
                            + " (" + (isPrimary ? "primary" : "secondary") + "): " + m
                            + " — staged on disk for retry");
                    // Each failed photo re-arms the retry. removeCallbacks in retryLater collapses
                    // several failures into one delayed drain.
                    retryLater();
                }
            });
        } catch (Exception e) {
            inFlightPhotos.remove(file.getAbsolutePath());
            Log.w(TAG, "Read pending photo failed: " + e.getMessage());
        }
    }

    /**
     * Retry uploading photos staged on disk under a server id.
     * Requires an auth token and network.
     */
    public void retryPendingPhotos() {
        if (apiService == null || !apiService.hasAuthToken()) return;
        if (!networkAvailable) return;
        File dir = pendingImagesDir();
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            // Files still named after a local id wait until their location is uploaded.
            if (name.startsWith("local_")) continue;
            String serverId;
            boolean isPrimary;
            if (name.endsWith("_primary.jpg")) {
                // Example: "abc_primary.jpg" gives server id "abc".
                serverId = name.substring(0, name.length() - "_primary.jpg".length());
                isPrimary = true;
            } else if (name.endsWith("_secondary.jpg")) {
                serverId = name.substring(0, name.length() - "_secondary.jpg".length());
                isPrimary = false;
            } else {
                continue;
            }
            attemptPhotoUpload(serverId, isPrimary, f);
        }
    }

    private void retryLater() {
        // Removing first keeps at most one pending retry, 30 s after the latest failure.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
    }

    private final Runnable retryRunnable = this::processQueue;

    private static final long RETRY_DELAY_MS = 30_000L; // 30 seconds
    private static final String PENDING_IMAGES_DIR = "pending_location_images";

    /**
     * Return the pending_location_images directory, or null if it does not
     * exist. Never creates it.
     */
    private File pendingImagesDir() {
        File dir = new File(context.getFilesDir(), PENDING_IMAGES_DIR);
        // Returns null when photos have never been staged, and callers then skip photo work.
        return dir.exists() ? dir : null;
    }

    private static String serverImageFilename(String serverId, boolean isPrimary) {
        return serverId + (isPrimary ? "_primary.jpg" : "_secondary.jpg");
    }

    private static byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int r;
            while ((r = fis.read(buf)) > 0) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
    }

    /** Sanitise an id like "local:abc" → "local_abc" for use in a filename. */
    static String safeImageFilename(String localId, boolean isPrimary) {
        // Example: "local:abc" with isPrimary true gives "local_abc_primary.jpg".
        return localId.replace(':', '_') + (isPrimary ? "_primary.jpg" : "_secondary.jpg");
    }
}
