// Stand-in for Play Games services' achievements: each player's unlocked ones, in memory.
package com.google.android.gms.games.achievement;

import android.content.*;
import com.google.android.gms.common.api.*;
import com.google.android.gms.games.*;
import java.util.*;

public final class Achievements {
  public static final class LoadAchievementsResult {
    private final AchievementBuffer mAchievements = new AchievementBuffer();
    public Status getStatus() { return new Status(0); }
    public AchievementBuffer getAchievements() { return mAchievements; }
    public void release() {}
  }

  private final Map<String, Set<String>> mUnlocked = new HashMap<>();

  /**
   * load ignores forceReload and lists only achievements unlocked here, whereas Play Games
   * services returns all of the game's achievements, each with its own state.
   */
  public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
    LoadAchievementsResult result = new LoadAchievementsResult();
    for (String id : unlocked(client))
      result.mAchievements.add(new Achievement(id));
    return new PendingResult<>(result);
  }

  public void unlock(GoogleApiClient client, String id) { unlocked(client).add(id); }
  public Intent getAchievementsIntent(GoogleApiClient client) {
    client.playerId(Games.API);
    return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
  }

  private Set<String> unlocked(GoogleApiClient client) {
    return mUnlocked.computeIfAbsent(client.playerId(Games.API), k -> new LinkedHashSet<>());
  }
}
