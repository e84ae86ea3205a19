/*
 * Adapts the music action button for a header: it uses its own layout and play text, and shows a
 * "buy for" price label. Before handing each state's setup to the base class, it switches the
 * button between a light and a dark look. On the main thread it listens for article state update
 * events. When the ids match it copies the new state into its article data; otherwise it
 * re-prepares album data. Either way it then redraws the button.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quaravex.nitro.Library
import com.quaravex.nitro.event.ArticleStateUpdateEvent
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HeaderActionButton : MusicActionButton {

    @JvmOverloads
    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs)

    /**
     * Fills the localized "buy for" string with the first price text from the article data.
     */
    protected fun getBuyForText(articleData: HashMap<String, Any?>): String {
        return LocalizationManager.getInstance()
            .getTranslatedStringById(R.string.musicActionButton_buyFor, MusicDownloadHelper.getFirstPriceText(articleData))
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    fun onArticleStateUpdated(event: ArticleStateUpdateEvent?) {
        val articleData = articleData
        // Events are ignored until the button has article data.
        if (event == null || articleData == null) return

        val musicDownloadHelper = MusicDownloadHelper
        val isAlbum = musicDownloadHelper.isAlbumOrAudioBook(articleData)

        // A matching id means the event concerns this article, so only its articleState is copied
        // in; an event without a state changes nothing.
        if (articleData["id"] == event.articleMap["id"]){
            val state = event.articleMap ?.get("articleState")
            if (state != null){
                articleData["articleState"] = state
                if (this.articleData != null) {
                    setupActionButton(this.articleData!!)
                }
            }

        }else if (isAlbum) {
            // An event for a different article still refreshes albums and audiobooks, whose data
            // is rebuilt by prepareArticleData; a null result keeps the current data.
            val data = musicDownloadHelper.prepareArticleData(articleData)
            if (data != null){
                this.articleData = data
            }
            if (this.articleData != null) {
                setupActionButton(this.articleData!!)
            }


        }
    }

    override fun onActionClick(actionButton: View?) {
        // Clicks go to the library handler under the "MUSIC_ACTION_BUTTON" key with the current
        // article data.
        Library.handleClick(context, "MUSIC_ACTION_BUTTON", actionButton, articleData)
    }

    override val layout: Int
        get() = R.layout.renderable_header_music_action_button

    override fun setupDownloadingState(
        articleData: HashMap<String, Any?>,
        progessbarInputState: Boolean
    ) {
        // Each state override sets the theme first and then calls the base setup. Downloading,
        // downloaded, purchased and not-available use the light theme. Purchasing, purchasable and
        // disabled use the dark theme.
        applyLightTheme()
        super.setupDownloadingState(articleData, progessbarInputState)
    }

    override fun setupDownloadedState(articleData: HashMap<String, Any?>) {
        applyLightTheme()
        super.setupDownloadedState(articleData)
    }

    override val playText: Int
        get() = R.string.musicActionButton_openPlayer

    override fun setupPurchasingState(articleData: HashMap<String, Any?>) {
        applyDarkTheme()
        super.setupPurchasingState(articleData)
    }

    override fun setupPurchasedState(articleData: HashMap<String, Any?>) {
        applyLightTheme()
        super.setupPurchasedState(articleData)
    }

    override fun setupPurchasableState(articleData: HashMap<String, Any?>) {
        applyDarkTheme()
        super.setupPurchasableState(articleData)
    }

    override fun setupDisabledState(articleData: HashMap<String, Any?>) {
        applyDarkTheme()
        super.setupDisabledState(articleData)
    }

    /**
     * Unlike the other states, this one skips the base setup and shows only the action button card
     * with the only-tracks text.
     */
    override fun setupNotAvailableState(articleData: HashMap<String, Any?>) {
        applyLightTheme()
        setActionButtonText(R.string.musicActionButton_onlyTracks, false)
        showOnlyView(actionButtonCard)
    }

    override fun setupPrice(
        articleData: HashMap<String, Any?>,
        hasDiscount: Boolean
    ) {
        // hasDiscount is not read; the label is always the "buy for" text with the first price.
        setActionButtonText(getBuyForText(articleData))
    }

    private fun applyLightTheme() {
        actionButton?.background = ContextCompat.getDrawable(context, R.drawable.action_button_light)
        actionButton?.setTextColor(ContextCompat.getColor(context, R.color.header_action_button_light_text_color))
        actionButtonCard?.setCardBackgroundColor(ContextCompat.getColor(context, R.color.headerActionButton_lightBackgroundColor))
    }

    private fun applyDarkTheme() {
        actionButton?.background = ContextCompat.getDrawable(context, R.drawable.action_button_dark)
        actionButton?.setTextColor(ContextCompat.getColor(context, R.color.headerActionButton_darkTextColor))
        actionButtonCard?.setCardBackgroundColor(ContextCompat.getColor(context, R.color.headerActionButton_darkBackgroundColor))
    }
}
