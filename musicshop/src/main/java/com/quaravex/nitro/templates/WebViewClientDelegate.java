/*
 * Callbacks that each receive a URL and a header map, one each for cancellation, failure and
 * success.
 */
package com.quaravex.nitro.templates;

import java.util.HashMap;

public interface WebViewClientDelegate {
    void onCanceled(String _url, HashMap<String, Object> headers);

    void onFailed(String _url, HashMap<String, Object> headers);

    void onSuccess(String _url, HashMap<String, Object> headers);
}
