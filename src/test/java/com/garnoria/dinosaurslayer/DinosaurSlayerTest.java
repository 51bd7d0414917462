/*
 * Drives DinosaurSlayer's static entry points the way the game would, then runs the queued
 * callbacks with GameConsole.settle and checks three results: the calls recorded in
 * NativeGame.calls, how many purchases PlayStore still holds unconsumed, and which screens the
 * activity started. For billing it covers prices, buying, cancelled or unknown products, and
 * purchases whose consume failed. Those failed purchases are expected to be granted once, at the
 * next start, at the next resume or on buying the same product again. For Play Games it covers
 * sign-in on the first show, scores and achievements dropped while signed out, and what the shown
 * screens carry.
 */
package com.garnoria.dinosaurslayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.StoreForTests;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesForTests;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Each job as the native game calls it through DinosaurSlayer, with the
// stand-ins of stubs/ behind it; NativeGame keeps what the game receives.
@RunWith(RobolectricTestRunner.class)
public class DinosaurSlayerTest {
    /**
     * The expected prices for product ids 0 to 2, in that order, as PlayStore's catalogue answers
     * them. Id 3 has no entry there (see the cancelled test), so a fourth call would mean the app
     * reported a product the store lacks.
     */
    private static final List<String> PRICES = Arrays.asList(
            "SetPriceFunc(0, $0.99)", "SetPriceFunc(1, $4.99)", "SetPriceFunc(2, $9.99)");
    private static final List<String> GOLD_0 = Collections.singletonList("PurchasedFunc(0)");

    /**
     * Set by start() or by the tests that build the activity themselves; settle() needs activity
     * to reach its game thread.
     */
    private ActivityController<DinosaurSlayer> controller;
    private DinosaurSlayer activity;

    /**
     * PlayStore, PlayGames and NativeGame keep their state in static fields, so without this a
     * paid purchase, a sign-in or a recorded call from one test would carry into the next.
     */
    @Before
    public void reset() {
        StoreForTests.reset();
        GamesForTests.reset();
        NativeGame.calls.clear();
    }

    private void start() {
        // setup() takes the activity through create, start and resume. Billing's connection answer
        // is only posted to the main looper, so the settle below runs it, and whatever the app
        // chains after it, before the test acts.
        controller = Robolectric.buildActivity(DinosaurSlayer.class).setup();
        activity = controller.get();
        assertTrue(GameConsole.settle(activity));
    }

    /**
     * False means the main looper still had work after 1000 callbacks, so results could still be
     * on their way.
     */
    private void settle() { assertTrue("app never settles", GameConsole.settle(activity)); }

    private Intent startedScreen(String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Both the leaderboards and the achievements screen are expected to start with this
        // request code. getNextStartedActivityForResult gives null when nothing was started, so a
        // missing screen fails here with a NullPointerException.
        assertEquals(9004, started.requestCode);
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    // A paid purchase whose consume fails stays with the store, ungranted.
    private void buyUnconsumed() {
        StoreForTests.setPaid();
        // Turning failing consumes off again at the end matters: every caller then expects the app
        // to recover this purchase, which needs a consume that succeeds.
        StoreForTests.setConsumeFails(true);
        DinosaurSlayer.buyGold(0);
        settle();
        assertEquals(1, StoreForTests.unconsumed());
        StoreForTests.setConsumeFails(false);
    }

    @Test
    public void startRecoversALeftPurchaseAndStaysSignedOut() {
        start();
        buyUnconsumed();
        // onDestroy ends billing and quits the game thread. The second start() makes a new
        // activity whose startup is expected to find the unconsumed purchase, consume it and grant
        // it exactly once.
        controller.pause().stop().destroy();
        start();
        assertEquals(GOLD_0, NativeGame.calls);
        assertEquals(0, StoreForTests.unconsumed());
        // Recovering a purchase at start is not expected to sign in to Play Games.
        assertFalse(DinosaurSlayer.isSignedIn());
    }

    @Test
    public void pricesReachTheGameOnceForEachProductTheStoreHas() {
        start();
        DinosaurSlayer.queryPrices();
        settle();
        // An exact list also proves that no product is reported twice.
        assertEquals(PRICES, NativeGame.calls);
    }

    @Test
    public void pricesAskedBeforeTheDetailsComeWithThem() {
        // Only create() runs here, so the billing connection answer is still queued on the main
        // looper when queryPrices is called. The test checks that a request made before the
        // product details arrive is still answered after settle.
        controller = Robolectric.buildActivity(DinosaurSlayer.class).create();
        activity = controller.get();
        DinosaurSlayer.queryPrices();
        settle();
        assertEquals(PRICES, NativeGame.calls);
    }

    @Test
    public void paidGoldIsConsumedThenGrantedOnEachBuy() {
        start();
        StoreForTests.setPaid();
        DinosaurSlayer.buyGold(0);
        settle();
        assertEquals(GOLD_0, NativeGame.calls);
        assertEquals(0, StoreForTests.unconsumed());
        // This second buy succeeds only because the first purchase was consumed; a product still
        // owned gets ITEM_ALREADY_OWNED from BillingClient.
        DinosaurSlayer.buyGold(0);
        settle();
        assertEquals(Arrays.asList("PurchasedFunc(0)", "PurchasedFunc(0)"), NativeGame.calls);
    }

    @Test
    public void buyBeforeTheDetailsComeWaitsForThem() {
        // As in the prices test above, the buy is made before the connection answer and the
        // product details have been handled.
        controller = Robolectric.buildActivity(DinosaurSlayer.class).create();
        activity = controller.get();
        StoreForTests.setPaid();
        DinosaurSlayer.buyGold(1);
        settle();
        assertEquals(Collections.singletonList("PurchasedFunc(1)"), NativeGame.calls);
    }

    @Test
    public void cancelledOrUnknownBuysGrantNothingQuietly() {
        start();
        DinosaurSlayer.buyGold(0);      // unpaid: the user cancels
        settle();
        StoreForTests.setPaid();
        DinosaurSlayer.buyGold(9);      // outside gold_products
        DinosaurSlayer.buyGold(3);      // gold_2500, not on the store
        settle();
        assertEquals(Collections.emptyList(), NativeGame.calls);
        assertEquals(0, StoreForTests.unconsumed());
        // ShadowLog keeps every log of the test, so this checks that none of the three buys made
        // the app log at warning level or above under its Billing tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Billing")) {
            assertTrue(item.msg, item.type < Log.WARN);
        }
    }

    @Test
    public void failedConsumeGrantsNothingUntilTheNextResume() {
        start();
        buyUnconsumed();
        assertEquals(Collections.emptyList(), NativeGame.calls);
        // The grant is expected to come from a resume. Running a second resume and still seeing a
        // single PurchasedFunc(0) shows that the purchase is not granted again once it is
        // consumed.
        controller.pause().resume();
        settle();
        controller.pause().resume();
        settle();
        assertEquals(GOLD_0, NativeGame.calls);
    }

    @Test
    public void buyOfAnOwnedProductRecoversIt() {
        start();
        buyUnconsumed();
        // BillingClient answers this buy with ITEM_ALREADY_OWNED because product 0 is still owned.
        // The app is expected to consume and grant that purchase rather than fail.
        DinosaurSlayer.buyGold(0);
        settle();
        assertEquals(GOLD_0, NativeGame.calls);
        assertEquals(0, StoreForTests.unconsumed());
    }

    @Test
    public void leaderboardsSignInOnceThenShowWithTheBestScores() {
        start();
        assertFalse(DinosaurSlayer.isSignedIn());
        // The screen checked below is expected to carry 50 for this board, the higher of the two
        // scores sent after sign-in, so this 80 must not have been recorded.
        DinosaurSlayer.submitScore("board", 80);    // signed out: not sent
        DinosaurSlayer.showLeaderboards();
        settle();
        assertTrue(DinosaurSlayer.isSignedIn());
        // Showing leaderboards while signed out is expected to sign in and tell the game with one
        // Login() call. The first screen then carries an empty bundle of best scores.
        assertEquals(Collections.singletonList("Login()"), NativeGame.calls);
        assertTrue(startedScreen(LeaderboardsClient.ACTION)
                .getBundleExtra(LeaderboardsClient.EXTRA_BEST).isEmpty());
        DinosaurSlayer.submitScore("board", 50);
        DinosaurSlayer.submitScore("board", 20);
        DinosaurSlayer.showLeaderboards();
        settle();
        assertEquals(50, startedScreen(LeaderboardsClient.ACTION)
                .getBundleExtra(LeaderboardsClient.EXTRA_BEST).getLong("board"));
        // Still one call: the second show must not sign in or call Login() again.
        assertEquals(1, NativeGame.calls.size());
    }

    @Test
    public void achievementsUnlockAtHundredPercentWhileSignedIn() {
        start();
        // The unlocked list checked at the end holds only "done": this report is dropped, and
        // "half" at 50 percent does not unlock.
        DinosaurSlayer.reportAchievement("early", 100);    // signed out: not sent
        DinosaurSlayer.showAchievements();
        settle();
        assertEquals(Collections.singletonList("Login()"), NativeGame.calls);
        startedScreen(AchievementsClient.ACTION);
        DinosaurSlayer.reportAchievement("half", 50);
        DinosaurSlayer.reportAchievement("done", 100);
        DinosaurSlayer.showAchievements();
        settle();
        assertEquals(Collections.singletonList("done"), startedScreen(AchievementsClient.ACTION)
                .getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED));
    }
}
