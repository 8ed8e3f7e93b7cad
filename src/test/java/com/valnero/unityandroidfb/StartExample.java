/*
 * Runs the plug-in's public calls in the order a game would and prints each call, each login
 * request and its answer, and each dialog click, followed by the messages Unity received after
 * that step. The session opens with only "email", so the first publishes wait for the
 * publish_actions reauthorization that the second login() answers. At the end it prints what the
 * server stored on each edge.
 */
package com.valnero.unityandroidfb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Plays Unity's part, calls every public method of the plug-in, and prints what reaches Unity and
 * what the Graph stand-in holds. Run alone: mvn -q test -Dtest=StartExample
 */
public class StartExample extends UnityHost {
	/**
	 * Counts the messages already printed, so show() prints only the new ones.
	 */
	private int shown;

	@Test
	public void run() throws Exception {
		job("init(\"123\", \"mygame\", {\"cook:meal\", \"eat:food\"})",
				() -> activity.init("123", "mygame", new String[] {"cook:meal", "eat:food"}));
		job("login()", activity::login);
		System.out.println("isAuthed() = " + fromUnity(activity::isAuthed));
		// Answers the login started by login() above, granting only "email".
		login("email");
		System.out.println("isAuthed() = " + fromUnity(activity::isAuthed));
		System.out.println("getToken() = " + fromUnity(activity::getToken));
		show();
		job("fetchUserInfo()", activity::fetchUserInfo);
		job("publishOpenGraphAction(\"cook\", \"http://example.com/meal\")",
				() -> activity.publishOpenGraphAction("cook", "http://example.com/meal"));
		job("publishFeed(\"Ann's rank\", ..., false)", () -> activity.publishFeed("Ann's rank", "Rank 3",
				"Ann reached rank 3", "http://example.com/rank.png", "http://example.com/play", false));
		// Answers the reauthorization requested by the two publishes above, which then go out.
		login("email", "publish_actions");
		// "sleep" is not among the actions given to init, so Unity receives an error and nothing
		// is posted.
		job("publishOpenGraphAction(\"sleep\", \"http://example.com/bed\")",
				() -> activity.publishOpenGraphAction("sleep", "http://example.com/bed"));
		job("publishFeed(\"Ann's rank\", ..., true)", () -> activity.publishFeed("Ann's rank", "Rank 3",
				"Ann reached rank 3", "http://example.com/rank.png", "http://example.com/play", true));
		pressSend();
		job("inviteFriends()", activity::inviteFriends);
		pressSend();
		System.out.println("val() = " + fromUnity(activity::val) + ", " + fromUnity(activity::val) + ", " + fromUnity(activity::val));
		job("callbackTest()", activity::callbackTest);
		for (String edge : new String[] {"mygame:cook", "feed", "apprequests"}) {
			System.out.println("Graph stand-in holds at me/" + edge + ": " + stored(edge));
		}
	}

	private void login(String... granted) {
		IntentForResult asked = answer(Activity.RESULT_OK, TOKEN, granted);
		System.out.println("Facebook Login was asked (request code " + asked.requestCode + ") for "
				+ asked.intent.getStringArrayListExtra(Session.EXTRA_PERMISSIONS) + "; the answer grants "
				+ Arrays.toString(granted));
		show();
	}

	private void pressSend() {
		ShadowAlertDialog dialog = shadowOf(press(DialogInterface.BUTTON_POSITIVE));
		System.out.println("  the dialog \"" + dialog.getTitle() + "\" showed {"
				+ dialog.getMessage().toString().trim().replace("\n", ", ") + "}; Send pressed");
		show();
	}

	private void job(String call, Runnable job) throws Exception {
		System.out.println(call);
		unity(job);
		show();
	}

	private void show() {
		// Prints only what arrived since the last call, then moves the mark to the end of the
		// list.
		for (String message : messages().subList(shown, messages().size())) {
			System.out.println("  Unity received " + message);
		}
		shown = messages().size();
	}
}
