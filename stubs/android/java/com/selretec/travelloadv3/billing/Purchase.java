/*
 * Stands for Purchase of the Play in-app billing helper (billing.IabHelper and its types), which the
 * app used from outside. Plain stand-in for the billing service, written from PremiumFragment.
 */
package com.selretec.travelloadv3.billing;

/**
 * A purchase of one product, with the developer payload given when it was bought.
 */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
