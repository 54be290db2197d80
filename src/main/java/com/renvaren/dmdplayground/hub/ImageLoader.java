/*
 * Static utility class with a private constructor that turns image URLs into cache keys.
 */
package com.renvaren.dmdplayground.hub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Helpers for caching remote images.
 */
public final class ImageLoader {

    private ImageLoader() {}

    /**
     * Cache key for an image URL: the hex MD5 of the URL, so it is the same on every
     * run and safe to use in file names. Equal URLs give equal keys.
     */
    public static String stableKey(String url) {
        // url must not be null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte is masked to 0–255 and written as two lowercase hex digits, so the 16-byte
            // digest gives a 32-character key; a byte of -1 becomes "ff".
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // MD5 is always available on Android; this is only a last resort.
            return "h" + url.hashCode();
        }
    }
}
