/*
 * Loads a labelled group of textual content from the REST API, optionally for one locale, and
 * returns its entries as a parcelable list. newIntent stores the label and the optional locale,
 * and buildRequestUrl turns them into a GET on the group's path. processHttpResponse accepts only
 * a 200 reply whose JSON object holds a content array.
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTextualContentGroupIntentService extends
		AbstractRestApiIntentService {

    public static final String NAME = GetTextualContentGroupIntentService.class.getName();
	public static final String PARAM_GROUP_LABEL = "groupLabel";
	public static final String PARAM_LOCALE = "locale";
	public static final String RESULT_CONTENT = "content";
	/**
	 * Has the same string value, groupLabel, as PARAM_GROUP_LABEL.
	 */
	public static final String RESULT_GROUP_LABEL = "groupLabel";

	public static Intent newIntent(Context context, String groupLabel) {
		Intent intent = new Intent(context, GetTextualContentGroupIntentService.class);
		intent.putExtra(PARAM_GROUP_LABEL, groupLabel);
		return intent;
	}
	
	public static Intent newIntent(Context context, String groupLabel, String locale) {
		Intent intent = new Intent(context, GetTextualContentGroupIntentService.class);
		intent.putExtra(PARAM_GROUP_LABEL, groupLabel);
		intent.putExtra(PARAM_LOCALE, locale);
		return intent;
	}

	public GetTextualContentGroupIntentService() {
		super(NAME);
	}
	
	@Override
	protected RestApiRequest buildRequestUrl(Intent intent,
			Bundle resultBundle) {
		String groupLabel = intent.getStringExtra(PARAM_GROUP_LABEL);
		String locale = intent.getStringExtra(PARAM_LOCALE);
		
		URLBuilder builder = URLBuilder.defaultRESTApiURLBuilder()
				.setPath("/api/content/textualContentGroup/" + groupLabel);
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
			ArrayList<TextualContentViewModel> textContent = new ArrayList<TextualContentViewModel>();
			JSONObject jsonObject = new JSONObject(response);
			// getJSONArray throws JSONException if the content key is missing or is not an array.
			// The result list is bundled under that same key name.
			JSONArray jsonArray = jsonObject.getJSONArray(RESULT_CONTENT);
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is cast to JSONObject, so an element that is not an object throws
				// ClassCastException. Entries for which parseJSON returns null are dropped, so the
				// list can be shorter than the array.
				TextualContentViewModel grp = TextualContentViewModel.parseJSON((JSONObject)jsonArray.get(i));
				if(grp != null){
					textContent.add(grp);
				}
			}
			
			resultBundle.putParcelableArrayList(RESULT_CONTENT, textContent);

			return -1;
		// Any status other than 200 returns 0 with no content bundled.
		default:
			break;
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

}
