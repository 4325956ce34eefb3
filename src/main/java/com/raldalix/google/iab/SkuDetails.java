package com.raldalix.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app item's details, read from the JSON that the billing service gives for it.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mPrice;
	private final String mCurrencyCode;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getCurrenyCode()
	{
		return mCurrencyCode;
	}
}
