package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the in-app billing service and its helper: this store takes no payment, so the
 * user owns no purchase and every purchase flow ends unpaid.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_NOT_SET_UP = -1001;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	boolean mDebugLog = false;
	boolean mSetupDone = false;
	Inventory mInventory = new Inventory();	// what the user owns

	/**
	 * Both arguments are ignored, unlike the library's helper, which keeps them for setup and
	 * signature checks.
	 */
	public IabHelper(Context ctx, String base64PublicKey) { }

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		logDebug("Setup done.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers at once on the calling thread; the library's helper queries on a background thread
	 * and throws before setup.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("Query inventory.");
		listener.onQueryInventoryFinished(result("Inventory refresh successful."), mSetupDone ? mInventory : null);
	}

	/**
	 * Starts no purchase activity: the listener hears a cancel at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku);
		IabResult r = result("");
		if (r.isSuccess())
			r = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " ended unpaid.");
		listener.onIabPurchaseFinished(r, null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		logDebug("Consume " + purchase.getSku());
		IabResult r = result("Successful consume of sku " + purchase.getSku());
		if (r.isSuccess() && !mInventory.erasePurchase(purchase.getSku()))
			r = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		listener.onConsumeFinished(purchase, r);
	}

	/** This service starts no activity, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
	}

	IabResult result(String message) {
		return mSetupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, message) : new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d("AWSENDER", "IabHelper:: " + msg);
	}
}
