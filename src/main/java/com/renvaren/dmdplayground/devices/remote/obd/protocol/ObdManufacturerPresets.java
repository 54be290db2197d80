package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Curated motorcycle PID packs.
 *
 * <p>Each preset exposes manufacturer-specific Mode 0x22 PIDs (gear, ride
 * mode, lean angle, traction control, etc.). A preset may be selected
 * explicitly or auto-detected from the VIN's WMI (World Manufacturer
 * Identifier = first 3 chars of the VIN).</p>
 *
 * <p>Values here are conservative formulas &mdash; they only read the raw bytes
 * and do simple scaling.</p>
 */
public final class ObdManufacturerPresets {

    private ObdManufacturerPresets() {}

    public static final class Preset {
        public final String name;
        public final List<ObdPid> pids;
        Preset(String name, List<ObdPid> pids) {
            this.name = name;
            // This is a read-only view over the given list. The factories pass fresh lists, and
            // custom() copies first, so nothing else holds a writable reference.
            this.pids = Collections.unmodifiableList(pids);
        }
    }

    // ---- WMI → preset lookup table ---------------------------------------------

    private static final Map<String, Preset> BY_WMI = new LinkedHashMap<>();

    static {
        // Registration order matters. "ZDM" is listed for both BMW and Ducati, and putIfAbsent
        // keeps the first entry, so "ZDM" resolves to the BMW preset.
        register(bmw(),       "WB1", "WB3", "WB4", "WB9", "ZDM");
        register(honda(),     "MLH", "VTM", "JH2", "1HG");
        register(triumph(),   "SMT");
        register(ktm(),       "VBK");
        register(ducati(),    "ZDM", "ZDU");
        register(yamaha(),    "JYA", "JYE");
    }

    private static void register(Preset p, String... wmis) {
        // Null WMIs are skipped. Keys are upper-cased with Locale.US so matching does not depend
        // on the device locale.
        for (String w : wmis) if (w != null) BY_WMI.putIfAbsent(w.toUpperCase(Locale.US), p);
    }

    // ---- detection ---------------------------------------------------------------

    /**
     * Returns the preset that matches the VIN's WMI or {@code null} when none
     * of the registered WMIs fit or the VIN is shorter than 3 chars.
     */
    public static Preset detectFromVin(String vin) {
        // The VIN prefix is upper-cased the same way, so lower-case VINs still match. Anything
        // past char 3 is ignored.
        if (vin == null || vin.length() < 3) return null;
        String wmi = vin.substring(0, 3).toUpperCase(Locale.US);
        return BY_WMI.get(wmi);
    }

    /** All presets currently registered. Handy for a manual picker when the
     * WMI doesn't map to a known manufacturer. */
    public static List<Preset> allPresets() {
        // Several WMIs map to the same preset; dedupe while keeping order.
        List<Preset> out = new ArrayList<>();
        // LinkedHashMap keeps first-registration order. contains() can dedupe here because each
        // factory runs once, so every WMI of a make shares one Preset instance.
        for (Preset p : BY_WMI.values()) {
            if (!out.contains(p)) out.add(p);
        }
        return Collections.unmodifiableList(out);
    }

    /** Looks up a preset by {@code name}, ignoring case. Returns {@code null}
     * when nothing matches. */
    public static Preset byName(String name) {
        if (name == null) return null;
        // Rebuilds the list on each call. If two presets share a name, the first registered wins.
        for (Preset p : allPresets()) if (name.equalsIgnoreCase(p.name)) return p;
        return null;
    }

    // ---- preset factories --------------------------------------------------------

    private static Preset bmw() {
        List<ObdPid> pids = new ArrayList<>();
        // Single-byte formulas read only r[0], which matches the declared byte count of 1.
        pids.add(uds("BMW", 0x2200, "bmw_gear",         "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("BMW", 0x2201, "bmw_ride_mode",    "Ride Mode",          "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 255f,
                r -> r[0]));
        // Signed 16-bit value in tenths of a degree.
        pids.add(uds("BMW", 0x250C, "bmw_lean_angle",   "Lean Angle",         "Chassis",    "°",     2,
                ObdPid.Priority.FAST, -90f, 90f,
                r -> (short) ((r[0] << 8) | r[1]) / 10f));
        return new Preset("BMW Motorrad", pids);
    }

    private static Preset honda() {
        List<ObdPid> pids = new ArrayList<>();
        pids.add(uds("Honda", 0x1103, "honda_gear",     "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("Honda", 0x1120, "honda_dct",      "DCT Mode",           "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 4f,
                r -> r[0]));
        pids.add(uds("Honda", 0x1140, "honda_hstc",     "Traction Control",   "Chassis",    "",     1,
                ObdPid.Priority.SLOW,   0f, 3f,
                r -> r[0]));
        return new Preset("Honda", pids);
    }

    private static Preset triumph() {
        List<ObdPid> pids = new ArrayList<>();
        pids.add(uds("Triumph", 0x0105, "triumph_gear", "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("Triumph", 0x0120, "triumph_mode", "Ride Mode",          "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 6f,
                r -> r[0]));
        return new Preset("Triumph", pids);
    }

    private static Preset ktm() {
        List<ObdPid> pids = new ArrayList<>();
        pids.add(uds("KTM", 0x2007, "ktm_gear",         "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        // Sent with an explicit "7E0" header instead of the default one.
        pids.add(udsWithHeader("KTM", 0x2102, "7E0", "ktm_gear_690",
                "Current Gear (690/701/700)", "Powertrain", "", 1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("KTM", 0x2010, "ktm_ride_mode",    "Ride Mode",          "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 5f,
                r -> r[0]));
        return new Preset("KTM / Husqvarna", pids);
    }

    private static Preset ducati() {
        List<ObdPid> pids = new ArrayList<>();
        pids.add(uds("Ducati", 0x2105, "ducati_gear",   "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("Ducati", 0x2110, "ducati_mode",   "Ride Mode",          "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 7f,
                r -> r[0]));
        pids.add(uds("Ducati", 0x2120, "ducati_dtc",    "DTC Level",          "Chassis",    "",     1,
                ObdPid.Priority.SLOW,   0f, 8f,
                r -> r[0]));
        return new Preset("Ducati", pids);
    }

    private static Preset yamaha() {
        List<ObdPid> pids = new ArrayList<>();
        pids.add(uds("Yamaha", 0x01A0, "yamaha_gear",   "Current Gear",       "Powertrain", "",     1,
                ObdPid.Priority.FAST, 0f, 6f,
                r -> r[0]));
        pids.add(uds("Yamaha", 0x01A1, "yamaha_dmode",  "Drive Mode",         "Powertrain", "",     1,
                ObdPid.Priority.MEDIUM, 0f, 3f,
                r -> r[0]));
        return new Preset("Yamaha", pids);
    }

    // ---- shared factory helper ---------------------------------------------------

    private static ObdPid uds(String make, int pid16, String key, String name,
                              String cat, String unit, int bytes,
                              ObdPid.Priority prio, float lo, float hi,
                              ObdPid.Formula formula) {
        // Always mode 0x22. This constructor leaves header null, so the default header applies.
        return new ObdPid(0x22, pid16, key, name, cat, unit, bytes, formula, lo, hi,
                prio, make);
    }

    /** UDS variant that pins a specific transmit header. */
    private static ObdPid udsWithHeader(String make, int pid16, String header,
                                        String key, String name,
                                        String cat, String unit, int bytes,
                                        ObdPid.Priority prio, float lo, float hi,
                                        ObdPid.Formula formula) {
        return new ObdPid(0x22, pid16, key, name, cat, unit, bytes, formula, lo, hi,
                prio, make, header);
    }

    /** Lets callers define their own custom pack. */
    public static Preset custom(String name, List<ObdPid> pids) {
        // A null list gives an empty preset. The copy means later edits to the caller's list do
        // not change the preset.
        return new Preset(name, new ArrayList<>(pids == null ? Arrays.<ObdPid>asList() : pids));
    }
}
