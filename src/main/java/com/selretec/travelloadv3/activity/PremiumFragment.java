/*
 * Shows the user's premium status and sells two in-app billing products, a 30-day and a 1-year
 * one, through IabHelper. onCreateView starts the helper, and the setup callback queries the
 * inventory for both SKUs. If the user already owns one of them, the inventory listener hands it
 * to PremiumTask; otherwise it puts prices on the two buttons and wires them to
 * launchPurchaseFlow. Purchase results come back through onActivityResult to the helper and then
 * to mPurchaseFinishedListener, which also runs PremiumTask. All of these share mHelper, which
 * onDestroy disposes.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.billing.IabHelper;
import com.selretec.travelloadv3.billing.IabResult;
import com.selretec.travelloadv3.billing.Inventory;
import com.selretec.travelloadv3.billing.Purchase;
import com.selretec.travelloadv3.billing.SkuDetails;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PremiumFragment extends Fragment{
	private static final String TAG = "travelloadV3.PremiumFragment";

	private Button iapPurchase1;
	private Button iapPurchase2;
	/**
	 * Created in onCreateView and used by the setup, inventory and purchase callbacks and by
	 * PremiumTask; onDestroy disposes it and sets it to null.
	 */
	private IabHelper mHelper;
	
	/**
	 * These two product ids are the ones queried, priced and sold; SKU_1_YEAR goes on iapPurchase2
	 * and SKU_30_DAYS on iapPurchase1.
	 */
	private static final String SKU_1_YEAR = "com.selretec.travelloadv3.iap12";
	private static final String SKU_30_DAYS = "com.selretec.travelloadv3.iap1";
	private static final String SKU_PURCHASED = "android.test.purchased";
	private static final String SKU_CANCELED = "android.test.canceled";
    private static final String SKU_REFUNDED = "android.test.refunded";
    private static final String SKU_UNAVAILABLE = "android.test.item_unavailable";
	
	static public PremiumFragment newInstance () {
		PremiumFragment f = new PremiumFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		final View view = inflater.inflate(R.layout.fragment_premium, container, false);
		iapPurchase1 = (Button)view.findViewById(R.id.button1);
		iapPurchase2 = (Button)view.findViewById(R.id.button2);
	
		
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
		
        mHelper.enableDebugLogging(false);

		// Setup finishes asynchronously, so the buttons have no click listeners until the
		// inventory query below has returned.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    ErrorUtils.showAlert(getFragmentManager(), R.string.iap_err);
    	            return;
                }

                List<String> moreSkus = new ArrayList<String>();
                moreSkus.add(SKU_30_DAYS);
                moreSkus.add(SKU_1_YEAR);
                
                // The inventory listener reads prices for exactly these two SKUs through
                // getSkuDetails.
                mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            }
        });
	
		return view;
	}

	
	@Override
	public void onResume() {

		// Runs on every resume and reads the User singleton, so an upgrade finished while another
		// screen was shown appears here.
		TextView premiumText = (TextView) getView().findViewById(R.id.premium_status);
		ImageView premiumImage = (ImageView) getView().findViewById(R.id.premium_status_image);
		
		User user = User.getInstance();
		 
		if(user.isPremium()){
			// A LONG date instance in the device locale turns the premium-until date into a full
			// written date, which fills the placeholder in iap_status_active.
			DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
			premiumText.setText(String.format(getString(R.string.iap_status_active), formatter.format(user.getPremiumUntilDate()))  );
			premiumImage.setBackgroundResource(R.drawable.green_point);			
		}else{
			premiumText.setText(R.string.iap_status_inactive);
			premiumImage.setBackgroundResource(R.drawable.red_point);
		}
		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Purchases started with REQUEST_ID return here, and the helper must get them for
        // mPurchaseFinishedListener to be called; a false result is only logged.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	Log.w(TAG, "onActivityResult not handled by IABUtil.");
        }

	}
	
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
           
        	if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                ErrorUtils.showAlert(getFragmentManager(), R.string.iap_err);
 	            return;
            }else if(!isAdded()){
            	return;
            }
            
        	// A purchase that is already owned is checked first: 30 days before 1 year. At most
        	// one PremiumTask starts, and the buttons then keep no click listeners.
        	Purchase purchase30 = inventory.getPurchase(SKU_30_DAYS);
        	if(purchase30 != null){
        		new PremiumTask(purchase30).execute();
        		return;
        	}
        	
        	Purchase purchase1y = inventory.getPurchase(SKU_1_YEAR); 
        	if(purchase1y != null){
        		new PremiumTask(purchase1y).execute();
        		return;
        	}
        	
        	SkuDetails skuDetails = inventory.getSkuDetails(SKU_30_DAYS);
        	
        	
        	
        	if(skuDetails != null){
        		final User user = User.getInstance();
        		iapPurchase1.setText(getString(R.string.iap1_title)+": "+skuDetails.getPrice());
        		iapPurchase1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Virtual users get login info instead of a purchase flow, because the
						// email or vuid passed as payload is what verifyDeveloperPayload later
						// compares.
						if(user.isVirtualUser()){
        		        	ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
        		        }else{
		        			String SKU = SKU_30_DAYS;
		        			mHelper.launchPurchaseFlow(getActivity(), SKU, REQUEST_ID, mPurchaseFinishedListener, user.getEmailOrVuid());
		        			
	        			}
					}					
				});
	        	
			}else{
    			Log.w(TAG, "30 days premium service not found!");
    			// Without SKU details there is no price to show, so the button stays disabled.
    			iapPurchase1.setEnabled(false);
    		}
			
			skuDetails = inventory.getSkuDetails(SKU_1_YEAR);
			
			if(skuDetails != null){
				final User user = User.getInstance();
				iapPurchase2.setText(getString(R.string.iap12_title)+": "+skuDetails.getPrice());
				iapPurchase2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if(user.isVirtualUser()){
		        			ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
		        		}else{
		        			String SKU = SKU_1_YEAR;
		        			mHelper.launchPurchaseFlow(getActivity(), SKU, REQUEST_ID, mPurchaseFinishedListener, user.getEmailOrVuid());
		        			
		        		}
					}					
				});
			
			}else{
    			Log.w(TAG, "1 year premium service not found!");
    			iapPurchase2.setEnabled(false);
    		}  
        }
    };
    
	/**
	 * Sends a verified purchase to the server in the background and applies the result on the UI
	 * side.
	 */
	private class PremiumTask extends SimpleAsyncTask<Purchase, Void, TLCalendar> {
		
		private Purchase purchase;
		

		public PremiumTask(Purchase purchase) {
			super(PremiumFragment.this, true);
			this.purchase = purchase;
		}

		@Override
		protected TLCalendar doInBackground() throws Exception {
			TLCalendar resultCalendar = null;
			// A payload mismatch returns null, so onPostExecute takes the failure branch and the
			// purchase is not consumed.
			if(verifyDeveloperPayload(purchase)){
				String SKU = purchase.getSku();
				// The lastUpdate of the current future itinerary is sent with the SKU in the
				// billing URL, and the server reply is read as a new itinerary whose calendar is
				// returned.
				String notMoreRecent =TLItinerary.getFutureItinerary().cal.lastUpdate;
				resultCalendar = TLItinerary.getFutureItinerary(URLUtils.getBillingURL(SKU, notMoreRecent), true, null).cal;
			}
			return resultCalendar;
		}
		
		@Override
		protected void onPostExecute(TLCalendar cal,
				Fragment fragment, Activity activity) {
			User user = User.getInstance();
			// The purchase is consumed only once the server returned a calendar and the user is
			// premium. On failure it stays owned, so the next inventory query finds it again and
			// reruns this task.
			if(cal!=null && user.isPremium()){
				mHelper.consumeAsync(purchase, null);	
				
				((MainActivity)activity).onLoginFinish(true);
				
				ErrorUtils.showInfo(((MainActivity)activity).getSupportFragmentManager(), R.string.iap_success);
			}
			else
			{
				Log.w(TAG, "Premium upgrade failed!! - will retry later when PremiumFragment is shown again");
				ErrorUtils.showInfo(getFragmentManager(), R.string.iap_fail2);
				// Both buttons are disabled so that no second purchase is started while an owned
				// one is still unconfirmed.
				iapPurchase1.setEnabled(false);
				iapPurchase2.setEnabled(false);
			}
		}
		
	}
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // For example, a purchase made while one account was logged in fails this check after
        // another account logs in, because the stored payload no longer equals getEmailOrVuid.
        String payload = p.getDeveloperPayload();
        
        User user = User.getInstance();
        // The payload must match the current user's email or virtual user id
        return payload.equals(user.getEmailOrVuid());
    }

    /**
     * Handles a finished purchase flow: a failed result or a payload mismatch only shows iap_fail,
     * and anything else goes to PremiumTask for the server upgrade.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	
        	if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
        		ErrorUtils.showAlert(getFragmentManager(), R.string.iap_fail);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
            	Log.w(TAG, "Error purchasing. Authenticity verification failed.");
            	ErrorUtils.showAlert(getFragmentManager(), R.string.iap_fail);
                return;
            }
                
            new PremiumTask(purchase).execute();
            
        }
    };

    /**
     * The request code passed to launchPurchaseFlow, which identifies the billing result when it
     * returns through onActivityResult.
     */
    public static final int REQUEST_ID = 10001; 

}
