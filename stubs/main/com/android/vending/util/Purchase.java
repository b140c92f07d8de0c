package com.android.vending.util;

public class Purchase {
	public String getSku() { return null; }
	public String getOrderId() { return null; }
	public long getPurchaseTime() { return 0; }
	public int getPurchaseState() { return 0; }
	public String getDeveloperPayload() { return null; }
}
