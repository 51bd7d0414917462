package com.garnoria.dinosaurslayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

// The game's activity. It starts Play Games and billing, and bridges them to
// the native game: the game calls the static methods below from its own
// thread, and receives prices, gold and sign-in through the native methods.
public class DinosaurSlayer extends Activity {
    private static volatile DinosaurSlayer sActivity;

    final HandlerThread mGameThread = new HandlerThread("game");
    private Handler mGame;
    private PlayGamesHelper mPlayGames;
    private BillingHelper mBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameThread.start();
        mGame = new Handler(mGameThread.getLooper());
        sActivity = this;
        mPlayGames = new PlayGamesHelper(this);
        mPlayGames.init();
        mBilling = new BillingHelper(this);
        mBilling.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBilling.onResume();
    }

    @Override
    protected void onDestroy() {
        mBilling.end();
        mGameThread.quitSafely();
        if (sActivity == this) sActivity = null;
        super.onDestroy();
    }

    // Runs r on the game's thread.
    void runOnGame(Runnable r) { mGame.post(r); }

    // Into the native game.
    static native void SetPriceFunc(int id, String price);
    static native void PurchasedFunc(int id);
    static native void Login();

    // Called by the native game; each hands on to the running activity's helper on the UI thread.
    static void queryPrices() {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mBilling.queryPrices(); }
        });
    }

    static void buyGold(final int id) {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mBilling.buy(id); }
        });
    }

    static void showLeaderboards() {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mPlayGames.showLeaderboards(); }
        });
    }

    static void showAchievements() {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mPlayGames.showAchievements(); }
        });
    }

    static void submitScore(final String leaderboardId, final long score) {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mPlayGames.submitScore(leaderboardId, score); }
        });
    }

    static void reportAchievement(final String achievementId, final int percent) {
        final DinosaurSlayer a = sActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() { a.mPlayGames.reportAchievement(achievementId, percent); }
        });
    }

    static boolean isSignedIn() { return sActivity.mPlayGames.isSignedIn(); }
}
