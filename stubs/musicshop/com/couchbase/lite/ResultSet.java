/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public final class ResultSet implements Iterable<Result> {

    private final Iterator<Result> iterator;

    ResultSet(List<Result> results) {
        this.iterator = results.iterator();
    }

    /** The next row, or null when all rows were read. */
    public Result next() {
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public Iterator<Result> iterator() {
        return iterator;
    }
}
