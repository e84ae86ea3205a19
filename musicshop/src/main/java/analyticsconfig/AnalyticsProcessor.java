package analyticsconfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the "analytics" client configuration:
 * { "enabled": bool, "dataCollectionEnabled": bool, "<key>": "<shared value>",
 *   "<Client>": { "enabled": bool, "token": "...", "<key>": ... } }.
 * Without a configuration nothing is enabled and every value is null.
 */
public class AnalyticsProcessor {

    private JsonObject config;

    public AnalyticsProcessor withConfig(JsonObject config) {
        this.config = config;
        return this;
    }

    public boolean isEnabled() {
        return config != null && getBoolean(config, "enabled", true);
    }

    public boolean isDataCollectionEnabled() {
        return config != null && getBoolean(config, "dataCollectionEnabled", false);
    }

    public boolean isClientEnabled(String clientName) {
        JsonObject client = getClient(clientName);
        return client != null && getBoolean(client, "enabled", true);
    }

    public String getClientToken(String clientName) {
        return getStringValue(clientName, "token");
    }

    /**
     * A shared value of the analytics section, e.g. "partner" or "service".
     */
    public String getValue(String key) {
        return config == null ? null : getString(config, key);
    }

    public String getStringValue(String clientName, String key) {
        JsonObject client = getClient(clientName);
        return client == null ? null : getString(client, key);
    }

    public JsonObject getJsonValue(String clientName, String key) {
        JsonObject client = getClient(clientName);
        JsonElement value = client == null ? null : client.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private JsonObject getClient(String clientName) {
        JsonElement client = config == null ? null : config.get(clientName);
        return client != null && client.isJsonObject() ? client.getAsJsonObject() : null;
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    }
}
