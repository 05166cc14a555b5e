/*
 * Collects product details and owned purchases in two insertion-ordered maps, each keyed by the
 * SKU the object carries when it is added. A second entry with the same SKU replaces the first but
 * keeps the first one's position, and eraseAllPurchases empties only the purchases.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The products' details and the owned purchases, each under the game's SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Collection<SkuDetails> getAllSkuDetails() { return mSkuMap.values(); }

	public void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public Collection<Purchase> getAllPurchases() { return mPurchaseMap.values(); }
	public void eraseAllPurchases() { mPurchaseMap.clear(); }
}
