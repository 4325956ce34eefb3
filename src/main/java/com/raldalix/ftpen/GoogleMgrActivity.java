/*
 * Bridges a Unity call to Google sign-in through a short-lived activity. start launches it from
 * Unity's current activity with a code extra. onCreate then either opens Google's screen or reads
 * the cached account. The cached-account path and the screen's answer both end in sendLogin, which
 * reports to Unity and finishes the activity.
 */
package com.raldalix.ftpen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.unity3d.player.UnityPlayer;

/**
 * Google sign-in for Unity: code 102 shows Google's sign-in screen, code 101 takes the account
 * already signed in without one. The account goes to "_GameRoot" as OnGoogleLogin
 * "name;id;token", or OnGoogleLoginFail "", and the activity finishes.
 */
public class GoogleMgrActivity extends Activity
{
	/**
	 * Used both as the extra value that selects the interactive screen and as the request code its
	 * answer must come back under; any other extra value, including the default 0 when none is
	 * set, takes the cached-account path.
	 */
	private static final int RC_SIGN_IN = 102;
	private static final String EXTRA_CODE = "code";

	public static void start(int code)
	{
		// Unity's current activity must be set before this call; the new activity is started from
		// it but not for result, so the caller learns the outcome only through the Unity messages.
		Activity act = UnityPlayer.currentActivity;
		act.startActivity(new Intent(act, GoogleMgrActivity.class).putExtra(EXTRA_CODE, code));
	}

	static GoogleSignInClient getClient(Activity act)
	{
		// Default sign-in options plus a request for an ID token for the server client id kept in
		// resources, so the account can carry the token that sendLogin forwards.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(act.getString(R.string.server_client_id))
				.build();
		return GoogleSignIn.getClient(act, gso);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra(EXTRA_CODE, 0) == RC_SIGN_IN)
			startActivityForResult(getClient(this).getSignInIntent(), RC_SIGN_IN);
		else
			sendLogin(GoogleSignIn.getLastSignedInAccount(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Answers under any other request code are ignored and leave the activity open.
		if (requestCode != RC_SIGN_IN)
			return;
		try
		{
			// getResult throws ApiException when the intent holds no signed-in account, for
			// example after a cancelled screen.
			sendLogin(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
		}
		catch (ApiException e)
		{
			sendLogin(null);
		}
	}

	private void sendLogin(GoogleSignInAccount account)
	{
		if (account != null)
			UnityPlayer.UnitySendMessage("_GameRoot", "OnGoogleLogin", account.getDisplayName() + ";" + account.getId() + ";" + account.getIdToken());
		else
			UnityPlayer.UnitySendMessage("_GameRoot", "OnGoogleLoginFail", "");
		finish();
	}
}
