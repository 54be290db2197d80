package com.renvaren.dmdplayground.devices.remote.obd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Priority-aware poll rotation over an {@link Elm327Session}, storing the
 * results in an {@link ObdRepository}.
 *
 * <p>FAST PIDs fill {@value #HIGH_PASSES_PER_LOW} full passes before every
 * single medium or slow slot. Among the lower tiers, medium PIDs take
 * {@value #MEDIUM_SLOTS_PER_SLOW} consecutive slots between two slow ones.
 *
 * <p>After {@value #BACKOFF_THRESHOLD} consecutive misses the bus is treated
 * as quiet and the next queries are paced at {@value #BACKOFF_DELAY_MS} ms.
 */
public final class ObdPoller {

    private static final String TAG = "ObdPoller";

    /** Medium-priority slots placed before each slow-priority slot. */
    private static final int MEDIUM_SLOTS_PER_SLOW = 5;

    /** Full passes over the high tier before each low-tier slot. */
    private static final int HIGH_PASSES_PER_LOW = 5;

    /** mode/pid codes of the throttle pair (REL_THROTTLE beats THROTTLE_POS once it answers). */
    private static final int CODE_THROTTLE_POS = 0x0111;
    /**
     * Codes are built by codeOf: mode 0x01 with pid 0x11 gives 0x0111.
     */
    private static final int CODE_REL_THROTTLE = 0x0145;

    /**
     * Consecutive no-answer responses after which the bus is declared quiet
     * and queries are paced at {@link #BACKOFF_DELAY_MS}.
     */
    private static final int BACKOFF_THRESHOLD = 12;
    /** Pause between queries while backed off. */
    private static final long BACKOFF_DELAY_MS = 5_000L;

    private final Elm327Session session;
    private final ObdRepository repository;

    /** Guards {@link #rotation} and {@link #cursor}. */
    private final Object lock = new Object();
    /**
     * Always replaced as a whole and never changed in place, so a list read under the lock stays
     * stable.
     */
    private List<ObdPid> rotation = new ArrayList<>();
    /**
     * Index of the next entry to poll. It may reach or pass the end after a swap and is wrapped to
     * 0 on the next pick.
     */
    private int cursor = 0;

    /** The last set as delivered by {@link #setActiveSet}, before redundancy filtering. */
    private volatile List<ObdPid> lastActiveSetRaw = new ArrayList<>();
    /**
     * mode/pid codes of PIDs that answered this session — hence concurrent
     * set, as it is read and written from different threads.
     */
    private final Set<Integer> confirmedOk = ConcurrentHashMap.newKeySet();

    private volatile boolean running;
    /** Bumped by stop() so callbacks of queries sent before it do not reschedule. */
    private volatile int generation;
    /** Consecutive no-answer responses — drives the backoff. */
    private int consecutiveErrors = 0;
    /** Posts the delayed next query while backed off. */
    private final Handler backoffHandler;

    public ObdPoller(Elm327Session session, ObdRepository repository) {
        this.session = session;
        this.repository = repository;
        // Delayed backoff queries run on the main thread, whatever thread delivered the session
        // callback.
        backoffHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replaces the set of PIDs due for polling and rebuilds the rotation.
     */
    public void setActiveSet(@Nullable List<ObdPid> active) {
        // Copied so later changes to the caller's list do not reach the poller; null means no
        // PIDs. Every call resets the cursor to the head of the cycle.
        lastActiveSetRaw = active == null ? new ArrayList<>() : new ArrayList<>(active);
        rebuildRotation();
    }

    /**
     * Rebuilds the rotation from the last delivered set: slow PIDs first,
     * then for every low-tier slot {@value #HIGH_PASSES_PER_LOW} passes over
     * the high tier followed by that slot.
     */
    private void rebuildRotation() {
        List<ObdPid> filtered = applyRedundancyPrefs(lastActiveSetRaw);
        List<ObdPid> lead = new ArrayList<>();   // FAST lead PIDs, polled first in every high pass
        List<ObdPid> fast = new ArrayList<>();   // remaining FAST PIDs
        List<ObdPid> med = new ArrayList<>();
        List<ObdPid> slow = new ArrayList<>();
        for (ObdPid p : filtered) {
            // Null entries are skipped here; applyRedundancyPrefs passes them through.
            if (p == null) continue;
            switch (p.priority) {
                case FAST:
                    if (isLeadPid(p)) lead.add(p); else fast.add(p);
                    break;
                case SLOW:   slow.add(p); break;
                // Any priority other than FAST and SLOW goes to the medium tier.
                default:     med.add(p);  break;
            }
        }
        // High tier: lead PIDs, then the other FAST PIDs.
        List<ObdPid> everySlot = new ArrayList<>(lead);
        everySlot.addAll(fast);
        // Example: 1 lead, 2 fast, 2 medium and 1 slow PID give 6 low slots. Each slot is preceded
        // by 5 passes of 3, so the cycle is 1 + 6 × 16 = 97 entries.
        List<ObdPid> lowSlots = buildLowSlotSequence(med, slow);
        List<ObdPid> rebuilt = new ArrayList<>();
        // Slow PIDs also head the cycle, so each is polled once at the start and again in its own
        // low slot.
        rebuilt.addAll(slow);
        if (lowSlots.isEmpty()) {
            // Only high-tier PIDs: one pass is the whole cycle.
            rebuilt.addAll(everySlot);
        } else {
            for (ObdPid slotPid : lowSlots) {
                for (int i = 0; i < HIGH_PASSES_PER_LOW; i++) {
                    rebuilt.addAll(everySlot);
                }
                rebuilt.add(slotPid);
            }
        }
        synchronized (lock) {
            rotation = rebuilt;
            // Restarts at the head after every rebuild, including the one triggered by the first
            // REL_THROTTLE answer.
            cursor = 0;
        }
    }

    /**
     * Once REL_THROTTLE is in the set and has answered this session,
     * THROTTLE_POS is dropped from the poll; otherwise the set is copied
     * unchanged.
     */
    private List<ObdPid> applyRedundancyPrefs(List<ObdPid> raw) {
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        for (ObdPid p : raw) {
            // Only the first REL_THROTTLE entry decides; the loop breaks after it either way.
            if (p == null || codeOf(p) != CODE_REL_THROTTLE) continue;
            if (confirmedOk.contains(CODE_REL_THROTTLE)) {
                List<ObdPid> out = new ArrayList<>(raw.size());
                for (ObdPid q : raw) {
                    // Every THROTTLE_POS entry is dropped. Null entries are kept and skipped later
                    // by rebuildRotation.
                    if (q != null && codeOf(q) == CODE_THROTTLE_POS) continue;
                    out.add(q);
                }
                return out;
            }
            break;
        }
        return new ArrayList<>(raw);
    }

    /**
     * Slot plan for the MED and SLOW tiers together: each SLOW PID is
     * preceded by {@value #MEDIUM_SLOTS_PER_SLOW} MED slots, cycling through
     * the MED PIDs. If one tier is empty, the other is used as is.
     */
    private static List<ObdPid> buildLowSlotSequence(List<ObdPid> medPids, List<ObdPid> slowPids) {
        List<ObdPid> out = new ArrayList<>();
        if (medPids.isEmpty() && slowPids.isEmpty()) return out;
        if (slowPids.isEmpty()) {
            out.addAll(medPids);
            return out;
        }
        if (medPids.isEmpty()) {
            out.addAll(slowPids);
            return out;
        }
        int medCursor = 0;
        for (int slowIdx = 0; slowIdx < slowPids.size(); slowIdx++) {
            for (int slot = 0; slot < MEDIUM_SLOTS_PER_SLOW; slot++) {
                // medCursor carries on across slow PIDs. Example: medium A,B and slow S1,S2 give A
                // B A B A S1 B A B A B S2.
                out.add(medPids.get(medCursor % medPids.size()));
                medCursor++;
            }
            out.add(slowPids.get(slowIdx));
        }
        return out;
    }

    private static int codeOf(ObdPid p) {
        // Example: mode 0x01 with pid 0x0C gives 0x010C. Only the low byte of pid is used.
        return (p.mode << 8) | (p.pid & 0xFF);
    }

    private boolean rawSetContains(int code) {
        // Checks the delivered set, since that is the set applyRedundancyPrefs filters.
        List<ObdPid> raw = lastActiveSetRaw;
        if (raw == null) return false;
        for (ObdPid p : raw) {
            if (p != null && codeOf(p) == code) return true;
        }
        return false;
    }

    // Mode 01 RPM, throttle position and relative throttle lead every high pass.
    private static boolean isLeadPid(ObdPid p) {
        return p != null && p.mode == 1
                && (p.pid == 0x0C
                || p.pid == 0x11
                || p.pid == 0x45);
    }

    /**
     * Starts the rotation. Does nothing when already running.
     */
    public void start() {
        if (running) return;
        running = true;
        // rotation is read under the lock because another thread can swap it at any time.
        synchronized (lock) {
            Log.i(TAG, "Poller start — rotation " + rotation.size() + " entries");
        }
        scheduleNext();
    }

    /**
     * Stops the rotation. Any in-flight query completes normally; its
     * re-schedule is suppressed.
     */
    public void stop() {
        // Cleared first, so the callback of an in-flight query sees it and does not reschedule.
        running = false;
        generation++;
        // Reset backoff state and the session's answer evidence so a later
        // start() begins fresh.
        backoffHandler.removeCallbacksAndMessages(null);
        consecutiveErrors = 0;
        confirmedOk.clear();
        // Rebuilding with confirmedOk empty brings THROTTLE_POS back and resets the cursor.
        rebuildRotation();
    }

    public boolean isRunning() {
        return running;
    }

    private void scheduleNext() {
        if (!running) return;
        // Pick the next PID atomically; the rotation can be swapped from
        // other threads at any time.
        final int gen = generation;
        final ObdPid pid;
        synchronized (lock) {
            if (rotation.isEmpty()) {
                Log.i(TAG, "Rotation empty — poller idles (restarts on next poll-set change)");
                // running is cleared so that a later start() is not ignored.
                running = false;
                return;
            }
            // Wraps a cursor left at or past the end, whether at the end of a cycle or after
            // removeFromRotation.
            if (cursor >= rotation.size()) cursor = 0;
            pid = rotation.get(cursor++);
        }
        Elm327Session.QueryCallback cb = new Elm327Session.QueryCallback() {
            @Override
            public void onValue(float value, int[] rawBytes) {
                // A voltage from the dongle arrives without the bus answering, so it must not end
                // a miss streak.
                boolean isDongleSample = isVoltagePid(pid) && session.isVoltageFromDongle();
                if (!isDongleSample) consecutiveErrors = 0;
                repository.putValue(pid, value, rawBytes);
                // add returns true only on the first answer this session, so the rebuild happens
                // at most once per session.
                if (confirmedOk.add(codeOf(pid)) && codeOf(pid) == CODE_REL_THROTTLE
                        && rawSetContains(CODE_THROTTLE_POS)) {
                    // REL_THROTTLE answered for the first time while
                    // THROTTLE_POS is also in the set: rebuild so the
                    // rotation drops THROTTLE_POS.
                    rebuildRotation();
                }
                if (!running || gen != generation) return;
                // A voltage reported by the dongle itself says nothing about
                // the bus answering, so keep honouring the backoff.
                if (isDongleSample) scheduleNextWithBackoff();
                else scheduleNext();
            }

            @Override
            public void onStatus(ObdResponseParser.Status status) {
                if (status == ObdResponseParser.Status.UNSUPPORTED) {
                    // The ECU does not support this PID: record that and stop
                    // polling it. A definite answer resets the miss streak.
                    repository.put(new ObdSensorState(pid, Float.NaN,
                            null, System.currentTimeMillis(), status));
                    // Removes every occurrence; FAST PIDs appear many times per cycle.
                    removeFromRotation(pid);
                    consecutiveErrors = 0;
                } else {
                    // get never returns null. An unknown key yields a placeholder with a null pid,
                    // which the check below catches.
                    ObdSensorState existing = repository.get(pid.key);
                    // Keep last-good data; only store the status when nothing
                    // displayable is held for this PID.
                    if (existing == null || existing.pid == null || !existing.isDisplayable()) {
                        repository.put(new ObdSensorState(pid, Float.NaN,
                                null, System.currentTimeMillis(), status));
                    }
                    // Every non-OK status other than UNSUPPORTED counts as a miss.
                    consecutiveErrors++;
                }
                if (running && gen == generation) scheduleNextWithBackoff();
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, String.format(Locale.US, "Query %s failed: %s", pid.commandString(), message));
                consecutiveErrors++;
                if (running && gen == generation) scheduleNextWithBackoff();
            }
        };
        // Mode 01 pid 0x42 goes through queryVoltage. Its answers can be reported by
        // session.isVoltageFromDongle() as coming from the dongle.
        if (isVoltagePid(pid)) {
            session.queryVoltage(pid, cb);
        } else {
            session.query(pid, cb);
        }
    }

    private static boolean isVoltagePid(ObdPid pid) {
        return pid != null && pid.mode == 0x01 && pid.pid == 0x42;
    }

    /**
     * Schedules the next query immediately, unless at least
     * {@link #BACKOFF_THRESHOLD} consecutive misses were counted; then the
     * next query is posted after {@link #BACKOFF_DELAY_MS}.
     */
    private void scheduleNextWithBackoff() {
        // Only a bus value or an UNSUPPORTED answer resets the streak; dongle voltages and errors
        // do not.
        if (consecutiveErrors >= BACKOFF_THRESHOLD) {
            // Logged once, when the streak first reaches the threshold, not on every later miss.
            if (consecutiveErrors == BACKOFF_THRESHOLD) {
                Log.i(TAG, "Bus not answering (" + consecutiveErrors
                        + " consecutive misses) — backing off " + BACKOFF_DELAY_MS + "ms between cycles");
            }
            // Keeps at most one delayed query pending.
            backoffHandler.removeCallbacksAndMessages(null);
            backoffHandler.postDelayed(() -> {
                if (running) scheduleNext();
            }, BACKOFF_DELAY_MS);
            return;
        }
        scheduleNext();
    }

    private void removeFromRotation(ObdPid pid) {
        // Atomic swap so the rotation list is never observed half-mutated,
        // and the cursor is clamped against whichever list is current.
        synchronized (lock) {
            List<ObdPid> updated = new ArrayList<>(rotation.size());
            for (ObdPid p : rotation) {
                // Compared by identity: only entries that are this same instance are removed.
                if (p != pid) updated.add(p);
            }
            rotation = updated;
            // A cursor equal to the size is left for scheduleNext to wrap. Removing entries before
            // the cursor shifts which PID it points at.
            if (cursor > rotation.size()) cursor = 0;
        }
    }
}
