/*
 * Static helpers that implement Renderable behaviour for views, fragments and activities. Many
 * methods only forward state such as click URLs, structure ids, query parameters, focus and
 * lazy-render flags to the object from getRenderDelegate, so the delegate owns that state. The
 * lifecycle helpers walk a ViewGroup's direct children and forward start, resume, pause, stop or
 * destroy to those that are Renderable. The tracking helpers read keys such as pageTitle,
 * pageCategory, eventCategory and eventTitle from maps, build events with AppEventKt.buildEvent
 * and publish them. setTrackingConfig parses a JSON config, stores it, and then chooses between an
 * EventBus post and direct tracking.
 */
package app.renderutil;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.analytics.AnalyticsEvent;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.RenderLazyViewsEvent;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationConfiguration;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.RenderableCell;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;


import org.greenrobot.eventbus.EventBus;

import re.AppEventKt;
import re.EventType;

/**
 * Holds no state. Methods that act on a Renderable receive it as $this, and some call back into
 * $this so that the Renderable's own overrides take effect.
 */
public final class RenderableHelper {
    /**
     * The focus flag is stored in the render delegate; gainFocus and loseFocus below change it
     * through $this.setInFocus.
     */
    public static boolean isInFocus(Renderable $this) {
        return $this.getRenderDelegate().isInFocus();
    };

    public static void setInFocus(Renderable $this, boolean y) {
        $this.getRenderDelegate().setInFocus(y);
    };

    /**
     * No-op bundle builder for page views. It returns Unit.INSTANCE so it fits the Kotlin function
     * type that buildEvent expects, and it adds nothing to the event bundle.
     */
    public static Unit onAnalyticsBundle(Bundle bundle) {
        return Unit.INSTANCE;
    };

    /**
     * Publishes nothing unless both title and category are set; eventValue may be null. Example:
     * ("Home", "Shop", null) publishes a View event with category Shop and title Home.
     */
    public static void publishPageView(String pageTitle, String pageCategory, String eventValue) {
        if (pageCategory == null || pageTitle == null) {
            return;
        }
        AnalyticsExtensionsKt.publish(
                AppEventKt.buildEvent(EventType.View,
                        null,
                        pageCategory,
                        pageTitle,
                        eventValue,
                        RenderableHelper::onAnalyticsBundle),
                1);
    };

    /**
     * Only the direct children of the given renderable are searched, and only when it is a
     * ViewGroup. The first Renderable child with focus handling enabled is handed to
     * $this.onNewFocusCaptured, and the search stops. That child must also implement Focusable,
     * since it is cast to it.
     */
    public static void captureFocusFromChild(Renderable $this, Renderable renderable) {
        if (!(renderable instanceof ViewGroup)) {
            return;
        }

        final ViewGroup viewGroup = (ViewGroup)renderable;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof Renderable &&
                    ((Renderable)view).isFocusHandlingEnabled()) {
                $this.onNewFocusCaptured((Focusable)view);
                break;
            }
        }
    };

    /**
     * Does nothing for a non-ViewGroup. Only direct children are visited, and children that are
     * not Renderable are skipped.
     */
    public static void pauseChildren(Renderable $this) {
        if (!($this instanceof ViewGroup)) {
            return;
        }

        final ViewGroup viewGroup = ($this instanceof ViewGroup) ? (ViewGroup)$this : null;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof Renderable) {
                ((Renderable)view).onPauseActivity();
            }
        }
    };

    /**
     * Goes through $this rather than the delegate, so overrides of setInFocus and
     * deliverFocusToChildren on the Renderable are used.
     */
    public static void gainFocus(Renderable $this) {
        $this.setInFocus(true);
        $this.deliverFocusToChildren($this);
    };

    /**
     * Passing null clears the captured focus that captureFocusFromChild hands over.
     */
    public static void loseFocus(Renderable $this) {
        $this.setInFocus(false);
        $this.onNewFocusCaptured(null);
    };

    public static Unit onEventBundle(Bundle bundle) {
        return Unit.INSTANCE;
    };

    /**
     * There is no type check here, so $this must be a ViewGroup or the cast throws
     * ClassCastException.
     */
    public static void onDestroyActivityChildren(Renderable $this) {
        final ViewGroup viewGroup = (ViewGroup)$this;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof Renderable) {
                ((Renderable)view).onDestroyActivity();
            }
        }
    };

    public static boolean isNotRenderableCell(Renderable $this) {
        return !($this instanceof RenderableCell);
    };

    /**
     * Needs both the eventCategory and eventTitle keys; a null or incomplete map publishes
     * nothing. Values go through String.valueOf, so non-string values are sent as their text.
     */
    public static void trackEventMap(HashMap<String, Object> eventMapParam_) {
        if (eventMapParam_ == null ||
                !eventMapParam_.containsKey("eventCategory") ||
                !eventMapParam_.containsKey("eventTitle")) {
            return;
        }

        String eventValue = null;

        if (eventMapParam_.containsKey("eventValue")) {
            eventValue = String.valueOf(eventMapParam_.get("eventValue"));
        }
        String eventHex = null;
        if (eventMapParam_.containsKey("eventIntent")) {
            eventHex = String.valueOf(eventMapParam_.get("eventIntent"));
        }
        int flag;
        // eventIntent is read as a hexadecimal number: "1f" gives 31 and "10" gives 16. Without it
        // the flag is 1. Text that is not hexadecimal throws NumberFormatException.
        flag = eventHex != null ? Integer.parseInt(eventHex, 16) : 1;
        AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.Event,
                null,
                String.valueOf(eventMapParam_.get("eventCategory")),
                String.valueOf(eventMapParam_.get("eventTitle")),
                eventValue,
                RenderableHelper::onEventBundle), flag);
    };

    /**
     * Same direct-child walk as pauseChildren, forwarding onStopActivity.
     */
    public static void stopChildren(Renderable $this) {
        if (!($this instanceof ViewGroup)) {
            return;
        }

        final ViewGroup viewGroup = ($this instanceof ViewGroup) ? (ViewGroup)$this : null;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof Renderable) {
                ((Renderable)view).onStopActivity();
            }
        }
    };

    /**
     * The refresh helpers differ only in which refreshWithURL overload of the delegate they call.
     * None of them calls onFinishRender, unlike the render helpers.
     */
    public static void refreshWithUrl(Renderable $this, String url, Boolean showProgress, Renderable.RenderCallback callback, Object... extraData) {
        $this.getRenderDelegate().refreshWithURL(url, showProgress, callback, extraData);
    };

    /**
     * This accessor and the plain getters and setters that follow keep nothing here; the render
     * delegate holds the values.
     */
    public static void setClickUrl(Renderable $this, String y) {
        $this.getRenderDelegate().setClickUrl(y);
    };

    public static String getClickUrl(Renderable $this) {
        return $this.getRenderDelegate().getClickUrl();
    };

    public static void setClickUrlParams(Renderable $this, String y) {
        $this.getRenderDelegate().setClickUrlParams(y);
    };

    public static String getClickUrlParams(Renderable $this) {
        return $this.getRenderDelegate().getClickUrlParams();
    };

    public static void setCurrentViewInFocus(Renderable $this, Focusable y) {
        $this.getRenderDelegate().setCurrentViewInFocus(y);
    };

    public static Focusable getCurrentViewInFocus(Renderable $this) {
        return $this.getRenderDelegate().getCurrentViewInFocus();
    };
    public static void setFocusHandlingEnabled(Renderable $this, boolean y) {
        $this.getRenderDelegate().setFocusHandlingEnabled(y);
    }

    /**
     * Converts the text with Utils.toBoolean and sets it through $this, so an override of
     * setFocusHandlingEnabled on the Renderable still applies. The lazy-render string setters
     * below work the same way.
     */
    public static void setFocusHandlingEnabledFromString(Renderable $this, String v) {
        $this.setFocusHandlingEnabled(Utils.toBoolean(v));
    };

    public static void setHasBack(Renderable $this, String y) {
        $this.getRenderDelegate().setHasBack(y);
    };

    public static String getHasBack(Renderable $this) {
        return $this.getRenderDelegate().getHasBack();
    };

    public static APIManager getApiManager(Renderable $this) {
        return $this.getRenderDelegate().getAPIManager();
    };

    public static void setJson(Renderable $this, Object y) {
        $this.getRenderDelegate().setJson(y);
    };

    public static JsonObject getJson(Renderable $this) {
        return $this.getRenderDelegate().getJson();
    };

    public static void setLocalProvider(Renderable $this, String y) {
        $this.getRenderDelegate().setLocalProvider(y);
    };

    public static String getLocalProvider(Renderable $this) {
        return $this.getRenderDelegate().getLocalProvider();
    };

    public static void setLazyRenderingEnabled(Renderable $this, boolean y) {
        $this.getRenderDelegate().setLazyRenderingEnabled(y);
    };

    public static void setLazyRenderingEnabledFromString(Renderable $this, String v) {
        $this.setLazyRenderingEnabled(Utils.toBoolean(v));
    };

    public static boolean isLazyRenderingEnabled(Renderable $this) {
        return $this.getRenderDelegate().isLazyRenderingEnabled();
    };

    public static void setLazyRenderOnEvent(Renderable $this, boolean y) {
        $this.getRenderDelegate().setLazyRenderOnEvent(y);
    };

    public static void setLazyRenderOnEventFromString(Renderable $this, String v) {
        $this.setLazyRenderOnEvent(Utils.toBoolean(v));
    };

    public static boolean isLazyRenderOnEvent(Renderable $this) {
        return $this.getRenderDelegate().isLazyRenderOnEvent();
    };

    public static void emptyRenderHook(Renderable bundle) {};

    public static void setQueryParameters(Renderable $this, HashMap y) {
        $this.getRenderDelegate().setQueryParameters(y);
    };

    public static HashMap getQueryParameters(Renderable $this) {
        return $this.getRenderDelegate().getQueryParameters();
    };

    public static void setQueryValue(Renderable $this, String y) {
        $this.getRenderDelegate().setQueryValue(y);
    };

    public static String getQueryValue(Renderable $this) {
        return $this.getRenderDelegate().getQueryValue();
    };

    public static void setReloadProperty(Renderable $this, String y) {
        $this.getRenderDelegate().setReloadProperty(y);
    };

    public static String getReloadProperty(Renderable $this) {
        return $this.getRenderDelegate().getReloadProperty();
    };

    public static DynamicRenderer.RenderState getRenderState(Renderable $this) {
        return $this.getRenderDelegate().getRenderState();
    };

    public static void setRootStructureName(Renderable $this, String y) {
        $this.getRenderDelegate().setRootStructureName(y);
    };

    public static String getRootStructureName(Renderable $this) {
        return $this.getRenderDelegate().getRootStructureName();
    };

    public static void setStructureCustomScheme(Renderable $this, String y) {
        $this.getRenderDelegate().setStructureCustomScheme(y);
    };

    public static String getStructureCustomScheme(Renderable $this) {
        return $this.getRenderDelegate().getStructureCustomScheme();
    };

    public static void setStructureId(Renderable $this, String y) {
        $this.getRenderDelegate().setStructureId(y);
    };

    public static String getStructureId(Renderable $this) {
        return $this.getRenderDelegate().getStructureId();
    };

    public static void setStructureName(Renderable $this, String y) {
        $this.getRenderDelegate().setStructureName(y);
    };

    public static String getStructureName(Renderable $this) {
        return $this.getRenderDelegate().getStructureName();
    };

    public static void setStructureQueryParams(Renderable $this, String y) {
        $this.getRenderDelegate().setStructureQueryParams(y);
    };

    /**
     * The argument has static type Object, so Java picks the delegate's setStructureQueryParams
     * overload that accepts Object rather than the String one.
     */
    public static void setStructureQueryParamsFromObject(Renderable $this, Object y) {
        $this.getRenderDelegate().setStructureQueryParams(y);
    };

    public static HashMap getStructureQueryParams(Renderable $this) {
        return $this.getRenderDelegate().getStructureQueryParams();
    };

    /**
     * A null config leaves the delegate's config unchanged. The JSON text is turned into a map and
     * stored on the delegate before any tracking. automaticTracking defaults to true and hasParams
     * to false. With hasParams, the whole map is posted as an AnalyticsEvent on the default
     * EventBus; otherwise the stored config is tracked at once. Example:
     * {"pageTitle":"Home","pageCategory":"Shop"} is stored and then tracked as a page view.
     */
    public static void setTrackingConfig(Renderable $this, String v) {
        if (v == null) {
            return;
        }
        final HashMap<String, Object> map =
                Utils.toMap(Utils.getGson().fromJson(v, JsonObject.class));
        $this.getRenderDelegate().setTrackingConfig(map);
        if (Utils.getBooleanValue(map, "automaticTracking", true)) {
            if (Utils.getBooleanValue(map, "hasParams", false)) {
                EventBus.getDefault().post(new AnalyticsEvent(map));
            } else {
                // Reads the config back from the delegate, so what gets tracked is what the
                // delegate kept.
                trackConfigEvent($this, $this.getRenderDelegate().getTrackingConfig());
            }
        }
    };

    public static HashMap getTrackingConfig(Renderable $this) {
        return $this.getRenderDelegate().getTrackingConfig();
    };


    /**
     * eventType defaults to the text of RenderTarget.VIEW. Only a type that resolves to EVENT goes
     * to trackEventMap; every other result goes to trackPageView.
     */
    public static void trackConfigEvent(Renderable $this, HashMap<String, Object> data) {
        String eventType = Utils.getOrDefault(data, "eventType",
                Renderable.RenderTarget.VIEW.toString()).toString();

        final Renderable.RenderTarget target = Renderable.RenderTarget.fromString(eventType);
        if (target == Renderable.RenderTarget.EVENT) {
            trackEventMap(data);
        } else {
            trackPageView($this, data);
        }
    };

    /**
     * The value under key may be a nested HashMap or JSON text. Anything else is turned into text
     * with String.valueOf and parsed by Utils.parseJsonToMap. A missing key or null data publishes
     * nothing, and trackEventMap also returns on a null parse result.
     */
    public static void trackEventFromKey(HashMap<String, Object> data, String key) {
        if (data == null || !data.containsKey(key)) {
            return;
        }

        HashMap<String, Object> item = null;
        if (!(data.get(key) instanceof HashMap)) {
            final String eventValue = String.valueOf(data.get(key));
            item = Utils.parseJsonToMap(eventValue);
        } else {
            item = (HashMap<String, Object>)data.get(key);
        }

        trackEventMap(item);
    };

    /**
     * Only Views carry a tag; any other Renderable ignores the call. The string replaces whatever
     * tag object the view had.
     */
    public static void setViewTag(Renderable $this, String v) {
        if (($this instanceof View)) {
            NitroLogger.logDebug("ViewTag : " + v);

            ((View)$this).setTag(v);
        }
    };

    public static String getViewTag(Renderable $this) {
        String tag = null;
        if (($this instanceof View) &&
                ((View)$this).getTag() instanceof String) {
            tag = (String)((View)$this).getTag();
        }

        return tag;
    };

    /**
     * Only the last segment of the dotted path is used. findViewWithTag then searches this view
     * and its descendants, comparing tags with equals. Example: "header.title" looks for a view
     * tagged "title", and "header" is not checked. Splitting goes through $this.getViewTagPath, so
     * a Renderable can override it.
     */
    public static View findViewByTagPath(Renderable $this, String path) {
        View view = null;
        if (($this instanceof View)) {
            String[] viewTagPath = $this.getViewTagPath(path);
            if (viewTagPath != null && viewTagPath.length != 0) {
                final String s = viewTagPath[viewTagPath.length - 1];
                view = ((View)$this).findViewWithTag(s);
            }
        }

        return view;
    };

    /**
     * The regex splits on literal dots, and String.split drops trailing empty pieces. So "a.b."
     * gives [a, b], "a..b" gives [a, , b], and an empty path gives one empty segment.
     */
    public static String[] getViewTagPath(Renderable $this, String path) {
        if (path == null) {
            return null;
        } else {
            return path.split("\\.");
        }
    };

    /**
     * The threshold is set as text but read as an int; the conversion happens in the delegate.
     */
    public static void setVisibilityPercentageThreshold(Renderable $this, String y) {
        $this.getRenderDelegate().setVisibilityPercentageThreshold(y);
    };

    public static int getVisibilityPercentageThreshold(Renderable $this) {
        return $this.getRenderDelegate().getVisibilityPercentageThreshold();
    };

    /**
     * For a View, the view itself must be VISIBLE, so INVISIBLE and GONE both give false; parent
     * visibility is not checked. Other Renderables only need the focus-handling flag.
     */
    public static boolean isFocusHandlingEnabledAndVisible(Renderable $this) {
        if (($this instanceof View)) {
            return $this.getRenderDelegate().isFocusHandlingEnabled() &&
                    ((View)$this).getVisibility() == View.VISIBLE;
        } else {
            return $this.getRenderDelegate().isFocusHandlingEnabled();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets an Activity. An
     * Activity is itself a ContextWrapper, so the loop condition lets it be reached. If the chain
     * ends at a context that is not a wrapper, the result is null.
     */
    public static Activity findActivity(Renderable $this, View view) {
        Context context;
        for (context = view.getContext(); context instanceof ContextWrapper;
             context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    };

    /**
     * Starts at true, so a View with no activity, a detached Fragment, and any Renderable that is
     * neither View, Fragment nor Activity all count as finished. A View finds its activity through
     * $this.getActivity, which may be overridden.
     */
    public static boolean isActivityFinished(Renderable $this) {
        boolean isFinishing = true;
        if (($this instanceof View)) {
            Activity activity = $this.getActivity((View)$this);
            if (activity != null && !activity.isFinishing()) {
                isFinishing = false;
            }
        } else if (($this instanceof Fragment)) {
            Fragment fragment = (Fragment)$this;
            if (fragment.getActivity() != null &&
                    !fragment.getActivity().isFinishing()) {
                isFinishing = false;
            }
        } else if (($this instanceof Activity)) {
            isFinishing = (($this instanceof Activity) ? (Activity)$this : null).isFinishing();
        }
        return isFinishing;
    };

    /**
     * onFinishRender is called right after the delegate's render call returns, not from the
     * callback. renderUrlWithParams and renderUrlWithFlag keep the same order.
     */
    public static void renderUrl(Renderable $this, String structureId, Renderable.RenderCallback callback) {
        $this.getRenderDelegate().render(structureId, callback);
        $this.onFinishRender();
    };


    public static void renderUrlWithParams(Renderable $this, String structureId, boolean targetView, JsonObject jsonParams, Renderable.RenderCallback callback) {
        $this.getRenderDelegate().render(structureId, targetView, jsonParams, callback);
        $this.onFinishRender();
    };

    /**
     * Forwards every flag and the structure query params unchanged; refreshWithUrlFlags below
     * makes the same call with null params.
     */
    public static void refreshWithUrlAndParams(Renderable $this, String url, Boolean showProgress, boolean resetQueryParams, boolean updateConnectionPool, boolean resumeDownloads, JsonObject jsonStructureQueryParams, Renderable.RenderCallback callback, Object... extraData) {
        $this.getRenderDelegate().refreshWithURL(url, showProgress, resetQueryParams, updateConnectionPool, resumeDownloads, jsonStructureQueryParams, callback, extraData);
    };

    public static void renderUrlWithFlag(Renderable $this, String structureId, boolean targetView, Renderable.RenderCallback callback) {
        $this.getRenderDelegate().render(structureId, targetView, callback);
        $this.onFinishRender();
    };

    public static void refreshWithUrlFlags(Renderable $this, String url, Boolean showProgress, boolean forceReload, boolean updateConnectionPool,
                                           boolean resumeDownloads, Renderable.RenderCallback callback, Object... extraData) {
        $this.getRenderDelegate().refreshWithURL(url, showProgress, forceReload, updateConnectionPool, resumeDownloads, null, callback, extraData);
    };

    public static void refreshWithUrlCached(Renderable $this, String url,
                                            Boolean showProgress, boolean forceReload,
                                            Renderable.RenderCallback callback, Object... extraData) {
        $this.getRenderDelegate().refreshWithURL(url, showProgress, forceReload, callback, extraData);
    };

    /**
     * Empty callback, used by refreshStructure where the result is not needed.
     */
    public static void noOpCallback(Object p) {
    };

    public static void emptyHookWithData(Renderable bundle, Object object) {
    };

    /**
     * Logs every call before the checks. Nothing happens when the activity is finished, the text
     * is null, or canViewSetNavigation returns false.
     */
    public static void applyNavigation(Renderable $this, String bundle) {
        NitroLogger.logDebugFormat("Renderable %s", "has navigation: " + bundle);
        if ($this.isActivityFinished() ||
                bundle == null ||
                !$this.canViewSetNavigation()) {
            return;
        }

        // All backslashes are stripped first, so escaped text such as {\"json\":[...]} parses as
        // an object. Backslashes inside string values are removed as well.
        JsonObject json = Utils.getGson().fromJson(bundle.replace("\\", ""), JsonObject.class);

        if(json != null && json.has("json")) {
            // getAsJsonArray requires the json member to be an array. Only a non-empty array is
            // posted, as a NavigationConfiguration on the default EventBus.
            JsonArray navigationData = json.get("json").getAsJsonArray();

            if(navigationData != null && navigationData.size() > 0)
            {
                EventBus.getDefault().post(new NavigationConfiguration(navigationData));
            }
        }
    };

    /**
     * Calls lazyRender on $this so the Renderable's own implementation runs.
     */
    public static void onRenderLazyViews(Renderable $this, RenderLazyViewsEvent bundle) {
        $this.lazyRender();
    };

    /**
     * Same walk as pauseChildren, forwarding onStartActivity.
     */
    public static void startChildren(Renderable $this) { if (!($this instanceof ViewGroup)) { return; } final ViewGroup viewGroup = ($this instanceof ViewGroup) ? (ViewGroup)$this : null; for (int i = 0; i < viewGroup.getChildCount(); ++i) { final View view = viewGroup.getChildAt(i); if (view instanceof Renderable) { ((Renderable)view).onStartActivity(); } } };

    /**
     * Same walk, forwarding onResumeActivity.
     */
    public static void resumeChildren(Renderable $this) { if (!($this instanceof ViewGroup)) { return; } final ViewGroup viewGroup = ($this instanceof ViewGroup) ? (ViewGroup)$this : null; for (int i = 0; i < viewGroup.getChildCount(); ++i) { final View view = viewGroup.getChildAt(i); if (view instanceof Renderable) { ((Renderable)view).onResumeActivity(); } }};

    /**
     * Copies the page's tracking values into the event bundle being built; putAll overwrites any
     * keys the two bundles share with the tracking values. A null tracking bundle leaves the event
     * bundle as it was.
     */
    public static Unit attachTrackingBundle(final Bundle trackingBundle, final Bundle eventBundle) {
        if (trackingBundle == null) {
            return Unit.INSTANCE;
        }
        eventBundle.putAll(trackingBundle);
        return Unit.INSTANCE;
    };

    /**
     * extra must be non-null and hold trackingEventCategory. articleId becomes the event title,
     * and appendArticleDetails adds details from extra before publishing.
     */
    public static void trackArticleEvent(HashMap<String, Object> extra, String articleId) {
        if (!extra.containsKey("trackingEventCategory")) {
            return;
        }
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.appendArticleDetails(
                AppEventKt.buildEvent(EventType.Event,
                        null,
                        String.valueOf(extra.get("trackingEventCategory")),
                        articleId,
                        null,
                        bundle -> onArticleBundle(bundle)),
                extra
        ), 1);
    }

    /**
     * Same rule as publishPageView, but the values are cast to String, so a non-string title,
     * category or eventValue throws ClassCastException. Unlike trackPageView, no payload mapping
     * is added.
     */
    public static void trackPageFromMap(HashMap<String, Object> data) {
        if (data == null || !data.containsKey("pageTitle") ||
                !data.containsKey("pageCategory")) {
            return;
        }

        publishPageView(
                (String)data.get("pageTitle"),
                (String)data.get("pageCategory"),
                (String)data.get("eventValue"));
    };

    // Reads the object at "pathToData" from the rendered JSON and renames its fields by the payload's "mapping".
    public static Map<String, Object> getMappedPayloadData(Renderable $this, HashMap<String, Object> data) {
        // A missing payload, an empty mapping, no pathToData, no rendered JSON, or no object at
        // that path each end the lookup with null.
        Map payload = (Map)data.get("payload");
        if (payload == null) {
            return null;
        }
        Map mapping = (Map)payload.get("mapping");
        if (Utils.isNullOrEmpty(mapping)) {
            return null;
        }
        String pathToData = (String)payload.get("pathToData");
        if (TextUtils.isEmpty(pathToData)) {
            return null;
        }
        JsonObject json = $this.getRenderDelegate().getJson();
        if (json == null) {
            return null;
        }
        JsonElement dataElement = Utils.getJsonElementByPath(json, pathToData);
        if (!(dataElement instanceof JsonObject)) {
            return null;
        }
        JsonObject dataObject = dataElement.getAsJsonObject();
        HashMap<String, Object> mappedData = new HashMap<>();
        // Each mapping key is a path inside the data object, and each value is the new name.
        // Example: with mapping {"name":"item_name"}, a value found at name is stored under
        // item_name. Keys whose path yields null are left out, so the result can be empty but not
        // null.
        for (Map.Entry entry : (Set<Map.Entry>)mapping.entrySet()) {
            JsonElement value = Utils.getJsonElementByPath(dataObject, (String)entry.getKey());
            if (value != null) {
                // Values are read with getAsString, so mapped paths are expected to point at JSON
                // primitives.
                mappedData.put((String)entry.getValue(), value.getAsString());
            }
        }
        return mappedData;
    };

    /**
     * Same title and category rule as publishPageView. When getMappedPayloadData returns a map, it
     * becomes a Bundle that attachTrackingBundle merges into the event; otherwise the event
     * carries no extra values.
     */
    public static void trackPageView(Renderable $this, HashMap<String, Object> data) {
        if (data == null) {
            return;
        }

        String pageTitle = (String)data.get("pageTitle");
        String pageCategory = (String)data.get("pageCategory");
        String eventValue = (String)data.get("eventValue");
        if (pageTitle == null || pageCategory == null) {
            return;
        }

        // Assigned exactly once in each branch, so the lambda below can capture it as final.
        final Bundle bundle;
        HashMap<String, Object> payloadData = (HashMap<String, Object>)getMappedPayloadData($this, data);
        if (payloadData != null) {
            bundle = NitroUtilsKt.toBundle(payloadData);
        } else {
            bundle = null;
        }
        AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.View,
                null,
                pageCategory, pageTitle, eventValue,
                (Bundle b) -> attachTrackingBundle(bundle, b)), 1);
    };

    public static Unit onArticleBundle(Bundle bundle) {
        return Unit.INSTANCE;
    };

    /**
     * Builds the structure URL with Utils.buildUrlWithPath from the root structure name and the
     * structure id. The structure service's default query parameters are passed as the single
     * extraData item, and noOpCallback means completion is not observed here.
     */
    public static void refreshStructure(Renderable $this) {
        HashMap queryParameters = APIManager.getDefaultParamsForService("structure");
        $this.refreshWithURL(
                Utils.buildUrlWithPath("structureref", $this.getRootStructureName(),
                        "fragment", ($this).getStructureId()),
                true, false, true,
                true, RenderableHelper::noOpCallback, queryParameters);
    };

}
