package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;
import focusutil.FocusHelper;

import java.util.HashMap;

/**
 * A Toolbar that gets its content and layout from structure JSON through a DynamicRenderer. Almost
 * every Renderable and Refreshable method passes this view to RenderableHelper, EmptyViewHelper or
 * ViewAttributes and returns the result unchanged.
 */
public class RenderableToolbar extends Toolbar implements Renderable, Refreshable {

    /**
     * Null until initDynamicRenderer runs. Only onFinishInflate calls it here, so a toolbar built
     * with the one-argument constructor has no delegate unless a caller creates one. setJson uses
     * getRenderDelegate() without a null check.
     */
    protected DynamicRenderer mRenderDelegate = null;

    /**
     * Constructor used when the view is created from code
     *
     * @param _context android context of this view
     */
    public RenderableToolbar(Context _context) {
        super(_context);
        _init();
    }

    private void _init() {
    }

    /**
     * Applies data.customProperties.height through setHeight. A missing path or an empty value
     * returns early, so the toolbar keeps its current height.
     */
    private void setToolbarHeight(JsonObject json) {
        JsonElement height = Utils.getJsonElementByPath(json, "data.customProperties.height");

        if (height == null) {
            return;
        }

        String heightValue = height.getAsString();
        if (!TextUtils.isEmpty(heightValue)) {
            setHeight(heightValue);
        }
    }


    /**
     * Constructor used when the view is instantiated from XML
     *
     * @param _context android context of this view
     * @param _attrs   android attribute set
     */
    public RenderableToolbar(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        _init();
    }

    /**
     * Constructor used when the view is instantiated from XML with a default style attribute
     *
     * @param _context      android context of this view
     * @param _attrs        android attribute set
     * @param _defStyleAttr default style attribute
     */
    public RenderableToolbar(Context _context, AttributeSet _attrs, int _defStyleAttr) {
        super(_context, _attrs, _defStyleAttr);
        _init();
    }

    /**
     * init renderer delegate
     */
    public void initDynamicRenderer() {
        // Replaces any earlier delegate, so calling this again drops the state held by the
        // previous one.
        mRenderDelegate = new DynamicRenderer(this, this.getContext());
    }


    // Renderable Delegate
    @Override
    public View getEmptyView() {
        // Returns null when no child carries android.R.id.empty.
        return this.findViewById(android.R.id.empty);
    }

    /**
     * returns DynamicRenderer delegate
     *
     * @return The DynamicRenderer delegate
     */
    @Override
    public DynamicRenderer getRenderDelegate() {
        return this.mRenderDelegate;
    }

    /**
     * Lifecycle method called on finishing inflating this view
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML-inflated toolbars get their delegate here, after super.onFinishInflate.
        initDynamicRenderer();
    }

    /**
     * Method called when initializing view with a json object and setting custom properties based on json data
     *
     * @param _inputJson cld data
     */
    @Override
    public void setJson(Object _inputJson) {
        // The delegate always receives the data. The layout work below runs only when the context
        // is an AppCompatActivity; in any other context only the delegate sees the JSON.
        getRenderDelegate().setJson(_inputJson);
        // The following steps require child 1 to exist, to carry Toolbar.LayoutParams and to be an
        // AppCompatTextView. Otherwise getChildAt returns null or a cast throws, after the action bar is
        // already set.
        if (this.getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) this.getContext()).setSupportActionBar(this);
            ((LayoutParams) getChildAt(1).getLayoutParams()).height = LayoutParams.MATCH_PARENT;
            ((LayoutParams) getChildAt(1).getLayoutParams()).width = LayoutParams.MATCH_PARENT;
            ((AppCompatTextView) getChildAt(1)).setGravity(Gravity.CENTER_VERTICAL);
            // Throws ClassCastException if _inputJson is not a JsonObject, even though the
            // delegate and action bar have already been updated.
            JsonObject json = (JsonObject) _inputJson;
            // A textPaddingStart in customProperties goes through Utils.dpToPx. Without it the
            // default dimension resource is used. getDimension returns pixels as a float and the
            // cast truncates it, so 22.75 becomes 22.
            int textPaddingStart = Utils.getJsonElementByPath(json, "data.customProperties.textPaddingStart") != null ? Utils.dpToPx(Utils.getJsonElementByPath(json, "data.customProperties.textPaddingStart").getAsInt()) : (int) NitroApplication.getInstance().getResources().getDimension(R.dimen.default_toolbar_text_padding_start);
            // Only the start padding is set; top, end and bottom are forced to 0, and start
            // follows the layout direction.
            getChildAt(1).setPaddingRelative(textPaddingStart, 0, 0, 0);
            // hasBack defaults to false when absent. When true, the context is cast to
            // RenderableActivity, which throws for any other AppCompatActivity.
            if (Utils.toBooleanOrDefault(Utils.getJsonElementByPath(json, "data.customProperties.hasBack"), false)) {
                ((RenderableActivity) this.getContext()).showBackButton();
            }

            // Height is applied last, after the action bar and title child are set up.
            setToolbarHeight(json);
        }
    }

    // JSON related setters and getters
    @Override()
    public JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    // Refreshable interface
    @Override
    public View getRefreshView() {
        // The toolbar itself is the view used for refresh.
        return this;
    }

    /**
     * No refresh indicator is shown for either state.
     */
    @Override
    public void showRefreshView(boolean _state) {
    }


    // EmptyView interface
    @Override
    public String getEmptyViewText() {
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public void showEmptyView(boolean _state) {
        EmptyViewHelper.updateEmptyView(this, _state);
    }

    // Render Interface

    @Override
    public void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    /**
     * Method called for rendering input and callback
     *
     * @param _input  input to render
     * @param _render_callback callback for rendering input
     */
    @Override
    public void render(String _input, Renderable.RenderCallback _render_callback) {
        RenderableHelper.renderUrl(this, _input, _render_callback);
    }

    /**
     * Method called for rendering cld json with clone url and different parameters
     *
     * @param _clone_url        clone url data
     * @param _include_cache    flag testing if cache should be included
     * @param _param            json object with provided parameters
     * @param _render_callback  callback for rendering input
     */
    @Override
    public void render(String _clone_url, boolean _include_cache, JsonObject _param, RenderCallback _render_callback) {
        RenderableHelper.renderUrlWithParams(this, _clone_url, _include_cache, _param, _render_callback);
    }

    /**
     * Method called when rendering/rerendering view based on provided clone url data.
     *
     * @param _clone_url        clone url data
     * @param _include_cache    flag testing if cache should be included
     * @param _render_callback  callback for rendering input
     */
    @Override
    public void render(String _clone_url, boolean _include_cache, RenderCallback _render_callback) {
        RenderableHelper.renderUrlWithFlag(this, _clone_url, _include_cache, _render_callback);
    }

    /**
     * Method called when re-rendering structure with the data
     *
     */
    @Override
    public void rerender(Object _data) {
        RenderableHelper.emptyHookWithData(this, _data);
    }

    /**
     * Method called when refreshing structure with url
     *
     * @param _view               view to be refreshed
     * @param _ignore_empty       ignore empty option
     * @param _render_callback    callback which indicates that cld has been loaded and rendered
     * @param _clone_query_values values in clone query
     */
    @Override
    public void refreshWithURL(String _view, Boolean _ignore_empty, RenderCallback _render_callback, Object... _clone_query_values) {
        RenderableHelper.refreshWithUrl(this, _view, _ignore_empty, _render_callback, _clone_query_values);
    }

    /**
     * Method called when refreshing structure with cache
     *
     * @param _view               view to be refreshed
     * @param _ignore_empty       ignore empty option
     * @param _disable_caching    cache disable option
     * @param _render_callback    callback which indicates that cld has been loaded and rendered
     * @param _clone_query_values values in clone query
     */
    @Override
    public void refreshWithURL(String _view, Boolean _ignore_empty, boolean _disable_caching, RenderCallback _render_callback, Object... _clone_query_values) {
        RenderableHelper.refreshWithUrlCached(this, _view, _ignore_empty, _disable_caching, _render_callback, _clone_query_values);
    }

    /**
     * Method called when refreshing structure with cache and callback
     *
     * @param _view               view to be refreshed
     * @param _ignore_empty       ignore empty option
     * @param _disable_caching    cache disable option
     * @param _reportBack         report option
     * @param _removeError        remove error option
     * @param param               json with parameters
     * @param _render_callback    callback which indicates that cld has been loaded and rendered
     * @param _clone_query_values values in clone query
     */
    @Override
    public void refreshWithURL(String _view, Boolean _ignore_empty, boolean _disable_caching,
                               boolean _reportBack, boolean _removeError, JsonObject param, RenderCallback _render_callback, Object... _clone_query_values) {
        RenderableHelper.refreshWithUrlAndParams(this, _view, _ignore_empty, _disable_caching, _reportBack, _removeError, param, _render_callback, _clone_query_values);
    }

    /**
     * Method called when refreshing structure with cache
     *
     * @param _view               view to be refreshed
     * @param _ignore_empty       ignore empty option
     * @param _disable_caching    cache disable option
     * @param _reportBack         report option
     * @param _removeError        remove error option
     * @param _render_callback    callback which indicates that cld has been loaded and rendered
     * @param _clone_query_values values in clone query
     */
    @Override
    public void refreshWithURL(String _view, Boolean _ignore_empty, boolean _disable_caching, boolean _reportBack,
                               boolean _removeError, RenderCallback _render_callback, Object... _clone_query_values) {
        RenderableHelper.refreshWithUrlFlags(this, _view, _ignore_empty, _disable_caching, _reportBack, _removeError, _render_callback, _clone_query_values);
    }

    /**
     * Method that returns the view at the provided tag path
     *
     * @param _key the String object
     * @return the View object
     */
    @Override()
    public View getViewByViewTagPath(String _key) {
        return RenderableHelper.findViewByTagPath(this, _key);
    }

    @Override
    public String[] getViewTagPath(String _viewTag) {
        return RenderableHelper.getViewTagPath(this, _viewTag);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public Activity getActivity(View _view) {
        return RenderableHelper.findActivity(this, _view);
    }

    @Override()
    public boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override()
    public String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    @Override()
    public String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    @Override()
    public com.quaravex.nitro.templates.interfaces.Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override()
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override()
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override()
    public boolean isFocusHandlingEnabled() {
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    @Override()
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override()
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable _view) {
        FocusHelper.onNewFocusCaptured(this, _view);
    }

    @Override()
    public void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    @Override()
    public DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    @Override()
    public String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    @Override()
    public boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override()
    public HashMap getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    @Override()
    public String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    @Override()
    public boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    @Override()
    public boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    @Override()
    public int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override()
    public void lazyRender() {
        // Lazy rendering refreshes the whole structure of this toolbar.
        RenderableHelper.refreshStructure(this);
    }

    @Override()
    public HashMap getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    @Override()
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    @Override()
    public void deliverFocusToChildren(Renderable _currentView) {
        RenderableHelper.captureFocusFromChild(this, _currentView);
    }

    @Override()
    public HashMap getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    @Override()
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    @Override()
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    @Override()
    public String getClickUrl() {
        return RenderableHelper.getClickUrl(this);
    }

    @Override()
    public String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    @Override()
    public void onStopActivity() {
        RenderableHelper.stopChildren(this);
    }

    @Override()
    public void onResumeActivity() {
        RenderableHelper.resumeChildren(this);
    }

    @Override()
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override()
    public void onStartActivity() {
        RenderableHelper.startChildren(this);
    }

    @Override()
    public void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    @Override()
    public void setStructureQueryParams(String _val) {
        RenderableHelper.setStructureQueryParams(this, _val);
    }

    @Override()
    public void setStructureQueryParams(Object _val) {
        RenderableHelper.setStructureQueryParamsFromObject(this, _val);
    }

    @Override()
    public void setQueryParameters(HashMap _val) {
        RenderableHelper.setQueryParameters(this, _val);
    }

    @Override()
    public void setViewTag(String _val) {
        RenderableHelper.setViewTag(this, _val);
    }

    @Override()
    public void setReloadProperty(String _val) {
        RenderableHelper.setReloadProperty(this, _val);
    }

    @Override()
    public void setFocusHandlingEnabled(String _val) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, _val);
    }

    @Override()
    public void setFocusHandlingEnabled(boolean _val) {
        RenderableHelper.setFocusHandlingEnabled(this, _val);
    }

    @Override()
    public void setInFocus(boolean _val) {
        RenderableHelper.setInFocus(this, _val);
    }

    @Override()
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable _val) {
        RenderableHelper.setCurrentViewInFocus(this, _val);
    }

    @Override()
    public void setStructureId(String _val) {
        RenderableHelper.setStructureId(this, _val);
    }

    @Override()
    public void setStructureName(String _val) {
        RenderableHelper.setStructureName(this, _val);
    }

    @Override()
    public void setRootStructureName(String _val) {
        RenderableHelper.setRootStructureName(this, _val);
    }

    @Override()
    public void setTrackingConfig(String jsonObject) {
        RenderableHelper.setTrackingConfig(this, jsonObject);
    }

    @Override()
    public void setStructureCustomScheme(String _val) {
        RenderableHelper.setStructureCustomScheme(this, _val);
    }

    @Override()
    public void setLazyRenderingEnabled(String _val) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, _val);
    }

    @Override()
    public void setLazyRenderingEnabled(boolean _val) {
        RenderableHelper.setLazyRenderingEnabled(this, _val);
    }

    @Override()
    public void setLazyRenderOnEvent(String _val) {
        RenderableHelper.setLazyRenderOnEventFromString(this, _val);
    }

    @Override()
    public void setLazyRenderOnEvent(boolean _val) {
        RenderableHelper.setLazyRenderOnEvent(this, _val);
    }

    @Override()
    public void setVisibilityPercentageThreshold(String _val) {
        RenderableHelper.setVisibilityPercentageThreshold(this, _val);
    }

    @Override()
    public void setLocalProvider(String _val) {
        RenderableHelper.setLocalProvider(this, _val);
    }

    @Override()
    public void setHasBack(String _val) {
        RenderableHelper.setHasBack(this, _val);
    }

    @Override()
    public void setQueryValue(String _val) {
        RenderableHelper.setQueryValue(this, _val);
    }

    @Override()
    public void setClickUrl(String _val) {
        RenderableHelper.setClickUrl(this, _val);
    }

    @Override()
    public void setClickUrlParams(String _val) {
        RenderableHelper.setClickUrlParams(this, _val);
    }

    // Attribute related getters and setters
    @Override()
    public void setDimenHeight(String _val) {
        ViewAttributes.setHeightDimen(this, _val);
    }

    @Override()
    public void setHeight(String _val) {
        ViewAttributes.setHeight(this, _val);
    }

    @Override()
    public void setScrollFlags(String _val) {
        ViewAttributes.setScrollFlags(this, _val);
    }

    @Override()
    public void setCollapseMode(String _val) {
        ViewAttributes.setCollapseMode(this, _val);
    }

    @Override()
    public void setMarginBottom(String _val) {
        ViewAttributes.setMarginBottom(this, _val);
    }

    @Override()
    public void setMarginTop(String _val) {
        ViewAttributes.setMarginTop(this, _val);
    }

    @Override()
    public void setMarginRight(String _val) {
        ViewAttributes.setMarginEnd(this, _val);
    }

    @Override()
    public void setMarginLeft(String _val) {
        ViewAttributes.setMarginStart(this, _val);
    }

    @Override()
    public void setPadding(String _val) {
        ViewAttributes.setPadding(this, _val);
    }

    @Override()
    public void setPadding(int _val) {
        ViewAttributes.setPaddingAll(this, _val);
    }

    @Override()
    public void setPaddingBottom(String _val) {
        ViewAttributes.setPaddingBottom(this, _val);
    }

    @Override()
    public void setPaddingBottom(int _val) {
        ViewAttributes.setPaddingBottom(this, _val);
    }

    @Override()
    public void setPaddingLeft(String _val) {
        ViewAttributes.setPaddingLeft(this, _val);
    }

    @Override()
    public void setPaddingLeft(int _val) {
        ViewAttributes.setPaddingStart(this, _val);
    }

    @Override()
    public void setPaddingRight(String _val) {
        ViewAttributes.setPaddingRight(this, _val);
    }

    @Override()
    public void setPaddingRight(int _val) {
        ViewAttributes.setPaddingEnd(this, _val);
    }

    @Override()
    public void setPaddingTop(String _val) {
        ViewAttributes.setPaddingTop(this, _val);
    }

    @Override()
    public void setPaddingTop(int _val) {
        ViewAttributes.setPaddingTop(this, _val);
    }

    @Override()
    public void setDimenPaddingEnd(String _val) {
        ViewAttributes.setPaddingEndDimen(this, _val);
    }

    @Override()
    public void setDimenPaddingStart(String _val) {
        ViewAttributes.setPaddingStartDimen(this, _val);
    }

    @Override()
    public void setCoordinatorBehavior(String _val) {
        ViewAttributes.setBehavior(this, _val);
    }

    @Override()
    public void setNavigation(String _val) {
        RenderableHelper.applyNavigation(this, _val);
    }

    @Override()
    public void setBackgroundResourceName(String _val) {
        ViewAttributes.setBackgroundDrawable(this, _val);
    }

    @Override()
    public void setAnimateLayoutChanges(String _val) {
        ViewAttributes.setLayoutTransition(this, _val);
    }

    @Override()
    public void setBackgroundColor(String _val) {
        ViewAttributes.setBackgroundColor(this, _val);
    }

    @Override()
    public void setGradientBackground(String _val) {
        ViewAttributes.setGradientBackground(this, _val);
    }

    @Override()
    public void setElevation(String _val) {
        ViewAttributes.setElevation(this, _val);
    }

    @Override()
    public void setDimenWidth(String _val) {
        ViewAttributes.setWidthDimen(this, _val);
    }

    @Override()
    public void setWidth(String _val) {
        ViewAttributes.setWidth(this, _val);
    }
}
