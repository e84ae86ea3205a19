/*
 * Logs the user in with a phone number plus one of four credential kinds: password, SMS code,
 * access token or refresh token. The values are sent as query parameters of a GET request. On
 * status 200 the LoginInfoDTO goes into the result extras and credentials are cached in the
 * default shared preferences. Each hook rereads the intent and normalises the number with
 * TelephonyUtil.tryAddMsisdnCountryCode, so all of them see the same values. Validation rejects
 * missing fields, buildRequestUrl percent-encodes them, and processHttpResponse decides success;
 * which values get cached depends on the code type.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.models.view.LoginInfoDTO;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.telephony.TelephonyUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIntentService extends AbstractRestApiIntentService
{
	public static final String NAME = LoginIntentService.class.getName();

	public static final String PARAM_MSISDN = "msisdn";
	public static final String PARAM_CODE_TYPE = "codeType";
	public static final String PARAM_CODE = "code";

	public static final String RESULT_LOGIN_INFO = "loginInfo";
	/**
	 * The code type is echoed under the same key it was sent with, so a receiver can tell which
	 * kind of login answered.
	 */
	public static final String RESULT_CODE_TYPE = PARAM_CODE_TYPE;

	public static final String PARAM_CODE_TYPE_PASSWORD = "PASSWORD";
	public static final String PARAM_CODE_TYPE_SMS_CODE = "SMS_CODE";
	public static final String PARAM_CODE_TYPE_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String PARAM_CODE_TYPE_REFRESH_TOKEN = "REFRESH_TOKEN";

	public static final String PATH = "/api/login";
	/**
	 * The positional indexes put codeType, the third argument, before code, the second. So the
	 * format call must pass msisdn, code, codeType in that order. Example: ("123", "abc",
	 * "PASSWORD") gives "msisdn=123&codeType=PASSWORD&code=abc&clientType=APP".
	 */
	public static final String QUERY_STRING_FORMAT = "msisdn=%1$s&codeType=%3$s&code=%2$s&clientType=APP";

	public static final int HTTP_STATUS_CODE_USER_LOGGED_IN = 200;
	public static final int HTTP_STATUS_CODE_CODE_TYPE_INVALID = 400;

	public static Intent newPasswordIntent(Context context, String msisdn, String password)
	{
		return createIntent(context, msisdn, PARAM_CODE_TYPE_PASSWORD, password);
	}

	public static Intent newSmsCodeIntent(Context context, String msisdn, String smsCode)
	{
		return createIntent(context, msisdn, PARAM_CODE_TYPE_SMS_CODE, smsCode);
	}

	public static Intent newAccessTokenIntent(Context context, String msisdn, String accessToken)
	{
		return createIntent(context, msisdn, PARAM_CODE_TYPE_ACCESS_TOKEN, accessToken);
	}

	public static Intent newRefreshTokenIntent(Context context, String msisdn, String refreshToken)
	{
		return createIntent(context, msisdn, PARAM_CODE_TYPE_REFRESH_TOKEN, refreshToken);
	}

	/**
	 * The four public factories differ only in the code type string they pass. The "login_intent"
	 * extra is set on every login intent but is not read in this class.
	 */
	private static Intent createIntent(Context context, String msisdn, String codeType, String code)
	{
		Intent intent = new Intent(context, LoginIntentService.class);
		intent.putExtra(PARAM_MSISDN, msisdn);
		intent.putExtra(PARAM_CODE_TYPE, codeType);
		intent.putExtra(PARAM_CODE, code);
		intent.putExtra("login_intent", true);

		return intent;
	}

	public LoginIntentService()
	{
		super(NAME);
	}

	@Override
	protected boolean validateInputParameters(Intent intent, Bundle extras)
	{
		String msisdn = intent.getStringExtra(PARAM_MSISDN);
		msisdn = TelephonyUtil.tryAddMsisdnCountryCode(msisdn);
		String codeType = intent.getStringExtra(PARAM_CODE_TYPE);
		String code = intent.getStringExtra(PARAM_CODE);

		// Stored before the null check, so even a rejected request reports its code type.
		extras.putString(RESULT_CODE_TYPE, codeType);

		if (msisdn == null || codeType == null || code == null)
		{
			// The log receives only whether each value is null, never the values themselves.
			Logger.error(R.string.loginIntentService_invalidInput,
					PATH, PARAM_MSISDN, msisdn == null,
					PARAM_CODE_TYPE, codeType == null,
					PARAM_CODE, code == null);
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle extras)
	{
		String msisdn = intent.getStringExtra(PARAM_MSISDN);
		msisdn = TelephonyUtil.tryAddMsisdnCountryCode(msisdn);
		String codeType = intent.getStringExtra(PARAM_CODE_TYPE);
		String code = intent.getStringExtra(PARAM_CODE);

		// The values are encoded here, so the query goes onto the built URL: the builder would
		// encode each '%' again.
		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath(PATH).build();
		try
		{
			// Uri.encode escapes reserved characters such as '+' and '&', so "a+b" is sent as
			// "a%2Bb" and cannot split the query.
			url = new URL(url + "?" + String.format(QUERY_STRING_FORMAT, Uri.encode(msisdn), Uri.encode(code), Uri.encode(codeType)));
		}
		catch (MalformedURLException e)
		{
			// A malformed URL becomes an unchecked exception, so this method never returns a
			// request for it.
			throw new RuntimeException(e);
		}

		return new RestApiRequest(url, RestApiRequestType.GET, false);
	}

	@Override
	protected int processHttpResponse(HttpResponse response, Intent intent, Bundle extras) throws JSONException
	{
		String msisdn = intent.getStringExtra(PARAM_MSISDN);
		msisdn = TelephonyUtil.tryAddMsisdnCountryCode(msisdn);
		String codeType = intent.getStringExtra(PARAM_CODE_TYPE);
		String code = intent.getStringExtra(PARAM_CODE);
		// Any status other than 200 leaves the result code at 0. A 400 is only logged.
		int resultCode = 0;

		switch (response.getStatusCode())
		{
		case HTTP_STATUS_CODE_USER_LOGGED_IN:
			String loginInfoStr = response.getResponse();
			JSONObject loginInfoJsonObject = new JSONObject(loginInfoStr);
			LoginInfoDTO loginInfo = LoginInfoDTO.parseJSON(loginInfoJsonObject);
			extras.putParcelable(RESULT_LOGIN_INFO, loginInfo);
			// Credentials are cached only on success, after the DTO is already in the extras.
			cacheCredentials(msisdn, codeType, code, loginInfo);
			resultCode = -1;
			break;
		case HTTP_STATUS_CODE_CODE_TYPE_INVALID:
			Logger.error(R.string.loginIntentService_responseInvalidCodeType, PATH, HTTP_STATUS_CODE_CODE_TYPE_INVALID);
			break;
		}

		return resultCode;
	}

	@Override
	protected void processException(Exception e, Intent intent, Bundle extras)
	{
		Class<?> clazz = e.getClass();
		if (JSONException.class.equals(clazz))
			Logger.error(getNameScopedOnHandleIntentString(), e);
		else if (IOException.class.equals(clazz))
			Logger.error(getNameScopedOnHandleIntentString(), e);
		else
			Logger.error(getNameScopedOnHandleIntentString(), e);
	}

	/**
	 * PASSWORD stores the number, the password and the token; SMS_CODE stores only the token;
	 * REFRESH_TOKEN stores the number returned by the server; ACCESS_TOKEN stores nothing. The
	 * expiration date is written only when positive, so otherwise any earlier stored date remains.
	 * The commit in finally saves whatever edits were made, even if a later step throws.
	 */
	private void cacheCredentials(String msisdn, String codeType, String code, LoginInfoDTO loginInfo)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		try
		{
			if (codeType.equals(PARAM_CODE_TYPE_PASSWORD))
			{
				editor.putString("msisdn", msisdn);
				editor.putString("password", code);
				Logger.debug(R.string.loginIntentService_cacheCredentials_msisdnPassword,
						Constants.Resources.undisclose(msisdn), Constants.Resources.undisclose(code));
			}

			if (codeType.equals(PARAM_CODE_TYPE_PASSWORD) || codeType.equals(PARAM_CODE_TYPE_SMS_CODE))
			{
				editor.putString("accessToken", loginInfo.getToken());
				if (loginInfo.getExpirationDate() > 0)
				{
					editor.putLong("accessTokenExpirationDate", loginInfo.getExpirationDate());
				}
				Logger.debug(R.string.loginIntentService_cacheCredentials_accessToken,
						Constants.Resources.undisclose(loginInfo.getToken()), Constants.Resources.undisclose(Long.toString(loginInfo.getExpirationDate())));
			}

			if (codeType.equals(PARAM_CODE_TYPE_REFRESH_TOKEN))
			{
				editor.putString("msisdn", loginInfo.getMsisdn());
			}
		}
		finally
		{
			if (editor != null)
			{
				editor.commit();
			}
		}
	}
}
