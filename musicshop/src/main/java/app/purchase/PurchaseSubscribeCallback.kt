/*
 * Continues a purchase after a subscribe attempt. Login or subscribe failures finish the click,
 * fail the article's PURCHASING operation and show a matching dialog. On success, a timeout popup
 * is shown when the payment is pending and that popup is configured; otherwise the activation
 * popup for the action is shown. Either button of either popup calls startPurchase, which runs the
 * consume-subscription flow.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.managers.UserManager
import java.util.HashMap

internal class PurchaseSubscribeCallback(
    private val context: Context,
    private val articleData: HashMap<String, Any?>?,
    private val action: String?,
    private val callback: Library.ClickCallback?
) : UserManager.SubscribeCallback {

    /**
     * Returns without effect when either argument is null. Otherwise it sends a params map holding
     * only purchaseIdentifier.
     */
    private fun startPurchase(purchaseIdentifier: String?, newArticleData: HashMap<String, Any?>?) {
        if (newArticleData == null) {
            return
        }
        if (purchaseIdentifier == null) {
            return
        }
        val params = hashMapOf<String, Any?>(
            Pair("purchaseIdentifier", purchaseIdentifier)
        )
        ArticlePurchaseManager.consumeSubscriptionFlow(context, newArticleData, params, callback)
    }

    override fun onLoginFailed(error: String) {
        if (callback != null) {
            callback.isFinished()
        }
        Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
        ArticlePurchaseManager.showLoginFailedDialog(error, context)
    }

    override fun onSubscribeFailed(error: String) {
        if (callback != null) {
            callback.isFinished()
        }
        Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
        ArticlePurchaseManager.showSubscriptionFailedDialog(error, context)
    }

    override fun onSubscribeSucceeded(subscriptionId: String?, paymentStatus: String?) {
        val timeoutPopupCollection = NitroApplication.getInstance().userManager.getPopupConfigurations(
            timeoutPopupConfigId)
        // Both conditions are required. For example, PENDING with no configured timeout popup
        // falls through to the activation popup.
        val configureTimeoutPopup = timeoutPopupCollection != null && timeoutPopupCollection.isNotEmpty()
        if ("PENDING" == paymentStatus && configureTimeoutPopup) {
            NitroApplication.getInstance().userManager.showPopup(context, timeoutPopupConfigId, object : UserManager.PopupClickCallback {
                override fun onNegativeButtonClick(dialog: NitroDialog?) {
                    // The subscription id received here is passed as the purchase identifier,
                    // along with the article data from construction.
                    startPurchase(subscriptionId, articleData)
                }

                override fun onPositiveButtonClick(dialog: NitroDialog?) {
                    startPurchase(subscriptionId, articleData)
                }

            })
        } else {
            NitroApplication.getInstance().userManager.showActivationPopup(context, action, object : UserManager.ActivationPopupClickCallback {

                override fun onNegativeButtonClicked() {
                    startPurchase(subscriptionId, articleData)
                }

                override fun onPositiveButtonClicked() {
                    startPurchase(subscriptionId, articleData)
                }

            })
        }
    }

    companion object {
        /**
         * The same key is used both to check for the popup configuration and to show the popup.
         */
        private const val timeoutPopupConfigId = "subscriptionActivationTimeoutPopup"
    }
}
