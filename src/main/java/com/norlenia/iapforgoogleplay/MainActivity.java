/*
 * Connects a Unity game to the Google Play Billing library. Public entry points switch to the main
 * thread, hold work until the billing client is connected, and return every result as a JSON
 * string through UnityPlayer.UnitySendMessage to a named game object. Connection state lives in
 * billingClient, billingSetupComplete, connecting and hasEverConnected. readyQueue holds
 * operations that arrived before the client was ready, and flushReadyQueue runs them once setup
 * succeeds. Product queries run in batches and are cached in productDetailsMap for reuse by
 * purchases. Purchase updates are consumed or acknowledged according to purchaseProductType, the
 * kind set by the latest Buy call.
 */
package com.norlenia.iapforgoogleplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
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

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener in createBillingClient, so purchase results
 * arrive through onPurchasesUpdated and are reposted to the main thread before handling.
 */
public class MainActivity implements PurchasesUpdatedListener {

    /**
     * Kind of the most recent purchase request; handlePurchases uses it to decide whether a
     * completed purchase is consumed, acknowledged as a one-time product, or handled as a
     * subscription.
     */
    public enum PurchaseProductType
    {
        /**
         * Consumed right after a successful purchase.
         */
        Consumable,
        /**
         * Acknowledged, not consumed, after purchase; also the fallback branch in handlePurchases.
         */
        NonConsumable,
        /**
         * Acknowledged after purchase, never consumed; the flow uses the token of the first
         * subscription offer.
         */
        Subscription,
    }

    private static final String TAG = "YateBillingV8Compat";
    /**
     * Target name used until InitializePurchasing supplies a non-empty one; each message goes to
     * whichever name is current when it is delivered.
     */
    private static final String DEFAULT_UNITY_GO_NAME = "UnityGameObjectName";
    /**
     * Only embedded in the synthetic "Already connected" result strings; it is not read from the
     * library.
     */
    private static final String BILLING_VERSION = "8.0.0";
    /**
     * Upper bound on product ids sent in one queryProductDetailsAsync call; longer id lists are
     * split into consecutive slices of this size.
     */
    private static final int MAX_PRODUCTS_PER_QUERY = 20;
    /**
     * Delay before retryConnectionLater tries again after a failed setup.
     */
    private static final long RECONNECT_DELAY_MILLISECONDS = 1500;

    /**
     * Every write to the mutable fields below happens in runnables posted here, so they are
     * changed from the main thread without locking.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by every product query. Each product is stored twice, under "type:id" and under the
     * bare id, so a lookup can fall back to the id alone.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Operations waiting for a ready client. runWhenReady appends to it and flushReadyQueue drains
     * it in order. Entries stay queued until a setup succeeds.
     */
    private final List<Runnable> readyQueue = new ArrayList<>();

    /**
     * Created lazily by createBillingClient and replaced when found CLOSED; stays null while no
     * Activity can be found.
     */
    private BillingClient billingClient;
    /**
     * Cached the first time getActivity finds it and never reset afterwards.
     */
    private Activity unityActivity;
    private String unityGameObjectName = DEFAULT_UNITY_GO_NAME;

    /**
     * True after a successful setup or when the client already reports ready; set to false only on
     * a failed setup or when no client can be built.
     */
    private boolean billingSetupComplete = false;
    /**
     * Blocks a second startConnection while one is outstanding; both listener callbacks clear it.
     */
    private boolean connecting = false;
    /**
     * Lets startConnectionInternal skip OnInitialized when it finds the client ready after an
     * earlier successful connection.
     */
    private boolean hasEverConnected = false;
    /**
     * Each Buy call sets this before its flow starts, and a later Buy overwrites it.
     * handlePurchases uses whatever value is current when the results arrive.
     */
    private PurchaseProductType purchaseProductType = PurchaseProductType.NonConsumable;

    // Initialize Google Play Billing service.
    public void InitializePurchasing(final String goName, final String debugLogEnabled)
    {
        // Posted to the main thread so the name change and the connection attempt run after any
        // earlier posted work. A null or empty goName keeps the current target name.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(goName))
                {
                    unityGameObjectName = goName;
                }

                // The second argument is not used.
                initializePurchasingHandle();
            }
        });
    }

    // Check whether Google Play Billing service is initialized.
    public boolean IsInitialized()
    {
        // Read directly on the caller's thread, not posted, so it reflects the last value written
        // on the main thread. A service disconnect does not clear it.
        return billingSetupComplete && billingClient != null;
    }

    // Check whether Google Play Billing service is supported.
    public boolean IsIAPSupported()
    {
        // Always reports support; actual availability shows up when connecting.
        return true;
    }

    // Request in app products.
    public void RequestProduct(final String requestIdsJson)
    {
        // Parsing happens on the main thread. An empty, missing or unparsable list is answered at
        // once with DEVELOPER_ERROR and an empty list, without waiting for a connection.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final String[] productIds = parseProductIds(requestIdsJson);
                if (productIds.length == 0)
                {
                    androidMessage("Product id list is empty: " + requestIdsJson);
                    onRequestProduct(toJson(new String[] { "billingResult", "list" },
                        new Object[] { BillingResponseCode.DEVELOPER_ERROR, new ArrayList<String>() }));
                    return;
                }

                // Only a non-empty id list waits for the client; the query runs immediately if the
                // client is ready, otherwise after setup.
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        requestProductHandle(productIds, BillingClient.ProductType.INAPP);
                    }
                });
            }
        });
    }

    // Request subscription products.
    public void RequestProductSub(final String requestIdsJson)
    {
        // Same flow as RequestProduct but for SUBS products; both reply through the same
        // OnRequestProduct callback.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final String[] productIds = parseProductIds(requestIdsJson);
                if (productIds.length == 0)
                {
                    androidMessage("Subscription product id list is empty: " + requestIdsJson);
                    onRequestProduct(toJson(new String[] { "billingResult", "list" },
                        new Object[] { BillingResponseCode.DEVELOPER_ERROR, new ArrayList<String>() }));
                    return;
                }

                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        requestProductHandle(productIds, BillingClient.ProductType.SUBS);
                    }
                });
            }
        });
    }

    // Purchase a consumable product.
    public void BuyConsumable(final String productId)
    {
        // purchaseProductType is set before buyHandle, so handlePurchases later consumes the
        // result.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                purchaseProductType = PurchaseProductType.Consumable;
                buyHandle(productId, BillingClient.ProductType.INAPP);
            }
        });
    }

    // Purchase a non-consumable product.
    public void BuyNonConsumable(final String productId)
    {
        // Marks the next purchase result for acknowledgement instead of consumption.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                purchaseProductType = PurchaseProductType.NonConsumable;
                buyHandle(productId, BillingClient.ProductType.INAPP);
            }
        });
    }

    // Purchase a subscription product.
    public void BuySubscription(final String productId)
    {
        // The SUBS type makes selectOfferToken attach the first subscription offer's token to the
        // flow.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                purchaseProductType = PurchaseProductType.Subscription;
                buyHandle(productId, BillingClient.ProductType.SUBS);
            }
        });
    }

    // Acknowledge one purchase.
    public void AcknowledgePurchase(final String purchaseToken)
    {
        // The token is passed on unchecked; acknowledgePurchaseHandle drops an empty one and sends
        // only an AndroidMessage.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        acknowledgePurchaseHandle(purchaseToken);
                    }
                });
            }
        });
    }

    // Restore purchased in app products.
    public void RestorePurchases()
    {
        // Reports only PURCHASED one-time products through OnRestorePurchase; pending ones are
        // left out.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        restorePurchasesHandle(BillingClient.ProductType.INAPP);
                    }
                });
            }
        });
    }

    // Restore purchased subscription products.
    public void RestorePurchasesSub()
    {
        // Same as RestorePurchases but for subscriptions; the reply uses the same
        // OnRestorePurchase callback.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        restorePurchasesHandle(BillingClient.ProductType.SUBS);
                    }
                });
            }
        });
    }

    // Restore purchased in app and subscription products.
    public void RestorePurchaseMerge()
    {
        // Queries SUBS first and INAPP second, then sends one combined reply.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        restorePurchasesMergeHandle();
                    }
                });
            }
        });
    }

    // Consume all in app purchases.
    public void ConsumeProduct()
    {
        // Consumes every in-app purchase the query returns, whatever its state. Each consume sends
        // its own success or failure message.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        consumeAllInAppPurchases();
                    }
                });
            }
        });
    }

    // Consume the current in app purchase with the given purchase token.
    public void ConsumeProduct(final String purchaseToken)
    {
        // Looks the token up among current in-app purchases before consuming, so an unknown token
        // fails with ITEM_NOT_OWNED and consumeAsync is never called.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        consumePurchaseByToken(purchaseToken);
                    }
                });
            }
        });
    }

    /**
     * Unlike startConnectionInternal, this always sends OnInitialized when the client is already
     * ready, so a repeated InitializePurchasing call still gets a reply. Otherwise it defers to
     * startConnectionInternal, which also handles a null client.
     */
    private void initializePurchasingHandle()
    {
        if (billingClient == null)
        {
            billingClient = createBillingClient();
        }

        if (billingClient != null && billingClient.isReady())
        {
            billingSetupComplete = true;
            onInitialized("BillingResult{responseCode=OK, debugMessage=Already connected, billingVersion=" + BILLING_VERSION + "}");
            flushReadyQueue();
            return;
        }

        startConnectionInternal();
    }

    /**
     * Builds a client on the application context of Unity's current activity, with this object as
     * purchase listener, pending one-time purchases allowed and automatic service reconnection.
     * Returns null when no activity is available, which callers treat as a failed initialization.
     */
    private BillingClient createBillingClient()
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            androidMessage("Cannot initialize billing: Unity activity is null.");
            return null;
        }

        // Allow pending purchases for one-time products.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build();

        // Only the application context goes to the builder; the activity itself is needed later by
        // launchBillingFlow.
        return BillingClient.newBuilder(activity.getApplicationContext())
            .setListener(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Connection routine shared by initialization, runWhenReady and retries. It sends
     * OnInitializeFailed when no client can be built, and treats an already-ready client as
     * success and flushes the queue. It returns early while a connection is in progress and
     * replaces a CLOSED client. Otherwise it starts a connection whose outcome is handled on the
     * main thread.
     */
    private void startConnectionInternal()
    {
        if (billingClient == null)
        {
            billingClient = createBillingClient();
        }

        if (billingClient == null)
        {
            billingSetupComplete = false;
            onInitializeFailed("BillingClient is null.");
            return;
        }

        // A ready client counts as connected. OnInitialized is sent here only for the first
        // connection, but queued work is flushed every time.
        if (billingClient.isReady())
        {
            billingSetupComplete = true;
            connecting = false;
            if (!hasEverConnected)
            {
                hasEverConnected = true;
                onInitialized("BillingResult{responseCode=OK, debugMessage=Already connected, billingVersion=" + BILLING_VERSION + "}");
            }
            flushReadyQueue();
            return;
        }

        // Both the library's CONNECTING state and the local flag are checked. Requests arriving
        // during a connection only add to readyQueue and rely on the pending callback to flush it.
        int connectionState = billingClient.getConnectionState();
        if (connectionState == BillingClient.ConnectionState.CONNECTING || connecting)
        {
            return;
        }

        if (connectionState == BillingClient.ConnectionState.CLOSED)
        {
            // Recreate a closed client before connecting.
            billingClient = createBillingClient();
            // If rebuilding fails the field becomes null, and the next call to this method tries
            // to build again at its first check.
            if (billingClient == null)
            {
                billingSetupComplete = false;
                onInitializeFailed("BillingClient is closed and could not be recreated.");
                return;
            }
        }

        // Set before startConnection and cleared in both callbacks, so a second call cannot start
        // an overlapping connection.
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult)
            {
                // Listener callbacks are reposted so state fields and readyQueue are only touched
                // on the main thread.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connecting = false;
                        // On success queued operations run right after OnInitialized. On failure
                        // the queue is kept and a delayed retry is scheduled, so queued work runs
                        // once a retry succeeds.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK)
                        {
                            billingSetupComplete = true;
                            hasEverConnected = true;
                            onInitialized(billingResult.toString());
                            flushReadyQueue();
                        }
                        else
                        {
                            billingSetupComplete = false;
                            onInitializeFailed(billingResult.toString());
                            // Every failed setup schedules another attempt, so attempts repeat
                            // every RECONNECT_DELAY_MILLISECONDS, each sending OnInitializeFailed,
                            // until one succeeds.
                            retryConnectionLater();
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only the in-progress flag is cleared. billingSetupComplete stays as it
                        // was, and nothing is queued or retried here.
                        connecting = false;
                        // Auto reconnection is enabled in createBillingClient().
                        androidMessage("Billing service disconnected. Billing 8 auto reconnection is enabled.");
                    }
                });
            }
        });
    }

    /**
     * Skips the attempt when the client has become ready meanwhile or is null. Otherwise it
     * re-enters startConnectionInternal, whose connecting check stops a duplicate.
     */
    private void retryConnectionLater()
    {
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (billingClient != null && !billingClient.isReady())
                {
                    startConnectionInternal();
                }
            }
        }, RECONNECT_DELAY_MILLISECONDS);
    }

    /**
     * Runs the operation at once on a ready client. Otherwise it queues the operation and starts
     * or joins a connection. Queued operations run only after a later successful setup.
     */
    private void runWhenReady(Runnable runnable)
    {
        if (billingClient != null && billingClient.isReady())
        {
            runnable.run();
            return;
        }

        readyQueue.add(runnable);
        startConnectionInternal();
    }

    private void flushReadyQueue()
    {
        if (readyQueue.isEmpty())
        {
            return;
        }

        // The queue is copied and cleared before running. An operation that calls runWhenReady
        // again adds to the new, empty queue instead of the list being iterated.
        List<Runnable> queue = new ArrayList<>(readyQueue);
        readyQueue.clear();
        for (Runnable runnable : queue)
        {
            // A failing operation is logged and reported as an AndroidMessage, and the remaining
            // operations still run.
            try
            {
                runnable.run();
            }
            catch (Throwable throwable)
            {
                Log.e(TAG, "Queued billing operation failed.", throwable);
                androidMessage("Queued billing operation failed: " + throwable.getMessage());
            }
        }
    }

    /**
     * Builds the OnRequestProduct reply from the collected details: one JSON string per product in
     * requested-id order, plus the combined batch response code. A product whose JSON fails is
     * left out and reported as an AndroidMessage.
     */
    private void requestProductHandle(final String[] productIds, final String productType)
    {
        queryProductDetails(productIds, productType, new ProductDetailsCallback()
        {
            @Override
            public void onResult(BillingResult billingResult, List<ProductDetails> productDetailsList)
            {
                List<String> jsonList = new ArrayList<>();
                if (productDetailsList != null)
                {
                    List<ProductDetails> ordered = sortAsRequested(productIds, productDetailsList);
                    for (ProductDetails productDetails : ordered)
                    {
                        try
                        {
                            jsonList.add(toLegacyProductJson(productDetails).toString());
                        }
                        catch (JSONException e)
                        {
                            androidMessage("Product json error: " + e.getMessage());
                        }
                    }
                }

                onRequestProduct(toJson(new String[] { "billingResult", "list" },
                    new Object[] { billingResult.getResponseCode(), jsonList }));
            }
        });
    }

    /**
     * Starts the batch chain at index 0 with OK as the running code and a fresh result list.
     */
    private void queryProductDetails(String[] productIds, String productType, ProductDetailsCallback callback)
    {
        queryProductDetailsBatch(productIds, productType, 0, BillingResponseCode.OK,
            new ArrayList<ProductDetails>(), callback);
    }

    /**
     * Queries ids one slice of MAX_PRODUCTS_PER_QUERY at a time; each response is posted to the
     * main thread, adds its details to collectedDetails and the cache, and recurses for the next
     * slice. The running code keeps the last non-OK code, so one failed slice fails the reply
     * while the details from the other slices are still sent. Example: 45 ids run as slices 0-19,
     * 20-39 and 40-44, and the callback fires when startIndex reaches 60.
     */
    private void queryProductDetailsBatch(final String[] productIds, final String productType, final int startIndex,
        final int currentResponseCode, final List<ProductDetails> collectedDetails,
        final ProductDetailsCallback callback)
    {
        // Also the exit for an empty id array, which yields OK with no details.
        if (startIndex >= productIds.length)
        {
            callback.onResult(resultForCode(currentResponseCode), collectedDetails);
            return;
        }

        int endIndex = Math.min(productIds.length, startIndex + MAX_PRODUCTS_PER_QUERY);
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++)
        {
            // Empty ids are dropped from the slice. A slice made only of empty ids is skipped
            // without a library call.
            if (!TextUtils.isEmpty(productIds[i]))
            {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productIds[i])
                    .setProductType(productType)
                    .build());
            }
        }

        if (products.isEmpty())
        {
            queryProductDetailsBatch(productIds, productType, endIndex, currentResponseCode, collectedDetails, callback);
            return;
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();

        // Each slice waits for the previous response, so at most one query per request is
        // outstanding.
        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(final BillingResult billingResult, final QueryProductDetailsResult result)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int nextCode = currentResponseCode;
                        if (billingResult.getResponseCode() != BillingResponseCode.OK)
                        {
                            nextCode = billingResult.getResponseCode();
                        }

                        if (result != null && result.getProductDetailsList() != null)
                        {
                            for (ProductDetails productDetails : result.getProductDetailsList())
                            {
                                cacheProductDetails(productDetails);
                                collectedDetails.add(productDetails);
                            }
                        }

                        // Ids the library could not fetch are only reported as an AndroidMessage;
                        // they do not change the response code.
                        if (result != null && result.getUnfetchedProductList() != null && !result.getUnfetchedProductList().isEmpty())
                        {
                            androidMessage("Unfetched products: " + result.getUnfetchedProductList());
                        }

                        queryProductDetailsBatch(productIds, productType, startIndex + MAX_PRODUCTS_PER_QUERY,
                            nextCode, collectedDetails, callback);
                    }
                });
            }
        });
    }

    /**
     * Rejects an empty id at once. Once the client is ready, it launches the flow from cached
     * details when present, otherwise after a one-id query. A failed or empty query sends
     * OnPurchaseFailed with the query's code, which is OK when the product was simply not
     * returned.
     */
    private void buyHandle(final String productId, final String productType)
    {
        if (TextUtils.isEmpty(productId))
        {
            onPurchaseFailed(toJson("billingResult", BillingResponseCode.DEVELOPER_ERROR));
            return;
        }

        runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                // Lookup tries "type:id" first and then the bare id.
                ProductDetails cached = findProductDetails(productType, productId);
                if (cached != null)
                {
                    launchBillingFlow(cached);
                    return;
                }

                // queryProductDetailsBatch caches these results, so a second purchase of the same
                // id skips this query.
                queryProductDetails(new String[] { productId }, productType, new ProductDetailsCallback()
                {
                    @Override
                    public void onResult(BillingResult billingResult, List<ProductDetails> productDetailsList)
                    {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty())
                        {
                            launchBillingFlow(productDetailsList.get(0));
                        }
                        else
                        {
                            androidMessage("Could not find product before purchase: " + productId);
                            onPurchaseFailed(toJson("billingResult", billingResult.getResponseCode()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a one-product flow from the given details and attaches an offer token when
     * selectOfferToken finds a non-empty one. Only launch errors are reported here; the purchase
     * outcome arrives later through onPurchasesUpdated.
     */
    private void launchBillingFlow(ProductDetails productDetails)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            androidMessage("Cannot launch billing flow: Unity activity is null.");
            onPurchaseFailed(toJson("billingResult", BillingResponseCode.ERROR));
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        String offerToken = selectOfferToken(productDetails);
        if (!TextUtils.isEmpty(offerToken))
        {
            productParamsBuilder.setOfferToken(offerToken);
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(productParamsBuilder.build()))
            .build();

        // Only the launch status is checked here; a non-OK code sends OnPurchaseFailed with that
        // code.
        BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (launchResult.getResponseCode() != BillingResponseCode.OK)
        {
            androidMessage("launchBillingFlow failed: " + launchResult);
            onPurchaseFailed(toJson("billingResult", launchResult.getResponseCode()));
        }
    }

    /**
     * Library entry point for purchase results. Handing off through uiHandler keeps
     * handlePurchases on the same thread as the Buy calls that set purchaseProductType.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handlePurchases(billingResult, purchases);
            }
        });
    }

    /**
     * A non-OK code, including a user cancel, or a null list sends one OnPurchaseFailed with the
     * code. Otherwise each purchase is routed by the current purchaseProductType, not by the
     * product's own type.
     */
    private void handlePurchases(BillingResult result, List<Purchase> purchases)
    {
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null)
        {
            onPurchaseFailed(toJson("billingResult", result.getResponseCode()));
            return;
        }

        for (Purchase purchase : purchases)
        {
            if (purchaseProductType == PurchaseProductType.Consumable)
            {
                inAppPurchase(purchase, true);
            }
            else if (purchaseProductType == PurchaseProductType.Subscription)
            {
                subscriptionPurchase(purchase);
            }
            else
            {
                inAppPurchase(purchase, false);
            }
        }
    }

    /**
     * Only PURCHASED purchases are reported as successes and then consumed, or acknowledged when
     * not yet acknowledged. PENDING and other states only produce an AndroidMessage.
     */
    private void inAppPurchase(Purchase purchase, boolean consumable)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Success is sent before the consume or acknowledge completes, so OnPurchaseSucceed
            // does not mean either has finished.
            onPurchaseSucceed(toJson("purchase", toLegacyPurchaseJson(purchase)));
            if (consumable)
            {
                consumePurchase(purchase);
            }
            else if (!purchase.isAcknowledged())
            {
                acknowledgePurchaseHandle(purchase.getPurchaseToken());
            }
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
            androidMessage("Purchase is pending: " + purchase);
        }
        else
        {
            androidMessage("Purchase is not completed: " + purchase);
        }
    }

    /**
     * Same state handling as the non-consumable path, but a subscription is never consumed.
     */
    private void subscriptionPurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            onPurchaseSucceed(toJson("purchase", toLegacyPurchaseJson(purchase)));
            if (!purchase.isAcknowledged())
            {
                acknowledgePurchaseHandle(purchase.getPurchaseToken());
            }
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
            androidMessage("Subscription purchase is pending: " + purchase);
        }
        else
        {
            androidMessage("Subscription purchase is not completed: " + purchase);
        }
    }

    /**
     * Consumes by token and replies with OnConsumeProductSucceed or OnConsumeProductFailed
     * carrying only the response code. A null purchase or empty token fails with DEVELOPER_ERROR
     * without a library call.
     */
    private void consumePurchase(Purchase purchase)
    {
        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken()))
        {
            onConsumeProductFailed(toJson("billingResult", BillingResponseCode.DEVELOPER_ERROR));
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(final BillingResult billingResult, String purchaseToken)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK)
                        {
                            onConsumeProductSucceed(toJson("billingResult", billingResult.getResponseCode()));
                        }
                        else
                        {
                            onConsumeProductFailed(toJson("billingResult", billingResult.getResponseCode()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Acknowledges by token. The result, success or failure, goes only to an AndroidMessage; the
     * game gets no dedicated callback.
     */
    private void acknowledgePurchaseHandle(String purchaseToken)
    {
        if (TextUtils.isEmpty(purchaseToken))
        {
            androidMessage("Purchase token is empty when acknowledge.");
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(final BillingResult billingResult)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        androidMessage("Acknowledge result: " + billingResult);
                    }
                });
            }
        });
    }

    /**
     * Sends the query's code and the PURCHASED subset as JSON strings. The code is sent even when
     * it is not OK, together with whatever purchases came back.
     */
    private void restorePurchasesHandle(final String productType)
    {
        queryPurchases(productType, new PurchasesCallback()
        {
            @Override
            public void onResult(BillingResult billingResult, List<Purchase> purchases)
            {
                List<String> jsonList = new ArrayList<>();
                if (purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            jsonList.add(toLegacyPurchaseJson(purchase));
                        }
                    }
                }

                onRestorePurchase(toJson(new String[] { "billingResult", "purchases" },
                    new Object[] { billingResult.getResponseCode(), jsonList }));
            }
        });
    }

    /**
     * Runs the SUBS query, then the INAPP query inside its callback, so both results land in one
     * list with subscriptions first. The billingResult field becomes a string made of the in-app
     * code, a colon and the subscription code.
     */
    private void restorePurchasesMergeHandle()
    {
        final List<String> jsonList = new ArrayList<>();
        // Array slots let the anonymous callbacks write the codes. Both start as ERROR and are
        // always overwritten before the reply is sent.
        final int[] resultCodes = new int[] { BillingResponseCode.ERROR, BillingResponseCode.ERROR };

        queryPurchases(BillingClient.ProductType.SUBS, new PurchasesCallback()
        {
            @Override
            public void onResult(BillingResult billingResult, List<Purchase> purchases)
            {
                resultCodes[0] = billingResult.getResponseCode();
                appendPurchasedJson(purchases, jsonList);

                queryPurchases(BillingClient.ProductType.INAPP, new PurchasesCallback()
                {
                    @Override
                    public void onResult(BillingResult inAppResult, List<Purchase> inAppPurchases)
                    {
                        resultCodes[1] = inAppResult.getResponseCode();
                        appendPurchasedJson(inAppPurchases, jsonList);
                        onRestorePurchase(toJson(new String[] { "billingResult", "purchases" },
                            new Object[] { resultCodes[1] + ":" + resultCodes[0], jsonList }));
                    }
                });
            }
        });
    }

    /**
     * A failed query sends one OnConsumeProductFailed with its code. An empty result sends only an
     * AndroidMessage, so the game gets no consume callback in that case.
     */
    private void consumeAllInAppPurchases()
    {
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesCallback()
        {
            @Override
            public void onResult(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() != BillingResponseCode.OK)
                {
                    onConsumeProductFailed(toJson("billingResult", billingResult.getResponseCode()));
                    return;
                }

                if (purchases == null || purchases.isEmpty())
                {
                    androidMessage("No in-app purchases to consume.");
                    return;
                }

                for (Purchase purchase : purchases)
                {
                    consumePurchase(purchase);
                }
            }
        });
    }

    /**
     * An empty token fails at once with DEVELOPER_ERROR, and a failed query passes its code on.
     * The first purchase whose token matches exactly is consumed, whatever its state.
     */
    private void consumePurchaseByToken(final String purchaseToken)
    {
        if (TextUtils.isEmpty(purchaseToken))
        {
            onConsumeProductFailed(toJson("billingResult", BillingResponseCode.DEVELOPER_ERROR));
            return;
        }

        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesCallback()
        {
            @Override
            public void onResult(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() != BillingResponseCode.OK)
                {
                    onConsumeProductFailed(toJson("billingResult", billingResult.getResponseCode()));
                    return;
                }

                Purchase found = null;
                if (purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        if (purchaseToken.equals(purchase.getPurchaseToken()))
                        {
                            found = purchase;
                            break;
                        }
                    }
                }

                if (found == null)
                {
                    androidMessage("No purchase found for token: " + purchaseToken);
                    onConsumeProductFailed(toJson("billingResult", BillingResponseCode.ITEM_NOT_OWNED));
                    return;
                }

                consumePurchase(found);
            }
        });
    }

    /**
     * Shared query helper whose callback always runs on the main thread. The restore and consume
     * chains rely on this when they share lists and arrays across callbacks.
     */
    private void queryPurchases(String productType, final PurchasesCallback callback)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(billingResult, purchases);
                    }
                });
            }
        });
    }

    /**
     * Adds only PURCHASED entries; a null list adds nothing.
     */
    private void appendPurchasedJson(List<Purchase> purchases, List<String> jsonList)
    {
        if (purchases == null)
        {
            return;
        }

        for (Purchase purchase : purchases)
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                jsonList.add(toLegacyPurchaseJson(purchase));
            }
        }
    }

    /**
     * Reorders results to follow the requested ids, using the first match for each id. Details
     * whose id was not requested are dropped, and a repeated id adds that product once per repeat.
     * Example: ids [b, a, b] with results [a, b] give [b, a, b].
     */
    private List<ProductDetails> sortAsRequested(String[] requestedIds, List<ProductDetails> productDetailsList)
    {
        List<ProductDetails> ordered = new ArrayList<>();
        for (String id : requestedIds)
        {
            for (ProductDetails productDetails : productDetailsList)
            {
                if (productDetails.getProductId().equals(id))
                {
                    ordered.add(productDetails);
                    break;
                }
            }
        }
        return ordered;
    }

    /**
     * Later queries overwrite earlier entries, so the bare-id key holds whichever type was cached
     * last for that id.
     */
    private void cacheProductDetails(ProductDetails productDetails)
    {
        if (productDetails == null)
        {
            return;
        }
        productDetailsMap.put(cacheKey(productDetails.getProductType(), productDetails.getProductId()), productDetails);
        productDetailsMap.put(productDetails.getProductId(), productDetails);
    }

    /**
     * Returns null when neither the typed key nor the bare id is cached, which makes buyHandle
     * query the product.
     */
    private ProductDetails findProductDetails(String productType, String productId)
    {
        ProductDetails productDetails = productDetailsMap.get(cacheKey(productType, productId));
        if (productDetails != null)
        {
            return productDetails;
        }
        return productDetailsMap.get(productId);
    }

    /**
     * Example: type inapp and id gem yield "inapp:gem".
     */
    private String cacheKey(String productType, String productId)
    {
        return productType + ":" + productId;
    }

    /**
     * Flattens the details into one object with a single price. For SUBS the price comes from the
     * first pricing phase of the first subscription offer, otherwise from the first one-time
     * offer. Without such an offer the price fields stay 0 and empty strings. Every subscription
     * offer and phase is also listed under subscriptionOfferDetails.
     */
    private JSONObject toLegacyProductJson(ProductDetails productDetails) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("productId", productDetails.getProductId());
        json.put("title", productDetails.getTitle());
        json.put("desc", productDetails.getDescription());
        json.put("productType", productDetails.getProductType());

        long priceAmountMicros = 0;
        String formatPrice = "";
        String priceCurrencyCode = "";

        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()))
        {
            ProductDetails.SubscriptionOfferDetails offerDetails = firstSubscriptionOffer(productDetails);
            if (offerDetails != null && offerDetails.getPricingPhases() != null && offerDetails.getPricingPhases().getPricingPhaseList() != null && !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty())
            {
                // The first phase can be a free or introductory phase, so the flat price is that
                // phase's price and not necessarily the recurring one; a free first phase gives
                // priceAmountMicros 0.
                ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                priceAmountMicros = pricingPhase.getPriceAmountMicros();
                formatPrice = nullToEmpty(pricingPhase.getFormattedPrice());
                priceCurrencyCode = nullToEmpty(pricingPhase.getPriceCurrencyCode());
            }
        }
        else
        {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = firstOneTimeOffer(productDetails);
            if (offerDetails != null)
            {
                priceAmountMicros = offerDetails.getPriceAmountMicros();
                formatPrice = nullToEmpty(offerDetails.getFormattedPrice());
                priceCurrencyCode = nullToEmpty(offerDetails.getPriceCurrencyCode());
            }
        }

        // Amounts are in micros: 1990000 means 1.99 in priceCurrencyCode.
        json.put("priceAmountMicros", priceAmountMicros);
        json.put("formatPrice", formatPrice);
        json.put("priceCurrencyCode", priceCurrencyCode);
        json.put("subscriptionOfferDetails", subscriptionOffersToJson(productDetails));
        return json;
    }

    /**
     * Copies every offer with its base plan, offer id, token and all pricing phases. A null offer
     * or phase list gives an empty array, so callers always get an array.
     */
    private JSONArray subscriptionOffersToJson(ProductDetails productDetails) throws JSONException
    {
        JSONArray offersJson = new JSONArray();
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null)
        {
            return offersJson;
        }

        for (ProductDetails.SubscriptionOfferDetails offer : offers)
        {
            JSONObject offerJson = new JSONObject();
            offerJson.put("basePlanId", offer.getBasePlanId());
            offerJson.put("offerId", offer.getOfferId());
            offerJson.put("offerToken", offer.getOfferToken());

            JSONArray pricingPhasesJson = new JSONArray();
            if (offer.getPricingPhases() != null && offer.getPricingPhases().getPricingPhaseList() != null)
            {
                for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList())
                {
                    JSONObject phaseJson = new JSONObject();
                    phaseJson.put("formattedPrice", phase.getFormattedPrice());
                    phaseJson.put("priceAmountMicros", phase.getPriceAmountMicros());
                    phaseJson.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                    phaseJson.put("billingCycleCount", phase.getBillingCycleCount());
                    phaseJson.put("billingPeriod", phase.getBillingPeriod());
                    phaseJson.put("recurrenceMode", phase.getRecurrenceMode());
                    pricingPhasesJson.put(phaseJson);
                }
            }
            offerJson.put("pricingPhases", pricingPhasesJson);
            offersJson.put(offerJson);
        }

        return offersJson;
    }

    /**
     * Starts from the library's original purchase JSON, or an empty object when it cannot be
     * parsed, then overwrites or adds the legacy fields. Null values are written through put as
     * JSON null.
     */
    private String toLegacyPurchaseJson(Purchase purchase)
    {
        JSONObject json;
        try
        {
            json = new JSONObject(purchase.getOriginalJson());
        }
        catch (JSONException e)
        {
            json = new JSONObject();
        }

        // Overlay the legacy purchase fields on the original JSON.
        put(json, "orderId", purchase.getOrderId());
        put(json, "packageName", purchase.getPackageName());
        // Only the first product is reported, so a purchase covering several products shows just
        // one id.
        put(json, "productId", firstProductId(purchase));
        put(json, "purchaseTime", purchase.getPurchaseTime());
        // legacyPurchaseState remaps purchaseState, replacing any value from the original JSON.
        put(json, "purchaseState", legacyPurchaseState(purchase.getPurchaseState()));
        put(json, "purchaseToken", purchase.getPurchaseToken());
        put(json, "quantity", purchase.getQuantity());
        put(json, "acknowledged", purchase.isAcknowledged());
        return json.toString();
    }

    /**
     * Returns an empty string when the purchase lists no products.
     */
    private String firstProductId(Purchase purchase)
    {
        List<String> products = purchase.getProducts();
        if (products != null && !products.isEmpty())
        {
            return products.get(0);
        }
        return "";
    }

    /**
     * Prefers the first entry of the offer list and falls back to the single-offer accessor when
     * the list is null or empty; the result may still be null.
     */
    private ProductDetails.OneTimePurchaseOfferDetails firstOneTimeOffer(ProductDetails productDetails)
    {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = productDetails.getOneTimePurchaseOfferDetailsList();
        if (offers != null && !offers.isEmpty())
        {
            return offers.get(0);
        }
        return productDetails.getOneTimePurchaseOfferDetails();
    }

    /**
     * Null when the product has no subscription offers; callers then use no price and no offer
     * token.
     */
    private ProductDetails.SubscriptionOfferDetails firstSubscriptionOffer(ProductDetails productDetails)
    {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty())
        {
            return offers.get(0);
        }
        return null;
    }

    /**
     * Always takes the first offer of the matching kind. An empty result makes launchBillingFlow
     * skip setOfferToken.
     */
    private String selectOfferToken(ProductDetails productDetails)
    {
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()))
        {
            ProductDetails.SubscriptionOfferDetails offerDetails = firstSubscriptionOffer(productDetails);
            return offerDetails != null ? nullToEmpty(offerDetails.getOfferToken()) : "";
        }

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = firstOneTimeOffer(productDetails);
        return offerDetails != null ? nullToEmpty(offerDetails.getOfferToken()) : "";
    }

    /**
     * Synthetic result for the end of a batch chain, carrying only the running code. Its debug
     * message is fixed, so the library's messages from the slices are not passed on.
     */
    private BillingResult resultForCode(int responseCode)
    {
        return BillingResult.newBuilder()
            .setResponseCode(responseCode)
            .setDebugMessage("Compatibility result")
            .build();
    }

    /**
     * Expects an object with a productIds array. For example {"productIds":["a","","b"]} gives [a,
     * b], because empty strings are dropped. Empty input, a missing key or bad JSON yields an
     * empty array, which the Request methods answer with DEVELOPER_ERROR.
     */
    private String[] parseProductIds(String requestIdsJson)
    {
        if (TextUtils.isEmpty(requestIdsJson))
        {
            return new String[0];
        }

        try
        {
            JSONObject json = new JSONObject(requestIdsJson);
            JSONArray array = json.getJSONArray("productIds");
            List<String> productIds = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                String productId = array.optString(i, "");
                if (!TextUtils.isEmpty(productId))
                {
                    productIds.add(productId);
                }
            }
            return productIds.toArray(new String[productIds.size()]);
        }
        catch (JSONException e)
        {
            androidMessage("Product id json parse failed: " + e.getMessage());
            return new String[0];
        }
    }

    /**
     * Returns "{}" when the value cannot be stored and reports the error as an AndroidMessage.
     */
    private String toJson(String key, Object value)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(key, value);
            return json.toString();
        }
        catch (JSONException e)
        {
            androidMessage("Json error: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Pairs keys and values by index, so both arrays must be the same length.
     */
    private String toJson(String[] keys, Object[] values)
    {
        try
        {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keys.length; i++)
            {
                json.put(keys[i], values[i]);
            }
            return json.toString();
        }
        catch (JSONException e)
        {
            androidMessage("Json error: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Stores null as JSONObject.NULL so the key is kept instead of dropped. A failed put is only
     * logged, so the remaining fields are still written.
     */
    private void put(JSONObject json, String key, Object value)
    {
        try
        {
            if (value == null)
            {
                json.put(key, JSONObject.NULL);
            }
            else
            {
                json.put(key, value);
            }
        }
        catch (JSONException e)
        {
            Log.w(TAG, "Json put failed: " + key, e);
        }
    }

    /**
     * Each of these wrappers maps one outcome to a method name the target game object must
     * implement; all go through sendUnityMessage.
     */
    private void onInitialized(String billingResult)
    {
        sendUnityMessage("OnInitialized", billingResult);
    }

    private void onInitializeFailed(String billingResult)
    {
        sendUnityMessage("OnInitializeFailed", billingResult);
    }

    private void onRequestProduct(String requestProductString)
    {
        sendUnityMessage("OnRequestProduct", requestProductString);
    }

    private void onPurchaseSucceed(String purchaseString)
    {
        sendUnityMessage("OnPurchaseSucceed", purchaseString);
    }

    private void onPurchaseFailed(String purchaseString)
    {
        sendUnityMessage("OnPurchaseFailed", purchaseString);
    }

    private void onRestorePurchase(String purchasesString)
    {
        sendUnityMessage("OnRestorePurchase", purchasesString);
    }

    private void onConsumeProductSucceed(String consumeProductString)
    {
        sendUnityMessage("OnConsumeProductSucceed", consumeProductString);
    }

    private void onConsumeProductFailed(String consumeProductString)
    {
        sendUnityMessage("OnConsumeProductFailed", consumeProductString);
    }

    /**
     * Diagnostics go to the game's AndroidMessage method with a fixed prefix, not to the log.
     */
    private void androidMessage(final String message)
    {
        sendUnityMessage("AndroidMessage", "[AndroidMessage]" + message);
    }

    /**
     * Posted even when already on the main thread, so messages are delivered in posting order
     * after the current work finishes. The game object name is read at delivery time.
     */
    private void sendUnityMessage(final String methodName, final String message)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!callUnity(unityGameObjectName, methodName, message))
                {
                    Log.w(TAG, "UnitySendMessage failed: " + methodName);
                }
            }
        });
    }

    /**
     * Looks up UnityPlayer.UnitySendMessage by reflection on every call, so this class compiles
     * without the Unity library. A missing class or method only logs and returns false.
     */
    private boolean callUnity(String goName, String methodName, String message)
    {
        try
        {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(unityPlayer, goName, methodName, message);
            return true;
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            Log.w(TAG, "UnitySendMessage reflection failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads UnityPlayer.currentActivity by reflection and caches it. A null field or a reflection
     * failure leaves the cache null, so the next call tries again.
     */
    private Activity getActivity()
    {
        if (unityActivity != null)
        {
            return unityActivity;
        }

        try
        {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getDeclaredField("currentActivity");
            unityActivity = (Activity) currentActivity.get(unityPlayer);
        }
        catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e)
        {
            Log.w(TAG, "Get Unity activity failed: " + e.getMessage());
        }
        return unityActivity;
    }

    /**
     * Maps PURCHASED to 0, PENDING to 2 and every other state to 1.
     */
    private int legacyPurchaseState(int billing8PurchaseState)
    {
        if (billing8PurchaseState == Purchase.PurchaseState.PURCHASED)
        {
            return 0;
        }
        if (billing8PurchaseState == Purchase.PurchaseState.PENDING)
        {
            return 2;
        }
        return 1;
    }

    private String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Receives the merged result of all product slices, on the main thread.
     */
    private interface ProductDetailsCallback
    {
        void onResult(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    /**
     * Receives a purchase query result after queryPurchases reposts it to the main thread.
     */
    private interface PurchasesCallback
    {
        void onResult(BillingResult billingResult, List<Purchase> purchases);
    }
}
