/*
 * Stands for Inventory of the Play in-app billing helper (billing.IabHelper and its types), which the
 * app used from outside. Plain stand-in for the billing service, written from PremiumFragment.
 */
package com.selretec.travelloadv3.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the purchases owned and the listings of the queried products.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	/** The owned purchase of the product, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** The listing of the product, or null if it was not queried or is not sold. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
