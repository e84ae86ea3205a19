package com.quaravex.nitro.tools;

import java.util.HashMap;

/**
 * Callers pick the plain or reason-map variant; implementers supply all six.
 */
public interface OperationCallback {

    // Basic
    void onSucceeded();
    void onFailed();

    // Advanced
    void onSucceeded(HashMap<String, Object> reason);
    void onFailed(HashMap<String, Object> reason);

    void onCanceled();
    void onCanceled(HashMap<String, Object> reason);

}
