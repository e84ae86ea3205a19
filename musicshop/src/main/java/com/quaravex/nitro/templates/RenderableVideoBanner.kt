/*
 * Hosts a video player view that takes part in dynamic rendering through a DynamicRenderer
 * delegate. initDynamicRenderer must run before setJson or getRenderDelegate, because the delegate
 * is a lateinit property and reading it earlier throws. setJson first passes the json to the
 * inherited handling. It then turns the delegate's json into a map and hands it to setContent,
 * which only checks that the value is a map. EmptyViewHelper supplies the empty-view text and
 * shows or hides the empty view.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import app.renderutil.EmptyViewHelper
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.NitroLogger

class RenderableVideoBanner : PlayerView, DynamicView, Renderable, Refreshable {

    private lateinit var renderDelegate: DynamicRenderer

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Get no data view for emptying and error
     */
    override fun getEmptyView(): View {
        return findViewById(android.R.id.empty)
    }
    override fun getRenderDelegate() = renderDelegate as DynamicRenderer
    /**
     * Init the dynamic layout renderer
     */
    fun initDynamicRenderer() {
        renderDelegate = DynamicRenderer(this, context)
    }
    /**
     * Set view content
     *
     * @property content depending on renderable implementation
     */
    override fun setContent(content: Any?) {
        // Any value that is not a map, including null, is logged and ignored.
        if (!(content is Map<*, *>)) {
            NitroLogger.logErrorFormat("%s: setContent called with wrong argument type.", RenderableVideoBanner::class.java.simpleName)
            return
        }
    }

    override fun setJson(json: Any?) {
        super.setJson(json)
        setContent(Utils.toMapWithOptions(getRenderDelegate().json, true))
    }
    /**
     * The banner itself serves as its refresh view, and showRefreshView ignores its flag.
     */
    override fun getRefreshView() = this

    override fun getEmptyViewText(): String? = EmptyViewHelper.getNoDataText(this)

    override fun showEmptyView(show: Boolean) = EmptyViewHelper.updateEmptyView(this, show)
    override fun showRefreshView(show: Boolean) {
    }

}
