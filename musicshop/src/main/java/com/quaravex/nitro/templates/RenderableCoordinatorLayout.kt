/*
 * Makes a CoordinatorLayout usable by the dynamic rendering system. Nearly every Renderable,
 * DynamicViewContainer and attribute method is a one-line forward to a static helper
 * (RenderableHelper, DynamicViewContainerHelper, ViewAttributes, EmptyViewHelper, FocusHelper or
 * ReloadOnPropertyChangeHelper) that receives this view, so the class keeps only reload state and
 * two lazily created objects. The DynamicRenderer is built in onFinishInflate, so
 * getRenderDelegate and setJson need inflation or an explicit initDynamicRenderer call first.
 * Reload on property change works in stages: setReloadChangeProperties stores the property map and
 * creates and registers one ReloadDelegate, onAttachedToWindow registers it again when
 * shouldReload allows, and onDetachedFromWindow unregisters it.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import focusutil.FocusHelper
import app.renderutil.EmptyViewHelper
import app.renderutil.RenderableHelper
import app.renderutil.ReloadOnPropertyChangeHelper
import app.renderutil.ViewAttributes
import com.google.gson.JsonObject
import com.quaravex.nitro.event.RenderLazyViewsEvent
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.rendering.ReloadDelegate
import com.quaravex.nitro.templates.interfaces.Focusable
import com.quaravex.nitro.tools.Property

open class RenderableCoordinatorLayout : CoordinatorLayout, Renderable, Refreshable, DynamicViewContainer, ReloadOnPropertyChangeHandler {
    /**
     * Null until the first setReloadChangeProperties call and never cleared afterwards; while
     * null, the attach and detach hooks skip all reload registration.
     */
    private var mReloadDelegate: ReloadDelegate? = null
    /**
     * Written only by setAlwaysReload and read only by isAlwaysReload; stays false unless a string
     * parsing as true is given.
     */
    private var mAlwaysReload = false
    /**
     * Public and mutable, so outside code can replace the map without creating a ReloadDelegate;
     * only setReloadChangeProperties pairs the assignment with delegate creation.
     */
    var mReloadChangeProperties: HashMap<Property<*>, Int>? = null
    /**
     * Lateinit: reading it through getRenderDelegate before initDynamicRenderer has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mRenderDelegate: DynamicRenderer
    /**
     * Filled on the first getDynamicViewInfo call and then reused for the life of this view.
     */
    protected lateinit var mDynamicViewInfo: DynamicViewInfo
    /**
     * Reload key passed to every ReloadDelegate.register call; null until setViewReloadKey is
     * called.
     */
    private var id: String? = null
    /**
     * None of the constructors creates the DynamicRenderer; a view built in code rather than
     * inflated from XML never gets onFinishInflate, so it must call initDynamicRenderer itself.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun showRefreshView(pShowRefreshView: Boolean) {
        // not implemented in this layout
    }

    /**
     * The render state is kept by the helper, not by a field of this class.
     */
    override fun getRenderState(): DynamicRenderer.RenderState {
        return RenderableHelper.getRenderState(this)
    }

    /**
     * The three render overloads map to three differently named helpers, chosen only by which
     * arguments the caller supplies; none of them touches this class's fields.
     */
    override fun render(
        url: String,
        arrayHook: Renderable.RenderCallback?,
    ) = RenderableHelper.renderUrl(this, url, arrayHook)

    override fun render(
        url: String,
        refreshing: Boolean,
        json: JsonObject?,
        arrayHook: Renderable.RenderCallback?,
    ) = RenderableHelper.renderUrlWithParams(this, url, refreshing, json, arrayHook)

    override fun render(
        url: String,
        refreshing: Boolean,
        arrayHook: Renderable.RenderCallback?,
    ) = RenderableHelper.renderUrlWithFlag(this, url, refreshing, arrayHook)

    override fun getAPIManager() = RenderableHelper.getApiManager(this)

    override fun getActivity(pView: View?) = RenderableHelper.findActivity(this, pView)

    /**
     * Each refreshWithURL overload passes its vararg with the spread operator, so the helper
     * receives the caller's values as separate elements rather than one nested array; for example,
     * params ("a", 1) arrive as two items.
     */
    override fun refreshWithURL(
        url: String,
        refreshing: Boolean?,
        arrayHook: Renderable.RenderCallback?,
        vararg params: Any,
    ) = RenderableHelper.refreshWithUrl(this, url, refreshing, arrayHook, *params)

    override fun refreshWithURL(
        url: String,
        refreshing: Boolean?,
        cacheEnabled: Boolean,
        arrayHook: Renderable.RenderCallback?,
        vararg params: Any,
    ) = RenderableHelper.refreshWithUrlCached(this, url, refreshing, cacheEnabled, arrayHook, *params)

    override fun refreshWithURL(
        url: String, refreshing: Boolean?, cacheEnabled: Boolean,
        keepDynamicData: Boolean, skipEmptyViewCheck: Boolean, temporaryJson: JsonObject?,
        arrayHook: Renderable.RenderCallback?,
        vararg params: Any,
    ) = RenderableHelper.refreshWithUrlAndParams(this, url, refreshing, cacheEnabled, keepDynamicData, skipEmptyViewCheck, temporaryJson, arrayHook, *params)

    override fun refreshWithURL(
        url: String, refreshing: Boolean?, cacheEnabled: Boolean,
        keepDynamicData: Boolean, skipEmptyViewCheck: Boolean,
        arrayHook: Renderable.RenderCallback?,
        vararg params: Any,
    ) = RenderableHelper.refreshWithUrlFlags(this, url, refreshing, cacheEnabled, keepDynamicData, skipEmptyViewCheck, arrayHook, *params)

    /**
     * Lazy rendering reloads the structure through the helper instead of rendering immediately;
     * isLazyRenderOnEvent and onRenderLazyViewsEvent decide when that happens.
     */
    override fun lazyRender() = RenderableHelper.refreshStructure(this)

    override fun rerender(pData: Any) = RenderableHelper.emptyHookWithData(this, pData)

    override fun onStartActivity() = RenderableHelper.startChildren(this)

    override fun onResumeActivity() = RenderableHelper.resumeChildren(this)

    override fun onPauseActivity() = RenderableHelper.pauseChildren(this)

    override fun onStopActivity() = RenderableHelper.stopChildren(this)

    override fun onDestroyActivity() = RenderableHelper.onDestroyActivityChildren(this)

    override fun setQueryParameters(pParams: HashMap<String, String>?) = RenderableHelper.setQueryParameters(this, pParams)

    /**
     * The cast checks only that the result is a HashMap (or null); its key and value types are not
     * checked at runtime, and any other map type throws ClassCastException.
     */
    override fun getQueryParameters(): HashMap<String, String>? = RenderableHelper.getQueryParameters(this) as HashMap<String, String>?

    override fun setCurrentViewInFocus(pView: com.quaravex.nitro.templates.interfaces.Focusable) = RenderableHelper.setCurrentViewInFocus(this, pView)

    override fun getCurrentViewInFocus() = RenderableHelper.getCurrentViewInFocus(this)

    override fun setFocusHandlingEnabled(pEnabled: Boolean) = RenderableHelper.setFocusHandlingEnabled(this, pEnabled)

    override fun isFocusHandlingEnabled() = RenderableHelper.isFocusHandlingEnabledAndVisible(this)

    override fun setLazyRenderingEnabled(pEnabled: Boolean) = RenderableHelper.setLazyRenderingEnabled(this, pEnabled)

    override fun isLazyRenderingEnabled() = RenderableHelper.isLazyRenderingEnabled(this)

    /**
     * String overloads of the focus and lazy-rendering setters exist for values coming from layout
     * attributes; each goes to its own FromString helper rather than to the Boolean version.
     */
    override fun setFocusHandlingEnabled(pEnabled: String) = RenderableHelper.setFocusHandlingEnabledFromString(this, pEnabled)

    override fun setLazyRenderingEnabled(pEnabled: String) = RenderableHelper.setLazyRenderingEnabledFromString(this, pEnabled)

    override fun setLazyRenderOnEvent(pEnabled: Boolean) = RenderableHelper.setLazyRenderOnEvent(this, pEnabled)

    override fun setLazyRenderOnEvent(pEnabled: String) = RenderableHelper.setLazyRenderOnEventFromString(this, pEnabled)

    override fun setQueryValue(pValue: String) = RenderableHelper.setQueryValue(this, pValue)

    override fun getQueryValue() = RenderableHelper.getQueryValue(this)

    override fun setReloadProperty(pProperty: String) = RenderableHelper.setReloadProperty(this, pProperty)

    override fun getReloadProperty() = RenderableHelper.getReloadProperty(this)

    override fun setStructureQueryParams(pParams: String) = RenderableHelper.setStructureQueryParams(this, pParams)

    override fun setStructureQueryParams(pParams: Any) = RenderableHelper.setStructureQueryParamsFromObject(this, pParams)

    /**
     * Same unchecked generic cast as getQueryParameters: a HashMap with other element types passes
     * here and fails only where its entries are used.
     */
    override fun getStructureQueryParams(): HashMap<String, String>? = RenderableHelper.getStructureQueryParams(this) as HashMap<String, String>?

    override fun setViewTag(pTag: String) = RenderableHelper.setViewTag(this, pTag)

    override fun getViewTag() = RenderableHelper.getViewTag(this)

    override fun getTemplateName() = DynamicViewContainerHelper.getContainerName(this)

    override fun setInFocus(pInFocus: Boolean) = RenderableHelper.setInFocus(this, pInFocus)

    override fun isInFocus() = RenderableHelper.isInFocus(this)

    override fun setHasBack(pHasBack: String) = RenderableHelper.setHasBack(this, pHasBack)

    override fun getHasBack() = RenderableHelper.getHasBack(this)

    override fun setRootStructureName(pName: String) = RenderableHelper.setRootStructureName(this, pName)

    override fun getRootStructureName() = RenderableHelper.getRootStructureName(this)

    override fun setLocalProvider(pName: String) = RenderableHelper.setLocalProvider(this, pName)

    override fun getLocalProvider() = RenderableHelper.getLocalProvider(this)

    override fun isActivityFinished() = RenderableHelper.isActivityFinished(this)

    /**
     * Determines if lazy render was requested on an event.
     *
     * Used together with [Renderable.onRenderLazyViewsEvent]
     */
    override fun isLazyRenderOnEvent() = RenderableHelper.isLazyRenderOnEvent(this)

    /**
     * Also the callback run by the ReloadDelegate once a reload delivers its result.
     */
    override fun onFinishRender() = RenderableHelper.emptyRenderHook(this)

    override fun onNewFocusCaptured(pView: com.quaravex.nitro.templates.interfaces.Focusable) = FocusHelper.onNewFocusCaptured(this, pView)

    override fun getVisibilityPercentageThreshold() = RenderableHelper.getVisibilityPercentageThreshold(this)

    override fun setVisibilityPercentageThreshold(pThreshold: String) = RenderableHelper.setVisibilityPercentageThreshold(this, pThreshold)

    override fun getStructureName() = RenderableHelper.getStructureName(this)

    override fun setStructureName(pName: String) = RenderableHelper.setStructureName(this, pName)

    override fun setStructureId(pStructureId: String) = RenderableHelper.setStructureId(this, pStructureId)

    override fun getStructureId() = RenderableHelper.getStructureId(this)

    override fun setClickUrl(pClickUrl: String) = RenderableHelper.setClickUrl(this, pClickUrl)

    override fun getClickUrl() = RenderableHelper.getClickUrl(this)

    override fun setClickUrlParams(pClickUrlParams: String) = RenderableHelper.setClickUrlParams(this, pClickUrlParams)

    override fun getClickUrlParams() = RenderableHelper.getClickUrlParams(this)

    override fun setTrackingConfig(pTrackingConfig: String) = RenderableHelper.setTrackingConfig(this, pTrackingConfig)

    /**
     * Same unchecked cast rule as the other map getters: only the HashMap type is checked at
     * runtime.
     */
    override fun getTrackingConfig(): HashMap<String, Any>? = RenderableHelper.getTrackingConfig(this) as HashMap<String, Any>?

    override fun setJson(pJson: Any) = getRenderDelegate().setJson(pJson)

    override fun onCapturedFocus() = RenderableHelper.gainFocus(this)

    override fun onLostFocus() = RenderableHelper.loseFocus(this)

    override fun canViewSetNavigation() = RenderableHelper.isNotRenderableCell(this)

    override fun deliverFocusToChildren(pActiveView: Renderable) = RenderableHelper.captureFocusFromChild(this, pActiveView)

    override fun getViewTagPath(pViewTagPath: String) = RenderableHelper.getViewTagPath(this, pViewTagPath)

    override fun getViewByViewTagPath(pViewTagPathAsString: String?): View? = RenderableHelper.findViewByTagPath(this, pViewTagPathAsString)

    override fun getJson() = RenderableHelper.getJson(this)

    override fun setNavigation(pId: String) = RenderableHelper.applyNavigation(this, pId)

    override fun getStructureCustomScheme() = RenderableHelper.getStructureCustomScheme(this)

    override fun setStructureCustomScheme(pStructureCustomScheme: String) = RenderableHelper.setStructureCustomScheme(this, pStructureCustomScheme)

    /**
     * Entry point for the lazy-render event; the helper receives both this view and the event.
     */
    override fun onRenderLazyViewsEvent(pRenderLazyViewsEvent: RenderLazyViewsEvent) = RenderableHelper.onRenderLazyViews(this, pRenderLazyViewsEvent)

    override fun setAlwaysReload(pAlwaysReload: String?) {
        // Null gives false; String.toBoolean is true only for "true" in any letter case, so "TRUE"
        // gives true but "yes" or "1" give false.
        mAlwaysReload = pAlwaysReload != null && pAlwaysReload.toBoolean()
    }

    override fun isAlwaysReload(): Boolean {
        return mAlwaysReload
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through either reference are
     * visible through the other; null until a map is set.
     */
    override fun getReloadChangeProperties(): Map<Property<*>, Int>? {
        return mReloadChangeProperties
    }

    /**
     * Decides whether onAttachedToWindow registers the ReloadDelegate again; the check itself
     * lives in ReloadOnPropertyChangeHelper.
     */
    override fun shouldReload(): Boolean {
        return ReloadOnPropertyChangeHelper.hasReloadChangeProperties(this)
    }

    override fun sendReloadEvent() = ReloadOnPropertyChangeHelper.postReloadFragmentEvent(this)

    override fun setReloadOnChange(reloadOrNull: String?) = ReloadOnPropertyChangeHelper.setupReloadProperties(this, reloadOrNull)

    /**
     * Replaces the map on every call but creates and registers a delegate only on the first call;
     * later calls keep the existing delegate and the id it was registered with, so a key set
     * afterwards takes effect only at the next attach.
     */
    override fun setReloadChangeProperties(reload: HashMap<Property<*>, Int>) {
        mReloadChangeProperties = reload
        if (mReloadDelegate == null) {
            val reloadDelegate = ReloadDelegate()
            // The callback ignores the result value and only runs onFinishRender.
            reloadDelegate.register(this, object : Renderable.RenderCallback {
                override fun onResult(result: Any?) {
                    onFinishRender()
                }
            }, id)
            mReloadDelegate = reloadDelegate
        }
    }

    /**
     * Property change notifications are passed on to the helper together with this view.
     */
    override fun handleReloadWithAndCondition(property: Property<*>?) = ReloadOnPropertyChangeHelper.onPropertyChanged(this, property)

    /**
     * Only stores the key; an already registered delegate keeps its old key until
     * onAttachedToWindow registers it again.
     */
    override fun setViewReloadKey(id: String?) {
        this.id = id
    }

    /**
     * Built on first use from the context, with this view passed in both view positions; later
     * calls return the cached instance.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo {
        if (!this::mDynamicViewInfo.isInitialized) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(context, this, this)
        }
        return mDynamicViewInfo
    }

    override fun getRefreshView(): View = this

    /**
     * Calling it again keeps the existing renderer, so its state is not reset by a second call.
     */
    fun initDynamicRenderer() {
        if (!this::mRenderDelegate.isInitialized) {
            mRenderDelegate = DynamicRenderer(this, context)
        }
    }

    /**
     * Throws until initDynamicRenderer has run; setJson goes through here, so it carries the same
     * precondition.
     */
    override fun getRenderDelegate(): DynamicRenderer {
        return mRenderDelegate
    }

    /**
     * Registration happens again only when shouldReload is true and a delegate already exists;
     * with no delegate the safe call does nothing, and the current id is used, picking up any
     * later setViewReloadKey.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (shouldReload()) {
            mReloadDelegate?.register(this, object : Renderable.RenderCallback {
                override fun onResult(result: Any?) {
                    onFinishRender()
                }
            }, id)
        }
    }

    /**
     * The delegate object is kept after unregistering so the next attach can register it again;
     * the property map is kept too.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mReloadDelegate?.unregister()
    }

    /**
     * Two getTags forms: one collects tags from a given container, the other returns the tags of
     * this view.
     */
    override fun getTags(container: ViewGroup?): ArrayList<String>? = DynamicViewContainerHelper.collectTags(this, container)

    override fun getTags(): ArrayList<String>? = DynamicViewContainerHelper.getTagsOf(this)

    override fun getViewsByTag(
        container: ViewGroup,
        pTagName: String,
    ) = DynamicViewContainerHelper.findViewsByTag(this, container, pTagName)

    /**
     * Section contents are applied through DynamicViewContainerHelper rather than the render
     * delegate.
     */
    override fun setData(pData: HashMap<String, Any?>) = DynamicViewContainerHelper.applySectionContents(this, pData)

    /**
     * View.findViewById also checks this view itself, and returns null when neither it nor a
     * descendant has android.R.id.empty.
     */
    override fun getEmptyView() = findViewById<View>(android.R.id.empty)

    /**
     * The empty-view text and visibility are handled by EmptyViewHelper, working with this view.
     */
    override fun getEmptyViewText() = EmptyViewHelper.getNoDataText(this)

    override fun showEmptyView(show: Boolean) = EmptyViewHelper.updateEmptyView(this, show)

    /**
     * Creates the renderer only after the XML children are inflated; this hook runs only for XML
     * inflation.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()
    }

    /**
     * String padding setters take a value string, while the Int overloads further down take a
     * number and use differently named helpers.
     */
    override fun setPaddingLeft(pValue: String) = ViewAttributes.setPaddingLeft(this, pValue)

    override fun setPaddingRight(pValue: String) = ViewAttributes.setPaddingRight(this, pValue)

    override fun setPaddingTop(pValue: String) = ViewAttributes.setPaddingTop(this, pValue)

    override fun setPaddingBottom(pValue: String) = ViewAttributes.setPaddingBottom(this, pValue)

    override fun setDimenPaddingStart(pValue: String) = ViewAttributes.setPaddingStartDimen(this, pValue)

    override fun setDimenPaddingEnd(pValue: String) = ViewAttributes.setPaddingEndDimen(this, pValue)

    /**
     * Right and left margins go to the end and start helpers; setMarginRight also accepts null,
     * unlike the other margin setters.
     */
    override fun setMarginRight(pValue: String?) = ViewAttributes.setMarginEnd(this, pValue)

    override fun setMarginLeft(pValue: String) = ViewAttributes.setMarginStart(this, pValue)

    override fun setMarginTop(pValue: String) = ViewAttributes.setMarginTop(this, pValue)

    override fun setMarginBottom(pValue: String) = ViewAttributes.setMarginBottom(this, pValue)

    /**
     * The String form goes through ViewAttributes.setPadding, while the Int form uses
     * setPaddingAll.
     */
    override fun setPadding(pPadding: String) = ViewAttributes.setPadding(this, pPadding)

    override fun setPadding(pPadding: Int) = ViewAttributes.setPaddingAll(this, pPadding)

    /**
     * Int left and right padding go to the start and end helpers, unlike the String forms above,
     * which use left and right helpers.
     */
    override fun setPaddingLeft(pPadding: Int) = ViewAttributes.setPaddingStart(this, pPadding)

    override fun setPaddingRight(pPadding: Int) = ViewAttributes.setPaddingEnd(this, pPadding)

    override fun setPaddingTop(pPadding: Int) = ViewAttributes.setPaddingTop(this, pPadding)

    override fun setPaddingBottom(pPadding: Int) = ViewAttributes.setPaddingBottom(this, pPadding)

    /**
     * Dimen height and width use their own helpers, separate from setHeight and setWidth, and both
     * accept null.
     */
    override fun setDimenHeight(pHeight: String?) = ViewAttributes.setHeightDimen(this, pHeight)

    override fun setDimenWidth(pWidth: String?) = ViewAttributes.setWidthDimen(this, pWidth)

    override fun setGradientBackground(pBackgroundString: String) = ViewAttributes.setGradientBackground(this, pBackgroundString)

    override fun setElevation(pElevation: String) = ViewAttributes.setElevation(this, pElevation)

    override fun setAnimateLayoutChanges(pAnimateLayoutChanges: String) = ViewAttributes.setLayoutTransition(this, pAnimateLayoutChanges)

    override fun setBackgroundResourceName(pBackgroundResourceName: String) = ViewAttributes.setBackgroundDrawable(this, pBackgroundResourceName)

    override fun setBackgroundColor(pBackgroundColor: String) = ViewAttributes.setBackgroundColor(this, pBackgroundColor)

    override fun setHeight(pHeight: String?) = ViewAttributes.setHeight(this, pHeight)

    override fun setWidth(pWidth: String) = ViewAttributes.setWidth(this, pWidth)

    /**
     * Scroll flags, collapse mode and coordinator behavior are passed on as raw strings;
     * ViewAttributes parses them.
     */
    override fun setScrollFlags(pScrollFlags: String) = ViewAttributes.setScrollFlags(this, pScrollFlags)

    override fun setCollapseMode(pCollapseMode: String) = ViewAttributes.setCollapseMode(this, pCollapseMode)

    override fun setCoordinatorBehavior(pBehaviorAnchor: String) = ViewAttributes.setBehavior(this, pBehaviorAnchor)
}
