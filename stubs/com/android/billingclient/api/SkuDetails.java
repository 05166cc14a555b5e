/* Stand-in for the Google Play Billing Library 3 and the store behind it (see README): only the members the plug-in calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String mOriginalJson;
	private final JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mOriginalJson = jsonSkuDetails;
		mJson = new JSONObject(jsonSkuDetails);
	}

	public String getOriginalJson() { return mOriginalJson; }
	public String getSku() { return mJson.optString("productId"); }
	public String getTitle() { return mJson.optString("title"); }
	public String getPrice() { return mJson.optString("price"); }
}
