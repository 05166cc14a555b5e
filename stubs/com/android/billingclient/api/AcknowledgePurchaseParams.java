/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	String mPurchaseToken;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();
		public Builder setPurchaseToken(String token) { mParams.mPurchaseToken = token; return this; }
		public AcknowledgePurchaseParams build() { return mParams; }
	}
}
