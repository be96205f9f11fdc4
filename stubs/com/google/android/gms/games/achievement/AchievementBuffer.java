// Stand-in for Play Games services' AchievementBuffer.
package com.google.android.gms.games.achievement;

import java.util.*;

public final class AchievementBuffer extends ArrayList<Achievement> {
  public void close() {}
}
