/*
 * Sells one-time gold products through a Play Billing client, using each product's position in the
 * gold_products string array as the integer id shared with the game. start() builds the client and
 * connects; a successful setup fetches product details into a shared cache and queries owned
 * purchases. Price or buy requests made before details are cached are remembered and replayed on
 * the UI thread when the detail query returns. Each purchased item, whether from a purchase update
 * or an owned-purchase query, is consumed first, and only a successful consume tells the game
 * through runOnGame(), once per unit of quantity.
 */
package com.garnoria.dinosaurslayer;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// In-app purchases for the gold products. Purchase tokens are consumed right
// away and the gold is then granted in-game. Unconsumed purchases are
// recovered on connect and on resume.
class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "Billing";

    private final DinosaurSlayer mActivity;
    private final List<String> mProductIds;
    /**
     * Filled by the detail-query callback and read through details(); both sides touch it only
     * while holding the map's own lock.
     */
    private final Map<String, ProductDetails> mDetails = new HashMap<>();

    private BillingClient mClient;
    /**
     * The value -1 means no deferred buy; only one id is held, so a second buy before details
     * arrive replaces the first.
     */
    private int mPendingBuy = -1;    // buy deferred until details/connect complete
    /**
     * Set by queryPrices() and cleared by sendPrices(), so a price request made before details are
     * cached is answered when the query callback runs.
     */
    private boolean mPricesRequested = false;

    BillingHelper(DinosaurSlayer activity) {
        mActivity = activity;
        // Index positions here are the ids used by buy(), details() and the game callbacks; for
        // example, id 0 is the first array entry.
        mProductIds = Arrays.asList(activity.getResources().getStringArray(R.array.gold_products));
    }

    void start() {
        // Pending purchases are enabled for one-time products, so updates can carry PENDING
        // purchases, which handle() skips until they reach PURCHASED.
        mClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        connect();
    }

    void end() {
        if (mClient != null) {
            mClient.endConnection();
            // With the client null, buy(), queryDetails(), restoreUnconsumed() and onResume()
            // return early until start() runs again.
            mClient = null;
        }
    }

    void onResume() {
        if (mClient != null && mClient.isReady()) {
            // Re-queries owned purchases so any left unconsumed, for instance after a failed
            // consume, are consumed and granted.
            restoreUnconsumed();
        }
    }

    private void connect() {
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryDetails();
                    restoreUnconsumed();
                } else {
                    // Nothing is retried here; detail fetching waits for a later buy() or
                    // queryPrices() call.
                    Log.w(TAG, "billing setup failed: " + result.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Autoreconnect re-establishes; nothing to do meanwhile.
            }
        });
    }

    private void queryDetails() {
        if (mClient == null) return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : mProductIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        // One query covers every product in the resource list.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products).build();
        mClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryResult) {
                // On failure, any deferred buy and price request stay set and are only served by a
                // later successful query.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || queryResult == null) {
                    Log.w(TAG, "product query failed: " + result.getDebugMessage());
                    return;
                }
                for (ProductDetails d : queryResult.getProductDetailsList()) {
                    synchronized (mDetails) { mDetails.put(d.getProductId(), d); }
                }
                // The deferred flags are read and reset on the UI thread, after the cache has been
                // filled above.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPricesRequested) sendPrices();
                        if (mPendingBuy >= 0) {
                            int pid = mPendingBuy;
                            mPendingBuy = -1;
                            // If the product is still missing from the result, the buy is dropped
                            // instead of re-queued, so buy() cannot start another query for it.
                            if (details(pid) != null) buy(pid);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null for an out-of-range index or an uncached product; with three ids, details(3)
     * and details(-1) are both null.
     */
    private ProductDetails details(int id) {
        if (id < 0 || id >= mProductIds.size()) return null;
        synchronized (mDetails) { return mDetails.get(mProductIds.get(id)); }
    }

    // Sends the localized prices to the game, fetching the details first if needed.
    void queryPrices() {
        mPricesRequested = true;
        // Only product 0 is checked as a sign that the cache is filled; sendPrices() skips any
        // later product that is still missing.
        if (details(0) != null) sendPrices(); else queryDetails();
    }

    private void sendPrices() {
        mPricesRequested = false;
        for (int i = 0; i < mProductIds.size(); ++i) {
            ProductDetails d = details(i);
            // Products without one-time offer details get no price sent.
            if (d == null || d.getOneTimePurchaseOfferDetails() == null) continue;
            final String price = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
            // Copies the loop index into a final local so each Runnable reports its own product.
            final int id = i;
            mActivity.runOnGame(new Runnable() {
                @Override
                public void run() { DinosaurSlayer.SetPriceFunc(id, price); }
            });
        }
    }

    void buy(int id) {
        if (mClient == null) return;
        ProductDetails d = details(id);
        if (d == null) {            // details not cached yet — fetch then retry
            mPendingBuy = id;
            queryDetails();
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> pdp = new ArrayList<>();
        pdp.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build());
        BillingResult br = mClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(pdp).build());
        // A non-OK launch is only logged; the outcome of a launched flow arrives in
        // onPurchasesUpdated().
        if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "launchBillingFlow: " + br.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // An OK result with a null list does nothing.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) handle(p);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // A previous purchase is still pending consumption — recover it.
            restoreUnconsumed();
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel is ignored silently; every other failure code is logged.
            Log.w(TAG, "purchase failed " + code + ": " + result.getDebugMessage());
        }
    }

    private void restoreUnconsumed() {
        if (mClient == null) return;
        mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        // A failed query is dropped; the next onResume() or an ITEM_ALREADY_OWNED
                        // update queries again.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
                        for (Purchase p : purchases) handle(p);
                    }
                });
    }

    // Consume first, then grant, so the same token is never granted twice.
    private void handle(final Purchase purchase) {
        // PENDING and other non-purchased states are not consumed, so a later restoreUnconsumed()
        // can see them again.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        // Captured before the async consume so the callback grants this purchase's own products.
        final List<String> ids = purchase.getProducts();
        ConsumeParams cp = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mClient.consumeAsync(cp, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "consume failed: " + result.getDebugMessage()); // retried by restoreUnconsumed()
                    return;
                }
                for (String id : ids) {
                    // Products not in the resource list are still consumed but grant nothing.
                    int index = mProductIds.indexOf(id);
                    if (index < 0) continue;
                    // A quantity of 0 or less still grants once; a quantity of 3 posts three
                    // PurchasedFunc calls for the same index.
                    for (int i = 0; i < Math.max(1, purchase.getQuantity()); ++i) {
                        mActivity.runOnGame(new Runnable() {
                            @Override
                            public void run() { DinosaurSlayer.PurchasedFunc(index); }
                        });
                    }
                }
            }
        });
    }
}
