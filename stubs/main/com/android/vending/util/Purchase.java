package com.android.vending.util;

/** Stand-in for one in-app billing purchase, as the billing service reports it. */
public class Purchase {
	String mSku, mOrderId, mDeveloperPayload;
	long mPurchaseTime;
	int mPurchaseState;

	/**
	 * Takes fields directly, unlike the library's, which parses the purchase JSON.
	 */
	public Purchase(String sku, String orderId, long purchaseTime, int purchaseState, String developerPayload) {
		mSku = sku;
		mOrderId = orderId;
		mPurchaseTime = purchaseTime;
		mPurchaseState = purchaseState;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() { return mSku; }
	public String getOrderId() { return mOrderId; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
