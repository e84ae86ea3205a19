/*
 * Defines the contract for structure-driven views: a set of string key and scheme constants,
 * default getters and setters, render and refresh entry points, focus handling and activity
 * lifecycle hooks, plus the RenderTarget enum and the RenderCallback result type. Every default
 * method passes this, with its arguments, to a static method of RenderableHelper and returns that
 * result, so the interface holds no per-view state and the behaviour lives in that helper.
 * Implementors must supply getRenderDelegate, the one method here without a default. render and
 * refreshWithURL return void and hand their outcome to a RenderCallback instead.
 */
package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.templates.interfaces.FocusableContainer;

import java.util.HashMap;

import app.renderutil.RenderableHelper;

/**
 * Contract for views built from a structure. It adds focus handling through FocusableContainer and
 * lifecycle callbacks from the hosting activity.
 */
public interface Renderable extends ConfigurableView, FocusableContainer {
    /**
     * These keys are implicitly public static final. Several share a value, for example ID and
     * ReloadOnPropertyChangeHandler.RELOAD_KEY_ID are both "id".
     */
    String STRUCTURE = "structure";
    /**
     * Keys are compared as exact, case-sensitive strings, so changing a value here changes the key
     * seen by every reader and writer that uses the constant.
     */
    String ENTRIES = "entries";
    String IMAGE_LEFT_CONTENT = "leftImage";
    String IMAGE_RIGHT_CONTENT = "rightImage";
    String CLICK_URL = "clickUrl";
    String TITLE = "title";
    String URL = "url";
    String SUBSTRUCTURE = "substructure";
    String ARTICLES = "articles";
    String STATISTICS = "statistics";
    String EVENT_TYPE = "eventType";
    String EVENT_VALUE = "eventValue";
    String TRACKING_CONFIG = "trackingConfig";
    /**
     * TRACKING_CONFIG, the left and right button configs, CLICK_TRACKING_CONFIG and
     * EVENT_TRACKING_CONFIG are five distinct keys; none of them falls back to another here.
     */
    String LEFT_BUTTON_CLICK_TRACKING_CONFIG = "leftButtonClickTrackingConfig";
    String RIGHT_BUTTON_CLICK_TRACKING_CONFIG = "rightButtonClickTrackingConfig";
    /**
     * Custom scheme names. "nav" and "navback" are distinct values, so an exact match is needed to
     * tell them apart.
     */
    String NAV_CUSTOM_SCHEME = "nav";
    String NAV_UP_CUSTOM_SCHEME = "navback";
    /**
     * This scheme value is a single word, "structureref", not the constant's two words joined by a
     * separator.
     */
    String STRUCTURE_CUSTOM_SCHEME = "structureref";
    String STRUCTURE_QUERY_PARAMS = "structureQueryParams";
    /**
     * The constant name is singular but its value is the plural "propertyQueryParams".
     */
    String PROPERTY_QUERY_PARAM = "propertyQueryParams";
    /**
     * "http" is a prefix of "https", so a startsWith test against HTTP_SCHEME also accepts https
     * URLs; compare the whole scheme to tell them apart.
     */
    String HTTP_SCHEME = "http";
    String HTTPS_SCHEME = "https";
    String LOCAL_PROVIDER = "localProvider";
    String OFFLINE_LOCAL_PROVIDER = "offlineLocalProvider";
    String RENDER_REQUEST_QUERY_PARAM = "renderRequestQueryParam";
    String HAS_PARAMETER = "hasParams";
    String NAV_CUSTOM_ARGS = "navArgs";
    String ACTION_CUSTOM_SCHEME = "action";
    String APP_CUSTOM_SCHEME = "app";
    String POPUP_CUSTOM_SCHEME = "popup";
    /**
     * "name" and "description" are short, generic keys; search for the constants rather than the
     * literals to find where these are used.
     */
    String SUBSTRUCTURE_NAME = "name";
    String SUBSTRUCTURE_DESCRIPTION = "description";
    String TEMPLATE = "template";
    String NAVIGATION = "navigation";
    String PAGE_TITLE = "pageTitle";
    String PAGE_CATEGORY = "pageCategory";
    String META_DATA = "extendedMetaData";
    /**
     * BUTTON_CLICK_URL, its left and right forms, CLICK_URL and EXTRA_CLICK_URL are five separate
     * keys.
     */
    String BUTTON_CLICK_URL = "buttonClickUrl";
    String BUTTON_LEFT_CLICK_URL = "leftButtonClickUrl";
    String BUTTON_RIGHT_CLICK_URL = "rightButtonClickUrl";
    String DATA = "data";
    /**
     * The constant name is plural but its value is the singular "songCount".
     */
    String SONGS_COUNT = "songCount";
    String RELEASE_COUNT = "releaseCount";
    String ID = "id";
    String CLICK_URL_PARAMS = "clickUrlParams";
    String TOTAL = "total";
    String QUERY = "query";
    String LIMIT = "limit";
    String OFFSET = "offset";
    String PREREQUISITE_PARAM = "prerequisites";
    String API_NAME = "apiName";
    String STRUCTURE_ROOT = "structureRoot";
    /**
     * The stored key is "fragment", not a form of the constant's name; search for that literal.
     */
    String STRUCTURE_UNIQUE_PATH = "fragment";
    /**
     * This value is snake case, unlike the camelCase keys around it.
     */
    String IS_API = "is_api";
    String LAZY_RENDERING_ENABLED = "lazyRenderingEnabled";
    String INCLUDE_TAB_DATA = "includeTabData";
    /**
     * COLLECTIONENTRIES is a different key from ENTRIES; the two values do not overlap.
     */
    String COLLECTIONENTRIES = "collectionEntries";
    String EXPAND_ITEM_POSITION = "expandItemPosition";
    /**
     * IS_DIALOG uses camelCase, while IS_API above is snake case.
     */
    String IS_DIALOG = "isDialog";
    String CLICK_TRACKING_CONFIG = "clickTrackingConfig";
    String WALLET = "wallet";
    /**
     * This value is hyphenated and lower case, unlike the other keys.
     */
    String RESULT_COUNT = "x-result-count";
    String AUTOMATIC_TRACKING = "automaticTracking";
    String EVENT_TRACKING_CONFIG = "eventTrackingConfig";
    String EXCLUDE_LAZY_RENDERING_FOR_TEMPLATES = "excludeLazyRenderingForTemplates";
    String CUSTOM_PROPERTIES = "customProperties";
    String HAS_BACK = "hasBack";
    String IS_ONLINE_REQUIRED = "isOnlineRequired";
    String CONTAINER_BUNDLE = "containerBundle";
    String EXTRA_CLICK_URL = "extraClickUrl";
    String EMPTY_VIEW_TEXT = "emptyViewText";

    /**
     * Interfaces have no instance fields, so a tag set through setViewTag is held outside this
     * interface and read back by getViewTag through the same helper class; the same holds for
     * every getter and setter pair below.
     */
    default String getViewTag() {
        return RenderableHelper.getViewTag(this);
    }

    default void setViewTag(String viewTag) {
        RenderableHelper.setViewTag(this, viewTag);
    }

    @Override
    default Focusable getCurrentViewInFocus() {
        return RenderableHelper.getCurrentViewInFocus(this);
    }

    @Override
    default void setCurrentViewInFocus(Focusable currentViewInFocus) {
        RenderableHelper.setCurrentViewInFocus(this, currentViewInFocus);
    }

    /**
     * Both this view and the given renderer are passed on, so the helper sees the receiving and
     * the other view together.
     */
    default void deliverFocusToChildren(Renderable renderer) {
        RenderableHelper.captureFocusFromChild(this, renderer);
    }

    /**
     * This String form sits beside the boolean overload below. The same pairing of a String and a
     * typed form appears for lazy rendering, lazy render on event and the visibility threshold.
     */
    default void setFocusHandlingEnabled(String s) {
        RenderableHelper.setFocusHandlingEnabledFromString(this, s);
    }

    default String getClickUrlParams() {
        return RenderableHelper.getClickUrlParams(this);
    }

    default void setClickUrlParams(String clickUrlParams) {
        RenderableHelper.setClickUrlParams(this, clickUrlParams);
    }

    /**
     * hasBack is both set and read as a String, not a boolean, so callers compare text.
     */
    default void setHasBack(String hasBack) {
        RenderableHelper.setHasBack(this, hasBack);
    }

    default String getHasBack() {
        return RenderableHelper.getHasBack(this);
    }

    default APIManager getAPIManager() {
        return RenderableHelper.getApiManager(this);
    }

    default String getClickUrl() {
        return RenderableHelper.getClickUrl(this);
    }

    default void setClickUrl(String clickUrl) {
        RenderableHelper.setClickUrl(this, clickUrl);
    }

    default String getStructureId() {
        return RenderableHelper.getStructureId(this);
    }

    /**
     * getJson returns a JsonObject, but setJson below accepts any Object, so both calls compile
     * with different types.
     */
    default JsonObject getJson() {
        return RenderableHelper.getJson(this);
    }

    /**
     * ignoreDatabase is a boxed Boolean, so callers can pass null; the primitive flags cannot be
     * null.
     */
    default void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, RenderCallback callback, Object... extras) {
        // The four refreshWithURL overloads differ only in which flags and whether a JsonObject
        // come before the callback; for example, refreshWithURL(url, null, true, cb) resolves to
        // the three-flag-free form with showRefreshView, and every form ends with Object...
        // extras.
        RenderableHelper.refreshWithUrlFlags(this, url, ignoreDatabase, showRefreshView, maintainState, canReloadIfFavorite, callback, extras);
    }

    default void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, RenderCallback callback, Object... extras) {
        // refreshWithURL(url, false, true, cb) lands here with an empty extras array, since true
        // fits showRefreshView and cb fits the callback.
        RenderableHelper.refreshWithUrlCached(this, url, ignoreDatabase, showRefreshView, callback, extras);
    }

    default void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, JsonObject json, RenderCallback callback, Object... extras) {
        RenderableHelper.refreshWithUrlAndParams(this, url, ignoreDatabase, showRefreshView, maintainState, canReloadIfFavorite, json, callback, extras);
    }

    default void refreshWithURL(String url, Boolean ignoreDatabase, RenderCallback callback, Object... extras) {
        // refreshWithURL(url, null, cb) resolves here; refreshWithURL(url, null, cb, true, false)
        // also lands here, with the two booleans boxed into extras rather than read as flags.
        RenderableHelper.refreshWithUrl(this, url, ignoreDatabase, callback, extras);
    }

    /**
     * Any type compiles here; any conversion to a JsonObject is left to the helper.
     */
    default void setJson(Object json) {
        RenderableHelper.setJson(this, json);
    }

    default void setNavigation(String navigation) {
        RenderableHelper.applyNavigation(this, navigation);
    }

    default String getReloadProperty() {
        return RenderableHelper.getReloadProperty(this);
    }

    default void setReloadProperty(String reloadProperty) {
        RenderableHelper.setReloadProperty(this, reloadProperty);
    }

    default void setStructureId(String structureId) {
        RenderableHelper.setStructureId(this, structureId);
    }

    default boolean canViewSetNavigation() {
        return RenderableHelper.isNotRenderableCell(this);
    }

    default boolean isActivityFinished() {
        return RenderableHelper.isActivityFinished(this);
    }

    default DynamicRenderer.RenderState getRenderState() {
        return RenderableHelper.getRenderState(this);
    }

    default Activity getActivity(View parent) {
        return RenderableHelper.findActivity(this, parent);
    }

    /**
     * The one method in this interface without a default, so every implementor must provide it;
     * none of the defaults shown here call it.
     */
    DynamicRenderer getRenderDelegate();

    /**
     * Nothing in this interface invokes these five lifecycle hooks; they run only when a caller
     * forwards the hosting activity's callbacks to them.
     */
    default void onStartActivity() {
        RenderableHelper.startChildren(this);
    }

    default void onResumeActivity() {
        RenderableHelper.resumeChildren(this);
    }

    default void onPauseActivity() {
        RenderableHelper.pauseChildren(this);
    }

    default void onDestroyActivity() {
        RenderableHelper.onDestroyActivityChildren(this);
    }

    default void onStopActivity() {
        RenderableHelper.stopChildren(this);
    }

    @Override
    default boolean isInFocus() {
        return RenderableHelper.isInFocus(this);
    }

    @Override
    default void setInFocus(boolean isInFocus) {
        RenderableHelper.setInFocus(this, isInFocus);
    }

    @Override
    default boolean isFocusHandlingEnabled() {
        // This one getter serves both setFocusHandlingEnabled overloads, the String form and the
        // boolean form.
        return RenderableHelper.isFocusHandlingEnabledAndVisible(this);
    }

    @Override
    default void setFocusHandlingEnabled(boolean focusHandlingEnabled) {
        RenderableHelper.setFocusHandlingEnabled(this, focusHandlingEnabled);
    }

    @Override
    default void onCapturedFocus() {
        RenderableHelper.gainFocus(this);
    }

    @Override
    default void onLostFocus() {
        RenderableHelper.loseFocus(this);
    }

    default void setQueryValue(String queryValue) {
        RenderableHelper.setQueryValue(this, queryValue);
    }

    default String getQueryValue() {
        return RenderableHelper.getQueryValue(this);
    }

    /**
     * The query value and the query parameters are set separately, and setting one does not change
     * the other here.
     */
    default void setQueryParameters(HashMap<String, String> queryParameters) {
        RenderableHelper.setQueryParameters(this, queryParameters);
    }

    default HashMap<String, String> getQueryParameters() {
        return RenderableHelper.getQueryParameters(this);
    }

    default void setLocalProvider(String provider) {
        RenderableHelper.setLocalProvider(this, provider);
    }

    default String getLocalProvider() {
        return RenderableHelper.getLocalProvider(this);
    }

    /**
     * With a bare null argument, Java picks the String overload because it is more specific than
     * Object.
     */
    default void setStructureQueryParams(Object query) {
        RenderableHelper.setStructureQueryParamsFromObject(this, query);
    }

    /**
     * A String held in a variable of static type Object goes to the Object overload above, because
     * overloads are chosen by compile-time type.
     */
    default void setStructureQueryParams(String query) {
        RenderableHelper.setStructureQueryParams(this, query);
    }

    /**
     * getViewTagPath returns an array while getViewByViewTagPath takes one String, and nothing
     * here converts between the two forms.
     */
    default String[] getViewTagPath(String viewTag) {
        return RenderableHelper.getViewTagPath(this, viewTag);
    }

    default View getViewByViewTagPath(String viewTagPath) {
        return RenderableHelper.findViewByTagPath(this, viewTagPath);
    }

    default int getVisibilityPercentageThreshold() {
        return RenderableHelper.getVisibilityPercentageThreshold(this);
    }

    /**
     * This takes a String but the getter returns an int.
     */
    default void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        RenderableHelper.setVisibilityPercentageThreshold(this, visibilityPercentageThreshold);
    }

    /**
     * A bare null reaches this String form, because the boolean overload cannot take null.
     */
    default void setLazyRenderingEnabled(String isLazyLoading) {
        RenderableHelper.setLazyRenderingEnabledFromString(this, isLazyLoading);
    }

    default boolean isLazyRenderingEnabled() {
        return RenderableHelper.isLazyRenderingEnabled(this);
    }

    default void setLazyRenderingEnabled(boolean isLazyLoading) {
        RenderableHelper.setLazyRenderingEnabled(this, isLazyLoading);
    }

    /**
     * The tracking config is set as a String but read back as a HashMap, so any parsing happens in
     * the helper.
     */
    default HashMap<String, Object> getTrackingConfig() {
        return RenderableHelper.getTrackingConfig(this);
    }

    default void setTrackingConfig(String trackingConfig) {
        RenderableHelper.setTrackingConfig(this, trackingConfig);
    }

    default void setLazyRenderOnEvent(boolean isLazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEvent(this, isLazyRenderOnEvent);
    }

    /**
     * As with lazy rendering, a bare null chooses this String overload over the boolean one.
     */
    default void setLazyRenderOnEvent(String isLazyRenderOnEvent) {
        RenderableHelper.setLazyRenderOnEventFromString(this, isLazyRenderOnEvent);
    }

    default boolean isLazyRenderOnEvent() {
        return RenderableHelper.isLazyRenderOnEvent(this);
    }

    /**
     * The default does nothing here beyond handing this to the helper; implementors override it to
     * act when rendering finishes.
     */
    default void onFinishRender() {
        RenderableHelper.emptyRenderHook(this);
    }

    default void onRenderLazyViewsEvent(RenderLazyViewsEvent event) {
        RenderableHelper.onRenderLazyViews(this, event);
    }

    /**
     * render(url, cb), render(url, true, cb) and render(url, true, json, cb) pick the three
     * overloads by argument count and type; unlike refreshWithURL, none of them takes extras.
     */
    default void render(String url, RenderCallback callback) {
        RenderableHelper.renderUrl(this, url, callback);
    }

    default void render(String url, boolean requiresRefreshView, JsonObject json, RenderCallback callback) {
        RenderableHelper.renderUrlWithParams(this, url, requiresRefreshView, json, callback);
    }

    default void render(String url, boolean requiresRefreshView, RenderCallback callback) {
        RenderableHelper.renderUrlWithFlag(this, url, requiresRefreshView, callback);
    }

    /**
     * lazyRender takes no arguments, so it works only from state already set on this view, such as
     * the structure id and query parameters.
     */
    default void lazyRender() {
        RenderableHelper.refreshStructure(this);
    }

    default String getStructureName() {
        return RenderableHelper.getStructureName(this);
    }

    default void setStructureName(String structureName) {
        RenderableHelper.setStructureName(this, structureName);
    }

    default String getRootStructureName() {
        return RenderableHelper.getRootStructureName(this);
    }

    default void setRootStructureName(String structureRoot) {
        RenderableHelper.setRootStructureName(this, structureRoot);
    }

    default String getStructureCustomScheme() {
        return RenderableHelper.getStructureCustomScheme(this);
    }

    default void setStructureCustomScheme(String structureCustomScheme) {
        RenderableHelper.setStructureCustomScheme(this, structureCustomScheme);
    }

    /**
     * The structure query parameters come back as a map even though both setters take a String or
     * an Object.
     */
    default HashMap<String, String> getStructureQueryParams() {
        return RenderableHelper.getStructureQueryParams(this);
    }

    /**
     * The argument is untyped and passed on unchanged, so callers may supply any object.
     */
    default void rerender(Object object) {
        RenderableHelper.emptyHookWithData(this, object);
    }

    /**
     * Names where rendered output goes. The value string, not the constant name, is the external
     * form.
     */
    enum RenderTarget {
        /**
         * Valid input text is exactly "event" or "view". RenderTarget.valueOf("event") throws
         * IllegalArgumentException because valueOf matches the constant name "EVENT"; use
         * fromString for this text.
         */
        EVENT("event"),
        VIEW("view");

        /**
         * This holds the text that toString returns and that fromString compares against.
         */
        private final String value;

        RenderTarget(String value) {
            this.value = value;
        }

        /**
         * Only exact "event" gives EVENT: "Event" and "EVENT" both give VIEW.
         */
        public static RenderTarget fromString(String value) {
            RenderTarget renderTarget;
            // The match is case-sensitive. Anything other than "event", including unknown text,
            // becomes VIEW. A null value throws NullPointerException.
            if (value.equals(RenderTarget.EVENT.toString())) {
                renderTarget = RenderTarget.EVENT;
            } else {
                renderTarget = RenderTarget.VIEW;
            }
            return renderTarget;
        }

        /**
         * This returns "event" or "view", so fromString(target.toString()) gives back the same
         * constant; name() gives "EVENT" and would map to VIEW.
         */
        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * The result is untyped, so receivers must check its type before casting.
     */
    interface RenderCallback {
        /**
         * RenderCallback has one abstract method and no parent interface, so a lambda such as
         * result -> handle(result) can implement it.
         */
        void onResult(Object object);
    }
}
