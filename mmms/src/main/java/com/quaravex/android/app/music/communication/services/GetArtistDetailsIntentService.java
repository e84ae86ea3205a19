/*
 * Fetches a paged list of an artist's tracks, albums or audio books from the REST API and returns
 * them as TrackViewModels together with the total item count. The query type string chooses the
 * endpoint in buildRequestUrl. processHttpResponse reads the same string from the intent again to
 * stamp each parsed item with the matching SingleType, so both methods depend on the same extra.
 * Offset and limit come from extras that newIntent does not set, so callers that want paging add
 * them to the intent themselves.
 */
package com.quaravex.android.app.music.communication.services;

import static com.quaravex.android.app.music.models.view.SingleType.ALBUM;
import static com.quaravex.android.app.music.models.view.SingleType.AUDIO_BOOK;
import static com.quaravex.android.app.music.models.view.SingleType.TRACK;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetArtistDetailsIntentService extends AbstractRestApiIntentService {

    public static final String NAME = GetArtistDetailsIntentService.class.getName();

    public static final String PARAM_ARTIST_ID = "artistId";
    /**
     * Compared against SingleType names via equalsName; it picks both the endpoint and the type
     * given to every returned item.
     */
    public static final String PARAM_QUERY_TYPE = "queryType";
    public static final String PARAM_OFFSET = "offset";
    public static final String PARAM_LIMIT = "limit";

    public static final String RESULT_LIST = "list";
    public static final String RESULT_NUMBER_OF_ALL_ITEMS = "numberOfAllItems";

    public static final String PATH_TRACKS = "/api/content/artistTracks/";
    public static final String PATH_ALBUMS = "/api/content/artistAlbums/";
    public static final String PATH_AUDIO_BOOKS = "/api/content/artistAudiobooks/";

    public static final String QUERY_STRING_FORMAT = "offset=%1$d&limit=%2$d";

    public static Intent newIntent(Context context, long artistId, String queryType) {
        Intent intent = new Intent(context, GetArtistDetailsIntentService.class);
        intent.putExtra(PARAM_ARTIST_ID, artistId);
        intent.putExtra(PARAM_QUERY_TYPE, queryType);
        return intent;
    }

    public GetArtistDetailsIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {

        long artistId = intent.getLongExtra(PARAM_ARTIST_ID, 0);
        String queryType = intent.getStringExtra(PARAM_QUERY_TYPE);
        // Both default to 0 when absent, giving the query offset=0&limit=0; an offset of 20 and a
        // limit of 10 give offset=20&limit=10.
        int offset = intent.getIntExtra(PARAM_OFFSET, 0);
        int limit = intent.getIntExtra(PARAM_LIMIT, 0);

        URLBuilder urlBuilder = URLBuilder.defaultRESTApiURLBuilder();
        URL url = null;

        if (TRACK.equalsName(queryType)) {
            url = urlBuilder
                    .setPath(PATH_TRACKS + artistId)
                    .setQuery(String.format(QUERY_STRING_FORMAT, offset, limit))
                    .build();
        } else if (ALBUM.equalsName(queryType)) {
            url = urlBuilder
                    .setPath(PATH_ALBUMS + artistId)
                    .setQuery(String.format(QUERY_STRING_FORMAT, offset, limit))
                    .build();
        } else if (AUDIO_BOOK.equalsName(queryType)) {
            url = urlBuilder
                    .setPath(PATH_AUDIO_BOOKS + artistId)
                    .setQuery(String.format(QUERY_STRING_FORMAT, offset, limit))
                    .build();
        } else {
            Logger.warn("Querying artist details for single type "+ queryType + " is not implemented!"); // TODO : intended?
        }
        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle bundle) throws JSONException {

        String queryType = intent.getStringExtra(PARAM_QUERY_TYPE); // TODO : replace by passed params

        ArrayList<TrackViewModel> trackList = new ArrayList<>();

        JSONArray items;

        String response = httpResponse.getResponse();
        JSONObject jsonObject = new JSONObject(response);

        // store number of all items
        int numberOfAllItems;
        // isNull is true both for a missing key and for JSON null, so either case reports a total
        // of 0 rather than throwing.
        if (jsonObject.isNull("numberOfAllItems")) {
            numberOfAllItems = 0;
        } else {
            numberOfAllItems = jsonObject.getInt("numberOfAllItems");
        }
        bundle.putInt(RESULT_NUMBER_OF_ALL_ITEMS, numberOfAllItems);

        // optJSONArray yields null when the key is missing or is not an array, and the result is
        // then an empty list rather than an error.
        items = jsonObject.optJSONArray("items");

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonTrack = items.getJSONObject(i);

                TrackViewModel track = TrackViewModel.parseJSON(jsonTrack);

                // Overrides the type set by parseJSON with the requested one; for an unmatched
                // query type the parsed type is left as it is.
                if (ALBUM.equalsName(queryType)) {
                    track.setSingleType(ALBUM);
                } else if (AUDIO_BOOK.equalsName(queryType)) {
                    track.setSingleType(AUDIO_BOOK);
                } else if (TRACK.equalsName(queryType)) {
                    track.setSingleType(TRACK);
                } // TODO : intended?

                trackList.add(track);
            }
        }
        // The list is stored even when empty, so a successful parse always leaves both the list
        // and the count in the bundle.
        bundle.putParcelableArrayList(RESULT_LIST, trackList);

        return -1;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {
        // Each branch logs the same way, and no error detail reaches the result data.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }
}
