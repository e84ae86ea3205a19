/*
 * Waits for the subscription types to be refreshed, then shows the subscription upgrade for the
 * held article, passing the context and click callback through.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.UserManager

internal class SubscriptionTypesRefreshListener(
        private val context: Context,
        private val article: HashMap<String, Any?>,
        private val callback: Library.ClickCallback?
) : UserManager.SubscriptionTypesListener {

    override fun notifyRequestFinishedWithResult() {

        ArticlePurchaseManager.showSubscriptionUpgrade(context, article, callback)
    }
}
