/*
 * Game grid card cell. After inflation it rounds the corners of its image view. For game content
 * types it copies the subtitle into developerName before binding. Its color setters accept color
 * strings and ignore null or blank ones.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams

class RenderableCellGridGame : RenderableCellCard {
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        // _init is overridden below to do nothing, so each constructor's call has no effect here.
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context) : super(context) {
        _init()
    }

    override fun _init() {}
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The corner radius is stored as an integer resource in dp and converted to pixels.
        val cornerRadius: Float = Utils.dpToPx(
            context.resources.getInteger(
                (R.integer.cell_grid_game_corner_radius)
            )
        ).toFloat()
        val roundingParams = RoundingParams.fromCornersRadius(
            cornerRadius
        )
        val imageView = findViewById<DynamicImageView>(R.id.image_view)
        val hierarchy = imageView.hierarchy as GenericDraweeHierarchy
        hierarchy.setRoundingParams(roundingParams)
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
     */
    fun setCardBackgroundColor(colorName: String?) {
        colorName?.let {
            if (!it.isBlank()) {
                setCardBackgroundColor(Color.parseColor(colorName))
            }
        }
    }

    override fun setData(data: HashMap<String, Any?>) {
        var contentType = data["contentType"]
        // For GAME, ONLINE_GAME and CLOUD_GAME without developerName, subTitle is copied into the
        // caller's map. Example: {contentType: "GAME", subTitle: "X"} gains developerName "X".
        if (contentType != null && (contentType == "GAME" || contentType == "ONLINE_GAME" || contentType == "CLOUD_GAME") && !data.containsKey("developerName")) {
            val subtitle = data["subTitle"]
            if (subtitle != null) {
                data["developerName"] = subtitle
            }
        }
        // Utils.withDefaultImage is applied to the "image" key before the parent binds the data.
        super.setData(Utils.withDefaultImage("image", data))
    }

    fun setSubtitleTextColor(colorName: String?) {
        colorName?.let {
            if (!it.isBlank()) {
                val subtitle = findViewById<DynamicTextView>(R.id.subTitle)
                subtitle.setTextColor(Color.parseColor(colorName))
            }
        }
    }

    fun setTitleTextColor(colorName: String?) {
        colorName?.let {
            if (!it.isBlank()) {
                val title = findViewById<DynamicTextView>(R.id.title)
                title.setTextColor(Color.parseColor(colorName))
            }
        }
    }
}
