/*
 * Robolectric tests drive the plugin through MainPlayerActivity: Play Games sign-in depends on
 * accounts added to the shadow AccountManager, and billing binds to the in-process PlayStore that
 * openStore registers. Each test sees a fresh activity and store, since JUnit builds a new
 * instance per test. Outcomes are read from messages logged under the Unity tag, from the
 * activities and intent senders the shadows recorded, and from the store's owned purchases.
 * Billing answers from worker threads, so tests call settle() before checking them.
 */
package com.cynetix.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.provider.*;
import com.android.vending.billing.*;
import com.cynetix.framework.util.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private final ActivityController<MainPlayerActivity> controller =
      Robolectric.buildActivity(MainPlayerActivity.class).setup();
  private final MainPlayerActivity activity = controller.get();
  private final PlayStore store = UnityHostExample.openStore(activity);

  private List<String> messages() {
    return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).toList();
  }

  private void addAccount(String name) {
    shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
  }

  private GooglePlayGames games(String leaderboard) {
    GooglePlayGames games = new GooglePlayGames(leaderboard);
    games.init();
    return games;
  }

  private InAppBillingV3 billing() {
    InAppBillingV3 billing = new InAppBillingV3("not-a-key");
    billing.addInAppProductId("no_ads", true);
    billing.addInAppProductId("coins", false);
    billing.init();
    return billing;
  }

  // The store calls' threads end, their answers run on the UI thread
  static void settle() throws InterruptedException {
    // 80 rounds of running the main looper's posted tasks and sleeping 5 ms, about 400 ms in all,
    // give worker threads time to finish and post their answers.
    for (int i = 0; i < 80; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  private void assertTransactions(String... outcomes) {
    List<String> expected = new ArrayList<>();
    for (String outcome : outcomes)
      expected.add("InAppManager.onTransactionComplete(" + outcome + ")");
    assertEquals(expected, messages());
  }

  @Test
  public void manifestGivesLabelAndGamesAppIdThroughTheRIds() throws Exception {
    PackageManager pm = activity.getPackageManager();
    assertEquals(activity.getString(com.cynetix.unity.R.string.app_name),
        activity.getApplicationInfo().loadLabel(pm));
    assertEquals(activity.getString(com.talreria.cuthalf.resources.R.string.app_id),
        pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.get("com.google.android.gms.games.APP_ID"));
  }

  @Test
  public void lifecycleReachesHandlersInRegistrationOrder() {
    List<String> seen = new ArrayList<>();
    for (String name : new String[] {"a", "b"})
      activity.addActivityMessagesHandler(new ActivityMessagesHandler() {
        public void onStart() { seen.add(name + "+"); }
        public void onStop() { seen.add(name + "-"); }
        public void onActivityResult(int request, int result, Intent data) { seen.add(name + result); }
      });
    // Stopping then starting: handlers hear each call in registration order, onStop first.
    controller.stop().start();
    // Result code 1 is appended to each handler's name, giving a1 and b1.
    activity.onActivityResult(7, 1, null);
    assertEquals(List.of("a-", "b-", "a+", "b+", "a1", "b1"), seen);
  }

  @Test
  public void silentSignInFollowsTheActivityLifecycle() {
    // An account exists before init, so sign-in succeeds without any screen.
    addAccount("silent@example.com");
    GooglePlayGames games = games(null);
    assertTrue(games.canSubmitAchievement());
    // No leaderboard id: achievements still load, no score is asked for.
    assertEquals(List.of("ScoreManager.onAchievementsLoaded()"), messages());
    // The test expects stop to sign out and start to sign in again with the same account.
    controller.stop();
    assertFalse(games.isLoggedIn());
    controller.start();
    assertTrue(games.isLoggedIn());
  }

  @Test
  public void playerSignInGoesThroughTheAddAccountScreen() {
    GooglePlayGames games = games("board");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // With no account, login is expected to open the add-account screen as an activity for result.
    games.login();
    var screen = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_ADD_ACCOUNT, screen.intent.getAction());
    // 0 is Activity.RESULT_CANCELED; -1, below, is RESULT_OK.
    activity.onActivityResult(screen.requestCode, 0, null);
    assertFalse(games.isLoggedIn());
    // Asked again, then answered only after an account exists, so the reconnect finds it.
    games.login();
    addAccount("asked@example.com");
    activity.onActivityResult(screen.requestCode, -1, null);
    assertTrue(games.isLoggedIn());
  }

  @Test
  public void scoresAchievementsAndScreensOfTheSignedInPlayer() {
    addAccount("scorer@example.com");
    GooglePlayGames games = games("board");
    assertEquals(0, games.getScore("board"));
    games.submitScore("board", 42);
    games.setAchievementProgression("half", 99.9f, false);
    games.setAchievementProgression("full", 100, true);
    assertEquals(0, games.getAchievementProgression("half"), 0);
    // A second instance is expected to load the score and the full achievement submitted through
    // the first.
    GooglePlayGames next = games("board");
    assertEquals(42, next.getScore("board"));
    assertEquals(100, next.getAchievementProgression("full"), 0);
    assertTrue(messages().contains("ScoreManager.onScoreLoaded()"));

    games.showLeaderboards();
    games.showAchievements();
    for (String screen : new String[] {"ACHIEVEMENTS", "LEADERBOARDS"}) {
      var started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals("com.google.android.gms.games.VIEW_" + screen, started.intent.getAction());
      assertEquals(GooglePlayGames.RC_UNUSED, started.requestCode);
    }
    // The player signed out on a screen
    activity.onActivityResult(GooglePlayGames.RC_UNUSED, 10001, null);
    assertFalse(games.isLoggedIn());
  }

  @Test
  public void setupQueriesInventoryAndProductDetails() throws Exception {
    // Owned before billing() so that setup's inventory query returns it.
    store.own("no_ads");
    InAppBillingV3 billing = billing();
    billing.addInappBuyRequest("coins");
    settle();
    assertTrue(billing.hasProductsInfo());
    assertNull(billing.getProductPrice("coins"));
    billing.fetchProductsInfo();
    settle();
    assertEquals("$0.99", billing.getProductPrice("coins"));
    assertNull(billing.getProductPrice("unknown"));
    // The unsigned purchase that the store owns is refused, not restored.
    assertEquals(List.of("InAppManager.onTransactionComplete(coins;notready)",
        "InAppManager.onInAppDetailsFetched()"), messages());
  }

  @Test
  public void buyingAnswersCanceledFailedOrNotReady() throws Exception {
    InAppBillingV3 billing = billing();
    settle();
    billing.addInappBuyRequest("coins");
    // The launch is recorded by the shadow as an intent sender request.
    int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
    assertEquals(InAppBillingV3.RC_REQUEST, requestCode);
    activity.onActivityResult(requestCode, 0, null);
    // The store answers 4 for a product it does not sell, so this fails without a screen.
    billing.addInappBuyRequest("unknown");
    billing.addInappBuyRequest("no_ads");
    // RESULT_OK with purchase data and a signature, expected to fail the signature check with this
    // helper's key.
    activity.onActivityResult(requestCode, -1, new Intent().putExtra("INAPP_DATA_SIGNATURE", "c2ln")
        .putExtra("INAPP_PURCHASE_DATA", store.own("no_ads")));
    // After onDestroy a buy request is expected to answer notready, and the billing connection to
    // have been unbound once.
    billing.onDestroy();
    billing.addInappBuyRequest("coins");
    assertTransactions("coins;canceled", "unknown;failed", "no_ads;failed", "coins;notready");
    assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void purchasesBehindTheSignatureCheckSucceedOrRestore() throws Exception {
    InAppBillingV3 billing = billing();
    settle();
    IabResult ok = new IabResult(0);
    // The listeners are reached directly, bypassing verification, with a success result.
    var bought = billing.mPurchaseFinishedListener;
    bought.onIabPurchaseFinished(ok, new Purchase(store.own("no_ads"), ""));
    bought.onIabPurchaseFinished(ok, new Purchase(store.own("coins"), ""));
    settle();
    // The store owns nothing under this token, so consuming answers 8 and coins is expected to
    // fail.
    bought.onIabPurchaseFinished(ok, new Purchase("{\"productId\":\"coins\",\"purchaseToken\":\"not-owned\"}", ""));
    settle();
    Inventory inventory = new Inventory();
    inventory.addPurchase(new Purchase(store.own("no_ads"), ""));
    inventory.addPurchase(new Purchase(store.own("coins"), ""));
    // Each inventory purchase is expected to be restored, in the order added.
    billing.mGotInventoryListener.onQueryInventoryFinished(ok, inventory);
    settle();
    assertTransactions("no_ads;success", "coins;success", "coins;failed", "no_ads;restored",
        "coins;restored");
  }
}
