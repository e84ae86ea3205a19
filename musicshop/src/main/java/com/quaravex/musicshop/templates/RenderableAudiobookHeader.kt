/*
 * Fills the audiobook page header from the same JSON paths the album header uses: the model at
 * "substructure.0.data" and optional custom properties at "data.customProperties". setJson binds
 * the title, artist, description section, release year, chapter count, action button and main
 * image in turn. The description is collapsed and expanded by a DescriptionToggle attached as the
 * click listener. On a click the toggle clears ellipsizing, waits for a fresh layout if one is
 * pending, and then animates maxLines between two lines and the full line count while rotating the
 * arrow between 0 and 180 degrees. Both animations run together over 100 ms.
 */
package com.quaravex.musicshop.templates

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicImageView
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import app.renderutil.RenderableHelper

/**
 * Renderable to render the Audiobook page header.
 */
class RenderableAudiobookHeader(context: Context, attrs: AttributeSet?) : RenderableAppBarLayout(context, attrs) {

    /**
     * One toggle is created per header and is attached again each time setupDescription runs.
     */
    private val descriptionToggle = DescriptionToggle(this)

    init {
        init()
    }

    fun init() {
        // Nothing to do here.
    }

    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
        val root = json as JsonObject?
        val dataElement = Utils.getJsonElementByPath(root, "substructure.0.data")
        // When there is no data object, setJson stops here and no child view is updated.
        val model = Utils.toMap(dataElement?.asJsonObject) as HashMap<String, Any>? ?: return
        val customElement = Utils.getJsonElementByPath(root, "data.customProperties")
        val customProperties = Utils.toMap(customElement?.asJsonObject) as HashMap<String, Any>?

        val titleTv = findViewById<DynamicTextView>(R.id.title)
        titleTv.setContent(model["title"])

        bindArtist(model, customProperties)

        setupDescription(model)

        val releaseDate = findViewById<DynamicTextView>(R.id.releaseDate)
        // Only the year taken from the stored release date is displayed.
        val year = Utils.getYear(Utils.parseMilliSecondDate(model["releaseDate"].toString()))
        releaseDate.setContent(year.toString())

        val chaptersCount = findViewById<DynamicTextView>(R.id.chaptersCount)
        // The entry count becomes the argument of the localized chapters string.
        chaptersCount.setContent(
            LocalizationManager.getInstance().getTranslatedStringById(R.string.chapters, model["entryCount"])
        )

        // Image width and height fall back to default_icon_size unless the custom properties give
        // integer-printing values.
        val alternateImage = customProperties?.get("alternativeImage") as String?
        val imageUrl = Utils.getValueByPath(model, "imageUrl") as String?
        val width =
            customProperties?.get("imageWidth")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        val height =
            customProperties?.get("imageHeight")?.toString()?.toInt() ?: resources.getDimensionPixelSize(R.dimen.default_icon_size)
        val albumActionButton = findViewById<HeaderActionButton>(R.id.audiobookActionButton)
        // The action button receives the whole model, not just selected fields.
        albumActionButton.setContent(model)
        val imageIV = findViewById<DynamicImageView>(R.id.image)
        Utils.setImageContent(imageIV, imageUrl, alternateImage, width, height, false)
    }

    private fun bindArtist(model: Map<String, Any>, customProperties: Map<String, Any>?) {
        // Without an artist name the artist view is neither updated nor given a listener.
        val artistName = model["artistName"] ?: return
        val artistId = model["artistId"] as String?

        // Bind artist
        findViewById<DynamicTextView>(R.id.artist).setContent(artistName)

        // Unlike the album header, a blank id adds no listener here, and the enabled state is
        // never touched.
        if (artistId == null || artistId.isBlank()) return
        findViewById<DynamicTextView>(R.id.artist).setOnClickListener { view ->
            val params = HashMap<String, Any>().apply {
                put("id", artistId)
                put("title", artistName)
                // Custom properties go in last, so their "id" or "title" override the artist
                // values.
                putAll(customProperties ?: emptyMap())
            }
            Library.handleClick(context, view, "clickUrl", params)
        }
    }

    private fun setupDescription(model: Map<String, Any>) {
        findViewById<DynamicTextView>(R.id.descriptionTitle).setContent(
            LocalizationManager.getInstance().getTranslatedStringById(R.string.description))
        findViewById<DynamicTextView>(R.id.description_text).setContent(model["description"])
        // Each bind resets the arrow to the expand-more drawable.
        findViewById<View>(R.id.description_moreless).setBackgroundResource(com.quaravex.nitro.R.drawable.ic_expand_more)
        findViewById<ConstraintLayout>(R.id.descriptionToggle).setOnClickListener(descriptionToggle)
    }

    /**
     * Keeps a reference to the header and looks up the description views by id each time it needs
     * them, so it holds no view references of its own.
     */
    class DescriptionToggle(private val header: RenderableAudiobookHeader) : View.OnClickListener {
        /**
         * The collapsed height in lines; any maxLines above this counts as expanded.
         */
        private val lineLimit = 2
        private val animationDuration = 100L

        override fun onClick(v: View) {
            val descriptionText = header.findViewById<DynamicTextView>(R.id.description_text)

            // Changing ellipsize on a TextView that already has a layout requests a new layout, so
            // the check below then usually waits for it.
            if (descriptionText.ellipsize != null) {
                descriptionText.ellipsize = null
            }

            // lineCount is only reliable after a finished layout, so the toggle is put off until
            // the next layout pass when one is missing or pending.
            if (!ViewCompat.isLaidOut(descriptionText) || descriptionText.isLayoutRequested) {
                descriptionText.addOnLayoutChangeListener(LayoutReadyListener(this))
            } else {
                toggle()
            }
        }

        private fun toggle() = animateDescription()

        class LayoutReadyListener(synopsis: DescriptionToggle) : View.OnLayoutChangeListener {

            private val descriptionToggle: DescriptionToggle = synopsis

            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself first, so each deferred click toggles only once.
                v.removeOnLayoutChangeListener(this)
                descriptionToggle.toggle()
            }
        }

        private fun animateDescription() {
            // Example: for a 6-line text with maxLines 2 the text counts as collapsed, so lines go
            // from 2 to 6; with maxLines 6 they go from 6 back to 2.
            val isCurrentlyExpanded = TextViewCompat.getMaxLines(descriptionText) > lineLimit
            val from = if (isCurrentlyExpanded) descriptionText.lineCount else lineLimit
            val to = if (isCurrentlyExpanded) lineLimit else descriptionText.lineCount

            // When collapsing, END ellipsizing is set before the animation, so the shortened text
            // shows an ellipsis; when expanding it stays off so every line can show.
            descriptionText.ellipsize = if (isCurrentlyExpanded) TextUtils.TruncateAt.END else null
            val descriptionAnim = ValueAnimator.ofInt(from, to).apply {
                addUpdateListener(LineCountAnimatorListener(this@DescriptionToggle))
            }
            val morelessView = header.findViewById<View>(R.id.description_moreless)
            val from2 = morelessView.rotation
            // The arrow ends at 180 degrees when expanded and at 0 when collapsed, starting from
            // its current rotation.
            val to2 = if (isCurrentlyExpanded) 0f else 180f
            val morelessAnim = ValueAnimator.ofFloat(from2, to2).apply {
                addUpdateListener(RotationAnimatorListener(this@DescriptionToggle))
            }
            val animSet = AnimatorSet().apply {
                // Both animators share this 100 ms duration because the set applies it to each of
                // them.
                setDuration(animationDuration)
                playTogether(descriptionAnim, morelessAnim)
            }
            animSet.start()
        }

        /**
         * This is a getter, so the view is looked up again on every access instead of being
         * cached.
         */
        private val descriptionText get() = header.findViewById<DynamicTextView>(R.id.description_text)

        class LineCountAnimatorListener(synopsis: DescriptionToggle) : ValueAnimator.AnimatorUpdateListener {

            // Starts at -1 because line counts are never negative, so the first animated value is
            // always applied.
            private var currentLines = -1
            private val descriptionToggle: DescriptionToggle = synopsis

            override fun onAnimationUpdate(animation: ValueAnimator) {
                val animatedValue = animation.animatedValue as Int
                // The animator gives the same integer on many frames; skipping repeats sets
                // maxLines only when the line count really changes.
                if (animatedValue == currentLines) return
                currentLines = animatedValue
                descriptionToggle.descriptionText.maxLines = (animatedValue)
            }
        }

        class RotationAnimatorListener(synopsis: DescriptionToggle) : ValueAnimator.AnimatorUpdateListener {

            private val descriptionToggle: DescriptionToggle = synopsis

            override fun onAnimationUpdate(animation: ValueAnimator) {
                val animatedValue = animation.animatedValue as Float
                // The arrow is looked up by id on every frame and rotated to the animated angle.
                descriptionToggle.header.findViewById<View>(R.id.description_moreless).rotation = (animatedValue)
            }
        }
    }
}
