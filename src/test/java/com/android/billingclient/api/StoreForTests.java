// Test-only control of the stand-in Play store: pays, fails consumes, starts empty.
package com.android.billingclient.api;

public final class StoreForTests {
    public static void reset() {
        PlayStore.paid = false;
        PlayStore.consumeFails = false;
        PlayStore.owned.clear();
    }

    public static void setPaid() { PlayStore.paid = true; }

    public static void setConsumeFails(boolean fails) { PlayStore.consumeFails = fails; }

    public static int unconsumed() { return PlayStore.owned.size(); }

    private StoreForTests() {}
}
