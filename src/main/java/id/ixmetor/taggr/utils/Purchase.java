/*
 * Parses the billing purchase JSON into its SKU and purchase state. A missing productId throws
 * JSONException, while a missing purchaseState reads as 0.
 */
package id.ixmetor.taggr.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in its purchase JSON.
 */
public class Purchase {

	private final String mSku;
	private final int mPurchaseState;

	public Purchase(String purchaseJson) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		mSku = purchase.getString("productId");
		mPurchaseState = purchase.optInt("purchaseState");
	}

	public String getSku() {
		return mSku;
	}

	/**
	 * 0 purchased, 1 cancelled, 2 refunded.
	 */
	public int getPurchaseState() {
		return mPurchaseState;
	}
}
