/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.Map;

public final class MutableDocument extends Document {

    public MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }

    public MutableDocument setData(Map<String, Object> data) {
        this.data = copy(data);
        return this;
    }
}
