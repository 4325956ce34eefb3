/*
 * Hosts the Unity player and exposes static methods that Unity scripts call for Facebook login and
 * sharing, Google sign-in, XG push registration and tags, runtime permissions and billing setup.
 * onCreate calls banner_2.showBanner, then super.onCreate, then init. init creates the Facebook
 * handler, the XgPush helper and the billing instance. The handlers sit in static fields so the
 * static methods can reach them. Activity results go to the Facebook login callback manager and to
 * the billing helper, and onDestroy releases both. The static methods dereference these fields
 * without null checks, so they rely on onCreate having run.
 */
package com.raldalix.ftpen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.raldalix.main_activity.RaldaLixMainActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import unnamed.banner_2;

public class MainActivity extends RaldaLixMainActivity
{	
	private void init() 
	{
		// Null checks let a recreated activity reuse the handlers that already exist instead of
		// building new ones.
		if(mHandler == null)
			mHandler = FacebookHandler.getInstance(this);
		
		if(mXgPush == null)
			mXgPush = XgPush.getInstance(this);
		
		// IabForUnity keeps its first instance, so the activity passed on the first call is the
		// one its helper was built with.
		IabForUnity.InitGoogleIab(this);
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        if(mHandler != null)
        	mHandler.GetLoginCallbackMgr().onActivityResult(requestCode, resultCode, data);

		// Every result is also offered to the billing helper, which acts on the purchase flow's
		// request code; GetInstnce builds the instance if none exists yet.
		IabForUnity.GetInstnce(UnityPlayer.currentActivity).handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		banner_2.showBanner(this);
		super.onCreate(savedInstanceState);		
		init();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(mHandler != null)
			mHandler.onDestroy();
		
		IabForUnity.Dispose();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
	    
		// Relies on init having set mXgPush.
		mXgPush.SetNewIntent(intent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reports app activation to Facebook app event tracking on each resume; onStop pairs it
		// with deactivateApp.
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		AppEventsLogger.deactivateApp(this);
	}
	
	private static XgPush mXgPush = null;
	private static FacebookHandler mHandler = null;	
	private static GoogleApiClient mGoogleApiClient = null;
	
	public static void CallPayssion(double amount, String description, String currency, String success_url, String pending_url, String uId, String serverId, String productId)
	{
	}
	//Facebook 登陆登出等相关
	//--------------------------------------------------------------------------------------------------------------------
	public static void FBUILogin()
	{
		mHandler.DoLogin();
	}
	
	public static void FBAutoLogin()
	{
		mHandler.AutoLogin();
	}
	
	public static void FBLogout()
	{
		mHandler.Logout();
	}
	
	public static void FBLike(String params)
	{
		mHandler.LikePage(params);
	}
	
	public static void FBAppInvite(String param0,String param1,String param2)
	{
		 mHandler.AppInvite(param0, param1, param2);
	}
	
	public static void FBShare(String param0,String param1,String param2,String param3)
	{
		Log.d("main","facebook share...");
		mHandler.ShareLink(param0, param1, param2, param3);
	}
	
	public static void FBLogPurchase(String price, String currency)
	{
    	try
    	{
    		// The price arrives as text; a non-numeric string such as "abc" is only logged and no
    		// purchase event is sent.
    		mHandler.LogPurchase(Double.parseDouble(price), currency);
    	}
    	catch (NumberFormatException e)
    	{
    		Log.d("FBLogPurchase", "FBLogPurchase exception");
    	}
	}
	
	//google plus 登陆登出
	//--------------------------------------------------------------------------------------------------------------------
	public static void GOLogin()
	{
		GoogleMgrActivity.start(102);
	}
	
	public static void GOSignOut()
	{
		GoogleMgrActivity.getClient(UnityPlayer.currentActivity).signOut();
	}
	
	public static void GOAutoLogin()
	{
		GoogleMgrActivity.start(101);
	}
	
	//xg推送相关(带上自己的openid)
	//--------------------------------------------------------------------------------------------------------------------
	public static void XgPush(String uOpenId)
	{
		mXgPush.RegisteXgPush(uOpenId);
	}
	
	public static void XgSetTag(String tag)
	{
		mXgPush.XgSetTag(tag);
	}
	
	public static void XgDelTag(String tag)
	{
		mXgPush.XgDeleteTag(tag);
	}
	
	//update for SDK23
	//---------------------------------------------------------------------------------------------------------------------
	static String[] permissions = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	
	/**
	 * On Android 6.0 and later, the listed permissions that are not yet granted are collected and
	 * requested together with request code 1. Older versions grant permissions at install, so
	 * nothing happens there.
	 */
	public static void checkPermission()
	{
		Log.i("UNITY", "checkPermission 0");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> mPermissionList = new ArrayList<>();
			boolean request = false;
			for(int i = 0; i < permissions.length; i++)
			{
				if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i]) == PackageManager.PERMISSION_GRANTED)
				{
					// 只要有一个权限没有被获取，则申请授权
				}
				else
				{
					Log.i("UNITY", "checkPermission " +permissions[i]);
					request = true;
					mPermissionList.add(permissions[i]);
				}
			}
			if(request){
				ActivityCompat.requestPermissions(UnityPlayer.currentActivity, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
			}
		}
		else
		{
			// 当前系统低于Android M(6.0)
		}
	}
}
