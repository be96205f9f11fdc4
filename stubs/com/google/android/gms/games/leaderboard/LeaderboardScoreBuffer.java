// Stand-in for Play Games services' LeaderboardScoreBuffer.
package com.google.android.gms.games.leaderboard;

import java.util.*;

public final class LeaderboardScoreBuffer extends ArrayList<LeaderboardScore> {
  public void close() {}
}
