/*
 * Stand-in for the Facebook SDK's Facebook class (the SDK these files call is not served). Its
 * dialog, a plain stand-in for Facebook's web dialog, is a platform AlertDialog that shows the
 * action's params. Confirming POSTs them, with the access token, to me/<action> of the Graph (see
 * com.facebook.Request) off the UI thread, then reports to the listener on the UI thread.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

import java.util.Iterator;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** The stand-in's dialogs leave the token's expiry to the Graph. */
	public void setAccessExpires(long time) {
	}

	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		StringBuilder text = new StringBuilder();
		for (String key : parameters.keySet()) {
			text.append(key).append(": ").append(parameters.get(key)).append('\n');
		}
		new AlertDialog.Builder(context).setTitle(action).setMessage(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(action, parameters, listener);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}

	private void send(final String action, final Bundle parameters, final DialogListener listener) {
		final String token = accessToken;
		new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... unused) {
				return Request.send(token, "me/" + action, parameters, HttpMethod.POST);
			}

			@Override
			protected void onPostExecute(Response response) {
				if (response.json == null) {
					listener.onError(new DialogError(response.error));
				} else if (response.error != null) {
					listener.onFacebookError(new FacebookError(response.error));
				} else {
					Bundle values = new Bundle();
					for (Iterator<String> keys = response.json.keys(); keys.hasNext();) {
						String key = keys.next();
						values.putString(key, response.json.optString(key));
					}
					listener.onComplete(values);
				}
			}
		}.execute();
	}
}
