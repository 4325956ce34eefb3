// Stand-in for Google Play's billing service (or another store's that answers the same binding): a
// catalogue in memory that a test fills. It answers unpaid: its purchase screen gives no purchase
// until a test's own call to pay() pays for the sku; pay() gives the screen's answer, signed with
// this stand-in's own RSA key, whose public half publicKey() gives. A paid item is owned until it
// is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private final Context context;
	private final KeyPair keys;
	private final Map<String, String> catalogue = new LinkedHashMap<>();
	private final Map<String, String> openPayloads = new HashMap<>();
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private int orders = 0;

	public InAppBillingService(Context context) throws GeneralSecurityException
	{
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	public String publicKey()
	{
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public void addProduct(String sku, String price, String currency) throws JSONException
	{
		// Each entry holds only the id, type, price and currency; Google Play's details also carry
		// fields such as title and description.
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price", price).put("price_currency_code", currency).toString());
	}

	/** Pays for the sku on the open purchase screen and gives that screen's answer. */
	public Intent pay(String sku) throws JSONException, GeneralSecurityException
	{
		String payload = openPayloads.remove(sku);
		if (payload == null)
			throw new IllegalStateException("no purchase screen is open for " + sku);
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseState", 0).put("developerPayload", payload)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] {json, signature, token});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!catalogue.containsKey(sku))
			return response(4); // item unavailable
		if (owned.containsKey(sku))
			return response(7); // item already owned
		openPayloads.put(sku, developerPayload);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		// The answer has no INAPP_PURCHASE_ITEM_LIST of skus, and the continuation token is
		// ignored, so everything comes in one page; Google Play's answer does include that sku
		// list and can page through it.
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			if (purchase.getValue()[2].equals(purchaseToken))
			{
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8; // item not owned
	}

	private static Bundle response(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
