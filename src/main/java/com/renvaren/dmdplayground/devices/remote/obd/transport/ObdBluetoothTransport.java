package com.renvaren.dmdplayground.devices.remote.obd.transport;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvaren.dmdplayground.devices.remote.obd.ObdTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Owns the single classic-Bluetooth RFCOMM (SPP) connection to an OBD-II dongle.
 *
 * All blocking Bluetooth IO runs on a dedicated background thread ({@code ObdIO});
 * callers post work via {@link #postIo(Runnable)} or call the write/read methods.
 * Lifecycle state is delivered to the registered {@link ObdConnectionListener}
 * on the main thread.
 *
 * Connection sequence: SPP UUID {@code 00001101-0000-1000-8000-00805F9B34FB},
 * secure socket first, insecure fallback.
 *
 * {@link BluetoothSocket} access is wrapped defensively because Bluetooth
 * calls can throw SecurityException depending on permission state.
 */
public final class ObdBluetoothTransport {

    private static final String TAG = "ObdTransport";

    /** Prompt character the dongle emits when it is ready for the next command. */
    public static final char PROMPT = '>';

    // Standard Bluetooth Serial Port Profile UUID.
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The application context is kept so the transport never holds on to the Activity or Service
     * that created it.
     */
    private final Context appContext;
    /**
     * Listener callbacks are posted here, so they always arrive on the main thread whatever thread
     * changed the state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by connect(), and recreated when close() has nulled it or its looper has
     * died. All socket IO then runs in posting order on this one thread.
     */
    private HandlerThread ioThread;
    private Handler io;

    // Connection state. Published and cleared under the instance lock.
    private volatile BluetoothSocket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile boolean closed;
    /**
     * Zero means no IO has happened yet; msSinceLastIo() turns that into Long.MAX_VALUE. It is set
     * when the streams are published and after each read that reaches the prompt.
     */
    private volatile long lastIoAtMs;
    private volatile long stateChangedAtMs = SystemClock.elapsedRealtime();

    /**
     * The reader timed out without seeing the prompt, so the adapter may still
     * be streaming a late response. Nothing may be written until the stream is
     * drained to the prompt, or the leftover bytes would be read as the answer
     * to the next command.
     */
    private volatile boolean stalePending;

    // Quiet period used when draining a stale stream, and its total budget.
    private static final long RESYNC_QUIET_MS = 300L;
    /**
     * A silent adapter ends the drain after about 300 ms. A stream that keeps sending without a
     * prompt holds the next write back for at most 2000 ms.
     */
    private static final long RESYNC_MAX_MS = 2000L;

    // Extra wait granted once when the dongle has announced "SEARCHING".
    static final int SEARCH_GRACE_MS = 12000;

    /**
     * Guarded by the instance lock. Both connect() and close() increment it.
     */
    private int activeGen;
    private ObdConnectionListener listener;
    private ObdConnectionListener.State state =
            ObdConnectionListener.State.IDLE;

    public ObdBluetoothTransport(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setListener(ObdConnectionListener listener) {
        this.listener = listener;
    }

    public ObdConnectionListener.State getState() {
        return state;
    }

    // ---------------------------------------------------------------------
    // Connect / disconnect
    // ---------------------------------------------------------------------

    /**
     * Starts connecting to the given MAC address asynchronously. The result is
     * reported through {@link ObdConnectionListener#onStateChanged}.
     */
    public void connect(String macAddress) {
        // Diagnostic only. The decision below is made by hasConnectPermission(), which passes
        // unconditionally below API 31.
        Log.d(TAG, "connect(" + macAddress + ") entered — sdk=" + Build.VERSION.SDK_INT);
        Log.d(TAG, "checkSelfPermission BLUETOOTH_CONNECT = " +
                (ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));

        if (!hasConnectPermission()) {
            Log.w(TAG, "connect(" + macAddress + ") blocked — BLUETOOTH_CONNECT not granted");
            ObdTrace.event("connect", "blocked — BLUETOOTH_CONNECT not granted");
            // No thread is started and the generation is unchanged. Only the state is reported.
            setState(ObdConnectionListener.State.ERROR,
                    "Bluetooth permission not granted");
            return;
        }

        ObdTrace.event("connect", "connect(" + macAddress + ") sdk=" + Build.VERSION.SDK_INT);

        final Handler io;
        final int gen;
        synchronized (this) {
            // The thread is reused while it is alive, so a new connect task queues behind any
            // teardown that is still pending from an earlier close().
            if (this.io == null || ioThread == null || !ioThread.isAlive()) {
                ioThread = new HandlerThread("ObdIO");
                ioThread.start();
                this.io = new Handler(ioThread.getLooper());
            }
            io = this.io;
            // Every connect() opens a new generation. A thread whose generation
            // no longer matches is stale and must never touch the connection.
            gen = ++activeGen;
        }
        // This is written outside the lock. A close() that lands after this point still bumps the
        // generation and cancels this attempt.
        closed = false;
        // CONNECTING is reported on the caller's thread before any Bluetooth call runs.
        setState(ObdConnectionListener.State.CONNECTING, null);

        io.post(() -> {
            try {
                // Release any previous connection BEFORE opening a new socket,
                // so a leftover socket cannot keep holding the dongle's channel.
                BluetoothSocket stale;
                synchronized (this) {
                    // A connect that was closed or overtaken before it ran
                    // must not open a socket.
                    if (closed || gen != activeGen) return;
                    stale = socket;
                    socket = null;
                    in = null;
                    out = null;
                }
                if (stale != null) {
                    Log.d(TAG, "IO: closing stale socket from previous generation");
                    ObdTrace.event("connect", "closing stale previous-generation socket");
                    safeClose(stale);
                }

                Log.d(TAG, "IO: getDefaultAdapter");
                // Returns null on hardware without Bluetooth.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) { fail("Bluetooth not available"); return; }
                Log.d(TAG, "IO: isEnabled");
                if (!adapter.isEnabled()) { fail("Bluetooth is off"); return; }

                // cancelDiscovery() is opportunistic — wrapped so a missing
                // BLUETOOTH_SCAN permission never aborts the connect attempt.
                Log.d(TAG, "IO: cancelDiscovery (opportunistic)");
                try {
                    if (adapter.isDiscovering()) adapter.cancelDiscovery();
                } catch (SecurityException e) {
                    Log.d(TAG, "Skipping cancelDiscovery — BLUETOOTH_SCAN not granted");
                }

                Log.d(TAG, "IO: getRemoteDevice " + macAddress);
                // A malformed address throws IllegalArgumentException. It reaches the Throwable
                // handler below and ends as an ERROR state.
                BluetoothDevice device = adapter.getRemoteDevice(macAddress);

                // Reading the device name is itself a permission-checked call,
                // so it is logged separately to show where a failure happens.
                Log.d(TAG, "IO: device.getName()");
                Log.d(TAG, "connect(" + macAddress + ") → device=" + device.getName());

                BluetoothSocket s = null;
                try {
                    // connect() blocks the IO thread until the link is up or fails. Nothing else
                    // posted to the IO thread runs in the meantime.
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    Log.d(TAG, "Secure RFComm socket created, connecting…");
                    s.connect();
                    Log.d(TAG, "Secure connect OK");
                    ObdTrace.event("connect", "secure RFComm OK");
                } catch (IOException e) {
                    Log.w(TAG, "Secure connect failed: " + e.getMessage() + " — retrying insecure");
                    ObdTrace.event("connect", "secure RFComm failed: " + e.getMessage() + " — retrying insecure");
                    // The failed secure socket is released before the insecure attempt, so at most
                    // one socket is ever open to the dongle.
                    safeClose(s);
                    s = null;
                    try {
                        s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        Log.d(TAG, "Insecure RFComm socket created, connecting…");
                        s.connect();
                        Log.d(TAG, "Insecure connect OK");
                        ObdTrace.event("connect", "insecure RFComm OK");
                    } catch (IOException e2) {
                        safeClose(s);
                        s = null;
                        ObdTrace.event("connect", "insecure RFComm failed: " + e2.getMessage());
                        // Both failure messages go into the ERROR detail.
                        fail("Connect failed: secure=" + e.getMessage() + " insecure=" + e2.getMessage());
                        return;
                    }
                }

                // close() may have run while connect() was blocked above. It
                // cannot see this still-unpublished socket, so it is closed here.
                if (closed) { safeClose(s); return; }

                // Validate the generation AND publish the streams in one step,
                // so a thread that has been overtaken can never expose its
                // socket.
                synchronized (this) {
                    if (closed || gen != activeGen) { safeClose(s); return; }
                    // The socket and both streams are published under the lock, so snapshot
                    // readers see either all of them or none.
                    socket = s;
                    in = s.getInputStream();
                    // A new socket starts with a clean stream.
                    stalePending = false;
                    out = s.getOutputStream();
                    // Seeding the time here makes msSinceLastIo() count from the moment of
                    // connection instead of reporting "never".
                    lastIoAtMs = SystemClock.elapsedRealtime();
                }
                // INITIALIZING means only that the socket is open. READY is reached only through
                // notifyReady().
                setState(ObdConnectionListener.State.INITIALIZING, null);
            } catch (SecurityException se) {
                // Full stack trace so we can see exactly which call threw
                Log.w(TAG, "SecurityException during connect — details follow", se);
                // Also print only the Bluetooth-related frames for a clean log line
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement el : se.getStackTrace()) {
                    if (el.getClassName().startsWith("android.bluetooth")
                            || el.getClassName().startsWith("ObdTransport")
                            || el.getClassName().startsWith("com.renvaren")) {
                        sb.append("  at ").append(el).append('\n');
                    }
                }
                Log.w(TAG, "Relevant frames:\n" + sb);
                fail("BT SecurityException: " + se.getMessage());
            } catch (Throwable t) {
                Log.w(TAG, "Connect error: " + t.getClass().getSimpleName()
                        + " — " + t.getMessage(), t);
                fail("Connect error: " + t.getMessage());
            }
        });
    }

    /** Closes the connection and stops the IO thread. Safe to call repeatedly. */
    public void close() {
        close(false);
    }

    /**
     * Closes the connection.
     *
     * @param sleepDongle when true, sends {@code AT PC} (protocol close) and
     *     {@code AT LP} (low-power sleep) before tearing the socket down.
     */
    public void close(final boolean sleepDongle) {
        ObdTrace.event("close", "close(sleepDongle=" + sleepDongle + ")");
        // Set first and outside the lock. Reads and drains poll this flag, and a connect blocked
        // in s.connect() checks it once the call returns.
        closed = true;

        final Handler io;
        final HandlerThread ioThread;
        final BluetoothSocket socket;
        final OutputStream out;
        final int closeGen;
        synchronized (this) {
            io = this.io;
            ioThread = this.ioThread;
            socket = this.socket;
            out = this.out;
            // Bump the generation so an in-flight connect thread knows it has
            // been cancelled, then drop the streams. stalePending is not
            // cleared here.
            closeGen = ++activeGen;
            this.socket = null;
            this.in = null;
            this.out = null;
        }
        if (io != null) {
            // Teardown runs on the IO thread after any work already queued there. A read in
            // progress throws "Transport closed" at its next poll because closed is already set.
            io.post(() -> {
                if (sleepDongle && out != null) {
                    try {
                        // These go straight to the captured stream, bypassing write(), so there is
                        // no resync and no tx trace. Each command gets a 100 ms gap before the
                        // next step.
                        out.write("AT PC\r".getBytes());
                        out.flush();
                        try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        out.write("AT LP\r".getBytes());
                        out.flush();
                        try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    } catch (IOException ignored) {
                        // Dongle may already be gone — best effort.
                    }
                }
                // The socket is closed only after the sleep commands, so they have a chance to go
                // out.
                safeClose(socket);
                synchronized (this) {
                    // A connect() issued after this close now owns the thread and the state.
                    if (closeGen != activeGen) return;
                    this.io = null;
                    this.ioThread = null;
                    setState(ObdConnectionListener.State.DISCONNECTED, null);
                }
                // quitSafely() lets messages that are already due finish first. The next connect()
                // builds a fresh thread.
                if (ioThread != null) ioThread.quitSafely();
            });
        } else {
            // With no IO thread, no connect has run since the last close, so no socket can exist
            // to tear down.
            setState(ObdConnectionListener.State.DISCONNECTED, null);
        }
    }

    /** Posts work onto the IO thread. No-op once closed. */
    public void postIo(Runnable r) {
        // Once closed, the runnable is silently dropped.
        final Handler h;
        synchronized (this) { h = io; }
        if (h != null && !closed) h.post(r);
    }

    // ---------------------------------------------------------------------
    // Write / read
    // (Call these only from the IO thread.)
    // ---------------------------------------------------------------------

    /**
     * Discards a stranded response stream before any new command is written,
     * if a previous read timed out without seeing the prompt.
     */
    private void resyncBeforeWrite() throws IOException {
        if (!stalePending) return;

        final InputStream stream;
        synchronized (this) {
            stream = in;
        }
        // Without a stream there is nothing to drain. Clearing the flag is harmless because
        // publishing a new socket clears it as well.
        if (stream == null) { stalePending = false; return; }

        long start = SystemClock.elapsedRealtime();
        // Passing closed as the cancellation check makes close() end the drain within one poll.
        PromptResync.Result r = PromptResync.drain(
                stream, () -> closed,
                RESYNC_MAX_MS, RESYNC_QUIET_MS);
        // A stream that never settled stays marked for the next write.
        stalePending = !r.settled();

        String detail = "discarded " + r.discarded + "B after a timed-out read, prompt "
                + (r.promptSeen ? "consumed"
                : (r.discarded == 0 ? "never came (adapter silent)" : "still missing"))
                + ", " + (SystemClock.elapsedRealtime() - start) + "ms";
        ObdTrace.event("resync", detail);
        Log.i("ObdBluetoothTransport", "resync: " + detail);
    }

    /**
     * Writes a command followed by a carriage return.
     * Serialized so concurrent writers cannot interleave on the shared
     * output stream.
     */
    public synchronized void write(String command) throws IOException {
        // Callers hold the instance lock for the whole write, including the resync drain. close()
        // and fail() therefore wait up to RESYNC_MAX_MS for a drain to finish.
        if (out == null) {
            ObdTrace.event("tx", "write dropped (not connected): " + command);
            throw new IOException("Not connected");
        }
        // The drain must finish before writing, so the next readUntilPrompt() starts at a command
        // boundary.
        resyncBeforeWrite();
        try {
            byte[] payload = (command + "\r").getBytes();
            out.write(payload);
            out.flush();
            ObdTrace.tx(command);
        } catch (IOException e) {
            ObdTrace.event("tx", "write failed: " + command + " — " + e.getMessage());
            // The state is already ERROR and the streams are nulled when the caller receives the
            // exception.
            escalateDeadLink(e);
            throw e;
        }
    }

    /**
     * Writes raw bytes with no CR appended.
     */
    public synchronized void writeRaw(String bytes) throws IOException {
        // Unlike write(), no resync runs first and no CR is added.
        if (out == null) throw new IOException("Not connected");
        try {
            out.write(bytes.getBytes());
            out.flush();
            ObdTrace.event("tx", "raw bytes: \"" + bytes + "\"");
        } catch (IOException e) {
            escalateDeadLink(e);
            throw e;
        }
    }

    /**
     * A socket IOException means the link is dead: tear it down and report the
     * error right away. No-op when the transport was already closed deliberately.
     */
    private void escalateDeadLink(IOException e) {
        // IO errors caused by a deliberate close() must not turn DISCONNECTED into ERROR.
        if (closed) return;
        fail("Link lost: " + e.getMessage());
    }

    /**
     * Reads bytes until the {@code >} prompt arrives or the timeout elapses.
     *
     * @param timeoutMs maximum time to wait for the prompt
     * @return the response text with the prompt stripped (may be empty for a
     *         bare prompt)
     * @throws IOException if the stream ends, errors, or times out
     */
    public String readUntilPrompt(int timeoutMs) throws IOException {
        timeoutMs = applyDebugStall(timeoutMs);
        long t0 = SystemClock.elapsedRealtime();
        try {
            String r = readUntilPromptInner(timeoutMs);
            // Only reads that reach the prompt refresh the last-IO time. Timeouts and errors leave
            // it unchanged.
            lastIoAtMs = SystemClock.elapsedRealtime();
            ObdTrace.rx(r, lastIoAtMs - t0);
            return r;
        } catch (IOException e) {
            ObdTrace.rxError(e.getMessage(), SystemClock.elapsedRealtime() - t0);
            throw e;
        }
    }

    private String readUntilPromptInner(int timeoutMs) throws IOException {
        final InputStream stream;
        synchronized (this) {
            stream = in;
        }
        if (stream == null) throw new IOException("Not connected");

        StringBuilder sb = new StringBuilder(64);
        long deadline = System.currentTimeMillis() + timeoutMs;
        // One extension per call: a dongle that announced "SEARCHING" gets
        // extra time to finish; a silent dongle still times out on schedule.
        boolean extended = false;
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                // The grace applies only if "SEARCHING" has already arrived, and only once per
                // call. For example, a 5000 ms timeout can stretch to 17000 ms in total.
                if (extended || sb.indexOf("SEARCHING") < 0) break;
                deadline = System.currentTimeMillis() + SEARCH_GRACE_MS;
                extended = true;
            }
            // Checked on every pass, so close() ends the read within about one 4 ms poll.
            if (closed) throw new IOException("Transport closed");

            // Polling available() instead of blocking in read() keeps the deadline and the closed
            // flag checked.
            if (stream.available() > 0) {
                int b = stream.read();
                if (b < 0) throw new IOException("EOF");
                // Each byte becomes one char with no charset decoding. Only ASCII replies come
                // through readable.
                char c = (char) b;
                // The prompt is not returned. Bytes after it stay in the stream for the next read.
                if (c == PROMPT) {
                    return sb.toString();
                }
                sb.append(c);
            } else {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
            }
        }
        // Timed out with no prompt — the stream may still hold a straggler
        // that must be drained before anything else is written.
        stalePending = true;
        // Distinguish a silent adapter from a reply that was cut off.
        if (sb.length() == 0) {
            throw new IOException("Read timeout after " + timeoutMs + "ms (no bytes received)");
        }
        // Expose what actually arrived.
        String got = sb.length() > 96 ? sb.substring(0, 96) + "…" : sb.toString();
        throw new IOException("Read timeout after " + timeoutMs + "ms — got " + sb.length()
                + "B without prompt: \"" + got.replace("\r", "\\r").replace("\n", "\\n") + "\"");
    }

    private int applyDebugStall(int timeoutMs) {
        return timeoutMs;
    }

    private static final String DEBUG_STALL_FILE = "obd_stall_once";

    /**
     * Captures raw bytes for monitoring — everything that arrives for
     * {@code durationMs}, up to {@code maxBytes}, with no prompt detection and
     * no command framing. Bytes read here do not update the last-IO time.
     *
     * The returned string may contain embedded '>' characters; it is the raw
     * output as received.
     */
    public String readRawForMillis(int durationMs, int maxBytes) throws IOException {
        final InputStream stream;
        synchronized (this) {
            stream = in;
        }
        if (stream == null) throw new IOException("Not connected");

        // The initial capacity is capped so a large maxBytes does not preallocate a huge buffer.
        StringBuilder sb = new StringBuilder(Math.min(maxBytes, 8192));
        long deadline = System.currentTimeMillis() + durationMs;
        // Ends on duration, byte cap, close, EOF or interrupt. None of these throw; whatever was
        // captured so far is returned.
        while (System.currentTimeMillis() < deadline && sb.length() < maxBytes) {
            if (closed) break;
            if (stream.available() > 0) {
                int b = stream.read();
                if (b < 0) break;
                sb.append((char) b);
            } else {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        ObdTrace.event("monitor", "raw capture ended: " + sb.length() + " bytes"
                + (sb.length() >= maxBytes ? " (byte cap hit)" : ""));
        return sb.toString();
    }

    public synchronized boolean isConnected() {
        // Synchronized so both streams are read together against a concurrent publish or teardown.
        return !closed && in != null && out != null;
    }

    /** Milliseconds since the last successful read (Long.MAX_VALUE if never). */
    public long msSinceLastIo() {
        long t = lastIoAtMs;
        // Example: a read that finished 1500 ms ago returns 1500.
        return t == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - t;
    }

    /** Milliseconds spent in the current lifecycle state. */
    public long msInCurrentState() {
        return SystemClock.elapsedRealtime() - stateChangedAtMs;
    }

    public void notifyReady() {
        setState(ObdConnectionListener.State.READY, null);
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private void setState(ObdConnectionListener.State newState, String detail) {
        // A repeat of the same state is dropped only when it has no detail. An error reason is
        // always delivered, even when repeated.
        if (state == newState && detail == null) return;
        Log.d(TAG, "state → " + newState + (detail != null ? " (" + detail + ")" : ""));
        ObdTrace.event("state", newState + (detail != null ? " (" + detail + ")" : ""));
        state = newState;
        stateChangedAtMs = SystemClock.elapsedRealtime();
        final ObdConnectionListener l = listener;
        if (l != null) {
            // The state and its timestamp change on the caller's thread. The listener receives the
            // values captured here.
            mainHandler.post(() -> l.onStateChanged(newState, detail));
        }
    }

    private void fail(String reason) {
        Log.w(TAG, reason);
        // Tear the connection down under the lock, same as close().
        synchronized (this) {
            // Unlike close(), the IO thread keeps running and neither the generation nor the
            // closed flag changes, so a later connect() reuses the thread.
            safeClose(socket);
            socket = null;
            in = null;
            out = null;
        }
        setState(ObdConnectionListener.State.ERROR, reason);
    }

    /**
     * Closes a socket (and its streams) without risking an exception.
     */
    private static void safeClose(BluetoothSocket s) {
        if (s == null) return;
        try {
            // Each stream is closed before the socket, and each step runs on its own so one
            // failure does not skip the others.
            InputStream i = s.getInputStream();
            if (i != null) i.close();
        } catch (IOException ignored) { }
        try {
            OutputStream o = s.getOutputStream();
            if (o != null) o.close();
        } catch (IOException ignored) { }
        try {
            s.close();
        } catch (IOException ignored) { }
    }

    private boolean hasConnectPermission() {
        // BLUETOOTH_CONNECT exists as a runtime permission only from API 31 (S).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}
