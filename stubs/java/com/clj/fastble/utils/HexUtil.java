/*
 * Stand-in for FastBle's HexUtil (com.clj.fastble, a changed fork of the FastBle library that is
 * not served by any registry). Only the member the camera SDK calls.
 */
package com.clj.fastble.utils;

/**
 * Hex formatting of byte arrays.
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * The bytes as lower-case hex pairs without separators, e.g. "0a1b"; "" for null.
     */
    public static String formatHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
}
