/*
 * Wraps the Play Billing client for a Unity game: startSetup builds a single client, and every
 * public operation first goes through connect, which reuses a live connection or starts a new one
 * and then runs the operation in its success callback. Purchase and product-detail queries ask for
 * in-app products and, when setup found subscriptions supported, for subscriptions too. The two
 * async replies are joined through shared static done flags and a shared result list. Results fill
 * a BillingClientInventory, whose cached details launchBillingFlow needs before it can start a
 * purchase. Purchase outcomes arrive in onPurchasesUpdated and go to the listener given to
 * startSetup.
 */
package com.dalmevo.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registered as the client's purchase listener in startSetup, so the result of every purchase flow
 * lands in onPurchasesUpdated.
 */
class BillingClientHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingClientHelper";

    /**
     * Gates only logDebug; warnings and errors are logged regardless of this flag.
     */
    private boolean m_DebugLog = false;
    /**
     * Set only after a successful first connection, so a failed startSetup can be called again
     * without hitting the guard.
     */
    private boolean m_SetupDone = false;
    /**
     * Tracks the live service connection; it is cleared on setup failure and on disconnect, so the
     * next connect call starts a new connection.
     */
    private boolean m_Connected = false;
    /**
     * Decided once in startSetup; while false, purchase and product queries skip the subscription
     * request and finish after the in-app reply alone.
     */
    private boolean m_SubscriptionsSupported = false;
    /**
     * Created in startSetup and used by every other operation, so startSetup must run before any
     * query, purchase or consume call.
     */
    private BillingClient m_BillingClient;
    /**
     * Cache filled as query replies arrive; launchBillingFlow reads product details from it.
     */
    private BillingClientInventory m_Inventory = null;
    /**
     * Set by startSetup and called from onPurchasesUpdated with the result of each purchase flow.
     */
    private OnPurchaseFinishedListener m_OnPurchaseFinished = null;

    /**
     * Static join flags for the paired in-app and subscription requests; each query method resets
     * both before sending its requests, and the reply that arrives second sees the other flag set
     * and completes the listener.
     */
    private static boolean s_inappDone;
    private static boolean s_subscriptionsDone;

    public BillingClientHelper() {
        m_Inventory = new BillingClientInventory();
    }

    public static interface OnConnectionFinishedListener {
        public void onSuccess();
        public void onError(BillingResult result);
    }

    public static interface OnSetupFinishedListener {
        public void onSetupFinished(int responseCode, String message);
    }

    public static interface OnGetStoreCountryCodeFinishedListener {
        public void onGetStoreCountryCodeFinished(int responseCode, String countryCode);
    }

    public static interface OnQueryInventoryFinishedListener {
        public void onQueryInventoryFinished(int responseCode, List<Purchase> purchases, List<ProductDetails> productDetails);
    }

    public static interface OnPurchaseFinishedListener {
        public void onSuccess(Purchase purchase);
        public void onError(BillingResult result);
    }

    /**
     * When already connected, the listener is called synchronously; otherwise it is called later
     * from the client's setup result. On failure the flag stays false, so a later call tries
     * again.
     */
    private void connect(final OnConnectionFinishedListener listener) {
        if(m_Connected) {
            listener.onSuccess();
            return;
        }

        m_BillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("Billing client connected.");
                    m_Connected = true;
                    listener.onSuccess();
                } else {
                    m_Connected = false;
                    logDebug("Billing client connect failed.");
                    listener.onError(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared here, so the next connect call starts a new connection
                // instead of reusing a dead one.
                logDebug("Billing client disconnected.");
                m_Connected = false;
            }
        });
    }

    /**
     * Fetches owned purchases first, then fetches product details only if ids were given, and
     * calls the listener once with whatever was fetched; a failing step reports its response code
     * with both lists null.
     */
    private void _queryInventoryAsync(final List<String> skuList, final OnQueryInventoryFinishedListener listener) {
        _queryPurchasesAsync(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                int responseCode = result.getResponseCode();
                if(responseCode != BillingClient.BillingResponseCode.OK) {
                    listener.onQueryInventoryFinished(responseCode, null, null);
                    return;
                }

                // Skip any purchases that have a state other than PURCHASED
                for(Purchase p : purchases) {
                    int pState = p.getPurchaseState();
                    if(pState == Purchase.PurchaseState.PURCHASED) {
                        // Only PURCHASED entries reach the inventory, but the listener below still
                        // receives the full list, pending entries included.
                        m_Inventory.addPurchase(p);
                    } else {
                        logDebug("BillingClientHelper._queryInventoryAsync() skipping purchase with state=" + pState);
                    }
                }

                // Also query product details when product ids were given
                if(skuList != null && skuList.size() > 0) {
                    _queryProductDetailsAsync(skuList, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryProductDetailsResult) {
                            int responseCode = result.getResponseCode();
                            if(responseCode == BillingClient.BillingResponseCode.OK) {
                                // The details were already cached in the inventory by
                                // _queryProductDetailsAsync, which is how launchBillingFlow can
                                // find them later.
                                listener.onQueryInventoryFinished(responseCode,
                                                                  purchases,
                                                                  queryProductDetailsResult.getProductDetailsList());
                            } else {
                                listener.onQueryInventoryFinished(responseCode, null, null);
                            }
                        }
                    } );
                } else {
                    // No ids given: purchases only, with product details passed as null.
                    listener.onQueryInventoryFinished(responseCode, purchases, null);
                }
            }
        } );
    }

    /**
     * Sends an in-app request and, if subscriptions are supported, a subscription request for the
     * same ids, so each id is looked up under both types; the replies merge into one list and into
     * the inventory.
     */
    private void _queryProductDetailsAsync(List<String> list, ProductDetailsResponseListener listener) {
        s_inappDone = false;
        s_subscriptionsDone = false;

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String s : list) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.INAPP).build());
        }

        // INAPP queries
        final List<ProductDetails> products = new ArrayList<>();
        // The products list is shared by both callbacks; it becomes the merged result handed to
        // the listener once the second reply arrives.
        m_BillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryProductDetailsResult) {
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> results = queryProductDetailsResult.getProductDetailsList();
                            products.addAll(results);

                            // Add details to inventory
                            for(ProductDetails pr : results) {
                                m_Inventory.addProductDetails(pr);
                            }

                            s_inappDone = true;
                            // Without subscription support, this reply alone completes the query;
                            // otherwise it completes only if the subscription reply already came.
                            // Example: a subscription reply arriving first sets
                            // s_subscriptionsDone, so this in-app reply calls the listener with
                            // both sets of details.
                            if(s_subscriptionsDone || !m_SubscriptionsSupported) {
                                // Done...
                                listener.onProductDetailsResponse(result,
                                                                  QueryProductDetailsResult.create(products, null));
                            }
                        } else {
                            // A failed reply reports at once with null details; if the other reply
                            // arrives later, it sees this reply's flag unset and does not call the
                            // listener.
                            listener.onProductDetailsResponse(result, null);
                        }
                    }
        } );

        if(m_SubscriptionsSupported) {
            // Subscription queries
            ArrayList<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
            for(String s : list) {
                subsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build());
            }
            m_BillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subsList).build(),
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryProductDetailsResult) {
                            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<ProductDetails> results = queryProductDetailsResult.getProductDetailsList();
                                products.addAll(results);

                                // Add details to inventory
                                for(ProductDetails pr : results) {
                                    m_Inventory.addProductDetails(pr);
                                }

                                s_subscriptionsDone = true;
                                // Mirrors the in-app branch: completes only when the in-app reply
                                // has already succeeded.
                                if(s_inappDone) {
                                    // Done...
                                    listener.onProductDetailsResponse(result,
                                                                      QueryProductDetailsResult.create(products, null));
                                }
                            } else {
                                listener.onProductDetailsResponse(result, null);
                            }
                        }
            } );
        }
    }

    /**
     * Applies the same two-request join as _queryProductDetailsAsync to the owned purchases of
     * each product type, merging them into one list.
     */
    private void _queryPurchasesAsync(PurchasesResponseListener listener) {
        s_inappDone = false;
        s_subscriptionsDone = false;

        // INAPP queries
        final List<Purchase> purchases = new ArrayList<>();
        m_BillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            purchases.addAll(list);
                            s_inappDone = true;

                            // Completes here unless a subscription reply is still pending.
                            if(s_subscriptionsDone || !m_SubscriptionsSupported) {
                                // Done...
                                listener.onQueryPurchasesResponse(result, purchases);
                            }
                        } else {
                            listener.onQueryPurchasesResponse(result, null);
                        }
                    }
                }
        );

        if(m_SubscriptionsSupported) {
            // Subscription queries
            m_BillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchases.addAll(list);
                                s_subscriptionsDone = true;

                                if(s_inappDone) {
                                    // Done...
                                    listener.onQueryPurchasesResponse(result, purchases);
                                }
                            } else {
                                listener.onQueryPurchasesResponse(result, null);
                            }
                        }
                    }
            );
        }
    }

    public void startSetup(final OnSetupFinishedListener listener,
                           final OnPurchaseFinishedListener purchaseListener) {
        // Guards against building a second client; a setup that failed leaves m_SetupDone false
        // and may be retried.
        if(m_SetupDone) {
            throw new IllegalStateException("Billing client helper is already set up.");
        }

        m_Connected = false;
        m_OnPurchaseFinished = purchaseListener;

        // Built on Unity's current activity with pending one-time purchases enabled, so purchase
        // flows can report purchases that are not yet in the PURCHASED state.
        m_BillingClient = BillingClient
                .newBuilder(UnityPlayer.currentActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();

        // Connect to service and setup subscriptions
        connect(new OnConnectionFinishedListener() {
            @Override
            public void onSuccess() {
                // Marked done only once a connection exists.
                m_SetupDone = true;

                // Checked while connected; the result decides whether later queries also include
                // SUBS.
                BillingResult billingResult = m_BillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    m_SubscriptionsSupported = true;
                }
                listener.onSetupFinished(BillingClient.BillingResponseCode.OK, "Setup successful.");
            }

            @Override
            public void onError(BillingResult result) {
                int responseCode = result.getResponseCode();
                logDebug("Billing client setup error, response code: " + responseCode);
                // Forwards the client's response code; setup stays not done.
                listener.onSetupFinished(responseCode, "Setup failed.");
            }
        } );
    }

    /**
     * Callback that handles the purchase results.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if(responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                logDebug("BillingClientHelper.onPurchasesUpdated() OK");
                for (Purchase p : purchases) {
                    logDebug("BillingClientHelper.onPurchasesUpdated() onSuccess with state=" + p.getPurchaseState());
                    // Each purchase is reported separately, whatever its state, pending included,
                    // so the listener must check the state itself; the listener must already have
                    // been set by startSetup.
                    m_OnPurchaseFinished.onSuccess(p);
                }
            } else {
                logDebug("BillingClientHelper.onPurchasesUpdated() response OK, but purchases null");
            }
        } else {
            logDebug("BillingClientHelper.onPurchasesUpdated() ERROR responseCode=" + responseCode);
            // A non-OK result, such as a cancelled flow, produces one error call for the whole
            // update.
            m_OnPurchaseFinished.onError(result);
        }
    }

    public void enableDebugLogging(boolean enable) {
        m_DebugLog = enable;
    }

    /**
     * Queries the inventory (gets purchased items).
     * @param listener The listener to specify callback functions.
     */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
        // A null id list means only purchases are queried.
        queryInventoryAsync(null, listener);
    }

    /**
     * Queries the inventory (gets product details and purchases).
     * @param skuList Product identifiers.
     * @param listener The listener to specify callback functions.
     */
    public void queryInventoryAsync(final List<String> skuList,
                                    final OnQueryInventoryFinishedListener listener) {
        // If connecting fails, the listener is never called, because onError does nothing.
        connect(new OnConnectionFinishedListener() {
            @Override
            public void onSuccess() {
                _queryInventoryAsync(skuList, listener);
            }

            @Override
            public void onError(BillingResult result) { /* Not used. */ }
        });
    }

    /**
     * Does nothing unless the sku's details were cached by an earlier queryInventoryAsync that
     * included that id; the purchase outcome arrives later in onPurchasesUpdated, not here.
     */
    public void launchBillingFlow(final Activity act, final String sku, final int payoutId) {
        logDebug("launchBillingFlow sku=" + sku + " payoutId=" + payoutId);

        if(m_Inventory.hasDetails(sku)) {
            connect(new OnConnectionFinishedListener() {
                @Override
                public void onSuccess() {
                    ProductDetails productDetails = m_Inventory.getProductDetails(sku);

                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();

                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(productDetailsParams);

                    String uuid = UUID.randomUUID().toString().toUpperCase();
                    // Builds a UUID-shaped id from random hex plus the payout id. Example: for
                    // uuid 12345678-9ABC-DEF0-1234-56789ABCDEF0 and payoutId 42, substring(0,13)
                    // gives 12345678-9ABC, substring(20,26) gives 234-56 and %010d gives
                    // 0000000042, so the id is 12345678-9ABC-4000-8234-560000000042. Any
                    // non-negative int fits in ten digits, which keeps the last group twelve
                    // characters long.
                    String accountId = String.format(Locale.US, "%s-4000-8%s%010d",
                            uuid.substring(0, 13), uuid.substring(20, 26), payoutId);
                    logDebug("launchBillingFlow obfuscatedAccountId=" + accountId);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setObfuscatedAccountId(accountId)
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // Launch the billing flow
                    m_BillingClient.launchBillingFlow(act, billingFlowParams);
                }

                @Override
                public void onError(BillingResult result) { /* Not used. */ }
            });
        }
    }

    /**
     * Consumes by purchase token; on success the listener gets back the original Purchase object,
     * not the token returned by the client.
     */
    public void consumeAsync(final Purchase purchase,
                             final OnPurchaseFinishedListener onConsumeFinished) {
        connect(new OnConnectionFinishedListener() {
            @Override
            public void onSuccess() {
                int pState = purchase.getPurchaseState();
                // A state other than PURCHASED only logs a warning; the consume request is still
                // sent.
                if(pState != Purchase.PurchaseState.PURCHASED) {
                    logDebug("BillingClientHelper.consumeAsync() warning, purchase with state=" + pState);
                }
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String outToken) {
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            onConsumeFinished.onSuccess(purchase);
                        } else {
                            onConsumeFinished.onError(result);
                        }
                    }
                });
            }

            @Override
            public void onError(BillingResult result) { /* Not used. */ }
        });
    }

    /**
     * Reads the country code from the billing config. On a failed request the listener gets the
     * error code with a null code; if connecting fails, the failure is only logged and the
     * listener is not called.
     */
    public void getStoreCountryCode(final OnGetStoreCountryCodeFinishedListener listener) {
        connect(new OnConnectionFinishedListener() {
            @Override
            public void onSuccess() {
                _getBillingConfigAsync(new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
                        int responseCode = result.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            String countryCode = config.getCountryCode();
                            logDebug("Store Country Code: " + countryCode);
                            listener.onGetStoreCountryCodeFinished(responseCode, countryCode);
                        } else {
                            logError("Failed to get Billing Config. Response code: " + result.getResponseCode());
                            listener.onGetStoreCountryCodeFinished(responseCode, null);
                        }
                    }
                });
            }

            @Override
            public void onError(BillingResult result) {
                logDebug("Failed to connect to Billing Client. Response code: " + result.getResponseCode());
            }
        });
    }

    /**
     * Forwards to the client's getBillingConfigAsync with default params; it is called only after
     * connect succeeds.
     */
    private void _getBillingConfigAsync(final BillingConfigResponseListener listener) {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        m_BillingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
                listener.onBillingConfigResponse(result, config);
            }
        });
    }

    /**
     * Silent unless enableDebugLogging(true) was called.
     */
    private void logDebug(String msg) {
        if(m_DebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logWarn(String msg) {
        Log.w(TAG, "warning: " + msg);
    }

    /**
     * Always written, unlike logDebug.
     */
    private void logError(String msg) {
        Log.e(TAG, "error: " + msg);
    }

}
