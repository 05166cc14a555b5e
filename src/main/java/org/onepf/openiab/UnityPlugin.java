/*
 * Connects the game's scripts to GooglePlayBillingV3Helper. init records each game-to-store SKU
 * pair in SkuManager under the Google store name, then creates and starts the helper, and the
 * other entry points pass their work to that helper. Replies go out through the static
 * SendUnityMessage methods and the purchase listener, which turn results into JSON and send them
 * to the BillingEventManager object.
 */
package org.onepf.openiab;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.GooglePlayBillingV3Helper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * The class the game's scripts call: one entry point per job. What the game is told goes to one game object
 * through UnityPlayer.UnitySendMessage.
 */
public class UnityPlugin {
	public static final String EVENT_MANAGER = "BillingEventManager";
	public static final String STORE_GOOGLE = "com.google.play";

	private static final UnityPlugin sInstance = new UnityPlugin();

	/**
	 * Set only by init; queryInventory, purchaseProduct and endConnection dereference it, so
	 * calling them before init throws NullPointerException.
	 */
	private GooglePlayBillingV3Helper mHelper;

	/**
	 * On success sends the purchase in toJson's form; on failure sends a JSON object holding the
	 * result's code and message. A JSONException goes to the game as a debug log instead of
	 * leaving the callback.
	 */
	private final GooglePlayBillingV3Helper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
		try {
			if (result.isSuccess())
				UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnPurchaseSucceeded", toJson(purchase).toString());
			else
				UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnPurchaseFailed",
						new JSONObject().put("code", result.getResponse()).put("message", result.getMessage()).toString());
		} catch (JSONException e) {
			SendUnityMessageDebugLog("[onIabPurchaseFinished] Exception: " + e.getMessage());
		}
	};

	public static UnityPlugin instance() { return sInstance; }

	public GooglePlayBillingV3Helper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
		return mPurchaseFinishedListener;
	}

	// The game's entry points

	/**
	 * @param publicKey the app's public key in base64; empty: purchases are not verified
	 * @param skus game SKU -> store SKU
	 */
	public void init(String publicKey, HashMap<String, String> skus) {
		// Mappings build up across init calls, because SkuManager is shared and nothing here
		// clears it.
		for (Map.Entry<String, String> sku : skus.entrySet())
			SkuManager.getInstance().mapSku(sku.getKey(), STORE_GOOGLE, sku.getValue());
		mHelper = new GooglePlayBillingV3Helper(UnityPlayer.currentActivity, publicKey, skus);
		mHelper.startSetup();
	}

	public void queryInventory() {
		mHelper.queryInventoryAsync();
	}

	public void purchaseProduct(String sku) {
		mHelper.startPurchaseFlow(sku, UnityPlayer.currentActivity);
	}

	public void endConnection() {
		mHelper.endConnection();
	}

	// What the game is told

	public static void SendUnityMessageDebugLog(String message) {
		UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnDebugLog", message);
	}

	public static void SendUnityMessageBilligSupported() {
		UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnBillingSupported", "");
	}

	public static void SendUnityMessageBilligNotSupported(String message) {
		UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnBillingNotSupported", message);
	}

	/**
	 * Products carry only sku, title and price, while purchases use toJson's full form; for
	 * example {"products":[{"sku":"coins","title":"100 coins","price":"EUR
	 * 0.99"}],"purchases":[]}.
	 */
	public static void SendUnityMessageInventory(Inventory inventory) {
		try {
			JSONArray products = new JSONArray();
			for (SkuDetails details : inventory.getAllSkuDetails())
				products.put(new JSONObject().put("sku", details.getSku()).put("title", details.getTitle()).put("price", details.getPrice()));
			JSONArray purchases = new JSONArray();
			for (Purchase purchase : inventory.getAllPurchases())
				purchases.put(toJson(purchase));
			UnityPlayer.UnitySendMessage(EVENT_MANAGER, "OnQueryInventorySucceeded",
					new JSONObject().put("products", products).put("purchases", purchases).toString());
		} catch (JSONException e) {
			SendUnityMessageDebugLog("[SendUnityMessageInventory] Exception: " + e.getMessage());
		}
	}

	/**
	 * JSONObject.put with a null value removes the key, so a purchase field that is null is left
	 * out of the message.
	 */
	private static JSONObject toJson(Purchase purchase) throws JSONException {
		return new JSONObject().put("itemType", purchase.getItemType()).put("sku", purchase.getSku())
				.put("orderId", purchase.getOrderId()).put("purchaseToken", purchase.getToken())
				.put("originalJson", purchase.getOriginalJson()).put("signature", purchase.getSignature())
				.put("appstoreName", purchase.getAppstoreName());
	}
}
