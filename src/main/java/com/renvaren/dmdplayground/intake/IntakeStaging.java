package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * SAF copier shared by import entry points. Turns a {@code content://}
 * (or {@code file://}) Uri into a plain {@link File} under the app cache so
 * parsers that need a real file work the same whatever the Uri's source.
 *
 * <ul>
 *   <li>bytes are streamed, never loaded whole, and the copy is capped;</li>
 *   <li>staged copies live in {@code cache/intake/}; the caller decides who
 *       deletes them;</li>
 *   <li>{@link #sweepOrphans} reaps anything older than a day left behind.</li>
 * </ul>
 */
public final class IntakeStaging {

    private static final String TAG = "Intake";

    /** Orphan sweep threshold — older than a day means nobody owns it anymore. */
    private static final long ORPHAN_AGE_MS = 24L * 60L * 60L * 1000L;

    /** Stream copies are bounded so a hostile/broken share can't fill storage. */
    private static final long MAX_BYTES = 200L * 1024L * 1024L;
    /**
     * Copy chunk size. It also sets how far past MAX_BYTES the counter can be when the abort check
     * fires.
     */
    private static final int  COPY_BUFFER = 64 * 1024;

    private IntakeStaging() {}

    /** The staging directory (created on demand). Sweeps never run from here by themselves. */
    @NonNull
    public static File cacheDir(@NonNull Context ctx) {
        // The mkdirs result is ignored; the path is returned even if creation failed.
        File dir = new File(ctx.getCacheDir(), "intake");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Library-owned destination for kept roadbooks: {@code Roadbooks/Imported}
     * under the external files dir, or the internal files dir when external
     * storage is unavailable.
     */
    @NonNull
    public static File roadbookImportDir(@NonNull Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted.
        if (base == null) base = ctx.getFilesDir();
        File dir = new File(base, "Roadbooks/Imported");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Best-effort display filename for an Uri: the OpenableColumns name when
     * the provider offers one (any {@code ContentProvider} may return null or
     * throw — never trusted), else the last URI segment. {@code file://}
     * Uris answer their own {@code Uri#getLastPathSegment}. Null for a null Uri.
     */
    @Nullable
    public static String queryDisplayName(@NonNull Context ctx, @Nullable Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) {
                    String name = c.getString(idx);
                    // An empty provider name falls through to the last path segment.
                    if (name != null && !name.isEmpty()) return name;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "queryDisplayName failed for " + uri + ": " + e.getMessage());
        }
        return uri.getLastPathSegment();
    }

    /**
     * Result of a non-destructive head read. The failure reason is preserved
     * when the head could not be read.
     */
    public static final class Peek {
        @NonNull  public final byte[]  head;
        @Nullable public final String  failure;   // non-null → unreadable

        private Peek(@NonNull byte[] head, @Nullable String failure) {
            this.head = head; this.failure = failure;
        }

        public boolean isUnreadable() { return failure != null; }
    }

    /**
     * Reads up to {@code maxBytes} from the head of {@code uri} without
     * copying the whole payload. Never throws.
     */
    @NonNull
    public static Peek peek(@NonNull Context ctx, @NonNull Uri uri, int maxBytes) {
        // The buffer is allocated at maxBytes up front. A negative size throws inside the try and
        // is reported as unreadable, while 0 gives an empty but readable head.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                Log.w(TAG, "peek: openInputStream returned null for " + uri);
                return new Peek(new byte[0], "the file could not be opened");
            }
            byte[] buf = new byte[maxBytes];
            int n = 0;
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            if (n == buf.length) return new Peek(buf, null);
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return new Peek(out, null);
        } catch (Exception e) {
            Log.w(TAG, "peek failed for " + uri + ": " + e);
            // The failure text is class name plus message, so it is never null and isUnreadable()
            // holds.
            return new Peek(new byte[0], e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Stages the payload behind {@code uri} into the cache under a sanitized
     * form of {@code preferredName} (falls back to the Uri's last segment,
     * then a timestamped name). Returns null on any failure.
     */
    @Nullable
    public static File stageToCache(@NonNull Context ctx, @NonNull Uri uri,
                                    @Nullable String preferredName) {
        return stageToDir(ctx, uri, cacheDir(ctx), preferredName);
    }

    /** Stages into an explicit directory. Returns null on any failure. */
    @Nullable
    public static File stageToDir(@NonNull Context ctx, @Nullable Uri uri, @Nullable File dir,
                                  @Nullable String preferredName) {
        if (uri == null || dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "stageToDir: cannot create " + dir.getAbsolutePath());
            return null;
        }
        // The caller's name wins over the Uri segment. If both are null or blank, safeFileName
        // supplies a timestamped name.
        String name = safeFileName(preferredName != null
                ? preferredName : uri.getLastPathSegment());
        File out = new File(dir, name);
        // Staged files with the same sanitized name overwrite each other. If the delete fails,
        // opening the output stream truncates the file anyway.
        if (out.exists()) {
            //noinspection ResultOfMethodCallIgnored
            if (!out.delete()) {
                Log.w(TAG, "stageToDir: could not replace " + out.getAbsolutePath());
            }
        }
        long copied = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                Log.e(TAG, "stageToDir: openInputStream returned null for " + uri);
                return null;
            }
            byte[] buf = new byte[COPY_BUFFER];
            int r;
            while ((r = in.read(buf)) > 0) {
                copied += r;
                // The check runs before the write, so the file never holds more than MAX_BYTES
                // (209,715,200 bytes). One byte over aborts the copy.
                if (copied > MAX_BYTES) {
                    Log.e(TAG, "stageToDir: payload exceeds " + MAX_BYTES + " bytes — aborting");
                    // The stream is closed before the delete so no open handle remains. The
                    // try-with-resources close afterwards has no further effect.
                    os.close();
                    //noinspection ResultOfMethodCallIgnored
                    out.delete();
                    return null;
                }
                os.write(buf, 0, r);
            }
            os.flush();
        } catch (Exception e) {
            Log.e(TAG, "stageToDir failed " + uri + " → " + out.getAbsolutePath(), e);
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            return null;
        }
        // A zero-byte payload counts as a failure and its file is removed.
        if (copied == 0) {
            Log.w(TAG, "stageToDir: empty payload from " + uri);
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            return null;
        }
        Log.i(TAG, "Staged " + copied + " bytes → " + out.getAbsolutePath());
        return out;
    }

    /**
     * Sanitizes an arbitrary display name into a safe single path component:
     * strips any path parts, replaces unsafe characters, keeps the extension,
     * caps length. Never returns empty.
     */
    @NonNull
    public static String safeFileName(@Nullable String raw) {
        String name = (raw == null || raw.trim().isEmpty())
                ? "shared_" + System.currentTimeMillis() : raw.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // Keeps only the last component: "a/b\\c.gpx" becomes "c.gpx". A trailing separator leaves
        // the string whole for the next step to underscore.
        if (slash >= 0 && slash < name.length() - 1) name = name.substring(slash + 1);
        // Only ASCII letters, digits, '.', '_', '-' and space survive, e.g. "Tür.gpx" becomes
        // "T_r.gpx".
        name = name.replaceAll("[^a-zA-Z0-9._\\- ]", "_");
        if (name.length() > 120) {
            int dot = name.lastIndexOf('.');
            // The extension is kept only if it is at most 8 characters including the dot and the
            // dot is not first. The result is then exactly 120 characters.
            String ext = (dot > 0 && name.length() - dot <= 8) ? name.substring(dot) : "";
            name = name.substring(0, 120 - ext.length()) + ext;
        }
        return name;
    }

    /**
     * Lowercased extension with leading dot (e.g. ".kmz"), or empty string
     * when the name has none. A query part after '?' is ignored.
     */
    @NonNull
    public static String extensionOf(@Nullable String rawName) {
        if (rawName == null) return "";
        String name = rawName;
        int q = name.indexOf('?');
        // q > 0, so a leading '?' is not treated as a query.
        if (q > 0) name = name.substring(0, q);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        String ext = name.substring(dot).toLowerCase(Locale.ROOT);
        // Up to 9 characters including the dot, which admits ".geojson" (8).
        return ext.length() <= 9 ? ext : "";
    }

    /** Removes staged files older than a day. */
    public static void sweepOrphans(@NonNull Context ctx) {
        try {
            File dir = cacheDir(ctx);
            File[] entries = dir.listFiles();
            if (entries == null) return;
            // Age is judged by lastModified. Subdirectories are never removed.
            long cutoff = System.currentTimeMillis() - ORPHAN_AGE_MS;
            int removed = 0;
            for (File f : entries) {
                if (f.isFile() && f.lastModified() < cutoff) {
                    if (f.delete()) removed++;
                }
            }
            if (removed > 0) Log.i(TAG, "Swept " + removed + " orphaned staged file(s)");
        } catch (Exception e) {
            Log.w(TAG, "sweepOrphans failed: " + e.getMessage());
        }
    }

    /** Null-safe delete for {@code finally} blocks. */
    public static void discard(@Nullable File file) {
        if (file == null) return;
        try {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (Exception ignored) {
            // staged files are best-effort; the orphan sweep is the backstop
        }
    }
}
