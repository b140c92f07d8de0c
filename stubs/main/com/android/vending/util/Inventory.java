package com.android.vending.util;

public class Inventory {
	public Purchase getPurchase(String sku) { return null; }
}
