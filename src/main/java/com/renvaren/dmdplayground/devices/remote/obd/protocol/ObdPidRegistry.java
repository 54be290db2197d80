/*
 * Holds a fixed, read-only catalog of mode 0x01 OBD-II parameter definitions. Each entry pairs a
 * PID number and string key with a display name, group, unit, expected response length, polling
 * priority, value range and a formula that turns raw response bytes into a number. The static
 * initializer builds the list once and derives two lookup maps from it, one by key and one by a
 * combined mode-and-PID integer. An optional manufacturer preset can be swapped in at any time:
 * all() appends its PIDs after the built-ins, and both lookups scan the preset only when the
 * built-in map has no match, so a built-in entry shadows a preset entry with the same key or
 * number. The class cannot be instantiated and all of its state is static.
 */
package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static catalog of OBD-II PIDs.
 */
public final class ObdPidRegistry {

    /**
     * Built-in entries in the order buildList adds them, wrapped unmodifiable; all() hands out
     * this same list object whenever no preset PIDs apply.
     */
    private static final List<ObdPid> PIDS;
    /**
     * Indexes only the built-in entries; preset PIDs never enter this map and are found by the
     * fallback scan in byKey instead.
     */
    private static final Map<String, ObdPid> BY_KEY;
    /**
     * Keyed by mode shifted into bits 8 and up, OR'd with the low byte of the PID, e.g. mode 0x01,
     * PID 0x0C gives 0x010C (268).
     */
    private static final Map<Integer, ObdPid> BY_MODE_PID;

    // Optional manufacturer preset whose PIDs are consulted after the built-in catalog.
    private static volatile ObdManufacturerPresets.Preset activePreset;

    static {
        // PIDS must be assigned first because both index builders iterate it; reordering these
        // lines would pass null to them.
        PIDS     = buildList();
        BY_KEY   = indexByKey(PIDS);
        BY_MODE_PID = indexByModePid(PIDS);
    }

    /**
     * Private so the registry is used only through its static methods.
     */
    private ObdPidRegistry() {}

    /**
     * Stores the reference as given, and the volatile write makes it visible to other threads'
     * next lookup; passing null returns all lookups to the built-in catalog alone.
     */
    public static void setActivePreset(ObdManufacturerPresets.Preset preset) {
        activePreset = preset;
    }

    /**
     * May return null when no preset has been set or one was cleared.
     */
    public static ObdManufacturerPresets.Preset getActivePreset() {
        return activePreset;
    }

    public static List<ObdPid> all() {
        // The volatile field is read once into a local, so the null check and the merge below see
        // the same preset even if another thread swaps it mid-call.
        ObdManufacturerPresets.Preset p = activePreset;
        // With no preset, or an empty one, no new list is built and the shared built-in list is
        // returned.
        if (p == null || p.pids.isEmpty()) return PIDS;
        // Sized exactly for both lists. Built-ins come first, then preset PIDs in their own order.
        // The merged list is a new snapshot per call, so later changes to the preset's list do not
        // show in it.
        List<ObdPid> merged = new ArrayList<>(PIDS.size() + p.pids.size());
        merged.addAll(PIDS);
        merged.addAll(p.pids);
        return Collections.unmodifiableList(merged);
    }

    public static ObdPid byKey(String key) {
        // Built-in keys win: a preset PID that reuses a built-in key is never returned here.
        ObdPid p = BY_KEY.get(key);
        if (p != null) return p;
        // Same single read of the volatile field as in all(), so the scan below uses one
        // consistent preset.
        ObdManufacturerPresets.Preset ap = activePreset;
        if (ap == null) return null;
        // Linear scan in preset order; the first preset entry with an equal key wins, and the cost
        // grows with the preset's size.
        for (ObdPid pp : ap.pids) if (pp.key.equals(key)) return pp;
        return null;
    }

    public static ObdPid byModeAndPid(int mode, int pid) {
        // Only the low 8 bits of pid enter the built-in key, e.g. (0x01, 0x0D) looks up 0x010D,
        // the same form indexByModePid stores.
        ObdPid p = BY_MODE_PID.get((mode << 8) | (pid & 0xFF));
        if (p != null) return p;
        ObdManufacturerPresets.Preset ap = activePreset;
        if (ap == null) return null;
        for (ObdPid pp : ap.pids) {
            // Preset entries are matched on the low 16 bits of both PID values and an exact mode,
            // so preset PIDs wider than one byte can still be found here.
            if (pp.mode == mode && (pp.pid & 0xFFFF) == (pid & 0xFFFF)) return pp;
        }
        return null;
    }

    // ── Catalog ──────────────────────────────────────────────────────────────

    private static List<ObdPid> buildList() {
        // The section banners only group the source; list order is insertion order, which is the
        // order all() reports.
        List<ObdPid> l = new ArrayList<>();

        // ── ENGINE ───────────────────────────────────────────────────────────
        l.add(mode01Pid(0x04, "engine_load", "Engine Load", "Engine", "%", 1, ObdPid.Priority.FAST, 0, 100,
                b -> b[0] * 100f / 255f));
        // Two bytes form a 16-bit word in quarter-rpm steps, e.g. bytes 15 and 64 give 3904 / 4 =
        // 976 rpm.
        l.add(mode01Pid(0x0C, "rpm", "Engine RPM", "Engine", "rpm", 2, ObdPid.Priority.FAST, 0, 14000,
                b -> ((b[0] << 8) | b[1]) / 4f));
        l.add(mode01Pid(0x0D, "vehicle_speed", "Vehicle Speed", "Engine", "km/h", 1, ObdPid.Priority.FAST, 0, 300,
                b -> b[0]));
        // Half-degree steps offset by 64, e.g. a byte of 100 gives 50 − 64 = −14°.
        l.add(mode01Pid(0x0E, "timing_advance", "Timing Advance", "Engine", "°", 1, ObdPid.Priority.MEDIUM, -64, 64,
                b -> b[0] / 2f - 64f));
        l.add(mode01Pid(0x11, "throttle_pos", "Throttle Position", "Engine", "%", 1, ObdPid.Priority.FAST, 0, 100,
                b -> b[0] * 100f / 255f));
        // The raw 16-bit word is used directly as seconds, with no scaling.
        l.add(mode01Pid(0x1F, "runtime", "Engine Runtime", "Engine", "s", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));
        l.add(mode01Pid(0x43, "absolute_load", "Absolute Load", "Engine", "%", 2, ObdPid.Priority.MEDIUM, 0, 400,
                b -> ((b[0] << 8) | b[1]) * 100f / 255f));
        l.add(mode01Pid(0x45, "relative_throttle", "Relative Throttle", "Engine", "%", 1, ObdPid.Priority.FAST, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x4C, "commanded_throttle", "Commanded Throttle", "Engine", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));

        // ── TEMPERATURE ──────────────────────────────────────────────────────
        l.add(mode01Pid(0x05, "coolant_temp", "Coolant Temp", "Temperature", "°C", 1, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[0] - 40));
        // Temperatures here use a fixed −40 offset, e.g. a byte of 120 reads as 80 °C; 0 and 255
        // give the −40 and 215 bounds.
        l.add(mode01Pid(0x0F, "intake_air_temp", "Intake Air Temp", "Temperature", "°C", 1, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[0] - 40));
        l.add(mode01Pid(0x46, "ambient_temp", "Ambient Temp", "Temperature", "°C", 1, ObdPid.Priority.SLOW, -40, 215,
                b -> b[0] - 40));
        l.add(mode01Pid(0x5C, "oil_temp", "Oil Temp", "Temperature", "°C", 1, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[0] - 40));
        // Three bytes are expected, but only the second is read; b[0] is ignored.
        l.add(mode01Pid(0x67, "cylinder_head_temp", "Cylinder Head Temp", "Temperature", "°C", 3, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[1] - 40));

        // ── FUEL ─────────────────────────────────────────────────────────────
        l.add(mode01Pid(0x06, "stft_bank1", "Short-Term Fuel Trim B1", "Fuel", "%", 1, ObdPid.Priority.MEDIUM, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        // Fuel trims center on 128, which gives 0 %. For example, 115 gives 11500 / 128 − 100 ≈
        // −10.16 %.
        l.add(mode01Pid(0x07, "ltft_bank1", "Long-Term Fuel Trim B1", "Fuel", "%", 1, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x08, "stft_bank2", "Short-Term Fuel Trim B2", "Fuel", "%", 1, ObdPid.Priority.MEDIUM, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x09, "ltft_bank2", "Long-Term Fuel Trim B2", "Fuel", "%", 1, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        // Three kPa per count, so 255 gives the 765 kPa maximum.
        l.add(mode01Pid(0x0A, "fuel_pressure", "Fuel Pressure", "Fuel", "kPa", 1, ObdPid.Priority.MEDIUM, 0, 765,
                b -> b[0] * 3f));
        // The 16-bit word is scaled by 0.079 kPa per count.
        l.add(mode01Pid(0x22, "fuel_rail_pressure", "Fuel Rail Pressure", "Fuel", "kPa", 2, ObdPid.Priority.MEDIUM, 0, 5177,
                b -> ((b[0] << 8) | b[1]) * 0.079f));
        l.add(mode01Pid(0x23, "fuel_rail_gauge", "Fuel Rail Gauge Press.", "Fuel", "kPa", 2, ObdPid.Priority.MEDIUM, 0, 655_350,
                b -> ((b[0] << 8) | b[1]) * 10f));
        l.add(mode01Pid(0x2F, "fuel_level", "Fuel Level", "Fuel", "%", 1, ObdPid.Priority.SLOW, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x5E, "fuel_rate", "Fuel Rate", "Fuel", "L/h", 2, ObdPid.Priority.MEDIUM, 0, 3277,
                b -> ((b[0] << 8) | b[1]) * 0.05f));
        // The word is scaled so that 32768 gives λ = 1.0, and the largest word comes out just
        // under the max of 2.
        l.add(mode01Pid(0x44, "lambda", "Commanded Lambda", "Fuel", "λ", 2, ObdPid.Priority.MEDIUM, 0, 2,
                b -> ((b[0] << 8) | b[1]) * 2f / 65536f));

        // ── AIR ──────────────────────────────────────────────────────────────
        l.add(mode01Pid(0x0B, "map", "Intake Manifold Press.", "Air", "kPa", 1, ObdPid.Priority.FAST, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x10, "maf", "MAF Air Flow", "Air", "g/s", 2, ObdPid.Priority.MEDIUM, 0, 655,
                b -> ((b[0] << 8) | b[1]) / 100f));
        l.add(mode01Pid(0x33, "barometric", "Barometric Pressure", "Air", "kPa", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        // Five bytes are expected; the value is the word in b[1] and b[2], divided by 32
        // (0.03125), e.g. 3200 gives 100 kPa.
        l.add(mode01Pid(0x70, "boost_pressure", "Boost Pressure", "Air", "kPa", 5, ObdPid.Priority.FAST, 0, 5177,
                b -> ((b[1] << 8) | b[2]) * 0.03125f));

        // ── OXYGEN ───────────────────────────────────────────────────────────
        l.add(mode01Pid(0x14, "o2_b1s1_voltage", "O2 B1S1 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        // Only the first byte is read even though two are expected, at 5 mV per count, so 255
        // gives the 1.275 V maximum.
        l.add(mode01Pid(0x15, "o2_b1s2_voltage", "O2 B1S2 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));

        // ── ELECTRICAL ───────────────────────────────────────────────────────
        l.add(mode01Pid(0x42, "battery_voltage", "Battery Voltage", "Electrical", "V", 2, ObdPid.Priority.SLOW, 0, 65f,
                b -> ((b[0] << 8) | b[1]) / 1000f));

        // ── ACCELERATOR ──────────────────────────────────────────────────────
        l.add(mode01Pid(0x49, "pedal_d", "Accel Pedal D", "Accelerator", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x4A, "pedal_e", "Accel Pedal E", "Accelerator", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x4B, "pedal_f", "Accel Pedal F", "Accelerator", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));

        // ── EMISSIONS ────────────────────────────────────────────────────────
        l.add(mode01Pid(0x21, "distance_mil_on", "Distance w/ MIL on", "Emissions", "km", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));
        l.add(mode01Pid(0x30, "warmups_since_clear", "Warm-ups Since Clear", "Emissions", "", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x31, "distance_since_clear", "Distance Since Clear", "Emissions", "km", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));
        l.add(mode01Pid(0x4D, "engine_run_mil", "Engine Run w/ MIL", "Emissions", "min", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));
        l.add(mode01Pid(0x4E, "time_since_clear", "Time Since Clear", "Emissions", "min", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));

        // ── HYBRID ───────────────────────────────────────────────────────────
        l.add(mode01Pid(0x5B, "hybrid_pack_soc", "Hybrid Pack SoC", "Hybrid", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));

        // ── DIAGNOSTICS ──────────────────────────────────────────────────────
        l.add(mode01Pid(0x01, "dtc_count", "DTC Count", "Diagnostics", "", 4, ObdPid.Priority.SLOW, 0, 127,
                b -> b[0] & 0x7F));
        l.add(mode01Pid(0x03, "fuel_system_b1", "Fuel System Status B1", "Diagnostics", "", 2, ObdPid.Priority.MEDIUM, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x1C, "obd_standard", "OBD Standard", "Diagnostics", "", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));

        // ── EGR ──────────────────────────────────────────────────────────────
        l.add(mode01Pid(0x2C, "commanded_egr", "Commanded EGR", "EGR", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x2D, "egr_error", "EGR Error", "EGR", "%", 1, ObdPid.Priority.MEDIUM, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x2E, "commanded_evap", "Commanded Evap Purge", "EGR", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));

        // ── EXHAUST ──────────────────────────────────────────────────────────
        l.add(mode01Pid(0x3C, "cat_temp_b1s1", "Catalyst Temp B1S1", "Exhaust", "°C", 2, ObdPid.Priority.MEDIUM, -40, 6514,
                b -> ((b[0] << 8) | b[1]) / 10f - 40f));
        l.add(mode01Pid(0x3D, "cat_temp_b2s1", "Catalyst Temp B2S1", "Exhaust", "°C", 2, ObdPid.Priority.MEDIUM, -40, 6514,
                b -> ((b[0] << 8) | b[1]) / 10f - 40f));

        // ── EXTENDED ─────────────────────────────────────────────────────────
        l.add(mode01Pid(0x51, "fuel_type", "Fuel Type", "Fuel", "", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x52, "ethanol_pct", "Ethanol %", "Fuel", "%", 1, ObdPid.Priority.SLOW, 0, 100,
                b -> b[0] * 100f / 255f));
        l.add(mode01Pid(0x5A, "relative_pedal", "Relative Accel Pedal", "Accelerator", "%", 1, ObdPid.Priority.FAST, 0, 100,
                b -> b[0] * 100f / 255f));
        // The word is offset by 26880 and divided by 128. A word of 0 gives −210°, and 65535 gives
        // about 302°, the two bounds passed here.
        l.add(mode01Pid(0x5D, "injection_timing", "Fuel Injection Timing", "Engine", "°", 2, ObdPid.Priority.MEDIUM, -210, 302,
                b -> (((b[0] << 8) | b[1]) - 26880) / 128f));
        // Torque percentages are offset by 125, so a byte of 125 reads 0 % and 0 reads −125 %.
        l.add(mode01Pid(0x61, "demand_torque", "Driver Demand Torque", "Engine", "%", 1, ObdPid.Priority.MEDIUM, -125, 125,
                b -> b[0] - 125));
        l.add(mode01Pid(0x62, "actual_torque", "Actual Engine Torque", "Engine", "%", 1, ObdPid.Priority.MEDIUM, -125, 125,
                b -> b[0] - 125));
        l.add(mode01Pid(0x63, "reference_torque", "Engine Reference Torque", "Engine", "Nm", 2, ObdPid.Priority.SLOW, 0, 65535,
                b -> (b[0] << 8) | b[1]));
        // Only the high nibble of the second of the four bytes is read.
        l.add(mode01Pid(0xA4, "gear", "Current Gear", "Powertrain", "", 4, ObdPid.Priority.FAST, 0, 9,
                b -> (b[1] >> 4) & 0x0F));
        // Each byte is masked to 0..255 and widened to long before shifting, so a top byte of 0x80
        // or more cannot make the 32-bit total negative. The total is then divided by ten, and its
        // largest value matches the max passed here.
        l.add(mode01Pid(0xA6, "odometer", "Odometer", "Powertrain", "km", 4, ObdPid.Priority.SLOW, 0, 4.2949674E8f,
                b -> ((((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) |
                       ((b[2] & 0xFFL) <<  8) |  (b[3] & 0xFFL)) / 10f)));

        // ── ADDITIONAL ───────────────────────────────────────────────────────
        l.add(mode01Pid(0x13, "o2_sensors_present_2b", "O2 Sensors Present (2 banks)", "Oxygen", "mask", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x1D, "o2_sensors_present_4b", "O2 Sensors Present (4 banks)", "Oxygen", "mask", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        l.add(mode01Pid(0x16, "o2_b2s1_voltage", "O2 B2S1 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x17, "o2_b2s2_voltage", "O2 B2S2 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x18, "o2_b3s1_voltage", "O2 B3S1 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x19, "o2_b3s2_voltage", "O2 B3S2 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x1A, "o2_b4s1_voltage", "O2 B4S1 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x1B, "o2_b4s2_voltage", "O2 B4S2 Voltage", "Oxygen", "V", 2, ObdPid.Priority.MEDIUM, 0, 1.275f,
                b -> b[0] / 200f));
        l.add(mode01Pid(0x12, "secondary_air", "Commanded Secondary Air", "Emissions", "", 1, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        // Only the lowest bit of the first byte is kept, giving 0 or 1.
        l.add(mode01Pid(0x1E, "pto_status", "PTO Status", "Emissions", "", 1, ObdPid.Priority.SLOW, 0, 1,
                b -> b[0] & 0x01));
        l.add(mode01Pid(0x41, "monitor_this_cycle", "Monitor Status (Drive Cycle)", "Diagnostics", "", 4, ObdPid.Priority.SLOW, 0, 255,
                b -> b[0]));
        // The cast to short reads the word as signed 16-bit before the quarter-pascal scaling,
        // e.g. 0xFFFC becomes −4, then −1 Pa.
        l.add(mode01Pid(0x32, "evap_vapor_pressure", "Evap Vapor Pressure", "EGR", "Pa", 2, ObdPid.Priority.MEDIUM, -8192, 8192,
                b -> (short)((b[0] << 8) | b[1]) / 4f));
        l.add(mode01Pid(0x53, "evap_abs_pressure", "Evap Abs. Pressure", "EGR", "kPa", 2, ObdPid.Priority.MEDIUM, 0, 327,
                b -> ((b[0] << 8) | b[1]) / 200f));
        // The same signed 16-bit reading as above, used unscaled, so the word spans −32768 to
        // 32767 Pa.
        l.add(mode01Pid(0x54, "evap_sys_pressure", "Evap System Pressure", "EGR", "Pa", 2, ObdPid.Priority.MEDIUM, -32767, 32767,
                b -> (short)((b[0] << 8) | b[1])));
        l.add(mode01Pid(0x3E, "cat_temp_b1s2", "Catalyst Temp B1S2", "Exhaust", "°C", 2, ObdPid.Priority.MEDIUM, -40, 6514,
                b -> ((b[0] << 8) | b[1]) / 10f - 40f));
        l.add(mode01Pid(0x3F, "cat_temp_b2s2", "Catalyst Temp B2S2", "Exhaust", "°C", 2, ObdPid.Priority.MEDIUM, -40, 6514,
                b -> ((b[0] << 8) | b[1]) / 10f - 40f));
        l.add(mode01Pid(0x48, "throttle_pos_c", "Throttle Position C", "Accelerator", "%", 1, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[0] * 100f / 255f));
        // Four bytes are expected, but only the first is used, at 10 g/s per count.
        l.add(mode01Pid(0x50, "max_maf_rate", "Max MAF Rate", "Air", "g/s", 4, ObdPid.Priority.SLOW, 0, 2550,
                b -> b[0] * 10f));
        l.add(mode01Pid(0x66, "maf_sensor", "MAF Sensor (A/B)", "Air", "g/s", 5, ObdPid.Priority.MEDIUM, 0, 655,
                b -> ((b[1] << 8) | b[2]) / 100f));
        l.add(mode01Pid(0x59, "fuel_rail_abs", "Fuel Rail Abs. Pressure", "Fuel", "kPa", 2, ObdPid.Priority.MEDIUM, 0, 655_350,
                b -> ((b[0] << 8) | b[1]) * 10f));
        l.add(mode01Pid(0x55, "stft_b1_o2", "Short-Term Fuel Trim Bank 1 O2", "Fuel", "%", 2, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x56, "ltft_b1_o2", "Long-Term Fuel Trim Bank 1 O2", "Fuel", "%", 2, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x57, "stft_b2_o2", "Short-Term Fuel Trim Bank 2 O2", "Fuel", "%", 2, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        l.add(mode01Pid(0x58, "ltft_b2_o2", "Long-Term Fuel Trim Bank 2 O2", "Fuel", "%", 2, ObdPid.Priority.SLOW, -100, 100,
                b -> b[0] * 100f / 128f - 100f));
        // Seven bytes are expected, and only b[1] is read, with the usual −40 offset.
        l.add(mode01Pid(0x68, "intake_air_temp_sensor", "Intake Air Temp Sensor", "Temperature", "°C", 7, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[1] - 40));
        l.add(mode01Pid(0x69, "egr_command_sensors", "Commanded EGR + Sensors", "EGR", "%", 7, ObdPid.Priority.MEDIUM, 0, 100,
                b -> b[1] * 100f / 255f));
        l.add(mode01Pid(0x6F, "turbo_inlet_press", "Turbo Inlet Pressure", "Air", "kPa", 3, ObdPid.Priority.MEDIUM, 0, 255,
                b -> b[1]));
        l.add(mode01Pid(0x71, "boost_control", "Boost Pressure Control", "Air", "kPa", 5, ObdPid.Priority.MEDIUM, 0, 9999,
                b -> ((b[1] << 8) | b[2]) * 0.03125f));
        l.add(mode01Pid(0x74, "exhaust_pressure", "Exhaust Pressure", "Exhaust", "kPa", 5, ObdPid.Priority.MEDIUM, 0, 9999,
                b -> ((b[1] << 8) | b[2]) / 128f));
        // The word in b[1] and b[2] is multiplied by ten.
        l.add(mode01Pid(0x75, "turbo_rpm", "Turbocharger RPM", "Air", "rpm", 7, ObdPid.Priority.MEDIUM, 0, 131_070,
                b -> ((b[1] << 8) | b[2]) * 10f));
        // Integer average of b[1] and b[2] before the offset, e.g. 100 and 101 give 201 / 2 = 100,
        // then 60 °C.
        l.add(mode01Pid(0x76, "turbo_temp", "Turbocharger Temp", "Temperature", "°C", 7, ObdPid.Priority.MEDIUM, -40, 215,
                b -> (b[1] + b[2]) / 2 - 40));
        l.add(mode01Pid(0x77, "charge_air_temp", "Charge Air Cooler Temp", "Temperature", "°C", 4, ObdPid.Priority.MEDIUM, -40, 215,
                b -> b[1] - 40));
        // The word in b[1] and b[2] is in tenths of a degree, offset by 40, like the catalyst
        // entries that read b[0] and b[1].
        l.add(mode01Pid(0x78, "egt_bank1", "Exhaust Gas Temp Bank 1", "Exhaust", "°C", 9, ObdPid.Priority.MEDIUM, -40, 6513,
                b -> ((b[1] << 8) | b[2]) / 10f - 40f));
        l.add(mode01Pid(0x79, "egt_bank2", "Exhaust Gas Temp Bank 2", "Exhaust", "°C", 9, ObdPid.Priority.MEDIUM, -40, 6513,
                b -> ((b[1] << 8) | b[2]) / 10f - 40f));
        l.add(mode01Pid(0x64, "engine_torque_data", "Engine % Torque Data", "Engine", "%", 5, ObdPid.Priority.MEDIUM, -125, 125,
                b -> b[0] - 125));
        l.add(mode01Pid(0x8E, "engine_friction", "Engine Friction Torque", "Engine", "%", 1, ObdPid.Priority.MEDIUM, -125, 125,
                b -> b[0] - 125));
        // Bytes b[1] to b[4] form an unsigned 32-bit count in long arithmetic; b[0] and the bytes
        // after b[4] are not read.
        l.add(mode01Pid(0x7F, "engine_runtime_ext", "Engine Runtime Ext.", "Engine", "s", 13, ObdPid.Priority.SLOW, 0, 4_294_967_295f,
                b -> ((long)(b[1] & 0xFF) << 24) | ((long)(b[2] & 0xFF) << 16) |
                     ((long)(b[3] & 0xFF) << 8)  |  (b[4] & 0xFFL)));
        l.add(mode01Pid(0x87, "intake_man_abs", "Intake Manifold Abs. Pressure", "Air", "kPa", 5, ObdPid.Priority.MEDIUM, 0, 655,
                b -> ((b[1] << 8) | b[2]) / 32f));
        // The word in b[1] and b[2] is divided by 64 (0.015625); the other bytes of the 14-byte
        // reply are not read.
        l.add(mode01Pid(0x9A, "hybrid_ev_data", "Hybrid / EV System Data", "Hybrid", "V", 14, ObdPid.Priority.MEDIUM, 0, 1023,
                b -> ((b[1] << 8) | b[2]) * 0.015625f));
        l.add(mode01Pid(0x9D, "engine_fuel_rate", "Engine Fuel Rate", "Fuel", "g/s", 4, ObdPid.Priority.MEDIUM, 0, 3212,
                b -> ((b[0] << 8) | b[1]) / 32f));
        l.add(mode01Pid(0xA2, "cylinder_fuel_rate", "Cylinder Fuel Rate", "Fuel", "mg/stroke", 2, ObdPid.Priority.MEDIUM, 0, 2047,
                b -> ((b[0] << 8) | b[1]) / 32f));
        // Like the PTO entry, only the lowest bit of the first byte is kept.
        l.add(mode01Pid(0xA9, "abs_switch_status", "ABS Disable Switch", "Chassis", "", 1, ObdPid.Priority.SLOW, 0, 1,
                b -> b[0] & 0x01));
        // Only b[1] of the nine expected bytes is read, scaled 0..255 to 0..100 %.
        l.add(mode01Pid(0x9F, "fuel_system_pct", "Fuel System % Use", "Fuel", "%", 9, ObdPid.Priority.SLOW, 0, 100,
                b -> b[1] * 100f / 255f));

        // The caller gets a read-only view, so PIDS and the maps built from it cannot drift apart
        // through list edits.
        return Collections.unmodifiableList(l);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static ObdPid mode01Pid(int pid, String key, String name, String group,
                                     String unit, int expectedBytes,
                                     ObdPid.Priority priority,
                                     float min, float max,
                                     ObdPid.Formula formula) {
        // Every catalog entry is fixed to mode 0x01. Note the constructor takes formula before min
        // and max and priority last, an order that differs from this helper's parameters.
        return new ObdPid(0x01, pid, key, name, group, unit,
                expectedBytes, formula, min, max, priority);
    }

    private static Map<String, ObdPid> indexByKey(List<ObdPid> pids) {
        // A capacity of twice the size keeps the default 0.75 load factor from triggering a resize
        // while all entries are inserted.
        Map<String, ObdPid> m = new HashMap<>(pids.size() * 2);
        // If two entries shared a key, the later one would replace the earlier in this map, while
        // both would remain in PIDS.
        for (ObdPid p : pids) m.put(p.key, p);
        return Collections.unmodifiableMap(m);
   }

    private static Map<Integer, ObdPid> indexByModePid(List<ObdPid> pids) {
        Map<Integer, ObdPid> m = new HashMap<>(pids.size() * 2);
        // Uses the same mode-shift and low-byte mask as byModeAndPid; keys built any other way
        // would never be found.
        for (ObdPid p : pids) m.put((p.mode << 8) | (p.pid & 0xFF), p);
        return Collections.unmodifiableMap(m);
    }
}
