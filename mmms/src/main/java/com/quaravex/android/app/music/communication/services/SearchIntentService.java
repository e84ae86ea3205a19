/*
 * Runs a GET search for tracks, albums, audiobooks or artists and returns the hits as
 * TrackViewModel objects. The search type, stored as an int extra, picks the endpoint path, and
 * the keyword, offset and limit form the query. processHttpResponse resolves the same type again
 * to tag each parsed item with the matching SingleType. It stores the server's total hit count
 * beside the list.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Intent Service for GET requests searching tracks, albums, audiobooks or artists.*/
public class SearchIntentService extends AbstractRestApiIntentService {

	public static final String NAME = SearchIntentService.class.getName();

	public static final String RESULT_LIST = "list";
	/**
	 * Taken from the server's numberOfAllItems field and stored separately from the list itself.
	 */
	public static final String RESULT_NUMBER_OF_ALL_ITEMS = "numberOfAllItems";
	
	public static final String PARAM_KEYWORD = "keyword";
	public static final String PARAM_SEARCH_TYPE = "searchType";
	/**
	 * newIntent sets neither limit nor offset, so both read as 0 unless the caller adds these
	 * extras.
	 */
	public static final String PARAM_LIMIT = "limit";
	public static final String PARAM_OFFSET = "offset";

	public static final String PATH_ARTIST = "/api/content/searchArtists";	
	public static final String PATH_TRACKS = "/api/content/searchTracks";
	public static final String PATH_ALBUMS = "/api/content/searchAlbums";
	public static final String PATH_AUDIO_BOOK = "/api/content/searchAudiobooks";
	
	/**
	 * The arguments are positional: phrase, offset, limit. Keyword "rock", offset 0 and limit 20
	 * give "searchPhrase=rock&offset=0&limit=20". The keyword is inserted percent-encoded.
	 */
	public static final String QUERY_STRING_FORMAT = "searchPhrase=%1$s&offset=%2$s&limit=%3$s";

	public static Intent newIntent(final Context context, final SearchType type, final String keyword) {
		final Intent intent = new Intent(context, SearchIntentService.class);

		// The type travels as its int value and is turned back into a SearchType with
		// resolveFromValue.
		intent.putExtra(PARAM_SEARCH_TYPE, type.getValue());
		intent.putExtra(PARAM_KEYWORD, keyword);

		return intent;
	}

	public SearchIntentService() {
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(final Intent intent, final Bundle resultBundle) {
		// A missing type extra resolves from INVALID's value.
		final SearchType type = SearchType.resolveFromValue(intent.getIntExtra(
				PARAM_SEARCH_TYPE,
				SearchType.INVALID.getValue())
		);

		final String keyword = intent.getStringExtra(PARAM_KEYWORD);
		final int offset = intent.getIntExtra(PARAM_OFFSET, 0);
		final int limit = intent.getIntExtra(PARAM_LIMIT, 0);
		URL url = null;

		final URLBuilder builder = URLBuilder.defaultRESTApiURLBuilder();
		
		// A type that matches none of the four branches leaves url null, and the returned request
		// then carries a null URL.
		if (type == SearchType.TRACKS) {
			url = builder.setPath(PATH_TRACKS).build();
		} else if (type == SearchType.ALBUMS) {
			url = builder.setPath(PATH_ALBUMS).build();
		} else if (type == SearchType.AUDIO_BOOKS) {
			url = builder.setPath(PATH_AUDIO_BOOK).build();
		} else if (type == SearchType.ARTISTS) {
            url = builder.setPath(PATH_ARTIST).build();
        }

		// The query is added after URLBuilder, which would quote the "%" of the encoded keyword again.
		if (url != null) {
			try {
				// Keyword hip hop with offset 0 and limit 20 gives
				// .../searchTracks?searchPhrase=hip%20hop&offset=0&limit=20.
				url = new URL(url + "?" + String.format(QUERY_STRING_FORMAT, Uri.encode(keyword), offset, limit));
			} catch (MalformedURLException e) {
				// A malformed combined URL also yields a null request URL.
				url = null;
			}
		}

		// Search requests are the ones sent with the cache flag true.
		return new RestApiRequest(url, RestApiRequestType.GET, true);
	}

	@Override
	protected int processHttpResponse(final HttpResponse response, final Intent intent, final Bundle resultBundle)
            throws JSONException {
		
		final List<TrackViewModel> resultList = new ArrayList<TrackViewModel>();
		
		final SearchType type = SearchType.resolveFromValue(intent.getIntExtra(
		        PARAM_SEARCH_TYPE,
				SearchType.INVALID.getValue())
		);
		
		final String responseAsString = response.getResponse();
		
		final JSONObject jsonObject = new JSONObject(responseAsString);
		
		// getInt throws JSONException when numberOfAllItems is missing.
		final int numberOfAllItems = jsonObject.getInt("numberOfAllItems");
		resultBundle.putInt(RESULT_NUMBER_OF_ALL_ITEMS, numberOfAllItems);
		
		// With zero hits an empty list is stored and items is never read, so the body may leave
		// out that array.
		if (numberOfAllItems == 0) {
			resultBundle.putParcelableArrayList(RESULT_LIST,
					(ArrayList<? extends Parcelable>) resultList);
			return Activity.RESULT_OK;
		}
		
		final JSONArray jsonArray = jsonObject.getJSONArray("items");
		for (int i = 0; i < jsonArray.length(); i++) {
			final JSONObject remoteJsonObject = jsonArray.getJSONObject(i);
			final TrackViewModel trackViewModel = TrackViewModel.parseJSON(remoteJsonObject);
			
			// Each item gets the SingleType of the search. For an unmatched type no setter is
			// called.
			if (type == SearchType.TRACKS) {
				trackViewModel.setSingleType(SingleType.TRACK);
			} else if (type == SearchType.ALBUMS) {
				trackViewModel.setSingleType(SingleType.ALBUM);
			} else if (type == SearchType.AUDIO_BOOKS) {
				trackViewModel.setSingleType(SingleType.AUDIO_BOOK);
			} else if (type == SearchType.ARTISTS) {
                trackViewModel.setSingleType(SingleType.ARTIST);
                // Artist results carry their name in the name field, which is copied as the artist
                // name.
                trackViewModel.setArtistName(remoteJsonObject.optString("name"));
            } 
			
			resultList.add(trackViewModel);
			
		}
		
		resultBundle.putParcelableArrayList(RESULT_LIST,
				(ArrayList<? extends Parcelable>) resultList);
		
		return Activity.RESULT_OK;
	}

	/**
	 * Every exception type is logged under the scoped handler name, and the result bundle is left
	 * unchanged.
	 */
	@Override
	protected void processException(final Exception e, final Intent intent, final Bundle resultBundle) {

		if (JSONException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}
}
