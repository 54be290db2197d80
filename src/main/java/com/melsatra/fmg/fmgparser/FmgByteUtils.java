/*
 * Both helpers assemble little-endian values: a two-byte unsigned integer by masking and shifting,
 * and a double through ByteBuffer.
 */
package com.melsatra.fmg.fmgparser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads numbers from gimbal frames, which are little-endian.
 */
public final class FmgByteUtils {

    private FmgByteUtils() {
    }

    /**
     * The unsigned 16-bit number of a low byte and a high byte.
     */
    public static int uint16BytesToInt(byte low, byte high) {
        // Masking with 0xFF drops Java's sign extension: low 0x34 and high 0xFF give 0xFF34 =
        // 65332, not a negative number.
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }

    /**
     * The IEEE 754 double stored in these 8 bytes.
     */
    public static double uint64ByteArrayToDouble(byte[] bytes) {
        // Reads only the first 8 bytes; an array shorter than 8 makes wrap throw
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }
}
