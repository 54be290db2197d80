package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.ProfileSyncApi;
import com.renvaren.dmdplayground.migration.ClassicDataMigrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProfileSyncCoordinator — keeps the six rider profiles mirrored between this
 * device and the HUB.
 *
 * Each slot travels as one {@link ProfileBundle} envelope carrying a per-slot
 * {@code updatedAt}. A slot is dirty when the hash of its freshly collected
 * bundle differs from the stored one; pending local deletes go up as
 * tombstone envelopes.
 *
 *   Local change  → onProfileEdited(slot) / settings listener → debounced push
 *   Slot photo    → sig recomputed per sync round; bytes uploaded out-of-band
 *                   when the sig changed, pulled when the server's sig differs
 *   Manual sync   → automatic rounds suspended; only the manual actions sync
 *   Poll (60 s) + onResume → version probe → run a round on mismatch
 *   Local delete  → onLocalSlotDeleted → tombstone envelope → push
 */
public final class ProfileSyncCoordinator implements ProfileManager.ProfileChangeListener {

    private static final String TAG = "ProfileSyncCoord";
    private static final String COORD_PREFS = "profile_sync";
    private static final String K_LAST_VERSION = "last_seen_version";
    /**
     * Per-slot keys append the slot number, such as "bundle_hash_slot_3".
     */
    private static final String K_BUNDLE_HASH_PREFIX = "bundle_hash_slot_";
    private static final String K_PHOTO_SIG_PREFIX = "photo_sig_slot_";
    private static final String K_PENDING_DELETE_PREFIX = "pending_delete_slot_";
    private static final String K_LAST_PUSH_AT_PREFIX = "last_push_at_slot_";
    private static final String K_MANUAL_ONLY = "manual_only";
    private static final String K_LOCAL_CHANGED_AT_PREFIX = "local_changed_at_slot_";
    private static final String K_LAST_MANUAL_SYNC_AT = "last_manual_sync_at";

    /** Debounce window: a flurry of local edits collapses into one push. */
    private static final long PUSH_DEBOUNCE_MS = 1_000L;
    /** Foreground poll interval for the cheap version probe. */
    private static final long POLL_INTERVAL_MS = 60_000L;
    /**
     * SharedPreferences files that must NOT trigger an auto push. They're
     * still collected whenever a push goes out due to OTHER edits, and are
     * left out of the compare's settings hash.
     */
    private static final Set<String> PUSH_TRIGGER_EXCLUDED_FILES =
            new HashSet<>(Arrays.asList("TripData", "FuelSimulator"));

    /** Callback for completed change-applied syncs that should reload UI. */
    public interface SyncListener {
        /**
         * The count covers every slot that changed in the round, but this only fires when the
         * active slot needed a reload.
         */
        void onServerChangesApplied(int changedSlotCount);
    }

    /**
     * Called (on the MAIN thread) when a sync held by a pending classic
     * migration finds the account already holding live profile bundles.
     * The coordinator HOLDS all normal data syncing until the rider resolves
     * the conflict via {@link #resolveMigrationConflictKeepDevice()} or
     * {@link #resolveMigrationConflictUseHub()}.
     */
    public interface MigrationConflictListener {
        /**
         * Receives only live bundles; tombstones and rows without a valid slot are left out.
         */
        void onMigrationProfileConflict(List<JSONObject> currentServerSlots);
    }

    private static volatile ProfileSyncCoordinator instance;

    public static ProfileSyncCoordinator getInstance(@NonNull Context ctx) {
        return getInstance(ctx, null);
    }

    /** The already-created instance, or null — never constructs one. */
    @Nullable public static ProfileSyncCoordinator peekInstance() { return instance; }

    public static ProfileSyncCoordinator getInstance(@NonNull Context ctx,
                                                      @Nullable HubSessionManager session) {
        // Double-checked locking. The volatile field makes the constructed instance visible to
        // other threads. The session argument is used only by the call that creates the instance;
        // later calls ignore it.
        ProfileSyncCoordinator local = instance;
        if (local == null) {
            synchronized (ProfileSyncCoordinator.class) {
                local = instance;
                if (local == null) {
                    // The application context is kept so the singleton never holds an Activity.
                    local = new ProfileSyncCoordinator(ctx.getApplicationContext(), session);
                    instance = local;
                }
            }
        }
        return local;
    }

    private final Context appContext;
    private final SharedPreferences coordPrefs;
    private final HubSessionManager session;
    private final ProfileSyncApi api;
    private final ProfileManager pm;
    private final Handler mainHandler;
    /**
     * One daemon thread serializes applies, photo acks, local-change stamps and the mode write.
     * Their prefs edits never interleave, and the thread never keeps the process alive.
     */
    private final ExecutorService applyExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ProfileSyncApply");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written on both the apply and the main thread and read by listeners on the main thread,
     * hence volatile.
     */
    private volatile boolean applying = false;
    /** >0 while settings-listener echoes of an apply round may still arrive. */
    private final AtomicInteger applyEchoWindow = new AtomicInteger();
    /**
     * Per-slot local edit generation. Bumped on every local edit
     * (SharedPreferences change or profile edit). A sync round snapshots these
     * at collect time; a change while the round is in flight means the server
     * row must not overwrite the local content — the slot is re-pushed instead.
     * AtomicLongArray: written on the main thread, read on the apply thread.
     */
    private final AtomicLongArray localEditGen = new AtomicLongArray(6);
    private final Map<String, SharedPreferences.OnSharedPreferenceChangeListener> settingsListeners = new HashMap<>();
    private Runnable pollTick;
    /**
     * The reason is read when the runnable fires, so the last scheduled reason wins.
     */
    private final Runnable debouncedPush = () -> syncNow(this.debouncedReason);
    private String debouncedReason = "";
    private volatile SyncListener syncListener;
    private volatile MigrationConflictListener migrationConflictListener;
    /** Server snapshot from the probe that found a pre-migration conflict, kept
     *  so "use HUB" can apply it without a second round. */
    private volatile ProfileSyncApi.SyncResult lastConflictProbe;
    /**
     * Null until the first read loads it from prefs. setManualOnly sets it before its prefs write
     * lands.
     */
    private volatile Boolean manualOnlyCache;
    /** True once an apply round has completed since the listener was last set. */
    private volatile boolean firstApplyComplete = false;

    private boolean started = false;

    private ProfileSyncCoordinator(@NonNull Context ctx, @Nullable HubSessionManager session) {
        this.appContext = ctx;
        this.coordPrefs = ctx.getSharedPreferences(COORD_PREFS, Context.MODE_PRIVATE);
        this.session = (session != null) ? session : new HubSessionManager(ctx);
        this.api = new ProfileSyncApi(ctx, this.session);
        this.pm = ProfileManager.getInstance(ctx);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setMigrationConflictListener(@Nullable MigrationConflictListener l) {
        this.migrationConflictListener = l;
    }

    public void setSyncListener(@Nullable SyncListener l) {
        // Setting a listener re-arms the first-apply gate.
        if (l != null) firstApplyComplete = false;
        this.syncListener = l;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public synchronized void start() {
        if (started) return;
        started = true;
        pm.addListener(this);
        registerSettingsListeners();
        // In manual mode the listeners are registered but no round runs until a manual action.
        if (isManualOnly()) {
            Log.i(TAG, "start(): manual sync only — no startup round");
            return;
        }
        syncNow("startup");
    }

    public synchronized void onPause() {
        if (pollTick != null) {
            mainHandler.removeCallbacks(pollTick);
            pollTick = null;
        }
    }

    public synchronized void onResume() {
        if (!started) return;
        if (isManualOnly()) {
            // Manual mode still registers listeners, so new prefs files bump edit generations and
            // local-change stamps, but no probe or poll runs.
            registerSettingsListeners();
            return;
        }
        if (session.hasStoredToken()) {
            api.fetchVersion((version, err) -> {
                // A version of zero or less is taken as no answer, and nothing is synced.
                if (version <= 0) return;
                long seen = coordPrefs.getLong(K_LAST_VERSION, 0L);
                if (version != seen) syncNow("resume-version-mismatch");
            });
        }
        registerSettingsListeners();
        schedulePoll();
    }

    public synchronized void destroy() {
        if (pollTick != null) { mainHandler.removeCallbacks(pollTick); pollTick = null; }
        pm.removeListener(this);
        for (Map.Entry<String, SharedPreferences.OnSharedPreferenceChangeListener> e : settingsListeners.entrySet()) {
            appContext.getSharedPreferences(e.getKey(), Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(e.getValue());
        }
        settingsListeners.clear();
        started = false;
    }

    // ── Event hooks ────────────────────────────────────────────────────────

    @Override
    public void onProfileEdited(int slotId) {
        // Profile saves made by our own apply and photo paths run with applying raised and must
        // not be re-pushed.
        if (applying) return;
        // Editing a configured slot clears any pending "delete" tombstone.
        if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slotId, 0) != 0
                && pm.getProfile(slotId).isConfigured()) {
            coordPrefs.edit().remove(K_PENDING_DELETE_PREFIX + slotId).commit();
        }
        // Bumped before the push is scheduled, so a round already in flight sees this slot as
        // edited.
        localEditGen.incrementAndGet(slotId);
        markLocalChanged(slotId);
        schedulePushDebounced("profile-edit-" + slotId);
    }

    @Override
    public void onActiveProfileChanged(int newSlot, int previousSlot) {
        // Active-slot switches are not synced.
    }

    // ── Settings change listeners ──────────────────────────────────────────

    private void registerSettingsListeners() {
        for (String file : ProfileBundle.localProfilePrefsFiles(appContext)) {
            // Excluded files never get a listener, so edits to them are only picked up when
            // another change triggers a collect.
            if (PUSH_TRIGGER_EXCLUDED_FILES.contains(file)) continue;
            if (settingsListeners.containsKey(file)) continue;
            final String fileName = file;
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (sp, key) -> onSyncedPrefChanged(fileName, key);
            // SharedPreferences holds registered listeners weakly. This map keeps the strong
            // reference and also makes registration idempotent.
            settingsListeners.put(file, listener);
            appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(listener);
        }
    }

    private void onSyncedPrefChanged(String fileName, @Nullable String key) {
        // Echo guard: writes made by our own apply round must not push again.
        if (applying || applyEchoWindow.get() > 0) return;
        int slotId = slotFromKey(key);
        // Only slot-scoped keys (":pN" suffix) or a cleared file (null key) count.
        if (key != null && slotId < 0) return;
        if (key == null) {
            for (int s = 0; s < 6; s++) localEditGen.incrementAndGet(s);
        } else {
            localEditGen.incrementAndGet(slotId);
        }
        // A value of -1 tells markLocalChanged to stamp all six slots.
        markLocalChanged(key == null ? -1 : slotId);
        schedulePushDebounced("settings-" + fileName);
    }

    /**
     * Extracts the target slot from a profile-scoped preference key (":pN"
     * suffix → N). Keys without a valid slot suffix return -1.
     */
    private static int slotFromKey(@Nullable String key) {
        if (key == null) return -1;
        int idx = key.lastIndexOf(":p");
        // Needs at least one character after ":p". Only the last ":p" in the key is considered.
        if (idx < 0 || idx + 2 >= key.length()) return -1;
        int slot = 0;
        for (int i = idx + 2; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') return -1;
            slot = slot * 10 + (c - '0');
        }
        // Examples: "x:p3" gives 3 and "x:p03" gives 3. "x:p12" gives -1 because 12 is not below
        // 6. "x:p" and "x:p3a" give -1.
        return (slot < 6) ? slot : -1;
    }

    // ── Sync round ─────────────────────────────────────────────────────────

    public void syncNow(@NonNull String reason) {
        if (!session.hasStoredToken()) {
            Log.d(TAG, "syncNow(" + reason + ") skipped — not logged in");
            return;
        }
        // Manual mode: only an explicit manual round may talk to the HUB.
        if (isManualOnly() && !reason.startsWith("manual")) {
            Log.d(TAG, "syncNow(" + reason + ") skipped — manual sync only");
            return;
        }
        // A classic migration parked on this install: HOLD regular syncing
        // until the rider resolves the conflict (keep device data / HUB data).
        if (ClassicDataMigrator.isProfileConflictPending(appContext)) {
            probeMigrationConflict(reason);
            return;
        }
        long lastVersion = coordPrefs.getLong(K_LAST_VERSION, 0L);
        // Generations are snapshotted before collecting. An edit made during or after the collect
        // then counts as in flight when the result is applied.
        long[] roundEditGen = new long[6];
        for (int s = 0; s < 6; s++) roundEditGen[s] = localEditGen.get(s);
        List<JSONObject> dirty = collectDirtyBundles();
        // updatedAt stamped per uploaded slot, compared with the server's echo.
        Map<Integer, Long> uploadedAt = new HashMap<>();
        Map<Integer, String> uploadedHash = new HashMap<>();
        Set<Integer> uploadedTombstones = new HashSet<>();
        for (JSONObject b : dirty) {
            int slot = b.optInt("slotId", -1);
            if (slot < 0) continue;
            uploadedAt.put(slot, b.optLong("updatedAt", 0L));
            if (b.optBoolean("deleted", false)) uploadedTombstones.add(slot);
            else uploadedHash.put(slot, ProfileBundle.contentHash(b));
        }
        Log.d(TAG, "syncNow(" + reason + "): lastVersion=" + lastVersion
                + ", dirtyBundles=" + dirty.size());
        api.syncBundles(lastVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult result) {
                // The result is handed to the single apply thread, never applied on the network
                // callback's thread.
                applyExecutor.execute(() -> applyResult(result, uploadedAt, uploadedHash,
                        uploadedTombstones, roundEditGen));
            }
            @Override public void onFailure(@NonNull String error) {
                Log.w(TAG, "syncNow(" + reason + ") failed: " + error);
            }
        });
    }

    /**
     * A classic migration is pending. Probe the HUB with an empty dirty list
     * from version 0. If the account already holds live bundles, keep the
     * snapshot and ask the rider; an empty account resumes normal syncing.
     */
    private void probeMigrationConflict(@NonNull String reason) {
        Log.i(TAG, "syncNow(" + reason + ") held — classic migration pending; "
                + "probing HUB for existing profile bundles");
        // Cursor 0 with no dirty bundles asks for the server's slots without uploading anything.
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult result) {
                List<JSONObject> live = new ArrayList<>();
                for (JSONObject b : result.serverSlots) {
                    // Only non-deleted rows with a valid slot count as existing data. An account
                    // holding only tombstones resumes normal syncing.
                    if (!b.optBoolean("deleted", false) && b.optInt("slotId", -1) >= 0) live.add(b);
                }
                if (live.isEmpty()) {
                    Log.i(TAG, "Migration probe: account has no live profile bundles — "
                            + "resuming normal sync (migrated data becomes the first upload)");
                    ClassicDataMigrator.clearProfileConflictPending(appContext);
                    lastConflictProbe = null;
                    syncNow(reason + "-post-probe");
                    return;
                }
                Log.i(TAG, "Migration probe: account already holds " + live.size()
                        + " live profile bundle(s) — holding sync and asking the rider");
                // Kept so resolveMigrationConflictUseHub can apply it without another fetch.
                lastConflictProbe = result;
                MigrationConflictListener l = migrationConflictListener;
                if (l != null) {
                    mainHandler.post(() -> {
                        // Listener exceptions are caught so they cannot reach the main looper.
                        try { l.onMigrationProfileConflict(live); }
                        catch (Throwable t) { Log.w(TAG, "MigrationConflictListener threw: " + t.getMessage()); }
                    });
                } else {
                    // No listener wired — stay held; the next sync trigger
                    // re-probes and re-offers.
                    Log.w(TAG, "Migration conflict found but no listener wired — will re-offer"
                            + " on the next sync trigger");
                }
            }
            @Override public void onFailure(@NonNull String reason) {
                // Stay held; the next trigger re-probes.
                Log.w(TAG, "Migration probe failed (" + reason + ") — sync stays held; next trigger re-probes");
            }
        });
    }

    /** Rider chose "keep this device": clear the pending flag and run a round
     *  so the migrated bundles go up. */
    public void resolveMigrationConflictKeepDevice() {
        Log.i(TAG, "Migration conflict resolved: KEEP DEVICE — migrated data will "
                + "replace the HUB account's bundles");
        ClassicDataMigrator.clearProfileConflictPending(appContext);
        lastConflictProbe = null;
        syncNow("migration-conflict-keep-device");
    }

    /** Rider chose "use HUB profile": apply the probe snapshot over this
     *  device's slots, then clear the pending flag and resume syncing. */
    public void resolveMigrationConflictUseHub() {
        // Read once into a local because the volatile field is cleared on the next line.
        ProfileSyncApi.SyncResult probe = lastConflictProbe;
        Log.i(TAG, "Migration conflict resolved: USE HUB — server bundles replace "
                + "this device's migrated profile data");
        lastConflictProbe = null;
        if (probe == null) {
            // No snapshot kept: clear the flag and run a normal round.
            Log.w(TAG, "USE HUB chosen but probe snapshot missing — falling back "
                    + "to a normal sync round");
            ClassicDataMigrator.clearProfileConflictPending(appContext);
            syncNow("migration-conflict-use-hub-fallback");
            return;
        }
        // The migration flag stays set until the snapshot is applied. A syncNow call made before
        // then still takes the probe path instead of uploading the migrated data.
        applyServerSnapshot(probe, "USE HUB", () -> {
            // The flag is cleared only after the snapshot has been applied.
            ClassicDataMigrator.clearProfileConflictPending(appContext);
            syncNow("migration-conflict-use-hub");
        });
    }

    /**
     * Replaces this device's slots with the server's bundles: drops the stored
     * hashes of every slot the snapshot covers so applyResult takes the server
     * content, then re-applies the active slot's live bundle on the main
     * thread and runs {@code onDone}.
     */
    private void applyServerSnapshot(@NonNull ProfileSyncApi.SyncResult snapshot,
                                     @NonNull String reasonTag,
                                     @Nullable Runnable onDone) {
        applyExecutor.execute(() -> {
            SharedPreferences.Editor clear = coordPrefs.edit();
            for (JSONObject b : snapshot.serverSlots) {
                int slot = b.optInt("slotId", -1);
                if (slot >= 0) clear.remove(K_BUNDLE_HASH_PREFIX + slot);
            }
            clear.commit();
            // The stored hashes were just dropped, empty upload maps were passed and the
            // generations are null. So each live server bundle is applied unless the local slot
            // already holds identical content.
            applyResult(snapshot, new HashMap<>(), new HashMap<>(),
                    new HashSet<>(), null);
            // Re-assert the active slot's live bundle, in case a live writer
            // put the previous content back after the apply above.
            int activeSlot = pm.getActiveSlotId();
            JSONObject activeBundle = null;
            for (JSONObject b : snapshot.serverSlots) {
                if (b.optInt("slotId", -1) == activeSlot && !b.optBoolean("deleted", false)) {
                    activeBundle = b;
                    break;
                }
            }
            final JSONObject forceBundle = activeBundle;
            mainHandler.post(() -> {
                if (forceBundle != null) {
                    applying = true;
                    try {
                        ProfileBundle.ApplyOutcome fo = ProfileBundle.apply(appContext, forceBundle);
                        if (fo.ok && !fo.changedSections.isEmpty()) {
                            Log.i(TAG, reasonTag + ": re-asserted " + fo.changedSections
                                    + " on the active slot (live-writer race repaired)");
                        }
                        // Always pulse TripData so its listeners re-read the restored state.
                        Set<String> pulse = new LinkedHashSet<>();
                        // TripData is pulsed even though it never triggers a push, so its readers
                        // reload the restored state.
                        pulse.add("TripData");
                        pm.notifyActiveSlotSectionsChanged(pulse);
                    } catch (Throwable t) {
                        Log.w(TAG, reasonTag + " active-slot re-assert failed: " + t.getMessage());
                    } finally {
                        applying = false;
                    }
                }
                // Runs whether or not an active bundle existed and even if the re-assert threw.
                // The migration flag and the manual stamp depend on reaching this.
                if (onDone != null) onDone.run();
            });
        });
    }

    /**
     * Local delete: mark the slot pending-delete and push a tombstone.
     */
    public void onLocalSlotDeleted(int slotId) {
        // Out-of-range slots and logged-out deletes record nothing, so no tombstone is ever sent
        // for them.
        if (slotId < 0 || slotId >= 6 || !session.hasStoredToken()) return;
        // The delete time is the marker; any non-zero value means a delete is pending.
        coordPrefs.edit().putLong(K_PENDING_DELETE_PREFIX + slotId, System.currentTimeMillis()).commit();
        schedulePushDebounced("local-delete-" + slotId);
    }

    // ── Collect / apply ────────────────────────────────────────────────────

    /**
     * Returns bundles to push: configured slots whose content hash differs from
     * the stored one, plus tombstone envelopes for unconfigured slots with a
     * pending delete. Each uploaded bundle carries a fresh {@code updatedAt}
     * and its watermark as {@code lastKnownServerAt}. Also pushes slot photos
     * whose sig changed.
     */
    private List<JSONObject> collectDirtyBundles() {
        List<JSONObject> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int slot = 0; slot < 6; slot++) {
            Profile p = pm.getProfile(slot);
            long pendingDelete = coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slot, 0L);
            // A pending delete suppresses this slot's upload. A tombstone goes up only once the
            // slot is unconfigured. A configured slot with a pending delete waits until
            // onProfileEdited clears the marker.
            if (pendingDelete > 0L) {
                if (!p.isConfigured()) {
                    out.add(ProfileBundle.tombstoneEnvelope(slot, pendingDelete));
                }
                continue;
            }
            if (!p.isConfigured()) continue;
            String photoSig = computePhotoSig(slot);
            // The photo upload is decided separately from the bundle's dirty check. It goes up
            // whenever its sig differs from the last acked one.
            maybeUploadPhoto(slot, photoSig);
            long lastServerAt = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slot, 0L);
            // Collect with the watermark so the hash is stable between rounds.
            long effective = lastServerAt > 0 ? lastServerAt : now;
            JSONObject b = ProfileBundle.collect(appContext, slot, effective, photoSig);
            String hash = ProfileBundle.contentHash(b);
            String prevHash = coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slot, "");
            if (!hash.equals(prevHash)) {
                try {
                    // Stamped after hashing, so the dirty check above used the watermark-time
                    // hash. With a literal key and a long value put does not throw in practice,
                    // and the bundle is added either way.
                    b.put("updatedAt", now);
                    b.put("lastKnownServerAt", lastServerAt);
                } catch (JSONException ignored) { }
                out.add(b);
            }
        }
        return out;
    }

    /** SHA-256 of the slot photo file, or "" when there is no photo. */
    private String computePhotoSig(int slot) {
        Profile p = pm.getProfile(slot);
        // The sig is SHA-256 as lowercase hex, 32 bytes giving 64 characters. An empty string
        // means no photo, also for a missing, empty or unreadable file.
        if (p.getPhotoPath() == null) return "";
        File f = new File(p.getPhotoPath());
        if (!f.exists() || f.length() == 0) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            byte[] dig = md.digest();
            StringBuilder sb = new StringBuilder(dig.length * 2);
            // The mask gives 0..255, so each byte prints as exactly two hex digits.
            for (byte d : dig) sb.append(String.format("%02x", d & 0xff));
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "computePhotoSig(" + slot + ") failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Applies the server's bundles and acks this round's uploads. Runs on
     * applyExecutor (single-threaded apply queue, never the main thread).
     */
    private void applyResult(@NonNull ProfileSyncApi.SyncResult result,
                             @NonNull Map<Integer, Long> uploadedAt,
                             @NonNull Map<Integer, String> uploadedHash,
                             @NonNull Set<Integer> uploadedTombstones,
                             @Nullable long[] roundEditGen) {
        Log.d(TAG, "applyResult: serverSlots=" + result.serverSlots.size()
                + ", version=" + result.version);
        coordPrefs.edit().putLong(K_LAST_VERSION, result.version).commit();
        // Raise the apply flag and open the echo window for the whole round;
        // the window is closed on the main thread after pending listener
        // events have been delivered.
        applying = true;
        // Opened on the apply thread and closed from the main looper. onSyncedPrefChanged treats
        // the slot as unchanged while this is above zero.
        applyEchoWindow.incrementAndGet();
        int changedSlotCount;
        boolean needsReload;
        try {
            int changed = 0;
            Set<String> sections = new LinkedHashSet<>();
            int activeSlot = pm.getActiveSlotId();
            boolean activeSlotTombstoned = false;
            /* A local edit was kept over a server row: push again afterwards. */
            boolean editPreservedInFlight = false;
            for (JSONObject bundle : result.serverSlots) {
                int slot = bundle.optInt("slotId", -1);
                if (slot < 0) continue;
                if (bundle.optBoolean("deleted", false)) {
                    long serverAt = bundle.optLong("updatedAt", 0L);
                    // This device's own pending delete came back from the server, so the slot is
                    // already gone locally. Only the bookkeeping is cleared.
                    if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slot, 0L) != 0L) {
                        // Our own pending delete came back: mirror the tombstone.
                        coordPrefs.edit()
                                .remove(K_BUNDLE_HASH_PREFIX + slot)
                                .remove(K_PHOTO_SIG_PREFIX + slot)
                                .remove(K_PENDING_DELETE_PREFIX + slot)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slot, serverAt)
                                .commit();
                    } else if (pm.getProfile(slot).isConfigured()
                            || !coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slot, "").isEmpty()
                            || coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slot, 0L) != serverAt) {
                        Log.d(TAG, "applyResult: slot " + slot + " tombstoned by server — wiping local copy");
                        ProfileBundle.wipeLocalSlot(appContext, slot);
                        coordPrefs.edit()
                                .remove(K_BUNDLE_HASH_PREFIX + slot)
                                .remove(K_PHOTO_SIG_PREFIX + slot)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slot, serverAt)
                                .commit();
                        if (slot == activeSlot) activeSlotTombstoned = true;
                        changed++;
                    }
                } else {
                    String prevHash = coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slot, "");
                    String newHash = ProfileBundle.contentHash(bundle);
                    // The server row matches the last applied or acked content, so there is
                    // nothing to do for this slot.
                    if (newHash.equals(prevHash)) continue; // already have this content
                    long serverAt = bundle.optLong("updatedAt", 0L);
                    String localPhotoSig = computePhotoSig(slot);
                    // The server already holds exactly what this device has:
                    // just record it as the baseline.
                    if (newHash.equals(ProfileBundle.contentHash(
                            ProfileBundle.collect(appContext, slot, 0L, localPhotoSig)))) {
                        coordPrefs.edit()
                                .putString(K_BUNDLE_HASH_PREFIX + slot, newHash)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slot, serverAt)
                                .remove(K_PENDING_DELETE_PREFIX + slot)
                                .commit();
                        continue;
                    }
                    boolean haveGen = roundEditGen != null && slot < roundEditGen.length;
                    // Compares the generation snapshot taken when this round collected its bundles
                    // with the current one. Any local edit since then makes the server row stale
                    // for this device, so the server content must not overwrite the local slot.
                    boolean editedInFlight = haveGen && localEditGen.get(slot) != roundEditGen[slot];
                    Long ourAt = uploadedAt.get(slot);
                    // The server echoed a different updatedAt than the one this round uploaded, so
                    // it kept another version of the slot. The local copy still wins if the slot
                    // has had any local edit in this process (generation above zero). Both checks
                    // need roundEditGen, so snapshot applies (null generations) never take this
                    // path.
                    boolean staleRejected = haveGen && ourAt != null && ourAt > 0L
                            && ourAt != serverAt && roundEditGen[slot] > 0L;
                    if (editedInFlight || staleRejected) {
                        // Keep the local content, ack the server timestamp and re-push.
                        coordPrefs.edit().putLong(K_LAST_PUSH_AT_PREFIX + slot, serverAt).commit();
                        Log.i(TAG, "applyResult: slot " + slot
                                + (editedInFlight ? " edited while the round was in flight"
                                        : " upload stale-rejected after a live edit")
                                + " — keeping local content, acking server updatedAt="
                                + serverAt + ", re-pushing");
                        editPreservedInFlight = true;
                        continue;
                    }
                    ProfileBundle.ApplyOutcome outcome = ProfileBundle.apply(appContext, bundle);
                    if (outcome.ok) {
                        coordPrefs.edit()
                                .putString(K_BUNDLE_HASH_PREFIX + slot, newHash)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slot, serverAt)
                                .remove(K_PENDING_DELETE_PREFIX + slot)
                                .commit();
                        // Photo rules after a successful apply. An empty server sig with a local
                        // photo the server never acked uploads it. An empty server sig otherwise
                        // deletes the local photo and clears the ack. A differing non-empty server
                        // sig pulls the server bytes.
                        String serverPhotoSig = bundle.optString("photoSig", "");
                        boolean photoSame = serverPhotoSig.equals(localPhotoSig);
                        if (!photoSame) {
                            if (serverPhotoSig.isEmpty()) {
                                String uploadedSig = coordPrefs.getString(K_PHOTO_SIG_PREFIX + slot, "");
                                if (!localPhotoSig.isEmpty() && !localPhotoSig.equals(uploadedSig)) {
                                    // A local photo the server hasn't seen: upload it.
                                    maybeUploadPhoto(slot, localPhotoSig);
                                } else {
                                    File local = pm.getProfilePhotoFile(slot);
                                    if (local.exists()) local.delete();
                                    coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slot, "").commit();
                                }
                            } else {
                                pullPhoto(slot, serverPhotoSig);
                            }
                        }
                        // A slot counts as changed when any section changed or its photo sig
                        // differed.
                        if (!outcome.changedSections.isEmpty() || !photoSame) changed++;
                        if (slot == activeSlot) {
                            sections.addAll(outcome.changedSections);
                        }
                    }
                }
            }
            changedSlotCount = changed;

            // Uploads the server did not echo back: record our own upload as
            // the acked state.
            Set<Integer> echoedSlots = new HashSet<>();
            for (JSONObject b : result.serverSlots) {
                int s = b.optInt("slotId", -1);
                if (s >= 0) echoedSlots.add(s);
            }
            for (Map.Entry<Integer, Long> e : uploadedAt.entrySet()) {
                int slot = e.getKey();
                long ourTs = e.getValue();
                // Skips slots the server did echo, since the loop above handled them, and uploads
                // that carried no timestamp.
                if (echoedSlots.contains(slot) || ourTs <= 0L) continue;
                if (uploadedTombstones.contains(slot)) {
                    coordPrefs.edit()
                            .remove(K_BUNDLE_HASH_PREFIX + slot)
                            .remove(K_PHOTO_SIG_PREFIX + slot)
                            .remove(K_PENDING_DELETE_PREFIX + slot)
                            .putLong(K_LAST_PUSH_AT_PREFIX + slot, ourTs)
                            .commit();
                    Log.d(TAG, "applyResult: slot " + slot + " tombstone upload acked by server");
                } else {
                    String ourHash = uploadedHash.get(slot);
                    SharedPreferences.Editor ed = coordPrefs.edit()
                            .putLong(K_LAST_PUSH_AT_PREFIX + slot, ourTs);
                    if (ourHash != null && !ourHash.isEmpty()) {
                        ed.putString(K_BUNDLE_HASH_PREFIX + slot, ourHash);
                    }
                    ed.commit();
                }
            }
            // Only changes on the active slot need a reload. Changes to other slots raise
            // changedSlotCount but never notify the listener on their own.
            needsReload = activeSlotTombstoned || !sections.isEmpty();
            if (activeSlotTombstoned) {
                // A full reload covers every section, so the scoped notify is skipped when the
                // active slot was wiped.
                pm.forceActiveSlotReload();
            } else if (!sections.isEmpty()) {
                Log.d(TAG, "applyResult: scoped reload for sections=" + sections);
                pm.notifyActiveSlotSectionsChanged(sections);
            }
            if (editPreservedInFlight) {
                schedulePushDebounced("edit-preserved-during-sync");
            }
        } finally {
            applying = false;
            // Close the echo window only after the main looper has drained the
            // listener events enqueued during this round.
            AtomicInteger echoCounter = applyEchoWindow;
            // SharedPreferences delivers change listeners on the main thread, so echoes of this
            // round's writes may still be queued there. Posting the decrement behind them keeps
            // the window open until they have run. A counter rather than a flag lets overlapping
            // rounds each hold the window.
            mainHandler.post(echoCounter::decrementAndGet);
        }
        // The first apply after setSyncListener armed the gate only flips it and stays silent.
        // Later rounds notify only when a slot changed and the active slot needs a reload.
        boolean wasFirstApplyComplete = firstApplyComplete;
        firstApplyComplete = true;
        // The first apply after the gate was armed does not notify.
        if (changedSlotCount > 0 && needsReload && wasFirstApplyComplete) {
            SyncListener l = syncListener;
            if (l != null) {
                mainHandler.post(() -> {
                    try { l.onServerChangesApplied(changedSlotCount); }
                    catch (Throwable t) { Log.w(TAG, "SyncListener threw: " + t.getMessage()); }
                });
            }
        }
    }

    // ── Photos ─────────────────────────────────────────────────────────────

    /** Uploads the slot photo if its sig differs from the last uploaded one. */
    private void maybeUploadPhoto(int slot, @Nullable String sig) {
        // An empty sig never uploads and never clears the server photo from here.
        if (sig == null || sig.isEmpty()) return;
        String prev = coordPrefs.getString(K_PHOTO_SIG_PREFIX + slot, "");
        if (sig.equals(prev)) return;
        File photo = pm.getProfilePhotoFile(slot);
        if (photo == null || !photo.exists() || photo.length() == 0) return;
        api.uploadPhoto(slot, photo, new ProfileSyncApi.PhotoUploadCallback() {
            @Override public void onSuccess(@Nullable String serverSig) {
                // Prefer the server's sig; fall back to the collect-time sig.
                String ack = (serverSig != null && !serverSig.isEmpty()) ? serverSig : sig;
                applyExecutor.execute(() -> {
                    coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slot, ack).commit();
                    Log.d(TAG, "maybeUploadPhoto(" + slot + ") ok — sig acked");
                });
            }
            @Override public void onFailure(@NonNull String reason) {
                Log.w(TAG, "maybeUploadPhoto(" + slot + ") failed: " + reason
                        + " — will retry next sync");
            }
        });
    }

    /** Pulls the server photo bytes and writes them to the slot's photo file. */
    private void pullPhoto(int slot, @NonNull String sig) {
        api.downloadPhoto(slot, new ProfileSyncApi.PhotoDownloadCallback() {
            @Override public void onSuccess(@NonNull byte[] bytes) {
                applyExecutor.execute(() -> applyDownloadedPhoto(slot, sig, bytes));
            }
            @Override public void onFailure(@NonNull String reason) {
                Log.w(TAG, "pullPhoto(" + slot + ") failed: " + reason);
            }
        });
    }

    private void applyDownloadedPhoto(int slot, @NonNull String sig, @NonNull byte[] bytes) {
        // Empty body: drop the local photo, unless it is one the server
        // hasn't seen yet — then upload it instead.
        if (bytes.length == 0) {
            String localSig = computePhotoSig(slot);
            String uploadedSig = coordPrefs.getString(K_PHOTO_SIG_PREFIX + slot, "");
            if (!localSig.isEmpty() && !localSig.equals(uploadedSig)) {
                maybeUploadPhoto(slot, localSig);
                return;
            }
            File local = pm.getProfilePhotoFile(slot);
            if (local.exists()) local.delete();
            coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slot, "").commit();
            return;
        }
        File f = pm.getProfilePhotoFile(slot);
        // The slot's photo file is overwritten in place. A write failure returns before the ack,
        // so a later round pulls again.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
        } catch (IOException e) {
            Log.w(TAG, "pullPhoto(" + slot + ") write failed: " + e.getMessage());
            return;
        }
        // Re-point the slot's Profile at the now-written file. applying=true
        // keeps this save from triggering another push.
        applying = true;
        try {
            Profile p = pm.getProfile(slot);
            // A fresh Profile carries over only the display name, vehicle name and new photo path;
            // any other fields take the new Profile's defaults.
            Profile u = new Profile(slot);
            u.setDisplayName(p.getDisplayName());
            u.setVehicleName(p.getVehicleName());
            u.setPhotoPath(f.getAbsolutePath());
            pm.saveProfile(u);
        } finally {
            applying = false;
        }
        // The sig is acked only after the file and profile are saved.
        coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slot, sig).commit();
    }

    // ── Debounce + poll ────────────────────────────────────────────────────

    private void schedulePushDebounced(@NonNull String reason) {
        // Manual mode: queue nothing; a manual upload collects fresh state.
        if (isManualOnly()) {
            Log.d(TAG, "push(" + reason + ") deferred — manual sync only");
            return;
        }
        // Removing the pending runnable restarts the 1 s window. Five edits 200 ms apart give one
        // push 1 s after the last edit.
        mainHandler.removeCallbacks(debouncedPush);
        debouncedReason = reason;
        mainHandler.postDelayed(debouncedPush, PUSH_DEBOUNCE_MS);
    }

    private void schedulePoll() {
        // Removing any earlier tick keeps a single poll chain across repeated onResume calls.
        if (pollTick != null) mainHandler.removeCallbacks(pollTick);
        if (isManualOnly()) { pollTick = null; return; }
        pollTick = new Runnable() {
            @Override public void run() {
                if (session.hasStoredToken()) {
                    api.fetchVersion((version, err) -> {
                        if (version > 0 && version != coordPrefs.getLong(K_LAST_VERSION, 0L)) {
                            syncNow("poll-version-mismatch");
                        }
                    });
                }
                // Reschedules itself every 60 s whether or not a token is stored. onPause,
                // setManualOnly(true) and destroy stop the chain.
                mainHandler.postDelayed(pollTick, POLL_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(pollTick, POLL_INTERVAL_MS);
    }

    // ── Manual sync ────────────────────────────────────────────────────────

    /** Callback for the explicit manual sync actions (main thread). */
    public interface ManualSyncCallback {
        /** {@code message}: uploaded bundle count after an upload round,
         *  null after a download, error text on failure. */
        void onFinished(boolean ok, @Nullable String message);
    }

    public boolean isManualOnly() {
        Boolean cached = manualOnlyCache;
        if (cached == null) {
            cached = coordPrefs.getBoolean(K_MANUAL_ONLY, false);
            manualOnlyCache = cached;
        }
        return cached;
    }

    /** Persists the mode toggle; turning manual OFF immediately resumes sync. */
    public void setManualOnly(boolean manual) {
        // The cache flips immediately. The persisted value is written later on the apply executor.
        manualOnlyCache = manual;
        applyExecutor.execute(() -> coordPrefs.edit()
                .putBoolean(K_MANUAL_ONLY, manual).commit());
        Log.i(TAG, "manual sync only = " + manual);
        if (manual) {
            // Drop pending auto-sync: nothing auto-pushes in this mode.
            mainHandler.removeCallbacks(debouncedPush);
            if (pollTick != null) {
                mainHandler.removeCallbacks(pollTick);
                pollTick = null;
            }
        } else if (started) {
            // Turning manual off restarts polling and runs a round at once. The "manual-only-off"
            // reason passes the manual prefix check either way.
            schedulePoll();
            syncNow("manual-only-off");
        }
    }

    /** Epoch millis of the last completed manual sync, 0 = never. */
    public long getLastManualSyncAt() {
        return coordPrefs.getLong(K_LAST_MANUAL_SYNC_AT, 0L);
    }

    /** Stamps every slot's (or, for {@code slot >= 0}, just that slot's)
     *  local-change timestamp on the apply executor so compareWithHub can
     *  tell which side was edited more recently. */
    private void markLocalChanged(int slot) {
        // The time is taken on the caller's thread, so the stamp reflects when the edit happened
        // rather than when the executor ran.
        long now = System.currentTimeMillis();
        applyExecutor.execute(() -> {
            SharedPreferences.Editor ed = coordPrefs.edit();
            if (slot < 0) {
                for (int s = 0; s < 6; s++) {
                    ed.putLong(K_LOCAL_CHANGED_AT_PREFIX + s, now);
                }
            } else {
                ed.putLong(K_LOCAL_CHANGED_AT_PREFIX + slot, now);
            }
            ed.commit();
        });
    }

    /** Per-slot compare verdict. */
    public enum SlotVerdict {
        IN_SYNC,        // Both sides carry the same settings content.
        DEVICE_NEWER,   // This device holds the newer content.
        HUB_NEWER,      // The HUB holds the newer content.
        BOTH_CHANGED,   // Both sides moved since the last sync.
        DEVICE_ONLY,    // This device has the slot, the HUB doesn't (yet).
        HUB_ONLY,       // The HUB has the slot, this device doesn't (yet).
        HUB_DELETED,    // HUB tombstoned this slot.
    }

    public static final class SlotStatus {
        public final int slot;
        @NonNull public final String name;
        public final boolean onDevice;
        public final boolean onHub;
        public final boolean hubDeleted;
        public final long deviceAt;
        public final long hubAt;
        @NonNull public final SlotVerdict verdict;
        SlotStatus(int slot, @NonNull String name, boolean onDevice, boolean onHub,
                   boolean hubDeleted, long deviceAt, long hubAt,
                   @NonNull SlotVerdict verdict) {
            this.slot = slot; this.name = name; this.onDevice = onDevice;
            this.onHub = onHub; this.hubDeleted = hubDeleted;
            this.deviceAt = deviceAt; this.hubAt = hubAt; this.verdict = verdict;
        }
    }

    public static final class Comparison {
        @NonNull public final List<SlotStatus> slots;
        /**
         * The latest deviceAt and hubAt over the slots counted on each side.
         */
        public final long deviceAt;     // 0 = unknown
        public final long hubAt;        // 0 = unknown
        public final int deviceCount;
        public final int hubCount;
        public final long lastManualSyncAt; // 0 = never
        Comparison(@NonNull List<SlotStatus> slots, long deviceAt, long hubAt,
                   int deviceCount, int hubCount, long lastManualSyncAt) {
            this.slots = slots; this.deviceAt = deviceAt; this.hubAt = hubAt;
            this.deviceCount = deviceCount; this.hubCount = hubCount;
            this.lastManualSyncAt = lastManualSyncAt;
        }
    }

    public interface CompareCallback {
        void onResult(@NonNull Comparison result);
        void onFailure(@NonNull String reason);
    }

    /**
     * Compares this device against the HUB without mutating either side. The
     * fetch uses cursor 0 and no dirty bundles. Builds the verdict on the
     * apply executor, delivers on the main thread.
     *
     * Verdict rule: equal settings hashes → IN_SYNC. Otherwise the device
     * side counts as changed when its local-change time passed the last ack
     * or its content hash differs from the stored one; the HUB side counts as
     * changed when its updatedAt passed the last ack. Neither → the newer
     * timestamp decides.
     */
    public void compareWithHub(@NonNull CompareCallback callback) {
        if (!session.hasStoredToken()) {
            callback.onFailure("not logged in");
            return;
        }
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult result) {
                applyExecutor.execute(() -> {
                    Comparison res = buildComparison(result);
                    mainHandler.post(() -> callback.onResult(res));
                });
            }
            @Override public void onFailure(@NonNull String reason) {
                callback.onFailure(reason);
            }
        });
    }

    private Comparison buildComparison(@NonNull ProfileSyncApi.SyncResult result) {
        Map<Integer, JSONObject> serverBy = new HashMap<>();
        for (JSONObject b : result.serverSlots) {
            int slot = b.optInt("slotId", -1);
            if (slot >= 0) serverBy.put(slot, b);
        }

        // Device side: the later of the local-change stamp and the last ack.
        // HUB side: the server-supplied updatedAt.
        List<SlotStatus> slots = new ArrayList<>();
        long maxDeviceAt = 0L;
        long maxHubAt = 0L;
        int deviceCount = 0;
        int hubCount = 0;
        long now = System.currentTimeMillis();
        for (int slot = 0; slot < 6; slot++) {
            Profile p = pm.getProfile(slot);
            boolean pendingDelete =
                    coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slot, 0L) > 0L;
            // A slot with a pending delete is treated as absent on this device.
            boolean configured = p.isConfigured() && !pendingDelete;

            JSONObject hub = serverBy.get(slot);
            boolean hubDeleted = hub != null && hub.optBoolean("deleted", false);
            boolean hubLive = hub != null && !hubDeleted;
            long hubAt = hub != null ? hub.optLong("updatedAt", 0L) : 0L;

            // When this check passes with !configured, hubLive is true. That is why the HUB_ONLY
            // branch and the hub name lookup below are safe.
            if (!configured && !hubLive) continue; // empty on both sides

            long lastPushAt = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slot, 0L);
            long localChangedAt = coordPrefs.getLong(K_LOCAL_CHANGED_AT_PREFIX + slot, 0L);
            // The device time is the later of the last local edit and the last ack.
            long deviceAt = Math.max(localChangedAt, lastPushAt);

            boolean localChanged = false;
            boolean settingsEqual = false;
            if (configured) {
                String photoSig = computePhotoSig(slot);
                JSONObject local = ProfileBundle.collect(appContext, slot,
                        lastPushAt > 0 ? lastPushAt : now, photoSig);
                localChanged = localChangedAt > lastPushAt
                        || !ProfileBundle.contentHash(local).equals(
                                coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slot, ""));
                // The settings hash leaves out TripData and FuelSimulator, so those files alone
                // never break IN_SYNC.
                settingsEqual = hubLive && settingsHash(local).equals(settingsHash(hub));
            }
            // Example: lastPushAt 1000, localChangedAt 1500 and hubAt 1200 make both sides
            // changed, so the verdict is BOTH_CHANGED unless the settings are equal.
            boolean hubChanged = hubLive && hubAt > lastPushAt;

            SlotVerdict verdict;
            if (!configured) verdict = SlotVerdict.HUB_ONLY;
            else if (hubDeleted) verdict = SlotVerdict.HUB_DELETED;
            else if (!hubLive) verdict = SlotVerdict.DEVICE_ONLY;
            else if (settingsEqual) verdict = SlotVerdict.IN_SYNC;
            else if (localChanged && hubChanged) verdict = SlotVerdict.BOTH_CHANGED;
            else if (localChanged) verdict = SlotVerdict.DEVICE_NEWER;
            else if (hubChanged) verdict = SlotVerdict.HUB_NEWER;
            // Neither side passed its last ack: the newer timestamp decides.
            else if (hubAt > deviceAt) verdict = SlotVerdict.HUB_NEWER;
            else verdict = SlotVerdict.DEVICE_NEWER;

            String name = configured ? p.getDisplayName()
                    : hub.optString("displayName", "");

            slots.add(new SlotStatus(slot, name, configured, hubLive, hubDeleted,
                    deviceAt, hubAt, verdict));
            if (configured) {
                deviceCount++;
                if (deviceAt > maxDeviceAt) maxDeviceAt = deviceAt;
            }
            if (hubLive) {
                hubCount++;
                if (hubAt > maxHubAt) maxHubAt = hubAt;
            }
        }
        long lastManualSyncAt = coordPrefs.getLong(K_LAST_MANUAL_SYNC_AT, 0L);
        return new Comparison(slots, maxDeviceAt, maxHubAt, deviceCount,
                hubCount, lastManualSyncAt);
    }

    /**
     * Content hash of a bundle without the push-trigger-excluded prefs files,
     * used by the compare verdict. Operates on a clone so the original bundle
     * stays untouched.
     */
    private static String settingsHash(@NonNull JSONObject bundle) {
        try {
            // Cloned by a string round trip so removing files leaves the caller's bundle intact.
            JSONObject clone = new JSONObject(bundle.toString());
            JSONObject prefs = clone.optJSONObject("prefs");
            if (prefs != null) {
                for (String file : PUSH_TRIGGER_EXCLUDED_FILES) prefs.remove(file);
            }
            return ProfileBundle.contentHash(clone);
        } catch (JSONException e) {
            return ProfileBundle.contentHash(bundle);
        }
    }

    /**
     * Forces this device's content onto the HUB. Raises every configured,
     * non-pending-deleted slot's last_push_at to the HUB's updatedAt where
     * that is newer and drops its stored hash, which makes the next sync round
     * collect all of them as dirty — then triggers that round.
     */
    public void manualUpload(@NonNull ManualSyncCallback callback) {
        if (!session.hasStoredToken()) {
            callback.onFinished(false, "not logged in");
            return;
        }
        // Drop any pending auto-debounced push — we're owning the round.
        mainHandler.removeCallbacks(debouncedPush);
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult result) {
                applyExecutor.execute(() -> {
                    Map<Integer, Long> serverAt = new HashMap<>();
                    for (JSONObject b : result.serverSlots) {
                        int slot = b.optInt("slotId", -1);
                        if (slot >= 0) serverAt.put(slot, b.optLong("updatedAt", 0L));
                    }
                    SharedPreferences.Editor ed = coordPrefs.edit();
                    int dirtyCount = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        if (!pm.getProfile(slot).isConfigured()) continue;
                        // A pending delete wins over the forced upload.
                        if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slot, 0L) > 0L) continue;
                        Long sa = serverAt.get(slot);
                        long prev = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slot, 0L);
                        // Raising the ack to the server's updatedAt makes the forced bundle carry
                        // the server's current row as lastKnownServerAt.
                        if (sa != null && sa > prev) {
                            ed.putLong(K_LAST_PUSH_AT_PREFIX + slot, sa);
                        }
                        // Without a stored hash the next collect finds the slot dirty, even if its
                        // content is unchanged.
                        ed.remove(K_BUNDLE_HASH_PREFIX + slot);
                        dirtyCount++;
                    }
                    ed.commit();
                    Log.i(TAG, "Force Sync upload: " + dirtyCount + " slot(s) forced dirty");
                    // syncRound runs 600 ms later on the main thread and bypasses both the
                    // manual-only check and the migration hold.
                    mainHandler.postDelayed(
                            () -> syncRound("manual-upload", callback), 600L);
                });
            }
            @Override public void onFailure(@NonNull String reason) {
                callback.onFinished(false, reason);
            }
        });
    }

    /**
     * Forces HUB content onto this device: fetches the server snapshot and
     * applies it the same way a migration conflict's "use HUB" does, then
     * stamps last_manual_sync_at.
     */
    public void manualDownload(@NonNull ManualSyncCallback callback) {
        if (!session.hasStoredToken()) {
            callback.onFinished(false, "not logged in");
            return;
        }
        // A queued automatic push is dropped before the manual action. Manual mode would refuse it
        // anyway.
        mainHandler.removeCallbacks(debouncedPush);
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult snapshot) {
                applyServerSnapshot(snapshot, "Force Sync download", () -> {
                    // The stamp is written asynchronously, unlike the commits used elsewhere, and
                    // the callback runs right after it is queued.
                    coordPrefs.edit()
                            .putLong(K_LAST_MANUAL_SYNC_AT, System.currentTimeMillis())
                            .apply();
                    callback.onFinished(true, null);
                });
            }
            @Override public void onFailure(@NonNull String reason) {
                callback.onFinished(false, reason);
            }
        });
    }

    /** Shared sync-round machinery for the explicit manual actions — runs
     *  regardless of the manual-only mode flag. Stamps last_manual_sync_at on
     *  completion. */
    private void syncRound(@NonNull String reason, @NonNull ManualSyncCallback callback) {
        if (!session.hasStoredToken()) {
            callback.onFinished(false, "not logged in");
            return;
        }
        long lastVersion = coordPrefs.getLong(K_LAST_VERSION, 0L);
        long[] roundEditGen = new long[6];
        for (int s = 0; s < 6; s++) roundEditGen[s] = localEditGen.get(s);
        List<JSONObject> dirty = collectDirtyBundles();
        Map<Integer, Long> uploadedAt = new HashMap<>();
        Map<Integer, String> uploadedHash = new HashMap<>();
        Set<Integer> uploadedTombstones = new HashSet<>();
        for (JSONObject b : dirty) {
            int slot = b.optInt("slotId", -1);
            if (slot < 0) continue;
            uploadedAt.put(slot, b.optLong("updatedAt", 0L));
            if (b.optBoolean("deleted", false)) uploadedTombstones.add(slot);
            else uploadedHash.put(slot, ProfileBundle.contentHash(b));
        }
        Log.i(TAG, "syncRound(" + reason + "): dirtyBundles=" + dirty.size());
        // The count reported to the caller includes tombstone envelopes.
        final int uploaded = dirty.size();
        api.syncBundles(lastVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(@NonNull ProfileSyncApi.SyncResult result) {
                applyExecutor.execute(() -> {
                    applyResult(result, uploadedAt, uploadedHash, uploadedTombstones, roundEditGen);
                    // Stamped only after the apply has run on the executor, then reported on the
                    // main thread.
                    coordPrefs.edit()
                            .putLong(K_LAST_MANUAL_SYNC_AT, System.currentTimeMillis())
                            .commit();
                    mainHandler.post(() -> callback.onFinished(true, Integer.toString(uploaded)));
                });
            }
            @Override public void onFailure(@NonNull String error) {
                Log.w(TAG, "syncRound(" + reason + ") failed: " + error);
                // Surface the raw failure message to the caller.
                callback.onFinished(false, error);
            }
        });
    }
}
