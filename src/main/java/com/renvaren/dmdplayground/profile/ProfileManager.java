package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton source of truth for which profile is active and what its values
 * are. SharedPreferences-backed so values survive process death; in-memory
 * mirror for fast read access from the UI thread.
 *
 * Listeners are notified when the active profile changes or a slot is edited.
 */
public final class ProfileManager {

    /**
     * Slot records are stored under this prefix plus the slot id, e.g. "profile_3".
     */
    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "profiles";
    private static final String K_PROFILE_PREFIX = "profile_";
    private static final String K_ACTIVE_SLOT = "active_slot_id";
    /** One-shot flag set the first time we apply the "Profile 1" migration
     *  to a fresh install. */
    private static final String K_FIRST_RUN_MIGRATED = "first_run_migrated";
    /** Directory inside the app's cache dir for per-slot PNG photos. */
    private static final String PHOTO_DIR = "profile_photos";

    public static final String SECTION_IDENTITY = "__identity__";

    /**
     * Valid slot ids are 0 to 5. Every bounds check in this class compares against this value.
     */
    public static final int SLOT_COUNT = 6;

    private static volatile ProfileManager instance;

    /** Single-thread background executor for SharedPrefs commits and
     *  other profile I/O. Being single-threaded keeps queued writes in
     *  submission order. */
    private static final java.util.concurrent.ExecutorService PROFILE_IO =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                    r -> new Thread(r, "ProfileIO"));

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to other
     * threads. Only the first caller's context is used, and it is reduced to the application
     * context so the singleton does not hold an Activity.
     */
    public static ProfileManager getInstance(Context ctx) {
        ProfileManager local = instance;
        if (local == null) {
            synchronized (ProfileManager.class) {
                local = instance;
                if (local == null) {
                    local = new ProfileManager(ctx.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Profile[] profiles = new Profile[SLOT_COUNT];
    private int activeSlotId = 0;
    /** CopyOnWriteArrayList gives safe concurrent iteration during fan-out. */
    private final CopyOnWriteArrayList<ProfileChangeListener> listeners =
            new CopyOnWriteArrayList<>();
    private final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private ProfileManager(Context ctx) {
        this.appContext = ctx;
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs synchronously on whichever thread first calls getInstance, including the
        // SharedPreferences read.
        load();
    }

    /**
     * Load the in-memory profile records + active-slot id from
     * SharedPreferences. Corrupt slot records are reset to empty shells.
     */
    private synchronized void load() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            String raw = prefs.getString(K_PROFILE_PREFIX + i, null);
            if (raw == null) {
                profiles[i] = new Profile(i);
                continue;
            }
            try {
                profiles[i] = Profile.fromJson(i, new JSONObject(raw));
            } catch (JSONException e) {
                Log.w(TAG, "Profile " + i + " corrupt — resetting: " + e.getMessage());
                profiles[i] = new Profile(i);
            }
        }
        activeSlotId = prefs.getInt(K_ACTIVE_SLOT, 0);
        // An out-of-range stored id falls back to 0, so every later index into profiles stays in
        // bounds.
        if (activeSlotId < 0 || activeSlotId >= SLOT_COUNT) activeSlotId = 0;

        // One-shot first-run migration: if slot 0 isn't configured yet,
        // give it the display name "Profile 1" and persist it. The flag
        // makes sure this runs only once per install.
        if (!prefs.getBoolean(K_FIRST_RUN_MIGRATED, false)) {
            Profile slot0 = profiles[0];
            if (slot0 == null || !slot0.isConfigured()) {
                profiles[0] = new Profile(0);
                profiles[0].setDisplayName("Profile 1");
                persistSlot(0);
            }
            // The flag is set even when slot 0 was already configured, so an existing profile is
            // never renamed on a later launch.
            prefs.edit().putBoolean(K_FIRST_RUN_MIGRATED, true).apply();
            Log.d(TAG, "First-run profile migration complete — slot 0 = 'Profile 1'");
        }
    }

    // ─── Active-slot lookups ─────────────────────────────────────────────

    /** Currently-active profile slot in [0, SLOT_COUNT). Always valid. */
    public synchronized int getActiveSlotId() { return activeSlotId; }

    /** Object snapshot of the currently-active profile. */
    public synchronized Profile getActiveProfile() { return profiles[activeSlotId]; }

    /** Profile stored in a specific slot; an empty slot-0 shell for an invalid id. */
    public synchronized Profile getProfile(int slotId) {
        // An invalid id gets a fresh shell that is not stored in the array. Editing it changes
        // nothing held here.
        if (slotId < 0 || slotId >= SLOT_COUNT) return new Profile(0);
        return profiles[slotId];
    }

    /**
     * Fire-and-forget a SharedPreferences editor commit on the profile
     * I/O background executor so the main thread isn't blocked by disk I/O.
     */
    private static void commitAsync(final SharedPreferences.Editor ed) {
        // A single worker runs commits in the order they were queued, so the last queued edit for
        // a key wins. The boolean result of commit is dropped.
        PROFILE_IO.execute(ed::commit);
    }

    /**
     * Drain any queued profile-I/O work, blocking up to {@code timeoutMs}.
     */
    public static void awaitPendingWrites(long timeoutMs) {
        // The latch task queues behind everything already submitted, so once it runs, earlier
        // writes have finished. The method returns quietly on timeout or interruption.
        try {
            java.util.concurrent.CountDownLatch l =
                    new java.util.concurrent.CountDownLatch(1);
            PROFILE_IO.execute(l::countDown);
            l.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {}
    }

    // ─── Mutators ────────────────────────────────────────────────────────

    /**
     * Switch the active profile. No-op if the slot is invalid, the same as
     * the current active, or is not configured. Fires listener callbacks
     * on the calling thread.
     */
    public void setActiveSlotId(int slotId) {
        int prev;
        synchronized (this) {
            if (slotId < 0 || slotId >= SLOT_COUNT) return;
            if (slotId == activeSlotId) return;
            if (!profiles[slotId].isConfigured()) {
                Log.w(TAG, "Refusing to activate unconfigured slot " + slotId);
                return;
            }
            prev = activeSlotId;
            activeSlotId = slotId;
            // The write is queued inside the lock, so concurrent switches reach disk in the same
            // order as the in-memory updates.
            commitAsync(prefs.edit().putInt(K_ACTIVE_SLOT, slotId));
        }
        // Listeners run after the lock is released, so slow callbacks do not block other threads
        // waiting on this monitor.
        Log.d(TAG, "Active profile switched: " + prev + " → " + slotId);
        for (ProfileChangeListener l : listeners) {
            try { l.onActiveProfileChanged(prev, slotId); }
            catch (Throwable t) {
                // A throwing listener is logged and the rest are still notified.
                Log.w(TAG, "Listener.onActiveProfileChanged threw: " + t.getMessage());
            }
        }
    }

    /** Persist a profile object back to its slot. No-op on invalid slot. */
    public void saveProfile(Profile profile) {
        if (profile == null) return;
        int slotId = profile.getSlotId();
        if (slotId < 0 || slotId >= SLOT_COUNT) return;
        synchronized (this) {
            // The caller's object is stored as is. Later changes to it show through getProfile
            // until the next save.
            profiles[slotId] = profile;
            persistSlot(slotId);
        }
        for (ProfileChangeListener l : listeners) {
            try { l.onProfileEdited(slotId); }
            catch (Throwable t) {
                Log.w(TAG, "Listener.onProfileEdited threw: " + t.getMessage());
            }
        }
    }

    /**
     * Replace the contents of {@code toSlot} with a copy of {@code fromSlot}.
     * Doesn't switch the active slot. No-op if the source isn't configured.
     */
    public void copyProfile(int fromSlot, int toSlot) {
        if (fromSlot == toSlot) return;
        if (fromSlot < 0 || fromSlot >= SLOT_COUNT) return;
        if (toSlot < 0 || toSlot >= SLOT_COUNT) return;
        Profile src;
        synchronized (this) { src = profiles[fromSlot]; }
        // Copying from an unconfigured source leaves the target untouched.
        if (!src.isConfigured()) return;

        // (1) copy the per-slot prefs.
        ProfileBundle.copySlotPrefs(appContext, fromSlot, toSlot);

        // (2) build the target Profile object.
        Profile dst = new Profile(toSlot);
        dst.setDisplayName(src.getDisplayName());
        dst.setVehicleName(src.getVehicleName());

        // (3) photo copy.
        if (src.getPhotoPath() != null) {
            File srcFile = new File(src.getPhotoPath());
            if (srcFile.exists()) {
                File dstFile = getProfilePhotoFile(toSlot);
                try (java.io.FileInputStream in = new java.io.FileInputStream(srcFile);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(dstFile)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    // The path is set only after the whole file has been copied. On IOException
                    // the target record has no photo path.
                    dst.setPhotoPath(dstFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.w(TAG, "Photo copy " + fromSlot + " → " + toSlot + " failed: " + e.getMessage());
                }
            }
        } else {
            // Source has no photo — wipe target photo to match.
            File dstFile = getProfilePhotoFile(toSlot);
            if (dstFile.exists()) dstFile.delete();
        }

        // When this runs through copyProfileAsync, the listener callbacks fire on the ProfileIO
        // thread.
        saveProfile(dst);  // persists the profile record + fires listeners

        // If the target slot is the active profile its data was just
        // overwritten, so make listeners reload it.
        if (getActiveSlotId() == toSlot) {
            // Posting to the main looper makes the reload callback run on the main thread,
            // whichever thread did the copy.
            mainHandler.post(this::forceActiveSlotReload);
        }
    }

    /**
     * Async wrapper for {@link #copyProfile(int,int)} running on the
     * profile I/O executor.
     *
     * @param onDone optional Runnable posted to the main handler
     *               once the copy completes (success or fail).
     */
    public void copyProfileAsync(final int fromSlot, final int toSlot,
                                  final Runnable onDone) {
        // Runs on the same single thread as queued commits. Commits queued during the copy run
        // only after this task ends, so onDone may arrive before the record is on disk.
        // awaitPendingWrites waits for them.
        PROFILE_IO.execute(() -> {
            try { copyProfile(fromSlot, toSlot); }
            catch (Throwable t) {
                android.util.Log.e("ProfileManager",
                        "copyProfileAsync " + fromSlot + " → " + toSlot +
                        " failed", t);
            }
            // Posted even after a failure, so the caller always gets its completion.
            if (onDone != null) mainHandler.post(onDone);
        });
    }

    /**
     * Async wrapper for {@link ProfileBundle#wipeLocalSlot} running on the
     * profile I/O executor. {@code onDone} is posted to the main handler
     * afterwards (success or fail).
     */
    public void wipeSlotAsync(final int slotId, final Runnable onDone) {
        PROFILE_IO.execute(() -> {
            // ProfileBundle ends with clearProfile, which resets this manager's in-memory record
            // and tells the listeners.
            try { ProfileBundle.wipeLocalSlot(appContext, slotId); }
            catch (Throwable t) {
                android.util.Log.e("ProfileManager",
                        "wipeSlotAsync " + slotId + " failed", t);
            }
            if (onDone != null) mainHandler.post(onDone);
        });
    }

    /** Wipe a slot back to a null shell. If it was the active slot, also
     *  switch back to slot 0 when that one is configured. */
    public void clearProfile(int slotId) {
        if (slotId < 0 || slotId >= SLOT_COUNT) return;
        boolean wasActive;
        synchronized (this) {
            wasActive = (slotId == activeSlotId);
            profiles[slotId] = new Profile(slotId);
            // With the key removed, the next load builds new Profile(slotId) for this slot.
            commitAsync(prefs.edit().remove(K_PROFILE_PREFIX + slotId));
        }
        // Wipe the cached photo file too so a re-config from "(empty)"
        // doesn't accidentally inherit a stray PNG.
        File photoFile = getProfilePhotoFile(slotId);
        if (photoFile.exists()) photoFile.delete();
        for (ProfileChangeListener l : listeners) {
            try { l.onProfileEdited(slotId); }
            catch (Throwable t) {
                Log.w(TAG, "Listener.onProfileEdited threw: " + t.getMessage());
            }
        }
        // The fallback happens only to a configured slot 0. Otherwise the cleared slot stays
        // active as an empty shell.
        if (wasActive && slotId != 0 && profiles[0].isConfigured()) {
            setActiveSlotId(0);
        }
    }

    /**
     * Force re-fire {@link ProfileChangeListener#onActiveProfileChanged}
     * for the current active slot, even when the slot id hasn't changed.
     * Listeners are called on the calling thread.
     */
    public void forceActiveSlotReload() {
        final int slotId;
        synchronized (this) { slotId = activeSlotId; }
        for (ProfileChangeListener l : listeners) {
            // From and to are equal, which signals a reload without a switch.
            try { l.onActiveProfileChanged(slotId, slotId); }
            catch (Throwable t) {
                Log.w(TAG, "Listener.forceActiveSlotReload threw: " + t.getMessage());
            }
        }
    }

    /**
     * Targeted, partial-reload nudge for the active slot, so listeners can
     * skip subsystems untouched by the change. {@code sections} names the
     * changed sections; a null or empty set is ignored.
     */
    public void notifyActiveSlotSectionsChanged(java.util.Set<String> sections) {
        if (sections == null || sections.isEmpty()) return;
        final int slotId;
        synchronized (this) { slotId = activeSlotId; }
        for (ProfileChangeListener l : listeners) {
            try { l.onActiveProfileSectionsChanged(slotId, sections); }
            catch (Throwable t) {
                Log.w(TAG, "Listener.onActiveProfileSectionsChanged threw: " + t.getMessage());
            }
        }
    }

    // ─── Listener plumbing ───────────────────────────────────────────────

    public interface ProfileChangeListener {
        /** Fired when the active slot switches (or a reload is forced). */
        void onActiveProfileChanged(int fromSlot, int toSlot);
        /** Fired when a slot is mutated. Optional. */
        default void onProfileEdited(int slotId) {}

        /** Fired when a partial set of slot sections changed for the
         *  active slot. The default delegates to a full
         *  onActiveProfileChanged; listeners that care about partial
         *  reloads override this and filter on {@code sections}. */
        default void onActiveProfileSectionsChanged(int slotId,
                                                    java.util.Set<String> sections) {
            // By default a partial change is treated as a full reload of the active slot.
            onActiveProfileChanged(slotId, slotId);
        }
    }

    public void addListener(ProfileChangeListener l) {
        // addIfAbsent keeps a listener registered twice from being called twice.
        if (l != null) listeners.addIfAbsent(l);
    }

    public void removeListener(ProfileChangeListener l) {
        if (l != null) listeners.remove(l);
    }

    // ─── Internals ───────────────────────────────────────────────────────

    private synchronized void persistSlot(int slotId) {
        try {
            // If toJson throws, the in-memory change stays but nothing is written for this slot.
            String json = profiles[slotId].toJson().toString();
            commitAsync(prefs.edit().putString(K_PROFILE_PREFIX + slotId, json));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to persist slot " + slotId, e);
        }
    }

    // ─── Photo helpers ───────────────────────────────────────────────────
    // Photos live as PNG files in the app cache dir; the Profile object
    // only carries the path so JSON serialization stays small.

    /** Resolve the on-disk path for this slot's photo. Creates the
     *  parent dir on first call. */
    public File getProfilePhotoFile(int slotId) {
        // The system may clear the cache dir. A photoPath can then outlive its file, and
        // loadProfilePhoto returns null for it.
        File dir = new File(appContext.getCacheDir(), PHOTO_DIR);
        if (!dir.exists()) dir.mkdirs();
        // For example, slot 2 maps to profile_photos/p2.png. Each slot has one fixed file that new
        // photos overwrite.
        return new File(dir, "p" + slotId + ".png");
    }

    /** Read this slot's avatar bitmap, or null if no photo is set OR
     *  the cached file is missing. */
    public Bitmap loadProfilePhoto(int slotId) {
        Profile p = getProfile(slotId);
        if (p.getPhotoPath() == null) return null;
        File f = new File(p.getPhotoPath());
        if (!f.exists()) return null;
        try {
            // ARGB_8888 so the alpha channel survives decode.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for data it cannot decode, so callers get null either way.
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Throwable t) {
            Log.w(TAG, "loadProfilePhoto(" + slotId + ") failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Save a bitmap as this slot's avatar. Encodes to PNG (so transparency
     * round-trips) and updates the slot's {@code photoPath}. Fires the
     * change listener.
     */
    public void saveProfilePhoto(int slotId, Bitmap bmp) {
        if (slotId < 0 || slotId >= SLOT_COUNT || bmp == null) return;
        File dst = getProfilePhotoFile(slotId);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "saveProfilePhoto(" + slotId + ") failed: " + e.getMessage());
            return;
        }
        synchronized (this) {
            // The path is set only after the file was written, so listeners never see a path from
            // a failed save.
            profiles[slotId].setPhotoPath(dst.getAbsolutePath());
            persistSlot(slotId);
        }
        for (ProfileChangeListener l : listeners) {
            try { l.onProfileEdited(slotId); }
            catch (Throwable t) {
                Log.w(TAG, "Listener.onProfileEdited (photo) threw: " + t.getMessage());
            }
        }
    }

    // ─── Profile-scoped pref key naming ──────────────────────────────────

    /** Build a scoped pref key for the given base + slot. Centralizes
     *  the naming convention so every caller spells it the same way. */
    public static String keyForSlot(String base, int slotId) {
        // For example, keyForSlot("brightness", 2) returns "brightness:p2".
        return base + ":p" + slotId;
    }

    /** Convenience: scoped key against the currently-active profile. */
    public String activeKey(String base) {
        // The slot is read at call time, so a key built before a profile switch still points at
        // the old slot.
        return keyForSlot(base, getActiveSlotId());
    }
}
