// Stand-in for the Play Games Services SDK's AchievementsClient (see README):
// it keeps the unlocked ids; the achievements intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class AchievementsClient {
    public static final String ACTION = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    AchievementsClient() {}

    public Task<Intent> getAchievementsIntent() {
        if (!PlayGames.signedIn) return new Task<>(new IllegalStateException("not signed in"));
        return new Task<>(new Intent(ACTION)
                .putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<>(PlayGames.unlocked)));
    }

    public void unlock(String achievementId) {
        PlayGames.unlocked.add(achievementId);
        Log.i(PlayGames.TAG, "unlocked " + achievementId);
    }
}
