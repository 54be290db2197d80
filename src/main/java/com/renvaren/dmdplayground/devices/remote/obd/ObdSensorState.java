package com.renvaren.dmdplayground.devices.remote.obd;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;

/**
 * Immutable snapshot of one OBD sensor's latest reading.
 */
public final class ObdSensorState {

    public final ObdPid pid;            // mode,pid + metadata
    public final float value;           // parsed value
    public final int[] rawBytes;        // raw response bytes
    public final long timestampMs;      // wall-clock time the state was recorded
    public final ObdResponseParser.Status status;     // data valid ?

    public ObdSensorState(@Nullable ObdPid pid,
                          float value,
                          @Nullable int[] rawBytes,
                          long timestampMs,
                          ObdResponseParser.Status status) {
        // No validation is done: pid may be null, and ObdRepository.put ignores such states.
        this.pid = pid;
        this.value = value;
        this.rawBytes = rawBytes;
        this.timestampMs = timestampMs;
        this.status = status;
    }

    /** True when the status is OK and the reading is at most {@code maxAgeMs} old. */
    public boolean isFresh(long maxAgeMs) {
        // Example: with maxAgeMs 2000, a state recorded 1500 ms ago is fresh. empty() states are
        // never fresh because their status is NO_DATA.
        return status == ObdResponseParser.Status.OK && System.currentTimeMillis() - timestampMs <= maxAgeMs;
    }

    /** True when the value is worth rendering: OK status and a real number.
     *  The poller uses this to decide between preserving last-good data and
     *  storing a status-only placeholder. */
    public boolean isDisplayable() {
        // An OK status carrying NaN still counts as not displayable.
        return status == ObdResponseParser.Status.OK && !Float.isNaN(value);
    }

    /** Placeholder with no data
     *  (status=NO_DATA, value NaN, rawBytes null, timestamp 0). */
    @NonNull
    public static ObdSensorState empty(@Nullable ObdPid pid) {
        // Timestamp 0 marks that no reading was ever recorded.
        return new ObdSensorState(pid, Float.NaN, null,
                0L, ObdResponseParser.Status.NO_DATA);
    }
}
