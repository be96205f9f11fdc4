// Stand-in for Play services' ConnectionResult: a failed connection and the screen resolving it.
package com.google.android.gms.common;

import android.app.*;
import android.content.*;

public final class ConnectionResult {
  private final Intent mResolution;
  public ConnectionResult(Intent resolution) { mResolution = resolution; }
  public boolean hasResolution() { return mResolution != null; }
  public void startResolutionForResult(Activity activity, int requestCode) {
    activity.startActivityForResult(mResolution, requestCode);
  }
}
