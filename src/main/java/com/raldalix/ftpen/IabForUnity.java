/*
 * Bridges Unity script calls to in-app billing through one lazily created instance that wraps an
 * IabHelper, and reports every outcome back by sending messages to the "_GameRoot" object in
 * Unity. Construction starts helper setup asynchronously and, if it succeeds, queries owned
 * purchases into mInventory. The static entry points create the instance when needed and forward
 * to instance methods. A purchase holds mIsDuringPurchase until the purchase listener runs, which
 * records the purchase in mInventory and reports it through verifyDeveloperPayload. Consuming
 * removes it and reruns RePurchaseInventry. The hosting activity must forward onActivityResult to
 * handleActivityResult so the helper can deliver purchase results.
 */
package com.raldalix.ftpen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldalix.google.iab.IabHelper;
import com.raldalix.google.iab.IabResult;
import com.raldalix.google.iab.Inventory;
import com.raldalix.google.iab.Purchase;
import com.raldalix.google.iab.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class IabForUnity
{
	// Debug tag, for logging
    static final String TAG = "IabForUnity";
    
 // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * Passed to the IabHelper constructor as the key for checking purchase signatures;
     * ModifyBase64Key later hands the helper a different key.
     */
    private static final String base64EncodedPublicKey="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuKIvboGijS6ORsjg4gW1q/EwsVhnA0BjPIVAsEcUfEp8XAZW1xUxro6ZqFG88ihw21e7v0Lf2Iy7YcVOd6TxIPcKcxAnU3gFfV39vNb4tfjSpalId/AZnOzKnbBQrnaZOJLG+FUYSnWBN8ujXnN1u5WX54ICrXpImv3LKF6hwfghnNIu84Ve+KlR4zYVsdMBzkGhE8IE3ZlbfQn0W1JOOwbq5l6f7Nn00CDYj8adY9KmzfzBEYvEdDFJQkqqevQ22/v43ZWRhidNNmamOGiW912Nca2UmWoz9UDDxbJC5Ds2RjOSp87GptOCkAQN6nmwXP3quF6YrWqu8PcxkZd1YQIDAQAB";

	/**
	 * A static method to put the <b>first</b> call.
	 */
	public static IabForUnity GetInstnce(Activity act)
	{
		// The activity is only used when no instance exists yet; later calls ignore act and return
		// the same instance.
		checkInstance(act);
		return mInstance;
	}
	
	/**
	 * Another method to check whether the source is needed to be released.
	 */
	public static void Dispose()
	{
		// Only the helper is disposed; mInstance stays set, so a later GetInstnce returns this
		// same object rather than building a new helper.
		if(mInstance != null)
		{
			mInstance.onDestory();
		}
	}
	
	/**
	 * Shared instance created by checkInstance and reached by every static entry point.
	 */
	private static IabForUnity mInstance = null;
    
    private String mProductID = "";
    /**
     * True from launching a purchase flow until the purchase or consume listener clears it; while
     * set, PurchaseProduct and RePurchaseInventry report BuyGoogleIabFail instead of going on.
     */
    private boolean mIsDuringPurchase = false;
    // The helper object
    private IabHelper mHelper;
    private Context mContext = null;
    
    /**
     * Local record of owned purchases: replaced by the initial query, extended by each successful
     * purchase and trimmed by successful consumes. It starts as an empty Inventory so lookups work
     * before setup finishes.
     */
    private Inventory mInventory = null;
    
 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success mInventory is replaced as a whole by the queried inventory; on failure the
        // empty default stays, so ConsumProduct and RePurchaseInventry find nothing.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            mInventory = inventory;

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // Cleared before any other check, so a failed or cancelled purchase also releases the
            // lock for later purchases.
            mIsDuringPurchase = false;
            
            if (mHelper == null) return;

            // On failure Unity first gets an OCLog message with the result text, then
            // BuyGoogleIabFail with an empty body.
            if (result.isFailure()) {
            	complain("Error purchasing: " + result);
            	UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "Error purchasing: " + result);
            	
            	Log.d(TAG, "result.isFailure");
        		UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
                return;
            }

            // 添加成功购买的物品
        	mInventory.addPurchase(purchase);
        	// The purchase is recorded first so ConsumProduct can later find it by SKU.
        	// verifyDeveloperPayload then sends the success message to Unity.
        	if(!verifyDeveloperPayload(purchase))
        	{
        	}
        }
    };
    
    /**
     * 查询商品列表回调
     */
    IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener()
    {
		// Handles the SKU details query started by GetProductPriceInfo_; a failure is only logged,
		// so Unity gets no GoogleProductsPriceInfo message in that case.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (mHelper == null)
			{
				return;
			}
			// Is it a failure?
			if (result.isFailure())
			{
				complain("Failed to mGotSkuDetailsListener: " + result);
			}
			else
			{
				Log.d(TAG, "mGotSkuDetailsListener was successful.");
				List<SkuDetails> list = inv.getSkuDetailsList();
				String sendData = "";
				for (SkuDetails temp : list)
				{
					// Each SKU adds three semicolon-terminated fields, so two items give
					// "a;1.99;USD;b;0.99;USD;" and Unity reads the string in triples. An empty
					// details list sends an empty string.
					sendData += temp.getSku() + ";" + temp.getPrice() + ";" + temp.getCurrenyCode() + ";";
				}
				UnityPlayer.UnitySendMessage("_GameRoot", "GoogleProductsPriceInfo", sendData);
			}
		}
	};

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Builds and sends the Unity success message for a purchase, choosing the message and its
        // format from the purchase's isFlexion flag.
        String payload = p.getDeveloperPayload();
        String token = p.getToken();
        String sku = p.getSku();
        String orderid = p.getOrderId();
        String orginjson = p.getOriginalJson();
        
        boolean bFlexionFailed = p.getIsFlexion();
        
        Log.d(TAG, "isFlexion.isFailure" + bFlexionFailed);
        
        // The default body is "sku,payload,token,orderid", for example "gem1,p1,tok,GPA.1". A null
        // field appears as the text "null" through string concatenation.
        String ReturnData = sku + "," + payload + "," + token + "," + orderid;
        
        if(bFlexionFailed)
        {
            try {
        		// Produces {"orginJson":"...","signature":"..."}; JSONStringer escapes the quotes
        		// inside the original purchase JSON so it nests as one string value.
        		ReturnData = new JSONStringer().object().key("orginJson").value(orginjson).key("signature").value(p.getSignature()).endObject().toString();
        		UnityPlayer.UnitySendMessage("_GameRoot", "BuyFlexionIabSuccess", ReturnData);
			} catch (JSONException e) {
				// A JSON build error reports BuyGoogleIabFail and returns false; this is the only
				// path that returns false.
				Log.d(TAG, "isFlexion.isFailure");
				UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
				return false;
			}
        }
        else
        {
	        /*调用Unity端，通知完成支付逻辑*/
        	UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabSuccess", ReturnData);
        }
        
        return true;
    }
    
    public static void InitGoogleIab(Activity activity)
    {
    	// Called from MainActivity.init, so setup and the initial inventory query start when the
    	// activity is created.
    	IabForUnity.GetInstnce(activity);	
    }
    
    public static void GoogleIabBuy(String productId, String developPayload)
    {
    	// If no instance exists yet, it is built on the current Unity activity.
    	checkInstance(UnityPlayer.currentActivity);
    	
    	mInstance.PurchaseProduct(productId, developPayload);
    }
    
    public static void GetProductPriceInfo(String idlist)
    {
    	checkInstance(UnityPlayer.currentActivity);
    	
    	mInstance.GetProductPriceInfo_(idlist);
    }
    
    public static void GoogleConsumProduct(String id)
    {
    	checkInstance(UnityPlayer.currentActivity);
    	
    	mInstance.ConsumProduct(id);
    }
    
    // 通知重新拉取购买流程,无论是否完成
    public static void GoogleRePurchases()
    {
    	checkInstance(UnityPlayer.currentActivity);
    	
    	mInstance.RePurchaseInventry();
    }
    
    /*
     * 设置callback是否接入log
     */
    public static void EnablePurchaseLog(int value)
    {
    	boolean needLog;
    	
    	if(value == 1)
    	{
    		needLog = true;
    	}
    	else
    	{
    		needLog = false;
    	}
    	
    	// Unlike the other entry points this skips checkInstance, so the instance must already
    	// exist. Only a value of 1 turns logging on; any other value turns it off.
    	mInstance.EnablePurchaseLog(needLog);
    }
    
    public static void ModifyBase64Key(String newKey, int value)
    {
    	boolean needLog;
    	
    	if(value == 1)
    	{
    		needLog = true;
    	}
    	else
    	{
    		needLog = false;
    	}
    	
    	// Also skips checkInstance; value 1 sets needlog, any other value clears it.
    	mInstance.modifyBase64Key(newKey, needLog);
    }

    public IabForUnity(Activity act)
    {   	
    	// Setup continues after the constructor returns, so calls that arrive before it finishes
    	// fail the checkSetupDone checks in PurchaseProduct and GetProductPriceInfo_.
    	mContext = act;

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(act, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Initialize default inventory
        mInventory = new Inventory();
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup is only logged; mInventory stays empty and later purchase calls
                // report BuyGoogleIabFail.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
    
    private static void checkInstance(Activity act)
    {
    	if(mInstance == null)
		{
			mInstance = new IabForUnity(act);
		}
    }

    public void onDestory()
    {
       	// Releases the helper; the instance and its inventory stay in place.
       	mHelper.dispose();
    }
    
    public void EnablePurchaseLog(boolean log)
    {
    	mHelper.enableDebugLogging(log, "IAB_LOG");
    }
    
    public void GetProductPriceInfo_(final String id_str)
    {	
    	// When setup hasn't finished, this returns without sending any message to Unity.
    	if (!mHelper.checkSetupDone())
    	{
			Log.d(TAG, "mHelper checkSetupDone fail.. GetProductPriceInfo_");
			return;
		}
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				List<String> querylist = new ArrayList<String>();
				// The id list is split on ';' and empty pieces are dropped, so "a;;b;" queries [a,
				// b].
				String[] product_set = id_str.split(";");
				
				for(int i = 0; i < product_set.length; i++)
				{
					String id = product_set[i];
					if(!id.isEmpty())
					{
						querylist.add(id);
						Log.d(TAG, "add query id: " + id);
					}
				}
				
				// The true flag asks the helper to fetch SKU details for querylist as well as
				// owned purchases; the result goes to mGotSkuDetailsListener.
				mHelper.queryInventoryAsync(true, querylist, mGotSkuDetailsListener);
			}
		});
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the helper handled this request code; only RC_REQUEST results from the
        // purchase flow are meant for it.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

  void complain(String message) {
      // Only writes an error-level log; nothing reaches Unity or the screen.
      Log.e(TAG, "**** TrivialDrive Error: " + message);
  }
    
    public void PurchaseProduct(String product_id, String developPayload)
    {
    	// A purchase already in progress makes this call report BuyGoogleIabFail plus an OCLog
    	// message and start nothing.
    	if(mIsDuringPurchase)
    	{
    		Log.d(TAG, "during last Purchase return..");
    		UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
    		UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "during last Purchase return..");
    	}
    	else if (!mHelper.checkSetupDone())
    	{
			Log.d(TAG, "mHelper checkSetupDone fail..");

			// setup 失败状态下，也属于前置条件无法满足，属于fail
			UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
			return;
		}
    	else
    	{
    		Log.d(TAG, "begin PurchaseProduct.");
    		mProductID = product_id;
    		// Set before launching so repeated calls during the flow are rejected until the
    		// purchase listener clears it.
    		mIsDuringPurchase = true;
    		// RC_REQUEST ties the activity result to this flow once it is forwarded through
    		// handleActivityResult.
    		mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, product_id, RC_REQUEST,mPurchaseFinishedListener, developPayload);
    	}
    }
    
 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            if (result.isSuccess()) {
                // On success the SKU is removed locally and RePurchaseInventry reports the next
                // owned item. That call runs before mIsDuringPurchase is cleared below, so if the
                // flag is still set it reports BuyGoogleIabFail instead.
                mInventory.erasePurchase(purchase.getSku());
                RePurchaseInventry();
            }
            else {
                complain("Error while consuming: " + result);
            }
            mIsDuringPurchase = false;
            Log.d(TAG, "End consumption flow.");
        }
    };
    
  /*
   * 
   * 消耗的商品传入storeid，触发回调
   */
  public void ConsumProduct(String itemId)
  {
	  // Ids not recorded in mInventory are ignored and no message goes to Unity.
	  Purchase cost_temp = mInventory.getPurchase(itemId);
	  
	  if(cost_temp != null)
	  {
		  mHelper.consumeAsync(mInventory.getPurchase(itemId), mConsumeFinishedListener);
	  }
  }
  
  /**
   * 请求开启当前KV中剩下的全部买家记录
   */
  public void RePurchaseInventry()
  {
	  Log.d(TAG, " Querying inventory.");
	  UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "RePurchaseInventry");
	  
	  // While a purchase is running, this sends BuyGoogleIabFail and does nothing else.
	  if(mIsDuringPurchase)
	  {
		  UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
		  Log.d(TAG, "mIsDuringPurchase. RePurchaseInventry.return");
	  }
	  else
	  {
		  boolean hasNextStep = false;
		  List<String> productList = mInventory.getAllOwnedSkus();
		  Purchase temp_purchase = null;
		  
		  if(productList.size() > 0)
		  {
			  hasNextStep = true;
		  }
		  else
		  {
			  hasNextStep = false;
		  }
		  
		  if(hasNextStep)
		  {
			  // Only the first owned SKU is reported. Each successful consume calls this again, so
			  // owned items reach Unity one at a time. With none owned, Unity gets an OCLog
			  // message and BuyGoogleIabFail.
			  temp_purchase = mInventory.getPurchase(productList.get(0));
			  
			  verifyDeveloperPayload(temp_purchase);
		  }
		  
		  if(!hasNextStep)
		  {
			  Log.d(TAG, "some error. RePurchaseInventry. not begin");
			  UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "some error. RePurchaseInventry. not begin");
			  UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
		  }
	  }
  }
  
  public void modifyBase64Key(String key, boolean needlog)
  {
	  mHelper.modifyBase64Key(key, needlog);
  }
}
