/*
 * URL-encodes text for query strings.
 */
package com.bralavo.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * URL-encodes s as UTF-8; "" for null.
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Form encoding: spaces become "+", e.g. "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
