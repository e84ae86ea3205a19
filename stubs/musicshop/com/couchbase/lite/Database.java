/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Database {

    /** Documents per database name, kept while the process lives. */
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> STORES = new HashMap<>();

    private final String name;
    private LinkedHashMap<String, Map<String, Object>> documents;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        if (name == null || name.isEmpty()) {
            throw new CouchbaseLiteException("Invalid database name");
        }
        this.name = name;
        synchronized (STORES) {
            LinkedHashMap<String, Map<String, Object>> store = STORES.get(name);
            if (store == null) {
                store = new LinkedHashMap<>();
                STORES.put(name, store);
            }
            documents = store;
        }
    }

    public String getName() {
        return name;
    }

    public synchronized Document getDocument(String id) {
        Map<String, Object> data = open().get(id);
        return data == null ? null : new Document(id, data);
    }

    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        open().put(document.getId(), Document.copy(document.toMap()));
    }

    public synchronized void delete(Document document) throws CouchbaseLiteException {
        if (open().remove(document.getId()) == null) {
            throw new CouchbaseLiteException("Document not found");
        }
    }

    public synchronized void close() throws CouchbaseLiteException {
        documents = null;
    }

    /** Deletes the closed database of this name; a null directory means the default one. */
    public static void delete(String name, File directory) throws CouchbaseLiteException {
        synchronized (STORES) {
            STORES.remove(name);
        }
    }

    synchronized List<Map<String, Object>> allDocuments() {
        return new ArrayList<>(open().values());
    }

    private LinkedHashMap<String, Map<String, Object>> open() {
        if (documents == null) {
            throw new IllegalStateException("Attempt to perform an operation on a closed database.");
        }
        return documents;
    }
}
