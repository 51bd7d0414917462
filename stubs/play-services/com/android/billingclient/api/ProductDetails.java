// Stand-in for the Play Billing Library's ProductDetails (see README): an
// in-app product of the stand-in store's catalogue.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOffer;

    ProductDetails(String productId, String formattedPrice) {
        mProductId = productId;
        mOffer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() { return mProductId; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return mOffer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        private OneTimePurchaseOfferDetails(String formattedPrice) { mFormattedPrice = formattedPrice; }

        public String getFormattedPrice() { return mFormattedPrice; }
    }
}
