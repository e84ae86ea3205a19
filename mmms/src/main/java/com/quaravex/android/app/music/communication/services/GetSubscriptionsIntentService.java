package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An IntentService to get the subscriptions of the currently authenticated user.
 * Without setting the param to true, cancelled subscriptions won't be returned.
 * The result is a parcelable list of {@code SubscriptionViewModel}
 * bundled under "data".
 * 
 */
public class GetSubscriptionsIntentService extends AbstractRestApiIntentService {
	
	public static final String NAME = "GetSubscriptionsIntentService"; 

	public static final String PARAM_INCLCANCELLED = "inclcancelled";
	public static final String PARAM_SUBTYPEID = "subtypeid";

	public static final String PATH = "/api/wallet/subscriptions";

	/**
	 * The subtype id is set to "" rather than left out, because buildQuery calls equals on it. An
	 * intent without this extra would give null and throw there.
	 */
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, GetSubscriptionsIntentService.class);
		intent.putExtra(PARAM_INCLCANCELLED, false);
		intent.putExtra(PARAM_SUBTYPEID, "");
		return intent;
	}

	public static Intent newIntent(Context context, boolean inclCancelled) {
		Intent intent = new Intent(context, GetSubscriptionsIntentService.class);
		intent.putExtra(PARAM_INCLCANCELLED, inclCancelled);
		intent.putExtra(PARAM_SUBTYPEID, "");
		return intent;
	}

	// When subscription type ID is set, inclCancelled will be set to true
	public static Intent newIntent(Context context, boolean inclCancelled, String subtypeId) {
		Intent intent = new Intent(context, GetSubscriptionsIntentService.class);
		intent.putExtra(PARAM_INCLCANCELLED, inclCancelled);
		intent.putExtra(PARAM_SUBTYPEID, subtypeId);
		return intent;
	}


	public GetSubscriptionsIntentService() {
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent,
			Bundle resultBundle) {
		Logger.info("Getting subscriptions...");

		boolean inclCanc = intent.getBooleanExtra(PARAM_INCLCANCELLED, false);
		String subti = intent.getStringExtra(PARAM_SUBTYPEID);
		String params = buildQuery(inclCanc, subti);
		// Build the url for the REST API.
		URLBuilder urlBuilder = URLBuilder
				.defaultRESTApiURLBuilder()
				.setPath(PATH)
				.setQuery(params); // Use created params as query string
		URL url = urlBuilder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url,
				RestApiRequestType.GET, false);
		return restApiRequest;
	}

	/**
	 * Examples: (false, "") gives ""; (true, "") gives "inclCancelled=true"; (false, "7") gives
	 * "inclCancelled=true&subTypeId=7". A non-empty subTypeId always forces inclCancelled and is
	 * inserted without URL encoding.
	 */
	private String buildQuery(boolean inclCancelled, String subTypeId) {
		String result;
		if (inclCancelled) {
			result = String.format("inclCancelled=%1$s", "true");
		} else {
			result = "";
		}
		
		/*
		 * inclCancelled is set to true if a subscriptionTypeId is given
		 */
		if (!subTypeId.equals("")) {
			result = String.format("inclCancelled=%1$s&subTypeId=%2$s", "true", subTypeId);
		}
		
		return result;

	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent,
			Bundle resultBundle) throws JSONException {
		// Parse the subscriptions from the JSON response and return -1
		// with them bundled under "data".
		String response = httpResponse.getResponse();

		ArrayList<SubscriptionViewModel> viewModels = new ArrayList<SubscriptionViewModel>();
		// The status code is not checked. A null or empty body yields an empty list and still
		// returns -1.
		if (!StringUtil.isNullOrEmpty(response)) {
			// A non-empty body must be a JSON array, otherwise the JSONException leaves this
			// method.
			JSONArray jsonObject = new JSONArray(response);
			
			for (int i = 0; i < jsonObject.length(); i++) {
				SubscriptionViewModel viewModel = SubscriptionViewModel
						.parseJSON(jsonObject.optJSONObject(i));
				viewModels.add(viewModel);
			}
		}
		
		Logger.info(String.format(Locale.US, "Got %1$d subscriptions.", viewModels.size()));
		
		// Callers must read the list under the literal key "data"; there is no constant for it.
		resultBundle.putParcelableArrayList("data", viewModels);
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Exact class comparison, so subclasses fall to the last branch. All branches log the same
		// way.
		if (JSONException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}
}
