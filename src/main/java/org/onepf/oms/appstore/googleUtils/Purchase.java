/*
 * Wraps one store purchase: the constructor keeps the raw JSON and signature and parses the SKU,
 * order ID and token out of the JSON. Only the SKU can change later, through setSku, so the raw
 * JSON keeps the store's SKU while getSku may return the game's.
 */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase JSON; its SKU is set to the game's SKU once mapped.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mAppstoreName;
	private final String mOrderId;
	private final String mToken;
	private String mSku;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mAppstoreName = appstoreName;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId is absent, so such a purchase is never
		// built; a missing orderId or purchaseToken becomes the empty string.
		mSku = json.getString("productId");
		mOrderId = json.optString("orderId");
		mToken = json.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getAppstoreName() { return mAppstoreName; }
	public String getOrderId() { return mOrderId; }
	public String getToken() { return mToken; }
	public String getSku() { return mSku; }
	public void setSku(String sku) { mSku = sku; }
}
