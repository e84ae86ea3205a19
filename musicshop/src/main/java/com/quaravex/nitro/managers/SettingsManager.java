/*
 * Keeps the app's settings in one object: persisted Property fields, static helpers that save any
 * object as Gson JSON in a private SharedPreferences file, and JSON app and API configuration
 * loaded lazily from assets. initWithApplication must run first. It sets the environment code,
 * locale, version, country code and user agent, then init reads the client id and secret and
 * registers observers. One observer derives signedIn from the access token; another derives
 * activeSubscriptions, subscribed and the contingent credit values from the subscriptions map.
 * Feature flags and analytics lookups read the remote client configurations map.
 * updateStructureRoot picks the content structure URL by comparing the app version against
 * versioned keys.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import okhttp3.Request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.UserAction;
import com.quaravex.nitro.tools.CountryCodeHelper;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import com.google.android.exoplayer2.upstream.cache.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import analyticsconfig.AnalyticsProcessor;

import re.FlagMechanism;

public class SettingsManager {

    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String GENERIC_TOKEN = "genericToken";

    public static final String PNG_IMAGE_FILE_FORMAT      = "png";
    public static final String DEFAULT_SUBSCRIPTION_FLOW  = "api";
    public static final String DEFAULT_FORMATTING         = "UTF-8";
    public static final String REDIRECT_SCHEME            = "https://redirect.example/nitro";
    public static final String ENCODED_REDIRECT_SCHEME    = "https%3A%2F%2Fredirect.example/nitro";
    public static final String SEND_CRASH_REPORTS         = "sendCrashReports";
    public static final String SEND_ANALYTICS_REPORTS     = "sendAnalyticsReports";
    public static final String WIFI_AUTO_VERIFY           = "wifiAutoVerify";
    public static final String FIRST_APP_LAUNCH_TRACKED   = "firstAppLaunchTracked";
    public static final String PARAM_UTM_SOURCE           = "utm_source";
    public static final String PARAM_UTM_CAMPAIGN         = "utm_campaign";
    public static final String DEFAULT_IMAGE_FILE_FORMAT  = "jpeg";

    public static final String CONFIG_ANALYTICS           = "analytics";
    public static final String SERVICE_TRACKER_CONFIG     = "serviceTrackerConfig";
    public static final String KEY_DEVICE_REGISTRATION_UUID = "device_registration_uuid";
    public static final String KEY_UUID                   = "uuid";
    public static final String SHOULD_LOGIN_ON_AUTO_LOGIN_FAILURE = "shouldLoginOnAutoLoginFailure";
    public static final String USE_SIMPLIFIED_SEARCH_DESIGN = "useSimplifiedSearchDesign";

    private static final String SHOW_RATE_THE_APP_POPUP = "showRateTheAppPopup";

    public static final String MSISDN = "msisdn";
    public static final String REMOVE_TOOLBAR_TITLE_PADDING = "removeToolbarTitlePadding";
    public static final String IS_DEFAULT_INSTALLER = "isDefaultInstallerEnabled";
    public static final String PIN = "pin";

    /**
     * Shared serializer for storeValue and fetchValue, so each stored value is the JSON form of
     * the object passed in.
     */
    private static Gson mGson = new Gson();
    /**
     * Opened lazily by getSharedPreferences on first use and reused after that; every static
     * helper goes through it.
     */
    private static SharedPreferences mPreferences = null;
    /**
     * Holds only the short codes set by setEnvironment ("dev", "stg" or "liv"); getLegacyAPIConfig
     * uses it as a key, so it must be set before the legacy API config is read.
     */
    private static String mEnvironment;
    private static String mCountryCode;
    private static String mAppVersionCode;
    private static String mAppVersionName;
    /**
     * Null until setStructureRoot runs; getStructureRoot then falls back to the default root
     * string resource.
     */
    private static String mStructureRoot;
    private static String mUserAgent;
    private static Cache mDownloadCache;

    /**
     * Created on the first getInstance call; the constructor is public, so instances can also be
     * made without it.
     */
    private static SettingsManager sInstance;
    /**
     * Fixed to English by the constructor; used by getLanguage only when getLocale returns null.
     */
    private Locale mDefaultLocale;

    /**
     * Cache of the local app configuration; getLocalAppConfig fills it on first use, and a null
     * load leaves it empty so the next call loads again.
     */
    private JsonObject mAppConfig;
    /**
     * Cache of the API configuration, filled the same way by getAPIConfig.
     */
    private JsonObject mAPIConfig;

    public final Property<String> accessToken              = new Property<>("accessToken", null, true, null, true);
    public final Property<String> refreshToken             = new Property<>("refreshToken", null, true, null, true);
    public final Property<String> operatorAccessToken      = new Property<>("operatorAccessToken", null, true, null, true);
    public final Property<String> clientId                 = new Property<>("clientId", null, true);
    public final Property<String> clientSecret             = new Property<>("clientSecret", null, true);
    public final Property<String> deviceId                 = new Property<>("deviceId", null, true);
    public final Property<String> userUuid                 = new Property<String>("uuid", null, true);
    public final Property<Boolean> firstOpen               = new Property<>("firstOpen", true, true);
    /**
     * Never set directly by callers here; accessTokenObserver recomputes it each time accessToken
     * changes.
     */
    public final Property<Boolean> signedIn                = new Property("signedIn", null, true);
    /**
     * Written by the subscriptions observer registered in init, from either all subscriptions or
     * only the active ones depending on the flavor.
     */
    public final Property<Boolean> subscribed              = new Property("subscribed", null, true);
    public final Property<Integer> favoritesChanged        = new Property("favoritesChanged", 0, true);
    public final Property<Boolean> fetchSubscriptionsFinished = new Property("fetchSubscriptionsFinished", null, false);
    public final Property<String>  purchaseIdentifier      = new Property<>("purchaseIdentifier", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> subscriptions          = new Property("subscriptions", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> cancelledSubscriptions = new Property("cancelledSubscriptions", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> clientConfigurations   = new Property("clientConfigurations", null, true);
    public final Property<List<HashMap<String, Object>>> images                            = new Property("images", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> popupsConfigurations    = new Property("popupsConfigurations", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> subscriptionTypes      = new Property("subscriptionTypes", null, true);
    public final Property<Integer> portalTrackingId        = new Property("portalTrackingId", null, true);
    public final Property<Boolean> gdprOptIn               = new Property("gdprOptIn", null, true);
    public final Property<Boolean> pushNotificationOption  = new Property("pushNotificationOption", null, true);
    /**
     * The default comes from a boolean resource when the field is initialized, so the
     * NitroApplication instance must exist before any SettingsManager is constructed.
     */
    public final Property<Boolean> sendCrashReports        = new Property(SEND_CRASH_REPORTS, NitroApplication.getInstance().getResources().getBoolean(R.bool.default_sendCrashReports), true);
    public final Property<Boolean> sendAnalyticsReports    = new Property(SEND_ANALYTICS_REPORTS, NitroApplication.getInstance().getResources().getBoolean(R.bool.default_sendAnalyticsReports), true);
    public final Property<Boolean> sharedPrefsMigrated     = new Property("sharedPrefsMigrated", false, true);
    public final Property<Boolean> gdprPopupWasShown       = new Property("gdprPopupWasShown", null, true);
    public final Property<Boolean> unknownSourcesPopupWasShown = new Property("unknownSourcesPopupWasShown", null, true);
    /**
     * Subset of subscriptions whose "active" entry is true, rebuilt by the observer in init each
     * time subscriptions changes.
     */
    public final Property<HashMap<String, HashMap<String, Object>>> activeSubscriptions     = new Property("activeSubscriptions", null, true);
    public final Property<String> campaignName             = new Property<>("campaignName", null, false);
    public final Property<String> campaignSource           = new Property<>("campaignSource", null, false);
    public final Property<List<HashMap<String, Object>>> streamingTrackingRecords          = new Property("streamingTrackingRecords", null, true);
    public final Property<HashMap<String, Object>> lcmLoginResult                          = new Property("lcmLoginResult", null, true);
    public final Property<Boolean> pushOptInBannerInteracted = new Property("pushOptInBannerInteracted", false, true);
    public final Property<Integer> pushOptInCounter        = new Property("pushOptInCounter", 0, true);
    public final Property<String>  appLocale               = new Property("appLocale", null, true);
    public final Property<JsonObject> configStructure      = new Property("configStructure", null, true);
    public final Property<String> gatewayKey               = new Property("gatewayKey", null, true);
    /**
     * Per content type flag, written by the subscriptions observer only when inactive
     * subscriptions are excluded; hasContingentCreditsForContentType reads it.
     */
    public final Property<Map<String, Boolean>> hasActiveContingentWithCredits = new Property("hasActiveContingentWithCredits", null, false);
    public final Property<Map<String, Boolean>> pendingChanges = new Property("pendingChanges", null, true);
    /**
     * Written next to hasActiveContingentWithCredits and left untouched in the include-inactive
     * branch.
     */
    public final Property<Integer> activeCreditAmount = new Property("activeCreditAmount", null, false);
    public final Property<Boolean> installedFromPlayStore = new Property("installedFromPlayStore", true, true);
    /**
     * Starts with a count of 0; incrementUserAction replaces it with a new UserAction holding the
     * next count.
     */
    public final Property<UserAction> userAction = new Property("userAction", new UserAction(0,false), true);
    public final Property<Boolean> isOptInNotificationPopupAppeared    = new Property("isOptInNotificationPopupAppeared", false, true);

    public final Property<String> msisdn                   = new Property(MSISDN, null, true);

    /**
     * Synchronized so two threads calling it at the same time cannot each create an instance.
     */
    public static synchronized SettingsManager getInstance() {

        if (null == sInstance) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    /**
     * Sets only the fallback locale; configuration, observers and static values wait for
     * initWithApplication.
     */
    public SettingsManager() {

        mDefaultLocale = new Locale("en");
    }

    /**
     * Reads without decryption, so a value stored with encryption comes back from its stored
     * string rather than its plain text.
     */
    public static Object fetchValue(String settingName) {

        return fetchValue(settingName, false);
    }


    public static String getAppVersionCode() {

        return mAppVersionCode;
    }


    public static String getAppVersionName() {

        return mAppVersionName;
    }


    public static Context getApplicationContext() {

        return NitroApplication.getInstance();
    }

    private String getConfigEncryptionIv() {
        return NitroApplication.getInstance().getConfigEncryptionIv();
    }

    private String getConfigEncryptionKey() {
        return NitroApplication.getInstance().getConfigEncryptionKey();
    }


    public static String getCountryCode() {

        return mCountryCode;
    }


    public static String getEnvironment() {

        return mEnvironment;
    }


    /**
     * Takes the "API" section of the local app config and picks the entry named by the environment
     * code, e.g. "dev" after a "develop" flavor. JsonObject.get returns null for a missing key, so
     * a missing section or environment entry ends in a NullPointerException.
     */
    private JsonObject getLegacyAPIConfig() {

        return getLocalAppConfig().get("API").getAsJsonObject().get(getEnvironment()).getAsJsonObject();
    }


    /**
     * Opens the private "SETTINGS" file once and keeps the handle in mPreferences for all later
     * reads and writes.
     */
    public static SharedPreferences getSharedPreferences() {

        if (null != mPreferences) {
            return mPreferences;
        }

        mPreferences = getApplicationContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        return mPreferences;
    }


    /**
     * structure maps each version key to a map holding "url"; String.valueOf turns a missing url
     * into the text "null", and a missing version key throws.
     */
    private String getStructureUrl(HashMap structure, String version) {

        return String.valueOf(((HashMap) structure.get(version)).get("url"));
    }


    public static String getUserAgent() {

        return mUserAgent;
    }


    public static void incrementValue(String settingName) {

        incrementValue(settingName, false);
    }


    /**
     * Client id and secret are read first; the two observers below then keep derived properties in
     * step with accessToken and subscriptions.
     */
    private void init() {

        initClientIdAndSecret();

        // Registered with this as the owner; each new token value goes to accessTokenObserver,
        // which updates signedIn.
        NitroApplication.getInstance().getSettingsManager().accessToken.addChangeObserver(
                this,
                s -> accessTokenObserver(s)
        );

        // Rebuilds the derived subscription state from the full subscriptions map every time the
        // observer fires.
        NitroApplication.getInstance().getSettingsManager().subscriptions.putObserver(this, null, subscriptions -> {

            HashMap<String, HashMap<String, Object>> activeSubscriptions = new HashMap<>();

            // Keeps entries whose "active" value is true, with false as the default. For
            // {a:{active:true}, b:{active:false}, c:{}} only a is kept.
            for (Map.Entry<String, HashMap<String, Object>> subscription: subscriptions.entrySet()) {
                if(Utils.getBooleanValue(subscription.getValue(), "active", false)) {
                    activeSubscriptions.put(subscription.getKey(), subscription.getValue());
                }
            }

            NitroApplication.getInstance().getSettingsManager().activeSubscriptions.setValue(activeSubscriptions);


            // In flavors that count inactive subscriptions, subscribed is true when the map has
            // any entry, and the credit properties are not updated.
            if(NitroApplication.getInstance().getFlavorDelegate().includeInactiveSubscriptions()) {
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(subscriptions.size() > 0);
            } else {
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(activeSubscriptions.size() > 0);

                // Credit flags and amounts are computed for the app's contingent content types and
                // stored for hasContingentCreditsForContentType and other readers.
                NitroApplication.getInstance().getSettingsManager().hasActiveContingentWithCredits.setValue(
                        Subscription.getActiveContingentWithCredits(
                                NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes()
                        )
                );

                NitroApplication.getInstance().getSettingsManager().activeCreditAmount.setValue(Subscription.getActiveCreditsAmount(NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes()));

            }
        });

    }


    private boolean isConfigurationsEncrypted() {
        return NitroApplication.getInstance().isConfigurationsEncrypted();
    }


    /**
     * Check and set in one call: the first call finds no stored flag, stores true and returns
     * false, and every later call returns true.
     */
    public static boolean isFirstAppLaunchTracked() {

        if (!Utils.toBoolean(fetchValue(FIRST_APP_LAUNCH_TRACKED)))
        {
            storeValue(FIRST_APP_LAUNCH_TRACKED, true);

            return false;
        }

        return true;
    }

    private boolean isOnLegacyConfigScheme() {

        return NitroApplication.getInstance().isOnLegacyConfigScheme();
    }


    /**
     * The result of Utils.decryptAsset is cast straight to JsonObject, so the asset must hold a
     * JSON object.
     */
    private JsonObject readEncryptedConfigFile(String assetName, String key, String iv) {
        return (JsonObject) Utils.decryptAsset(assetName, key, iv, true);
    }


    private void setAppVersionCode(String appVersionCode) {

        mAppVersionCode = appVersionCode;
    }


    private void setAppVersionName(String appVersionName) {

        mAppVersionName = appVersionName;
    }


    private void setCampaignValues(String campaignName, String campaignSource) {

        this.campaignName.setValue(campaignName);
        this.campaignSource.setValue(campaignSource);
    }


    /**
     * Maps flavor names to environment codes; "live" and "liveTest" share "liv", and any unknown
     * name falls back to "stg". A null name throws, since a switch on a String dereferences it.
     */
    private void setEnvironment(String environment) {

        switch (environment) {

            case "develop": mEnvironment = "dev"; break;
            case "stage"  : mEnvironment = "stg"; break;
            case "live"   :
            case "liveTest": mEnvironment = "liv"; break;

            default:        mEnvironment = "stg"; break;
        }
    }


    /**
     * Only the language part of the locale is stored, e.g. "de" for a German locale with a region.
     */
    private void setLocale(Locale locale) {

        // Persist the locale in the settings manager only if
        // there's not already a locale persisted (i.e. this is
        // the first application start with a fresh installation).

        if (appLocale.getValue() == null) {

            appLocale.setValue(locale.getLanguage());
        }
    }


    /**
     * Builds the user agent as six parts joined by "/": application id, version name, version
     * code, "Android", OS release and API level, e.g. "appId/2.1.0/210/Android/13/33".
     */
    private void setUserAgent(NitroApplication application) {

        StringBuilder builder = new StringBuilder();

        // App package name
        builder.append(application.getApplicationId());

        builder.append("/");

        // App version name
        builder.append(application.getVersionName());

        builder.append("/");

        // App version code
        builder.append(application.getVersionCode());

        builder.append("/");

        // Device OS
        builder.append("Android");

        builder.append("/");

        // Device OS version
        builder.append(Build.VERSION.RELEASE);

        builder.append("/");

        // Device API level
        builder.append(Build.VERSION.SDK_INT);

        // The full string is logged before it is stored in mUserAgent for getUserAgent.
        NitroLogger.logInfo("X-Mm-UserAgent: " + builder.toString());

        mUserAgent = builder.toString();
    }


    /**
     * Stores the choice only when the pushNotification config names a "settingsKey" to store it
     * under. The push notification tapped event is published whether or not a key exists.
     */
    public static void storeReceivePushNotificationsKey(Boolean value) {

        String settingsKey =
                (null != getInstance().getPushNotificationConfig() && getInstance().getPushNotificationConfig().containsKey("settingsKey"))
                        ? (String) getInstance().getPushNotificationConfig().get("settingsKey")
                        : null;

        if (settingsKey != null) {

            storeValue(settingsKey, value);
        }

        AnalyticsExtensionsKt.publish(NitroApplication.getInstance().getPublicationsProvider().getPushNotificationTappedEvent(null));
    }


    /**
     * Stores without encryption; use the three-argument overload to encrypt.
     */
    public static void storeValue(String settingName, Object obj) {

        storeValue(settingName, obj, false);
    }

    /**
     * OBSERVERS
     */
    protected void accessTokenObserver(String token)
    {
        // Logs only whether a token exists, masking its value as "***".
        NitroLogger.logDebugFormat("accessToken got new value: %s", token == null ? "null" : "***");
        // Signed in only for a token starting with "U": "Uabc" gives true, while null or "Cxyz"
        // gives false.
        signedIn.setValue(token != null && token.startsWith("U"));
    }

    /**
     * PUBLIC METHODS
     */

    public boolean autoLoginEnabled() {

        // Needs both a mobile network connection and the "autoLoginEnabled" client config value,
        // with true passed as the default for that value.
        return Utils.isNetworkMobile() && Utils.parseBooleanOrDefault(getValueFromClientConfig("autoLoginEnabled"), true);
    }


    /**
     * Adds the JSON accept header, the current language and the app version code, then lets
     * APIManager add the authorization header from the stored access token and the request. The
     * version code is null until initWithApplication has run.
     */
    public void buildHeaders(Request.Builder builder, Request req) {

        builder.addHeader("Accept", "application/json");
        builder.addHeader("x-locale", getLocale().getLanguage());
        builder.addHeader("x-versioncode", getAppVersionCode());

        APIManager.setAuthHeader(builder, accessToken.getValue(), req);
    }


    /**
     * Source order: cached value, then encrypted APIConfig.txt, then plain APIConfig.json, then
     * the "API" section of the app config for the legacy scheme. The chosen result is assigned to
     * the cache in the same return.
     */
    public JsonObject getAPIConfig() {

        if (mAPIConfig != null) {

            return mAPIConfig;
        } else if (isConfigurationsEncrypted()){

            return mAPIConfig = readEncryptedConfigFile("APIConfig.txt", getConfigEncryptionKey(), getConfigEncryptionIv());
        } else if (!isOnLegacyConfigScheme()) {

            return mAPIConfig = (JsonObject) Utils.loadAssetOrParse("APIConfig.json", true);
        } else {

            return mAPIConfig = getLegacyAPIConfig();
        }
    }

    public String getAnalyticsClientToken(String requesterName) {
        return getAnalyticsConfigurationsProcessor().getClientToken(requesterName);
    }

    /**
     * Converts the "analytics" entry of the client configurations map into a JsonObject by writing
     * it out as a JSON string and parsing it back. Returns null when there are no client
     * configurations or no analytics entry.
     */
    public JsonObject getAnalyticsConfig() {

        if (clientConfigurations.getValue() != null &&
            clientConfigurations.getValue().get(CONFIG_ANALYTICS) != null) {

            return JsonParser.parseString(Utils.toJsonString(clientConfigurations.getValue().get(CONFIG_ANALYTICS))).getAsJsonObject();
        }

        return null;
    }

    /**
     * Builds a new processor on every call, so each analytics query below re-reads and re-parses
     * the current client configuration.
     */
    public AnalyticsProcessor getAnalyticsConfigurationsProcessor() {
        return new AnalyticsProcessor().withConfig(getAnalyticsConfig());
    }

    public String getAnalyticsValue(String requesterName) {
        return getAnalyticsConfigurationsProcessor().getValue(requesterName);
    }

    /**
     * Null when the app config has no "background" entry; otherwise that entry as a string.
     */
    public String getBackgroundResource() {

        return getLocalAppConfig().has("background") ? getLocalAppConfig().get("background").getAsString() : null;
    }


    /**
     * Combines source and name as "source-[name]": source "news" and name "spring" give
     * "news-[spring]", name alone gives "-[spring]", source alone gives "news", and neither gives
     * null.
     */
    public String getCampaignID() {

        String campaignSource = this.campaignSource.getValue();
        String campaignName = this.campaignName.getValue();

        if (campaignName == null && campaignSource == null)
            return null;
        else if (campaignName != null && campaignSource == null)
            return String.format("-[%s]", campaignName);
        else if (campaignName == null && campaignSource != null)
            return String.format("%s", campaignSource);
        else
            return String.format("%s-[%s]", campaignSource, campaignName);
    }

    /**
     * Column count from the pagination config, used only when pagination is enabled and
     * "columnCount" is present; otherwise 3. The value is parsed from its string form.
     */
    public int getDefaultColumnCount() {

        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("columnCount") ?
                Integer.parseInt(String.valueOf(getPaginationConfig().get("columnCount"))) : 3;
    }


    public String getDefaultHttpScheme() {

        return getApplicationContext().getResources().getString(R.string.default_http_scheme);
    }


    public Locale getDefaultLocale() {

        return mDefaultLocale;
    }

    /**
     * A stored gatewayKey wins over configuration. Otherwise the key is read from
     * services.<gatewayService>.key in the API config; an empty key is logged and returned as
     * null, and a missing service throws.
     */
    public String getGatewayKey(String gatewayService) {

        if (NitroApplication.getInstance().getSettingsManager().gatewayKey.getValue() != null) {

            return NitroApplication.getInstance().getSettingsManager().gatewayKey.getValue();
        }

        String gatewayKey = getAPIConfig().get("services").getAsJsonObject().get(gatewayService).getAsJsonObject().get("key").getAsString();
        if (TextUtils.isEmpty(gatewayKey)) {

            NitroLogger.logError("No gatewayKey found");

            gatewayKey = null;
        }

        return gatewayKey;
    }

    /**
     * Finds the first image record whose data.title equals the alias and returns its
     * data.imageUrl; an empty alias returns null without a search.
     */
    public String getImageByAlias(String imageAlias) {

        if (TextUtils.isEmpty(imageAlias)) {

            return null;
        } else {

            HashMap imageRecord = (HashMap) Utils.findFirst(images.getValue(), r -> Objects.equals(imageAlias, Utils.getValueByPath(r, String.format("%s.%s", "data", "title"))));
            String imageUrl     = (String) Utils.getValueByPath(imageRecord, String.format("%s.%s", "data", "imageUrl"));

            return imageUrl;
        }
    }

    /**
     * Same lookup as getImageByAlias, but matches data.customProperties.<customPropertyKey>
     * against requestedValue; either argument empty gives null.
     */
    public String getImageByCustomProperty(String customPropertyKey, String requestedValue) {

        if (TextUtils.isEmpty(customPropertyKey) || TextUtils.isEmpty(requestedValue)) {

            return null;
        } else {

            HashMap imageRecord = (HashMap) Utils.findFirst(images.getValue(), r -> Objects.equals(requestedValue, Utils.getValueByPath(r, String.format("%s.%s.%s", "data", "customProperties", customPropertyKey))));
            String imageUrl     = (String) Utils.getValueByPath(imageRecord, String.format("%s.%s", "data", "imageUrl"));

            return imageUrl;
        }
    }

    public JsonObject getJsonValueFromAnalyticsClient(String requesterName, String key) {
        return getAnalyticsConfigurationsProcessor().getJsonValue(requesterName, key);
    }

    /**
     * Falls back to the English default locale only when the flavor delegate returns no locale.
     */
    public String getLanguage() {

        return getLocale() != null ? getLocale().getLanguage() : getDefaultLocale().getLanguage();
    }


    /**
     * Same caching as getAPIConfig: the encrypted AppConfig.txt wins over plain AppConfig.json,
     * and there is no legacy branch.
     */
    public JsonObject getLocalAppConfig() {

        if (mAppConfig != null) {

            return mAppConfig;
        } else if (isConfigurationsEncrypted()){

            return mAppConfig = readEncryptedConfigFile("AppConfig.txt", getConfigEncryptionKey(), getConfigEncryptionIv());
        } else {

            return mAppConfig = (JsonObject) Utils.loadAssetOrParse("AppConfig.json", true);
        }
    }


    /**
     * The flavor delegate turns the stored language code, which may be null, into the Locale used
     * for headers and language lookups.
     */
    public Locale getLocale() {

        return NitroApplication.getInstance().getFlavorDelegate().getLocale(appLocale.getValue());
    }


    /**
     * Returns 0 when the API config enables logging and 10 otherwise; a missing "enableLogging"
     * entry throws.
     */
    public int getLogLevel() {

        boolean enableLogging = getAPIConfig().get("enableLogging").getAsBoolean();

        return enableLogging ? 0 : 10;
    }


    /**
     * Builds a new map from the app config on every call, so callers that call it several times
     * convert it several times.
     */
    public HashMap<String, Object> getPaginationConfig() {
        return Utils.toMap(getLocalAppConfig().get("pagination").getAsJsonObject());
    }


    /**
     * Grid page size, read like getDefaultColumnCount but with 0 as the fallback.
     */
    public int getPaginationGridPageSize() {

        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("gridPageSize") ?
                Integer.parseInt(String.valueOf(getPaginationConfig().get("gridPageSize"))) : 0;
    }


    /**
     * Page size, with 0 when pagination is disabled or "pageSize" is absent.
     */
    public int getPaginationPageSize() {

        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("pageSize") ?
                Integer.parseInt(String.valueOf(getPaginationConfig().get("pageSize"))) : 0;
    }

    public String getPersonalizationGatewayKey() {

        return getGatewayKey("gatewayPersonalization");
    }


    /**
     * Rebuilt from the "pushNotification" section on every call; read by isPushNotificationEnabled
     * and storeReceivePushNotificationsKey.
     */
    public HashMap<String, Object> getPushNotificationConfig() {
        return Utils.toMap(getLocalAppConfig().get("pushNotification").getAsJsonObject());
    }

    /**
     * Same JSON round trip as getAnalyticsConfig, for the "serviceTrackerConfig" entry.
     */
    public JsonObject getServiceTrackerConfig() {

        if (clientConfigurations.getValue() != null &&
            clientConfigurations.getValue().get(SERVICE_TRACKER_CONFIG) != null) {

            return JsonParser.parseString(Utils.toJsonString(clientConfigurations.getValue().get(SERVICE_TRACKER_CONFIG))).getAsJsonObject();
        }

        return null;
    }

    public String getStringValueFromAnalyticsClient(String requesterName, String key) {
        return getAnalyticsConfigurationsProcessor().getStringValue(requesterName, key);
    }

    /**
     * Set by setStructureRoot or updateStructureRoot; before either runs the default root string
     * resource is returned.
     */
    public String getStructureRoot() {

        return mStructureRoot != null ? mStructureRoot : getApplicationContext().getString(R.string.structure_default_root);
    }

    /**
     * Every call converts the "tutorial" section again; isTutorialEnabled calls it twice.
     */
    public HashMap<String, Object> getTutorialConfig() {
        return Utils.toMap(getLocalAppConfig().get("tutorial").getAsJsonObject());
    }


    public String getTutorialConfigFile() {

        return (String) getTutorialConfig().get("configFile");
    }


    /**
     * The fallback val is used only when the map is null or lacks the key; a present key is read
     * through Utils.findStringValue.
     */
    public String getValueFromClientConfig(String key, String val) {

        HashMap clientConfig = clientConfigurations.getValue();

        String clientConfigValue = clientConfig != null && clientConfig.containsKey(key) ?
                Utils.findStringValue(clientConfig, key) : val;
        return clientConfigValue;
    }

    public String getAppName() {
        return "Default application";
    }

    public String getDatabaseName() {
        return "default_database";
    }

    /**
     * A null map or no entry for the content type counts as no credits.
     */
    public boolean hasContingentCreditsForContentType(final String contentType) {

        Map<String, Boolean> hasActiveContingentWithCredits = this.hasActiveContingentWithCredits.getValue();

        if (hasActiveContingentWithCredits == null) {

            return false;
        } else {

            Boolean hasCredits = hasActiveContingentWithCredits.get(contentType);

            return hasCredits != null && hasCredits;
        }
    }

    /**
     * Restarts at 1 when the counter is null or has reached Integer.MAX_VALUE, so adding 1 never
     * overflows; e.g. 4 becomes 5.
     */
    public void incrementPushOptInCounter() {

        Integer pushOptInCounterSettingValue = pushOptInCounter.getValue();

        if (pushOptInCounterSettingValue == null || pushOptInCounterSettingValue == Integer.MAX_VALUE) {

            pushOptInCounter.setValue(1);
        } else {

            pushOptInCounter.setValue(pushOptInCounterSettingValue + 1);
        }
    }

    /**
     * Counts only for users who are signed in, not subscribed, and have the
     * "showNotificationPopup" client flag on. The new UserAction keeps the header registration
     * flag of this action only.
     */
    public void incrementUserAction(final boolean isHeaderRegistrationAction) {

        final boolean signedIn        = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().signedIn.getValue());
        final boolean subscribed      = Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().subscribed.getValue());
        final boolean isPopupEnabled  = Utils.toBoolean(Utils.getClientConfigValue("showNotificationPopup", "false"));
        final boolean isDisplayPopUp  = signedIn && !subscribed && isPopupEnabled;

        if (!isDisplayPopUp) {
            return;
        }

        // Assumes userAction holds a value; it starts with a count of 0.
        final int counter =  NitroApplication.getInstance().getSettingsManager().userAction.getValue().getUserActionCount();

        userAction.setValue(new UserAction(counter + 1, isHeaderRegistrationAction));

    }

    /**
     * Both values come from the API config, so this triggers the first API config load; a missing
     * "clientId" or "clientSecret" throws.
     */
    protected void initClientIdAndSecret() {

        clientId.setValue(getAPIConfig().get("clientId").getAsString());
        clientSecret.setValue(getAPIConfig().get("clientSecret").getAsString());
    }


    /**
     * The environment must be set before init, because the legacy API config read by
     * initClientIdAndSecret is keyed by it. The locale is stored only if none was stored before,
     * and the remaining static values are overwritten on each call.
     */
    public void initWithApplication(NitroApplication application) {

        setEnvironment(application.getFlavorEnvironment());
        setLocale(application.getLocale(application.getApplicationContext()));
        setAppVersionCode(application.getVersionCode());
        setAppVersionName(application.getVersionName());
        setCountryCode(CountryCodeHelper.getCountryCode(application));
        setUserAgent(application);

        init();
    }

    public boolean isAnalyticsClientEnabled(String analyticsClientType) {
        return getAnalyticsConfigurationsProcessor().isClientEnabled(analyticsClientType);
    }

    public boolean isAnalyticsEnabled() {
        return getAnalyticsConfigurationsProcessor().isEnabled();
    }

    /**
     * Reads the raw stored value under "sendAnalyticsReports"; nothing stored counts as opted in.
     */
    public boolean isAnalyticsOptedIn() {

        Object sendAnalyticsReportsSettingValue = fetchValue(SEND_ANALYTICS_REPORTS);

        return sendAnalyticsReportsSettingValue == null ?
                true :
                (boolean)sendAnalyticsReportsSettingValue;
    }

    public boolean isDataCollectionEnabled() {
        return getAnalyticsConfigurationsProcessor().isDataCollectionEnabled();
    }

    public boolean isDefaultInstaller() {

        return Utils.parseBooleanOrDefault(getValueFromClientConfig(IS_DEFAULT_INSTALLER, "true"), true);
    }


    /**
     * Boolean.parseBoolean treats anything other than "true", ignoring case, as false, including a
     * missing key with a null default.
     */
    public boolean isFeatureEnabled(String key, String defaultValue) {

        return Boolean.parseBoolean(getValueFromClientConfig(key, defaultValue));
    }


    /**
     * Reads the default from a boolean resource id and delegates to the boolean overload.
     */
    public boolean isFeatureEnabled(String key, int defaultId) {

        return isFeatureEnabled(key, getApplicationContext().getResources().getBoolean(defaultId));
    }


    /**
     * Passes null as the fallback, so a missing key reaches parseBooleanOrDefault with
     * defaultValue.
     */
    public boolean isFeatureEnabled(String key, boolean defaultValue) {

        return Utils.parseBooleanOrDefault(getValueFromClientConfig(key), defaultValue);
    }

    /**
     * Needs an "enabled" entry that is a Boolean, since the value is cast; a missing entry means
     * disabled.
     */
    public boolean isPaginationEnabled() {

        return getPaginationConfig() != null &&
                getPaginationConfig().containsKey("enabled") &&
                (boolean) getPaginationConfig().get("enabled");
    }

    /**
     * A stored user choice under the configured settings key wins. Without one, the config's
     * "enabled" value is used, and true when that is also absent.
     */
    public boolean isPushNotificationEnabled() {

        String settingsKey =
                (null != getPushNotificationConfig() && getPushNotificationConfig().containsKey("settingsKey"))
                        ? (String) getPushNotificationConfig().get("settingsKey")
                        : null;

        if (settingsKey != null) {

            Boolean sendNotificationsSetting  = (Boolean) fetchValue(settingsKey);

            if (sendNotificationsSetting != null) {

                return sendNotificationsSetting;
            }
        }

        return getPushNotificationConfig() != null &&
                getPushNotificationConfig().containsKey("enabled") ?
                (boolean) getPushNotificationConfig().get("enabled") : true;
    }

    public boolean isRateTheAppPopupEnabled() {

        return isFeatureEnabled(SHOW_RATE_THE_APP_POPUP, false);
    }


    /**
     * Always false here.
     */
    public boolean isRestrictedAccessEnabled() {

        return false;
    }


    public boolean isTutorialEnabled() {

        return getTutorialConfig().containsKey("enabled") && (boolean) getTutorialConfig().get("enabled");
    }


    public boolean isWifiAutoVerify() {

        return Utils.toBoolean(getValueFromClientConfig(WIFI_AUTO_VERIFY, "false"));
    }


    /**
     * False unless the app config has an "appUpdate" section with a "playStoreOnly" entry; then
     * that entry's boolean value.
     */
    public boolean onlyPlayStoreUpdates() {

        JsonObject appUpdate = getLocalAppConfig().getAsJsonObject("appUpdate");

        return null != appUpdate && null != appUpdate.get("playStoreOnly")
                ? appUpdate.getAsJsonObject().get("playStoreOnly").getAsBoolean() : false;
    }

    /**
     * Reads utm_campaign and utm_source; a missing parameter stores null and clears the earlier
     * campaign value.
     */
    public void setCampaignSettingValues(HashMap queryParams) {

        setCampaignValues((String) queryParams.get(PARAM_UTM_CAMPAIGN),
                (String) queryParams.get(PARAM_UTM_SOURCE));
    }


    public void setCountryCode(String countryCode) {

        mCountryCode = countryCode;
    }

    /**
     * Sets a default only while no option is stored, so a user's choice is never overwritten. The
     * default comes from the "pushNotificationOption" client config, true when absent.
     */
    public void setDefaultPushNotificationOption() {

        if (NitroApplication.getInstance().getSettingsManager().pushNotificationOption.getValue() != null) {

            return;
        } else {

            final boolean pushNotificationOptionSettingValue = Utils.parseBooleanOrDefault(
                            NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("pushNotificationOption", "true"),
                            true);

            NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(pushNotificationOptionSettingValue);
        }
    }
    /**
     * Stores the opt-in first, then publishes it through the analytics extensions.
     */
    public void setGdprOptInValue(boolean value) {

        gdprOptIn.setValue(value);

        AnalyticsExtensionsKt.publish(new FlagMechanism(value), 1);
    }

    /**
     * Maps each popup record's data.title to its data.customProperties. Records that are not JSON
     * objects are skipped, a later duplicate title replaces an earlier one, and a missing popups
     * array leaves the property unchanged.
     */
    public void setPopupsConfigurationsProperty(JsonObject jsonObject) {

        HashMap<String, HashMap<String, Object>> popupsConfigurationsMap = new HashMap<>();

        JsonArray popupsArray = (JsonArray) Utils.getJsonElementByPath(jsonObject, NitroApplication.getInstance().getApplicationManager().getPopupsStructurePath());

        if (popupsArray != null) {
            for (JsonElement popupRecord: popupsArray) {

                if (popupRecord.isJsonObject()) {

                    String identifier       = Utils.getJsonElementByPath(popupRecord.getAsJsonObject(), String.format("%s.%s", "data", "title")).getAsString();
                    HashMap customProperies = Utils.toMap(Utils.getJsonElementByPath(popupRecord.getAsJsonObject(), String.format("%s.%s", "data", "customProperties")).getAsJsonObject());

                    popupsConfigurationsMap.put(identifier, customProperies);
                }
            }

            popupsConfigurations.setValue(popupsConfigurationsMap);
        }
    }

    /**
     * Stores the flag, then publishes it the same way as setGdprOptInValue.
     */
    public void setSendAnalyticsReportValue(boolean value) {

        sendAnalyticsReports.setValue(value);
        AnalyticsExtensionsKt.publish(new FlagMechanism(value), 1);
    }


    public void setStructureRoot(String structureRoot) {

        mStructureRoot = structureRoot;
    }

    public boolean shouldLoginOnAutoLoginFailure() {
        return Utils.parseBooleanOrDefault(getValueFromClientConfig("shouldLoginOnAutoLoginFailure", "true"), true);
    }

    /**
     * Records the option as a pending change before updating the property, so the pending entry
     * exists when observers of pushNotificationOption run.
     */
    public void storePendingPushNotificationOption(Boolean pushNotificationOptionValue) {

        Utils.setPendingChange("pushNotificationOption", pushNotificationOptionValue);

        NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(pushNotificationOptionValue);
    }


    /**
     * Opting in stores the flag before publishing the OptedIn event; opting out publishes OptedOut
     * before storing, so both events are sent while reporting is still on. The user manager is
     * then told the new value. A null value throws when unboxed.
     */
    public void storeSendAnalyticsKey(Boolean value) {

        if (value) {

            NitroApplication.getInstance().getSettingsManager().setSendAnalyticsReportValue(value);

            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getDataSharingEvent(AnalyticPublicationsProvider.OptInState.OptedIn));
        } else {

            AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getDataSharingEvent(AnalyticPublicationsProvider.OptInState.OptedOut));

            NitroApplication.getInstance().getSettingsManager().setSendAnalyticsReportValue(value);
        }

        NitroApplication.getInstance().getUserManager().sendAnalyticsReportsSetting(value);
    }


    /**
     * Stores the flag locally, then passes it to the user manager.
     */
    public void storeSendCrashReportsKey(Boolean value) {

        NitroApplication.getInstance().getSettingsManager().sendCrashReports.setValue(value);

        NitroApplication.getInstance().getUserManager().sendCrashReportsSetting(value);
    }


    /**
     * When both tokens are null the flavor delegate's getClientToken is called and the stored
     * tokens are left as they are. Otherwise both are written, even if one of them is null.
     */
    public void updateAuthorizationTokens(String accessToken, String refreshToken) {

        if (accessToken == null && refreshToken == null) {

            NitroApplication.getInstance().getFlavorDelegate().getClientToken();
        }
        else {

            this.accessToken.setValue(accessToken);
            this.refreshToken.setValue(refreshToken);
        }
    }


    /**
     * Keys are an operator character followed by a version, e.g. "=3.0.0" or ">2.0.0". Sorting
     * puts '=' keys before '>' keys, so exact matches are checked first; the first exact match
     * wins and stops the loop, while each '>' match overwrites the last one. If the app version
     * compares greater than both ">1.0.0" and ">2.0.0" and no '=' key matches, the ">2.0.0" URL is
     * used. With no match the default root string resource remains.
     */
    public void updateStructureRoot(HashMap structure) {

        List structureKeys = new ArrayList<>(structure.keySet());

        Collections.sort(structureKeys);

        String structureRoot = getApplicationContext().getString(R.string.structure_default_root);

        String versionName = Utils.formatVersionCode(getAppVersionName());

        for (Object key : structureKeys) {

            String operator    = String.valueOf(key).substring(0, 1);
            String versionTest = String.valueOf(key).substring(1);

            versionTest = Utils.formatVersionCode(versionTest);

            // Plain String.compareTo on the formatted version strings, so the order is
            // lexicographic rather than numeric.
            int compare = versionName.compareTo(versionTest);

            if (operator.equals("=") && compare == 0) {

                structureRoot = getStructureUrl(structure, String.valueOf(key));

                break;
            }

            if (operator.equals(">") && compare > 0) {

                structureRoot = getStructureUrl(structure, String.valueOf(key));
            }
        }

        setStructureRoot(structureRoot);
    }


    /**
     * True unless the app config's "inAppPurchase" section has a "verifyEnabled" entry, whose
     * boolean value is then used.
     */
    public boolean verifyInAppPurchase() {

        JsonObject inAppPurchase = getLocalAppConfig().getAsJsonObject("inAppPurchase");

        return null != inAppPurchase && null != inAppPurchase.get("verifyEnabled")
                ? inAppPurchase.getAsJsonObject().get("verifyEnabled").getAsBoolean() : true;
    }

    /**
     * Bundle version of setCampaignSettingValues with the same utm keys; the values must be
     * Strings or the casts throw.
     */
    public void setCampaignSettingValues(Bundle queryParams) {

        setCampaignValues((String) queryParams.get(PARAM_UTM_CAMPAIGN),
                (String) queryParams.get(PARAM_UTM_SOURCE));
    }

    public String getValueFromClientConfig(String key) {

        return getValueFromClientConfig(key, null);
    }

    /**
     * Each setting uses up to three keys: the name holds the JSON text, "_" plus the name holds
     * the stored class name, and "s_" plus the name marks encryption. Decryption happens only when
     * the stored flag and the decrypt argument are both true.
     */
    public static Object fetchValue(String settingName, boolean decrypt) {

        SharedPreferences prefs = getSharedPreferences();
        Object            obj   = null;

        String value     = prefs.getString(settingName, null);
        String className = null;

        if (value != null) {
            // Check value encryption
            if (getSharedPreferences().getBoolean("s_" + settingName, false) && decrypt) {
                value = SecurityManager.decrypt2(value);
            }

            try {
                // A missing class entry gives "", which Class.forName rejects with
                // ClassNotFoundException; that is caught and the method returns null.
                className = getSharedPreferences().getString("_" + settingName, "");

                ClassLoader loader = Thread.currentThread().getContextClassLoader();

                Class<?> valueClazz = Class.forName(className, true, loader);

                if (valueClazz != null) {
                    // Lists and maps are rebuilt through Utils helpers into their map-based forms;
                    // any other class goes through Gson, so a stored Integer 5 comes back from
                    // "5".
                    if(valueClazz.equals(ArrayList.class)){
                        obj = Utils.toMapList(JsonParser.parseString(value).getAsJsonArray());
                    } else if(valueClazz == HashMap.class){
                        obj = Utils.toMap(JsonParser.parseString(value).getAsJsonObject());
                    } else {
                        obj = mGson.fromJson(value, valueClazz);
                    }
                }
            } catch (ClassNotFoundException e) {

                e.printStackTrace();
            }
        }

        return obj;
    }

    /**
     * Reads and writes with the same encrypt flag. A missing value starts at 1; otherwise the
     * stored value must be an Integer and goes up by one, e.g. 4 becomes 5.
     */
    public static void incrementValue(String settingName, boolean encrypt) {

        Object currentValue = fetchValue(settingName, encrypt);
        Integer newValue = null;

        if (currentValue != null) {

            newValue = (Integer)currentValue;

            newValue += 1;

        } else {

            newValue = 1;
        }

        storeValue(settingName, newValue, encrypt);
    }


    /**
     * A null obj removes all three keys of the setting. Otherwise the JSON text and the runtime
     * class name are written so fetchValue can rebuild the type, and an encrypted store also sets
     * the "s_" flag.
     */
    public static void storeValue(String settingName, Object obj, boolean encrypt) {

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if(obj != null) {
            String value = mGson.toJson(obj);

            // Encrypt value and set status
            if (encrypt) {
                value = SecurityManager.encrypt2(value);
                editor.putBoolean("s_" + settingName, true);
            }

            editor.putString(settingName, value);
            editor.putString("_" + settingName, obj.getClass().getName());
        } else {
            editor.remove(settingName);
            editor.remove("_" + settingName);
            editor.remove("s_" + settingName);
        }

        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns.
        editor.commit();
    }

}
