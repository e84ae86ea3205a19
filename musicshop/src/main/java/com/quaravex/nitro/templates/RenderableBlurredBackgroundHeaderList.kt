/*
 * Shows a background image behind a header list and blurs it more as the list scrolls away from
 * where its first item started. setJson reads the cards-per-page value from substructure entry 0,
 * and the image URL and image properties from entry 1. The aspect ratio and extra width come in
 * through the string setters. onFinishRender sizes the image from these values and then requests
 * the URL at that pixel size. render attaches a scroll listener that recalculates the blur radius
 * on every scroll event.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.github.mmin18.widget.RealtimeBlurView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.templates.recyclerview.FocusAwareRecyclerView
import com.quaravex.nitro.tools.Utils

class RenderableBlurredBackgroundHeaderList : RenderableHeaderList {
    private var imageTemplateUrl: String? = null
    /**
     * Screen x of the first visible item, captured the first time it reads non-zero and used as
     * the zero-blur reference; 0 means not captured yet, so later calls try again.
     */
    private var initialFirstItemPosition = 0f
    private var imageAspectRatio: Float? = null
    private var imageExtraWidth = 0
    private var cardPerPage: Double? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Blur grows linearly as the first item moves left of its starting x. Example: start 200, now
     * 100 gives (1 - 100/200) * 50 = 25. Once any item other than position 0 is first visible, the
     * result is the maximum. A move right past the start gives a negative value, which is clamped
     * to 0.
     */
    private fun calculateBlurRadius(): Float {
        val rrcvContent = findViewById<RenderableRecyclerView>(R.id.rrcvContent)
        val firstVisibleItemPosition = rrcvContent.firstVisibleItemPosition
        when (initialFirstItemPosition) {
            0f -> initialFirstItemPosition = firstItemXCoordinate.toFloat()
        }
        // With no reference captured, the result is 0 or the maximum depending on whether position
        // 0 is first visible, and the division below is never reached.
        if (initialFirstItemPosition == 0f) return if (firstVisibleItemPosition == 0) 0f else MAX_BLUR_RADIUS
        return minOf(
            if (firstVisibleItemPosition == 0) (1 - firstItemXCoordinate / initialFirstItemPosition) * MAX_BLUR_RADIUS else MAX_BLUR_RADIUS,
            MAX_BLUR_RADIUS
        ).coerceAtLeast(0f)
    }

    /**
     * Left screen x of the bound view holder for the first visible adapter position; if no holder
     * is bound, the array stays zeroed and 0 is returned.
     */
    private val firstItemXCoordinate: Int
        get() {
            val location = IntArray(2)
            val rrcvContent = findViewById<RenderableRecyclerView>(R.id.rrcvContent)
            (rrcvContent.findViewById<View>(R.id.recycleView)
                    as FocusAwareRecyclerView).findViewHolderForAdapterPosition(
                    findViewById<RenderableRecyclerView>(R.id.rrcvContent).firstVisibleItemPosition
                )?.itemView?.getLocationOnScreen(location)
            return location[0]
        }

    /**
     * Acts only when both cardPerPage and the aspect ratio are set. Width is the column width for
     * cardPerPage plus the extra pixels, and height is width / ratio. Example: width 600 and ratio
     * 1.5 give 400.
     */
    private fun resizeImage() {
        val cardPerPageCopy = cardPerPage

        cardPerPageCopy?.let { cr ->
            val ianAspectRatioCopy = imageAspectRatio
            ianAspectRatioCopy?.let { ar ->
                val imageWidth =
                    Utils.calculateItemWidthForColumns(cr) + imageExtraWidth
                val bkgImage = findViewById<DynamicImageView>(R.id.background_image)
                val lp = bkgImage.layoutParams
                lp.width = imageWidth
                lp.height = (imageWidth / ar).toInt()
                // Assigning layoutParams again makes the view request a layout with the new size.
                findViewById<DynamicImageView>(R.id.background_image).layoutParams = lp
            }
        }
    }

    override fun onFinishRender() {
        super.onFinishRender()
        // The resize must come first because the URL built next takes its width and height from
        // these layout params.
        resizeImage()
        val bkgImage = findViewById<DynamicImageView>(R.id.background_image)
        bkgImage.setContent(
            Utils.buildImageUrl(
                imageTemplateUrl,
                findViewById<DynamicImageView>(R.id.background_image).layoutParams.width,
                findViewById<DynamicImageView>(R.id.background_image).layoutParams.height,
                "png"
            ), false
        )
    }

    override fun render(delegateName: String, callback: Renderable.RenderCallback) {
        super.render(delegateName, callback)
        val rrcvContent = findViewById<RenderableRecyclerView>(R.id.rrcvContent)
        rrcvContent.setOnScrolledListener(object : OnScrolledListener {
            // The radius argument is ignored; the blur is derived from item positions instead.
            override fun onScrolled(recyclerView: RecyclerView, radius: Int) {
                val blurView = findViewById<RealtimeBlurView>(R.id.blur_view)
                blurView.blurRadius = calculateBlurRadius()
            }
        })
    }

    /**
     * A missing substructure, or one with fewer than two entries, leaves every field unchanged. A
     * missing cardPerPage path stores null, which turns off resizing.
     */
    override fun setJson(json: Any?) {
        super.setJson(json)
        val data = json as JsonObject?
        val substructure: JsonArray? = data?.get("substructure") as JsonArray?
        if (substructure == null || substructure.size() < 2) return //SOMETHING IS WRONG

        val listDescriptors = substructure[POSITION_LIST].asJsonObject
        val listProperties =
            Utils.getJsonElementByPath(listDescriptors, "data.customProperties.cardPerPage")
        cardPerPage = listProperties?.asDouble
        val imageDescriptors = substructure[POSITION_IMAGE].asJsonObject
        // Without an image data object, the URL and properties are skipped, but cardPerPage is
        // already stored.
        val imageData = imageDescriptors["data"] as JsonObject? ?: return
        val imageUrl = imageData["imageUrl"]

        // A missing or non-primitive imageUrl keeps any earlier template URL.
        if (imageUrl != null && imageUrl.isJsonPrimitive) {
            imageTemplateUrl = imageUrl.asString
        }

        if (imageData.has("customProperties")) {
            Utils.applyJsonProperties(
                findViewById<DynamicImageView>(R.id.background_image),
                imageData.getAsJsonObject("customProperties")
            )
        }
    }

    /**
     * Null or blank input keeps the earlier ratio; non-numeric text makes toFloat throw
     * NumberFormatException.
     */
    fun setImageAspectRatio(imageAspectRatio: String?) {
        when {
            imageAspectRatio == null -> {
                return
            }
            imageAspectRatio.isBlank() -> {
                return
            }
            else -> {
                this.imageAspectRatio = imageAspectRatio.toFloat()
            }
        }
    }

    /**
     * The value is read as dp and stored as pixels; null or non-integer text keeps the earlier
     * value.
     */
    fun setImageExtraWidth(imageExtraWidth: String?) {
        when {
            imageExtraWidth == null -> {
                return
            }
            else -> {
                val imageExtraWidthInt =
                    imageExtraWidth.toIntOrNull()
                when {
                    imageExtraWidthInt != null -> {
                        this.imageExtraWidth = Utils.dpToPx(imageExtraWidthInt)
                    }
                }
            }
        }
    }

    companion object {
        private const val POSITION_LIST = 0
        private const val POSITION_IMAGE = 1
        /**
         * Upper bound on the radius returned by calculateBlurRadius.
         */
        private var MAX_BLUR_RADIUS = 50f
    }
}
