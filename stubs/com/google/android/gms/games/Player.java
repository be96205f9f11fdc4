// Stand-in for Play Games services' Player, known by id alone.
package com.google.android.gms.games;

public final class Player {
  private final String mPlayerId;
  public Player(String playerId) { mPlayerId = playerId; }
  public String getPlayerId() { return mPlayerId; }
}
