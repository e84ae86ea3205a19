/*
 * Provides a FrameLayout that can render dynamic content and reload itself, configured through
 * string setters. The setters store a reload key, an always-reload flag and a property-to-number
 * map. The first time the map is set, a ReloadDelegate is created and registered under the stored
 * key. After that, attaching to the window, detaching from it and changing useReloadDelegate
 * register or unregister that delegate. Empty-view handling, reload checks and reload events are
 * delegated to helper objects, and the DynamicRenderer is built once after inflation.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.renderutil.EmptyViewHelper
import app.renderutil.ReloadOnPropertyChangeHelper
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.rendering.ReloadDelegate
import com.quaravex.nitro.tools.Property
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

open class RenderableFrameLayout : FrameLayout, Renderable, Refreshable, ReloadOnPropertyChangeHandler {

    protected lateinit var mRenderDelegate: DynamicRenderer
    private var mReloadDelegate: ReloadDelegate? = null
    private var mId: String? = null
    private var mAlwaysReload = false
    private var mReloadChangeProperties: HashMap<Property<*>, Int>? = null

    var useReloadDelegate: Boolean = true
        set(value) {
            field = value
            // Re-checks registration at once, so setting this to false unregisters an existing
            // delegate. Setting it to true before any map has been set has no effect, because no
            // delegate exists yet.
            updateReloadDelegateState()
        }

    var isShowOverlay: Boolean = false
        private set

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init()
    }

    private fun _init() {
    }

    override fun getEmptyView(): View? = findViewById<View>(android.R.id.empty)

    override fun getRefreshView(): View? = this

    override fun getEmptyViewText(): String? = EmptyViewHelper.getNoDataText(this)

    override fun showEmptyView(show: Boolean) = EmptyViewHelper.updateEmptyView(this, show)

    override fun getReloadChangeProperties(): Map<Property<*>, Int>? {
        return mReloadChangeProperties
    }

    override fun getRenderDelegate(): DynamicRenderer {
        return mRenderDelegate
    }

    override fun isAlwaysReload(): Boolean {
        return mAlwaysReload
    }

    override fun setReloadChangeProperties(reloadChangeProperties: HashMap<Property<*>, Int>?) {
        mReloadChangeProperties = reloadChangeProperties
        // The delegate is created only once, and only while useReloadDelegate is true. Later calls
        // just replace the map. The delegate is registered with the current mId, so
        // setViewReloadKey must run first for its key to be used.
        if (mReloadDelegate == null && useReloadDelegate) {
            mReloadDelegate = ReloadDelegate().apply {
                register(this@RenderableFrameLayout, eventKey = mId)
            }
        }
    }

    override fun setAlwaysReload(alwaysReload: String?) {
        // parseBoolean yields true only for "true" in any letter case, so null, "yes" or "1" all
        // give false.
        mAlwaysReload = alwaysReload != null && java.lang.Boolean.parseBoolean(alwaysReload)
    }

    fun setShowOverlay(show: String?) {
        // A null or non-"true" string gives false. Posting this view on the default EventBus lets
        // subscribers read the new isShowOverlay value.
        isShowOverlay = java.lang.Boolean.valueOf(show)
        EventBus.getDefault().post(this)
    }

    override fun setViewReloadKey(mId: String?) {
        this.mId = mId
    }

    override fun setReloadOnChange(reloadOnChange: String?) = ReloadOnPropertyChangeHelper.setupReloadProperties(this, reloadOnChange)

    override fun shouldReload(): Boolean = ReloadOnPropertyChangeHelper.hasReloadChangeProperties(this)

    override fun handleReloadWithAndCondition(property: Property<*>?) = ReloadOnPropertyChangeHelper.onPropertyChanged(this, property)

    override fun sendReloadEvent() = ReloadOnPropertyChangeHelper.postReloadFragmentEvent(this)

    fun initDynamicRenderer() {
        // This guard keeps the first renderer when the method runs again. Calling
        // getRenderDelegate before this has run throws, because the field is lateinit.
        if (!::mRenderDelegate.isInitialized)
            mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun showRefreshView(show: Boolean) {
        //Stub
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateReloadDelegateState()
    }

    private fun updateReloadDelegateState() {
        // Registers only when the helper reports reload properties and the flag allows it.
        // Otherwise any existing delegate is unregistered.
        if (shouldReload() && useReloadDelegate) {
            mReloadDelegate?.register(this, eventKey = mId)
        } else {
            mReloadDelegate?.unregister()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Keep the reload delegate registered only when the view should always reload
        if (!isAlwaysReload())
            mReloadDelegate?.unregister()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()
    }
}
