/*
 * Starts the SMS-token login step by sending an OAuth authorize GET. On a usable reply it stores
 * the normalized MSISDN the token was sent to in the default shared preferences. buildRequestUrl
 * normalizes the optional MSISDN from the intent, records whether one was given and builds the
 * query. processHttpResponse then parses the reply's recipient, using the preferences that
 * buildRequestUrl opened. The HTTP status goes into RESULT_CODE_BUNDLE both on a parsed response
 * and on an HttpResponseException.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.telephony.TelephonyUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.net.URL;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an SMS token for the login.
 * {@link #RESULT_CALLED_WITH_MSISDN} tells whether an MSISDN was given.
 * 
 */
public class GetSMSTokenIntentService extends AbstractRestApiIntentService {

	public static final String NAME = GetSMSTokenIntentService.class.getName();

	public static final String PARAM_MSISDN = "msisdn";

	public static final String PATH = "/authorize";
	
	public static final String RESULT_CODE_BUNDLE = "resultCodeBundle";
	public static final String RESULT_CALLED_WITH_MSISDN = "calledWithMsisdn";

	/**
	 * Set in buildRequestUrl and used in processHttpResponse, so the request must be built before
	 * a response is handled or this field is still null.
	 */
	private SharedPreferences preferences;

	/**
	 * Without an MSISDN extra, the query sends no login_hint.
	 */
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, GetSMSTokenIntentService.class);
		intent.putExtra("login_intent", true);
		return intent;
	}

	public static Intent newIntent(Context context, String msisdn) {
		Intent intent = new Intent(context, GetSMSTokenIntentService.class);
		intent.putExtra(
				com.quaravex.android.app.music.communication.services.GetSMSTokenIntentService.PARAM_MSISDN, msisdn);
		intent.putExtra("login_intent", true);
		return intent;
	}

	public GetSMSTokenIntentService() {
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultBundle) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Add the country code to the msisdn if it is missing.
		String msisdn = TelephonyUtil.tryAddMsisdnCountryCode(intent
				.getStringExtra(PARAM_MSISDN));
		// True only when the normalized value is neither null nor empty.
		resultBundle.putBoolean(RESULT_CALLED_WITH_MSISDN, !StringUtil.isNullOrEmpty(msisdn));

		// With an MSISDN the query reads
		// response_type=mtan&scope=openid&state=login&client_id=…&client_secret=…&login_hint=<msisdn>.
		StringBuilder params = new StringBuilder();
		params.append("response_type=mtan");
		params.append("&scope=openid");
		params.append("&state=login");
		params.append("&client_id=").append(Constants.CLIENT_ID);
		params.append("&client_secret=").append(Constants.CLIENT_SECRET);

		Logger.debug("Trying to get SMS token with guessing MSISDN: "
				+ (msisdn == null ? "yes" : "no"));

		if (msisdn != null) {
			Logger.debug("Appending MSISDN " + msisdn
					+ " to oAuth request ");
			params.append("&login_hint=").append(msisdn);
		} else {
			Logger.debug("MSISDN was null or empty, not specifying login_hint.");
		}

		URLBuilder urlBuilder = URLBuilder.defaultOAuthURLBuilder()
				.appendPath(PATH).setQuery(params.toString());

		URL url = urlBuilder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url,
				RestApiRequestType.GET, false);
		return restApiRequest;
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent,
			Bundle resultBundle) throws JSONException {
		String recipient = null;
		String response = httpResponse.getResponse();
		// The status is stored before parsing, so it is in the bundle even when the reply cannot
		// be parsed and 0 is returned.
		resultBundle.putInt(RESULT_CODE_BUNDLE,
				httpResponse.getStatusCode());
		
		try {
			// Line breaks are stripped before parsing. Any exception, including a missing
			// recipient key or a null body, returns 0.
			response = response.replaceAll("\\r\\n|\\r|\\n", "");
			JSONObject jsonObject = new JSONObject(response);
			recipient = jsonObject.getString("recipient");
		} catch (Exception e) {
			Logger.debug("oAuth request failed", e);
			return 0;
		}
		

		// An empty recipient still returns -1 but leaves the stored msisdn as it was. commit
		// writes the preference synchronously.
		if (!StringUtil.isNullOrEmpty(recipient)) {
			String fullMsisdn = TelephonyUtil.tryAddMsisdnCountryCode(recipient);
			preferences.edit().putString("msisdn", fullMsisdn).commit();
		}
		
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Only an HttpResponseException carries a status; other exceptions leave
		// RESULT_CODE_BUNDLE unset.
		if (e instanceof HttpResponseException) {
			resultBundle.putInt(RESULT_CODE_BUNDLE,
					((HttpResponseException) e).getStatusCode());
		}
		Logger.debug("oAuth request failed", e);
	}
}
