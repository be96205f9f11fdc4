package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store describes them in JSON. */
public class SkuDetails
{
  private String mSku;
  private String mPrice;

  public SkuDetails(String jsonSkuDetails) throws JSONException
  {
    JSONObject o = new JSONObject(jsonSkuDetails);
    mSku = o.getString("productId");
    mPrice = o.optString("price");
  }

  public String getSku()
  { return mSku; }

  public String getPrice()
  { return mPrice; }
}
