package com.raldalix.ftpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches MainActivity under Robolectric, the game's scripts make some of their
 * calls, and every message that reaches "_GameRoot" is printed. Run: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	@Test
	public void run() throws Exception
	{
		Hosts.prepare();
		InAppBillingService billing = Hosts.installBilling("com.android.vending");
		billing.addProduct("gem", "$0.99", "USD");
		MainActivity activity = Hosts.launch().get();
		print("start");
		MainActivity.FBAutoLogin();
		print("FBAutoLogin()");
		MainActivity.GOAutoLogin();
		Robolectric.buildActivity(GoogleMgrActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		print("GOAutoLogin()");
		IabForUnity.GetProductPriceInfo("gem");
		print("GetProductPriceInfo(gem)");
		IabForUnity.ModifyBase64Key(billing.publicKey(), 1);
		IabForUnity.GoogleIabBuy("gem", "order-1");
		// The player pays on the store's purchase screen.
		activity.onActivityResult(IabForUnity.RC_REQUEST, Activity.RESULT_OK, billing.pay("gem"));
		print("GoogleIabBuy(gem, order-1)");
		IabForUnity.GoogleConsumProduct("gem");
		print("GoogleConsumProduct(gem)");
	}

	private static void print(String call)
	{
		System.out.println(call);
		for (String message : Hosts.sent())
			System.out.println("  -> " + message);
	}
}
