// Stand-in for the Play Billing Library's BillingClient (see README): it plays
// the Play store of PlayStore.java and answers on the main thread, as the
// library does. Unpaid, a billing flow ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    private static final String TAG = "PlayStore";

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) { mListener = listener; }

    /**
     * The context is ignored here; the Play Billing Library uses it to bind to the Play store
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing here, unlike the Play Billing Library, where it makes the client reconnect
         * on its own after the service disconnects.
         */
        public Builder enableAutoServiceReconnection() { return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() { return new BillingClient(mListener); }
    }

    private static BillingResult result(int code, String message) {
        Log.i(TAG, message);
        return new BillingResult(code, message);
    }

    public boolean isReady() { return mReady; }

    /**
     * Always connects with OK and never calls onBillingServiceDisconnected, whereas the Play
     * Billing Library can report a failed setup or a lost connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
            }
        });
    }

    public void endConnection() { mReady = false; }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                for (QueryProductDetailsParams.Product p : params.products) {
                    String price = PlayStore.catalogue.getProperty(p.productId);
                    if (price != null) found.add(new ProductDetails(p.productId, price));
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK,
                        found.size() + " of " + params.products.size() + " products found"),
                        new QueryProductDetailsResult(found));
            }
        });
    }

    /**
     * No purchase screen is shown and only the first product of the params is used; the Play
     * Billing Library opens the Play purchase screen for the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        final String id = params.productDetailsParams.get(0).productDetails.getProductId();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (PlayStore.owned.containsKey(id)) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED,
                            id + " already owned"), null);
                } else if (!PlayStore.paid) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
                            id + " not paid: purchase cancelled"), null);
                } else {
                    Purchase p = new Purchase(id, UUID.randomUUID().toString());
                    PlayStore.owned.put(id, p);
                    List<Purchase> bought = new ArrayList<>();
                    bought.add(p);
                    mListener.onPurchasesUpdated(result(BillingResponseCode.OK,
                            id + " bought, token " + p.getPurchaseToken()), bought);
                }
            }
        });
        return result(BillingResponseCode.OK, "billing flow for " + id);
    }

    /**
     * The product type in params is ignored and every owned purchase is returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> found = new ArrayList<>(PlayStore.owned.values());
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK,
                        found.size() + " unconsumed purchases"), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                String token = params.purchaseToken;
                BillingResult r;
                if (PlayStore.consumeFails) {
                    r = result(BillingResponseCode.ERROR, "consume of " + token + " failed");
                } else if (PlayStore.consume(token)) {
                    r = result(BillingResponseCode.OK, "consumed " + token);
                } else {
                    r = result(BillingResponseCode.ITEM_NOT_OWNED, token + " not owned");
                }
                listener.onConsumeResponse(r, token);
            }
        });
    }
}
