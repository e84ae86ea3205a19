/*
 * HTTP methods a RestApiRequest can name; the services here use GET and POST.
 */
package com.quaravex.android.app.music.communication.services;

public enum RestApiRequestType {

	GET,
	DELETE,
	POST;
	
}
