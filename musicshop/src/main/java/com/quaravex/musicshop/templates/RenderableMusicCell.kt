/*
 * Renders one music list cell from a map of article data. setData prepares the map, stores the
 * state manager's articleState in it and passes it to bindContent, which picks a binder by the
 * contentType string. Each binder sets subtitle, image rounding, shadow, placeholder, image and
 * play controls; bindContent then sets title, action button and click ripple. A lazily inflated
 * progress bar, the play view and the idle background back the PlayableCellView overrides.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import app.purchase.MusicPlayer
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableConstraintLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getFormattedString
import com.quaravex.nitro.tools.setVisible
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper

class RenderableMusicCell : RenderableConstraintLayout, PlayableCellView {
    /**
     * Theme selectableItemBackground drawable, resolved once and set as the cell foreground only
     * when the data carries a click URL.
     */
    private val rippleForeground: Drawable?
    private val imageSize: Int

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val outValue = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue, true
        )
        rippleForeground =
            ContextCompat.getDrawable(context, outValue.resourceId)
        // Pixel size used for both width and height of every cell image; toInt truncates, so 55.5
        // px becomes 55.
        imageSize = resources.getDimension(R.dimen.music_cell_image_size).toInt()

    }

    /**
     * Prepared map from the latest setData call, handed to the action button; null whenever
     * preparation returns null.
     */
    private var currentData: java.util.HashMap<String, Any?>? = null

    /**
     * Artists get a hidden subtitle, a rounded-corner image without shadow, no play button and the
     * artist placeholder.
     */
    private fun bindArtist(data: java.util.HashMap<String, Any?>) {
        findViewById<DynamicTextView>(R.id.subtitle).apply {
            visibility = View.GONE
        }
        setImageRoundingEnabled(false)
        setImageShadowEnabled(false)
        hidePlayButton(data)
        setPlaceholder(R.drawable.ic_artist_placeholder)
        // The second argument goes to Utils.setImageContent as its placeholder; every binder
        // passes the same string.
        loadImage(data, "https://no_content")
    }

    private fun bindAlbum(data: java.util.HashMap<String, Any?>) {
        findViewById<DynamicTextView>(R.id.subtitle).apply {
            this.setContent(data["artistName"])
        }
        setImageRoundingEnabled(false)
        setImageShadowEnabled(false)
        hidePlayButton(data)
        setPlaceholder(R.drawable.ic_album_placeholder)
        // Made visible again because an earlier artist binding on this view sets the subtitle to
        // GONE.
        findViewById<DynamicTextView>(R.id.subtitle).let {
            it.setVisible(true)
        }
        loadImage(data, "https://no_content")
    }

    private fun bindAudiobook(data: java.util.HashMap<String, Any?>) {
        // Audiobooks are the only type whose image gets the shadow background drawable.
        setImageShadowEnabled(true)
        hidePlayButton(data)
        setImageRoundingEnabled(false)
        findViewById<DynamicTextView>(R.id.subtitle).let {
            it.setVisible(true)
        }
        setPlaceholder(R.drawable.ic_book_placeholder)
        loadImage(data, "https://no_content")

        // Without entryCount the subtitle keeps its earlier text; with entryCount "12" and
        // artistName "X" it becomes audiobookSubtitleFormat filled with "X" and the pages string
        // for 12.
        if (data.containsKey("entryCount")) {
            val entryCount = (Utils.getValueByPath(data, "entryCount") as String?)?.toInt()
            val artistName = data["artistName"]?.toString() ?: " "
            val pages = LocalizationManager.getInstance().getTranslatedStringById(R.string.pages, entryCount)
            findViewById<DynamicTextView>(R.id.subtitle)
                .setContent(getFormattedString(R.string.audiobookSubtitleFormat, artistName, pages))
        }
    }

    private fun bindAudiobookChapter(data: java.util.HashMap<String, Any?>) {
        val status = Utils.getValueByPath(data, MusicPlayer.MUSIC_STATE) as Int?

        if (ArticleState.checkCurrentState(MusicDownloadHelper.getArticleState(data), ArticleState.DOWNLOADED))
        {
            // Chapters show the play button only once downloaded, the reverse of full tracks.
            setupPlayButton(data)
            updatePlayState(status)
        } else {
            hidePlayButton(data)
        }

        setImageRoundingEnabled(false)
        setImageShadowEnabled(false)
        findViewById<DynamicTextView>(R.id.subtitle).let {
            it.setVisible(true)
        }
        setPlaceholder(R.drawable.ic_song_placeholder)
        loadImage(data, "https://no_content")
        findViewById<DynamicTextView>(R.id.subtitle).apply {
            this.setContent(MusicDownloadHelper.buildVolumeChapterText(data))
        }
    }

    /**
     * Full tracks get a circular image and the play button only while not downloaded; a downloaded
     * track hides it.
     */
    private fun bindFullTrack(data: java.util.HashMap<String, Any?>) {
        val status = Utils.getValueByPath(data, MusicPlayer.MUSIC_STATE) as Int?

        findViewById<DynamicImageView>(R.id.image).apply {
            //Reset
            (hierarchy as GenericDraweeHierarchy).setBackgroundImage(null)
        }
        setImageShadowEnabled(false)
        setPlaceholder(R.drawable.ic_song_placeholder)
        loadImage(data, "https://no_content")
        findViewById<DynamicTextView>(R.id.subtitle).apply {
            val subtitle = MusicDownloadHelper.buildSubtitleText(data)
            this.setContent(subtitle)
        }
        setImageRoundingEnabled(true)

        if (!ArticleState.checkCurrentState(MusicDownloadHelper.getArticleState(data), ArticleState.DOWNLOADED))
        {
            setupPlayButton(data)
            updatePlayState(status)
        } else {
            hidePlayButton(data)
        }
    }

    private fun loadImage(data: java.util.HashMap<String, Any?>, placeholder: Any?) {
        findViewById<DynamicImageView>(R.id.image).apply {
            val imageUrl = Utils.getValueByPath(data, "imageUrl") as String?
            Utils.setImageContent(
                this, imageUrl, placeholder,
                imageSize, imageSize, false
            )
        }
    }

    /**
     * Builds fresh params each call: corners always get dialog_cornerRadius, and true overrides
     * them with a full circle, so false means rounded corners, not square ones.
     */
    private fun setImageRoundingEnabled(roundingEnabled: Boolean) {
        val roundParams = RoundingParams.fromCornersRadius(resources.getDimension(R.dimen.dialog_cornerRadius))
        roundParams.setRoundAsCircle(roundingEnabled)
        findViewById<DynamicImageView>(R.id.image).apply {
            (hierarchy as GenericDraweeHierarchy).roundingParams = roundParams
        }
    }

    /**
     * The shadow is the audiobook background drawable behind the image; false clears any
     * background left by an earlier binding.
     */
    private fun setImageShadowEnabled(shadowEnabled: Boolean) {
        findViewById<DynamicImageView>(R.id.image).apply {
            background = if (shadowEnabled) {
                ContextCompat.getDrawable(this@RenderableMusicCell.context, R.drawable.audiobook_cell_image_background)
            } else {
                null
            }
        }
    }

    private fun setPlaceholder(resId: Int) {
        findViewById<DynamicImageView>(R.id.image).apply {
            setPlaceholderImage(resId)
            setFailureImage(resId)
        }
    }

    private fun bindContent(data: java.util.HashMap<String, Any?>) {
        // Unknown or missing contentType binds nothing type-specific, yet title, action button and
        // ripple below are still set.
        val contentType = Utils.getValueByPath(data, "contentType") as String?
        contentType?.let {
            when(it) {
                "ALBUM" -> bindAlbum(data)
                "AUDIO_BOOK_CHAPTER" -> bindAudiobookChapter(data)
                "FULL_TRACK_MUSIC" -> bindFullTrack(data)
                "ARTIST" -> bindArtist(data)
                "AUDIO_BOOK" -> bindAudiobook(data)
            }
        }

        findViewById<DynamicTextView>(R.id.title).setContent(data["title"])
        findViewById<MusicActionButton>(R.id.musicActionButton).setContent(currentData)
        setupRippleForeground(data)
    }

    private fun setupRippleForeground(data: java.util.HashMap<String, Any?>) {
        // View.setForeground needs API 23, so older devices get no ripple.
        if (Build.VERSION.SDK_INT < 23) return

        // Ripple only if clickUrl or customProperties.clickUrl is non-empty; e.g. clickUrl "" and
        // no custom URL gives no foreground.
        findViewById<RenderableMusicCell>(R.id.musicCell).foreground =
            if (TextUtils.isEmpty(data["clickUrl"] as String?)
                && TextUtils.isEmpty(Utils.getValueByPath(data, "customProperties.clickUrl") as String?)) {
                null
            } else {
                rippleForeground
            }
    }

    /**
     * Reading progress inflates the progress stub on first use, even in cells that never play; the
     * background then returns to the idle colour.
     */
    fun hidePlayButton(data: HashMap<String, Any?>) {
        findViewById<ImageView>(R.id.play).visibility = View.GONE
        progress.visibility = View.GONE
        showPlayIdleState()
    }

    /**
     * lazy ensures the stub is inflated once; a ViewStub cannot be inflated a second time.
     */
    private val progressLazy: Lazy<ProgressBar> = lazy {
        findViewById<ViewStub>(R.id.progressBarStub).inflate() as ProgressBar
    }

    private val progress: ProgressBar
        get() = progressLazy.value

    override val playProgressView: View
        get() = progress

    override val playView: ImageView?
        get() = findViewById(R.id.play)

    override val playableRootView: View?
        get() = this

    /**
     * Prepared map replaces currentData on every call; if preparation returns null nothing is
     * rebound and the views keep old content.
     */
    override fun setData(data: java.util.HashMap<String, Any?>?) {
        currentData = MusicDownloadHelper.prepareArticleData(data)

        currentData?.let {
            // Overwrites any articleState in the data with the state manager's value before
            // binding.
            it["articleState"] = Library.getStateManager().getArticleState(it)
            bindContent(it)
        }
    }

    override fun showPlayIdleState() =
        setBackgroundColor(ContextCompat.getColor(context, R.color.music_cell_normal))
}
