/*
 * Binds a data map to an action cell. It applies the section contents, then optionally shows an
 * action icon, makes both the text and the icon clickable with one shared handler, and tints both
 * with a named color.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

class RenderableCellAction @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    RenderableConstraintLayout(context, attrs, defStyle) {

    private fun setActionClickUrl(data: HashMap<String, Any?>) {
        // The handler receives the clicked view, the key name actionClickUrl and the whole data
        // map, so the URL is read from the map.
        val onClickListener = View.OnClickListener { v ->
            Library.handleClick(context, v, ACTION_CLICK_URL, data)
        }
        val actionText = findViewById<DynamicTextView>(R.id.actionText)
        actionText.setOnClickListener(onClickListener)
        val actionImage = findViewById<AppCompatImageView>(R.id.actionImage)
        actionImage.setOnClickListener(onClickListener)
    }

    private fun setActionColor(color: String) {
        // An unknown color name falls back to 0, the fully transparent color int.
        val colorInt = Utils.getColorByName(color) ?: 0
        findViewById<DynamicTextView>(R.id.actionText).setTextColor(colorInt)
        val actionImage = findViewById<AppCompatImageView>(R.id.actionImage)
        actionImage.imageTintList = ColorStateList.valueOf(colorInt)
    }

    override fun setData(data: HashMap<String, Any?>) {
        DynamicViewContainerHelper.applySectionContents(this, data)
        val actionImage = data[ACTION_IMAGE]
        // The icon is made visible only here; without the key, its visibility stays as the layout
        // sets it.
        if (actionImage != null) {
            findViewById<AppCompatImageView>(R.id.actionImage).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.actionImage).setImageResource(
                Utils.getDrawableResourceId(actionImage.toString())
            )
        }
        if (data[ACTION_CLICK_URL] != null) {
            setActionClickUrl(data)
        }
        val actionColor = data[ACTION_COLOR]
        if (actionColor != null) {
            setActionColor(actionColor.toString())
        }
    }

    companion object {
        private const val ACTION_IMAGE = "actionImage"
        private const val ACTION_CLICK_URL = "actionClickUrl"
        private const val ACTION_COLOR = "actionColor"
    }
}
