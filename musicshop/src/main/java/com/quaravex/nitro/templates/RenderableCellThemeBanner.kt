/*
 * A banner cell that, once inflated, gives its image view a wide placeholder and failure image. On
 * setData it turns imageUrl into a sized image URL, applies the section contents and shows a
 * localized button label when the data carries one.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

class RenderableCellThemeBanner : RenderableConstraintLayout, RenderableCell {

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        _init()
    }

    private fun _init() {}

    companion object {
        @JvmStatic
        val BUTTON_TEXT = "buttonText"
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<DynamicImageView>(R.id.image_view)?.apply {
            setPlaceholderImage(R.drawable.ic_placeholder_image_wide)
        }
        findViewById<DynamicImageView>(R.id.image_view)?.apply {
            setFailureImage(R.drawable.ic_placeholder_image_wide)
        }
    }

    override fun setData(data: HashMap<String?, Any?>) {
        // Adds the key to the caller's map before the contents are applied, so the helper sees it.
        // Width and height are this view's current size, which is 0 before layout. A missing
        // imageUrl becomes the text "null".
        data.put("image", Utils.getImageUrl(data["imageUrl"].toString(), width, height))
        DynamicViewContainerHelper.applySectionContents(this, data)
        data["customProperties"]?.let {
            val properties = it as HashMap<String, Any>
            // Without a buttonText entry the button text view keeps its inflated visibility.
            properties[BUTTON_TEXT]?.let {
                findViewById<TextView>(R.id.button_text).apply {
                    text = Utils.getLocalizedString(it)
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
