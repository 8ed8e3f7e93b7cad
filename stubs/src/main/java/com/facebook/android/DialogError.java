/* Stand-in for the Facebook SDK's DialogError (the SDK these files call is not served): a dialog that could not reach Facebook. */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
