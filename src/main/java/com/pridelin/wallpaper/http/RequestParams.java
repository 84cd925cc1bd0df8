/*
 * Supplies the query-string part of request URLs; the returned string is fixed and holds no
 * parameters.
 */
package com.pridelin.wallpaper.http;

/**
 * Query parameters of a request, added to its URL by AsyncHttpClient.buildUrl. No caller adds any,
 * so the string is empty.
 */
public class RequestParams {

	/** The parameters as a "k=v&k2=v2" string. */
	public String getParamString() {
		return "";
	}
}
