/*
 * Stand-in for Couchbase Lite for Android (2.6+ API, com.couchbase.lite), whose native core cannot
 * load on a JVM: the documents, queries and orderings the app uses, kept in memory for the process.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static Select select(SelectResult... results) {
        return new Select();
    }

    /** The stages of a query; each one can run it. */
    public abstract static class Query {
        DataSource source;
        Expression where;
        List<Ordering> orderings = Collections.emptyList();

        <T extends Query> T copyTo(T next) {
            next.source = source;
            next.where = where;
            next.orderings = orderings;
            return next;
        }

        public ResultSet execute() throws CouchbaseLiteException {
            Database database = source.database;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> document : database.allDocuments()) {
                if (where == null || Boolean.TRUE.equals(where.evaluate(document))) {
                    rows.add(document);
                }
            }
            if (!orderings.isEmpty()) {
                Collections.sort(rows, (left, right) -> {
                    for (Ordering ordering : orderings) {
                        int result = ordering.compare(left, right);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                });
            }
            List<Result> results = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                results.add(new Result(database.getName(), row));
            }
            return new ResultSet(results);
        }
    }

    public static final class Select extends Query {
        public From from(DataSource dataSource) {
            From from = copyTo(new From());
            from.source = dataSource;
            return from;
        }
    }

    public static final class From extends Query {
        public Where where(Expression expression) {
            Where next = copyTo(new Where());
            next.where = expression;
            return next;
        }

        public OrderBy orderBy(Ordering... orderings) {
            OrderBy next = copyTo(new OrderBy());
            next.orderings = Arrays.asList(orderings);
            return next;
        }
    }

    public static final class Where extends Query {
        public OrderBy orderBy(Ordering... orderings) {
            OrderBy next = copyTo(new OrderBy());
            next.orderings = Arrays.asList(orderings);
            return next;
        }
    }

    public static final class OrderBy extends Query {
    }
}
