/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.Map;

public abstract class Expression {

    /** The value this expression has for one document's properties. */
    abstract Object evaluate(Map<String, Object> document);

    public static PropertyExpression property(String property) {
        return new PropertyExpression(property);
    }

    public static Expression value(Object value) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                return value;
            }
        };
    }

    public Expression equalTo(Expression expression) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                Object left = Expression.this.evaluate(document);
                Object right = expression.evaluate(document);
                return left != null && right != null && compare(left, right) == 0;
            }
        };
    }

    public Expression greaterThan(Expression expression) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                Object left = Expression.this.evaluate(document);
                Object right = expression.evaluate(document);
                return left != null && right != null && typeRank(left) == typeRank(right) && compare(left, right) > 0;
            }
        };
    }

    /** Orders null, booleans, numbers, strings, then anything else; numbers by value. */
    static int compare(Object left, Object right) {
        int rankDiff = typeRank(left) - typeRank(right);
        if (rankDiff != 0) {
            return rankDiff;
        }
        if (left instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof Boolean) {
            return Boolean.compare((Boolean) left, (Boolean) right);
        }
        if (left instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return left == null || left.equals(right) ? 0 : String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    public static final class PropertyExpression extends Expression {
        private final String property;

        PropertyExpression(String property) {
            this.property = property;
        }

        @Override
        Object evaluate(Map<String, Object> document) {
            return document.get(property);
        }
    }
}
