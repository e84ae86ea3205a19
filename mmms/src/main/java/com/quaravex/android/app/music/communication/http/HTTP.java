package com.quaravex.android.app.music.communication.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpResponseException;

/**
 * Plain HttpURLConnection requests to the REST and OAuth hosts. The session cookie is kept in the
 * default shared preferences under "JSESSIONID" and sent with every request. Redirects are not
 * followed: a 307 answer is returned with its body, which holds the target URL.
 */
public final class HTTP {

    private static final String SESSION_ID = "JSESSIONID";

    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private HTTP() {
    }

    public static HttpResponse getWithStatusCode(Context context, URL url, int timeout, boolean useCache) throws IOException {
        return request(context, url, "GET", timeout, useCache);
    }

    public static HttpResponse postWithStatusCode(Context context, URL url, int timeout) throws IOException {
        return request(context, url, "POST", timeout, false);
    }

    public static HttpResponse deleteWithStatusCode(Context context, URL url, int timeout) throws IOException {
        return request(context, url, "DELETE", timeout, false);
    }

    public static String getDefaultUserAgentString() {
        return System.getProperty("http.agent");
    }

    /**
     * A cached request answered with a status of 400 or more has no content to hand back and
     * throws HttpResponseException. Every other status is returned in the HttpResponse.
     */
    private static HttpResponse request(Context context, URL url, String method, int timeout, boolean useCache) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (useCache) {
            ensureCacheInstalled(context);
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(Constants.AppParameters.HTTPS_DEFAULT_HOSTNAME_VERIFIER);
            }
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(useCache);
            if (useCache) {
                connection.addRequestProperty("Cache-Control", "max-stale=" + Constants.AppParameters.HTTP_CACHE_CONTROL_MAX_STALE);
            }
            connection.addRequestProperty("User-Agent", getDefaultUserAgentString());

            String sessionId = preferences.getString(SESSION_ID, null);
            if (sessionId != null) {
                connection.addRequestProperty("Cookie", SESSION_ID + "=" + sessionId);
            }

            if ("POST".equals(method)) {
                // No request has a body; the parameters travel in the URL.
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }

            int statusCode = connection.getResponseCode();
            boolean sessionIdChanged = storeSessionId(connection, preferences, sessionId);
            String body = readBody(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());

            if (useCache && statusCode >= 400) {
                throw new HttpResponseException(statusCode, connection.getResponseMessage());
            }
            return new HttpResponse(statusCode, body, sessionIdChanged);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores the JSESSIONID the server sets. Returns true when it replaces a different stored one,
     * that is when the server has started a new session.
     */
    private static boolean storeSessionId(HttpURLConnection connection, SharedPreferences preferences, String oldSessionId) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are case-insensitive.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String setCookie : header.getValue()) {
                for (HttpCookie cookie : HttpCookie.parse(setCookie)) {
                    if (SESSION_ID.equals(cookie.getName())) {
                        String newSessionId = cookie.getValue();
                        preferences.edit().putString(SESSION_ID, newSessionId).commit();
                        return oldSessionId != null && !oldSessionId.equals(newSessionId);
                    }
                }
            }
        }
        return false;
    }

    private static String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    private static void ensureCacheInstalled(Context context) {
        if (HttpResponseCache.getInstalled() == null) {
            try {
                HttpResponseCache.install(new File(context.getCacheDir(), "http"), CACHE_SIZE);
            } catch (IOException e) {
                Logger.warn("HTTP response cache could not be installed", e);
            }
        }
    }
}
