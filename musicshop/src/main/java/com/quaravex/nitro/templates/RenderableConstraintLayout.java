/*
 * A ConstraintLayout that can be driven by the dynamic rendering system, with nearly every
 * interface method passing this view to a static helper in RenderableHelper,
 * DynamicViewContainerHelper, ViewAttributes, EmptyViewHelper or FocusHelper. Calls arrive from
 * the Renderable, Refreshable and DynamicViewContainer contracts, and the helper receives this
 * layout as the target, so one helper can serve many layout types. The view holds only two fields:
 * the render delegate and a lazily built DynamicViewInfo. When inflated from XML, the delegate is
 * created in onFinishInflate once the children are attached. A view built only in code must call
 * initDynamicRenderer before anything reads getRenderDelegate.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;

import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;
import focusutil.FocusHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layout whose Renderable, Refreshable and container behaviour is almost entirely forwarded to the
 * render helpers with this as the target. Apart from the delegate and view info, the state for
 * these properties is not held in fields here.
 */
public class RenderableConstraintLayout extends ConstraintLayout implements Renderable, Refreshable, DynamicViewContainer
{
    /**
     * Stays null until onFinishInflate, and is never set in the layout editor. Views built only
     * through a constructor keep it null unless initDynamicRenderer is called.
     */
    protected DynamicRenderer mRenderDelegate = null;
    /**
     * Null until the first getDynamicViewInfo call. That getter is the only place it is assigned,
     * so read it through the getter rather than directly.
     */
    private DynamicViewInfo mDynamicViewInfo;

    @Override
    public DynamicRenderer getRenderDelegate()
    {
        // Callers must handle null here: before inflation finishes, in the layout editor, or for a
        // code-built view that never called initDynamicRenderer.
        return mRenderDelegate;
    }

    @Override
    public View getEmptyView()
    {
        // Searches this view and its descendants. Returns null when no view carries
        // android.R.id.empty.
        return this.findViewById(android.R.id.empty);
    }

    @Override
    public DynamicViewInfo getDynamicViewInfo()
    {
        // Built on the first request and then reused for the life of this view. It is never
        // rebuilt, even if the data it was built from changes.
        if(mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(this.getContext(), this, this);
        }
        return mDynamicViewInfo;
    }

    /**
     * Each call replaces any existing delegate with a new one bound to this view.
     */
    public void initDynamicRenderer()
    {
        //Initialise the render delegate
        this.mRenderDelegate = new DynamicRenderer(this, this.getContext());
    }

    /**
     * Instantiate the render delegate unless shown in the layout editor
     */
    @Override
    protected void onFinishInflate() {
        // This runs only for XML inflation, after the children are attached. Views created in code
        // never get this callback.
        super.onFinishInflate();
        // The layout editor preview skips the renderer, so getRenderDelegate returns null there.
        if(!isInEditMode()) {
            // Creating the delegate after super.onFinishInflate means the children are already
            // attached when the DynamicRenderer is built with this view.
            initDynamicRenderer();
        }
    }

    /**
     * None of the three constructors creates the render delegate. Only onFinishInflate or an
     * explicit initDynamicRenderer call does that.
     */
    public RenderableConstraintLayout(Context context) {
        super(context);
        _init();
    }

    public RenderableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {

    }

    @Override
    public boolean canViewSetNavigation() {
        // Navigation may be set only when this view is not acting as a renderable cell.
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable renderable) {
        // Hands both this container and the given renderable to the helper, so the helper can see
        // which child is involved.
        RenderableHelper.captureFocusFromChild(this, renderable);
    }

    @Override
    public View getViewByViewTagPath(String path) {
        // The path is resolved by the helper starting from this layout. getViewTagPath below
        // splits a path in the same helper.
        return RenderableHelper.findViewByTagPath(this, path);
    }

    @Override
    public String[] getViewTagPath(String viewTagPath) {
        return RenderableHelper.getViewTagPath(this, viewTagPath);
    }

    @Override
    public Activity getActivity(View view) {
        // Both this layout and the given view are passed, so the helper can look up the Activity
        // from either one.
        return RenderableHelper.findActivity(this, view);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public ArrayList getViewsByTag(ViewGroup viewGroup, String tag) {
        // The helper gets this container and the separate group to search, so the search is not
        // fixed to this layout's own children.
        return DynamicViewContainerHelper.findViewsByTag(this, viewGroup, tag);
    }

    @Override
    public ArrayList getTags() {
        // The no-argument form asks the helper for this container's tags, while the overload below
        // collects them from a given group through a different helper method.
        return DynamicViewContainerHelper.getTagsOf(this);
    }

    @Override
    public ArrayList getTags(ViewGroup viewGroup) {
        return DynamicViewContainerHelper.collectTags(this, viewGroup);
    }

    @Override
    public String getClickUrl() {
        // The click URL, reload property, query, structure and provider getter and setter pairs
        // that follow all key their value by this view inside RenderableHelper. A value set here
        // is read back only through the matching helper getter.
        return RenderableHelper.getClickUrl(this);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    @Override
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty(this, reloadProperty);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    @Override
    public void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue(this, queryValue);
    }

    @Override
    public HashMap getQueryParameters() {
        // The setter takes a typed String-to-String map, but the getter returns a raw HashMap, so
        // callers reading it must cast the entries themselves.
        return RenderableHelper.getQueryParameters(this);
    }

    @Override
    public void setQueryParameters(HashMap<String, String> queryParameters) {
        RenderableHelper.setQueryParameters(this, queryParameters);
    }

    @Override
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    @Override
    public void setRootStructureName(String rootStructureName) {
        RenderableHelper.setRootStructureName(this, rootStructureName);
    }

    @Override
    public String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    @Override
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    @Override
    public void setStructureCustomScheme(String scheme) {
        RenderableHelper.setStructureCustomScheme(this, scheme);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    @Override
    public void setLocalProvider(String localProvider) {
        RenderableHelper.setLocalProvider(this, localProvider);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        // The render state is read through the helper, not straight from mRenderDelegate.
        return RenderableHelper.getRenderState(this);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    /**
     * Accepted as a string but read back as an int through getVisibilityPercentageThreshold.
     * Conversion happens in the helper.
     */
    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold(this, visibilityPercentageThreshold);
    }

    @Override
    public boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override
    public void onCapturedFocus() {
        // onCapturedFocus and onLostFocus route to gainFocus and loseFocus. setInFocus below sets
        // the flag through its own helper method.
        RenderableHelper.gainFocus(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable structureToCaptureFocus) {
        // Unlike the other focus methods, this one goes through FocusHelper rather than
        // RenderableHelper.
        FocusHelper.onNewFocusCaptured(this, structureToCaptureFocus);
    }

    @Override
    public void setInFocus(boolean inFocus) {
        RenderableHelper.setInFocus(this, inFocus);
    }

    @Override
    public boolean isFocusHandlingEnabled() {
        // Reports enabled-and-visible, so a hidden view returns false even when focus handling is
        // switched on.
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    /**
     * The boolean form of the flag, set directly without parsing.
     */
    @Override
    public void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled);
    }

    /**
     * The string form of the flag. Parsing is done by the helper.
     */
    @Override
    public void setFocusHandlingEnabled(String focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, focusHandlingEnabled);
    }

    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable currentViewInFocus) {
        // The current focused child is stored per container by the helper and returned by
        // getCurrentViewInFocus below.
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    @Override
    public com.quaravex.nitro.templates.interfaces.Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    public String getTemplateName() {
        // The template name is taken from the container helper, not from the structure name
        // setters above.
        return DynamicViewContainerHelper.getContainerName(this);
    }

    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    @Override
    public void setStructureId(String structureId) {
        RenderableHelper.setStructureId(this, structureId);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public HashMap getTrackingConfig() {
        // The config is given as a String but read back as a HashMap. The helper does the
        // conversion between the two forms.
        return RenderableHelper.getTrackingConfig(this);
    }

    @Override
    public void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig(this, trackingConfig);
    }

    /**
     * Lifecycle callbacks are passed on to the children through the helper.
     */
    @Override
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onFinishRender() {
        // Both render hooks forward to helper methods, one without data and rerender with the
        // object it receives.
        RenderableHelper.emptyRenderHook(this);
    }

    @Override
    public void rerender(Object o) {
        RenderableHelper.emptyHookWithData(this, o);
    }

    @Override
    public void onResumeActivity() {
        // Resume, start, stop and pause each map to a helper method of the same kind, applied to
        // the children.
        RenderableHelper.resumeChildren(this);
    }

    @Override
    public void onStartActivity() {
        RenderableHelper.startChildren(this);
    }

    @Override
    public void onStopActivity() {
        RenderableHelper.stopChildren(this);
    }

    @Override
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override
    public boolean isActivityFinished() {
        // The answer comes from the helper and reflects the Activity behind this view, not the
        // view itself.
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public void setLazyRenderingEnabled(String lazyRenderingEnabled) {
        // The String and boolean overloads of the two lazy flags use separate helper entry points.
        // The String forms are parsed by the helper.
        RenderableHelper.setLazyRenderingEnabledFromString(this, lazyRenderingEnabled);
    }

    @Override
    public void setLazyRenderingEnabled(boolean enabled) {
        RenderableHelper.setLazyRenderingEnabled(this, enabled);
    }

    @Override
    public void setLazyRenderOnEvent(String lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEventFromString(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderOnEvent(boolean enabled) {
        RenderableHelper.setLazyRenderOnEvent(this, enabled);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    /**
     * Lazy rendering refreshes the whole structure, not just this view.
     */
    @Override
    public void lazyRender() {
        // This goes through the same structure refresh used for other refreshes, so a lazy view's
        // content is loaded as part of its structure.
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        // Reacts to a RenderLazyViewsEvent and lets the helper decide whether this view should
        // render now.
        RenderableHelper.onRenderLazyViews(this, event);
    }

    /**
     * The refreshWithURL overloads each route to a separate helper entry point. Fewer arguments
     * leave the omitted flags to that helper.
     */
    @Override
    public void refreshWithURL(String structureURL, Boolean refreshViewAndShowLoader, boolean clearCache, boolean keepState, boolean showLoader, com.google.gson.JsonObject params, RenderCallback callback, Object... arguments) {
        // refreshViewAndShowLoader is a boxed Boolean and may be null, unlike the primitive flags.
        // It is passed on unchanged, so handling null is up to the helper.
        RenderableHelper.refreshWithUrlAndParams(this, structureURL, refreshViewAndShowLoader, clearCache, keepState, showLoader, params, callback, arguments);
    }

    @Override
    public void refreshWithURL(String structureURL, Boolean refreshViewAndShowLoader, boolean clearCache, boolean keepState, boolean showLoader, RenderCallback renderCallback, Object... arguments) {
        RenderableHelper.refreshWithUrlFlags(this, structureURL, refreshViewAndShowLoader, clearCache, keepState, showLoader, renderCallback, arguments);
    }

    @Override
    public void refreshWithURL(String structureURL, Boolean refreshViewAndShowLoader, boolean clearCache, RenderCallback renderCallback, Object... arguments) {
        RenderableHelper.refreshWithUrlCached(this, structureURL, refreshViewAndShowLoader, clearCache, renderCallback, arguments);
    }

    @Override
    public void refreshWithURL(String structureURL, Boolean refreshViewAndShowLoader, RenderCallback renderCallback, Object... arguments) {
        RenderableHelper.refreshWithUrl(this, structureURL, refreshViewAndShowLoader, renderCallback, arguments);
    }

    /**
     * The render overloads likewise map one-to-one onto helper entry points, with or without
     * params and the refresh flag.
     */
    @Override
    public void render(String structureURL, boolean shouldRefresh, com.google.gson.JsonObject params, RenderCallback renderCallback) {
        RenderableHelper.renderUrlWithParams(this, structureURL, shouldRefresh, params, renderCallback);
    }

    @Override
    public void render(String structureURL, boolean shouldRefresh, RenderCallback renderCallback) {
        RenderableHelper.renderUrlWithFlag(this, structureURL, shouldRefresh, renderCallback);
    }

    @Override
    public void render(String structureURL, RenderCallback renderCallback) {
        RenderableHelper.renderUrl(this, structureURL, renderCallback);
    }

    @Override
    public String getEmptyViewText() {
        // The text for the empty state comes from EmptyViewHelper. It is separate from the view
        // that getEmptyView finds by android.R.id.empty.
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public void showRefreshView(boolean refreshView) {

    }

    /**
     * The refresh view is the layout itself.
     */
    @Override
    public View getRefreshView() {
        return this;
    }

    @Override
    public void showEmptyView(boolean showEmptyView) {
        // Showing or hiding the empty state is left to EmptyViewHelper with this layout as the
        // container.
        EmptyViewHelper.updateEmptyView(this, showEmptyView);
    }

    @Override
    public com.google.gson.JsonObject getJson()
    {
        // setJson accepts any Object while this returns a JsonObject, so any conversion happens in
        // the helper.
        return RenderableHelper.getJson(this);
    }

    @Override
    public void setElevation(String elevation) {
        // Elevation and gradient colours arrive as strings and are parsed by ViewAttributes before
        // being applied to this view.
        ViewAttributes.setElevation(this, elevation);
    }

    @Override
    public void setGradientBackground(String colors) {
        ViewAttributes.setGradientBackground(this, colors);
    }

    @Override
    public void setJson(Object data)
    {
        RenderableHelper.setJson(this, data);
    }

    /**
     * The String overload, separate from View.setBackgroundColor(int), which keeps its platform
     * behaviour.
     */
    @Override public void setBackgroundColor(String color) { ViewAttributes.setBackgroundColor(this, color); }

    @Override
    public void setBackgroundResourceName(String resourceName)
    {
        // The background is set by resource name. ViewAttributes resolves that name to a drawable.
        ViewAttributes.setBackgroundDrawable(this, resourceName);
    }

    /**
     * Applies the map's section contents. RenderableEmptyCategoryView overrides this and adds
     * button handling.
     */
    @Override
    public void setData(HashMap<String, Object> map) {
        DynamicViewContainerHelper.applySectionContents(this, map);
    }

    /**
     * Each of these String setters is a single call to ViewAttributes or RenderableHelper. Width
     * and height also have dimen-resource forms below.
     */
    @Override public void setWidth(String width) { ViewAttributes.setWidth(this, width); }
    @Override public void setHeight(String height) { ViewAttributes.setHeight(this, height); }
    @Override public void setNavigation(String navigation) { RenderableHelper.applyNavigation(this, navigation);}
    @Override public void setCoordinatorBehavior(String config) {ViewAttributes.setBehavior(this, config); }
    @Override public void setAnimateLayoutChanges(String config) { ViewAttributes.setLayoutTransition(this, config);}
    @Override public void setCollapseMode(String collapse) { ViewAttributes.setCollapseMode(this, collapse); }
    @Override public void setScrollFlags(String flags) { ViewAttributes.setScrollFlags(this, flags);}
    @Override public void setDimenWidth(String dimen) { ViewAttributes.setWidthDimen(this, dimen);}
    @Override public void setDimenHeight(String dimen) { ViewAttributes.setHeightDimen(this, dimen);}

    @Override
    public void setPadding(String padding) {
        // The String form is parsed by ViewAttributes. The int overload below applies one value
        // through setPaddingAll.
        ViewAttributes.setPadding(this, padding);
    }

    /**
     * Single-value overload, distinct from View.setPadding(int, int, int, int).
     */
    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setDimenPaddingEnd(String dimen) { ViewAttributes.setPaddingEndDimen(this, dimen);}

    @Override
    public void setDimenPaddingStart(String dimen) { ViewAttributes.setPaddingStartDimen(this, dimen); }

    @Override
    public void setPaddingLeft(String padding) {
        // The String form uses left, but the int form below uses start. In a right-to-left layout,
        // start is the right side, so the two overloads can pad different edges.
        ViewAttributes.setPaddingLeft(this, padding);
    }

    @Override
    public void setPaddingLeft(int padding) {
        // Example: in a right-to-left locale setPaddingLeft(8) pads the right edge, because the
        // helper sets start padding.
        ViewAttributes.setPaddingStart(this, padding);
    }

    @Override
    public void setPaddingRight(String padding) {
        ViewAttributes.setPaddingRight(this, padding);
    }

    @Override
    public void setPaddingRight(int padding) {
        // Like setPaddingLeft, the int form maps to end while the String form maps to right.
        ViewAttributes.setPaddingEnd(this, padding);
    }

    @Override
    public void setPaddingTop(String padding) {
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setPaddingTop(int padding) {
        // Top and bottom have no start or end variant, so the String and int forms share one
        // helper name through overloading.
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setPaddingBottom(String padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    @Override
    public void setPaddingBottom(int padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    @Override
    public void setMarginRight(String margin) { ViewAttributes.setMarginEnd(this, margin); }

    @Override
    public void setMarginLeft(String margin) {
        ViewAttributes.setMarginStart(this, margin);
    }

    @Override
    public void setMarginTop(String margin) {
        ViewAttributes.setMarginTop(this, margin);
    }

    @Override
    public void setMarginBottom(String margin) {
        ViewAttributes.setMarginBottom(this, margin);
    }

    @Override
    public void setStructureQueryParams(String query)
    {
        // The query can be set from a String or from any Object. The two forms use separate helper
        // parsers and are read back as a HashMap by getStructureQueryParams.
        RenderableHelper.setStructureQueryParams(this, query);
    }

    @Override
    public void setStructureQueryParams(Object data)
    {
        RenderableHelper.setStructureQueryParamsFromObject(this, data);
    }

    @Override
    public HashMap getStructureQueryParams()
    {
        return RenderableHelper.getStructureQueryParams(this);
    }
}
