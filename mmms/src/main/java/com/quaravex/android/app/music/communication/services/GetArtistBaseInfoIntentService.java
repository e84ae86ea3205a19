/*
 * Fetches an artist's base information from the REST API by artist id and returns it in the result
 * bundle as a parsed ArtistBaseInfoViewModel. The id set by newIntent becomes the path
 * /api/content/artist/{id}. The whole JSON response body is parsed in one step, and errors are
 * only logged.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetArtistBaseInfoIntentService extends AbstractRestApiIntentService {

    /**
     * Uses the fully qualified class name, which is also the service name passed to the
     * superclass.
     */
    public static final String NAME = GetArtistBaseInfoIntentService.class.getName();

    public static final String PARAM_ARTIST_ID = "artistId";

    public static final String RESULT_ARTIST_BASE_INFO = "artistBaseInfo";

    public static Intent newIntent(Context context, long artistId) {
        Intent intent = new Intent(context, GetArtistBaseInfoIntentService.class);
        intent.putExtra(PARAM_ARTIST_ID, artistId);
        return intent;
    }

    public GetArtistBaseInfoIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {

        // Defaults to 0 when the extra is missing, so the request then goes to
        // /api/content/artist/0.
        long artistId = intent.getLongExtra(PARAM_ARTIST_ID, 0);

        URL url = URLBuilder.defaultRESTApiURLBuilder()
                .setPath("/api/content/artist/" + artistId)
                .build();

        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle bundle) throws JSONException {

        ArtistBaseInfoViewModel artistBaseInfo;

        String response = httpResponse.getResponse();
        JSONObject jsonArtist = new JSONObject(response);
        artistBaseInfo = ArtistBaseInfoViewModel.parseJSON(jsonArtist);

        bundle.putParcelable(RESULT_ARTIST_BASE_INFO, artistBaseInfo);

        // Returns -1 once the model is in the bundle; a body that is not a JSON object throws
        // JSONException instead.
        return -1;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {
        // All three branches log identically with the scoped handler name, and no error reason is
        // written to the result data.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }
}
