/*
 * Generates synthetic sensor values ten times a second on its own HandlerThread and sends them as
 * ACTION_SENSOR broadcasts limited to this app, so BMWSensorReceiver handles them like external
 * data. start creates the thread and posts tick, which calls step to advance the phase machine and
 * update snapshot, then broadcast to send every field, then reposts itself. stop removes the
 * pending tick and quits the thread. enterPhase sets each phase's target RPM and random duration;
 * step eases RPM toward the target and derives throttle and gear from it.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * BMWSensorSimulator
 * Broadcasts fake BMW sensor intents on a background thread so they arrive
 * on the receiver's receiverHandler like real sensor data.
 *
 * Uses a simple phase-based state machine to produce smooth, realistic values:
 *
 *   IDLE   → low RPM
 *   ACCEL  → RPM climbs, TPS opens up
 *   CRUISE → RPM holds steady, small random noise
 *   DECEL  → RPM falls back
 *   STOP   → RPM decays to 0, brief pause then new IDLE
 *
 * Transitions are randomised so the demo looks natural.
 */
public class BMWSensorSimulator {

    private static final long TICK_INTERVAL_MS = 100; // 10 Hz

    // ── State ──────────────────────────────────────────────────────────────────
    private enum Phase { IDLE, ACCEL, CRUISE, DECEL, STOP }
    private Phase phase = Phase.IDLE;
    private long  phaseStartMs;
    /**
     * step compares time in phase against this, so transitions land on the first tick after it
     * expires, rounding phase length up to the 100 ms grid.
     */
    private long  phaseDurationMs;
    private int   targetRpm   = 1100;
    private float cruiseFactor = 0.5f;  // location in RPM window during cruise

    // ── Live values ────────────────────────────────────────────────────────────
    private final BMWSensorReceiver.BMWSensorData snapshot = new BMWSensorReceiver.BMWSensorData();

    // ── Threading ──────────────────────────────────────────────────────────────
    private HandlerThread thread;
    private Handler       handler;
    /**
     * Volatile because start and stop may run on another thread while tick reads it on the
     * simulator thread.
     */
    private volatile boolean running;

    /**
     * Application context is kept so the simulator never holds a shorter-lived context.
     */
    private final Context appContext;

    // ── Constructor ────────────────────────────────────────────────────────────
    public BMWSensorSimulator(Context context) {
        this.appContext = context.getApplicationContext();
        // Starts with a cold engine and tire pressures inside the ranges step clamps them to
        // (front 1.8–2.6, rear 2.0–2.7).
        snapshot.rpm        = 0;
        snapshot.gear       = 0;
        snapshot.engineTemp = 22;
        snapshot.ambTemp    = 20;
        snapshot.tbPosition = 0;
        snapshot.tpmsFront  = 2.20f;
        snapshot.tpmsRear   = 2.40f;
    }

    // ── Public API ─────────────────────────────────────────────────────────────
    public boolean isRunning() { return running; }

    /**
     * Synchronized with stop so start and stop called from different threads cannot interleave
     * thread setup and teardown.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread  = new HandlerThread("BMWSensorSimulator");
        thread.start();
        handler = new Handler(thread.getLooper());
        phaseStartMs = System.currentTimeMillis();
        enterPhase(Phase.IDLE);
        handler.post(tick);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        if (handler != null) handler.removeCallbacks(tick);
        if (thread  != null) { thread.quitSafely(); thread = null; handler = null; }
    }

    // ── Tick ───────────────────────────────────────────────────────────────────
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;

            step();
            broadcast();

            // Reposting after the work chains ticks at 100 ms plus the time step and broadcast
            // take.
            if (handler != null) handler.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    // ── Broadcast helper ───────────────────────────────────────────────────────
    private void broadcast() {
        Intent i = new Intent(BMWSensorReceiver.ACTION_SENSOR);
        // setPackage limits delivery to this app's own receivers.
        i.setPackage(appContext.getPackageName());
        i.putExtra("rpm",         snapshot.rpm);
        i.putExtra("gear",        snapshot.gear);
        i.putExtra("engine_temp", snapshot.engineTemp);
        i.putExtra("amb_temp",    snapshot.ambTemp);
        i.putExtra("tb_position", snapshot.tbPosition);
        i.putExtra("tpms_front",  snapshot.tpmsFront);
        i.putExtra("tpms_rear",   snapshot.tpmsRear);
        appContext.sendBroadcast(i);
    }

    // ── State machine ──────────────────────────────────────────────────────────
    private void enterPhase(Phase p) {
        phase        = p;
        phaseStartMs = System.currentTimeMillis();

        switch (p) {
            case IDLE:
                // rand includes both ends, so idle targets 1020–1180 RPM.
                targetRpm         = rand(-80, 80) + 1100;
                phaseDurationMs   = rand(1500, 3000);
                break;
            case ACCEL:
                targetRpm         = rand(-500, 500) + 10000;
                phaseDurationMs   = rand(4000, 7000);
                break;
            case CRUISE:
                cruiseFactor      = 0.35f + (float)(Math.random()) * 0.35f;
                // cruiseFactor spans 0.35–0.70, giving targets of about 4475 to 7450 RPM.
                targetRpm         = (int)(1500 + cruiseFactor * 8500);
                phaseDurationMs   = rand(4000, 10000);
                break;
            case DECEL:
                targetRpm         = rand(-500, 500) + 2500;
                phaseDurationMs   = rand(0, 2000) + 2500;
                break;
            case STOP:
                targetRpm         = 0;
                phaseDurationMs   = rand(1500, 2500);
                break;
        }
    }

    private void step() {
        long elapsed = System.currentTimeMillis() - phaseStartMs;

        // ── RPM — smooth lerp toward target + noise ──
        int  delta = targetRpm - snapshot.rpm;
        // Larger gaps close in smaller fractions; from 0 toward 10000 the first step is 1666, at
        // 8500 it is 375, and integer division makes it 0 once within 1 RPM.
        int  step  = Math.abs(delta) > 2000 ? delta / 6
                : Math.abs(delta) > 500  ? delta / 4
                :                          delta / 2;
        // Noise of ±40 keeps RPM moving; near a 0 target the clamp holds it in the low tens, below
        // the gear-0 threshold.
        snapshot.rpm = clamp(snapshot.rpm + step + rand(-40, 40), 0, 14000);

        // ── Throttle position — mirrors RPM ──
        float tpsTarget = (phase == Phase.ACCEL) ? 1.1f
                : (phase == Phase.CRUISE) ? 0.6f
                : (phase == Phase.IDLE || phase == Phase.STOP) ? 0.05f
                : 0.3f;
        // Example: 7000 RPM in CRUISE gives 7000/14000·100·0.6 = 30; 10000 RPM in ACCEL gives 78.
        int   tpsTarget100 = (int)(snapshot.rpm / 14000f * 100 * tpsTarget);
        snapshot.tbPosition = clamp(tpsTarget100 + rand(-3, 3), 0, 100);

        // ── Gear — index off vehicle speed proxy (rpm/1800+1), capped at 6 ──
        if (snapshot.rpm < 200) {
            snapshot.gear = 0;           // neutral / stopped
        } else if (phase == Phase.IDLE || phase == Phase.STOP) {
            snapshot.gear = 1;
        } else {
            // Example: 4000 RPM gives 4000/1800+1 = 3; gear 6 is reached from 9000 RPM.
            snapshot.gear = Math.min(6, Math.max(1, snapshot.rpm / 1800 + 1));
        }

        // ── Engine temp — warms up to 92°C, then varies between 88 and 94°C ──
        if (snapshot.engineTemp < 92) {
            // Warm up: +1 °C every ~600 ms
            if (elapsed % 600 < TICK_INTERVAL_MS) snapshot.engineTemp++;
        } else {
            // A value of 88–91 sends later ticks back to the warm-up branch, so temperature creeps
            // up by one until it reaches 92 again.
            snapshot.engineTemp = rand(0, 6) + 88;
        }

        // ── Ambient — very slow drift ──
        if (rand(0, 50) == 0) {
            // rand(0, 50) has 51 outcomes, so this drift runs on about 1 in 51 ticks, roughly
            // every five seconds.
            snapshot.ambTemp = clamp(snapshot.ambTemp + rand(-1, 1), 10, 40);
        }

        // ── TPMS — almost never changes ──
        if (rand(0, 80) == 0) {
            // Runs on about 1 in 81 ticks, roughly every eight seconds.
            snapshot.tpmsFront = clampF(snapshot.tpmsFront + randF(-0.02f, 0.02f), 1.8f, 2.6f);
            snapshot.tpmsRear  = clampF(snapshot.tpmsRear  + randF(-0.02f, 0.02f), 2.0f, 2.7f);
        }

        // ── Phase transition ──
        if (elapsed >= phaseDurationMs) {
            // nextPhase reads the old phase before enterPhase replaces it and resets phaseStartMs.
            enterPhase(nextPhase());
        }
    }

    private Phase nextPhase() {
        switch (phase) {
            case IDLE:   return Phase.ACCEL;
            case ACCEL:  return Phase.CRUISE;
            // One cruise in four returns to ACCEL; one decel in three returns to CRUISE.
            case CRUISE: return (rand(0, 3) == 0) ? Phase.ACCEL : Phase.DECEL;
            case DECEL:  return (rand(0, 2) == 0) ? Phase.CRUISE : Phase.STOP;
            case STOP:   return Phase.IDLE;
            default:     return Phase.IDLE;
        }
    }

    // ── Utilities ──────────────────────────────────────────────────────────────
    private static int   rand(int lo, int hi)   { if(hi<=lo)return lo;return lo + (int)(Math.random() * (hi - lo + 1)); }
    /**
     * Unlike rand, which includes both ends and returns lo when hi <= lo, randF draws from lo up
     * to but not including hi.
     */
    private static float randF(float lo, float hi) { return lo + (float)Math.random() * (hi - lo); }
    private static int   clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static float clampF(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
