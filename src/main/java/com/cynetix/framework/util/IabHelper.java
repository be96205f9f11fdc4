/*
 * Binds the Play Store's billing service and turns each call to it into an IabResult: result()
 * runs the call, maps any exception to IABHELPER_REMOTE_EXCEPTION and logs the code. startSetup
 * must connect before anything else, because mService is null until then, and calls made earlier
 * end in that exception code. Inventory queries and consumes run on a worker thread through
 * runAsync and answer on the main thread, while a purchase opens the store's screen and ends in
 * handleActivityResult. Purchase data, owned or new, is kept only when verify accepts its
 * signature.
 */
package com.cynetix.framework.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Talks to the Play Store's billing service (API version 3); refuses purchases failing verification.
 */
public class IabHelper
{
  public interface OnIabSetupFinishedListener
  { void onIabSetupFinished(IabResult result); }

  public interface QueryInventoryFinishedListener
  { void onQueryInventoryFinished(IabResult result, Inventory inv); }

  public interface OnIabPurchaseFinishedListener
  { void onIabPurchaseFinished(IabResult result, Purchase info); }

  public interface OnConsumeFinishedListener
  { void onConsumeFinished(Purchase purchase, IabResult result); }

  public interface OnConsumeMultiFinishedListener
  { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

  private Context mContext;
  private String mSignatureBase64;
  private boolean mDebugLog;
  /**
   * True from the start of a purchase or runAsync job until its listener is about to run.
   */
  private boolean mAsyncInProgress;
  private IInAppBillingService mService;
  /**
   * Kept so dispose can unbind; null when binding failed or after dispose.
   */
  private ServiceConnection mServiceConn;

  // The purchase flow; mPurchasing names only the product until a verified purchase comes back
  private int mRequestCode;
  private Purchase mPurchasing;
  private OnIabPurchaseFinishedListener mPurchaseListener;


  public IabHelper(Context ctx, String base64PublicKey)
  {
    mContext = ctx.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable)
  { mDebugLog = enable; }

  public boolean isAsyncInProgress()
  { return mAsyncInProgress; }

  public void startSetup(OnIabSetupFinishedListener listener)
  {
    mServiceConn = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        mService = IInAppBillingService.Stub.asInterface(service);
        // The setup answer is isBillingSupported's code for API 3 and inapp items: 0 succeeds, any
        // other code fails.
        listener.onIabSetupFinished(result("Setup", () ->
          mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP)));
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      { mService = null; }
    };

    // setPackage makes the intent explicit, which bindService requires for services, and limits it
    // to the Play Store package.
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    if(!mContext.bindService(intent.setPackage("com.android.vending"), mServiceConn,
          Context.BIND_AUTO_CREATE))
    {
      // Nothing to unbind; the listener hears code 3 at once, on the caller's thread, instead of
      // from the connection.
      mServiceConn = null;
      listener.onIabSetupFinished(logged("Setup", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
    }
  }

  public void dispose()
  {
    if(mServiceConn != null)
      mContext.unbindService(mServiceConn);
    mServiceConn = null;
  }

  public void queryInventoryAsync(QueryInventoryFinishedListener listener)
  { queryInventoryAsync(false, null, listener); }

  // Owned purchases, and the details of moreSkus if querySkuDetails
  public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
          QueryInventoryFinishedListener listener)
  {
    // Filled on the worker thread, then handed to the listener on the main thread, partly filled
    // if a call failed.
    Inventory inv = new Inventory();
    runAsync(() ->
    {
      IabResult result = result("Inventory", () ->
      {
        int response = queryPurchases(inv);
        // Details are asked for only after purchases answered 0; moreSkus must then be non-null,
        // since copying null throws and gives IABHELPER_REMOTE_EXCEPTION.
        return (response == 0 && querySkuDetails ? querySkuDetails(inv, moreSkus) : response);
      });
      return () -> listener.onQueryInventoryFinished(result, inv);
    });
  }

  public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
  {
    // Adapts one purchase to the list form: a one-element list goes in, and the first purchase and
    // result come out.
    consumeAsync(Collections.singletonList(purchase),
      (purchases, results) -> listener.onConsumeFinished(purchases.get(0), results.get(0)));
  }

  public void consumeAsync(List<Purchase> purchases,
          OnConsumeMultiFinishedListener listener)
  {
    runAsync(() ->
    {
      List<IabResult> results = new ArrayList<>();
      // One result per purchase, in the same order; a failing consume does not stop the next ones.
      for(Purchase p : purchases)
        results.add(result("Consume " + p.getSku(), () ->
          mService.consumePurchase(3, mContext.getPackageName(), p.getToken())));
      return () -> listener.onConsumeMultiFinished(purchases, results);
    });
  }

  // Opens the store's purchase screen; handleActivityResult takes its answer to the listener
  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
          OnIabPurchaseFinishedListener listener)
  {
    // Purchase state is set before the store call, so finishPurchase can still reach the listener
    // when that call fails or throws.
    mAsyncInProgress = true;
    mRequestCode = requestCode;
    mPurchaseListener = listener;
    IabResult result = result("Buy " + sku, () ->
    {
      // A purchase naming only the product, e.g. {"productId":"coins"} for coins, with no token or
      // signature; the listener gets it whenever no verified purchase replaces it.
      mPurchasing = new Purchase("{\"productId\":" + JSONObject.quote(sku) + "}", null);
      Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
      // The screen opens only on code 0, and its answer then reaches handleActivityResult through
      // the activity; any other code becomes the result.
      if(buy.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK)
        act.startIntentSenderForResult(((PendingIntent)buy.getParcelable("BUY_INTENT"))
          .getIntentSender(), requestCode, new Intent(), 0, 0, 0);
      return buy.getInt(RESPONSE_CODE);
    });
    if(result.isFailure())
      finishPurchase(result);
  }

  // Takes the purchase screen's answer to the listener; false for any other request
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // mPurchaseListener is null when no purchase is pending, so a repeated or late answer with
    // this code is not taken.
    if(requestCode != mRequestCode || mPurchaseListener == null)
      return false;

    finishPurchase(result("Purchase", () ->
    {
      // RESULT_CANCELED (0) gives IABHELPER_USER_CANCELLED; any other non-OK code gives
      // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
      if(resultCode != Activity.RESULT_OK)
        return (resultCode == Activity.RESULT_CANCELED
          ? IABHELPER_USER_CANCELLED : IABHELPER_UNKNOWN_PURCHASE_RESPONSE);
      // A missing RESPONSE_CODE extra counts as OK; null data throws here and ends as
      // IABHELPER_REMOTE_EXCEPTION.
      int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
      if(response != BILLING_RESPONSE_RESULT_OK)
        return response;
      Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
        data.getStringExtra("INAPP_DATA_SIGNATURE"));
      if(!verify(purchase))
        return IABHELPER_VERIFICATION_FAILED;
      mPurchasing = purchase;
      return response;
    }));
    return true;
  }

  private void finishPurchase(IabResult result)
  {
    // The listener is cleared before it runs, so a purchase launched from inside the callback
    // keeps its own listener.
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    mPurchaseListener = null;
    mAsyncInProgress = false;
    listener.onIabPurchaseFinished(result, mPurchasing);
  }

  // The store calls on a thread of their own, then their answer on the UI thread
  private void runAsync(Supplier<Runnable> storeCalls)
  {
    mAsyncInProgress = true;
    // One new thread per job keeps the blocking store calls off the main thread.
    new Thread(() ->
    {
      Runnable answer = storeCalls.get();
      new Handler(Looper.getMainLooper()).post(() ->
      {
        mAsyncInProgress = false;
        answer.run();
      });
    }).start();
  }

  // The response of a call to the store; an exception gives IABHELPER_REMOTE_EXCEPTION
  private IabResult result(String operation, Callable<Integer> call)
  {
    int response;
    try
    {
      // Any exception counts, not only RemoteException: a null mService or unparsable JSON also
      // gives IABHELPER_REMOTE_EXCEPTION.
      response = call.call();
    }
    catch (Exception e)
    {
      response = IABHELPER_REMOTE_EXCEPTION;
    }
    return logged(operation, response);
  }

  private int queryPurchases(Inventory inv) throws Exception
  {
    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    // Signatures pair with data by index; two purchases of one product leave only the later one in
    // the inventory.
    for(int i = 0 ; i < data.size() ; ++i)
    {
      Purchase purchase = new Purchase(data.get(i), signatures.get(i));
      if(verify(purchase))
        inv.addPurchase(purchase);
      else
        logged("Refused " + purchase.getSku(), IABHELPER_VERIFICATION_FAILED);
    }
    // The continuation token is passed as null, so only the first page of purchases is read.
    return owned.getInt(RESPONSE_CODE);
  }

  private int querySkuDetails(Inventory inv, List<String> skus) throws Exception
  {
    Bundle query = new Bundle();
    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
    Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
    for(String json : details.getStringArrayList("DETAILS_LIST"))
      inv.addSkuDetails(new SkuDetails(json));
    return details.getInt(RESPONSE_CODE);
  }

  // The purchase data against its signature, with the game's public key (SHA1withRSA)
  private boolean verify(Purchase purchase)
  {
    try
    {
      Signature sig = Signature.getInstance("SHA1withRSA");
      // Any failure, such as a key that is not a Base64 X.509 RSA key or a missing signature,
      // throws and counts as unverified.
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
      // The JSON string exactly as received is verified, as UTF-8 bytes; a re-serialized copy
      // could differ.
      sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
      return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private IabResult logged(String operation, int response)
  {
    if(mDebugLog)
      Log.d("IabHelper", operation + ": " + response);
    return new IabResult(response);
  }

  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  static final int IABHELPER_VERIFICATION_FAILED = -1003;
  static final int IABHELPER_USER_CANCELLED = -1005;
  static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

  static final String ITEM_TYPE_INAPP = "inapp";
  static final String RESPONSE_CODE = "RESPONSE_CODE";
}
