/*
 * Holds what one inventory query collected. addPurchase and addSkuDetails fill two
 * insertion-ordered maps keyed by sku. A later entry for the same sku replaces the earlier one but
 * keeps its position. The getters return new lists, so callers can change those lists without
 * touching the maps.
 */
package com.raldalix.google.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the item details, each by sku, in the order the billing service gave them.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	public List<SkuDetails> getSkuDetailsList()
	{
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
