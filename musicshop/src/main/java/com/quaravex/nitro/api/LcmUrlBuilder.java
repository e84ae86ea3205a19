package com.quaravex.nitro.api;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.NitroLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds the LCM web urls for login, logout and subscription.
 */
public final class LcmUrlBuilder {

    // The lcm service key in the api configuration
    private static final String LCM_SERVICE = LcmService.name;

    /**
     * Iterates over the tracking parameters map.
     * @return A hash map of parameters.
     */
    public static HashMap<String, String> buildTrackingParams() {
        // The app version entries go in first, so a tracker config key with the same name replaces
        // them. reason is put last, so it always wins.
        NitroApplication application = NitroApplication.getInstance();
        HashMap<String, String> track = new HashMap<>();
        //noinspection ConstantConditions
        track.put("appVersionName", application.getVersionName());
        track.put("appVersionCode", application.getVersionCode());
        track.put("appIdentifier", application.getApplicationId());
        // serviceTrackerConfig is read here without a null check. Both callers check it first.
        Set<Map.Entry<String, JsonElement>> keys = LcmService.serviceTrackerConfig.entrySet();
        for (Map.Entry<String, JsonElement> entry : keys) {
            // Only Java null is skipped. Each value must be a JSON primitive, because a JSON null,
            // object or array fails in getAsJsonPrimitive.
            if (entry.getValue() != null) {
                // Values are encoded here, encoded again by appendQueryParameter, and decoded once
                // in buildUrl, so they stay encoded in the final URL: "a b" ends up as "a%20b".
                track.put(entry.getKey(), Uri.encode(entry.getValue().getAsJsonPrimitive().getAsString()));
            }
        }
        track.put("reason", LcmService.DEFAULT_TRACK_REASON);
        return track;
    }

    /**
     * Create login url with access token and redirect to landing page with hide header param.
     *
     * @param authMode can be auto or manual
     * @return URL string
     */
    public static String buildLoginUrl(String authMode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", NitroApplication.getInstance().getSettingsManager().accessToken.getValue());
        params.put("redirectLogin", "1");

        params.put("lang", NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());

        // The redirect is already encoded. After the builder encodes it and buildUrl decodes it
        // once, it still appears encoded, starting with "https%3A%2F%2F".
        String gotoUrl = getEncodedRedirectUrl();

        params.put("redirect", gotoUrl);
        params.put("disableHeader", "true");
        params.put("auto", "false");
        params.put("distributionChannel", "APP");

        // With a null authMode the parameter is left out.
        if (authMode != null) {
            params.put("authMode", authMode);
        }

        // Put the default params to the map.
        NitroApplication.getInstance().getFlavorDelegate().putLcmLoginExtraQueryParams(params);
        // The order sets precedence: flavor extras, then the service's loginParams, then tracking
        // params. Each one overwrites earlier keys, including access_token.
        HashMap<String, String> defaultParams = APIManager.getDefaultParamsForService(LCM_SERVICE, "loginParams");
        if (defaultParams != null) {
            params.putAll(defaultParams);
        }

        if (LcmService.serviceTrackerConfig != null) {
            params.putAll(buildTrackingParams());
        }

        return buildUrl(params, "web", "auth", "dialog");
    }

    /**
     * Sends no access token. The redirect goes under redirectUrl, not redirect as in the login
     * URL.
     */
    public static String buildLogoutUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
        params.put("redirectUrl", getEncodedRedirectUrl());
        return buildUrl(params, "web", "auth", "logout");
    }

    /**
     * Builds a Url based on a hash
     * map of parameters. Constructing all
     * the necessary query parameters.
     *
     * @param queryParams The hash map containing the parameters to append.
     * @param path        The path of the url.
     * @return the built Url.
     */
    public static String buildUrl(HashMap<String, String> queryParams, String... path) {
        String builtUrl = null;
        // Returns null when there are no params or no path, and also when decoding fails.
        if (queryParams != null && !queryParams.isEmpty() && path != null && path.length != 0) {

            // Falls back to the lcm service config. If neither config exists, the next line
            // throws.
            JsonObject webConfig = APIManager.getServiceConfig("lcmWeb");
            if (webConfig == null) {
                webConfig = APIManager.getServiceConfig(LCM_SERVICE);
            }

            // baseURL is set as the authority, so it is expected without a scheme. The built
            // string then starts with "//".
            String baseUrlString = webConfig.get("baseURL").getAsString();

            // The builder.
            Uri.Builder builder = new Uri.Builder();
            // Add the authority.
            builder.authority(baseUrlString);

            // If we have anything in the path.
            for (String pathElement : path) {
                builder.appendPath(pathElement);
            }

            // Params.
            Set<Map.Entry<String, String>> keys = queryParams.entrySet();
            // HashMap order is not fixed, so the order of query parameters can differ between
            // calls.
            for (Map.Entry<String, String> entry : keys) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }

            try {
                Uri built = builder.build();
                // The string representation.
                String urlString = built.toString();
                // Making sure no %20 instead of space etc
                String decodedUrl = URLDecoder.decode(urlString, "UTF-8");
                // Drop the leading "//" left by the scheme-less builder
                builtUrl = decodedUrl.substring(2);
                // The query carries the access token, so only the part before it is logged
                NitroLogger.logDebugFormat("Loading Lcm url: %s", builtUrl.split("\\?", 2)[0]);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a required charset, so this branch is not expected to run. If it does,
                // the method returns null.
                NitroLogger.logErrorFormat("Failed at decoding the lcm url: %s", e);
            }
        }
        return builtUrl;
    }

    /**
     * Builds Subscribe URL.
     *
     * @param subscriptionType the subscription type id
     * @return URL string
     */
    public static String buildSubscribeUrl(String subscriptionType) {
        String boolString = NitroApplication.getInstance()
                .getSettingsManager()
                .getValueFromClientConfig("subscribeUsingOperatorToken", "false");
        // parseBoolean is true only for "true" in any case. A missing setting defaults to "false",
        // so the user access token is used.
        boolean useOperatorToken = Boolean.parseBoolean(boolString);

        HashMap<String, String> params = new HashMap<>();

        String token;
        if (useOperatorToken) {
            token = NitroApplication.getInstance().getSettingsManager().operatorAccessToken.getValue();
        } else {
            token = NitroApplication.getInstance().getSettingsManager().accessToken.getValue();
        }

        params.put("access_token", token);
        params.put("subscriptionTypeId", subscriptionType);
        // This redirect is not pre-encoded, unlike the login one, so after buildUrl decodes the
        // URL it shows as a plain URL in the query.
        params.put("redirect", "https://redirect.example/app");

        String lang = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();
        params.put("lang", lang);
        // The custom dialog params go in after the fixed ones and can replace them. Tracking
        // params then replace both.
        params.putAll(NitroApplication.getInstance().getUserManager().getCustomSubscriptionDialogQueryParams());

        NitroApplication.getInstance().getSettingsManager().getServiceTrackerConfig();
        if (LcmService.serviceTrackerConfig != null) {
            params.putAll(buildTrackingParams());
        }

        return buildUrl(params, "web", "subscribe", "dialog");
    }

    public static String getEncodedRedirectUrl() {
        String gotoUrl;
        String encodedRedirectUrl = "https://redirect.example/app";
        try {
            gotoUrl = URLEncoder.encode(encodedRedirectUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            NitroLogger.logError("Failed URL encoding: " + encodedRedirectUrl);
            gotoUrl = "https%3A%2F%2Fredirect.example/app";
        }
        return gotoUrl;
    }

}
