/* Stand-in for the Facebook SDK's FacebookError (the SDK these files call is not served): an error that Facebook answered. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
