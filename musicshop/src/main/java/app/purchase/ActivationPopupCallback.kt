/*
 * Reacts to an activation popup by showing the purchase-success message and then starting the
 * wallet article id fetch for the held article, with operation START and the true flag, forwarding
 * the click callback.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.managers.UserManager

class ActivationPopupCallback(
        private val context: Context,
        private val article: HashMap<String, Any?>,
        private val callback: Library.ClickCallback?
) : UserManager.ActivationPopupClickCallback {

    override fun onPositiveButtonClicked() {
        ApplicationManager.showMessage(R.string.purchaseSuccess_dialog_description)

        ArticlePurchaseManager.fetchWalletArticleIdFlow(context, article, true, DownloadRequest.DownloadOperation.START, callback)
    }

    /**
     * Takes the same steps as the positive button, so dismissing the popup still goes on to the
     * fetch.
     */
    override fun onNegativeButtonClicked() {
        ApplicationManager.showMessage(R.string.purchaseSuccess_dialog_description)

        ArticlePurchaseManager.fetchWalletArticleIdFlow(context, article, true, DownloadRequest.DownloadOperation.START, callback)
    }
}
