/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls.
 * The store sells the products of stubs/catalogue.tsv and answers unpaid: the user owns nothing and cancels every billing flow. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	// The store's state, shared by its clients
	static final List<Purchase> owned = new ArrayList<>();
	static final List<BillingClient> connected = new ArrayList<>();
	static BillingResult setupResult = result(BillingResponseCode.OK, "");

	PurchasesUpdatedListener mListener;

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
	}

	public static Builder newBuilder(Context context) { return new Builder(); }

	public static class Builder {
		private final BillingClient mClient = new BillingClient();
		/**
		 * Has no effect, and build never checks for it; the real Billing Library 3 builder's build
		 * throws IllegalArgumentException if pending purchases were not enabled.
		 */
		public Builder enablePendingPurchases() { return this; }
		public Builder setListener(PurchasesUpdatedListener listener) { mClient.mListener = listener; return this; }
		public BillingClient build() { return mClient; }
	}

	static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	/**
	 * Reports setup at once on the calling thread with the shared setupResult; the real client
	 * binds to the Play service and calls the listener later, asynchronously.
	 */
	public void startConnection(BillingClientStateListener listener) {
		connected.add(this);
		listener.onBillingSetupFinished(setupResult);
	}

	public void endConnection() {
		connected.remove(this);
	}

	// Answers the details of the requested products of the requested type that the catalogue lists
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get("stubs", "catalogue.tsv"))) {
				String[] f = line.split("\t");
				if (params.mSkus.contains(f[0]) && f[1].equals(params.mType))
					details.add(new SkuDetails(new JSONObject().put("productId", f[0]).put("type", f[1])
							.put("title", f[2]).put("price", f[3]).toString()));
			}
		} catch (IOException | JSONException e) {
			listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), details);
			return;
		}
		listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(owned));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase of " + params.mSkuDetails.getSku()), null);
		return result(BillingResponseCode.OK, "");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
	}
}
