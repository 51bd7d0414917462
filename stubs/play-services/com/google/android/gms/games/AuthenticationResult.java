// Stand-in for the Play Games Services SDK's AuthenticationResult (see README).
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean mAuthenticated;

    AuthenticationResult(boolean authenticated) { mAuthenticated = authenticated; }

    public boolean isAuthenticated() { return mAuthenticated; }
}
