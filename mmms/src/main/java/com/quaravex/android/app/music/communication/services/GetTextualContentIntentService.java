/*
 * Loads one labelled piece of textual content from the REST API, optionally localized, and returns
 * it as a single parcelable. newIntent stores the label and the optional locale. buildRequestUrl
 * builds a GET on the content path with an optional locale query, and processHttpResponse parses a
 * 200 reply as one JSON object.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTextualContentIntentService extends
		AbstractRestApiIntentService {

    public static final String NAME = GetTextualContentIntentService.class.getName();
	public static final String PARAM_CONTENT_LABEL = "contentLabel";
	public static final String PARAM_LOCALE = "locale";
	/**
	 * Has the same value, contentLabel, as PARAM_CONTENT_LABEL, so the result key and the request
	 * key share a name.
	 */
	public static final String RESULT_TEXTUAL_CONTENT = "contentLabel";

	public static Intent newIntent(Context context, String contentLabel) {
		Intent intent = new Intent(context, GetTextualContentIntentService.class);
		intent.putExtra(PARAM_CONTENT_LABEL, contentLabel);
		return intent;
	}
	
	public static Intent newIntent(Context context, String contentLabel, String locale) {
		Intent intent = new Intent(context, GetTextualContentIntentService.class);
		intent.putExtra(PARAM_CONTENT_LABEL, contentLabel);
		intent.putExtra(PARAM_LOCALE, locale);
		return intent;
	}

	public GetTextualContentIntentService() {
		super(NAME);
	}
	
	@Override
	protected RestApiRequest buildRequestUrl(Intent intent,
			Bundle resultBundle) {
		String contentLabel = intent.getStringExtra(PARAM_CONTENT_LABEL);
		String locale = intent.getStringExtra(PARAM_LOCALE);
		
		URLBuilder builder = URLBuilder.defaultRESTApiURLBuilder()
				.setPath("/api/content/textualContent/" + contentLabel);
		if (locale != null) {
			String query = String.format("locale=%1$s", locale);
			builder.setQuery(query);
		}
		URL url = builder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url,
				RestApiRequestType.GET, true);
		return restApiRequest;	
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent,
			Bundle resultBundle) throws JSONException {
		int statusCode = httpResponse.getStatusCode();
		String response = httpResponse.getResponse();

		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
			JSONObject jsonObject = new JSONObject(response);
			// Whatever parseJSON returns, null included, is put into the bundle without a check.
			TextualContentViewModel viewModel = TextualContentViewModel.parseJSON(jsonObject);
			resultBundle.putParcelable(RESULT_TEXTUAL_CONTENT, viewModel);
			return -1;
		// Any status other than 200 returns 0 and bundles nothing.
		default:
			break;
		}
		
		return 0;
	}

	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Both branches log alike, and nothing is written to the result bundle.
		if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
		
	}

}
