/*
 * Single-method test deciding whether a value of type T matches.
 */
package com.quaravex.nitro.tools;

public interface Predicate<T> {
    boolean test(T t);
}
