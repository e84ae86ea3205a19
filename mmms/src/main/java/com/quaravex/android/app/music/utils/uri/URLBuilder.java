/*
 * Accumulates the parts of a URL through constructors and chained setters. build() joins base path
 * and path and turns them into a java.net.URL via java.net.URI, which quotes illegal characters.
 * The static factories preset scheme, host, port and base path from Constants. Two helpers patch
 * or split existing URL strings. build() only reads the fields, so a builder can be built again
 * after further changes.
 */
package com.quaravex.android.app.music.utils.uri;

import android.net.Uri;
import android.util.Log;

import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class URLBuilder {

    /**
     * These defaults apply to fields the chosen constructor leaves unset: http, port 80 and an
     * empty path. Host, query and base path stay null.
     */
    private String scheme = "http";
    private String host;
    private int port = 80;
    private String query;
    private String path = "";
    private String basePath;

    public URLBuilder() {
    }

    public URLBuilder(String scheme) {
        this.scheme = scheme;
    }

    public URLBuilder(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    public URLBuilder(String scheme, String host, int port, String basePath) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.basePath = basePath;
    }

    public URLBuilder(String scheme, String host, int port, String basePath, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.basePath = basePath;
        this.path = path;
    }

    public URLBuilder(String scheme, String host, int port, String basePath, String path, String query) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.basePath = basePath;
        this.query = query;
    }

    public URL build() {
        try {
            String totalPath;
            // Base path and path are joined with no separator, so "/api" plus "/songs" gives
            // "/api/songs". With a host present, the joined path must be empty or start with "/",
            // or URI throws and null is returned.
            if (StringUtil.isNullOrEmpty(basePath)) {
                totalPath = path;
            } else {
                totalPath = basePath + path;
            }

            URI uri;
            // Port -1 selects the constructor without a port, so the URL carries none and the
            // scheme's default port applies.
            if (port != -1) {
                uri = new URI(scheme, null, host, port, totalPath, query, null);
            } else {
                uri = new URI(scheme, host, totalPath, query, null);
            }
            Log.i(URLBuilder.class.getSimpleName(), "build: " + uri.toASCIIString());
            return uri.toURL();
        } catch (URISyntaxException e) {
            Log.e(URLBuilder.class.getSimpleName(), "build", e);
            return null;
        } catch (MalformedURLException e) {
            Log.e(URLBuilder.class.getSimpleName(), "build", e);
            return null;
        }
    }

    /**
     * Concatenates as is, so separators are the caller's job: "/a" plus "b" gives "/ab".
     */
    public URLBuilder appendPath(String pathElement) {
        this.path = path + pathElement;
        return this;
    }

    public String getHost() {
        return host;
    }

    public URLBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public URLBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public URLBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getScheme() {
        return scheme;
    }

    public URLBuilder setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public String getPath() {
        return path;
    }

    public URLBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public static URLBuilder defaultWebURLBuilder() {
        return new URLBuilder(Constants.REST_API_SCHEME, Constants.REST_API_HOST, Constants.REST_API_PORT, null);
    }

    public static URLBuilder defaultRESTApiURLBuilder() {
        return new URLBuilder(Constants.REST_API_SCHEME, Constants.REST_API_HOST, Constants.REST_API_PORT, Constants.REST_API_BASE_PATH);
    }

    public static URLBuilder defaultOAuthURLBuilder() {
        return new URLBuilder(Constants.OAUTH_SCHEME, Constants.OAUTH_HOST, Constants.OAUTH_PORT, Constants.OAUTH_PATH);
    }

    public static String ensureHttpScheme(String url) {
        if (url != null && !url.startsWith("http")) {
            if (url.startsWith("//")) {
                return String.format("%1$s%2$s%3$s", "http", ":", url);
            }
            return String.format("%1$s%2$s%3$s", "http", "://", url);
        }
        return url;
    }

    public static String getLastPathElement(Uri uri) {
        String path = uri.getPath();
        // Returns the text after the last slash, so "/music/track.mp3" gives "track.mp3" and a
        // path ending in "/" gives an empty string. A path with no slash comes back whole.
        int index = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(index + "/".length());
        }
        return path;
    }

}
