/*
 * Holds the outcome of one HTTP call: the status code, the body text and whether the session id
 * changed, which AbstractRestApiIntentService checks to trigger a re-login and a retry.
 */
package com.quaravex.android.app.music.communication.http;

public class HttpResponse {
    private int statusCode;
    private String response;
    private boolean sessionIdChanged;

    /**
     * Leaves the status at 0, the response null and the flag false until the setters run.
     */
    public HttpResponse() {
    }

    public HttpResponse(int statusCode, String response, boolean sessionIdChanged) {
        this.statusCode = statusCode;
        this.response = response;
        this.sessionIdChanged = sessionIdChanged;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isSessionIdChanged() {
        return sessionIdChanged;
    }

    public void setSessionIdChanged(boolean sessionIdChanged) {
        this.sessionIdChanged = sessionIdChanged;
    }
}
