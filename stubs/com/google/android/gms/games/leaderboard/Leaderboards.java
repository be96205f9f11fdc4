// Stand-in for Play Games services' leaderboards: each board's best score per player, in memory.
package com.google.android.gms.games.leaderboard;

import android.content.*;
import com.google.android.gms.common.api.*;
import com.google.android.gms.games.*;
import java.util.*;

public final class Leaderboards {
  public static final class LoadScoresResult {
    private final LeaderboardScoreBuffer mScores = new LeaderboardScoreBuffer();
    public Status getStatus() { return new Status(0); }
    public Leaderboard getLeaderboard() { return new Leaderboard(); }
    public LeaderboardScoreBuffer getScores() { return mScores; }
    public void release() {}
  }

  private final Map<String, Map<String, Long>> mBest = new HashMap<>();

  /** All time, all players: up to maxResults scores, highest first, from the player's own. */
  public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client,
      String leaderboardId, int span, int leaderboardCollection, int maxResults) {
    // span and leaderboardCollection are ignored here, while Play Games services filters by both
    // and centres the page on the player.
    LoadScoresResult result = new LoadScoresResult();
    List<LeaderboardScore> scores = result.mScores;
    board(leaderboardId).forEach((id, best) -> scores.add(new LeaderboardScore(new Player(id), best)));
    scores.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
    String player = client.playerId(Games.API);
    while (scores.size() > maxResults && !scores.get(0).getScoreHolder().getPlayerId().equals(player))
      scores.remove(0);
    scores.subList(Math.min(maxResults, scores.size()), scores.size()).clear();
    return new PendingResult<>(result);
  }

  public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
    // Keeps the higher score, even on boards that Play Games services sets so that lower scores
    // rank better.
    board(leaderboardId).merge(client.playerId(Games.API), score, Math::max);
  }

  public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
    client.playerId(Games.API);
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
  }

  private Map<String, Long> board(String leaderboardId) {
    return mBest.computeIfAbsent(leaderboardId, k -> new HashMap<>());
  }
}
