/*
 * Null-safe emptiness check and a trimming truncation for strings.
 */
package com.quaravex.android.app.music.utils.string;

public final class StringUtil {

    public static final String EMPTY_STRING = "";

    private StringUtil() {
        // private ctr
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || EMPTY_STRING.equals(value);
    }

    public static String truncateString(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Trimming after cutting can shorten the result further. For example, "hello world"
            // with maxLength 6 becomes "hello " and then "hello". value must be non-null.
            return value.substring(0, maxLength).trim();
        } else {
            return value.trim();
        }
    }

}
