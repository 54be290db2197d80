/*
 * Finds out which OBD PIDs the ECU supports by asking the session for one 32-PID support bitmask
 * after another. Each 4-byte answer is decoded into registry keys and added to one shared set. The
 * next request is issued from inside the previous callback, so only one query is outstanding at a
 * time. scanPreset chains its probes the same way over a preset's PID list. Each run ends with one
 * onResult call carrying the set gathered so far.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdManufacturerPresets;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Discovers which OBD PIDs the ECU supports by walking the
 * Mode 01 PID 0x00 / 0x20 / 0x40 / ... bitmask reads. Each block is a
 * 32-PID window; the 4th byte's bit 0 announces whether the next block
 * exists. The scan is bounded at 7 blocks (0x00–0xC0).
 */
public final class ObdCapabilityScanner {

    private static final String TAG = "ObdCapabilityScanner";

    public interface Callback {
        /** Called with the set of supported PID keys found so far (possibly partial). */
        void onResult(Set<String> supportedKeys);

        /** Optional error hook; no-op by default. */
        default void onError(String message) {}
    }

    /** Block start PIDs to probe: 0x00, 0x20, 0x40, ..., 0xC0. */
    private static final int[] BITMASK_OFFSETS = {0x00, 0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0};

    private final Elm327Session session;

    public ObdCapabilityScanner(Elm327Session session) {
        this.session = session;
    }

    /**
     * Run the bitmask walk. Asynchronous — results arrive via the callback.
     */
    public void scan(Callback callback) {
        // Each capability scan starts from an empty set that is handed along the whole chain.
        scanBlock(0, new HashSet<>(), callback);
    }

    /**
     * Probe a manufacturer preset by querying each of its PIDs once.
     * If the ECU returns a value the PID is added to the result set.
     *
     * <p>Probes are sequential — fire next only after previous completes.
     */
    public void scanPreset(ObdManufacturerPresets.Preset preset, Set<String> accumulator,
                           Callback callback) {
        // An empty or null preset returns the given accumulator unchanged, so the caller's
        // existing keys (such as those from scan) pass straight through.
        if (preset == null || preset.pids.isEmpty()) {
            if (callback != null) callback.onResult(accumulator);
            return;
        }
        probePresetPid(preset, 0, accumulator, callback);
    }

    private void probePresetPid(ObdManufacturerPresets.Preset preset, int index,
                                Set<String> accumulator, Callback callback) {
        // Reached after the last probe; the same set object the caller passed in is returned, now
        // with the supported preset keys added.
        if (index >= preset.pids.size()) {
            Log.d(TAG, "Preset '" + preset.name + "' probe complete — "
                    + accumulator.size() + " PIDs total supported");
            if (callback != null) callback.onResult(accumulator);
            return;
        }
        ObdPid pid = preset.pids.get(index);
        // Every outcome advances to the next index, but only onValue adds the key, so unsupported
        // or failing PIDs are just skipped.
        session.query(pid, new Elm327Session.QueryCallback() {
            @Override public void onValue(float v, int[] b) {
                accumulator.add(pid.key);
                probePresetPid(preset, index + 1, accumulator, callback);
            }
            @Override public void onStatus(ObdResponseParser.Status s) {
                Log.v(TAG, "Preset DID " + pid.stableId() + " not supported: " + s);
                probePresetPid(preset, index + 1, accumulator, callback);
            }
            @Override public void onError(String m) {
                Log.w(TAG, "Preset DID " + pid.stableId() + " error: " + m);
                probePresetPid(preset, index + 1, accumulator, callback);
            }
        });
    }

    private void scanBlock(int blockIdx, Set<String> accumulator, Callback callback) {
        // Stops after the 0xC0 block even if its last bit announces another block.
        if (blockIdx >= BITMASK_OFFSETS.length) {
            Log.d(TAG, "Capability scan done: " + accumulator.size() + " supported PIDs");
            if (callback != null) callback.onResult(accumulator);
            return;
        }
        final int offset = BITMASK_OFFSETS[blockIdx];
        session.queryBitmask(offset, new Elm327Session.BitmaskCallback() {
            @Override public void onBitmask(int[] bytes) {
                // parseBits adds this block's keys before deciding whether to continue.
                boolean more = parseBits(bytes, offset, accumulator);
                if (more) {
                    scanBlock(blockIdx + 1, accumulator, callback);
                } else {
                    Log.d(TAG, "Capability scan stopped at block 0x"
                            + Integer.toHexString(offset) + " — " + accumulator.size() + " PIDs found");
                    if (callback != null) callback.onResult(accumulator);
                }
            }
            @Override public void onError(String message) {
                Log.w(TAG, "Bitmask 0x" + Integer.toHexString(offset) + " failed: " + message);
                // A failed block ends the scan with the keys found so far; the error is logged and
                // not forwarded to Callback.onError.
                if (callback != null) callback.onResult(accumulator); // partial
            }
        });
    }

    /**
     * Parse a 4-byte bitmask block and add matching PID keys to
     * {@code accumulator}. The 4th byte's bit 0 signals "the next
     * block's PIDs exist."
     *
     * @return true if the next block should be probed.
     */
    private boolean parseBits(int[] bytes, int blockOffset, Set<String> accumulator) {
        // A missing or wrong-length answer adds nothing and stops the scan.
        if (bytes == null || bytes.length != 4) return false;
        for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
            int v = bytes[byteIdx];
            for (int bit = 0; bit < 8; bit++) {
                // Bit 7 of the byte corresponds to the FIRST PID in the 8-PID group,
                // then descending. So within block offset N: byte 0 bit 7 → PID N+1,
                // byte 0 bit 0 → PID N+8, byte 1 bit 7 → PID N+9, etc.
                boolean supported = (v & (0x80 >> bit)) != 0;
                if (!supported) continue;
                // Example: offset 0x20, byteIdx 1, bit 2 (mask 0x20) gives 0x20 + 8 + 3 = PID
                // 0x2B.
                int pidNumber = blockOffset + byteIdx * 8 + (bit + 1);
                // Set bits with no registry entry for Mode 01 add nothing.
                ObdPid p = ObdPidRegistry.byModeAndPid(0x01, pidNumber);
                if (p != null) accumulator.add(p.key);
            }
        }
        // The last bit of the bitmask is the LSB of the 4th byte.
        return (bytes[3] & 0x01) != 0;
    }
}
