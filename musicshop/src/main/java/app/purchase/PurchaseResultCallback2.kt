/*
 * Handles a purchase response and settles the article's PURCHASING state. For a success status, a
 * missing body, a user-requested cancellation or a failed capture each fail the operation. Any
 * other body publishes a success event and continues with the action through
 * ArticlePurchaseManager. For the two subscription actions, this happens after a subscription
 * fetch. Client or server errors fail the operation, publish a failure event and show a message.
 * Any other status only fails it.
 */
package app.purchase

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonObject
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.analytics.appendArticleDetails
import com.quaravex.nitro.analytics.appendPurchaseDetails
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import retrofit2.Call
import re.EventType
import re.buildEvent
import java.util.HashMap

/**
 * action chooses the follow-up step, marketingMetadataEventRef only enriches the analytics events,
 * and extraData is passed on unchanged.
 */
internal class PurchaseResultCallback2(
    private val callback: Library.ClickCallback?,
    private val articleData: HashMap<String, Any?>,
    private val context: Context,
    private val marketingMetadataEventRef: String?,
    private val action: String,
    private val extraData: HashMap<String, Any?>?
) : APIManager.ApiManagerCallback {
    override fun onResult(
        call: Call<*>?,
        headers: HashMap<String, String>?,
        data: Any?,
        jsonObject: Any?,
        statusCode: Int
    ) {
        // Parsed before the status check so the error branch can read statusReasonCode from the
        // same map.
        val result = Utils.toMap(data as JsonObject?)
        if (HttpStatusChecks.isSuccessful(statusCode)) {
            // A success status whose body yields no map is treated as a failure, with no message
            // shown.
            if (result == null) {
                if (callback != null) {
                    callback.isFinished()
                }
                Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
            } else if (result.containsKey("consumerDescription") &&
                "REQUESTED_BY_USER" == result["consumerDescription"]
            ) {
                // The payment options popup's actions are cleared here, on capture failure and on
                // error statuses. They are not cleared for a missing body or an unclassified
                // status.
                ArticlePurchaseManager.clearDialogActions("paymentOptionsPopup")
                Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
                if (callback != null) {
                    callback.isFinished()
                }
            }
            else if (result.containsKey("paymentStatus") &&
                "CAPTURE_FAILED" == result["paymentStatus"]
            ) {
                ArticlePurchaseManager.clearDialogActions("paymentOptionsPopup")
                // statusReasonCode may be absent, in which case null is passed to the message
                // lookup.
                val errorMessage = UserManager.getConsumerErrorMessage(result["statusReasonCode"] as String?)
                ArticlePurchaseManager.showErrorMessage(context, errorMessage)
                Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
                if (callback != null) {
                    callback.isFinished()
                }
            }
            else {
                buildEvent(category = "Purchase",
                    action = if (MusicDownloadHelper.isAlbumOrAudioBook(articleData)) "Purchase Album Success" else "Purchase Track Success",
                    eventType = EventType.Event)
                    .appendArticleDetails(articleData)
                    .appendPurchaseDetails(marketingMetadataEventRef)
                    .publish()
                // The two subscription actions continue only once fetchSubscriptions completes.
                // Every other action continues at once.
                if (action != "purchaseAndConsumeSubscription" && action != "consumeSubscription") {
                    ArticlePurchaseManager.handlePurchaseAction(
                        action,
                        articleData,
                        extraData,
                        context,
                        callback
                    )
                } else {
                    NitroApplication.getInstance().userManager.fetchSubscriptions(object : Runnable {
                        override fun run() {
                            ArticlePurchaseManager.handlePurchaseAction(
                                action,
                                articleData,
                                extraData,
                                context,
                                callback
                            )
                        }
                    })
                }
            }
        } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
            ArticlePurchaseManager.clearDialogActions("paymentOptionsPopup")
            Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)

            var description: String
            // For example, a blank or missing code on a track gives the action Purchase Track
            // Failed Unknown. On an album or audiobook it gives Purchase Album Failed Unknown. A
            // code X gives Purchase Track Failed X.
            val errorCode = result?.get("statusReasonCode") as String?
            if (errorCode.isNullOrBlank()) {
                description = "Unknown"
            } else {
                description = errorCode
            }
            buildEvent(category = "Purchase",
                action = (if (MusicDownloadHelper.isAlbumOrAudioBook(articleData))
                    "Purchase Album Failed %s" else "Purchase Track Failed %s").format(description),
                eventType = EventType.Event)
                .appendArticleDetails(articleData)
                .appendPurchaseDetails(marketingMetadataEventRef)
                .publish()
            val jsonData = data as JsonObject?
            if (jsonData != null && jsonData.has("error")) {
                val error = Utils.findStringValue(Utils.toMap(jsonData) as Map<String, Any?>, "error")
                if (!TextUtils.isEmpty(error)) {
                    val errorMessage = UserManager.getConsumerErrorMessage(error)
                    ArticlePurchaseManager.showErrorMessage(context, errorMessage)
                }
            } else {
                val localization = LocalizationManager.getInstance()
                val errorMessage2 = localization.getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR)
                ArticlePurchaseManager.showErrorMessage(context, errorMessage2)
            }
            if (callback != null) {
                callback.isFinished()
            }
        } else {
            // Statuses that are neither success nor client or server error fail the operation with
            // no event or message.
            Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
            if (callback != null) {
                callback.isFinished()
            }
        }
    }

}
