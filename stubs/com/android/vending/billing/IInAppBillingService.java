// Stand-in for the Play Store's billing service interface (API version 3), in process.
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService extends IInterface {
  int isBillingSupported(int apiVersion, String packageName, String type);
  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);
  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload);
  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
  int consumePurchase(int apiVersion, String packageName, String purchaseToken);

  abstract class Stub extends Binder implements IInAppBillingService {
    public Stub() { attachInterface(this, "IInAppBillingService"); }
    public IBinder asBinder() { return this; }

    /**
     * Gives null for a remote binder, which the AIDL-generated Stub would wrap in a proxy.
     */
    public static IInAppBillingService asInterface(IBinder binder) {
      return (IInAppBillingService) binder.queryLocalInterface("IInAppBillingService");
    }
  }
}
