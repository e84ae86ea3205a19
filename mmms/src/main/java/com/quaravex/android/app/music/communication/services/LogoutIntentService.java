/*
 * Sends a GET request to the logout path and reports success for any response, since the body is
 * never read. When the call throws, the error is logged and the cached "JSESSIONID" entry is
 * removed from the default shared preferences. In this class, that exception path is the only
 * place the entry is removed.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class LogoutIntentService extends AbstractRestApiIntentService
{
	public static final String NAME = LogoutIntentService.class.getName();

	public static final String PATH = "/api/logout";
	/**
	 * Assigned only inside processException; it is null until the first failure.
	 */
	private SharedPreferences preferences;

	public static Intent newIntent(Context context)
	{
		return new Intent(context, LogoutIntentService.class);
	}

	public LogoutIntentService()
	{
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle extras)
	{
		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH).build();
		return new RestApiRequest(url, RestApiRequestType.GET, false);
	}

	@Override
	protected int processHttpResponse(HttpResponse response, Intent intent, Bundle extras) throws JSONException
	{
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent, Bundle extras)
	{
		Class<?> clazz = e.getClass();
		if (IOException.class.equals(clazz))
			Logger.error(getNameScopedOnHandleIntentString(), e);
		else
			Logger.error(getNameScopedOnHandleIntentString(), e);

		// Remove the cached session id
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The removal runs for every exception type, after the log call, and commit writes it
		// synchronously.
		preferences.edit().remove("JSESSIONID").commit();
	}

}
