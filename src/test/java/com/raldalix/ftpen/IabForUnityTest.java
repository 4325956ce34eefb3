/*
 * Exercises the Unity billing bridge IabForUnity end to end against the billing service that Hosts
 * installs. Each test picks the store package, adds products, launches MainActivity and gives the
 * bridge that service's public key so its signatures verify. Purchases are completed by passing
 * the service's pay answer to MainActivity.onActivityResult under IabForUnity.RC_REQUEST. Outcomes
 * are read from the messages sent to _GameRoot.
 */
package com.raldalix.ftpen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabForUnityTest
{
	/**
	 * The message that every failed buy, consume or re-purchase in these tests ends with.
	 */
	private static final String FAIL = "_GameRoot.BuyGoogleIabFail()";
	private InAppBillingService billing;
	private MainActivity activity;

	@Before
	public void setUp()
	{
		Hosts.prepare();
	}

	/** Starts the game on a device whose billing service is the store in that package. */
	private void start(String store) throws Exception
	{
		billing = Hosts.installBilling(store);
		billing.addProduct("gem", "$0.99", "USD");
		billing.addProduct("coin", "2.49", "EUR");
		activity = Hosts.launch().get();
		// Without the service's own key every purchase would fail verification; the second
		// argument chooses whether the change is logged, as purchaseLogFollowsTheSwitch checks.
		IabForUnity.ModifyBase64Key(billing.publicKey(), 0);
	}

	/** The game buys the sku and the player pays on the store's purchase screen. */
	private String buy(String sku, String payload) throws Exception
	{
		IabForUnity.GoogleIabBuy(sku, payload);
		// Confirms that the purchase screen was started under the bridge's request code before its
		// answer is sent back.
		assertEquals(IabForUnity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(IabForUnity.RC_REQUEST, Activity.RESULT_OK, billing.pay(sku));
		return Hosts.last();
	}

	@Test
	public void buyFailsWithoutBillingService()
	{
		activity = Hosts.launch().get();
		IabForUnity.GoogleIabBuy("gem", "p");
		assertEquals(FAIL, Hosts.last());
		// No purchase screen is started when no billing service can be bound.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void pricesComeForTheSkusAsked() throws Exception
	{
		start("com.android.vending");
		// The empty entry between the two skus is skipped, and each answered sku adds
		// sku;price;currency; in the order asked.
		IabForUnity.GetProductPriceInfo("coin;;gem");
		assertEquals("_GameRoot.GoogleProductsPriceInfo(coin;2.49;EUR;gem;$0.99;USD;)", Hosts.last());
	}

	@Test
	public void paidBuySendsSkuPayloadTokenAndOrder() throws Exception
	{
		start("com.android.vending");
		// The reply lists the sku, the payload, a 36-character token and the order id, separated
		// by commas.
		assertTrue(buy("gem", "pay1").matches("_GameRoot\\.BuyGoogleIabSuccess\\(gem,pay1,[-0-9a-f]{36},GPA\\.1\\)"));
	}

	@Test
	public void buyFailsWhenCancelledOpenOrSignedWithAnotherKey() throws Exception
	{
		start("com.android.vending");
		// The first purchase screen is left unanswered; Hosts.last here only drains the messages
		// sent so far.
		IabForUnity.GoogleIabBuy("gem", "p");
		Hosts.last();
		// A second buy while the first screen is still open is expected to fail.
		IabForUnity.GoogleIabBuy("coin", "p");
		assertEquals(FAIL, Hosts.last());
		// Cancelling the open screen also ends as a failure.
		activity.onActivityResult(IabForUnity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(FAIL, Hosts.last());
		// A key from a different service instance makes the next paid purchase fail its signature
		// check.
		IabForUnity.ModifyBase64Key(new InAppBillingService(RuntimeEnvironment.getApplication()).publicKey(), 0);
		assertEquals(FAIL, buy("gem", "p"));
	}

	@Test
	public void anotherStoreSendsTheSignedJson() throws Exception
	{
		// A store outside the Google Play package switches the bridge to the other success
		// message, which carries the signed JSON under orginJson together with its signature.
		start("other.store");
		String sent = buy("gem", "p");
		String prefix = "_GameRoot.BuyFlexionIabSuccess(";
		assertTrue(sent.startsWith(prefix));
		JSONObject answer = new JSONObject(sent.substring(prefix.length(), sent.length() - 1));
		assertEquals("gem", new JSONObject(answer.getString("orginJson")).getString("productId"));
		assertFalse(answer.getString("signature").isEmpty());
	}

	@Test
	public void consumeForgetsTheItemAndSendsTheNextOwned() throws Exception
	{
		start("com.android.vending");
		buy("gem", "p1");
		buy("coin", "p2");
		// Consuming one item makes the bridge report the next owned one; consuming the last one
		// reports failure, and the service's owned list ends empty.
		IabForUnity.GoogleConsumProduct("gem");
		assertTrue(Hosts.last().startsWith("_GameRoot.BuyGoogleIabSuccess(coin,p2,"));
		IabForUnity.GoogleConsumProduct("coin");
		assertEquals(FAIL, Hosts.last());
		assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void rePurchasesSendsTheFirstVerifiedOwnedItem() throws Exception
	{
		billing = Hosts.installBilling("com.android.vending");
		billing.addProduct("coin", "2.49", "EUR");
		// A purchase made directly on the service before the game starts, so the bridge never sees
		// its purchase screen.
		billing.getBuyIntent(3, "", "coin", "inapp", "early");
		billing.pay("coin");
		start("com.android.vending");
		// The coin owned at start is signed with a key that the game does not know.
		IabForUnity.GoogleRePurchases();
		assertEquals(FAIL, Hosts.last());
		buy("gem", "p1");
		// Once a verified purchase exists, re-purchases reports it instead of failing.
		IabForUnity.GoogleRePurchases();
		assertTrue(Hosts.last().startsWith("_GameRoot.BuyGoogleIabSuccess(gem,p1,"));
	}

	@Test
	public void purchaseLogFollowsTheSwitch() throws Exception
	{
		start("com.android.vending");
		// With logging on, billing calls write lines under IAB_LOG.
		IabForUnity.EnablePurchaseLog(1);
		IabForUnity.GetProductPriceInfo("gem");
		assertFalse(ShadowLog.getLogsForTag("IAB_LOG").isEmpty());
		IabForUnity.EnablePurchaseLog(0);
		ShadowLog.clear();
		IabForUnity.GetProductPriceInfo("gem");
		IabForUnity.ModifyBase64Key(billing.publicKey(), 1);
		// With logging off, only ModifyBase64Key's own log flag still writes, exactly once.
		assertEquals(1, ShadowLog.getLogsForTag("IAB_LOG").size());
	}
}
