package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in JSON, with the store's signature of that JSON. */
public class Purchase
{
  private String mOriginalJson;
  private String mSignature;
  private String mSku;
  private String mToken;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
  {
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    mSku = o.getString("productId");
    mToken = o.optString("purchaseToken");
  }

  public String getSku()
  { return mSku; }

  public String getToken()
  { return mToken; }

  public String getOriginalJson()
  { return mOriginalJson; }

  public String getSignature()
  { return mSignature; }
}
