// Stand-in for the Play Billing Library's Purchase (see README): one unit of
// one product, bought from the stand-in store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String mProductId;
    private final String mToken;

    Purchase(String productId, String token) {
        mProductId = productId;
        mToken = token;
    }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public List<String> getProducts() { return Collections.singletonList(mProductId); }

    public String getPurchaseToken() { return mToken; }

    public int getQuantity() { return 1; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }
}
