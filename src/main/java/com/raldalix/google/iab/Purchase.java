package com.raldalix.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the JSON that the billing service signed, which it keeps with the
 * signature. isFlexion tells that it came through a billing service other than Google Play's.
 */
public class Purchase
{
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;
	private final boolean mIsFlexion;

	public Purchase(String json, String signature, boolean isFlexion) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
		mIsFlexion = isFlexion;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public boolean getIsFlexion()
	{
		return mIsFlexion;
	}
}
