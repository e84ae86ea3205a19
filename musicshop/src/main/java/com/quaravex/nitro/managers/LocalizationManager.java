/*
 * Resolves UI text by translation key, checking in turn the downloaded translation held in memory,
 * the copy stored in settings, and a JSON asset bundled for the current locale.
 * fetchTranslationFromToken picks a language from the token's client config and the device locale,
 * may store it as the app locale, then calls getTranslation. getTranslation downloads that
 * language, stores it and rebuilds the in-memory object. Until a download succeeds, lookups fall
 * through to the stored copy or the bundled asset.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalizationManager {
    public static final String BADGE_PREFIX_KEY = "app.badge";
    public static final String DEFAULT_TRANSLATION_FILE_KEY = "defaultTranslation.json";
    public static final String PLATFORM_KEY = "android";
    /**
     * Filled with a supported language code, so "fr" gives "defaultTranslation_fr.json".
     */
    private static final String DEFAULT_LOCALE_TRANSLATION_KEY_FORMAT = "defaultTranslation_%1$s.json";
    public static final String KEY_CLIENT_CONFIG = "client_config";
    public static final String KEY_LANGUAGE_CODES = "language_codes";
    public static final String KEY_DEFAULT_LANGUAGE_CODE = "default_language_code";
    public static final String KEY_TRANSLATION = "translation";
    private static LocalizationManager sInstance;
    private Gson mGson = new Gson();

    /**
     * Given by initWithApplication and passed to the i18n fetch call. It stays null until then.
     */
    private String mLocalizationProjectKey;

    /**
     * Raw JSON of the last downloaded translation. While null or empty, setTranslationFileObject
     * reads the default asset instead.
     */
    private String mStoredTranslation;

    /**
     * First source for lookups. It stays null until setTranslationFileObject runs, so lookups skip
     * to the later sources.
     */
    private JsonObject mTranslationFileObject;

    private LocalizationManager() {
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    private String getDefaultTranslationFileName() {
        return getTranslationFileName(null);
    }

    public static LocalizationManager getInstance() {
        if (sInstance == null) {
            synchronized (LocalizationManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalizationManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Uses the given code, or the settings locale's language when null. The result is the locale
     * file name only if the code is listed in R.array.supported_locales. For example, "fr" listed
     * gives "defaultTranslation_fr.json", and an unlisted code gives "defaultTranslation.json".
     */
    private String getTranslationFileName(String localeStr) {
        String localeString = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();
        if (localeStr != null) {
            localeString = localeStr;
        }
        String[] supportedLocales = getApplicationContext().getResources().getStringArray(R.array.supported_locales);
        for (String locale : supportedLocales) {
            if (locale.equals(localeString)) {
                return String.format(DEFAULT_LOCALE_TRANSLATION_KEY_FORMAT, localeString);
            }
        }
        return DEFAULT_TRANSLATION_FILE_KEY;
    }

    /**
     * Reads and parses the asset on each call without caching. The content must be a JSON object,
     * or getAsJsonObject throws.
     */
    private JsonObject getTranslationFileObject(String translationFileName) {
        String json = FileUtils.readAssetAsString(translationFileName);
        JsonElement element = mGson.fromJson(json, JsonElement.class);
        return element.getAsJsonObject();
    }

    /**
     * On a client or server error it falls back to the current locale. On success with no language
     * codes it uses default_language_code if present, saved as the app locale, or else the current
     * locale. Otherwise it uses the device's first system language if listed, or else the same
     * default fallback. For example, codes [en, de] with a "de" device store and fetch "de".
     */
    public void fetchTranslationFromToken() {
        APIManager.getInstance().performCall("gatewayGames",
                "getTokenDetails",
                (apiCall, responseCode, jsonObject, jsonException, statusCode) -> {
                    if(HttpStatusChecks.isClientOrServerError(statusCode)){
                        NitroLogger.logError("Failed to get language_codes");
                        getTranslation((NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage()));
                        return;
                    }
                    if (HttpStatusChecks.isSuccessful(statusCode) && jsonObject != null) {
                        HashMap<String, Object> responseData = (HashMap<String, Object>) Utils.toMap((JsonObject) jsonObject).get(KEY_CLIENT_CONFIG);
                        ArrayList<String> languageCodes = (ArrayList<String>) responseData.get(KEY_LANGUAGE_CODES);
                        if (languageCodes == null || languageCodes.isEmpty()) {
                            if (responseData.containsKey(KEY_DEFAULT_LANGUAGE_CODE)) {
                                String defaultLocale = (String) responseData.get(KEY_DEFAULT_LANGUAGE_CODE);
                                NitroApplication.getInstance().getSettingsManager().appLocale.set(defaultLocale);
                                getTranslation(defaultLocale);
                            } else {
                                getTranslation((NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage()));
                            }
                            return;
                        }

                        // Reads the system configuration, not the app's, so the choice follows the
                        // device language even if the app locale was set before.
                        String deviceLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                        if (languageCodes.contains(deviceLanguageCode)) {
                            NitroApplication.getInstance().getSettingsManager().appLocale.set(deviceLanguageCode);
                            getTranslation(deviceLanguageCode);
                        } else {
                            if (responseData.containsKey(KEY_DEFAULT_LANGUAGE_CODE)) {
                                String defaultLocale = (String) responseData.get(KEY_DEFAULT_LANGUAGE_CODE);
                                NitroApplication.getInstance().getSettingsManager().appLocale.set(defaultLocale);
                                getTranslation(defaultLocale);
                            } else {
                                getTranslation((NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage()));
                            }
                        }
                    }
                });
    }

    public String getLocalizationProjectKey() {
        return mLocalizationProjectKey;
    }

    /**
     * Returns the resource's entry name, not its text.
     */
    public String getStringResourceById(final int stringId) {

        return getApplicationContext().getResources().getResourceEntryName(stringId);
    }

    /**
     * The string resource's text is used as the lookup key, not as display text.
     */
    public String getStringTranslationKey(final int stringId) {

        return getApplicationContext().getString(stringId);
    }

    public String getTranslatedStringById(int stringId) {
        return getTranslatedStringByName(getStringTranslationKey(stringId));
    }

    /**
     * Each source is tried only when the one before gives no element. The bundled asset is read
     * again on each such miss.
     */
    public String getTranslatedStringByName(final String stringName) {

        JsonElement element = Utils.getJsonElementByPath(mTranslationFileObject, stringName);
        if (element == null) {
            element = Utils.getJsonElementByPath((JsonObject) SettingsManager.fetchValue(KEY_TRANSLATION), stringName);
            if (element == null) {
                element = Utils.getJsonElementByPath(getTranslationFileObject(getTranslationFileName(null)), stringName);
            }
        }

        String result = stringName;
        // An empty JSON string or a missing element leaves the key itself as the result. A
        // non-primitive element makes getAsString throw, which is caught, so the key is returned
        // again.
        if (element != null && !TextUtils.isEmpty(element.toString()) && !(element.toString().equals("\"\""))) {
            try {
                result = element.getAsString();
            } catch (java.lang.UnsupportedOperationException ignore) {
            }
        }

        return result;
    }

    /**
     * On success the response is stored in settings and cached as text, and the in-memory object
     * is rebuilt from it. setStoredTranslation must run before setTranslationFileObject, which
     * reads that text. Failures only log, so lookups keep their current sources.
     */
    public void getTranslation(String languageCode) {
        String apiKey = NitroApplication.getInstance().getSettingsManager().getGatewayKey("i18n");
        APIManager.getInstance().performCall("i18n",
                "fetchTranslation",
                (apiCall, responseCode, jsonObject, jsonException, statusCode) -> {
                    if (HttpStatusChecks.isSuccessful(statusCode)) {
                        SettingsManager.storeValue(LocalizationManager.KEY_TRANSLATION, jsonObject);
                        setStoredTranslation(jsonObject.toString());
                        setTranslationFileObject();
                        NitroLogger.logDebugFormat("Download Translation succeeded %s", jsonObject.toString());
                    }else{
                        NitroLogger.logDebugFormat("Download Translation failed %s", jsonException != null ? jsonException.toString() : jsonObject != null ? jsonObject.toString() : "");
                    }
                }, getLocalizationProjectKey(), PLATFORM_KEY, languageCode, apiKey);
    }

    public void initWithApplication(NitroApplication app) {
        setLocalizationProjectKey(app.getLocalizationProjectKey());
    }

    public void setLocalizationProjectKey(String localizationProjectKey) {
        mLocalizationProjectKey = localizationProjectKey;
    }

    public void setStoredTranslation(String storedTranslation) {
        this.mStoredTranslation = storedTranslation;
    }

    /**
     * Parses the downloaded text if present, or else the default asset for the current locale.
     * Invalid JSON, or a non-object value, throws here.
     */
    public void setTranslationFileObject() {
        String json;
        if (mStoredTranslation == null || mStoredTranslation.length() <= 0) {
            json = FileUtils.readAssetAsString(getDefaultTranslationFileName());
        } else {
            json = mStoredTranslation;
        }

        JsonElement element = mGson.fromJson(json, JsonElement.class);
        mTranslationFileObject = element.getAsJsonObject();
    }

    /**
     * Fills the translated text as a format pattern. When the key is used as fallback, the
     * arguments are formatted into the key.
     */
    public String getTranslatedStringById(int stringId, Object... args) {
        return String.format(getTranslatedStringById(stringId), args);
    }

    public String getTranslatedStringByName(String stringName, Object... args) {
        return String.format(getTranslatedStringByName(stringName), args);
    }
}
