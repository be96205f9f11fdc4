/*
 * Plays a game's side of the plugin end to end and prints what it sees: sign-in through the
 * add-account screen, a score and an achievement, the two Play Games screens, then billing setup,
 * prices and three buy requests. openStore, shared with PluginTest, gives the store two priced
 * products and registers it as the service for the Play Store package.
 */
package com.cynetix.framework;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.*;
import com.android.vending.billing.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** The start: Unity's part, as a game's scripts do it; prints what reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  /** The store stand-in, bound, sells a unique product and a consumable one. */
  static PlayStore openStore(MainPlayerActivity activity) {
    PlayStore store = new PlayStore(activity);
    store.addProduct("no_ads", "$1.99");
    store.addProduct("coins", "$0.99");
    // Any connection bound afterwards receives this store as its binder, and asInterface finds it
    // in process.
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "Billing"), store);
    return store;
  }

  @Test
  public void run() throws Exception {
    // Robolectric's log goes to standard output, so the game's messages appear among the prints.
    ShadowLog.stream = System.out;
    ActivityController<MainPlayerActivity> controller =
        Robolectric.buildActivity(MainPlayerActivity.class).setup();
    MainPlayerActivity activity = controller.get();
    openStore(activity);
    GooglePlayGames games = new GooglePlayGames("best_scores");
    InAppBillingV3 billing = new InAppBillingV3("THE_GAME_PUBLIC_KEY");
    billing.addInAppProductId("no_ads", true);
    billing.addInAppProductId("coins", false);

    games.init();
    games.login();
    // The player adds an account on the screen that opened
    shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    // -1 is RESULT_OK, sent under the request code the screen was opened with.
    activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
        -1, null);
    System.out.println("isLoggedIn " + games.isLoggedIn() + ", getScore " + games.getScore(""));
    games.submitScore("best_scores", 1200);
    games.setAchievementProgression("first_win", 100, false);
    controller.stop().start();
    System.out.println("after onStop, onStart: getScore " + games.getScore("")
        + ", getAchievementProgression " + games.getAchievementProgression("first_win"));
    games.showLeaderboards();
    games.showAchievements();
    // Pops both screens opened above and prints their intents.
    System.out.println(shadowOf(activity).getNextStartedActivityForResult().intent + " "
        + shadowOf(activity).getNextStartedActivityForResult().intent);

    billing.init();
    // Setup's inventory query answers from a worker thread; settle lets that answer arrive.
    PluginTest.settle();
    billing.fetchProductsInfo();
    PluginTest.settle();
    System.out.println("hasProductsInfo " + billing.hasProductsInfo() + ", prices "
        + billing.getProductPrice("coins") + " " + billing.getProductPrice("no_ads"));
    billing.addInappBuyRequest("coins");
    // The store's purchase screen answers with a cancellation
    activity.onActivityResult(InAppBillingV3.RC_REQUEST, 0, null);
    // Not a product of the store, so the buy intent is refused with code 4.
    billing.addInappBuyRequest("gold_bars");
    billing.onDestroy();
    billing.addInappBuyRequest("coins");
  }
}
