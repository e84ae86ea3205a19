/*
 * Two static hooks that accept a PurchaseCallback; both bodies are empty, so calling them has no
 * effect.
 */
package com.quaravex.nitro.billing;

public final class PurchaseCallbackHelper {
    public static void dispatchServiceDisconnected(PurchaseListener.PurchaseCallback callback) {
        // No-op.
    }

    public static void dispatchRestoreFailed(PurchaseListener.PurchaseCallback callback) {
        // No-op.
    }
}
