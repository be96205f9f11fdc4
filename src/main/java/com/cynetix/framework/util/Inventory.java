/*
 * Collects a query's results in two insertion-ordered maps keyed by product id. Adding a second
 * entry for the same id replaces the first but keeps its position, and getAllPurchases returns a
 * copy.
 */
package com.cynetix.framework.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a store query found: owned purchases and product details, by product id. */
public class Inventory
{
  private Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
  private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

  public boolean hasDetails(String sku)
  { return mSkuMap.containsKey(sku); }

  public SkuDetails getSkuDetails(String sku)
  { return mSkuMap.get(sku); }

  public List<Purchase> getAllPurchases()
  { return new ArrayList<>(mPurchaseMap.values()); }

  public void addSkuDetails(SkuDetails details)
  { mSkuMap.put(details.getSku(), details); }

  public void addPurchase(Purchase purchase)
  { mPurchaseMap.put(purchase.getSku(), purchase); }
}
