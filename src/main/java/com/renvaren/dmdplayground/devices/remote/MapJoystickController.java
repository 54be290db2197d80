package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Drives map panning from joystick commands.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Parse incoming joystick commands ({@code "U3"}, {@code "D2L4"}, etc.) into
 *       axis values (-5..+5 on Y and X).</li>
 *   <li>Run a Choreographer frame loop that re-applies the last-known axis values
 *       each frame until a stop, the idle watchdog or a deferred stop ends it.</li>
 *   <li>Read the orientation at pan start and pick the matching pan divisors.</li>
 * </ul>
 *
 * <p>Threading: {@link #processJoy(String, String, long)} may be called from any thread
 * and writes {@code volatile} fields read by the frame loop on the main thread.
 */
public class MapJoystickController {

    private static final String TAG = "MapJoystick";

    /** Scale factors for the pan divisor table. */
    private static final float SCALE_A = 1.02f;
    private static final float SCALE_B = 1.005f;

    /** Indexed [axis][orientation][level-1] where axis: 0=Y(divides height), 1=X(divides width);
     *  orientation: 0=portrait, 1=landscape; level: 0=level1..4=level5. */
    private static final float[][][] PAN_DIVISORS = {
        // Y (vertical) — portrait
        { { 2.012f, 2.04f, 2.0807998f, 2.1216f, 2.142f },
        // Y (vertical) — landscape
          { 2.02f, 2.06f, 2.1216f, 2.1623998f, 2.2032f } },
        // X (horizontal) — portrait
        { { 2.02f, 2.06f, 2.1216f, 2.1623998f, 2.2032f },
        // X (horizontal) — landscape
          { 2.012f, 2.04f, 2.0502f, 2.0904f, 2.1104999f } },
    };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Live state (volatile so any thread can mutate, the frame loop reads) ─────
    private volatile Map vtmMap;
    /** Live joystick axes, -5..+5 per command letter. Zeroed axes = 0. */
    private volatile int joyAxisY = 0;
    private volatile int joyAxisX = 0;
    /**
     * Set before the loop is posted and cleared by every stop path. onFrame reposts itself only
     * while it is true.
     */
    private volatile boolean joyLoopRunning = false;
    /** nanoTime of the most recent {@link #processJoy} call that started or re-armed the loop. */
    private volatile long lastJoyUpdateNanos = 0;
    /** Minimum-run gate: {@link #requestStop} is deferred until
     *  {@link System#nanoTime()} crosses this deadline. 0 = no minimum. */
    private volatile long minRunUntilNanos = 0;
    /** Set by {@link #requestStop} when the gate is in force; the frame loop honours it
     *  on the first frame past {@link #minRunUntilNanos} and stops. */
    private volatile boolean stopAfterMinRun = false;
    /** Watchdog: if we don't see a fresh processJoy() update for this long while the loop
     *  is running, force-stop the loop. Catches the case where a release event is lost. */
    private static final long JOY_IDLE_TIMEOUT_NANOS = 800 * 1_000_000L;
    /** Per-frame tick timing. Time of the previous Choreographer callback (or 0 if idle). */
    private long lastFrameNanos = 0;
    /**
     * lastFrameNanos, frameCount and the timing fields below are touched only on the main thread.
     */
    private int frameCount = 0;
    /**
     * Reused MapPosition passed to {@link Map#setMapPosition(MapPosition)} so no new
     * position object is allocated per frame.
     */
    private final MapPosition reusePos = new MapPosition();

    /** When false, the next frame fires {@link #onPanStart} once. Reset in
     *  {@link #startLoop}. */
    private boolean panStartFired = false;
    /** Set by the host before panning. Fired on the first real pan frame. */
    private Runnable onPanStart;

    // ── Frame-timing instrumentation ─────────────────────────────────────────────────
    // Counts dropped Choreographer frames and the largest frame gap; reset in
    // startLoop() and when the loop stops.
    private long skippedFrames = 0;
    private long maxDtMs = 0;
    // panMap timing in microseconds — total and maximum per pan.
    private long panTimeTotal = 0;
    private long panTimeMax = 0;

    /**
     * Tag naming who drove the most recent {@link #processJoy} call.
     * {@code "untagged"} when the caller passed none.
     */
    private volatile String panSource = "untagged";

    public MapJoystickController(Context context) {
        this.context = context;
    }

    /** Bind the VTM map. Frames are skipped until it is set. */
    public void setVtmMap(Map map) {
        this.vtmMap = map;
    }

    /**
     * Wire a pan-start hook. The first frame of each pan with a live map
     * fires it once.
     */
    public void setOnPanStart(Runnable cb) {
        this.onPanStart = cb;
    }

    /**
     * Instant teardown of any in-flight pan state, including the
     * minimum-run deadline. Safe to call from any thread.
     */
    public void cancelPan() {
        // The running frame loop sees the cleared flag on its next frame and exits without
        // reposting. panSource is left as it was.
        joyLoopRunning = false;
        joyAxisY = 0;
        joyAxisX = 0;
        lastJoyUpdateNanos = 0;
        minRunUntilNanos  = 0;
        stopAfterMinRun   = false;
    }

    /**
     * Minimum-run-aware stop. If no pan is in flight, tears down immediately
     * (== {@link #cancelPan()}). If a pan is in flight and the min-run window
     * hasn't elapsed, marks a deferred stop: the frame loop honours it on the
     * first frame at or past {@link #minRunUntilNanos}.
     *
     * <p>To stop now regardless of pan state, call {@link #cancelPan()} instead.
     */
    public void requestStop() {
        // Not panning, so any leftover deadline is cleared now instead of deferring.
        if (!joyLoopRunning) {
            cancelPan();
            return;
        }
        // A deadline of 0 means no gate, so the stop is immediate.
        if (minRunUntilNanos != 0 && System.nanoTime() < minRunUntilNanos) {
            // Min-run gate is live → defer; next frame past the deadline stops.
            stopAfterMinRun = true;
            return;
        }
        cancelPan();
    }

    /** Accessor for the tag of the last pan source. See {@link #panSource}. */
    public String getPanSource() {
        return panSource;
    }

    /** Convenience: untagged source, no dwell. */
    public void processJoy(String joyStr) {
        processJoy(joyStr, "untagged", 0);
    }

    /** Convenience: panSource-only call, no dwell. */
    public void processJoy(String joyStr, String panSource) {
        processJoy(joyStr, panSource, 0);
    }

    /**
     * Update the joystick state from a command string.
     *
     * <p>{@code minDwellMs} sets a minimum-run deadline: until that many
     * milliseconds have elapsed after this call, {@link #requestStop} only
     * defers the stop. A command with both axes zero stops the loop
     * immediately and clears the deadline. Pass {@code 0} for no minimum.
     *
     * @param joyStr joystick command like {@code "U1"} or {@code "D2L4"}
     * @param panSource tag for who's driving (see {@link #panSource})
     * @param minDwellMs minimum run time in milliseconds, or 0
     */
    public void processJoy(String joyStr, String panSource,
                            long minDwellMs) {
        // Only handle strings that match the joystick grammar: one or two 2-char
        // components, each `[UDLR][1-5]` or `[XY]0`, two components on different axes.
        // Empty / null is dropped silently; any other input gets a `Log.w`.
        if (joyStr == null || joyStr.isEmpty()) return;
        // Rejected examples: "U6", "U12", "L0", and "U1D2" (both components vertical).
        if (!isValidJoystickFormat(joyStr)) {
            Log.w(TAG, "processJoy: rejecting non-joystick string \"" + joyStr + "\"");
            return;
        }
        int axisY = 0;
        int axisX = 0;
        int len = joyStr.length();
        // Each component letter takes the digit after it. U and R are positive, D and L are
        // negative, and X0/Y0 leave their axis at 0. Example: "D2L4" gives Y=-2, X=-4.
        for (int i = 0; i < len; i++) {
            char c = joyStr.charAt(i);
            if ((c == 'U' || c == 'D') && i + 1 < len) {
                int val = joyStr.charAt(i + 1) - '0';
                if (val >= 1 && val <= 5) axisY = (c == 'U') ? val : -val;
            } else if ((c == 'L' || c == 'R') && i + 1 < len) {
                int val = joyStr.charAt(i + 1) - '0';
                if (val >= 1 && val <= 5) axisX = (c == 'L') ? -val : val;
            }
        }

        // This path ignores the dwell gate, so an all-zero command such as "Y0X0" stops at once
        // even inside a min-run window.
        if (axisY == 0 && axisX == 0) {
            // Stop — also clears any in-progress dwell deadline.
            joyLoopRunning = false;
            joyAxisY = 0;
            joyAxisX = 0;
            lastJoyUpdateNanos = 0;
            minRunUntilNanos  = 0;
            stopAfterMinRun   = false;
            return;
        }

        // Only moving commands update the tag; a stop keeps the previous one.
        this.panSource = panSource;
        joyAxisY = axisY;
        joyAxisX = axisX;
        // The watchdog measures from here, so a held stick must be re-sent at least every 800 ms
        // or the pan stops.
        lastJoyUpdateNanos = System.nanoTime();
        // Per-call dwell: arm/re-arm the min-run gate.
        minRunUntilNanos = minDwellMs > 0
                ? lastJoyUpdateNanos + minDwellMs * 1_000_000L
                : 0;
        // A fresh moving command cancels a stop that requestStop deferred.
        stopAfterMinRun  = false;
        if (!joyLoopRunning) {
            joyLoopRunning = true;
            // startLoop runs on the main thread and returns at once if a stop landed before it
            // ran.
            mainHandler.post(this::startLoop);
        }
        // else: loop is already running — next Choreographer frame picks up the new axis values
    }

    private void startLoop() {
        if (!joyLoopRunning) return;
        lastFrameNanos = 0;
        frameCount = 0;
        // First-frame fire for this pan — see field doc.
        panStartFired = false;

        // Orientation is read once per pan.
        Configuration config = context.getResources().getConfiguration();
        // Rotating mid-pan keeps the old divisors until the next pan starts.
        isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        skippedFrames = 0;
        maxDtMs = 0;
        panTimeTotal = 0;
        panTimeMax = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /** True while the Choreographer frame loop is actively panning the map. */
    public boolean isPanning() {
        return joyLoopRunning;
    }

    private boolean isLandscape;

    private final Choreographer.FrameCallback frameCallback = this::onFrame;

    /**
     * frameTimeNanos uses the System.nanoTime() time base, so it can be compared with
     * lastJoyUpdateNanos and minRunUntilNanos.
     */
    private void onFrame(long frameTimeNanos) {
        if (!joyLoopRunning) {
            // Loop was stopped — reset instrumentation and don't reschedule.
            skippedFrames = 0;
            maxDtMs = 0;
            panTimeTotal = 0;
            panTimeMax = 0;
            return;
        }

        // Idle watchdog: no fresh processJoy() update in JOY_IDLE_TIMEOUT_NANOS means we
        // missed a release event. Force-stop.
        long now = frameTimeNanos;
        long lastUpdate = lastJoyUpdateNanos;
        if (lastUpdate != 0 && (now - lastUpdate) > JOY_IDLE_TIMEOUT_NANOS) {
            long idleMs = (now - lastUpdate) / 1_000_000L;
            Log.w(TAG, "Watchdog: no processJoy() update for " + idleMs
                + "ms — force-stopping pan loop (axes Y=" + joyAxisY + " X=" + joyAxisX + ")");
            joyLoopRunning = false;
            joyAxisY = 0;
            joyAxisX = 0;
            lastJoyUpdateNanos = 0;
            // Don't reschedule — onFrame finishes here
            return;
        }

        // Deferred stop: requestStop() landed inside the dwell window earlier and
        // the deadline has now elapsed. Stop before any further pan work.
        if (stopAfterMinRun && now >= minRunUntilNanos) {
            joyLoopRunning = false;
            joyAxisY = 0;
            joyAxisX = 0;
            lastJoyUpdateNanos = 0;
            minRunUntilNanos  = 0;
            stopAfterMinRun   = false;
            // Don't reschedule — onFrame ends here.
            return;
        }

        Map map = vtmMap;
        if (map == null) {
            // With no map yet, the loop keeps polling each frame and the watchdog and stop checks
            // still run. onPanStart waits for the first frame that has a map.
            Choreographer.getInstance().postFrameCallback(frameCallback);
            return;
        }

        // ── First-frame pan-start hook ──────────────────────────────────────
        // Fires once per pan sequence.
        if (!panStartFired) {
            panStartFired = true;
            // Runs on the main thread, before the first pan step of each pan.
            if (onPanStart != null) onPanStart.run();
        }

        // {@code lastFrameNanos} is the previous frame's time — the first frame of a pan
        // uses a synthetic 16ms.
        long nowNanos = now;
        float dt;
        if (lastFrameNanos == 0) {
            dt = 16f;
        } else {
            dt = (nowNanos - lastFrameNanos) / 1_000_000f;
        }
        lastFrameNanos = nowNanos;

        // Frame-timing observability. > 20ms means Choreographer dropped at least one tick.
        if (dt > 20f) {
            skippedFrames++;
            if (dt > maxDtMs) maxDtMs = (long) dt;
            Log.w(TAG, "SKIP frame #" + frameCount + ": dt=" + (int)dt + "ms (expected ~16ms)");
        }
        // Cap dt so a long skip can't launch the pan far off-screen.
        dt = Math.min(dt, 50f);
        // frac scales how far toward the target this frame moves. At 16 ms it is 0.356; at the 50
        // ms cap it is 1.11, just past the target point.
        float frac = dt / 45f;

        int iy = joyAxisY;
        int ix = joyAxisX;
        // Inner panMap timing.
        long panT0 = System.nanoTime();
        // The axes are read once so a command arriving mid-frame cannot change them inside panMap.
        panMap(map, iy, ix, frac);
        long panDt = (System.nanoTime() - panT0) / 1000; // microseconds
        panTimeTotal += panDt;
        if (panDt > panTimeMax) panTimeMax = panDt;
        frameCount++;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Moves the map so that a screen point between the view centre and an edge target becomes the
     * new centre. Example, portrait, h=1000, joyY=3: divisor 2.0808 puts targetY at 480.6 against
     * halfH 500. At frac 0.356, centerY is 493.1, a 6.9 px step toward the top.
     */
    private void panMap(Map map, int joyY, int joyX, float frac) {
        float h = map.getHeight();
        float w = map.getWidth();
        if (h <= 0 || w <= 0) return;

        float halfH = h / 2f;
        float halfW = w / 2f;

        // Target Y position
        float targetY;
        if (joyY < 0) {
            // Down targets the lower half, mirroring up.
            targetY = h - (h / getDivisor(0, -joyY));
        } else if (joyY > 0) {
            targetY = h / getDivisor(0, joyY);
        } else {
            targetY = halfH;
        }

        // Target X position
        float targetX;
        if (joyX < 0) {
            // Left targets the left half; right mirrors it in the right half.
            targetX = w / getDivisor(1, -joyX);
        } else if (joyX > 0) {
            targetX = w - (w / getDivisor(1, joyX));
        } else {
            targetX = halfW;
        }

        // Interpolate between center and target by frac
        float centerX = halfW + (targetX - halfW) * frac;
        float centerY = halfH + (targetY - halfH) * frac;

        // Reset a non-zero map view center before converting the screen point.
        final float[] mapViewCenter = map.viewport().getMapViewCenter();
        if (mapViewCenter[0] != 0f || mapViewCenter[1] != 0f) {
            map.viewport().setMapViewCenter(0f, 0f);
        }

        // Reading the current position first keeps zoom, bearing and tilt, so only the centre is
        // replaced.
        map.getMapPosition(reusePos);
        reusePos.setPosition(map.viewport().fromScreenPoint(centerX, centerY));
        map.setMapPosition(reusePos);
        map.updateMap(true);
    }

    private float getDivisor(int axis, int level) {
        int orientIdx = isLandscape ? 1 : 0;
        // The level is clamped to 1..5, so level 0 uses the first column and 9 the last. The
        // parser only ever passes 1..5.
        int lvlIdx = Math.max(0, Math.min(level - 1, 4));
        return PAN_DIVISORS[axis][orientIdx][lvlIdx];
    }

    /**
     * Same reset as cancelPan. The map and the pan-start hook stay bound.
     */
    public void destroy() {
        joyLoopRunning = false;
        joyAxisY = 0;
        joyAxisX = 0;
        lastJoyUpdateNanos = 0;
        minRunUntilNanos  = 0;
        stopAfterMinRun   = false;
    }

    // ── Format guard ──────────────────────────────────────────────────────────────────

    /**
     * Strict format check for joystick command strings. Accepts one 2-char component,
     * or two adjacent components on different axes (U/D/Y vertical, L/R/X horizontal).
     * A component is {@code U/D/L/R} followed by a digit {@code 1..5}, or {@code X/Y}
     * followed by {@code 0}. Expects a non-null string.
     */
    private static boolean isValidJoystickFormat(String s) {
        int n = s.length();
        // Only lengths 2 and 4 are valid, so a stray extra character rejects the whole command.
        if (n != 2 && n != 4) return false;
        if (!isValidJoystickComponent(s, 0)) return false;
        if (n == 2) return true;
        // 4-char must be two axis pairs on different axes.
        if (!isValidJoystickComponent(s, 2)) return false;
        // "U3X0" passes (vertical then horizontal); "U1D2" and "Y0U2" fail.
        return joystickAxisOf(s.charAt(0)) != joystickAxisOf(s.charAt(2));
    }

    private static boolean isValidJoystickComponent(String s, int offset) {
        char axis = s.charAt(offset);
        char value = s.charAt(offset + 1);
        // X0 / Y0 — accepted as zero-axis components.
        if ((axis == 'X' || axis == 'Y')) return value == '0';
        if (axis != 'U' && axis != 'D' && axis != 'L' && axis != 'R') return false;
        return value >= '1' && value <= '5';
    }

    private static int joystickAxisOf(char c) {
        // Y counts as vertical along with U and D. Everything else, including X, is horizontal.
        return (c == 'U' || c == 'D' || c == 'Y') ? 0 : 1;
    }
}
