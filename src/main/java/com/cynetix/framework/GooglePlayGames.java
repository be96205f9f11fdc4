/*
 * Bridges Unity game code to Google Play Games services: sign-in, leaderboard and achievement
 * screens, score submission and achievement unlocking. The constructor creates a GameHelper and
 * registers the object with the host activity through reflection, so the activity's onStart,
 * onStop and onActivityResult are relayed to the helper. After sign-in succeeds, the player's
 * unlocked achievements and own leaderboard score are loaded asynchronously into local state, and
 * Unity's ScoreManager object is messaged when each arrives. Most calls post their work to the UI
 * thread, while the getters read the cached state directly from the caller's thread.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GooglePlayGames implements ActivityMessagesHandler,
                GameHelper.GameHelperListener
{
  /**
   * Owns the Play Games connection; every Games API call in this class goes through its client.
   */
  private GameHelper mHelper;
  private Activity mActivity;
  /**
   * Player's raw score on the constructor's leaderboard, truncated to int; -1 until
   * onLeaderboardScoresLoaded finds the player's own entry.
   */
  private int mBestScore;
  private String mLeaderboardId;
  /**
   * Achievement id mapped to true for achievements known to be unlocked, and absent ids count as
   * locked; it is a synchronized map because UI-thread callbacks write it while
   * getAchievementProgression may read it from the caller's thread.
   */
  private Map<String, Boolean> mAchievements;


  public GooglePlayGames(String leaderboard)
  {
    mActivity = UnityPlayer.currentActivity;
    mBestScore = -1;
    mLeaderboardId = leaderboard;

    // Helper initialization
    mHelper = new GameHelper(mActivity, CLIENT_GAMES);
    mHelper.setup(this);

    // Create achievements progression data
    mAchievements = Collections.synchronizedMap(new HashMap<String, Boolean>());

    // Add activity messages handler
    try
    {
      // Looked up by name on the activity's runtime class, so any host activity declaring
      // addActivityMessagesHandler(ActivityMessagesHandler), such as MainPlayerActivity, works; if
      // none does, the exception is only printed and lifecycle events never reach mHelper.
      Method meth = mActivity.getClass().getMethod(
        "addActivityMessagesHandler", new Class[] 
        {
          ActivityMessagesHandler.class
        }
      );
      meth.invoke(mActivity, this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Runs the same helper start as the activity's onStart, on the UI thread, without waiting for
   * the next activity start.
   */
  public void init()
  {
    // Delegate to UI thread; the overriden method will be called
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        { onStart(); }
      }
    );
  }


  //
  // Activity lifecycle methods
  //

  @Override
  public void onStart()
  { mHelper.onStart(mActivity); }

  @Override
  public void onStop()
  { mHelper.onStop(); }

  /**
   * Every activity result the host relays is handed to the helper unfiltered, including those of
   * the screens opened with RC_UNUSED.
   */
  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent data)
  { mHelper.onActivityResult(requestCode, responseCode, data); }


  //
  // GameHelper listener callbacks
  //

  @Override
  public void onSignInFailed() { }

  /**
   * Once signed in, starts two independent asynchronous loads on the UI thread: achievements with
   * a forced reload, then the player's own score. Each result callback copies what it needs and
   * then releases the result.
   */
  @Override
  public void onSignInSucceeded()
  {
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          // Load achievements progression
          PendingResult<Achievements.LoadAchievementsResult> achievementsResult =
              Games.Achievements.load(mHelper.getApiClient(), true);
          achievementsResult.setResultCallback(
            new ResultCallback<Achievements.LoadAchievementsResult>()
            {
              @Override
              public void onResult(Achievements.LoadAchievementsResult result)
              {
                onAchievementsLoaded(result.getStatus(),
                  result.getAchievements());
                result.release();
              }
            }
          );


          // Fetch player's score on the given leaderboard
          if(!(mLeaderboardId != null && !mLeaderboardId.isEmpty()))
            return;

          // Reached only with a non-empty leaderboard id; with a null or empty one mBestScore
          // stays -1 and getScore keeps returning 0.
          PendingResult<Leaderboards.LoadScoresResult> scoresResult =
                Games.Leaderboards.loadPlayerCenteredScores(
                  mHelper.getApiClient(), mLeaderboardId,
                  2, 1, 1
                );
          scoresResult.setResultCallback(
            new ResultCallback<Leaderboards.LoadScoresResult>()
            {
              @Override
              public void onResult(Leaderboards.LoadScoresResult result)
              {
                onLeaderboardScoresLoaded(result.getStatus(),
                  result.getLeaderboard(), result.getScores());
                result.release();
              }
            }
          );
        }
      }
    );
  }

  /**
   * Starts a user-initiated sign-in on the UI thread and returns at once, before it completes.
   */
  public void login()
  {
    // Delegate to UI thread
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        { mHelper.beginUserInitiatedSignIn(); }
      }
    );
  }

  public boolean isLoggedIn()
  { return mHelper.isSignedIn(); }

  /**
   * Submitting achievements requires only a signed-in player.
   */
  public boolean canSubmitAchievement()
  { return isLoggedIn(); }


  //
  // UI-related methods
  //

  public void showDashboard()
  {
  }

  /**
   * Opens the screen listing all leaderboards; its result comes back through onActivityResult to
   * the helper.
   */
  public void showLeaderboards()
  {
    // Delegate to UI thread
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          mActivity.startActivityForResult(
            Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()),
            GooglePlayGames.RC_UNUSED
          );
        }
      }
    );
  }

  /**
   * Same flow as showLeaderboards, for the achievements screen.
   */
  public void showAchievements()
  {
    // Delegate to UI thread
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          mActivity.startActivityForResult(
            Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
            GooglePlayGames.RC_UNUSED
          );
        }
      }
    );
  }


  //
  // Game-related methods
  //

  public void submitScore(final String leaderboardId, final int score)
  {
    // The score is sent as given and mBestScore is not updated, so getScore keeps the value loaded
    // at sign-in.
    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardId,
                score);
        }
      }
    );
  }

  /**
   * Returns the score cached for the constructor's leaderboard whatever id is passed, or 0 while
   * none is loaded (mBestScore still -1).
   */
  public int getScore(final String leaderboardId)
  { return (mBestScore > -1 ? mBestScore : 0); }


  /**
   * Any value below 100, and NaN, returns without effect: 99.5 does nothing while 100 or 150
   * unlocks, and partial progress is never sent. The local map is marked before the unlock call,
   * so getAchievementProgression reports 100 once the runnable has run, whatever the server
   * answers.
   */
  public void setAchievementProgression(final String achievementId, float progression, boolean incremental)
  {
    if(!(progression >= 100))
      return;

    mActivity.runOnUiThread(
      new Runnable()
      {
        public void run()
        {
          mAchievements.put(achievementId, true);
          Games.Achievements.unlock(mHelper.getApiClient(), achievementId);
        }
      }
    );
  }

  /**
   * Yields only 100 or 0: 100 when the achievement was unlocked here or reported unlocked at
   * sign-in, 0 for any other id.
   */
  public float getAchievementProgression(final String achievementId)
  {
    Boolean res = mAchievements.get(achievementId);
    return ((res != null && res == true) ? 100 : 0);
  }


  //
  // Pending results callbacks
  //

  private void onLeaderboardScoresLoaded(Status status,
            Leaderboard leaderboard, LeaderboardScoreBuffer scores)
  {
    // A failed load leaves mBestScore untouched and sends nothing to Unity.
    if(!status.isSuccess())
      return;

    LeaderboardScore playerScore = null;
    // Scans the player-centered window for the entry whose holder is the current player, since the
    // window can also hold other players' scores.
    for(LeaderboardScore score : scores)
    {
      // Search for the player's score
      String id = score.getScoreHolder().getPlayerId();
      if(id.equals(Games.Players.getCurrentPlayerId(mHelper.getApiClient())))
      {
        playerScore = score;
        break;
      }
    }

    // Consume (copy) the score value
    if(playerScore != null)
    {
      // The long raw score is cast to int before being cached, and Unity is told only when the
      // player's entry was found.
      mBestScore = (int)playerScore.getRawScore();
      scores.close();

      // Notify Unity
      UnityPlayer.UnitySendMessage("ScoreManager", "onScoreLoaded", "");
    }
  }

  private void onAchievementsLoaded(Status status, AchievementBuffer achievements)
  {
    if(!status.isSuccess())
      return;

    // Fill achievements progression from loaded infos
    for(Achievement a : achievements)
    {
      // Only unlocked achievements are added and entries are never removed, so an id already
      // marked true stays true.
      if(a.getState() == Achievement.STATE_UNLOCKED)
        mAchievements.put(a.getAchievementId(), true);
    }
    // Closed after the loop; only achievement ids are copied out of it.
    achievements.close();

    // Notify Unity
    UnityPlayer.UnitySendMessage("ScoreManager", "onAchievementsLoaded", "");
  }

  // Constants
  public final static int CLIENT_GAMES = 1;
  /**
   * Bit flags that can be combined with OR; CLIENT_ALL sets the four lowest bits.
   */
  public final static int CLIENT_PLUS = 2;
  public final static int CLIENT_APPSTATE = 4;
  public final static int CLIENT_ALL = 15;

  /**
   * Request code for the Play Games screens, whose results this class passes to the helper without
   * acting on them itself.
   */
  public final static int RC_UNUSED = 5001;
}
