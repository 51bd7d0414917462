// Stand-in for the Play Billing Library's ProductDetailsResponseListener (see README).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryResult);
}
