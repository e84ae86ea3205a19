/*
 * Extends NestedScrollView so that, as the user scrolls, it picks one child as the view in focus
 * and starts rendering lazily rendered children once they come on screen. After inflation and
 * after each finished render, the view tree is walked to a fixed depth to fill two lists:
 * focusable children and lazy-render children. A single runnable reads both lists and measures
 * each child's vertical visibility against this view's on-screen bounds. It reports the topmost
 * child that is visible enough through FocusHelper, and calls lazyRender on every lazy child that
 * is on screen and not yet rendered. Scroll events post that runnable after a quiet period and
 * also run it at once when the last immediate run is more than 500 ms old. Most other members
 * forward to helper objects, passing this view as the target.
 */
package com.quaravex.nitro.templates

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.widget.NestedScrollView
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.event.RenderLazyViewsEvent
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.templates.interfaces.Focusable
import com.quaravex.nitro.templates.interfaces.FocusableViewsChangedEvent
import com.quaravex.nitro.tools.Utils
import app.renderutil.EmptyViewHelper
import app.renderutil.RenderableHelper
import app.renderutil.ViewAttributes
import focusutil.FocusHelper
import org.greenrobot.eventbus.Subscribe

/**
 * initDynamicRenderer must run before getRenderDelegate or the idle runnable reads
 * mRenderDelegate, because reading an unset lateinit property throws
 * UninitializedPropertyAccessException. onFinishInflate makes that call for inflated instances.
 */
open class RenderableNestedScrollView : NestedScrollView, Renderable, Refreshable,
    DynamicViewContainer {

    // view
    var focusablesSearchDepth = 2
    /**
     * Descendants up to five levels below this view are checked for lazy rendering, against two
     * levels for focusables by default.
     */
    private val lazyViewsSearchDepth = 5
    /**
     * Built on the first getDynamicViewInfo call and reused after that.
     */
    private var mDynamicViewInfo: DynamicViewInfo? = null

    /**
     * Filled by findFocusableChildren. Cleared only by onFinishRender and onFocusableViewsChanged
     * before they rescan. Every entry passed the Focusable check, so the cast in the idle runnable
     * holds.
     */
    val focusableViews = mutableListOf<View>()
    /**
     * Holds only views that implement Renderable with lazy rendering enabled, which is what lets
     * the idle runnable cast each entry to Renderable.
     */
    internal val lazyViews = mutableListOf<View>()
    /**
     * Wall-clock time of the last immediate run from onScrollChanged. Starting at 0 makes the
     * first scroll event always run the runnable at once.
     */
    private var lastTimeProcessedFocus = 0L

    // renderable
    protected lateinit var mRenderDelegate: DynamicRenderer

    /**
     * Runs either directly or posted to this view's handler, so it always works on the UI thread.
     * It has two independent phases: first choose a focused child, then start rendering lazy
     * children.
     */
    private val handleIdleStateAction = Runnable {
        // check position of focusable views and nominate new view in focus...
        val visibleViews = mutableListOf<View>()
        // A view qualifies only when its visibility is strictly greater than the render delegate's
        // threshold. Views above or below the visible band score 0 or less, so they never qualify.
        focusableViews.forEach {
            val viewPercentage = getViewVisibilityPercentage(it)
            if (viewPercentage > renderDelegate.getVisibilityPercentageThreshold()) {
                visibleViews.add(it)
            }
        }
        // Picks the qualifying view with the smallest top. The strict comparison keeps the earlier
        // list entry on a tie: tops 300, 120, 120 select the second view. View.top is in the
        // coordinates of each view's own parent.
        var top = Integer.MAX_VALUE
        var viewInFocus: View? = null
        if (visibleViews.isNotEmpty()) {
            top = visibleViews[0].top
            viewInFocus = visibleViews[0]
            for (i in 1 until visibleViews.size) {
                if (top > visibleViews[i].top) {
                    top = visibleViews[i].top
                    viewInFocus = visibleViews[i]
                }
            }
        }

        // When no view qualifies, viewInFocus stays null, and null is still reported so the
        // previous focus is cleared.
        onNewFocusCaptured(viewInFocus as com.quaravex.nitro.templates.interfaces.Focusable?)

        // process lazy views...
        val lazyViewsToRender = mutableListOf<View>()
        // Any positive visibility is enough here, even one pixel, unlike the threshold used for
        // focus. A null render state also passes the three inequality checks, so such views are
        // rendered.
        lazyViews.forEach {
            var shouldRender = false
            val viewPercentage = getViewVisibilityPercentage(it)
            if (viewPercentage > 0) {
                val renderable = it as Renderable
                if ((renderable.getRenderState() != DynamicRenderer.RenderState.DONE
                            && renderable.getRenderState() != DynamicRenderer.RenderState.RENDERING
                            && renderable.getRenderState() != DynamicRenderer.RenderState.REFRESHING)
                ) {
                    shouldRender = true
                }
            }
            if (shouldRender) {
                lazyViewsToRender.add(it)
            }
        }
        // lazyRender is called only after the candidate list is complete.
        lazyViewsToRender.forEach {
            (it as Renderable).lazyRender()
        }
    }

    /**
     * Each constructor unwraps the context with !!, so a null context throws NullPointerException
     * before the superclass runs.
     */
    @Suppress("unused")
    constructor(context: Context?) : super(context!!) {
        _init()
    }

    @Suppress("unused")
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        _init()
    }

    @Suppress("unused")
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {
        _init()
    }

    private fun _init() {}

    override fun setInFocus(bool: Boolean) {
        RenderableHelper.setInFocus(this, bool)
    }

    override fun isInFocus(): Boolean {
        return RenderableHelper.isInFocus(this)
    }

    /**
     * Throws UninitializedPropertyAccessException if neither onFinishInflate nor
     * initDynamicRenderer has run yet.
     */
    override fun getRenderDelegate(): DynamicRenderer {
        return mRenderDelegate
    }

    /**
     * Idempotent: a second call keeps the existing delegate. A view created in code gets no
     * onFinishInflate, so it needs this call before rendering.
     */
    fun initDynamicRenderer() {
        if (!::mRenderDelegate.isInitialized) {
            mRenderDelegate = DynamicRenderer(this, context)
        }
    }

    /**
     * Children have no positions until layout, so the first focusable scan waits for this view's
     * first layout change instead of running here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()

        // create focusable views collection...
        this.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removing the listener makes the scan happen once. Later rebuilds come from
                // onFinishRender and FocusableViewsChangedEvent.
                v.removeOnLayoutChangeListener(this)
                findFocusableChildren(this@RenderableNestedScrollView)
            }
        })
    }

    /**
     * Combines a debounce with a throttle. With events every 16 ms during a long fling, the
     * runnable runs at once on the first event and again once more than 500 ms have passed. It
     * then runs once more 500 ms after the last event.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // catch user going idle...and find range where users vision is focused
        this.removeCallbacks(handleIdleStateAction)
        // Removing before posting means only one delayed run is pending, so it fires only after
        // 500 ms with no scroll event.
        this.postDelayed(handleIdleStateAction, IDLE_STATE_THRESHOLD)

        if (System.currentTimeMillis() - lastTimeProcessedFocus > PROCESSING_FOCUS_INTERVAL) {
            // Drops the run that was just posted, so the immediate run is not repeated 500 ms
            // later unless another scroll event arrives.
            this.removeCallbacks(handleIdleStateAction)
            handleIdleStateAction.run()
            lastTimeProcessedFocus = System.currentTimeMillis()
        }

    }

    override fun getRefreshView(): View {
        return this
    }

    override fun showRefreshView(bool: Boolean) {

    }

    /**
     * Re-evaluates focus and lazy children at once instead of waiting for a scroll event.
     */
    override fun onCapturedFocus() {
        setInFocus(true)
        handleIdleStateAction.run()
    }

    /**
     * Uses screen coordinates, so nested offsets do not matter, and only the vertical axis counts.
     * Take this view at y=100 with height 1000, so the visible band is 100 to 1100. A child at
     * 1000 with height 200 gives (1100-1000)/200*100 = 50. A child at 50 with height 200 gives
     * (250-100)/200*100 = 75. A child at 1300 gives -100, which callers treat as hidden.
     */
    internal fun getViewVisibilityPercentage(v: View): Float {
        val viewLoc = IntArray(2)
        v.getLocationOnScreen(viewLoc)
        val scrollViewLoc = intArrayOf(0, 0)
        this.getLocationOnScreen(scrollViewLoc)
        val viewBottom = viewLoc[1] + v.height
        // A child whose bottom exactly meets the bottom edge skips the 100f shortcut but still
        // scores 100 through the formula below.
        if (viewLoc[1] >= scrollViewLoc[1]) {
            val scrollViewBottom = this.height + scrollViewLoc[1]
            if (viewBottom < scrollViewBottom) {
                // whole view within visible range...
                return 100f
            }
            // view top still visible but bottom is hidden...
            return (scrollViewBottom - viewLoc[1]).toFloat() / v.height * 100
        }
        if (viewBottom <= scrollViewLoc[1]) {
            // view not in visible range at all...
            return 0f
        }
        // top of view is hidden but bottom is still in visible range...
        return (viewBottom - scrollViewLoc[1]).toFloat() / v.height * 100
    }

    /**
     * Depth-first walk that appends without clearing or de-duplicating; onFinishRender and
     * onFocusableViewsChanged clear the list first. The scroll view itself is never added. The
     * default depth is read from focusablesSearchDepth each time the method is called.
     */
    fun findFocusableChildren(view: View, depth: Int = focusablesSearchDepth) {
        if (view != this) {
            if (view is com.quaravex.nitro.templates.interfaces.Focusable && (view as com.quaravex.nitro.templates.interfaces.Focusable).isFocusHandlingEnabled()) {
                focusableViews.add(view)
            }
        }
        // The depth counts down once per level. With 2, direct children get 1 and grandchildren
        // get 0. Grandchildren are checked but not descended into.
        if (depth > 0 && view is ViewGroup) {
            val parent = view as ViewGroup
            for (i in 0 until parent.childCount) {
                val childView = parent.getChildAt(i)
                findFocusableChildren(childView, depth - 1)
            }
        }
    }

    /**
     * Same walk as findFocusableChildren, but it collects Renderable views with lazy rendering
     * enabled. It is called only from onFinishRender.
     */
    private fun findLazyChildren(view: View, depth: Int = lazyViewsSearchDepth) {
        if (view != this) {
            if (view is Renderable && (view as Renderable).isLazyRenderingEnabled()) {
                lazyViews.add(view)
            }
        }
        if (depth > 0 && view is ViewGroup) {
            val parent = view as ViewGroup
            for (i in 0 until parent.childCount) {
                val childView = parent.getChildAt(i)
                findLazyChildren(childView, depth - 1)
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Event bus subscriptions such as onFocusableViewsChanged are active only while the view
        // is attached. The call in onDetachedFromWindow undoes this one.
        Utils.registerEventBus(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Utils.unregisterEventBus(this)
    }

    /**
     * Resets the depth to 2, which overrides any value a caller set earlier. It then rebuilds the
     * list and re-evaluates focus at once. The event itself is not read, so null is accepted.
     */
    @Suppress("unused")
    @Subscribe
    fun onFocusableViewsChanged(event: FocusableViewsChangedEvent?) {
        focusableViews.clear()
        focusablesSearchDepth = 2
        findFocusableChildren(this)
        handleIdleStateAction.run()
    }

    override fun onNewFocusCaptured(currentFocus: com.quaravex.nitro.templates.interfaces.Focusable?) {
        FocusHelper.onNewFocusCaptured(this, currentFocus)
    }

    /**
     * Reporting null focus lets FocusHelper clear whichever child was in focus.
     */
    override fun onLostFocus() {
        setInFocus(false)
        onNewFocusCaptured(null)
    }

    /**
     * The !! holds because the field is assigned just above whenever it is null.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo {
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(context, this, this)
        }
        return mDynamicViewInfo!!
    }

    override fun rerender(data: Any?) {
        RenderableHelper.emptyHookWithData(this, data)
    }

    override fun getTemplateName(): String? {
        return DynamicViewContainerHelper.getContainerName(this)
    }

    /**
     * Returns null when no descendant has the id android.R.id.empty.
     */
    override fun getEmptyView(): View? {
        return findViewById(android.R.id.empty)
    }

    override fun getEmptyViewText(): String? {
        return EmptyViewHelper.getNoDataText(this)
    }

    override fun showEmptyView(bool: Boolean) {
        EmptyViewHelper.updateEmptyView(this, bool)
    }

    override fun setQueryParameters(parameters: HashMap<String, String>?) {
        RenderableHelper.setQueryParameters(this, parameters)
    }

    override fun getQueryParameters(): HashMap<String, String>? {
        return RenderableHelper.getQueryParameters(this) as HashMap<String, String>?
    }

    override fun getTags(group: ViewGroup?): ArrayList<String>? {
        return DynamicViewContainerHelper.collectTags(this, group)
    }

    override fun getTags(): ArrayList<String>? {
        return DynamicViewContainerHelper.getTagsOf(this)
    }

    override fun getViewsByTag(group: ViewGroup?, tag: String?): ArrayList<DynamicView>? {
        return DynamicViewContainerHelper.findViewsByTag(this, group, tag)
    }

    override fun setData(data: HashMap<String, Any?>?) {
        DynamicViewContainerHelper.applySectionContents(this, data)
    }

    override fun setGradientBackground(serializedContent: String) {
        ViewAttributes.setGradientBackground(this, serializedContent)
    }

    override fun setBackgroundColor(color: String) {
        ViewAttributes.setBackgroundColor(this, color)
    }

    override fun setBackgroundResourceName(resourceName: String) {
        ViewAttributes.setBackgroundDrawable(this, resourceName)
    }

    override fun setPadding(paddingInPixel: Int) {
        ViewAttributes.setPaddingAll(this, paddingInPixel)
    }

    override fun setPadding(paddingInDp: String) {
        ViewAttributes.setPadding(this, paddingInDp)
    }

    override fun setPaddingBottom(paddingInPixel: Int) {
        ViewAttributes.setPaddingBottom(this, paddingInPixel)
    }

    override fun setPaddingBottom(paddingInDp: String) {
        ViewAttributes.setPaddingBottom(this, paddingInDp)
    }

    override fun setPaddingTop(paddingInPixel: Int) {
        ViewAttributes.setPaddingTop(this, paddingInPixel)
    }

    override fun setPaddingTop(paddingInDp: String) {
        ViewAttributes.setPaddingTop(this, paddingInDp)
    }

    /**
     * The pixel overload applies the value as start padding, while the String overload below calls
     * setPaddingLeft. The right-hand pair below is split the same way between end and right.
     */
    override fun setPaddingLeft(paddingInPixel: Int) {
        ViewAttributes.setPaddingStart(this, paddingInPixel)
    }

    override fun setPaddingLeft(paddingInDp: String) {
        ViewAttributes.setPaddingLeft(this, paddingInDp)
    }

    override fun setPaddingRight(paddingInPixel: Int) {
        ViewAttributes.setPaddingEnd(this, paddingInPixel)
    }

    override fun setPaddingRight(paddingInDp: String) {
        ViewAttributes.setPaddingRight(this, paddingInDp)
    }

    override fun setMarginBottom(paddingInDp: String) {
        ViewAttributes.setMarginBottom(this, paddingInDp)
    }

    override fun setMarginTop(paddingInDp: String) {
        ViewAttributes.setMarginTop(this, paddingInDp)
    }

    /**
     * Both margin setters apply the values as end and start margins rather than right and left.
     */
    override fun setMarginRight(paddingInDp: String?) {
        ViewAttributes.setMarginEnd(this, paddingInDp)
    }

    override fun setMarginLeft(paddingInDp: String) {
        ViewAttributes.setMarginStart(this, paddingInDp)
    }

    override fun setDimenPaddingStart(dimen: String) {
        ViewAttributes.setPaddingStartDimen(this, dimen)
    }

    override fun setDimenPaddingEnd(dimen: String) {
        ViewAttributes.setPaddingEndDimen(this, dimen)
    }

    override fun setWidth(value: String) {
        ViewAttributes.setWidth(this, value)
    }

    override fun setDimenWidth(value: String?) {
        ViewAttributes.setWidthDimen(this, value)
    }

    override fun setHeight(value: String?) {
        ViewAttributes.setHeight(this, value)
    }

    override fun setDimenHeight(value: String?) {
        ViewAttributes.setHeightDimen(this, value)
    }

    override fun setScrollFlags(flag: String) {
        ViewAttributes.setScrollFlags(this, flag)
    }

    override fun setCollapseMode(value: String) {
        ViewAttributes.setCollapseMode(this, value)
    }

    override fun setCoordinatorBehavior(behavior: String) {
        ViewAttributes.setBehavior(this, behavior)
    }

    override fun setAnimateLayoutChanges(value: String) {
        ViewAttributes.setLayoutTransition(this, value)
    }

    override fun setElevation(value: String) {
        ViewAttributes.setElevation(this, value)
    }

    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
    }

    override fun getJson(): JsonObject? {
        return RenderableHelper.getJson(this)
    }

    override fun setLocalProvider(value: String?) {
        RenderableHelper.setLocalProvider(this, value)
    }

    override fun getLocalProvider(): String? {
        return RenderableHelper.getLocalProvider(this)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun getRenderState(): DynamicRenderer.RenderState? {
        return RenderableHelper.getRenderState(this)
    }

    override fun setQueryValue(value: String?) {
        RenderableHelper.setQueryValue(this, value)
    }

    override fun getQueryValue(): String? {
        return RenderableHelper.getQueryValue(this)
    }

    override fun setStructureName(value: String?) {
        RenderableHelper.setStructureName(this, value)
    }

    override fun getStructureName(): String? {
        return RenderableHelper.getStructureName(this)
    }

    override fun isFocusHandlingEnabled(): Boolean {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this)
    }

    override fun setFocusHandlingEnabled(bool: Boolean) {
        RenderableHelper.setFocusHandlingEnabled(this, bool)
    }

    override fun setFocusHandlingEnabled(bool: String?) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, bool)
    }

    override fun setLazyRenderingEnabled(bool: Boolean) {
        RenderableHelper.setLazyRenderingEnabled(this, bool)
    }

    override fun setLazyRenderingEnabled(bool: String?) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, bool)
    }

    override fun isLazyRenderingEnabled(): Boolean {
        return RenderableHelper.isLazyRenderingEnabled(this)
    }

    override fun setLazyRenderOnEvent(bool: Boolean) {
        RenderableHelper.setLazyRenderOnEvent(this, bool)
    }

    override fun setLazyRenderOnEvent(bool: String?) {
        RenderableHelper.setLazyRenderOnEventFromString(this, bool)
    }

    override fun isLazyRenderOnEvent(): Boolean {
        return RenderableHelper.isLazyRenderOnEvent(this)
    }

    override fun setVisibilityPercentageThreshold(value: String?) {
        RenderableHelper.setVisibilityPercentageThreshold(this, value)
    }

    override fun getVisibilityPercentageThreshold(): Int {
        return RenderableHelper.getVisibilityPercentageThreshold(this)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun setCurrentViewInFocus(value: com.quaravex.nitro.templates.interfaces.Focusable?) {
        RenderableHelper.setCurrentViewInFocus(this, value)
    }

    @Suppress("MemberVisibilityCanBePrivate", "unused")
    override fun getCurrentViewInFocus(): com.quaravex.nitro.templates.interfaces.Focusable? {
        return RenderableHelper.getCurrentViewInFocus(this)
    }

    override fun setStructureId(id: String?) {
        RenderableHelper.setStructureId(this, id)
    }

    override fun getStructureId(): String? {
        return RenderableHelper.getStructureId(this)
    }

    override fun setHasBack(value: String?) {
        RenderableHelper.setHasBack(this, value)
    }

    override fun getHasBack(): String? {
        return RenderableHelper.getHasBack(this)
    }

    override fun setNavigation(serializedValue: String?) {
        RenderableHelper.applyNavigation(this, serializedValue)
    }

    override fun setRootStructureName(rootStructureName: String?) {
        RenderableHelper.setRootStructureName(this, rootStructureName)
    }

    override fun getRootStructureName(): String? {
        return RenderableHelper.getRootStructureName(this)
    }

    override fun setReloadProperty(value: String?) {
        RenderableHelper.setReloadProperty(this, value)
    }

    override fun getReloadProperty(): String? {
        return RenderableHelper.getReloadProperty(this)
    }

    override fun setClickUrl(value: String?) {
        RenderableHelper.setClickUrl(this, value)
    }

    override fun getClickUrl(): String? {
        return RenderableHelper.getClickUrl(this)
    }

    override fun setClickUrlParams(value: String?) {
        RenderableHelper.setClickUrlParams(this, value)
    }

    override fun getClickUrlParams(): String? {
        return RenderableHelper.getClickUrlParams(this)
    }

    override fun setTrackingConfig(value: String?) {
        RenderableHelper.setTrackingConfig(this, value)
    }

    override fun getTrackingConfig(): HashMap<String, Any>? {
        return RenderableHelper.getTrackingConfig(this) as HashMap<String, Any>?
    }

    override fun setStructureQueryParams(value: String?) {
        RenderableHelper.setStructureQueryParams(this, value)
    }

    override fun setStructureQueryParams(value: Any?) {
        RenderableHelper.setStructureQueryParamsFromObject(this, value)
    }

    override fun getStructureQueryParams(): HashMap<String, String>? {
        return RenderableHelper.getStructureQueryParams(this) as HashMap<String, String>?
    }

    override fun setStructureCustomScheme(structureCustomScheme: String?) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme)
    }

    override fun getStructureCustomScheme(): String? {
        return RenderableHelper.getStructureCustomScheme(this)
    }

    override fun setViewTag(tags: String?) {
        RenderableHelper.setViewTag(this, tags)
    }

    override fun getViewTag(): String? {
        return RenderableHelper.getViewTag(this)
    }

    override fun canViewSetNavigation(): Boolean {
        return RenderableHelper.isNotRenderableCell(this)
    }

    override fun getViewTagPath(pathInJson: String?): Array<String?>? {
        return RenderableHelper.getViewTagPath(this, pathInJson)
    }

    override fun getViewByViewTagPath(viewTagPath: String?): View? {
        return RenderableHelper.findViewByTagPath(this, viewTagPath)
    }

    override fun isActivityFinished(): Boolean {
        return RenderableHelper.isActivityFinished(this)
    }

    override fun getActivity(view: View?): Activity? {
        return RenderableHelper.findActivity(this, view)
    }

    override fun getAPIManager(): APIManager? {
        return RenderableHelper.getApiManager(this)
    }

    override fun onRenderLazyViewsEvent(event: RenderLazyViewsEvent?) {
        RenderableHelper.onRenderLazyViews(this, event)
    }

    /**
     * Passes true as the default to Utils.parseBooleanOrDefault. The call inside resolves to
     * View's Boolean overload, not back to this method.
     */
    fun setVerticalScrollBarEnabled(enableScrollBar: String?) {
        setVerticalScrollBarEnabled(Utils.parseBooleanOrDefault(enableScrollBar, true))
    }

    /**
     * Called on lazy children by the idle runnable of an enclosing scroll view. Here it hands this
     * view to RenderableHelper.refreshStructure.
     */
    override fun lazyRender() {
        RenderableHelper.refreshStructure(this)
    }

    @CallSuper
    override fun refreshWithURL(
        urlString: String?,
        includeQueryParams: Boolean?,
        doCache: Boolean,
        renderCallback: Renderable.RenderCallback?,
        vararg extras: Any?
    ) {
        RenderableHelper.refreshWithUrlCached(
            this, urlString, includeQueryParams, doCache, renderCallback, *extras
        )
    }

    @CallSuper
    override fun refreshWithURL(
        urlString: String?,
        includeQueryParams: Boolean?,
        forceReload: Boolean,
        isSync: Boolean,
        isBridge: Boolean,
        renderCallback: Renderable.RenderCallback?,
        vararg extras: Any?
    ) {
        RenderableHelper.refreshWithUrlFlags(
            this, urlString, includeQueryParams, forceReload, isSync, isBridge, renderCallback,
            *extras
        )
    }

    @CallSuper
    override fun refreshWithURL(
        urlString: String?,
        includeQueryParams: Boolean?,
        forceReload: Boolean,
        isSync: Boolean,
        isBridge: Boolean,
        requestParams: JsonObject?,
        renderCallback: Renderable.RenderCallback?,
        vararg extras: Any?
    ) {
        RenderableHelper.refreshWithUrlAndParams(
            this,
            urlString,
            includeQueryParams,
            forceReload,
            isSync,
            isBridge,
            requestParams,
            renderCallback,
            *extras
        )
    }

    @CallSuper
    override fun refreshWithURL(
        urlString: String?,
        includeQueryParams: Boolean?,
        renderCallback: Renderable.RenderCallback?,
        vararg extras: Any?
    ) {
        RenderableHelper.refreshWithUrl(this, urlString, includeQueryParams, renderCallback, *extras)
    }

    @CallSuper
    override fun render(urlString: String?, renderCallback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrl(this, urlString, renderCallback)
    }

    @CallSuper
    override fun render(
        urlString: String?,
        isBridge: Boolean,
        renderCallback: Renderable.RenderCallback?
    ) {
        RenderableHelper.renderUrlWithFlag(this, urlString, isBridge, renderCallback)
    }

    @CallSuper
    override fun render(
        urlString: String?,
        isBridge: Boolean,
        requestParams: JsonObject?,
        renderCallback: Renderable.RenderCallback?
    ) {
        RenderableHelper.renderUrlWithParams(
            this, urlString, isBridge, requestParams, renderCallback
        )
    }

    /**
     * Child focus handling is routed through RenderableHelper with this view as the container.
     */
    override fun deliverFocusToChildren(focusableView: Renderable?) {
        RenderableHelper.captureFocusFromChild(this, focusableView)
    }

    /**
     * The four lifecycle callbacks each forward to RenderableHelper so that the contained children
     * receive the matching activity event.
     */
    override fun onStartActivity() {
        RenderableHelper.startChildren(this)
    }

    override fun onResumeActivity() {
        RenderableHelper.resumeChildren(this)
    }

    override fun onPauseActivity() {
        RenderableHelper.pauseChildren(this)
    }

    override fun onStopActivity() {
        RenderableHelper.stopChildren(this)
    }

    override fun onFinishRender() {
        RenderableHelper.emptyRenderHook(this)
        // A finished render may have added new children, so both scans run again. The two lists
        // are cleared first so they reflect only the current children.
        focusableViews.clear()
        lazyViews.clear()
        findFocusableChildren(this)
        // Newly found lazy children are not rendered here. That happens on the next run of the
        // idle runnable: after a scroll, a captured focus or a FocusableViewsChangedEvent.
        findLazyChildren(this)
    }

    override fun onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this)
    }

    /**
     * Both values are in milliseconds. PROCESSING_FOCUS_INTERVAL is the minimum gap between
     * immediate runs during scrolling. IDLE_STATE_THRESHOLD is how long scrolling must stop before
     * the delayed run fires.
     */
    companion object {
        private const val PROCESSING_FOCUS_INTERVAL = 500L
        private const val IDLE_STATE_THRESHOLD = 500L
    }
}
