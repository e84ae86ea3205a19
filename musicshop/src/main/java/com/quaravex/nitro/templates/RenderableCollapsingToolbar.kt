/*
 * A collapsing toolbar that joins the dynamic rendering system. It builds a DynamicRenderer once
 * inflated, and nearly every Renderable, Refreshable and container method just forwards to
 * RenderableHelper, ViewAttributes, EmptyViewHelper, DynamicViewContainerHelper or FocusHelper,
 * with this view as the first argument. The only state kept here is the render delegate and a
 * lazily built DynamicViewInfo. A view made in code and never inflated has no delegate, so
 * getRenderDelegate returns null until initDynamicRenderer is called. Many setters come in pairs,
 * an Int or Boolean form and a String form, and each form goes to its own helper method.
 */
package com.quaravex.nitro.templates

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.event.RenderLazyViewsEvent
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.templates.interfaces.Focusable
import app.renderutil.EmptyViewHelper
import app.renderutil.RenderableHelper
import app.renderutil.ViewAttributes
import focusutil.FocusHelper
import java.util.ArrayList
import java.util.HashMap

open class RenderableCollapsingToolbar : CollapsingToolbarLayout,
        Renderable, Refreshable, DynamicViewContainer {
    /**
     * Protected so subclasses can reach it; null until initDynamicRenderer runs, which
     * onFinishInflate does.
     */
    protected var mRenderDelegate: DynamicRenderer? = null
    /**
     * Cache for getDynamicViewInfo; stays null until that method is first called.
     */
    private var mDynamicViewInfo: DynamicViewInfo? = null
    override fun getRenderDelegate(): DynamicRenderer? = mRenderDelegate

    /**
     * Each call replaces any existing delegate with a new DynamicRenderer bound to this view and
     * its context.
     */
    fun initDynamicRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    companion object {
        // "pin" maps to the pin mode and "parallax" to the parallax mode; anything else turns collapsing off
        @JvmStatic
        fun getCollapseMode(collapseMode: String?): Int {
            // Null, empty or blank input returns 0 before the when is reached. Matching below is
            // exact and case-sensitive, so "pin" gives COLLAPSE_MODE_PIN but "Pin" falls through
            // to COLLAPSE_MODE_OFF.
            if (collapseMode.isNullOrBlank()) return 0

            return when (collapseMode) {
                "pin" -> {
                    CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                }

                "parallax" -> {
                    CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                }

                else -> {
                    CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF
                }
            }
        }
    }

    override fun setCollapseMode(collapseMode: String) {
        ViewAttributes.setCollapseMode(this, collapseMode)
    }

    constructor(context: Context) : super(context)

    /**
     * Runs after the children from XML are inflated, so the renderer is created once the view's
     * content exists. A view built only through a constructor in code does not get this call from
     * an inflater.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * This view serves as its own refresh view.
     */
    override fun getRefreshView(): RenderableCollapsingToolbar = this

    /**
     * Searches this view and its descendants for the platform empty-view id.
     */
    override fun getEmptyView(): View {
        return this.findViewById(android.R.id.empty)
    }
    /**
     * Built on first use from the context and this view, then returned from the cache on every
     * later call.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo? {
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(this.context, this, this)
        }
        return mDynamicViewInfo
    }

    /**
     * Does nothing, so requests to show or hide a refresh indicator have no visible effect on this
     * view.
     */
    override fun showRefreshView(show: Boolean) {
    }

    /**
     * Navigation may be set only when the helper reports that this view is not a renderable cell.
     */
    override fun canViewSetNavigation(): Boolean {
        return RenderableHelper.isNotRenderableCell(this)
    }

    override fun deliverFocusToChildren(currentInFocusChild: Renderable?) {
        RenderableHelper.captureFocusFromChild(this, currentInFocusChild)
    }

    override fun getAPIManager(): APIManager {
        return RenderableHelper.getApiManager(this)
    }

    override fun getActivity(currentView: View?): Activity? {
        return RenderableHelper.findActivity(this, currentView)
    }

    override fun getClickUrl(): String {
        return RenderableHelper.getClickUrl(this)
    }

    override fun getClickUrlParams(): String {
        return RenderableHelper.getClickUrlParams(this)
    }

    override fun getCurrentViewInFocus(): com.quaravex.nitro.templates.interfaces.Focusable {
        return RenderableHelper.getCurrentViewInFocus(this)
    }

    override fun getEmptyViewText(): String {
        return EmptyViewHelper.getNoDataText(this)
    }

    override fun getHasBack(): String {
        return RenderableHelper.getHasBack(this)
    }

    override fun getJson(): JsonObject {
        return RenderableHelper.getJson(this)
    }

    override fun getLocalProvider(): String {
        return RenderableHelper.getLocalProvider(this)
    }

    /**
     * The helper result is cast to HashMap; a null result passes through as null, and the same
     * holds for the structure query params and tracking config below.
     */
    override fun getQueryParameters(): HashMap<String, String>? {
        return RenderableHelper.getQueryParameters(this) as HashMap<String, String>?
    }

    override fun getQueryValue(): String {
        return RenderableHelper.getQueryValue(this)
    }


    override fun getReloadProperty(): String {
        return RenderableHelper.getReloadProperty(this)
    }

    override fun getRenderState(): DynamicRenderer.RenderState {
        return RenderableHelper.getRenderState(this)
    }

    override fun getRootStructureName(): String {
        return RenderableHelper.getRootStructureName(this)
    }

    override fun getStructureCustomScheme(): String {
        return RenderableHelper.getStructureCustomScheme(this)
    }

    override fun getStructureId(): String {
        return RenderableHelper.getStructureId(this)
    }

    override fun getStructureName(): String {
        return RenderableHelper.getStructureName(this)
    }

    override fun getStructureQueryParams(): HashMap<String, String>? {
        return RenderableHelper.getStructureQueryParams(this) as HashMap<String, String>?
    }

    /**
     * With no argument the tags of this view itself are read; the overload below collects tags
     * from a given container instead.
     */
    override fun getTags(): ArrayList<String>? {
        return DynamicViewContainerHelper.getTagsOf(this)
    }

    override fun getTags(container: ViewGroup?): ArrayList<String>? {
        return DynamicViewContainerHelper.collectTags(this, container)
    }

    override fun getTemplateName(): String {
        return DynamicViewContainerHelper.getContainerName(this)
    }

    override fun getTrackingConfig(): HashMap<String, Any>? {
        return RenderableHelper.getTrackingConfig(this) as HashMap<String, Any>?
    }

    override fun getViewByViewTagPath(viewTagPathString: String?): View {
        return RenderableHelper.findViewByTagPath(this, viewTagPathString)
    }

    override fun getViewTag(): String {
        return RenderableHelper.getViewTag(this)
    }

    override fun getViewTagPath(tagPath: String?): Array<String> {
        return RenderableHelper.getViewTagPath(this, tagPath)
    }

    override fun getViewsByTag(parent: ViewGroup?, tagName: String?): ArrayList<DynamicView>? {
        return DynamicViewContainerHelper.findViewsByTag(this, parent, tagName)
    }

    override fun getVisibilityPercentageThreshold(): Int {
        return RenderableHelper.getVisibilityPercentageThreshold(this)
    }

    override fun isActivityFinished(): Boolean {
        return RenderableHelper.isActivityFinished(this)
    }

    /**
     * Goes through the helper's isFocusHandlingEnabledAndVisible rather than reading a plain flag.
     */
    override fun isFocusHandlingEnabled(): Boolean {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this)
    }

    override fun isInFocus(): Boolean {
        return RenderableHelper.isInFocus(this)
    }

    override fun isLazyRenderOnEvent(): Boolean {
        return RenderableHelper.isLazyRenderOnEvent(this)
    }

    override fun isLazyRenderingEnabled(): Boolean {
        return RenderableHelper.isLazyRenderingEnabled(this)
    }

    /**
     * Lazy rendering refreshes the structure through the helper instead of calling one of the
     * render overloads.
     */
    override fun lazyRender() {
        RenderableHelper.refreshStructure(this)
    }

    override fun onCapturedFocus() {
        RenderableHelper.gainFocus(this)
    }

    override fun onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this)
    }

    /**
     * Hands the end of a render to the helper's emptyRenderHook.
     */
    override fun onFinishRender() {
        RenderableHelper.emptyRenderHook(this)
    }

    override fun onLostFocus() {
        RenderableHelper.loseFocus(this)
    }

    /**
     * Unlike the other focus methods, this one goes to FocusHelper rather than RenderableHelper.
     */
    override fun onNewFocusCaptured(focusable: com.quaravex.nitro.templates.interfaces.Focusable?) {
        FocusHelper.onNewFocusCaptured(this, focusable)
    }

    /**
     * The four activity lifecycle callbacks (pause, resume, start and stop) are passed on to the
     * children through matching helper methods.
     */
    override fun onPauseActivity() {
        RenderableHelper.pauseChildren(this)
    }

    /**
     * The event may be null and is passed on as is.
     */
    override fun onRenderLazyViewsEvent(renderLazyViewsEvent: RenderLazyViewsEvent?) {
        RenderableHelper.onRenderLazyViews(this, renderLazyViewsEvent)
    }

    override fun onResumeActivity() {
        RenderableHelper.resumeChildren(this)
    }

    override fun onStartActivity() {
        RenderableHelper.startChildren(this)
    }

    override fun onStopActivity() {
        RenderableHelper.stopChildren(this)
    }

    override fun refreshWithURL(
        url: String?,
        refreshCache: Boolean?,
        callback: Renderable.RenderCallback?,
        vararg messageReplacements: Any?
    ) {
        // The spread operator passes each replacement as its own vararg element; without it the
        // helper would receive the whole array as a single element.
        RenderableHelper.refreshWithUrl(this, url, refreshCache, callback, *messageReplacements)
    }

    /**
     * Each of the four refreshWithURL overloads maps to its own helper method. This one adds
     * showEmptyView, the next adds POST and PUT flags plus a request body, and the last has the
     * flags but no body.
     */
    override fun refreshWithURL(
        url: String?,
        refreshCache: Boolean?,
        showEmptyView: Boolean,
        callback: Renderable.RenderCallback?,
        vararg messageReplacements: Any?
    ) {
        RenderableHelper.refreshWithUrlCached(
            this,
            url,
            refreshCache,
            showEmptyView,
            callback,
            *messageReplacements
        )
    }

    override fun refreshWithURL(
        url: String?,
        refreshCache: Boolean?,
        showEmptyView: Boolean,
        requestPostData: Boolean,
        requestPutData: Boolean,
        requestBody: JsonObject?,
        callback: Renderable.RenderCallback?,
        vararg messageReplacements: Any?
    ) {
        RenderableHelper.refreshWithUrlAndParams(
            this,
            url,
            refreshCache,
            showEmptyView,
            requestPostData,
            requestPutData,
            requestBody,
            callback,
            *messageReplacements
        )
    }

    override fun refreshWithURL(
        url: String?,
        refreshCache: Boolean?,
        showEmptyView: Boolean,
        requestPostData: Boolean,
        requestPutData: Boolean,
        callback: Renderable.RenderCallback?,
        vararg messageReplacements: Any?
    ) {
        RenderableHelper.refreshWithUrlFlags(
            this,
            url,
            refreshCache,
            showEmptyView,
            requestPostData,
            requestPutData,
            callback,
            *messageReplacements
        )
    }

    /**
     * The three render overloads also split by arguments: URL only, URL with a POST flag and body,
     * and URL with a POST flag alone.
     */
    override fun render(url: String?, callback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrl(this, url, callback)
    }

    override fun render(
        url: String?,
        requestPostData: Boolean,
        requestBody: JsonObject?,
        callback: Renderable.RenderCallback?
    ) {
        RenderableHelper.renderUrlWithParams(
            this,
            url,
            requestPostData,
            requestBody,
            callback
        )
    }

    override fun render(url: String?, requestPostData: Boolean, callback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrlWithFlag(this, url, requestPostData, callback)
    }

    /**
     * Passes the new data to the helper's emptyHookWithData.
     */
    override fun rerender(renderableData: Any?) {
        RenderableHelper.emptyHookWithData(this, renderableData)
    }

    override fun setAnimateLayoutChanges(animateLayoutChanges: String) {
        ViewAttributes.setLayoutTransition(this, animateLayoutChanges)
    }

    /**
     * Takes a String, so it overloads the platform setBackgroundColor(Int) instead of replacing
     * it; an Int argument still reaches the platform method.
     */
    override fun setBackgroundColor(backgroundColor: String) {
        ViewAttributes.setBackgroundColor(this, backgroundColor)
    }

    override fun setBackgroundResourceName(backgroundDrawableName: String) {
        ViewAttributes.setBackgroundDrawable(this, backgroundDrawableName)
    }

    override fun setClickUrl(clickUrl: String?) {
        RenderableHelper.setClickUrl(this, clickUrl)
    }

    override fun setClickUrlParams(clickUrlParams: String?) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams)
    }

    override fun setCoordinatorBehavior(behavior: String) {
        ViewAttributes.setBehavior(this, behavior)
    }

    override fun setCurrentViewInFocus(currentViewInFocus: com.quaravex.nitro.templates.interfaces.Focusable?) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus)
    }

    /**
     * A null map is handed to the helper as is.
     */
    override fun setData(sectionContents: HashMap<String, Any?>?) {
        DynamicViewContainerHelper.applySectionContents(this, sectionContents)
    }

    override fun setDimenHeight(dimenHeight: String?) {
        ViewAttributes.setHeightDimen(this, dimenHeight)
    }

    override fun setDimenPaddingEnd(dimenPaddingEnd: String) {
        ViewAttributes.setPaddingEndDimen(this, dimenPaddingEnd)
    }

    override fun setDimenPaddingStart(dimenPaddingStart: String) {
        ViewAttributes.setPaddingStartDimen(this, dimenPaddingStart)
    }

    override fun setDimenWidth(dimenWidth: String?) {
        ViewAttributes.setWidthDimen(this, dimenWidth)
    }

    /**
     * Elevation works the same way: this String form sits beside the platform Float setter.
     */
    override fun setElevation(elevation: String) {
        ViewAttributes.setElevation(this, elevation)
    }

    /**
     * The Boolean form and the String form below go to different helper methods.
     */
    override fun setFocusHandlingEnabled(focusHandlingEnabled: Boolean) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled)
    }

    override fun setFocusHandlingEnabled(focusHandlingEnabled: String?) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, focusHandlingEnabled)
    }

    override fun setGradientBackground(gradientBackground: String) {
        ViewAttributes.setGradientBackground(this, gradientBackground)
    }

    override fun setHasBack(hasBack: String?) {
        RenderableHelper.setHasBack(this, hasBack)
    }

    /**
     * Height and width are set from Strings through ViewAttributes; setDimenHeight and
     * setDimenWidth are separate paths to separate helpers.
     */
    override fun setHeight(height: String?) {
        ViewAttributes.setHeight(this, height)
    }

    override fun setInFocus(inFocus: Boolean) {
        RenderableHelper.setInFocus(this, inFocus)
    }

    override fun setJson(json: Any?) {
        RenderableHelper.setJson(this, json)
    }

    /**
     * Boolean and String forms go to different helper methods, setLazyRenderOnEvent and
     * setLazyRenderOnEventFromString.
     */
    override fun setLazyRenderOnEvent(lazyRenderOnEvent: Boolean) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent)
    }

    override fun setLazyRenderOnEvent(lazyRenderOnEvent: String?) {
        RenderableHelper.setLazyRenderOnEventFromString(this, lazyRenderOnEvent)
    }

    override fun setLazyRenderingEnabled(enabled: String?) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, enabled)
    }

    override fun setLazyRenderingEnabled(enabled: Boolean) {
        RenderableHelper.setLazyRenderingEnabled(this, enabled)
    }

    override fun setLocalProvider(localProvider: String?) {
        RenderableHelper.setLocalProvider(this, localProvider)
    }

    override fun setMarginBottom(marginBottom: String) {
        ViewAttributes.setMarginBottom(this, marginBottom)
    }

    /**
     * The left margin is applied as a start margin, and the right margin below as an end margin.
     * In a right-to-left layout they therefore land on the opposite physical sides.
     */
    override fun setMarginLeft(marginLeft: String) {
        ViewAttributes.setMarginStart(this, marginLeft)
    }

    override fun setMarginRight(marginRight: String?) {
        ViewAttributes.setMarginEnd(this, marginRight)
    }

    override fun setMarginTop(marginTop: String) {
        ViewAttributes.setMarginTop(this, marginTop)
    }

    override fun setNavigation(navigation: String?) {
        RenderableHelper.applyNavigation(this, navigation)
    }

    /**
     * A single Int is applied to every side through setPaddingAll; the platform four-argument
     * setPadding stays available.
     */
    override fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }

    override fun setPadding(padding: String) {
        ViewAttributes.setPadding(this, padding)
    }

    override fun setPaddingBottom(paddingBottom: Int) {
        ViewAttributes.setPaddingBottom(this, paddingBottom)
    }

    override fun setPaddingBottom(paddingBottom: String) {
        ViewAttributes.setPaddingBottom(this, paddingBottom)
    }

    /**
     * The Int left and right paddings go to the start and end setters, while their String forms
     * call setPaddingLeft and setPaddingRight.
     */
    override fun setPaddingLeft(paddingLeft: Int) {
        ViewAttributes.setPaddingStart(this, paddingLeft)
    }

    override fun setPaddingLeft(paddingLeft: String) {
        ViewAttributes.setPaddingLeft(this, paddingLeft)
    }

    override fun setPaddingRight(paddingRight: Int) {
        ViewAttributes.setPaddingEnd(this, paddingRight)
    }

    override fun setPaddingRight(paddingRight: String) {
        ViewAttributes.setPaddingRight(this, paddingRight)
    }

    override fun setPaddingTop(paddingTop: Int) {
        ViewAttributes.setPaddingTop(this, paddingTop)
    }

    override fun setPaddingTop(paddingTop: String) {
        ViewAttributes.setPaddingTop(this, paddingTop)
    }

    override fun setQueryParameters(queryParameters: HashMap<String, String>?) {
        RenderableHelper.setQueryParameters(this, queryParameters)
    }

    override fun setQueryValue(queryValue: String?) {
        RenderableHelper.setQueryValue(this, queryValue)
    }

    override fun setReloadProperty(reloadProperty: String?) {
        RenderableHelper.setReloadProperty(this, reloadProperty)
    }

    override fun setRootStructureName(rootStructureName: String?) {
        RenderableHelper.setRootStructureName(this, rootStructureName)
    }

    override fun setScrollFlags(scrollFlags: String) {
        ViewAttributes.setScrollFlags(this, scrollFlags)
    }

    override fun setStructureCustomScheme(structureCustomScheme: String?) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme)
    }

    override fun setStructureId(structureId: String?) {
        RenderableHelper.setStructureId(this, structureId)
    }

    override fun setStructureName(structureName: String?) {
        RenderableHelper.setStructureName(this, structureName)
    }

    /**
     * The String form has its own helper method; the overload below takes any object and uses
     * setStructureQueryParamsFromObject.
     */
    override fun setStructureQueryParams(structureQueryParamsJsonString: String?) {
        RenderableHelper.setStructureQueryParams(
            this,
            structureQueryParamsJsonString
        )
    }

    override fun setStructureQueryParams(structureQueryParams: Any?) {
        RenderableHelper.setStructureQueryParamsFromObject(
            this,
            structureQueryParams
        )
    }

    override fun setTrackingConfig(trackingConfig: String?) {
        RenderableHelper.setTrackingConfig(this, trackingConfig)
    }

    override fun setViewTag(viewTag: String?) {
        RenderableHelper.setViewTag(this, viewTag)
    }

    /**
     * The threshold arrives as a String, while getVisibilityPercentageThreshold reads it back from
     * the helper as an Int.
     */
    override fun setVisibilityPercentageThreshold(visibilityPercentageThreshold: String?) {
        RenderableHelper.setVisibilityPercentageThreshold(
            this,
            visibilityPercentageThreshold
        )
    }

    override fun setWidth(width: String) {
        ViewAttributes.setWidth(this, width)
    }

    /**
     * Shows or hides the empty view through EmptyViewHelper, which also supplies the text for
     * getEmptyViewText.
     */
    override fun showEmptyView(show: Boolean) {
        EmptyViewHelper.updateEmptyView(this, show)
    }
}
