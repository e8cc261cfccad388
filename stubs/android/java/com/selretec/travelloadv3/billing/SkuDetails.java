/*
 * Stands for SkuDetails of the Play in-app billing helper (billing.IabHelper and its types), which the
 * app used from outside. Plain stand-in for the billing service, written from PremiumFragment.
 */
package com.selretec.travelloadv3.billing;

/**
 * The store's listing of one product.
 */
public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	/** The formatted price, with its currency. */
	public String getPrice() {
		return price;
	}
}
