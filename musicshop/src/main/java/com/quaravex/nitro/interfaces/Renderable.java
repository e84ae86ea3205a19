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
    String LEFT_BUTTON_CLICK_TRACKING_CONFIG = "leftButtonClickTrackingConfig";
    String RIGHT_BUTTON_CLICK_TRACKING_CONFIG = "rightButtonClickTrackingConfig";
    /**
     * Custom scheme names. "nav" and "navback" are distinct values, so an exact match is needed to
     * tell them apart.
     */
    String NAV_CUSTOM_SCHEME = "nav";
    String NAV_UP_CUSTOM_SCHEME = "navback";
    String STRUCTURE_CUSTOM_SCHEME = "structureref";
    String STRUCTURE_QUERY_PARAMS = "structureQueryParams";
    String PROPERTY_QUERY_PARAM = "propertyQueryParams";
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
    String SUBSTRUCTURE_NAME = "name";
    String SUBSTRUCTURE_DESCRIPTION = "description";
    String TEMPLATE = "template";
    String NAVIGATION = "navigation";
    String PAGE_TITLE = "pageTitle";
    String PAGE_CATEGORY = "pageCategory";
    String META_DATA = "extendedMetaData";
    String BUTTON_CLICK_URL = "buttonClickUrl";
    String BUTTON_LEFT_CLICK_URL = "leftButtonClickUrl";
    String BUTTON_RIGHT_CLICK_URL = "rightButtonClickUrl";
    String DATA = "data";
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
    String COLLECTIONENTRIES = "collectionEntries";
    String EXPAND_ITEM_POSITION = "expandItemPosition";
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

    String getViewTag();

    void setViewTag(String viewTag);

    @Override
    Focusable getCurrentViewInFocus();

    @Override
    void setCurrentViewInFocus(Focusable currentViewInFocus);

    void deliverFocusToChildren(Renderable renderer);

    /**
     * This String form sits beside the boolean overload below. The same pairing of a String and a
     * typed form appears for lazy rendering, lazy render on event and the visibility threshold.
     */
    void setFocusHandlingEnabled(String s);

    String getClickUrlParams();

    void setClickUrlParams(String clickUrlParams);

    void setHasBack(String hasBack);

    String getHasBack();

    APIManager getAPIManager();

    String getClickUrl();

    void setClickUrl(String clickUrl);

    String getStructureId();

    JsonObject getJson();

    /**
     * ignoreDatabase is a boxed Boolean, so callers can pass null; the primitive flags cannot be
     * null.
     */
    void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, RenderCallback callback, Object... extras);

    void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, RenderCallback callback, Object... extras);

    void refreshWithURL(String url, Boolean ignoreDatabase, boolean showRefreshView, boolean maintainState, boolean canReloadIfFavorite, JsonObject json, RenderCallback callback, Object... extras);

    void refreshWithURL(String url, Boolean ignoreDatabase, RenderCallback callback, Object... extras);

    void setJson(Object json);

    void setNavigation(String navigation);

    String getReloadProperty();

    void setReloadProperty(String reloadProperty);

    void setStructureId(String structureId);

    boolean canViewSetNavigation();

    boolean isActivityFinished();

    DynamicRenderer.RenderState getRenderState();

    Activity getActivity(View parent);

    DynamicRenderer getRenderDelegate();

    void onStartActivity();

    void onResumeActivity();

    void onPauseActivity();

    void onDestroyActivity();

    void onStopActivity();

    @Override
    boolean isInFocus();

    @Override
    void setInFocus(boolean isInFocus);

    @Override
    boolean isFocusHandlingEnabled();

    @Override
    void setFocusHandlingEnabled(boolean focusHandlingEnabled);

    @Override
    void onCapturedFocus();

    @Override
    void onLostFocus();

    void setQueryValue(String queryValue);

    String getQueryValue();

    void setQueryParameters(HashMap<String, String> queryParameters);

    HashMap<String, String> getQueryParameters();

    void setLocalProvider(String provider);

    String getLocalProvider();

    /**
     * With a bare null argument, Java picks the String overload because it is more specific than
     * Object.
     */
    void setStructureQueryParams(Object query);

    void setStructureQueryParams(String query);

    String[] getViewTagPath(String viewTag);

    View getViewByViewTagPath(String viewTagPath);

    int getVisibilityPercentageThreshold();

    /**
     * This takes a String but the getter returns an int.
     */
    void setVisibilityPercentageThreshold(String visibilityPercentageThreshold);

    void setLazyRenderingEnabled(String isLazyLoading);

    boolean isLazyRenderingEnabled();

    void setLazyRenderingEnabled(boolean isLazyLoading);

    HashMap<String, Object> getTrackingConfig();

    void setTrackingConfig(String trackingConfig);

    void setLazyRenderOnEvent(boolean isLazyRenderOnEvent);

    void setLazyRenderOnEvent(String isLazyRenderOnEvent);

    boolean isLazyRenderOnEvent();

    void onFinishRender();

    void onRenderLazyViewsEvent(RenderLazyViewsEvent event);

    void render(String url, RenderCallback callback);

    void render(String url, boolean requiresRefreshView, JsonObject json, RenderCallback callback);

    void render(String url, boolean requiresRefreshView, RenderCallback callback);

    void lazyRender();

    String getStructureName();

    void setStructureName(String structureName);

    String getRootStructureName();

    void setRootStructureName(String structureRoot);

    String getStructureCustomScheme();

    void setStructureCustomScheme(String structureCustomScheme);

    HashMap<String, String> getStructureQueryParams();

    void rerender(Object object);

    /**
     * Names where rendered output goes. The value string, not the constant name, is the external
     * form.
     */
    enum RenderTarget {
        EVENT("event"),
        VIEW("view");

        private final String value;

        RenderTarget(String value) {
            this.value = value;
        }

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
        void onResult(Object object);
    }
}
