/*
 * Drives HbgActivity from a Unity-like thread and checks what it sends back to Unity, what
 * Facebook Login is asked for, and what reaches the local GraphServer. Each test inherits a fresh
 * activity, an empty active session and a server holding one user under TOKEN from UnityHost.
 * Login requests are answered through answer(), dialogs are clicked through press(), and results
 * are read through messages() and stored(). Most tests first open a session with login(), so the
 * first message is FbLoginOk(OPENED) and the message under test sits at index 1.
 */
package com.valnero.unityandroidfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HbgActivityTest extends UnityHost {
	/**
	 * Each message is logged as "gameObject.method(param)", so every expected message starts with
	 * this game object name.
	 */
	private static final String GAME = "FacebookAndroid.";

	/**
	 * Each action entry has the form "action:property", as the init tests below show.
	 */
	private void init(String... actions) throws Exception {
		unity(() -> activity.init("123", "mygame", actions));
	}

	/**
	 * Opens the session in two steps: login() starts the login request, then answer() grants the
	 * listed permissions with TOKEN.
	 */
	private void login(String... granted) throws Exception {
		unity(activity::login);
		answer(Activity.RESULT_OK, TOKEN, granted);
	}

	private void publishFeed(boolean show) throws Exception {
		unity(() -> activity.publishFeed("Rank", "Rank 3", "Ann reached rank 3", "http://x/rank.png", "http://x/play", show));
	}

	@Test
	public void valCountsFromZero() throws Exception {
		// Three successive calls return 0, 1 and 2, so the counter starts at zero and goes up by
		// one on each call.
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(fromUnity(activity::val), fromUnity(activity::val), fromUnity(activity::val)));
	}

	@Test
	public void callbackTestSendsTheCurrentMillis() throws Exception {
		long before = System.currentTimeMillis();
		unity(activity::callbackTest);
		String message = messages().get(0);
		assertTrue(message, message.startsWith(GAME + "IncommingAsyncResult("));
		// Removing every non-digit leaves only the millis, because the prefix and method name hold
		// no digits: "FacebookAndroid.IncommingAsyncResult(1700)" becomes 1700.
		long sent = Long.parseLong(message.replaceAll("\\D", ""));
		assertTrue(before <= sent && sent <= System.currentTimeMillis());
	}

	@Test
	public void nullParamReachesUnityAsEmptyString() {
		activity.sendMessage(UnityMessage.LogInfo(null));
		assertEquals(Arrays.asList(GAME + "LogInfo()"), messages());
	}

	@Test
	public void pendingOperationsRunInOrderAndEmpty() {
		final List<Integer> ran = new ArrayList<Integer>();
		PendingOperations operations = new PendingOperations();
		operations.addOperation(() -> ran.add(1));
		operations.addOperation(() -> ran.add(2));
		operations.execute();
		// The second execute() runs nothing, because the list was emptied by the first, so ran
		// stays [1, 2].
		assertFalse(operations.hasOperations());
		operations.execute();
		assertEquals(Arrays.asList(1, 2), ran);
	}

	@Test
	public void loginAsksOnceForPublishAndReportsOpened() throws Exception {
		init("cook:meal");
		unity(activity::login);
		unity(activity::login);
		assertFalse(fromUnity(activity::isAuthed));
		IntentForResult asked = answer(Activity.RESULT_OK, TOKEN, "email", "publish_actions");
		assertEquals(Arrays.asList("email", "publish_actions"), asked.intent.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
		assertEquals("123", asked.intent.getStringExtra(Session.EXTRA_APP_ID));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(GAME + "FbLoginOk(OPENED)"), messages());
		assertTrue(fromUnity(activity::isAuthed));
		// Once the session is open, login() starts no new request.
		unity(activity::login);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledLoginFailsAndLoginAsksAgain() throws Exception {
		unity(activity::login);
		// Cancelling the first login makes Session move from OPENING to CLOSED_LOGIN_FAILED with
		// its "Log in was cancelled" exception.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(GAME + "LoginFailed(CLOSED_LOGIN_FAILED java.lang.Exception: Log in was cancelled)"), messages());
		assertFalse(fromUnity(activity::isAuthed));
		login("email", "publish_actions");
		assertTrue(fromUnity(activity::isAuthed));
	}

	@Test
	public void getTokenGivesTheTokenOnlyWhileOpen() throws Exception {
		assertEquals("", fromUnity(activity::getToken));
		login("email", "publish_actions");
		assertEquals(TOKEN, fromUnity(activity::getToken));
		assertEquals(Arrays.asList(GAME + "LogWarning(Empty access token)", GAME + "FbLoginOk(OPENED)",
				GAME + "LogWarning(AccessToken available)"), messages());
	}

	@Test
	public void publishWithoutPermissionQueuesUntilReauthorized() throws Exception {
		init("cook:meal");
		// The session opens with only "email", so both publishes below must wait for
		// publish_actions.
		login("email");
		publishFeed(false);
		unity(() -> activity.publishOpenGraphAction("cook", "http://x/meal"));
		assertEquals(0, stored("feed").length());
		// One reauthorization serves both queued publishes; it uses request code 100 and asks only
		// for the missing permission.
		IntentForResult asked = answer(Activity.RESULT_OK, TOKEN, "email", "publish_actions");
		assertEquals(100, asked.requestCode);
		assertEquals(Arrays.asList("publish_actions"), asked.intent.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(GAME + "FbLoginOk(OPENED)", GAME + "LogWarning(reauth)",
				GAME + "FbLoginOk(OPENED_TOKEN_UPDATED)"), messages());
		// The server numbers its posts in order, so id 1 for the feed and id 2 for the action show
		// that the queued work ran in the order it was added.
		assertEquals("1", stored("feed").getJSONObject(0).getString("id"));
		assertEquals("2", stored("mygame:cook").getJSONObject(0).getString("id"));
	}

	@Test
	public void declinedReauthorizationDropsTheWorkAndAsksAgain() throws Exception {
		login("email");
		publishFeed(false);
		// Session keeps the session open when a reauthorization is declined; the queued feed is
		// dropped, so the next publish asks again and only one feed is stored.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(0, stored("feed").length());
		publishFeed(false);
		answer(Activity.RESULT_OK, TOKEN, "email", "publish_actions");
		assertEquals(Arrays.asList(GAME + "FbLoginOk(OPENED)", GAME + "LogWarning(reauth)", GAME + "LogWarning(reauth)",
				GAME + "FbLoginOk(OPENED_TOKEN_UPDATED)"), messages());
		assertEquals(1, stored("feed").length());
	}

	@Test
	public void dialogsBeforeTheSessionOpensOnlyWaitForLogin() throws Exception {
		unity(activity::login);
		unity(activity::inviteFriends);
		publishFeed(true);
		// Both dialogs were requested before the session opened, and none appears after login, so
		// they were dropped rather than queued.
		answer(Activity.RESULT_OK, TOKEN, "email", "publish_actions");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList(GAME + "FbLoginOk(OPENED)"), messages());
	}

	@Test
	public void openGraphActionPostsTheConfiguredProperty() throws Exception {
		init("cook:meal", "eat:food");
		login("email", "publish_actions");
		unity(() -> activity.publishOpenGraphAction("cook", "http://x/meal"));
		assertEquals("http://x/meal", stored("mygame:cook").getJSONObject(0).getString("meal"));
	}

	@Test
	public void initKeepsTheLastPropertyOfAnActionBeforeAnyColon() throws Exception {
		// The later entry for "cook" replaces the earlier one, and its property is the text
		// between the first and second colon: "cook:dish:plate" gives "dish".
		init("cook:meal", "cook:dish:plate");
		login("email", "publish_actions");
		unity(() -> activity.publishOpenGraphAction("cook", "http://x/meal"));
		assertEquals("{\"dish\":\"http:\\/\\/x\\/meal\",\"id\":\"1\"}", stored("mygame:cook").getJSONObject(0).toString());
	}

	@Test
	public void initRejectsAnEntryWithoutColon() {
		// init runs on the Unity thread, so its exception comes back from Future.get wrapped in an
		// ExecutionException.
		ExecutionException e = assertThrows(ExecutionException.class, () -> init("cook"));
		assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
	}

	@Test
	public void unconfiguredOpenGraphActionIsReportedAndNotSent() throws Exception {
		init("cook:meal");
		login("email", "publish_actions");
		unity(() -> activity.publishOpenGraphAction("sleep", "http://x/bed"));
		assertEquals(GAME + "LogError(Open graph action sleep was requested. But it was not configured before.)", messages().get(1));
		assertEquals(0, stored("mygame:sleep").length());
	}

	@Test
	public void fetchUserInfoSendsTheUser() throws Exception {
		login("email", "publish_actions");
		unity(activity::fetchUserInfo);
		// Parsing USER again makes the key order match how the activity prints the user.
		assertEquals(GAME + "UserInfoFetched(" + new JSONObject(USER) + ")", messages().get(1));
	}

	@Test
	public void fetchUserInfoWithAnUnknownTokenWarns() throws Exception {
		unity(activity::login);
		// The server does not know "stranger" and answers an error, so newMeRequest hands a null
		// user to the callback.
		answer(Activity.RESULT_OK, "stranger", "email");
		unity(activity::fetchUserInfo);
		assertEquals(GAME + "LogWarning(Null user)", messages().get(1));
	}

	@Test
	public void fetchUserInfoWithoutSessionLogsIn() throws Exception {
		unity(activity::fetchUserInfo);
		// With no session, fetchUserInfo starts Facebook Login first.
		assertEquals(Session.LOGIN_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void publishFeedPostsItsParams() throws Exception {
		login("email", "publish_actions");
		publishFeed(false);
		assertEquals(1, stored("feed").length());
		assertEquals("{\"link\":\"http:\\/\\/x\\/play\",\"name\":\"Rank\",\"description\":\"Ann reached rank 3\",\"caption\":\"Rank 3\","
				+ "\"message\":\"\",\"picture\":\"http:\\/\\/x\\/rank.png\",\"id\":\"1\"}", stored("feed").getJSONObject(0).toString());
	}

	@Test
	public void feedDialogPostsAndReports() throws Exception {
		login("email", "publish_actions");
		publishFeed(true);
		// Pressing the positive button sends the feed, and the server's reply bundle is reported
		// to Unity.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann reached rank 3", stored("feed").getJSONObject(0).getString("description"));
		assertEquals(GAME + "FbLoginOk(Feed completed Bundle[{id=1}])", messages().get(1));
	}

	@Test
	public void inviteFriendsDialogPostsTheRequest() throws Exception {
		login("email", "publish_actions");
		unity(activity::inviteFriends);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"filters\":\"app_non_users\",\"title\":\"Join Ally\",\"message\":\"Join my rank of allies!\",\"id\":\"1\"}",
				stored("apprequests").getJSONObject(0).toString());
		assertEquals(GAME + "FbLoginOk(Friends Invite completed Bundle[{id=1}])", messages().get(1));
	}

	@Test
	public void cancelledDialogIsReportedAsError() throws Exception {
		login("email", "publish_actions");
		unity(activity::inviteFriends);
		// Pressing the negative button counts as a cancel: an error is logged and nothing is
		// posted.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GAME + "LogError(Friends Invite cancelled)", messages().get(1));
		assertEquals(0, stored("apprequests").length());
	}

	@Test
	public void dialogErrorsAreReported() throws Exception {
		unity(activity::login);
		// The unknown token makes the server answer an OAuthException, which the activity reports
		// as a FacebookError.
		answer(Activity.RESULT_OK, "stranger", "email", "publish_actions");
		unity(activity::inviteFriends);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(messages().get(1), messages().get(1).startsWith(GAME + "LogError(Friends Invite FacebookError "));
		// Binding port 0 and closing the socket gives a port with nothing listening, so the next
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Request reads this property on each send, so changing it after setup redirects later
		// requests; UnityHost sets it again before each test.
		System.setProperty("facebook.graph", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		unity(activity::inviteFriends);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(messages().get(2), messages().get(2).startsWith(GAME + "LogError(Friends Invite DialogError "));
	}
}
