// Stand-in for Unity's UnityPlayer: messages to the game go to the log, tagged "Unity".
package com.unity3d.player;

import android.app.*;
import android.util.*;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String object, String method, String message) {
    Log.i("Unity", object + "." + method + "(" + message + ")");
  }
}
