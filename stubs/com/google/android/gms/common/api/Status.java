// Stand-in for Play services' Status: a call's outcome.
package com.google.android.gms.common.api;

public final class Status {
  private final int mCode;
  public Status(int code) { mCode = code; }
  public boolean isSuccess() { return mCode <= 0; }
}
