package com.quaravex.nitro.tools;

import java.util.HashMap;

/**
 * A Utility to manage callbacks.
 */
public final class CallbackDispatcher {

    /*= Canceled =*/

    /**
     * Skip canceled callback with a map.
     *
     * @param callback The callback will not be used.
     * @param extras The extra data will not be used.
     */
    public static void skipCanceledWithMap(OperationCallback callback, HashMap extras) {

        // Nothing to do.
    }

    /**
     * Skip canceled callback.
     *
     * @param callback The callback will not be used.
     */
    public static void skipCanceled(OperationCallback callback) {

        // Nothing to do.
    }

    /**
     * Notify canceled callback through {@link OperationCallback#onCanceled(HashMap)}.
     *
     * @param callback the callback.
     * @param extras The extra data.
     */
    public static void notifyCanceled(OperationCallback callback, HashMap<String, Object> extras) {
        // A null callback is ignored, so callers may pass an optional listener. Extras are handed
        // over as given, including null.
        if (callback != null) {
            callback.onCanceled(extras);
        }
    }

    /*= Failed =*/

    /**
     * Skip failed callback with a map.
     *
     * @param callback The callback will not be used.
     * @param extras The extra data will not be used.
     */
    public static void skipFailedWithMap(OperationCallback callback, HashMap extras) {

        // Nothing to do.
    }

    /**
     * Skip failed callback.
     *
     * @param callback The callback will not be used.
     */
    public static void skipFailed(OperationCallback callback) {

        // Nothing to do.
    }

    /**
     * Notify failed through {@link OperationCallback#onFailed(HashMap)}.
     *
     * @param callback The callback.
     * @param extras The extra data.
     */
    public static void notifyFailed(OperationCallback callback, HashMap<String, Object> extras) {
        // Same null rule as notifyCanceled. The callback receives the caller's map itself.
        if (callback != null) {
            callback.onFailed(extras);
        }
    }

    /*= Succeeded =*/

    /**
     * Skip succeeded callback with a map.
     *
     * @param callback The callback will not be used.
     * @param extras The extra data will not be used.
     */
    public static void skipSucceededWithMap(OperationCallback callback, HashMap extras) {

        // Nothing to do.
    }

    /**
     * Skip succeeded callback.
     *
     * @param callback The callback will not be used.
     */
    public static void skipSucceeded(OperationCallback callback) {

        // Nothing to do.
    }

    /**
     * Notify succeeded through {@link OperationCallback#onSucceeded(HashMap)}.
     *
     * @param callback The callback.
     * @param map The extra data.
     */
    public static void notifySucceeded(OperationCallback callback, HashMap<String, Object> map) {
        // Same null rule as the other notify methods. The map is passed through without a copy.
        if (callback != null) {
            callback.onSucceeded(map);
        }
    }
}
