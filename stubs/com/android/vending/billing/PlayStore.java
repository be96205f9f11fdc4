// Stand-in for the Play Store's billing service: never paid, it owns only what a test's own() puts
// there, and it cannot sign.
package com.android.vending.billing;

import android.app.*;
import android.content.*;
import android.os.*;
import java.util.*;
import org.json.*;

public class PlayStore extends IInAppBillingService.Stub {
  private final Context mContext;
  private final Map<String, String> mPrices = new LinkedHashMap<>();
  private final Map<String, String> mOwned = new LinkedHashMap<>();

  public PlayStore(Context context) { mContext = context; }

  public synchronized void addProduct(String sku, String price) { mPrices.put(sku, price); }

  /** For tests alone: owns one more purchase of sku, unsigned; returns its data. */
  public synchronized String own(String sku) {
    String token = sku + mOwned.size();
    mOwned.put(token, new JSONObject(Map.of("productId", sku, "purchaseToken", token)).toString());
    return mOwned.get(token);
  }

  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
  }

  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
      Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
      if (mPrices.containsKey(sku))
        details.add(new JSONObject(Map.of("productId", sku, "price", mPrices.get(sku))).toString());
    Bundle answer = answer(0);
    answer.putStringArrayList("DETAILS_LIST", details);
    return answer;
  }

  /** 4: unknown product. */
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
      String type, String developerPayload) {
    // Never answers 7 (item already owned), as the real service does for an owned, unconsumed
    // product.
    Bundle answer = answer(mPrices.containsKey(sku) ? 0 : 4);
    if (mPrices.containsKey(sku))
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
          new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
    return answer;
  }

  /**
   * Ignores type and continuation token: every owned purchase comes back in one page, without
   * INAPP_PURCHASE_ITEM_LIST.
   */
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
      String continuationToken) {
    Bundle answer = answer(0);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
        new ArrayList<>(Collections.nCopies(mOwned.size(), "")));
    return answer;
  }

  /** 8: not owned. */
  public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return mOwned.remove(purchaseToken) != null ? 0 : 8;
  }

  private static Bundle answer(int responseCode) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", responseCode);
    return answer;
  }
}
