/*
 * Adapts a LinearLayout to the Renderable, Refreshable and DynamicViewContainer contracts by
 * forwarding nearly every call to a static helper, with this view as the first argument. Render
 * and refresh calls, click and structure settings, lazy rendering and the activity lifecycle go to
 * RenderableHelper. Layout attributes such as padding, margins, size and backgrounds go to
 * ViewAttributes, and section data and tag lookups go to DynamicViewContainerHelper. The render
 * delegate must exist before anything asks for it, which happens in onFinishInflate or by calling
 * initDynamicRenderer. Apart from the delegate, the only state held here is the view info that
 * getDynamicViewInfo builds on demand.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;
import focusutil.FocusHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * LinearLayout container for rendered structures. Almost every member passes this view to
 * RenderableHelper, ViewAttributes, EmptyViewHelper, FocusHelper or DynamicViewContainerHelper, so
 * the state behind these getters and setters lives there, not in fields. Only the render delegate
 * and view info are held here.
 */
public class RenderableLinearLayout extends LinearLayout implements Renderable, Refreshable, DynamicViewContainer {

    /**
     * Matched by setOrientation(String); any other value selects horizontal.
     */
    private static final String ORIENTATION_VERTICAL = "vertical";
    /**
     * This stays null until onFinishInflate, which Android calls only for views inflated from XML.
     * A view built in code with the one-argument constructor has no delegate until
     * initDynamicRenderer is called.
     */
    protected DynamicRenderer mRenderDelegate = null;
    /**
     * Filled by getDynamicViewInfo on its first call. Nothing in this class resets it, so later
     * calls reuse the first result.
     */
    private DynamicViewInfo mDynamicViewInfo;

    /**
     * _init has an empty body, so each of the three constructors does no more than the matching
     * LinearLayout constructor.
     */
    public RenderableLinearLayout(Context context) {
        super(context);
        _init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Paired with getCurrentViewInFocus. Both go through RenderableHelper with this view, so the
     * focused child is not kept in a field of this class.
     */
    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable view) {
        RenderableHelper.setCurrentViewInFocus(this, view);
    }

    /**
     * The parameter named context is a View. Both it and this layout are passed to the helper that
     * resolves the Activity.
     */
    @Override
    public Activity getActivity(View context) {
        return RenderableHelper.findActivity(this, context);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public View getEmptyView() {
        // Looks among descendants for a view with android.R.id.empty; the result is null when
        // there is none.
        return findViewById(android.R.id.empty);
    }

    /**
     * The text comes from EmptyViewHelper, while getEmptyView finds the view itself by a direct id
     * lookup. The two are resolved independently.
     */
    @Override
    public String getEmptyViewText() {
        return EmptyViewHelper.getNoDataText(this);
    }

    /**
     * Read and written only through RenderableHelper, together with setHasBack.
     */
    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    /**
     * showRefreshView has an empty body, so this view is reported for refreshing but never shown
     * or hidden by that call.
     */
    @Override
    public View getRefreshView() {
        // The layout itself is reported as the refresh view.
        return this;
    }

    /**
     * Returns null when neither onFinishInflate nor initDynamicRenderer has run yet, so callers of
     * the delegate must allow for that.
     */
    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    @Override
    public HashMap getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    @Override
    public HashMap getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    /**
     * Each call replaces the previous delegate, and whatever that delegate held goes with it.
     */
    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    /**
     * This flag and isLazyRenderingEnabled are separate settings. Each has a boolean setter and a
     * String setter further down.
     */
    @Override
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    /**
     * A lazy render goes through refreshStructure, not through any of the render overloads.
     */
    @Override
    public void lazyRender() {
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The delegate is created after super, once the children from XML exist.
        initDynamicRenderer();
    }

    /**
     * All post-render work is left to RenderableHelper.emptyRenderHook; nothing is laid out or
     * looked up here.
     */
    @Override
    public void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    /**
     * Unlike most focus calls, which go to RenderableHelper, this one is handled by FocusHelper.
     */
    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable focusableView) {
        FocusHelper.onNewFocusCaptured(this, focusableView);
    }

    /**
     * The activity lifecycle callbacks for pause, resume, start, stop and destroy each make one
     * RenderableHelper call and do no work in this class.
     */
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
     * The four refreshWithURL overloads differ only in the flags before a trailing varargs array.
     * The argument types at a call site choose which helper runs, so adding or dropping one
     * boolean routes the call to a different helper.
     */
    @Override
    public void refreshWithURL(String routeFormat, Boolean fromCache, RenderCallback callback, Object... params) {
        RenderableHelper.refreshWithUrl(this, routeFormat, fromCache, callback, params);
    }

    /**
     * In this overload the Boolean is appendLanguage and the boolean after it is
     * appendQueryParams. In the other overloads the Boolean means fromCache or forceUrlRefresh.
     */
    @Override
    public void refreshWithURL(String url, Boolean appendLanguage, boolean appendQueryParams, RenderCallback callback, Object... urlPathParams) {
        RenderableHelper.refreshWithUrlCached(this, url, appendLanguage, appendQueryParams, callback, urlPathParams);
    }

    /**
     * This is the only refresh overload that takes a request body; apart from that it has the same
     * flags as the next overload.
     */
    @Override
    public void refreshWithURL(String routeFormat, Boolean forceUrlRefresh, boolean clearJson, boolean appendLanguage, boolean appendQueryParams, JsonObject requestBody, RenderCallback callback, Object... params) {
        RenderableHelper.refreshWithUrlAndParams(this, routeFormat, forceUrlRefresh, clearJson, appendLanguage, appendQueryParams, requestBody, callback, params);
    }

    @Override
    public void refreshWithURL(String routeFormat, Boolean forceUrlRefresh, boolean clearJson, boolean appendLanguage, boolean appendQueryParams, RenderCallback callback, Object... params) {
        RenderableHelper.refreshWithUrlFlags(this, routeFormat, forceUrlRefresh, clearJson, appendLanguage, appendQueryParams, callback, params);
    }

    /**
     * The three render overloads map one to one onto renderUrl, renderUrlWithParams and
     * renderUrlWithFlag. Only the requestBody variant sends a body.
     */
    @Override
    public void render(String url, RenderCallback callback) {
        RenderableHelper.renderUrl(this, url, callback);
    }

    @Override
    public void render(String url, boolean cache, JsonObject requestBody, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, url, cache, requestBody, callback);
    }

    @Override
    public void render(String url, boolean cache, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, url, cache, callback);
    }

    /**
     * Despite its name, the argument is passed on to emptyHookWithData.
     */
    @Override
    public void rerender(Object ignore) {
        RenderableHelper.emptyHookWithData(this, ignore);
    }

    /**
     * Resolves a drawable by name, then hands it to View.setBackground(Drawable).
     */
    public void setBackground(String name) {
        setBackground(Utils.getDrawableByName(name));
    }

    @Override
    public void setBackgroundColor(String color) {
        // Color.parseColor throws IllegalArgumentException for unrecognised color strings, and
        // nothing here catches it.
        setBackgroundColor(Color.parseColor(color));
    }

    /**
     * This route is separate from setBackground(String): here ViewAttributes handles the name, and
     * there Utils resolves a drawable.
     */
    @Override
    public void setBackgroundResourceName(String value) {
        ViewAttributes.setBackgroundDrawable(this, value);
    }

    /**
     * Stored through RenderableHelper and read back by getClickUrl; setClickUrlParams and
     * getClickUrlParams work the same way.
     */
    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    @Override
    public void setCoordinatorBehavior(String value) {
        ViewAttributes.setBehavior(this, value);
    }

    /**
     * The map is only passed on to DynamicViewContainerHelper; this class keeps no reference to
     * it.
     */
    @Override
    public void setData(HashMap datasource) {
        DynamicViewContainerHelper.applySectionContents(this, datasource);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    @Override
    public void setInFocus(boolean isInFocus) {
        RenderableHelper.setInFocus(this, isInFocus);
    }

    @Override
    public void setJson(Object json) {
        RenderableHelper.setJson(this, json);
    }

    @Override
    public void setLazyRenderOnEvent(String value) {
        RenderableHelper.setLazyRenderOnEventFromString(this, value);
    }

    @Override
    public void setLazyRenderOnEvent(boolean renderOnVisible) {
        RenderableHelper.setLazyRenderOnEvent(this, renderOnVisible);
    }

    @Override
    public void setLazyRenderingEnabled(String value) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, value);
    }

    @Override
    public void setLazyRenderingEnabled(boolean enabled) {
        RenderableHelper.setLazyRenderingEnabled(this, enabled);
    }

    @Override
    public void setLocalProvider(String localProvider) {
        RenderableHelper.setLocalProvider(this, localProvider);
    }

    @Override
    public void setNavigation(String navigationMarkup) {
        RenderableHelper.applyNavigation(this, navigationMarkup);
    }

    public void setOrientation(String orientation) {
        // Only the exact string "vertical" selects vertical. Any other value, including null,
        // gives horizontal, and the constant-first equals keeps null from throwing.
        if (ORIENTATION_VERTICAL.equals(orientation)) {
            setOrientation(LinearLayout.VERTICAL);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * The int padding setters map Left to setPaddingStart and Right to setPaddingEnd. The String
     * overloads further down call setPaddingLeft and setPaddingRight on ViewAttributes instead.
     */
    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPaddingBottom(int padding) {
        ViewAttributes.setPaddingBottom(this, padding);
    }

    @Override
    public void setPaddingLeft(int padding) {
        ViewAttributes.setPaddingStart(this, padding);
    }

    @Override
    public void setPaddingRight(int padding) {
        ViewAttributes.setPaddingEnd(this, padding);
    }

    @Override
    public void setPaddingTop(int padding) {
        ViewAttributes.setPaddingTop(this, padding);
    }

    @Override
    public void setQueryParameters(HashMap params) {
        RenderableHelper.setQueryParameters(this, params);
    }

    @Override
    public void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue(this, queryValue);
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty(this, reloadProperty);
    }

    @Override
    public void setRootStructureName(String value) {
        RenderableHelper.setRootStructureName(this, value);
    }

    @Override
    public void setStructureCustomScheme(String value) {
        RenderableHelper.setStructureCustomScheme(this, value);
    }

    @Override
    public void setStructureId(String value) {
        RenderableHelper.setStructureId(this, value);
    }

    @Override
    public void setStructureName(String value) {
        RenderableHelper.setStructureName(this, value);
    }

    @Override
    public void setStructureQueryParams(Object value) {
        RenderableHelper.setStructureQueryParamsFromObject(this, value);
    }

    @Override
    public void setStructureQueryParams(String value) {
        RenderableHelper.setStructureQueryParams(this, value);
    }

    @Override
    public void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig(this, trackingConfig);
    }

    @Override
    public void setVisibilityPercentageThreshold(String thresholdString) {
        RenderableHelper.setVisibilityPercentageThreshold(this, thresholdString);
    }

    @Override
    public void showEmptyView(boolean condition) {
        EmptyViewHelper.updateEmptyView(this, condition);
    }

    /**
     * The body is empty, so the condition has no effect.
     */
    @Override
    public void showRefreshView(boolean condition) {

    }

    @Override
    public void setFocusHandlingEnabled(boolean enabled) {
        RenderableHelper.setFocusHandlingEnabled(this, enabled);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    /**
     * The left and right margin setters call the Start and End helpers.
     * RenderableLinearLayout.this is the same object as this here.
     */
    @Override
    public void setMarginLeft(String value) {
        ViewAttributes.setMarginStart(RenderableLinearLayout.this, value);
    }

    @Override
    public void setMarginRight(String value) {
        ViewAttributes.setMarginEnd(RenderableLinearLayout.this, value);
    }

    @Override
    public void setMarginTop(String value) {
        ViewAttributes.setMarginTop(RenderableLinearLayout.this, value);
    }

    @Override
    public void setWidth(String value) {
        ViewAttributes.setWidth(this, value);

    }

    @Override
    public void setHeight(String value) {
        ViewAttributes.setHeight(this, value);
    }

    /**
     * Helper & common initialization method
     */
    private void _init() {

    }

    /**
     * The answer is the result of RenderableHelper.isNotRenderableCell for this view.
     */
    @Override
    public boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable focusableView) {
        RenderableHelper.captureFocusFromChild(this, focusableView);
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
    public DynamicViewInfo getDynamicViewInfo() {
        // Built on first request and then reused for the life of this view.
        if (mDynamicViewInfo == null)
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this, this);
        return mDynamicViewInfo;
    }

    @Override
    public com.google.gson.JsonObject getJson() {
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

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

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

    /**
     * The no-argument form gets the tags of this container. The ViewGroup form collects them from
     * the group passed in.
     */
    @Override
    public ArrayList getTags() {
        return DynamicViewContainerHelper.getTagsOf(this);
    }

    @Override
    public ArrayList getTags(ViewGroup v) {
        return DynamicViewContainerHelper.collectTags(this, v);
    }

    @Override
    public String getTemplateName() {
        return DynamicViewContainerHelper.getContainerName(this);
    }

    /**
     * getViewTagPath and getViewByViewTagPath both take a path string and go to RenderableHelper;
     * one returns the path as an array, the other the matching view.
     */
    @Override
    public View getViewByViewTagPath(String viewPath) {
        return RenderableHelper.findViewByTagPath(this, viewPath);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public String[] getViewTagPath(String viewTagPath) {
        return RenderableHelper.getViewTagPath(this, viewTagPath);
    }

    @Override
    public ArrayList getViewsByTag(ViewGroup viewGroup, String tag) {
        return DynamicViewContainerHelper.findViewsByTag(this, viewGroup, tag);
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
     * The result comes from isFocusHandlingEnabledAndVisible, not from a plain read of what
     * setFocusHandlingEnabled stored.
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
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    /**
     * The String argument goes to ViewAttributes.setLayoutTransition to be interpreted there.
     */
    @Override
    public void setAnimateLayoutChanges(String animLayoutChanges) {
        ViewAttributes.setLayoutTransition(this, animLayoutChanges);
    }

    @Override
    public void setCollapseMode(String collapseMode) {
        ViewAttributes.setCollapseMode(this, collapseMode);
    }

    /**
     * The dimen setters for height, width and start or end padding take a string name and hand it
     * to the matching ViewAttributes dimen helper.
     */
    @Override
    public void setDimenHeight(String dimenHeight) {
        ViewAttributes.setHeightDimen(this, dimenHeight);
    }

    @Override
    public void setDimenPaddingEnd(String paddingEnd) {
        ViewAttributes.setPaddingEndDimen(this, paddingEnd);
    }

    @Override
    public void setDimenPaddingStart(String paddingStart) {
        ViewAttributes.setPaddingStartDimen(this, paddingStart);
    }

    @Override
    public void setDimenWidth(String dimenWidth) {
        ViewAttributes.setWidthDimen(this, dimenWidth);
    }

    /**
     * The parameter name says the value is in dp; ViewAttributes.setElevation does the parsing and
     * conversion.
     */
    @Override
    public void setElevation(String elevationInDp) {
        ViewAttributes.setElevation(this, elevationInDp);
    }

    @Override
    public void setFocusHandlingEnabled(String enabled) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, enabled);
    }

    @Override
    public void setGradientBackground(String colors) {
        ViewAttributes.setGradientBackground(this, colors);
    }

    @Override
    public void setPaddingBottom(String bottomPadding) {
        ViewAttributes.setPaddingBottom(this, bottomPadding);
    }

    @Override
    public void setPaddingLeft(String leftPadding) {
        ViewAttributes.setPaddingLeft(this, leftPadding);
    }

    @Override
    public void setPaddingRight(String rightPadding) {
        ViewAttributes.setPaddingRight(this, rightPadding);
    }

    @Override
    public void setPaddingTop(String topPadding) {
        ViewAttributes.setPaddingTop(this, topPadding);
    }

    /**
     * Unlike setPadding(int), which applies one value to every side through setPaddingAll, this
     * overload passes the whole string to ViewAttributes.setPadding.
     */
    @Override
    public void setPadding(String paddings) {
        ViewAttributes.setPadding(this, paddings);
    }

    @Override
    public void setScrollFlags(String scrollFlags) {
        ViewAttributes.setScrollFlags(this, scrollFlags);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    /**
     * The constructor used for XML inflation. The render delegate is created later, in
     * onFinishInflate.
     */
    public RenderableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    /**
     * Same as the two-argument constructor, with a default style attribute passed to LinearLayout.
     */
    public RenderableLinearLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); _init(); }
}
