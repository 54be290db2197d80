package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the user's chosen set of PIDs to display as overlays on the map screen.
 * This class is just the persisted "which PIDs are on" list, plus a few short-label
 * defaults so the gauge tile shows something tighter than the full PID name
 * (e.g. "MAP" instead of "Intake Manifold Pressure").
 *
 * <p>Persistence is a simple comma-separated list of PID keys in
 * SharedPreferences {@code "DMDPlayground"} under key
 * {@code "obd_overlay_enabled_pids"}.
 */
public final class ObdOverlayPrefs {

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_ENABLED_PIDS = "obd_overlay_enabled_pids";

    private ObdOverlayPrefs() {}

    // ── Enabled PIDs ──────────────────────────────────────────────────────────

    public static List<String> getEnabledPids(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = p.getString(KEY_ENABLED_PIDS, "");
        // A missing or empty value yields a new mutable list, which setEnabled then adds to.
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        // Preserve insertion order and drop accidental duplicates / blanks.
        LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(raw.split(",")));
        set.remove("");
        return new ArrayList<>(set);
    }

    public static void setEnabledPids(Context ctx, List<String> pids) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null or empty writes "" rather than removing the key. getEnabledPids reads that back as
        // no PIDs.
        if (pids == null || pids.isEmpty()) {
            p.edit().putString(KEY_ENABLED_PIDS, "").apply();
            return;
        }
        StringBuilder sb = new StringBuilder();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String k : pids) {
            // Keys must not contain ',' because it is the separator; such a key would be read back
            // as several keys.
            if (k == null || k.isEmpty()) continue;
            if (!seen.add(k)) continue; // dedupe
            if (sb.length() > 0) sb.append(',');
            sb.append(k);
        }
        // apply() updates the in-memory prefs at once and writes to disk later, so an immediate
        // getEnabledPids already sees the new list.
        p.edit().putString(KEY_ENABLED_PIDS, sb.toString()).apply();
    }

    public static boolean isEnabled(Context ctx, String key) {
        if (key == null || key.isEmpty()) return false;
        // Each call re-reads and re-parses the stored string.
        return getEnabledPids(ctx).contains(key);
    }

    public static void setEnabled(Context ctx, String key, boolean enabled) {
        if (key == null || key.isEmpty()) return;
        List<String> pids = getEnabledPids(ctx);
        if (enabled) {
            // A newly enabled key goes at the end, and existing keys keep their order.
            if (!pids.contains(key)) pids.add(key);
        } else {
            pids.remove(key);
        }
        setEnabledPids(ctx, pids);
    }

    // ── Short labels ──────────────────────────────────────────────────────────
    // Compact gauge-friendly labels. If a PID has no entry here,
    // shortLabel() derives one from the displayName acronym.

    private static final Map<String, String> SHORT_LABELS = new HashMap<>();
    static {
        SHORT_LABELS.put("rpm",                      "RPM");
        SHORT_LABELS.put("engine_load",              "LOAD");
        SHORT_LABELS.put("throttle_position",        "TB");
        SHORT_LABELS.put("rel_throttle_position",    "TB%");
        SHORT_LABELS.put("absolute_throttle_position_b", "TB.B");
        SHORT_LABELS.put("absolute_throttle_position_c", "TB.C");
        SHORT_LABELS.put("accelerator_pedal_position_d", "AP.D");
        SHORT_LABELS.put("accelerator_pedal_position_e", "AP.E");
        SHORT_LABELS.put("accelerator_pedal_position_f", "AP.F");
        SHORT_LABELS.put("commanded_throttle_actuator",  "TB.CMD");
        SHORT_LABELS.put("timing_advance",           "TA");
        SHORT_LABELS.put("run_time",                 "RT");
        SHORT_LABELS.put("engine_torque",            "TQ");
        SHORT_LABELS.put("gear",                     "G");

        // Temps
        SHORT_LABELS.put("coolant_temp",             "CT");
        SHORT_LABELS.put("intake_air_temp",          "IAT");
        SHORT_LABELS.put("ambient_temp",             "AT");
        SHORT_LABELS.put("oil_temp",                 "OT");
        SHORT_LABELS.put("cylinder_head_temp",       "CHT");
        SHORT_LABELS.put("turbo_temp",               "TURBO.T");
        SHORT_LABELS.put("egt_b1s1",                 "EGT");
        SHORT_LABELS.put("egt_b1s2",                 "EGT2");
        SHORT_LABELS.put("catalyst_temp_b1s1",       "CAT");
        SHORT_LABELS.put("catalyst_temp_b2s1",       "CAT2");

        // Fuel
        SHORT_LABELS.put("fuel_pressure",            "FP");
        SHORT_LABELS.put("fuel_rail_pressure",       "FRP");
        SHORT_LABELS.put("fuel_level",               "FL");
        SHORT_LABELS.put("fuel_rate",                "FRT");
        // Both fuel-rate keys share "FRT", so labels are not unique across PIDs.
        SHORT_LABELS.put("engine_fuel_rate",         "FRT");
        SHORT_LABELS.put("short_fuel_trim_b1",       "STFT1");
        SHORT_LABELS.put("short_fuel_trim_b2",       "STFT2");
        SHORT_LABELS.put("long_fuel_trim_b1",        "LTFT1");
        SHORT_LABELS.put("long_fuel_trim_b2",        "LTFT2");
        // This label is a non-ASCII character, not a Latin letter.
        SHORT_LABELS.put("commanded_equivalence_ratio", "λ");
        SHORT_LABELS.put("ethanol_pct",              "E%");
        SHORT_LABELS.put("fuel_type",                "FT");
        SHORT_LABELS.put("fuel_system_status",       "FSS");

        // Air / boost
        SHORT_LABELS.put("intake_manifold_pressure", "MAP");
        SHORT_LABELS.put("maf",                      "MAF");
        SHORT_LABELS.put("barometric_pressure",      "BARO");
        SHORT_LABELS.put("boost",                    "BST");
        SHORT_LABELS.put("turbo_rpm",                "TRPM");

        // Status
        SHORT_LABELS.put("dtc_count",                "DTC");
        SHORT_LABELS.put("mil_state",                "MIL");
        SHORT_LABELS.put("distance_with_mil",        "MIL.D");
        SHORT_LABELS.put("warmups_since_clear",      "WUC");
        SHORT_LABELS.put("distance_since_clear",     "DSC");

        // EGR / EVAP
        SHORT_LABELS.put("commanded_egr",            "EGR");
        SHORT_LABELS.put("egr_error",                "EGR.E");
        SHORT_LABELS.put("evap_purge",               "EVAP");
        SHORT_LABELS.put("evap_vapor_pressure",      "EVP");

        // O2 sensors
        SHORT_LABELS.put("o2_b1s1",                  "O2.1.1");
        SHORT_LABELS.put("o2_b1s2",                  "O2.1.2");
        SHORT_LABELS.put("o2_b2s1",                  "O2.2.1");
        SHORT_LABELS.put("o2_b2s2",                  "O2.2.2");
        SHORT_LABELS.put("o2_b3s1",                  "O2.3.1");
        SHORT_LABELS.put("o2_b3s2",                  "O2.3.2");
        SHORT_LABELS.put("o2_b4s1",                  "O2.4.1");
        SHORT_LABELS.put("o2_b4s2",                  "O2.4.2");

        // Electrical
        SHORT_LABELS.put("battery_voltage",          "BAT");
        SHORT_LABELS.put("control_module_voltage",   "CMV");
        SHORT_LABELS.put("hybrid_battery_soc",       "SOC");

        // Vehicle-info-from-OBD
        SHORT_LABELS.put("odometer",                 "ODO");
        SHORT_LABELS.put("vehicle_speed",            "SPD");
    }

    /**
     * Returns a compact gauge-friendly label for {@code key}. Falls back to an
     * acronym derived from the PID's displayName if no explicit entry exists.
     */
    public static String shortLabel(String key) {
        if (key == null || key.isEmpty()) return "?";
        String s = SHORT_LABELS.get(key);
        if (s != null) return s;
        ObdPid pid = ObdPidRegistry.byKey(key);
        // A key unknown to the registry is shown as itself, with no length cap.
        if (pid == null) return key;
        return fallbackShort(pid.displayName);
    }

    /**
     * Builds a short label from {@code displayName}. Strategy:
     *  1. First letter of each word, uppercase ("Throttle Position" → "TP")
     *  2. If single word, just the first 4 chars uppercase ("Vehicle" → "VEHI")
     *  3. Cap at 5 chars.
     */
    private static String fallbackShort(String displayName) {
        if (displayName == null || displayName.isEmpty()) return "?";
        // A whitespace-only name trims to "", and the single-word branch then returns "" rather
        // than "?".
        String trimmed = displayName.trim();
        String[] words = trimmed.split("\\s+");
        if (words.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (String w : words) {
                if (w.isEmpty()) continue;
                sb.append(Character.toUpperCase(w.charAt(0)));
                // This is the 5-character cap. Example: "Intake Manifold Absolute Pressure Sensor
                // Value" gives "IMAPS".
                if (sb.length() >= 5) break;
            }
            return sb.toString();
        }
        String caps = trimmed.toUpperCase(java.util.Locale.ROOT);
        // A single word keeps at most 4 characters: "Gear" stays "GEAR", and "Vehicle" becomes
        // "VEHI".
        return caps.length() <= 4 ? caps : caps.substring(0, 4);
    }
}
