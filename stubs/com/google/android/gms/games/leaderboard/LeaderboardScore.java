// Stand-in for Play Games services' LeaderboardScore: a player's best on one board.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.*;

public final class LeaderboardScore {
  private final Player mScoreHolder;
  private final long mRawScore;

  public LeaderboardScore(Player scoreHolder, long rawScore) {
    mScoreHolder = scoreHolder;
    mRawScore = rawScore;
  }
  public Player getScoreHolder() { return mScoreHolder; }
  public long getRawScore() { return mRawScore; }
}
