/*
 * Makes a Material card act as a node in the dynamic rendering tree, so it can be rendered from a
 * URL, refreshed, focused and driven by activity lifecycle calls. Nearly every method passes the
 * card, and any arguments unchanged, to a static helper, so attribute values, structure data and
 * focus state live wherever those helpers keep them, not in fields here. The card holds only two
 * fields of its own: a lazily cached DynamicViewInfo and the DynamicRenderer delegate. The
 * expected order is construction, which runs the _init hook, then inflation, whose onFinishInflate
 * creates the renderer outside edit mode, and then data, render and lifecycle calls.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.card.MaterialCardView;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;

import focusutil.FocusHelper;
import app.renderutil.EmptyViewHelper;
import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A card view that implements Renderable, Refreshable and DynamicViewContainer almost entirely by
 * forwarding each call, with itself as the target, to RenderableHelper, ViewAttributes,
 * DynamicViewContainerHelper, EmptyViewHelper or FocusHelper.
 */
public class RenderableCardView extends com.google.android.material.card.MaterialCardView implements Renderable, Refreshable, DynamicViewContainer {

    /**
     * Only getDynamicViewInfo fills this, and nothing in this class clears it, so it survives
     * initDynamicRenderer and every lifecycle callback, including onDestroyActivity.
     */
    private DynamicViewInfo mDynamicViewInfo;

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Created on first request rather than in the constructor, and then cached, so every later
        // call returns the same instance.
        if (mDynamicViewInfo == null) {
            // The card is passed twice, once as the view and once as the DynamicViewContainer.
            // getContext returns the context given to the constructor, so this works as soon as
            // the card exists.
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this, this);
        }

        return mDynamicViewInfo;
    }

    @Override
    public View getEmptyView() {
        // This is the child with id android.R.id.empty, or null when the layout has no such child.
        return findViewById(android.R.id.empty);
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        // This stays null until initDynamicRenderer runs. That happens in onFinishInflate only, so
        // a card built in code with the one-argument constructor has no delegate unless
        // initDynamicRenderer is called explicitly.
        return mRenderDelegate;
    }

    /**
     * The dynamic render agent instance.
     */
    protected DynamicRenderer mRenderDelegate = null;


    /**
     * All three constructors call the _init hook after the superclass constructor returns.
     */
    public RenderableCardView(Context context) {
        // Java runs this class's field initializers right after super returns and before _init.
        // mRenderDelegate is therefore set to null at that point, and any value written to it
        // during the superclass constructor would be lost.
        super(context);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        // This is called first so MaterialCardView finishes its own inflation handling. By the
        // time this method runs, Android has attached all child views from the XML, so the
        // renderer is created over the full child tree.
        super.onFinishInflate();
        // The renderer is not created in the layout editor preview. There the delegate stays null.
        if (!isInEditMode()) initDynamicRenderer();
    }

    /**
     * LayoutInflater uses this two-argument form for cards declared in XML. That is the path that
     * later reaches onFinishInflate, and so the only one that creates the renderer without an
     * explicit call.
     */
    public RenderableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    /**
     * defStyleAttr goes to MaterialCardView unchanged, and the card applies no style attributes of
     * its own.
     */
    public RenderableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    /**
     * This is an empty hook for subclasses. It runs during this class's constructor, before a
     * subclass's own field initializers, so an override must not rely on those fields being set.
     */
    protected void _init() {}

    @Override
    public boolean canViewSetNavigation() {
        // RenderableHelper decides this result entirely, so changing when navigation may be set
        // means changing that helper, not this class.
        return RenderableHelper.isNotRenderableCell(this);
    }

    @Override
    public void deliverFocusToChildren(Renderable parentRenderableView) {
        // The parent renderable goes to the helper together with the card. The card keeps no focus
        // state in its own fields.
        RenderableHelper.captureFocusFromChild(this, parentRenderableView);
    }

    @Override
    public APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    @Override
    public Activity getActivity(View view) {
        // The view argument is forwarded next to the card, so the lookup can start from a view
        // other than this one.
        return RenderableHelper.findActivity(this, view);
    }

    /**
     * Getters here with matching setters store nothing in this class. Both directions go through
     * RenderableHelper with the card as the first argument, so the helper alone decides where the
     * value lives.
     */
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
        // This pairs with setCurrentViewInFocus below. onNewFocusCaptured goes to FocusHelper
        // instead, so focus changes arrive through two different helpers.
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    public String getEmptyViewText() {
        // The no-data text and showEmptyView both go through EmptyViewHelper. The empty view
        // itself is the android.R.id.empty child returned by getEmptyView.
        return EmptyViewHelper.getNoDataText(this);
    }

    @Override
    public String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    @Override
    public com.google.gson.JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    @Override
    public String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    /**
     * The value comes back as a raw HashMap, so callers must cast keys and values.
     * setQueryParameters accepts a String-to-String map.
     */
    @Override
    public HashMap getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    @Override
    public String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    @Override
    public View getRefreshView() {
        // The card itself is the view used for refreshing.
        return this;
    }

    @Override
    public String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    @Override
    public DynamicRenderer.RenderState getRenderState() {
        // This is read through RenderableHelper rather than from mRenderDelegate, even though
        // RenderState is a type nested in DynamicRenderer.
        return RenderableHelper.getRenderState(this);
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

    @Override
    public HashMap getStructureQueryParams() {
        // Two setters feed this value, one taking any Object and one taking a String. Both only
        // forward, so turning either one into this map happens inside RenderableHelper.
        return RenderableHelper.getStructureQueryParams(this);
    }

    @Override
    public ArrayList<String> getTags() {
        // Tag lookups go through DynamicViewContainerHelper rather than RenderableHelper, like
        // getTemplateName and getViewsByTag.
        return DynamicViewContainerHelper.getTagsOf(this);
    }

    @Override
    public ArrayList<String> getTags(ViewGroup viewToFindTagsIn) {
        // The caller chooses the group to search, and it is passed beside the card rather than
        // replacing it.
        return DynamicViewContainerHelper.collectTags(this, viewToFindTagsIn);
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
    public View getViewByViewTagPath(String tagPath) {
        // The path string is passed as given. Any splitting or checking of it happens in
        // RenderableHelper.
        return RenderableHelper.findViewByTagPath(this, tagPath);
    }

    @Override
    public String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    @Override
    public String[] getViewTagPath(String toView) {
        return RenderableHelper.getViewTagPath(this, toView);
    }

    @Override
    public ArrayList<DynamicView> getViewsByTag(ViewGroup parent, String tag) {
        return DynamicViewContainerHelper.findViewsByTag(this, parent, tag);
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        // setVisibilityPercentageThreshold takes text while this returns an int, so the text is
        // converted inside RenderableHelper somewhere between the two calls.
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    @Override
    public boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    @Override
    public boolean isFocusHandlingEnabled() {
        // This reads through isFocusHandlingEnabledAndVisible, a different RenderableHelper method
        // from the two that setFocusHandlingEnabled writes through.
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

    @Override
    public void lazyRender() {
        // Lazy rendering runs as a structure refresh in RenderableHelper. mRenderDelegate is not
        // touched here.
        RenderableHelper.refreshStructure(this);
    }

    @Override
    public void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override
    public void onDestroyActivity() {
        // None of the lifecycle forwards clear this class's fields, so mRenderDelegate and
        // mDynamicViewInfo stay set after destroy.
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

    @Override
    public void onNewFocusCaptured(com.quaravex.nitro.templates.interfaces.Focusable currentFocus) {
        // Unlike the other focus callbacks, this one goes to FocusHelper.
        FocusHelper.onNewFocusCaptured(this, currentFocus);
    }

    @Override
    public void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    @Override
    public void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        // The event object is passed unchanged. This method carries no subscriber annotation, so
        // it runs only when something calls it directly.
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

    @Override
    public void refreshWithURL(String url, Boolean shouldReRender, RenderCallback callback, Object... args) {
        // Each refreshWithURL overload passes its arguments through unchanged to the matching
        // RenderableHelper overload.
        RenderableHelper.refreshWithUrl(this, url, shouldReRender, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean shouldReRender, boolean addRootQueryParams, RenderCallback callback, Object... args) {
        // Adding addRootQueryParams to the first form selects refreshWithUrlCached, so the
        // overloads reach different helper methods rather than one method with a default.
        RenderableHelper.refreshWithUrlCached(this, url, shouldReRender, addRootQueryParams, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean shouldReRender, boolean addRootQueryParams, boolean shouldAddRootQueryParamsFirstLoad, boolean guarantee, com.google.gson.JsonObject urlParams, RenderCallback callback, Object... args) {
        // shouldReRender is a boxed Boolean and is not unboxed here, so a null reaches the helper
        // instead of failing in this class.
        RenderableHelper.refreshWithUrlAndParams(this, url, shouldReRender, addRootQueryParams, shouldAddRootQueryParamsFirstLoad, guarantee, urlParams, callback, args);
    }

    @Override
    public void refreshWithURL(String url, Boolean shouldReRender, boolean addRootQueryParams, boolean shouldAddRootQueryParamsFirstLoad, boolean guarantee, RenderCallback callback, Object... args) {
        // This matches the previous form except that it has no urlParams JsonObject, and it maps
        // to refreshWithUrlFlags.
        RenderableHelper.refreshWithUrlFlags(this, url, shouldReRender, addRootQueryParams, shouldAddRootQueryParamsFirstLoad, guarantee, callback, args);
    }

    @Override
    public void render(String url, RenderCallback callback) {
        // The three render forms reach renderUrl, renderUrlWithParams and renderUrlWithFlag. None
        // of them calls mRenderDelegate here, so a card whose delegate is still null still reaches
        // the helper.
        RenderableHelper.renderUrl(this, url, callback);
    }

    @Override
    public void render(String url, boolean shouldAddRootQueryParams, com.google.gson.JsonObject urlParams, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, url, shouldAddRootQueryParams, urlParams, callback);
    }

    @Override
    public void render(String url, boolean shouldAddRootQueryParams, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, url, shouldAddRootQueryParams, callback);
    }

    @Override
    public void rerender(Object data) {
        RenderableHelper.emptyHookWithData(this, data);
    }

    @Override
    public void setAnimateLayoutChanges(String animateLayoutChanges) {
        // These String setters take attribute values as text and hand them unchanged to
        // ViewAttributes. They sit alongside, and do not replace, the View setters with the same
        // names and other parameter types.
        ViewAttributes.setLayoutTransition(this, animateLayoutChanges);
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        // Java chooses this overload only for a String argument. An int colour still goes to
        // View's own setBackgroundColor and skips ViewAttributes.
        ViewAttributes.setBackgroundColor(this, backgroundColor);
    }

    @Override
    public void setBackgroundResourceName(String backgroundResourceName) {
        ViewAttributes.setBackgroundDrawable(this, backgroundResourceName);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    @Override
    public void setCollapseMode(String collapseMode) {
        ViewAttributes.setCollapseMode(this, collapseMode);
    }

    @Override
    public void setCoordinatorBehavior(String coordinatorBehavior) {
        ViewAttributes.setBehavior(this, coordinatorBehavior);
    }

    @Override
    public void setCurrentViewInFocus(com.quaravex.nitro.templates.interfaces.Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // No null check is made here, so a null map goes straight to DynamicViewContainerHelper.
        DynamicViewContainerHelper.applySectionContents(this, data);
    }

    @Override
    public void setDimenHeight(String height) {
        // This is kept apart from setHeight, which reaches ViewAttributes.setHeight instead of
        // setHeightDimen. setDimenWidth and setWidth split the same way.
        ViewAttributes.setHeightDimen(this, height);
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
    public void setDimenWidth(String width) {
        ViewAttributes.setWidthDimen(this, width);
    }

    @Override
    public void setElevation(String elevation) {
        // A float elevation still reaches View's own setElevation. Only a String argument selects
        // this form.
        ViewAttributes.setElevation(this, elevation);
    }

    @Override
    public void setFocusHandlingEnabled(String focusHandlingEnabled) {
        // The text form goes to its own FromString helper, so how text such as "true" is read is
        // decided there. The lazy rendering setters below split the same way.
        RenderableHelper.setFocusHandlingEnabledFromString(this, focusHandlingEnabled);
    }

    @Override
    public void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled);
    }

    @Override
    public void setGradientBackground(String gradientBackground) {
        ViewAttributes.setGradientBackground(this, gradientBackground);
    }

    @Override
    public void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    @Override
    public void setHeight(String height) {
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setInFocus(boolean inFocus) {
        RenderableHelper.setInFocus(this, inFocus);
    }

    @Override
    public void setJson(Object jdef) {
        // This accepts any Object while getJson returns a Gson JsonObject, so any conversion
        // between them lies in RenderableHelper.
        RenderableHelper.setJson(this, jdef);
    }

    @Override
    public void setLazyRenderOnEvent(String lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEventFromString(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderOnEvent(boolean lazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent(this, lazyRenderOnEvent);
    }

    @Override
    public void setLazyRenderingEnabled(String lazyRenderingEnabled) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, lazyRenderingEnabled);
    }

    @Override
    public void setLazyRenderingEnabled(boolean lazyRenderingEnabled) {
        RenderableHelper.setLazyRenderingEnabled(this, lazyRenderingEnabled);
    }

    @Override
    public void setLocalProvider(String localProvider) {
        RenderableHelper.setLocalProvider(this, localProvider);
    }

    @Override
    public void setMarginBottom(String bottomMargin) {
        ViewAttributes.setMarginBottom(this, bottomMargin);
    }

    @Override
    public void setMarginLeft(String leftMargin) {
        // Left maps to the start side, which is the right edge when the layout direction is right
        // to left. setMarginRight likewise maps to the end side.
        ViewAttributes.setMarginStart(this, leftMargin);
    }

    @Override
    public void setMarginRight(String rightMargin) {
        ViewAttributes.setMarginEnd(this, rightMargin);
    }

    @Override
    public void setMarginTop(String topMargin) {
        ViewAttributes.setMarginTop(this, topMargin);
    }

    @Override
    public void setNavigation(String navigation) {
        RenderableHelper.applyNavigation(this, navigation);
    }

    /**
     * Both the int and the String padding forms go through ViewAttributes.
     */
    @Override
    public void setPadding(int padding) {
        // The single-int form belongs to this interface. View's four-argument setPadding is not
        // overridden and does not pass through ViewAttributes.
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPadding(String padding) {
        ViewAttributes.setPadding(this, padding);
    }

    @Override
    public void setPaddingBottom(int paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    @Override
    public void setPaddingBottom(String paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    @Override
    public void setPaddingLeft(int paddingLeft) {
        // The int form maps left to the start side, while the String form below goes to
        // ViewAttributes.setPaddingLeft, so the two overloads reach different helpers.
        // setPaddingRight splits the same way between end and right.
        ViewAttributes.setPaddingStart(this, paddingLeft);
    }

    @Override
    public void setPaddingLeft(String paddingLeft) {
        ViewAttributes.setPaddingLeft(this, paddingLeft);
    }

    @Override
    public void setPaddingRight(int paddingRight) {
        ViewAttributes.setPaddingEnd(this, paddingRight);
    }

    @Override
    public void setPaddingRight(String paddingRight) {
        ViewAttributes.setPaddingRight(this, paddingRight);
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setPaddingTop(String paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setQueryParameters(HashMap<String, String> queryParameters) {
        // This is typed as String to String, while getQueryParameters hands the value back as a
        // raw HashMap.
        RenderableHelper.setQueryParameters(this, queryParameters);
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
    public void setRootStructureName(String rootStructureName) {
        RenderableHelper.setRootStructureName(this, rootStructureName);
    }

    @Override
    public void setScrollFlags(String scrollFlags) {
        ViewAttributes.setScrollFlags(this, scrollFlags);
    }

    @Override
    public void setStructureCustomScheme(String structureCustomScheme) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme);
    }

    @Override
    public void setStructureId(String structureId) {
        RenderableHelper.setStructureId(this, structureId);
    }

    @Override
    public void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    @Override
    public void setStructureQueryParams(Object structureQueryParams) {
        // Java picks between this form and the String form by static type. For example, a String
        // held in a variable of type Object still comes here, to the FromObject helper.
        RenderableHelper.setStructureQueryParamsFromObject(this, structureQueryParams);
    }

    @Override
    public void setStructureQueryParams(String structureQueryParams) {
        RenderableHelper.setStructureQueryParams(this, structureQueryParams);
    }

    @Override
    public void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig(this, trackingConfig);
    }

    @Override
    public void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold(this, visibilityPercentageThreshold);
    }

    @Override
    public void setWidth(String width) {
        ViewAttributes.setWidth(this, width);
    }

    @Override
    public void showEmptyView(boolean isEmpty) {
        EmptyViewHelper.updateEmptyView(this, isEmpty);
    }

    @Override
    public void showRefreshView(boolean isEmpty) {

    }

    /**
     * Each call replaces any existing delegate with a new DynamicRenderer bound to this view.
     */
    public void initDynamicRenderer() {
        // Nothing else is reset here, so a cached mDynamicViewInfo is kept when the renderer is
        // replaced.
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }
}
