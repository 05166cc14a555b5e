/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getSku() { return mJson.optString("productId"); }
	public String getOrderId() { return mJson.optString("orderId"); }
	public String getPurchaseToken() { return mJson.optString("purchaseToken"); }
	public boolean isAcknowledged() { return mJson.optBoolean("acknowledged"); }

	// The store's purchaseState: 0 purchased, 4 pending
	public int getPurchaseState() {
		switch (mJson.optInt("purchaseState")) {
			case 0: return PurchaseState.PURCHASED;
			case 4: return PurchaseState.PENDING;
			default: return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {
		private final BillingResult mBillingResult;
		private final List<Purchase> mPurchases;

		public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			mBillingResult = billingResult;
			mPurchases = purchases;
		}

		public int getResponseCode() { return mBillingResult.getResponseCode(); }
		public List<Purchase> getPurchasesList() { return mPurchases; }
	}
}
