// Stand-in for the Play Billing Library's ConsumeResponseListener (see README).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
