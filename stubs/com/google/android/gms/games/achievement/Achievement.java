// Stand-in for Play Games services' Achievement: the stand-in keeps unlocked ones alone.
package com.google.android.gms.games.achievement;

public final class Achievement {
  public static final int STATE_UNLOCKED = 0;
  private final String mAchievementId;
  public Achievement(String achievementId) { mAchievementId = achievementId; }
  public String getAchievementId() { return mAchievementId; }
  public int getState() { return STATE_UNLOCKED; }
}
