package com.android.vending.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the in-app billing inventory: the purchases the user owns, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	/** Drops a consumed purchase; false when it was not owned. */
	boolean erasePurchase(String sku) { return mPurchaseMap.remove(sku) != null; }
}
