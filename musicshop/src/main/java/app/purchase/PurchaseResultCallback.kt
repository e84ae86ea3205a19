/*
 * Handles the purchase API reply for an article, whether it was bought from the wallet or
 * otherwise. A successful status normalizes the returned article and records each collection
 * article of an album or audio book. It then either finishes the purchasing operation (wallet) or
 * stores the article, bumps the wallet item count and starts the download flow. A client or server
 * error clears pending payment dialog actions, fails the purchasing operation on the original
 * article and shows an error. Other statuses only fail the operation. Error paths finish the click
 * callback.
 */
package app.purchase

import android.content.Context
import music.files.MusicDownloadHelper
import com.google.gson.JsonObject
import com.quaravex.nitro.ArticleHelper
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import retrofit2.Call

internal class PurchaseResultCallback(
    private val isWalletPurchase: Boolean,
    private val context: Context,
    private val operation: DownloadRequest.DownloadOperation,
    private val callback: Library.ClickCallback?,
    private val articleId: String?,
    private val article: HashMap<String, Any?>
) : APIManager.ApiManagerCallback {

    override fun onResult(request: Call<*>?, jsonRequest: HashMap<String, String>?, json: Any?, jsonError: Any?, statusCode: Int) {
        // jsonErrorMap is built before branching but is only consulted in the client or server
        // error branch.
        val responseJson = json as JsonObject?
        val jsonErrorMap = Utils.toMap(responseJson)

        if (HttpStatusChecks.isSuccessful(statusCode)) {
            val content = Utils.toMap(responseJson) as HashMap<String, Any?>

            // Later steps use content, the normalized reply, not the article passed in.
            ArticleHelper.normalizeArticle(content)

            if (MusicDownloadHelper.isAlbumOrAudioBook(content)) {
                // Prepare and add all collection articles
                val collectionArticles = content["collectionArticles"] as List<HashMap<String, Any?>>
                // Each collection article increments the wallet count once, and the line after the
                // branch adds one more. For example, an album of 10 tracks raises the count by 11.
                for (collectionArticle in collectionArticles) {
                    val preparedArticle = MusicDownloadHelper.prepareArticleData(collectionArticle)
                    if (isWalletPurchase) {
                        Library.getStateManager().finishOperation(preparedArticle, ArticleState.PURCHASING)
                    } else {
                        DataManager.getInstance().storeArticle(preparedArticle)
                    }
                    AppSettingsManager.incrementWalletItemsCount()
                }
            }

            if (isWalletPurchase) {
                // Queued paymentOptionsPopup actions run only if the list is present and
                // non-empty.
                val paymentDialogs = ApplicationManager.getDialogsActions()["paymentOptionsPopup"] as List<HashMap<String, Any?>>?
                if (paymentDialogs != null && !paymentDialogs.isEmpty()) {
                    ArticlePurchaseManager.performDialogActions("paymentOptionsPopup")
                }
                Library.getStateManager().finishOperation(content, ArticleState.PURCHASING)
            } else {
                DataManager.getInstance().storeArticle(content)
            }

            AppSettingsManager.incrementWalletItemsCount()
            ArticlePurchaseManager.startDownloadFlow(context, content, operation, callback)

        } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
            ArticlePurchaseManager.clearDialogActions("paymentOptionsPopup")

            NitroLogger.logDebug("No walletArticleId returned in walletArticleId for article " + articleId)

            Library.getStateManager().failOperation(article, ArticleState.PURCHASING)

            // A statusReasonCode in the body picks the consumer error message. Without it, the
            // translated internal server error text is shown.
            if (jsonErrorMap.containsKey("statusReasonCode")) {
                val statusReasonCode = jsonErrorMap["statusReasonCode"] as String?
                val msgId = UserManager.getConsumerErrorMessage(statusReasonCode)
                ArticlePurchaseManager.showErrorMessage(context, msgId)
            } else {
                val unknownError = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR)
                ArticlePurchaseManager.showErrorMessage(context, unknownError)
            }

            if (callback != null) {
                callback.isFinished()
            }

        } else {

            // Statuses that are neither successful nor client or server errors fail the operation
            // with no message shown.
            Library.getStateManager().failOperation(article, ArticleState.PURCHASING)

            if (callback != null) {
                callback.isFinished()
            }
        }
    }
}
