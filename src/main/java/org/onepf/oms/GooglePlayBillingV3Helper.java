/*
 * Connects the Google Play Billing Library to the Unity plugin for in-app products: it opens a
 * BillingClient, loads product details into an Inventory, launches purchases, checks each
 * purchase's RSA signature and reports the outcome to Unity. Calls must happen in order: construct
 * the helper, then call startSetup. Its connection callback queries product details, and when they
 * answer it tells Unity that billing is supported; only after that do queryInventoryAsync and
 * startPurchaseFlow have an Inventory to use. Purchase results arrive in onPurchasesUpdated and
 * pass through handlePurchase, which verifies, acknowledges and stores them in the shared
 * Inventory before calling the listener taken from UnityPlugin. Store product ids are mapped to
 * developer-facing ids through SkuManager, keyed by GetAppstoreName.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.openiab.UnityPlugin;

/**
 * The class is its own listener for four billing callbacks, so every asynchronous answer from
 * mBillingClient lands in one of the methods below.
 */
public class GooglePlayBillingV3Helper implements
		PurchasesUpdatedListener, BillingClientStateListener,
		SkuDetailsResponseListener, AcknowledgePurchaseResponseListener {
	

	// Keep track of the initialization of this object
	private boolean mSetupDone = false;
	
	/**
	 * Makes sure Unity is told that billing is supported at most once, even if product details are
	 * queried again later.
	 */
	private boolean mBillingStatusNotified = false;
	
	/**
	 * Created only in onBillingSetupFinished after a successful connection. queryInventoryAsync,
	 * startPurchaseFlow and handlePurchase read it without a null check, so that callback must
	 * have succeeded first.
	 */
	private Inventory mInventory;
	
	// The Google Play Billing Library's client
	private BillingClient mBillingClient;
	
	// Application context
	private Context mContext;
	
	// The key needed to verify purchases
	private String mSignatureBase64 = null;
	
	/**
	 * Taken from UnityPlugin at construction. It receives purchase successes, failed signature
	 * checks and cancellations; on a failure the purchase argument is null.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;
	
	// The skus whose details are queried
	private HashMap<String, String> mSkus;
	
	/**
	 * Every product-details request, purchase query and stored purchase in this class uses this
	 * one type.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	
	// HELPER CODES
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper's own error codes count down from this base. Within this class, only verification
     * failure and user cancellation are ever produced.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
	
	
    /**
     * Log tag used by the signature checking code below.
     */
    final private String TAG = "GooglePlayBillingV3Helper";
    
	/**
	 * Carries a result code with its message and, on success, the purchase as converted into the
	 * plugin's own Purchase type.
	 */
	public interface OnIabPurchaseFinishedListener{
		public void onIabPurchaseFinished(IabResult result, org.onepf.oms.appstore.googleUtils.Purchase info);
	}
	
	
	/**
	 * skus maps ids to store product ids; its values are exactly the ids queried in
	 * onBillingSetupFinished.
	 */
	public GooglePlayBillingV3Helper(Context context, String base64EncodedPublicKey, HashMap<String, String> skus){
		UnityPlugin.SendUnityMessageDebugLog("[GooglePlayBillingV3Helper] Enters");
		
		// The application context outlives any Activity passed in, so the BillingClient built from
		// it later does not depend on that Activity.
		mContext = context.getApplicationContext();
		mSkus = skus;
		// An empty key turns into null, and a null key makes isSignatureValid accept every
		// purchase without checking it. A null argument here would throw, because equals is called
		// on it.
		if (base64EncodedPublicKey.equals(""))
			base64EncodedPublicKey = null;
		mSignatureBase64 = base64EncodedPublicKey;
		
		// UnityPlugin.instance() must already exist when the helper is constructed.
		mPurchaseListener = UnityPlugin.instance().getPurchaseFinishedListener();
		
		UnityPlugin.SendUnityMessageDebugLog("[GooglePlayBillingV3Helper] Leaves");
	}
	
	/**
	 * Destroys the billing client when it is no needed anymore.
	 **/
	public void endConnection(){
		// Setting the client to null makes repeated calls harmless. mSetupDone stays true, though,
		// so startSetup throws on this instance afterwards.
		if (mBillingClient != null){
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}
	
	/**
	 * Setup
	 * Sets up the library when started
	 */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
    	UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Enters");
    	// On success, details for all mapped store ids are requested as in-app products. A fresh
    	// Inventory is created here and replaces any earlier one.
    	if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
    		// Launch a query to Play Store for the items we need
    		UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] OK");
    		
    		SkuDetailsParams skuDetailsParamsInApp = SkuDetailsParams.newBuilder()
    		    	    .setSkusList(new ArrayList<String>(mSkus.values()))
    		    	    .setType(ITEM_TYPE_INAPP)
    		    	    .build();
    		mInventory = new Inventory();
    		
    		// The answer arrives in onSkuDetailsResponse, because this object is passed as the
    		// listener.
    		mBillingClient.querySkuDetailsAsync(skuDetailsParamsInApp, this);
    	} else{
    		UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Problem: " + billingResult.getDebugMessage());
    		// On failure, Unity is told that billing is not supported, and mInventory is left
    		// unset.
    		UnityPlugin.SendUnityMessageBilligNotSupported(billingResult.getDebugMessage());
    	}	
    	UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Leaves");    		
    }
    
    @Override
    public void onBillingServiceDisconnected() {
    	// This only logs the disconnect; nothing here restarts the connection.
    	UnityPlugin.SendUnityMessageDebugLog("[onBillingServiceDisconnected]");
    }
    
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
    	// The acknowledgement result is only logged; a failed acknowledgement does not change the
    	// stored purchase or the listener result.
    	UnityPlugin.SendUnityMessageDebugLog("[onAcknowledgePurchaseResponse] Result: " + result.getResponseCode());
	}
    
	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
		UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Enters");
		UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Result: " + result.getResponseCode());

		// Each detail is stored under the developer-facing id from SkuManager and keeps the
		// original JSON, so startPurchaseFlow can rebuild the library's SkuDetails from it later.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
			String sku;
			String title;
			String price;
			
			for (SkuDetails skuDetails : skuDetailsList)
			{
				// Handle the sku to be used by developers
				sku = SkuManager.getInstance().getSku(GetAppstoreName(), skuDetails.getSku());
				// Handle the title
				title = skuDetails.getTitle();
				// Handle the price
				price = skuDetails.getPrice();
				
				// Add inventory item
				org.onepf.oms.appstore.googleUtils.SkuDetails inv = new org.onepf.oms.appstore.googleUtils.SkuDetails(sku, title, price, skuDetails.getOriginalJson());
				mInventory.addSkuDetails(inv);
			}
		}
    	// This runs even when the details query failed. Unity still hears that billing is
    	// supported, just with an empty inventory.
    	if (!mBillingStatusNotified){
    		// Once the sku query has answered, send a message to Unity to warn that billing is ready
			UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] SendUnityMessageBilligSupported");
			UnityPlugin.SendUnityMessageBilligSupported();
    		mBillingStatusNotified = true;
    	}
    	
		UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Leaves");
    }
    
	@Override
	public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
    	UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] Enters");
    	
		// Send logging information
    	String logLine = "";
    	// Builds one log line for all purchases. For example, two purchases give "Sku: a, orderId:
    	// x, state: PURCHASED; Sku: b, orderId: y, state: PENDING; ". An unrecognised state leaves
    	// the state text empty.
    	if (purchases != null){
			for (int i = 0; i < purchases.size(); i++){
				Purchase purchase = purchases.get(i);
				
				String state = "";
				switch (purchase.getPurchaseState()){
					case Purchase.PurchaseState.PENDING:
						state = "PENDING";
						break;
					case Purchase.PurchaseState.PURCHASED:
						state = "PURCHASED";
						break;
					case Purchase.PurchaseState.UNSPECIFIED_STATE:
						state = "UNSPECIFIED_STATE";
						break;
					default:
						break;
				}
				logLine += "Sku: " + purchase.getSku() + ", orderId: " + purchase.getOrderId() + ", state: " + state;
				logLine += "; ";
			}
    	}
		UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] " + logLine);
    	
    	// Only an OK result passes purchases on to handlePurchase. Already-owned and unavailable
    	// items are ignored, and any other error code also ends without a listener call.
    	if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                	handlePurchase(purchase);
                }
            }
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
			// Item already owned. Nothing to do here
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE){
			// Item unavailable. Nothing to do here
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
			// The user cancelled the transaction. Report it to the callback so the client can do something with it
			IabResult iabResult = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			// Cancellation is the only failure reported from this method; the purchase argument is
			// null.
			if (mPurchaseListener != null){
				mPurchaseListener.onIabPurchaseFinished(iabResult, null);
			}
		}
    	
    	UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] Leaves");
    }
	
	public void startSetup(){
		UnityPlugin.SendUnityMessageDebugLog("[startSetup] Enters");
		
        // mSetupDone is set right after startConnection, without waiting for
        // onBillingSetupFinished. So true means setup was started, not that the client is
        // connected.
        if (mSetupDone) throw new IllegalStateException("GooglePlayBillingV3Helper helper is already set up.");
        
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, but
        // handlePurchase acts only on those in the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(mContext)
        		.enablePendingPurchases()
        		.setListener(this)
        		.build();
        
        mBillingClient.startConnection(this);
        
        mSetupDone = true;
		
		UnityPlugin.SendUnityMessageDebugLog("[startSetup] Leaves");
	}
	

	/**
	 * @brief Query the inventory
	 */
	public void queryInventoryAsync(){
		// All the overloads lead to the four-argument version, which ignores querySkuDetails and
		// both extra id lists.
		queryInventoryAsync(true);
	}
	
	/**
	 * @param querySkuDetails
	 * @details Query the inventory
	 */
	public void queryInventoryAsync(boolean querySkuDetails){
		queryInventoryAsync(querySkuDetails, null);
	}
	
	/**
	 * @param querySkuDetails
	 * @param moreSkus
	 * @details Query the inventory
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus){
		queryInventoryAsync(querySkuDetails, moreSkus, null);
	}

	
	/**
	 * @param querySkuDetails
	 * @param moreSkus
	 * @param moreSubsSkus
	 * @details Query the inventory of in-app purchases
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus){
		UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] Enters");
		// Clears the purchases but keeps the product details, so the inventory reflects only what
		// queryPurchases returns now.
		mInventory.eraseAllPurchases();
		
		// This query is synchronous despite the method's name. If the response is not OK, the
		// inventory is left without purchases, yet it is still sent to Unity as a success.
		Purchase.PurchasesResult purchasesResultInApp = mBillingClient.queryPurchases(ITEM_TYPE_INAPP);
        if (purchasesResultInApp.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
        	AddPurchasesToInventory(purchasesResultInApp);
        }
        UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] IAPs added");
        
        OnQueryInventoryFinished(true);
        UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] Leaves");
	}

	public void startPurchaseFlow(String itemSku, Activity activity){
		UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Enters");
		
		try {
			// Looks up the details by the developer-facing id stored in onSkuDetailsResponse and
			// rebuilds the library object from their original JSON. The purchase result comes
			// later, through onPurchasesUpdated.
			org.onepf.oms.appstore.googleUtils.SkuDetails details = mInventory.getSkuDetails(itemSku);
			SkuDetails skuDetails = new SkuDetails(details.getJson());
			
			// Launch the billing flow
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
			        .setSkuDetails(skuDetails)
			        .build();
			mBillingClient.launchBillingFlow(activity, flowParams);
		} catch (JSONException e) {
			UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Exception: " + e.getMessage());
		}
		
		UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Leaves");
	}

    // Notifies the listener when the queryInventoryAsync method has been executed
    // Informing that the inventory has been migrated to Unity
    public void OnQueryInventoryFinished(boolean success){
        // The flag only changes the log message; the inventory is always sent to Unity.
        if (success)
        	UnityPlugin.SendUnityMessageDebugLog("[OnQueryInventoryFinished] Success");
        else
        	UnityPlugin.SendUnityMessageDebugLog("[OnQueryInventoryFinished] No success");
		
		UnityPlugin.SendUnityMessageInventory(mInventory);
    }
    
	void handlePurchase(Purchase purchase) 
	{
		UnityPlugin.SendUnityMessageDebugLog("[handlePurchase] Enters");
		// A null purchase returns before any work; only the entry log has been sent.
		if (purchase == null)
			return;
		
		String sku = purchase.getSku();
	    
	    // Pending and unspecified purchases are not acknowledged, stored or reported here.
	    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) 
	    {
	    	// A purchase whose signature fails is reported as a verification failure. It is
	    	// neither acknowledged nor added to the inventory.
	    	if (!isSignatureValid(purchase)) {
	    		IabResult result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
	            if (mPurchaseListener != null)
	                mPurchaseListener.onIabPurchaseFinished(result, null);
			} else{
				// Acknowledge the purchase if it has not been acknowledged yet
		        if (!purchase.isAcknowledged()) {
		            // Acknowledgement is asynchronous, and its answer goes to
		            // onAcknowledgePurchaseResponse. The purchase is stored and reported without
		            // waiting for it.
		            AcknowledgePurchaseParams acknowledgePurchaseParams =
		                    AcknowledgePurchaseParams.newBuilder()
		                            .setPurchaseToken(purchase.getPurchaseToken())
		                            .build();
		            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
			    }	    	
			
				// Add purchase to the inventory
				AddPurchaseToInventory(purchase);
				
				// AddPurchaseToInventory stored the purchase under its developer-facing id, so the
				// store id is mapped the same way here to find it.
				org.onepf.oms.appstore.googleUtils.Purchase iabPurchase = mInventory.getPurchase(SkuManager.getInstance().getSku(GetAppstoreName(), sku));
	    		IabResult success = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				mPurchaseListener.onIabPurchaseFinished(success, iabPurchase);				
	    	}
	    }
		
		UnityPlugin.SendUnityMessageDebugLog("[handlePurchase] Leaves");
	}

	private void AddPurchaseToInventory(Purchase purchase){
    	// Converts the purchase into the plugin's Purchase from its original JSON and signature.
    	// The store id is then replaced by the developer-facing id before the purchase is added to
    	// the inventory.
    	String jsonPurchase = purchase.getOriginalJson();
    	String jsonSignature = purchase.getSignature();
		org.onepf.oms.appstore.googleUtils.Purchase iabPurchase = null;
		try {
			iabPurchase = new org.onepf.oms.appstore.googleUtils.Purchase(ITEM_TYPE_INAPP, jsonPurchase, jsonSignature, GetAppstoreName());
		} catch (JSONException e) {
		}
		
		// Only purchases in the PURCHASED state are added, so pending ones returned by
		// queryPurchases stay out of the inventory.
		if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			String internalSku = iabPurchase.getSku();
			String sku = SkuManager.getInstance().getSku(GetAppstoreName(), internalSku);
			iabPurchase.setSku(sku);
			mInventory.addPurchase(iabPurchase);
		}
	}
	
	private void AddPurchasesToInventory(Purchase.PurchasesResult purchasesResult){
    	List<Purchase> purchases = purchasesResult.getPurchasesList();

        // Purchases with a bad signature are logged and skipped, so they never appear in the
        // inventory sent to Unity.
        for (Purchase purchase : purchases){
        	if (!isSignatureValid(purchase)) {
        		UnityPlugin.SendUnityMessageDebugLog("[AddPurchasesToInventory] Signature verification failed for sku " + purchase.getSku());
        		continue;
        	}
        	AddPurchaseToInventory(purchase);
        }
	}

	private boolean isSignatureValid(Purchase purchase) {
		// A null key switches verification off entirely; see the constructor.
		if (mSignatureBase64 == null)
			return true;

		// The public key is decoded again from Base64 on every call.
		return verify(generatePublicKey(mSignatureBase64), purchase.getOriginalJson(), purchase.getSignature());
	}

	private boolean verify(PublicKey publicKey, String signedData, String signature) {
		byte[] signatureBytes;
		try {
			// A signature that is not valid Base64 makes verification return false.
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Base64 decoding failed.");
			return false;
		}
		try {
			// Checks the SHA1withRSA signature over the bytes of the raw purchase JSON. A missing
			// algorithm, a bad key or a signature error is logged and yields false rather than an
			// exception.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(signatureBytes)) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		}
		return false;
	}

	private PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// Expects Base64 of an X.509-encoded public key. A malformed key leaves this method as
			// IllegalArgumentException, which propagates out of isSignatureValid to whoever called
			// it.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}
	
    private String GetAppstoreName()
    {
    	// Used as the SkuManager key whenever store ids are mapped to developer-facing ids, both
    	// for product details and for purchases.
    	return "com.google.play";
    }
}
