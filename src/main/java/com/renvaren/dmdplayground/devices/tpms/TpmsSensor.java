package com.renvaren.dmdplayground.devices.tpms;

/**
 * Immutable model for a single TPMS sensor reading.
 *
 * {@link TpmsRepository} keeps the latest instance per {@link #id};
 * subscribers read it via {@link TpmsRepository#get(String)}.
 */
public final class TpmsSensor {

    /** Sensor id as reported by the parser. */
    public final String id;

    /** User-facing label. */
    public final String label;

    /** Tire pressure in bar. */
    public final double pressureBar;

    /** Tire temperature in Celsius. */
    public final int temperatureC;

    /** Battery level in mV. */
    public final int batteryMv;

    /** Broadcaster BLE address. */
    public final String address;

    /** System.currentTimeMillis() of the last reading. */
    public final long timestampMs;

    /**
     * No validation; address may be null when the scan result had no device.
     */
    public TpmsSensor(String id, String label, double pressureBar, int temperatureC,
                      int batteryMv, String address, long timestampMs) {
        this.id = id;
        this.label = label;
        this.pressureBar = pressureBar;
        this.temperatureC = temperatureC;
        this.batteryMv = batteryMv;
        this.address = address;
        this.timestampMs = timestampMs;
    }

    /** Copy with new reading fields; id, label and address are kept. */
    public TpmsSensor withReading(double pressureBar, int temperatureC, int batteryMv, long timestampMs) {
        // Keeps the label, so a new reading doesn't undo a rename.
        return new TpmsSensor(id, label, pressureBar, temperatureC, batteryMv, address, timestampMs);
    }

    /** Builder-style helper for renaming a paired sensor. Doesn't touch the reading fields. */
    public TpmsSensor withLabel(String newLabel) {
        // Keeps the reading fields and timestamp, so a rename doesn't look like a fresh reading.
        return new TpmsSensor(id, newLabel, pressureBar, temperatureC, batteryMv, address, timestampMs);
    }
}
