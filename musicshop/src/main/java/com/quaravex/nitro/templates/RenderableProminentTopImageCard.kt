/*
 * Fills a card with a top image, title, description, action button and disclaimer from the
 * string-keyed map given to setData. Each present key goes to its own view, and views whose keys
 * are absent are left unchanged. The image URL comes from a settings alias when that resolves, and
 * otherwise from a direct URL; Utils.getImageUrl then sizes it. A disclaimer given as a map
 * becomes a SpannableStringBuilder whose <tag> placeholders are replaced with localized, tappable
 * text that routes through Library.handleClick.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View

import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.localize

private const val DEFAULT_IMAGE_WIDTH = 300

private const val DEFAULT_IMAGE_HEIGHT = 300

class RenderableProminentTopImageCard: RenderableConstraintLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle)

    /**
     * Width and height are read through the value's string form, so 480 and "480" both give 480; a
     * missing key falls back to 300.
     */
    private fun initializeImage(data: HashMap<String, Any>) {
        val width = data[ATTR_KEY_IMAGE_WIDTH]?.let {
            it.toString().toInt()
        } ?: DEFAULT_IMAGE_WIDTH

        val height = data[ATTR_KEY_IMAGE_HEIGHT]?.let {
            it.toString().toInt()
        } ?: DEFAULT_IMAGE_HEIGHT

        var imageUrl: String? = null

        // An alias that resolves takes precedence. If the alias is missing or resolves to null,
        // the imageUrl key is used instead, and with neither the image view keeps its content.
        data[ATTR_KEY_IMAGE_ALIAS]?.let {
            imageUrl = NitroApplication.getInstance().settingsManager.getImageByAlias(it.toString())
        }

        if (imageUrl == null) {
            imageUrl = data[ATTR_KEY_IMAGE_URL]?.toString()
        }

        imageUrl?.let {
            (findViewById<DynamicImageView>(R.id.prominentImage))
                    .setContent(Utils.getImageUrl(it, width, height), true)
        }
    }

    /**
     * Finds the first case-sensitive "<tag>" in the current builder text, replaces it with the
     * localized text and spans exactly the replacement. Calls share one builder, so later indices
     * already reflect earlier replacements. Example: in "Read <terms> now" with tag terms and text
     * Terms, "<terms>" sits at 5 with length 7 and becomes "Terms", spanned from 5 to 10.
     */
    private fun processClickableText(map: HashMap<String, Any>, builder: SpannableStringBuilder) {
        val text = map["text"].toString().localize()
        val tag = "<${map["tag"].toString()}>"
        val clickUrl = map["clickUrl"].toString()

        val startIndex = builder.indexOf(tag, 0, false)
        builder.replace(startIndex, tag.length + startIndex, text)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Library.handleClick(context, findViewById<DynamicTextView>(R.id.disclaimer), "clickUrl",
                        hashMapOf<String, Any>(Pair("clickUrl", clickUrl)))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour from the default draw state but drops the underline.
                ds.isUnderlineText = false
            }
        }, startIndex, startIndex + text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }

    private fun processDisclaimer(data: HashMap<String, Any>) {
        val builder = SpannableStringBuilder(data["text"].toString().localize())
        (data["clickableText"] as java.util.ArrayList<HashMap<String, Any>>).forEach {
            processClickableText(it, builder)
        }

        with(findViewById<DynamicTextView>(R.id.disclaimer)) {
            setContent(builder)
            // LinkMovementMethod is what delivers taps to the ClickableSpans, and the transparent
            // highlight hides the press highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
    }

    override fun setData(value: HashMap<String, Any>?) {
        if (value == null) {
            return
        }

        initializeImage(value)

        value[ATTR_KEY_TITLE]?.let {
            findViewById<DynamicTextView>(R.id.title).setContent(it)
        }

        value[ATTR_KEY_DESCRIPTION]?.let {
            findViewById<DynamicTextView>(R.id.description).setContent(it)
        }

        value[ATTR_KEY_BUTTON_TEXT]?.let {
            findViewById<DynamicButton>(R.id.actionButton).setContent(it)
        }

        // The listener hands over the whole data map along with the key name "buttonClickUrl".
        if (value["buttonClickUrl"] != null) {
            findViewById<DynamicButton>(R.id.actionButton).setOnClickListener {
                Library.handleClick(context, it, "buttonClickUrl", value)
            }
        }

        value[ATTR_KEY_DISCLAIMER]?.let {
            // A map disclaimer carries text plus a clickableText list of placeholder entries; any
            // other value is shown as plain content.
            if (it is HashMap<*, *>) {
                processDisclaimer(it as HashMap<String, Any>)
            } else {
                findViewById<DynamicTextView>(R.id.disclaimer).setContent(it)
            }
        }
    }

    companion object {
        private const val ATTR_KEY_TITLE = "title"
        private const val ATTR_KEY_DESCRIPTION = "description"
        private const val ATTR_KEY_BUTTON_TEXT = "buttonText"
        private const val ATTR_KEY_IMAGE_ALIAS = "imageAlias"
        private const val ATTR_KEY_IMAGE_URL = "imageUrl"
        private const val ATTR_KEY_IMAGE_WIDTH = "imageWidth"
        private const val ATTR_KEY_IMAGE_HEIGHT = "imageHeight"
        private const val ATTR_KEY_DISCLAIMER = "disclaimer"
    }
}
