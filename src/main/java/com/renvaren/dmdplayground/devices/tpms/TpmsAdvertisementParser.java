package com.renvaren.dmdplayground.devices.tpms;

/**
 * Parses DMD_TPMS_1 BLE advertisements broadcast by a TPMS sensor.
 *
 * <p>Frame layout ({@value #REQUIRED_LENGTH} bytes, little-endian multi-byte fields):
 * <pre>
 * byte 2..7   : sensor id (6 bytes, printed as 12 hex chars)
 * byte 8..9   : pressure, uint16 LE, 0.01 bar per LSB
 * byte 11 hi  : model code (only {@value #MODEL_DMD_TPMS_1} is accepted)
 * byte 11     : battery value source
 * byte 12     : temperature, uint8, offset -{@value #TEMP_ZERO_OFFSET_C} degC
 * </pre>
 */
public final class TpmsAdvertisementParser {

    /** Total length of one DMD_TPMS_1 frame. */
    public static final int REQUIRED_LENGTH = 13;

    /** Temperature wire value at 0 degC. */
    private static final int TEMP_ZERO_OFFSET_C = 52;

    /** Only frames whose model code is this value are accepted. The model is the
     *  high nibble of byte 11. */
    private static final int MODEL_DMD_TPMS_1 = 8;

    /** A decoded advertisement. */
    public static final class Reading {
        /** 12 uppercase hex chars; the stable sensor id. */
        public final String sensorId;
        /** Pressure in bar (raw / 100). */
        public final double pressureBar;
        /** Temperature in degC (raw temperature byte minus {@value #TEMP_ZERO_OFFSET_C}). */
        public final int temperatureC;
        /** Battery value decoded from byte 11; not a percentage. */
        public final int batteryMv;
        /** Model code, high nibble of byte 11; this parser only yields model 8. */
        public final int modelCode;

        public Reading(String sensorId, double pressureBar, int temperatureC,
                       int batteryMv, int modelCode) {
            this.sensorId = sensorId;
            this.pressureBar = pressureBar;
            this.temperatureC = temperatureC;
            this.batteryMv = batteryMv;
            this.modelCode = modelCode;
        }
    }

    private TpmsAdvertisementParser() {
    }

    /**
     * Parses one DMD_TPMS_1 frame. Returns null for any frame that is not
     * exactly {@value #REQUIRED_LENGTH} bytes or whose model code is not
     * {@value #MODEL_DMD_TPMS_1} (checked up front so foreign frames are
     * filtered without decoding).
     */
    public static Reading parse(byte[] record) {
        // Only the exact length is accepted; longer or shorter frames are rejected, not truncated.
        // Bytes 0, 1 and 10 are never read.
        if (record == null || record.length != REQUIRED_LENGTH) {
            return null;
        }
        // & 0xFF turns the signed Java byte into 0..255 before any shift or subtraction.
        int modelByte = record[11] & 0xFF;
        int modelCode = (modelByte & 0xF0) >> 4;
        if (modelCode != MODEL_DMD_TPMS_1) {
            return null;
        }
        String sensorId = toHex(record, 2, 6);
        // Little-endian: byte 8 = 0xF4 and byte 9 = 0x00 give 244, i.e. 2.44 bar. The maximum is
        // 655.35 bar.
        int pressureRaw = (record[9] & 0xFF) << 8 | (record[8] & 0xFF);
        double pressureBar = pressureRaw / 100.0;
        // The range is -52..203 degC; a raw 74 gives 22 degC.
        int temperatureC = (record[12] & 0xFF) - TEMP_ZERO_OFFSET_C;
        int batteryMv = decodeBattery(modelByte);

        return new Reading(sensorId, pressureBar, temperatureC, batteryMv, modelCode);
    }

    private static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // %02X pads and uppercases, so ids compare as fixed 12-char strings.
            sb.append(String.format("%02X", data[offset + i] & 0xFF));
        }
        return sb.toString();
    }

    /** Combines the byte with its low nibble shifted into bits 8..11. */
    private static int decodeBattery(int modelByte) {
        return ((modelByte & 0x0F) << 8) | (modelByte & 0xFF);
    }
}
