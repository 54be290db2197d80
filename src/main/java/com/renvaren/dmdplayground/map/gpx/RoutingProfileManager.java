package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages BRF routing profiles copied from assets to a Profiles/ directory.
 * 
 * Version-based re-copy: bump PROFILES_VERSION when profiles change.
 */
public class RoutingProfileManager {
    private static final String TAG = "RoutingProfileManager";
    
    // Bump this when BRF profiles are updated in assets/
    private static final String PROFILES_VERSION = "10";
    
    // BRF profile files to copy
    private static final String[] PROFILE_FILES = {
        "match-any.brf",
        "gpx-match-any.brf",
        "gpx-match-track.brf",
        "road-fast.brf",
        "road-fun.brf",
        "offroad.brf",
        "offroad-easy.brf",
        "offroad-medium.brf",
        "offroad-hard.brf"
    };
    
    /**
     * The marker holds PROFILES_VERSION on its first line. Only an exact match with the constant
     * skips the copy.
     */
    private static final String VERSION_FILE = ".version";
    
    // Lookup tables for BRF profiles
    private static final String LOOKUPS_FILE = "lookups.dat";
    
    /**
     * Get the Profiles directory, creating it if missing.
     * 
     * @param externalDir Base directory
     * @return File pointing to /externalDir/Profiles/
     */
    public static File getProfilesDirectory(File externalDir) {
        File profilesDir = new File(externalDir, "Profiles");
        if (!profilesDir.exists()) {
            profilesDir.mkdirs();
        }
        return profilesDir;
    }
    
    /**
     * Copy all BRF profiles if needed (version changed or files missing).
     * 
     * @param context Application context
     * @param externalDir Base directory
     */
    public static void copyProfilesIfNeeded(Context context, File externalDir) {
        File profilesDir = getProfilesDirectory(externalDir);
        File versionFile = new File(profilesDir, VERSION_FILE);
        
        // Check if profiles are already up-to-date
        if (versionFile.exists()) {
            // readVersion returns null for an empty or unreadable marker. equals then fails and
            // everything is copied again.
            String currentVersion = readVersion(versionFile);
            // A matching version is not enough. A missing or zero-length profile or lookups.dat
            // also forces a full re-copy, which repairs files deleted or truncated since the last
            // run.
            if (PROFILES_VERSION.equals(currentVersion) && validateProfiles(profilesDir)) {
                return; // All good, no need to re-copy
            }
        }
        
        Log.d(TAG, "Copying BRF profiles version: " + PROFILES_VERSION);
        copyAllProfiles(context, profilesDir);
        copyLookups(context, profilesDir);
        // The marker is written only after both copy steps. If the process stops mid-copy, the old
        // marker (or none) remains and the next call copies again. Copy failures are only logged,
        // so the marker is written even then. validateProfiles sees the resulting missing or empty
        // files on the next call.
        writeVersion(versionFile, PROFILES_VERSION);
    }
    
    /**
     * Force re-copy of all profiles.
     * 
     * @param context Application context
     * @param externalDir Base directory
     */
    public static void forceRefreshProfiles(Context context, File externalDir) {
        File profilesDir = getProfilesDirectory(externalDir);
        // Unlike copyProfilesIfNeeded, this copies even when files are current and leaves .version
        // untouched.
        copyAllProfiles(context, profilesDir);
        copyLookups(context, profilesDir);
    }
    
    /**
     * Copy all BRF profile files from assets to profiles directory.
     */
    private static void copyAllProfiles(Context context, File profilesDir) {
        AssetManager assetManager = context.getAssets();
        
        // Each file is copied on its own. A failure is logged and the loop moves on, so one
        // missing asset does not stop the rest.
        for (String profileFile : PROFILE_FILES) {
            File targetFile = new File(profilesDir, profileFile);
            
            if (targetFile.exists()) {
                targetFile.delete();
            }
            
            // Streamed in 4 KB chunks. read returns -1 only at end of stream, and only the bytes
            // actually read are written.
            try (InputStream in = assetManager.open(profileFile);
                 OutputStream out = new FileOutputStream(targetFile)) {
                
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                
                Log.d(TAG, "Copied profile: " + profileFile);
            } catch (Exception e) {
                Log.e(TAG, "Failed to copy profile " + profileFile + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Copy lookups.dat alongside profiles.
     */
    private static void copyLookups(Context context, File profilesDir) {
        File targetFile = new File(profilesDir, LOOKUPS_FILE);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try (InputStream in = context.getAssets().open(LOOKUPS_FILE);
             OutputStream out = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            Log.d(TAG, "Copied lookups.dat");
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy lookups.dat: " + e.getMessage());
        }
    }
    
    /**
     * Validate that all BRF profiles are present and non-empty.
     */
    private static boolean validateProfiles(File profilesDir) {
        for (String profileFile : PROFILE_FILES) {
            File file = new File(profilesDir, profileFile);
            if (!file.exists() || file.length() == 0) {
                return false;
            }
        }
        // Also check lookups.dat
        File lookups = new File(profilesDir, LOOKUPS_FILE);
        if (!lookups.exists() || lookups.length() == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Read stored version string.
     */
    private static String readVersion(File versionFile) {
        try (BufferedReader reader = new BufferedReader(
                new FileReader(versionFile))) {
            // Only the first line is compared, without its line terminator. Extra spaces make it
            // differ from PROFILES_VERSION.
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Write version string to file.
     */
    private static void writeVersion(File versionFile, String version) {
        try (BufferedWriter writer = new BufferedWriter(
                new FileWriter(versionFile))) {
            // Written without a newline; readVersion reads it back as a single line.
            writer.write(version);
        } catch (Exception e) {
            Log.w(TAG, "Failed to write version file: " + e.getMessage());
        }
    }
}
