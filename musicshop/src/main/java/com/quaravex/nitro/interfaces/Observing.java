/*
 * Single-method callback through which an observer receives an update of type T.
 */
package com.quaravex.nitro.interfaces;

public interface Observing<T> {
    void onUpdate(T o);
}
