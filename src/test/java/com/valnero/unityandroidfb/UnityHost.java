package com.valnero.unityandroidfb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.GraphServer;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part for the tests and the example: starts HbgActivity and the Graph stand-in with
 * one user, calls the activity from a thread of its own as Unity does, answers Facebook Login's
 * stand-in, and reads what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
	static final String TOKEN = "token-ann";
	static final String USER = "{\"id\":\"4\",\"name\":\"Ann\"}";
	HbgActivity activity;
	GraphServer graph;
	private final ExecutorService unityThread = Executors.newSingleThreadExecutor();

	@Before
	public void start() throws Exception {
		Session.setActiveSession(null);
		// Background work runs at once on its caller's thread; its results wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		graph = new GraphServer(Collections.singletonMap(TOKEN, new JSONObject(USER)));
		System.setProperty("facebook.graph", graph.getAddress());
		activity = Robolectric.buildActivity(HbgActivity.class).setup().get();
	}

	@After
	public void stop() {
		unityThread.shutdownNow();
		graph.stop();
	}

	/** Calls the plug-in on Unity's thread, then lets the UI thread run. */
	<T> T fromUnity(Callable<T> call) throws Exception {
		T result = unityThread.submit(call).get(10, TimeUnit.SECONDS);
		idle();
		return result;
	}

	void unity(Runnable call) throws Exception {
		fromUnity(Executors.callable(call));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the latest Facebook Login request, as Facebook Login's stand-in expects; returns it. */
	IntentForResult answer(int resultCode, String token, String... granted) {
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent()
				.putExtra(Session.EXTRA_TOKEN, token)
				.putExtra(Session.EXTRA_EXPIRES, System.currentTimeMillis() + 3600000)
				.putStringArrayListExtra(Session.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(granted))));
		idle();
		return asked;
	}

	/** Presses a button of the dialog that shows. */
	AlertDialog press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	/** Every message that reached Unity, as "gameObject.method(param)". */
	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the Graph stand-in holds at me/<edge>. */
	JSONArray stored(String edge) throws Exception {
		return Request.send(TOKEN, "me/" + edge, new Bundle(), HttpMethod.GET).json.getJSONArray("data");
	}
}
