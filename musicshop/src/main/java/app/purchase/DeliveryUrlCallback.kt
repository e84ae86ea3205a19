/*
 * Handles the API reply that carries an article's delivery URL. On success, the reply's uri is
 * saved in the article as fullDeliveryUrl, the article is stored, a tracking event is published
 * and the download starts with the given operation. On failure, the downloading operation is
 * marked failed and an event whose action is the status code is published. An alert is then shown
 * whose message depends on the error code in the reply. The click callback is told it is finished
 * after both paths.
 */
package app.purchase

import android.content.Context
import com.google.gson.JsonObject
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.analytics.appendArticleDetails
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import re.EventType
import re.buildEvent
import retrofit2.Call

internal class DeliveryUrlCallback(
    private val article: HashMap<String, Any?>,
    private val operation: DownloadRequest.DownloadOperation,
    private val callback: Library.ClickCallback?,
    private val context: Context) : APIManager.ApiManagerCallback {

    override fun onResult(request: Call<*>?, jsonRequest: HashMap<String, String>?, json: Any?, jsonError: Any?, statusCode: Int) {
        if (HttpStatusChecks.isSuccessful(statusCode) && json != null) {
            NitroLogger.logDebug(json.toString())
            val responseJson = json as JsonObject
            // Expects the success body to have a string uri member. The URL is written into
            // article and stored before performDownload is called with that same article.
            val uri = responseJson["uri"].asString
            article.put("fullDeliveryUrl", uri)
            DataManager.getInstance().storeArticle(article)
            buildEvent(
                    eventType = EventType.Event,
                    category = UserManager.getApplicationContext().getString(R.string.tracking_page_category_event_article),
                    action = "Article Delivery URL Returned"
                ).appendArticleDetails(article).publish()
            ArticlePurchaseManager.performDownload(article, operation)
            callback?.isFinished()
        } else {
            Library.getStateManager().failOperation(article, ArticleState.DOWNLOADING)
            buildEvent(
                    eventType = EventType.Event,
                    category = UserManager.getApplicationContext().getString(R.string.tracking_page_category_event_article),
                    action = statusCode.toString()
                ).appendArticleDetails(article).publish()
            // errorMsg starts as the generic install failure. It switches to the licence message
            // only when the reply's error member equals WALLET_VALID_LICENSE_NOT_FOUND; any other
            // code, or no body, keeps the generic text.
            var errorTitle = -1
            var errorMsg =
                com.quaravex.nitro.R.string.downloadService_dialogMessage_install_failedUnknown
            val jsonError : String? = Utils.getJsonElementByPath(json as JsonObject?, "error")?.asString

            if("WALLET_VALID_LICENSE_NOT_FOUND" == jsonError){
                errorMsg =
                    com.quaravex.nitro.R.string.downloadService_dialogMessage_install_failedLicenses
            }

            DialogUtils.showDialogSafely(
                DialogUtils.createAlertDialogFromIds(
                    context,
                    errorTitle,
                    errorMsg,
                    R.string.positive_button_text
                ), NitroApplication.getCurrentActivity(), false
            )
        }

        callback?.isFinished()
    }
}
