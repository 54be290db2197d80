package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.AdventureProfileGenerator;
import com.renvaren.dmdplayground.map.gpx.RoutingProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads {@code lookups.dat} from the URL given in the {@link RoutingManifest}
 * snapshot, verifies its md5 and installs it in the routing profiles directory.
 *
 * <p>Flow:
 * <ol>
 *   <li>Sync-fetch the {@link RoutingManifest} snapshot. No manifest → keep the
 *       currently-installed lookups.dat.</li>
 *   <li>Engine-compat gate: if the manifest requires a newer engine, do not
 *       fetch lookups.</li>
 *   <li>Compare the manifest's lookups md5 against the md5 of the installed
 *       file (a missing file is never in sync). If in sync, return
 *       immediately.</li>
 *   <li>Download to a temp file → verify md5 → rename over the existing
 *       lookups.dat.</li>
 *   <li>Delete cached {@code .rd5} files in the routing directory and any
 *       stale adventure-profile lookups.dat.</li>
 * </ol>
 *
 * <p>Returns a simple result code rather than using a listener interface.
 */
public class LookupsUpdater {

    private static final String TAG = "LookupsUpdater";

    /** SharedPreferences file and keys recording the installed lookups.dat. */
    private static final String PREFS_NAME = "routing_lookups";
    private static final String KEY_INSTALLED_MD5 = "installed_md5";
    private static final String KEY_INSTALLED_VERSION = "installed_version";

    /** Outcomes returned to the caller. */
    public enum Result {
        /** Installed lookups.dat matches the server. Nothing to do. */
        UP_TO_DATE,
        /** A newer lookups.dat was downloaded and installed. */
        UPDATED,
        /** The manifest requires a newer routing engine — nothing fetched. */
        ENGINE_TOO_OLD,
        /** Download or install failed. */
        DOWNLOAD_FAILED,
        /** md5 didn't match after download — the downloaded file is deleted. */
        VERIFY_FAILED,
        /** Couldn't fetch the manifest; no changes made. */
        NO_MANIFEST,
    }

    private final Context context;
    private final RoutingManifest manifest;
    private final File routingDirectory;

    public LookupsUpdater(Context context, RoutingManifest manifest, File routingDirectory) {
        // Only the application context is kept, so a long check does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.manifest = manifest;
        this.routingDirectory = routingDirectory;
    }

    /** Blocking. Call from a background thread. */
    public Result checkAndUpdate() {
        // Network call on this thread. A null snapshot means the manifest couldn't be fetched, and
        // nothing on disk or in prefs is touched.
        RoutingManifest.Snapshot snap = manifest.fetchSync();
        if (snap == null) {
            Log.w(TAG, "No manifest available — keeping current lookups.dat");
            return Result.NO_MANIFEST;
        }
        if (!snap.engineSatisfies()) {
            Log.w(TAG, "Engine too old: app=1.7.8 required=" + snap.engineMin);
            return Result.ENGINE_TOO_OLD;
        }

        File profilesDir = RoutingProfileManager.getProfilesDirectory(routingDirectory);
        File installed = new File(profilesDir, "lookups.dat");

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedMd5 = prefs.getString(KEY_INSTALLED_MD5, null);

        // The md5 of the file already on disk wins over the record: the shipped copy may have
        // replaced the installed file since.
        if (installed.exists()) {
            // Null here means the file couldn't be read. storedMd5 then becomes null, the
            // comparison below fails and a fresh download is attempted.
            String fileMd5 = md5OfFile(installed);
            storedMd5 = fileMd5;
            if (fileMd5 != null) {
                // The record follows the file on disk.
                prefs.edit().putString(KEY_INSTALLED_MD5, storedMd5).apply();
            }
        }

        // A null storedMd5 or a missing file always leads to a download. The comparison ignores
        // case because md5OfFile yields lowercase hex.
        boolean inSync = installed.exists() && snap.lookupsMd5.equalsIgnoreCase(storedMd5);
        if (inSync) return Result.UP_TO_DATE;

        Log.d(TAG, "lookups.dat update available: installed=" + storedMd5 + " → server=" + snap.lookupsMd5);

        // Download to a sibling .tmp file, then rename it over the installed one.
        File tmpFile = new File(profilesDir, "lookups.dat.tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(snap.lookupsUrl).openConnection();
            // 8 s to connect and 15 s per read. Nothing limits the total download time.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "lookups.dat download HTTP " + code + " for " + snap.lookupsUrl);
                return Result.DOWNLOAD_FAILED;
            }
            // FileOutputStream truncates any .tmp left by an earlier run, so bytes are never
            // appended to stale data.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmpFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "lookups.dat download failed: " + e.getMessage());
            // A partial .tmp is removed so it can never be promoted.
            tmpFile.delete();
            return Result.DOWNLOAD_FAILED;
        }

        // Verify the md5 before replacing the live file.
        String downloadedMd5 = md5OfFile(tmpFile);
        if (downloadedMd5 == null || !snap.lookupsMd5.equalsIgnoreCase(downloadedMd5)) {
            Log.w(TAG, "lookups.dat md5 mismatch: expected=" + snap.lookupsMd5 + " got=" + downloadedMd5);
            tmpFile.delete();
            return Result.VERIFY_FAILED;
        }

        // Promote.
        if (!tmpFile.renameTo(installed)) {
            // If the rename fails, fall back to delete+rename.
            installed.delete();
            // If this second rename also fails, no lookups.dat remains. Prefs still hold the old
            // md5, so the next call downloads again.
            if (!tmpFile.renameTo(installed)) {
                Log.e(TAG, "Failed to install lookups.dat");
                tmpFile.delete();
                return Result.DOWNLOAD_FAILED;
            }
        }

        // Cached rd5 files were built against the old lookups; delete them.
        int wiped = wipeRd5Cache();
        Log.d(TAG, "lookups.dat installed (md5=" + downloadedMd5 + "), wiped " + wiped + " stale rd5 files");

        // Also remove any stale lookups.dat left in the adventure profiles directory.
        File adventureLookups = new File(AdventureProfileGenerator.getProfilesDirectory(context), "lookups.dat");
        if (adventureLookups.exists() && !adventureLookups.delete()) {
            Log.w(TAG, "Could not remove stale adventure-profile lookups.dat");
        }

        // Prefs are written only after a successful install. Any earlier failure leaves the old
        // md5 recorded, which makes the next call retry.
        prefs.edit()
             .putString(KEY_INSTALLED_MD5, downloadedMd5)
             .putInt(KEY_INSTALLED_VERSION, snap.lookupsVersion)
             .apply();

        return Result.UPDATED;
    }

    private int wipeRd5Cache() {
        // listFiles returns null when the path is not a directory or can't be read; that counts as
        // zero deleted.
        File[] rd5s = routingDirectory.listFiles((dir, name) -> name.endsWith(".rd5"));
        if (rd5s == null) return 0;
        int n = 0;
        for (File f : rd5s) {
            if (f.delete()) n++;
        }
        return n;
    }

    /**
     * Returns the lowercase 32-char hex md5, or null if the file is missing or unreadable.
     */
    private static String md5OfFile(File f) {
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Negative bytes still give two digits: (byte) -1 formats as "ff".
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
