/*
 * Answers a confirmation popup. The positive button continues with the consume and purchase lists
 * given at construction. The negative button ends the article's PURCHASING operation.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.managers.UserManager
import java.util.ArrayList
import java.util.HashMap

class PopupPurchaseCallback(
    private val context: Context,
    private val articleData: HashMap<String, Any?>,
    private val consumeList: ArrayList<HashMap<String, Any?>>,
    private val purchaseList: ArrayList<HashMap<String, Any?>>,
    private val callback: Library.ClickCallback?
) : UserManager.PopupClickCallback {

    /// if negative choose - send cancelOperation to PURCHASING for given data
    override fun onNegativeButtonClick(dialog: NitroDialog?) {
        // This uses cancelOperation rather than failOperation. The click callback is finished
        // here, while the positive path hands it on to the next step.
        Library.getStateManager().cancelOperation(articleData, ArticleState.PURCHASING)
        if (callback != null) {
            callback.isFinished()
        }
    }

    override fun onPositiveButtonClick(dialog: NitroDialog?) {
        ArticlePurchaseManager.handleConsumeOrPurchase(context, articleData, consumeList, purchaseList, callback)
    }

}
