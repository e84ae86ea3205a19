/*
 * Registers a GCMRegistrationInfo with the notification register endpoint. The registration id
 * goes in as the last path segment and the msisdn as a query parameter, sent as a GET. newIntent
 * stores the info as a parcelable extra that buildRequestUrl reads back. The reply body is never
 * read and failures are only logged.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.GCMRegistrationInfo;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class GetGCMRegistrationIdIntentService extends AbstractRestApiIntentService {

	// Intent names, both incoming and outgoing.
	public static final String PARAM_REGISTRATION = "gcmRegistration";

    public static final String NAME = GetGCMRegistrationIdIntentService.class.getName();
    
    public static final String PATH = "/api/notification/register/";
	
	public GetGCMRegistrationIdIntentService() {
		super(NAME);
	}
	
    public static Intent newIntent(Context context, GCMRegistrationInfo gcmRegistrationInfo) {
        Intent intent = new Intent(context, GetGCMRegistrationIdIntentService.class);
        intent.putExtra(PARAM_REGISTRATION, gcmRegistrationInfo);
        return intent;
    }	
	
	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {

		// The cast relies on newIntent having stored a GCMRegistrationInfo under this key.
		GCMRegistrationInfo gcmRegistrationInfo = (GCMRegistrationInfo) intent.getParcelableExtra(PARAM_REGISTRATION);
				
		// Example: registration id "abc" and msisdn "123" give the path
		// /api/notification/register/abc and the query msisdn=123.
		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH + gcmRegistrationInfo.getRegistrationId())
				.setQuery(String.format("msisdn=%1$s", gcmRegistrationInfo.getMsisdn())).build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false);
		
		return restApiRequest;
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent,
			Bundle response) throws JSONException {
		
		// Puts nothing into the response bundle and returns -1 without looking at the status or
		// body.
		return -1;
		
	}

	@Override
	protected void processException(Exception exception, Intent intent,
			Bundle response) {
		
		String errorMessage;
		
		// Both branches log the same scoped message together with the exception.
		if (IOException.class.equals(exception.getClass())) {
			errorMessage = getNameScopedOnHandleIntentString();
			Logger.error(errorMessage, exception);
		}
		else {
			errorMessage = getNameScopedOnHandleIntentString();
			Logger.error(errorMessage, exception);
		}
	}
}
