// Stand-in for Unity's player activity.
package com.unity3d.player;

import android.app.*;
import android.os.*;

public class UnityPlayerNativeActivity extends Activity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike Unity's activity, this one creates no player view.
    UnityPlayer.currentActivity = this;
  }
}
