// Test-only reset of the stand-in Play Games: signed out, no scores, nothing unlocked.
package com.google.android.gms.games;

public final class GamesForTests {
    public static void reset() {
        PlayGames.signedIn = false;
        PlayGames.best.clear();
        PlayGames.unlocked.clear();
    }

    private GamesForTests() {}
}
