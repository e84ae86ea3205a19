package com.quaravex.nitro.tools;

/**
 * Called for each view that Utils.traverseViews walks.
 */
public interface ViewVisitor<T, R> {
    R accept(T t);
}
