/*
 * Asks the REST API for the pre-listening URL of one article and hands it back in the result
 * bundle. newIntent stores the article id as a long extra, and buildRequestUrl appends it to PATH
 * for a GET. processHttpResponse treats only a 307 reply as success and stores the response body
 * unchanged as the URL.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

/**
 * The article id will be specified in {@link #PARAM_ARTICLE_ID}
 * as long extra.
 * 
 * The result will be the pre listening url and will be returned in 
 * {@link #RESULT_PRE_LISTENING_URL}.
 *
 */
public class GetPreListeningUrlIntentService extends AbstractRestApiIntentService {

	public static final String NAME = "GetPreListeningUrlIntentService"; 
    public static final String PARAM_ARTICLE_ID = "articleId";
	public static final String PATH = "/api/delivery/prelisten/";
	public static final String RESULT_PRE_LISTENING_URL = "preListeningUrl";


	
	/**
	 * The id goes in as a long extra and must be read back with getLongExtra, which
	 * buildRequestUrl does.
	 */
	public static Intent newIntent(Context context, long articleId) {
		Intent intent = new Intent(context, GetPreListeningUrlIntentService.class);
		intent.putExtra(PARAM_ARTICLE_ID, articleId);
		return intent;
	}


	public GetPreListeningUrlIntentService() {
		super(NAME);
	}
	
	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle resultBundle) throws JSONException {
		int statusCode = httpResponse.getStatusCode();
		String response = httpResponse.getResponse();
		// On a 307 the response holds the pre-listening url.
		// Return -1 with the url bundled in RESULT_PRE_LISTENING_URL, otherwise 0.
		switch (statusCode) { 
			// Any other status, 200 included, falls through to 0 with nothing bundled.
			case 307:
				resultBundle.putString(RESULT_PRE_LISTENING_URL, response);
				return -1;
		}
		
		return 0;
	}


	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Both branches log alike, and the result bundle is left untouched.
		if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultBundle) {
		// A missing extra defaults to 0, giving /api/delivery/prelisten/0. With id 42 the path is
		// /api/delivery/prelisten/42.
		long articleId = intent.getLongExtra(PARAM_ARTICLE_ID, 0);

		URLBuilder urlBuilder = URLBuilder.defaultRESTApiURLBuilder()		
										  .setPath(PATH + articleId);
		
		URL url = urlBuilder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false); 
		return restApiRequest;
	}

}
