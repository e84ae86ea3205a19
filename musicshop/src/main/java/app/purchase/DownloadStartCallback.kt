/*
 * Bridges loaded article data into a download start. Success passes the data, operation and click
 * callback to handleDownloadRequest. Failure just finishes the click callback, so no download
 * request is made.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.tools.OperationCallback

class DownloadStartCallback(
        private val context: Context,
        private val operation: DownloadRequest.DownloadOperation,
        private val callback: Library.ClickCallback?
) : OperationCallback {

    @SuppressWarnings("unchecked")
    override fun onSucceeded(data: HashMap<String, Any?>) {
        ArticlePurchaseManager.handleDownloadRequest(context, data, operation, callback)
    }

    override fun onFailed(data: HashMap<String, Any?>?) {
        callback?.isFinished()
    }
}
