package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Manager class for handling map downloads in a queue-based system.
 *
 * Features:
 * - Queue-based download management
 * - Progress callbacks to UI
 * - Abort support for individual downloads
 * - Temp file + rename for finished downloads
 */
public class MapDownloadManager {

    private static final String TAG = "MapDownloadManager";

    // Download error codes
    public static final int ERROR_NO_CONNECTION = 1;
    /**
     * Every download helper returns 0 for success and one of these codes for failure.
     */
    public static final int ERROR_EXCEPTION = 2;
    public static final int ERROR_NO_SPACE = 3;
    public static final int ERROR_ABORTED = 4;
    public static final int ERROR_NOT_FOUND = 5;

    /**
     * The read timeout applies to each blocking read, so a stream silent for 15 s fails while a
     * slow but steady one continues.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * This chunk size also sets how often abort is checked during a download.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_REDIRECTS = 5;
    // Minimum progress-update interval while downloading a map file.
    private static final long PROGRESS_INTERVAL_MS = 2000L;
    // Free space that must remain after the download.
    private static final long MIN_FREE_SPACE_BYTES = 104857600L;
    // Throttle disk-space re-checks to once per this window.
    private static final long FREE_SPACE_TTL_MS = 10000;
    private static final int SIDECAR_MAX_ATTEMPTS = 3;

    private final Context context;
    private final MapDataStore dataStore;
    private final LicenseChecker licenseChecker;
    private final ScheduledExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MapServerEntry> downloadQueue = new ArrayList<>();

    // Last computed free-space label and when it was computed.
    private volatile String cachedFreeSpaceText;
    private volatile long freeSpaceComputedAt;
    // Single background thread for free-space probes (StatFs can block on a slow card).
    // Created lazily on first use.
    private volatile ExecutorService freeSpaceExecutor;
    private final AtomicBoolean freeSpaceRefreshInFlight = new AtomicBoolean(false);

    private volatile boolean queueRunning = false;
    private volatile boolean destroyed = false;
    private DownloadListener listener;
    private volatile MapServerEntry currentDownload = null;

    private static final long[] SIDECAR_RETRY_DELAYS_MS = {2000, 5000};

    // Lets the owner release a still-loaded map before its file is replaced.
    public interface MapReplaceCoordinator {
        // Called on the download thread right before the new map file is moved into place.
        void releaseLoadedMapForReplace(File replacedMapFile);
    }

    private volatile MapReplaceCoordinator mapReplaceCoordinator;

    /**
     * Set the listener for download events.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setMapReplaceCoordinator(MapReplaceCoordinator coordinator) {
        this.mapReplaceCoordinator = coordinator;
    }

    public interface DownloadListener {
        void onProgressUpdate(MapServerEntry currentMap);
        void onDownloadComplete(MapServerEntry completedMap, boolean wasUpdate);
        void onDownloadError(MapServerEntry failedMap, int errorCode, String message);
        void onQueueChanged();

        /**
         * Downloads paused because the connection was lost.
         * Fired once per outage with the number of queued maps.
         */
        void onDownloadsPausedForNetwork(int queuedCount);
    }

    public MapDownloadManager(Context context, MapDataStore dataStore, LicenseChecker licenseChecker) {
        this.context = context;
        this.dataStore = dataStore;
        this.licenseChecker = licenseChecker;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "MapDownload");
            return t;
        });

        // Prime the pending-routing cache and the free-space label on the worker.
        executor.execute(() -> {
                // This runs on the worker so SharedPreferences and StatFs stay off the caller's
                // thread. Until it runs, getPendingRoutingFiles returns an empty list. Errors are
                // swallowed so a failed probe cannot break the worker's first task.
                try { pendingRoutingCache = readPendingRoutingFromPrefs(); } catch (Throwable ignored) { }
                try { refreshFreeSpace(null); } catch (Throwable ignored) { }
            });
    }

    /**
     * Add a server map entry to the download queue and create or update its local entry.
     */
    public synchronized void addToQueue(MapServerEntry entry) {
        if (destroyed) {
            return;
        }
        if (entry == null) {
            return;
        }
        for (MapServerEntry e : downloadQueue) {
            if (sameMapEntry(e, entry)) {
                Log.d(TAG, "Already in queue: " + entry.getCountry() + " (path=" + entry.getPath() + ")");
                return;
            }
        }

        // State left by an earlier abort or error is reset so a re-added entry starts clean. With
        // the abort flag still set, the worker would stop it at once.
        entry.setAbortDownload(false);
        entry.setDownloadProgress(0);
        entry.setDownloadMessage("");
        downloadQueue.add(entry);

        // This is decided before the local entry is touched. On abort or error an updating local
        // entry is kept, while a new one is deleted.
        boolean hasUpdate = entry.getLocalEntry() != null && entry.updateAvailable();
        DownloadedMapEntry localEntry = entry.getLocalEntry();
        if (localEntry != null) {
            localEntry.setDownloading(true);
            if (hasUpdate) {
                localEntry.setUpdating(true);
            }
            // Only a missing local path is filled; an existing one is never overwritten.
            if (localEntry.getPath() == null || localEntry.getPath().isEmpty()) {
                localEntry.setPath(entry.getPath());
            }
            dataStore.updateMap(localEntry);
        } else {
            // A new local entry is stored as downloading at once, so getDownloadingMaps finds an
            // interrupted run again for resumeDownloads.
            DownloadedMapEntry newLocal = new DownloadedMapEntry(
                entry.getServerId(),
                entry.getCountry(),
                entry.getContinent(),
                entry.getPath(),
                entry.getDate(),
                entry.getFilesize(),
                entry.getUrl()
            );
            newLocal.setDownloading(true);
            dataStore.addMap(newLocal);
            entry.setLocalEntry(newLocal);
        }

        Log.d(TAG, "Added to queue: " + entry.getCountry() + " (queue size: " + downloadQueue.size() + ")");
        notifyQueueChanged();

        // Only an add onto a stopped queue starts the worker; later adds just extend the queue. A
        // network pause also clears queueRunning, so an add during a pause restarts the queue at
        // once.
        if (!queueRunning) {
            queueRunning = true;
            scheduleNextDownload(0);
        }
    }

    /**
     * Synchronized so the batch enters the queue without another thread's adds in between.
     * addToQueue re-enters the same monitor.
     */
    public synchronized void addAllToQueue(List<MapServerEntry> entries) {
        for (MapServerEntry entry : entries) {
            addToQueue(entry);
        }
    }

    /**
     * Abort a queued or active download (abort + remove + temp cleanup). Aborting the
     * active entry only sets a flag; the worker stops at its next check.
     */
    public void abortDownload(MapServerEntry entry) {
        if (entry == null) {
            return;
        }

        synchronized (this) {
            // The active entry is only flagged; the worker notices at its next chunk or step check
            // and then calls handleDownloadAborted. Both objects are flagged because the queued
            // one and the passed one can differ for the same map.
            if (currentDownload != null && sameMapEntry(currentDownload, entry)) {
                currentDownload.setAbortDownload(true);
                entry.setAbortDownload(true);
                Log.d(TAG, "Aborting current download: " + entry.getCountry() + " (path=" + entry.getPath() + ")");
            }

            // The first match is removed, which for the active map is the head. The worker's later
            // removal is then a no-op.
            Iterator<MapServerEntry> iterator = downloadQueue.iterator();
            while (iterator.hasNext()) {
                MapServerEntry queuedEntry = iterator.next();
                if (sameMapEntry(queuedEntry, entry)) {
                    iterator.remove();
                    break;
                }
            }

            // Either remove from store or mark as not downloading
            DownloadedMapEntry localEntry = entry.getLocalEntry();
            if (localEntry != null) {
                localEntry.setDownloading(false);
                // Updating means an older version is on disk, so the entry is kept. Otherwise
                // nothing usable was downloaded, and the entry is deleted.
                boolean wasUpdating = localEntry.isUpdating();
                localEntry.setUpdating(false);

                if (wasUpdating) {
                    // Keep the entry, just mark as not downloading
                    dataStore.updateMap(localEntry);
                } else {
                    // Remove the entry completely
                    dataStore.deleteMap(localEntry.getId());
                    entry.setLocalEntry(null);
                }
            }

            // Delete any temp files on the worker thread.
            executor.execute(() -> {
                try {
                    cleanupTempFiles(entry);
                } catch (Throwable t) {
                    Log.w(TAG, "abort temp cleanup failed", t);
                }
            });

            entry.setDownloadProgress(0);
            entry.setDownloadMessage("");
            notifyQueueChanged();
        }
    }

    /**
     * Cancel every queued map download. The active one is flagged as aborted and
     * stays in the queue until its worker stops. Does not touch routing (.rd5)
     * downloads. Returns the number of entries cancelled.
     *
     * Local entries follow {@link #abortDownload}: an updating entry is kept,
     * an entry that was never downloaded is removed.
     */
    public int cancelAllDownloads() {
        synchronized (this) {
            if (downloadQueue.isEmpty()) {
                return 0;
            }

            // Snapshot first; ensure the active entry is part of it even if it is
            // no longer in the pending queue.
            List<MapServerEntry> snapshot = new ArrayList<>(downloadQueue);
            // The active entry may already be gone from downloadQueue, since abortDownload removes
            // it. It is added so it gets flagged too.
            MapServerEntry engaged = currentDownload;
            if (engaged != null) {
                boolean inSnapshot = false;
                for (MapServerEntry e : snapshot) {
                    if (sameMapEntry(e, engaged)) { inSnapshot = true; break; }
                }
                if (!inSnapshot) {
                    snapshot.add(0, engaged);
                }
            }

            for (MapServerEntry entry : snapshot) {
                entry.setAbortDownload(true);

                DownloadedMapEntry localEntry = entry.getLocalEntry();
                if (localEntry != null) {
                    localEntry.setDownloading(false);
                    boolean wasUpdating = localEntry.isUpdating();
                    localEntry.setUpdating(false);

                    if (wasUpdating) {
                        // Update-cancel: existing version stays on disk
                        dataStore.updateMap(localEntry);
                    } else {
                        // Never fully downloaded: drop it completely
                        dataStore.deleteMap(localEntry.getId());
                        entry.setLocalEntry(null);
                    }
                }
                entry.setDownloadProgress(0);
                entry.setDownloadMessage("");
            }

            downloadQueue.clear();
            // The active entry is put back so isDownloading stays true until its worker stops and
            // removes it.
            if (engaged != null) {
                downloadQueue.add(engaged);
            }
            // Clearing the pause state re-arms the pause notice for the next outage. queueRunning
            // is left unchanged.
            if (networkPaused) {
                networkPaused = false;
                pauseNoticeShown = false;
            }

            // Best-effort temp-file cleanup on the worker thread.
            executor.execute(() -> {
                for (MapServerEntry entry : snapshot) {
                    try {
                        cleanupTempFiles(entry);
                    } catch (Throwable t) {
                        Log.w(TAG, "cancel-all temp cleanup failed", t);
                    }
                }
            });

            Log.d(TAG, "Cancelled all downloads (" + snapshot.size() + " entries)");
            notifyQueueChanged();
            // The count includes the active entry.
            return snapshot.size();
        }
    }

    /**
     * Resume interrupted downloads from database
     */
    public void resumeDownloads(List<MapServerEntry> serverEntries) {
        if (destroyed) {
            return;
        }

        // Local entries with no server match keep their downloading flag and are not queued.
        List<DownloadedMapEntry> downloadingEntries = dataStore.getDownloadingMaps();
        if (!downloadingEntries.isEmpty()) {
            Log.d(TAG, "Resuming " + downloadingEntries.size() + " interrupted downloads");
            for (DownloadedMapEntry localEntry : downloadingEntries) {
                MapServerEntry matched = findServerMatch(serverEntries, localEntry);
                if (matched != null) {
                    matched.setLocalEntry(localEntry);
                    addToQueue(matched);
                }
            }
        }
    }

    /**
     * The local entry's getId() is compared with server ids first, then path, then url. Unlike
     * sameMapEntry there is no country fallback. The first server entry matching a key wins.
     */
    private static MapServerEntry findServerMatch(List<MapServerEntry> serverEntries,
                                                  DownloadedMapEntry localEntry) {
        if (serverEntries == null || localEntry == null) {
            return null;
        }

        String serverId = localEntry.getId();
        String path = localEntry.getPath();
        String url = localEntry.getUrl();

        if (serverId != null && !serverId.isEmpty()) {
            for (MapServerEntry entry : serverEntries) {
                if (serverId.equals(entry.getServerId())) {
                    return entry;
                }
            }
        }

        if (path != null && !path.isEmpty()) {
            for (MapServerEntry entry : serverEntries) {
                if (path.equals(entry.getPath())) {
                    return entry;
                }
            }
        }

        if (url != null && !url.isEmpty()) {
            for (MapServerEntry entry : serverEntries) {
                if (url.equals(entry.getUrl())) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * The first key that both entries have non-empty decides alone, in the order server id, path,
     * url, country. Two entries with different server ids but the same path are therefore
     * different maps. Null on either side never matches.
     */
    private static boolean sameMapEntry(MapServerEntry left, MapServerEntry right) {
        if (left == null || right == null) {
            return false;
        }
        if (left == right) {
            return true;
        }

        String leftServerId = left.getServerId();
        String rightServerId = right.getServerId();
        if (leftServerId != null && !leftServerId.isEmpty()
                && rightServerId != null && !rightServerId.isEmpty()) {
            return leftServerId.equals(rightServerId);
        }

        String leftPath = left.getPath();
        String rightPath = right.getPath();
        if (leftPath != null && !leftPath.isEmpty()
                && rightPath != null && !rightPath.isEmpty()) {
            return leftPath.equals(rightPath);
        }

        String leftUrl = left.getUrl();
        String rightUrl = right.getUrl();
        if (leftUrl != null && !leftUrl.isEmpty()
                && rightUrl != null && !rightUrl.isEmpty()) {
            return leftUrl.equals(rightUrl);
        }

        String leftCountry = left.getCountry();
        String rightCountry = right.getCountry();
        return leftCountry != null && !leftCountry.isEmpty() && leftCountry.equals(rightCountry);
    }

    public synchronized boolean isDownloading() {
        return currentDownload != null || !downloadQueue.isEmpty();
    }

    public synchronized int getQueueSize() {
        return downloadQueue.size();
    }

    public synchronized boolean isInQueue(MapServerEntry entry) {
        if (entry == null) {
            return false;
        }
        for (MapServerEntry e : downloadQueue) {
            if (sameMapEntry(e, entry)) {
                return true;
            }
        }
        return false;
    }

    private void scheduleNextDownload(long delayMs) {
        if (destroyed || !queueRunning) {
            return;
        }
        executor.schedule(this::processQueue, delayMs, TimeUnit.MILLISECONDS);
    }

    private void processQueue() {
        // Tasks scheduled before a network pause or onDestroy exit here without touching the
        // queue.
        if (destroyed || !queueRunning) {
            return;
        }

        synchronized (this) {
            if (downloadQueue.isEmpty()) {
                // This is cleared under the same lock addToQueue uses. An entry added concurrently
                // is either seen here, or its add finds the queue stopped and restarts it.
                queueRunning = false;
                currentDownload = null;
                Log.d(TAG, "Download queue empty, stopping");
                return;
            }

            // The head stays in downloadQueue while it downloads; the handle* methods remove it.
            // This keeps isInQueue true for the active map and stops it being added twice.
            currentDownload = downloadQueue.get(0);
        }

        MapServerEntry entry = currentDownload;
        // This is read before the catalog refresh and comes from the local entry, which addToQueue
        // flagged as updating when an update was available.
        boolean isUpdate = entry.getLocalEntry() != null && entry.getLocalEntry().isUpdating();

        // Checksums and URLs are refreshed from the server so the download verifies against
        // current metadata. If the refresh fails, the cached values are used.
        MapServerEntry freshEntry = MapServerApi.fetchEntryForRefresh(entry);
        if (freshEntry != null) {
            entry.refreshFrom(freshEntry);
            Log.d(TAG, "Catalog refreshed before download: " + entry.getCountry()
                + " (path=" + entry.getPath() + ") mapMd5=" + entry.getMapChecksum());
        } else {
            Log.w(TAG, "Catalog refresh failed for " + entry.getCountry()
                + " (path=" + entry.getPath() + ") \u2014 proceeding with cached metadata");
        }

        Log.d(TAG, "Processing download: " + entry.getCountry() + " (update=" + isUpdate + ")");

        try {
            File mapDir = getMapDirectory();
            if (!mapDir.exists()) {
                mapDir.mkdirs();
            }

            DownloadedMapEntry localEntryRef = entry.getLocalEntry();

            boolean sidecarsComplete = true;
            int sidecarErrorRes = 0;
            File targetDir = mapDir;
            boolean poiOld = localEntryRef != null && upToDate(new File(mapDir, entry.getPoiFileName()), entry.getPoiFile(), localEntryRef.getPoiChecksum());
            boolean geocodeOld = localEntryRef != null && upToDate(new File(mapDir, entry.getGeocodeFileName()), entry.getGeocodeFile(), localEntryRef.getGeocodeChecksum());
            boolean speedcamerasOld = localEntryRef != null && upToDate(new File(mapDir, entry.getSpeedcamerasFileName()), entry.getSpeedcamerasFile(), localEntryRef.getSpeedcamerasChecksum());
            boolean mapOld = localEntryRef != null && upToDate(new File(mapDir, entry.getFileName()), entry.getMapFile(), localEntryRef.getMapChecksum());
            if (isUpdate && mapOld) {
                Log.i(TAG, "Partial update for " + entry.getCountry() + ": map unchanged, fetching only"
                    + (poiOld ? "" : " poi") + (geocodeOld ? "" : " geocode") + (speedcamerasOld ? "" : " speedcameras"));
            }
            // Budget only the files this run will actually download.
            long downloadBytes = 0;
            // These conditions mirror the download steps below, so the budget counts only files
            // that will really be fetched. Keep both sides in step when changing either.
            if (!willSkip(mapOld, isUpdate, new File(mapDir, entry.getFileName()), entry.getMapFile()))
                downloadBytes += fileSize(entry.getMapFile(), entry.getFilesize());
            if (entry.getPoiFile() != null && !willSkip(poiOld, isUpdate, new File(mapDir, entry.getPoiFileName()), entry.getPoiFile()))
                downloadBytes += fileSize(entry.getPoiFile(), 0);
            if (entry.getGeocodeFile() != null && !willSkip(geocodeOld, isUpdate, new File(mapDir, entry.getGeocodeFileName()), entry.getGeocodeFile()))
                downloadBytes += fileSize(entry.getGeocodeFile(), 0);
            if (entry.getSpeedcamerasFile() != null && !willSkip(speedcamerasOld, isUpdate, new File(mapDir, entry.getSpeedcamerasFileName()), entry.getSpeedcamerasFile()))
                downloadBytes += fileSize(entry.getSpeedcamerasFile(), 0);
            // When nothing is counted (every file skipped, or sizes unknown), the catalog file
            // size is used instead, so the budget is never zero. The free space required is the
            // budget plus 100 MiB: a 500 MiB download needs 600 MiB free.
            long spaceRequired = downloadBytes > 0 ? downloadBytes : entry.getFilesize();
            // A failed StatFs reads as 0 bytes, which fails this check and reports ERROR_NO_SPACE.
            long freeSpace = getAvailableSpace(targetDir);
            if (freeSpace < spaceRequired + (MIN_FREE_SPACE_BYTES)) {
                handleDownloadError(entry, ERROR_NO_SPACE,
                    context.getString(R.string.download_error_no_space_detail,
                            DownloadedMapEntry.formatFileSize(spaceRequired),
                            DownloadedMapEntry.formatFileSize(freeSpace)));
                return;
            }

            // Without a LicenseChecker the download counts as licensed.
            boolean unlicensed = licenseChecker != null && !licenseChecker.isLicensed();

            // Step 1: POI file
            String poiUrl = MapCdn.hostFor(entry.getPoiUrl(), unlicensed);
            String poiFileName = entry.getPoiFileName();
            if (poiUrl != null && !poiUrl.isEmpty()) {
                entry.setDownloadProgress(0);
                entry.setDownloadMessage(context.getString(R.string.download_phase_poi));
                notifyProgress(entry);

                // A matching stored checksum skips the file. Outside an update, an existing file
                // of the expected size also skips it. In an update only the checksum counts, since
                // the old file can have the expected size.
                if (!poiOld && (isUpdate || !alreadyComplete(new File(targetDir, poiFileName), entry.getPoiFile()))) {
                    int poiResult = downloadSidecarWithRetry(entry, poiUrl,
                            new File(targetDir, poiFileName), entry.getPoiChecksum(), "POI");
                    // Only ERROR_NO_SPACE ends the run, and only after all three steps. Other
                    // failures, 404 included, just clear sidecarsComplete, so the map still
                    // downloads and the entry is flagged for repair. A failure is ignored when the
                    // entry has no FileInfo for that file.
                    if (poiResult != 0 && entry.getPoiFile() != null) {
                        if (poiResult == ERROR_NO_SPACE) { sidecarErrorRes = R.string.download_file_poi; }
                        sidecarsComplete = false;
                    }
                }
            }

            // Abort is checked between phases, so it also takes effect after a step that was
            // skipped or finished.
            if (entry.isAbortDownload()) {
                handleDownloadAborted(entry);
                return;
            }

            // Step 2: Geocode file
            String geocodeUrl = MapCdn.hostFor(entry.getGeocodeUrl(), unlicensed);
            String geocodeFileName = entry.getGeocodeFileName();
            if (geocodeUrl != null && !geocodeUrl.isEmpty()) {
                entry.setDownloadMessage(context.getString(R.string.download_phase_geocode));
                notifyProgress(entry);

                if (!geocodeOld && (isUpdate || !alreadyComplete(new File(targetDir, geocodeFileName), entry.getGeocodeFile()))) {
                    int geocodeResult = downloadSidecarWithRetry(entry, geocodeUrl,
                            new File(targetDir, geocodeFileName), entry.getGeocodeChecksum(), "Geocode");
                    if (geocodeResult != 0 && entry.getGeocodeFile() != null) {
                        if (geocodeResult == ERROR_NO_SPACE) { sidecarErrorRes = R.string.download_file_geocode; }
                        sidecarsComplete = false;
                    }
                }
            }

            if (entry.isAbortDownload()) {
                handleDownloadAborted(entry);
                return;
            }

            // Step 3: Speed cameras
            String speedcamerasUrl = entry.getSpeedcamerasUrl();
            String speedcamerasFileName = entry.getSpeedcamerasFileName();
            if (speedcamerasUrl != null && !speedcamerasUrl.isEmpty()) {
                entry.setDownloadMessage(context.getString(R.string.download_phase_speedcameras));
                notifyProgress(entry);

                if (!speedcamerasOld && (isUpdate || !alreadyComplete(new File(targetDir, speedcamerasFileName), entry.getSpeedcamerasFile()))) {
                    int speedResult = downloadSidecarWithRetry(entry, speedcamerasUrl,
                            new File(targetDir, speedcamerasFileName), entry.getSpeedcamerasChecksum(), "Speedcameras");
                    if (speedResult != 0 && entry.getSpeedcamerasFile() != null) {
                        if (speedResult == ERROR_NO_SPACE) { sidecarErrorRes = R.string.download_file_speedcameras; }
                        sidecarsComplete = false;
                    }
                }
            }

            if (entry.isAbortDownload()) {
                handleDownloadAborted(entry);
                return;
            }

            // This is checked after all three sidecar steps. If several ran out of space, the
            // message names the last one.
            if (sidecarErrorRes != 0) {
                handleDownloadError(entry, ERROR_NO_SPACE,
                    context.getString(R.string.download_error_no_space_sidecar,
                            context.getString(sidecarErrorRes),
                            DownloadedMapEntry.formatFileSize(getAvailableSpace(targetDir))));
                return;
            }

            // Step 4: Map file, then routing files for its bounding box.
            String fileName = entry.getFileName();
            File mapFile = new File(targetDir, fileName);
            File tempFile = new File(mapFile.getAbsolutePath() + "_temp");
            String mapUrl = MapCdn.hostFor(entry.getEffectiveUrl(), unlicensed);
            // In an update the size-only check is not trusted, because the old version can have
            // the same size. Only a matching stored checksum (mapOld) skips the map then.
            boolean mapSkipped = mapOld
                    || (!isUpdate && alreadyComplete(mapFile, entry.getMapFile()));
            int mapResult;
            if (mapSkipped) {
                // Map already complete from a prior run: nothing to swap, only
                // companions and routing files are fetched.
                Log.i(TAG, "Map file already complete, repairing companions only: " + fileName);
                mapResult = 0;
            } else {
                // Verified download stays in the temp file until the swap below.
                mapResult = downloadFileWithChecksum(entry, mapUrl, mapFile, true,
                        entry.getMapChecksum(), 0, true);
            }
            if (mapResult == 0 && mapSkipped) {
                downloadRoutingFiles(entry, mapFile);
                // In this branch the routing tiles come from the map already in place, and no swap
                // happens.
                if (entry.isAbortDownload()) { handleDownloadAborted(entry); return; }
                handleDownloadComplete(entry, isUpdate, sidecarsComplete);
                return;
            } else if (mapResult == 0) {
                // Routing grid is computed from the new map's bounding box.
                downloadRoutingFiles(entry, tempFile);
                if (entry.isAbortDownload()) {
                    handleDownloadAborted(entry);
                    return;
                }
                // The loaded map is released only after routing has finished and just before the
                // swap. An abort during routing therefore leaves the current map loaded and
                // untouched. A failing release is logged and the swap still runs.
                MapReplaceCoordinator mrc = mapReplaceCoordinator;
                if (mrc != null) {
                    try {
                        mrc.releaseLoadedMapForReplace(mapFile);
                    } catch (Exception releaseError) {
                        Log.w(TAG, "Map handle release before swap failed: " + releaseError.getMessage());
                    }
                }
                // False ends the entry as ERROR_EXCEPTION through handleDownloadError, which drops
                // it from the queue.
                if (!finalizeDownloadedFile(tempFile, mapFile)) {
                    handleDownloadError(entry, ERROR_EXCEPTION, "Failed to finalize map file");
                    return;
                }
                handleDownloadComplete(entry, isUpdate, sidecarsComplete);
                return;
            } else if (mapResult == ERROR_ABORTED) {
                handleDownloadAborted(entry);
                return;
            } else {
                // Codes such as ERROR_NOT_FOUND fail the entry and remove it. ERROR_NO_CONNECTION
                // goes through handleDownloadError, which pauses instead.
                String errorMsg = mapResult == ERROR_NO_CONNECTION ? "No internet connection" : "Download failed";
                handleDownloadError(entry, mapResult, errorMsg);
                return;
            }

        } catch (Exception e) {
            // Any unexpected exception ends this entry as ERROR_EXCEPTION, and the queue moves on
            // after 2 s.
            Log.e(TAG, "Download exception: " + e.getMessage(), e);
            handleDownloadError(entry, ERROR_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Download file from URL
     */
    private int downloadFile(MapServerEntry entry, String downloadUrl, File targetFile, boolean isMapFile) {
        return downloadFileWithChecksum(entry, downloadUrl, targetFile, isMapFile, null);
    }

    /**
     * Download file from URL with optional checksum verification.
     */
    private int downloadFileWithChecksum(MapServerEntry entry, String downloadUrl, File targetFile, boolean isMapFile, String expectedChecksum) {
        return downloadFileWithChecksum(entry, downloadUrl, targetFile, isMapFile, expectedChecksum, 0, false);
    }

    private int downloadFileWithChecksum(MapServerEntry entry, String downloadUrl, File targetFile, boolean isMapFile, String expectedChecksum, int redirectDepth, boolean keepTemp) {
        HttpURLConnection connection = null;
        InputStream inputStream64 = null;
        FileOutputStream outputStream = null;
        File tempFile = new File(targetFile.getAbsolutePath() + "_temp");

        Log.i("MapDownloadURL", (redirectDepth > 0 ? "[redirect] " : "") + downloadUrl + "  ->  " + targetFile.getName());

        try {
            URL url = new URL(downloadUrl);

            // Check if we can resume a download
            long downloadedBytes = 0;
            if (tempFile.exists()) {
                downloadedBytes = tempFile.length();
                Log.d(TAG, "Resuming from " + downloadedBytes + " bytes: " + tempFile.getName());
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
            connection.setRequestProperty("X-DMD-Key", "YOUR_DOWNLOAD_KEY");
            if (downloadedBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            // A 200 to a ranged request means the server is sending the whole file. The partial
            // temp must go, because appending would stack a full copy after the old bytes.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Server doesn't support resume, start fresh
                downloadedBytes = 0;
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // Resume supported
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == 307
                    || responseCode == 308) {
                // HttpURLConnection follows same-protocol redirects itself; this path sees the
                // ones it hands back, such as http to https. Depths 0 to 4 go one hop deeper, and
                // at depth 5 the chain ends with ERROR_NO_CONNECTION.
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    if (redirectDepth >= MAX_REDIRECTS) {
                        Log.e(TAG, "Too many redirects (" + redirectDepth + ") for " + downloadUrl);
                        return ERROR_NO_CONNECTION;
                    }
                    if (connection != null) {
                        try { connection.disconnect(); } catch (Exception ex) { }
                    }
                    return downloadFileWithChecksum(entry, location, targetFile, isMapFile, expectedChecksum, redirectDepth + 1, keepTemp);
                }
                return ERROR_NO_CONNECTION;
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "File not found (404): " + downloadUrl);
                return ERROR_NOT_FOUND;
            } else if (responseCode == 416) {
                // Range not satisfiable: the temp file is stale. Drop it and
                // restart as a full download.
                Log.w(TAG, "Range not satisfiable \u2014 discarding stale temp and restarting: " + downloadUrl);
                if (tempFile.exists()) tempFile.delete();
                if (connection != null) {
                    try { connection.disconnect(); } catch (Exception ex) { }
                }
                // With the temp deleted, the retry sends no Range header. redirectDepth is passed
                // unchanged, so this retry does not count as a hop.
                return downloadFileWithChecksum(entry, downloadUrl, targetFile, isMapFile, expectedChecksum, redirectDepth, keepTemp);
            } else {
                Log.e(TAG, "HTTP error " + responseCode + " for " + downloadUrl);
                // Every other status, 5xx included, is reported as ERROR_NO_CONNECTION. For the
                // map file this pauses the queue rather than failing the entry.
                return ERROR_NO_CONNECTION;
            }

            long totalBytes = connection.getContentLengthLong();
            if (totalBytes < 0) {
                totalBytes = connection.getContentLength();
            }
            // For a 206 reply the Content-Length covers only the bytes still to come, so the bytes
            // already in the temp are added back. A 40 MB temp plus a 60 MB reply gives a 100 MB
            // total. After a 200 the offset was reset to zero above, so the total is the reply
            // length alone.
            totalBytes += downloadedBytes;

            inputStream64 = connection.getInputStream();
            // This appends only when resuming. After a 200 downloadedBytes is zero, so the temp is
            // overwritten from the start.
            outputStream = new FileOutputStream(tempFile, downloadedBytes > 0);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            long bytesReadTotal = downloadedBytes;
            long lastUpdateTime = System.currentTimeMillis();
            long lastBytesCount = downloadedBytes;

            while ((bytesRead = inputStream64.read(buffer)) != -1) {
                // Abort is checked once per chunk, after a read returns, so a stalled read ends
                // only at the 15 s read timeout. Returning here leaves the partial temp on disk;
                // abortDownload and cancelAllDownloads delete it.
                if (destroyed || entry.isAbortDownload()) {
                    return ERROR_ABORTED;
                }

                outputStream.write(buffer, 0, bytesRead);
                bytesReadTotal += bytesRead;

                // Throttled progress updates.
                if (isMapFile) {
                    long now = System.currentTimeMillis();
                    long deltaTime = now - lastUpdateTime;
                    // Progress is posted at most once per 2 s, and only for calls with isMapFile
                    // true, which includes the sidecars.
                    if (deltaTime >= PROGRESS_INTERVAL_MS) {
                        long deltaBytes = bytesReadTotal - lastBytesCount;
                        // Speed is MiB per second over the last window: 6 MiB in 2000 ms gives 3.0
                        // MB/s.
                        double speedMBps = (deltaTime > 0) ? (deltaBytes / (1024.0 * 1024.0)) / (deltaTime / 1000.0) : 0;

                        // Cap live progress below 100; 100 is set on successful completion.
                        int progressPercent = totalBytes > 0
                            ? Math.min((int)((bytesReadTotal * 100) / totalBytes), 99)
                            : 0;

                        String speedStr = String.format("%.1f MB/s", speedMBps);
                        String sizeInfo = DownloadedMapEntry.formatFileSize(bytesReadTotal) + " / " +
                                          DownloadedMapEntry.formatFileSize(totalBytes);
                        String message = progressPercent + "% \u2014 " + sizeInfo + " @ " + speedStr;

                        entry.setDownloadProgress(progressPercent);
                        entry.setDownloadMessage(message);
                        notifyProgress(entry);

                        lastUpdateTime = now;
                        lastBytesCount = bytesReadTotal;
                    }
                }
            }

            outputStream.flush();
            outputStream.close();
            outputStream = null;

            long tempFileSize = tempFile.length();
            // Up to 5% shortfall against the expected total is tolerated. With 100 MB expected, a
            // 94 MB temp fails and a 95 MB temp passes. A total of zero or less skips this check.
            if (totalBytes > 0 && tempFileSize < totalBytes * 0.95) {
                Log.e(TAG, "Incomplete download: " + tempFileSize + " / " + totalBytes);
                return ERROR_EXCEPTION;
            }

            // Verify checksum if provided
            if (expectedChecksum != null && !expectedChecksum.isEmpty()) {
                String actualChecksum = computeMd5(tempFile);
                if (actualChecksum != null && !actualChecksum.equalsIgnoreCase(expectedChecksum)) {
                    Log.e(TAG, "Checksum mismatch for " + targetFile.getName()
                        + ": expected=" + expectedChecksum + " actual=" + actualChecksum);
                    // A mismatching temp is deleted so the next attempt starts from byte zero
                    // instead of resuming onto bad data.
                    tempFile.delete();
                    return ERROR_EXCEPTION;
                }
                Log.d(TAG, "Checksum verified: " + targetFile.getName());
            }

            // Caller keeps the verified temp and swaps it in later.
            if (keepTemp) {
                Log.d(TAG, "Download verified, swap deferred: " + targetFile.getName()
                    + " (" + DownloadedMapEntry.formatFileSize(tempFileSize) + ")");
                return 0;
            }

            if (!finalizeDownloadedFile(tempFile, targetFile)) {
                return ERROR_EXCEPTION;
            }
            Log.d(TAG, "File downloaded: " + targetFile.getName() + " ("
                + DownloadedMapEntry.formatFileSize(tempFileSize) + ")");
            return 0;

        } catch (UnknownHostException | SocketException | SSLException e) {
            Log.e(TAG, "Connection error: " + e.getMessage());
            return ERROR_NO_CONNECTION;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an InterruptedIOException, not a SocketException, so it
            // needs its own catch to count as a lost connection.
            Log.e(TAG, "Timeout: " + e.getMessage());
            return ERROR_NO_CONNECTION;
        } catch (Exception e) {
            Log.e(TAG, "Download exception: " + e.getMessage(), e);
            return ERROR_EXCEPTION;
        } finally {
            if (inputStream64 != null) try { inputStream64.close(); } catch (Exception ignored) {}
            if (outputStream != null) try { outputStream.close(); } catch (Exception ignored) {}
            if (connection != null) try { connection.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Replace the target file with the downloaded temp file: delete old, then
     * rename; if the rename fails, copy and delete the temp.
     * Returns false if the temp could not be moved onto the target.
     */
    private boolean finalizeDownloadedFile(File tempFile, File targetFile) {
        // Between this delete and the rename no file exists under the target name, so a reader at
        // that moment finds the map missing.
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                Log.w(TAG, "Failed to delete old file: " + targetFile.getName());
            }
        }
        // If the rename fails, the temp is copied over the target and then deleted. A failed copy
        // leaves the temp in place and returns false.
        if (!tempFile.renameTo(targetFile)) {
            Log.e(TAG, "Failed to rename temp file to: " + targetFile.getName());
            try {
                copyFile(tempFile, targetFile);
                tempFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Failed to copy temp file: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Copy file
     */
    private void copyFile(File source, File dest) throws Exception {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        }
    }

    /**
     * Compute MD5 checksum of a file.
     * Returns lowercase hex string, or null on error.
     */
    private String computeMd5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = fis.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "MD5 computation failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Download the BRouter routing grid files covering the bounding box of the
     * given map file. Known-missing tiles are skipped, 404s are cached as missing,
     * and other failures are persisted for a later retry.
     */
    private void downloadRoutingFiles(MapServerEntry entry, File mapFile) {
        BoundingBox bounds = null;
        MapFileTileSource tileSource = null;
        try {
            tileSource = new MapFileTileSource();
            tileSource.setMapFile(mapFile.getAbsolutePath());
            // This is the verified temp of a new map, or the existing file when the map was
            // skipped. Only its bounding box is read, and the source is closed before any tile
            // download.
            tileSource.open();
            if (tileSource.getMapInfo() != null) {
                bounds = tileSource.getMapInfo().boundingBox;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read bounding box for routing: " + e.getMessage());
        } finally {
            if (tileSource != null) {
                try { tileSource.close(); } catch (Exception ignored) { }
            }
        }

        // A map whose header cannot be read gets no routing tiles and still completes normally.
        if (bounds == null) {
            Log.w(TAG, "No bounding box available, skipping routing downloads");
            return;
        }

        List<String> gridFiles = BRouterGridUtils.computeGridFiles(bounds);
        // Logging the base URL makes a wrong-host config visible here.
        Log.i("MapDownloadURL", "Routing for " + entry.getCountry()
            + ": " + gridFiles.size() + " grid tile(s) after inventory filter "
            + gridFiles + "  (base=" + BRouterGridUtils.getBaseUrl() + ")");
        if (gridFiles.isEmpty()) {
            Log.d(TAG, "No routing grid files needed");
            return;
        }

        // Separate "known-missing" (server previously 404'd) from "needed".
        int totalComputed = gridFiles.size();
        List<String> filesToDownload = filterKnownMissing(gridFiles);
        int missingFromRegion = totalComputed - filesToDownload.size();
        if (missingFromRegion > 0) {
            Log.d(TAG, "Routing: skipped " + missingFromRegion
                + " known-missing (ocean) tiles of " + totalComputed);
        }
        if (filesToDownload.isEmpty()) {
            Log.d(TAG, "No routing grid files needed (all known-missing)");
            return;
        }

        File routingDir = BRouterGridUtils.getRoutingDirectory(getMapDirectory());
        Log.d(TAG, "Routing: " + filesToDownload.size() + " grid files needed for " + entry.getCountry());

        // Tiles that failed (or were interrupted) are merged into the persisted
        // pending list so a later retry picks them up.
        List<String> failedFiles = new ArrayList<>();
        int attempted = 0;
        int failed = 0;
        int notFound = 0;
        int total = filesToDownload.size();

        for (String filename : filesToDownload) {
            // An abort between tiles persists only the tiles that already failed. Tiles not yet
            // attempted are not recorded as pending.
            if (entry.isAbortDownload() || destroyed) {
                Log.d(TAG, "Routing downloads aborted");
                if (!failedFiles.isEmpty()) {
                    persistPendingRoutingFiles(failedFiles);
                    Log.d(TAG, "Routing: persisted " + failedFiles.size() + " failed tiles for retry (aborted)");
                }
                return;
            }

            File routingFile = new File(routingDir, filename);

            File tmp = new File(routingFile.getAbsolutePath() + "_temp");
            // Routing tiles on this path never resume. A leftover temp is deleted, so downloadFile
            // starts without a Range header.
            if (tmp.exists()) {
                if (!tmp.delete()) {
                    Log.w(TAG, "Routing: could not delete stale temp for " + filename);
                }
            }

            attempted++;
            String progressMsg = "Routing " + attempted + "/" + total + " \u2014 " + filename;
            // Routing runs after the file bytes are done, so the bar is held at 99 here.
            // handleDownloadComplete sets 100.
            entry.setDownloadProgress(99);
            entry.setDownloadMessage(progressMsg);
            notifyProgress(entry);

            String downloadUrl = BRouterGridUtils.getDownloadUrl(filename);
            // No checksum is passed and isMapFile is false, so tiles post no byte progress. The
            // entry's abort flag still stops them mid-read.
            int result = downloadFile(entry, downloadUrl, routingFile, false);
            if (result == 0) {
                Log.d(TAG, "Routing: downloaded " + filename);
                // Drop this tile from the pending list.
                removePendingRoutingFile(filename);
            } else if (result == ERROR_ABORTED) {
                // The in-flight tile stays tracked.
                failedFiles.add(filename);
                Log.d(TAG, "Routing: aborted during " + filename);
                if (!failedFiles.isEmpty()) {
                    persistPendingRoutingFiles(failedFiles);
                    Log.d(TAG, "Routing: persisted " + failedFiles.size() + " failed tiles for retry (aborted in-flight)");
                }
                return;
            } else if (result == ERROR_NOT_FOUND) {
                // 404 = absent on the server. Record it in the known-missing set
                // so the next run skips it.
                notFound++;
                // A 404 is neither counted as failed nor added to failedFiles. It is not tried
                // again until the known-missing set expires.
                markTileMissing(filename);
                Log.d(TAG, "Routing: " + filename + " absent on server (404) \u2014 caching as missing");
                File temp = new File(routingFile.getAbsolutePath() + "_temp");
                if (temp.exists()) temp.delete();
            } else {
                failed++;
                failedFiles.add(filename);
                Log.w(TAG, "Routing: failed to download " + filename + " (result=" + result + ")");
                File temp = new File(routingFile.getAbsolutePath() + "_temp");
                if (temp.exists()) temp.delete();
            }
        }

        // Persist the failures (if any) so an explicit retry picks them up.
        if (!failedFiles.isEmpty()) {
            persistPendingRoutingFiles(failedFiles);
            Log.d(TAG, "Routing: persisted " + failedFiles.size() + " failed tiles for retry");
        }

        // Downloaded is attempted minus failed minus 404s. Routing failures never fail the map;
        // they stay pending for retryPendingRoutingDownloads.
        Log.d(TAG, "Routing complete for " + entry.getCountry() + ": " + (attempted - failed - notFound)
            + " downloaded, 0 skipped, " + failed + " failed, " + notFound + " missing (404)");
    }

    /**
     * Handle download complete
     */
    private void handleDownloadComplete(MapServerEntry entry, boolean wasUpdate) {
        handleDownloadComplete(entry, wasUpdate, true);
    }

    /**
     * Handle download complete. sidecarsComplete false means a companion
     * (POI/geocode/speedcameras) failed: the map itself is usable, but the
     * local entry is flagged for repair.
     */
    private void handleDownloadComplete(MapServerEntry entry, boolean wasUpdate, boolean sidecarsComplete) {
        synchronized (this) {
            downloadQueue.remove(entry);
            currentDownload = null;
        }
        // A successful finish ends any network-wait state too.
        networkPaused = false;
        pauseNoticeShown = false;

        DownloadedMapEntry localEntry = entry.getLocalEntry();
        if (localEntry != null) {
            localEntry.setDownloading(false);
            localEntry.setUpdating(false);
            localEntry.setUpdateAvailable(false);
            localEntry.setSidecarsMissing(!sidecarsComplete);
            if (!sidecarsComplete) {
                Log.w(TAG, "Map complete but companion files missing for "
                        + localEntry.getCountry() + " \u2014 flagged for repair");
            }
            // The local entry takes the refreshed date, size and effective URL whether or not the
            // sidecars are complete.
            localEntry.setDate(entry.getDate());
            localEntry.setSize(entry.getFilesize());
            localEntry.setUrl(entry.getEffectiveUrl());
            // Store the checksums only when the whole bundle landed, so missing
            // companions are not later treated as up to date.
            if (sidecarsComplete) {
                localEntry.setChecksums(entry.getMapChecksum(), entry.getPoiChecksum(),
                        entry.getGeocodeChecksum(), entry.getSpeedcamerasChecksum());
            }
            // A completed map is always enabled for loading, also after an update.
            localEntry.setLoad(true);
            dataStore.updateMap(localEntry);
        }

        entry.setDownloadProgress(100);
        entry.setDownloadMessage("Complete");

        Log.d(TAG, "Download complete: " + entry.getCountry());

        // Update the cached free-space label now that the download landed.
        try { refreshFreeSpaceNow(); } catch (Exception ignored) { }

        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) {
                    l.onDownloadComplete(entry, wasUpdate);
                }
            });
        }

        notifyQueueChanged();
        // The next map starts after 1 s. Errors wait 2 s and aborts 0.5 s.
        scheduleNextDownload(1000);
    }

    /**
     * Handle download error
     */
    private void handleDownloadError(MapServerEntry entry, int errorCode, String message) {
        // A lost connection pauses the queue instead of failing the download.
        if (errorCode == ERROR_NO_CONNECTION && !destroyed && !entry.isAbortDownload()) {
            // Only a lost connection pauses, and only for an entry that is not aborted while the
            // manager is alive. The entry stays queued, its local entry keeps the downloading
            // flag, and its temp files stay for a ranged resume.
            pauseForNetwork(entry);
            return;
        }

        synchronized (this) {
            downloadQueue.remove(entry);
            currentDownload = null;
        }

        DownloadedMapEntry localEntry = entry.getLocalEntry();
        if (localEntry != null) {
            localEntry.setDownloading(false);
            boolean wasUpdating = localEntry.isUpdating();
            localEntry.setUpdating(false);

            if (wasUpdating) {
                // Keep the existing entry
                dataStore.updateMap(localEntry);
            } else {
                // Remove the failed entry
                dataStore.deleteMap(localEntry.getId());
                entry.setLocalEntry(null);
            }
        }

        entry.setDownloadProgress(0);
        entry.setDownloadMessage("");

        Log.e(TAG, "Download error for " + entry.getCountry() + ": " + message);

        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) {
                    l.onDownloadError(entry, errorCode, message);
                }
            });
        }

        notifyQueueChanged();
        scheduleNextDownload(2000);
    }

    /**
     * Handle download aborted
     */
    private void handleDownloadAborted(MapServerEntry entry) {
        // The entry is removed by equals; if abortDownload already removed it, this is a no-op.
        // Store changes come from abortDownload and cancelAllDownloads, not from here.
        synchronized (this) {
            downloadQueue.remove(entry);
            currentDownload = null;
        }

        // Don't remove from store here - abortDownload handles that

        Log.d(TAG, "Download aborted: " + entry.getCountry());
        notifyQueueChanged();
        scheduleNextDownload(500);
    }

    /**
     * Connection lost mid-download: pause the whole queue instead of failing the
     * file. The entry stays at the head of downloadQueue and its temp files are kept,
     * so resumeAfterNetworkRestore continues from the byte offset. The listener is
     * notified once per outage.
     */
    private void pauseForNetwork(MapServerEntry entry) {
        int queued;
        synchronized (this) {
            currentDownload = null;
            queueRunning = false;   // scheduleNextDownload() no-ops while paused
            networkPaused = true;
            queued = downloadQueue.size();
        }
        entry.setDownloadMessage(context.getString(R.string.download_paused_waiting_network));
        notifyProgress(entry);
        Log.w(TAG, "Connection lost \u2014 download queue paused (" + queued
            + " queued), keeping temp files for resume: " + entry.getCountry());
        // pauseNoticeShown is reset by a completed download, by cancelAllDownloads, and by the
        // public resumeAfterNetworkRestore. A backstop resume keeps it set.
        if (!pauseNoticeShown) {
            pauseNoticeShown = true;
            if (listener != null) {
                mainHandler.post(() -> {
                    DownloadListener l = listener;
                    if (l != null) {
                        l.onDownloadsPausedForNetwork(queued);
                    }
                });
            }
        }
        notifyQueueChanged();
        // Backstop: re-check the network on a slow timer.
        scheduleNetworkPauseBackstop();
    }

    /**
     * Network came back: un-pause and resume the download queue. No-op unless
     * the queue is paused for the network. Re-arms the pause notice for the next outage.
     */
    public void resumeAfterNetworkRestore() {
        resumeAfterNetworkRestore(true);
    }

    /**
     * Synchronized with addToQueue, so the queue restarts once even if both race. It restarts only
     * when something is queued and the worker is not already running.
     */
    private synchronized void resumeAfterNetworkRestore(boolean resetNoticeForNextOutage) {
        if (destroyed || !networkPaused) {
            return;
        }
        networkPaused = false;
        if (resetNoticeForNextOutage) {
            pauseNoticeShown = false;
        }
        if (!downloadQueue.isEmpty() && !queueRunning) {
            Log.d(TAG, "Network restored \u2014 resuming download queue ("
                + downloadQueue.size() + " queued)");
            queueRunning = true;
            scheduleNextDownload(0);
        }
    }

    /**
     * Backstop against a missed network-restored callback: every 60 s while paused,
     * check the connection and resume if it's back, otherwise reschedule.
     */
    private static final long NETWORK_PAUSE_BACKSTOP_MS = 60000L;
    private void scheduleNetworkPauseBackstop() {
        if (destroyed) return;
        try {
            executor.schedule(() -> {
                if (destroyed || !networkPaused) return;
                // Each run is one-shot and schedules the next itself while still offline. The
                // chain stops once resumed or destroyed.
                if (CheckInternetStatus.isConnected(context)) {
                    // False is passed so a backstop resume does not re-arm the pause notice.
                    resumeAfterNetworkRestore(false);
                } else {
                    scheduleNetworkPauseBackstop();
                }
            }, NETWORK_PAUSE_BACKSTOP_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // executor shutting down
        }
    }

    // Set while the queue waits for the network to come back.
    private volatile boolean networkPaused = false;
    // Show the pause notice only once per outage.
    private volatile boolean pauseNoticeShown = false;

    /**
     * Clean up temp files
     */
    private void cleanupTempFiles(MapServerEntry entry) {
        File mapDir = getMapDirectory();

        if (mapDir.exists()) {
            String tempName = entry.getFileName() + "_temp";
            File tempFile = new File(mapDir, tempName);
            if (tempFile.exists()) {
                tempFile.delete();
                Log.d(TAG, "Deleted temp file: " + tempName);
            }

            String poiTempName = entry.getPoiFileName() + "_temp";
            File tempPoiFile = new File(mapDir, poiTempName);
            if (tempPoiFile.exists()) {
                tempPoiFile.delete();
                Log.d(TAG, "Deleted temp file: " + poiTempName);
            }

            String geocodeTempName = entry.getGeocodeFileName() + "_temp";
            File tempGeocodeFile = new File(mapDir, geocodeTempName);
            if (tempGeocodeFile.exists()) {
                tempGeocodeFile.delete();
                Log.d(TAG, "Deleted temp file: " + geocodeTempName);
            }

            String speedcamerasTempName = entry.getSpeedcamerasFileName() + "_temp";
            File tempSpeedcamerasFile = new File(mapDir, speedcamerasTempName);
            if (tempSpeedcamerasFile.exists()) {
                tempSpeedcamerasFile.delete();
                Log.d(TAG, "Deleted temp file: " + speedcamerasTempName);
            }

            // Clean routing temp files
            File routingDir = new File(mapDir, "Routing");
            if (routingDir.exists() && routingDir.isDirectory()) {
                File[] files = routingDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // This deletes every _temp file in this directory, including tiles
                        // belonging to other maps.
                        if (file.getName().endsWith("_temp")) {
                            file.delete();
                            Log.d(TAG, "Deleted routing temp file: " + file.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Get map directory
     */
    public File getMapDirectory() {
        return MapStorageLocator.getActiveMapRoot(context);
    }

    /**
     * Bring the on-disk layout in line with every tracked map entry by
     * relocating files into their path-namespaced locations.
     */
    public void migrateToNamespacedLayout() {
        if (context == null || dataStore == null) {
            return;
        }
        try {
            File activeRoot = getMapDirectory();
            int count = 0;
            for (DownloadedMapEntry entry : dataStore.getAllMaps()) {
                // A failure stops the pass at that entry. Files already moved stay moved.
                count += MapLayoutReconcile.reconcileEntry(activeRoot, entry);
            }
            if (count > 0) {
                Log.d(TAG, "Path-namespace reconcile: " + count + " file(s) relocated");
            }
        } catch (Exception e) {
            Log.e(TAG, "Path-namespace reconcile failed (will retry next launch): " + e.getMessage(), e);
        }
    }

    /**
     * Turn off the load flag of enabled maps whose file is gone. Only done when the
     * storage root is usable and at least one enabled map is still present.
     * Returns the number of maps disabled.
     */
    public int disableUnloadableEnabledMaps() {
        if (context == null || dataStore == null) {
            return 0;
        }
        try {
            File root = getMapDirectory();
            // An unusable root would make every file look missing, so nothing changes then.
            if (!MapStorageLocator.isRootUsable(root)) {
                return 0;
            }
            List<DownloadedMapEntry> loaded = dataStore.getLoadedMaps();
            List<DownloadedMapEntry> toDisable = new ArrayList<>();
            boolean anyKept = false;
            for (DownloadedMapEntry entry : loaded) {
                if (mapFilePresent(root, entry)) {
                    anyKept = true;
                } else {
                    toDisable.add(entry);
                }
            }
            if (!anyKept || toDisable.isEmpty()) {
                // If every enabled map is missing, something else is wrong with the
                // storage; leave the flags alone.
                return 0;
            }
            for (DownloadedMapEntry entry : toDisable) {
                entry.setLoad(false);
                dataStore.updateMap(entry);
                Log.w(TAG, "Disabled unloadable enabled map (file gone, needs re-download): "
                    + entry.getCountry() + " path=" + entry.getPath() + " expected=" + entry.getFileName());
            }
            return toDisable.size();
        } catch (Exception e) {
            Log.e(TAG, "disableUnloadableEnabledMaps failed: " + e.getMessage(), e);
            return 0;
        }
    }

    /** True when the entry's map file exists, under its recorded name or with the
     *  path prefix stripped. No file name at all counts as present. */
    private boolean mapFilePresent(File root, DownloadedMapEntry entry) {
        String fn = entry.getFileName();
        // An entry with no file name counts as present, so it is never disabled or flagged
        // missing.
        if (fn == null || fn.isEmpty()) {
            return true;
        }
        if (new File(root, fn).exists()) {
            return true;
        }
        // The name with the path prefix removed, found directly under the root, also counts as
        // present.
        String prefix = MapFileNaming.pathPrefix(entry.getPath());
        if (!prefix.isEmpty() && fn.startsWith(prefix)) {
            String stripped = fn.substring(prefix.length());
            if (!stripped.isEmpty() && new File(root, stripped).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flag entries whose map file is absent. Flags are first cleared; missing files
     * are only flagged when the root is usable and at least one map is present.
     * Entries that are downloading are skipped.
     */
    public void markMissingFiles(List<DownloadedMapEntry> entries) {
        if (entries == null) {
            return;
        }
        File root = getMapDirectory();
        boolean rootUsable = MapStorageLocator.isRootUsable(root);
        boolean anyPresent = false;
        for (DownloadedMapEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Every flag is cleared first. Entries skipped below (downloading ones, or all of them
            // when the guard fails) therefore end up not missing.
            entry.setFileMissing(false);
            if (rootUsable && !entry.isDownloading() && mapFilePresent(root, entry)) {
                anyPresent = true;
            }
        }
        if (rootUsable && anyPresent) {
            for (DownloadedMapEntry entry : entries) {
                if (entry != null && !entry.isDownloading() && !mapFilePresent(root, entry)) {
                    entry.setFileMissing(true);
                }
            }
        }
    }

    /**
     * A file's recorded size when known, else the caller's fallback.
     */
    private static long fileSize(MapServerEntry.FileInfo info, long fallback) {
        return (info != null && info.size > 0) ? info.size : fallback;
    }

    /**
     * True when the file will not be downloaded in this run.
     */
    private boolean willSkip(boolean checksumVerdict, boolean isUpdate,
                             File target, MapServerEntry.FileInfo info) {
        return checksumVerdict
                || (!isUpdate && alreadyComplete(target, info));
    }

    /**
     * File already present with the expected size? Size only.
     */
    private boolean alreadyComplete(File file, MapServerEntry.FileInfo info) {
        // An unknown or zero size never counts as complete, so such files are always fetched.
        return info != null && info.size > 0
                && file.exists() && file.length() == info.size;
    }

    /**
     * True when the server checksum equals the checksum stored for the local
     * download and the local file is complete.
     */
    private boolean upToDate(File file, MapServerEntry.FileInfo serverFile,
                             String storedChecksum) {
        // All three must hold: a stored checksum, equal to the server's ignoring case, and a
        // matching size. Stored checksums are written only when a whole bundle completed, so a
        // partly failed bundle never counts as up to date.
        if (storedChecksum == null || storedChecksum.isEmpty()) {
            return false;
        }
        if (serverFile == null || serverFile.checksum == null
                || serverFile.checksum.isEmpty()) {
            return false;
        }
        if (!storedChecksum.equalsIgnoreCase(serverFile.checksum)) {
            return false;
        }
        return alreadyComplete(file, serverFile);
    }

    /** Download a sidecar (POI/geocode/speedcameras) with a few retries. A partial
     * temp left by a failed attempt is resumed via Range. 404, no-space and abort
     * stop retrying. The backoff sleep is interruptible. */
    private int downloadSidecarWithRetry(MapServerEntry entry, String url, File target,
                                         String expectedChecksum, String label) {
        int result = ERROR_EXCEPTION;
        for (int attempt = 1; attempt <= SIDECAR_MAX_ATTEMPTS; attempt++) {
            // A failed attempt's temp stays (except after a checksum mismatch), so each retry
            // resumes with a Range request.
            result = downloadFileWithChecksum(entry, url, target, true, expectedChecksum);
            if (result == 0) {
                if (attempt > 1) {
                    Log.i(TAG, label + " recovered on attempt " + attempt + " for " + entry.getCountry());
                }
                return 0;
            }
            // Permanent (404), no room (won't improve), or abort -> stop retrying.
            if (result == ERROR_NOT_FOUND || result == ERROR_ABORTED || result == ERROR_NO_SPACE) {
                // ERROR_NO_CONNECTION is retried like any other failure. After the last attempt
                // its code is returned, so a connection loss during a sidecar flags the map for
                // repair instead of pausing the queue.
                return result;
            }
            if (attempt < SIDECAR_MAX_ATTEMPTS) {
                if (entry.isAbortDownload()) {
                    return ERROR_ABORTED;
                }
                // The delay index is attempt minus one, clamped to the last entry. Attempt 1 waits
                // 2000 ms and attempt 2 waits 5000 ms. The third attempt is the last, so at most 7
                // s is spent sleeping.
                int idx = Math.min(attempt - 1, SIDECAR_RETRY_DELAYS_MS.length - 1);
                long delayMs = SIDECAR_RETRY_DELAYS_MS[idx];
                Log.w(TAG, label + " failed for " + entry.getCountry() + " (result=" + result
                        + "), resuming in " + delayMs + "ms \u2014 attempt " + (attempt + 1)
                        + " of " + SIDECAR_MAX_ATTEMPTS);
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return ERROR_ABORTED;
                }
                if (entry.isAbortDownload()) {
                    return ERROR_ABORTED;
                }
            }
        }
        Log.e(TAG, label + " STILL failing after " + SIDECAR_MAX_ATTEMPTS + " attempts for "
                + entry.getCountry() + " \u2014 the map will be marked as needing repair");
        return result;
    }

    /**
     * Re-evaluate the sidecars-missing flag of downloaded maps from what is on disk
     * (geocode and speed camera files). Returns the number of entries changed.
     */
    public int markSidecarGaps(List<MapServerEntry> entries) {
        if (entries == null || dataStore == null) {
            return 0;
        }
        File root = getMapDirectory();
        if (!MapStorageLocator.isRootUsable(root)) {
            return 0;
        }
        // The outer loop only finds the first entry with a present map file. The inner pass then
        // handles every entry and returns, so the list is processed once or not at all.
        for (MapServerEntry first : entries) {
            DownloadedMapEntry firstLocal = first == null ? null : first.getLocalEntry();
            if (firstLocal == null || firstLocal.isDownloading() || !mapFilePresent(root, firstLocal)) {
                continue;
            }
            int updated = 0;
            for (MapServerEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                DownloadedMapEntry local = entry.getLocalEntry();
                if (local == null || local.isDownloading() || !mapFilePresent(root, local)) {
                    continue;
                }
                // POI is not part of the gap test. A file with no FileInfo on the server entry
                // never counts as a gap, and a file found under either the server name or the
                // local name clears it.
                boolean gap = (entry.getGeocodeFile() != null
                                && !sidecarPresent(root, entry.getGeocodeFileName(), entry.getPath())
                                && !sidecarPresent(root, local.getGeocodeFileName(), local.getPath()))
                        || (entry.getSpeedcamerasFile() != null
                                && !sidecarPresent(root, entry.getSpeedcamerasFileName(), entry.getPath())
                                && !sidecarPresent(root, local.getSpeedcamerasFileName(), local.getPath()));
                if (gap != local.isSidecarsMissing()) {
                    local.setSidecarsMissing(gap);
                    dataStore.updateMap(local);
                    updated++;
                    Log.d(TAG, (gap ? "Sidecar gap: " : "Sidecars complete: ") + local.getCountry()
                            + " path=" + local.getPath());
                }
            }
            return updated;
        }
        return 0;
    }

    /** A recorded name counts as present when the file exists under that name or
     *  with the path prefix stripped; mirrors mapFilePresent. */
    private boolean sidecarPresent(File root, String recordedName, String path) {
        if (recordedName == null || recordedName.isEmpty()) {
            return true;    // no record to miss
        }
        if (new File(root, recordedName).exists()) {
            return true;
        }
        String prefix = MapFileNaming.pathPrefix(path);
        if (!prefix.isEmpty() && recordedName.startsWith(prefix)) {
            String stripped = recordedName.substring(prefix.length());
            if (!stripped.isEmpty() && new File(root, stripped).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get routing data directory.
     */
    public File getRoutingDirectory() {
        return BRouterGridUtils.getRoutingDirectory(getMapDirectory());
    }

    /**
     * Get available storage space
     */
    public long getAvailableSpace(File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // This counts bytes available to the app, not total free space: 1,000,000 available
            // blocks of 4096 bytes give 4,096,000,000 bytes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            Log.e(TAG, "Failed to check free space: " + e.getMessage());
            return 0;
        }
    }

    // Lazily created single-thread executor for free-space probes.
    private ExecutorService freeSpaceExecutor() {
        // The volatile field lets later calls see a published executor without taking the lock.
        // onDestroy shuts it down only if it was created.
        ExecutorService e = freeSpaceExecutor;
        if (e == null) {
            synchronized (this) {
                e = freeSpaceExecutor;
                if (e == null) {
                    // Background priority so the probe doesn't compete with the UI.
                    e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(() -> {
                            android.os.Process.setThreadPriority(
                                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            r.run();
                        }, "MapFreeSpace");
                        return t;
                    });
                    freeSpaceExecutor = e;
                }
                return e;
            }
        }
        return e;
    }

    /** Cached free-space label; triggers an async refresh when stale, never computes on the caller's thread. */
    public String getFormattedFreeSpace() {
        String cached = cachedFreeSpaceText;
        // The label is stale after 10 s of elapsedRealtime, which does not jump with wall-clock
        // changes. invalidateFreeSpace sets the stamp to 0, so the next read is stale. The
        // previous value, or "" before the first probe, is returned while the refresh runs.
        if (cached == null || SystemClock.elapsedRealtime() - freeSpaceComputedAt > FREE_SPACE_TTL_MS) {
            refreshFreeSpace(null);   // warm the cache asynchronously
        }
        return cached != null ? cached : "";
    }

    /** Compute the free-space label on a background thread and deliver it on the main thread. */
    public void getFormattedFreeSpaceAsync(FreeSpaceCallback callback) {
        refreshFreeSpace(callback);
    }

    /** Mark the cached free-space label as stale. */
    public void invalidateFreeSpace() {
        freeSpaceComputedAt = 0;
    }

    /** Compute and cache the free-space label synchronously. StatFs can block
     *  on a slow card — see {@link #getFormattedFreeSpaceAsync}. */
    public String refreshFreeSpaceNow() {
        // StatFs runs on the calling thread. The download worker calls this directly after a
        // completed download.
        String text = DownloadedMapEntry.formatFileSize(getAvailableSpace(getMapDirectory()));
        cachedFreeSpaceText = text;
        freeSpaceComputedAt = SystemClock.elapsedRealtime();
        return text;
    }

    /**
     * Recompute the free-space label off-thread and cache it; with a callback the
     * result is delivered on the main thread. Cache-only refreshes are
     * single-flight: one is dropped while another is still running.
     */
    private void refreshFreeSpace(FreeSpaceCallback callback) {
        if (destroyed) return;
        // Only cache refreshes are single-flight. Every callback request is queued so each caller
        // gets an answer. The flag is released in finally and when execute is rejected, so one
        // failure never blocks later refreshes.
        if (callback == null && !freeSpaceRefreshInFlight.compareAndSet(false, true)) return;
        try {
            freeSpaceExecutor().execute(() -> {
                String text = null;
                try {
                    text = refreshFreeSpaceNow();
                } catch (Exception e) {
                    Log.w(TAG, "Free-space refresh failed: " + e.getMessage());
                } finally {
                    if (callback == null) {
                        freeSpaceRefreshInFlight.set(false);
                    }
                }
                if (callback != null) {
                    final String finalText = text == null ? "" : text;
                    mainHandler.post(() -> {
                        // A result that arrives after onDestroy is dropped.
                        if (!destroyed) callback.onFreeSpace(finalText);
                    });
                }
            });
        } catch (Exception e) {
            // executor shutting down
            if (callback == null) freeSpaceRefreshInFlight.set(false);
        }
    }

    /** Delivered on the MAIN thread by {@link #getFormattedFreeSpaceAsync}. */
    public interface FreeSpaceCallback {
        void onFreeSpace(String formatted);
    }

    // ========== Notification Helpers ==========

    private void notifyProgress(MapServerEntry entry) {
        // The listener is read again inside the post, so clearing it drops callbacks still waiting
        // on the main thread.
        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) {
                    l.onProgressUpdate(entry);
                }
            });
        }
    }

    private void notifyQueueChanged() {
        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) {
                    l.onQueueChanged();
                }
            });
        }
    }

    // ========== Pending Routing Files Queue ==========
    // BRouter tile filenames that failed to download, persisted in
    // SharedPreferences so they survive app restarts. Cleared tile by tile
    // as later downloads succeed.

    private static final String ROUTING_QUEUE_PREFS = "routing_pending_queue";
    private static final String ROUTING_QUEUE_KEY = "filenames";
    // Tiles the server has answered with 404, so later runs skip them.
    private static final String ROUTING_MISSING_PREFS = "routing_missing_tiles";
    private static final String ROUTING_MISSING_KEY = "filenames";
    // When the current missing set was first written; used to expire it.
    private static final String ROUTING_MISSING_STAMP_KEY = "stamped_at";

    // The known-missing set is discarded after this age so tiles get re-probed.
    private static final long MISSING_TILES_TTL_MS = 30L * 24 * 60 * 60 * 1000;

    private volatile List<String> pendingRoutingCache;

    private synchronized void persistPendingRoutingFiles(Collection<String> add) {
        if (context == null) return;
        // Merge with what's already persisted so repeated failures across runs
        // accumulate rather than clobber.
        LinkedHashSet<String> merged = new LinkedHashSet<>(readPendingRoutingFromPrefs());
        merged.addAll(add);
        // The list is stored as one comma-joined string, so tile names must not contain commas.
        // Empty pieces are dropped on read.
        StringBuilder sb = new StringBuilder();
        for (String s : merged) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_QUEUE_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(ROUTING_QUEUE_KEY, sb.toString()).apply();
        // LinkedHashSet drops duplicates and keeps first-seen order. The cache is replaced by a
        // new list, so readers holding the old one see no change.
        pendingRoutingCache = new ArrayList<>(merged);
    }

    /** Remove one filename from the cached pending-routing list, in memory only;
     *  {@link #persistPendingRoutingCache} writes the result once per batch. */
    private synchronized void dropPendingRoutingFromCache(String filename) {
        if (filename == null || pendingRoutingCache == null
                || !pendingRoutingCache.contains(filename)) return;
        // The list is copied, not edited, so lists already handed out never change under their
        // readers.
        List<String> shrunk = new ArrayList<>(pendingRoutingCache);
        shrunk.remove(filename);
        pendingRoutingCache = shrunk;
    }

    /** Persist the current in-memory pending list. */
    private synchronized void persistPendingRoutingCache() {
        if (context == null || pendingRoutingCache == null) return;
        StringBuilder sb = new StringBuilder();
        for (String s : pendingRoutingCache) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_QUEUE_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(ROUTING_QUEUE_KEY, sb.toString()).apply();
    }

    /** Drop a single file name from the persisted pending list after it was downloaded. */
    private synchronized void removePendingRoutingFile(String filename) {
        if (context == null || filename == null) return;
        // Prefs are read rather than the cache, so tiles written there since the last cache update
        // are kept.
        LinkedHashSet<String> current = new LinkedHashSet<>(readPendingRoutingFromPrefs());
        if (!current.remove(filename)) return; // not present — no-op
        StringBuilder sb = new StringBuilder();
        for (String s : current) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_QUEUE_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(ROUTING_QUEUE_KEY, sb.toString()).apply();
        pendingRoutingCache = new ArrayList<>(current);
    }

    private synchronized List<String> readPendingRoutingFromPrefs() {
        if (context == null) return Collections.emptyList();
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_QUEUE_PREFS, Context.MODE_PRIVATE);
        String flat = prefs.getString(ROUTING_QUEUE_KEY, "");
        if (flat.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String s : flat.split(",")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Copy of the cached pending routing-tile filenames. */
    public List<String> getPendingRoutingFiles() {
        List<String> cached = pendingRoutingCache;
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        return Collections.emptyList();
    }

    /** Record one tile as absent on the server (404) so future runs skip it. */
    private synchronized void markTileMissing(String filename) {
        if (context == null || filename == null) return;
        // Reading through getKnownMissingTiles applies expiry first. Once an expired set is wiped
        // its stamp is gone, so this write starts a new 30-day window.
        Set<String> current = getKnownMissingTiles();
        if (!current.add(filename)) return; // already known
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_MISSING_PREFS, Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        for (String s : current) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        SharedPreferences.Editor ed = prefs.edit().putString(ROUTING_MISSING_KEY, sb.toString());
        // Stamp only a fresh set, so expiry measures when the set was first written.
        if (!prefs.contains(ROUTING_MISSING_STAMP_KEY)) {
            ed.putLong(ROUTING_MISSING_STAMP_KEY, System.currentTimeMillis());
        }
        ed.apply();
    }

    /**
     * Persisted known-missing set. If it is older than {@link #MISSING_TILES_TTL_MS},
     * it is cleared so the tiles get re-probed. Returns a new set, never null.
     */
    private synchronized Set<String> getKnownMissingTiles() {
        if (context == null) return new LinkedHashSet<>();
        SharedPreferences prefs = context.getSharedPreferences(ROUTING_MISSING_PREFS, Context.MODE_PRIVATE);
        long stamp = prefs.getLong(ROUTING_MISSING_STAMP_KEY, 0L);
        // 30 days is 2,592,000,000 ms. A stamp of 0 means no set was written, so nothing expires.
        // The set expires as a whole 30 days after its first tile, not tile by tile.
        if (stamp > 0 && (System.currentTimeMillis() - stamp) > MISSING_TILES_TTL_MS) {
            // Expired — wipe the stored set.
            prefs.edit().remove(ROUTING_MISSING_KEY).remove(ROUTING_MISSING_STAMP_KEY).apply();
            Log.d(TAG, "Routing known-missing cache expired \u2014 re-probing tiles");
            return new LinkedHashSet<>();
        }
        String flat = prefs.getString(ROUTING_MISSING_KEY, "");
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (!flat.isEmpty()) {
            for (String s : flat.split(",")) if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Drop already-known-missing tiles from a needed-list, keeping order.
     *  @return same instance when nothing is known-missing */
    private List<String> filterKnownMissing(List<String> gridFiles) {
        // The caller's own list is returned when nothing is dropped. That list may then be read
        // later on the worker, so callers should not change it afterwards.
        if (gridFiles == null || gridFiles.isEmpty()) return gridFiles;
        Set<String> missing = getKnownMissingTiles();
        if (missing.isEmpty()) return gridFiles;
        List<String> kept = new ArrayList<>(gridFiles.size());
        for (String f : gridFiles) if (!missing.contains(f)) kept.add(f);
        return kept;
    }

    /** Public known-missing filter; same set the download paths use. */
    public List<String> filterKnownMissingTiles(List<String> gridFiles) {
        return filterKnownMissing(gridFiles);
    }

    public interface RoutingDownloadCallback {
        /** Called for each tile before it is processed. current/total describe progress within this batch. */
        void onProgress(int current, int total, String filename);
        /** Called once when the batch finishes (or aborts). succeeded = downloaded or already on disk. */
        void onComplete(int succeeded, int failed);
    }

    /**
     * Re-attempt pending routing downloads. Reads the persisted pending list on the
     * worker and delegates to {@link #downloadRoutingFilesOnDemand}.
     */
    public void retryPendingRoutingDownloads(RoutingDownloadCallback callback) {
        executor.execute(() -> {
            // Prefs are read on the worker. The batch it starts then runs as a further task on the
            // same worker.
            List<String> snapshot = readPendingRoutingFromPrefs();
            if (snapshot.isEmpty()) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onComplete(0, 0));
                }
                return;
            }
            Log.d(TAG, "Retrying " + snapshot.size() + " pending routing downloads");
            downloadRoutingFilesOnDemand(snapshot, callback);
        });
    }

    /**
     * Download the given routing grid files on the worker thread, skipping files
     * already on disk and tiles known to be missing. Never enqueues map downloads.
     */
    public void downloadRoutingFilesOnDemand(List<String> gridFilenames,
                                             RoutingDownloadCallback callback) {
        if (gridFilenames == null || gridFilenames.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onComplete(0, 0));
            return;
        }
        // Drop already-known-missing tiles (server 404'd before).
        List<String> filenames = filterKnownMissing(gridFilenames);
        if (filenames.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onComplete(0, 0));
            return;
        }
        // Persist first so the pending list covers the whole batch.
        persistPendingRoutingFiles(filenames);
        // This is reset at the start of each batch, so an abortRoutingDownload call made before
        // this point is lost.
        routingDownloadAborted = false;

        executor.submit(() -> {
            File routingDir = getRoutingDirectory();
            int succeeded = 0, failed = 0;
            int total = filenames.size();
            for (int i = 0; i < total; i++) {
                if (routingDownloadAborted || destroyed) {
                    Log.d(TAG, "On-demand routing download aborted");
                    break;
                }
                String filename = filenames.get(i);
                File target = new File(routingDir, filename);
                final int pos = i + 1;
                // Already on disk -> no fetch, just drop it from the pending list.
                if (target.exists() && target.length() > 0) {
                    succeeded++;
                    if (callback != null) {
                        mainHandler.post(() -> callback.onProgress(pos, total, filename));
                    }
                    // Cache edits are written to prefs once, after the loop, by
                    // persistPendingRoutingCache. A batch that breaks on abort still writes them.
                    dropPendingRoutingFromCache(filename);
                    continue;
                }

                if (callback != null) {
                    mainHandler.post(() -> callback.onProgress(pos, total, filename));
                }

                String url = BRouterGridUtils.getDownloadUrl(filename);
                int result = downloadRoutingFile(url, target);
                if (result == 0) {
                    succeeded++;
                    Log.d(TAG, "On-demand routing: downloaded " + filename);
                    dropPendingRoutingFromCache(filename);
                } else if (result == ERROR_NOT_FOUND) {
                    // 404 = tile absent on the server: drop it from the pending list
                    // and remember it as missing.
                    Log.w(TAG, "On-demand routing: 404 (permanent) " + filename
                            + " \u2014 dropping from queue + caching as missing");
                    dropPendingRoutingFromCache(filename);
                    markTileMissing(filename);
                    File tmp = new File(target.getAbsolutePath() + "_temp");
                    if (tmp.exists()) tmp.delete();
                } else {
                    // An abort mid-tile returns ERROR_ABORTED and is counted here as failed. The
                    // tile stays pending because it was not dropped from the cache.
                    failed++;
                    Log.w(TAG, "On-demand routing: failed " + filename + " (result=" + result + ")");
                    File tmp = new File(target.getAbsolutePath() + "_temp");
                    if (tmp.exists()) tmp.delete();
                }
            }
            persistPendingRoutingCache();
            if (callback != null) {
                int s = succeeded, f = failed;
                mainHandler.post(() -> callback.onComplete(s, f));
            }
        });
    }

    /**
     * Signal the in-flight on-demand batch to stop. Checked between tiles and
     * between read chunks.
     */
    public void abortRoutingDownload() { routingDownloadAborted = true; }

    /**
     * Download a single routing file via a temp file, resuming a partial temp when
     * the server answers with 206.
     */
    private int downloadRoutingFile(String downloadUrl, File targetFile) {
        HttpURLConnection connection = null;
        InputStream inputStream64 = null;
        FileOutputStream outputStream = null;
        Log.i("MapDownloadURL", downloadUrl + "  ->  " + targetFile.getName());

        File tempFile = new File(targetFile.getAbsolutePath() + "_temp");

        try {
            // A non-empty temp triggers a Range request. The response code then decides between
            // append and overwrite.
            long existingBytes = tempFile.exists() ? tempFile.length() : 0;
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("X-DMD-Key", "YOUR_DOWNLOAD_KEY");
            if (existingBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
            }

            connection.connect();
            int responseCode = connection.getResponseCode();
            // A 404 is a permanent absence; the caller marks it known-missing.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "Routing file not found on server: " + downloadUrl);
                return ERROR_NOT_FOUND;
            }
            // Anything other than 200, 206 or 404 is a plain failure here, without the network
            // pause used for map files.
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                return ERROR_EXCEPTION;
            }
            // Append only when the server honored the range; a 200 truncates the temp.
            boolean resumed = responseCode == HttpURLConnection.HTTP_PARTIAL;

            inputStream64 = connection.getInputStream();
            outputStream = new FileOutputStream(tempFile, resumed);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream64.read(buffer)) != -1) {
                if (routingDownloadAborted || destroyed) {
                    return ERROR_ABORTED;
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // Rename to the final path; no checksum check for routing files.
            if (tempFile.renameTo(targetFile)) {
                return 0;
            } else {
                return ERROR_EXCEPTION;
            }

        } catch (Exception e) {
            Log.e(TAG, "Routing download error: " + e.getMessage());
            return ERROR_EXCEPTION;
        } finally {
            if (inputStream64 != null) try { inputStream64.close(); } catch (Exception ignored) {}
            if (outputStream != null) try { outputStream.close(); } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    private volatile boolean routingDownloadAborted = false;

    /**
     * Stop all work: flag the active download as aborted and shut down the executors.
     */
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        // This is set before the executors stop, because every scheduling, loop and callback path
        // checks it.
        destroyed = true;
        queueRunning = false;
        MapServerEntry active = currentDownload;
        if (active != null) {
            active.setAbortDownload(true);
        }
        try {
            // shutdownNow interrupts the worker, so a sidecar retry that is sleeping returns
            // ERROR_ABORTED. Pending scheduled tasks are dropped, and the destroyed flag stops
            // loops that are mid-read.
            executor.shutdownNow();
        } catch (Exception ignored) { }
        try {
            ExecutorService fs = freeSpaceExecutor;
            if (fs != null) {
                fs.shutdownNow();
            }
        } catch (Exception ignored) { }
        Log.d(TAG, "MapDownloadManager destroyed");
    }
}
