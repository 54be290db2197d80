package com.renvaren.dmdplayground.devices.camera.dji;

/**
 * DJI wireless-SDK framing checksums. See {@link DjiFrame} for where each is used.
 *
 * <ul>
 *   <li>{@link #crc16} — reflected CRC-16 (poly {@code 0xA001}, init {@code 0x3AA3}, no final XOR).
 *       Covers the first 10 header bytes of every frame.</li>
 *   <li>{@link #crc32} — reflected CRC-32 (poly {@code 0xEDB88320}, init {@code 0x3AA3}, no final
 *       XOR). Final 4-byte trailer checksum.</li>
 * </ul>
 *
 * Both use the same init constant.
 */
final class DjiCrc {

    /**
     * Shared seed for both checksums; changing it here changes every header and trailer check at
     * once.
     */
    private static final int INIT = 0x3AA3;

    private static final int[] TABLE16 = new int[256];
    private static final int[] TABLE32 = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c16 = i;
            int c32 = i;
            for (int k = 0; k < 8; k++) {
                int lsb16 = c16 & 1;
                c16 >>>= 1;
                if (lsb16 != 0) c16 ^= 0xA001;          // reflected CRC-16 poly
                int lsb32 = c32 & 1;
                c32 >>>= 1;
                if (lsb32 != 0) c32 ^= 0xEDB88320;      // reflected CRC-32 poly
            }
            TABLE16[i] = c16 & 0xFFFF;
            TABLE32[i] = c32;
        }
    }

    /** CRC-16 over buf[offset, offset+len), init {@link #INIT}. */
    static int crc16(byte[] buf, int offset, int len) {
        int crc = INIT;
        for (int i = offset, end = offset + len; i < end; i++) {
            // The index keeps only the low 8 bits, so sign extension of a negative byte never
            // reaches the lookup. The outer mask keeps the running value within 16 bits.
            crc = ((crc >>> 8) ^ TABLE16[(crc ^ buf[i]) & 0xFF]) & 0xFFFF;
        }
        return crc;
    }

    /** CRC-32 over buf[offset, offset+len), init {@link #INIT}, no final XOR. */
    static int crc32(byte[] buf, int offset, int len) {
        int crc = INIT;
        for (int i = offset, end = offset + len; i < end; i++) {
            // There is no final XOR, so the register value returned here is exactly what goes into
            // the trailer.
            crc = (crc >>> 8) ^ TABLE32[(crc ^ buf[i]) & 0xFF];
        }
        return crc;
    }

    private DjiCrc() {}
}
