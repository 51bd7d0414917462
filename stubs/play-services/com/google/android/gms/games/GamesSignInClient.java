// Stand-in for the Play Games Services SDK's GamesSignInClient (see README):
// not authenticated at start, and signIn() succeeds.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class GamesSignInClient {
    GamesSignInClient() {}

    public Task<AuthenticationResult> isAuthenticated() {
        return new Task<>(new AuthenticationResult(PlayGames.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        PlayGames.signedIn = true;
        Log.i(PlayGames.TAG, "player signed in");
        return new Task<>(new AuthenticationResult(true));
    }
}
