/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
