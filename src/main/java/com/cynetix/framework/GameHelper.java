/*
 * Keeps a Play services client signed in and reports each outcome to the listener from setup,
 * which must be set before the first connection. onStart connects and onStop disconnects, and
 * those silent attempts only report failure. beginUserInitiatedSignIn sets mUserInitiated, so a
 * failure that has a resolution opens its screen under RC_RESOLVE instead, and that screen's
 * answer comes back through onActivityResult.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/** Signs the player in to Play Games: silently on start; when the player asks, through a screen. */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener
{
  public interface GameHelperListener
  {
    void onSignInFailed();
    void onSignInSucceeded();
  }

  private Activity mActivity;
  private GoogleApiClient mClient;
  private GameHelperListener mListener;
  private boolean mUserInitiated;


  public GameHelper(Activity activity, int clients)
  {
    mActivity = activity;
    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
    // The Games API is added only when clients has the CLIENT_GAMES bit set; other bits add
    // nothing here.
    if((clients & GooglePlayGames.CLIENT_GAMES) != 0)
      builder.addApi(Games.API);
    mClient = builder.build();
  }

  public void setup(GameHelperListener listener)
  { mListener = listener; }

  public GoogleApiClient getApiClient()
  { return mClient; }

  public boolean isSignedIn()
  { return mClient.isConnected(); }

  public void onStart(Activity activity)
  {
    mActivity = activity;
    if(!mClient.isConnected())
      mClient.connect();
  }

  public void onStop()
  { mClient.disconnect(); }

  public void beginUserInitiatedSignIn()
  {
    mUserInitiated = true;
    if(mClient.isConnected())
      onConnected(null);
    else
      mClient.connect();
  }

  public void onActivityResult(int requestCode, int responseCode, Intent data)
  {
    // Only a RESULT_OK answer to the resolution screen reconnects; any other answer to RC_RESOLVE
    // is a failure, and RESULT_RECONNECT_REQUIRED from any other request signs the client out.
    if(requestCode == RC_RESOLVE && responseCode == Activity.RESULT_OK)
      mClient.connect();
    else if(requestCode == RC_RESOLVE)
      mListener.onSignInFailed();
    else if(responseCode == RESULT_RECONNECT_REQUIRED)
      mClient.disconnect();
  }

  @Override
  public void onConnected(Bundle connectionHint)
  {
    mUserInitiated = false;
    mListener.onSignInSucceeded();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result)
  {
    if(mUserInitiated && result.hasResolution())
      result.startResolutionForResult(mActivity, RC_RESOLVE);
    else
      mListener.onSignInFailed();
    // Cleared on both branches, so a later silent failure never opens a screen.
    mUserInitiated = false;
  }

  static final int RC_RESOLVE = 9001;
  // Answer of a Play Games screen where the player signed out
  static final int RESULT_RECONNECT_REQUIRED = 10001;
}
