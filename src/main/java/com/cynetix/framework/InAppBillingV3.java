/*
 * Wraps an IabHelper to sell in-app products for Unity, reporting purchase outcomes to Unity's
 * InAppManager object as "productId;status" strings. Products are registered with
 * addInAppProductId, marking which can be bought only once; init then builds the helper and its
 * listeners and starts asynchronous setup, whose success sets mInitialized and queries the
 * inventory. That query reports once-only purchases as restored and consumes the rest.
 * fetchProductsInfo loads product details for getProductPrice, addInappBuyRequest starts a
 * purchase flow, and the constructor's reflective registration with the host activity lets
 * purchase results reach the helper through onActivityResult.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;

import com.cynetix.framework.util.IabHelper;
import com.cynetix.framework.util.IabResult;
import com.cynetix.framework.util.Inventory;
import com.cynetix.framework.util.Purchase;
import com.cynetix.framework.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class InAppBillingV3 implements ActivityMessagesHandler
{
  // Members
  private IabHelper mHelper;
  /**
   * Last successfully queried inventory; null until the first query succeeds, then replaced by
   * each later successful query.
   */
  private Inventory mInventory;

  /**
   * These three listeners stay null until init builds them.
   */
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
  /**
   * The purchase listener reads this field when a purchase finishes, not when it is created, so
   * assigning it after that listener still works.
   */
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

  private String mKey;
  private Activity mActivity;
  /**
   * Set only from the setup callback; true means setup succeeded and mHelper can start queries and
   * purchases.
   */
  private boolean mInitialized;
  /**
   * Ids whose details fetchProductsInfo requests; duplicates are kept.
   */
  private List<String> mProductIds;
  /**
   * Id mapped to whether the product is sold only once; ids missing here are treated as consumable
   * and consumed after purchase.
   */
  private Hashtable<String, Boolean> mProductUniqueness;


  public InAppBillingV3(String key)
  {
    // Variables initialization
    mActivity = UnityPlayer.currentActivity;
    mKey = key;
    mHelper = null;
    mInventory = null;
    mConsumeFinishedListener = null;
    mPurchaseFinishedListener = null;
    mGotInventoryListener = null;
    mInitialized = false;
    mProductIds = new LinkedList<String>();
    mProductUniqueness = new Hashtable<String, Boolean>();

    try
    {
      // Found by name on the activity's runtime class; if the activity lacks the method the
      // exception is only printed and purchase results never reach the helper.
      Method meth = mActivity.getClass().getMethod(
        "addActivityMessagesHandler", new Class[]
        {
          ActivityMessagesHandler.class
        }
      );
      meth.invoke(mActivity, this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Should follow every addInAppProductId call, because the inventory query started on setup
   * success classifies purchases by mProductUniqueness.
   */
  public void init()
  {
    String base64EncodedPublicKey = mKey;

    // Create helper
    mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

    // Set this to false to disable logging
    mHelper.enableDebugLogging(true);

    // Purchase listener
    mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
      @Override
      public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
      {
        // A null purchase yields an empty id, so the message keeps the "id;status" form, e.g.
        // ";failed".
        String productId = (purchase == null ? "" : purchase.getSku());

        if(result.isFailure())
        {
          // The result might be a user cancellation
          int returnCode = result.getResponse();
          // Only these two response codes are reported as canceled; every other failure is
          // reported as failed.
          if(returnCode == 1 || returnCode == -1005)
            UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId + ";canceled");
          else
            UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId + ";failed");
        }
        else
        {
          // Consume the purchase unless it can be bought only once
          Boolean unique = mProductUniqueness.get(productId);
          // Once-only products are kept and reported at once; consumable ones are consumed first
          // and their success or failure is reported by mConsumeFinishedListener.
          if(unique != null && unique == true)
            UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId + ";success");
          else
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
      }
    };

    // Consumption listener
    mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
      @Override
      public void onConsumeFinished(final Purchase purchase, IabResult result)
      {
        String productId = (purchase == null ? "" : purchase.getSku());
        // For a product "coins" this builds "coins;success" after a successful consumption and
        // "coins;failed" otherwise.
        String event = productId + ";" + (result.isSuccess() ? "success" : "failed");
        UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", event);
      }
    };

    // Inventory listener
    mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory)
      {
        // A failed query leaves mInventory as it was and reports nothing.
        if(result.isFailure())
          return;

        // Save and process inventory
        mInventory = inventory;
        List<Purchase> purchases = inventory.getAllPurchases();
        List<Purchase> consumedPurchases = new ArrayList<Purchase>();
        List<Purchase> uniquePurchases = new ArrayList<Purchase>();

        // Create lists of unique and consumed purchases
        for(Purchase p : purchases)
        {
          // Purchases still owned at startup are split by the registered uniqueness flag;
          // unregistered ids go to the consumed list.
          Boolean unique = mProductUniqueness.get(p.getSku());
          if(unique != null && unique == true)
            uniquePurchases.add(p);
          else
            consumedPurchases.add(p);
        }

        // Report the non-consumables as restored
        if(!uniquePurchases.isEmpty())
        {
          // Once-only purchases are reported as restored without being consumed, so they stay
          // owned.
          for(Purchase p : uniquePurchases)
            UnityPlayer.UnitySendMessage(
                "InAppManager", "onTransactionComplete", p.getSku() + ";restored");
        }

        // Consume the purchases
        if(!consumedPurchases.isEmpty())
        {
          // Consumable purchases left unconsumed are consumed now, and each is reported as
          // restored only when its consumption succeeds.
          mHelper.consumeAsync(consumedPurchases,
                  new IabHelper.OnConsumeMultiFinishedListener()
                  {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases,
                                List<IabResult> results)
                    {
                      int count = purchases.size();
                      // results is read at the same index as purchases; failed consumptions are
                      // skipped with no message.
                      for(int i = 0 ; i < count ; ++i)
                      {
                        if(!results.get(i).isSuccess())
                          continue;

                        UnityPlayer.UnitySendMessage(
                          "InAppManager", "onTransactionComplete",
                          purchases.get(i).getSku() + ";restored"
                        );
                      }
                    }
                  }
                );
        }
      }
    };

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
    {
      public void onIabSetupFinished(IabResult result)
      {
        // Setup failed
        if(result.isFailure())
        {
          // On failure mInitialized stays false, so fetchProductsInfo does nothing and
          // addInappBuyRequest answers "notready".
          mInitialized = false;
          return;
        }

        // Initialization ok
        mInitialized = true;
        // The inventory query starts only after setup succeeds.
        mHelper.queryInventoryAsync(mGotInventoryListener);
      }
    });
  }

  @Override
  public void onStart() {}

  @Override
  public void onStop() {}

  /**
   * Not part of ActivityMessagesHandler; after it, onActivityResult and fetchProductsInfo do
   * nothing and purchase requests get "notready".
   */
  public void onDestroy()
  {
    // Dispose
    if(mHelper != null)
    {
      mHelper.dispose();
      mHelper = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Before init mHelper is null and results are ignored; afterwards every relayed result goes to
    // the helper, including those of purchase flows launched with RC_REQUEST.
    if(mHelper != null)
      mHelper.handleActivityResult(requestCode, resultCode, data);
  }

  // Adds a product the application supports
  public void addInAppProductId(String id, boolean uniqueSell)
  {
    // Registering an id again adds a second copy to mProductIds and overwrites its uniqueness
    // flag.
    mProductIds.add(id);
    mProductUniqueness.put(id, uniqueSell);
  }

  // Tells wether the in-app products information has been fetched
  public boolean hasProductsInfo()
  {
    // True only after setup succeeded and at least one inventory query stored a result.
    return (mInitialized && mInventory != null);
  }

  // Get the products information from the marketplace
  public void fetchProductsInfo()
  {
    // Skipped with no message to Unity while not initialized, after onDestroy, or while another
    // helper operation is running.
    if(!mInitialized || mHelper == null || mHelper.isAsyncInProgress())
      return;

    mActivity.runOnUiThread(
      new Runnable()
      {
        @Override
        public void run()
        {
          // Requests details for every registered id; on success the new inventory replaces the
          // old one and Unity is told, on failure nothing is sent.
          mHelper.queryInventoryAsync(true, mProductIds,
            new IabHelper.QueryInventoryFinishedListener()
            {
              @Override
              public void onQueryInventoryFinished(IabResult result,
                          Inventory inv)
              {
                if(result.isSuccess())
                {
                  mInventory = inv;
                  UnityPlayer.UnitySendMessage(
                    "InAppManager", "onInAppDetailsFetched", ""
                  );
                }
              }
            }
          );
        }
      }
    );
  }

  // Gets the price of a registered in-app product
  public String getProductPrice(String productId)
  {
    // Stays null unless setup succeeded and the stored inventory holds details for this id.
    String price = null;
    if(mInitialized && mInventory != null && mInventory.hasDetails(productId))
    {
      SkuDetails details = mInventory.getSkuDetails(productId);
      price = details.getPrice();
    }
    return price;
  }

  public void addInappBuyRequest(final String productId)
  {
    // While a helper operation is running the request is dropped with no message; the null test
    // keeps this check from failing before init.
    if(mHelper != null && mHelper.isAsyncInProgress())
      return;

    // Before successful setup or after onDestroy, e.g. a call right after init, Unity gets
    // "id;notready" at once.
    if(!mInitialized || mHelper == null)
    {
      UnityPlayer.UnitySendMessage(
        "InAppManager", "onTransactionComplete", productId + ";notready"
      );
      return;
    }

    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          // The outcome is reported later by mPurchaseFinishedListener, after the purchase
          // screen's result comes back through onActivityResult.
          mHelper.launchPurchaseFlow(
            mActivity, productId, RC_REQUEST, mPurchaseFinishedListener
          );
        }
      }
    );
  }

  // Request code of the purchase flow
  static final int RC_REQUEST = 10001;
}
