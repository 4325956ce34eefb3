/*
 * Wraps XGPushManager calls for the Unity side. Registration with an account id and tag set or
 * delete are posted to the current Unity activity's UI thread, while the activity start and stop
 * hooks call through directly. The activity and the account live in static fields, so the latest
 * getInstance or constructor call decides which activity every instance uses.
 */
package com.raldalix.ftpen;

import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;

public class XgPush
{
	private static MainActivity mActivity = null;
	private static XgPush m_XgPush = null;
	private static String mAccount = "";
	
	public static XgPush getInstance(MainActivity act)
	{
		// Each call builds a new instance and overwrites the static activity; MainActivity only
		// calls this while its own field is null.
		m_XgPush = new XgPush(act);
		return m_XgPush;
	}
	
	public XgPush(MainActivity act)
	{
		mActivity = act;
	}
	
	public void RegisteXgPush(String openId)
	{
		// mAccount is static and is read when the success callback fires, so a second registration
		// before the first completes changes the account shown in the first one's log.
		mAccount = openId;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				XGPushManager.registerPush(mActivity, mAccount, new XGIOperateCallback() {

					@Override
					public void onFail(Object data, int errCode, String msg) 
					{
						Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
					}

					@Override
					public void onSuccess(Object data, int flag) 
					{
						Log.d("TPush", "注册成功，设备token为：" + data + "，账号：" +mAccount);
					}
				});
			}
		});
	}
	
	public void XgSetTag(final String tag)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				XGPushManager.setTag(mActivity,tag);
			}
		});
	}
	
	public void XgDeleteTag(final String tag)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				XGPushManager.deleteTag(mActivity,tag);
			}
		});
	}
	
	public void XgActivityStoped()
	{
		XGPushManager.onActivityStoped(mActivity);
	}
	
	public void XgActivityStarted()
	{
		XGPushClickedResult click = XGPushManager.onActivityStarted(mActivity);
		
		if(click != null) 
		{
            
        }
	}
	
	public void XgNotifactionClickedResult(XGPushClickedResult click)
	{
		if (mActivity != null && click != null && click.getActionType() == 2L)
		{
		}
	}
	
	public void SetNewIntent(Intent intent) 
	{
		// Replaces the activity's intent so later getIntent calls return the new one.
		mActivity.setIntent(intent);
	}
}
