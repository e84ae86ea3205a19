/*
 * Handles the outcome of a subscription upgrade offer. Success shows an activation popup for
 * identifier, and both of its buttons go on to startPurchaseOrFetch with the returned data.
 * Failure and cancel go there directly. A null data ends each handler with no further action, and
 * cancel acts at most once per instance.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.OperationCallback

class SubscriptionUpgradeCallback(
        private val identifier: Any?,
        private val context: Context,
        private val callback: Library.ClickCallback?
) : OperationCallback {

    /**
     * Set after the first cancel that reaches startPurchaseOrFetch, so later onCanceled calls
     * return early. A cancel with null data does not set it.
     */
    private var cancelHandled: Boolean = false

    @SuppressWarnings("unchecked")
    override fun onSucceeded(data: HashMap<String, Any?>?) {
        if (data == null) {
            return
        }

        val userManager = NitroApplication.getInstance().getUserManager()

        val currentActivity = NitroApplication.getCurrentActivity()

        // If identifier is null, null is passed as the popup's identifier.
        userManager.showActivationPopup(currentActivity, identifier?.toString(), object : UserManager.ActivationPopupClickCallback {

            override fun onPositiveButtonClicked() {
                ArticlePurchaseManager.startPurchaseOrFetch(context, data, callback)
            }

            override fun onNegativeButtonClicked() {
                ArticlePurchaseManager.startPurchaseOrFetch(context, data, callback)
            }
        })

        NitroLogger.logDebug("showSubscriptionUpgradePopup: onSucceeded ")
    }


    override fun onFailed(data: HashMap<String, Any?>?) {
        NitroLogger.logDebug("showSubscriptionUpgradePopup: onFailed ")
        if (data == null) {
            return
        }

        ArticlePurchaseManager.startPurchaseOrFetch(context, data, callback)
    }

    override fun onCanceled(data: HashMap<String, Any?>?) {

        if (cancelHandled) {
            return
        }

        NitroLogger.logDebug("showSubscriptionUpgradePopup: onCanceled ")
        if (data == null) {
            return
        }

        ArticlePurchaseManager.startPurchaseOrFetch(context, data, callback)

        cancelHandled = true
    }
}
