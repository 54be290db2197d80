/*
 * Appends timestamped event lines to a file in the app's files directory and mirrors them in a
 * bounded in-memory deque. The writer opens lazily on a log call, rotating first if the file is
 * already over the limit. A write that pushes the file past the limit closes the writer, so the
 * next line rotates. A write error also closes the writer, and the next call reopens it. close()
 * stops file output for good while the tail keeps filling.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Diagnostic event log of group rides and the LoRa link, written by GroupSessionManager.
 *
 * Each event is one line, "yyyy-MM-dd HH:mm:ss.SSS event key=value key=value ...", appended to
 * {@code files/group_diag.log} (moved to {@code group_diag.log.1} once it passes
 * {@link #MAX_FILE_BYTES}). The most recent lines are also kept in memory, so a report can carry
 * the tail ({@link #tailAsString}). Calls come from the main thread and the LoRa TX thread, so
 * every method is synchronized.
 */
public class GroupDiagLog {

    private static final String TAG = "GroupDiagLog";
    private static final String FILE_NAME = "group_diag.log";
    /**
     * 512 * 1024 = 524 288 bytes. Only one rotated file is kept, so the log uses about two files
     * of this size plus one line.
     */
    private static final long MAX_FILE_BYTES = 512 * 1024L;
    private static final int TAIL_LINES = 200;

    private final File file;
    /**
     * The constructor argument is only a capacity hint; log() enforces the 200-line bound.
     */
    private final ArrayDeque<String> tail = new ArrayDeque<>(TAIL_LINES);
    /**
     * SimpleDateFormat keeps mutable state, and it is only used inside the synchronized log().
     */
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;
    private boolean closed = false;

    public GroupDiagLog(Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /**
     * Logs {@code event} with key/value pairs given in turn ({@code "group", id, "sharing", true}).
     * A trailing key without a value is written as {@code key=}. After {@link #close()} lines
     * still go to the in-memory tail but not to the file.
     */
    public synchronized void log(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(timeFormat.format(new Date())).append(' ').append(event);
        if (keyValues != null) {
            // Keys and values are taken in pairs: ("group", 7, "sharing") appends " group=7
            // sharing=".
            for (int i = 0; i < keyValues.length; i += 2) {
                sb.append(' ').append(keyValues[i]).append('=');
                if (i + 1 < keyValues.length) sb.append(keyValues[i + 1]);
            }
        }
        String line = sb.toString();
        // At 200 lines the oldest is dropped before the new one is added.
        if (tail.size() >= TAIL_LINES) tail.removeFirst();
        tail.addLast(line);
        if (closed) return;
        try {
            if (writer == null) {
                // Rotation deletes any earlier .1 file and renames the current file to it, so the
                // writer opened next starts a new file.
                if (file.length() > MAX_FILE_BYTES) {
                    File old = new File(file.getPath() + ".1");
                    if (old.exists()) old.delete();
                    file.renameTo(old);
                }
                // Append mode keeps the lines written before this instance existed.
                writer = new FileWriter(file, true);
            }
            writer.write(line);
            writer.write('\n');
            // Flushed after every line, so the file holds each event as soon as it is logged.
            writer.flush();
            if (file.length() > MAX_FILE_BYTES) {
                // Closing here makes the next line rotate the file and open a fresh one.
                writer.close();
                writer = null;
            }
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e.getMessage());
            // The writer is only closed here, not marked closed, so the next log call tries to
            // reopen the file.
            closeWriter();
        }
    }

    /** The last {@code maxLines} lines logged by this instance, oldest first, one per line. */
    public synchronized String tailAsString(int maxLines) {
        // With 200 lines held and maxLines 50, the first 150 are skipped. maxLines of 0 gives an
        // empty string, and a value larger than the tail returns all of it.
        int skip = Math.max(0, tail.size() - maxLines);
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = tail.iterator();
        for (int i = 0; it.hasNext(); i++) {
            String line = it.next();
            if (i < skip) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /** Closes the log file. */
    public synchronized void close() {
        closed = true;
        closeWriter();
    }

    private void closeWriter() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
