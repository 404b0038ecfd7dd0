/* Stand-in for the Facebook SDK 3.x (not to be had here): the outcome of a Request. */
package com.facebook;

public class Response {

	private final Exception mError;

	Response(Exception error) {
		mError = error;
	}

	/**
	 * @return null when the request succeeded
	 */
	public Exception getError() {
		// The SDK returns FacebookRequestError here.
		return mError;
	}
}
