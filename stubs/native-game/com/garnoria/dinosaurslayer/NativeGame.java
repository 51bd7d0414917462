// Stand-in for the native game (see README): a Robolectric shadow of
// DinosaurSlayer's native methods that prints each call the game receives and
// keeps it in calls. As DinosaurSlayer's shadow it stands in for ShadowActivity.
package com.garnoria.dinosaurslayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(DinosaurSlayer.class)
public class NativeGame extends ShadowActivity {
    static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void receive(String call) {
        calls.add(call);
        System.out.println("game <- " + call);
    }

    @Implementation
    protected static void SetPriceFunc(int id, String price) { receive("SetPriceFunc(" + id + ", " + price + ")"); }

    @Implementation
    protected static void PurchasedFunc(int id) { receive("PurchasedFunc(" + id + ")"); }

    @Implementation
    protected static void Login() { receive("Login()"); }
}
