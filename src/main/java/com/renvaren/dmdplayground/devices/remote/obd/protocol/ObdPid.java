package com.renvaren.dmdplayground.devices.remote.obd.protocol;

/**
 * Describes a single OBD PID. Immutable.
 *
 * <p>The scaling formula is a tiny lambda: given the data bytes after the
 * mode/PID header, produce a float in the "user visible" unit.</p>
 */
public final class ObdPid {

    /** Polling priority. */
    public enum Priority {
        FAST,
        MEDIUM,
        SLOW
    }

    /** Scaling function. */
    @FunctionalInterface
    public interface Formula {
        /**
         * Each element holds one data byte, starting after the mode/PID echo.
         */
        float apply(int[] bytes);
    }

    // ---- immutable fields -------------------------------------------------
    public final int mode;              // 0x01, 0x09, 0x22 (UDS manufacturer), etc.
    public final int pid;               // PID byte (mode 01/09), 16-bit identifier (mode 22).
    public final String key;            // stable internal key (e.g. "rpm")
    public final String displayName;    // pretty name for the operator
    public final String category;       // grouping name
    public final String unit;           // display unit (e.g. "rpm", "°C", "kph")
    public final int responseBytes;     // expected data bytes after the response header
    public final Formula formula;
    public final float minValue;
    public final float maxValue;
    public final Priority priority;
    public final String manufacturer;
    /** ECU address hint, e.g. "7E0". {@code null} means use the default
     * header. */
    public final String header;

    public ObdPid(int mode, int pid, String key, String displayName, String category,
                  String unit, int responseBytes, Formula formula,
                  float minValue, float maxValue, Priority priority) {
        // manufacturer and header are left null, so the default header applies.
        this(mode, pid, key, displayName, category, unit, responseBytes,
                formula, minValue, maxValue, priority, null, null);
    }

    public ObdPid(int mode, int pid, String key, String displayName, String category,
                  String unit, int responseBytes, Formula formula,
                  float minValue, float maxValue, Priority priority, String manufacturer) {
        this(mode, pid, key, displayName, category, unit, responseBytes,
                formula, minValue, maxValue, priority, manufacturer, null);
    }

    public ObdPid(int mode, int pid, String key, String displayName, String category,
                  String unit, int responseBytes, Formula formula,
                  float minValue, float maxValue, Priority priority, String manufacturer,
                  String header) {
        this.mode = mode;
        this.pid = pid;
        this.key = key;
        this.displayName = displayName;
        this.category = category;
        this.unit = unit;
        this.responseBytes = responseBytes;
        this.formula = formula;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.priority = priority;
        this.manufacturer = manufacturer;
        this.header = header;
    }

    /** True when this PID requires an extended (mode 22) command. */
    public boolean isExtendedId() {
        // Only mode 0x22 uses the 16-bit identifier. Every other mode is formatted with a one-byte
        // PID.
        return mode == 0x22;
    }

    /** The hex command string sent to the ELM327.
     *  - Standard: 4 hex chars, e.g. {@code "010C"}.
     *  - Extended (mode 22): 6 hex chars, e.g. {@code "222200"} — a
     *    two-byte identifier following the mode byte. */
    public String commandString() {
        if (isExtendedId()) {
            // Example: mode 0x22, pid 0x2200 gives "222200". Standard PIDs keep only the low byte,
            // so mode 0x01, pid 0x0C gives "010C".
            return String.format("%02X%04X", mode, pid & 0xFFFF);
        }
        return String.format("%02X%02X", mode, pid & 0xFF);
    }

    /** The response mode byte we expect back, e.g. 0x41, 0x49, 0x62. */
    public int responseModeByte() {
        // Examples: 0x01 gives 0x41, 0x09 gives 0x49, 0x22 gives 0x62.
        return mode + 0x40;
    }

    public String stableId() {
        // Lower-case hex of mode + PID; extended PIDs use a 16-bit PID field.
        if (isExtendedId()) {
            // Same layout as commandString() but lower case, e.g. mode 0x22, pid 0x250C gives
            // "22250c".
            return String.format("%02x%04x", mode, pid & 0xFFFF);
        }
        return String.format("%02x%02x", mode, pid & 0xFF);
    }
}
