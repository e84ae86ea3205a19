/*
 * Mutable holder for the URL, HTTP method and cache flag that each service's buildRequestUrl
 * returns. The services here pass useCache true only for search GET requests; the payment,
 * campaign and voucher POSTs pass false.
 */
package com.quaravex.android.app.music.communication.services;

import java.net.URL;

public class RestApiRequest {

	private URL url;
	
	private RestApiRequestType requestType; 
	
	private boolean useCache;
	
	public RestApiRequest(URL url, RestApiRequestType requestType, 
			boolean useCache) {
		
		this.url = url;
		this.requestType = requestType;
		this.useCache = useCache;
	}
	
	public URL getRequestUrl() {
		return this.url;
	}

	public void setRequestUrl(URL url) {
		this.url = url;
	}

	public RestApiRequestType getRestApiRequestType() {
		return this.requestType;
	}

	public void setRestApiRequestType(RestApiRequestType requestType) {
		this.requestType = requestType;
	}
	
	public boolean isUseCache() {
		return this.useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
}
