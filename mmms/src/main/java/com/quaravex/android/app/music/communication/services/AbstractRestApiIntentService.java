/*
 * Runs one REST call per intent on the IntentService worker thread and reports a result code
 * through sendResult. Subclasses supply the request in buildRequestUrl, turn the response into a
 * result code and bundle entries in processHttpResponse, and handle failures in processException.
 * This class performs the GET, POST or DELETE and times and logs it. When the response reports a
 * changed session id while the app counts as logged in, it logs in again with the stored access
 * token and repeats the request once.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.http.HTTP;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public abstract class AbstractRestApiIntentService extends AbstractIntentService {
    /**
     * Login endpoint used by loginWithAccessToken; subclasses that declare their own PATH hide
     * this one.
     */
    public static final String PATH = "/api/login";
    /**
     * Positional arguments: 1 is the access token and 2 the msisdn, so token abc and msisdn 123
     * give code=abc&codeType=ACCESS_TOKEN&clientType=APP&msisdn=123.
     */
    public static final String QUERY_STRING_FORMAT = "code=%1$s&codeType=ACCESS_TOKEN&clientType=APP&msisdn=%2$s";

    public static final int HTTP_STATUS_CODE_USER_LOGGED_IN = 200;
    public static final int HTTP_STATUS_CODE_CODE_TYPE_INVALID = 400;
    public static final int HTTP_STATUS_CODE_ANY_ERROR = 500;

    /**
     * Intent extra key; an intent that carries it is never logged in again and retried, whatever
     * the session flag says.
     */
    protected static final String LOGIN_INTENT = "login_intent";

    public static final int PAGE_SIZE_MAX = 20;

    public AbstractRestApiIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to RESULT_CANCELED, so any exception below reports failure together with
        // whatever processException put into resultData.
        int resultCode = Activity.RESULT_CANCELED;
        Bundle resultData = new Bundle();

        try {

            boolean valid = validateInputParameters(intent, resultData);
            // Failed validation reports RESULT_CANCELED without a network call, and the return
            // keeps the result from being sent twice.
            if (!valid) {
                sendResult(Activity.RESULT_CANCELED, resultData, intent);
                return;
            }
            RestApiRequest request = buildRequestUrl(intent, resultData);
            HttpResponse response = performRequest(request);

            // All three conditions must hold: the session id changed, the app counts as logged in,
            // and the intent is not itself a login call.
            if (response.isSessionIdChanged() && MmmsApplication.getInstance().isLoggedIn() && !intent.hasExtra(LOGIN_INTENT)) {
                boolean loginSuccess = loginWithAccessToken();
                // If the re-login fails, a local "loginRequest" broadcast goes out instead and the
                // caller's receiver gets no callback for this intent.
                if (!loginSuccess) {
                    sendLoginRequestBroadcast();
                    return;
                }

                // Retried only once; the second response is processed even if its session flag is
                // set again.
                response = performRequest(request);
            }

            resultCode = processHttpResponse(response, intent, resultData);
        } catch (Exception ex) {
            Logger.error(R.string.abstractRestApiIntentService_onHandleException, ex.getClass().getName());
            processException(ex, intent, resultData);
        }

        sendResult(resultCode, resultData, intent);
    }

    /**
     * Hook that accepts every intent by default; an override may write error details into
     * resultData before returning false.
     */
    protected boolean validateInputParameters(Intent intent, Bundle resultData) {
        return true;
    }

    protected abstract RestApiRequest buildRequestUrl(Intent intent, Bundle resultData);

    protected abstract int processHttpResponse(HttpResponse response, Intent intent, Bundle resultData) throws JSONException;

    protected abstract void processException(Exception ex, Intent intent, Bundle resultData);

    /**
     * Dispatches on the request type, and only GET passes the cache flag on. Any other type is
     * logged and returns null; the session check in onHandleIntent then throws, and the call ends
     * as RESULT_CANCELED.
     */
    private HttpResponse performRequest(RestApiRequest request) throws IOException {
        HttpResponse response = null;

        switch (request.getRestApiRequestType()) {
            case GET:
                response = makeRequest(request.getRequestUrl(), request.isUseCache());
                break;
            case POST:
                response = makePostRequest(request.getRequestUrl());
                break;
            case DELETE:
                response = makeDeleteRequest(request.getRequestUrl());
                break;
            default:
                Logger.error(R.string.abstractRestApiIntentService_restApiRequestTypeNotSpecified,
                        request.getRestApiRequestType().toString());
        }

        return response;
    }

    protected HttpResponse makeRequest(URL requestUrl) throws IOException {
        return makeRequest(requestUrl, true);
    }

    /**
     * The duration is wall-clock milliseconds around the HTTP call and is logged with the
     * subclass's summary of the response.
     */
    protected HttpResponse makeRequest(URL requestUrl, boolean useCache) throws IOException {
        long start = System.currentTimeMillis();

        HttpResponse httpResponse = HTTP.getWithStatusCode(this, requestUrl, 10000, useCache);

        long duration = System.currentTimeMillis() - start;
        logRequestFinished(httpResponse, duration);

        return httpResponse;
    }

    protected HttpResponse makeDeleteRequest(URL requestUrl) throws IOException {
        long start = System.currentTimeMillis();

        HttpResponse httpResponse = HTTP.deleteWithStatusCode(this, requestUrl, 10000);

        long duration = System.currentTimeMillis() - start;
        logRequestFinished(httpResponse, duration);

        return httpResponse;
    }

    protected HttpResponse makePostRequest(URL requestUrl) throws IOException {
        long start = System.currentTimeMillis();

        HttpResponse httpResponse = HTTP.postWithStatusCode(this, requestUrl, 10000);

        long duration = System.currentTimeMillis() - start;
        logRequestFinished(httpResponse, duration);

        return httpResponse;
    }

    /**
     * Returns false without sending a request when the msisdn or the access token is missing from
     * the default SharedPreferences. The login GET bypasses the cache. Only status 200 counts as
     * logged in; 400 is logged, and any other status or exception yields false.
     */
    protected final boolean loginWithAccessToken() {
        boolean isLoggedIn = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String msisdn = prefs.getString("msisdn", null);
        final String accessToken = prefs.getString("accessToken", null);

        if (StringUtil.isNullOrEmpty(msisdn) || StringUtil.isNullOrEmpty(accessToken)) {
            return false;
        }

        try {
            URL url = URLBuilder.defaultRESTApiURLBuilder()
                    .setPath(PATH)
                    .setQuery(String.format(QUERY_STRING_FORMAT, accessToken, msisdn))
                    .build();
            HttpResponse response = makeRequest(url, false);

            switch (response.getStatusCode()) {
                case HTTP_STATUS_CODE_USER_LOGGED_IN:
                    isLoggedIn = true;
                    break;
                case HTTP_STATUS_CODE_CODE_TYPE_INVALID:
                    Logger.error(R.string.abstractRestApiIntentService_responseInvalidCodeType, PATH, HTTP_STATUS_CODE_CODE_TYPE_INVALID);
                    break;
            }
        } catch (IOException ex) {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        } catch (Exception ex) {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        }

        return isLoggedIn;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process see it.
     */
    protected final void sendLoginRequestBroadcast() {
        Intent intent = new Intent("loginRequest");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void logRequestFinished(HttpResponse httpResponse, long duration) {
        String requestResultLogMessageInfo = createRequestResultLogMessageInfo(httpResponse);

        // Subclasses that do not override createRequestResultLogMessageInfo get this fallback
        // text.
        if (requestResultLogMessageInfo == null) {
            requestResultLogMessageInfo = getString(R.string.abstractRestApiIntentService_requestFinishedNoInfo);
        }

        Logger.debug(R.string.abstractRestApiIntentService_requestFinished, getName(), duration, requestResultLogMessageInfo);
    }

    /**
     * Hook for a short summary of the response in the request log line; returning null selects the
     * default text.
     */
    protected String createRequestResultLogMessageInfo(HttpResponse httpResponse) {
        return null;
    }
}
