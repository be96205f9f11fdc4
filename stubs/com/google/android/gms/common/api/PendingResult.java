// Stand-in for Play services' PendingResult: the in-process service has answered already.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
  private final R mResult;
  public PendingResult(R result) { mResult = result; }
  public void setResultCallback(ResultCallback<R> callback) { callback.onResult(mResult); }
}
