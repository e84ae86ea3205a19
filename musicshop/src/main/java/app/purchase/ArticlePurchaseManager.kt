package app.purchase

import android.content.Context
import android.os.Handler
import app.articles.CollectionHelper
import com.google.gson.m_2
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.R as NitroR
import com.quaravex.nitro.analytics.appendArticleDetails
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.OperationCallback
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import network.ApiCall
import org.greenrobot.eventbus.EventBus
import re.EventType
import tracking.buildEvent

object ArticlePurchaseManager {
    // Closes the dialog whichever button was clicked.
    object DismissDialogDelegate : NitroDialog.NitroDialogDelegate {
        override fun onClick(dialog: NitroDialog?, which: Int, data: Any?, callback: Library.ClickCallback?) {
            dialog?.dismiss()
        }
    }

    /**
     * Handles the promo popup shown before a purchase. Both buttons clear the PURCHASING state;
     * only the positive one goes on to subscribe.
     */
    class PromoPopupClickCallback(
        val articleMap: HashMap<String, Any>?,
        val context: Context,
        val subscribeMap: HashMap<String, Any>,
        val articleId: String,
        val callback: Library.ClickCallback?,
    ) : UserManager.PopupClickCallback {

        /**
         * Receives the result of the subscription started from the promo popup.
         */
        class SubscribeResultCallback(
            val promoCallback: PromoPopupClickCallback,
        ) : UserManager.SubscribeCallback {

            /**
             * Either button on the activation-timeout popup continues the same way.
             */
            class TimeoutPopupClickCallback(
                val subscribeResultCallback: SubscribeResultCallback,
            ) : UserManager.PopupClickCallback {
                override fun onNegativeButtonClick(dialog: NitroDialog?) {
                    subscribeResultCallback.handleSubscriptionResult(
                        subscribeResultCallback.promoCallback!!.context,
                        subscribeResultCallback.promoCallback!!.articleId,
                    )
                }

                override fun onPositiveButtonClick(dialog: NitroDialog?) {
                    subscribeResultCallback.handleSubscriptionResult(
                        subscribeResultCallback.promoCallback!!.context,
                        subscribeResultCallback.promoCallback!!.articleId,
                    )
                }
            }

            /**
             * Either button on the activation popup continues the same way.
             */
            class ActivationPopupClickCallback(
                val subscribeResultCallback: SubscribeResultCallback,
            ) : UserManager.ActivationPopupClickCallback {

                override fun onNegativeButtonClicked() {
                    subscribeResultCallback.handleSubscriptionResult(
                        subscribeResultCallback.promoCallback!!.context,
                        subscribeResultCallback.promoCallback!!.articleId,
                    )
                }

                override fun onPositiveButtonClicked() {
                    subscribeResultCallback.handleSubscriptionResult(
                        subscribeResultCallback.promoCallback!!.context,
                        subscribeResultCallback.promoCallback!!.articleId,
                    )
                }
            }

            /**
             * Only collection types (checked via "contentType") consume the new subscription. The
             * refresh event is posted in every case, so the subscription list reloads even for
             * single articles.
             */
            private fun handleSubscriptionResult(context: Context, articleId: String) {
                val promoArticleMap = promoCallback!!.articleMap
                if (promoArticleMap != null && promoArticleMap!!.containsKey("contentType")
                    && CollectionHelper.isCollectionType(promoArticleMap!!.get("contentType") as String?)
                ) {
                    val articleMapNotNull = promoArticleMap
                    // The payment options carry only the current purchase identifier.
                    val paymentOptionsMap = HashMap<String, Any?>()
                    paymentOptionsMap.put(
                        "purchaseIdentifier",
                        SettingsManager.getInstance().purchaseIdentifier.value,
                    )
                    ArticlePurchaseManager.consumeSubscription(
                        context,
                        articleMapNotNull!!,
                        paymentOptionsMap,
                        promoCallback!!.callback,
                    )
                }
                EventBus.getDefault().post(NitroEvent("refresh_subscriptions"))
            }

            override fun onLoginFailed(message: String?) {
                ArticlePurchaseManager.showLoginFailedDialog(message, promoCallback!!.context)
            }

            override fun onSubscribeFailed(message: String?) {
                ArticlePurchaseManager.showSubscriptionFailed(message, promoCallback!!.context)
            }

            override fun onSubscribeSucceeded(message: String?, status: String?) {
                // The timeout popup is only an option when the user manager has a configuration
                // for it.
                val activationTimeoutPopupAvailable = !NitroApplication.getInstance().getUserManager()
                    .getPopupConfigurations("subscriptionActivationTimeoutPopup").isNullOrEmpty()
                // A PENDING status with no timeout popup configured falls through to the
                // activation popup.
                if ("PENDING" == status && activationTimeoutPopupAvailable) {
                    NitroApplication.getInstance().getUserManager().showPopup(
                        promoCallback!!.context,
                        "subscriptionActivationTimeoutPopup",
                        TimeoutPopupClickCallback(this),
                    )
                } else {
                    // Shown for every non-PENDING status, and for PENDING when the timeout popup
                    // is not configured.
                    NitroApplication.getInstance().getUserManager().showActivationPopup(
                        promoCallback!!.context,
                        promoCallback!!.articleId,
                        ActivationPopupClickCallback(this),
                    )
                }
            }
        }

        override fun onNegativeButtonClick(dialog: NitroDialog) {
            // Declining ends the purchase flow, so the PURCHASING state must not be left on the
            // article.
            Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
            buildEvent(
                EventType.Event,
                category = "Event Popup",
                action = "Promotion Popup Dialog Clicked No",
            ).publish()
        }

        override fun onPositiveButtonClick(dialog: NitroDialog) {
            // PURCHASING is cleared before subscribing. From here the flow continues through the
            // subscription callbacks, not the purchase state.
            Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
            buildEvent(
                EventType.Event,
                category = "Event Popup",
                action = "Promotion Popup Dialog Clicked Yes",
            ).publish()
            NitroApplication.getInstance().getUserManager().subscribe(
                context,
                subscribeMap,
                SubscribeResultCallback(this),
            )
        }
    }

    /**
     * Reports the outcome of a delivery URL request as analytics events, log lines and, for
     * storage failures, an alert dialog.
     */
    class DownloadResultCallback(
        val handler: Handler,
        val articleMap: HashMap<String, Any>,
        val downloadOperation: DownloadRequest.DownloadOperation,
    ) : APIManager.ApiManagerCallback {
        override fun onResult(
            call: ApiCall<*>,
            responseHeaders: HashMap<String, String>,
            data: Any?,
            error: Any?,
            statusCode: Int,
        ) {
            // The work is posted to the handler so the dialogs and events run on that handler's
            // thread, not the caller's.
            handler.post(Runnable {
                if (HttpStatusChecks.isSuccessful(statusCode)) {
                    // An album or audio book gets one event per track, plus the event for the
                    // collection itself below.
                    if (MusicDownloadHelper.isAlbumOrAudioBook(articleMap)) {
                        val articles = articleMap.let { CollectionHelper.getCollectionArticles(it) }
                        if (articles != null) {
                            for (map in articles) {
                                buildEvent(
                                    EventType.Event,
                                    category = "Event Delivery",
                                    action = "Article Delivery URL Returned",
                                ).appendArticleDetails(map as HashMap<String, Any?>?).publish()
                            }
                        }
                    }
                    buildEvent(
                        EventType.Event,
                        category = "Event Delivery",
                        action = "Article Delivery URL Returned",
                    ).appendArticleDetails(articleMap).publish()
                    NitroLogger.logDebugFormat("Download %s", downloadOperation.toString() + " success " + statusCode)
                } else {
                    // Negative status codes are local storage failures reported by the download.
                    when (statusCode) {
                        -10 -> {
                            NitroLogger.logDebug("no enough space")
                            DialogUtils.showAlertDialog(
                                NitroApplication.getCurrentActivity(),
                                NitroR.string.download_error_title,
                                NitroR.string.download_error_message_no_space,
                            )
                        }

                        -20 -> {
                            NitroLogger.logDebug("external storage not writable")
                            DialogUtils.showAlertDialog(
                                NitroApplication.getCurrentActivity(),
                                NitroR.string.download_error_title,
                                NitroR.string.download_error_message_storage_not_writable,
                            )
                        }
                    }
                    // Every failure is published, including codes with no dialog. The action joins
                    // the error and the code: error null with status 500 gives "null 500".
                    buildEvent(
                        EventType.Event,
                        category = "Event Delivery",
                        action = "$error $statusCode",
                    ).appendArticleDetails(articleMap).publish()
                    // Logs the error text when there is one, otherwise "error " followed by the
                    // code.
                    NitroLogger.logDebugFormat(
                        "Download %s",
                        downloadOperation.toString() + " " + if (error != null) error.toString() else "error " + statusCode,
                    )
                }
            })
        }
    }

    /**
     * Runs once a preceding operation finishes. Success restarts the purchase with the returned
     * data; failure only tells the caller it is finished.
     */
    internal class OperationResultCallback(
        val context: Context,
        val callback: Library.ClickCallback?,
    ) : OperationCallback {
        override fun onFailed(articleMap: HashMap<String, Any>?) {
            if (callback != null) {
                callback!!.isFinished()
            }
        }

        override fun onSucceeded(data: HashMap<String, Any>) {
            ArticlePurchaseManager.purchaseArticleStatic(context, data, callback)
        }
    }

    /**
     * Decides, from the payment options response, whether to ask the user or to proceed directly.
     */
    internal class PaymentOptionsCallback(
        val articleId: String,
        val context: Context,
        val articleMap: HashMap<String, Any>,
        val callback: Library.ClickCallback?,
    ) : APIManager.ApiManagerCallback {
        override fun onResult(
            call: ApiCall<*>,
            responseHeaders: HashMap<String, String>,
            data: Any?,
            error: Any?,
            statusCode: Int,
        ) {
            if (HttpStatusChecks.isSuccessful(statusCode) && data != null) {
                NitroLogger.logDebugFormat("Payment options %s for article %s", data, articleId)
                // Both lists are searched for at any depth of the response, not only at the top
                // level.
                var map = Utils.toMap(data as m_2) as HashMap<String, Any>
                var operations =
                    map.let { Utils.findValueRecursive(it, "consume", ArrayList::class.java) } as ArrayList<HashMap<String, Any>>
                var purchases =
                    Utils.findValueRecursive(map, "purchase", ArrayList::class.java) as ArrayList<HashMap<String, Any>>
                // Nothing to consume and no single purchase option: the user has to pick one.
                if (operations.isEmpty() && purchases.size != 1) {
                    // With 0 consume options, 0 or 2+ purchase options lead here; exactly 1
                    // purchase option, or any consume option, goes straight to handling.
                    ArticlePurchaseManager.requestPaymentOptions(
                        context,
                        articleMap,
                        operations,
                        purchases,
                        callback,
                    )
                } else {
                    ArticlePurchaseManager.handleConsumeOrPurchase(
                        context,
                        articleMap,
                        operations,
                        purchases,
                        callback,
                    )
                }
            } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
                // Only client and server errors show a message. Every failure path clears
                // PURCHASING and finishes the callback so the caller is not left waiting.
                val internalErrorMessage = LocalizationManager.getInstance().getTranslatedStringById(
                    R.string.consumerDescription_INTERNAL_SERVER_ERROR)
                ArticlePurchaseManager.showErrorMessage(context, internalErrorMessage)
                Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
                if (callback != null) {
                    callback!!.isFinished()
                }
            } else {
                // Remaining cases fail silently with the same cleanup.
                Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
                if (callback != null) {
                    callback!!.isFinished()
                }
            }
        }
    }
}
