package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.facebook.imagepipeline.image.ImageInfo

/**
 * Image view that always matches its parent's width
 * and uses an aspect ratio of 2 once an image size is known.
 */
class MatchParentDynamicImageView : DynamicImageView {
    constructor(context: Context) : super(context) {}

    override fun updateImageViewSize(imageSize: ImageInfo?) {
        // A null size leaves the layout untouched. Any known size forces full parent width,
        // wrapped height and aspect ratio 2, whatever its dimensions.
        imageSize?.let {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            aspectRatio = 2.0f
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
    }
}
