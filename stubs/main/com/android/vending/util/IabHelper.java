package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) { }
	public void enableDebugLogging(boolean enable) { }
	public void startSetup(OnIabSetupFinishedListener listener) { }
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) { }
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) { }
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) { }
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
	public void dispose() { }
}
