// Stand-in for the Play Games Services SDK's LeaderboardsClient (see README):
// each board keeps its best score; the leaderboards intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public final class LeaderboardsClient {
    public static final String ACTION = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_BEST = "best";

    LeaderboardsClient() {}

    public Task<Intent> getAllLeaderboardsIntent() {
        if (!PlayGames.signedIn) return new Task<>(new IllegalStateException("not signed in"));
        Bundle best = new Bundle();
        for (Map.Entry<String, Long> e : PlayGames.best.entrySet()) best.putLong(e.getKey(), e.getValue());
        return new Task<>(new Intent(ACTION).putExtra(EXTRA_BEST, best));
    }

    /**
     * Unlike the real client, which sends scores to the servers, this stub just keeps each board's
     * highest score in memory.
     */
    public void submitScore(String leaderboardId, long score) {
        Long was = PlayGames.best.get(leaderboardId);
        if (was == null || score > was) PlayGames.best.put(leaderboardId, score);
        Log.i(PlayGames.TAG, "score " + score + " on " + leaderboardId + ", best " + PlayGames.best.get(leaderboardId));
    }
}
