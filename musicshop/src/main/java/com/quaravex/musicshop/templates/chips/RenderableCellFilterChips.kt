/*
 * A horizontally scrolling RecyclerView that shows filter chips inside the dynamic rendering
 * framework. Inflation builds the renderer, a FilterChipAdapter whose selection callback posts a
 * FilterEvent tagged with this view's id, a horizontal LinearLayoutManager and a custom item
 * animator. While the view is attached to the window, and again from activity start to stop, it
 * listens on the event bus, so a CreateFiltersEvent with a matching id and a non-empty list fills
 * the adapter. String attributes store spacing in dp, and onFinishRender turns it into pixels for
 * a single ChipSpacingDecoration. The remaining framework members forward to shared helpers,
 * passing this view.
 */
package com.quaravex.musicshop.templates.chips

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.event.RenderLazyViewsEvent
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.templates.DynamicView
import com.quaravex.nitro.templates.DynamicViewContainerHelper
import com.quaravex.nitro.templates.DynamicViewInfo
import com.quaravex.nitro.templates.RenderableCell
import com.quaravex.nitro.templates.interfaces.Focusable
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.clearItemDecoration
import app.renderutil.EmptyViewHelper
import app.renderutil.RenderableHelper
import app.renderutil.ViewAttributes
import focusutil.FocusHelper
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RenderableCellFilterChips(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), RenderableCell, Refreshable {

    /**
     * Stays null until the first getDynamicViewInfo call and is reused after that.
     */
    private var dynamicViewInfo: DynamicViewInfo? = null
    /**
     * Builds the info from the context on the first call, passing this view as both the second and
     * third argument, then returns the cached instance. The !! assumes getViewInfo gave back a
     * non-null value.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo {
        if (dynamicViewInfo == null) {
            dynamicViewInfo = DynamicViewInfo.getViewInfo(context, this, this)
        }
        return dynamicViewInfo!!
    }

    /**
     * Searches this view and its descendants for the platform empty id. The non-null return type
     * means a match has to exist whenever this is called.
     */
    override fun getEmptyView(): View = findViewById<View>(android.R.id.empty)

    /**
     * Set by createRenderer during onFinishInflate. Calling getRenderDelegate before then throws
     * UninitializedPropertyAccessException, as for any unset lateinit.
     */
    protected lateinit var mRenderDelegate: DynamicRenderer

    override fun getRenderDelegate(): DynamicRenderer = mRenderDelegate

    override fun getRefreshView(): View = this

    override fun showRefreshView(visible: Boolean) {

    }

    /**
     * Spacing values in dp, parsed from attribute strings by the setters below. They stay in dp
     * until onFinishRender; for example, setLeftItemSpace("8") stores 8 and the decoration
     * receives Utils.dpToPx(8). All of them start at 0.
     */
    private var leftItemSpace = 0
    private var topItemSpace = 0
    private var rightItemSpace = 0
    private var bottomItemSpace = 0
    /**
     * Item counts rather than dimensions, so they reach ChipSpacingDecoration without any dp
     * conversion.
     */
    private var skipSpacingStart = 0
    private var skipSpacingEnd = 0
    private var spacingBetween = 0
    /**
     * Names this row on the event bus. It must equal a CreateFiltersEvent's filterId for the
     * filters to be taken, and it is copied into every FilterEvent this row posts. When it is
     * null, only events whose filterId is also null match.
     */
    var id: String? = null

    /**
     * Called only from onFinishInflate; the delegate gets this view and its context.
     */
    private fun createRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    /**
     * Delivered on the main thread, so the adapter can be changed directly. The ids are compared
     * with ==, which is equals and null-aware. For example, with id "genre", an event ("genre",
     * two maps) reaches the adapter, while ("price", …) or ("genre", empty list) does nothing. The
     * cast relies on onFinishInflate having installed a FilterChipAdapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateFiltersEvent(event: CreateFiltersEvent) {
        // The let call only binds the list as it. filters is non-null by type, so the block always
        // runs.
        event.filters.let {
            if (it.isNotEmpty() && event.filterId == this.id) {
                (adapter as FilterChipAdapter).setItemsIfEmpty(it)
            }
        }
    }

    /**
     * Registers on the bus and with the lifecycle owner when the view joins the window.
     * onDetachedFromWindow reverses both, so neither keeps this view after it leaves.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Utils.registerEventBus(this)
        Utils.registerLifecycleObserver(context, this)
    }

    /**
     * Mirrors onAttachedToWindow, so a detached row no longer receives CreateFiltersEvent.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Utils.unregisterEventBus(this)
        Utils.unregisterLifecycleObserver(context, this)
    }

    /**
     * The renderer is created before anything else here, so getRenderDelegate works as soon as
     * inflation ends. The listener is set on the adapter before the adapter is attached to the
     * list.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        createRenderer()
        val chipAdapter = FilterChipAdapter()
        // The callback reads id when a chip is picked, not when the row is inflated. An id
        // assigned after inflation is therefore still used in the posted FilterEvent.
        chipAdapter.setListener(object : OnFilterSelectedListener {
            override fun onFilterSelected(filter: String?) {
                EventBus.getDefault().post(FilterEvent(id, filter))
            }

        })
        adapter = chipAdapter
        // Horizontal orientation, not reversed, so chips run from the start edge in adapter order.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        itemAnimator = RenderableCellFilterChipsAnimator()
    }

    /**
     * clearItemDecoration runs before the add, so each render starts from the cleared decorations
     * instead of stacking another spacing decoration on the ones from earlier renders.
     */
    override fun onFinishRender() {
        clearItemDecoration()
        // Argument order is between, left, top, right, bottom, each converted from dp with
        // Utils.dpToPx, followed by the two skip counts unchanged. A skip count of 1 therefore
        // reaches the decoration as 1, not as pixels.
        addItemDecoration(ChipSpacingDecoration(
            Utils.dpToPx(spacingBetween),
            Utils.dpToPx(leftItemSpace),
            Utils.dpToPx(topItemSpace),
            Utils.dpToPx(rightItemSpace),
            Utils.dpToPx(bottomItemSpace),
            skipSpacingStart,
            skipSpacingEnd))
    }

    /**
     * Starts the child renderables and registers on the bus. onStopActivity undoes both, so a
     * stopped activity's row ignores CreateFiltersEvent until the next start.
     */
    override fun onStartActivity() {
        RenderableHelper.startChildren(this)
        Utils.registerEventBus(this)
    }

    override fun onStopActivity() {
        RenderableHelper.stopChildren(this)
        Utils.unregisterEventBus(this)
    }

    /**
     * Like the other spacing setters, this one parses with toInt. A value such as "8dp" or an
     * empty string throws NumberFormatException, so the attribute must be a plain whole number.
     */
    fun setBottomItemSpace(bottomItemSpace: String) {
        this.bottomItemSpace = bottomItemSpace.toInt()
    }

    /**
     * Turns the attribute string into a Boolean with Utils.parseBooleanOrDefault, passing true as
     * the default, then calls the platform Boolean setter.
     */
    fun setClipToPadding(clipToPadding: String) {
        setClipToPadding(Utils.parseBooleanOrDefault(clipToPadding, true))
    }

    fun setLeftItemSpace(leftItemSpace: String) {
        this.leftItemSpace = leftItemSpace.toInt()
    }

    fun setRightItemSpace(rightItemSpace: String) {
        this.rightItemSpace = rightItemSpace.toInt()
    }

    /**
     * Stores a raw count for the decoration. Like the other setters, it only takes effect on the
     * next onFinishRender.
     */
    fun setSkipSpacingEnd(items: String) {
        skipSpacingEnd = items.toInt()
    }

    fun setSkipSpacingStart(items: String) {
        skipSpacingStart = items.toInt()
    }

    fun setSpacingBetween(spacingBetween: String) {
        this.spacingBetween = spacingBetween.toInt()
    }

    fun setTopItemSpace(topItemSpace: String) {
        this.topItemSpace = topItemSpace.toInt()
    }

    /**
     * The members from here to the end forward to RenderableHelper, ViewAttributes,
     * DynamicViewContainerHelper, EmptyViewHelper or FocusHelper with this view as the target.
     * What they do is decided by those helpers.
     */
    override fun canViewSetNavigation(): Boolean {
        return RenderableHelper.isNotRenderableCell(this)
    }

    override fun deliverFocusToChildren(renderable: Renderable?) {
        RenderableHelper.captureFocusFromChild(this, renderable)
    }

    override fun getAPIManager(): APIManager? = RenderableHelper.getApiManager(this)

    override fun getActivity(rootLayout: View): Activity? {
        return RenderableHelper.findActivity(this, rootLayout)
    }

    override fun getClickUrl(): String? = RenderableHelper.getClickUrl(this)

    override fun getClickUrlParams(): String? = RenderableHelper.getClickUrlParams(this)

    override fun getCurrentViewInFocus(): com.quaravex.nitro.templates.interfaces.Focusable? = RenderableHelper.getCurrentViewInFocus(this)

    override fun getEmptyViewText(): String? = EmptyViewHelper.getNoDataText(this)

    override fun getHasBack(): String? = RenderableHelper.getHasBack(this)

    override fun getJson(): JsonObject? = RenderableHelper.getJson(this)

    override fun getLocalProvider(): String? = RenderableHelper.getLocalProvider(this)

    override fun getQueryValue(): String? = RenderableHelper.getQueryValue(this)

    override fun getReloadProperty(): String? = RenderableHelper.getReloadProperty(this)

    override fun getRootStructureName(): String? = RenderableHelper.getRootStructureName(this)

    override fun getStructureCustomScheme(): String? = RenderableHelper.getStructureCustomScheme(this)

    override fun getStructureId(): String? = RenderableHelper.getStructureId(this)

    override fun getStructureName(): String? = RenderableHelper.getStructureName(this)

    override fun getRenderState(): DynamicRenderer.RenderState? = RenderableHelper.getRenderState(this)

    /**
     * The no-argument overload asks for this view's own tags; the container overload below
     * collects them against the given container.
     */
    override fun getTags(): java.util.ArrayList<String>? {
        return DynamicViewContainerHelper.getTagsOf(this)
    }

    override fun getTags(container: ViewGroup?): java.util.ArrayList<String>? {
        return DynamicViewContainerHelper.collectTags(this, container)
    }

    override fun getTemplateName(): String? = DynamicViewContainerHelper.getContainerName(this)

    override fun getViewByViewTagPath(viewTagPath: String?): View? {
        return RenderableHelper.findViewByTagPath(this, viewTagPath)
    }

    override fun getViewTag(): String? = RenderableHelper.getViewTag(this)

    override fun getViewTagPath(tag: String?): Array<String?>? {
        return RenderableHelper.getViewTagPath(this, tag)
    }

    override fun getViewsByTag(container: ViewGroup?, tag: String?): java.util.ArrayList<DynamicView>? {
        return DynamicViewContainerHelper.findViewsByTag(this, container, tag)
    }

    override fun getVisibilityPercentageThreshold(): Int = RenderableHelper.getVisibilityPercentageThreshold(this)

    override fun isActivityFinished(): Boolean = RenderableHelper.isActivityFinished(this)

    override fun isFocusHandlingEnabled(): Boolean = RenderableHelper.isFocusHandlingEnabledAndVisible(this)

    override fun isInFocus(): Boolean = RenderableHelper.isInFocus(this)

    override fun isLazyRenderOnEvent(): Boolean = RenderableHelper.isLazyRenderOnEvent(this)

    override fun isLazyRenderingEnabled(): Boolean = RenderableHelper.isLazyRenderingEnabled(this)

    /**
     * Lazy rendering is carried out as a structure refresh of this view.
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

    override fun onLostFocus() {
        RenderableHelper.loseFocus(this)
    }

    override fun onNewFocusCaptured(focus: com.quaravex.nitro.templates.interfaces.Focusable?) {
        FocusHelper.onNewFocusCaptured(this, focus)
    }

    override fun onPauseActivity() {
        RenderableHelper.pauseChildren(this)
    }

    override fun onRenderLazyViewsEvent(event: RenderLazyViewsEvent?) {
        RenderableHelper.onRenderLazyViews(this, event)
    }

    override fun onResumeActivity() {
        RenderableHelper.resumeChildren(this)
    }

    /**
     * Each refreshWithURL overload maps to its own helper method depending on which flags it
     * carries. The spread operator passes propsInJson on as separate elements rather than as one
     * array argument.
     */
    override fun refreshWithURL(url: String, appendJson: Boolean?, renderCallback: Renderable.RenderCallback?, vararg propsInJson: Any?) {
        RenderableHelper.refreshWithUrl(this, url, appendJson, renderCallback, *propsInJson)
    }

    override fun refreshWithURL(url: String, appendJson: Boolean?, cs: Boolean, renderCallback: Renderable.RenderCallback?, vararg propsInJson: Any?) {
        RenderableHelper.refreshWithUrlCached(this, url, appendJson, cs, renderCallback, *propsInJson)
    }

    override fun refreshWithURL(url: String, appendJson: Boolean?, cs: Boolean, ros: Boolean, db: Boolean, localJsonData: JsonObject?, renderCallback: Renderable.RenderCallback?, vararg propsInJson: Any?) {
        RenderableHelper.refreshWithUrlAndParams(this, url, appendJson, cs, ros, db, localJsonData, renderCallback, *propsInJson)
    }

    override fun refreshWithURL(url: String, appendJson: Boolean?, cs: Boolean, ros: Boolean, db: Boolean, renderCallback: Renderable.RenderCallback?, vararg propsInJson: Any?) {
        RenderableHelper.refreshWithUrlFlags(this, url, appendJson, cs, ros, db, renderCallback, *propsInJson)
    }

    /**
     * The three render overloads differ in whether they carry appendJson and local JSON, and each
     * maps to a separate helper method.
     */
    override fun render(url: String, renderCallback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrl(this, url, renderCallback)
    }

    override fun render(url: String, appendJson: Boolean, localJsonData: JsonObject?, renderCallback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrlWithParams(this, url, appendJson, localJsonData, renderCallback)
    }

    override fun render(url: String, appendJson: Boolean, renderCallback: Renderable.RenderCallback?) {
        RenderableHelper.renderUrlWithFlag(this, url, appendJson, renderCallback)
    }

    /**
     * The data is handed, together with this view, to RenderableHelper.emptyHookWithData.
     */
    override fun rerender(data: Any?) {
        RenderableHelper.emptyHookWithData(this, data)
    }

    override fun setAnimateLayoutChanges(animateLayoutChanges: String) {
        ViewAttributes.setLayoutTransition(this, animateLayoutChanges)
    }

    /**
     * Takes the color as text and leaves its parsing to ViewAttributes, unlike the platform Int
     * setter.
     */
    override fun setBackgroundColor(color: String) {
        ViewAttributes.setBackgroundColor(this, color)
    }

    override fun setBackgroundResourceName(backgroundResourceName: String) {
        ViewAttributes.setBackgroundDrawable(this, backgroundResourceName)
    }

    override fun setClickUrl(clickUrl: String?) {
        RenderableHelper.setClickUrl(this, clickUrl)
    }

    override fun setClickUrlParams(clickURLParams: String?) {
        RenderableHelper.setClickUrlParams(this, clickURLParams)
    }

    override fun setCollapseMode(collapseMode: String) {
        ViewAttributes.setCollapseMode(this, collapseMode)
    }

    override fun setCoordinatorBehavior(coordinatorBehavior: String) {
        ViewAttributes.setBehavior(this, coordinatorBehavior)
    }

    override fun setCurrentViewInFocus(currentViewInFocus: com.quaravex.nitro.templates.interfaces.Focusable?) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus)
    }

    /**
     * Applies the section contents in json to this container through DynamicViewContainerHelper.
     */
    override fun setData(json: HashMap<String?, Any?>?) {
        DynamicViewContainerHelper.applySectionContents(this, json)
    }

    override fun setDimenHeight(height: String?) {
        ViewAttributes.setHeightDimen(this, height)
    }

    override fun setDimenPaddingEnd(margin: String) {
        ViewAttributes.setPaddingEndDimen(this, margin)
    }

    override fun setDimenPaddingStart(margin: String) {
        ViewAttributes.setPaddingStartDimen(this, margin)
    }

    override fun setDimenWidth(width: String?) {
        ViewAttributes.setWidthDimen(this, width)
    }

    override fun setElevation(elevation: String) {
        ViewAttributes.setElevation(this, elevation)
    }

    override fun setFocusHandlingEnabled(enabled: String?) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, enabled)
    }

    override fun setFocusHandlingEnabled(enabled: Boolean) {
        RenderableHelper.setFocusHandlingEnabled(this, enabled)
    }

    override fun setGradientBackground(gradientName: String) {
        ViewAttributes.setGradientBackground(this, gradientName)
    }

    override fun setHasBack(hasBack: String?) {
        RenderableHelper.setHasBack(this, hasBack)
    }

    override fun setHeight(height: String?) {
        ViewAttributes.setHeight(this, height)
    }

    override fun setInFocus(inFocus: Boolean) {
        RenderableHelper.setInFocus(this, inFocus)
    }

    override fun setJson(jsn: Any?) {
        RenderableHelper.setJson(this, jsn)
    }

    override fun setLazyRenderOnEvent(lazyRenderOnEvent: String?) {
        RenderableHelper.setLazyRenderOnEventFromString(this, lazyRenderOnEvent)
    }

    override fun setLazyRenderOnEvent(lazyRenderOnEvent: Boolean) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent)
    }

    override fun setLazyRenderingEnabled(lazyRenderingEnabled: String?) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, lazyRenderingEnabled)
    }

    override fun setLazyRenderingEnabled(lazyRenderingEnabled: Boolean) {
        RenderableHelper.setLazyRenderingEnabled(this, lazyRenderingEnabled)
    }

    override fun setLocalProvider(localProvider: String?) {
        RenderableHelper.setLocalProvider(this, localProvider)
    }

    override fun setMarginBottom(margin: String) {
        ViewAttributes.setMarginBottom(this, margin)
    }

    /**
     * Left and right margins map to start and end margins, so they follow the layout direction.
     */
    override fun setMarginLeft(margin: String) {
        ViewAttributes.setMarginStart(this, margin)
    }

    override fun setMarginRight(margin: String?) {
        ViewAttributes.setMarginEnd(this, margin)
    }

    override fun setMarginTop(margin: String) {
        ViewAttributes.setMarginTop(this, margin)
    }

    override fun setNavigation(navigation: String?) {
        RenderableHelper.applyNavigation(this, navigation)
    }

    /**
     * This Int overload applies one value to all sides; the String overload below leaves the
     * parsing to ViewAttributes.
     */
    override fun setPadding(padding: Int) {
        ViewAttributes.setPaddingAll(this, padding)
    }

    override fun setPadding(padding: String) {
        ViewAttributes.setPadding(this, padding)
    }

    override fun setPaddingBottom(margin: Int) {
        ViewAttributes.setPaddingBottom(this, margin)
    }

    override fun setPaddingBottom(paddingBottom: String) {
        ViewAttributes.setPaddingBottom(this, paddingBottom)
    }

    /**
     * The Int overload maps left to start padding, while the String overload below calls
     * setPaddingLeft. Only the Int form follows the layout direction.
     */
    override fun setPaddingLeft(margin: Int) {
        ViewAttributes.setPaddingStart(this, margin)
    }

    override fun setPaddingLeft(paddingLeft: String) {
        ViewAttributes.setPaddingLeft(this, paddingLeft)
    }

    /**
     * As with left, the Int overload maps right to end padding, while the String overload calls
     * setPaddingRight.
     */
    override fun setPaddingRight(margin: Int) {
        ViewAttributes.setPaddingEnd(this, margin)
    }

    override fun setPaddingRight(paddingRight: String) {
        ViewAttributes.setPaddingRight(this, paddingRight)
    }

    override fun setPaddingTop(margin: Int) {
        ViewAttributes.setPaddingTop(this, margin)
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
     * Object and String overloads reach different helper methods, so the argument's static type
     * picks the path.
     */
    override fun setStructureQueryParams(structureQueryParams: Any?) {
        RenderableHelper.setStructureQueryParamsFromObject(this, structureQueryParams)
    }

    override fun setStructureQueryParams(structureQueryParams: String?) {
        RenderableHelper.setStructureQueryParams(this, structureQueryParams)
    }

    override fun setTrackingConfig(trackingConfig: String?) {
        RenderableHelper.setTrackingConfig(this, trackingConfig)
    }

    override fun setViewTag(viewTag: String?) {
        RenderableHelper.setViewTag(this, viewTag)
    }

    /**
     * The threshold arrives as text, and RenderableHelper handles its parsing.
     */
    override fun setVisibilityPercentageThreshold(value: String?) {
        RenderableHelper.setVisibilityPercentageThreshold(this, value)
    }

    override fun setWidth(width: String) {
        ViewAttributes.setWidth(this, width)
    }

    /**
     * Shows or hides the empty state through EmptyViewHelper rather than toggling getEmptyView
     * directly.
     */
    override fun showEmptyView(visible: Boolean) {
        EmptyViewHelper.updateEmptyView(this, visible)
    }

}
