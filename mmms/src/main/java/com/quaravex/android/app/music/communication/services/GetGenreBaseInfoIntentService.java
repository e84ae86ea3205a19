/*
 * Loads the base information of one genre. newIntent stores the genre id as a string extra, and
 * buildRequestUrl appends it to the genre content path for a GET. processHttpResponse parses the
 * JSON object reply with GenreBaseInfoViewModel.parseJSON and stores the model under
 * RESULT_GENRE_BASE_INFO. On failure processException only logs with the service's scoped name and
 * adds nothing to the bundle.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGenreBaseInfoIntentService extends AbstractRestApiIntentService {

    /* Static. */

    // Intent names, both incoming and outgoing.
    public static final String PARAM_GENRE_ID = "genreId";

    /**
     * Bundle key under which the caller finds the parsed GenreBaseInfoViewModel.
     */
    public static final String RESULT_GENRE_BASE_INFO = "genreBaseInfo";
    
    // Package name.
    public static final String NAME = GetGenreBaseInfoIntentService.class.getName();

    // Paths etc.
    public static final String PATH = "/api/content/genre/";

    public GetGenreBaseInfoIntentService() {

        super(NAME);
    }

    public static Intent newIntent(Context context, String genreId) {

        Intent intent = new Intent(context, GetGenreBaseInfoIntentService.class);
        intent.putExtra(PARAM_GENRE_ID, genreId);

        return intent;
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {

        // Example: genre id "12" makes the path /api/content/genre/12; the id is appended exactly
        // as given.
        String genreId = intent.getStringExtra(PARAM_GENRE_ID);

        Logger.info("Getting GenreBaseInfo.");

        URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH + genreId).build();
        RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, true);

        return restApiRequest;
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle response) throws JSONException {

        String responseAsString = httpResponse.getResponse();

        // A body that is not a JSON object throws JSONException here, so the bundle stays without
        // a result.
        GenreBaseInfoViewModel genreBaseInfoViewModel = GenreBaseInfoViewModel.parseJSON(new JSONObject(responseAsString));
        response.putParcelable(RESULT_GENRE_BASE_INFO, genreBaseInfoViewModel);

        // Returns -1 once the model is stored.
        return -1;
    }

    @Override
    protected void processException(Exception exception, Intent intent, Bundle response) {

        String errorMessage;

        // The exact-class checks send subclasses to the else branch; all three branches log
        // identically.
        if (JSONException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        } else if (IOException.class.equals(exception.getClass())) {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        } else {
            errorMessage = getNameScopedOnHandleIntentString();
            Logger.error(errorMessage, exception);
        }
    }
}
