package com.quaravex.nitro.tools;

import java.util.HashMap;

/**
 * Callers pick the plain or reason-map variant; implementers override the ones they need.
 */
public interface OperationCallback {

    // Basic
    default void onSucceeded() {}
    default void onFailed() {}

    // Advanced
    default void onSucceeded(HashMap<String, Object> reason) {}
    default void onFailed(HashMap<String, Object> reason) {}

    default void onCanceled() {}
    default void onCanceled(HashMap<String, Object> reason) {}

}
