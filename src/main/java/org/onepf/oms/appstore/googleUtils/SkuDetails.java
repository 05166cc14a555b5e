/*
 * Holds a product's SKU, title and price with the JSON they came from, all set once in the
 * constructor.
 */
package org.onepf.oms.appstore.googleUtils;

/**
 * A product's details, under the game's SKU, with the store's JSON they come from.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final String mJson;

	public SkuDetails(String sku, String title, String price, String json) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
		mJson = json;
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPrice() { return mPrice; }
	public String getJson() { return mJson; }
}
