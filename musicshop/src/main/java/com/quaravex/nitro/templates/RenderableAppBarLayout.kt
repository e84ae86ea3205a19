/*
 * Lets a Material AppBarLayout act as a Nitro renderable container, so templates can render and
 * refresh it from URLs, pass focus through it, set its structure and query data, and style it from
 * string attributes. Rendering needs the DynamicRenderer delegate, which onFinishInflate creates
 * after XML inflation, so inflated bars have one while bars built in code wait for
 * initDynamicRenderer. The companion's getScrollFlags turns a pipe-separated list of flag names
 * into the AppBarLayout.LayoutParams bitmask. setElevation converts a whole-number dp string to
 * pixels and clears the state list animator when the value is zero.
 */
package com.quaravex.nitro.templates

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.event.RenderLazyViewsEvent
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.templates.interfaces.Focusable
import com.quaravex.nitro.tools.Utils

import app.renderutil.EmptyViewHelper
import app.renderutil.RenderableHelper
import app.renderutil.ViewAttributes

import focusutil.FocusHelper

/**
 * Each Renderable, Refreshable and DynamicViewContainer method passes this view to a static helper
 * in RenderableHelper, ViewAttributes, EmptyViewHelper or DynamicViewContainerHelper. The only
 * state held in this class is the cached view info and the render delegate.
 */
open class RenderableAppBarLayout: AppBarLayout, Renderable, Refreshable, DynamicViewContainer {

    /**
     * Filled on the first getDynamicViewInfo call and then reused for the life of the view.
     */
    private var mDynamicViewInfo: DynamicViewInfo? = null

    /**
     * Null until initDynamicRenderer runs, and getRenderDelegate returns it as it is. Callers
     * therefore get null before inflation finishes.
     */
    protected var mRenderDelegate: DynamicRenderer? = null

    /**
     * Only the context and context-plus-attributes constructors exist, so this bar cannot be built
     * with an explicit default style attribute.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Replaces any existing delegate. Within this class only onFinishInflate calls it, so a view
     * built in code rather than inflated has no delegate until this is called.
     */
    fun initDynamicRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The delegate is created after super returns, so the children declared in XML are already
        // attached when the renderer receives this view.
        initDynamicRenderer()
    }

    override fun rerender(data: Any?) {
        // Rerendering goes through the helper's data hook, and no field in this class reads or
        // stores the data.
        RenderableHelper.emptyHookWithData(this, data)
    }

    override fun render(url: String?, renderCallback: Renderable.RenderCallback?) {
        // This is the plain URL form. The render overloads below add flags and each reaches a
        // differently named helper method.
        RenderableHelper.renderUrl(this, url, renderCallback)
    }

    override fun getViewByViewTagPath(viewPath: String?): View? {
        // The return is nullable, so callers must handle a tag path that resolves to no view under
        // this bar.
        return RenderableHelper.findViewByTagPath(this, viewPath)
    }

    /**
     * The refreshWithURL overloads differ only in which flags they forward, and each calls the
     * matching RenderableHelper variant. postData is spread so the helper receives the caller's
     * arguments, not one array nested inside another.
     */
    override fun refreshWithURL(
        url: String?,
        fallbackForServerErrors: Boolean?,
        renderCallback: Renderable.RenderCallback?,
        vararg postData: Any?
    ) {
        // This shortest overload forwards no wait, query, internal-data or lazy switches, and the
        // helper's plain refresh decides how those behave.
        RenderableHelper.refreshWithUrl(this, url, fallbackForServerErrors, renderCallback, *postData);
    }

    override fun refreshWithURL(
        url: String?,
        fallbackForServerErrors: Boolean?,
        waitForServerToRespond: Boolean,
        renderCallback: Renderable.RenderCallback?,
        vararg postData: Any?
    ) {
        // Adding only the wait flag selects the helper's cached refresh variant instead of the
        // plain one.
        RenderableHelper.refreshWithUrlCached(
            this,
            url,
            fallbackForServerErrors,
            waitForServerToRespond,
            renderCallback,
            *postData
        )
    }

    override fun refreshWithURL(
        url: String?,
        fallbackForServerErrors: Boolean?,
        enableQueryParams: Boolean,
        enableInternalData: Boolean,
        waitForServerToRespond: Boolean,
        renderCallback: Renderable.RenderCallback?,
        vararg postData: Any?
    ) {
        // This form adds the query parameter and internal data switches on top of the wait flag
        // and passes them in their declared order.
        RenderableHelper.refreshWithUrlFlags(
            this,
            url,
            fallbackForServerErrors,
            enableQueryParams,
            enableInternalData,
            waitForServerToRespond,
            renderCallback,
            *postData
        )
    }

    override fun refreshWithURL(
        url: String?,
        fallbackForServerErrors: Boolean?,
        enableQueryParams: Boolean,
        enableInternalData: Boolean,
        useLazyRenderer: Boolean,
        allowEarlyRendering: JsonObject?,
        waitForServerToRespond: Renderable.RenderCallback?,
        vararg postData: Any?
    ) {
        // The lazy renderer switch and the early rendering JsonObject travel with the query and
        // internal data flags, and the arguments keep the same order as this method's parameters.
        RenderableHelper.refreshWithUrlAndParams(
            this,
            url,
            fallbackForServerErrors,
            enableQueryParams,
            enableInternalData,
            useLazyRenderer,
            allowEarlyRendering,
            waitForServerToRespond,
            *postData
        )
    }

    override fun render(
        url: String?,
        showEmptyOnInvalidUrl: Boolean,
        renderCallback: Renderable.RenderCallback?
    ) {
        // showEmptyOnInvalidUrl reaches the helper unchanged. How a URL is judged invalid, and
        // what the empty state looks like, is left to RenderableHelper.
        RenderableHelper.renderUrlWithFlag(this, url, showEmptyOnInvalidUrl, renderCallback)
    }

    override fun render(
        url: String?,
        useLazyRenderer: Boolean,
        allowEarlyRendering: JsonObject?,
        renderCallback: Renderable.RenderCallback?
    ) {
        // Lazy and early rendering options are passed here without any of the refresh flags used
        // by the refreshWithURL overloads.
        RenderableHelper.renderUrlWithParams(
            this,
            url,
            useLazyRenderer,
            allowEarlyRendering,
            renderCallback
        )
    }

    override fun setNavigation(navigation: String?) {
        // Navigation, view tag and structure values are stored through helper setters, and the
        // getters below read them back through the matching helper getters.
        RenderableHelper.applyNavigation(this, navigation)
    }

    override fun setViewTag(viewTag: String?) {
        RenderableHelper.setViewTag(this, viewTag)
    }

    override fun setStructureCustomScheme(structureCustomScheme: String?) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme)
    }

    override fun getRootStructureName(): String? {
        return RenderableHelper.getRootStructureName(this)
    }

    override fun setRootStructureName(rootStructureName: String?) {
        RenderableHelper.setRootStructureName(this, rootStructureName)
    }

    override fun getHasBack(): String? {
        return RenderableHelper.getHasBack(this)
    }

    override fun setHasBack(viewTag: String?) {
        RenderableHelper.setHasBack(this, viewTag)
    }

    override fun getCurrentViewInFocus(): com.quaravex.nitro.templates.interfaces.Focusable? {
        return RenderableHelper.getCurrentViewInFocus(this)
    }

    override fun setCurrentViewInFocus(focusable: com.quaravex.nitro.templates.interfaces.Focusable?) {
        RenderableHelper.setCurrentViewInFocus(this, focusable)
    }

    override fun setTrackingConfig(trackingConfig: String?) {
        RenderableHelper.setTrackingConfig(this, trackingConfig)
    }

    override fun setInFocus(inFocus: Boolean) {
        RenderableHelper.setInFocus(this, inFocus)
    }

    override fun isInFocus(): Boolean {
        return RenderableHelper.isInFocus(this)
    }

    override fun isFocusHandlingEnabled(): Boolean {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this)
    }

    override fun setFocusHandlingEnabled(focusHandlingEnabled: Boolean) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled)
    }

    override fun setFocusHandlingEnabled(focusHandlingEnabled: String?) {
        // The String form of this setting goes to its own helper method rather than being
        // converted to a Boolean here.
        RenderableHelper.setFocusHandlingEnabledFromString(this, focusHandlingEnabled)
    }

    override fun deliverFocusToChildren(renderable: Renderable?) {
        RenderableHelper.captureFocusFromChild(this, renderable)
    }

    override fun onNewFocusCaptured(focusable: com.quaravex.nitro.templates.interfaces.Focusable?) {
        // Of all the focus callbacks in this class, only this one goes to FocusHelper instead of
        // RenderableHelper.
        FocusHelper.onNewFocusCaptured(this, focusable)
    }

    override fun onCapturedFocus() {
        RenderableHelper.gainFocus(this)
    }

    override fun onLostFocus() {
        RenderableHelper.loseFocus(this)
    }

    override fun getViewTag(): String? {
        return RenderableHelper.getViewTag(this)
    }

    override fun getViewTagPath(acceptUptoestLevel: String?): Array<String>? {
        return RenderableHelper.getViewTagPath(this, acceptUptoestLevel)
    }

    override fun getStructureId(): String? {
        return RenderableHelper.getStructureId(this)
    }

    override fun setStructureId(structureId: String?) {
        RenderableHelper.setStructureId(this, structureId)
    }

    override fun getStructureName(): String? {
        return RenderableHelper.getStructureName(this)
    }

    override fun setStructureName(structureName: String?) {
        RenderableHelper.setStructureName(this, structureName)
    }

    override fun getStructureCustomScheme(): String? {
        return RenderableHelper.getStructureCustomScheme(this)
    }

    override fun getStructureQueryParams(): HashMap<String, String>? {
        // The cast checks only the HashMap class, not its type arguments. A null result stays
        // null, but a non-null map of another class would throw ClassCastException here.
        return RenderableHelper.getStructureQueryParams(this) as HashMap<String, String>?
    }

    override fun setStructureQueryParams(params: Any?) {
        // Structure query params can be set from any object or from a query string, and each form
        // has its own helper parser.
        RenderableHelper.setStructureQueryParamsFromObject(this, params)
    }

    override fun setStructureQueryParams(queryParams: String?) {
        RenderableHelper.setStructureQueryParams(this, queryParams)
    }

    override fun getQueryParameters(): HashMap<String, String>? {
        // The same nullable HashMap cast applies here: null passes through, and a map of another
        // class fails at this line.
        return RenderableHelper.getQueryParameters(this) as HashMap<String, String>?
    }

    override fun setQueryParameters(queryParameters: HashMap<String, String>?) {
        RenderableHelper.setQueryParameters(this, queryParameters)
    }

    override fun getAPIManager(): APIManager? {
        return RenderableHelper.getApiManager(this)
    }

    override fun setReloadProperty(reloadProperty: String?) {
        RenderableHelper.setReloadProperty(this, reloadProperty)
    }

    override fun getReloadProperty(): String? {
        return RenderableHelper.getReloadProperty(this)
    }

    override fun setQueryValue(queryValue: String?) {
        RenderableHelper.setQueryValue(this, queryValue)
    }

    override fun getQueryValue(): String? {
        return RenderableHelper.getQueryValue(this)
    }

    override fun getClickUrl(): String? {
        return RenderableHelper.getClickUrl(this)
    }

    override fun setClickUrl(clickUrl: String?) {
        RenderableHelper.setClickUrl(this, clickUrl)
    }

    override fun getClickUrlParams(): String? {
        return RenderableHelper.getClickUrlParams(this)
    }

    override fun setClickUrlParams(clickUrlParams: String?) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams)
    }

    override fun setPaddingBottom(marginBottom: String) {
        // String and Int padding overloads reach different ViewAttributes methods, so string
        // parsing lives in the helper and the Int forms skip it.
        ViewAttributes.setPaddingBottom(this, marginBottom)
    }

    override fun setPaddingBottom(dp: Int) {
        ViewAttributes.setPaddingBottom(this, dp)
    }

    override fun setPaddingTop(marginTop: String) {
        ViewAttributes.setPaddingTop(this, marginTop)
    }

    override fun setPaddingTop(dp: Int) {
        ViewAttributes.setPaddingTop(this, dp)
    }

    override fun setPaddingLeft(marginLeft: String) {
        ViewAttributes.setPaddingLeft(this, marginLeft)
    }

    override fun setPaddingLeft(dp: Int) {
        ViewAttributes.setPaddingStart(this, dp)
    }

    override fun setPaddingRight(marginRight: String) {
        ViewAttributes.setPaddingRight(this, marginRight)

    }

    override fun setPaddingRight(dp: Int) {
        ViewAttributes.setPaddingEnd(this, dp)
    }

    override fun setMarginBottom(marginBottom: String) {
        ViewAttributes.setMarginTop(this, marginBottom)
    }

    override fun setMarginTop(marginTop: String) {
        ViewAttributes.setMarginEnd(this, marginTop)
    }

    override fun setMarginLeft(marginLeft: String) {
        ViewAttributes.setMarginBottom(this, marginLeft)
    }

    override fun setMarginRight(marginRight: String?) {
        ViewAttributes.setMarginStart(this, marginRight)
    }

    override fun setAnimateLayoutChanges(animateLayoutChanges: String) {
        // Layout change animation is switched from a string value through
        // ViewAttributes.setLayoutTransition rather than the framework setter.
        ViewAttributes.setLayoutTransition(this, animateLayoutChanges)
    }

    override fun setPadding(padding: String) {
        ViewAttributes.setPadding(this, padding)
    }

    override fun setPadding(dp: Int) {
        ViewAttributes.setPaddingAll(this, dp)
    }

    override fun setDimenHeight(dimenId: String?) {
        ViewAttributes.setHeightDimen(this, dimenId)
    }

    override fun setDimenWidth(dimenId: String?) {
        ViewAttributes.setWidthDimen(this, dimenId)
    }

    override fun setDimenPaddingStart(dimenId: String) {
        ViewAttributes.setPaddingStartDimen(this, dimenId)
    }

    override fun setDimenPaddingEnd(dimenId: String) {
        ViewAttributes.setPaddingEndDimen(this, dimenId)
    }

    override fun setHeight(height: String?) {
        ViewAttributes.setHeight(this, height)
    }

    override fun setWidth(width: String) {
        ViewAttributes.setWidth(this, width)
    }

    override fun getEmptyViewText(): String? {
        return EmptyViewHelper.getNoDataText(this)
    }

    /**
     * Looks up a child with the framework id android.R.id.empty and returns null when the template
     * declares none.
     */
    override fun getEmptyView(): View? {
        return this.findViewById(android.R.id.empty)
    }

    override fun showEmptyView(isRefreshing: Boolean) {
        // The refreshing flag is passed to EmptyViewHelper, which decides whether to show or hide
        // the empty view.
        EmptyViewHelper.updateEmptyView(this, isRefreshing)
    }

    override fun showRefreshView(isRefreshing: Boolean) {

    }

    /**
     * The bar itself is reported as the refresh view, not a separate child.
     */
    override fun getRefreshView(): View? {
        return this
    }

    override fun getActivity(view: View?): Activity? {
        // Both this view and the given view go to the helper to find the hosting Activity, and the
        // result may be null.
        return RenderableHelper.findActivity(this, view)
    }

    override fun getRenderState(): DynamicRenderer.RenderState? {
        // Render state is read through the helper rather than directly from mRenderDelegate, so it
        // does not depend on the field being set here.
        return RenderableHelper.getRenderState(this)
    }

    /**
     * Each activity lifecycle callback forwards to its RenderableHelper counterpart with this
     * view. No state changes in this class.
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

    override fun onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this)
    }

    override fun isActivityFinished(): Boolean {
        return RenderableHelper.isActivityFinished(this)
    }

    override fun onFinishRender() {
        RenderableHelper.emptyRenderHook(this)
    }

    override fun getVisibilityPercentageThreshold(): Int {
        // The threshold is read as an Int but set from a String, so parsing happens inside the
        // helper's setter.
        return RenderableHelper.getVisibilityPercentageThreshold(this)
    }

    override fun setVisibilityPercentageThreshold(percentage: String?) {
        RenderableHelper.setVisibilityPercentageThreshold(this, percentage)
    }

    override fun setJson(data: Any?) {
        // setJson accepts any value while getJson returns a JsonObject, so the helpers must
        // convert between the two.
        RenderableHelper.setJson(this, data)
    }

    override fun getJson(): JsonObject? {
        return RenderableHelper.getJson(this)
    }

    override fun setLocalProvider(customSchemeId: String?) {
        RenderableHelper.setLocalProvider(this, customSchemeId)
    }

    override fun getLocalProvider(): String? {
        return RenderableHelper.getLocalProvider(this)
    }

    override fun getTrackingConfig(): HashMap<String, Any>? {
        return RenderableHelper.getTrackingConfig(this) as HashMap<String, Any>?
    }

    override fun canViewSetNavigation(): Boolean {
        // Navigation may be set on this bar only when the helper reports that it is not a
        // renderable cell.
        return RenderableHelper.isNotRenderableCell(this)
    }

    override fun setCoordinatorBehavior(coordinatorBehaviorName: String) {
        // The coordinator behavior is named by a string and resolved by ViewAttributes, not
        // instantiated in this class.
        ViewAttributes.setBehavior(this, coordinatorBehaviorName)
    }

    override fun setBackgroundColor(colorName: String) {
        ViewAttributes.setBackgroundColor(this, colorName)
    }

    override fun setBackgroundResourceName(drawableName: String) {
        ViewAttributes.setBackgroundDrawable(this, drawableName)
    }

    override fun setGradientBackground(drawableName: String) {
        ViewAttributes.setGradientBackground(this, drawableName)
    }

    override fun setScrollFlags(flags: String) {
        // The flag string is handed to ViewAttributes.setScrollFlags as it is. For the name format
        // that the companion's getScrollFlags accepts, see that method.
        ViewAttributes.setScrollFlags(this, flags)
    }

    override fun setCollapseMode(mode: String) {
        ViewAttributes.setCollapseMode(this, mode)
    }

    /**
     * getViewInfo runs only while the cached value is null. A null result is not stored, so it is
     * tried again on the next call.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo? {
        if (mDynamicViewInfo == null) {
            // This view is passed twice, once in each of the last two parameters, together with
            // its context.
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(context, this, this)
        }
        // Once non-null, the same instance is returned for the rest of the view's life, even if
        // its children or tags change later.
        return mDynamicViewInfo
    }

    override fun setData(sectionContents: HashMap<String, Any?>?) {
        // A null map is forwarded as is, and the helper alone decides how to apply or ignore it.
        DynamicViewContainerHelper.applySectionContents(this, sectionContents)
    }

    override fun getTemplateName(): String? {
        return DynamicViewContainerHelper.getContainerName(this)
    }

    override fun getTags(): ArrayList<String>? {
        return DynamicViewContainerHelper.getTagsOf(this)
    }

    override fun getTags(viewGroup: ViewGroup?): ArrayList<String>? {
        // Tags can be gathered from any ViewGroup passed in. The no-argument getTags asks the
        // helper for this bar's own tags.
        return DynamicViewContainerHelper.collectTags(this, viewGroup)
    }

    override fun getViewsByTag(viewGroup: ViewGroup?, tag: String?): ArrayList<DynamicView>? {
        return DynamicViewContainerHelper.findViewsByTag(this, viewGroup, tag)
    }

    override fun setLazyRenderOnEvent(renderOnEventUrl: Boolean) {
        // The Boolean and String forms of the lazy settings map to separate helper methods, so
        // string parsing is not done here.
        RenderableHelper.setLazyRenderOnEvent(this, renderOnEventUrl)
    }

    override fun setLazyRenderingEnabled(lazyRender: Boolean) {
        RenderableHelper.setLazyRenderingEnabled(this, lazyRender)
    }

    override fun isLazyRenderingEnabled(): Boolean {
        return RenderableHelper.isLazyRenderingEnabled(this)
    }

    override fun setLazyRenderOnEvent(renderOnEvent: String?) {
        RenderableHelper.setLazyRenderOnEventFromString(this, renderOnEvent)
    }

    override fun setLazyRenderingEnabled(lazyRender: String?) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, lazyRender)
    }

    override fun isLazyRenderOnEvent(): Boolean {
        return RenderableHelper.isLazyRenderOnEvent(this)
    }

    /**
     * Lazy rendering refreshes the structure through RenderableHelper.refreshStructure instead of
     * taking a URL.
     */
    override fun lazyRender() {
        RenderableHelper.refreshStructure(this)
    }

    override fun getRenderDelegate(): DynamicRenderer? {
        return mRenderDelegate
    }

    override fun onRenderLazyViewsEvent(renderLazyViewsEvent: RenderLazyViewsEvent) {
        // The event goes to the helper with this view, which lets the helper render the lazy views
        // that belong to it.
        RenderableHelper.onRenderLazyViews(this, renderLazyViewsEvent)
    }

    /**
     * Input is a decimal string. Null, blank or non-integer text returns early and leaves
     * elevation untouched. For example, "4" is passed through Utils.dpToPx before it is applied.
     */
    override fun setElevation(elevation: String) {
        if (elevation == null || elevation.isBlank()) return;
        if (Utils.isInteger(elevation)) {
            val elevation = elevation!!.toInt()
            // On Lollipop and later, AppBarLayout drives its elevation through a state list
            // animator. For 0 it is cleared so the zero is not replaced. A nonzero value keeps
            // whatever animator is set.
            if (elevation == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStateListAnimator(null);
            }
            // ViewCompat.setElevation takes pixels as a Float, so the dp count is converted by
            // Utils.dpToPx before toFloat. A zero still passes through this line after the
            // animator is cleared.
            ViewCompat.setElevation(this, Utils.dpToPx(elevation).toFloat())
        }
    }

    companion object {
        @JvmStatic
        fun getScrollFlags(scrollFlags: String?): Int {
            // Null gives 0. An empty string also gives 0, because it splits into one empty token
            // that matches no name.
            if (scrollFlags == null) {
                return 0
            }

            // The mask starts empty and only gains bits, so a string with no recognised names
            // returns 0.
            var flags = 0
            // Tokens are not trimmed, so "scroll | snap" splits into "scroll " and " snap",
            // neither token matches, and the result is 0.
            val flagsArray = scrollFlags.split("|")
            for (flag in flagsArray) {
                // Matching is exact and case-sensitive, so a name such as "Scroll" is skipped
                // silently. Duplicates are harmless, because OR-ing a bit that is already set
                // leaves the mask unchanged.
                when (flag) {
                    "scroll" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    "exitUntilCollapsed" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                    "enterAlways" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    "enterAlwaysCollapsed" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                    "snap" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    "snapMargins" -> flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP_MARGINS
                }
            }
            // For example, "scroll|exitUntilCollapsed" ORs SCROLL_FLAG_SCROLL (1) with
            // SCROLL_FLAG_EXIT_UNTIL_COLLAPSED (2) and returns 3, and adding "|snap" sets 16 as
            // well, giving 19.
            return flags
        }
    }
}
