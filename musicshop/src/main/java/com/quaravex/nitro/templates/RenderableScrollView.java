/*
 * Renders structure JSON inside a vertical NestedScrollView. setJson splits off any substructure
 * for the scrollviewContent child, gives the remainder to a DynamicRenderer, and then asks both to
 * render under the stored root structure name. The renderer exists only after onFinishInflate or
 * an explicit initDynamicRenderer call. The name stays empty unless render(String, RenderCallback)
 * or setRootStructureName runs before setJson. String-valued setters turn attribute text from
 * structure data into view settings, and one of them scales padding by screen diagonal. Nearly
 * every remaining interface method passes this view to RenderableHelper, ViewAttributes,
 * DynamicViewContainerHelper, EmptyViewHelper or FocusHelper.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonObject;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.Utils;

import focusutil.FocusHelper;
import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * NestedScrollView that renders structure JSON. It passes any "substructure" to its
 * R.id.scrollviewContent child and the rest to its own DynamicRenderer. Most interface methods
 * just forward this view to static helpers.
 */
public class RenderableScrollView extends NestedScrollView implements Renderable, Refreshable, DynamicViewContainer
{

    /**
     * Screen diagonal, in whole inches, at which setHorizontalScaleablePadding applies the given
     * padding unchanged.
     */
    private static final int SMALLEST_SCREEN_SIZE = 3;
    /**
     * Cache for getDynamicViewInfo. It is null until that method first runs, and nothing in this
     * class clears it afterwards.
     */
    private DynamicViewInfo mDynamicViewInfo;

    /**
     * Null until initDynamicRenderer runs. setJson calls methods on it without a null check, so it
     * must be created before any JSON arrives.
     */
    protected DynamicRenderer mRenderDelegate = null;
    /**
     * Written by setRootStructureName, and so by render(String, RenderCallback). setJson passes it
     * to both renders, while getRootStructureName reads through RenderableHelper instead of this
     * field.
     */
    protected String rootStructureName = "";

    /**
     * Nested scrolling default. onFinishInflate applies it, and it is the fallback when a string
     * value does not parse.
     */
    private boolean mNestedScrollEnabled = false;
    
    /**
     * No constructor creates mRenderDelegate. A view built in code has a null getRenderDelegate(),
     * and setJson fails, until initDynamicRenderer is called.
     */
    public RenderableScrollView(Context context) {
        super(context);
        // _init has an empty body, so each constructor sets nothing beyond the NestedScrollView
        // constructor and the field initializers.
        _init();
    }

    @Override
    public DynamicViewInfo getDynamicViewInfo()
    {
        // Built on first use and then reused for the life of the view.
        if(mDynamicViewInfo == null)
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this, this);
        return mDynamicViewInfo;
    }

    @Override
    public View getEmptyView() {
        // Searches this view and its descendants, and returns null when none has
        // android.R.id.empty.
        return findViewById(android.R.id.empty);
    }

    /**
     * Unlike getDynamicViewInfo, this getter does no lazy creation and returns null before
     * initDynamicRenderer has run.
     */
    @Override
    public DynamicRenderer getRenderDelegate()
    {
        return mRenderDelegate;
    }

    public void initDynamicRenderer()
    {
        // Each call swaps in a new renderer, so anything set on the previous one no longer applies
        // to this view.
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The renderer is created only after the XML children exist. Nested scrolling is then set
        // to mNestedScrollEnabled (false), which replaces any value set during construction.
        initDynamicRenderer();
        setNestedScrollingEnabled(mNestedScrollEnabled);
    }

    @Override
    public void render(String rootStructureName, final RenderCallback callback)
    {
        // Only records the name that setJson later renders with. The callback is not used here.
        setRootStructureName(rootStructureName);
    }

    /**
     * String overload of View.setClipToPadding(boolean) for attribute text from structure data.
     * true is the default handed to Utils.parseBooleanOrDefault.
     */
    public void setClipToPadding(String clipToPaddingStringValue)
    {
        setClipToPadding(Utils.parseBooleanOrDefault(clipToPaddingStringValue, true));
    }

    /**
     * Uses this class's int overloads of setPaddingLeft and setPaddingRight, which route to
     * ViewAttributes.setPaddingStart and setPaddingEnd rather than to View padding setters. Top
     * and bottom padding are not touched.
     */
    public void setHorizontalScaleablePadding(String paddingDpStringValue) {
        // The diagonal is truncated to whole inches before scaling.
        final int smallestScreenDimenSizeInch = (int) Utils.getScreenDiagonalInches();
        // Throws NumberFormatException unless the value is a plain integer string.
        final int padding = Integer.valueOf(paddingDpStringValue);
        // Equals padding * (1 + inches - 3). Example: padding 8 on a 5.7-inch screen gives 8 + (5
        // - 3) * 8 = 24. At 2 inches it gives 0, and below that it is negative.
        final int scaledPadding = padding + ((smallestScreenDimenSizeInch - SMALLEST_SCREEN_SIZE) * padding);

        // Both sides receive the same scaled value.
        setPaddingLeft(scaledPadding);
        setPaddingRight(scaledPadding);
    }

    @Override
    public void setJson(Object json) {
        // json must be a JsonObject, otherwise this throws ClassCastException.
        JsonObject jsonData = (JsonObject) json;
        // The content child receives only the substructure, wrapped in a new object under the same
        // key. Removing it afterwards changes the object passed in, so this view's own renderer
        // never sees the substructure.
        if (jsonData.has("substructure")) {
            // handle substructure on scroll content
            JsonObject scrollContentData = Utils.createJsonObject("substructure",
                    Utils.getJsonElementByPath(jsonData, "substructure"));
            ((Renderable) findViewById(R.id.scrollviewContent)).setJson(scrollContentData);
            // The removal runs after the content child's setJson, so the child already holds its
            // own wrapped copy when the caller's object loses the key.
            jsonData.remove("substructure");
        }
        // Both renders use rootStructureName as last stored by render(String, RenderCallback). It
        // stays empty until that is called.
        getRenderDelegate().setJson(jsonData);
        // The delegate renders before the content child does, and neither render is given a
        // callback.
        getRenderDelegate().render(rootStructureName, null);
        ((Renderable) findViewById(R.id.scrollviewContent)).render(rootStructureName, null);
    }

    public void setNestedScrollingEnabled(String isEnabled) {
        // A value that does not parse falls back to mNestedScrollEnabled, which is false.
        super.setNestedScrollingEnabled(Utils.parseBooleanOrDefault(isEnabled, mNestedScrollEnabled));
    }

    /**
     * Stores only the local field. Nothing here triggers a render, so the new name takes effect on
     * the next setJson.
     */
    @Override
    public void setRootStructureName(String name) {
        rootStructureName = name;
    }

    /**
     * String overload of View.setVerticalScrollBarEnabled(boolean). true is the default passed to
     * Utils.parseBooleanOrDefault.
     */
    public void setVerticalScrollBarEnabled(String enabledStringValue)
    {
        setVerticalScrollBarEnabled(Utils.parseBooleanOrDefault(enabledStringValue, true));
    }

    /**
     * Two-argument form used by layout inflation. For views built this way, onFinishInflate later
     * creates the renderer.
     */
    public RenderableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    /**
     * Passes defStyle through to NestedScrollView as the default style attribute. As with the
     * other constructors, no renderer is created here.
     */
    public RenderableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    /**
     * Called last by every constructor. The body is empty, so subclasses and callers cannot rely
     * on it for any setup.
     */
    private void _init() {
        
    }

    @Override
    public boolean canViewSetNavigation() {
        // Answers with RenderableHelper.isNotRenderableCell for this view, so the result depends
        // on state held outside this class.
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable currentViewInFocus) {
        RenderableHelper.captureFocusFromChild(this, currentViewInFocus);
    }

    /**
     * From here on, getters read per-view state through a helper keyed by this view. The only
     * fields this class declares are mDynamicViewInfo, mRenderDelegate, rootStructureName and
     * mNestedScrollEnabled.
     */
    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public Activity getActivity(View v) {
        return RenderableHelper.findActivity(this, v);
    }

    @Override
    public String getClickUrl() {
        return RenderableHelper.getClickUrl(this);
    }

    @Override
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    @Override
    public com.quaravex.nitro.templates.interfaces.Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    public String getEmptyViewText() {
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    @Override
    public JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    @Override
    public HashMap getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    /**
     * Returns the scroll view itself, so refresh handling outside this class acts on this view
     * rather than on a separate indicator.
     */
    @Override
    public View getRefreshView() {
        return this;
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    /**
     * Reads through RenderableHelper and not from the rootStructureName field that
     * setRootStructureName writes and setJson uses.
     */
    @Override
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    @Override
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    @Override
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    @Override
    public String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    @Override
    public HashMap getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    /**
     * The two getTags overloads reach different helper methods. getTagsOf receives only this view,
     * while collectTags also receives the caller's target group.
     */
    @Override
    public ArrayList getTags() {
        return DynamicViewContainerHelper.getTagsOf(this);
    }

    @Override
    public ArrayList getTags(ViewGroup target) {
        return DynamicViewContainerHelper.collectTags(this, target);
    }

    @Override
    public String getTemplateName() {
        return DynamicViewContainerHelper.getContainerName(this);
    }

    @Override
    public HashMap getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    @Override
    public View getViewByViewTagPath(String name) {
        return RenderableHelper.findViewByTagPath(this, name);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public String[] getViewTagPath(String stopNodeName) {
        return RenderableHelper.getViewTagPath(this, stopNodeName);
    }

    @Override
    public ArrayList getViewsByTag(ViewGroup target, String name) {
        return DynamicViewContainerHelper.findViewsByTag(this, target, name);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    /**
     * Calls isFocusHandlingEnabledAndVisible, a different helper method from those used by the
     * setFocusHandlingEnabled overloads further down.
     */
    @Override
    public boolean isFocusHandlingEnabled() {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    @Override
    public boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    /**
     * Delegates to RenderableHelper.refreshStructure, not to setJson or to any render overload in
     * this class.
     */
    @Override
    public void lazyRender() {
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    /**
     * The destroy, pause, resume, start and stop hooks each pass this view to a RenderableHelper
     * method named for its children. This class keeps no lifecycle state of its own.
     */
    @Override
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    /**
     * The only focus callback routed to FocusHelper. Focus delivery, capture, loss and the
     * current-focus getter and setter all go through RenderableHelper.
     */
    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable focusedChild) {
        FocusHelper.onNewFocusCaptured(this, focusedChild);
    }

    @Override
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    @Override
    public void onResumeActivity() {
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

    /**
     * The four refreshWithURL overloads differ only in the optional flags and query contents they
     * carry. Each maps to its own RenderableHelper method and passes customParams on as the
     * varargs array.
     */
    @Override
    public void refreshWithURL(String url, Boolean cachedHandledByServer, RenderCallback callback, Object... customParams) {
        RenderableHelper.refreshWithUrl(this, url, cachedHandledByServer, callback, customParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean cachedHandledByServer, boolean ignoreCacheForInitialLoad, RenderCallback callback, Object... customParams) {
        RenderableHelper.refreshWithUrlCached(this, url, cachedHandledByServer, ignoreCacheForInitialLoad, callback, customParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean cachedHandledByServer, boolean ignoreCacheForInitialLoad, boolean reset, boolean smoothScroll, JsonObject contentsWithQueryParams, RenderCallback callback, Object... customParams) {
        RenderableHelper.refreshWithUrlAndParams(this, url, cachedHandledByServer, ignoreCacheForInitialLoad, reset, smoothScroll, contentsWithQueryParams, callback, customParams);
    }

    @Override
    public void refreshWithURL(String url, Boolean cachedHandledByServer, boolean ignoreCacheForInitialLoad, boolean reset, boolean smoothScroll, RenderCallback callback, Object... customParams) {
        RenderableHelper.refreshWithUrlFlags(this, url, cachedHandledByServer, ignoreCacheForInitialLoad, reset, smoothScroll, callback, customParams);
    }

    /**
     * These URL-based render overloads go through RenderableHelper, unlike render(String,
     * RenderCallback), which only stores a name and ignores its callback.
     */
    @Override
    public void render(String structureUrl, boolean isCachedResponse, JsonObject contentsWithQueryParams, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, structureUrl, isCachedResponse, contentsWithQueryParams, callback);
    }

    @Override
    public void render(String structureUrl, boolean isCachedResponse, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, structureUrl, isCachedResponse, callback);
    }

    /**
     * Event data goes to a RenderableHelper hook. The renderer and setJson are not involved here.
     */
    @Override
    public void rerender(Object eventData) {
        RenderableHelper.emptyHookWithData(this, eventData);
    }

    /**
     * The attribute setters from here on take string values from structure data and pass them,
     * with this view, to ViewAttributes.
     */
    @Override
    public void setAnimateLayoutChanges(String animate) {
        ViewAttributes.setLayoutTransition(this, animate);
    }

    /**
     * String overload marked as an interface override. View.setBackgroundColor(int) remains a
     * separate method that this class does not change.
     */
    @Override
    public void setBackgroundColor(String val) {
        ViewAttributes.setBackgroundColor(this, val);
    }

    @Override
    public void setBackgroundResourceName(String backgroundResId) {
        ViewAttributes.setBackgroundDrawable(this, backgroundResId);
    }

    @Override
    public void setClickUrl(String url) {
        RenderableHelper.setClickUrl(this, url);
    }

    @Override
    public void setClickUrlParams(String params) {
        RenderableHelper.setClickUrlParams(this, params);
    }

    @Override
    public void setCollapseMode(String mode) {
        ViewAttributes.setCollapseMode(this, mode);
    }

    @Override
    public void setCoordinatorBehavior(String className) {
        ViewAttributes.setBehavior(this, className);
    }

    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    /**
     * Section contents go through DynamicViewContainerHelper rather than setJson, so the
     * substructure split in setJson does not happen for this data.
     */
    @Override
    public void setData(HashMap data) {
        DynamicViewContainerHelper.applySectionContents(this, data);
    }

    @Override
    public void setDimenHeight(String res) {
        ViewAttributes.setHeightDimen(this, res);
    }

    @Override
    public void setDimenPaddingEnd(String res) {
        ViewAttributes.setPaddingEndDimen(this, res);
    }

    @Override
    public void setDimenPaddingStart(String res) {
        ViewAttributes.setPaddingStartDimen(this, res);
    }

    @Override
    public void setDimenWidth(String res) {
        ViewAttributes.setWidthDimen(this, res);
    }

    /**
     * String overload handled by ViewAttributes. The platform setElevation(float) is not
     * overridden here.
     */
    @Override
    public void setElevation(String val) {
        ViewAttributes.setElevation(this, val);
    }

    /**
     * String and boolean forms reach different helper methods, setFocusHandlingEnabledFromString
     * and setFocusHandlingEnabled.
     */
    @Override
    public void setFocusHandlingEnabled(String focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, focusHandlingEnabled);
    }

    @Override
    public void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled);
    }

    @Override
    public void setGradientBackground(String notation) {
        ViewAttributes.setGradientBackground(this, notation);
    }

    @Override
    public void setHasBack(String var) {
        RenderableHelper.setHasBack(this, var);
    }

    @Override
    public void setHeight(String val) {
        ViewAttributes.setHeight(this, val);
    }

    @Override
    public void setInFocus(boolean inFocus) {
        RenderableHelper.setInFocus(this, inFocus);
    }

    /**
     * As with focus handling, the string and boolean forms of both lazy-render setters below map
     * to separate helper methods.
     */
    @Override
    public void setLazyRenderOnEvent(String enabled) {
        RenderableHelper.setLazyRenderOnEventFromString(this, enabled);
    }

    @Override
    public void setLazyRenderOnEvent(boolean enabled) {
        RenderableHelper.setLazyRenderOnEvent(this, enabled);
    }

    @Override
    public void setLazyRenderingEnabled(String enabled) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, enabled);
    }

    @Override
    public void setLazyRenderingEnabled(boolean enabled) {
        RenderableHelper.setLazyRenderingEnabled(this, enabled);
    }

    @Override
    public void setLocalProvider(String provider) {
        RenderableHelper.setLocalProvider(this, provider);
    }

    @Override
    public void setMarginBottom(String margin) {
        ViewAttributes.setMarginBottom(this, margin);
    }

    /**
     * Left and right margins are passed to the start and end margin helpers rather than to left or
     * right ones.
     */
    @Override
    public void setMarginLeft(String margin) {
        ViewAttributes.setMarginStart(this, margin);
    }

    @Override
    public void setMarginRight(String margin) {
        ViewAttributes.setMarginEnd(this, margin);
    }

    @Override
    public void setMarginTop(String margin) {
        ViewAttributes.setMarginTop(this, margin);
    }

    @Override
    public void setNavigation(String nav) {
        RenderableHelper.applyNavigation(this, nav);
    }

    /**
     * Single-value overload that goes to setPaddingAll. It is distinct from View.setPadding(int,
     * int, int, int), which this class does not override.
     */
    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPadding(String padding) {
        ViewAttributes.setPadding(this, padding);
    }

    @Override
    public void setPaddingBottom(int padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    @Override
    public void setPaddingBottom(String padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    /**
     * The int overloads of left and right padding go to setPaddingStart and setPaddingEnd, while
     * the string overloads go to setPaddingLeft and setPaddingRight. setHorizontalScaleablePadding
     * uses these int forms.
     */
    @Override
    public void setPaddingLeft(int padding) {
        ViewAttributes.setPaddingStart(this, padding);
    }

    @Override
    public void setPaddingLeft(String padding) {
        ViewAttributes.setPaddingLeft(this, padding);
    }

    @Override
    public void setPaddingRight(int padding) {
        ViewAttributes.setPaddingEnd(this, padding);
    }

    @Override
    public void setPaddingRight(String padding) {
        ViewAttributes.setPaddingRight(this, padding);
    }

    @Override
    public void setPaddingTop(int padding) {
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setPaddingTop(String padding) {
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setQueryParameters(HashMap parameters) {
        RenderableHelper.setQueryParameters(this, parameters);
    }

    @Override
    public void setQueryValue(String val) {
        RenderableHelper.setQueryValue(this, val);
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty(this, reloadProperty);
    }

    @Override
    public void setScrollFlags(String scrollFlags) {
        ViewAttributes.setScrollFlags(this, scrollFlags);
    }

    @Override
    public void setStructureCustomScheme(String customScheme) {
        RenderableHelper.setStructureCustomScheme(this, customScheme);
    }

    @Override
    public void setStructureId(String id) {
        RenderableHelper.setStructureId(this, id);
    }

    @Override
    public void setStructureName(String name) {
        RenderableHelper.setStructureName(this, name);
    }

    /**
     * Object and String overloads go to different helper methods, so the argument's static type
     * decides which one runs.
     */
    @Override
    public void setStructureQueryParams(Object queryParams) {
        RenderableHelper.setStructureQueryParamsFromObject(this, queryParams);
    }

    @Override
    public void setStructureQueryParams(String import_select_query) {
        RenderableHelper.setStructureQueryParams(this, import_select_query);
    }

    @Override
    public void setTrackingConfig(String url) {
        RenderableHelper.setTrackingConfig(this, url);
    }

    @Override
    public void setViewTag(String name) {
        RenderableHelper.setViewTag(this, name);
    }

    /**
     * The percentage arrives as text and is handed on unparsed. getVisibilityPercentageThreshold
     * reads the int result back through RenderableHelper.
     */
    @Override
    public void setVisibilityPercentageThreshold(String percentage) {
        RenderableHelper.setVisibilityPercentageThreshold(this, percentage);
    }

    @Override
    public void setWidth(String val) {
        ViewAttributes.setWidth(this, val);
    }

    /**
     * Whether the change fades is passed straight through to EmptyViewHelper.updateEmptyView with
     * this view.
     */
    @Override
    public void showEmptyView(boolean showWithFadeTransition) {
        EmptyViewHelper.updateEmptyView(this, showWithFadeTransition);
    }

    @Override
    public void showRefreshView(boolean initialRefresh) {
        
    }
}
