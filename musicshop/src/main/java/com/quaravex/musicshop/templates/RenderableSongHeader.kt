/*
 * Renders a song detail header from a JSON document. setJson pulls the song map from
 * substructure.0.data and optional custom properties from data.customProperties, binds title,
 * artist, album, release year, image and action button, then sets up the play controls. While
 * attached it listens on the event bus: play-status events update the matching song's play state,
 * and article-state events rebuild a prepared map from the stored one and rebind the play view and
 * action button.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.gson.JsonObject
import app.purchase.MusicPlayer
import app.purchase.PlayStatus
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.event.ArticleStateUpdateEvent
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableConstraintLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import app.renderutil.RenderableHelper
import music.files.MusicDownloadHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RenderableSongHeader : RenderableConstraintLayout, PlayableCellView {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    /**
     * Song map from setJson; both event handlers ignore events until it is set, and
     * onArticleSelected writes play status into it.
     */
    private var currentData: HashMap<String, Any?>? = null

    /**
     * Album text and its click are bound only when collectionInfo has a name; the view is enabled
     * only when both albumId and albumClickUrl are non-blank.
     */
    private fun bindAlbumInfo(data: Map<String, Any?>, customData: Map<String, Any?>?) {
        val collectionInfo = data["collectionInfo"] as HashMap<String, Any?>?
        collectionInfo?.let { info ->
            info["name"]?.let { albumName ->
                val albumId = info["articleId"] as String?
                findViewById<DynamicTextView>(R.id.album).apply {
                    setContent(albumName)
                    val albumClickUrl = customData?.get("albumClickUrl") as String?
                    isEnabled = !albumId.isNullOrBlank() && !albumClickUrl.isNullOrBlank()
                    albumId?.let {
                        albumClickUrl?.let { clickUrl ->
                            this.setOnClickListener {
                                // Order matters: id and title go in first, customData may
                                // overwrite them, e.g. a custom "title" replaces the album name,
                                // and clickUrl is written last so it always wins.
                                val map = HashMap<String, Any?>().apply {
                                    this["id"] = albumId
                                    this["title"] = albumName
                                    customData?.let {
                                        this.putAll(it)
                                    }
                                    this["clickUrl"] = clickUrl
                                }
                                // Here it is the clicked view, not a map entry.
                                Library.handleClick(this@RenderableSongHeader.context, it, "clickUrl", map)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without artistName the artist view is left untouched; the click map is merged in the same
     * order as for the album.
     */
    private fun bindArtistInfo(data: Map<String, Any?>, customData: Map<String, Any?>?) {
        val artistName = data["artistName"] ?: return
        val artistId = data["artistId"] as String?
        findViewById<DynamicTextView>(R.id.artist).apply {
            setContent(artistName)
            val artisClickUrl = customData?.get("artistClickUrl") as String?
            isEnabled = !artistId.isNullOrBlank() && !artisClickUrl.isNullOrBlank()

            artistId?.let {
                artisClickUrl?.let { clickUrl ->
                    this.setOnClickListener {
                        val map = HashMap<String, Any?>().apply {
                            this["id"] = artistId
                            this["title"] = artistName
                            customData?.let {
                                this.putAll(it)
                            }
                            this["clickUrl"] = clickUrl
                        }
                        Library.handleClick(this@RenderableSongHeader.context, it, "clickUrl", map)
                    }
                }
            }
        }
    }

    /**
     * When the player's current entity matches this song, its live status is copied into data
     * first, so the play state reflects what is playing now.
     */
    private fun setupPlayView(data: java.util.HashMap<String, Any?>) {
        val playingInfo = MusicPlayer.getPlayingInfo()
        if (playingInfo.entityId == data["id"]) {
            data[MusicPlayer.MUSIC_STATE] = playingInfo.status
        }

        val status = Utils.getValueByPath(data, MusicPlayer.MUSIC_STATE) as Int?

        if (!ArticleState.checkCurrentState(MusicDownloadHelper.getArticleState(data), ArticleState.DOWNLOADED))
        {
            // Not yet downloaded: play button with the current status; downloaded songs go to
            // showDownloadedState instead.
            setupPlayButton(data)
            updatePlayState(status)
        } else {
            showDownloadedState(data)
        }
    }

    override val playProgressView: View?
        get() = findViewById<ProgressBar>(R.id.progress)

    override val playView: ImageView?
        get() = findViewById(R.id.play)

    override val playableRootView: View?
        get() = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onArticleSelected(nitroEvent: NitroEvent) {
        val articleMap = currentData ?: return

        // Only current_played_article_changed events carrying a PlayStatus count, and only for
        // this song's id; the status is stored so the map stays in step.
        if (nitroEvent.eventType == "current_played_article_changed" && nitroEvent.extraData != null && nitroEvent.extraData is PlayStatus){
            val playStatus = nitroEvent.extraData as PlayStatus
            if (playStatus.entityId != articleMap["id"]) return
            articleMap[MusicPlayer.MUSIC_STATE] = playStatus.status
            updatePlayState(playStatus.status)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onArticleStateUpdated(data: ArticleStateUpdateEvent?) {
        val articleMap = currentData ?: return

        // Works on a freshly prepared map from currentData and acts only when the event's article
        // id matches and it carries an articleState.
        data?.let {
            val prepArt = MusicDownloadHelper.prepareArticleData(articleMap)
            if (prepArt != null) {
                if(prepArt["id"] == it.getArticleMap()["id"]){
                    it.getArticleMap()?.get("articleState")?.let { state ->
                        prepArt["articleState"] = state
                        setupPlayView(prepArt)
                        findViewById<MusicActionButton>(R.id.musicActionButton).setContent(prepArt)
                    }
                }
            }
        }
    }

    /**
     * Registration is paired with detach so a detached header no longer receives bus events or
     * lifecycle callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Utils.registerEventBus(this)
        Utils.registerLifecycleObserver(context, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Utils.unregisterEventBus(this)
        Utils.unregisterLifecycleObserver(context, this)
    }

    override fun onPauseActivity() {
        MusicPlayer.stop()
    }

    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
        // json must be a JsonObject; RenderableHelper.setJson runs first with the raw value.
        val docJson = json as JsonObject
        val songJson = Utils.getJsonElementByPath(docJson, "substructure.0.data")
        // Without substructure.0.data, nothing is bound beyond RenderableHelper.setJson.
        val songData = Utils.toMap(songJson?.asJsonObject) as HashMap<String, Any?>? ?: return
        val customJson = Utils.getJsonElementByPath(docJson, "data.customProperties")
        // customData may be null; each custom lookup below then uses its fallback.
        val customData = Utils.toMap(customJson?.asJsonObject) as HashMap<String, Any?>?

        currentData = songData

        findViewById<DynamicTextView>(R.id.title).setContent(songData["title"])
        bindArtistInfo(songData, customData)
        bindAlbumInfo(songData, customData)
        findViewById<MusicActionButton>(R.id.musicActionButton).setContent(songData)

        findViewById<DynamicTextView>(R.id.releaseDate).apply {
            // releaseDate is parsed as a millisecond date and only its year is shown.
            val year = Utils.getYear(Utils.parseMilliSecondDate(songData["releaseDate"].toString())).toString()
            setContent(year)
        }
        // alternativeImage from custom properties becomes the placeholder argument of
        // setImageContent.
        val title = customData?.get("alternativeImage") as String?
        val imageUrl = Utils.getValueByPath(songData, "imageUrl") as String?
        val imageWidth: Int = customData?.get("imageWidth")?.toString()?.toInt()
            ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        // Custom sizes go through toString().toInt(), e.g. "120" gives 120; otherwise
        // default_icon_size pixels.
        val imageHeight = customData?.get("imageHeight")?.toString()?.toInt()
            ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        findViewById<DynamicImageView>(R.id.image).apply {
            Utils.setImageContent(
                this, imageUrl, title,
                imageWidth, imageHeight, false
            )
        }
        // Runs last, after currentData is set, so setupPlayView's MUSIC_STATE write lands in the
        // stored map.
        setupPlayView(songData)
    }

    fun _init() {

    }

}
