package com.raldalix.ftpen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The parts of Android and Unity that the device and the game play for MainActivity under Robolectric. */
public class Hosts
{
	/**
	 * Ends the bridge's objects of an earlier run, as Android would have destroyed its activity, and
	 * plays what the device gives Facebook's SDK.
	 */
	public static void prepare()
	{
		FacebookHandler facebook = ReflectionHelpers.getStaticField(FacebookHandler.class, "mHandler");
		if (facebook != null)
		{
			// Robolectric dropped the message that would deliver the SDK's last broadcasts.
			facebook.onDestroy();
			ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "executePendingBroadcasts");
			AccessToken.setCurrentAccessToken(null);
		}
		ReflectionHelpers.setStaticField(MainActivity.class, "mHandler", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mXgPush", null);
		ReflectionHelpers.setStaticField(FacebookHandler.class, "mHandler", null);
		ReflectionHelpers.setStaticField(IabForUnity.class, "mInstance", null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ShadowLog.clear();
	}

	/** Makes the stand-in billing service the device's, as the store in that package. */
	public static InAppBillingService installBilling(String storePackage) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService billing = new InAppBillingService(app);
		ComponentName name = new ComponentName(storePackage, "BillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(app).setComponentNameAndServiceForBindService(name, billing);
		return billing;
	}

	public static ActivityController<MainActivity> launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs what waits on the main thread and gives the messages to game objects since the last call. */
	public static List<String> sent()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		ShadowLog.clear();
		return sent;
	}

	/** The last of sent(), passing over the billing bridge's OCLog lines. */
	public static String last()
	{
		String last = null;
		for (String message : sent())
			if (!message.startsWith("_GameRoot.OCLog("))
				last = message;
		return last;
	}
}
