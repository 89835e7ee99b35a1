/*
 * Computes MD5 digests as lowercase hex text.
 */
package com.bralavo.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    private HashUtil() {
    }

    /**
     * Hex MD5 of s, e.g. the cache file name of a video URL.
     */
    public static String hash(String s) {
        try {
            // Encodes as UTF-8, so the same text gives the same hash whatever the platform's
            // default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps signed bytes to 0 to 255, so -1 prints as "ff"; the result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
