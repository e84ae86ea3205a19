/*
 * Shows one large image with optional header, title and subtitle text, filled either from a flat
 * map of fields (setData) or from a JSON item whose first substructure entry carries the image
 * (setJson). onFinishInflate must run before either path, because it binds imageView, sets the
 * placeholder and failure drawables and, outside the layout editor, creates the DynamicRenderer
 * that setJson reads back through renderDelegate. Both paths load the image, optionally round its
 * corners from an imageCorners value in dp, and attach a click handler to the image only when a
 * clickUrl is present.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.facebook.drawee.generic.RoundingParams
import com.quaravex.nitro.ArticleHelper
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.toMapOrNull

class RenderableFullScreenImage : RenderableConstraintLayout {
    lateinit var imageView: MatchParentDynamicImageView
    /**
     * When set, setData first asks ArticleHelper for an artwork URL of this class and falls back
     * to the map's image field only when that yields null; when unset, the image field is always
     * used.
     */
    var artworkClass: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        _init()
    }

    private fun _init() {}

    override fun onFinishInflate() {
        super.onFinishInflate()
        // imageView is lateinit, so any setData, setJson or setImage call before inflation
        // finishes throws because the field is not yet bound.
        imageView = findViewById(R.id.image_view)
        imageView.apply {
            setPlaceholderImage(R.drawable.ic_placeholder_image_wide)
            setFailureImage(R.drawable.ic_placeholder_image_wide)
        }
        // isInEditMode is true in the layout preview, where the renderer is not created.
        if (!isInEditMode) {
            initDynamicRenderer()
        }
    }

    override fun initDynamicRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    /**
     * A null map leaves every view untouched. The three show flags default to true, so a missing
     * flag still fills its text view, while a false flag leaves whatever text that view already
     * had.
     */
    override fun setData(data: HashMap<String, Any>?) {
        if (data == null) return
        val showTitle = Utils.toBooleanOrDefault(data["showTitle"], true)
        val showSubtitle = Utils.toBooleanOrDefault(data["showSubtitle"], true)
        val showHeader = Utils.toBooleanOrDefault(data["showHeader"], true)
        val title = data["title"] as String?

        val subtitle = data["subtitle"] ?: data["subTitle"]
        // Subtitle accepts either key spelling, and header falls back to title, so a map with only
        // a title shows it both as header and as title.
        val header = data["header"] ?: title

        val artworkUrl =
            artworkClass?.let { ArticleHelper.getArtworkUrl(data, it, 1.7f, 2.1f, 768) }
        if (artworkUrl != null) {
            imageView.setContent(artworkUrl, true)
        } else {
            setImage(data["image"] as String?)
        }

        val parent = parent
        if (parent is RenderableRecyclerView) {
            Log.e("F", "R")
        }

        // The value is read through toString, so a number and a numeric string both work: 8 or "8"
        // gives 8, while 8.5 or "abc" gives null and leaves the current rounding in place.
        val imageCorners: Number? = data["imageCorners"]?.toString()?.toIntOrNull()
        if (imageCorners != null) {
            // The radius is converted from dp to pixels and applied to all four corners.
            val roundingParams = RoundingParams.fromCornersRadius(Utils.dpToPx(imageCorners.toInt()).toFloat())
            imageView.hierarchy.roundingParams = roundingParams
        }

        if (showHeader) {
            findViewById<DynamicTextView>(R.id.tvHeader).setContent(header)
        }

        if (showTitle) {
            findViewById<DynamicTextView>(R.id.tvImageTitle).setContent(title)
        }
        if (showSubtitle) {
            findViewById<DynamicTextView>(R.id.tvImageSubTitle).setContent(subtitle)
        }

        // A clickUrl inside customProperties takes precedence; otherwise the top-level map is
        // checked for its own clickUrl, and with neither, no listener is attached.
        val customProperties = data["customProperties"] as HashMap<String, Any>?
        if (customProperties?.containsKey("clickUrl") == true) {
            setupClick(customProperties)
        } else {
            setupClick(data)
        }
    }

    override fun getEmptyView(): View? = findViewById<View>(android.R.id.empty)


    override fun getRefreshView(): View = this
    /**
     * Does nothing, so refresh requests have no visible effect on this view.
     */
    override fun showRefreshView(show: Boolean) {}

    override fun rerender(responseData: Any) {
        setJson(responseData)
    }

    /**
     * Stores the item in the render delegate first, then reads everything back from
     * renderDelegate.json; nothing else happens unless substructure is a non-empty array.
     */
    override fun setJson(item: Any?) {
        renderDelegate.setJson(item)
        (Utils.getJsonElementByPath(renderDelegate.json, "substructure")?.takeIf { it.isJsonArray }?.asJsonArray)?.let {
            if (it.size() > 0) {
                // Only the first substructure entry is used; a missing imageUrl gives null, and
                // setImage then returns without changing the image.
                val imageUrl = Utils.getJsonElementByPath(renderDelegate.json, "substructure.0.data.imageUrl")
                // Errors from reading the element as a string or loading it are logged instead of
                // thrown, so corner and click setup still run.
                try {
                    setImage(imageUrl?.asString)
                } catch (e: Exception) {
                    NitroLogger.logError("RenderableFullScreenImage: failed to set image $imageUrl")
                }
                val customProperties = Utils.getJsonElementByPath(renderDelegate.json, "data.customProperties")?.asJsonObject
                val imageCorners = customProperties?.get("imageCorners")?.asString?.toIntOrNull()
                if (imageCorners != null) {
                    val roundingParams = RoundingParams.fromCornersRadius(Utils.dpToPx(imageCorners.toInt()).toFloat())

                    imageView.hierarchy.roundingParams = roundingParams
                }
                setupClick(Utils.getJsonElementByPath(renderDelegate.json, "data.customProperties")?.asJsonObject.toMapOrNull() as HashMap<String, Any>?)
            }
        }
    }

    private fun setImage(imageUrl: String?) {
        if (imageUrl == null) return
        // Both setData's fallback and setJson pass URLs through Utils.getImageUrl with the fixed
        // values 768 and 384; null input keeps the current image.
        val imgUrl = Utils.getImageUrl(imageUrl, 768, 384)
        imageView.setContent(imgUrl, true)
    }

    private fun setupClick(customProperties: HashMap<String, Any>?) {
        if (customProperties != null && customProperties["clickUrl"] != null) {
            // The listener builds a new HashMap from the properties on each click, so
            // Library.handleClick never receives the map held by the listener.
            findViewById<MatchParentDynamicImageView>(R.id.image_view)?.run {
                setOnClickListener { view ->
                    Library.handleClick(this@RenderableFullScreenImage.context, view, "clickUrl", HashMap(customProperties))
                }
            }
        }
    }


    /**
     * Expects four comma-separated integer dp values for start, top, end and bottom, such as
     * "8,4,8,4", each converted to pixels; fewer entries, spaces or non-integer text throw.
     */
    fun setPaddings(paddings: String) {
        val list = paddings.split(",").map { Utils.dpToPx(it.toInt()) }
        setPaddingRelative(list[0], list[1], list[2], list[3])
    }
}
