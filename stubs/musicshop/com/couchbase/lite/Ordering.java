/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.Map;

public abstract class Ordering {

    abstract int compare(Map<String, Object> left, Map<String, Object> right);

    public static SortOrder property(String property) {
        return new SortOrder(Expression.property(property));
    }

    public static final class SortOrder extends Ordering {
        private final Expression expression;
        private boolean ascending = true;

        SortOrder(Expression expression) {
            this.expression = expression;
        }

        public Ordering ascending() {
            ascending = true;
            return this;
        }

        public Ordering descending() {
            ascending = false;
            return this;
        }

        @Override
        int compare(Map<String, Object> left, Map<String, Object> right) {
            int result = Expression.compare(expression.evaluate(left), expression.evaluate(right));
            return ascending ? result : -result;
        }
    }
}
