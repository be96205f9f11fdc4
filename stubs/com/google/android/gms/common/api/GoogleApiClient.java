// Stand-in for Play services' GoogleApiClient: connect() signs in, in process, with the device's
// first "com.google" account; with none it fails, resolved by the add-account screen.
package com.google.android.gms.common.api;

import android.accounts.*;
import android.content.*;
import android.os.*;
import android.provider.*;
import com.google.android.gms.common.*;
import java.util.*;

public final class GoogleApiClient {
  public interface ConnectionCallbacks { void onConnected(Bundle connectionHint); }
  public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

  public static final class Builder {
    private final GoogleApiClient mClient = new GoogleApiClient();
    public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
      mClient.mContext = context;
      mClient.mCallbacks = callbacks;
      mClient.mFailed = failed;
    }
    public Builder addApi(Api api) { mClient.mApis.add(api); return this; }
    public GoogleApiClient build() { return mClient; }
  }

  private final Set<Api> mApis = new HashSet<>();
  private Context mContext;
  private ConnectionCallbacks mCallbacks;
  private OnConnectionFailedListener mFailed;
  private String mPlayerId;

  /**
   * Answers before returning, and again on every call while connected; the real connect() calls
   * back later and does nothing when already connected.
   */
  public void connect() {
    Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
    if (accounts.length == 0) {
      mFailed.onConnectionFailed(new ConnectionResult(new Intent(Settings.ACTION_ADD_ACCOUNT)));
      return;
    }
    mPlayerId = accounts[0].name;
    mCallbacks.onConnected(null);
  }

  public void disconnect() { mPlayerId = null; }
  public boolean isConnected() { return mPlayerId != null; }

  /** For the stand-in's services: fails unless connected with api. */
  public String playerId(Api api) {
    if (mPlayerId == null || !mApis.contains(api))
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
    return mPlayerId;
  }
}
