/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

public class BillingResult {
	private int mResponseCode;
	private String mDebugMessage = "";

	public int getResponseCode() { return mResponseCode; }
	public String getDebugMessage() { return mDebugMessage; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final BillingResult mResult = new BillingResult();
		public Builder setResponseCode(int code) { mResult.mResponseCode = code; return this; }
		public Builder setDebugMessage(String message) { mResult.mDebugMessage = message; return this; }
		public BillingResult build() { return mResult; }
	}
}
