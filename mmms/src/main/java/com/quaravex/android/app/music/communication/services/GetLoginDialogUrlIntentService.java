/*
 * Requests the login dialog URL with the fixed query clientType=APP and stores it under
 * RESULT_LOGIN_DIALOG_URL with every double quote removed. Only a 200 or 204 reply has its body
 * read; any other status stores an empty string. Unlike the services that return -1,
 * processHttpResponse hands the raw HTTP status code back to its caller.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class GetLoginDialogUrlIntentService extends AbstractRestApiIntentService {

	/* Static. */
	
	// Intent names, both incoming and outgoing.
	public static final String RESULT_LOGIN_DIALOG_URL = "loginDialogUrl";

	// Package name.
	public static final String NAME = GetLoginDialogUrlIntentService.class.getName();

	// Paths etc.
	public static final String PATH = "/api/getLoginDialogUrl";
	/**
	 * A fixed query string; nothing is formatted into it.
	 */
	public static final String QUERY_STRING_FORMAT = "clientType=APP";
	
	// Other
	public static final int HTTP_STATUS_CODE_SUCCESS = HttpURLConnection.HTTP_OK;
	public static final int HTTP_STATUS_CODE_DONE = HttpURLConnection.HTTP_NO_CONTENT;

	public static Intent newIntent(Context context) {
		return new Intent(context, GetLoginDialogUrlIntentService.class);
	}

	public GetLoginDialogUrlIntentService() {

		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {

		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH).setQuery(QUERY_STRING_FORMAT).build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false);
		return restApiRequest;
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle response)
			throws JSONException {

		int httpStatusCode = httpResponse.getStatusCode();
		// Starts empty so that every status other than 200 or 204 still stores a non-null string.
		String loginDialogUrl = new String();

		switch (httpStatusCode) {
		case HTTP_STATUS_CODE_SUCCESS:
		case HTTP_STATUS_CODE_DONE:
			String loginDialogUrlResponse = httpResponse.getResponse();
			// Example: a body of "abc" with its surrounding quotes becomes abc; quotes inside the
			// text are removed as well.
			loginDialogUrl = loginDialogUrlResponse.replaceAll("\"", ""); // Replace all double quotes.
			break;
		default:
			break;
		}

		response.putString(RESULT_LOGIN_DIALOG_URL, loginDialogUrl);

		// Returns the received status code rather than -1.
		return httpStatusCode;
	}

	@Override
	protected void processException(Exception exception, Intent intent, Bundle response) {

		// Only logs a fixed message; no URL is put into the bundle on this path.
		Logger.error("Login URL request failed", exception);
	}
}
