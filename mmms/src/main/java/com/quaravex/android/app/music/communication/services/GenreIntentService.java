/*
 * Fetches one page of tracks or albums for a genre from the REST API and returns them as
 * TrackViewModel items. newIntent stores the search type as its int value, together with the genre
 * keyword. buildRequestUrl resolves the type back, appends the keyword to the path and adds offset
 * and limit. processHttpResponse parses the reply into RESULT_LIST and RESULT_NUMBER_OF_ALL_ITEMS
 * and tags each item by the same search type.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads genres of MMMS API.
 */
public class GenreIntentService extends AbstractRestApiIntentService {

    public static final String NAME = GenreIntentService.class.getName();

    public static final String RESULT_LIST = "list";
    public static final String RESULT_NUMBER_OF_ALL_ITEMS = "numberOfAllItems";

    /**
     * newIntent sets only the type and keyword; offset and limit read as 0 unless the caller adds
     * them.
     */
    public static final String PARAM_SEARCH_TYPE = "searchType";
    public static final String PARAM_KEYWORD = "keyword";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_OFFSET = "offset";

    public static final String PATH_TRACKS = "/api/content/genreTracks/";
    public static final String PATH_ALBUMS = "/api/content/genreAlbums/";

    /**
     * %s prints the int offset and limit just as %d would. Example: keyword rock, offset 0 and
     * limit 20 for TRACKS give /api/content/genreTracks/rock with offset=0&limit=20.
     */
    public static final String QUERY_STRING_FORMAT = "offset=%1$s&limit=%2$s";

    public static Intent newIntent(Context context, SearchType contentType, String keyword) {
        Intent intent = new Intent(context, GenreIntentService.class);

        // Stored as its int value; resolveFromValue maps it back in both processing methods.
        intent.putExtra(PARAM_SEARCH_TYPE, contentType.getValue());
        intent.putExtra(PARAM_KEYWORD, keyword);

        return intent;
    }

    /**
     * A constructor is required, and must call the super {@link IntentService#IntentService(String)} constructor with a name for
     * the worker thread.
     */
    public GenreIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        // A missing extra resolves from the value of INVALID.
        SearchType searchType = SearchType.resolveFromValue(intent.getIntExtra(PARAM_SEARCH_TYPE, SearchType.INVALID.getValue()));
        String keyword = intent.getStringExtra(PARAM_KEYWORD);
        int offset = intent.getIntExtra(PARAM_OFFSET, 0);
        int limit = intent.getIntExtra(PARAM_LIMIT, 0);
        URL url = null;
        URLBuilder builder = URLBuilder.defaultRESTApiURLBuilder();

        if (searchType == SearchType.TRACKS) {
            url = builder.setPath(PATH_TRACKS + keyword).setQuery(String.format(QUERY_STRING_FORMAT, offset, limit)).build();
        } else if (searchType == SearchType.ALBUMS) {
            url = builder.setPath(PATH_ALBUMS + keyword).setQuery(String.format(QUERY_STRING_FORMAT, offset, limit)).build();
        } else {
            // Other types only log a warning, so url stays null.
            Logger.warn("Retrieving genres for page id " + searchType + " is not implemented.");
        }

        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse r, Intent intent, Bundle outData) throws JSONException {
        SearchType searchType = SearchType.resolveFromValue(intent.getIntExtra(PARAM_SEARCH_TYPE, SearchType.INVALID.getValue()));
        // always reports success (-1)
        int errorCode = -1;
        List<TrackViewModel> modelArray = new ArrayList<>();

        String response = r.getResponse();
        JSONObject jsonPage = new JSONObject(response);

        // numberOfAllItems is required: getInt throws JSONException before any list is written if
        // the key is missing.
        outData.putInt(RESULT_NUMBER_OF_ALL_ITEMS, jsonPage.getInt(RESULT_NUMBER_OF_ALL_ITEMS));
        // Json node items contains data object
        JSONArray jsonArray = jsonPage.optJSONArray("items");

        JSONObject jsonObject;
        // optJSONArray yields null for a missing or non-array items node; the empty list is then
        // still stored and reported as success.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                TrackViewModel model = TrackViewModel.parseJSON(jsonObject);

                if (searchType == SearchType.ALBUMS) {
                    model.setSingleType(SingleType.ALBUM);
                } else if (searchType == SearchType.TRACKS) {
                    model.setSingleType(SingleType.TRACK);
                } else if (searchType == SearchType.AUDIO_BOOKS) {
                    model.setSingleType(SingleType.AUDIO_BOOK);
                }else if (searchType == SearchType.ARTISTS){
                    model.setSingleType(SingleType.ARTIST);
                    // optString returns an empty string when the name field is absent.
                    model.setArtistName(jsonObject.optString("name"));
                }

                modelArray.add(model);
            }
        }

        // The cast holds because modelArray was created as an ArrayList.
        outData.putParcelableArrayList(RESULT_LIST, (ArrayList<TrackViewModel>) modelArray);

        return errorCode;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle originData) {
        // The checks match exact classes, and each branch logs the exception under the scoped
        // name.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }
}
