/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

public class BillingFlowParams {
	SkuDetails mSkuDetails;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final BillingFlowParams mParams = new BillingFlowParams();
		public Builder setSkuDetails(SkuDetails details) { mParams.mSkuDetails = details; return this; }
		public BillingFlowParams build() { return mParams; }
	}
}
