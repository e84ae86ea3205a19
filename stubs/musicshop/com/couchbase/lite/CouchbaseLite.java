/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import android.content.Context;

public final class CouchbaseLite {

    private CouchbaseLite() {
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
    }
}
