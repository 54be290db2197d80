/*
 * Builds and wires every hub sync component in the constructor, then drives them from app events.
 * start() must be called once after construction: it installs the completion queue, registers a
 * default-network callback and starts syncing if a session is stored. startSync() runs again on
 * sign-in and when a licence is gained, re-running the one-off syncs each time, while the
 * `syncing` flag lets it start the periodic timers only once. Navigation, following and GPS events
 * fan out to the two trackers. When navigation stops, rides are written to the outbox on the
 * tracker's worker and then drained on the main thread. destroy() unregisters the network callback
 * and stops the periodic components.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.map.OnlineLayerManager;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressOutbox;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressState;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressTracker;
import com.renvaren.dmdplayground.hub.signature.SignatureTrackCompletionQueue;
import com.renvaren.dmdplayground.hub.signature.SignatureTrackProgressTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub's background work as ModulesManager runs it: the GPX, folder and location upload
 * queues, the location and custom-layer syncs with the change poller that triggers them, the daily
 * quote, and the signature-track and personal-progress trackers fed with navigation and GPS fixes.
 * Everything that talks to the hub waits for a signed-in session and a network.
 */
public class HubSyncJobs {

    private static final String TAG = "HubSyncJobs";
    /**
     * 15 * 60_000 = 900 000 ms, so the location sync repeats every 15 minutes. The layer sync
     * repeats every 30 minutes and the cursor poll every minute.
     */
    private static final long LOCATION_SYNC_INTERVAL_MS = 15 * 60_000L;
    private static final long LAYER_SYNC_INTERVAL_MS = 30 * 60_000L;
    private static final long CURSOR_POLL_INTERVAL_MS = 60_000L;

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    /**
     * Network callbacks and the tracker worker post back through this handler, so the managers are
     * always called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HubGpxUploadManager gpxUploadManager;
    private final HubGpxFileStore gpxFileStore;
    private final HubGpxFolderUploadManager folderUploadManager;
    private final HubLocationStore locationStore;
    private final HubLocationSyncManager locationSyncManager;
    private final HubLocationUploadManager locationUploadManager;
    private final CustomLayerSyncManager customLayerSyncManager;
    /** The custom map layers the sync keeps; the map shows the one chosen there. */
    private final OnlineLayerManager onlineLayerManager;
    private final HubCursorPoller cursorPoller;
    private final DailyQuoteApi dailyQuoteApi;

    private final SignatureTrackApi signatureTrackApi;
    private final SignatureTrackProgressTracker signatureTrackTracker;
    private final SignatureTrackCompletionQueue completionQueue;

    private final PersonalProgressTracker personalProgressTracker;
    private final PersonalProgressOutbox personalProgressOutbox;
    private final PersonalProgressApi personalProgressApi;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set by the first startSync() that passes the login check and never cleared, so each periodic
     * sync is started at most once per instance.
     */
    private boolean syncing;
    /** The licence state last pushed (the managers start licensed until a value comes). */
    private boolean licensed = true;
    /**
     * 0 means no navigation start was recorded; the stop handler then reports a duration of 0.
     */
    private long navigationStartedAtMs;
    /** The signature track followed from the library (no navigation), or null. */
    private String followedSignatureTrackId;

    public HubSyncJobs(Context context, HubApiService apiService, HubSessionManager sessionManager,
                       GpxDataStore gpxDataStore) {
        // Kept for this object's whole life, so only the application context is held, never an
        // Activity.
        this.context = context.getApplicationContext();
        this.apiService = apiService;
        this.sessionManager = sessionManager;

        gpxUploadManager = new HubGpxUploadManager(this.context, apiService, sessionManager, gpxDataStore);
        gpxFileStore = new HubGpxFileStore(this.context);
        folderUploadManager = new HubGpxFolderUploadManager(this.context, apiService, sessionManager, gpxFileStore);
        locationStore = new HubLocationStore(this.context);
        locationSyncManager = new HubLocationSyncManager(apiService, locationStore, sessionManager);
        locationSyncManager.setImageCache(new LocationImageCache(this.context));
        locationUploadManager = new HubLocationUploadManager(this.context, apiService, sessionManager, locationStore);
        onlineLayerManager = new OnlineLayerManager(this.context);
        customLayerSyncManager = new CustomLayerSyncManager(this.context, apiService,
                onlineLayerManager, sessionManager);
        cursorPoller = new HubCursorPoller(this.context, apiService);
        // The poller maps an advanced cursor field to the sync it triggers. "gpx" goes through
        // ModulesManager, which may still be null and is then skipped.
        cursorPoller.onFieldAdvanced("locations", locationSyncManager::sync);
        cursorPoller.onFieldAdvanced("custom_layers", customLayerSyncManager::sync);
        cursorPoller.onFieldAdvanced("gpx", () -> {
            com.renvaren.dmdplayground.ModulesManager mm = DMDApplication.getModulesManager();
            if (mm != null) mm.onHubGpxChanged();
        });
        // Every poll also checks for a pending navigate-to destination.
        cursorPoller.setPollListener(this::checkNavigateTo);
        dailyQuoteApi = new DailyQuoteApi(this.context);

        signatureTrackApi = new SignatureTrackApi(this.context, sessionManager);
        signatureTrackTracker = new SignatureTrackProgressTracker(this.context);
        // A completion the hub confirms is told to the rider.
        completionQueue = new SignatureTrackCompletionQueue(this.context, signatureTrackApi,
                signatureTrackTracker.getStore(), (state, response) ->
                        DMDApplication.popToast("Signature track completed", state.trackName));
        signatureTrackTracker.addListener(completionQueue);

        personalProgressTracker = new PersonalProgressTracker(this.context);
        personalProgressOutbox = new PersonalProgressOutbox(this.context);
        personalProgressApi = new PersonalProgressApi(this.context, sessionManager);
    }

    public OnlineLayerManager getOnlineLayerManager() {
        return onlineLayerManager;
    }

    /** App start: the completion queue and the network watch; a stored session starts syncing. */
    public void start() {
        // Installed before anything can sync, so completions found during the first sync have a
        // queue to go to.
        completionQueue.install();
        registerNetworkCallback();
        if (sessionManager.isLoggedIn()) startSync();
    }

    /** A sign-in on the hub's screen: the queues waiting for a session drain now. */
    public void onSignedIn() {
        startSync();
    }

    private void startSync() {
        // start(), onSignedIn() and a gained licence all arrive here, and without a session
        // nothing happens.
        if (!sessionManager.isLoggedIn()) return;
        // The token is set first so every request made below carries it.
        apiService.setAuthToken(sessionManager.getToken());
        folderUploadManager.seedFromStore();
        folderUploadManager.processQueue();
        gpxUploadManager.processQueue();
        locationUploadManager.seedFromStoreAsync();
        locationSyncManager.sync();
        customLayerSyncManager.sync();
        drainPersonalProgress();
        // The callback ignores the quote, so only what the refresh does on its own matters here.
        dailyQuoteApi.refresh(quote -> { });
        checkNavigateTo();
        // The one-off work above repeats on every call, but the timers start only once.
        if (!syncing) {
            syncing = true;
            locationSyncManager.startPeriodicSync(LOCATION_SYNC_INTERVAL_MS);
            customLayerSyncManager.startPeriodicSync(LAYER_SYNC_INTERVAL_MS);
            cursorPoller.startPeriodicSync(CURSOR_POLL_INTERVAL_MS);
        }
    }

    /**
     * The licence state (LicenseChecker): while unlicensed the upload queues and the location sync
     * hold; once licensed they drain.
     */
    public void setLicensed(boolean licensed) {
        // True only on a change from false to true. Because `licensed` starts true, a first call
        // with true starts nothing; a call with false followed by true does, through startSync,
        // which still needs a session.
        boolean gained = licensed && !this.licensed;
        this.licensed = licensed;
        gpxUploadManager.setLicensed(licensed);
        folderUploadManager.setLicensed(licensed);
        locationUploadManager.setLicensed(licensed);
        locationSyncManager.setLicensed(licensed);
        if (gained) startSync();
    }

    /**
     * A destination sent from the hub's web portal ("navigate to") is offered to the rider, who
     * navigates there or declines (ModulesManager answers the hub either way).
     */
    private void checkNavigateTo() {
        // A missing destination and an error are both ignored, and the next poll asks again.
        apiService.checkNavigateToDestination(new HubApiService.NavDestCallback() {
            @Override
            public void onDestinationAvailable(String destId, double lat, double lng, String name) {
                com.renvaren.dmdplayground.ModulesManager mm = DMDApplication.getModulesManager();
                if (mm != null) mm.offerHubDestination(destId, lat, lng, name);
            }

            @Override
            public void onNoDestination() {
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    // ── Library and locations ────────────────────────────────────────────────

    /** A GPX added to the library (import, download) goes up to the hub's "Imported" folder. */
    public void onGpxAddedToLibrary(GpxFile file) {
        gpxUploadManager.enqueueUpload(file);
    }

    /** A location saved on the device ("local:" id) goes up with its photos. */
    public void onLocationSavedLocally(String localId) {
        // Posted to the main thread, so it may be called from any thread. A null id is dropped.
        if (localId != null) mainHandler.post(() -> locationUploadManager.enqueueUpload(localId));
    }

    // ── Navigation and GPS ───────────────────────────────────────────────────

    public void onNavigationStarted(GpxFile file) {
        // Navigation takes over from following, so the followed signature track is forgotten
        // without stopping its session here.
        navigationStartedAtMs = System.currentTimeMillis();
        followedSignatureTrackId = null;
        signatureTrackTracker.onNavigationStarted(file);
        personalProgressTracker.onNavigationStarted(file);
        // The primary file is set only when a file is given, keyed by
        // PersonalProgressTracker.keyFor.
        if (file != null) personalProgressTracker.setPrimaryFile(PersonalProgressTracker.keyFor(file));
    }

    /**
     * Navigation ended: both trackers close their sessions, and the ride on each personal-progress
     * file goes to the outbox, which is sent to the hub.
     */
    public void onNavigationStopped() {
        // Whole seconds, rounded down: a start 90 500 ms earlier gives 90. With no recorded start
        // the duration is 0.
        long durationS = navigationStartedAtMs > 0
                ? (System.currentTimeMillis() - navigationStartedAtMs) / 1000L : 0L;
        navigationStartedAtMs = 0L;
        signatureTrackTracker.onNavigationStopped(durationS);
        // Copied before the stop call, so later changes to the tracker's list do not affect the
        // rides queued below.
        List<PersonalProgressState> rides = new ArrayList<>(personalProgressTracker.getAllActiveStates());
        personalProgressTracker.onNavigationStopped(durationS);
        // Queued behind the fixes and the stop on the tracker's worker, so the trail is complete.
        personalProgressTracker.runOnWorker(() -> {
            JSONArray track = personalProgressTracker.getRideTrackSnapshot();
            for (PersonalProgressState st : rides) {
                // All rides share one track snapshot. A track with fewer than two points queues no
                // ride for any file.
                if (track == null || track.length() < 2) continue;
                // A key such as "hub:42" sends hub id "42"; any other key sends null.
                String hubGpxId = st.fileKey != null && st.fileKey.startsWith("hub:")
                        ? st.fileKey.substring(4) : null;
                personalProgressOutbox.enqueue(PersonalProgressOutbox.entry(st.fileKey, hubGpxId,
                        st.fileName, track, st.durationSAccumulated, st.firstCapturedAt,
                        st.lastCapturedAt, st.threshold));
            }
            // Draining happens back on the main thread, after every ride of this stop is in the
            // outbox.
            mainHandler.post(this::drainPersonalProgress);
        });
    }

    /**
     * The library file the rider follows without a navigation (the progress tracker's active file,
     * null for none): a signature track is tracked while it is followed, as a navigated one is, and
     * leaving it ends the session (its completion goes to the hub).
     */
    public void onFollowing(GpxFile file) {
        // The id is null for no file or a file without a signature track. An unchanged id returns
        // early, so repeated calls with the same file do nothing.
        String id = file != null && file.hasSignatureTrack() ? file.getSignatureTrackId() : null;
        if (java.util.Objects.equals(id, followedSignatureTrackId)) return;
        // Following has no start time, so the previous session closes with a duration of 0.
        if (followedSignatureTrackId != null) signatureTrackTracker.onNavigationStopped(0L);
        followedSignatureTrackId = id;
        if (id != null) signatureTrackTracker.onNavigationStarted(file);
    }

    /**
     * Every fix goes to both trackers, during navigation and outside it.
     */
    public void onLocation(Location location) {
        signatureTrackTracker.onGpsUpdate(location);
        personalProgressTracker.onGpsUpdate(location);
    }

    public void onActivityResumed() {
        signatureTrackTracker.onActivityResumed();
        personalProgressTracker.onActivityResumed();
    }

    public void onActivityPaused() {
        signatureTrackTracker.onActivityPaused();
        personalProgressTracker.onActivityPaused();
    }

    /** Sends every queued ride; a sent one leaves the outbox, a failed one waits for the next drain. */
    private void drainPersonalProgress() {
        // Without a session the outbox is left as is; the next startSync() or a regained network
        // drains it.
        if (!sessionManager.isLoggedIn()) return;
        // Iterates a snapshot, so removals made by the callbacks do not disturb the loop. Each
        // ride is posted separately, and one failure does not stop the rest.
        for (JSONObject e : personalProgressOutbox.snapshot()) {
            String fileKey = e.optString("file_key", "");
            personalProgressApi.postRide(fileKey, e.optString("hub_gpx_id", null),
                    e.optString("file_name", null), e.optJSONArray("gps_track"),
                    e.optLong("duration_s_accumulated"), e.optLong("first_captured_at"),
                    e.optLong("last_captured_at"), e.optInt("threshold"),
                    new PersonalProgressApi.SyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Removal is keyed by file key.
                            personalProgressOutbox.remove(fileKey);
                        }

                        @Override
                        public void onError(int httpCode, String message) {
                            Log.w(TAG, "ride sync failed for " + fileKey + ": " + message);
                        }
                    });
        }
    }

    // ── Network ──────────────────────────────────────────────────────────────

    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or an existing callback makes this a no-op, so the
        // callback is never registered twice.
        if (cm == null || networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> onNetworkChanged(true));
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> onNetworkChanged(false));
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "network callback: " + e.getMessage());
            networkCallback = null;
        }
    }

    /** Offline the upload queues wait; back online they drain. */
    void onNetworkChanged(boolean available) {
        // All three queues get the flag, but coming back online reprocesses only the GPX queue and
        // drains the ride outbox here.
        gpxUploadManager.setNetworkAvailable(available);
        folderUploadManager.setNetworkAvailable(available);
        locationUploadManager.setNetworkAvailable(available);
        if (!available) return;
        gpxUploadManager.processQueue();
        drainPersonalProgress();
    }

    // ── Access ───────────────────────────────────────────────────────────────

    public SignatureTrackProgressTracker getSignatureTrackTracker() {
        return signatureTrackTracker;
    }

    public SignatureTrackApi getSignatureTrackApi() {
        return signatureTrackApi;
    }

    /**
     * Stops only the network callback, the completion queue and the periodic syncs; the trackers
     * and upload queues are not touched.
     */
    public void destroy() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        networkCallback = null;
        completionQueue.destroy();
        locationSyncManager.destroy();
        customLayerSyncManager.destroy();
        cursorPoller.destroy();
    }
}
