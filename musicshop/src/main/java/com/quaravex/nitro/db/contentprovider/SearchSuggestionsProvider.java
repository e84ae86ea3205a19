/*
 * Supplies search-box suggestions as a MatrixCursor built for each query. Signed-in users with
 * history support first get rows from their saved searches. Then, for queries of two or more
 * characters that are not blank, a structure service call returns result entries, which are merged
 * with click settings from the same response and added as further rows. Row layout and insertion
 * are delegated to the application manager, and network or parse failures in the remote step leave
 * the cursor with the rows it already has.
 */
package com.quaravex.nitro.db.contentprovider;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.SearchSuggestionContentType;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Content provider for searching suggestions.
 */

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    /**
     * Base suggestion columns, handed to the application manager, which returns the actual cursor
     * columns; rows go through the same manager so their layout matches.
     */
    private String[] suggestionColumns = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
    };

    public SearchSuggestionsProvider() {
        // The recent-suggestions base class needs this setup call with the provider's authority,
        // and it accepts the 2LINES mode only together with QUERIES mode.
        setupSuggestions(getAuthority(), DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES);
    }


    public static String getAuthority() {
        // Reads the authority through the application singleton rather than the provider's own
        // context, so it also works from the constructor.
        final Context context = NitroApplication.getInstance().getApplicationContext();
        return context.getString(R.string.search_content_provider_authorities);
    }

    private void addSearchHistorySuggestions(String query, MatrixCursor cursor,
                                             JsonParser gson) {
        // History is added only when the support_search_history resource flag is true and the
        // settings report a signed-in user; a missing signedIn value counts as not signed in.
        if (!Utils.getBooleanResource("support_search_history", false) ||
                !((boolean) Utils.getPropertyValueOrDefault(NitroApplication.getInstance().getSettingsManager().signedIn, false))) {
            return;
        }
        try {
            // A blank query fetches the whole history; otherwise the server filters by the query
            // text, which is sent untrimmed.
            final boolean isQueryNotEmpty = !TextUtils.isEmpty(query.trim());
            final ResponseBody body = (ResponseBody) (isQueryNotEmpty
                    ? APIManager.getInstance().performCall("gatewayUserData", "getSearchHistory", query)
                    : APIManager.getInstance().performCall("gatewayUserData", "getAllSearchHistory")).body();
            // The body must be a JSON array of strings; only IOException is caught below, so other
            // parse failures propagate out of this method.
            final List<String> searchHistoryItems = Utils.toStringList(
                    (JsonArray) gson.parse(body.string()));

            for (String searchQuery : searchHistoryItems) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("SearchQuery", searchQuery);

                String jsonData = Utils.toJsonString(params);

                // History rows have no id, no second line and an icon of -1, and carry a JSON
                // object with a single SearchQuery key, for example {"SearchQuery":"jazz"}.
                NitroApplication.getInstance().getApplicationManager().addSearchSuggestionsCursorRow(cursor,
                        null, searchQuery, null, -1, jsonData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final String query = selectionArgs[0];

        MatrixCursor cursor = new MatrixCursor(NitroApplication.getInstance().getApplicationManager().getSearchSuggestionsItemColumns(suggestionColumns));

        JsonParser gson = new JsonParser();

        //add search history items if was enabled in feature configuration
        addSearchHistorySuggestions(query, cursor, gson);

        // History is already in the cursor, so short input still shows it: for "a" or "   " only
        // history rows are returned, while "ab" goes on to the remote search for the first 25
        // matches.
        if (TextUtils.isEmpty(query.trim()) || query.length() < 2) {
            return cursor;
        }

        List<HashMap<String, Object>> entriesItems;
        HashMap<String, Map<String, Object>> clickConfig;
        String clickUrl;

        try {
            HashMap<String, String> parameters = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {
                {
                    put("q", query);
                    put("offset", "0");
                    put("limit", "25");
                }
            });

            String resultsPath = Utils.joinPath(Utils.buildStructureId(getContext().getString(R.string.structure_sayt_id)), "fragment", getContext().getString(R.string.structure_search_results_id));
            final ResponseBody body = (ResponseBody) APIManager.getInstance().performCall("structure", "structure", resultsPath, true, parameters).body();
            JsonObject answer = (JsonObject) gson.parse(body.string());

            entriesItems = Utils.toMapList((JsonArray) Utils.getJsonElementByPath(answer, String.format("%s.%s", "data", "entries")));

            JsonElement clickConfiguration = Utils.getJsonElementByPath(answer, String.format("%s.%s.%s", "data", "customProperties", "clickConfiguration"));

            // clickConfiguration arrives as a JSON string, not an object, so it is parsed a second
            // time into a map from content type to extra item fields.
            clickConfig = clickConfiguration != null ?
                    (HashMap<String, Map<String, Object>>) Utils.getGson().fromJson(clickConfiguration.getAsString(),
                            new TypeToken<HashMap<String, HashMap<String, Object>>>() {
                            }.getType()) : null;
            JsonElement clickUrlConf = Utils.getJsonElementByPath(answer, String.format("%s.%s.%s", "data", "customProperties", "clickUrl"));

            clickUrl = clickUrlConf != null ? clickUrlConf.getAsString() : null;

        } catch (Throwable e) {
            // Any failure, including a missing data.entries array or a failed cast, ends here and
            // returns the cursor with only the history rows added earlier.
            NitroLogger.logErrorThrowable(e, "Failed to get search suggestions for " + query + " " + e.getMessage());
            return cursor;
        }

        if (entriesItems != null && entriesItems.size() > 0) {
            for (HashMap<String, Object> item : entriesItems) {

                String contentType = String.valueOf(item.get("contentType"));

                SearchSuggestionContentType suggestionContentType = SearchSuggestionContentType.valueFor(contentType);
                // Unknown content types get -1 instead of an icon; known ones map to a drawable
                // named from the lower-cased enum name.
                int contentTypeIcon = suggestionContentType != null ? Utils.getDrawableResourceId("ic_search_suggestions_" + suggestionContentType.name().toLowerCase()) : -1;

                if (clickUrl != null) {
                    item.put("clickUrl", clickUrl);
                }
                // The per-type settings are merged after clickUrl, so a clickUrl key among them
                // overrides the shared one. For an entry of type X with config
                // {"X":{"target":"page"}}, the row's JSON gains target=page.
                if (clickConfig != null && clickConfig.containsKey(contentType)) {
                    Map<String, Object> cli = clickConfig.get(contentType);
                    if (cli != null) {
                        item.putAll(cli);
                    }
                }

                String jsonData = Utils.toJsonString(item);

                boolean addSubtitleToSearchResults = Utils.getBooleanResource("add_subtitle_to_search_results", false);

                // String.valueOf turns a missing id, title or subTitle into the text "null" rather
                // than a null cell.
                NitroApplication.getInstance().getApplicationManager().addSearchSuggestionsCursorRow(cursor,
                        String.valueOf(item.get("id")),
                        String.valueOf(item.get("title")),
                        addSubtitleToSearchResults ? String.valueOf(item.get("subTitle")) : null,
                        contentTypeIcon,
                        jsonData);
            }
        }

        return cursor;
    }
}
