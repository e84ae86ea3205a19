/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Document {

    private final String id;
    protected Map<String, Object> data;

    Document(String id, Map<String, Object> data) {
        this.id = id;
        this.data = copy(data);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> toMap() {
        return copy(data);
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, data);
    }

    /** Deep copy, so stored documents never share maps or lists with callers. */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> copy(Map<String, Object> source) {
        HashMap<String, Object> result = new HashMap<>();
        if (source != null) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                result.put(entry.getKey(), copyValue(entry.getValue()));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copy((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        return value;
    }
}
