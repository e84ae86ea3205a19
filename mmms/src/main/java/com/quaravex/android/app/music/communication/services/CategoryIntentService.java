/*
 * Fetches one page of a category's tracks, albums or audio books from the REST API and turns it
 * into TrackViewModel items. newIntent supplies the category and page id. buildRequestUrl turns
 * those ids, plus optional offset and limit extras, into a GET request. processHttpResponse parses
 * the JSON reply into resultData under RESULT_LIST and RESULT_NUMBER_OF_ALL_ITEMS. It reads the
 * page id again so each item is tagged with the matching SingleType.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the categories of MMMS API.
 */
public class CategoryIntentService extends AbstractRestApiIntentService {

    /**
     * Used only as the worker thread name passed to the superclass constructor.
     */
    public static final String NAME = "CollectionIntentService";

    /**
     * Keys under which processHttpResponse stores the parsed list and the server's total item
     * count in resultData.
     */
    public static final String RESULT_LIST = "list";
    public static final String RESULT_NUMBER_OF_ALL_ITEMS = "numberOfAllItems";

    /**
     * Intent extra keys; newIntent sets only the category and page ids, so offset and limit read
     * as 0 unless the caller adds them to the intent.
     */
    public static final String PARAM_CATEGORY_ID = "categoryId";
    public static final String PARAM_PAGE_ID = "pageId";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_OFFSET = "offset";

    public static final String PATH_TRACKS = "/api/content/categoryTracks/";
    public static final String PATH_ALBUMS = "/api/content/categoryAlbums/";
    public static final String PATH_AUDIO_BOOKS = "/api/content/categoryAudiobooks/";

    /**
     * Positional format with offset first and limit second, both written as decimal integers.
     */
    public static final String QUERY_STRING_FORMAT = "offset=%1$d&limit=%2$d";

    /**
     * The pageId chooses the content kind by the mapping in buildRequestUrl.
     */
    public static Intent newIntent(Context context, long categoryId, long pageId) {
        Intent intent = new Intent(context, CategoryIntentService.class);
        intent.putExtra(PARAM_CATEGORY_ID, categoryId);
        intent.putExtra(PARAM_PAGE_ID, pageId);
        return intent;
    }

    /**
     * A constructor is required, and must call the super {@link IntentService#IntentService(String)} constructor with a name for
     * the worker thread.
     */
    public CategoryIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        long categoryId = intent.getLongExtra(PARAM_CATEGORY_ID, 0L);
        long pageId = intent.getLongExtra(PARAM_PAGE_ID, 0L);
        // Missing extras read as 0, so a bare intent asks for offset 0 and limit 0.
        int offset = intent.getIntExtra(PARAM_OFFSET, 0);
        int limit = intent.getIntExtra(PARAM_LIMIT, 0);
        URL url = null;

        // page ids: 0 = tracks, 1 = albums, 2 = audio books
        if (pageId == 0L) {
            url =
                URLBuilder.defaultRESTApiURLBuilder().setPath(PATH_TRACKS + categoryId).setQuery(String.format(QUERY_STRING_FORMAT, offset,
                    limit)).build();
        } else if (pageId == 1L) {
            // Example: categoryId 42, pageId 1, offset 20 and limit 10 take this branch and give
            // path /api/content/categoryAlbums/42 with query offset=20&limit=10.
            url =
                URLBuilder.defaultRESTApiURLBuilder().setPath(PATH_ALBUMS + categoryId).setQuery(String.format(QUERY_STRING_FORMAT, offset,
                    limit)).build();
        } else if (pageId == 2L) {
            url =
                URLBuilder.defaultRESTApiURLBuilder().setPath(PATH_AUDIO_BOOKS + categoryId).setQuery(String
                    .format(QUERY_STRING_FORMAT, offset, limit)).build();
        } else {
            // Any other page id only logs an error, so url stays null when the request is built
            // below.
            Logger.error(R.string.categoryIntentService_notImplementedPageId, pageId);
        }

        return new RestApiRequest(url, RestApiRequestType.GET, false);
    }

    @Override
    protected int processHttpResponse(HttpResponse r, Intent intent, Bundle resultData) throws JSONException {
        // 0 when no items were returned, -1 on success
        int errorCode = 0;

        // Same default as buildRequestUrl, so an intent without the extra is handled as a tracks
        // page.
        long pageId = intent.getLongExtra(PARAM_PAGE_ID, 0L);

        String response = r.getResponse();

        JSONObject jsonArticleList = new JSONObject(response);

        // isNull is true both for a missing items key and for an explicit JSON null; in either
        // case nothing is written to resultData and 0 is returned.
        if (!jsonArticleList.isNull("items")) {
            JSONArray jsonArray = jsonArticleList.getJSONArray("items");
            // getInt throws JSONException if numberOfAllItems is absent, which leaves this method
            // before the list is stored.
            resultData.putInt(RESULT_NUMBER_OF_ALL_ITEMS, jsonArticleList.getInt(RESULT_NUMBER_OF_ALL_ITEMS));

            ArrayList<TrackViewModel> modelArray = new ArrayList<>();

            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                TrackViewModel model = TrackViewModel.parseJSON(jsonObject);

                // Mirrors the page-id mapping of buildRequestUrl; with an unknown page id the item
                // keeps whatever type parseJSON gave it.
                if (pageId == 0L) {
                    model.setSingleType(SingleType.TRACK);
                } else if (pageId == 1L) {
                    model.setSingleType(SingleType.ALBUM);
                } else if (pageId == 2L) {
                    model.setSingleType(SingleType.AUDIO_BOOK);
                }

                modelArray.add(model);
            }

            resultData.putParcelableArrayList(RESULT_LIST, modelArray);
            // Success is marked only after the whole array parsed; an empty items array still
            // counts as success with an empty list.
            errorCode = -1;
        }

        return errorCode;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {

        // The checks match exact classes, so subclasses of IOException reach the last branch;
        // every branch logs the exception under the service's scoped name.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }
}
