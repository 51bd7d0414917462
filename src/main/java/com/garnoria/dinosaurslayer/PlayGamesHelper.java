/*
 * Tracks Play Games sign-in state and gates leaderboard and achievement calls on it. init() starts
 * the SDK and silently checks authentication; the UI methods go through signInThen(), which runs
 * the action at once when already signed in, or only after an interactive sign-in succeeds.
 * setSignedIn() is the only writer of the flag and notifies the game through runOnGame() only on a
 * change from signed out to signed in. Score and achievement reports are dropped, not queued,
 * while signed out.
 */
package com.garnoria.dinosaurslayer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

// Google Play Games sign-in + leaderboards/achievements. Scores and
// achievements are only sent while signed in; native callbacks are
// marshaled via runOnGame() by DinosaurSlayer.
class PlayGamesHelper {
    private static final String TAG = "PlayGames";
    /**
     * Shared request code for both the leaderboard and achievement screens.
     */
    private static final int RC_UI = 9004;

    private final Activity mActivity;
    /**
     * Volatile so that reads see the latest value written by the sign-in callbacks.
     */
    private volatile boolean mSignedIn = false;

    PlayGamesHelper(Activity activity) { mActivity = activity; }

    void init() {
        PlayGamesSdk.initialize(mActivity);
        // A null follow-up means this check only updates the flag and may trigger the login
        // notice.
        checkSignedIn(null);
    }

    boolean isSignedIn() { return mSignedIn; }

    private GamesSignInClient signInClient() {
        return PlayGames.getGamesSignInClient(mActivity);
    }

    private void checkSignedIn(final Runnable then) {
        signInClient().isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // A failed task counts as signed out; short-circuiting keeps getResult() from
                // being called on a failed task.
                boolean in = task.isSuccessful() && task.getResult().isAuthenticated();
                setSignedIn(in);
                if (in && then != null) then.run();
            }
        });
    }

    private void signInThen(final Runnable then) {
        // Already signed in: the action runs at once on the caller's thread without asking the
        // service.
        if (mSignedIn) { then.run(); return; }
        signInClient().signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean in = task.isSuccessful() && task.getResult().isAuthenticated();
                setSignedIn(in);
                if (in) then.run();
                else Log.w(TAG, "sign-in failed or cancelled", task.getException());
            }
        });
    }

    private void setSignedIn(boolean signedIn) {
        boolean was = mSignedIn;
        mSignedIn = signedIn;
        // Notifies only on the transition, so repeated checks while signed in do not send Login()
        // again; it also requires the activity to be a DinosaurSlayer.
        if (signedIn && !was && mActivity instanceof DinosaurSlayer) {
            // Tell the game the player just signed in.
            ((DinosaurSlayer) mActivity).runOnGame(new Runnable() {
                @Override
                public void run() { DinosaurSlayer.Login(); }
            });
        }
    }

    void showLeaderboards() {
        signInThen(new Runnable() {
            @Override
            public void run() {
                // Only a success listener is attached, so a failure to get the intent shows
                // nothing.
                PlayGames.getLeaderboardsClient(mActivity).getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent i) { mActivity.startActivityForResult(i, RC_UI); }
                        });
            }
        });
    }

    void showAchievements() {
        signInThen(new Runnable() {
            @Override
            public void run() {
                PlayGames.getAchievementsClient(mActivity).getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent i) { mActivity.startActivityForResult(i, RC_UI); }
                        });
            }
        });
    }

    void submitScore(String leaderboardId, long score) {
        // A null id or a signed-out state drops the score.
        if (!mSignedIn || leaderboardId == null) return;
        PlayGames.getLeaderboardsClient(mActivity).submitScore(leaderboardId, score);
    }

    void reportAchievement(String achievementId, int percent) {
        if (!mSignedIn || achievementId == null) return;
        // Only completed achievements are unlocked; partial progress is ignored.
        if (percent >= 100) {
            // For example 99 sends nothing, while 100 or 150 unlocks the achievement.
            PlayGames.getAchievementsClient(mActivity).unlock(achievementId);
        }
    }
}
