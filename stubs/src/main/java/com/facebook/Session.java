/*
 * Stand-in for the Facebook SDK's Session (the SDK these files call is not served), with a plain
 * stand-in for Facebook Login: opening and reauthorizing start an activity for result whose intent
 * carries EXTRA_APP_ID and EXTRA_PERMISSIONS. The answer comes back through the activity's
 * onActivityResult into onActivityResult here: RESULT_OK with EXTRA_TOKEN, EXTRA_EXPIRES (millis)
 * and EXTRA_PERMISSIONS (the permissions granted), or a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_TOKEN = "access_token";
	public static final String EXTRA_EXPIRES = "expires";
	/** The request code with which opening asks Facebook Login. */
	public static final int LOGIN_REQUEST_CODE = 0xface;
	private static final int NO_REQUEST = -1;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class ReauthorizeRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode = LOGIN_REQUEST_CODE;

		public ReauthorizeRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}

		public ReauthorizeRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	private static volatile Session activeSession;
	private final String applicationId;
	private volatile SessionState state = SessionState.CREATED;
	private StatusCallback callback;
	private volatile int pendingRequestCode = NO_REQUEST;
	private String accessToken;
	private Date expirationDate;
	private List<String> permissions = new ArrayList<String>();

	public Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForPublish(Activity activity, List<String> permissions, StatusCallback callback) {
		this.callback = callback;
		setState(SessionState.OPENING, null);
		askLogin(activity, permissions, LOGIN_REQUEST_CODE);
	}

	public void reauthorizeForPublish(ReauthorizeRequest request) {
		askLogin(request.activity, request.permissions, request.requestCode);
	}

	private void askLogin(Activity activity, List<String> permissions, int requestCode) {
		pendingRequestCode = requestCode;
		Intent intent = new Intent(LOGIN_ACTION).putExtra(EXTRA_APP_ID, applicationId)
				.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, requestCode);
	}

	/** Takes Facebook Login's answer; a result for another request code is left alone. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequestCode) {
			return false;
		}
		pendingRequestCode = NO_REQUEST;
		if (resultCode == Activity.RESULT_OK) {
			accessToken = data.getStringExtra(EXTRA_TOKEN);
			expirationDate = new Date(data.getLongExtra(EXTRA_EXPIRES, 0));
			permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
			setState(state.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else if (state == SessionState.OPENING) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in was cancelled"));
		}
		// A declined reauthorization leaves the session open as it was.
		return true;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		callback.call(this, newState, exception);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
