/*
 * Tests MainActivity's static Unity entry points for Facebook, push and permissions under
 * Robolectric. Facebook screens are never shown. Instead the intents the SDK started are
 * inspected, and their answers are delivered by calling onActivityResult with the request code and
 * extras the SDK expects. Messages that reach Unity are read through Hosts. Each test begins with
 * Hosts.prepare, which resets the static objects left by an earlier run, so a test may launch
 * MainActivity more than once.
 */
package com.raldalix.ftpen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The request code under which the SDK's login screen is started and answered in these tests.
	 */
	private static final int LOGIN = 64206;
	private MainActivity activity;

	@Before
	public void setUp()
	{
		Hosts.prepare();
	}

	private void start()
	{
		activity = Hosts.launch().get();
	}

	private static void logIn()
	{
		// Sets a current token without any screen; the Hosts.last call after it drains the
		// messages sent so far, so later assertions see only their own.
		AccessToken.setCurrentAccessToken(new AccessToken("tok", "1234567890", "uid", null, null, null, null, null));
		Hosts.last();
	}

	/** Facebook's screen as the SDK left it started: login, share or game request. */
	private IntentForResult facebookScreen(int requestCode)
	{
		// Each call takes the next started-for-result intent, so the order of calls must follow
		// the order in which the SDK started its screens.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** Facebook's login screen answering with a token. */
	private void answerLogin(IntentForResult login) throws Exception
	{
		// The login request is read back from the screen's intent and a token result is built for
		// it through reflection, so the SDK accepts the answer as belonging to that request.
		Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
				ClassParameter.from(request.getClass(), request),
				ClassParameter.from(AccessToken.class, new AccessToken("tok", "1234567890", "uid", Arrays.asList("public_profile"), null, null, null, null)));
		// Delivered under the login code with RESULT_OK, as the SDK's own screen would return it.
		activity.onActivityResult(LOGIN, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
	}

	@Test
	public void startMakesThePlayerAndSetsUpTheServices()
	{
		ActivityController<MainActivity> controller = Hosts.launch();
		activity = controller.get();
		assertSame(activity, UnityPlayer.currentActivity);
		// Start-up is expected to write exactly one line under the banner_2 tag.
		assertEquals(1, ShadowLog.getLogsForTag("banner_2").size());
		assertTrue(FacebookSdk.isInitialized());
		Intent intent = new Intent("push");
		// A new intent delivered to the running activity must become what getIntent returns.
		controller.newIntent(intent);
		assertSame(intent, activity.getIntent());
		AccessTokenTracker tracker = ReflectionHelpers.getField(FacebookHandler.getInstance(activity), "accessTokenTracker");
		// Destroying the activity must stop the Facebook access-token tracker.
		controller.pause().stop().destroy();
		assertFalse(tracker.isTracking());
	}

	@Test
	public void autoLoginSendsTheCurrentTokenOrFails()
	{
		start();
		MainActivity.FBAutoLogin();
		assertEquals("_GameRoot.OnLoginSDKFail()", Hosts.last());
		logIn();
		MainActivity.FBAutoLogin();
		// The reply has three semicolon-separated fields: the first is empty here, followed by the
		// user id and the token.
		assertEquals("_GameRoot.OnLoginSDK(;uid;tok)", Hosts.last());
	}

	@Test
	public void uiLoginAnswersThroughTheActivityResult() throws Exception
	{
		start();
		MainActivity.FBUILogin();
		facebookScreen(LOGIN);
		// A cancelled login screen ends as the fail message.
		activity.onActivityResult(LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals("_GameRoot.OnLoginSDKFail()", Hosts.last());
		MainActivity.FBUILogin();
		answerLogin(facebookScreen(LOGIN));
		assertEquals("_GameRoot.OnLoginSDK(;uid;tok)", Hosts.last());
	}

	@Test
	public void logoutForgetsTheToken()
	{
		start();
		logIn();
		MainActivity.FBLogout();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void likeOpensThePageAfterAnyLogin() throws Exception
	{
		start();
		// Without a token, liking first opens the login screen; a failed login reports 0, and a
		// successful one reports 1 and then opens the page in a VIEW intent.
		MainActivity.FBLike("https://example.org/page");
		facebookScreen(LOGIN);
		activity.onActivityResult(LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals("_GameRoot.OnEndOfFacebookLike(0)", Hosts.last());
		MainActivity.FBLike("https://example.org/page");
		answerLogin(facebookScreen(LOGIN));
		assertEquals("_GameRoot.OnEndOfFacebookLike(1)", Hosts.last());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/page", browser.getDataString());
	}

	@Test
	public void inviteLogsInFirstThenSendsTheRecipients()
	{
		start();
		// Inviting needs a login first. Once a token exists the dialog opens under 64210, and its
		// request id and recipients come back joined with semicolons plus a trailing one.
		MainActivity.FBAppInvite("title", "message", "extra");
		facebookScreen(LOGIN);
		activity.onActivityResult(LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals("_GameRoot.OnEndOfFacebookAppInvite(0)", Hosts.last());
		logIn();
		MainActivity.FBAppInvite("title", "message", "extra");
		IntentForResult dialog = facebookScreen(64210);
		Bundle results = new Bundle();
		results.putString("request", "r1");
		results.putString("to[0]", "a");
		results.putString("to[1]", "b");
		// createProtocolResultIntent wraps the results as the SDK's dialog reply to the started
		// intent.
		activity.onActivityResult(64210, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, results, null));
		assertEquals("_GameRoot.OnEndOfFacebookAppInvite(r1;a;b;)", Hosts.last());
	}

	@Test
	public void shareAnswersOneOrZero()
	{
		start();
		logIn();
		// A reply with post_id counts as shared and reports 1; a reply whose completionGesture is
		// cancel reports 0, although both arrive with RESULT_OK.
		MainActivity.FBShare("title", "message", "https://example.org/", "https://example.org/i.png");
		Bundle posted = new Bundle();
		posted.putString("post_id", "p1");
		activity.onActivityResult(64207, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebookScreen(64207).intent, posted, null));
		assertEquals("_GameRoot.OnEndOfFacebookShare(1)", Hosts.last());
		MainActivity.FBShare("title", "message", "https://example.org/", "https://example.org/i.png");
		Bundle cancelled = new Bundle();
		cancelled.putString("completionGesture", "cancel");
		activity.onActivityResult(64207, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebookScreen(64207).intent, cancelled, null));
		assertEquals("_GameRoot.OnEndOfFacebookShare(0)", Hosts.last());
	}

	@Test
	public void logPurchaseLogsANumberAndDropsTheRest()
	{
		start();
		// Debug mode and the APP_EVENTS behaviour make the SDK log each app event, so the test can
		// look for fb_mobile_purchase in the log.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		// An amount that is not a number is logged under FBLogPurchase, and no purchase event is
		// logged.
		MainActivity.FBLogPurchase("abc", "USD");
		assertEquals(1, ShadowLog.getLogsForTag("FBLogPurchase").size());
		assertFalse(ShadowLog.getLogs().toString().contains("fb_mobile_purchase"));
		MainActivity.FBLogPurchase("1.5", "USD");
		assertTrue(ShadowLog.getLogs().toString().contains("fb_mobile_purchase"));
	}

	@Test
	public void pushRegistersTheAccountAndKeepsTheTags()
	{
		start();
		// Registration is logged under the account name; each tag change is logged as the whole
		// tag set, so after adding a and b and removing a the last line shows only b.
		MainActivity.XgPush("open1");
		MainActivity.XgSetTag("a");
		MainActivity.XgSetTag("b");
		MainActivity.XgDelTag("a");
		List<ShadowLog.LogItem> push = ShadowLog.getLogsForTag("XGPush");
		assertTrue(push.get(0).msg.endsWith(" under open1"));
		assertEquals("tags [b]", push.get(push.size() - 1).msg);
		assertTrue(ShadowLog.getLogsForTag("TPush").get(0).msg.contains("open1"));
	}

	@Test
	public void checkPermissionAsksOnlyForWhatIsMissing()
	{
		start();
		MainActivity.checkPermission();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// On a fresh device three permissions are missing, and they are requested together under
		// code 1.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		// Once every listed permission is granted, a new launch requests none.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.permissions);
		start();
		MainActivity.checkPermission();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
