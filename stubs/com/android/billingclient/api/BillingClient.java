// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls, backed by a small in-process
// store. Products come from a JSON catalogue (stubs/billing-catalog.json, or the file that the
// system property billing.catalog names); owned purchases are kept in the app's private
// preferences, one JSON list a product type. Every billing flow ends unpaid (USER_CANCELED)
// unless a test's own call to endNextFlowAs has set how the next one ends.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
  public static final class BillingResponseCode {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    private ProductType() {}
  }

  public static final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSED = 3;

    private ConnectionState() {}
  }

  private static int nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

  private final Context context;
  private final PurchasesUpdatedListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private int connectionState = ConnectionState.DISCONNECTED;
  private JSONArray catalog;

  private BillingClient(Context context, PurchasesUpdatedListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  /** For tests only: the next billing flow ends with a purchase in this Purchase.PurchaseState. */
  public static void endNextFlowAs(int purchaseState) {
    nextFlowPurchaseState = purchaseState;
  }

  public boolean isReady() {
    return connectionState == ConnectionState.CONNECTED;
  }

  public int getConnectionState() {
    return connectionState;
  }

  /**
   * Reads the catalogue and settles the result at once, posting only the callback, and nothing in
   * this stub ever calls onBillingServiceDisconnected; the library binds to the Play billing
   * service asynchronously and calls that method when the service drops.
   */
  public void startConnection(final BillingClientStateListener stateListener) {
    connectionState = ConnectionState.CONNECTING;
    String path = System.getProperty("billing.catalog", "stubs/billing-catalog.json");
    BillingResult result;
    try {
      catalog = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
      connectionState = ConnectionState.CONNECTED;
      result = result(BillingResponseCode.OK, "Connected");
    } catch (IOException | JSONException e) {
      connectionState = ConnectionState.DISCONNECTED;
      result = result(BillingResponseCode.BILLING_UNAVAILABLE, "No catalogue at " + path);
    }
    final BillingResult setupResult = result;
    mainHandler.post(() -> stateListener.onBillingSetupFinished(setupResult));
  }

  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
    // Answered in the catalogue's order, as the service keeps no order of the request.
    List<ProductDetails> found = new ArrayList<>();
    List<String> unfetched = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.getProductList()) {
      unfetched.add(product.productId);
    }
    for (int i = 0; catalog != null && i < catalog.length(); i++) {
      JSONObject entry = catalog.optJSONObject(i);
      for (QueryProductDetailsParams.Product product : params.getProductList()) {
        if (product.productId.equals(entry.optString("productId"))
            && product.productType.equals(entry.optString("type"))
            && unfetched.remove(product.productId)) {
          found.add(new ProductDetails(entry));
        }
      }
    }
    final QueryProductDetailsResult details = new QueryProductDetailsResult(found, unfetched);
    mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
  }

  /**
   * Shows no purchase screen and never uses the activity, unlike the library, which opens Play's
   * purchase UI; only the first ProductDetailsParams is read.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!isReady()) {
      return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }
    BillingFlowParams.ProductDetailsParams productParams = params.productDetailsParamsList.get(0);
    ProductDetails product = productParams.productDetails;
    String type = product.getProductType();
    if (ProductType.SUBS.equals(type) && !hasOffer(product, productParams.offerToken)) {
      return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs one of its offer tokens");
    }
    if (ProductType.INAPP.equals(type) && owns(product.getProductId())) {
      return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned");
    }

    final int purchaseState = nextFlowPurchaseState;
    nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
      mainHandler.post(() -> listener.onPurchasesUpdated(
          result(BillingResponseCode.USER_CANCELED, "Not paid"), null));
    } else {
      final Purchase purchase = new Purchase(newPurchaseJson(product.getProductId(), purchaseState));
      List<Purchase> owned = purchases(type);
      owned.add(purchase);
      save(type, owned);
      mainHandler.post(() -> listener.onPurchasesUpdated(
          result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
    }
    return result(BillingResponseCode.OK, "");
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
    final List<Purchase> owned = purchases(params.getProductType());
    mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
  }

  public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
    final String token = params.getPurchaseToken();
    List<Purchase> owned = purchases(ProductType.INAPP);
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    for (int i = 0; i < owned.size(); i++) {
      if (owned.get(i).getPurchaseToken().equals(token)) {
        owned.remove(i);
        save(ProductType.INAPP, owned);
        code = BillingResponseCode.OK;
        break;
      }
    }
    final BillingResult result = result(code, "");
    mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
  }

  public void acknowledgePurchase(
      AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    for (String type : new String[] {ProductType.INAPP, ProductType.SUBS}) {
      List<Purchase> owned = purchases(type);
      for (int i = 0; i < owned.size(); i++) {
        if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
          put(owned.get(i).json, "acknowledged", true);
          save(type, owned);
          code = BillingResponseCode.OK;
        }
      }
    }
    final BillingResult result = result(code, "");
    mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
  }

  private boolean hasOffer(ProductDetails product, String offerToken) {
    for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
      if (offer.getOfferToken().equals(offerToken)) {
        return true;
      }
    }
    return false;
  }

  private boolean owns(String productId) {
    for (Purchase purchase : purchases(ProductType.INAPP)) {
      if (purchase.getProducts().contains(productId)) {
        return true;
      }
    }
    return false;
  }

  private JSONObject newPurchaseJson(String productId, int purchaseState) {
    JSONObject json = new JSONObject();
    String token = UUID.randomUUID().toString();
    put(json, "orderId", "GPA.STAND-IN." + token.substring(0, 8));
    put(json, "packageName", context.getPackageName());
    put(json, "productIds", new JSONArray().put(productId));
    put(json, "purchaseTime", System.currentTimeMillis());
    put(json, "purchaseState", purchaseState);
    put(json, "purchaseToken", token);
    put(json, "quantity", 1);
    put(json, "acknowledged", false);
    return json;
  }

  private SharedPreferences store() {
    return context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
  }

  private List<Purchase> purchases(String productType) {
    List<Purchase> list = new ArrayList<>();
    try {
      JSONArray saved = new JSONArray(store().getString(productType, "[]"));
      for (int i = 0; i < saved.length(); i++) {
        list.add(new Purchase(saved.getJSONObject(i)));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return list;
  }

  private void save(String productType, List<Purchase> purchases) {
    JSONArray saved = new JSONArray();
    for (Purchase purchase : purchases) {
      saved.put(purchase.json);
    }
    store().edit().putString(productType, saved.toString()).apply();
  }

  private static void put(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static BillingResult result(int code, String debugMessage) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debugMessage).build();
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    /**
     * Ignored in this stub; in the library it makes the client reconnect on its own after the
     * service disconnects.
     */
    public Builder enableAutoServiceReconnection() {
      return this;
    }

    /**
     * Builds even without a listener or enabled pending purchases, since enablePendingPurchases
     * ignores its params; the library's build() throws IllegalArgumentException in either case.
     */
    public BillingClient build() {
      return new BillingClient(context, listener);
    }
  }
}
