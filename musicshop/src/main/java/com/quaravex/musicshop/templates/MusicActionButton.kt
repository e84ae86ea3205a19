/*
 * Renders the purchase and download control for one article. The view inflates its layout, stores
 * the article map given to setContent, and picks a UI from the map's "articleState" value: a
 * price, download progress, play or open, or not available. setupActionButton sends each state to
 * a setup*State method. That method uses showOnlyView to make one child visible and hide the rest,
 * then sets the button text and status line. While attached, the view listens on the event bus for
 * download progress of its own article id, and re-runs setupActionButton when the
 * contingent-credit setting changes.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.articles.CachedArticleState
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.download.FileDownloadingProgressEvent
import com.quaravex.nitro.interfaces.Observing
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicButton
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.DynamicView
import com.quaravex.nitro.templates.RenderableLinearLayout
import com.quaravex.nitro.tools.Property
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.inflate
import com.quaravex.android.app.music.R
import com.quaravex.nitro.R as NitroR
import music.files.MusicDownloadHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.EnumSet
import java.util.HashMap

/**
 * Subclasses can override the layout, the text resources and each setup*State step. init reads the
 * open layout property before any subclass initializer has run.
 */
open class MusicActionButton(context: Context?, attrs: AttributeSet?) : RenderableLinearLayout(context, attrs), DynamicView {

    /**
     * Stays null until setContent gets a map from prepareArticleData. The click, progress-event
     * and contingent handlers all check it for null before using it.
     */
    protected var articleData: HashMap<String, Any?>? = null
    // Icons for the download progress image, keyed by article state
    private val downloadIcons = SparseIntArray()

    /**
     * Each view is looked up on first access, which is after init has inflated the layout. The
     * download progress bar and image are searched inside downloadCardView, so they stay null if
     * that card is missing.
     */
    private val downloadCardViewLazy = lazy { findViewById<CardView?>(R.id.downloadCardView) }
    private val downloadProgressBarLazy = lazy { downloadCardView?.findViewById<ProgressBar?>(R.id.progressBar) }
    private val downloadProgressImageLazy = lazy { downloadCardView?.findViewById<ImageView?>(R.id.progressImage) }
    private val actionProgressBarLazy = lazy { findViewById<ProgressBar?>(R.id.actionProgressBar) }
    private val actionButtonLazy = lazy { findViewById<DynamicButton?>(R.id.actionButton) }
    private val actionButtonCardLazy = lazy { findViewById<CardView?>(R.id.actionButtonCard) }
    private val notAvailableLazy = lazy { findViewById<DynamicTextView?>(R.id.notAvailable) }
    private val downloadStatusLazy = lazy { findViewById<DynamicTextView?>(R.id.downloadStatus) }

    protected open val layout = R.layout.renderable_music_action_button

    protected open val downloadText = R.string.musicActionButton_download
    /**
     * Reads articleData at call time: albums and audio books get the "open" text, everything else
     * gets "play".
     */
    protected open val playText: Int
        get() = if (articleData != null && MusicDownloadHelper.isAlbumOrAudioBook(articleData!!)) R.string.musicActionButton_open else R.string.musicActionButton_play

    protected val actionButton: DynamicButton? by actionButtonLazy
    protected val actionButtonCard: CardView? by actionButtonCardLazy
    protected val downloadProgressBar: ProgressBar? by downloadProgressBarLazy
    protected val downloadProgressImage: ImageView? by downloadProgressImageLazy
    val downloadCardView: CardView? by downloadCardViewLazy
    protected val actionProgressBar: ProgressBar? by actionProgressBarLazy
    protected val notAvailable: DynamicTextView? by notAvailableLazy
    protected val downloadStatus: DynamicTextView? by downloadStatusLazy

    /**
     * One shared listener sends clicks on both the action button and the download progress bar to
     * the overridable onActionClick.
     */
    private val clickListener = View.OnClickListener { onActionClick(it) }

    init {
        this.inflate(layout, true)

        actionButton?.setOnClickListener(clickListener)
        downloadProgressBar?.setOnClickListener(clickListener)

        // Keys are combined state values, so a paused download and a paused queued entry each get
        // their own pause icon.
        downloadIcons.put(ArticleState.DOWNLOADING, NitroR.drawable.ic_download_in_progress)
        downloadIcons.put(ArticleState.DOWNLOADING or ArticleState.PAUSED, NitroR.drawable.ic_download_pause)
        downloadIcons.put(CachedArticleState.downloadQueuedState, NitroR.drawable.ic_download_in_progress)
        downloadIcons.put(CachedArticleState.downloadQueuedState or ArticleState.PAUSED, NitroR.drawable.ic_download_pause)
    }

    /**
     * If "bundleOnly" is absent, the value falls back to the false default passed here.
     */
    private fun isBundleOnly(articleData: HashMap<String, Any?>) = Utils.toBooleanOrDefault(articleData["bundleOnly"], false)

    private fun showNotAvailable(textRes: Int) {
        notAvailable?.setContent(textRes)
        showOnlyView(notAvailable)
        // The button is disabled as well as hidden, so a later setActionButtonText call must pass
        // enabled again to re-enable it.
        actionButton?.isEnabled = false
    }

    /**
     * Bundle-only items get null here, and the String overload of setActionButtonText then leaves
     * the button unchanged.
     */
    protected open fun getPriceText(articleData: HashMap<String, Any?>) =
            if (isBundleOnly(articleData)) null else MusicDownloadHelper.getContingentLabel(articleData)

    // Downloaded albums and audio books are opened through their click URL
    open fun onActionClick(view: View?) {
        // A local copy lets Kotlin smart-cast the mutable property after the null check.
        val articleData = articleData
        val articleState = articleData?.get("articleState") as Int?
        if (articleData == null || articleState == null || !MusicDownloadHelper.isAlbumOrAudioBook(articleData)
                || !ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADED)) {
            // A null map, a missing state, a non-album article or a state that is not DOWNLOADED
            // all take this generic click path.
            Library.handleClick(context, "MUSIC_ACTION_BUTTON", view, articleData)
        } else {
            // customProperties.clickUrl is copied to the top level only when clickUrl is absent.
            // If neither is present, the map is passed on without the key.
            if(!articleData.containsKey("clickUrl")){
                val clickUrl: String? = Utils.getValueByPath(articleData, "customProperties.clickUrl") as String?
                clickUrl?.let { articleData.put("clickUrl", it) }
            }
            Library.handleClick(context, view, "clickUrl", articleData)
        }
    }

    protected fun setActionButtonText(textRes: Int, enabled: Boolean = true) {
        // Resolves the resource through LocalizationManager, then delegates to the String
        // overload.
        setActionButtonText(LocalizationManager.getInstance().getTranslatedStringById(textRes), enabled)
    }

    protected fun setActionButtonText(text: String?, enabled: Boolean = true) {
        // A null text returns before any change, so visibility and the enabled flag stay as they
        // were.
        if (text == null) return
        // Only the not-available text and the button card are toggled here; other children keep
        // their visibility.
        notAvailable?.visibility = View.GONE
        actionButtonCard?.visibility = View.VISIBLE
        actionButton?.text = text
        actionButton?.isEnabled = enabled
    }

    protected open fun setDownloadStatusTextRes(textRes: Int, textColor: Int) {
        val text = LocalizationManager.getInstance().getTranslatedStringById(textRes)
        setDownloadStatus(text, textColor)
    }

    protected open fun setDownloadStatus(text: String, textColor: Int) {
        downloadStatus?.visibility = View.VISIBLE
        downloadStatus?.text = text
        downloadStatus?.setTextColor(textColor)
    }

    // With immediate set, the progress starts at 0 instead of the stored progress
    protected open fun setupDownloadingState(articleData: HashMap<String, Any?>, immediate: Boolean = false) {

        val helper = MusicDownloadHelper
        val articleState = helper.getArticleState(articleData)
        // Resets the button to the enabled download text before the state-specific branches change
        // it.
        setActionButtonText(downloadText, true)
        val isAlbum = helper.isAlbumOrAudioBook(articleData)

        // indexOfKey needs an exact match on the whole state value. A state with any extra flag
        // finds no entry and keeps the previous image.
        val downloadIconIndex = downloadIcons.indexOfKey(articleState)
        if(downloadIconIndex >= 0) {
            downloadProgressImage?.setImageDrawable(ContextCompat.getDrawable(context, downloadIcons.get(articleState)))
        }

        // Branch order decides overlapping states: PENDING wins over PAUSED, PAUSED over FAILED,
        // and anything else is shown as downloading.
        if (ArticleState.checkCurrentState(articleState, ArticleState.PENDING)) {
            showOnlyView(actionButtonCard)
            setActionButtonText(downloadText, false)
            setDownloadStatusTextRes(R.string.musicActionButton_pending, ContextCompat.getColor(context, NitroR.color.colorPrimaryText))
            actionProgressBar?.visibility = View.VISIBLE
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.PAUSED)) {
            showOnlyView(downloadCardView)
            val totalDownloaded = DataManager.getInstance().getArticleDownloadProgress(articleData)
            // A stored progress of -1 means none is stored, and the bar keeps its current value.
            if (totalDownloaded > -1) downloadProgressBar?.progress = totalDownloaded
            // Albums always show 0 here, which matches the event handler that also shows 0 for
            // albums.
            if (isAlbum) downloadProgressBar?.progress = 0
            actionProgressBar?.visibility = View.GONE
            setDownloadStatusTextRes(R.string.musicActionButton_download_paused, ContextCompat.getColor(context, NitroR.color.colorPrimaryText))
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) {
            // This branch does not call showOnlyView. The button card becomes visible through
            // setActionButtonText and the download card is hidden explicitly.
            setActionButtonText(downloadText, true)
            downloadProgressBar?.progress = 0
            downloadCardView?.visibility = View.GONE
            actionProgressBar?.visibility = View.GONE
            setDownloadStatusTextRes(R.string.musicActionButton_download_failed, ContextCompat.getColor(context, NitroR.color.operation_failed))
        } else {
            showOnlyView(downloadCardView)
            if (isAlbum) actionProgressBar?.visibility = View.VISIBLE
            // Example: a queued download is shown with immediate set, so the bar shows 0 even when
            // 40 is stored.
            val progress = if (immediate) 0 else DataManager.getInstance().getArticleDownloadProgress(articleData)
            if (progress > -1) downloadProgressBar?.progress = progress
            setDownloadStatusTextRes(R.string.musicActionButton_downloading, ContextCompat.getColor(context, NitroR.color.colorPrimaryText))
        }
    }

    protected open fun setupPrice(articleData: HashMap<String, Any?>, enabled: Boolean = true) {
        val isBundleOnly = isBundleOnly(articleData)
        when {
            isBundleOnly -> showNotAvailable(R.string.onlyWithAlbum)
            else ->  setActionButtonText(getPriceText(articleData), enabled)
        }
    }

    /**
     * Works only on direct children. With children A, card and B, showOnlyView(card) shows card
     * and hides A and B; any child passed in exceptViews keeps its visibility. A null view changes
     * nothing, not even this view's own visibility.
     */
    protected fun showOnlyView(view: View?, vararg exceptViews: View?) {
        if (view == null) return
        for (i in 0 until childCount) {
            getChildAt(i).apply {
                when {
                    view == this -> visibility = View.VISIBLE
                    !exceptViews.contains(this) -> visibility = View.GONE
                }
            }
        }

        // Makes the container visible again, because setupActionButton may have hidden it.
        visibility = View.VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This registration is paired with the unregister in onDetachedFromWindow, so progress
        // events reach only attached views.
        Utils.registerEventBus(this)

        // The observer is keyed by this view and removed on detach. On a CHANGED notification it
        // re-runs setupActionButton with the current articleData and ignores the map it receives.
        NitroApplication.getInstance().settingsManager.hasActiveContingentWithCredits.putObserver(this,
                EnumSet.of(Property.ChangeFlag.CHANGED), object : Observing<Map<String, Boolean>> {
            override fun onUpdate(obj: Map<String, Boolean>?) = onContingentChanged(obj)
            fun onContingentChanged(map: Map<String, Boolean>?) {
                articleData?.apply { setupActionButton(this) }
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        NitroApplication.getInstance().settingsManager.hasActiveContingentWithCredits.removeObserver(this)

        Utils.unregisterEventBus(this)
    }

    /**
     * MAIN delivery means the progress bar is updated on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgressUpdated(event: FileDownloadingProgressEvent?) {
        event ?: return
        val articleData = articleData ?: return
        // Both ids are parsed as Long, so an article id of 123 and an event id of "123" match.
        val elementID = articleData["id"].toString().toLongOrNull()
        val eventID = event.articleId?.toLongOrNull()
        if (elementID == eventID) {
            val isAlbum = MusicDownloadHelper.isAlbumOrAudioBook(articleData)
            downloadProgressBar?.progress = if(isAlbum) 0 else event.progress
            // Progress is stored even for albums, so setupDownloadingState can read it back after
            // a rebind.
            DataManager.getInstance().storeArticleDownloadProgress(articleData, event.progress)
        }
    }

    override fun setContent(content: Any?) {
        // Content that is not a HashMap throws on the cast. When prepareArticleData returns null,
        // the previous article and UI stay in place.
        val articleData = MusicDownloadHelper.prepareArticleData(content as HashMap<String, Any?>?) ?: return
        this.articleData = articleData
        // The state is looked up once and cached in the map. Later rebinds of the same map reuse
        // it.
        if (!articleData.containsKey("articleState")) {
            val state = Library.getStateManager().getArticleState(articleData)
            articleData.put("articleState", state)
        }
        setupActionButton(articleData)
    }

    protected fun setupActionButton(articleData: HashMap<String, Any?>) {
        // Audio book chapters and artists hide the whole control and skip state handling.
        if (articleData["contentType"] == "AUDIO_BOOK_CHAPTER" || articleData["contentType"] == "ARTIST") {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // The cast needs an Int under "articleState". setContent guarantees it, and the contingent
        // observer reuses that same map.
        val articleState = articleData["articleState"] as Int
        // The first matching state wins, so the cached not-available, disabled and queued states
        // are checked before the base states. A state that matches none leaves the UI as it was.
        when {
            ArticleState.checkCurrentState(articleState, CachedArticleState.notAvailableState) -> setupNotAvailableState(articleData)
            ArticleState.checkCurrentState(articleState, CachedArticleState.disabledState) -> setupDisabledState(articleData)
            ArticleState.checkCurrentState(articleState, CachedArticleState.downloadQueuedState) -> setupDownloadingState(articleData, true)
            ArticleState.checkCurrentState(articleState, ArticleState.PURCHASABLE) -> setupPurchasableState(articleData)
            ArticleState.checkCurrentState(articleState, ArticleState.PURCHASING) -> setupPurchasingState(articleData)
            ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED) -> setupPurchasedState(articleData)
            ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING) -> setupDownloadingState(articleData)
            ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADED) -> setupDownloadedState(articleData)
        }
    }

    protected open fun setupDisabledState(articleData: HashMap<String, Any?>) {
        val isBundleOnly = isBundleOnly(articleData)
        when {
            isBundleOnly -> showNotAvailable(R.string.onlyWithAlbum)
            else -> {
                // The price text is shown disabled, so the item is visible but cannot be bought.
                setActionButtonText(getPriceText(articleData), false)
                showOnlyView(actionButtonCard)
            }
        }
    }

    protected open fun setupDownloadedState(articleData: HashMap<String, Any?>) {
        setActionButtonText(playText)
        showOnlyView(actionButtonCard)
    }

    protected open fun setupNotAvailableState(articleData: HashMap<String, Any?>) {
        // Albums get a disabled "only tracks" button. Every other type shows the only-with-album
        // text.
        if (articleData["contentType"] == "ALBUM") {
            setActionButtonText(R.string.musicActionButton_onlyTracks, false)
            showOnlyView(actionButtonCard)
        } else {
            showNotAvailable(R.string.onlyWithAlbum)
        }
    }

    protected open fun setupPurchasableState(articleData: HashMap<String, Any?>) {
        showOnlyView(actionButtonCard)
        setupPrice(articleData)
    }

    protected open fun setupPurchasedState(articleData: HashMap<String, Any?>) {
        val isDownloaded = MusicDownloadHelper.isDownloaded(articleData)
        if (isDownloaded) {
            // The map and the stored copy are both updated to DOWNLOADED, so later rebinds skip
            // the purchased path.
            articleData.put("articleState", ArticleState.DOWNLOADED)
            DataManager.getInstance().storeArticle(articleData)
            setupDownloadedState(articleData)
        } else {
            showOnlyView(actionButtonCard)
            setActionButtonText(downloadText)
        }
    }

    protected open fun setupPurchasingState(articleData: HashMap<String, Any?>) {
        // The FAILED flag is checked on the helper's state, not on the raw "articleState" entry.
        val articleState2 = MusicDownloadHelper.getArticleState(articleData)
        val isFailed = ArticleState.checkCurrentState(articleState2, ArticleState.FAILED)
        if (isFailed) {
            // Bundle-only items skip showOnlyView because setupPrice shows the not-available text
            // itself.
            if (!isBundleOnly(articleData)) showOnlyView(actionButtonCard)
            setupPrice(articleData)
        } else {
            // While a purchase is running, the price stays disabled next to a spinner and the
            // pending status.
            setupPrice(articleData, false)
            actionProgressBar?.visibility = View.VISIBLE
            setDownloadStatusTextRes(R.string.musicActionButton_pending, ContextCompat.getColor(context, NitroR.color.colorPrimaryText))
        }
    }
}
