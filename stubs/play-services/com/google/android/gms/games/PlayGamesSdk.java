// Stand-in for the Play Games Services SDK's PlayGamesSdk (see README).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    public static void initialize(Context context) { PlayGames.initialized = true; }
}
