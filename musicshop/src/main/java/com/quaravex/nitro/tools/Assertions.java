package com.quaravex.nitro.tools;

/**
 * Argument checks that fail fast with the given message.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void isTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(String message, Object object) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
