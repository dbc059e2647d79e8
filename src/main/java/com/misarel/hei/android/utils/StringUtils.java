/*
 * String helpers for URL encoding and empty checks.
 */
package com.misarel.hei.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * URL-encodes str as UTF-8; null gives "".
     */
    public static String urlEnocdeUtf8(String str) {
        if (str == null) return "";
        try {
            // This is form encoding: "a b&c" becomes "a+b%26c", with a space turned into "+"
            // rather than "%20".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNullOrEmpty(String str) {
        // Whitespace does not count as empty: " " gives false.
        return str == null || str.length() == 0;
    }
}
