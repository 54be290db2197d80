/*
 * Keeps a persisted set of local recording ids and uploads each one to the Hub, one at a time.
 * processQueue checks the license, login and network gates and claims the single-pass flag. It
 * then resolves the "My Recordings" root folder id from memory, preferences, a root listing or a
 * new folder. Next it picks an optional dated subfolder from the organize mode and hands control
 * to uploadNextFile, which calls itself again from every callback until the set is empty or holds
 * only deferred ids. A successful upload stamps the local file with its Hub id, account and
 * folder, then pushes details, photos and visibility. A failure stops the pass and schedules
 * another processQueue call 30 seconds later on the main looper.
 */
package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxBreadcrumb;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxFolder;
import com.renvaren.dmdplayground.hub.HubGpxUploadManager;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages upload of recorded GPX files to the Hub (My Recordings folder).
 * <p>
 * Finished recordings are enqueued here. The manager:
 * <ol>
 *   <li>Finds or creates "My Recordings" root folder in Hub</li>
 *   <li>Uploads the raw GPX bytes via {@link HubApiService#uploadGpxFile}</li>
 *   <li>Sets the local GpxFile's hubGpxId and folderId on success</li>
 *   <li>Retries on failure after 30s; the queue is persisted in SharedPreferences</li>
 * </ol>
 */
public class HubGpxRecordingUploadManager {

    private static final String TAG = "HubGpxRecUpload";
    private static final String PREFS_NAME = "dmd_hub_recording_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_recording_ids";
    private static final String KEY_RECORDINGS_FOLDER_ID = "my_recordings_folder_id";
    /**
     * Holds a JSON object that maps "rootId:subfolderName" keys to Hub folder ids.
     */
    private static final String KEY_SUBFOLDER_CACHE = "recording_subfolder_cache";
    /**
     * Thirty seconds between a failed step in retryLater and the next processQueue call.
     */
    private static final long RETRY_DELAY_MS = 30_000L;

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final GpxDataStore gpxDataStore;
    private final SharedPreferences prefs;
    /**
     * Listener callbacks and retries are posted to the main looper, whatever thread the API
     * callbacks run on.
     */
    private final Handler mainHandler;
    /**
     * Only one upload pass runs at a time. The flag is set in processQueue. It is cleared when the
     * queue empties, when only deferred files remain, or in retryLater. Every exit of the async
     * chain must reach one of these, or later calls are ignored.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /** Ids deferred during the current pass, skipped until the next processQueue call. */
    private final Set<String> deferredIds = new HashSet<>();
    private UploadListener uploadListener;
    private HubGpxUploadManager.LocalPhotoResolver photoResolver;
    private ByteCacheSink byteCacheSink;
    /**
     * Not persisted and true by default; when false, processQueue returns before reading the
     * queue.
     */
    private boolean networkAvailable = true;

    /** When false, processQueue() does nothing and recordings stay in the
     *  local pending-id set. */
    private volatile boolean licensed = true;

    /** Cached My Recordings folder ID resolved from API (not pending local folders). */
    private Integer cachedRecordingsFolderId;

    /**
     * onUploadComplete is posted once per successful upload and gpxId may be null.
     * onAllUploadsComplete is posted only when the pending set is empty, not when a pass stops
     * with only deferred ids left.
     */
    public interface UploadListener {
        void onUploadComplete(String localId, String gpxId);
        void onAllUploadsComplete();
    }

    /**
     * Called directly from the upload callback thread, once per upload that returns a non-null
     * gpxId.
     */
    public interface ByteCacheSink {
        void cache(String gpxId, byte[] gpxBytes, long serverModifiedAt);
    }

    public void setUploadListener(UploadListener listener) { this.uploadListener = listener; }
    public void setLocalPhotoResolver(HubGpxUploadManager.LocalPhotoResolver resolver) { this.photoResolver = resolver; }
    public void setByteCacheSink(ByteCacheSink sink) { this.byteCacheSink = sink; }

    public HubGpxRecordingUploadManager(Context context, HubApiService apiService,
                                         HubSessionManager sessionManager, GpxDataStore gpxDataStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.gpxDataStore = gpxDataStore;
        // One preferences store holds the pending-id set, the root folder id and the subfolder
        // cache.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Restore cached folder ID
        int cached = prefs.getInt(KEY_RECORDINGS_FOLDER_ID, -1);
        // -1 marks "nothing stored", so the field stays null and the first pass lists the Hub root
        // to find the folder.
        if (cached != -1) {
            cachedRecordingsFolderId = cached;
        }
    }

    /**
     * Enqueue a finished recording for upload to Hub.
     */
    public void enqueueUpload(GpxFile file) {
        // Files without an id are ignored, as are files not flagged as recordings.
        if (file == null || file.getId() == null) return;
        if (!file.isRecording()) return; // safety check

        // Don't upload if already synced
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Skipping — file already has hubGpxId: " + file.getName());
            return;
        }

        // getPendingIds returns a copy, so the add below persists only through savePendingIds.
        Set<String> pending = getPendingIds();
        if (pending.contains(file.getId())) {
            Log.d(TAG, "File already in recording upload queue: " + file.getName());
            return;
        }

        pending.add(file.getId());
        savePendingIds(pending);
        Log.d(TAG, "Enqueued recording for upload: " + file.getName() + " (queue: " + pending.size() + ")");

        // If a pass is already running this call returns early, but the running pass still picks
        // the new id up, because uploadNextFile rereads the stored set at every step.
        processQueue();
    }

    public void setLicensed(boolean isLicensed) { this.licensed = isLicensed; }

    /** Process any pending recording uploads. */
    public void processQueue() {
        // None of these early returns has claimed the processing flag yet, so none of them has to
        // clear it.
        if (!licensed) return;
        if (!sessionManager.isLoggedIn()) {
            Log.d(TAG, "Not logged in — recording upload deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "No network — recording upload deferred");
            return;
        }
        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) return;
        // The atomic swap lets only one caller start a pass; the others return here.
        if (!processing.compareAndSet(false, true)) {
            Log.d(TAG, "Already processing recording upload queue");
            return;
        }
        Log.d(TAG, "Processing recording upload queue (" + pending.size() + " pending)");
        // Deferred ids are forgotten only when a new pass starts, so each processQueue call gives
        // them another try.
        deferredIds.clear();
        resolveRecordingsFolder();
    }

    public void setNetworkAvailable(boolean available) { this.networkAvailable = available; }

    /** Clear cached folder IDs so they're re-resolved on the next upload. */
    public void clearCachedFolderId() {
        // Both caches are dropped, so the next pass looks up or creates the root folder and
        // subfolders again; a pass already running keeps the folder id it was given.
        cachedRecordingsFolderId = null;
        prefs.edit().remove(KEY_RECORDINGS_FOLDER_ID)
                .remove(KEY_SUBFOLDER_CACHE).apply();
    }

    public boolean hasPendingUploads() {
        return !getPendingIds().isEmpty();
    }

    /** Get the cached My Recordings folder ID (null if not yet resolved). */
    public Integer getRecordingsFolderId() {
        return cachedRecordingsFolderId;
    }

    /** Remove a pending upload by local id. */
    public void cancelUpload(String localId) {
        Set<String> pending = getPendingIds();
        // uploadNextFile rereads the set, so a cancel during a pass takes effect before that id is
        // reached.
        if (pending.remove(localId)) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled recording upload: id=" + localId);
        }
    }

    public Set<String> getPendingIds() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_IDS, null);
        // Copied because the set returned by SharedPreferences must not be modified; callers may
        // change the copy freely.
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    // ---- Internal: resolve My Recordings folder ----

    private void resolveRecordingsFolder() {
        // A cached id is used without asking the Hub; only an upload error whose text mentions a
        // folder or "not found" clears it.
        if (cachedRecordingsFolderId != null) {
            Log.d(TAG, "Using cached My Recordings folder ID: " + cachedRecordingsFolderId);
            resolveSubfolderAndUpload(cachedRecordingsFolderId);
            return;
        }

        // Find folder by name in root listing
        apiService.listMyGpx(null, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                  List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                for (HubGpxFolder folder : folders) {
                    // An exact, case-sensitive name match; the first folder that matches wins.
                    if ("My Recordings".equals(folder.getName())) {
                        cachedRecordingsFolderId = folder.getId();
                        prefs.edit().putInt(KEY_RECORDINGS_FOLDER_ID, folder.getId()).apply();
                        Log.d(TAG, "Found My Recordings folder: ID=" + folder.getId());
                        resolveSubfolderAndUpload(folder.getId());
                        return;
                    }
                }
                // Not found — create it
                Log.d(TAG, "My Recordings folder not found — creating...");
                createRecordingsFolder();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to list root: " + error);
                // A failed root listing ends the pass through retryLater, which clears the flag
                // and schedules a new attempt.
                retryLater();
            }
        });
    }

    private void createRecordingsFolder() {
        apiService.createFolderWithId("My Recordings", null, new HubApiService.CreateFolderCallback() {
            @Override
            public void onSuccess(int folderId, String message) {
                // A -1 id means the server sent none, so the root is listed again to find the
                // folder that was just created by name.
                if (folderId == -1) {
                    Log.w(TAG, "Created folder but no ID returned — re-listing...");
                    cachedRecordingsFolderId = null;
                    resolveRecordingsFolder();
                    return;
                }
                cachedRecordingsFolderId = folderId;
                prefs.edit().putInt(KEY_RECORDINGS_FOLDER_ID, folderId).apply();
                Log.d(TAG, "Created My Recordings folder: ID=" + folderId);
                resolveSubfolderAndUpload(folderId);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to create My Recordings folder: " + error);
                retryLater();
            }
        });
    }

    // ---- Organize mode subfolder routing ----

    private void resolveSubfolderAndUpload(int rootFolderId) {
        // The mode is read fresh each pass, so a settings change applies to the next upload pass.
        GpxRecordingManager.OrganizeMode mode = getOrganizeMode();
        if (mode == GpxRecordingManager.OrganizeMode.NONE) {
            Log.d(TAG, "Organize=NONE — uploading to My Recordings (id=" + rootFolderId + ")");
            uploadNextFile(rootFolderId);
            return;
        }

        // The name comes from the current clock at upload time, not the recording time: MONTHLY
        // gives a "yyyy-MM" string, YEARLY a four-digit year.
        String subfolderName = getSubfolderName(mode);
        Log.d(TAG, "Organize=" + mode + " — routing into subfolder \"" + subfolderName + "\" under My Recordings (id=" + rootFolderId + ")");
        // The cache key combines root and name, e.g. root 42 with name "2024" becomes "42:2024",
        // so a new root id never reuses an old subfolder entry.
        Integer cachedSubfolderId = getCachedSubfolderId(rootFolderId, subfolderName);
        if (cachedSubfolderId != null) {
            uploadNextFile(cachedSubfolderId);
            return;
        }

        // List My Recordings to find the subfolder
        apiService.listMyGpx(rootFolderId, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                  List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                for (HubGpxFolder folder : folders) {
                    if (subfolderName.equals(folder.getName())) {
                        cacheSubfolderId(rootFolderId, subfolderName, folder.getId());
                        uploadNextFile(folder.getId());
                        return;
                    }
                }
                // Create the subfolder
                apiService.createFolderWithId(subfolderName, rootFolderId, new HubApiService.CreateFolderCallback() {
                    @Override
                    public void onSuccess(int newFolderId, String message) {
                        if (newFolderId != -1) {
                            cacheSubfolderId(rootFolderId, subfolderName, newFolderId);
                        }
                        // An id of -1 is not cached, so the next pass lists the root again to look
                        // for the subfolder.
                        uploadNextFile(newFolderId == -1 ? rootFolderId : newFolderId);
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "Failed to create subfolder, uploading to parent: " + error);
                        uploadNextFile(rootFolderId);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Failed to list subfolders, uploading to parent: " + error);
                uploadNextFile(rootFolderId);
            }
        });
    }

    /**
     * Callers reach this only for modes other than NONE; any other mode yields an empty name.
     */
    private String getSubfolderName(GpxRecordingManager.OrganizeMode mode) {
        Calendar cal = Calendar.getInstance();
        switch (mode) {
            case MONTHLY:
                return new SimpleDateFormat("yyyy-MM", Locale.US).format(cal.getTime());
            case YEARLY:
                return String.valueOf(cal.get(Calendar.YEAR));
            default:
                return "";
        }
    }

    private GpxRecordingManager.OrganizeMode getOrganizeMode() {
        // Reads a different preferences store from this class's own queue store.
        SharedPreferences prefs = context.getSharedPreferences(
                "gpx_recording_state",
                Context.MODE_PRIVATE);
        ProfileManager pm = ProfileManager.getInstance(context);
        String key = pm.activeKey("organize_mode");
        String value;
        // Lookup order: the key for the active profile, then the unscoped legacy key only when
        // slot 0 is active, otherwise NONE.
        if (prefs.contains(key)) {
            value = prefs.getString(key, GpxRecordingManager.OrganizeMode.NONE.name());
        } else if (pm.getActiveSlotId() == 0
                && prefs.contains("organize_mode")) {
            value = prefs.getString(
                    "organize_mode",
                    GpxRecordingManager.OrganizeMode.NONE.name());
        } else {
            value = GpxRecordingManager.OrganizeMode.NONE.name();
        }
        Log.d(TAG, "getOrganizeMode: key=" + key + " → " + value);
        try {
            // A stored string that names no enum constant falls back to NONE instead of throwing.
            return GpxRecordingManager.OrganizeMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return GpxRecordingManager.OrganizeMode.NONE;
        }
    }

    private Integer getCachedSubfolderId(int rootId, String name) {
        // A missing entry defaults to an empty object; unreadable JSON yields null, so the folder
        // is looked up on the Hub again.
        String json = prefs.getString(KEY_SUBFOLDER_CACHE, "{}");
        String key = rootId + ":" + name;
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has(key)) return obj.getInt(key);
        } catch (JSONException e) { /* ignore */ }
        return null;
    }

    private void cacheSubfolderId(int rootId, String name, int folderId) {
        // Read, modify and write of the whole JSON object; on a JSON error nothing is written and
        // the lookup just runs again next time.
        String json = prefs.getString(KEY_SUBFOLDER_CACHE, "{}");
        String key = rootId + ":" + name;
        try {
            JSONObject obj = new JSONObject(json);
            obj.put(key, folderId);
            prefs.edit().putString(KEY_SUBFOLDER_CACHE, obj.toString()).apply();
        } catch (JSONException e) { /* ignore */ }
    }

    // ---- Upload individual files ----

    private void uploadNextFile(int targetFolderId) {
        // Each step rereads the persisted set, so enqueues and cancels made during the pass are
        // seen.
        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) {
            processing.set(false);
            Log.d(TAG, "Recording upload queue complete");
            if (uploadListener != null) {
                mainHandler.post(() -> uploadListener.onAllUploadsComplete());
            }
            return;
        }

        String candidate = null;
        // HashSet iteration order is unspecified, so files are not uploaded in enqueue order.
        for (String id : pending) {
            if (!deferredIds.contains(id)) { candidate = id; break; }
        }
        // Only deferred ids remain: the pass ends with no listener call and no retry scheduled.
        if (candidate == null) {
            processing.set(false);
            return;
        }
        final String nextId = candidate;
        final GpxFile file = gpxDataStore.getFileById(nextId);
        // A pending id with no local file is dropped for good, and the pass moves on.
        if (file == null) {
            Log.w(TAG, "Pending recording not found — removing: " + nextId);
            pending.remove(nextId);
            savePendingIds(pending);
            uploadNextFile(targetFolderId);
            return;
        }

        // Already synced?
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Recording already has hubGpxId — skipping: " + file.getName());
            pending.remove(nextId);
            savePendingIds(pending);
            uploadNextFile(targetFolderId);
            return;
        }

        // Before generating bytes, check if this file's folderId refers to
        // a pending local folder (negative id) that hasn't been created on
        // the Hub yet. If so, defer this file.
        int uploadFolderId = targetFolderId;
        // The file's own folder id decides the target: "-3" defers the file, "17" uploads to
        // folder 17 instead of the organize target, and unparseable text keeps the target folder.
        String currentFolderId = file.getFolderId();
        if (currentFolderId != null && !currentFolderId.isEmpty()) {
            try {
                int folderNum = Integer.parseInt(currentFolderId);
                if (folderNum < 0) {
                    Log.d(TAG, "Recording " + file.getName() + " is in pending local folder "
                            + folderNum + " — deferring");
                    // Keep the file queued
                    deferredIds.add(nextId);
                    pending.remove(nextId);
                    pending.add(nextId);
                    savePendingIds(pending);
                    // The pass moves on to the other pending items and ends once only deferred
                    // ones remain. No retry is scheduled for a deferred file. It waits for the
                    // next processQueue call.
                    uploadNextFile(targetFolderId);
                    return;
                }
                // Use this file's actual folder instead of the fallback
                uploadFolderId = folderNum;
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad folder id on recording " + file.getName() + ": " + currentFolderId);
            }
        }

        // Generate GPX bytes
        byte[] gpxBytes = GpxWriter.toGpxBytes(file);
        // Files that produce no bytes leave the queue without a retry.
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty — removing: " + file.getName());
            pending.remove(nextId);
            savePendingIds(pending);
            uploadNextFile(targetFolderId);
            return;
        }

        String displayName = file.getName();
        // Names are normalized before upload, e.g. "Morning ride" becomes "Morning ride.gpx", and
        // "Trip.GPX" is kept as is because the check is lower-cased.
        if (displayName == null || displayName.isEmpty()) displayName = "recording.gpx";
        if (!displayName.toLowerCase().endsWith(".gpx")) displayName += ".gpx";

        final String finalName = displayName;
        final int folderId = uploadFolderId;
        Log.d(TAG, "Uploading recording: " + finalName + " (" + gpxBytes.length + " bytes) to folder " + folderId);

        apiService.uploadGpxFile(gpxBytes, finalName, folderId, new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String gpxId, long serverModifiedAt) {
                Log.d(TAG, "Upload success: " + file.getName() + " → gpxId=" + gpxId);
                // With a null gpxId the local file is left unchanged, yet the id below still
                // leaves the queue, so that file is not uploaded again by this manager.
                if (gpxId != null) {
                    // The file is fetched again so that changes made locally while the upload ran
                    // are kept; the captured copy is used only if the store no longer has it.
                    GpxFile latest = gpxDataStore.getFileById(file.getId());
                    final GpxFile target = latest != null ? latest : file;
                    if (serverModifiedAt > 0) target.setServerModifiedAt(serverModifiedAt);
                    target.setHubGpxId(gpxId);
                    // Tag the file with the Hub account this upload went under.
                    target.setSyncedAccountId(sessionManager.getUserId());
                    // Cache the just-uploaded bytes under the new hubGpxId.
                    if (byteCacheSink != null) {
                        byteCacheSink.cache(gpxId, gpxBytes, serverModifiedAt);
                    }
                    // Update local file's folderId to match the Hub folder
                    target.setFolderId(String.valueOf(folderId));
                    gpxDataStore.updateFile(target);
                    Log.d(TAG, "Recording uploaded: " + file.getName() + " → gpxId=" + gpxId
                            + ", placed in folder id=" + folderId + " (local folderId synced)");

                    // Push the local file's details to the new Hub record.
                    com.renvaren.dmdplayground.hub.HubGpxUploadManager.pushLocalDetails(
                            apiService, gpxId, target);

                    // Upload local photos queued for this recording under
                    // the new Hub gpxId.
                    com.renvaren.dmdplayground.hub.HubGpxUploadManager.uploadPendingGpxPhotos(
                            apiService, photoResolver, file.getId(), gpxId);

                    // Mirror the local visibility in the Hub record's show_on_map.
                    final boolean showOnMap = target.isVisible();
                    // The result is only logged; it does not affect the queue or the local file.
                    apiService.toggleShowOnMap(gpxId, showOnMap, new HubApiService.SimpleCallback() {
                        @Override public void onSuccess(String message) {
                            Log.d(TAG, "show_on_map=" + showOnMap + " set for recording: " + gpxId);
                        }
                        @Override public void onError(String message) {
                            Log.w(TAG, "Failed to set show_on_map for " + gpxId + ": " + message);
                        }
                    });
                }
                // The set is reread instead of reusing the earlier copy, so ids enqueued or
                // cancelled during the upload are not overwritten.
                Set<String> current = getPendingIds();
                current.remove(file.getId());
                savePendingIds(current);
                if (uploadListener != null) {
                    final String lid = file.getId();
                    mainHandler.post(() -> uploadListener.onUploadComplete(lid, gpxId));
                }
                // The next file starts from the pass's target folder, not this file's own folder.
                uploadNextFile(targetFolderId);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Upload failed for " + file.getName() + ": " + error);
                // A substring match on the error text; clearing both caches makes the retry
                // resolve the root and subfolder again.
                if (error != null && (error.contains("folder") || error.contains("not found"))) {
                    Log.w(TAG, "Possible folder issue — clearing cache");
                    cachedRecordingsFolderId = null;
                    prefs.edit().remove(KEY_RECORDINGS_FOLDER_ID).remove(KEY_SUBFOLDER_CACHE).apply();
                }
                // The first failed upload stops the whole pass, and the remaining files wait for
                // the retry.
                retryLater();
            }
        });
    }

    private void retryLater() {
        // The flag is cleared before scheduling so the delayed processQueue can claim the pass;
        // that call checks every gate again, and if one blocks it no further retry is scheduled.
        processing.set(false);
        mainHandler.postDelayed(this::processQueue, RETRY_DELAY_MS);
    }

    // ---- Persistence ----

    private void savePendingIds(Set<String> ids) {
        // A new set is stored instead of the caller's instance, so later changes by the caller do
        // not touch the stored value.
        prefs.edit().putStringSet(KEY_PENDING_IDS, new HashSet<>(ids)).apply();
    }
}
