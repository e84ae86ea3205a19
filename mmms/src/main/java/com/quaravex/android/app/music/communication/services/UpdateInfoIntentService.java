/*
 * Asks the REST API for the required client major version and puts it into the result bundle as an
 * int under RESULT_VERSION. It overrides hooks of AbstractRestApiIntentService: one builds the GET
 * request, one parses the response body, and one logs failures.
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

public class UpdateInfoIntentService extends AbstractRestApiIntentService {

	/* ##################################### MEMBER VARIABLES ############################################### */

	public static final String NAME = UpdateInfoIntentService.class.getName();

	public static final String PATH = "/api/requiredClientMajorVersion";

	public static final String RESULT_VERSION = "version";

	/* ###################################### BUILDERS ##################################################### */

	/**
	 * Method to easily initialize a UpdateInfoIntentService intent
	 * 
	 * @param context
	 * @return the configured UpdateInfoIntentService intent
	 */
	public static Intent newIntent(final Context context) {

		return new Intent(context, UpdateInfoIntentService.class);
	}

	/**
	 * Constructor of a UpdateInfoIntentService
	 */
	public UpdateInfoIntentService() {

		super(NAME);
	}

	/* ##################################### METHODS/FUNCTIONS ############################################## */

	@Override
	protected RestApiRequest buildRequestUrl(final Intent intent, final Bundle resultBundle) {

		// The default REST API URL builder supplies scheme, host and base; only the path is set
		// here.
		final URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH).build();

		return new RestApiRequest(url, RestApiRequestType.GET, true);
	}

	@Override
	protected int processHttpResponse(final HttpResponse response, final Intent intent, final Bundle resultBundle)
			throws JSONException {

		final String responseString = response.getResponse();
		// A null or empty body leaves RESULT_VERSION absent from the bundle, so readers must check
		// for the key; a body such as "3" stores 3, while a non-numeric body makes parseInt throw
		// NumberFormatException.
		if (responseString != null && responseString.length() > 0) {
			final int versionCode = Integer.parseInt(responseString);
			resultBundle.putInt(RESULT_VERSION, versionCode);
		}

		// The return value is -1 whether or not a version was stored.
		return -1;
	}

	@Override
	protected void processException(final Exception exception, final Intent intent, final Bundle Bundle) {

		// The exact class comparison sends IOException subclasses to the else branch; both
		// branches log the same way.
		if (IOException.class.equals(exception.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), exception);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), exception);
		}
	}

}
