/*
 * Wraps the in-app billing service over a bound interface. startSetup resolves and binds the first
 * service that answers the bind action. The query, purchase and consume calls then use the bound
 * stub directly on the calling thread and post only their listener calls to the main thread, so
 * the stub must exist before any of them runs. A purchase takes two steps: launchPurchaseFlow
 * stores a request code and listener, and the host activity must pass its onActivityResult to
 * handleActivityResult to finish it. A purchase from a query or from the purchase screen is
 * accepted only if its JSON verifies against the configured RSA public key.
 */
package com.raldalix.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the device's in-app billing service (version 3) for in-app items: Google Play's, or
 * another store's that answers the same binding. Every listener is called on the main thread.
 */
public class IabHelper
{
	/**
	 * Codes 0 and 3 are answers of the billing service; the negative codes are produced by this
	 * class itself when a call fails locally or its answer cannot be used.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * The action that startSetup resolves; any installed package that declares a service for it
	 * can be picked, and GOOGLE_PLAY only decides the value of mIsFlexion.
	 */
	static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String GOOGLE_PLAY = "com.android.vending";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Application context, so binding and unbinding do not depend on the Activity that created the
	 * helper.
	 */
	private final Context mContext;
	/**
	 * Every listener is invoked through this handler, so it runs on the main thread even when the
	 * billing call ran on another thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private boolean mSetupDone = false;
	/**
	 * True when the resolved billing service is not in the Google Play package; it is copied into
	 * each Purchase so callers can tell which store answered.
	 */
	private boolean mIsFlexion = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the open purchase screen; the listener is cleared once its
	 * answer is handled, so a second answer under the same code is ignored.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void modifyBase64Key(String key, boolean log)
	{
		mSignatureBase64 = key;
		if (log)
			Log.d(mDebugTag, "Public key for purchase signatures replaced.");
	}

	public boolean checkSetupDone()
	{
		return mSetupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent(ACTION_BIND);
		// Only the first resolved service is used, whatever store package it belongs to.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		// With no service the listener still gets a result instead of waiting for a connection
		// that cannot come.
		if (services == null || services.isEmpty())
		{
			post(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		ServiceInfo info = services.get(0).serviceInfo;
		mIsFlexion = !GOOGLE_PLAY.equals(info.packageName);
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// Version 3 and the inapp item type are also what every later call in this
					// class passes.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Setup counts as done only for an OK answer; a remote failure becomes -1001 and
				// reaches the listener as a failure.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				post(listener, new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		// Android requires an explicit component for bindService, so the resolved service's
		// package and class name are set on the intent before binding.
		intent.setComponent(new ComponentName(info.packageName, info.name));
		// A false return means no connection callback will come, so the listener is answered here,
		// and the cleared connection makes dispose skip unbindService.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			post(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		// Dropping the purchase listener as well makes any late purchase answer return false from
		// handleActivityResult.
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Both service queries run on the calling thread, and only the listener call is posted. A
	 * failed purchase query skips the sku-details query. Remote and JSON errors become -1001 and
	 * -1002, and the listener still gets the Inventory with whatever was filled before the error.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		int response;
		try
		{
			response = queryPurchases(inv);
			if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
				response = querySkuDetails(inv, moreSkus);
		}
		catch (RemoteException e)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		catch (JSONException e)
		{
			response = IABHELPER_BAD_RESPONSE;
		}
		final IabResult result = new IabResult(response, "Inventory refresh.");
		logDebug(result.toString());
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Pages through owned purchases: each reply may carry INAPP_CONTINUATION_TOKEN, which is
	 * passed back on the next call until it is empty or missing. For example, a first reply with
	 * token A and a second with none make two getPurchases calls, the first with null and the
	 * second with A.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		String continuationToken = null;
		do
		{
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are matched by index; a purchase that fails verification is
			// left out of the inventory without failing the query.
			for (int i = 0; i < data.size(); i++)
			{
				if (verifyPurchase(data.get(i), signatures.get(i)))
					inv.addPurchase(new Purchase(data.get(i), signatures.get(i), mIsFlexion));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		// No skus means nothing to ask, which counts as success and leaves the details empty.
		if (skus == null || skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		// A reply without DETAILS_LIST is a failure even when its code says OK: it returns the
		// service's code if that is non-zero, else -1002.
		if (!details.containsKey("DETAILS_LIST"))
		{
			int response = responseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inv.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the billing service's purchase screen for result under requestCode; the activity hands
	 * that result to handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		try
		{
			// extraData is sent to the service as the developer payload that the purchase JSON
			// later carries as developerPayload.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = responseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				post(listener, new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored only after a buy intent is obtained, so a refused request leaves the state of
			// any earlier pending purchase unchanged.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer returns to act's onActivityResult under requestCode, not to this class,
			// so act must hand it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The screen never opened, so the listener is dropped to keep handleActivityResult
			// from matching a stray result.
			mPurchaseListener = null;
			post(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			post(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false for a request code that is not the purchase flow's; otherwise reads the
	 * purchase screen's answer, checks its signature and calls the purchase listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The code must match the stored one and a purchase must be pending; clearing the listener
		// right after makes each purchase answer handled at most once.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// With no data intent the response counts as OK, so the missing JSON is reported further
		// down as -1008.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : responseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// Checks run in a fixed order: a cancelled screen wins over any response code, then the
		// service's code, then missing data, then the signature. For example, RESULT_OK with
		// RESPONSE_CODE 0, JSON present and a signature that does not verify gives -1003.
		if (resultCode != Activity.RESULT_OK)
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else if (json == null || signature == null)
			result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service returned null purchase data.");
		else if (!verifyPurchase(json, signature))
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(json, signature, mIsFlexion);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		post(listener, result, purchase);
		return true;
	}

	/**
	 * Consumes by purchase token on the calling thread and posts only the listener call; the
	 * service's response code is passed on unchanged, so any non-zero code reaches the listener as
	 * a failure.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		int response;
		try
		{
			response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
		}
		catch (RemoteException e)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		final IabResult result = new IabResult(response, "Consume of " + purchase.getSku());
		logDebug(result.toString());
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * The key is decoded and parsed on every call, so a key set by modifyBase64Key applies to the
	 * next check. A malformed key or signature, which Base64 reports as IllegalArgumentException,
	 * is logged and counted as a failed check instead of being thrown.
	 */
	private boolean verifyPurchase(String json, String signature)
	{
		try
		{
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
			sig.update(json.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(mDebugTag, "Signature check: " + e);
		}
		Log.e(mDebugTag, "Purchase signature verification failed: " + json);
		return false;
	}

	/**
	 * A missing bundle or RESPONSE_CODE counts as OK; the value is read through Number so that an
	 * Integer and a Long both work.
	 */
	private static int responseCode(Bundle b)
	{
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Logs the result, then defers the listener call to the main looper, so the listener runs
	 * after the current call returns even when that call is on the main thread.
	 */
	private void post(final OnIabSetupFinishedListener listener, final IabResult result)
	{
		logDebug(result.toString());
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	private void post(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase)
	{
		logDebug(result.toString());
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
