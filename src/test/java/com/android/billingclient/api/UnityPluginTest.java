/*
 * Drives UnityPlugin end to end against the billing client in stubs. It signs purchase JSON with a
 * freshly generated RSA pair, so that a test can make verification pass or fail on purpose. The
 * tests read what the game was sent from the "Unity" log lines, and reach the client's
 * package-private state (owned, connected, a client's listener) from its package.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.openiab.UnityPlugin;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The jobs as the game runs them through UnityPlugin; in the stand-in store's package, where a test may make the user pay.
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	/**
	 * Static, so PUBLIC_KEY and every signature in the class come from the same pair.
	 */
	private static final KeyPair KEYS = keys();
	private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	private final UnityPlugin plugin = UnityPlugin.instance();

	@Before
	public void setUp() {
		// The store's lists and setup result are static and UnityPlugin is a singleton, so without
		// these resets one test's purchases, connections or refused setup would carry into the
		// next.
		BillingClient.owned.clear();
		BillingClient.connected.clear();
		BillingClient.setupResult = BillingClient.result(BillingClient.BillingResponseCode.OK, "");
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static KeyPair keys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs the untouched JSON; when tampered, orderId GPA.1 becomes GPA.2 after signing, so the
	 * signature no longer matches the JSON the purchase carries.
	 */
	private static Purchase purchase(String storeSku, boolean tampered) throws Exception {
		String json = new JSONObject().put("productId", storeSku).put("orderId", "GPA.1").put("purchaseToken", "token").toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(json.getBytes());
		return new Purchase(tampered ? json.replace("GPA.1", "GPA.2") : json, Base64.getEncoder().encodeToString(signer.sign()));
	}

	private void init(String key) {
		HashMap<String, String> skus = new HashMap<>();
		skus.put("coins", "es.rentatec.noumi.coins_100");
		skus.put("no_ads", "es.rentatec.noumi.no_ads");
		skus.put("vip", "es.rentatec.noumi.vip");
		skus.put("gone", "es.rentatec.noumi.gone");
		plugin.init(key, skus);
	}

	/**
	 * Reports a completed payment to the purchases listener of the most recently connected client,
	 * which is the one the latest init created; before any init, connected is empty and get
	 * throws.
	 */
	private void pay(Purchase purchase) {
		BillingClient.connected.get(BillingClient.connected.size() - 1).mListener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK, ""), List.of(purchase));
	}

	// The payloads the game has received for one of its methods
	private static List<String> received(String method) {
		List<String> messages = new ArrayList<>();
		// Matches the stub UnityPlayer's log form, e.g. "BillingEventManager.OnDebugLog: "
		// followed by the payload.
		String prefix = UnityPlugin.EVENT_MANAGER + "." + method + ": ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith(prefix))
				messages.add(item.msg.substring(prefix.length()));
		return messages;
	}

	private JSONObject inventory() throws Exception {
		plugin.queryInventory();
		List<String> inventories = received("OnQueryInventorySucceeded");
		// Reads the last message right after the call, so the query must already have been
		// answered by the time queryInventory returns.
		return new JSONObject(inventories.get(inventories.size() - 1));
	}

	@Test
	public void setUpKeepsTheStoresInAppProductsUnderTheGamesSkus() throws Exception {
		init("");
		assertEquals(List.of(""), received("OnBillingSupported"));
		JSONArray products = inventory().getJSONArray("products");
		assertEquals(2, products.length());
		JSONObject coins = products.getJSONObject(0);
		assertEquals("coins", coins.getString("sku"));
		assertEquals("100 coins", coins.getString("title"));
		assertEquals("EUR 0.99", coins.getString("price"));
	}

	@Test
	public void setUpRefusedTellsBillingNotSupported() {
		BillingClient.setupResult = BillingClient.result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable");
		init("");
		assertEquals(List.of("Billing unavailable"), received("OnBillingNotSupported"));
		assertTrue(received("OnBillingSupported").isEmpty());
	}

	@Test
	public void inventoryHoldsTheOwnedPurchasesWithAValidSignatureUnderTheGamesSkus() throws Exception {
		init(PUBLIC_KEY);
		pay(purchase("es.rentatec.noumi.no_ads", false));
		BillingClient.owned.add(purchase("es.rentatec.noumi.coins_100", false));
		BillingClient.owned.add(purchase("es.rentatec.noumi.vip", true));
		BillingClient.owned.add(purchase("es.rentatec.noumi.unmapped", false));
		JSONArray purchases = inventory().getJSONArray("purchases");
		// Traced: no_ads was paid but is not in owned, so the owned-purchases query never returns
		// it. vip fails verification, and unmapped keeps its store SKU because SkuManager has no
		// entry for it. That leaves coins, then unmapped, in the order they were added.
		assertEquals(2, purchases.length());
		assertEquals("coins", purchases.getJSONObject(0).getString("sku"));
		assertEquals("es.rentatec.noumi.unmapped", purchases.getJSONObject(1).getString("sku"));
	}

	@Test
	public void buyingWithTheStandInStoreEndsCancelled() throws Exception {
		init(PUBLIC_KEY);
		plugin.purchaseProduct("coins");
		// The stub cancels every billing flow, so the purchase must fail and no success message
		// may be sent.
		assertEquals(-1005, new JSONObject(received("OnPurchaseFailed").get(0)).getInt("code"));
		assertTrue(received("OnPurchaseSucceeded").isEmpty());
	}

	@Test
	public void paidPurchaseIsCheckedAcknowledgedAndSentUnderTheGamesSku() throws Exception {
		init(PUBLIC_KEY);
		pay(purchase("es.rentatec.noumi.coins_100", false));
		assertEquals("coins", new JSONObject(received("OnPurchaseSucceeded").get(0)).getString("sku"));
		// The acknowledgement's result code, 0 (the stub's OK), reaches the game as a debug log.
		assertTrue(received("OnDebugLog").contains("[onAcknowledgePurchaseResponse] Result: 0"));

		pay(purchase("es.rentatec.noumi.coins_100", true));
		// A signature that no longer matches fails verification; only the first failure message
		// exists, so get(0) is this one.
		assertEquals(-1003, new JSONObject(received("OnPurchaseFailed").get(0)).getInt("code"));

		// A second init with an empty key turns verification off; pay then reaches this new client
		// as the last connected one, so even a tampered purchase succeeds, making two successes.
		init("");
		pay(purchase("es.rentatec.noumi.no_ads", true));
		assertEquals(2, received("OnPurchaseSucceeded").size());
	}

	@Test
	public void endClosesTheConnection() {
		init("");
		plugin.endConnection();
		assertTrue(BillingClient.connected.isEmpty());
	}
}
