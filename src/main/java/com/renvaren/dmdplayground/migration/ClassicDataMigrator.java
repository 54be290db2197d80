package com.renvaren.dmdplayground.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.LegacyServerAuthMonitor;
import com.renvaren.dmdplayground.hub.SessionExpiredBus;
import com.renvaren.dmdplayground.intake.IntakeStaging;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.license.OfflineKeyManager;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.offline.DownloadedMapEntry;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.utils.AppLocale;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-time import of a DMD2 Launcher ("Classic") install's data into Playground's stores:
 * settings, trip counters, license keys, GPX routes and recordings, locations, downloaded maps
 * (adopted in place), roadbooks and the HUB login. {@link #startClean} instead deletes the
 * classic data.
 *
 * <p>{@code classic_migration_settings_v1} gates the settings block and
 * {@code classic_migration_data_v1} marks the whole migration done; both are written only after
 * their part has run, so an interrupted run repeats it on the next launch. {@link Callbacks} are
 * posted to the main thread.
 */
public class ClassicDataMigrator {

    private static final String TAG = "ClassicMigrator";

    private static final String NEXT_PREFS = "DMDPlayground";
    /**
     * Renaming either key makes every install run that part of the migration again.
     */
    private static final String K_SETTINGS_DONE = "classic_migration_settings_v1";
    private static final String K_DATA_DONE = "classic_migration_data_v1";
    private static final String K_CHOICE = "classic_migration_choice";
    /** Set while migrated profile data waits for the first profile sync's HUB check. */
    private static final String K_PROFILE_CONFLICT_PENDING = "classic_migration_profile_conflict_pending";

    /** Classic license keys waiting to be activated after the migration (newline separated). */
    private static final String K_PENDING_KEYS = "classic_migration_pending_keys";

    /** Updated-at stamp for migrated server-backed locations, old enough that the server copy wins. */
    private static final String SERVER_BACKED_IMPORT_UPDATED_AT = "1970-01-02T00:00:01Z";

    /** Time (epoch ms) at which classic recordings were imported; 0 when no reconcile is pending. */
    private static final String K_RECORDINGS_RECONCILE_TS = "classic_migration_rec_reconcile_ts";

    private static final String CLASSIC_BASE = "com.renvaren.dmd2launcher_preferences";
    /**
     * This must match the alias classic encrypted the HUB password with. Otherwise decryptClassic
     * finds no key and returns null.
     */
    private static final String CLASSIC_KEYSTORE_ALIAS = "dmd2_webapi_password_key";

    /** Rider decisions. */
    public static final String CHOICE_MIGRATE = "migrate";
    public static final String CHOICE_CLEAN = "clean";

    public interface Callbacks {
        /** Progress line for the migration screen. */
        void onStatus(String text);
        /** Maps were added to the registry; reload the map list. */
        void reloadMapsAfterAdoption();
        /** Maps adopted from classic, with the bytes of classic sidecar files in the active map root. */
        void onMapsAdopted(int mapCount, long classicSidecarBytes);
        /** GPX files were imported. */
        void refreshAfterGpx();
        /** Locations were imported. */
        void refreshAfterLocations();
        /** Migration done, with a short summary of what was imported. */
        void onFinished(String summary);
    }

    private final Context ctx;
    private final GpxDataStore gpxStore;
    private final HubLocationStore locationStore;
    private final MapDataStore mapStore;
    private final HubApiService hubApi;
    private final HubSessionManager hubSession;
    private final LicenseChecker licenseChecker;
    private final Callbacks cb;
    /**
     * Every Callbacks method is posted through this handler onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public ClassicDataMigrator(Context context, GpxDataStore gpxStore, HubLocationStore locationStore, MapDataStore mapStore, HubApiService hubApi, HubSessionManager hubSession, LicenseChecker licenseChecker, Callbacks cb) {
        // The application context is kept because the migrator is used on a worker thread after
        // the call returns, and holding an Activity would keep it alive.
        this.ctx = context.getApplicationContext();
        this.gpxStore = gpxStore;
        this.locationStore = locationStore;
        this.mapStore = mapStore;
        this.hubApi = hubApi;
        this.hubSession = hubSession;
        this.licenseChecker = licenseChecker;
        this.cb = cb;
    }

    /**
     * Null means not computed yet. Boolean.TRUE or FALSE is the cached answer for this process.
     */
    private static volatile Boolean sNeededCache;

    static void invalidateNeededCache() { sNeededCache = null; }

    /**
     * True when a classic install exists and the data migration has not completed yet.
     * Cached process-wide; the migration and Start Clean invalidate the cache when done.
     */
    public static boolean isNeeded(final Context context) {
        // Read the volatile once into a local so a concurrent invalidateNeededCache cannot turn
        // the value null between the check and the return.
        Boolean cached = sNeededCache;
        if (cached != null) return cached;
        boolean needed = false;
        final SharedPreferences prefs = context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(K_DATA_DONE, false) && classicPrefsFile(context, CLASSIC_BASE).exists()) {
            needed = true;
        }
        sNeededCache = needed;
        return needed;
    }

    /** True when a launch intent for the {@code com.renvaren.dmdplayground} package resolves. */
    public static boolean isBetaUser(final Context context) {
        try {
            // Any failure from the package lookup reads as false.
            if (context.getPackageManager().getLaunchIntentForPackage("com.renvaren.dmdplayground") != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Rider's recorded decision ("migrate" | "clean"), or null while undecided. */
    public static String getChoice(final Context context) {
        // An empty stored value means undecided and is returned as null.
        String value = context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).getString(K_CHOICE, "");
        return value.isEmpty() ? null : value;
    }

    public static void setChoice(final Context context, final String choice) {
        // The value is stored as given, without validation.
        context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit().putString(K_CHOICE, choice).apply();
    }

    public static boolean isProfileConflictPending(final Context context) {
        return context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).getBoolean(K_PROFILE_CONFLICT_PENDING, false);
    }

    public static void clearProfileConflictPending(final Context context) {
        context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_PROFILE_CONFLICT_PENDING, false).apply();
    }

    /**
     * Time (epoch ms) at which classic recordings were imported, or 0 when no recordings
     * reconcile is pending.
     */
    public static long getRecordingsReconcilePendingTs(final Context context) {
        return context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).getLong(K_RECORDINGS_RECONCILE_TS, 0L);
    }

    public static void clearRecordingsReconcilePending(final Context context) {
        context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit().putLong(K_RECORDINGS_RECONCILE_TS, 0L).apply();
    }

    /**
     * Approximate size in bytes of the classic data: DBs (+ -shm/-wal), classic settings XML,
     * the external {@code User/} tree and the classic map sidecars in the active map root.
     * Best effort; errors stop the count.
     */
    public static long classicDataBytes(final Context context) {
        long total = 0L;
        try {
            // The map database is counted even when Start Clean would keep it.
            for (final File f : classicDbFiles(context)) total += f.length();
            final File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            // The prefix matches every classic prefs file, including the per-profile ones.
            final File[] xml = prefsDir.listFiles((dir, name) ->
                    name.startsWith("com.renvaren.dmd2launcher") && name.endsWith(".xml"));
            if (xml != null) for (final File f : xml) total += f.length();
            final File external = context.getExternalFilesDir(null);
            if (external != null) {
                total += dirSize(new File(external, "User"));
            }
            total += classicSidecarBytesStatic(context);
        } catch (Throwable ignored) {
        }
        return total;
    }

    /** True when the active network has internet access and is unmetered. */
    public static boolean isOnUnmeteredNetwork(final Context context) {
        try {
            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            final Network net = cm.getActiveNetwork();
            if (net == null) return false;
            final NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // Both capabilities are required, so a metered or captive-only network reads as false.
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * "Start Clean": adopts the classic maps whose files still exist, then deletes the classic
     * DBs (+ -shm/-wal), the classic settings XML, the external {@code User/} tree and the
     * classic map sidecars, and marks the migration done. {@code dmd2_map_database} is kept
     * when no map could be adopted but classic's registry still lists maps. Returns the
     * approximate bytes freed.
     */
    public long startClean() {
        int adopted;
        try {
            // This call also switches MapStorageLocator to classic's storage mode. It must come
            // before migrateMaps, which looks for map files under
            // MapStorageLocator.getActiveMapRoot.
            adopted = migrateMaps(resolveClassicRoots(applyClassicMapStorageMode()));
        } catch (Throwable t) {
            Log.w(TAG, "Map adoption before Start Clean failed: " + t.getMessage());
            adopted = 0;
        }
        // Adopting nothing while classic still lists finished maps means the files could not be
        // found. Deleting the registry then would leave no record of them.
        final boolean keepMapDatabase = adopted == 0 && classicRegistryMapCount() > 0;
        if (keepMapDatabase) {
            Log.w(TAG, "Start Clean: adopted 0 maps but classic's registry is non-empty — keeping dmd2_map_database so the files stay recoverable");
        }
        return startCleanInternal(ctx, keepMapDatabase);
    }

    /** Row count of classic's map registry (read-only, closed immediately). */
    private int classicRegistryMapCount() {
        final File db = ctx.getDatabasePath("dmd2_map_database");
        if (db == null || !db.exists()) return 0;
        SQLiteDatabase sdb = null;
        Cursor c = null;
        try {
            sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = sdb.rawQuery("SELECT COUNT(*) FROM maps WHERE downloading = 0", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable t) {
            // An unreadable registry counts as empty.
            Log.w(TAG, "Classic registry count failed: " + t.getMessage());
            return 0;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (sdb != null) try { sdb.close(); } catch (Throwable ignored) {}
        }
    }

    private static long startCleanInternal(final Context context, final boolean keepMapDatabase) {
        long freed = 0L;
        try {
            // The length is read before deleting, because a deleted file reports 0.
            for (final File f : classicDbFiles(context, keepMapDatabase)) { freed += f.length(); f.delete(); }
            final File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            final File[] xml = prefsDir.listFiles((dir, name) ->
                    name.startsWith("com.renvaren.dmd2launcher") && name.endsWith(".xml"));
            if (xml != null) for (final File f : xml) { freed += f.length(); f.delete(); }
            final File external = context.getExternalFilesDir(null);
            if (external != null) {
                freed += deleteTree(new File(external, "User"));
            }
            // The sidecar bytes are summed before deleteClassicSidecars removes the files.
            freed += classicSidecarBytesStatic(context);
            deleteClassicSidecars(context);
        } catch (Throwable t) {
            Log.w(TAG, "Start Clean partial: " + t.getMessage());
        }
        // Written after the try, so Start Clean counts as done even when a deletion threw partway.
        // isNeeded then returns false for this install.
        context.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_SETTINGS_DONE, true)
                .putBoolean(K_DATA_DONE, true)
                .putString(K_CHOICE, CHOICE_CLEAN)
                .apply();
        invalidateNeededCache();
        Log.i(TAG, "Start Clean done — freed ~" + freed + " bytes");
        return freed;
    }

    /** Classic DBs incl. -shm/-wal companions that exist. */
    private static List<File> classicDbFiles(final Context context) {
        return classicDbFiles(context, false);
    }

    private static List<File> classicDbFiles(final Context context, final boolean keepMapDatabase) {
        final List<File> out = new ArrayList<>();
        for (final String name : new String[]{"dmd2_map_database", "dmd2_database", "dmd2_gpx_recording_database"}) {
            if (keepMapDatabase && "dmd2_map_database".equals(name)) continue; // classic map registry stays untouched
            // The SQLite WAL-mode companion files are deleted together with the main file.
            for (final String suffix : new String[]{"", "-shm", "-wal"}) {
                final File f = context.getDatabasePath(name + suffix);
                if (f != null && f.exists()) out.add(f);
            }
        }
        return out;
    }

    /** Recursive byte size of a directory. */
    private static long dirSize(final File dir) {
        if (dir == null || !dir.isDirectory()) return 0L;
        long size = 0L;
        final File[] children = dir.listFiles();
        if (children == null) return 0L;
        for (final File child : children) {
            size += child.isDirectory() ? dirSize(child) : child.length();
        }
        return size;
    }

    /** Recursively deletes a directory, returning the bytes freed (0 when absent). */
    private static long deleteTree(final File dir) {
        if (dir == null || !dir.exists()) return 0L;
        long freed = 0L;
        final File[] children = dir.listFiles();
        if (children != null) {
            for (final File child : children) {
                // Children are emptied first, because File.delete fails on a non-empty directory.
                // Only file lengths add to the total.
                freed += child.isDirectory() ? deleteTree(child) : child.length();
                if (!child.isDirectory()) child.delete();
            }
        }
        dir.delete();
        return freed;
    }

    /** Runs the whole migration on a background thread. */
    public void runAsync() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                run();
            } catch (Throwable t) {
                // A failure leaves K_DATA_DONE unset, so isNeeded stays true and the migration
                // runs again on the next launch.
                Log.e(TAG, "Migration failed (will retry next launch): " + t.getMessage(), t);
            }
        });
    }

    /**
     * Order matters. Settings run before the imports, and the HUB login runs before key activation
     * so activateStashedKeys can pass the logged-in email. K_DATA_DONE is written last, so any
     * throw before it makes the whole run repeat on the next launch.
     */
    private void run() {
        final SharedPreferences next = ctx.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE);
        Log.i(TAG, "Classic → Next migration starting");
        status("Upgrading your DMD2 data…");

        // Settings prefs: base + the classic user's active profile.
        final String profile = readProfileName();
        final SharedPreferences classicBase = classicPrefs(CLASSIC_BASE);
        // Example for profile "2": "com.renvaren.dmd2launcher_preferences" becomes
        // "com.renvaren.dmd2launcher_2_preferences".
        final SharedPreferences classicMain = classicPrefs(CLASSIC_BASE.replace("_preferences", "_" + profile + "_preferences"));
        final SharedPreferences classicMap = classicPrefs(classicMapPrefsName(profile));
        final SharedPreferences classicLoc = classicPrefs(classicLocationPrefsName(profile));

        // Apply classic's storage mode so the map path resolver targets where this user kept maps.
        final boolean useSdStorage = applyClassicMapStorageMode();
        final List<File> roots = resolveClassicRoots(useSdStorage);
        Log.i(TAG, "Classic roots: " + roots + " (useSd=" + useSdStorage + ")");

        // ── Settings + trip counters ──────────────────────────────────────────────────
        if (!next.getBoolean(K_SETTINGS_DONE, false)) {
            migrateSettings(classicBase, classicMain, classicLoc, useSdStorage);
            next.edit().putBoolean(K_SETTINGS_DONE, true).apply();
        }

        // This runs on every pass and overwrites any earlier stash with the keys currently in
        // classic's prefs.
        stashLicenseKeys(classicBase, next);

        // ── Data imports ──────────────────────────────────────────────────────────────
        final int gpx = migrateGpx(roots);
        final int loc = migrateLocations(roots);
        final int maps = migrateMaps(roots);
        final int roads = migrateRoadbooks(roots);

        // ── HUB login hand-over ───────────────────────────────────────────────────────
        migrateHubSession(classicMap);

        // ── Activate the classic keys stashed above ──────────────────────────────────
        activateStashedKeys(next);

        next.edit().putBoolean(K_DATA_DONE, true).apply();
        invalidateNeededCache();

        final String summary = buildSummary(gpx, loc, maps, roads);
        Log.i(TAG, "Migration complete — " + summary);
        main.post(() -> cb.onFinished(summary));
    }

    // ── Settings ──────────────────────────────────────────────────────────────────
    private void migrateSettings(final SharedPreferences classicBase, final SharedPreferences classicMain, final SharedPreferences classicLoc, final boolean useSdStorage) {
        final SharedPreferences next = ctx.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE);
        // The conflict flag is committed before anything is copied and cleared at the end
        // only when no profile data was migrated.
        boolean profileChanged = false;
        // Committed synchronously before any profile data is copied, so a crash partway through
        // leaves the flag set and the first profile sync still probes the HUB. It is cleared at
        // the end only when nothing per-slot was written.
        next.edit().putBoolean(K_PROFILE_CONFLICT_PENDING, true).commit();
        try {
            final UnitUtils units = UnitUtils.getInstance();
            if (units != null) {
                // Classic stores the inverse flags. mph=true becomes metric=false, and
                // fahrenheit=true becomes Celsius=false. Keys classic never wrote are left
                // untouched.
                if (classicMain.contains("mph")) { units.setUseMetric(!classicMain.getBoolean("mph", false)); profileChanged = true; }
                if (classicMain.contains("fahrenheit")) { units.setUseCelsius(!classicMain.getBoolean("fahrenheit", false)); profileChanged = true; }
                if (classicMain.contains("psi")) { units.setPressureUnit(classicMain.getBoolean("psi", false) ? "psi" : "bar"); profileChanged = true; }
                if (classicMain.contains("24h_clock")) { units.setUse24h(classicMain.getBoolean("24h_clock", false)); profileChanged = true; }
            }
            // The profile's language wins; the base prefs' language is the fallback. An empty
            // value leaves the current locale as it is.
            final String lang = classicMain.getString("app_language", classicBase.getString("app_language", ""));
            if (lang != null && !lang.isEmpty()) AppLocale.setLanguage(ctx, lang);
            // Odometer + trip counters of the active profile, keyed by its slot position.
            profileChanged |= migrateTripCounters(classicLoc, slotForProfile(readProfileName()));
            final SharedPreferences.Editor next2 = ctx.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit();
            if (classicMain.contains("update_beta_channel")) next2.putBoolean("update_beta_channel", classicMain.getBoolean("update_beta_channel", false));
            if (classicMain.contains("auto_update_check")) next2.putBoolean("auto_update_check", classicMain.getBoolean("auto_update_check", true));
            next2.apply();

            // Trip counters of the other classic profile slots that have a location prefs file.
            for (int i = 1; i <= 6; i++) {
                final String slot = String.valueOf(i);
                if (slot.equals(readProfileName())) continue;
                if (!classicPrefsFile(ctx, classicLocationPrefsName(slot)).exists()) continue;
                profileChanged |= migrateTripCounters(classicPrefs(classicLocationPrefsName(slot)), slotForProfile(slot));
            }

            Log.i(TAG, "Settings migrated (storage=" + (useSdStorage ? "sd" : "internal") + ", lang=" + lang + ")");
        } catch (Throwable t) {
            Log.w(TAG, "Settings migration partial: " + t.getMessage());
        }
        if (profileChanged) {
            Log.i(TAG, "Migrated per-slot profile data — first logged-in profile sync will probe the HUB for existing bundles before any push");
        } else {
            next.edit().putBoolean(K_PROFILE_CONFLICT_PENDING, false).commit();
        }
    }

    /**
     * Maps a classic profile slot number ("1"-"6") onto its 0-based sync slot; anything
     * else maps to slot 0.
     */
    private static int slotForProfile(final String name) {
        try {
            // "1"→0 … "6"→5. "7", "abc" or null (trim throws, caught below) all map to slot 0.
            final int n = Integer.parseInt(name.trim());
            if (n >= 1 && n <= 6) return n - 1;
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Copies classic's odometer + trip counters from {@code prefs} into {@code TripData}
     * keys suffixed with the given slot. Counters classic never saved are skipped.
     * Returns whether anything was written.
     */
    private boolean migrateTripCounters(final SharedPreferences prefs, final int slot) {
        boolean wrote = false;
        try {
            final SharedPreferences.Editor trip = ctx.getSharedPreferences("TripData", Context.MODE_PRIVATE).edit();
            // For slot 2 the keys become, for example, "totalOdometer:p2" and "tripADistance:p2".
            final String suffix = ":p" + slot;
            // The -1 default marks a counter classic never saved. A stored 0 is still copied.
            final float odo = prefs.getFloat("odo_distance", -1f);
            if (odo >= 0f) { trip.putFloat("totalOdometer" + suffix, odo); wrote = true; }
            final float tripDist = prefs.getFloat("trip_total_distance", -1f);
            if (tripDist >= 0f) { trip.putFloat("tripADistance" + suffix, tripDist); wrote = true; }
            final long totalTime = prefs.getLong("trip_total_time", -1L);
            if (totalTime >= 0L) { trip.putLong("tripATotalTime" + suffix, totalTime); wrote = true; }
            final long moveTime = prefs.getLong("trip_travel_time", -1L);
            if (moveTime >= 0L) { trip.putLong("tripATravelTime" + suffix, moveTime); wrote = true; }
            trip.apply();
        } catch (Throwable t) {
            Log.w(TAG, "Trip counters (slot " + slot + ") skipped: " + t.getMessage());
        }
        return wrote;
    }

    /** Stashes classic map_key/dmd2_edition_key for activation after the migration. */
    private void stashLicenseKeys(final SharedPreferences classicBase, final SharedPreferences next) {
        final List<String> keys = new ArrayList<>();
        final String map = classicBase.getString("map_key", "");
        final String edition = classicBase.getString("dmd2_edition_key", "");
        if (isRealKey(map)) keys.add(map.trim());
        if (isRealKey(edition)) keys.add(edition.trim());
        if (!keys.isEmpty()) {
            next.edit().putString(K_PENDING_KEYS, TextUtils.join("\n", keys)).apply();
            Log.i(TAG, "Stashed " + keys.size() + " classic license key(s) for activation");
        }
    }

    /** Activates stashed classic keys one after another until one is active. */
    private void activateStashedKeys(final SharedPreferences next) {
        final String stored = next.getString(K_PENDING_KEYS, "");
        if (stored.isEmpty()) return;
        // Empty when no HUB session exists. migrateHubSession above may have just created one.
        final String email = (hubSession != null && hubSession.isLoggedIn()) ? hubSession.getUserEmail() : "";
        final OfflineKeyManager km = licenseChecker != null ? licenseChecker.getOfflineKeyManager() : null;
        // Without a key manager the keys stay stashed and nothing is activated.
        if (km == null) { return; } // keys stay stashed
        for (final String rawKey : stored.split("\n")) {
            if (rawKey.isEmpty()) continue;
            // Keys are tried in stash order, map_key first, and the loop stops once any key is
            // active. The edition key is only tried when the map key did not activate.
            if (km.hasActiveKey()) break;
            // Each key gets its own lock and done flag. Polling wait(500) under the lock handles
            // both a callback that fires before the wait starts and a spurious wakeup. The loop
            // gives up after 20 s and moves on to the next key.
            final Object lock = new Object();
            final boolean[] done = {false};
            km.activate(rawKey, email, new OfflineKeyManager.ActivateCallback() {
                @Override public void onSuccess(String type, String grantedEmail) { Log.i(TAG, "Classic key activated: " + type); finish(); }
                @Override public void onReject(OfflineKeyManager.RejectReason reason, String message) { Log.i(TAG, "Classic key rejected (" + reason + "): " + message); finish(); }
                @Override public void onError(String message) { Log.i(TAG, "Classic key activation error: " + message); finish(); }
                private void finish() { synchronized (lock) { done[0] = true; lock.notifyAll(); } }
            });
            synchronized (lock) {
                final long deadline = System.currentTimeMillis() + 20_000L; // wait at most 20 s per key
                while (!done[0] && System.currentTimeMillis() < deadline) {
                    // Catching InterruptedException clears the thread's interrupt flag. The break
                    // only ends this key's wait, and the loop still tries the next key.
                    try { lock.wait(500); } catch (InterruptedException e) { break; }
                }
            }
        }
        // The stash is removed only when a key ended up active. Otherwise the keys stay in
        // K_PENDING_KEYS.
        if (km.hasActiveKey()) {
            licenseChecker.notifyOfflineKeyChanged();
            next.edit().remove(K_PENDING_KEYS).apply();
        }
    }

    // ── GPX routes and recordings ─────────────────────────────────────────────────
    private int migrateGpx(final List<File> roots) {
        final AtomicInteger n = new AtomicInteger(0);
        // Visibility for the Imported routes comes from classic's own loaded_gpx table: a
        // route that was hidden there imports hidden here.
        final Map<String, Boolean> visibility = readClassicVisibility();
        // A shared counter with before/after snapshots splits the total into routes and
        // recordings.
        int before = n.get();
        for (final File root : roots) {
            importGpxDir(new File(root, "User/GPX/Imported"), false, n, visibility);
        }
        final int importedRoutes = n.get() - before;
        before = n.get();
        for (final File root : roots) {
            importGpxDir(new File(root, "User/GPX/Recordings"), true, n, visibility);
        }
        final int importedRecordings = n.get() - before;
        // Stamp the import time so auto-upload of the imported recordings waits for a reconcile.
        if (importedRecordings > 0) {
            // Committed synchronously so the stamp is on disk before the caller can start any
            // auto-upload.
            ctx.getSharedPreferences(NEXT_PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(K_RECORDINGS_RECONCILE_TS, System.currentTimeMillis()).commit();
            Log.i(TAG, "Imported " + importedRecordings + " classic recording(s) — auto-upload deferred until the first complete HUB crawl reconciles them");
        }
        if (n.get() > 0) {
            status(ctx.getString(R.string.migration_gpx_imported, n.get()));
            main.post(cb::refreshAfterGpx);
        }
        return n.get();
    }

    /** {@code file name → show} from classic's own route table (empty map on any failure). */
    private Map<String, Boolean> readClassicVisibility() {
        final Map<String, Boolean> vis = new HashMap<>();
        final File db = ctx.getDatabasePath("dmd2_map_database");
        if (db == null || !db.exists()) return vis;
        SQLiteDatabase sdb = null;
        Cursor c = null;
        try {
            sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = sdb.rawQuery("SELECT path, show FROM loaded_gpx WHERE filetype != 4", null);
            while (c.moveToNext()) {
                final String path = str(c, 0);
                if (path.isEmpty()) continue;
                // Keyed by bare file name, so rows for equal names in different folders collapse
                // into the last one read.
                vis.put(new File(path).getName(), c.getInt(1) != 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not read classic GPX visibility: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (sdb != null) try { sdb.close(); } catch (Throwable ignored) {}
        }
        return vis;
    }

    private void importGpxDir(final File dir, final boolean recording, final AtomicInteger counter, final Map<String, Boolean> visibility) {
        if (!dir.isDirectory()) return;
        final File[] files = dir.listFiles((d, name) -> {
            final String lower = name.toLowerCase();
            return lower.endsWith(".gpx") || lower.endsWith(".gpx.enc");
        });
        if (files == null) return;
        for (final File f : files) {
            // .gpx.enc names pass the listing filter but are never parsed.
            if (f.getName().toLowerCase().endsWith(".enc")) continue; // encrypted files are skipped
            try {
                final String base = stripExt(f.getName());
                // Deduplication is by name, with or without the last extension: "ride.gpx" is
                // skipped when "ride" or "ride.gpx" (as the parser names it) already exists.
                if (gpxStore.getFileByName(base) != null
                        || gpxStore.getFileByName(f.getName()) != null) continue; // already present (re-run)
                final GpxFile gpx = GpxParser.parseStream(new FileInputStream(f), f.getName());
                if (gpx == null) continue;
                if (recording) {
                    gpx.setRecording(true);
                    // Recordings always import hidden, whatever classic's table says.
                    gpx.setVisible(false);
                } else {
                    final Boolean vis = visibility.get(f.getName());
                    // A route with no row in classic's table imports hidden.
                    gpx.setVisible(vis != null && vis);
                }
                gpxStore.addFile(gpx);
                counter.incrementAndGet();
            } catch (Throwable t) {
                Log.w(TAG, "GPX import skipped " + f.getName() + ": " + t.getMessage());
            }
        }
    }

    // ── Locations ─────────────────────────────────────────────────────────────────
    private int migrateLocations(final List<File> roots) {
        int n = 0;
        int server = 0;
        // Only the app's own database path is consulted.
        final File db = firstExisting(roots, "dmd2_map_database", true);
        if (db == null) return 0;
        SQLiteDatabase sdb = null;
        Cursor c = null;
        try {
            sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = sdb.rawQuery("SELECT title, description, warnings, category, main_category, ground, vehicle, crowded, best_time, "
                    + "country, continent, address, tags, phone, website, youtube, latitude, longitude, "
                    + "ShowOnMap, server_id, is_dirty FROM locations WHERE is_deleted = 0 AND is_favorite = 0", null);
            while (c.moveToNext()) {
                final HubLocation l = new HubLocation();
                l.setTitle(str(c, 0));
                l.setDescription(str(c, 1));
                l.setWarnings(str(c, 2));
                l.setCategory(csvToList(str(c, 3)));
                l.setMainCategory(str(c, 4));
                l.setGround(str(c, 5));
                l.setVehicle(str(c, 6));
                l.setCrowded(str(c, 7));
                l.setBestTime(csvToList(str(c, 8)));
                l.setCountry(str(c, 9));
                l.setContinent(str(c, 10));
                l.setAddress(str(c, 11));
                l.setTags(str(c, 12));
                l.setPhone(str(c, 13));
                l.setWebsite(str(c, 14));
                l.setYoutube(str(c, 15));
                l.setLatitude(c.getDouble(16));
                l.setLongitude(c.getDouble(17));
                l.setShowOnMap(c.getInt(18) != 0);
                // Every imported location is private and marked as the rider's own.
                l.setPublic(false);
                l.setOwned(true);
                final String serverId = cleanClassicOid(str(c, 19));
                // is_dirty marks a classic edit that was never pushed. Deleted and favourite
                // rows were filtered out by the query above.
                final boolean dirty = c.getInt(20) != 0;
                if (!serverId.isEmpty()) {
                    // Skip ids already in the store.
                    if (locationStore.getByServerId(serverId) != null) continue;
                    // Skip title+coordinate duplicates.
                    if (isDuplicateLocation(l)) {
                        continue;
                    }
                    if (dirty) {
                        Log.i(TAG, "Location '" + l.getTitle() + "' (" + serverId + ") has an un-pushed classic edit — server version wins on first sync");
                    }
                    // Server-backed row with an old updated-at stamp, so the server copy wins on sync.
                    l.setId(serverId);
                    // Any stamp the server sends is later than 1970-01-02, so the server copy
                    // always wins the first sync, including over an un-pushed classic edit.
                    l.setUpdatedAt(SERVER_BACKED_IMPORT_UPDATED_AT);
                    locationStore.upsertFromServer(l);
                    server++;
                } else {
                    // Local-only row, guarded by the same title+coordinate duplicate check.
                    if (isDuplicateLocation(l)) {
                        continue;
                    }
                    locationStore.insertLocal(l);
                }
                // n counts both server-backed and local-only rows, and server counts the former.
                n++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Locations migration error: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (sdb != null) try { sdb.close(); } catch (Throwable ignored) {}
        }
        if (n > 0) {
            Log.i(TAG, "Locations migrated: " + n + " total, " + server
                    + " already on the HUB (kept server-backed), " + (n - server)
                    + " local-only (queued for upload)");
            status(ctx.getString(R.string.migration_locations_imported, n));
            main.post(cb::refreshAfterLocations);
        }
        return n;
    }

    /**
     * Trims classic's {@code server_id} and unwraps a {@code {"$oid": ...}} JSON wrapper;
     * values that cannot be unwrapped are returned trimmed, null becomes "".
     */
    private static String cleanClassicOid(String raw) {
        if (raw == null) return "";
        final String trimmed = raw.trim();
        // Example: {"$oid":"abc"} → "abc", and "  abc " → "abc". A wrapper with an empty $oid, or
        // malformed JSON, returns the trimmed raw text.
        if (trimmed.contains("$oid")) {
            try {
                final String oid = new JSONObject(trimmed).optString("$oid", "").trim();
                return oid.isEmpty() ? trimmed : oid;
            } catch (JSONException ignored) {}
        }
        return trimmed;
    }

    /** Title+coordinate duplicate guard against the locations already in the store. */
    private boolean isDuplicateLocation(final HubLocation l) {
        try {
            for (final HubLocation e : locationStore.getAllLocations()) {
                // Duplicates are matched on a case-insensitive title plus coordinates within 1e-5
                // degrees, which is about 1.1 m of latitude (1e-5 × 111 km). This scans every
                // stored location for each classic row.
                if (e.getTitle() != null && e.getTitle().equalsIgnoreCase(l.getTitle())
                        && Math.abs(e.getLatitude() - l.getLatitude()) < 1e-5
                        && Math.abs(e.getLongitude() - l.getLongitude()) < 1e-5) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ── Maps (in-place adoption) ──────────────────────────────────────────────────
    private int migrateMaps(final List<File> roots) {
        int adopted = 0;
        final File db = firstExisting(roots, "dmd2_map_database", true);
        if (db == null) return 0;
        SQLiteDatabase sdb = null;
        Cursor c = null;
        try {
            sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // This uses the same downloading = 0 filter as classicRegistryMapCount, so Start
            // Clean's keep rule compares like with like.
            c = sdb.rawQuery("SELECT id, country, continent, size, url, date, load FROM maps WHERE downloading = 0", null);
            final File mapsDir = MapStorageLocator.getActiveMapRoot(ctx);
            while (c.moveToNext()) {
                final String id = str(c, 0);
                final String url = str(c, 4);
                if (url == null || url.isEmpty()) continue;
                final DownloadedMapEntry e = new DownloadedMapEntry(
                        id != null && !id.isEmpty() ? id : ("classic:" + url.hashCode()),
                        str(c, 1), str(c, 2), "", str(c, 5), parseLongSafe(str(c, 3)), url);
                e.setDownloading(false);
                e.setLoad(c.getInt(6) != 0);
                e.setSidecarsMissing(true);
                // The file must exist under the active map root that applyClassicMapStorageMode
                // selected.
                if (!new File(mapsDir, e.getFileName()).exists()) {
                    Log.d(TAG, "Map file absent, skipping: " + e.getFileName());
                    // Counted only after the insert, so the return value is maps actually added.
                    continue; // never import a row the files can't back
                }
                if (mapStore.getMapById(e.getId()) != null) continue; // idempotent re-run guard
                mapStore.addMap(e);
                adopted++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Maps adoption error: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (sdb != null) try { sdb.close(); } catch (Throwable ignored) {}
        }
        if (adopted > 0) {
            Log.i(TAG, "Adopted " + adopted + " classic map(s) in place");
            final int count = adopted;
            // Bytes of classic sidecars lying beside the adopted maps.
            final long sidecarBytes = classicSidecarBytes();
            main.post(() -> {
                cb.reloadMapsAfterAdoption();
                cb.onMapsAdopted(count, sidecarBytes);
            });
        }
        return adopted;
    }

    /** Bytes of classic sidecar files (.osm.poi / speed-camera .gpx) in the active map root. */
    private long classicSidecarBytes() {
        long sum = 0;
        try {
            final File[] fs = MapStorageLocator.getActiveMapRoot(ctx).listFiles();
            if (fs != null) for (final File f : fs) if (isClassicSidecar(f)) sum += f.length();
        } catch (Throwable ignored) {}
        return sum;
    }

    /** Static sibling of {@link #classicSidecarBytes}. */
    public static long classicSidecarBytesStatic(final Context context) {
        long sum = 0;
        try {
            final File[] fs = MapStorageLocator.getActiveMapRoot(context).listFiles();
            if (fs != null) for (final File f : fs) if (isClassicSidecar(f)) sum += f.length();
        } catch (Throwable ignored) {}
        return sum;
    }

    /**
     * Deletes classic's .osm.poi / speed-camera .gpx sidecar files from the active map root,
     * returning how many files were removed.
     */
    public static int deleteClassicSidecars(final Context context) {
        int deleted = 0;
        try {
            final File[] fs = MapStorageLocator.getActiveMapRoot(context).listFiles();
            if (fs != null) for (final File f : fs) {
                if (isClassicSidecar(f) && f.delete()) deleted++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Sidecar cleanup error: " + t.getMessage());
        }
        return deleted;
    }

    private static boolean isClassicSidecar(final File f) {
        if (f == null || !f.isFile()) return false;
        final String n = f.getName().toLowerCase();
        return isClassicPoiName(n) || n.endsWith("_speed_camera.gpx");
    }

    /** True for classic's PoI sidecar names ending in {@code _oam.osm.poi} (case-insensitive). */
    public static boolean isClassicPoiName(final String name) {
        return name != null && name.toLowerCase().endsWith("_oam.osm.poi");
    }

    // ── Roadbooks ─────────────────────────────────────────────────────────────────
    private int migrateRoadbooks(final List<File> roots) {
        int n = 0;
        final File dstDir = IntakeStaging.roadbookImportDir(ctx);
        // Without a staging directory no roadbook is copied.
        if (dstDir == null) return 0;
        for (final File root : roots) {
            final File src = new File(root, "User/Roadbooks/Imported");
            if (!src.isDirectory()) continue;
            final File[] pdfs = src.listFiles((d, name) -> name.toLowerCase().endsWith(".pdf"));
            if (pdfs == null) continue;
            for (final File pdf : pdfs) {
                final File out = new File(dstDir, pdf.getName());
                // Existing names are never overwritten, so a re-run copies only missing roadbooks.
                if (out.exists()) continue;
                if (copyFile(pdf, out)) n++;
            }
        }
        if (n > 0) status(ctx.getString(R.string.migration_roadbooks_imported, n));
        return n;
    }

    // ── HUB login hand-over (decrypt classic password → fresh login) ──────────────
    private void migrateHubSession(final SharedPreferences classicMap) {
        // Nothing happens when a session already exists or the HUB services are absent.
        if ((hubSession != null && hubSession.isLoggedIn()) || hubApi == null || hubSession == null) return;
        final String email = classicMap.getString("webapi_email", "");
        final String encPwd = classicMap.getString("webapi_password", "");
        if (email.isEmpty() || encPwd.isEmpty()) return;
        final String password = decryptClassic(encPwd);
        if (password == null || password.isEmpty()) {
            Log.i(TAG, "Classic HUB password unreadable — rider will re-enter on demand");
            return;
        }
        // Runs on the migration's background thread, so the login is awaited here.
        final Object lock = new Object();
        final boolean[] done = {false};
        hubApi.login(email, password, new HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refreshToken, HubUser user) {
                try {
                    hubSession.saveSession(token, refreshToken, user);
                    hubSession.setNeedsReauth(false);
                    hubApi.setAuthToken(token);
                    SessionExpiredBus.reset();
                    LegacyServerAuthMonitor.reset();
                    Log.i(TAG, "HUB session handed over for " + email);
                } catch (Throwable t) {
                    Log.w(TAG, "HUB hand-over persist failed: " + t.getMessage());
                }
                finish();
            }
            @Override public void onError(String message) {
                Log.i(TAG, "HUB hand-over login failed (rider re-enters): " + message);
                finish();
            }
            private void finish() { synchronized (lock) { done[0] = true; lock.notifyAll(); } }
        });
        synchronized (lock) {
            // A timeout only ends the wait. The login is not cancelled, so a late onSuccess still
            // saves the session after the migration has moved on.
            final long deadline = System.currentTimeMillis() + 15_000L;
            while (!done[0] && System.currentTimeMillis() < deadline) {
                try { lock.wait(500); } catch (InterruptedException e) { break; }
            }
        }
    }

    /**
     * Decrypts classic's {@code ENC:<iv>:<ciphertext>} AES-GCM values with its Android Keystore
     * key; values without the prefix are returned as they are, failures give null.
     */
    private String decryptClassic(final String stored) {
        if (stored == null) return null;
        // Values without the "ENC:" prefix are treated as plaintext and returned unchanged.
        if (!stored.startsWith("ENC:")) return stored; // not encrypted
        try {
            final String payload = stored.substring("ENC:".length());
            // With a limit of 2, "ENC:<iv>:<ct>" splits into the IV and everything after the
            // second colon.
            final String[] parts = payload.split(":", 2);
            if (parts.length != 2) return null;
            final byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            final byte[] enc = Base64.decode(parts[1], Base64.NO_WRAP);
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before getKey.
            ks.load(null);
            final Key key = ks.getKey(CLASSIC_KEYSTORE_ALIAS, null);
            if (key == null) return null;
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits and sits at the end of the ciphertext. A mismatch makes doFinal
            // throw, which ends in the null return.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.i(TAG, "Classic password decrypt failed: " + t.getMessage());
            return null;
        }
    }

    // ── Storage-path resolution ───────────────────────────────────────────────────
    /** Applies classic's SD-card storage setting to {@link MapStorageLocator} and returns it. */
    private boolean applyClassicMapStorageMode() {
        final SharedPreferences classicBase = classicPrefs(CLASSIC_BASE);
        final boolean useSd = classicBase.getBoolean("use_sd_card_storage", false);
        final String mode = useSd ? "sd" : "internal";
        MapStorageLocator.setMode(ctx, mode);
        return useSd;
    }

    /** Read roots for classic's data: internal always; {@code DMD2/} folder only for an sd user. */
    private List<File> resolveClassicRoots(final boolean useSdStorage) {
        final List<File> roots = new ArrayList<>();
        final File internal = ctx.getExternalFilesDir(null);
        // This is the app-specific external files directory, used as the primary root.
        if (internal != null && internal.isDirectory()) roots.add(internal);
        if (useSdStorage) {
            final File sd = resolveRemovableDmdDir();
            // This prevents listing the same directory twice, which would import from it twice.
            if (sd != null && sd.isDirectory() && !roots.contains(sd)) roots.add(sd);
        }
        return roots;
    }

    /**
     * The {@code DMD2} folder at the root of a removable storage volume, or null (also on
     * Android 11+ without all-files access).
     */
    private File resolveRemovableDmdDir() {
        try {
            // From Android 11 on, reading a volume root outside app storage needs all-files
            // access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()) return null;
            final File[] ext = ctx.getExternalFilesDirs(null);
            if (ext == null) return null;
            for (final File d : ext) {
                // Primary emulated storage is skipped. Example:
                // /storage/ABCD-1234/Android/data/<pkg>/files walks up four levels to
                // /storage/ABCD-1234, and then DMD2 is looked for there.
                if (d != null && !d.getAbsolutePath().startsWith("/storage/emulated/")) {
                    File p = d.getParentFile();                      // .../Android/data/<pkg>
                    if (p != null) p = p.getParentFile();            // .../Android/data
                    if (p != null) p = p.getParentFile();            // .../Android
                    if (p != null) p = p.getParentFile();            // storage volume root
                    if (p != null) {
                        final File dmd = new File(p, "DMD2");
                        if (dmd.isDirectory()) return dmd;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────
    private String readProfileName() {
        // Profile "1" is the default when the name is unset or the prefs cannot be read.
        try { return classicPrefs(CLASSIC_BASE).getString("PREFERENCES_PROFILE_NAME", "1"); }
        catch (Throwable t) { return "1"; }
    }

    private static String classicMapPrefsName(final String profile) {
        return "com.renvaren.dmd2launcher_" + profile + "_map_preferences";
    }

    private static String classicLocationPrefsName(final String profile) {
        return "com.renvaren.dmd2launcher_" + profile + "_location_preferences";
    }

    /**
     * Opens classic's prefs by name; existence probes use {@link #classicPrefsFile} so they
     * do not create the prefs.
     */
    private SharedPreferences classicPrefs(final String stem) {
        return ctx.getSharedPreferences(stem, Context.MODE_PRIVATE);
    }

    private static File classicPrefsFile(final Context context, final String stem) {
        // The path is <dataDir>/shared_prefs/<stem>.xml. Probing the file does not go through
        // getSharedPreferences.
        return new File(context.getApplicationInfo().dataDir, "shared_prefs/" + stem + ".xml");
    }

    /** The app database {@code name} when it exists, else null. */
    private File firstExisting(final List<File> roots, final String name, final boolean readOnly) {
        final File inInternal = ctx.getDatabasePath(name);
        if (inInternal != null && inInternal.exists()) return inInternal;
        return null;
    }

    private static boolean isRealKey(final String s) {
        // Blank values and "0000" are never stashed. The comparison is on the trimmed value.
        return s != null && !s.trim().isEmpty() && !"0000".equals(s.trim());
    }

    private static String stripExt(final String name) {
        final int dot = name.lastIndexOf('.');
        // Only the last extension is stripped: "a.b.gpx" → "a.b". A leading-dot name like ".gpx"
        // is kept whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String str(final Cursor c, final int i) {
        // SQL NULL becomes "", so callers test isEmpty instead of null.
        return c.isNull(i) ? "" : c.getString(i);
    }

    private static List<String> csvToList(final String s) {
        final List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        // Example: "a, ,b" → [a, b]. Blank items are dropped.
        for (final String part : s.split(",")) {
            final String t = part.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static long parseLongSafe(final String s) {
        // " 12 " → 12, while "12.5" or "abc" → 0.
        try { return s == null || s.isEmpty() ? 0L : Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return 0L; }
    }

    private static boolean copyFile(final File src, final File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            final byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Copy failed " + src.getName() + ": " + t.getMessage());
            return false;
        }
    }

    private String buildSummary(final int gpx, final int loc, final int maps, final int roads) {
        final List<String> parts = new ArrayList<>();
        if (gpx > 0) parts.add(gpx + " GPX");
        if (loc > 0) parts.add(loc + " locations");
        if (maps > 0) parts.add(maps + " maps");
        if (roads > 0) parts.add(roads + " roadbooks");
        // This gives an empty string when nothing was imported.
        return TextUtils.join(", ", parts);
    }

    private void status(final String text) {
        main.post(() -> cb.onStatus(text));
    }
}
