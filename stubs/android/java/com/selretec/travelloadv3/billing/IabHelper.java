/*
 * Stands for IabHelper, the Play in-app billing helper (billing.IabHelper and its types), which the
 * app used from outside. Plain stand-in for the billing service, written from PremiumFragment: setup
 * succeeds, the store lists its catalogue with prices, nothing is owned and every purchase flow ends
 * cancelled. Only a test's own call (setTestPurchase) lets the store sell something.
 */
package com.selretec.travelloadv3.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the store: setup, inventory query, purchase flow and consumption. Results are delivered
 * on the main thread, after the call returns; nothing is delivered after dispose.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getSimpleName();

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The store's catalogue: product id to price. */
	private static final Map<String, String> CATALOGUE = new HashMap<String, String>();
	static {
		CATALOGUE.put("com.selretec.travelloadv3.iap1", "€1.99");
		CATALOGUE.put("com.selretec.travelloadv3.iap12", "€9.99");
	}

	/** The purchase the store will sell (tests only). */
	private static Purchase testPurchase;
	/** Purchases the account owns, by product id; they stay owned until consumed. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	private boolean setupDone;
	private boolean disposed;

	/** The running purchase flow: its request code, product and listener. */
	private int purchaseRequestCode;
	private String purchasingSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	/** The stand-in checks no signatures, so the key is not kept. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the store sells this purchase in the next purchase flow for its product (the
	 * purchase keeps its own developer payload); null resets the store (nothing sold, nothing owned).
	 */
	public static synchronized void setTestPurchase(Purchase purchase) {
		testPurchase = purchase;
		if (purchase == null) {
			owned.clear();
		}
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		setupDone = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** The owned purchases and, if querySkuDetails, the listings of the given products. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : owned.values()) {
				inventory.addPurchase(purchase);
			}
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (CATALOGUE.containsKey(sku)) {
					inventory.addSkuDetails(new SkuDetails(sku, CATALOGUE.get(sku)));
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/**
	 * Starts buying the product. The store's answer comes back as an activity result with the given
	 * request code, handled by handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		checkSetupDone("launchPurchaseFlow");
		purchaseRequestCode = requestCode;
		purchasingSku = sku;
		purchaseListener = listener;
		logDebug("Purchase flow for " + sku + " with payload " + developerPayload);
		final int resultCode;
		synchronized (IabHelper.class) {
			resultCode = testPurchase != null && testPurchase.getSku().equals(sku)
					? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		}
		post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, null);
			}
		});
	}

	/**
	 * Ends the running purchase flow if the request code is its own: calls its listener and returns
	 * true. Otherwise returns false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		Purchase sold = null;
		IabResult result;
		synchronized (IabHelper.class) {
			if (resultCode != Activity.RESULT_OK || testPurchase == null || !testPurchase.getSku().equals(purchasingSku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
			} else if (owned.containsKey(purchasingSku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
			} else {
				sold = testPurchase;
				owned.put(purchasingSku, sold);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, sold);
		return true;
	}

	/** Gives up ownership of the purchase, so the product can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		final IabResult result;
		synchronized (IabHelper.class) {
			result = owned.remove(purchase.getSku()) != null
					? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
					: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onConsumeFinished(purchase, result);
				}
			});
		}
	}

	/** Ends the helper; no listener is called after this. */
	public void dispose() {
		disposed = true;
		setupDone = false;
		purchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void post(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					runnable.run();
				}
			}
		});
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
