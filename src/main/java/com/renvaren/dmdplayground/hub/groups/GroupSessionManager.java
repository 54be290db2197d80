/*
 * Keeps the state of one active riding group and drives all of its I/O. A main-thread handler
 * polls the member list, posts the local rider's position and fans results out to registered
 * listeners. A separate handler thread transmits over the LoRa bridge and runs link, region and
 * service health checks. Each member poll merges the server answer with the previous snapshot
 * (recent LoRa fields, last positions, fresh LoRa-only members) before it becomes lastMembers,
 * which the LoRa bridge, the TX loop, diagnostics and the crash snapshotter all read. Group id,
 * sharing and help flags, the last radio region and a member cache live in SharedPreferences and
 * are restored by the constructor. setActiveGroup stops and restarts the loops, stopPolling and
 * startPolling pause and resume them, and destroy tears everything down after filing the ride and
 * session summaries.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.lora.LoraDataMerger;
import com.renvaren.dmdplayground.hub.lora.LoraGroupBridge;
import com.renvaren.dmdplayground.hub.lora.LoraRegionHelper;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared session state + I/O for group-follow mode.
 *
 * Owns:
 *   - Tracking which group is active (persisted in SharedPreferences)
 *   - Polling the group member list with an adaptive cadence:
 *       * Fast (900 ms) while members are moving.
 *       * Slow (5 s) once STABLE_POLLS_TO_SLOW consecutive polls show no movement.
 *   - Posting the local rider's lat/lng/speed back to the hub
 *   - Surfacing the shared GPX URL and group drawings
 *   - The LoRa bridge: periodic TX, region/channel reconciliation and link diagnostics
 */
public class GroupSessionManager {

    private static final String TAG = "GroupSession";
    /**
     * One preferences file holds all the keys below. When no group is active, saveState removes
     * the group, sharing, help and member-cache keys. The region key is kept and is rewritten by
     * pushLoraRegionCheck.
     */
    private static final String PREFS_NAME = "hub_group_state";
    private static final String KEY_ACTIVE_GROUP_ID = "active_group_id";
    private static final String KEY_SHARING_LOCATION = "sharing_location";
    private static final String KEY_NEEDS_HELP = "needs_help";
    private static final String KEY_LORA_REGION = "lora_last_region";
    // Serialized member list. Lets a freshly-constructed GroupSessionManager
    // hand the UI a member snapshot before the first server poll returns.
    private static final String KEY_CACHED_MEMBERS = "cached_members";

    /** Self-post retry delays: after an error, after a post/skip, and while offline or without a fix. */
    private static final long SELF_POST_PENDING_MS = 1500L;
    private static final long SELF_POST_READY_MS = 800L;
    private static final long SELF_POST_OFFLINE_MS = 3000L;
    /**
     * postSelfLocation counts a location as moved only when it lies more than this many metres
     * from the last successfully posted point, so a move of exactly 5 m is not enough.
     */
    private static final float DISTANCE_THRESHOLD_M = 5f;

    /** Member poll interval: fast while anyone moves, slow after
     *  STABLE_POLLS_TO_SLOW consecutive polls without movement. */
    private static final long POLL_FAST_MS = 900L;
    /**
     * Reached after STABLE_POLLS_TO_SLOW still polls. With 4, the first three still polls keep the
     * 900 ms gap and the fourth sets 5 s. Any movement drops the gap straight back to 900 ms.
     */
    private static final long POLL_SLOW_MS = 5_000L;
    /**
     * Drawings are fetched only from the member-poll success path, and only when more than this
     * much time has passed since the last drawing fetch, so they never refresh faster than the
     * polls that trigger them.
     */
    private static final long DRAWING_REFRESH_MS = 30_000L;
    private static final int STABLE_POLLS_TO_SLOW = 4;

    /** Keepalive posts always fire at this interval even when nothing changed. */
    private static final long FORCE_POST_INTERVAL_MS = 5_000L;

    private static final long MEMBERS_FORCE_REFRESH_MS = 5_000L;

    /** Diagnostic thresholds for a member turning stale / coming back. */
    private static final long MEMBER_FRESH_MS = 20_000L;
    /**
     * Together with MEMBER_FRESH_MS this gives trackMemberTransitions a hysteresis band. A member
     * goes stale once its position is older than 90 s and counts as back only below 20 s, so an
     * age of 45 s changes neither state.
     */
    private static final long MEMBER_STALE_MS = 90_000L;

    /**
     * How long a member fetch can be in flight without an onSuccess /
     * onError before {@link #memberWatchdogRunnable} declares it stalled
     * and forces a fresh tick.
     */
    private static final long MEMBER_STALL_THRESHOLD_MS = 75_000L;

    /** Wake-up rate for {@link #memberWatchdogRunnable}. */
    private static final long MEMBER_WATCHDOG_INTERVAL_MS = 20_000L;

    // ── LoRa relay ───────────────────────────────────────────────────────
    /** Minimum interval between relaying the same LoRa-only user to the server. */
    private static final long LORA_RELAY_INTERVAL_MS = 5_000L;
    /** Cached LoRa positions older than this are not relayed to the server. */
    private static final long LORA_RELAY_MAX_POSITION_AGE_MS = 5 * 60_000L;

    /** Per-user last-relay timestamp for LoRa-only relays. */
    private final Map<String, Long> loraRelayThrottle = new HashMap<>();

    /** How long a LoRa-sourced member's data counts as fresh. */
    private static final long LORA_FRESH_WINDOW_MS = 4 * 60_000L;

    /** RX silence (with sharing peers nearby) that counts as a LoRa blackout. */
    private static final long LORA_BLACKOUT_THRESHOLD_MS = 4 * 60_000L;

    /** Minimum gap between re-pushes of the expected radio config. */
    private static final long CHANNEL_REPUSH_INTERVAL_MS = 45_000L;
    /**
     * maybeDiagTick logs at most once per this interval. The ride accumulators add a hard-coded 30
     * s of offline or LoRa-only time per tick, which matches this value.
     */
    private static final long DIAG_TICK_INTERVAL_MS = 30_000L;

    /**
     * Opened on the application context. It is written with apply() from the poll and toggle paths
     * and with commit() from the cache-writer thread.
     */
    private final SharedPreferences prefs;

    /** Works out the expected radio settings (CH, PWR, LBT) for the current region. */
    private final LoraRegionHelper loraRegionHelper = new LoraRegionHelper();

    // ── Session state (restored from SharedPreferences on construction) ──
    private String activeGroupId;
    /**
     * Set by the host through setActiveGroupName and never persisted. It is passed to the LoRa
     * bridge on every TX tick.
     */
    private String currentGroupName;
    private boolean sharingLocation;
    private boolean needsHelp;
    /** Last seen LoRa open-mode flag, so the toast only fires on transitions. */
    private boolean lastLoraOpenMode = false;

    // ── Derived / runtime state ──────────────────────────────────────────
    private String activeGpxUrl;
    /**
     * Lets the first verified GPX answer after a group change reach listeners even when it equals
     * the current URL, including null.
     */
    private boolean activeGpxFirstPollDelivered = false;
    /**
     * A value of 0 forces a drawing fetch on the next successful member poll. It is reset on group
     * change and on clear.
     */
    private long lastDrawingFetchMs = 0;
    /**
     * Set once by destroy. The poll, post, watchdog and TX runnables, the member callbacks and
     * each fanOut delivery check it and return, so work queued before destroy does nothing.
     */
    private boolean destroyed = false;

    /** Snapshot of member GPS → detect movement. */
    private final Map<String, String> lastKnownLocations = new HashMap<>();

    /** Current poll interval. */
    private long currentPollDelayMs = POLL_FAST_MS;

    /** Consecutive polls with no movement. Reset whenever anything moves. */
    private int stablePolls = 0;

    /**
     * True from dispatching a self-post until its callback. While it is set, setNeedsHelp skips
     * its immediate post, so two location posts are never started from there at once.
     */
    private boolean pendingPost = false;

    /** True while any other member of the active group needs help. */
    private boolean activeGroupHelpActive = false;
    /** Member ids that needed help on the previous poll. */
    private final Set<String> priorNeedsHelpIds = new HashSet<>();

    /**
     * Main-looper handler shared by member polling, the watchdog, self posting and fanOut
     * deliveries. destroy clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Single-thread executor that writes the member cache off the callback thread. */
    private final ExecutorService cacheWriteExecutor =
            Executors.newSingleThreadExecutor(r -> {
                // A named, minimum-priority worker. Because the executor is single-threaded,
                // queued cache writes run in submission order and the newest snapshot is written
                // last.
                Thread t = new Thread(r, "GroupMemberCacheWrite");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    private LoraGroupBridge loraBridge;
    /**
     * volatile because poll and LoRa callbacks replace it while the TX thread, the bridge's
     * members supplier and the crash snapshotter read it.
     */
    private volatile List<HubGroupMember> lastMembers = null;
    /**
     * Diagnostic event log. It is closed in destroy, and logging sites check it for null before
     * use.
     */
    private GroupDiagLog diag;

    /** Listener registry; several screens may subscribe at once. */
    private final CopyOnWriteArrayList<GroupSessionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Signature of the last member list fanned out, so an identical poll
     * doesn't re-trigger every listener. See {@link #membersSignature}.
     */
    private String lastDispatchedMembersSig;
    /**
     * Works with lastDispatchedMembersSig to gate fanOutMembers. An unchanged signature is sent
     * again only once 5 s have passed since this stamp.
     */
    private long lastMembersDispatchAtMs = 0L;

    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    /**
     * Holds the application context, so keeping this manager alive does not keep an activity
     * alive.
     */
    private final Context context;

    // ── LoRa TX loop ─────────────────────────────────────────────────────
    private HandlerThread loraTxThread;
    /**
     * Created together with loraTxThread in startLoraTx and nulled in destroy. The TX runnable
     * copies it into a local before reposting.
     */
    private Handler loraTxHandler;
    /**
     * Cleared by stopLoraTx. The TX runnable checks it both before doing any work and before
     * rescheduling itself.
     */
    private boolean loraTxRunning = false;

    // ── Diagnostics ──────────────────────────────────────────────────────
    private Boolean diagOnline = null;
    private Boolean diagHttpOk = null;
    private Boolean diagGpsFix = null;
    private Boolean diagRadioConnected = null;
    /** -999 = no channel reported yet. */
    private int diagRadioChannel = -999;
    /**
     * Last wedge-recovery counter read from the radio. -1 means no reading yet, so the first
     * reading only sets the baseline and adds no anomalies.
     */
    private long diagRadioWedges = -1L;
    /**
     * Time of the last diag tick; used with DIAG_TICK_INTERVAL_MS to space ticks out.
     */
    private long lastDiagTickMs = 0L;
    /**
     * TX and RX counts at the previous tick, used for the txD/rxD deltas and to detect ticks in
     * which nothing was received.
     */
    private long diagLastTx = 0L;
    private long diagLastRx = 0L;
    /**
     * Anomaly counts for this manager's lifetime. Any non-zero count of blackouts, drifts, wedges
     * or service-dead episodes makes maybeFileSessionSummary file a report; online flips alone do
     * not.
     */
    private int anomalyBlackouts = 0;
    private int anomalyDrifts = 0;
    private int anomalyWedges = 0;
    private int anomalyServiceDead = 0;
    private int anomalyOnlineFlips = 0;
    /** Per wire hash: {fresh (1/0), source char, needsHelp (1/0)}. */
    private final Map<Integer, int[]> memberDiagState = new HashMap<>();

    // ── Ride summary accumulators ────────────────────────────────────────
    private long rideStartMs = 0L;
    /**
     * The highest count, in any tick, of LoRa peers heard within 15 s. A ride that ends with 0
     * here is never filed as a summary. rideStartMs above is 0 while no ride is open.
     */
    private int rideMaxRadioPeers = 0;
    /**
     * Grows by 30 s per diag tick while the device is not known to be online. rideLoraOnlySec also
     * grows only if that tick saw at least one radio peer.
     */
    private long rideOfflineSec = 0L;
    private long rideLoraOnlySec = 0L;
    /**
     * Ticks with no new LoRa RX, counted only after a radio peer has been seen during the ride.
     */
    private int rideSilentTicks = 0;
    /** Direct LoRa distance buckets: <500 m, <1 km, <2 km, <5 km, beyond. */
    private final int[] rideDistHist = new int[5];
    /**
     * Farthest distance in metres to a direct LoRa peer this ride, written as an int into the
     * summary.
     */
    private float rideMaxLoraDistM = 0f;
    /**
     * Member returns from stale to fresh, split by the source (LoRa or network) of the update that
     * brought each member back.
     */
    private int rideArcs = 0;
    private int rideArcsBackL = 0;
    private int rideArcsBackN = 0;
    /**
     * Relays the server accepted, counted in the relay success callback.
     */
    private int rideServerRelays = 0;
    /**
     * Tick samples of LoRa peers whose position came direct, versus samples that did not come
     * direct (echoes).
     */
    private int rideDirectSamples = 0;
    private int rideEchoSamples = 0;
    /**
     * Last raw radio counter readings. -1 means none yet, so the first reading of each counter
     * only sets the baseline.
     */
    private long ridePrevRSent = -1L;
    private long ridePrevRRecv = -1L;
    private long ridePrevRCrc = -1L;
    private long ridePrevRRelay = -1L;
    /**
     * Per-ride sums of radio counter deltas, built by rideAccum.
     */
    private long rideRSent = 0L;
    private long rideRRecv = 0L;
    private long rideRCrc = 0L;
    private long rideRRelay = 0L;
    /**
     * Looked up once by putReportContext and reused afterwards. "absent" is cached when the lookup
     * throws.
     */
    private String radioAppVersion = null;

    // ── LoRa link health ─────────────────────────────────────────────────
    private volatile long lastLoraRxAtMs = 0L;
    private volatile long loraRxCount = 0L;
    private volatile long loraTxCount = 0L;
    /**
     * Anchor for measuring silence before any RX has arrived. It is set by the first health check
     * that passes its guards and cleared by startPolling.
     */
    private long loraWatchStartedMs = 0L;
    /** One-shot report keys already filed this process. */
    private final Set<String> loraReportsFiled = new HashSet<>();
    /**
     * True from a filed blackout until the next RX arrives. While it is set, no further blackout
     * is reported.
     */
    private boolean blackoutActive = false;
    /**
     * These counters and stamps cap the number of blackout, wedge and service-dead reports and
     * space them out in time.
     */
    private int blackoutReportCount = 0;
    private long lastBlackoutReportMs = 0L;
    private long blackoutStartedMs = 0L;
    private int wedgeReportCount = 0;
    private long lastWedgeReportMs = 0L;
    /**
     * Cleared on every radio status callback, so a service that falls silent again later can be
     * reported again.
     */
    private volatile boolean serviceDeadActive = false;
    private int serviceDeadReportCount = 0;
    private long lastServiceDeadReportMs = 0L;
    /**
     * Spaces config re-pushes in reconcileLoraChannel by at least CHANNEL_REPUSH_INTERVAL_MS.
     */
    private long lastChannelRepushMs = 0L;

    /** Adds group/LoRa state to crash reports. */
    private final CrashReporter.StateSnapshotter loraStateSnapshotter = object -> {
        // Runs whenever a crash report is built. lastMembers is copied into a local so the null
        // check and the size read use the same list. lora_silent_ms is -1 until something has been
        // received.
        object.put("group_active_id", this.activeGroupId);
        object.put("group_sharing", this.sharingLocation);
        object.put("group_needs_help", this.needsHelp);
        List<HubGroupMember> members = this.lastMembers;
        object.put("group_members", members != null ? members.size() : 0);
        LoraGroupBridge bridge = this.loraBridge;
        if (bridge != null) {
            object.put("lora_connected", bridge.isLoraConnected());
            object.put("lora_open_mode", this.loraBridge.isLoraOpenMode());
            object.put("lora_disabled_by_user", this.loraBridge.isLoraDisabledByUser());
            object.put("lora_channel", this.loraBridge.getLoraChannel());
            object.put("lora_lbt", this.loraBridge.isLoraLbt());
            object.put("lora_region", this.loraBridge.getLoraRegionDesc());
        }
        // Expected settings can be null; the report then shows channel -1.
        LoraRegionHelper.RegionSettings settings = this.loraRegionHelper.expectedSettings();
        object.put("lora_expected_channel", settings != null ? settings.channel : -1);
        object.put("lora_tx_count", this.loraTxCount);
        object.put("lora_rx_count", this.loraRxCount);
        object.put("lora_silent_ms", this.lastLoraRxAtMs > 0L
                ? System.currentTimeMillis() - this.lastLoraRxAtMs : -1L);
    };

    // ── Listener interface ───────────────────────────────────────────────
    //
    // All callbacks dispatched through fanOut() run on the main thread.
    public interface GroupSessionListener {
        /**
         * Receives the member list without the local user. fanOutMembers calls it only when the
         * list's signature changed or 5 s have passed since the last dispatch.
         */
        void onMembersUpdated(List<HubGroupMember> members);
        /**
         * null means the group has no active GPX. setActiveGroup sends null directly when the
         * group changes.
         */
        void onActiveGpxUrlChanged(String url);
        /**
         * Fired from setNeedsHelp on a local change, and from a member poll when the server's
         * value for the local user is accepted.
         */
        default void onSelfNeedsHelpChanged(boolean needsHelp) {}
        /**
         * Fired once per member each time that member goes from not needing help to needing help
         * between two polls.
         */
        default void onMemberNeedsHelp(HubGroupMember member) {}
        /**
         * Fires only when activeGroupHelpActive changes. clearActiveGroup sends false if an alert
         * was active.
         */
        default void onGroupAlertStateChanged(boolean hasAny) {}
        default void onLoraChatReceived(String fromName, int fromHash,
                                        String text, long timestampMs) {}
        /**
         * Receives an empty list directly from setActiveGroup when the group changes; otherwise it
         * receives the server answer through fanOut.
         */
        void onDrawingsUpdated(List<HubGroupDrawing> drawings);
        /**
         * Called directly on the caller's thread by clearActiveGroup, not through fanOut.
         */
        void onGroupCleared();
        default void onLoraStatusChanged(boolean connected, int channel, String regionDesc) {}
        /** Another device holds the shared account's location posting. */
        void onDeviceConflict(String deviceName);
    }

    // ── Construction ─────────────────────────────────────────────────────

    public GroupSessionManager(Context context, HubApiService apiService, HubSessionManager sessionManager) {
        this.context = context.getApplicationContext();
        this.apiService = apiService;
        this.sessionManager = sessionManager;

        // Restores the last group, sharing and help state so a recreated manager can resume where
        // it was. needs_help defaults to false.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.activeGroupId = prefs.getString(KEY_ACTIVE_GROUP_ID, null);
        this.sharingLocation = prefs.getBoolean(KEY_SHARING_LOCATION, false);
        this.needsHelp = prefs.getBoolean(KEY_NEEDS_HELP, false);
        // Seed lastMembers from disk so the UI has something to render immediately.
        this.lastMembers = loadCachedMembers();
        // Seed the LoRa region tracker so the first poll after a process
        // restart doesn't look like a region-change event.
        loraRegionHelper.seedLastRegion(
                prefs.getString(KEY_LORA_REGION, null), activeGroupId);
        // Registered here and unregistered in destroy, so crash reports carry group and LoRa state
        // for this manager's whole lifetime.
        CrashReporter.registerSnapshotter(loraStateSnapshotter);
        diag = new GroupDiagLog(context);
        // process_start records what was restored, with empty strings in place of a missing group
        // or region.
        diag.log("process_start",
                "group", activeGroupId != null ? activeGroupId : "",
                "sharing", sharingLocation,
                "cachedMembers", lastMembers != null ? lastMembers.size() : 0,
                "region", loraRegionHelper.getLastRegion() != null ? loraRegionHelper.getLastRegion() : "");
        Log.d(TAG, "Restored: activeGroup=" + activeGroupId
                + " sharing=" + sharingLocation
                + " help=" + needsHelp
                + " cachedMembers=" + (lastMembers != null ? lastMembers.size() : 0)
                + " loraRegion=" + loraRegionHelper.getLastRegion());

        // The bridge reads lastMembers through the supplier on its own schedule. The user id is
        // captured once here, so the bridge keeps whatever id the session held at construction.
        loraBridge = new LoraGroupBridge(context);
        loraBridge.setMembersSupplier(this::getLastMembers, getCurrentUserId());
        loraBridge.setActiveGroupIdSupplier(this::getActiveGroupId);
        loraBridge.setListener(new LoraGroupBridge.Listener() {
            @Override
            public void onLoraMembersMerged(List<HubGroupMember> loraMembers) {
                // Any merged LoRa update counts as RX: it stamps the link-health clock, bumps the
                // RX counter and ends an active blackout.
                lastLoraRxAtMs = System.currentTimeMillis();
                loraRxCount++;
                if (blackoutActive) {
                    blackoutActive = false;
                    // The outage is measured from the last RX before the blackout was declared, or
                    // is -1 when that stamp is unknown.
                    long outageS = blackoutStartedMs > 0L
                            ? (lastLoraRxAtMs - blackoutStartedMs) / 1000L : -1L;
                    if (diag != null) diag.log("blackout_recovered", "outageS", outageS);
                    CrashReporter.breadcrumb("GroupLoRa",
                            "RX blackout recovered after " + outageS + "s");
                }
                // lastMembers keeps the local user; only the dispatched copy drops it, the same as
                // on the server-poll path.
                lastMembers = loraMembers;
                // Dispatch everyone except ourselves; fanOut posts to the main thread.
                String myId = getCurrentUserId();
                List<HubGroupMember> merged = new ArrayList<>();
                for (HubGroupMember m : loraMembers) {
                    if (!m.getUserId().equals(myId)) merged.add(m);
                }
                fanOutMembers(merged);
            }

            @Override
            public void onLoraStatusChanged() {
                // All status values are read once, so the toast, diagnostics, reconciliation and
                // listeners all see the same snapshot.
                boolean connected = loraBridge.isLoraConnected();
                int ch = loraBridge.getLoraChannel();
                String region = loraBridge.getLoraRegionDesc();
                boolean openMode = loraBridge.isLoraOpenMode();
                // Toast only when the open-mode flag actually changes, not on
                // every status refresh.
                if (openMode != lastLoraOpenMode) {
                    lastLoraOpenMode = openMode;
                    // The flag is tracked even when no group is active, so entering a group later
                    // does not show a toast for a state that was already on.
                    if (activeGroupId != null) {
                        DMDApplication.popToast(context.getString(
                                openMode
                                    ? R.string.lora_open_mode_active
                                    : R.string.lora_open_mode_off));
                    }
                }
                // Diagnostics run before reconciliation, so serviceDeadActive is cleared and the
                // radio counters are sampled on every status change.
                noteRadioStatus(connected, ch);
                reconcileLoraChannel(connected, ch);
                fanOut(l -> l.onLoraStatusChanged(connected, ch, region));
            }

            @Override
            public void onLoraChatReceived(String from, int hash, String text, long time) {
                fanOut(l -> l.onLoraChatReceived(from, hash, text, time));
            }
        });
    }

    /** Source of the device's current location, registered by the host screen. */
    public interface LocationSupplier {
        Location getLocation();
    }

    public void setLocationSupplier(LocationSupplier supplier) {
        this.locationSupplier = supplier;
    }

    /**
     * null when no supplier is registered or the supplier has no location.
     */
    public Location getMyLocation() {
        return locationSupplier != null ? locationSupplier.getLocation() : null;
    }

    private LocationSupplier locationSupplier;

    /**
     * Fan a members snapshot out to all listeners — but only if the
     * snapshot differs from what we last dispatched, or at least 5 s
     * have passed since the last dispatch.
     */
    private void fanOutMembers(List<HubGroupMember> members) {
        // Track member transitions for diagnostics regardless of the
        // dispatch gate below.
        try { trackMemberTransitions(members); }
        catch (Throwable t) { Log.w(TAG, "member diag error: " + t.getMessage()); }
        // Example: the same list repeated 2 s after the last dispatch is dropped, while the same
        // list 6 s later goes out again as a refresh.
        String sig = membersSignature(members);
        long now = System.currentTimeMillis();
        if (sig.equals(lastDispatchedMembersSig)
                && (now - lastMembersDispatchAtMs) < 5_000L) {
            return;
        }
        lastDispatchedMembersSig = sig;
        lastMembersDispatchAtMs = now;
        fanOut(l -> l.onMembersUpdated(members));
    }

    /**
     * Build a signature of the render-relevant fields in a members list:
     * id + lat + lng + needsHelp + sharing + border color + avatar.
     */
    private static String membersSignature(List<HubGroupMember> members) {
        // Null and empty lists both map to "", so an empty list following another empty list is
        // deduplicated too.
        if (members == null || members.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(members.size() * 48);
        for (HubGroupMember m : members) {
            if (m == null) continue;
            // Example: id m1 at 52.123456, 4.987654, needing help and sharing, becomes
            // "m1|52.12346,4.98765|11|" followed by border color, "|", avatar and ";". Null text
            // fields append as "null".
            sb.append(m.getId()).append('|')
              .append(round5(m.getLatitude())).append(',')
              .append(round5(m.getLongitude())).append('|')
              .append(m.isNeedsHelp() ? '1' : '0')
              .append(m.isSharingLocation() ? '1' : '0').append('|')
              .append(m.getBorderColor()).append('|')
              .append(m.getAvatar())
              .append(';');
        }
        return sb.toString();
    }

    /** 5-decimal coordinate string (~1 m grid) so GPS jitter below that doesn't change the signature. */
    private static String round5(Double v) {
        // A missing coordinate becomes "-", which no formatted number can equal. Locale.US keeps a
        // dot as the separator, so 52.1234567 always formats as "52.12346".
        if (v == null) return "-";
        return String.format(Locale.US, "%.5f", v);
    }

    /**
     * Posts the invocation to the main thread for every listener. Catches
     * Throwable around each invocation so a single misbehaving listener
     * can't take down the rest.
     */
    private void fanOut(ListenerInvoker invoker) {
        // The listener set is copied, so the set of posts is fixed at call time. Each listener
        // gets its own main-thread message, and the destroyed check runs when the message is
        // delivered, not when it is posted.
        if (listeners.isEmpty()) return;
        for (GroupSessionListener l : new ArrayList<>(listeners)) {
            handler.post(() -> {
                if (destroyed) return;
                try {
                    invoker.invoke(l);
                } catch (Throwable t) {
                    Log.w(TAG, "Listener fan-out threw: " + t.getMessage());
                }
            });
        }
    }

    private interface ListenerInvoker {
        void invoke(GroupSessionListener l);
    }

    /** Add a listener; several can be registered at once. */
    public void addListener(GroupSessionListener subscriber) {
        // A listener that is added twice is kept only once.
        if (subscriber == null) return;
        if (!listeners.contains(subscriber)) listeners.add(subscriber);
    }

    /** Remove a listener previously added via {@link #addListener}. */
    public void removeListener(GroupSessionListener subscriber) {
        if (subscriber == null) return;
        listeners.remove(subscriber);
    }

    /**
     * Legacy single-slot setter — clears the entire listener list and adds
     * one. New code should use {@link #addListener}/{@link #removeListener}.
     */
    @Deprecated
    public void setListener(GroupSessionListener listener) {
        listeners.clear();
        if (listener != null) listeners.add(listener);
    }

    /** Force an immediate member poll (starting polling if it isn't running). */
    public void syncMembersNow() {
        // A null or empty group id has nothing to poll.
        if (destroyed) return;
        if (activeGroupId == null || activeGroupId.isEmpty()) return;
        if (!pollingMembers) {
            // startMemberPolling posts memberPollRunnable itself.
            startMemberPolling();
            return;
        }
        // A fetch already in flight reschedules when it completes, so no extra tick is queued.
        // Otherwise removing first keeps only one tick queued.
        if (memberRequestInFlight) return;
        // Removing the queued tick before posting replaces the pending delayed tick with an
        // immediate one.
        handler.removeCallbacks(memberPollRunnable);
        handler.post(memberPollRunnable);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    /**
     * Start all live I/O: member polling, self GPS posting, LoRa bridge
     * and LoRa TX loop. Each start*() helper is idempotent.
     */
    public void startPolling() {
        // Requires an active group; with none, nothing starts.
        if (destroyed || activeGroupId == null || activeGroupId.isEmpty()) return;
        startMemberPolling();
        // Self posting stays off while a device conflict pauses it. The pause lasts until the user
        // toggles sharing, picks a group, asks for help or force-claims the device.
        if (sharingLocation && !serverPostPausedByConflict) {
            startSelfPosting();
        }
        if (loraBridge != null) {
            loraBridge.onResume();
            // Forces a region push for the current location even if the region has not changed.
            pushLoraRegionCheck(true);
        }
        // Re-anchor the RX blackout watch to the moment polling resumes.
        // See checkLoraLinkHealth.
        loraWatchStartedMs = 0L;
        // Clearing both makes the next health check re-anchor the silence at its own time, so time
        // spent paused is not counted as RX silence.
        lastLoraRxAtMs = 0L;
        CrashReporter.breadcrumb("GroupLoRa", "session start group=" + activeGroupId
                + " sharing=" + sharingLocation
                + " radio=" + (loraBridge != null && loraBridge.isLoraConnected()));
        if (diag != null) {
            diag.log("session_start",
                    "group", activeGroupId,
                    "sharing", sharingLocation,
                    "radioUp", loraBridge != null && loraBridge.isLoraConnected());
        }
        // New session → new ride; reset before the first tick records samples.
        resetRideAccumulators();
        // TX starts last, after the ride reset, so the first tick accumulates into the new ride.
        startLoraTx();
    }

    /**
     * Stops the three loops and pauses the bridge. It keeps the TX thread and all cached state so
     * startPolling can resume, and it files no summaries.
     */
    public void stopPolling() {
        stopMemberPolling();
        stopSelfPosting();
        stopLoraTx();
        if (loraBridge != null) {
            loraBridge.onPause();
        }
    }

    /**
     * Final teardown. The manager cannot be restarted afterwards, because destroyed stays true and
     * the cache executor is shut down.
     */
    public void destroy() {
        // File the ride/session summaries before state below is torn down.
        maybeFileRideSummary("destroy");
        maybeFileSessionSummary("destroy");
        if (diag != null) {
            diag.log("process_stop",
                    "tx", loraTxCount,
                    "rx", loraRxCount,
                    "blackouts", anomalyBlackouts,
                    "wedges", anomalyWedges);
            diag.close();
        }
        // Set before the loops are stopped, so any runnable or fanOut message still queued returns
        // at once.
        destroyed = true;
        CrashReporter.unregisterSnapshotter(loraStateSnapshotter);
        // stopPolling already stops TX. The second stopLoraTx only clears the same flag and
        // callbacks again.
        stopPolling();
        stopLoraTx();
        if (loraTxHandler != null) {
            loraTxHandler.removeCallbacksAndMessages(null);
        }
        if (loraTxThread != null) {
            // quitSafely lets messages that are already due finish and then ends the looper. The
            // TX callbacks were removed just before this.
            loraTxThread.quitSafely();
            loraTxThread = null;
            loraTxHandler = null;
        }
        if (loraBridge != null) {
            loraBridge.onDestroy();
            loraBridge = null;
        }
        // Drops queued polls, self posts, watchdog ticks and fanOut deliveries on the main
        // handler.
        handler.removeCallbacksAndMessages(null);
        // shutdown lets a cache write that is already queued finish. Later saveCachedMembers calls
        // are rejected and the rejection is ignored.
        cacheWriteExecutor.shutdown();
    }

    // ── Session transitions ──────────────────────────────────────────────

    /** Called when the user picks a group on the chooser (or resumes one). */
    public void setActiveGroup(String groupId, boolean sharing) {
        // Stops first. stopMemberPolling bumps the generation, so a fetch still in flight for the
        // old group is ignored when it answers.
        stopPolling();
        // Null-aware comparison: null to "g1" and "g1" to "g2" count as changes, while "g1" to
        // "g1" and null to null do not.
        boolean groupChanged = activeGroupId == null
                ? groupId != null
                : !activeGroupId.equals(groupId);
        // Wipe every piece of per-group cache state when the group
        // actually changes, so the new group doesn't show the previous
        // group's members, GPX or drawings.
        if (groupChanged) {
            lastMembers = null;
            lastDispatchedMembersSig = null;
            lastMembersDispatchAtMs = 0L;
            lastKnownLocations.clear();
            activeGpxUrl = null;
            activeGpxFirstPollDelivered = false;
            lastDrawingFetchMs = 0L;
            // Listeners are called directly on the caller's thread here, not through fanOut, so
            // they see the reset before any result from a new poll.
            for (GroupSessionListener l : listeners) {
                l.onActiveGpxUrlChanged(null);
                l.onDrawingsUpdated(new ArrayList<>());
            }
        }
        activeGroupId = groupId;
        sharingLocation = sharing;
        // Picking a group always lifts a device-conflict pause.
        serverPostPausedByConflict = false;
        if (!groupChanged) {
            // Same group re-opening: drop the movement snapshot.
            lastKnownLocations.clear();
        }
        // Polling restarts at the fast cadence with a fresh stable count; startMemberPolling
        // resets these values as well.
        stablePolls = 0;
        currentPollDelayMs = POLL_FAST_MS;
        // Saves before starting. With a null groupId, saveState clears the stored group and
        // startPolling returns without starting anything.
        saveState();
        startPolling();
    }

    public void setActiveGroupName(String name) {
        this.currentGroupName = name;
    }

    public String getActiveGroupName() {
        return currentGroupName;
    }

    /** Called when the user leaves the group view and goes back to the chooser. */
    public void clearActiveGroup() {
        // File the summaries while the session state is still populated.
        maybeFileRideSummary("clear_group");
        maybeFileSessionSummary("clear_group");
        if (diag != null && activeGroupId != null) {
            diag.log("session_stop",
                    "group", activeGroupId,
                    "tx", loraTxCount,
                    "rx", loraRxCount,
                    "blackouts", anomalyBlackouts,
                    "drifts", anomalyDrifts,
                    "wedges", anomalyWedges,
                    "onlineFlips", anomalyOnlineFlips);
        }
        // Per-member diag state is dropped, so members of the next group are logged as newly seen.
        memberDiagState.clear();
        stopPolling();
        activeGroupId = null;
        sharingLocation = false;
        needsHelp = false;
        lastKnownLocations.clear();
        loraRelayThrottle.clear();
        lastMembers = null;
        lastDispatchedMembersSig = null;
        lastMembersDispatchAtMs = 0L;
        activeGpxUrl = null;
        activeGpxFirstPollDelivered = false;
        lastDrawingFetchMs = 0L;
        boolean wasHelp = activeGroupHelpActive;
        activeGroupHelpActive = false;
        priorNeedsHelpIds.clear();
        // With a null group, saveState removes the group, sharing, help and member-cache keys.
        saveState();
        // Listeners are called directly on the caller's thread. The alert-off callback comes
        // before onGroupCleared and fires only if an alert was showing.
        for (GroupSessionListener l : listeners) {
            if (wasHelp) l.onGroupAlertStateChanged(false);
            l.onGroupCleared();
        }
    }

    /** User toggles location sharing. */
    public void setSharingLocation(boolean sharing) {
        boolean wasSharing = sharingLocation;
        sharingLocation = sharing;
        // A manual toggle supersedes an earlier device_conflict pause.
        serverPostPausedByConflict = false;
        saveState();
        // Starting is idempotent. Stopping also removes any queued post.
        if (sharing) {
            startSelfPosting();
        } else {
            stopSelfPosting();
            // Tell the server we've stopped sharing.
            if (wasSharing) {
                // Only a change from sharing to not sharing notifies the server.
                postShareStoppedToServer();
            }
        }
    }

    /** Tell the hub we stopped sharing. Skipped when offline. */
    private void postShareStoppedToServer() {
        // Fire-and-forget: there is no callback, and any throw is logged and dropped. It uses the
        // activeGroupId that is still set.
        if (destroyed || apiService == null) return;
        final String userId = getCurrentUserId();
        if (userId == null || userId.isEmpty()) return;
        if (!CheckInternetStatus.isConnected(context)) return;
        try {
            apiService.postShareLocationStopped(userId, activeGroupId);
        } catch (Throwable t) {
            Log.w(TAG, "postShareStoppedToServer error: " + t.getMessage());
        }
    }

    /** User toggles the help flag. Posts immediately when sharing. */
    public void setNeedsHelp(boolean help) {
        boolean changed = this.needsHelp != help;
        this.needsHelp = help;
        // Stamp the local toggle; the member poll uses it to ignore server
        // echoes that predate the confirmed self-post.
        lastLocalHelpChangeMs = System.currentTimeMillis();
        // Persisted right away, separately from saveState.
        prefs.edit().putBoolean(KEY_NEEDS_HELP, needsHelp).apply();
        if (help && sharingLocation && serverPostPausedByConflict) {
            // Asking for help claims the device despite a pending conflict.
            forceClaim = true;
            serverPostPausedByConflict = false;
            startSelfPosting();
        }
        // Sends now instead of waiting for the next scheduled post; removing the queued runnable
        // first avoids a second post right after. The immediate post is skipped while a post is in
        // flight; that post's completion schedules the next one, which then sees helpChanged.
        if (sharingLocation && !pendingPost) {
            handler.removeCallbacks(selfPostRunnable);
            postSelfLocation();
        }
        if (changed) {
            fanOut(l -> l.onSelfNeedsHelpChanged(help));
        }
    }

    /**
     * Makes this device the one posting location for the account: the next
     * self-post is sent with force_claim=true.
     */
    public void forceClaimDevice() {
        // One-shot flag, consumed by the next postSelfLocation call that actually sends.
        forceClaim = true;
        // Also turns sharing on and persists it, because postSelfLocation sends nothing while
        // sharing is off.
        sharingLocation = true;
        serverPostPausedByConflict = false;
        saveState();
        startSelfPosting();
    }

    // ── Getters (for UI consumers) ───────────────────────────────────────

    public String getActiveGroupId() {
        return activeGroupId;
    }

    public boolean isServerPostPausedByConflict() {
        return serverPostPausedByConflict;
    }

    /**
     * Returns "" rather than null when there is no user, so equals checks against member ids
     * simply fail to match.
     */
    private String getCurrentUserId() {
        return (sessionManager != null && sessionManager.getUser() != null)
                ? sessionManager.getUser().getId() : "";
    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    public boolean isNeedsHelp() {
        return needsHelp;
    }

    /**
     * Includes the local user and any carried LoRa-only members. It can be the restored cache, or
     * null.
     */
    public List<HubGroupMember> getLastMembers() {
        return lastMembers;
    }

    public boolean isActiveGroupHelpActive() {
        return activeGroupHelpActive;
    }

    // ── Member polling ──────────────────────────────────────────────────

    private boolean pollingMembers = false;

    /** True while a member fetch has been dispatched but no callback has arrived yet. */
    private boolean memberRequestInFlight = false;

    /** Bumped when member polling stops, so callbacks from an earlier session are ignored. */
    private int memberPollGeneration = 0;

    /** Wall-clock ms when the most recent member fetch was dispatched. */
    private long lastMemberDispatchMs = 0;

    /**
     * Independent watchdog, posted with a raw postDelayed so it keeps
     * ticking even if {@link #memberPollRunnable} stopped rescheduling
     * itself. Forces a fresh tick when a fetch has been in flight longer
     * than {@link #MEMBER_STALL_THRESHOLD_MS}.
     */
    private final Runnable memberWatchdogRunnable = new Runnable() {
        // Runs every 20 s while polling, independent of the poll loop. Example: a fetch dispatched
        // at t=0 that never answers is seen at 20, 40 and 60 s as still under 75 s; the 80 s
        // wake-up forces a new tick.
        @Override public void run() {
            if (!pollingMembers || destroyed) return;
            long now = System.currentTimeMillis();
            if (memberRequestInFlight && lastMemberDispatchMs > 0L
                    && now - lastMemberDispatchMs > MEMBER_STALL_THRESHOLD_MS) {
                Log.w(TAG, "Member poll stalled "
                        + (now - lastMemberDispatchMs) + "ms with no callback "
                        + "— forcing a fresh tick");
                // Clearing the flag before posting lets the forced tick and syncMembersNow treat
                // the stalled fetch as finished.
                memberRequestInFlight = false;
                // Drop any queued tick so only one runs.
                handler.removeCallbacks(memberPollRunnable);
                handler.post(memberPollRunnable);
            }
            // Reposts itself each time, so the chain runs until polling stops or destroy, both of
            // which end it at the top check.
            handler.postDelayed(this, MEMBER_WATCHDOG_INTERVAL_MS);
        }
    };

    private final Runnable memberPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pollingMembers || destroyed) return;
            fetchGroupMembers();
        }
    };

    private void startMemberPolling() {
        // Idempotent: a second call neither resets the cadence nor queues a second tick.
        if (pollingMembers) return;
        pollingMembers = true;
        currentPollDelayMs = POLL_FAST_MS;
        stablePolls = 0;
        memberRequestInFlight = false;
        handler.post(memberPollRunnable);
        // Removing before posting keeps a single watchdog chain.
        handler.removeCallbacks(memberWatchdogRunnable);
        handler.postDelayed(memberWatchdogRunnable, MEMBER_WATCHDOG_INTERVAL_MS);
    }

    private void stopMemberPolling() {
        pollingMembers = false;
        // Any callback carrying the old generation returns at once, even if polling restarts
        // before the callback arrives.
        memberPollGeneration++;
        memberRequestInFlight = false;
        handler.removeCallbacks(memberPollRunnable);
        handler.removeCallbacks(memberWatchdogRunnable);
    }

    private void fetchGroupMembers() {
        if (!pollingMembers || destroyed || activeGroupId == null) return;

        // Skip the request entirely while offline; just reschedule.
        boolean online = CheckInternetStatus.isConnected(context);
        // Connectivity is sampled once per poll tick; this drives the online-flip diagnostics and
        // the online flag used by the diag tick.
        noteConnectivity(online);
        // Offline ticks keep the current delay and never mark a request in flight, so the watchdog
        // has nothing to flag.
        if (!online) {
            scheduleNextPoll();
            return;
        }

        try {
        // Set before dispatch. The dispatch time is both the watchdog's stall clock and the
        // reference for the help-echo check below.
        memberRequestInFlight = true;
        long fetchDispatchMs = lastMemberDispatchMs = System.currentTimeMillis();
        final int fetchGeneration = memberPollGeneration;
        apiService.refreshGroupMembers(activeGroupId, new HubApiService.GroupMembersCallback() {
            @Override
            public void onSuccess(List<HubGroupMember> members, String gpxUrl, boolean gpxVerifiedActiveState) {
                // A stale answer returns before touching the flag, so the in-flight state of a
                // newer fetch is left alone.
                if (fetchGeneration != memberPollGeneration) return;
                memberRequestInFlight = false;
                if (!pollingMembers || destroyed) return;
                noteHttpPoll(true, null,
                        members != null ? members.size() : 0);

                // Capture the previous snapshot before replacing it; the
                // carry-over passes below read from it.
                List<HubGroupMember> previousMembers = lastMembers;

                // The three passes read previousMembers and mutate or extend the incoming list
                // before it is published, so readers of lastMembers never see the raw server
                // answer.
                preserveRecentLoraFields(previousMembers, members);
                carryLastKnownPositions(previousMembers, members);
                carryFreshSyntheticMembers(previousMembers, members);
                lastMembers = members;
                // The cache gets the merged list; the writer filters out synthetic LoRa members.
                saveCachedMembers(members);
                warnOnUserIdHashCollisions(members);

                // Example with STABLE_POLLS_TO_SLOW at 4: three still polls keep 900 ms, the
                // fourth switches to 5 s, and the first poll that sees any member move resets the
                // count and returns to 900 ms.
                boolean anyMoved = detectMovement(members);
                if (anyMoved) {
                    currentPollDelayMs = POLL_FAST_MS;
                    stablePolls = 0;
                } else {
                    // Slow down only after a sustained stable stretch.
                    stablePolls++;
                    if (stablePolls >= STABLE_POLLS_TO_SLOW) {
                        currentPollDelayMs = POLL_SLOW_MS;
                    }
                }
                // Split ourselves off from the members dispatched to listeners.
                String myUserIdForDispatch = getCurrentUserId();
                List<HubGroupMember> dispatchMembers = new ArrayList<>();
                HubGroupMember serverSelf = null;
                for (HubGroupMember m : members) {
                    // Entries without a user id are neither taken as the local user nor
                    // dispatched.
                    if (m == null || m.getUserId() == null) continue;
                    if (m.getUserId().equals(myUserIdForDispatch)) {
                        serverSelf = m;
                    } else {
                        dispatchMembers.add(m);
                    }
                }
                // Server-side needs_help sync for self.
                if (serverSelf != null && serverSelf.isNeedsHelp() != needsHelp) {
                    // The server's value only wins once it has confirmed our
                    // latest local toggle and this poll was dispatched after
                    // that confirmation.
                    boolean confirmed = lastPostedHelp == needsHelp
                            && lastHelpConfirmMs >= lastLocalHelpChangeMs
                            && fetchDispatchMs >= lastHelpConfirmMs;
                    // Example: help toggled at t=1000, poll dispatched at t=1200, self-post
                    // confirmed at t=1500. The poll predates the confirmation, so its echo is
                    // ignored while sharing. When not sharing, the server's value is taken as it
                    // is.
                    if (sharingLocation && (!confirmed)) {
                        Log.d(TAG, "ignoring self needs_help echo (server="
                                + serverSelf.isNeedsHelp() + " local=" + needsHelp
                                + ") — local change not yet confirmed to server");
                    } else {
                        // Accepting the server value persists it and notifies listeners but leaves
                        // lastPostedHelp alone. If the two differ, the next self-post therefore
                        // sees helpChanged.
                        needsHelp = serverSelf.isNeedsHelp();
                        prefs.edit().putBoolean(KEY_NEEDS_HELP, needsHelp).apply();
                        boolean help = needsHelp;
                        fanOut(l -> l.onSelfNeedsHelpChanged(help));
                    }
                }
                // Only other members are dispatched. The relay reads lastMembers, which already
                // holds this poll's merged list.
                fanOutMembers(dispatchMembers);
                relayLoraOnlyUsersToServer();

                // Diff help-state: collect newly-active users for the alert
                // and track any group-wide help status change.
                Set<String> currentHelp = new HashSet<>();
                List<HubGroupMember> newlyActive = new ArrayList<>();
                boolean anyActive = false;
                // Rebuilt from scratch on each poll, so a member who clears help and later asks
                // again triggers a new alert.
                for (HubGroupMember m : members) {
                    if (m == null || m.getUserId() == null) continue;
                    if (m.getUserId().equals(myUserIdForDispatch)) continue;
                    if (m.isNeedsHelp()) {
                        currentHelp.add(m.getUserId());
                        anyActive = true;
                        if (!priorNeedsHelpIds.contains(m.getUserId())) {
                            newlyActive.add(m);
                        }
                    }
                }
                priorNeedsHelpIds.clear();
                priorNeedsHelpIds.addAll(currentHelp);

                // Each newly active member gets its own callback to every listener.
                for (HubGroupMember m : newlyActive) {
                    fanOut(l -> l.onMemberNeedsHelp(m));
                }
                if (anyActive != activeGroupHelpActive) {
                    activeGroupHelpActive = anyActive;
                    boolean alertActive = anyActive;
                    fanOut(l -> l.onGroupAlertStateChanged(alertActive));
                }

                // Only accept the server's GPX answer when it verified the
                // active state; otherwise keep the last known URL.
                boolean changed = false;
                if (gpxVerifiedActiveState) {
                    // Example: null to null is unchanged; null to "a.gpx", "a.gpx" to null and
                    // "a.gpx" to "b.gpx" are all changes.
                    changed = (gpxUrl == null) != (activeGpxUrl == null)
                            || (gpxUrl != null && !gpxUrl.equals(activeGpxUrl));
                    activeGpxUrl = gpxUrl;
                    // Always deliver the first verified answer, even if unchanged.
                    boolean firstDelivered = activeGpxFirstPollDelivered;
                    activeGpxFirstPollDelivered = true;
                    if (changed || !firstDelivered) {
                        Log.d(TAG, "active GPX " + (changed ? "changed" : "first-poll")
                                + " → " + (gpxUrl != null ? gpxUrl : "none"));
                        fanOut(l -> l.onActiveGpxUrlChanged(gpxUrl));
                    }
                } else {
                    Log.d(TAG, "active GPX state unverified this poll (server "
                            + "file-store probe failed) — keeping last known state");
                }

                // Refresh drawings at the slower cadence.
                long now = System.currentTimeMillis();
                // Drawings are refreshed only on successful polls, so they stop refreshing while
                // the device is offline or polls are failing.
                if (now - lastDrawingFetchMs > DRAWING_REFRESH_MS) {
                    lastDrawingFetchMs = now;
                    fetchDrawings();
                }

                // Rescheduled last so the delay chosen above applies.
                scheduleNextPoll();
            }

            @Override
            public void onError(String error) {
                if (fetchGeneration != memberPollGeneration) return;
                memberRequestInFlight = false;
                if (!pollingMembers || destroyed) return;
                Log.w(TAG, "Member poll failed: " + error);
                noteHttpPoll(false, error, 0);
                scheduleNextPoll();
            }
        });
        } catch (RejectedExecutionException e) {
            // Rejection means the API executor is gone. Member polling and the watchdog stop until
            // startMemberPolling runs again.
            Log.w(TAG, "Executor shut down, stopping member poll");
            pollingMembers = false;
            memberRequestInFlight = false;
            handler.removeCallbacks(memberWatchdogRunnable);
        }
    }

    private void scheduleNextPoll() {
        if (!pollingMembers || destroyed) return;
        // Uses the cadence set by the last successful answer; error and offline ticks keep the
        // previous delay.
        handler.postDelayed(memberPollRunnable, currentPollDelayMs);
    }

    /** Fetch the active group's drawings and fan them out to listeners. */
    private void fetchDrawings() {
        if (destroyed || activeGroupId == null) return;
        try {
            apiService.listGroupDrawings(activeGroupId, new HubApiService.GroupDrawingsCallback() {
                @Override
                public void onSuccess(List<HubGroupDrawing> drawings, boolean verifiedActiveState) {
                    // verifiedActiveState is not consulted; every successful answer replaces the
                    // drawings.
                    fanOut(l -> l.onDrawingsUpdated(drawings));
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Drawing fetch failed: " + error);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor shut down, skipping drawing fetch");
        }
    }

    /**
     * Carries LoRa-derived position and transport fields from the previous
     * snapshot onto the server answer, as long as the cached LoRa data is
     * within {@link #LORA_FRESH_WINDOW_MS} and the incoming position stamp
     * isn't more than 2 s ahead of it.
     */
    private void preserveRecentLoraFields(List<HubGroupMember> existingMembers,
                                          List<HubGroupMember> incomingMembers) {
        if (existingMembers == null || existingMembers.isEmpty()) return;
        if (incomingMembers == null || incomingMembers.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (HubGroupMember member : incomingMembers) {
            if (member == null || member.getUserId() == null || member.getUserId().isEmpty()) continue;
            HubGroupMember cached = null;
            for (HubGroupMember candidate : existingMembers) {
                if (candidate != null && member.getUserId().equals(candidate.getUserId())) {
                    cached = candidate;
                    break;
                }
            }
            // Only entries whose previous copy came from LoRa are candidates; server-only entries
            // pass through unchanged.
            if (cached == null || !cached.isFromLora()) continue;

            long cachedAge = now - cached.getLastUpdateMillis();
            // Example: a LoRa update 3 min old is still inside the 4 min window, while one 5 min
            // old is skipped and the server data stands.
            if (cached.getLastUpdateMillis() <= 0L || cachedAge > LORA_FRESH_WINDOW_MS) continue;

            // Only honour cached LoRa data when the incoming stamp isn't ahead of it.
            long cachedEpoch = cached.getPositionEpochMs();
            long incomingEpoch = member.getPositionEpochMs();
            // Example: a cached stamp of 10 000 with an incoming 11 500 keeps the LoRa fields,
            // while an incoming 12 500 is more than 2 s newer and the server data wins. A zero
            // stamp on either side skips this test.
            if (incomingEpoch > 0L && cachedEpoch > 0L
                    && incomingEpoch > cachedEpoch + 2_000L) continue;

            // Copies the position and every LoRa transport flag, so the entry keeps behaving as
            // LoRa-sourced for relay, diagnostics and freshness checks.
            member.setLatitude(cached.getLatitude());
            member.setLongitude(cached.getLongitude());
            member.setSharingLocation(cached.isSharingLocation());
            member.setSpeed(cached.getSpeed());
            member.setLoraHasInternet(cached.isLoraHasInternet());
            member.setLoraHasLora(cached.isLoraHasLora());
            member.setLoraServerRelayed(cached.isLoraServerRelayed());
            member.setLoraTimedOut(cached.isLoraTimedOut());
            member.setLastUpdateMillis(cached.getLastUpdateMillis());
            member.setLoraPacketTimestamp(cached.getLoraPacketTimestamp());
            member.setPositionEpochMs(cached.getPositionEpochMs());
            member.setLoraPositionDirect(cached.isLoraPositionDirect());
            member.setLastUpdateSource(HubGroupMember.UpdateSource.LORA);
        }
    }

    /**
     * For active, sharing members that the server answered without
     * coordinates, keep their last known position from the previous snapshot.
     */
    private void carryLastKnownPositions(List<HubGroupMember> existingMembers,
                                         List<HubGroupMember> incomingMembers) {
        if (existingMembers == null || existingMembers.isEmpty()) return;
        if (incomingMembers == null || incomingMembers.isEmpty()) return;
        for (HubGroupMember member : incomingMembers) {
            if (member == null) continue;
            if (member.getUserId() == null || member.getUserId().isEmpty()) continue;
            // Only entries missing a latitude or longitude are filled, and only for members that
            // are active and sharing; other members are left as the server sent them.
            if (member.getLatitude() != null && member.getLongitude() != null) continue;
            if (!member.isActive() || !member.isSharingLocation()) continue;
            HubGroupMember cached = null;
            for (HubGroupMember candidate : existingMembers) {
                if (candidate != null && member.getUserId().equals(candidate.getUserId())) {
                    cached = candidate;
                    break;
                }
            }
            if (cached == null) continue;
            if (cached.getLatitude() == null || cached.getLongitude() == null) continue;
            member.setLatitude(cached.getLatitude());
            member.setLongitude(cached.getLongitude());
            // Speed travels with the position. The stamp is copied only when known, so a known
            // server stamp is never replaced by 0.
            member.setSpeed(cached.getSpeed());
            if (cached.getPositionEpochMs() > 0L) {
                member.setPositionEpochMs(cached.getPositionEpochMs());
            }
        }
    }

    /**
     * Keeps synthetic (LoRa-only) members that are still within
     * {@link #LORA_FRESH_WINDOW_MS} when the server answer doesn't contain
     * a member with the same wire hash.
     */
    private void carryFreshSyntheticMembers(List<HubGroupMember> existingMembers,
                                            List<HubGroupMember> incomingMembers) {
        if (existingMembers == null || existingMembers.isEmpty()) return;
        // Unlike the other passes, an empty server answer is accepted here, so fresh LoRa-only
        // members survive it.
        if (incomingMembers == null) return;
        long now = System.currentTimeMillis();
        Set<Integer> incomingHashes = new HashSet<>();
        for (HubGroupMember m : incomingMembers) {
            // A negative hash means the entry has none; such entries are ignored on both sides.
            int h = LoraDataMerger.wireHashFor(m);
            if (h >= 0) incomingHashes.add(h);
        }
        for (HubGroupMember cached : existingMembers) {
            if (!LoraDataMerger.isSyntheticMember(cached)) continue;
            long age = now - cached.getLastUpdateMillis();
            if (cached.getLastUpdateMillis() <= 0L || age > LORA_FRESH_WINDOW_MS) continue;
            int hash = LoraDataMerger.wireHashFor(cached);
            if (hash < 0 || incomingHashes.contains(hash)) continue;
            // A copy is added, so the new list does not share this object with the previous
            // snapshot. The incoming list must be mutable for this add.
            incomingMembers.add(new HubGroupMember(cached));
        }
    }

    /**
     * Relay LoRa-only users' recent positions to the server. Throttled to
     * at most one relay per user per LORA_RELAY_INTERVAL_MS.
     */
    private void relayLoraOnlyUsersToServer() {
        if (destroyed || apiService == null || activeGroupId == null || activeGroupId.isEmpty()) return;
        List<HubGroupMember> members = lastMembers;
        if (members == null || members.isEmpty()) return;
        long now = System.currentTimeMillis();
        String myId = getCurrentUserId();

        for (HubGroupMember m : members) {
            // Relays only LoRa-sourced entries whose sender reported no internet and that the
            // server has not yet accepted.
            if (m == null || !m.isFromLora()) continue;
            // Already known to the server via internet — no relay needed.
            if (m.isLoraHasInternet()) continue;
            if (m.isLoraServerRelayed()) continue;

            long age = m.positionAgeMs(now);
            // Example: a position 4 min old is relayed, while one 6 min old or of unknown
            // (negative) age is not.
            if (age < 0 || age > LORA_RELAY_MAX_POSITION_AGE_MS) continue;
            if (!m.hasLocation() || m.getLatitude() == null || m.getLongitude() == null) continue;

            String userId = m.getUserId();
            if (userId == null || userId.isEmpty() || userId.equals("-1")) continue;
            if (userId.equals(myId)) continue;
            // Synthetic members aren't real users — never relay a placeholder id.
            if (LoraDataMerger.isSyntheticMember(m)) continue;
            // The throttle stamp is taken before the call, so a relay that fails still waits 5 s
            // before the next attempt.
            Long lastRelay = loraRelayThrottle.get(userId);
            if (lastRelay != null && now - lastRelay < LORA_RELAY_INTERVAL_MS) continue;

            loraRelayThrottle.put(userId, now);
            // Speed strings are in km/h and the relay takes m/s: "36" becomes 10.0, and an
            // unparseable string becomes 0.
            double speedMs = parseSpeedKmh(m.getSpeed()) / 3.6;
            apiService.relayLoraUserToServer(
                    userId,
                    m.getLatitude(),
                    m.getLongitude(),
                    speedMs,
                    m.isNeedsHelp(),
                    activeGroupId,
                    m.getPositionEpochMs(),
                    () -> {
                        // Server accepted the relay: stop relaying this user.
                        m.setLoraServerRelayed(true);
                        // The relayed flag lives on this entry and is copied forward by
                        // preserveRecentLoraFields, so the user is not relayed again while the
                        // LoRa data stays fresh.
                        rideServerRelays++;
                        if (diag != null) {
                            diag.log("relay_accepted", "who",
                                    Integer.toHexString(LoraDataMerger.wireHashFor(m) & 0xFFFF));
                        }
                    });
        }
        // Prune stale throttle entries.
        Iterator<Map.Entry<String, Long>> it = loraRelayThrottle.entrySet().iterator();
        while (it.hasNext()) {
            // Entries older than 60 s are dropped, so the map holds only recently relayed users.
            if (now - it.next().getValue() > 60_000L) it.remove();
        }
    }

    /**
     * -1 forces the first check; after that the check runs again only when the member count
     * changes.
     */
    private int lastCollisionCheckSize = -1;

    /**
     * Warns when two users in the group share the same CRC16 of their user
     * id, since their LoRa updates would overwrite each other. Only re-runs
     * when the member count changes.
     */
    private void warnOnUserIdHashCollisions(List<HubGroupMember> members) {
        if (members == null || members.size() == lastCollisionCheckSize) return;
        lastCollisionCheckSize = members.size();
        Map<Integer, String> seen = new HashMap<>();
        for (HubGroupMember m : members) {
            if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) continue;
            // Synthetic entries are skipped; only real user ids are hashed.
            if (LoraDataMerger.isSyntheticMember(m)) continue;
            int hash = LoraDataMerger.crc16Hash(m.getUserId());
            // put returns the earlier id stored under the same hash. The equals test keeps a user
            // listed twice from counting as a collision.
            String prior = seen.put(hash, m.getUserId());
            if (prior != null && !prior.equals(m.getUserId())) {
                Log.w(TAG, "LoRa user-id hash COLLISION in group " + activeGroupId
                        + ": users " + prior + " and " + m.getUserId()
                        + " share CRC16 0x" + Integer.toHexString(hash)
                        + " — their radio updates will overwrite each other!");
            }
        }
    }

    /** Parses a numeric km/h speed string. Returns 0 if unparseable or absent. */
    private double parseSpeedKmh(String speedStr) {
        if (speedStr == null || speedStr.isEmpty()) return 0;
        try {
            return Double.parseDouble(speedStr.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True if any member has a lat/lng that differs from our last snapshot. */
    private boolean detectMovement(List<HubGroupMember> newMembers) {
        // A member's first sighting only records its coordinates and never counts as movement.
        // Coordinates are compared as full-precision text, so any change counts, such as
        // "52.1,4.2" to "52.1,4.20001".
        boolean anyMovement = false;
        for (HubGroupMember m : newMembers) {
            if (!m.hasLocation()) continue;
            String key = m.getUserId();
            String coord = m.getLatitude() + "," + m.getLongitude();
            String prev = lastKnownLocations.get(key);
            if (prev != null && !prev.equals(coord)) {
                anyMovement = true;
            }
            // Stored for every member with a location, so the next poll compares against this one.
            lastKnownLocations.put(key, coord);
        }
        return anyMovement;
    }

    // ── Self location posting ────────────────────────────────────────────

    /** True while the self-post loop runs. */
    private boolean postingLocation = false;

    private final Runnable selfPostRunnable = new Runnable() {
        @Override
        public void run() {
            if (!postingLocation || destroyed || !sharingLocation) return;
            postSelfLocation();
        }
    };

    /**
     * Values from the last successful post, used by the movement, help and share change tests. A
     * lastPostTimeMs of 0 means nothing has been posted yet.
     */
    private double lastPostedLat = 0;
    private double lastPostedLon = 0;
    private boolean lastPostedHelp = false;
    private boolean lastPostedShare = false;
    private long lastPostTimeMs = 0;

    /** One-shot: send the next self-post with force_claim=true. */
    private boolean forceClaim = false;

    /** When the user last toggled needs_help locally. */
    private long lastLocalHelpChangeMs = 0;

    /** When a self-post carrying the current local needs_help value last succeeded. */
    private long lastHelpConfirmMs = 0;

    /** Set when the server rejects our self-post with device_conflict. */
    private boolean serverPostPausedByConflict = false;

    private void startSelfPosting() {
        if (postingLocation) return;
        postingLocation = true;
        handler.post(selfPostRunnable);
    }

    private void stopSelfPosting() {
        postingLocation = false;
        handler.removeCallbacks(selfPostRunnable);
    }

    private void postSelfLocation() {
        if (!postingLocation || destroyed || !sharingLocation) return;
        Location loc = locationSupplier != null ? locationSupplier.getLocation() : null;
        // With no location nothing is posted, and the loop tries again in 3 s.
        if (loc == null) {
            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;
        }

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        float speedMs = loc.hasSpeed() ? loc.getSpeed() : 0;

        // Only post if something changed, the position moved enough, the
        // keepalive interval elapsed, or a claim is pending.
        boolean helpChanged = needsHelp != lastPostedHelp;
        boolean shareChanged = sharingLocation != lastPostedShare;

        long now = System.currentTimeMillis();
        long msSinceLast = now - lastPostTimeMs;
        // Before the first successful post there is no reference point, so any location counts as
        // moved.
        boolean movedEnough = true;
        if (lastPostTimeMs > 0) {
            float dist[] = new float[1];
            Location.distanceBetween(lastPostedLat, lastPostedLon, lat, lon, dist);
            movedEnough = dist[0] > DISTANCE_THRESHOLD_M;
        }

        // Example: 3 s after a post, with 3 m of movement and no flag changes, nothing is sent and
        // the loop checks again in 800 ms. Once more than 5 s have passed, the keepalive sends
        // anyway.
        boolean needRealPost = movedEnough || helpChanged || shareChanged;
        boolean needKeepalive = msSinceLast > FORCE_POST_INTERVAL_MS;
        boolean needPost = needRealPost || needKeepalive || forceClaim;
        if (!needPost) {
            scheduleNextSelfPost(SELF_POST_READY_MS);
            return;
        }

        String userId = sessionManager.getUser() != null ? sessionManager.getUser().getId() : null;
        if (userId == null || userId.isEmpty()) {
            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;
        }
        if (!CheckInternetStatus.isConnected(context)) {
            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;
        }

        // The sent values are captured so the success callback records what the server actually
        // received, even if the user toggles during the request.
        pendingPost = true;
        final boolean help = needsHelp;
        final boolean share = sharingLocation;
        final boolean claim = forceClaim;
        forceClaim = false; // one-shot

        try {
        apiService.postLocationUpdate(userId, lat, lon, speedMs, share, activeGroupId, help, claim,
                new HubApiService.SimpleCallback() {
                    @Override
                    public void onSuccess(String body) {
                        pendingPost = false;
                        lastPostedLat = lat;
                        lastPostedLon = lon;
                        lastPostedHelp = help;
                        lastPostedShare = share;
                        lastPostTimeMs = System.currentTimeMillis();
                        // Record that the server has our current needs_help value.
                        if (help == needsHelp) {
                            // If the user toggled again during the request, this stamp does not
                            // move, so the member poll keeps ignoring echoes until a post carrying
                            // the new value succeeds.
                            lastHelpConfirmMs = lastPostTimeMs;
                        }
                        scheduleNextSelfPost(SELF_POST_READY_MS);
                    }

                    @Override
                    public void onError(String error) {
                        pendingPost = false;
                        // A conflict ends the loop without rescheduling; any other error retries
                        // in 1.5 s.
                        if (error != null && error.contains("device_conflict")) {
                            handleDeviceConflict(error);
                        } else {
                            scheduleNextSelfPost(SELF_POST_PENDING_MS);
                        }
                    }
                });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor shut down, stopping self-posting");
            postingLocation = false;
            pendingPost = false;
        }
    }

    private void scheduleNextSelfPost(long intervalMs) {
        // Every path through postSelfLocation ends in at most one call here, directly or from the
        // request callback, which keeps a single self-post chain alive.
        if (!postingLocation || destroyed || !sharingLocation) return;
        handler.postDelayed(selfPostRunnable, intervalMs);
    }

    /**
     * Server rejected our self-post with device_conflict: another device is
     * posting for this account. Pause the self-post loop and tell listeners.
     */
    private void handleDeviceConflict(String error) {
        // While this flag is set, startPolling does not restart posting. setSharingLocation,
        // setActiveGroup, forceClaimDevice or a help request lift it.
        serverPostPausedByConflict = true;
        stopSelfPosting();
        // The device name follows the '|' in the error string.
        String altName = "Unknown device";
        // Example: "device_conflict|Tablet" yields "Tablet". With no '|', or nothing after it, the
        // name stays "Unknown device".
        if (error != null) {
            int idx = error.indexOf('|');
            if (idx >= 0 && idx + 1 < error.length()) {
                String tail = error.substring(idx + 1).trim();
                if (!tail.isEmpty()) altName = tail;
            }
        }
        // Called directly on the callback's thread, not through fanOut.
        for (GroupSessionListener l : listeners) l.onDeviceConflict(altName);
    }

    // ── LoRa TX loop ─────────────────────────────────────────────────────

    /** Runs on the loraTx HandlerThread: TX, region check, health checks, diag tick. */
    private final Runnable loraTxRunnable = new Runnable() {
        @Override
        public void run() {
            if (!loraTxRunning || destroyed) return;
            try {
                // The steps run in a fixed order on every tick. A step that throws skips the rest
                // of that tick but not the reschedule below.
                pushLoraTx(lastMembers);
                pushLoraRegionCheck(false);
                checkLoraLinkHealth();
                checkLoraServiceAlive();
                maybeDiagTick();
            } catch (Throwable t) {
                Log.w(TAG, "loraTx tick error: " + t.getMessage());
            }
            if (loraTxRunning && !destroyed) {
                // 900 ms between ticks while the radio is connected, 5 s otherwise.
                long delay = loraBridge != null && loraBridge.isLoraConnected() ? 900L : 5_000L;
                // Copied to a local so the null check and the post use the same handler, which
                // destroy may clear.
                Handler txHandler = loraTxHandler;
                if (txHandler != null) {
                    txHandler.postDelayed(this, delay);
                }
            }
        }
    };

    private void startLoraTx() {
        if (loraTxRunning) return;
        // The thread is created once and reused across stop and start; only destroy quits it.
        if (loraTxThread == null) {
            loraTxThread = new HandlerThread("GroupLoraTx");
            loraTxThread.start();
            loraTxHandler = new Handler(loraTxThread.getLooper());
        }
        loraTxRunning = true;
        loraTxHandler.post(loraTxRunnable);
    }

    private void stopLoraTx() {
        loraTxRunning = false;
        if (loraTxHandler != null) {
            loraTxHandler.removeCallbacks(loraTxRunnable);
        }
    }

    private void pushLoraTx(List<HubGroupMember> members) {
        if (loraBridge == null || activeGroupId == null) return;
        String myId = getCurrentUserId();
        String myName = sessionManager != null && sessionManager.getUser() != null
                ? sessionManager.getUser().getName() : null;
        Location loc = locationSupplier != null ? locationSupplier.getLocation() : null;
        boolean online = false;
        try {
            // A failed connectivity check counts as offline instead of skipping the TX.
            online = CheckInternetStatus.isConnected(context);
        } catch (Throwable ignored) {
        }
        try {
            // Every tick sends the current lastMembers along with the local rider's state.
            // loraTxCount counts calls that returned without throwing.
            loraBridge.sendGroupData(activeGroupId, currentGroupName, members, myId, myName, loc,
                    sharingLocation, needsHelp, online);
            loraTxCount++;
        } catch (Throwable t) {
            Log.w(TAG, "pushLoraTx error: " + t.getMessage());
        }
    }

    // ── Ride summary ─────────────────────────────────────────────────────

    private void resetRideAccumulators() {
        // Opens a new ride by stamping its start. All sums and histogram buckets are zeroed, and
        // the previous counter readings are reset to -1 so the first reading only sets a baseline.
        rideStartMs = System.currentTimeMillis();
        rideMaxRadioPeers = 0;
        rideOfflineSec = 0L;
        rideLoraOnlySec = 0L;
        rideSilentTicks = 0;
        Arrays.fill(rideDistHist, 0);
        rideMaxLoraDistM = 0f;
        rideArcs = 0;
        rideArcsBackL = 0;
        rideArcsBackN = 0;
        rideServerRelays = 0;
        rideDirectSamples = 0;
        rideEchoSamples = 0;
        ridePrevRSent = -1L;
        ridePrevRRecv = -1L;
        ridePrevRCrc = -1L;
        ridePrevRRelay = -1L;
        rideRSent = 0L;
        rideRRecv = 0L;
        rideRCrc = 0L;
        rideRRelay = 0L;
    }

    /** Accumulates deltas of the radio's packet counters for the ride summary. */
    private void rideAccumRadio() {
        LoraGroupBridge bridge = loraBridge;
        // Does nothing while no ride is open.
        if (bridge == null || rideStartMs == 0L) return;
        long sent = bridge.getRadioPacketsSent();
        long recv = bridge.getRadioPacketsReceived();
        long crc = bridge.getRadioCrcFails();
        long relay = bridge.getRadioRelaysSent();
        rideRSent = rideAccum(rideRSent, ridePrevRSent, sent);
        rideRRecv = rideAccum(rideRRecv, ridePrevRRecv, recv);
        rideRCrc = rideAccum(rideRCrc, ridePrevRCrc, crc);
        rideRRelay = rideAccum(rideRRelay, ridePrevRRelay, relay);
        // Only non-negative readings replace the baseline, so an unknown (-1) reading does not
        // erase it.
        if (sent >= 0L) ridePrevRSent = sent;
        if (recv >= 0L) ridePrevRRecv = recv;
        if (crc >= 0L) ridePrevRCrc = crc;
        if (relay >= 0L) ridePrevRRelay = relay;
    }

    /** Files a ride summary for rides of at least 10 minutes that saw a radio peer. */
    private void maybeFileRideSummary(String trigger) {
        if (rideStartMs == 0L || activeGroupId == null) return;
        long durS = (System.currentTimeMillis() - rideStartMs) / 1000L;
        // Example: a 9 min ride is never filed, and a 12 min ride is filed only if some tick
        // counted a radio peer.
        if (durS < 600L || rideMaxRadioPeers <= 0) return;
        try {
            JSONObject ride = new JSONObject();
            ride.put("dur_s", durS);
            ride.put("trigger", trigger);
            ride.put("peers_max", rideMaxRadioPeers);
            ride.put("r_sent", rideRSent);
            ride.put("r_recv", rideRRecv);
            ride.put("r_crc", rideRCrc);
            ride.put("r_relay", rideRRelay);
            ride.put("app_tx", loraTxCount);
            ride.put("app_rx", loraRxCount);
            ride.put("off_s", rideOfflineSec);
            ride.put("lora_only_s", rideLoraOnlySec);
            ride.put("silent_ticks", rideSilentTicks);
            ride.put("d_max_m", (int) rideMaxLoraDistM);
            ride.put("d_hist", new JSONArray(rideDistHist));
            ride.put("arcs", rideArcs);
            ride.put("arcs_back_l", rideArcsBackL);
            ride.put("arcs_back_n", rideArcsBackN);
            ride.put("srv_relays", rideServerRelays);
            ride.put("direct", rideDirectSamples);
            ride.put("echo", rideEchoSamples);
            ride.put("blk", anomalyBlackouts);
            ride.put("drift", anomalyDrifts);
            ride.put("wedge", anomalyWedges);
            ride.put("grp_n", lastMembers != null ? lastMembers.size() : 0);
            JSONObject report = new JSONObject();
            report.put("ride", ride);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_ride_summary", report);
            if (diag != null) {
                diag.log("ride_summary_filed", "durS", durS);
            }
        } catch (Throwable t) {
            Log.w(TAG, "ride summary failed: " + t.getMessage());
        } finally {
            // Once a summary has been attempted, the ride is closed even if writing failed, so
            // each ride is filed at most once.
            rideStartMs = 0L;
        }
    }

    // ── Diagnostics ──────────────────────────────────────────────────────

    private void noteConnectivity(boolean online) {
        // Only changes matter. The first sample sets the baseline, and later changes count as
        // flips and are logged.
        if (diagOnline != null && diagOnline == online) return;
        boolean first = diagOnline == null;
        diagOnline = online;
        if (first) return;
        anomalyOnlineFlips++;
        if (diag != null) {
            diag.log("connectivity", "online", online);
        }
        CrashReporter.breadcrumb("GroupLoRa", "connectivity " + (online ? "ONLINE" : "OFFLINE"));
    }

    private void noteHttpPoll(boolean ok, String error, int memberCount) {
        // The first result is logged only if it is a failure; after that, every switch between ok
        // and failing is logged.
        if (diagHttpOk != null && diagHttpOk == ok) return;
        boolean first = diagHttpOk == null;
        diagHttpOk = ok;
        if (!first || !ok) {
            if (diag != null) {
                diag.log("http_poll", "ok", ok, "members", memberCount, "err", error == null ? "" : error);
            }
        }
    }

    /**
     * Called from every region check, so on every TX tick. A missing location is logged even when
     * it is the first observation.
     */
    private void noteGpsFix(boolean fix) {
        if (diagGpsFix != null && diagGpsFix == fix) return;
        boolean first = diagGpsFix == null;
        diagGpsFix = fix;
        if (!first || !fix) {
            if (diag != null) {
                diag.log("gps_fix", "fix", fix);
            }
            CrashReporter.breadcrumb("GroupLoRa", "gps fix " + (fix ? "OK" : "LOST"));
        }
    }

    private void noteRadioStatus(boolean connected, int channel) {
        // Any status callback shows the service is alive, so a service-dead episode ends here.
        serviceDeadActive = false;
        // Radio counters are sampled on every status change for the ride totals.
        rideAccumRadio();
        if (diagRadioConnected == null || diagRadioConnected != connected) {
            boolean first = diagRadioConnected == null;
            diagRadioConnected = connected;
            if (!first || !connected) {
                if (diag != null) {
                    diag.log("radio_conn", "connected", connected);
                }
                CrashReporter.breadcrumb("GroupLoRa", "radio " + (connected ? "UP" : "DOWN"));
            }
        }
        // A negative channel means unknown and is ignored. The first real channel replaces the
        // -999 sentinel without being logged.
        if (channel >= 0 && channel != diagRadioChannel) {
            boolean first = diagRadioChannel == -999;
            diagRadioChannel = channel;
            if (!first && diag != null) {
                diag.log("radio_channel", "ch", channel);
            }
        }
        long wedges = loraBridge != null ? loraBridge.getRadioWedgeRecoveries() : -1L;
        if (wedges >= 0L) {
            // Example: a baseline of 2 and a new reading of 5 adds 3 to anomalyWedges. The first
            // reading only sets the baseline.
            if (diagRadioWedges >= 0L && wedges > diagRadioWedges) {
                anomalyWedges += (int) (wedges - diagRadioWedges);
                if (diag != null) {
                    diag.log("radio_wedge", "total", wedges);
                }
                CrashReporter.breadcrumb("GroupLoRa", "radio wedge recovery #" + wedges);
                long now = System.currentTimeMillis();
                // At most 3 reports, 30 minutes apart.
                if (wedgeReportCount < 3 && now - lastWedgeReportMs > 1_800_000L) {
                    wedgeReportCount++;
                    lastWedgeReportMs = now;
                    try {
                        JSONObject report = new JSONObject();
                        report.put("wedge_count", wedges);
                        report.put("group_id", activeGroupId);
                        putReportContext(report);
                        CrashReporter.writeGroupLoraReport("lora_wedge_recovered", report);
                    } catch (Throwable t) {
                        Log.w(TAG, "wedge report failed: " + t.getMessage());
                    }
                }
            }
            // The baseline always follows the latest non-negative reading, including a drop after
            // a radio reset.
            diagRadioWedges = wedges;
        }
    }

    /** Logs a diagnostic tick every DIAG_TICK_INTERVAL_MS and feeds the ride accumulators. */
    private void maybeDiagTick() {
        long now = System.currentTimeMillis();
        // Called on every TX tick, but does its work at most once per 30 s.
        if (now - lastDiagTickMs < DIAG_TICK_INTERVAL_MS) return;
        lastDiagTickMs = now;
        if (diag == null) return;
        LoraGroupBridge bridge = loraBridge;
        Location loc = locationSupplier != null ? locationSupplier.getLocation() : null;
        // Location age in seconds, or -1 when there is no location or its time is unset or in the
        // future.
        long fixAgeS = loc != null && loc.getTime() > 0L && loc.getTime() <= now
                ? (now - loc.getTime()) / 1000L : -1L;
        StringBuilder sb = new StringBuilder();
        List<HubGroupMember> members = lastMembers;
        String myId = getCurrentUserId();
        int radioPeers = 0;
        if (members != null) {
            for (HubGroupMember m : members) {
                if (m == null || m.getUserId() == null || m.getUserId().equals(myId)) continue;
                long ageMs = m.positionAgeMs(now);
                boolean viaLora = m.getLastUpdateSource() == HubGroupMember.UpdateSource.LORA;
                char src = viaLora ? 'L' : 'N';
                // Each member prints as the low 16 bits of its wire hash in hex, its age in
                // seconds (or ?), and L or N for its update source.
                sb.append(Integer.toHexString(LoraDataMerger.wireHashFor(m) & 0xFFFF)).append(':')
                  .append(ageMs < 0L ? "?" : String.valueOf(ageMs / 1000L))
                  .append(src).append(' ');
                // A radio peer is a LoRa-sourced member with a position under 15 s old. Direct
                // positions feed the distance histogram; all others count as echoes.
                if (viaLora && ageMs >= 0L && ageMs < 15_000L) {
                    radioPeers++;
                    if (m.isLoraPositionDirect()) {
                        rideDirectSamples++;
                        if (loc != null && m.getLatitude() != null && m.getLongitude() != null) {
                            float[] dist = new float[1];
                            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                                    m.getLatitude(), m.getLongitude(), dist);
                            float d = dist[0];
                            if (d > rideMaxLoraDistM) rideMaxLoraDistM = d;
                            int bucket;
                            // Example: a peer 1 500 m away lands in bucket 2 (1 to 2 km), and a
                            // peer at exactly 500 m lands in bucket 1.
                            if (d < 500f) {
                                bucket = 0;
                            } else if (d < 1000f) {
                                bucket = 1;
                            } else if (d < 2000f) {
                                bucket = 2;
                            } else if (d < 5000f) {
                                bucket = 3;
                            } else {
                                bucket = 4;
                            }
                            rideDistHist[bucket]++;
                        }
                    } else {
                        rideEchoSamples++;
                    }
                }
            }
        }
        // Ride sums grow only while a ride is open, and each tick stands for 30 s of time.
        if (rideStartMs > 0L) {
            if (radioPeers > rideMaxRadioPeers) rideMaxRadioPeers = radioPeers;
            // Unknown connectivity counts as offline.
            if (diagOnline == null || !diagOnline) {
                rideOfflineSec += 30L;
                if (radioPeers > 0) rideLoraOnlySec += 30L;
            }
            // diagLastRx still holds the previous tick's count here, so equality means nothing has
            // been received since that tick.
            if (loraRxCount == diagLastRx && rideMaxRadioPeers > 0) {
                rideSilentTicks++;
            }
        }
        diag.log("tick",
                "txD", loraTxCount - diagLastTx,
                "rxD", loraRxCount - diagLastRx,
                "tx", loraTxCount,
                "rx", loraRxCount,
                "rConn", bridge != null && bridge.isLoraConnected(),
                "rCh", bridge != null ? bridge.getLoraChannel() : -1,
                "rSent", bridge != null ? bridge.getRadioPacketsSent() : -1L,
                "rRecv", bridge != null ? bridge.getRadioPacketsReceived() : -1L,
                "rCrc", bridge != null ? bridge.getRadioCrcFails() : -1L,
                "rWedge", bridge != null ? bridge.getRadioWedgeRecoveries() : -1L,
                "statusAgeS", bridge != null && bridge.getLastStatusUpdateMs() > 0L
                        ? (now - bridge.getLastStatusUpdateMs()) / 1000L : -1L,
                "online", diagOnline != null && diagOnline,
                "fixAgeS", fixAgeS,
                "members", sb.toString().trim());
        diagLastTx = loraTxCount;
        diagLastRx = loraRxCount;
    }

    /** Logs when members are first seen, go stale, come back, change source or help state. */
    private void trackMemberTransitions(List<HubGroupMember> members) {
        if (diag == null || members == null) return;
        long now = System.currentTimeMillis();
        String myId = getCurrentUserId();
        for (HubGroupMember m : members) {
            if (m == null || m.getUserId() == null || m.getUserId().equals(myId)) continue;
            int hash = LoraDataMerger.wireHashFor(m);
            long ageMs = m.positionAgeMs(now);
            // The source is stored as the character code of 'L' or 'N' in the int array.
            int src = m.getLastUpdateSource() == HubGroupMember.UpdateSource.LORA ? 'L' : 'N';
            int help = m.isNeedsHelp() ? 1 : 0;
            int[] state = memberDiagState.get(hash);
            String who = Integer.toHexString(hash & 0xFFFF);
            // A first sighting is logged and marked fresh whatever its age; stale detection starts
            // with the next call.
            if (state == null) {
                memberDiagState.put(hash, new int[]{1, src, help});
                diag.log("member_seen",
                        "who", who,
                        "name", m.getName() != null ? m.getName() : "?",
                        "src", String.valueOf((char) src),
                        "ageS", ageMs < 0L ? -1L : ageMs / 1000L);
                continue;
            }
            // An unknown (negative) age never marks a member stale, and never marks it back
            // either.
            if (state[0] == 1 && ageMs > MEMBER_STALE_MS) {
                state[0] = 0;
                diag.log("member_stale", "who", who, "ageS", ageMs / 1000L,
                        "src", String.valueOf((char) src));
            } else if (state[0] == 0 && ageMs >= 0L && ageMs < MEMBER_FRESH_MS) {
                state[0] = 1;
                diag.log("member_back", "who", who, "ageS", ageMs / 1000L,
                        "src", String.valueOf((char) src));
                CrashReporter.breadcrumb("GroupLoRa", "member " + who + " back in range via " + (char) src);
                // Each stale-to-fresh return counts as one arc for the ride summary.
                rideArcs++;
                if (src == 'L') {
                    rideArcsBackL++;
                } else {
                    rideArcsBackN++;
                }
            }
            if (state[1] != src) {
                state[1] = src;
                diag.log("member_source", "who", who, "src", String.valueOf((char) src));
            }
            if (state[2] != help) {
                state[2] = help;
                diag.log("member_help", "who", who, "help", help == 1);
            }
        }
    }

    /** Adds radio counters, app versions and the diag log tail to a report. */
    private void putReportContext(JSONObject report) {
        // Every field is optional; a failure leaves the report with whatever had been added so
        // far.
        try {
            LoraGroupBridge bridge = loraBridge;
            if (bridge != null) {
                report.put("radio_sent", bridge.getRadioPacketsSent());
                report.put("radio_recv", bridge.getRadioPacketsReceived());
                report.put("radio_wedges", bridge.getRadioWedgeRecoveries());
                report.put("radio_crc", bridge.getRadioCrcFails());
                report.put("status_age_ms", bridge.getLastStatusUpdateMs() > 0L
                        ? System.currentTimeMillis() - bridge.getLastStatusUpdateMs() : -1L);
                report.put("revive_attempts", bridge.getReviveAttempts());
            }
            report.put("app_tx", loraTxCount);
            report.put("app_rx", loraRxCount);
            if (radioAppVersion == null) {
                try {
                    // Looked up once per manager. A missing package or any lookup failure is
                    // cached as "absent".
                    radioAppVersion = context.getPackageManager()
                            .getPackageInfo("com.renvaren.dmdLora", 0).versionName;
                } catch (Throwable t) {
                    radioAppVersion = "absent";
                }
            }
            report.put("radio_app_version", radioAppVersion);
            if (diag != null) {
                // The diag log tail from tailAsString(60) is attached so the report shows the
                // events leading up to it.
                report.put("group_diag_tail", diag.tailAsString(60));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Detects an RX blackout: the radio is connected but nothing has been
     * received for LORA_BLACKOUT_THRESHOLD_MS while sharing peers with
     * recent LoRa packets are within 2 km.
     */
    private void checkLoraLinkHealth() {
        if (destroyed) return;
        // There is no blackout watch while the radio is disconnected or in open mode.
        if (loraBridge == null || activeGroupId == null || !loraBridge.isLoraConnected()
                || loraBridge.isLoraOpenMode()) return;
        long now = System.currentTimeMillis();
        if (loraWatchStartedMs == 0L) {
            loraWatchStartedMs = now;
        }
        // Before any RX, silence counts from when the watch was anchored, so a new session needs 4
        // min before a blackout can fire.
        long lastRx = lastLoraRxAtMs > 0L ? lastLoraRxAtMs : loraWatchStartedMs;
        long silentMs = now - lastRx;
        if (silentMs < LORA_BLACKOUT_THRESHOLD_MS) return;

        Location loc = locationSupplier != null ? locationSupplier.getLocation() : null;
        List<HubGroupMember> members = lastMembers;
        String myId = getCurrentUserId();
        int sharingPeers = 0;
        if (members != null && loc != null) {
            for (HubGroupMember m : members) {
                if (m == null || m.getUserId() == null || m.getUserId().equals(myId)
                        || !m.isSharingLocation()) continue;
                long packetTs = m.getLoraPacketTimestamp();
                // A peer counts only if it is sharing, sent a LoRa packet within 15 min, has a
                // position under 10 min old and lies within 2 km. Example: a peer 1.8 km away
                // heard 5 min ago counts; one 2.5 km away does not.
                if (packetTs <= 0L || now - packetTs > 900_000L) continue;
                long ageMs = m.positionAgeMs(now);
                if (ageMs < 0L || ageMs > 600_000L
                        || m.getLatitude() == null || m.getLongitude() == null) continue;
                float[] dist = new float[1];
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                        m.getLatitude(), m.getLongitude(), dist);
                if (dist[0] > 2000f) continue;
                sharingPeers++;
            }
        }
        // Silence with no qualifying peer nearby is not reported.
        if (sharingPeers == 0) return;

        long reportNow = System.currentTimeMillis();
        if (blackoutActive) return;
        // At most 3 reports, 15 minutes apart.
        if (blackoutReportCount >= 3 || reportNow - lastBlackoutReportMs < 900_000L) return;
        blackoutActive = true;
        blackoutReportCount++;
        lastBlackoutReportMs = reportNow;
        // The outage start is the last RX (or the anchor), so blackout_recovered reports the full
        // silent span.
        blackoutStartedMs = lastRx;
        anomalyBlackouts++;
        if (diag != null) {
            diag.log("blackout", "silentS", silentMs / 1000L, "sharingPeers", sharingPeers,
                    "n", blackoutReportCount);
        }
        CrashReporter.breadcrumb("GroupLoRa",
                "RX blackout " + silentMs / 1000L + "s with " + sharingPeers + " sharing peer(s)");
        try {
            JSONObject report = new JSONObject();
            report.put("lora_silent_ms", silentMs);
            report.put("lora_tx_count", loraTxCount);
            report.put("lora_rx_count", loraRxCount);
            report.put("lora_channel", loraBridge.getLoraChannel());
            report.put("lora_power", loraBridge.getLoraPower());
            report.put("lora_lbt", loraBridge.isLoraLbt());
            report.put("lora_firmware", loraBridge.getLoraFirmware());
            report.put("lora_region", loraBridge.getLoraRegionDesc());
            LoraRegionHelper.RegionSettings settings = loraRegionHelper.expectedSettings();
            report.put("lora_expected_channel", settings != null ? settings.channel : -1);
            report.put("group_id", activeGroupId);
            report.put("group_members", members != null ? members.size() : 0);
            report.put("group_sharing_peers", sharingPeers);
            report.put("sharing_location", sharingLocation);
            report.put("blackout_number", blackoutReportCount);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_rx_blackout", report);
        } catch (Throwable t) {
            Log.w(TAG, "lora blackout report failed: " + t.getMessage());
        }
    }

    /** Files one session summary per process if any anomaly was recorded. */
    private void maybeFileSessionSummary(String trigger) {
        if (activeGroupId == null) return;
        // Online flips alone do not file a summary.
        if (anomalyBlackouts <= 0 && anomalyDrifts <= 0 && anomalyWedges <= 0 && anomalyServiceDead <= 0) {
            return;
        }
        // Set.add returns false once the key exists, so at most one session summary is filed per
        // manager instance.
        if (!loraReportsFiled.add("lora_session_summary")) return;
        try {
            JSONObject report = new JSONObject();
            report.put("trigger", trigger);
            report.put("group_id", activeGroupId);
            report.put("blackouts", anomalyBlackouts);
            report.put("drifts", anomalyDrifts);
            report.put("wedges", anomalyWedges);
            report.put("service_dead", anomalyServiceDead);
            report.put("online_flips", anomalyOnlineFlips);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_session_summary", report);
        } catch (Throwable t) {
            Log.w(TAG, "session summary report failed: " + t.getMessage());
        }
    }

    /** Reports when the LoRa service has sent no status update for 3 minutes. */
    private void checkLoraServiceAlive() {
        if (destroyed) return;
        if (loraBridge == null || activeGroupId == null || loraBridge.isLoraDisabledByUser()) return;
        // Takes the later of the last status update and the watch anchor. When both are 0 there is
        // nothing to time against yet.
        long since = Math.max(loraBridge.getLastStatusUpdateMs(), loraWatchStartedMs);
        if (since == 0L) return;
        long silentMs = System.currentTimeMillis() - since;
        // Example: 200 s without a status update while no episode is active passes this check; 170
        // s does not.
        if (silentMs < 180_000L || serviceDeadActive) return;
        long now = System.currentTimeMillis();
        // At most 2 reports, 30 minutes apart.
        if (serviceDeadReportCount >= 2 || now - lastServiceDeadReportMs < 1_800_000L) return;
        serviceDeadActive = true;
        serviceDeadReportCount++;
        lastServiceDeadReportMs = now;
        anomalyServiceDead++;
        if (diag != null) {
            diag.log("service_dead", "statusSilentS", silentMs / 1000L,
                    "revives", loraBridge.getReviveAttempts());
        }
        CrashReporter.breadcrumb("GroupLoRa", "DMD-LoRa service silent " + silentMs / 1000L
                + "s, revives=" + loraBridge.getReviveAttempts());
        try {
            JSONObject report = new JSONObject();
            report.put("status_silent_ms", silentMs);
            report.put("group_id", activeGroupId);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_service_dead", report);
        } catch (Throwable t) {
            Log.w(TAG, "lora service-dead report failed: " + t.getMessage());
        }
    }

    /** Re-applies the expected radio config when the radio reports a different channel, power or LBT. */
    private void reconcileLoraChannel(boolean connected, int channel) {
        // Checks only a connected radio with a known channel, outside open mode, while a group is
        // active.
        if (!connected || channel < 0 || activeGroupId == null) return;
        if (loraBridge == null || loraBridge.isLoraOpenMode()) return;
        LoraRegionHelper.RegionSettings settings = loraRegionHelper.expectedSettings();
        if (settings == null) return;
        int power = loraBridge.getLoraPower();
        boolean lbt = loraBridge.isLoraLbt();
        boolean channelDrift = settings.channel != channel;
        // Power counts as drift only when the radio reports a value (non-negative).
        boolean powerDrift = power >= 0 && settings.power != power;
        boolean lbtDrift = settings.lbt != lbt;
        if (!channelDrift && !powerDrift && !lbtDrift) return;
        long now = System.currentTimeMillis();
        // Example: drift seen at t=0 triggers a re-push, drift still seen at t=30 s is skipped,
        // and at t=46 s it re-pushes again. Each re-push adds one drift anomaly.
        if (now - lastChannelRepushMs < CHANNEL_REPUSH_INTERVAL_MS) return;
        lastChannelRepushMs = now;
        Log.w(TAG, "LoRa config drift — radio reports CH" + channel + "/pwr" + power + "/lbt" + lbt
                + " but group " + activeGroupId + " requires CH" + settings.channel
                + "/pwr" + settings.power + "/lbt" + settings.lbt + " (" + settings.description
                + "); re-applying");
        CrashReporter.breadcrumb("GroupLoRa", "config drift CH" + channel + "→CH" + settings.channel
                + " lbt" + lbt + "→" + settings.lbt);
        anomalyDrifts++;
        if (diag != null) {
            diag.log("config_drift", "haveCh", channel, "wantCh", settings.channel,
                    "haveLbt", lbt, "wantLbt", settings.lbt);
        }
        // Only channel drift produces a report, and only once per manager.
        if (channelDrift && loraReportsFiled.add("lora_channel_drift")) {
            try {
                JSONObject report = new JSONObject();
                report.put("lora_reported_channel", channel);
                report.put("lora_expected_channel", settings.channel);
                report.put("lora_region", settings.description);
                report.put("lora_firmware", loraBridge.getLoraFirmware());
                report.put("lora_rx_count", loraRxCount);
                report.put("lora_tx_count", loraTxCount);
                report.put("group_id", activeGroupId);
                putReportContext(report);
                CrashReporter.writeGroupLoraReport("lora_channel_drift", report);
            } catch (Throwable t) {
                Log.w(TAG, "lora drift report failed: " + t.getMessage());
            }
        }
        loraBridge.sendFrequencyConfig(settings.channel, settings.power, settings.lbt, settings.description);
    }

    /** Pushes region radio settings when the region changes (or always when forced). */
    private void pushLoraRegionCheck(boolean force) {
        if (loraBridge == null || activeGroupId == null) return;
        Location loc = locationSupplier != null ? locationSupplier.getLocation() : null;
        // Each call records location availability for diagnostics before doing anything else.
        noteGpsFix(loc != null);
        if (loc == null) return;
        // A null result means there is nothing to push.
        LoraRegionHelper.RegionSettings settings = force
                ? loraRegionHelper.forceCheck(loc, activeGroupId)
                : loraRegionHelper.checkAndUpdate(loc, activeGroupId);
        if (settings != null) {
            loraBridge.sendFrequencyConfig(settings.channel, settings.power, settings.lbt, settings.description);
            // The region is persisted so the next constructor seeds the helper and a restart is
            // not treated as a region change.
            prefs.edit().putString(KEY_LORA_REGION, settings.region).apply();
        }
    }

    public LoraGroupBridge getLoraBridge() {
        return loraBridge;
    }

    // ── Persistence ──────────────────────────────────────────────────────

    private void saveState() {
        SharedPreferences.Editor editor = prefs.edit();
        // needs_help is not written here; setNeedsHelp and the member poll persist it themselves.
        if (activeGroupId != null) {
            editor.putString(KEY_ACTIVE_GROUP_ID, activeGroupId);
            editor.putBoolean(KEY_SHARING_LOCATION, sharingLocation);
        } else {
            editor.remove(KEY_ACTIVE_GROUP_ID);
            editor.remove(KEY_SHARING_LOCATION);
            editor.remove(KEY_NEEDS_HELP);
            editor.remove(KEY_CACHED_MEMBERS);
        }
        editor.apply();
    }

    private void saveCachedMembers(List<HubGroupMember> members) {
        // The list is copied on the caller's thread, so later additions to it do not reach the
        // writer. The member objects themselves are shared.
        List<HubGroupMember> snapshot = members == null ? null : new ArrayList<>(members);
        try {
            cacheWriteExecutor.execute(() -> writeCachedMembers(snapshot));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void writeCachedMembers(List<HubGroupMember> members) {
        if (members == null) {
            // commit writes synchronously on the writer thread, so writes land in submission
            // order.
            prefs.edit().remove(KEY_CACHED_MEMBERS).commit();
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (HubGroupMember m : members) {
                // Synthetic LoRa members are not persisted.
                if (m == null || LoraDataMerger.isSyntheticMember(m)) continue;
                JSONObject o = new JSONObject();
                // Missing required text fields are written as "", and role defaults to "member".
                // Optional fields are omitted when null or not positive.
                o.put("id", m.getId() != null ? m.getId() : "");
                if (m.getMembershipId() != null) {
                    o.put("membership_id", m.getMembershipId());
                }
                o.put("user_id", m.getUserId() != null ? m.getUserId() : "");
                o.put("name", m.getName() != null ? m.getName() : "");
                if (m.getAvatar() != null) {
                    o.put("avatar", m.getAvatar());
                }
                o.put("role", m.getRole() != null ? m.getRole() : "member");
                o.put("joined_at", m.getJoinedAt() != null ? m.getJoinedAt() : "");
                o.put("is_active", m.isActive());
                o.put("is_sharing_location", m.isSharingLocation());
                o.put("needs_help", m.isNeedsHelp());
                if (m.getLatitude() != null) {
                    o.put("latitude", m.getLatitude());
                }
                if (m.getLongitude() != null) {
                    o.put("longitude", m.getLongitude());
                }
                if (m.getSpeed() != null) {
                    o.put("speed", m.getSpeed());
                }
                if (m.getLastPingText() != null) {
                    o.put("last_ping_text", m.getLastPingText());
                }
                if (m.getBorderColor() != null) {
                    o.put("border_color", m.getBorderColor());
                }
                if (m.getLastUpdateMillis() > 0L) {
                    o.put("last_update_millis", m.getLastUpdateMillis());
                }
                if (m.getPositionEpochMs() > 0L) {
                    o.put("position_epoch_ms", m.getPositionEpochMs());
                }
                array.put(o);
            }
            prefs.edit().putString(KEY_CACHED_MEMBERS, array.toString()).commit();
        } catch (Exception e) {
            Log.w(TAG, "saveCachedMembers failed: " + e.getMessage());
        }
    }

    private List<HubGroupMember> loadCachedMembers() {
        String json = prefs.getString(KEY_CACHED_MEMBERS, null);
        if (json == null || json.isEmpty()) return null;
        try {
            return HubGroupMember.fromJsonArray(new JSONArray(json));
        } catch (Exception e) {
            Log.w(TAG, "loadCachedMembers failed, dropping cache: " + e.getMessage());
            // A cache that fails to parse is removed, so the next start does not fail on it again.
            prefs.edit().remove(KEY_CACHED_MEMBERS).apply();
            return null;
        }
    }

    /** Adds the counter delta to the total; a counter that went backwards (reset) counts from zero. */
    private long rideAccum(long total, long prev, long current) {
        // Example: total 10, prev 100, current 130 gives 40. Current 20 after a reset gives 30. A
        // -1 on either side leaves the total at 10.
        return current >= 0L && prev >= 0L ? total + (current >= prev ? current - prev : current) : total;
    }

}
