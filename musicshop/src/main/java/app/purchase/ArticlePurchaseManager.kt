/*
 * Drives purchases and downloads of music articles: handleArticleState reads an article's combined
 * state flags and routes to a purchase, a subscription upgrade, a download start, pause or resume,
 * or a storage permission check. A purchase first asks gatewayGames for payment options; the
 * consume and purchase lists then choose between consuming a subscription, buying directly, a
 * promo popup or a choice dialog, and each choice ends in an lcm call. A download resolves a
 * wallet article id and device id, asks for a delivery URL and hands a request to APIManager,
 * whose result is handled on the main thread. Failure paths such as a missing article or device id
 * fail the PURCHASING or DOWNLOADING operation through the library state manager and call the
 * ClickCallback's isFinished.
 */
package app.purchase

import android.content.Context
import android.os.Handler
import app.articles.CollectionHelper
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
import com.quaravex.nitro.managers.FavouriteManager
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
import org.greenrobot.eventbus.EventBus
import re.EventType
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.text.TextUtils
import android.view.View
import app.articles.CachedArticleState
import com.quaravex.musicshop.activities.MainActivity
import com.quaravex.nitro.NitroDialogBuilder
import com.quaravex.nitro.Subscription
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.tools.SubscriptionOperation
import com.google.gson.JsonObject
import com.quaravex.nitro.tools.HtmlUtils
import re.buildEvent
import retrofit2.Call

/**
 * Declares no properties of its own; each flow carries its article map, context and ClickCallback
 * forward through the nested callback classes below.
 */
object ArticlePurchaseManager : ApplicationManager() {
    // Closes the dialog whichever button was clicked.
    object DismissDialogDelegate : NitroDialog.NitroDialogDelegate {
        override fun onClick(dialog: NitroDialog?, which: Int, data: Any?, callback: Library.ClickCallback?) {
            dialog?.dismiss()
        }
    }

    /**
     * Handles the promo popup buttons. articleMap is the article waiting in PURCHASING, and
     * subscribeMap is passed unchanged to UserManager.subscribe. showPromoPopupDialog fills
     * articleId with the subscription type id, not an article id.
     */
    class PromoPopupClickCallback(
        val articleMap: HashMap<String, Any?>?,
        val context: Context,
        val subscribeMap: HashMap<String, Any?>?,
        val articleId: String?,
        val callback: Library.ClickCallback?,
    ) : UserManager.PopupClickCallback {

        /**
         * Receives the result of the subscribe call that the promo's positive button starts. On
         * success it shows one of the two popups below, and any button on either popup continues
         * with handleSubscriptionResult.
         */
        class SubscribeResultCallback(
            val promoCallback: PromoPopupClickCallback,
        ) : UserManager.SubscribeCallback {

            /**
             * Both buttons run the same code, so dismissing the activation timeout popup still
             * resumes the article flow.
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
             * As with the timeout popup, the button choice is ignored and both buttons continue
             * the flow.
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
             * Only an article whose contentType passes CollectionHelper.isCollectionType is
             * consumed here, using the purchaseIdentifier currently held in settings. Other
             * articles are not touched. The refresh_subscriptions event is posted in both cases.
             */
            private fun handleSubscriptionResult(context: Context, articleId: String?) {
                val promoArticleMap = promoCallback!!.articleMap
                if (promoArticleMap != null && promoArticleMap!!.containsKey("contentType")
                    && CollectionHelper.isCollectionType(promoArticleMap!!.get("contentType") as String?)
                ) {
                    val articleMapNotNull = promoArticleMap
                    val paymentOptionsMap = HashMap<String, Any?>()
                    // consumeSubscriptionFlow reads purchaseIdentifier from this map twice:
                    // getBusinessModel uses it to resolve the business model, and
                    // performPurchaseCall sends it as subscriptionId.
                    paymentOptionsMap.put(
                        "purchaseIdentifier",
                        SettingsManager.getInstance().purchaseIdentifier.value,
                    )
                    ArticlePurchaseManager.consumeSubscriptionFlow(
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
                ArticlePurchaseManager.showSubscriptionFailedDialog(message, promoCallback!!.context)
            }

            override fun onSubscribeSucceeded(message: String?, status: String?) {
                // The timeout popup is used only when the status is exactly PENDING and a
                // subscriptionActivationTimeoutPopup configuration exists. Any other status, or a
                // missing configuration, shows the activation popup instead.
                val activationTimeoutPopupAvailable = !NitroApplication.getInstance().getUserManager()
                    .getPopupConfigurations("subscriptionActivationTimeoutPopup").isNullOrEmpty()
                if ("PENDING" == status && activationTimeoutPopupAvailable) {
                    NitroApplication.getInstance().getUserManager().showPopup(
                        promoCallback!!.context,
                        "subscriptionActivationTimeoutPopup",
                        TimeoutPopupClickCallback(this),
                    )
                } else {
                    NitroApplication.getInstance().getUserManager().showActivationPopup(
                        promoCallback!!.context,
                        promoCallback!!.articleId,
                        ActivationPopupClickCallback(this),
                    )
                }
            }
        }

        /**
         * Declining the promo fails the pending PURCHASING operation, so the article leaves the
         * purchasing state.
         */
        override fun onNegativeButtonClick(dialog: NitroDialog) {
            Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
            buildEvent(
                EventType.Event,
                category = "Event Popup",
                action = "Promotion Popup Dialog Clicked No",
            ).publish()
        }

        override fun onPositiveButtonClick(dialog: NitroDialog) {
            // The PURCHASING state is cleared on Yes as well. The article is only consumed again
            // later, from handleSubscriptionResult, after the subscribe call reports back.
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
     * Handles the result of a download operation started by performDownload, which supplies a
     * main-looper Handler together with the article and the operation being reported.
     */
    class DownloadResultCallback(
        val handler: Handler,
        val articleMap: HashMap<String, Any?>,
        val downloadOperation: DownloadRequest.DownloadOperation,
    ) : APIManager.ApiManagerCallback {
        override fun onResult(
            call: Call<*>?,
            responseHeaders: HashMap<String, String>?,
            data: Any?,
            error: Any?,
            statusCode: Int,
        ) {
            // All handling is posted to the handler that performDownload builds on the main
            // looper, so the alert dialogs and the current-activity lookup below run on that
            // thread.
            handler.post(Runnable {
                if (HttpStatusChecks.isSuccessful(statusCode)) {
                    // For an album or audio book, one delivery event is published per track, and
                    // then the event for the collection itself is published below.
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
                    // The failure event's action joins the error text and the status code. For
                    // example, a null error with status 404 gives the action "null 404".
                    buildEvent(
                        EventType.Event,
                        category = "Event Delivery",
                        action = "$error $statusCode",
                    ).appendArticleDetails(articleMap).publish()
                    // Logs the error's text when there is one, otherwise "error " followed by the
                    // status code.
                    NitroLogger.logDebugFormat(
                        "Download %s",
                        downloadOperation.toString() + " " + if (error != null) error.toString() else "error " + statusCode,
                    )
                }
            })
        }
    }

    /**
     * Links the collection fetch to purchaseArticle: on success the map with its loaded tracks is
     * purchased, and on failure only the caller's callback is finished.
     */
    internal class OperationResultCallback(
        val context: Context,
        val callback: Library.ClickCallback?,
    ) : OperationCallback {
        override fun onFailed(articleMap: HashMap<String, Any?>?) {
            if (callback != null) {
                callback!!.isFinished()
            }
        }

        override fun onSucceeded(data: HashMap<String, Any?>) {
            ArticlePurchaseManager.purchaseArticle(context, data, callback)
        }
    }

    /**
     * Handles the gatewayGames purchase response that purchaseArticle requests. It picks between
     * consuming, buying directly and letting the user choose.
     */
    internal class PaymentOptionsCallback(
        val articleId: String,
        val context: Context,
        val articleMap: HashMap<String, Any?>,
        val callback: Library.ClickCallback?,
    ) : APIManager.ApiManagerCallback {
        override fun onResult(
            call: Call<*>,
            responseHeaders: HashMap<String, String>,
            data: Any?,
            error: Any?,
            statusCode: Int,
        ) {
            // Only a successful status that carries a body is parsed; every other result fails the
            // PURCHASING operation below.
            if (HttpStatusChecks.isSuccessful(statusCode) && data != null) {
                NitroLogger.logDebugFormat("Payment options %s for article %s", data, articleId)
                // The JSON body is turned into nested maps, and the consume and purchase arrays
                // are found by a recursive search, wherever they are nested.
                var map = Utils.toMap(data as JsonObject) as HashMap<String, Any?>
                var operations =
                    map.let { Utils.findValueRecursive(it, "consume", ArrayList::class.java) } as ArrayList<HashMap<String, Any?>>
                var purchases =
                    Utils.findValueRecursive(map, "purchase", ArrayList::class.java) as ArrayList<HashMap<String, Any?>>
                // Nothing to consume and no single purchase option: the user has to pick one.
                if (operations.isEmpty() && purchases.size != 1) {
                    // Example: no consume entries with three purchase entries comes here, and so
                    // does a response with no entries at all. One consume entry, or exactly one
                    // purchase entry, goes to handleConsumeOrPurchase.
                    ArticlePurchaseManager.preparePurchaseFlow(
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
                // Only a 4xx or 5xx status shows the generic internal server error text. The other
                // unsuccessful case, including a success code with no body, fails the operation
                // without a message.
                val internalErrorMessage = LocalizationManager.getInstance().getTranslatedStringById(
                    R.string.consumerDescription_INTERNAL_SERVER_ERROR)
                ArticlePurchaseManager.showErrorMessage(context, internalErrorMessage)
                Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
                if (callback != null) {
                    callback!!.isFinished()
                }
            } else {
                Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING)
                if (callback != null) {
                    callback!!.isFinished()
                }
            }
        }
    }


    /**
     * Only FULL_TRACK_MUSIC is counted when showSubscriptionUpgrade and addContingentDescription
     * compute contingent amounts.
     */
    override fun getAppContingentContentTypes(): List<String> {
        return listOf("FULL_TRACK_MUSIC")
    }

    /**
     * Registers ArticleStateManager as the library's state manager and FavouriteManager as its
     * favourites manager, then maps the click handlers.
     */
    override fun initWithApplication(application: Application) {
        super.initWithApplication(application)

        Library.registerStateManager(ArticleStateManager)
        Library.registerFavoriteManager(FavouriteManager.getInstance())

        registerClickHandlers()
    }

    /**
     * Widened to public; both of these dialog-action methods only delegate to the base class.
     */
    public override fun clearDialogActions(packageName: String?) = super.clearDialogActions(packageName)

    public override fun performDialogActions(packageName: String?) = super.performDialogActions(packageName)

    override fun isItemClickable(itemData: HashMap<String, Any?>?, context: Context?): Boolean {
        // An item is clickable by default; only an itemClickable value that converts to false
        // disables it.
        return Utils.toBooleanOrDefault(itemData?.get("itemClickable"), true)
    }

    override fun userLogin(context: Context, operation: String?, path: View?, article: HashMap<String, Any?>?, callback: Library.ClickCallback?, storedId: String?) {
        // The login runs on the current activity rather than the passed context. The auth mode
        // comes from client config, with AUTO as the default, and LoginClickCallback keeps the
        // article and callback to continue with.
        NitroApplication.getInstance().userManager.userLogin(NitroApplication.getCurrentActivity(), LoginClickCallback(article, context, callback), NitroApplication.getInstance().settingsManager.getValueFromClientConfig("authMode", "AUTO"))
    }

    override fun userLogout(context: Context?, operation: String?, path: View?, article: HashMap<String, Any?>?, callback: Library.ClickCallback?, storedId: String?) {
        // Only a user whose signedIn value is exactly true is logged out. The callback is finished
        // at the end whether or not a logout happened.
        val signedIn = NitroApplication.getInstance().settingsManager.signedIn.value as Boolean?
        if (signedIn == java.lang.Boolean.TRUE) {
            NitroApplication.getInstance().userManager.userLogout()
            buildEvent(EventType.Event, category = "Login", action = "Logout By User").publish()
            // MainActivity is restarted with CLEAR_TOP from the passed activity, or else from the
            // current activity. With neither, the application context starts it, and Android
            // requires NEW_TASK for a start from a non-activity context.
            val intent = Intent(NitroApplication.getInstance(), MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val currentActivity = NitroApplication.getCurrentActivity()
            if (context is Activity) {
                context.startActivity(intent)
                context.finish()
            } else if (currentActivity != null) {
                currentActivity.startActivity(intent)
                currentActivity.finish()
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                NitroApplication.getInstance().startActivity(intent)
            }
        }
        callback?.isFinished()
    }

    /**
     * Turns one download operation into the matching APIManager call; DownloadResultCallback
     * reports the result on the main thread.
     */
    fun performDownload(articleData: HashMap<String, Any?>, operation: DownloadRequest.DownloadOperation) {
        val responseHandler = Handler(Looper.getMainLooper())
        val downloadCallback = DownloadResultCallback(responseHandler, articleData, operation)

        // Starting a collection cancels the downloads of its entries first
        if (operation == DownloadRequest.DownloadOperation.START && MusicDownloadHelper.isAlbumOrAudioBook(articleData)) {
            // Each entry gets a recursive CANCEL call. That call does not loop again, because only
            // START with a collection enters this block.
            val allCollectionArticles = CollectionHelper.getCollectionArticles(articleData, true)
            if (allCollectionArticles != null) {
                for (entry in allCollectionArticles) {
                    performDownload(entry as HashMap<String, Any?>, DownloadRequest.DownloadOperation.CANCEL)
                }
            }
        }

        // One request is built from the article and callback and used by whichever operation runs
        // below.
        val downloadRequest = MusicDownloadHelper.createDownloadRequest(articleData, downloadCallback)

        when (operation) {
            DownloadRequest.DownloadOperation.START -> {
                // Progress is stored as 0 before the download is enqueued, so a restarted download
                // starts from zero rather than from old progress.
                DataManager.getInstance().storeArticleDownloadProgress(articleData, 0)
                APIManager.getInstance().enqueueDownload(downloadRequest)
            }

            DownloadRequest.DownloadOperation.PAUSE -> APIManager.getInstance().pauseDownload(downloadRequest)

            DownloadRequest.DownloadOperation.RESUME -> APIManager.getInstance().resumeDownload(downloadRequest)

            DownloadRequest.DownloadOperation.CANCEL -> APIManager.getInstance().cancelDownload(downloadRequest)

            else -> {
            }
        }
    }

    /**
     * Wraps a ClickCallback so that a collection continues to purchaseArticle once its tracks are
     * available.
     */
    private fun fetchArticleWithCallback(context: Context, map: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        fetchArticleWithSongs(context, map, OperationResultCallback(context, callback))
    }

    private fun fetchArticleWithSongs(context: Context, articleData: HashMap<String, Any?>, callback: OperationCallback) {
        val collectionArticles = CollectionHelper.getCollectionArticles(articleData, true)
        // Tracks are fetched only when the collection has none loaded yet. ALBUM and AUDIO_BOOK
        // use different structure ids and fragment names. Any other content type fails at once
        // with the internal error message and onFailed.
        if (collectionArticles == null || collectionArticles.isEmpty()) {
            val contentType = articleData["contentType"]
            val function: String
            val url: String
            if ("ALBUM" == contentType) {
                url = Utils.getStringFromAppContext(R.string.structure_album_details_id)
                function = "getAlbumWithSongs"
            } else if ("AUDIO_BOOK" == contentType) {
                url = Utils.getStringFromAppContext(R.string.structure_audibook_details_id)
                function = "getAudioBookWithChapters"
            } else {
                val loginFailureDescription = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR)
                showErrorMessage(context, loginFailureDescription)
                callback.onFailed(articleData)
                return
            }
            // The structure URL gets a fragment query parameter, for example
            // fragment=getAlbumWithSongs, and the article id goes in the structure service's
            // custom id parameter. CollectionEntriesCallback reports back to callback.
            APIManager.getInstance().performCall("structure", "structure", CollectionEntriesCallback(context, callback, articleData), Uri.parse(url).buildUpon().appendQueryParameter("fragment", function).build().toString(), false, APIManager.getCustomParamsForService("structure", hashMapOf("id" to articleData["id"] as String)))
            return
        }
        // A collection that already has tracks needs no network call, and the same map is passed
        // straight on.
        callback.onSucceeded(articleData)
    }

    /**
     * Finds the settings entry whose key equals the option's purchaseIdentifier and takes the
     * first element of the list at businessModelPath. Example: key sub1 with businessModels [A, B]
     * gives A. With no match or a blank result, a contingent subscription gives
     * SUBSCRIPTION_CONTINGENT and any other gives SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD.
     */
    private fun resolveBusinessModel(article: HashMap<String, Any?>, businessModelItems: HashMap<String, HashMap<String, Any?>>?, businessModelPath: String): String? {
        var businessModel: String? = null
        val purchaseIdentifier = article?.get("purchaseIdentifier")?.toString()

        if (!businessModelItems.isNullOrEmpty()) {
            // Map keys are unique, so at most one entry can match even though the loop keeps
            // going.
            for ((key, value) in businessModelItems) {
                if (key == purchaseIdentifier) {
                    val results = Utils.getValueByPath(value, businessModelPath) as ArrayList<*>?
                    if (results != null && results.size > 0) {
                        businessModel = results[0] as String?
                    }
                }
            }
        }

        if (!businessModel.isNullOrBlank()) {
            return businessModel
        } else if (Subscription.isContingentSubscription(purchaseIdentifier)) {
            return "SUBSCRIPTION_CONTINGENT"
        } else {
            return "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD"
        }
    }

    /**
     * Shows the subscription upgrade popup, or falls back to the regular purchase.
     */
    fun showSubscriptionUpgrade(context: Context, data: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        // The first active subscription in the map's iteration order is taken as the user's
        // current one.
        val subscriptionType = NitroApplication.getInstance().settingsManager.activeSubscriptions.value as HashMap<String, HashMap<String, Any?>>?
        val requiredSubscriptionType = subscriptionType?.values?.firstOrNull()

        val subscriptionTypes = NitroApplication.getInstance().settingsManager.subscriptionTypes.value as HashMap<String, HashMap<String, Any?>>?

        if (requiredSubscriptionType != null && subscriptionTypes != null && !subscriptionTypes.isEmpty()) {
            val activeSubscriptionType = requiredSubscriptionType["subscriptionType"] as HashMap<String, Any?>?
            if (activeSubscriptionType == null) {
                startPurchaseOrFetch(context, data, callback)
                return
            }
            val popupScreenData = NitroApplication.getInstance().userManager.getPopupConfigurations("subscriptionUpgradePopup")
            if (popupScreenData == null) {
                startPurchaseOrFetch(context, data, callback)
                return
            }
            val requiredSubscriptionTypeId = activeSubscriptionType["id"] as String
            // The current type's contingent amount, counted for FULL_TRACK_MUSIC only, is passed
            // to findSubscriptionWithContingents to choose the upgrade target among all
            // subscription types.
            val contingents = Subscription.getContingentsAmount(mapOf(requiredSubscriptionTypeId to activeSubscriptionType as HashMap<String, Any>), getAppContingentContentTypes())
            val requiredSubscriptionContingents = MusicDownloadHelper.findSubscriptionWithContingents(subscriptionTypes.values, contingents)
            if (requiredSubscriptionContingents == null) {
                startPurchaseOrFetch(context, data, callback)
                return
            }
            // The generated upgrade message is written into the returned popup configuration map
            // under description before the popup is shown.
            popupScreenData["description"] = MusicDownloadHelper.buildUpgradeMessage(requiredSubscriptionContingents)
            val upgradeSubscriptionTypeId = requiredSubscriptionContingents["id"]
            PurchaseManager.showSubscriptionUpgradePopup(context, requiredSubscriptionType["id"]?.toString(), upgradeSubscriptionTypeId, data, callback, SubscriptionUpgradeCallback(upgradeSubscriptionTypeId, context, callback), popupScreenData)
            return
        }
        startPurchaseOrFetch(context, data, callback)
    }

    /**
     * Uses a snackbar on the current activity when the custom_snackbar_enabled resource is true.
     * Otherwise it shows a dialog with the purchase-failed title. A null context falls back to the
     * application for the resource lookup.
     */
    fun showErrorMessage(context: Context?, message: String?) {
        val displayContext = context ?: NitroApplication.getInstance()
        if (displayContext.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
            Utils.showSnackbarOnCurrentActivity(message)
        } else {
            showErrorDialog(displayContext, LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.purchaseFailed_errorDialog_title), message)
        }
    }

    /**
     * Asks gatewayGames for the wallet article id. PurchaseResultCallback receives startDownload
     * and downloadOperation to continue with once the id arrives.
     */
    fun fetchWalletArticleIdFlow(context: Context, data: HashMap<String, Any?>, startDownload: Boolean,
                                         downloadOperation: DownloadRequest.DownloadOperation, callback: Library.ClickCallback?) {
        // The id is sent as text, or as null when the map has no id.
        val articleId = data?.get("id")?.toString()
        APIManager.getInstance().performCall("gatewayGames", "walletArticleId",
                PurchaseResultCallback(startDownload, context, downloadOperation, callback, articleId, data), articleId)
    }

    /**
     * Runs only for articles already on disk; PermissionGrantCallback decides what follows the
     * storage permission result.
     */
    private fun runContingentCheck(context: Context, map: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        MusicDownloadHelper.checkStoragePermission(permissionResultCallback = PermissionGrantCallback(map, context, callback))
    }

    /**
     * subscriptionData is passed as the consumable data. Its purchaseIdentifier becomes
     * subscriptionId, and its businessModel, or the active subscription's, becomes businessModel.
     */
    fun consumeSubscriptionFlow(context: Context, map: HashMap<String, Any?>, subscriptionData: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        performPurchaseCall(context, map, getBusinessModel(subscriptionData, "consumeSubscription"), subscriptionData,
                null, "consumeSubscription", callback)
    }

    /**
     * A collection loads its tracks first, and a single track loads its album details first. Both
     * then continue through their callbacks with the same downloadOperation.
     */
    fun startDownloadFlow(context: Context, map: HashMap<String, Any?>, downloadOperation: DownloadRequest.DownloadOperation, callback: Library.ClickCallback?) {
        if (MusicDownloadHelper.isAlbumOrAudioBook(map)) {
            fetchArticleWithSongs(context, map, DownloadStartCallback(context, downloadOperation, callback))
        } else {
            fetchAlbumDetails(context, map, DownloadResumeCallback(context, downloadOperation, callback))
        }
    }

    private fun startPurchasedDownload(context: Context, map: HashMap<String, Any?>, downloadOperation: DownloadRequest.DownloadOperation, callback: Library.ClickCallback?) {
        // An album or audio book itself has no collectionItemId. For anything else the id comes
        // from CollectionHelper.getCollectionArticleId and may be null.
        val collectionItemId: String? = if (MusicDownloadHelper.isAlbumOrAudioBook(map)) null else CollectionHelper.getCollectionArticleId(map)

        // The article is marked as a pending download before the checks below, and each early
        // return fails that DOWNLOADING operation and finishes the callback.
        Library.getStateManager().pendingOperation(map, ArticleState.DOWNLOADING)

        // The wallet article id is taken from the map, else from the stored copy of the article.
        // If neither has one, the download fails.
        var walletArticleId = map["walletArticleId"] as String?
        if (walletArticleId.isNullOrBlank()) {
            val storedData = DataManager.getInstance().getArticleById(map["id"] as String?)
            if (storedData == null) {
                NitroLogger.logError("storedData is null for article : " + map["id"])
                Library.getStateManager().failOperation(map, ArticleState.DOWNLOADING)
                callback?.isFinished()
                return
            } else {
                walletArticleId = storedData["walletArticleId"] as String?
                if (walletArticleId.isNullOrBlank()) {
                    NitroLogger.logErrorFormat("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_WALLET_ARTICLE_ID, map["id"])
                    ApplicationManager.showMessage(R.string.music_download_failed)
                    Library.getStateManager().failOperation(map, ArticleState.DOWNLOADING)
                    callback?.isFinished()
                    return
                }
            }
        }

        // The device id is read from AppSettingsManager and is sent with the delivery request.
        val deviceId = AppSettingsManager.deviceId.value as String?
        if (deviceId.isNullOrBlank()) {
            NitroLogger.logErrorFormat("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_DEVICE_ID, map["id"])
            ApplicationManager.showMessage(R.string.music_download_failed)
            Library.getStateManager().failOperation(map, ArticleState.DOWNLOADING)
            callback?.isFinished()
            return
        }

        // There are three request shapes. A track inside a collection sends collectionItemId and
        // walletArticleId. An album or audio book sends itemId equal to walletArticleId, plus
        // collectionDownload=true. Anything else sends walletArticleId only. Ids are sent as
        // integers, so "1234" becomes 1234.
        val paramObj = HashMap<String, Any?>()
        if (collectionItemId != null) {
            paramObj["collectionItemId"] = Integer.parseInt(collectionItemId)
            paramObj["walletArticleId"] = Integer.parseInt(walletArticleId)
        } else {
            if (MusicDownloadHelper.isAlbumOrAudioBook(map)) {
                // A collection is downloaded as a whole
                paramObj["itemId"] = Integer.parseInt(walletArticleId)
                paramObj["collectionDownload"] = true
            }
            paramObj["walletArticleId"] = Integer.parseInt(walletArticleId)
        }
        paramObj["deviceId"] = deviceId

        // The service name comes from the delivery_service_name string. DeliveryUrlCallback
        // continues with the article, the operation and the returned result.
        APIManager.getInstance().performCall("gatewayGames", AppSettingsManager.deliveryServiceName,
                DeliveryUrlCallback(map, downloadOperation, callback, context), paramObj)
    }

    /**
     * map1 holds consume options and map2 holds purchase options, in the order
     * PaymentOptionsCallback passes them. Any consume option takes precedence, and only the first
     * one is used. A single purchase option of type DTO is bought directly, and one of type
     * SUBSCRIPTION opens the subscription popup. Several options open the choice dialog, and none
     * fails the purchase.
     */
    fun handleConsumeOrPurchase(context: Context, map: HashMap<String, Any?>, map1: ArrayList<HashMap<String, Any?>>, map2: ArrayList<HashMap<String, Any?>>, callback: Library.ClickCallback?) {
        if (map1.isNotEmpty()) {
            consumeSubscriptionFlow(context, map, map1[0], callback)
        } else if (map2.isNotEmpty()) {
            if (map2.size == 1) {
                val id = map2[0]
                if ("DTO" == id["type"]) {
                    purchaseArticleDtoFlow(context, map, id, callback)
                } else if ("SUBSCRIPTION" == id["type"]) {
                    prepareSubscriptionPopup(context, map, id, NitroDialog.ButtonOrientation.HORIZONTAL, callback)
                }

            } else {
                showPaymentOptionsDialog(context, map, map2, callback)
            }
        } else {
            Library.getStateManager().failOperation(map, ArticleState.PURCHASING)
            showErrorMessage(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR))
            callback?.isFinished()
        }
    }

    /**
     * Continues after a purchase, keyed by the lcm action name. purchaseAndConsumeSubscription
     * sends the terms version and shows the activation popup. purchaseArticle shows the success
     * message, then it and every other action fetch the wallet article id and START a download.
     */
    fun handlePurchaseAction(action: String, map: HashMap<String, Any?>, map2: HashMap<String, Any?>?, context: Context, callback: Library.ClickCallback?) {
        when(action) {
            "purchaseAndConsumeSubscription" -> {
                PurchaseManager.sendTermsAndConditionsVersion()
                // map2's purchaseIdentifier is passed to the activation popup, and
                // ActivationPopupCallback keeps the article to continue with.
                NitroApplication.getInstance().userManager.showActivationPopup(context, map2?.get("purchaseIdentifier")?.toString(), ActivationPopupCallback(context, map, callback))
            }
            "purchaseArticle" -> {
                showPurchaseSuccess(context)
                fetchWalletArticleIdFlow(context, map, true, DownloadRequest.DownloadOperation.START, callback)
            }
            else -> fetchWalletArticleIdFlow(context, map, true, DownloadRequest.DownloadOperation.START, callback)
        }
    }

    /**
     * subscriptionData is passed as subscription data, not consumable data, so performPurchaseCall
     * sends its purchaseIdentifier as typeId and subscriptionId and routes the call through
     * purchaseSubscription.
     */
    private fun purchaseAndConsumeSubscription(context: Context, map: HashMap<String, Any?>, subscriptionData: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        performPurchaseCall(context, map, getBusinessModel(subscriptionData, "purchaseAndConsumeSubscription"),
                null, subscriptionData, "purchaseAndConsumeSubscription", callback)
    }

    /**
     * purchaseAndConsumeSubscription resolves from all subscription types' businessModels.
     * consumeSubscription prefers the option's own businessModel, then the active subscriptions'
     * subscriptionType.businessModels. Any other flow gets null.
     */
    fun getBusinessModel(purchaseOption: HashMap<String, Any?>, purchaseFlow: String): String? {
        when(purchaseFlow) {
            "purchaseAndConsumeSubscription" ->
                return resolveBusinessModel(purchaseOption, NitroApplication.getInstance().settingsManager.subscriptionTypes.value as HashMap<String, HashMap<String, Any?>>?, "businessModels")
            "consumeSubscription" -> {
                var businessModel = purchaseOption["businessModel"] as String?
                if (businessModel.isNullOrBlank()) {
                    businessModel = resolveBusinessModel(purchaseOption, NitroApplication.getInstance().settingsManager.activeSubscriptions.value as HashMap<String, HashMap<String, Any?>>?, "subscriptionType.businessModels")
                }
                return businessModel
            }
            else -> return null
        }
    }

    private fun performPurchaseCall(context: Context, map: HashMap<String, Any?>, businessModel: String?, consumableSubscriptionData: HashMap<String, Any?>?,
                                    subscriptionData: HashMap<String, Any?>?, action: String, callback: Library.ClickCallback?) {
        // This reads deviceId from the shared settings manager, while startPurchasedDownload reads
        // it from AppSettingsManager. A blank id fails the PURCHASING operation and finishes the
        // callback.
        val deviceId = NitroApplication.getInstance().settingsManager.deviceId.value as String?
        val articleId = map["id"] as String?
        if (deviceId.isNullOrBlank()) {
            NitroLogger.logErrorFormat("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_DEVICE_ID, articleId)
            ApplicationManager.showMessage(R.string.music_download_failed)
            Library.getStateManager().failOperation(map, ArticleState.PURCHASING)
            callback?.isFinished()
            return
        }

        // These parameters go with every lcm call. campaignId is added only when it is set.
        // businessModel is added only when it is non-empty, so a null or empty value is left out.
        val paramObj = HashMap<String, Any?>()
        paramObj["articleId"] = articleId
        paramObj["deviceId"] = deviceId
        paramObj["distributionChannel"] = "APP"
        if (NitroApplication.getInstance().settingsManager.campaignID != null) {
            paramObj["campaignId"] = NitroApplication.getInstance().settingsManager.campaignID
        }

        if (!TextUtils.isEmpty(businessModel)) {
            paramObj["businessModel"] = businessModel
        }

        // Set once in each branch below: it is the amount from subscriptionData for
        // purchaseArticle and purchaseAndConsumeSubscription, and null otherwise.
        val purchaseRequestAmount: String?
        when(action) {
            "consumeSubscription" -> {
                if (consumableSubscriptionData != null) {
                    val subscriptionId = consumableSubscriptionData?.get("purchaseIdentifier")?.toString()
                    if (!subscriptionId.isNullOrBlank()) {
                        paramObj["subscriptionId"] = subscriptionId
                    }
                }
                purchaseRequestAmount = null
            }
            "purchaseArticle" -> {
                // For a direct purchase, the article title becomes billText when it is not blank.
                val popUpDescription = map["title"] as String?
                if (!popUpDescription.isNullOrBlank()) {
                    paramObj["billText"] = popUpDescription
                }
                purchaseRequestAmount = subscriptionData?.get("amount")?.toString()
            }
            "purchaseAndConsumeSubscription" -> {
                if (subscriptionData != null) {
                    val businessModelId = subscriptionData?.get("purchaseIdentifier")?.toString()
                    if (!businessModelId.isNullOrBlank()) {
                        paramObj["typeId"] = businessModelId
                        paramObj["subscriptionId"] = businessModelId
                    }
                }
                paramObj["numberOfLicenses"] = -1
                buildEvent(EventType.Event, category = "Subscribe", action = "Click Subscription Confirm")
                        .appendArticleDetails(map).publish()
                purchaseRequestAmount = subscriptionData?.get("amount")?.toString()
            }
            else -> purchaseRequestAmount = null
        }

        // The same result callback serves both routes below, with the amount, action and
        // subscription data it needs afterwards.
        val purchaseResultCallback = PurchaseResultCallback2(callback, map, context, purchaseRequestAmount, action, subscriptionData)

        // purchaseAndConsumeSubscription first calls lcm purchaseSubscription, and
        // ConsumeResultCallback then hands over to purchaseResultCallback. Every other action is
        // sent to lcm under its own name, for example consumeSubscription.
        if (action == "purchaseAndConsumeSubscription") {
            APIManager.getInstance().performCall("lcm", "purchaseSubscription",
                    ConsumeResultCallback(paramObj, subscriptionData, purchaseResultCallback, context), paramObj)
        } else {
            APIManager.getInstance().performCall("lcm", action, purchaseResultCallback, paramObj)
        }
    }

    /**
     * The article comes from input's articleData entry. Every operation other than
     * SUBSCRIPTION_CONSUMPTION, including PURCHASE_SUBSCRIPTION, subscribes the user to input's
     * purchaseIdentifier.
     */
    fun dispatchSubscriptionAction(context: Context, input: HashMap<String, Any?>, callback: Library.ClickCallback?,
                                           subscriptionOperation: SubscriptionOperation) {
        when (subscriptionOperation) {
            SubscriptionOperation.SUBSCRIPTION_CONSUMPTION ->
                purchaseAndConsumeSubscription(context, input["articleData"] as HashMap<String, Any?>, input, callback)

            SubscriptionOperation.PURCHASE_SUBSCRIPTION ->
                subscribeUser(context, input["articleData"] as HashMap<String, Any?>?, input, callback)

            else ->
                subscribeUser(context, input["articleData"] as HashMap<String, Any?>?, input, callback)
        }
    }

    private fun subscribeUser(context: Context, data: HashMap<String, Any?>?, extras: HashMap<String, Any?>?, callback: Library.ClickCallback?) {
        // Missing extras leave no subscription to subscribe to, so only the internal error message
        // is shown.
        if (extras == null) {
            showErrorMessage(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR))
            return
        }

        val businessModelId = extras?.get("purchaseIdentifier")?.toString()
        // Only the id is sent to subscribe; PurchaseSubscribeCallback keeps the article and
        // callback to continue with.
        NitroApplication.getInstance().userManager.subscribe(context, hashMapOf<String, Any?>("id" to businessModelId),
                PurchaseSubscribeCallback(context, data, businessModelId, callback))
    }

    /**
     * Maps the library's action identifiers to their listeners, each registered under
     * ApplicationManager's class.
     */
    private fun registerClickHandlers() {
        Library.registerClickHandler("MUSIC_ACTION_BUTTON", ApplicationManager::class.java, PurchaseClickListener)
        Library.registerClickHandler("dialogSubscription", ApplicationManager::class.java, VerticalDialogClickListener)
        Library.registerClickHandler("renderableCellActionButtonRight", ApplicationManager::class.java, PurchaseOptionClickListener)
        Library.registerClickHandler("my_subscriptions_buy_subscription", ApplicationManager::class.java, HorizontalDialogClickListener)
    }

    /**
     * Acts only for a CONTINGENT subscription type found in settings under the input's id. It
     * builds an HTML description from the contingent count and formatted price, styled with the
     * app font, dialog text size, spacing and background colour, and writes it into the popup
     * data. In any other case the popup keeps its configured description.
     */
    private fun addContingentDescription(context: Context, subscriptionDataParam: HashMap<String, Any?>?,
                                         popupDataParam: HashMap<Any, Any>) {
        // With no input there is no subscription to describe.
        subscriptionDataParam ?: return

        val subscriptionTypes = NitroApplication.getInstance().settingsManager.subscriptionTypes.value as HashMap<String, HashMap<String, Any?>>?

        if (subscriptionTypes != null) {
            val subscriptionData = subscriptionTypes[subscriptionDataParam["id"]]
            if (subscriptionData != null) {
                if ("CONTINGENT" == subscriptionData["typeCategory"]) {
                    val subscriptionId = subscriptionData["id"] as String? ?: return

                    // The count covers only the content types from getAppContingentContentTypes.
                    val contingentsAmount = Subscription.getContingentsAmount(mapOf(subscriptionId to subscriptionData as HashMap<String, Any>),
                            getAppContingentContentTypes())

                    val subscriptionPrice = MusicDownloadHelper.formatPrice(subscriptionData["subscriptionTypePrice"] as HashMap<String, String>)

                    val periodTranslationId = LocalizationManager.getInstance().getTranslatedStringById(R.string.contingentPopupDescription, contingentsAmount, subscriptionPrice)

                    val font = NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)
                    val htmlTextSize = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_size).toString()
                    val htmlLineSpacing = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_spacing).toString()

                    val description = HtmlUtils.buildHtml(periodTranslationId, font, htmlTextSize, htmlLineSpacing,
                            Utils.getColorHex(context, R.color.dialog_background))


                    popupDataParam["description"] = description
                }
            }
        }
    }

    /**
     * The message is wrapped in the same HTML styling as the other dialogs. A message exactly
     * equal to "Cancelled" shows nothing, so a login the user cancelled is not reported as failed.
     */
    fun showLoginFailedDialog(message: String?, context: Context?) {
        val font = NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)
        val htmlTextSize = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_size).toString()
        val htmlLineSpacing = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_spacing).toString()

        val description = HtmlUtils.buildHtml(message, font, htmlTextSize, htmlLineSpacing, Utils.getColorHex(context, R.color.dialog_background))


        if (!"Cancelled".equals(message)) {
            NitroDialogBuilder(context ?: NitroApplication.getInstance())
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.login_failed))
                .setTitleSize(NitroApplication.getInstance().resources.getInteger(R.integer.dialog_title_text_size).toString())
                .setMessage(description)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate(DismissDelegate)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show()
        }
    }

    /**
     * Shows the list of purchase options with the article's title, licensor and size as the
     * header, and DialogButtonDelegate handles the user's choice. The callback is finished as soon
     * as the dialog is shown or skipped, not when an option is picked.
     */
    private fun showPaymentOptionsDialog(context: Context, data: HashMap<String, Any?>, paymentOptions: ArrayList<HashMap<String, Any?>>, callback: Library.ClickCallback?) {
        val popupScreenData = NitroApplication.getInstance().userManager.getPopupConfigurations("paymentOptionsPopup")
        // showCheckbox is true when the footer has no checkbox or the checkbox defaults to
        // checked. For example, showCheckboxInFooter=true with footerCheckBoxDefaultValue=false
        // gives false.
        val showCheckbox = !Utils.toBoolean(popupScreenData["showCheckboxInFooter"]) || Utils.toBoolean(popupScreenData["footerCheckBoxDefaultValue"])

        // Populate payment options
        val paymentOptionsChoices = PurchaseManager.buildPurchaseOptions(context, data, paymentOptions, showCheckbox)

        val headerData = HashMap<String, Any?>()
        headerData["title"] = data["title"]

        // The subtitle is the licensor name, with the formatted binary size on a second line when
        // a size is known.
        var licensorName = data["licensorName"].toString()
        val binarySizeString = data?.get("binarySize")?.toString()
        if (!TextUtils.isEmpty(binarySizeString)) {
            licensorName = "$licensorName\n" + Utils.formatFileSize(java.lang.Long.parseLong(binarySizeString), true)
        }
        headerData["subTitle"] = licensorName

        if (data.containsKey("imageUrl")) {
            // The image URL is requested at the music cell image size, square.
            val imageSize = NitroApplication.getInstance().resources.getDimension(R.dimen.music_cell_image_size).toInt()
            headerData["image"] = Utils.getImageUrl(data["imageUrl"] as String?, imageSize, imageSize)
        }

        val paymentOptionsData = HashMap<String, Any?>()
        paymentOptionsData["header"] = headerData
        paymentOptionsData["list"] = paymentOptionsChoices

        // The dialog is not shown when there is no current activity or when that activity is
        // finishing or destroyed.
        if (NitroApplication.getCurrentActivity() != null) {
            if (!NitroApplication.getCurrentActivity().isFinishing() && !NitroApplication.getCurrentActivity().isDestroyed()) {
                NitroDialogBuilder(context)
                    .setTitle(LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.paymentOptionsDialog_title))
                    .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                    .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                    .setFooters(popupScreenData["footers"] as List<Any>?)
                    .setData(paymentOptionsData)
                    .setDialogType("dialog_layout_list")
                    .setJavaScriptEnabled(Utils.toBoolean(popupScreenData["javaScriptEnabled"]))
                    .setDelegate(DialogButtonDelegate(data, context))
                    .show()
            }
        }
        callback?.isFinished()
    }

    /**
     * Asks for purchase confirmation first; PopupPurchaseCallback gets both option lists to
     * continue with.
     */
    fun preparePurchaseFlow(context: Context, map: HashMap<String, Any?>, consumeOptions: ArrayList<HashMap<String, Any?>>,
                                    purchaseOptions: ArrayList<HashMap<String, Any?>>, callback: Library.ClickCallback?) {
        PurchaseManager.showPurchaseConfirmation(map, callback, PopupPurchaseCallback(context, map, consumeOptions, purchaseOptions, callback))
    }

    /**
     * Shows a dialog with a single close button. showErrorMessage uses it for errors, and
     * showPurchaseSuccess uses it for the success notice.
     */
    private fun showErrorDialog(context: Context?, title: String?, description: String?) {
        val displayContext = context ?: NitroApplication.getInstance()

        NitroDialogBuilder(displayContext)
            .setTitle(title)
            .setMessage(description)
            .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
            .setDelegate(DismissClickListener)
            .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
            .show()
    }

    /**
     * Makes the same snackbar-or-dialog choice as showErrorMessage, but with the purchase success
     * title and text.
     */
    private fun showPurchaseSuccess(context: Context?) {
        val displayContext = context ?: NitroApplication.getInstance()

        val purchaseSuccessDescription = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.purchaseSuccess_dialog_description)
        if (displayContext.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
            Utils.showSnackbarOnCurrentActivity(purchaseSuccessDescription)
        } else {
            val purchaseSuccessTitle = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.purchaseSuccess_dialog_title)
            showErrorDialog(displayContext, purchaseSuccessTitle, purchaseSuccessDescription)
        }
    }

    /**
     * Unlike showLoginFailedDialog, this dialog is shown whatever the message is.
     */
    fun showSubscriptionFailedDialog(message: String?, context: Context?) {
        val font = NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)
        val htmlTextSize = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_size).toString()
        val htmlLineSpacing = NitroApplication.getInstance().resources.getInteger(R.integer.dialog_message_text_spacing).toString()

        val description = HtmlUtils.buildHtml(message, font, htmlTextSize, htmlLineSpacing, Utils.getColorHex(context, R.color.dialog_background))

        NitroDialogBuilder(context ?: NitroApplication.getInstance())
            .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionFailedTitle))
            .setTitleSize(NitroApplication.getInstance().resources.getInteger(R.integer.dialog_title_text_size).toString())
            .setMessage(description)
            .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
            .setDelegate(DismissDialogDelegate)
            .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
            .show()
    }

    /**
     * popupKey selects the popup configuration, with promoPopup as the default, and nothing is
     * shown if that key is not configured. The subscription type id is the input's id, else the
     * configuration's subscriptionTypeId. The article is the input's article entry, or the input
     * itself.
     */
    fun showPromoPopupDialog(context: Context, input: HashMap<String, Any?>?,
                                     buttonOrientation: NitroDialog.ButtonOrientation, callback: Library.ClickCallback?) {
        val popupType = input?.get("popupKey") as String? ?: "promoPopup"
        val popupScreenData = NitroApplication.getInstance().userManager.getPopupConfigurations(popupType)

        if (popupScreenData != null) {
            val subscriptionTypeId = input?.get("id") as String? ?: popupScreenData["subscriptionTypeId"] as String?

            addContingentDescription(context, input, popupScreenData)

            val articleData = input?.get("article") as HashMap<String, Any?>? ?: input
            NitroApplication.getInstance().userManager.showPopup(context, popupType, false, buttonOrientation,
                    callback, PromoPopupClickCallback(articleData, context, input, subscriptionTypeId, callback),
                    popupScreenData as HashMap<String, Any?>)
        }
    }

    /**
     * Copies extras, sets id from purchaseIdentifier and nests the article, then applies
     * putAll(extras) again, so values already in extras win. Example: extras with
     * purchaseIdentifier p1 and id x end with id x.
     */
    private fun prepareSubscriptionPopup(context: Context, data: HashMap<String, Any?>, extras: HashMap<String, Any?>, buttonOrientation: NitroDialog.ButtonOrientation, callback: Library.ClickCallback?) {
        val popupData = HashMap<String, Any?>(extras)
        val subscriptionId = extras["purchaseIdentifier"]
        if (subscriptionId != null) {
            popupData["id"] = subscriptionId
        }
        popupData["article"] = data
        popupData.putAll(extras)

        showPromoPopupDialog(context, popupData, buttonOrientation, callback)
    }

    /**
     * A direct DTO purchase passes no consumable or subscription data, so the lcm purchaseArticle
     * call carries the title as billText and no amount.
     */
    fun purchaseArticleDtoFlow(context: Context, map: HashMap<String, Any?>, map1: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        performPurchaseCall(context, map, map1["businessModel"] as String?, null, null, "purchaseArticle", callback)
    }

    /**
     * Marks the article PURCHASING before asking gatewayGames for its payment options. A blank id
     * fails that state immediately with a generic error.
     */
    fun purchaseArticle(context: Context, data: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        Library.getStateManager().startOperation(data, ArticleState.PURCHASING)
        val articleId = data["id"]?.toString()
        if (!articleId.isNullOrBlank()) {
            APIManager.getInstance().performCall("gatewayGames", "purchase", PaymentOptionsCallback(
                    articleId, context, data, callback), articleId, false)
        } else {
            ApplicationManager.showMessage(R.string.consumerDescription_ERROR)
            Library.getStateManager().failOperation(data, ArticleState.PURCHASING)
            NitroLogger.logError("articleId is null")
            callback?.isFinished()
        }
    }

    /**
     * Makes sure a track carries its collection's variousArtists and artistName. It succeeds at
     * once if the track or its stored copy already has variousArtists, or if there is no parent
     * id. Otherwise it copies the info from the stored parent and saves the track, or fetches the
     * parent album. A track missing from DataManager fails.
     */
    fun fetchAlbumDetails(context: Context, item: HashMap<String, Any?>, callback: OperationCallback) {
        val collectionInfo = CollectionHelper
        if (collectionInfo.getCollectionInfo(item, "variousArtists") != null) {
            callback.onSucceeded(item)
            return
        }

        val articleData = DataManager.getInstance().getArticleById(item["id"]?.toString())
        if (articleData == null) {
            callback.onFailed()
            return
        }
        if (collectionInfo.getCollectionInfo(articleData, "variousArtists") != null) {
            callback.onSucceeded(articleData)
            return
        }
        val itemId = collectionInfo.getCollectionInfo(item, "articleId")?.toString()
        if (itemId.isNullOrBlank()) {
            // Without a parent id, the stored copy is handed on rather than the passed item.
            callback.onSucceeded(articleData)
            return
        }

        val collectionData = DataManager.getInstance().getArticleById(itemId)
        if (collectionData != null) {
            val collectionInfoVariousArtists = collectionData["variousArtists"]
            if (collectionInfoVariousArtists != null) {
                collectionInfo.setCollectionInfo(item, "variousArtists", collectionInfoVariousArtists)
            }

            val collectionInfoArtist = collectionData["artistName"]
            if (collectionInfoArtist != null) {
                collectionInfo.setCollectionInfo(item, "artistName", collectionInfoArtist)
            }
            // The passed item is stored with the copied artist fields, so a later lookup finds
            // variousArtists on the stored copy.
            DataManager.getInstance().storeArticle(item)
            callback.onSucceeded(item)
            return
        }

        // The parent is not stored locally, so it is fetched with fragment getAlbum, and
        // ArticleFetchCallback completes the lookup.
        val structurePath = Utils.getStringFromAppContext(R.string.structure_album_details_id)
        APIManager.getInstance().performCall("structure", "structure", ArticleFetchCallback(context, callback, item),
            Uri.parse(structurePath).buildUpon().appendQueryParameter("fragment", "getAlbum").build().toString(), false, APIManager.getCustomParamsForService("structure", hashMapOf("id" to itemId))
        )
    }

    /**
     * Collections need their tracks before a purchase; single tracks are purchased right away.
     */
    fun startPurchaseOrFetch(context: Context, item: HashMap<String, Any?>, callback: Library.ClickCallback?) {
        if (MusicDownloadHelper.isAlbumOrAudioBook(item)) {
            fetchArticleWithCallback(context, item, callback)
        } else {
            purchaseArticle(context, item, callback)
        }
    }

    /**
     * States are combined flags tested with checkCurrentState, so the branch order matters. A
     * track queued in its collection's download is checked first, then any DOWNLOADING
     * combination, then purchasable or a failed purchase, then PURCHASED, then DOWNLOADED. A null
     * map shows the 404 consumer message.
     */
    fun handleArticleState(context: Context, map: HashMap<String, Any?>?, callback: Library.ClickCallback?) {
        if (map == null) {
            showErrorMessage(context, UserManager.getConsumerErrorMessage("404"))
            callback?.isFinished()
            return
        }

        val articleState = MusicDownloadHelper.getArticleState(map)
        val isSecondState = ArticleState.checkCurrentState(articleState, CachedArticleState.downloadQueuedState)

        // A track queued as part of its collection's download acts through the collection: the
        // parent, found at collectionInfo.articleId, is handled instead.
        if (isSecondState) {
            val cachedArticleId = Utils.getValueByPath(map, "collectionInfo.articleId") as String?
            val cachedArticle: HashMap<String, Any?>? = DataManager.getInstance().getArticleById(cachedArticleId)

            if (cachedArticle != null) {
                handleArticleState(context, cachedArticle, callback)
            } else {
                ApplicationManager.showMessage(R.string.consumerDescription_ERROR)
            }
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING)) {
            // Example: DOWNLOADING with PAUSED resumes, DOWNLOADING with FAILED starts over, and
            // plain DOWNLOADING pauses.
            if (ArticleState.checkCurrentState(articleState, ArticleState.PAUSED)) {
                handleDownloadRequest(context, map, DownloadRequest.DownloadOperation.RESUME, callback)
            } else if (ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) {
                startDownloadFlow(context, map, DownloadRequest.DownloadOperation.START, callback)
            } else {
                handleDownloadRequest(context, map, DownloadRequest.DownloadOperation.PAUSE, callback)
            }
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASABLE)
            || (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASING) && ArticleState.checkCurrentState(articleState, ArticleState.FAILED))) {

            val activeSubscriptionList = NitroApplication.getInstance().settingsManager.activeSubscriptions.value as Map<*, *>?
            val hasActiveSubscription = !(activeSubscriptionList == null || activeSubscriptionList.isEmpty())

            // Without an active subscription, or for a collection, the normal purchase runs.
            if (!hasActiveSubscription || MusicDownloadHelper.isAlbumOrAudioBook(map)) {
                startPurchaseOrFetch(context, map, callback)
                return
            }

            val contentTypeGrantsCredits = NitroApplication.getInstance().settingsManager.hasContingentCreditsForContentType(map["contentType"] as String?)
            // When settings report contingent credits for this content type, the normal purchase
            // runs as well. Only a subscriber without such credits goes on to the upgrade offer.
            if (!hasActiveSubscription || contentTypeGrantsCredits) {
                startPurchaseOrFetch(context, map, callback)
                return
            }

            val subscriptionListFromSettings = NitroApplication.getInstance().settingsManager.subscriptionTypes.value as Map<*, *>?
            if (subscriptionListFromSettings == null || subscriptionListFromSettings.isEmpty()) { // Nothing in settings yet
                // Subscription types are requested first; SubscriptionTypesRefreshListener keeps
                // the article and callback to resume with.
                PurchaseManager.requestSubscriptions(context as? Activity, SubscriptionTypesRefreshListener(context, map, callback))
            } else {
                showSubscriptionUpgrade(context, map, callback)
            }

        } else if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED)) {
            // A file already on disk only goes through the permission check. Otherwise the
            // download starts over from START; DOWNLOADED is handled the same way below.
            if (MusicDownloadHelper.isDownloaded(map)) {
                runContingentCheck(context, map, callback)
            } else {
                startDownloadFlow(context, map, DownloadRequest.DownloadOperation.START, callback)
            }
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADED)) {
            if (MusicDownloadHelper.isDownloaded(map)) {
                runContingentCheck(context, map, callback)
            } else {
                startDownloadFlow(context, map, DownloadRequest.DownloadOperation.START, callback)
            }
        }
    }

    /**
     * Works on the stored copy of the article, which carries walletArticleId and fullDeliveryUrl.
     * START, or RESUME without a delivery URL, needs a new delivery URL, looking up the wallet id
     * first if needed. PAUSE, CANCEL, and RESUME with a URL go straight to performDownload.
     */
    fun handleDownloadRequest(context: Context, map: HashMap<String, Any?>, downloadOperation: DownloadRequest.DownloadOperation,
                                      callback: Library.ClickCallback?) {
        val storedData = DataManager.getInstance().getArticleById(map["id"] as String?)
        if (storedData == null) {
            NitroLogger.logInfoFormat("StartDownload : No stored data found for article id %1s : , start getWalletArticleId", map["id"] as String?)
            // With nothing stored, the wallet article id is fetched first, with startDownload
            // false and the requested operation.
            fetchWalletArticleIdFlow(context, map, false, downloadOperation, callback)
            return
        }

        // The passed map's collectionEntries are copied onto the stored copy under
        // collectionArticles before the stored copy is used.
        storedData["collectionArticles"] = map["collectionEntries"]
        val deliveryUrl = storedData?.get("fullDeliveryUrl")?.toString()
        if (downloadOperation == DownloadRequest.DownloadOperation.START || (downloadOperation == DownloadRequest.DownloadOperation.RESUME && deliveryUrl.isNullOrBlank())) {
            val walletArticleId = storedData["walletArticleId"]?.toString()
            if (walletArticleId.isNullOrBlank()) {
                fetchWalletArticleIdFlow(context, storedData, false, downloadOperation, callback)
            } else {
                startPurchasedDownload(context, storedData, downloadOperation, callback)
            }
        } else {
            performDownload(storedData, downloadOperation)
            callback?.isFinished()
        }
    }
}
