/*
 * Stands for IabResult of the Play in-app billing helper (billing.IabHelper and its types), which the
 * app used from outside. Plain stand-in for the billing service, written from PremiumFragment.
 */
package com.selretec.travelloadv3.billing;

/**
 * Outcome of a billing operation: a response code (0 = success) and a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
