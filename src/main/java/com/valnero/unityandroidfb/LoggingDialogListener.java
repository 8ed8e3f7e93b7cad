/*
 * Reports the outcome of a legacy Facebook dialog to Unity through HbgActivity.sendMessage,
 * prefixing each message with the operation label given at construction.
 */
package com.valnero.unityandroidfb;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class LoggingDialogListener implements Facebook.DialogListener {
	private final HbgActivity hbgActivity;
	private String operation;
	
	public LoggingDialogListener(HbgActivity hbgActivity, String operation)
	{
		this.hbgActivity = hbgActivity;
		this.operation = operation;
	}
	
	@Override
	public void onComplete(Bundle values) {
		// Completion is sent under the FbLoginOk name along with the returned values; errors and
		// cancels go as LogError, for example "Feed cancelled".
		hbgActivity.sendMessage(UnityMessage.LoginOk(operation + " completed " + values.toString()));
	}

	@Override
	public void onFacebookError(FacebookError e) {
		hbgActivity.sendMessage(UnityMessage.LogError(operation + " FacebookError " + e));
	}

	@Override
	public void onError(DialogError e) {
		hbgActivity.sendMessage(UnityMessage.LogError(operation + " DialogError " + e));
	}

	@Override
	public void onCancel() {
		hbgActivity.sendMessage(UnityMessage.LogError(operation + " cancelled"));
	}
}
