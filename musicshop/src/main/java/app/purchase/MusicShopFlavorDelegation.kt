/*
 * Supplies the music shop's answers to the FlavorDelegation hooks: intent flags, error and
 * not-available views, the splash video, subscription images, credit labels and buy-button text,
 * filtering of purchasable subscription types, and search tracking. Most methods read shared
 * singletons (NitroApplication's settings and application managers, LocalizationManager) and
 * change only the views or maps passed in. The splash hook hands one video view, one background
 * image and one Runnable to three listeners, so preparation, completion and error each act on the
 * same state.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.quaravex.musicshop.activities.RenderableUserZoneActivity
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.ScalableVideoView
import com.quaravex.nitro.Subscription
import com.quaravex.nitro.analytics.publicationsProvider
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.interfaces.FlavorDelegation
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicButton
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper

class MusicShopFlavorDelegation : FlavorDelegation {

    override fun appendExtraDataToActivityIntent(intent: Intent?, context: Context?, orderId: String?, articleData: HashMap<String, Any?>?, activityClass: Class<*>?) {
        // Only this activity class gets REORDER_TO_FRONT, which brings a running instance forward
        // instead of stacking a new one; the context, order and article arguments are ignored.
        if (activityClass == RenderableUserZoneActivity::class.java) {
            intent?.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
    }

    override fun getConfigurableFailedView(container: Refreshable, action: Runnable): View? {
        // Starts from the default view and only relabels it; if the inflated layout lacks these
        // ids, findViewById returns null and the text and listener steps are skipped.
        val failedView = getDefaultFailedView(container, action)

        if (failedView != null) {
            val errorLabel = failedView.findViewById<TextView>(R.id.networkError_errorLabel)
            errorLabel?.text = LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_message)
            val tryAgainButton = failedView.findViewById<Button>(R.id.networkErrorActivity_tryAgainButton)
            tryAgainButton?.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.networkErrorActivity_tryAgainButton)
            tryAgainButton?.setOnClickListener(RetryClickListener(action))
        }

        return failedView
    }

    override fun getDefaultFailedView(container: Refreshable, action: Runnable): View? {
        val activityParentView = container.refreshView
        val applicationContext = activityParentView.context
        var notAvailableView: View? = null
        // The container's type picks the layout: a RenderableActivity gets item_not_available with
        // a back button that finishes it, anything else gets activity_network_error with nothing
        // wired here.
        if(container is RenderableActivity) {
            notAvailableView = Utils.inflateView(applicationContext, container.refreshView as ViewGroup, R.layout.item_not_available)
            if (notAvailableView != null) {
                // The layout must contain these ids, since the !! operator throws
                // NullPointerException otherwise.
                val content = notAvailableView.findViewById<DynamicTextView>(R.id.item_not_available_text)!!
                content.setContent( applicationContext.getString(R.string.itemNotAvailable))

                var backButton = notAvailableView.findViewById<DynamicButton>(R.id.back_button)!!
                backButton.setContent(applicationContext.getString(R.string.backButton))
                // On click the listener casts the container to Activity and finishes it.
                backButton.setOnClickListener(FinishActivityClickListener(container))
            }
        } else {
            notAvailableView = Utils.inflateView(applicationContext, container.refreshView as ViewGroup, R.layout.activity_network_error)
        }

        return notAvailableView
    }

    override fun onSplashScreenShown(activity: RenderableActivity, action: Runnable) {
        val splashBackground = activity.findViewById<ImageView>(R.id.splash_backgroundImage)!!
        val splashVideo = activity.findViewById<ScalableVideoView>(R.id.splash_videoView)!!
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays straight from the app's resources.
        val videoUri = Uri.parse("android.resource://" + activity.packageName + "/" + R.raw.music_split_screen_splash_video)
        splashVideo.setZOrderOnTop(true)
        splashVideo.setMediaController(null)
        splashVideo.setVideoURI(videoUri)
        splashVideo.requestFocus()
        // Prepared runs the action and then starts playback; completion only hides the video;
        // error shows the background image, hides the video and runs the action.
        splashVideo.setOnPreparedListener(SplashVideoPreparedListener(videoUri, action, splashVideo, splashBackground))
        splashVideo.setOnCompletionListener(SplashVideoCompletionListener(videoUri, action, splashVideo, splashBackground))
        splashVideo.setOnErrorListener(SplashVideoErrorListener(videoUri, action, splashVideo, splashBackground))
    }

    override fun isRootCheckEnabled(): Boolean { return true }

    override fun setPackageImage(purchaseOption: HashMap<String, Any?>?, subscriptionCardView: View?) {
        // The image is matched on the custom property subscriptionTypeId against the option's
        // "id"; a missing id becomes the string "null" through toString.
        val subscriptionImage = NitroApplication.getInstance().settingsManager.getImageByCustomProperty("subscriptionTypeId",Utils.getValueByPath(purchaseOption, "id").toString())
        val imageViewSubscription = subscriptionCardView?.findViewById<DynamicImageView>(com.quaravex.nitro.R.id.packageListItem_image) ?: return
        // Requests a square 120 dp image, converted to pixels for the URL.
        val imageWidth = Utils.dpToPx(120)
        imageViewSubscription.setContent(Utils.getImageUrl(subscriptionImage, imageWidth, imageWidth))
    }

    override fun setSubscriptionImage(subscription: HashMap<String, Any?>?, subscriptionView: View?) {
        // Uses "typeId" here, because a subscription record refers to its type rather than being
        // the type.
        val subscriptionImage = NitroApplication.getInstance().settingsManager.getImageByCustomProperty("subscriptionTypeId",Utils.getValueByPath(subscription, "typeId").toString())
        val imageViewSubscription = subscriptionView?.findViewById<DynamicImageView>(com.quaravex.nitro.R.id.ivSubscription) ?: return
        val imageWidth = Utils.dpToPx(120)
        imageViewSubscription.setContent(Utils.getImageUrl(subscriptionImage, imageWidth, imageWidth))
    }

    override fun setSubscriptionStatusButton(subscription: HashMap<String, Any?>?, subscriptionView: View?) {
        // The base styling runs first, so the background and text set below replace it.
        super.setSubscriptionStatusButton(subscription, subscriptionView)
        val creditsLabel = subscriptionView?.findViewById<TextView>(com.quaravex.nitro.R.id.tvStatus)

        creditsLabel?.visibility = View.VISIBLE

        try {
            // Reads the first contingent's amount; a missing value gives 0. For example, an amount
            // of 3 shows the active background with 3 credits left, while 0 shows the empty look.
            val availableCredits = Utils.getValueByPath(subscription, "contingents.0.amount")?.toString()?.toInt() ?: 0

            if (availableCredits > 0) {
                creditsLabel?.setBackgroundResource(com.quaravex.nitro.R.drawable.subscription_button_background)
                creditsLabel?.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.subscription_active_credits_left, availableCredits)
            } else {
                creditsLabel?.setBackgroundResource(com.quaravex.nitro.R.drawable.subscription_button_background_empty)
                creditsLabel?.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.subscription_inactive_credits_left)
            }
        } catch (e: IndexOutOfBoundsException) {
            creditsLabel?.setBackgroundResource(com.quaravex.nitro.R.drawable.subscription_button_background_empty)
            creditsLabel?.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.subscription_inactive_credits_left)
        }
    }

    /**
     * Either null argument leaves the button text unchanged, and so does a missing price map
     * below.
     */
    override fun setupSubscriptionBuyButton(buyButton: Button?, vAppGroup: HashMap<String, Any?>?) {
        if (vAppGroup == null) {
            return
        }
        if (buyButton == null) {
            return
        }

        val subscriptionPrice = vAppGroup["subscriptionTypePrice"] as HashMap<String, String>? ?: return
        val price = MusicDownloadHelper.formatPrice(subscriptionPrice)
        val duration = MusicDownloadHelper.getDurationText(vAppGroup)
        val buy = LocalizationManager.getInstance().getTranslatedStringById(R.string.buy)

        // The translated pattern receives the formatted price, the duration text and the
        // translated buy word, in that order.
        buyButton.text = LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptions_activity_package_subscribe, price, duration, buy)
    }

    /**
     * Hides the types whose product is already covered by an active subscription with at least as
     * many credits.
     */
    override fun getPurchasableSubscriptionTypes(): HashMap<String, HashMap<String, Any?>>? {
            val activeSubscriptions = NitroApplication.getInstance().settingsManager.activeSubscriptions.value
            val allSubscriptions = NitroApplication.getInstance().settingsManager.subscriptionTypes.value
            // With no active subscriptions or no types, the types map is returned unfiltered,
            // possibly null.
            if (activeSubscriptions.isNullOrEmpty() || allSubscriptions.isNullOrEmpty()) {
                return allSubscriptions
            }
            // Types without a productCode never enter this grouping, so they always stay
            // purchasable.
            val productCodeSubscriptions = allSubscriptions.values.filterNotNull().filter { it["productCode"] != null }.groupBy { it["productCode"] }
            // Removals go into a new map, so the settings manager's map is left as it was.
            val purchasableSubscriptions = HashMap<String, HashMap<String, Any?>>(allSubscriptions)
            // For each product code, lists the credit amounts of the active subscriptions' types.
            val activeSubscriptionsCreditsMap = activeSubscriptions.values.mapNotNull { it["subscriptionType"] as HashMap<String, Any?>? }.filter { it["productCode"] != null }.groupBy { it["productCode"] }.mapValues { it.value.map { it1 -> Subscription.getContingentsAmount(it1 as HashMap<String, Any>, NitroApplication.getInstance().applicationManager.appContingentContentTypes) } }
            // Drop every type of a product whose active subscription already offers at least as many credits
            activeSubscriptionsCreditsMap.forEach { (productCode, creditsAmount) ->
                productCodeSubscriptions[productCode]?.forEach { subscriptionType ->
                    val contingentToCompare = Subscription.getContingentsAmount(subscriptionType as HashMap<String, Any>, NitroApplication.getInstance().applicationManager.appContingentContentTypes)
                    // For example, an active type of product P with 10 credits removes P's types
                    // offering 5 or 10 and keeps one offering 20; removal uses the type's "id",
                    // which must match its key in the map.
                    if (creditsAmount.any { it >= contingentToCompare }) {
                        purchasableSubscriptions.remove(subscriptionType["id"])
                    }
                }
            }

            return purchasableSubscriptions
        }

    override fun trackSearchResults(mSearchKeyword: String?, resultMap: HashMap<String, Any?>, mLinks: java.util.ArrayList<Any?>?) {
        // The results list sits at a fixed path in the response tree; if it is absent, no event is
        // published.
        val results = Utils.getValueByPath(resultMap, "substructure.0.substructure.1.substructure") as List<Map<String, Any?>>? ?: return
        // Adds up the counts of every result block carrying the header; for example "1/25" and
        // "1/7" give 32, and with no usable header the sum is 0.
        val mCount: Int = results
            .map { it -> it["data"] as HashMap<String, Any?> }
            .filter { it.containsKey(HEADER_COUNT) }
            .mapNotNull {
                // Takes the text after the first slash; with no slash indexOf gives -1 and
                // substring(0) keeps the whole string, so "12" gives 12, and non-numeric text is
                // dropped.
                val headerCount = it[HEADER_COUNT].toString()
                val slashIndex = headerCount.indexOf("/")
                val substringIndex = slashIndex + 1
                headerCount.substring(substringIndex).toIntOrNull()
            }
            .ifEmpty { listOf(0) }.reduce{acc, i -> acc+i}

        // Publishes one search-results event with the keyword and the summed count.
        publicationsProvider.getSearchResultsEvent(mSearchKeyword, mCount).publish()
    }

    private class RetryClickListener(private val handler: Runnable) : View.OnClickListener {
        override fun onClick(view: View?) {
            handler.run()
        }
    }

    private class FinishActivityClickListener(private val activity: Refreshable) : View.OnClickListener {
        override fun onClick(view: View?) {
            (activity as Activity).finish()
        }
    }

    /**
     * The action runs before playback starts, so it goes ahead alongside the video rather than
     * after it.
     */
    private class SplashVideoPreparedListener(val videoFilePath: Uri, val retryHandler: Runnable,
                                              val videoView: ScalableVideoView, val imageView: ImageView) : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mediaPlayer: MediaPlayer?) {
            retryHandler.run()
            videoView.start()
        }
    }

    /**
     * Completion only hides the video; it neither shows the background image nor runs the action.
     */
    private class SplashVideoCompletionListener(val videoFilePath: Uri, val retryHandler: Runnable,
                                              val videoView: ScalableVideoView, val imageView: ImageView) : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mediaPlayer: MediaPlayer?) {
            videoView.visibility = View.GONE
        }
    }

    /**
     * On error the background takes the video's place and the action still runs, so the flow goes
     * on without the video.
     */
    private class SplashVideoErrorListener(val videoFilePath: Uri, val retryHandler: Runnable,
                                           val videoView: ScalableVideoView, val imageView: ImageView) : MediaPlayer.OnErrorListener {
        override fun onError(mediaPlayer: MediaPlayer?, i: Int, i1: Int): Boolean {
            imageView.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            retryHandler.run()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true
        }
    }

    companion object {
        /**
         * The result header's key; its value holds a slash-separated count read by
         * trackSearchResults.
         */
        private const val HEADER_COUNT = "x-result-count"
    }
}
