/*
 * Turns JSON structure descriptions into Android view trees inside a host container and moves
 * between screens described by custom-scheme URLs. refreshWithURL checks the URL. It then either
 * fetches the structure through APIManager or, when offline, looks it up in the cached config
 * structure. renderStructure stores the JSON, and the private render walks each "substructure"
 * entry: it maps the entry's "template" through the shared template definitions to a layout
 * resource, inflates that layout as a child Renderable, and hands the child its own JSON to
 * render. The render state moves from REFRESHING to RENDERING and then to DONE or FAILED. Static
 * helpers build Intents that open a URL in the activity mapped to its host.
 */
package com.quaravex.nitro.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.ArticleHelper;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.templates.interfaces.Focusable;
import com.quaravex.nitro.tools.Assertions;
import com.quaravex.nitro.tools.LoadingIndicator;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tools.ViewAnimations;


import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;


/**
 * Dynamic renderer to support the rendering of views from the Nitro api
 */

public class DynamicRenderer implements Renderable {
    /**
     * Host screen: it supplies the refresh and empty views, and it is the source from which the
     * container view is resolved.
     */
    private final Refreshable mContainer;
    /**
     * Resolved once in the constructor. Children are added to it and cleared from it during
     * refreshes and renders.
     */
    private final ViewGroup mContainerView;
    private RenderState mRenderState = RenderState.NONE;
    /**
     * Structure that the public render overloads draw; setJson and renderStructure replace it.
     */
    private JsonObject mJsonObject = null;
    private Context mContext = null;
    /**
     * Set by refreshWithURL from its first extra when that extra is a non-empty HashMap.
     */
    private HashMap<String, String> mQueryParams;
    private HashMap<String, String> structureQueryParams;
    private String reloadProperty = null;
    private String queryValue = null;
    /**
     * Request in flight. isRefreshing reports true whenever this is non-null, and cancelRefresh
     * acts on it.
     */
    private Call<?> mCall = null;
    private Gson mGson = new Gson();
    private String mStructureName = "";
    private String mRootStructureName = "";
    private String structureCustomScheme;
    private boolean inFocus;
    private Focusable currentViewInFocus;
    private boolean focusHandlingEnabled = false;
    private boolean lazyRenderOnEvent;
    private boolean isLazyRenderingEnabled = false;
    /**
     * Defaults to 50 and changes only when setVisibilityPercentageThreshold receives a numeric
     * string.
     */
    private int visibilityPercentageThreshold = 50;
    private String clickUrl;
    private String clickUrlParams;
    private String hasBack;
    private String mStructureId = "";
    private HashMap<String, Object> mTrackingConfig;
    private String localProvider;
    /**
     * Static and shared by all renderers. getTemplateDefinitions fills it on first use, and
     * getInternalTemplateName reads it.
     */
    private static JsonObject mTemplateDefinitions;

    /**
     * getContainerView reads only mContainer, so it can run before mContext is set. A Fragment
     * container must already have its view, or the ViewGroup assertion fails.
     */
    public DynamicRenderer(Refreshable container, Context context) {
        mContainer = container;
        mContainerView = getContainerView();
        mContext = context;
        mTemplateDefinitions = getTemplateDefinitions();
    }

    /**
     * Shows the configurable failed view, with a retry action that repeats the same refresh
     * through the four-argument refreshWithURL (no container clearing, loading indicator shown).
     */
    private void addFailedView(final String url, final Boolean replaceCurrentStack, final Renderable.RenderCallback callback, final Object... extras) {
        mContainer.showRefreshView(false);
        mContainer.showEmptyView(false);

        View failedView = NitroApplication.getInstance().getFlavorDelegate().getConfigurableFailedView(mContainer,
                () -> refreshWithURL(url, replaceCurrentStack, callback, extras));
        // The flavor delegate may return null, and then the refresh view keeps its current
        // children.
        if (failedView != null) {
            ViewGroup viewGroup = (ViewGroup) mContainer.getRefreshView();
            // Animation is opt-in: the client config key "animateErrorView" falls back to "false"
            // when absent.
            if (Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("animateErrorView", "false"))) {
                ViewAnimations.animateLayoutChanges(viewGroup);
            }
            // Replaces everything in the refresh view, so the failed view is its only child.
            viewGroup.removeAllViews();
            viewGroup.addView(failedView);
        }
    }

    /**
     * Append the 'data.customProperties.containerBundle' property to given substructure.
     *
     * @param substructure the given substructure
     * @param extraData    the data to append
     */
    private void appendBundleData(JsonObject substructure,
                                  JsonObject extraData) {
        // With no extra data the substructure is left untouched.
        if (null == extraData) {
            return;
        }
        // Precondition: the substructure must already carry a "data" object, because
        // customProperties is created inside it.
        JsonObject data = (JsonObject) Utils.getJsonElementByPath(substructure, "data");
        // Creates an empty customProperties object when it is missing, so the containerBundle
        // write below always has a target.
        if (Utils.getJsonElementByPath(substructure, String.format("%s.%s", "data", "customProperties")) == null) {
            data.add("customProperties", new JsonObject());
        }
        ((JsonObject) Utils.getJsonElementByPath(substructure, "data.customProperties")).add("containerBundle", extraData);
    }

    /**
     * An Activity maps to its android.R.id.content view and a Fragment to its root view. Any other
     * container must itself be a ViewGroup, and otherwise the assertion fails.
     */
    private ViewGroup getContainerView() {
        Object container = mContainer;
        if (mContainer instanceof Activity)
            container = ((Activity) mContainer).findViewById(android.R.id.content);
        else if (mContainer instanceof Fragment)
            container = ((Fragment) mContainer).getView();
        Assertions.isTrue("Container must be a ViewGroup", container instanceof ViewGroup);
        return (ViewGroup) container;
    }

    public static Intent getIntentByActivityClass(final Context context, final String url, final HashMap<String, Object> extras, final Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("url", url);
        intent.putExtra("data", extras);
        if (extras != null && extras.containsKey("query") && url != null && url.equals("structureref://search")) {
            intent.putExtra("query", (String) extras.get("query"));
            intent.setAction(Intent.ACTION_SEARCH);
        }
        // The flavor delegate may add further extras after the defaults are in place.
        NitroApplication.getInstance().getFlavorDelegate().appendExtraDataToActivityIntent(intent, context, url, extras, activityClass);
        return intent;
    }

    public static Intent getIntentToRenderURL(final Context context, final String url, final HashMap<String, Object> extras) {

        // Unsupported schemes and unparsable strings end here with null.
        URL validatedUrl = validateUrl(url);
        if (validatedUrl == null)
            return null;

        try {
            String cls = (String) ApplicationManager.getClassMapper().get(validatedUrl.getHost());
            if (cls == null)
                cls = NitroApplication.getInstance().getDefaultActivity();

            // Loads the activity class by name. An unknown class name throws, which is logged, and
            // null is returned.
            Class activityClass = Class.forName(cls);
            Intent intent = getIntentByActivityClass(context, url, extras, activityClass);

            return intent;
        } catch (Exception ex) {
            NitroLogger.logErrorThrowable(ex, "Render URL");
        }
        return null;
    }

    /**
     * Lazily loads the bundled TemplateDefinitions.json and lets the application merge in custom
     * templates. Being synchronized and null-checked, the load happens on first use and the same
     * object is returned afterwards.
     */
    private static synchronized JsonObject getTemplateDefinitions() {
        if (mTemplateDefinitions == null) {
            mTemplateDefinitions = (JsonObject) Utils.loadAssetOrParse("TemplateDefinitions.json", true);
            mTemplateDefinitions = NitroApplication.getInstance().addCustomTemplatesDefinition(mTemplateDefinitions);
        }
        return mTemplateDefinitions;
    }

    /**
     * Removes the loading indicator from the refresh view
     */
    public static void removeLoadingIndicator(Refreshable container) {
        container.showRefreshView(true);
        LoadingIndicator progress = ((ViewGroup) container.getRefreshView()).findViewById(R.id.loading_indicator);
        if (progress != null)
            ((ViewGroup) container.getRefreshView()).removeView(progress);
    }

    /**
     * Overload without extra data, so the stored JSON is drawn through render(cp, callback).
     */
    private void renderStructure(final String url, final Boolean replaceCurrentStack, final Renderable.RenderCallback callback, final Object result, final Object[] extras, final String cp) {
        renderStructure(url, replaceCurrentStack, callback, result, extras, cp, null);
    }

    /**
     * extras must be non-null because it is read before anything else. A null intent, from a bad
     * URL or a failed class lookup, is dropped silently.
     */
    public static void renderUrl(final Context context, final String url, HashMap<String, Object> extras) {
        if (Utils.toBoolean(extras.get("isDialog"))) {
            ApplicationManager.renderDialog(context, extras);
        } else {
            Intent intent = getIntentToRenderURL(context, url, extras);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Writes the lazy rendering flag into each node of the subtree. Excluded templates skip the
     * write, but their children are still visited and can receive the flag.
     */
    private void setupLazyRenderingForChild(JsonObject substructure, String[] excludedTemplates,
                                            JsonElement isLazyRenderingEnabled) {
        //Take the excluded Templates to Override the Enabled Property in child Templates
        boolean isOverridden = false;
        if (excludedTemplates != null) {
            // toString on a JSON string keeps its quotes. A template "carousel_large" becomes
            // "\"carousel_large\"", and contains() then matches any excluded token found inside
            // it, such as "carousel".
            JsonElement templateType = Utils.getJsonElementByPath(substructure, String.format("%s", "template"));
            if (null != templateType) {
                String giveTemplateName = templateType.toString();
                for (String name : excludedTemplates) {
                    if (giveTemplateName.contains(name)) {
                        isOverridden = true;
                        break;
                    }
                }
            }
        }
        //Apply the lazy rendering flag to the substructure unless its template is excluded
        if (!isOverridden) {
            Utils.putJsonValueByPath(substructure, isLazyRenderingEnabled, String.format("%s.%s.%s", "data", "customProperties", "lazyRenderingEnabled"));
        }
        //Finally apply it to the substructure's child views
        if (substructure.has("substructure")) {
            JsonArray substructureArray = substructure.get("substructure").getAsJsonArray();
            for (JsonElement substructureElement : substructureArray) {
                setupLazyRenderingForChild((JsonObject) substructureElement, excludedTemplates, isLazyRenderingEnabled);
            }
        }
    }

    /**
     * The state becomes FAILED before the view is added, so getRenderState already reports the
     * failure while the view is built.
     */
    private void showFailedView(final String url, final Boolean replaceCurrentStack, final Renderable.RenderCallback callback, final Object[] extras) {
        setRenderState(RenderState.FAILED);
        addFailedView(url, replaceCurrentStack, callback, extras);
    }

    /**
     * Shows a loading indicator in the refresh view and prevents multiple indicators from
     * being added to the view.
     */
    public static void showLoadingIndicator(Refreshable container) {
        LoadingIndicator progress = ((ViewGroup) container.getRefreshView()).findViewById(R.id.loading_indicator);
        if (progress == null) {
            progress = Utils.createLoadingIndicator((ViewGroup) container.getRefreshView());
            container.showRefreshView(false);
            ((ViewGroup) container.getRefreshView()).addView(progress);
        }
    }

    public static URL validateUrl(String url) {
        URL validatedUrl;
        try {
            validatedUrl = new URL(url);
            if (Arrays.asList(new String[]{"structureref", "app", "popup", "action"}).indexOf(validatedUrl.getProtocol()) == -1)
                return null;

        } catch (Exception ex) {
            return null;
        }
        return validatedUrl;
    }

    /*
     Cancels refreshing if there is an ongoing request.
     */
    void cancelRefresh() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }

    /*
     Converts the known item arrays of the structure to entries
     */
    public void convertItemsToEntries(JsonObject structure) {
        convertItemsToEntries(structure, "entries");
    }

    @Override
    public APIManager getAPIManager() {
        return APIManager.getInstance();
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public String getClickUrlParams() {
        return clickUrlParams;
    }

    @Override
    public Focusable getCurrentViewInFocus() {
        return currentViewInFocus;
    }

    @Override
    public String getHasBack() {
        return hasBack;
    }

    /**
     * Resolves a template name to the "layout" string of its definition. An unknown name logs a
     * warning and returns null, which makes render skip that substructure.
     */
    public String getInternalTemplateName(String templateName) {
        String internalTemplateName;

        if (!mTemplateDefinitions.has(templateName)) {
            NitroLogger.logWarning("Template definition for '" + templateName + "' not found");
            return null;
        }

        JsonObject templateDefinition = mTemplateDefinitions.get(templateName).getAsJsonObject();
        internalTemplateName = templateDefinition.get("layout").getAsString();

        return internalTemplateName;
    }

    @Override
    public JsonObject getJson() {
        return mJsonObject;
    }

    @Override
    public String getLocalProvider() {
        return localProvider;
    }

    @Override
    public HashMap<String, String> getQueryParameters() {
        return mQueryParams;
    }

    @Override
    public String getQueryValue() {
        return queryValue;
    }

    @Override
    public String getReloadProperty() {
        return reloadProperty;
    }

    @Override
    public RenderState getRenderState() {
        return mRenderState;
    }

    @Override
    public String getRootStructureName() {
        return mRootStructureName;
    }

    @Override
    public String getStructureCustomScheme() {
        return structureCustomScheme;
    }

    @Override
    public String getStructureId() {
        return mStructureId;
    }

    @Override
    public String getStructureName() {
        return mStructureName;
    }

    @Override
    public HashMap<String, String> getStructureQueryParams() {
        return this.structureQueryParams;
    }

    /**
     * With no source map, the Apple-specific label can never be chosen.
     */
    public String getSubscriptionPaymentMethodInfo(String platform) {
        return getSubscriptionPaymentMethodInfo(platform, null);
    }

    /**
     * Builds a price headline from localized keys. For language "en" with currency_en "EUR",
     * amount "9.99" and durationUnit_en "month" the result is "EUR  9.99 / month". For "ar" the
     * first two are swapped: "9.99  EUR / month". It returns null unless amount is non-empty and
     * both localized keys are present.
     */
    public String getSubscriptionTypeHeadlineString(String language, HashMap subscriptionTypeMap) {
        //define a string formatter depending on the language
        String formatter = "%1$s  %2$s / %3$s";
        if (!TextUtils.isEmpty(Utils.findStringValue(subscriptionTypeMap, "amount")) && subscriptionTypeMap.containsKey("durationUnit_" + language)
                && subscriptionTypeMap.containsKey("currency_" + language)) {
            if ("ar".equals(language)) {
                formatter = "%2$s  %1$s / %3$s";
            }
            return String.format(formatter, subscriptionTypeMap.get("currency_" + language), Utils.findStringValue(subscriptionTypeMap, "amount"),
                    subscriptionTypeMap.get("durationUnit_" + language));
        }
        return null;
    }

    @Override
    public HashMap<String, Object> getTrackingConfig() {
        return mTrackingConfig;
    }

    @Override
    public int getVisibilityPercentageThreshold() {
        return visibilityPercentageThreshold;
    }

    @Override
    public boolean isFocusHandlingEnabled() {
        return focusHandlingEnabled;
    }

    @Override
    public boolean isInFocus() {
        return inFocus;
    }

    @Override
    public boolean isLazyRenderOnEvent() {
        return lazyRenderOnEvent;
    }

    @Override
    public boolean isLazyRenderingEnabled() {
        return isLazyRenderingEnabled;
    }

    /**
     * Depends only on mCall being set, not on whether that call has finished.
     */
    boolean isRefreshing() {
        return mCall != null;
    }

    /**
     * Same refresh with no extra data.
     */
    @Override
    public void refreshWithURL(final String url, final Boolean replaceCurrentStack, final boolean clearContainer, final boolean useExistingRootView, final boolean showLoadingIndicator, final RenderCallback callback, final Object... extras) {
        refreshWithURL(url, replaceCurrentStack, clearContainer, useExistingRootView, showLoadingIndicator, null, callback, extras);
    }

    /**
     * Renders without clearing the container first.
     */
    @Override
    public void render(String cp, RenderCallback callback) {
        render(cp, false, callback);
    }

    @Override
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        this.clickUrlParams = clickUrlParams;
    }

    @Override
    public void setCurrentViewInFocus(Focusable currentViewInFocus) {
        this.currentViewInFocus = currentViewInFocus;
    }

    @Override
    public void setFocusHandlingEnabled(boolean isFocusHandlingEnabled) {
        this.focusHandlingEnabled = isFocusHandlingEnabled;
    }

    @Override
    public void setHasBack(String hasBack) {
        this.hasBack = hasBack;
    }

    @Override
    public void setInFocus(boolean inFocus) {
        this.inFocus = inFocus;
    }

    /**
     * The stored structure becomes whatever Utils.toJsonObject makes of the argument.
     */
    @Override
    public void setJson(Object json) {
        mJsonObject = Utils.toJsonObject(json);
    }

    @Override
    public void setLazyRenderOnEvent(boolean lazyRenderOnEvent) {
        this.lazyRenderOnEvent = lazyRenderOnEvent;
    }

    @Override
    public void setLazyRenderingEnabled(boolean isLazyRenderingEnabled) {
        this.isLazyRenderingEnabled = isLazyRenderingEnabled;
    }

    @Override
    public void setLocalProvider(String localProvider) {
        this.localProvider = localProvider;
    }

    @Override
    public void setQueryParameters(HashMap<String, String> queryParams) {
        mQueryParams = queryParams;
    }

    @Override
    public void setQueryValue(String queryValue) {
        this.queryValue = queryValue;
    }

    @Override
    public void setReloadProperty(String reloadProperty) {
        this.reloadProperty = reloadProperty;
    }

    /**
     * Package-private so only this package can move the lifecycle state.
     */
    void setRenderState(RenderState state) {
        mRenderState = state;
    }

    @Override
    public void setRootStructureName(String cp) {
        mRootStructureName = cp;
    }

    @Override
    public void setStructureCustomScheme(String structureCustomScheme) {
        this.structureCustomScheme = structureCustomScheme;
    }

    @Override
    public void setStructureId(String id) {
        mStructureId = id;
    }

    @Override
    public void setStructureName(String cp) {
        mStructureName = cp;
    }

    public void setStructureQueryParams(HashMap<String, String> queryParams) {
        this.structureQueryParams = queryParams;
    }

    /**
     * Dispatches on runtime type. Strings are parsed as JSON and HashMaps are stored as given,
     * while any other type, or null, leaves the current map.
     */
    @Override
    public void setStructureQueryParams(Object queryParams) {

        if (queryParams instanceof String) {
            this.setStructureQueryParams((String) queryParams);
        } else if (queryParams instanceof HashMap) {
            this.setStructureQueryParams((HashMap<String, String>) queryParams);
        }
    }

    /**
     * Parses a JSON object string with Gson, so "{\"page\":\"2\"}" becomes a map with page=2. Null
     * keeps the previous map, and malformed JSON makes Gson throw.
     */
    @Override
    public void setStructureQueryParams(String queryParams) {
        if (queryParams != null) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> queryParamsMap = mGson.fromJson(queryParams, type);
            this.structureQueryParams = queryParamsMap;
        }
    }

    public void setTrackingConfig(HashMap<String, Object> trackingConfig) {
        mTrackingConfig = trackingConfig;
    }

    /**
     * Copies the structure's data.customProperties onto the container view: once as a HashMap
     * through its "data" setter, then property by property. A String is parsed first. A structure
     * without customProperties changes nothing.
     */
    public void setValuesFromJson(Object json) {
        if (json == null)
            return;
        JsonObject structure = (json instanceof String) ?
                mGson.fromJson((String) json, JsonObject.class) : (JsonObject) json;

        // Re-resolves the container rather than using mContainerView, so a Fragment's current root
        // view is the one updated.
        ViewGroup containerView = getContainerView();
        JsonObject data = (JsonObject) Utils.getJsonElementByPath(structure, String.format("%s.%s", "data", "customProperties"));
        if (data == null)
            return;

        Utils.invokeSetter(containerView, "data", Utils.toMap(data), HashMap.class);

        Utils.applyJsonProperties(containerView, data);
    }

    /**
     * "75" sets 75, while a non-numeric value such as "abc" leaves the current threshold.
     */
    @Override
    public void setVisibilityPercentageThreshold(String visibilityPercentageThreshold) {
        if (Utils.isNumeric(visibilityPercentageThreshold))
            this.visibilityPercentageThreshold = Integer.parseInt(visibilityPercentageThreshold);
    }

    /**
     * Stores the fetched result as the current JSON and renders it. A wrapper callback marks DONE
     * for a non-null result or shows the failed view for null, and it always forwards the result
     * to the caller's callback.
     */
    private void renderStructure(final String url, final Boolean replaceCurrentStack,
                                 final Renderable.RenderCallback callback,
                                 final Object result, final Object[] extras, final String cp,
                                 JsonObject extraData) {

        setRenderState(RenderState.RENDERING);
        setJson(result);
        // The wrapper is what render passes on to the children, so each child render that reports
        // back goes through the same state handling.
        Renderable.RenderCallback renderCallback = new Renderable.RenderCallback() {
            @Override
            public void onResult(Object renderResult) {
                if (renderResult != null) {
                    setRenderState(RenderState.DONE);
                } else {
                    showFailedView(url, replaceCurrentStack, callback, extras);
                }
                callback.onResult(renderResult);
            }
        };
        // Extra data needs the four-argument render so it can be attached to every substructure as
        // containerBundle.
        if (extraData == null) {
            render(cp, renderCallback);
        } else {
            render(cp, false, extraData, renderCallback);
        }
    }

    /*
     Moves the first known item array of the structure to the given key
     */
    public void convertItemsToEntries(JsonObject structure, String key) {
        if (structure.has("wallet")) {
            ArrayList<HashMap> dataList = (ArrayList<HashMap>) Utils.findValueRecursive(Utils.toMap(structure), "wallet",
                    ArrayList.class);

            if (dataList != null) {
                // Wallet items are normalized and stored as articles before they are moved, so
                // DataManager sees the same form that ends up in the entries.
                for (HashMap itemObject : dataList) {
                    ArticleHelper.normalizeArticle(itemObject);
                    DataManager.getInstance().storeArticle(itemObject);
                }
                structure.remove("wallet");

                String jsonString = mGson.toJson(dataList);
                JsonArray entries = mGson.fromJson(jsonString, JsonArray.class);
                structure.add(key, entries);
            }
        } else if (structure.has("subscriptions")) {
            ArrayList<HashMap> dataList = (ArrayList<HashMap>) Utils.findValueRecursive(Utils.toMap(structure), "subscriptions",
                    ArrayList.class);

            if (dataList != null) {
                // Copies subscription fields to the names the templates read (title from
                // subscriptionType.name, releaseDate from created, prices from price). The
                // original keys stay in place.
                for (HashMap itemObject : dataList) {
                    String mappedTitle = (String) Utils.getValueByPath(itemObject, "subscriptionType.name");
                    if (!TextUtils.isEmpty(mappedTitle)) {
                        itemObject.put("title", mappedTitle);
                    }
                    if (itemObject.containsKey("created")) {
                        //map the created time stamp to releaseDate
                        itemObject.put("releaseDate", itemObject.get("created"));
                    }
                    //map the price to prices
                    if (itemObject.containsKey("price")) {
                        itemObject.put("prices", itemObject.get("price"));
                    }
                }
                structure.remove("subscriptions");

                String jsonString = mGson.toJson(dataList);
                JsonArray entries = mGson.fromJson(jsonString, JsonArray.class);
                structure.add(key, entries);
            }
        } else if (structure.has("transactions")) {
            ArrayList<HashMap> dataList = (ArrayList<HashMap>) Utils.findValueRecursive(Utils.toMap(structure), "transactions",
                    ArrayList.class);

            if (dataList != null) {
                for (HashMap itemObject : dataList) {
                    if (itemObject.containsKey("transactionType")) {
                        itemObject.put("title", itemObject.get("transactionType"));
                    }
                    if (itemObject.containsKey("transactionDate")) {
                        itemObject.put("releaseDate", itemObject.get("transactionDate"));
                    }
                    //map the price to prices
                    Object priceObj = Utils.findValueRecursive(itemObject, "price", Object.class);
                    if (priceObj != null) {
                        itemObject.put("prices", priceObj);
                    }
                }
                structure.remove("transactions");

                String jsonString = mGson.toJson(dataList);
                JsonArray entries = mGson.fromJson(jsonString, JsonArray.class);
                structure.add(key, entries);
            }
        } else if (structure.has("subscriptionTypes")) {
            ArrayList<HashMap> dataList = (ArrayList<HashMap>) Utils.findValueRecursive(Utils.toMap(structure),
                    "subscriptionTypes", ArrayList.class);

            if (dataList != null) {
                String language = NitroApplication.getInstance().getSettingsManager().getLanguage();
                for (HashMap itemObject : dataList) {
                    // Each subscription type keeps its id as purchaseIdentifier. The headline and
                    // localized fields are read after flattenAttributes, so they can see any keys
                    // it produces.
                    if (itemObject.containsKey("id")) {
                        itemObject.put("purchaseIdentifier", itemObject.get("id"));
                    }
                    Utils.flattenAttributes(itemObject);
                    //map to headline key
                    if (!TextUtils.isEmpty(Utils.findStringValue(itemObject, "amount")) && itemObject.containsKey("durationUnit_" + language)
                            && itemObject.containsKey("currency_" + language)) {
                        itemObject.put("headline", getSubscriptionTypeHeadlineString(language, itemObject));
                    }
                    //map to title key
                    if (itemObject.containsKey("name_" + language)) {
                        itemObject.put("title", itemObject.get("name_" + language));
                    }
                    //map to description key
                    if (itemObject.containsKey("description_" + language)) {
                        itemObject.put("description", itemObject.get("description_" + language));
                    }
                    //map the payment platform options for purchase button titles
                    String payment_platform = (String) Utils.findValueRecursive(itemObject, "payment_platform", Object.class);
                    if (payment_platform != null) {
                        String[] availablePaymentPlatforms = payment_platform.split(",");
                        itemObject.put("rightActionButton", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_action_button_title));
                        itemObject.put("rightActionButtonLabel", getSubscriptionPaymentMethodInfo(availablePaymentPlatforms[0]));
                        // check if the array has more payment methods
                        if (availablePaymentPlatforms.length > 1) {
                            itemObject.put("leftActionButton", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_action_button_title));
                            itemObject.put("leftActionButtonLabel", getSubscriptionPaymentMethodInfo(availablePaymentPlatforms[1]));
                        }
                    }
                }
                structure.remove("subscriptionTypes");

                String jsonString = mGson.toJson(dataList);
                JsonArray entries = mGson.fromJson(jsonString, JsonArray.class);
                structure.add(key, entries);
            }
        } else if (structure.has("collectionEntries")) {
            // Collection entries are moved under key unchanged.
            ArrayList<HashMap> entriesList = (ArrayList<HashMap>) Utils.findValueRecursive(Utils.toMap(structure), "collectionEntries", ArrayList.class);

            if (entriesList != null) {
                structure.remove("collectionEntries");

                String jsonString = mGson.toJson(entriesList);
                JsonArray entries = mGson.fromJson(jsonString, JsonArray.class);
                structure.add(key, entries);
            }
        }
    }

    /**
     * An empty or null platform gives the generic label. IN_APP gives the Apple label only when
     * the source's platform-Type reads "APPLE", and the in-app label otherwise. Every other
     * platform falls back to the generic label.
     */
    public String getSubscriptionPaymentMethodInfo(String paymentPlatform, HashMap<String, Object> source) {
        if (TextUtils.isEmpty(paymentPlatform))
            return LocalizationManager.getInstance().getTranslatedStringById(R.string.lcm_subscription_label);

        switch (UserManager.PaymentPlatform.fromValue(paymentPlatform)) {
            case IN_APP:
                if (source != null && source.containsKey("platform-Type")) {
                    if ("APPLE".equals(String.valueOf(source.get("platform-Type")))) {
                        return LocalizationManager.getInstance().getTranslatedStringById(R.string.app_purchase_apple_in_app_subscription_label);
                    }
                }
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.in_app_subscription_label);
            default:
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.lcm_subscription_label);
        }
    }

    /**
     * Main refresh path. It shows the loading indicator, clears any earlier failed view, cancels
     * the previous request and validates the URL. It then renders from the offline config
     * structure or from an API call, whose result goes to renderStructure or to an in-place
     * rerender. A null url returns before anything happens, and the callback is not called.
     */
    @Override
    public void refreshWithURL(final String url, final Boolean replaceCurrentStack,
                               final boolean clearContainer, final boolean useExistingRootView,
                               final boolean showLoadingIndicator, final JsonObject extraData,
                               final Renderable.RenderCallback callback, final Object... extras) {
        if (url == null)
            return;

        if (showLoadingIndicator)
            showLoadingIndicator(mContainer);

        //check whether it is a failed view
        View refreshFailedView = mContainer.getRefreshView().findViewById(R.id.refresh_failed_view);
        if (refreshFailedView != null)
            ((ViewGroup) mContainer.getRefreshView()).removeView(refreshFailedView);

        mContainer.showEmptyView(false);

        // Cancelling first keeps an older response from rendering over this refresh. The cancelled
        // call reports only its error to its own callback.
        if (isRefreshing())
            cancelRefresh();

        setRenderState(RenderState.REFRESHING);

        URL validatedUrl = validateUrl(url);
        // Rejected schemes are reported to the callback as an Exception rather than shown as a
        // failed view.
        if (validatedUrl == null) {
            callback.onResult(new Exception("Scheme not supported"));
            return;
        } else {
            NitroLogger.logDebugFormat("protocol %s", validatedUrl.getProtocol());
        }

        String endPoint = null;
        String path = null;
        String method = null;

        boolean isStructureRef = validatedUrl.getProtocol().equals("structureref");

        if (isStructureRef) {
            endPoint = "structure";
            path = validatedUrl.getHost() + validatedUrl.getPath();
            method = "structure";
        } else {
            endPoint = validatedUrl.getHost();
        }

        Object[] arguments = null;
        // The API arguments are path, then the stack flag, then the extras in order: extras {map,
        // "x"} become [path, replaceCurrentStack, map, "x"]. An empty first map leaves the earlier
        // query parameters untouched.
        if (extras != null && extras.length > 0) {
            arguments = new Object[extras.length + 2];
            arguments[0] = path;
            arguments[1] = replaceCurrentStack;
            System.arraycopy(extras, 0, arguments, 2, extras.length);

            if (extras[0] instanceof HashMap) {
                HashMap params = (HashMap) extras[0];

                if (!params.isEmpty()) {
                    setQueryParameters((HashMap) extras[0]);
                }
            }
        } else {
            arguments = new Object[]{path, replaceCurrentStack};
        }

        // cp is the path before "/fragment": "home/fragment/top" gives "home". Without that
        // segment cp stays null, and render falls back to the structure's own name as root name.
        String fragment = String.format("/%s", "fragment");
        String cp = null;
        if (path != null) {
            if (path.contains(fragment)) {
                cp = path.substring(0, path.indexOf(fragment));
            }
        }
        // Offline the structure comes from the cached config. This branch returns without starting
        // a request, and any extraData is not applied.
        if (!Utils.isNetworkConnected()) {
            removeLoadingIndicator(mContainer);

            if (SettingsManager.getInstance().configStructure.getValue() == null) {
                // No structure available.
                showFailedView(url, replaceCurrentStack, callback, extras);
            } else {
                // Non-structureref URLs have no path, so offline they cannot find a target.
                JsonElement target = path == null ? null : Utils.findSubstructureByName(SettingsManager.getInstance().configStructure.getValue(), path);
                // This test looks for "fragment" anywhere in the path, a looser match than the
                // "/fragment" used for cp.
                if (path != null && path.contains("fragment")) {
                    mContainerView.removeAllViews();
                }
                if (target != null) {
                    renderStructure(url, replaceCurrentStack, callback, target, extras, cp);

                } else {
                    // A failed view appears only if nothing is left in the container, so content
                    // already on screen stays visible.
                    if (mContainerView.getChildCount() == 0) {
                        // Still no structure available, lets show a failed attempt view
                        showFailedView(url, replaceCurrentStack, callback, extras);
                    }
                }
            }
            return;
        }

        final String finalCp = cp;
        // The lambda runs when the request completes. Keeping the returned call in mCall lets a
        // later refresh cancel it.
        mCall = getAPIManager().performCall(endPoint, method, (call, headers, result, error, statusCode) -> {
            // A cancelled request only reports its error
            if (call != null && call.isCanceled()) {
                callback.onResult(error);
                return;
            }

            // The indicator is removed on both success and failure, but only after the
            // cancellation check.
            removeLoadingIndicator(mContainer);

            if (clearContainer) {
                mContainerView.removeAllViews();
            }

            // Success needs a result, no error and a successful HTTP status. Anything else shows
            // the failed view, whose retry repeats this refresh with the same URL, stack flag,
            // callback and extras.
            if (result != null && error == null && HttpStatusChecks.isSuccessful(statusCode)) {
                // With useExistingRootView the container rerenders the result in place when it is
                // Renderable, and nothing is inflated.
                if (useExistingRootView) {
                    if (mContainerView instanceof Renderable)
                        ((Renderable) mContainerView).rerender(result);
                } else {
                    renderStructure(url, replaceCurrentStack, callback, result, extras, finalCp, extraData);
                }
            } else {
                NitroLogger.logDebugFormat("Error %s", (error == null) ? "" : error.toString());
                showFailedView(url, replaceCurrentStack, callback, extras);
            }
        }, arguments);
    }

    /**
     * Renders the view described in the current JsonObject
     *
     * @param cp             matching structure type name in JsonObject
     * @param clearContainer if the container are to be emptied before render
     * @param callback       callback to be called
     */
    @Override
    public void render(String cp, boolean clearContainer, RenderCallback callback) {
        render(cp, clearContainer, null, callback);
    }

    /**
     * Renders the view described in the JsonObject. If there is an extra data then it is added to
     * every substructure as container bundle
     *
     * @param cp matching structure type name in JsonObject
     * @param clearContainer if the container are to be emptied before render
     * @param extraData extra data to be added to the structure
     * @param callback callback to be called
     */
    @Override
    public void render(String cp, boolean clearContainer, JsonObject extraData, RenderCallback callback) {
        if (clearContainer)
            getContainerView().removeAllViews();

        render(cp, mJsonObject, extraData, callback);
    }

    /**
     * Renders the view described in the JsonObject passed
     *
     * @param cp         matching structure type name in JsonObject
     * @param structure  the dynamic ui structure
     * @param extraData  extra data to be added to every substructure
     * @param callback   callback to be called
     */
    private void render(String cp, JsonObject structure, JsonObject extraData, RenderCallback callback) {
        if (structure == null)
            return;

        Assertions.notNull("No valid context provided", mContext);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Missing name or id become empty strings. The root name is cp when given, and otherwise
        // the structure's own name.
        String structureName = structure.has("name") ? structure.get("name").getAsString() : "";
        setStructureName(structureName);
        setStructureId(structure.has("id") ? structure.get("id").getAsString() : "");
        String rootStructureName = cp != null ? cp : structureName;
        setRootStructureName(rootStructureName);

        setValuesFromJson(structure);
        if (structure.has("substructure")) {
            JsonArray substructureArray = structure.get("substructure").getAsJsonArray();
            for (JsonElement substructureElement : substructureArray) {
                JsonObject substructure = (JsonObject) substructureElement;

                // The bundle is appended before the child sees its JSON, so each child receives
                // containerBundle in its customProperties.
                appendBundleData(substructure, extraData);
                JsonElement translaltionMap = Utils.getJsonElementByPath(substructure, "data.customProperties.translationMap");
                // A translationMap means the first child of this substructure holds the items.
                // That child must have a substructure array whose first element carries a "data"
                // object, which is converted in place.
                if (translaltionMap != null) {
                    JsonObject convertedData = substructure.get("substructure").getAsJsonArray().get(0).getAsJsonObject();
                    JsonObject localData = convertedData.get("data").getAsJsonObject();
                    convertItemsToEntries(localData);
                }


                if (substructure.has("template")) {
                    String templateType = substructure.get("template").getAsString();
                    NitroLogger.logDebugFormat("DynamicRenderer  Substructure %s", templateType);

                    // Unknown templates and layouts without a resource id (id 0) are skipped, and
                    // the loop goes on to the next substructure.
                    String layoutName = getInternalTemplateName(templateType);

                    if (layoutName == null)
                        continue;

                    NitroLogger.logDebugFormat("DynamicRenderer Found substructure %s", layoutName);

                    int id = Utils.getLayoutResourceId(layoutName);
                    if (id == 0)
                        continue;
                    NitroLogger.logDebugFormat("DynamicRenderer Found resource id for %s", layoutName);

                    // The lazy rendering settings come from the parent structure's
                    // customProperties, not from the substructure being drawn.
                    JsonObject data = (JsonObject) Utils.getJsonElementByPath(structure, String.format("%s.%s", "data", "customProperties"));
                    JsonElement isLazyRenderingEnabled = Utils.getJsonElementByPath(data, String.format("%s", "lazyRenderingEnabled"));
                    JsonElement excludeTemplateList = Utils.getJsonElementByPath(data, String.format("%s", "excludeLazyRenderingForTemplates"));
                    String[] excludeTemplates = null;
                    if (excludeTemplateList != null) {
                        String giveTemplateList = excludeTemplateList.toString();
                        // For a string value "a, b", toString keeps the quotes and the spaces are
                        // then stripped, giving the tokens "\"a" and "b\"". These still match the
                        // quoted template names "\"a\"" and "\"b\"" through contains().
                        excludeTemplates = giveTemplateList.replaceAll(" ", "").split(",");
                    }
                    if (isLazyRenderingEnabled != null) {
                        //Trigger the Lazy Rendering Enabled for All the Child Elements
                        setupLazyRenderingForChild(substructure, excludeTemplates, isLazyRenderingEnabled);
                    }

                    try {
                        // Inflates with the container so layout params apply, but adds the view
                        // manually. A layout root that is not Renderable throws here, is logged,
                        // and only that child is skipped.
                        Renderable childView = (Renderable) inflater.inflate(id, mContainerView, false);
                        mContainerView.addView((View) childView);
                        // The child is attached before it gets its names and JSON, so its render
                        // runs while it is already in the container.
                        childView.setRootStructureName(rootStructureName); // The children share this view's root structure name
                        childView.setStructureName(substructure.has("name") ? substructure.get("name").getAsString() : "");
                        childView.setStructureId((substructure.has("id") ? substructure.get("id").getAsString() : ""));
                        childView.setJson(substructure);
                        // The same callback is handed to every child view's render.
                        if (extraData != null) {
                            childView.render(rootStructureName, false, extraData, callback);
                        } else {
                            childView.render(rootStructureName, callback);
                        }
                    } catch (Exception ex) {
                        NitroLogger.logErrorThrowable(ex, ex.getMessage());
                    }
                }
            }
        }

        // The structure is reported after every child has been asked to render.
        if (callback != null)
            callback.onResult(structure);
    }

    @Override
    public void refreshWithURL(final String url, final Boolean replaceCurrentStack, final Renderable.RenderCallback callback, final Object... extras) {
        // Defaults to not clearing the container.
        refreshWithURL(url, replaceCurrentStack, false, callback, extras);
    }

    @Override
    public void refreshWithURL(final String url, final Boolean replaceCurrentStack, final boolean clearContainer, final Renderable.RenderCallback callback, final Object... extras) {
        // Defaults: the existing root view is not reused, a loading indicator is shown, and no
        // extra data is passed.
        refreshWithURL(url, replaceCurrentStack, clearContainer, false, true, null, callback, extras);
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return this;
    }

    /**
     * Lifecycle of a render: REFRESHING while fetching, RENDERING while drawing, and DONE or
     * FAILED at the end. NONE is the state before the first refresh.
     */
    public enum RenderState {
        NONE,
        REFRESHING,
        RENDERING,
        DONE,
        FAILED,
    }

}
