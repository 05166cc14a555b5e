/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
