// Stand-in for the Play Games Services SDK's PlayGames (see README): the
// player's sign-in, each leaderboard's best score and the unlocked
// achievements are kept in memory for the process.
package com.google.android.gms.games;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PlayGames {
    static final String TAG = "PlayGames";

    static boolean initialized = false;
    static boolean signedIn = false;
    static final Map<String, Long> best = new HashMap<>();
    static final Set<String> unlocked = new LinkedHashSet<>();

    private PlayGames() {}

    private static void checkInitialized() {
        if (!initialized) throw new IllegalStateException("PlayGamesSdk.initialize() not called");
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        checkInitialized();
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        checkInitialized();
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        checkInitialized();
        return new AchievementsClient();
    }
}
