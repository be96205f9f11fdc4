package com.cynetix.framework.util;

/** Outcome of a billing operation: the store's response code, 0 for success, or IabHelper's. */
public class IabResult
{
  private int mResponse;

  public IabResult(int response)
  { mResponse = response; }

  public int getResponse()
  { return mResponse; }

  public boolean isSuccess()
  { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

  public boolean isFailure()
  { return !isSuccess(); }
}
