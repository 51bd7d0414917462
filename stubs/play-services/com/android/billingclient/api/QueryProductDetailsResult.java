// Stand-in for the Play Billing Library's QueryProductDetailsResult (see README).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> mDetails;

    QueryProductDetailsResult(List<ProductDetails> details) { mDetails = details; }

    public List<ProductDetails> getProductDetailsList() { return mDetails; }
}
