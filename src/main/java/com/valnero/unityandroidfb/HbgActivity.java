/*
 * Bridges a Unity game to the Facebook Android SDK: Unity calls the public methods, which check
 * the active Session and report results or log lines back through sendMessage. Calls made without
 * an open session fall back to login(). Publishing work is wrapped in a Runnable and handed to
 * runWithPublishPermissions, which either runs it at once or queues it in pendingOperations while
 * a publish reauthorization is in flight. onActivityResult and onSessionStateChange finish that
 * flow: a granted reauthorization runs the queue, a declined one drops it. onSessionStateChange
 * also keeps the legacy Facebook object's token in step with the session so its dialogs work.
 */
package com.valnero.unityandroidfb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.GraphObject;
import com.facebook.GraphObjectWrapper;
import com.facebook.GraphUser;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UnityPlayerNativeFacebookIntegratedActivity;
import com.facebook.android.Facebook;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HbgActivity extends UnityPlayerNativeFacebookIntegratedActivity {
	/**
	 * Request code that lets onActivityResult recognise the result of a publish reauthorization.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Permissions a publish operation needs; runWithPublishPermissions reauthorizes when any of
	 * them is missing from the session.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private PendingOperations pendingOperations = new PendingOperations();
	/**
	 * Set from the start of a reauthorization until the queue runs or is dropped; while it is set,
	 * new publish operations are queued instead of starting another reauthorization.
	 */
	private boolean isReauthorizing = false;
	

	/**
	 * Maps an Open Graph action to the property name its object is sent under; filled by init.
	 */
	private Map<String, String> actionToParamName;
	private String applicationId;
	private String applicationName;
	
	/**
	 * Created on the first opened session state; the dialogs in inviteFriends and finalizeFeedPost
	 * depend on it.
	 */
	private Facebook facebook;
	int val = 0;

	public void init(String applicationId, String applicationName, String[] actionParams)
	{
		this.applicationId = applicationId;
		this.applicationName = applicationName;
		this.actionToParamName = new HashMap<String, String>();
		// Each entry must contain a colon: "share:item" maps share to item, and for "a:b:c" only a
		// to b is kept.
		for (String actionParam : actionParams) {
			String[] parts = actionParam.split(":");
			
			this.actionToParamName.put(parts[0], parts[1]);
		}
		// Gives the calling thread a Looper; Looper.prepare throws if that thread already has one,
		// so init can run only once per thread.
		Looper.prepare();
	}

	public boolean isAuthed()
	{
		Session session = Session.getActiveSession();
		return (session != null && session.isOpened());
	}

	public void login()
	{
		Session session = Session.getActiveSession();
		
		// Only a missing or closed session starts a login; an opening or open session is left
		// alone.
		if(session == null || session.isClosed()) {
			openSessionForPublish(applicationId, Arrays.asList("email", "publish_actions"));		
		}
	}
	
	public String getToken() {
		Session session = Session.getActiveSession();
		String accessToken = "";
		
		// Both outcomes log a warning to Unity, and the caller gets an empty string when no
		// session is open.
		if(session != null && session.isOpened())
		{
			sendMessage(UnityMessage.LogWarning("AccessToken available"));
			accessToken = session.getAccessToken();
		} else {
			sendMessage(UnityMessage.LogWarning("Empty access token"));
		}
		
		return accessToken;
	}

	public void fetchUserInfo()
	{		
		final Session session = Session.getActiveSession();
		
		if(session != null && session.isOpened())
		{
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// Drops the result if the active session changed while the request ran.
					if (session == Session.getActiveSession()) {
	                    if (user != null) {
	                    	sendMessage(UnityMessage.UserInfo(user));
	                    } else {
	                    	sendMessage(UnityMessage.LogWarning("Null user"));	                    	
	                    }
					}					
				}
	        });

	        // Blocks the calling thread until the request and its callback finish.
	        Request.executeAndWait(request);			
		} else {
			login();
		}
	}

	public void publishOpenGraphAction(final String action, final String object) 
	{
		final Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			Runnable operation = new Runnable() {
				public void run()
				{
					GraphObject go = GraphObjectWrapper.createGraphObject(GraphObject.class);
					// Looked up when the operation runs, which may be later, after a
					// reauthorization.
					String paramName = actionToParamName.get(action);
					
					if (paramName == null)
					{
						sendMessage(UnityMessage.LogError("Open graph action " + action + " was requested. "
								+ "But it was not configured before."));
					} else {
						go.setProperty(paramName, object);						
						
						// With application name mygame and action share, the path is
						// me/mygame:share, and the object goes under the configured property.
						Request request = new Request(session,
								"me/" + applicationName + ":" + action, 						
								null,
								HttpMethod.POST);
						request.setGraphObject(go);
						
						RequestAsyncTask task = new RequestAsyncTask(request);
						task.execute();
					}
				}
			};

			runWithPublishPermissions(operation);
		} else {
			login();
		}
	}

	public void inviteFriends()
	{
		final Session session = Session.getActiveSession();
		
		if(session != null && session.isOpened())
		{
			// The dialog is shown from the UI thread; facebook is set only once a session has
			// opened.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle params = new Bundle();

					params.putString("filters", "app_non_users");
					params.putString("title", "Join Ally");
					params.putString("message", "Join my rank of allies!");					
					
					facebook.dialog(HbgActivity.this, "apprequests", params, new LoggingDialogListener(HbgActivity.this, "Friends Invite"));
				}			
			});

		} else {
			login();
		}
	}

	public void publishFeed(String name, String caption, String description, String picture, String link, boolean showDialog) 
	{
		final Session session = Session.getActiveSession();
		
		if(session != null && session.isOpened())
		{		
			final Bundle currentFeedpostParams = new Bundle();
			currentFeedpostParams.putString("name", name);
			currentFeedpostParams.putString("caption", caption);
			currentFeedpostParams.putString("description", description);
			currentFeedpostParams.putString("picture", picture);
			currentFeedpostParams.putString("link", link);
			currentFeedpostParams.putString("message", "");

			Runnable operation = new Runnable() {
				@Override
				public void run() {
					finalizeFeedPost(showDialog, currentFeedpostParams);
				}
			};
			
			runWithPublishPermissions(operation);					
		} else {
			login();			
		}
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REAUTH_ACTIVITY_CODE:
				// Forwards the result so the session can finish the reauthorization it started.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				// A declined reauthorization drops the operations that waited for it.
				if (resultCode != RESULT_OK) {
					pendingOperations = new PendingOperations();
					isReauthorizing = false;
				}
				break;		
		}
	}

	@Override
	protected synchronized void onSessionStateChange(SessionState state, Exception exception) {
		super.onSessionStateChange(state, exception);

		// The legacy Facebook object gets the session's token and expiry so that its dialogs act
		// for the same user.
		if (state.isOpened()) {
			if (facebook == null)
			{
				facebook = new Facebook(Session.getActiveSession().getApplicationId());
			}
			facebook.setAccessToken(Session.getActiveSession().getAccessToken());
			facebook.setAccessExpires(Session.getActiveSession().getExpirationDate().getTime());
			
			sendMessage(UnityMessage.LoginOk(state.name()));
		} else if (state.isClosed()) {
			if (facebook != null)
			{
				facebook.setAccessToken(null);
				// A closed session clears the token and sets the expiry to -1.
				facebook.setAccessExpires(-1);
			}
			
			// A null exception is appended as the text null, so a plain close reports, for
			// example, "CLOSED null".
			sendMessage(UnityMessage.LoginFailed(state.name() + " " + exception));
		}

		// Queued operations run only on OPENED_TOKEN_UPDATED, which follows a granted
		// reauthorization. A declined one drops them in onActivityResult.
		if (pendingOperations.hasOperations() && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			pendingOperations.execute();
			isReauthorizing = false;
		}
	}
	
	private void finalizeFeedPost(boolean showDialog, final Bundle currentFeedpostParams) {
		// Without a dialog, the params go straight to me/feed in the background with an empty
		// callback, so the result is not reported to Unity.
		if (!showDialog) {
			Request request = new Request(Session.getActiveSession(), "me/feed", currentFeedpostParams, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
				}
			});

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();

		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					facebook.dialog(HbgActivity.this, "feed", currentFeedpostParams, new LoggingDialogListener(HbgActivity.this, "Feed"));
				}
			});
		}
	}

	void sendMessage(UnityMessage msg)
	{
		// Unity calls the method named by msg on that GameObject; getParam turns a null param into
		// an empty string.
		UnityPlayer.UnitySendMessage(UnityAndroidConstants.FACEBOOK_ANDROID_GAME_OBJECT, msg.getMessage(), msg.getParam());
	}
	
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		// An empty subset yields true.
		for (String element : subset) {
			if (!superset.contains(element)) {
				return false;
			}
		}
		return true;
	}

	private synchronized void runWithPublishPermissions(Runnable operation) {
		Session session = Session.getActiveSession();
		
		List<String> permissions = session.getPermissions();
		// Three cases apply. If a permission is missing and no reauthorization is running, the
		// operation is queued and one is started. If a reauthorization is already running, the
		// operation is only queued. Otherwise the operation runs now on this thread.
		if (!isSubsetOf(PERMISSIONS, permissions) && !isReauthorizing) {

			isReauthorizing = true;
			pendingOperations.addOperation(operation);

			Session.ReauthorizeRequest reauthRequest = new Session.ReauthorizeRequest(this, 
					PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);

			sendMessage(UnityMessage.LogWarning("reauth"));

			session.reauthorizeForPublish(reauthRequest);
		} else if(isReauthorizing) {
			pendingOperations.addOperation(operation);
		} else {
			operation.run();
		}
	}

	/**
	 * Returns the current count and then increments it: 0, 1, 2 and so on.
	 */
	public int val() { return val++; }
	
	public void callbackTest() {
		// Sends the current time in milliseconds as the result string.
		sendMessage(UnityMessage.LoginResult("" + System.currentTimeMillis()));
	}
}
