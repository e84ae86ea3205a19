/*
 * Decides the states of music articles. A user whose signedIn is not true sees an article as
 * purchasable only when it has prices, while a signed-in user gets the base state. A license makes
 * an article PURCHASED, or DOWNLOADED when its file is on disk. State updates through
 * updateArticleState for an album or audio book are mirrored onto its tracks first, and
 * actualizeArticleState reconciles stored articles with the running download and the disk.
 */
package app.purchase

import android.content.Context
import app.articles.CachedArticleState
import app.articles.CollectionHelper
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.StateManager
import com.quaravex.nitro.tools.Utils
import music.files.MusicDownloadHelper

object ArticleStateManager : StateManager() {
    private fun getGuestArticleState(articleMap: HashMap<String, Any?>?): Int {
        // A null map counts as purchasable. Prices on the entry or on its nested article make it
        // purchasable; otherwise it gets notAvailableState.
        if (articleMap == null) return ArticleState.PURCHASABLE
        val downloadHelper = MusicDownloadHelper
        val hasMetricPrices =
            downloadHelper.hasPrices(articleMap) || downloadHelper.hasPrices(articleMap["article"] as HashMap<String, Any?>?)
        return if (hasMetricPrices)
            ArticleState.PURCHASABLE
        else
            CachedArticleState.notAvailableState
    }

    /**
     * A license is any one of these: hasValidLicenses or hasUnlimitedLicense on the entry,
     * hasValidLicenses on the nested article, or a non-empty validLicenses list.
     */
    private fun hasValidLicense(articleMap: HashMap<String, Any?>): Boolean {
        val article = articleMap["article"] as HashMap<String, Any?>?
        return Utils.toBooleanOrDefault(articleMap["hasValidLicenses"], false) ||
                Utils.toBooleanOrDefault(articleMap["hasUnlimitedLicense"], false) ||
                Utils.toBooleanOrDefault(article?.get("hasValidLicenses"), false) ||
                articleMap["validLicenses"] as List<*>? != null && (articleMap["validLicenses"] as List<*>?)!!.isNotEmpty()
    }

    // Mirrors the state of an album or audio book onto its tracks.
    private fun updateChildArticleStates(articleMap: HashMap<String, Any?>, state: Int) {
        val articles =
            CollectionHelper.getCollectionArticles(articleMap, true)
        val isPending = ArticleState.checkCurrentState(state, ArticleState.PENDING)
        val isPaused = ArticleState.checkCurrentState(state, ArticleState.PAUSED)
        val isFailed = ArticleState.checkCurrentState(state, ArticleState.FAILED)
        val isPurchasing =
            ArticleState.checkCurrentState(state, ArticleState.PURCHASING)
        val isDownloading =
            ArticleState.checkCurrentState(state, ArticleState.DOWNLOADING)
        val isDownloaded = state == ArticleState.DOWNLOADED
        if (articles != null) {
            for (childArticle in articles) {
                // The order matters because flags combine. DOWNLOADING with PENDING queues each
                // track as pending, DOWNLOADING with PAUSED pauses them, and DOWNLOADING with
                // FAILED fails their download. Plain DOWNLOADING starts them in the queued state.
                if (isDownloading && isPending) {
                    super.pendingOperation(childArticle, CachedArticleState.downloadQueuedState)
                } else if (isDownloading && isPaused) {
                    super.pauseOperation(childArticle, CachedArticleState.downloadQueuedState)
                } else if (isDownloading && isFailed) {
                    super.failOperation(childArticle, ArticleState.DOWNLOADING)
                } else if (isDownloading) {
                    super.startOperation(childArticle, CachedArticleState.downloadQueuedState)
                } else if (isDownloaded) {
                    super.finishOperation(childArticle, ArticleState.DOWNLOADING)
                } else if (isPurchasing || isPending && isPurchasing || isPurchasing && isFailed) {
                    if (getArticleState(childArticle) < ArticleState.PURCHASED) {
                        super.updateArticleState(
                            childArticle,
                            CachedArticleState.disabledState or state
                        )
                    }
                } else {
                    // Any other state resets each track to its initial state, based on its
                    // licenses and the disk.
                    super.updateArticleState(childArticle, getInitialArticleState(childArticle))
                }
            }
        }
        // The collection itself is updated only after its tracks.
        super.updateArticleState(articleMap, state)
    }

    override fun actualizeArticleState(context: Context?) {
        val articles = DataManager.getInstance().getArticles() as List<HashMap<String, Any?>>
        for (article in articles) {
            val downloadHelper = MusicDownloadHelper
            val state = downloadHelper.getArticleState(article)
            // A DOWNLOADING article with no current download is paused, and no other check is made
            // for it.
            if (state == ArticleState.DOWNLOADING && APIManager.getInstance()
                    .getCurrentDownload() == null
            ) {
                pauseOperation(article, ArticleState.DOWNLOADING)
                continue
            }
            // The initial state is recomputed when signedIn is exactly false, the article is
            // disabled or purchasing, or the DOWNLOADED flag disagrees with whether the file is on
            // disk.
            if (NitroApplication.getInstance().getSettingsManager()
                    .signedIn.value == false || ArticleState.checkCurrentState(
                    state,
                    CachedArticleState.disabledState
                ) || ArticleState.checkCurrentState(state, ArticleState.PURCHASING) || ArticleState.checkCurrentState(
                    state,
                    ArticleState.DOWNLOADED
                ) && !downloadHelper.isDownloaded(article) || !ArticleState.checkCurrentState(
                    state,
                    ArticleState.DOWNLOADED
                ) && downloadHelper.isDownloaded(article)
            ) {
                updateArticleState(article, getInitialArticleState(article))
            }
        }
    }

    override fun getArticleState(articleMap: HashMap<String, Any?>?): Int {
        // Any signedIn value other than true, including null, uses the guest state.
        return if (NitroApplication.getInstance()
                .getSettingsManager().signedIn
                .value != true
        ) getGuestArticleState(articleMap) else super.getArticleState(articleMap)
    }

    override fun getInitialArticleState(articleMap: HashMap<String, Any?>?): Int {
        if (articleMap == null) return ArticleState.PURCHASABLE
        val article = articleMap["article"] as HashMap<String, Any?>?
        return if (hasValidLicense(articleMap)) {
            val downloadHelper = MusicDownloadHelper
            // The disk check uses the nested article when there is one.
            if (downloadHelper.isDownloaded(article ?: articleMap)) ArticleState.DOWNLOADED else ArticleState.PURCHASED
        } else getGuestArticleState(articleMap)
    }

    override fun getWalletArticleState(articleMap: HashMap<String, Any?>?): Int {
        return getArticleState(articleMap)
    }

    override fun updateArticleState(articleMap: HashMap<String, Any?>, state: Int) {
        val downloadHelper = MusicDownloadHelper
        // Albums and audio books go through updateChildArticleStates so their tracks follow the
        // new state.
        if (downloadHelper.isAlbumOrAudioBook(articleMap)) updateChildArticleStates(
            articleMap,
            state
        ) else super.updateArticleState(articleMap, state)
    }
}
