// Stand-in for XG push: it registers the device under an account with a token of its own making and
// keeps the device's tags, logging each step (tag "XGPush"); no push server is reached.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager
{
	private static final Set<String> tags = new LinkedHashSet<>();

	public static void registerPush(Context context, String account, XGIOperateCallback callback)
	{
		String token = UUID.nameUUIDFromBytes((context.getPackageName() + account).getBytes()).toString();
		Log.i("XGPush", "registered " + token + " under " + account);
		callback.onSuccess(token, 0);
	}

	public static void setTag(Context context, String tag)
	{
		tags.add(tag);
		Log.i("XGPush", "tags " + tags);
	}

	public static void deleteTag(Context context, String tag)
	{
		tags.remove(tag);
		Log.i("XGPush", "tags " + tags);
	}

	public static void onActivityStoped(Context context)
	{
	}

	public static XGPushClickedResult onActivityStarted(Activity activity)
	{
		// No notification is ever clicked here.
		return null;
	}
}
