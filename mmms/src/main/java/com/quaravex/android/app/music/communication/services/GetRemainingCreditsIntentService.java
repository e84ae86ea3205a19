/*
 * Reads the user's remaining credits from the REST wallet endpoint and returns them as an int in
 * the result bundle. It also notifies an application-wide observable when the count held by
 * MmmsApplication crosses zero while the service runs. onStart snapshots the application's count
 * and buildRequestUrl issues a plain GET. processHttpResponse stores the parsed number, and
 * onDestroy compares the application's count with the snapshot.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class GetRemainingCreditsIntentService extends
		AbstractRestApiIntentService {

    public static final String NAME = "GetRemainingCreditsIntentService";
	public static final String PATH = "/api/wallet/remainingCredits";
	public static final String RESULT_REMAINING_CREDITS = "remainingCredits";
	
	/**
	 * Snapshot taken in onStart. Each start overwrites it, so onDestroy compares against the value
	 * from the last start.
	 */
	private int creditsAtStart;
	
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, GetRemainingCreditsIntentService.class);
		
		return intent;
	}

	public GetRemainingCreditsIntentService() {
		super(NAME);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		creditsAtStart = ((MmmsApplication) getApplication()).getRemainingCredits();
	}
	
	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultBundle) {
		URLBuilder urlBuilder = URLBuilder.defaultRESTApiURLBuilder()
										  .setPath(PATH);
		URL url = urlBuilder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false); 
		return restApiRequest;
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent,
			Bundle resultBundle) throws JSONException {
		// The whole body must be a bare integer and the status code is not checked. A non-numeric
		// body makes parseInt throw NumberFormatException, not JSONException.
		int jsonResult = Integer.parseInt(httpResponse.getResponse());
		resultBundle.putInt(RESULT_REMAINING_CREDITS,jsonResult);
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Both branches log alike, and nothing is added to the result bundle.
		if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}
	
	@Override 
	public void onDestroy () {
		super.onDestroy();
		// Read from the application, not from the result bundle, so a change shows up here only if
		// something updated MmmsApplication while the service ran.
		int creditsAtEnd = ((MmmsApplication) getApplication()).getRemainingCredits();
		
		// Notify observers only when the credits switched from or to zero.
		if (creditsAtEnd != creditsAtStart && (creditsAtEnd == 0 || creditsAtStart == 0)) {
			// For example, 0 to 5 or 3 to 0 triggers an update, while 3 to 5 or 0 to 0 does not.
			MmmsApplication.getInstance().getRemainingCreditsObservable().update();
		}
	}

}
