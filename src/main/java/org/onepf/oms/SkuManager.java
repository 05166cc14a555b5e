/*
 * Keeps, per store name, a map from the store's SKU to the game's SKU. mapSku fills it and getSku
 * reads it, and the one shared instance serves the whole plug-in.
 */
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the game's SKUs to each store's SKUs and back.
 */
public class SkuManager {
	private static final SkuManager sInstance = new SkuManager();

	// store name -> (store SKU -> game SKU)
	private final Map<String, Map<String, String>> mStoreSkus = new HashMap<>();

	public static SkuManager getInstance() { return sInstance; }

	public void mapSku(String sku, String storeName, String storeSku) {
		// A second mapping for the same store SKU replaces the game SKU recorded first.
		mStoreSkus.computeIfAbsent(storeName, name -> new HashMap<>()).put(storeSku, sku);
	}

	/** @return the game's SKU for the store's SKU, or the store's SKU itself where none is mapped */
	public String getSku(String storeName, String storeSku) {
		Map<String, String> skus = mStoreSkus.get(storeName);
		// An unmapped SKU, or an unknown store, passes through unchanged.
		return skus != null && skus.containsKey(storeSku) ? skus.get(storeSku) : storeSku;
	}
}
