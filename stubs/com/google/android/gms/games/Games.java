// Stand-in for Play Games services: in-process services that keep their data in memory.
package com.google.android.gms.games;

import com.google.android.gms.common.api.*;
import com.google.android.gms.games.achievement.*;
import com.google.android.gms.games.leaderboard.*;

public final class Games {
  public static final Api API = new Api();
  public static final Achievements Achievements = new Achievements();
  public static final Leaderboards Leaderboards = new Leaderboards();

  public static final class Players {
    public static String getCurrentPlayerId(GoogleApiClient client) { return client.playerId(API); }
  }
}
