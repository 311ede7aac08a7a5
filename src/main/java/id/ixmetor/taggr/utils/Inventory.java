/*
 * Map from SKU to Purchase that the billing helper fills. A second purchase with the same SKU
 * replaces the first, and an unknown SKU gives null.
 */
package id.ixmetor.taggr.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by SKU.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
