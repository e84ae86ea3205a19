/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public final class Result {

    private final String databaseName;
    private final Map<String, Object> document;

    Result(String databaseName, Map<String, Object> document) {
        this.databaseName = databaseName;
        this.document = document;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(databaseName, Document.copy(document));
        return map;
    }
}
