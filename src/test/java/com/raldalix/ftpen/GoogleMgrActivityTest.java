/*
 * Drives GoogleMgrActivity under Robolectric through the Unity-side calls on MainActivity. Each
 * test launches MainActivity, makes a GO call, builds the GoogleMgrActivity from the intent
 * MainActivity started, and checks the last message sent to Unity. Answers from Google's screen
 * are delivered by calling onActivityResult directly, with the extras that the sign-in library
 * reads.
 */
package com.raldalix.ftpen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleMgrActivityTest
{
	private MainActivity main;

	@Before
	public void setUp()
	{
		Hosts.prepare();
		main = Hosts.launch().get();
	}

	/** Android starting the GoogleMgrActivity that MainActivity asked for. */
	private GoogleMgrActivity startGoogle()
	{
		// Takes the next intent off the started-activity queue, so each call pairs with the GO
		// call made just before it.
		return Robolectric.buildActivity(GoogleMgrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void loginShowsGoogleScreenAndSendsItsAnswer()
	{
		MainActivity.GOLogin();
		GoogleMgrActivity google = startGoogle();
		IntentForResult screen = shadowOf(google).getNextStartedActivityForResult();
		assertEquals(102, screen.requestCode);
		assertTrue(screen.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
		GoogleSignInAccount account = GoogleSignInAccount.createDefault();
		// The account travels in the extra that getSignedInAccountFromIntent reads back, so the
		// activity sends its name, id and token.
		google.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
		assertEquals("_GameRoot.OnGoogleLogin(" + account.getDisplayName() + ";" + account.getId() + ";" + account.getIdToken() + ")", Hosts.last());
		assertTrue(google.isFinishing());

		MainActivity.GOLogin();
		google = startGoogle();
		// A cancelled screen carrying an error status makes getResult throw, so the activity sends
		// the fail message.
		google.onActivityResult(102, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
		assertEquals("_GameRoot.OnGoogleLoginFail()", Hosts.last());
	}

	@Test
	public void autoLoginSendsTheSignedInAccountUntilSignOut()
	{
		MainActivity.GOAutoLogin();
		// With no account cached, the activity answers at once and finishes without showing any
		// screen.
		assertTrue(startGoogle().isFinishing());
		assertEquals("_GameRoot.OnGoogleLoginFail()", Hosts.last());

		GoogleSignInAccount account = GoogleSignInAccount.createDefault();
		// What Google's sign-in screen keeps of the account it signed in.
		zzp.zzd(RuntimeEnvironment.getApplication()).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
		MainActivity.GOAutoLogin();
		startGoogle();
		assertTrue(Hosts.last().startsWith("_GameRoot.OnGoogleLogin("));

		// Signing out clears the cached account, so the following auto-login fails again.
		MainActivity.GOSignOut();
		MainActivity.GOAutoLogin();
		startGoogle();
		assertEquals("_GameRoot.OnGoogleLoginFail()", Hosts.last());
	}
}
