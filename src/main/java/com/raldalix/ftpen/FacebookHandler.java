/*
 * Connects the Facebook Android SDK to a Unity game and reports results to the Unity object
 * "_GameRoot" through UnitySendMessage as short string payloads. One instance, obtained through
 * getInstance, sets up the SDK and registers login, share and game-request callbacks on a single
 * CallbackManager. Liking a page and sending invites need a login, so they record a LoginState
 * before starting a web-only login. The login callback reads that state to resume the pending
 * action, or else reports an ordinary login. The callbacks fire only after the activity passes its
 * activity results to the manager returned by GetLoginCallbackMgr.
 */
package com.raldalix.ftpen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class FacebookHandler { 
	/**
	 * Singleton instance. The activity is also static, so every instance shares the same
	 * MainActivity.
	 */
	private static FacebookHandler mHandler = null;
	private static MainActivity mActivity = null;
	/**
	 * One manager serves the login, share and game-request callbacks, so a single activity-result
	 * hookup feeds all three.
	 */
	private CallbackManager callbackMgr;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private ShareDialog shareDialog;
	private GameRequestDialog requestDialog;
	
	
	private String likeUrl;
	/**
	 * Holds LoginDefault, LoginLike or LoginAppInvite. It is set just before a login starts and is
	 * read by each branch of the login callback. DoLogin resets it to LoginDefault; LikePage and
	 * AppInvite change it only when they must log in first.
	 */
	private int LoginState = 0;
	private static int LoginLike = 1;
	private static int LoginDefault = 0;
	private static int LoginAppInvite = 2;
	
	/**
	 * Invite texts are stored so that _DoInvite can still build the request after a login round
	 * trip has interrupted AppInvite.
	 */
	private String mInviteTitle = "";
	private String mInviteMessage = "";
	private String mInviteExtra = "";
	
	public FacebookHandler(MainActivity activity) {
		mActivity = activity;
		InitSdk();
	}
	
	/**
	 * Builds "FirstLast;userId;token" with no separator between the first and last names. A
	 * missing profile leaves the name part empty, and a missing token leaves ";" in place of the
	 * id and token. Examples: profile Ann Lee with user 42 and token abc gives "AnnLee;42;abc";
	 * both null give ";;".
	 */
	private String GetLoginInfo(AccessToken accessToken, Profile curProfile){
		String resinfo = "";
		if(curProfile != null){
			resinfo += curProfile.getFirstName()+curProfile.getLastName() +";";
		} else{
			resinfo += ";";
			Log.d("FacebookHandler", "curProfile get nil");
		}
		
		if(accessToken != null){
			String userID = accessToken.getUserId(); 			
			String token = accessToken.getToken();
			resinfo += userID + ";" + token;
		} else{
			resinfo += ";";
			Log.d("FacebookHandler", "accessToken get nil");
		}
		return resinfo;		
	}
	
	private void InitSdk(){
		// The SDK is initialized first because every later SDK call in this setup depends on it.
		FacebookSdk.sdkInitialize(mActivity.getApplicationContext());			
		AppEventsLogger.activateApp(mActivity);
		
		callbackMgr = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackMgr, 
			new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	        	// On a successful login, the pending action chosen by LoginState runs instead of
	        	// the plain login report.
	        	if(LoginState == LoginLike){
	               	DoLike();
	        	} else if(LoginState == LoginAppInvite){
	        		_DoInvite();
	        	}
	        	else {
	        		UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDK", GetLoginInfo(loginResult.getAccessToken(), Profile.getCurrentProfile()));
	        	}
	        }
	
	        @Override
	        public void onCancel() {
	        	// Cancel and error report "0" to the pending action's own Unity callback, so the
	        	// game hears back from the flow it started.
	        	if(LoginState == LoginLike){
	               	UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookLike", "0");
	        	} else if(LoginState == LoginAppInvite){
	        		UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", "0");
	        	}
	        	else {
	        		UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
	        	}
	        }
	
	        @Override
	        public void onError(FacebookException exception) {
	        	Log.d("Facebook", exception.toString());
	        	if(LoginState == LoginLike){
	               	UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookLike", "0");
	        	} else if(LoginState == LoginAppInvite){
	        		UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", "0");
	        	}
	        	else {
	        		UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
	        	}
            }     
      });
		
		// Whenever the current token changes, a Graph "me" request rebuilds the current Profile
		// from the response.
		accessTokenTracker = new AccessTokenTracker() {
	        protected void onCurrentAccessTokenChanged(
	            AccessToken oldAccessToken,
	            AccessToken currentAccessToken) {
	            // Set the access token using
	            // currentAccessToken when it's loaded or set.
	            AccessToken.setCurrentAccessToken(currentAccessToken);
	            GraphRequest request = GraphRequest.newMeRequest(
	                    currentAccessToken, new GraphRequest.GraphJSONObjectCallback(){
	                        @Override
	                        public void onCompleted(JSONObject object, GraphResponse response) {
	                      	// A null object, for example after logout or a failed request, clears
	                      	// the current profile.
	                      	if(object == null){
	                      		Profile.setCurrentProfile(null);
	                      		return;
	                      	}
	                      	String facebookId = object.optString("id");
	                      	if(facebookId != null)
	                      	{
	                      		String url = object.optString("link");
	                        	// Only id, name and link are requested below, so optString returns
	                        	// empty strings for the first, middle and last names unless the
	                        	// response includes them.
	                        	Profile.setCurrentProfile(new Profile(
	                                facebookId,
	                                object.optString("first_name"),
	                                object.optString("middle_name"),
	                                object.optString("last_name"),
	                                object.optString("name"),
	                                url != null ? Uri.parse(url) : null));
	                      	}
	                    }
	            });
	            // We set parameters to the GraphRequest using a Bundle.
	            Bundle parameters = new Bundle();
	            parameters.putString("fields", "id,name,link");
	            request.setParameters(parameters);
	            // Initiate the GraphRequest to retrieve the profile data.
	            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
	            request.executeAsync();

	        }
	    };
		
		profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Keeps the SDK's current profile in step with any change the tracker sees.
                Profile.setCurrentProfile(currentProfile);
            }
        };
        
        // Runs on the UI thread so that the current profile is loaded for any existing token at
        // startup; GetLoginInfo reads that profile.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
				Profile.fetchProfileForCurrentAccessToken(); 
			}
       });
		
		// Deferred app link data is requested, but the handler ignores the result.
		AppLinkData.fetchDeferredAppLinkData(mActivity.getApplicationContext(), 
				    new AppLinkData.CompletionHandler() {
				@Override
				public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {}
		});
		
		
		///////// for share
		shareDialog = new ShareDialog(mActivity);
		// Share outcomes reach Unity as "1" for success and "0" for cancel or error.
		shareDialog.registerCallback(callbackMgr, new FacebookCallback<Sharer.Result>(){
			@Override
			public void onCancel() {
				Log.d("FacebookShare", "Cancel");				
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookShare", "0");
			}

			@Override
			public void onError(FacebookException arg0) {
				Log.d("FacebookShare", "some error happen" + arg0.getMessage());
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookShare", "0");
			}

			@Override
			public void onSuccess(Sharer.Result arg0) {
				Log.d("FacebookShare", "success");
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookShare", "1");
			}
			
		});
		
		///////////// for AppInvite
		
	requestDialog = new GameRequestDialog(mActivity);
	requestDialog.registerCallback(callbackMgr, new FacebookCallback<GameRequestDialog.Result>(){
			@Override
			public void onCancel() {
				Log.d("Facebook", "GameRequestDialog cancel");
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", "0");
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d("Facebook", "GameRequestDialog error:"+exception.getMessage());
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", "0");
			}

			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				// The payload is the request id followed by each recipient, each ending in ";".
				// For example, request 99 sent to a and b gives "99;a;b;".
				List<String> sTo = result.getRequestRecipients();
				
				String sRes = result.getRequestId() + ";";
				for(int i=0;i<sTo.size();i++){
					sRes += sTo.get(i) + ";";
				}
				Log.d("Facebook", "GameRequestDialog res" + sRes);
				UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", sRes);
			}
	});
		
		/// App Link
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mActivity, mActivity.getIntent());
		if (targetUrl != null) {
		    Log.i("Activity", "App Link Target URL: " + targetUrl);    
		}
		
		
	}
	
	/**
	 * Builds the game request from the stored invite fields. When the dialog cannot be shown, it
	 * shows a toast on the UI thread and reports "0" so the game is not left waiting.
	 */
	private void _DoInvite(){
		GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(mInviteMessage)
                .setTitle(mInviteTitle)
                .setData(mInviteExtra)
                .build();
		
		if(GameRequestDialog.canShow()){
			requestDialog.show(content);
		}
		else {
			
			mActivity.runOnUiThread(new Runnable() {
			    public void run() {
			         Toast.makeText(mActivity.getApplicationContext(), "Please Install Facebook App First!", Toast.LENGTH_SHORT).show();
			    }
			});
			
			UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookAppInvite", "0" );
		}
	}
	
	/**
	 * The activity argument matters only on the first call; later calls return the existing
	 * instance unchanged.
	 */
	public static FacebookHandler getInstance(MainActivity activity) {
		if(mHandler == null) {
			mHandler = new FacebookHandler(activity);
		}
		return mHandler;
	}
	
	/**
	 * The activity must pass its activity results to this manager for login, share and invite
	 * callbacks to run.
	 */
	public CallbackManager GetLoginCallbackMgr(){
		return callbackMgr;
	}
		
	/**
	 * Answers from the cached token only, without any network login, and uses the same payload
	 * format as a fresh login.
	 */
	public void AutoLogin(){		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
        if (accessToken != null) {
        	UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDK", GetLoginInfo(accessToken, Profile.getCurrentProfile()));
        }
		else{
			UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
		}
	}
	
	/**
	 * Any existing session is logged out first, so this always starts a new web-only login. Null
	 * permissions request only the SDK's default read permissions.
	 */
	public void DoLogin(){
		LoginState = LoginDefault;
		if(AccessToken.getCurrentAccessToken() != null){
			Logout();
		}
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
		LoginManager.getInstance().logInWithReadPermissions(mActivity, null);
	}
	
	/**
	 * With a token, the like page opens at once. Otherwise the URL is kept and DoLike runs from
	 * the login callback.
	 */
	public void LikePage(String url){
		likeUrl = url;
		if(AccessToken.getCurrentAccessToken() != null){
        	DoLike();
		}
		else{
			LoginState = LoginLike;
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
			LoginManager.getInstance().logInWithReadPermissions(mActivity, null);
		}
	}
	
	private void DoLike(){
		// Opens likeUrl in whatever app handles the view intent. Unity is told "1" as soon as the
		// intent is launched, not when a like actually happens.
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(likeUrl));
		UnityPlayer.currentActivity.startActivity(browser);
		UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookLike", "1" );
	}
	
	/**
	 * Success or failure arrives later through the share callback registered in InitSdk. When no
	 * dialog can show link content, this reports "0" right away.
	 */
	public void ShareLink(String title1, String msg1, String link1, String imgURL)
	{
		ShareLinkContent content = new ShareLinkContent.Builder()				
				.setContentTitle(title1)
				.setContentDescription(msg1)
				.setContentUrl(Uri.parse(link1))
				.setImageUrl(Uri.parse(imgURL))
				.build();
		if (ShareDialog.canShow(content.getClass())) {
		  shareDialog.show(content);
		} else{
			mActivity.runOnUiThread(new Runnable() {
			    public void run() {
			         Toast.makeText(mActivity.getApplicationContext(), "Please Install Facebook App First!", Toast.LENGTH_SHORT).show();
			    }
			});
			UnityPlayer.UnitySendMessage("_GameRoot", "OnEndOfFacebookShare", "0" );
		}
	}
	
	/**
	 * Without a token, it logs in first and the login callback runs _DoInvite with the texts
	 * stored here.
	 */
	public void AppInvite(String title, String msg1, String extra)
	{
		mInviteMessage = msg1;
		mInviteTitle = title;
		mInviteExtra = extra;
		if(AccessToken.getCurrentAccessToken() == null){
			LoginState = LoginAppInvite;
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
			LoginManager.getInstance().logInWithReadPermissions(mActivity, null);
		}
		else{
			_DoInvite();
		}	
	}
	
	public void LogPurchase(Double price, String currency){
		AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
		// Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
		// currency. Unboxing a null price throws NullPointerException.
		logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
	}
	
	public void Logout(){
		// Clearing the login lets the token tracker see the change and clear the profile.
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Stops both trackers so they no longer receive broadcasts after the activity is gone.
	 */
	public void onDestroy(){
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}
}
