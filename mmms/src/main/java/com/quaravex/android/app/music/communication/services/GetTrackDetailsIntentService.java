/*
 * Fetches the details of one track from the REST API and returns them as a parsed TrackViewModel
 * in the result extras. The hooks overridden here build a GET request whose path ends in the track
 * id, parse the JSON body, and log any exception. An optional DownloadRequest is copied from the
 * incoming intent into the result extras under the same key, whether or not the call succeeds.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackDetailsIntentService extends AbstractRestApiIntentService
{
	public static final String NAME = "GetTrackDetailsIntentService";

	public static final String PARAM_TRACK_ID = "trackId";
	public static final String RESULT_TRACK_INFO = "trackInfo";

	/**
	 * The same key is read from the incoming intent and written into the result bundle, so the
	 * value goes out and comes back under one name.
	 */
	public static final String IN_OUT_DOWNLOAD_REQUEST = "downloadRequest";

	public static final String PATH = "/api/content/track/";

	public static Intent newIntent(Context context, long trackId)
	{
		Intent intent = new Intent(context, GetTrackDetailsIntentService.class);
		intent.putExtra(PARAM_TRACK_ID, trackId);

		return intent;
	}
	
	/**
	 * Same as the single-argument factory, but it also attaches a DownloadRequest to be echoed in
	 * the result.
	 */
	public static Intent newIntent(Context context, long trackId, DownloadRequest downloadRequest)
	{
		Intent intent = new Intent(context, GetTrackDetailsIntentService.class);
		intent.putExtra(PARAM_TRACK_ID, trackId);
		intent.putExtra(IN_OUT_DOWNLOAD_REQUEST, downloadRequest);

		return intent;
	}

	public GetTrackDetailsIntentService()
	{
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle extras)
	{
		// This copy runs before the URL is built. An intent with no DownloadRequest stores null
		// under the key.
		extras.putParcelable(IN_OUT_DOWNLOAD_REQUEST, (DownloadRequest) intent.getParcelableExtra(IN_OUT_DOWNLOAD_REQUEST));
		// A missing id falls back to 0, which requests the path "/api/content/track/0".
		long trackId = intent.getLongExtra(PARAM_TRACK_ID, 0);

		// Example: trackId 42 gives the path "/api/content/track/42".
		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH + trackId).build();

        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

	@Override
	protected int processHttpResponse(HttpResponse response, Intent intent, Bundle extras) throws JSONException
	{
		String responseStr = response.getResponse();
		// A body that is not a JSON object throws JSONException out of this method, and no
		// TrackViewModel is put into the extras.
		JSONObject jsonObject = new JSONObject(responseStr);
        extras.putParcelable(RESULT_TRACK_INFO, TrackViewModel.parseJSON(jsonObject));

		// -1 signals a successful call.
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent, Bundle extras)
	{
		Class<?> clazz = e.getClass();
		if (JSONException.class.equals(clazz))
			Logger.error(getNameScopedOnHandleIntentString(), e);
		else if (IOException.class.equals(clazz))
			Logger.error(getNameScopedOnHandleIntentString(), e);
		else
			Logger.error(getNameScopedOnHandleIntentString(), e);
	}
}
