package com.facebook;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

/**
 * Joins Unity's activity to the Facebook session: opens the active session from this activity and
 * reports its state changes to onSessionStateChange.
 */
public class UnityPlayerNativeFacebookIntegratedActivity extends UnityPlayerNativeActivity {

	/**
	 * Makes a session for the application the active one and opens it for publish with the given
	 * permissions.
	 */
	protected void openSessionForPublish(String applicationId, List<String> permissions) {
		Session session = new Session(applicationId);
		Session.setActiveSession(session);
		session.openForPublish(this, permissions, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(state, exception);
			}
		});
	}

	protected void onSessionStateChange(SessionState state, Exception exception) {
	}

	/**
	 * Hands the login answer to the active session. Subclasses forward the answers to their own
	 * request codes themselves.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Session.LOGIN_REQUEST_CODE) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
