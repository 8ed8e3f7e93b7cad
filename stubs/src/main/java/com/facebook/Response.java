/* Stand-in for the Facebook SDK's Response (the SDK these files call is not served). */
package com.facebook;

import org.json.JSONObject;

public class Response {
	/** The Graph's JSON reply, or null when the Graph could not be reached. */
	public final JSONObject json;
	/** The reply's error message, or why the Graph could not be reached; null on success. */
	public final String error;

	Response(JSONObject json, String error) {
		this.json = json;
		this.error = error;
	}
}
