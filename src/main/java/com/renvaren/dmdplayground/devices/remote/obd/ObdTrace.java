/*
 * Keeps an in-memory, timestamped log of OBD commands, replies, read errors and free-form events,
 * recorded between arm() and disarm(). arm() replaces the buffer and stores the start time. Every
 * recording method goes through append(), which drops the line while the buffer is null. disarm()
 * returns the collected text and nulls the buffer, so later calls record nothing until the next
 * arm().
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Transcript recorder for the OBD wire traffic.
 *
 * <p>{@link ObdDebugSession} arms it when an Auto Debug session starts and disarms it when the
 * session ends; {@link #disarm()} hands back everything recorded in between as plain text, one
 * entry per line. While it is disarmed every call is a no-op, so the transport can trace each
 * command and reply without cost in normal use.
 *
 * <p>Entries come from the "ObdIO" thread and from the main thread, so all access is
 * synchronized on the class. Each line starts with the time since {@link #arm()} in
 * milliseconds. CR and LF inside a reply are written as {@code \r} / {@code \n} so one reply
 * stays on one line:
 * <pre>
 *   +   1234 TX  ATZ
 *   +   2010 RX  (776ms) \rELM327 v1.5\r
 *   +   2015 [state] READY
 * </pre>
 */
public final class ObdTrace {

    private ObdTrace() {}

    /**
     * Null while disarmed; append() tests it, so it also serves as the armed flag.
     */
    private static StringBuilder transcript;
    private static long armedAtMs;

    /** Starts a fresh transcript; anything recorded by an earlier session is dropped. */
    public static synchronized void arm() {
        transcript = new StringBuilder();
        armedAtMs = SystemClock.elapsedRealtime();
    }

    /**
     * Stops recording and returns the transcript. Returns an empty string when the trace was not
     * armed, so a second disarm (cancel after finish) gets nothing.
     */
    public static synchronized String disarm() {
        // armedAtMs is left unchanged here; the next arm() overwrites it before any new line can
        // be appended.
        String text = transcript != null ? transcript.toString() : "";
        transcript = null;
        return text;
    }

    /** A free-form event: {@code tag} names the source (connect, state, tx, debug, ...). */
    public static synchronized void event(String tag, String msg) {
        append("[" + tag + "] " + msg);
    }

    /** A command written to the dongle (without the trailing CR). */
    public static synchronized void tx(String cmd) {
        append("TX  " + escape(cmd));
    }

    /** A reply read up to the prompt, with the time the read took. */
    public static synchronized void rx(String resp, long ms) {
        append("RX  (" + ms + "ms) " + escape(resp));
    }

    /** A read that failed or timed out before the prompt, with the time spent waiting. */
    public static synchronized void rxError(String msg, long ms) {
        append("ERR (" + ms + "ms) " + msg);
    }

    /**
     * Called only from the synchronized methods above, so it runs under the class lock and needs
     * none of its own. The offset is padded to seven characters: 1234 ms after arm() gives "+
     * 1234 ". Locale.US keeps the digits ASCII whatever the device language.
     */
    private static void append(String line) {
        if (transcript == null) return;
        transcript.append(String.format(Locale.US, "+%7d ",
                        SystemClock.elapsedRealtime() - armedAtMs))
                .append(line)
                .append('\n');
    }

    private static String escape(String s) {
        // A null command or reply is written as the word null, so a trace call never throws on it.
        if (s == null) return "null";
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }
}
