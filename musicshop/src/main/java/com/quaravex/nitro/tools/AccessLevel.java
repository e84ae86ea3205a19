package com.quaravex.nitro.tools;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/*
    Access levels are mapped to an enum. One or more access levels can be assigned
    as a comma separated list.
 */
public enum AccessLevel {
    NONE("none"),               // means: public access
    AUTHENTICATED("authenticated"), // means: needs at least to sign in to access content
    SUBSCRIBED("subscribed"),   // means: needs a valid subscription to access content
    PASSCODE("passcode"),
    RESTRICTED("restricted"),
    GEOLOCATION("geolocation");

    /**
     * The string is unused; parse matches against the constant names.
     */
    AccessLevel(String access) {}

    public static Deque<AccessLevel> parse(String access) {
        ArrayDeque<AccessLevel> levels = new ArrayDeque<>();
        // Entries are compared untrimmed: "none,subscribed" gives NONE and SUBSCRIBED, but "
        // subscribed" matches nothing.
        String[] l = TextUtils.isEmpty(access) ? new String[0] : access.split(",");
        for (String type: l) {
            for (AccessLevel al : AccessLevel.values()) {
                // Case-insensitive; duplicates are kept in input order.
                if (al.name().equalsIgnoreCase(type)) {
                    levels.offer(al);
                }
            }
        }
        // Falls back to public access when no known level was found
        if (levels.isEmpty()) {
            levels.offer(NONE);
        }
        return levels;
    }
}
