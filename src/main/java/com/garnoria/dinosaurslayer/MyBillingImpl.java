/*
 * Connects the game to the Play Billing library through one shared instance, loads prices for
 * one-time products and turns store purchases into in-game grants. getInstance either builds the
 * object or restarts setup on the existing one. The constructor creates a state holder for each
 * SKU from MySku and then connects; on a successful connection, onBillingSetupFinished queries
 * prices and owned purchases, and failed or lost connections retry after growing delays.
 * Owned-purchase queries and purchase-flow results both go through processPurchaseList, which
 * checks the signature, records each SKU's state, then consumes, acknowledges or restores the
 * purchase and calls the static DinosaurSlayer grant methods with the SKU's index in MySku.
 */
package com.garnoria.dinosaurslayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as both the purchase listener and the connection listener, so purchase results
 * and connection events all arrive as callbacks on this object.
 */
public class MyBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile MyBillingImpl sInstance = null;

    /**
     * Built once, in startBillingSetup during construction, so it is non-null for every later
     * method; each reconnect reuses the same client.
     */
    private BillingClient billingClient = null;
    final static String TAG = "DinosaurSlayer-Billing6";

    // 구매 상태
    private enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        /**
         * PURCHASED means paid but not yet acknowledged; the acknowledged state comes from the
         * purchase's own flag or from a successful acknowledge call.
         */
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    // LiveData
    private final Map<String, MutableLiveData<SkuState>> skuStateMap;
    /**
     * Keyed by the same SKU strings as skuStateMap; addSkuLiveData creates each entry without a
     * value.
     */
    private final Map<String, MutableLiveData<ProductDetails>> skuDetailsLiveDataMap;
    /**
     * Purchases whose consume request has been sent but not answered; consumePurchase uses it to
     * avoid consuming the same purchase twice at once.
     */
    private final Set<Purchase> purchaseConsumptionInProcess;
    /**
     * Set to true when a purchase flow launches successfully, and to false when onPurchasesUpdated
     * finishes without a usable OK purchase list.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess;

    /**
     * Delay before the next reconnect attempt. It doubles after each scheduled retry and is reset
     * to the start value by a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Cap on the backoff delay: 15 * 60 * 1000 = 900,000 ms.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;  // 15 min
    /**
     * Static and bound to the main looper, so delayed reconnects always run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final long SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1000L;  // 4시간
    /**
     * Starts at minus the interval so the constructor's freshness check passes on first use; for
     * example, with elapsedRealtime at 5,000 ms, 5,000 + 14,400,000 > 14,400,000.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    // 빌링 셋업 완료 여부
    private boolean billingSetupComplete = false;

    private List<String> knownInappSKUs = null;
    private List<String> knownSubscriptionSKUs = null;
    /**
     * SKUs treated as consumables: their purchases are consumed and granted, and all other
     * purchases go to the acknowledge or restore branches.
     */
    private Set<String> knownAutoConsumeSKUs = null;

    /**
     * Context for building the BillingClient. Only the activity given to the call that creates the
     * instance is kept.
     */
    private DinosaurSlayer appActivity;

    /**
     * Caller-supplied type, overwritten on each getInstance call. It gates the acknowledge and
     * restore branches through MySku.isNonConsumableType and is passed to the non-consumable
     * grant.
     */
    public int m_iCheckPriceSkuType;

    /**
     * 싱글톤으로 한 번만 생성함.
     */
    private MyBillingImpl(DinosaurSlayer activity, int iCheckPriceSkuType) {
        skuStateMap = new HashMap<>();
        skuDetailsLiveDataMap = new HashMap<>();
        purchaseConsumptionInProcess = new HashSet<>();
        billingFlowInProcess = new MutableLiveData<>();

        Log.d(TAG,"MyBillingImpl");

        // The field initializers have already left this list null, so it is always built here,
        // holding each MySku value's SKU in enum order.
        if (knownInappSKUs == null) {
            knownInappSKUs = new ArrayList<>();
            for (MySku Sku: MySku.values()) {
                knownInappSKUs.add(Sku.getSku());
            }
        }
        // No subscriptions are configured. The list is empty rather than null so that
        // addSkuLiveData can loop over it.
        if (knownSubscriptionSKUs == null) {
            knownSubscriptionSKUs = new ArrayList<>();
        }

        this.appActivity = activity;
        // Must come after both lists are built, because addSkuLiveData iterates them.
        initializeLiveData();
        knownAutoConsumeSKUs = new HashSet<>(MySku.getAllConsumaleSku());

        m_iCheckPriceSkuType = iCheckPriceSkuType;
        // Needs appActivity, which was assigned above, to build the client.
        startBillingSetup();

        // 4 시간이 지나고 나서 세부내역 읽음.
        if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
            // This price query is issued as soon as startConnection returns, without waiting for
            // the setup result; onBillingSetupFinished queries again once setup succeeds.
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
            Log.v(TAG, "Skus not fresh, requerying");
            querySkuDetailsAsync();
        }
    }

    /**
     * getInstance에서는 객체를 생성하거나, 이미 있으면 셋업을 다시 하고 그 객체를 리턴한다.
     * 생성은 동기화 블록 안에서 한다.
     */
    public static MyBillingImpl getInstance(DinosaurSlayer activity, int iCheckPriceSkuType) {
        Log.d(TAG,"getInstance");

        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from each constructing one.
        if (sInstance == null) {
            synchronized (MyBillingImpl.class) {
                if (sInstance == null) {
                    Log.d(TAG,"getInstance - 없어서 빌링 생성");
                    sInstance = new MyBillingImpl(activity, iCheckPriceSkuType);
                }
            }
        }
        else {
            Log.d(TAG,"getInstance - 이미 있어서 빌링 셋업");
            // On an existing instance the activity argument is ignored. Only the type is updated,
            // and setup is restarted; a successful setup then queries prices and owned purchases
            // again.
            sInstance.m_iCheckPriceSkuType = iCheckPriceSkuType;
            sInstance.startBillingSetup();
        }
        return sInstance;
    }

    // Google Play에 연결 (연결 시작)
    public void startBillingSetup() {
        Log.d(TAG, "1.startBillingSetup");
        // Null only on the first call, from the constructor; later calls reconnect the same
        // client.
        if (billingClient == null) {
            Log.d(TAG, "2.startBillingSetup - null ");
            billingClient = BillingClient.newBuilder(appActivity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts() // One-time products
                        .build())
                    .enableAutoServiceReconnection()
                    .build();
        }

        Log.d(TAG, "3.startBillingSetup");
        // 연결시작
        billingClient.startConnection(this);

        Log.d(TAG, "4.startBillingSetup - 완료 ");
    }

    // SKU에 대한 상태 값부터 초기화
    private void initializeLiveData() {
        Log.d(TAG,"initializeLiveData");
        addSkuLiveData(knownInappSKUs);
        addSkuLiveData(knownSubscriptionSKUs);
        // LiveData.setValue must run on the main thread, so the constructor, and therefore the
        // first getInstance call, must run there too.
        billingFlowInProcess.setValue(false);
    }

    private void addSkuLiveData(List<String> skuList) {
        Log.d(TAG,"addSkuLiveData");
        for (String sku : skuList) {
            Log.d(TAG,"addSkuLiveData : " + sku);
            MutableLiveData<SkuState> skuState = new MutableLiveData<>();
            MutableLiveData<ProductDetails> details = new MutableLiveData<>();
            // A SKU that appears twice replaces its earlier holders, so each SKU string keeps
            // exactly one state entry and one details entry.
            skuStateMap.put(sku, skuState);
            skuDetailsLiveDataMap.put(sku, details);
        }
    }

    /**
     * 연결이 완료되면 세부 정보와 구매 내역을 읽고, 실패하면 다시 연결 시도함.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "onBillingSetupFinished: code : " + billingResponseCode + " / message : " + debugMessage);
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Resets the backoff, so a later disconnect starts again from 1 second.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                querySkuDetailsAsync();	//	세부 정보 보고옴.
                // Owned purchases are loaded after each successful connect, so grants that were
                // not processed earlier are handled again.
                refreshPurchasesAsync();
                break;
            default:
                // Any non-OK setup code schedules another connection attempt with the current
                // delay.
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    /**
     * Google Play의 연결이 끊기면 다시 연결 시도함.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG,"onBillingServiceDisconnected");
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * 재연결을 지연 후에 시도하고, 지연 시간은 최대값까지 두 배씩 늘림.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        Log.d(TAG,"retryBillingServiceConnectionWithExponentialBackoff");
        // The lambda reads billingClient when it runs, on the main thread. The delay used is the
        // value before doubling: retries wait 1 s, 2 s, 4 s, and so on.
        handler.postDelayed(() -> billingClient.startConnection(MyBillingImpl.this), reconnectMilliseconds);
        // Example: after ten doublings, 1000 * 2^10 = 1,024,000 exceeds 900,000, so from the
        // eleventh retry on every wait is 15 minutes until a successful setup resets it.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    // 인앱 SKU에 대한 세부 정보를 읽어 가격을 설정함.
    private void querySkuDetailsAsync() {
        Log.d(TAG, "querySkuDetailsAsync");

        if (billingClient == null) {
            Log.d(TAG,"querySkuDetailsAsync billingClient = null ");
            return;
        }

        // Nothing is requested when there are no in-app SKUs.
        if (knownInappSKUs == null || knownInappSKUs.isEmpty()) {
            return;
        }

        Log.d(TAG, "querySkuDetailsAsync - INAPP");

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Sends one request covering every known SKU as an in-app product.
        for(String ids : knownInappSKUs) {
            productList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(ids)
                    .setProductType(BillingClient.ProductType.INAPP) //(product type: SUBS or INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build() ;

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsQueryResult) {

                        // Prices are matched back to positions in MySku, and the game receives the
                        // index, not the SKU string. If a SKU is at index 3, for instance,
                        // billingSetPrice(3, formattedPrice) is called.
                        List<ProductDetails> productDetailsList = productDetailsQueryResult.getProductDetailsList();
                        for(ProductDetails pd : productDetailsList) {
                            String sku = pd.getProductId();
                            Log.d(TAG,"onSkuDetailsResponse - getProductId : " + sku + " pd.getName()=" + pd.getName() + "pd.getTitle()=" + pd.getTitle());

                            for (int i = 0; i < MySku.getSkuSize();i++) {
                                if (MySku.getSkuByIndex(i).equals(sku)) {
                                    DinosaurSlayer.billingSetPrice(i, pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                }
                            }


                        }
                    }
                });
    }


    // 구글 플레이스토어의 인앱 구매 내역을 읽어 처리함.
    public void refreshPurchasesAsync() {
        Log.d(TAG, "refreshPurchasesAsync");
        // Asks the store for the in-app purchases the user currently owns; the answer arrives
        // asynchronously in the listener below.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP) //(product type: SUBS or INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.d(TAG, "refreshPurchasesAsync - onQueryPurchasesResponse");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                        } else {
                            Log.d(TAG, "refreshPurchasesAsync - processPurchaseList");
                            Log.d(TAG, "billingResult.getResponseCode() = " + billingResult.getResponseCode());
                            Log.d(TAG, "list = " + list);
                            // Passes the full known SKU list, so any known SKU missing from the
                            // owned list is reset to unpurchased.
                            processPurchaseList(list, knownInappSKUs);
                        }
                    }
                });

        Log.d(TAG, "Refreshing purchases started.");
    }

    /**
     * Start purchase flow from Google Play....
     */
    public void launchBillingFlow(Activity activity, @NonNull String sku, String ... oldSkus) {
        // Two steps: fetch details for this one SKU, then launch the purchase flow with them. The
        // flow starts only in the details callback.
        Log.d(TAG,"launchBillingFlow");

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP) //(product type: SUBS or INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build() ;

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsQueryResult) {

                        List<ProductDetails> productDetailsList = productDetailsQueryResult.getProductDetailsList();

                        // If the store returns no details for the SKU, the call ends here without
                        // a flow or any state change.
                        if (!productDetailsList.isEmpty()) {
                            LaunchPurchaseFlow(activity, productDetailsList.get(0));
                        }
                    }
                });
    }

    void LaunchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // Opens the store purchase screen. The purchase result comes later through
        // onPurchasesUpdated, not through this return value.
        BillingResult br = billingClient.launchBillingFlow(activity, billingFlowParams);

        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "launchBillingFlow v6- 2");
            // postValue is used so that this flag can be set from the details callback thread.
            billingFlowInProcess.postValue(true);
        } else {
            Log.d(TAG, "launchBillingFlow v6- 3");
            Log.e(TAG, "v6 Billing failed: + " + br.getDebugMessage());
        }
    }


    /**
     * 구매 흐름의 결과를 받아 처리함.
     * @param purchases the updated purchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated");

        Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // 구매 실행 플로우 사용
                Log.d(TAG,"onPurchasesUpdated : OK");
                // An OK result with a null list falls through to clear billingFlowInProcess, like
                // the error codes below.
                if (purchases == null) {
                    Log.d(TAG,"Null Purchase List Returned from OK response!");
                    break;
                }

                // No known-SKU list is passed, because a purchase-flow update carries only the new
                // purchases and must not reset other SKUs to unpurchased. The method returns here,
                // so billingFlowInProcess is left unchanged on this path.
                processPurchaseList(purchases, null);
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // 사용자가 구매 흐름에서 뒤로 버튼을 눌렀다. 구체적인 조작이 필요없음.
                Log.d(TAG,"onPurchasesUpdated : USER_CANCELED");
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG,"onPurchasesUpdated : ITEM_ALREADY_OWNED");
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d(TAG,"onPurchasesUpdated : DEVELOPER_ERROR");
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            default:
                Log.d(TAG,"BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                break;
        }

        // Reached for cancel, already-owned, developer error, any other code, and an OK result
        // with a null list.
        billingFlowInProcess.postValue(false);
    }

    /**
     * processPurchaseList - 구매 목록을 처리함.
     * 1. 구매 완료된 건은 서명을 확인함.
     * 2. 소모성 아이템은 소비 후 지급함.
     * 3. 비소모성 아이템은 승인 후 지급하거나, 이미 승인된 경우 복원함.
     * 4. knownSkus 중 목록에 없는 SKU는 미구매 상태로 설정함.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> knownSkus) {
        Log.d(TAG, "processPurchaseList");
        // Collects every known SKU seen in the input, whatever its purchase state, for the
        // unpurchased reset at the end.
        final Set<String> updatedSkus = new HashSet<>();
        if (null != purchases) {
            for (final Purchase purchase : purchases) {
                for (String sku : purchase.getProducts()) {
                    final MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
                    if (null == skuStateLiveData) {
                        Log.e(TAG, "Unknown SKU " + sku
                                + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    } else {
                        // Added before the state and signature checks, so even a pending purchase,
                        // or one that fails verification, keeps its SKU out of the unpurchased
                        // reset.
                        updatedSkus.add(sku);
                    }
                }
                // 구매 상태도 체크해봄.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG,"processPurchaseList - PURCHASED : sky = " + purchase.getProducts());
                    // A purchase that fails verification is skipped: no state change, consume,
                    // acknowledge or grant.
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG,
                                "Invalid signature on purchase. Check to make sure your "
                                        + "public key is correct.");
                        continue;
                    }

                    // Records PURCHASED or PURCHASED_AND_ACKNOWLEDGED from the purchase's own
                    // acknowledged flag before any further step.
                    setSkuStateFromPurchase(purchase);

                    // 소모성과 비소모성 아이템이 섞여 있으면 소모하지 않음.
                    boolean isConsumable = false;
                    // The flag turns on at the first consumable SKU. If a non-consumable SKU
                    // follows, it is cleared and the loop stops. For example, [consumable,
                    // non-consumable] goes true, then false, and the purchase is not consumed.
                    for (String sku : purchase.getProducts()) {
                        if (knownAutoConsumeSKUs.contains(sku)) {
                            isConsumable = true;
                        } else {
                            if (isConsumable) {
                                Log.e(TAG, "Purchase cannot contain a mixture of consumable"
                                        + "and non-consumable items: " + purchase.getProducts().toString());
                                isConsumable = false;
                                break;
                            }
                        }
                    }

                    // Consumables are granted only after the consume call succeeds, inside
                    // consumePurchase's callback.
                    if (isConsumable) {
                        Log.d(TAG,"processPurchaseList - isConsumable");
                        consumePurchase(purchase);		// 여기서 consume 시킴.
                    } else if (!isConsumable && !purchase.isAcknowledged() && MySku.isNonConsumableType(m_iCheckPriceSkuType)) {
                        Log.d(TAG,"processPurchaseList - !isAcknowledged");
                        // Unacknowledged non-consumables are acknowledged first, and the item is
                        // granted only in the success callback.
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                Log.d(TAG,"processPurchaseList - onAcknowledgePurchaseResponse");
                                // On any code other than OK nothing is
                                // granted and the state is left as is. The purchase stays
                                // unacknowledged and re-enters the acknowledge branch the next
                                // time it is processed.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    // Every SKU in the purchase is marked acknowledged and granted
                                    // by its index in MySku.
                                    for (String sku : purchase.getProducts()) {
                                        Log.d(TAG,"processPurchaseList - onAcknowledgePurchaseResponse - sku :" + sku);
                                        setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);

                                        Log.d(TAG,"논커슈머블 지급 준비2  - sku : " + sku);
                                        for (int i = 0; i < MySku.getSkuSize() ; i++) {
                                            Log.d(TAG,"MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                                            if (MySku.getSkuByIndex(i).equals(sku)) {
                                                Log.d(TAG,"논커슈머블 지급!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                                DinosaurSlayer.billingCompleteIAPNonConsumable(i, m_iCheckPriceSkuType);		// 논커슈머블 아이템 지급
                                            }
                                        }
                                    }
                                    return;
                                }

                            }
                        };

                        // The callback runs later; until then the SKU state stays PURCHASED as set
                        // above.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                    else if (!isConsumable && purchase.isAcknowledged() && MySku.isNonConsumableType(m_iCheckPriceSkuType)) {
                        // Already-acknowledged non-consumables are granted again each time the
                        // purchase list is processed, which restores them after a reinstall or a
                        // new session.
                        Log.d(TAG,"processPurchaseList - isAcknowledged - 논컨슈머블 리스토어");
                        for (String sku : purchase.getProducts()) {
                            Log.d(TAG,"processPurchaseList - onAcknowledgePurchaseResponse - sku :" + sku);

                            Log.d(TAG,"논커슈머블 리스토어 준비2  - sku : " + sku);
                            for (int i = 0; i < MySku.getSkuSize(); i++) {
                                Log.d(TAG,"MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                                if (MySku.getSkuByIndex(i).equals(sku)) {
                                    Log.d(TAG,"논커슈머블 리스토어!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                    DinosaurSlayer.billingCompleteIAPNonConsumable(i, m_iCheckPriceSkuType);        // 논커슈머블 아이템 지급
                                }
                            }
                        }
                    }
                } else {
                    // 구매 완료가 아닌 경우 상태만 갱신함.
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            // A null list changes no state; the reset below still runs when known SKUs are given.
            Log.d(TAG,"Empty purchase list.");
        }
        // Only the owned-purchase query passes a list here. Each known SKU not seen in the
        // purchases becomes unpurchased; for example, a known SKU that was refunded and no longer
        // returned goes back to unpurchased.
        if (null != knownSkus) {
            for (String sku : knownSkus) {
                if (!updatedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    private boolean isSignatureValid(@NonNull Purchase purchase) {
        Log.d(TAG,"isSignatureValid");
        // Verifies the purchase's original JSON against its signature; the result decides whether
        // processPurchaseList grants anything.
        return MySecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * 구매 상태에 따라 SKU 상태를 설정함.
     * getPurchaseState - 1 구매상태, 2 보류중, 0 구매하지 않음
     * @param purchase Purchase to be handled
     */
    private void setSkuStateFromPurchase(@NonNull Purchase purchase) {
        Log.d(TAG,"setSkuStateFromPurchase");
        // A purchase can hold several SKUs, and each known SKU gets the same state; unknown SKUs
        // are only logged.
        for (String purchaseSku : purchase.getProducts()) {
            MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
            if (null == skuStateLiveData) {
                Log.e(TAG, "Unknown SKU " + purchaseSku
                        + ". Check to make sure SKU matches SKUS in the Play developer console.");
                continue;
            }
            // postValue lets this run from any thread. If several values are posted before the
            // main thread runs, observers receive only the last one.
            switch (purchase.getPurchaseState()) {
                // 1-PURCHASED(구매완료되면 1), 2-PENDING(보류중이면 2), 0-Unspecifeid state(구매하지 않음)
                case Purchase.PurchaseState.PURCHASED:      // PurchaseState = 1
                    if (purchase.isAcknowledged()) {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    }
                    else {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                    }
                    break;
                case Purchase.PurchaseState.PENDING:        // PurchaseState = 2
                    skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:   // PurchaseState = 0
                    skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                    break;
                default:
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * Consume the purchase to Google Play, so user can purchase another instance in the future.
     * 구글플레이에 구매한 상품을 소비하고, 성공하면 아이템을 지급함.
     *
     * {@param purchase} purchase to be consumed
     */
    private void consumePurchase(@NonNull final Purchase purchase) {
        Log.d(TAG,"consumePurchase");
        // Stops a second consume request for a purchase whose first request has not yet been
        // answered, for example when purchases are refreshed twice in quick succession.
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // We are already in the process of consuming ...
            return;
        }
        purchaseConsumptionInProcess.add(purchase);
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG,"onConsumeResponse");
                // Removed before the result is checked, so after a failed consume the purchase can
                // be consumed again the next time it is processed.
                purchaseConsumptionInProcess.remove(purchase);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG,"Consumption successful. Delivering entitlement.");
                    Log.d(TAG,"지급 준비 - MySku.getSkuSize() : " + MySku.getSkuSize());	// sku 갯수가 나옴.

                    for (String sku : purchase.getProducts()) {
                        Log.d(TAG,"지급 준비2  - sku : " + sku);
                        for (int i = 0; i < MySku.getSkuSize() ; i++) {
                            Log.d(TAG,"MySku.getSkuByIndex(i) : " + MySku.getSkuByIndex(i));
                            if (MySku.getSkuByIndex(i).equals(sku)) {
                                Log.d(TAG,"지급!!! = " + MySku.getSkuByIndex(i) + ", index = " + i);
                                // Grants each SKU of the consumed purchase by its index in MySku.
                                // A SKU at several indices is granted once for each index.
                                DinosaurSlayer.billingCompleteIAP(i);		// 여기서 아이템 지급.
                            }
                        }
                    }
                } else {
                    Log.e(TAG,"Error while consuming: " + billingResult.getDebugMessage());
                }
                Log.d(TAG,"End consumption flow.");
            }
        };
        // The token identifies the purchase to consume; the answer arrives in the listener above.
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                listener);
    }

    /**
     * 특정 SKU에 대한 상태를 설정.
     * Set the current state of a known SKU. SkuStateMap contains all the SKUs that the application
     * knows about. Unknown SKUs are only logged.
     *
     * @param sku existing SKU
     * @param newSkuState state of SKU from purchased(PURCHASED_AND_ACKNOWLEDGED, PURCHASED) or
     * unpurchased.
     */
    private void setSkuState(@NonNull String sku, SkuState newSkuState) {
        Log.d(TAG,"setSkuState - sku : " + sku + ", newSkuState : " + newSkuState);
        MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
        if (null == skuStateLiveData) {
            Log.e(TAG, "Unknown SKU " + sku
                    + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            Log.d(TAG,"setSkuState - skuStateLiveData");
            // postValue lets acknowledge and query callbacks call this from any thread.
            skuStateLiveData.postValue(newSkuState);
        }
    }

}
