/*
 * Renders a clickable list of genre names separated by dividers inside a dynamic text view.
 * setContent passes map content to renderGenres, which reads the "genres" list, colours each name
 * and divider, and attaches a GenreClickSpan to each name. It then sets the combined text. An
 * empty or missing list hides the view. Tapping a name sends the article data, the custom
 * properties, the genre name as title and id, and the click URL to the library click handler.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quaravex.nitro.Library
import com.quaravex.nitro.templates.DynamicTextView
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R

class DynamicGenresView : DynamicTextView {

    companion object {}

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    init {
        initView()
    }

    private fun initView() {
        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // keeps a tapped name from being tinted.
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    // ArticleData must be of type genres
    private fun renderGenres(articleData: HashMap<String, Any>) {

        val finalTextBuilder = SpannableStringBuilder()

        // The data must hold a list of maps under "genres", and each entry needs a String "name",
        // because it is cast to String below.
        val genres = articleData["genres"] as List<HashMap<String, Any?>>?
        if (genres.isNullOrEmpty()) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            visibility = INVISIBLE
            return
        }

        val customProperties = Utils.getValueByPath(articleData, "customProperties") as HashMap<String, Any>?
        val clickUrl = customProperties?.get("clickUrl") as String? ?: ""
        val splitBoldTextColor = ContextCompat.getColor(context, R.color.renderableArtistHeader_SubtitleDividerColor)
        var normalTextColor = ContextCompat.getColor(context, R.color.renderableArtistHeader_SubtitleTextColor)
        val subtitleDivider = resources.getString(R.string.renderableArtistHeader_subtitleDivider)

        var genreCounter = 0
        for (genre in genres) {

            val splitText = SpannableString(subtitleDivider)
            val nameText = SpannableString(genre["name"] as String)

            val genreName = GenreClickSpan(
                genre["name"],
                this,
                subtitleDivider,
                articleData,
                customProperties,
                clickUrl,
                splitBoldTextColor,
                normalTextColor,
                finalTextBuilder,
                genres
            )

            splitText.setSpan(
                ForegroundColorSpan(splitBoldTextColor), 0,
                splitText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            nameText.setSpan(
                ForegroundColorSpan(normalTextColor),
                0,
                nameText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            nameText.setSpan(
                genreName, 0, nameText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            finalTextBuilder.append(nameText)
            // The divider follows every name except the last, so three genres give name, divider,
            // name, divider, name.
            if (genreCounter != genres.size - 1) {
                finalTextBuilder.append(splitText)
            }
            genreCounter++
        }

        val finalText = SpannableString.valueOf(finalTextBuilder)
        setText(finalText)
    }

    override fun setContent(content: Any?) {
        super.setContent(content)
        if (content == null) return
        if (content is HashMap<*, *>) {
            renderGenres(content as HashMap<String, Any>)
        }
    }

    /**
     * There is one span per genre name, and onClick builds its parameters from the article data
     * captured at render time.
     */
    class GenreClickSpan(
        private val name: Any?,
        private val genresView: DynamicGenresView,
        private val divider: String,
        private val articleData: HashMap<String, Any>,
        private val customProperties: HashMap<String, Any>?,
        private val clickUrl: String,
        private val splitBoldTextColor: Int,
        private val normalTextColor: Int,
        private val finalTextBuilder: SpannableStringBuilder,
        private val genres: List<HashMap<String, Any?>>?
    ) : ClickableSpan() {

        override fun onClick(widget: View) {

            val context = genresView.context

            val params = HashMap<String, Any?>()
            // Later puts override earlier ones: custom properties replace matching article keys,
            // and title, id and clickUrl are set last from this genre.
            params.putAll(articleData)
            customProperties?.let { params.putAll(it) }
            params["title"] = name
            params["id"] = name
            params["clickUrl"] = clickUrl

            Library.handleClick(context, widget, "clickUrl", params)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Turns off the underline that ClickableSpan draws by default.
            ds.isUnderlineText = false
        }
    }
}
