/*
 * Robolectric tests for the MainActivity billing bridge. The bridge is called as a plain object
 * while FixedUnityPlayerActivity runs, so UnityPlayer.currentActivity is set, and it is backed by
 * the in-process BillingClient under stubs. Every answer is read back from UnityPlayer.received,
 * whose lines the helpers split as "GameObject.Method message" and parse as JSON where needed.
 * Billing callbacks are posted to the main looper, so each call is followed by idle() before its
 * answer is checked. initialize() connects and then clears received, and buyPaid arms the next
 * billing flow as paid before buying.
 */
package com.norlenia.iapforgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galnonor.tar36.FixedUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the bridge as the game's scripts do, with the launcher activity running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String GAME_OBJECT = "IAPManager";

  /**
   * JUnit creates a new test instance for each test method, so every test starts with a bridge
   * that has never been initialized.
   */
  private final MainActivity bridge = new MainActivity();

  @Before
  public void setUp() {
    UnityPlayer.received.clear();
    // Cleared before setup, so any value set afterwards comes from this test's activity.
    UnityPlayer.currentActivity = null;
    Robolectric.buildActivity(FixedUnityPlayerActivity.class).setup();
  }

  private static void idle() {
    // Runs only tasks that are due now; work posted with a delay needs idleFor, as in
    // aFailedSetupIsRetriedLater.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void initialize() {
    bridge.InitializePurchasing(GAME_OBJECT, "false");
    idle();
    // Drops OnInitialized and anything else the connection sent, so later assertions see only the
    // messages of the call under test.
    UnityPlayer.received.clear();
  }

  /** The messages that the game object received through this method, oldest first. */
  private static List<String> sent(String gameObject, String method) {
    List<String> messages = new ArrayList<>();
    for (String line : UnityPlayer.received) {
      // The trailing space keeps OnPurchase from matching OnPurchaseSucceed. For
      // "IAPManager.OnInitialized msg" the cut is 10 + 13 + 2 = 25 characters, counting the dot
      // and the space, which leaves "msg".
      if (line.startsWith(gameObject + "." + method + " ")) {
        messages.add(line.substring(gameObject.length() + method.length() + 2));
      }
    }
    return messages;
  }

  private static String last(String method) {
    List<String> messages = sent(GAME_OBJECT, method);
    // Fails with the whole received list, so a missing answer shows what was sent instead.
    assertFalse(method + " not sent: " + UnityPlayer.received, messages.isEmpty());
    return messages.get(messages.size() - 1);
  }

  private static int code(String method) throws JSONException {
    // Expects a JSON object with an integer billingResult; OnRestorePurchase sends billingResult
    // as a string, so restore tests read it with getString instead.
    return new JSONObject(last(method)).getInt("billingResult");
  }

  /** A list that the bridge wrote as a string (org.json writes a java.util.List so). */
  private static JSONArray list(String method, String key) throws JSONException {
    return new JSONArray(new JSONObject(last(method)).getString(key));
  }

  private static List<String> productIds(JSONArray items) throws JSONException {
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      ids.add(items.getJSONObject(i).getString("productId"));
    }
    return ids;
  }

  private static JSONObject purchase() throws JSONException {
    // The purchase is itself a JSON string nested inside the message, so it is parsed twice.
    return new JSONObject(new JSONObject(last("OnPurchaseSucceed")).getString("purchase"));
  }

  private JSONObject buyPaid(String method, String productId) throws Exception {
    // The billing client reads and resets this at its next launchBillingFlow, so it must be set
    // right before the buy; a buy without it ends USER_CANCELED.
    BillingClient.endNextFlowAs(Purchase.PurchaseState.PURCHASED);
    // Reflection lets one helper drive BuyConsumable, BuyNonConsumable and BuySubscription, which
    // each take one product id.
    MainActivity.class.getMethod(method, String.class).invoke(bridge, productId);
    idle();
    return purchase();
  }

  @Test
  public void initializeConnectsAndAnswersTheGameObject() {
    bridge.InitializePurchasing(GAME_OBJECT, "true");
    idle();
    assertEquals(
        "BillingResult{responseCode=OK, debugMessage=Connected, billingVersion=8.0.0}",
        last("OnInitialized"));
    assertTrue(bridge.IsInitialized());
    assertTrue(bridge.IsIAPSupported());
  }

  @Test
  public void requestProductAnswersTheInAppProducts() throws JSONException {
    initialize();
    bridge.RequestProduct("{\"productIds\":[\"remove_ads\",\"coins_100\",\"no_such_product\"]}");
    idle();
    assertEquals(0, code("OnRequestProduct"));
    JSONArray products = list("OnRequestProduct", "list");
    // no_such_product is not found, so the list keeps only the two known ids, and the missing id
    // is expected in an AndroidMessage instead.
    assertEquals(List.of("remove_ads", "coins_100"), productIds(products));
    JSONObject removeAds = products.getJSONObject(0);
    // Prices are in micros, millionths of the currency unit: 2990000 / 1000000 = 2.99, shown as
    // $2.99.
    assertEquals(2990000, removeAds.getLong("priceAmountMicros"));
    assertEquals("$2.99", removeAds.getString("formatPrice"));
    assertEquals("inapp", removeAds.getString("productType"));
    assertTrue(last("AndroidMessage").contains("no_such_product"));
  }

  @Test
  public void requestProductSubAnswersSubscriptionsWithTheirOffers() throws JSONException {
    initialize();
    // coins_100 is an in-app product, and the billing client matches on type as well as id, so a
    // subscription query drops it.
    bridge.RequestProductSub("{\"productIds\":[\"vip_weekly\",\"coins_100\"]}");
    idle();
    JSONArray products = list("OnRequestProduct", "list");
    assertEquals(List.of("vip_weekly"), productIds(products));
    JSONObject vip = products.getJSONObject(0);
    assertEquals(1990000, vip.getLong("priceAmountMicros"));
    JSONObject offer = vip.getJSONArray("subscriptionOfferDetails").getJSONObject(0);
    assertEquals("vip_weekly.weekly", offer.getString("offerToken"));
    // P1W is an ISO 8601 period of one week.
    assertEquals("P1W", offer.getJSONArray("pricingPhases").getJSONObject(0).getString("billingPeriod"));
  }

  @Test
  public void buyConsumableSucceedsAndConsumesWhenPaidAndFailsUnpaid() throws Exception {
    initialize();
    JSONObject coins = buyPaid("BuyConsumable", "coins_100");
    assertEquals("coins_100", coins.getString("productId"));
    assertEquals(0, coins.getInt("purchaseState"));
    assertEquals(0, code("OnConsumeProductSucceed"));

    // No endNextFlowAs this time, so the flow ends unpaid; coins_100 was consumed above, so the
    // answer is not ITEM_ALREADY_OWNED.
    bridge.BuyConsumable("coins_100");
    idle();
    assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, code("OnPurchaseFailed"));
  }

  @Test
  public void buyNonConsumableSucceedsAndAcknowledges() throws Exception {
    initialize();
    assertEquals("remove_ads", buyPaid("BuyNonConsumable", "remove_ads").getString("productId"));
    bridge.RestorePurchases();
    idle();
    // Only the billing client's acknowledgePurchase sets acknowledged to true, so true here means
    // the bridge acknowledged the purchase after it succeeded.
    assertTrue(list("OnRestorePurchase", "purchases").getJSONObject(0).getBoolean("acknowledged"));
  }

  @Test
  public void buySubscriptionPaysWithItsOfferAndAcknowledges() throws Exception {
    initialize();
    assertEquals("vip_weekly", buyPaid("BuySubscription", "vip_weekly").getString("productId"));
    bridge.RestorePurchasesSub();
    idle();
    assertTrue(list("OnRestorePurchase", "purchases").getJSONObject(0).getBoolean("acknowledged"));
  }

  @Test
  public void acknowledgePurchaseAcknowledgesAnOwnedToken() throws Exception {
    initialize();
    String token = buyPaid("BuyNonConsumable", "remove_ads").getString("purchaseToken");
    UnityPlayer.received.clear();
    bridge.AcknowledgePurchase(token);
    idle();
    assertTrue(last("AndroidMessage"), last("AndroidMessage").contains("responseCode=OK"));
    // The billing client searches both product types for the token and answers ITEM_NOT_OWNED when
    // none matches.
    bridge.AcknowledgePurchase("not-a-token");
    idle();
    assertTrue(last("AndroidMessage"), last("AndroidMessage").contains("responseCode=ITEM_NOT_OWNED"));
  }

  @Test
  public void restoresAnswerTheOwnedPurchasesOfEachType() throws Exception {
    initialize();
    buyPaid("BuyNonConsumable", "remove_ads");
    buyPaid("BuySubscription", "vip_weekly");
    bridge.RestorePurchases();
    idle();
    assertEquals(List.of("remove_ads"), productIds(list("OnRestorePurchase", "purchases")));
    bridge.RestorePurchasesSub();
    idle();
    assertEquals(List.of("vip_weekly"), productIds(list("OnRestorePurchase", "purchases")));
    bridge.RestorePurchaseMerge();
    idle();
    // The merged list is expected to put subscriptions before in-app purchases.
    assertEquals(List.of("vip_weekly", "remove_ads"), productIds(list("OnRestorePurchase", "purchases")));
    assertEquals("0:0", new JSONObject(last("OnRestorePurchase")).getString("billingResult"));
  }

  @Test
  public void consumeProductConsumesEveryOwnedInAppPurchaseOrTheOneOfAToken() throws Exception {
    initialize();
    String removeAds = buyPaid("BuyNonConsumable", "remove_ads").getString("purchaseToken");
    // Bought as a non-consumable, so gems_500 stays owned for the consume calls below.
    buyPaid("BuyNonConsumable", "gems_500");
    bridge.ConsumeProduct(removeAds);
    idle();
    bridge.RestorePurchases();
    idle();
    assertEquals(List.of("gems_500"), productIds(list("OnRestorePurchase", "purchases")));

    // With no token, every owned in-app purchase is expected to be consumed, leaving the restore
    // below empty.
    bridge.ConsumeProduct();
    idle();
    assertEquals(0, code("OnConsumeProductSucceed"));
    bridge.RestorePurchases();
    idle();
    assertEquals(0, list("OnRestorePurchase", "purchases").length());

    // remove_ads was consumed above, so its token matches nothing and the answer is
    // ITEM_NOT_OWNED.
    bridge.ConsumeProduct(removeAds);
    idle();
    assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, code("OnConsumeProductFailed"));
  }

  @Test
  public void callsBeforeTheConnectionWaitAndRunOnceConnected() throws JSONException {
    // No initialize() first: the bridge is expected to connect on its own, hold the request until
    // connected, and answer the default game object.
    bridge.RequestProduct("{\"productIds\":[\"coins_100\"]}");
    idle();
    List<String> sentToDefault = new ArrayList<>();
    for (String line : UnityPlayer.received) {
      // Keeps the "GameObject.Method" prefix that comes before the first space.
      sentToDefault.add(line.substring(0, line.indexOf(' ')));
    }
    assertEquals(
        List.of("UnityGameObjectName.OnInitialized", "UnityGameObjectName.OnRequestProduct"),
        sentToDefault);
  }

  @Test
  public void moreThanTwentyIdsAreQueriedInBatchesAndAnsweredInTheAskedOrder() throws JSONException {
    initialize();
    JSONArray ids = new JSONArray().put("remove_ads").put("coins_100");
    // 2 + 19 + 1 = 22 ids, more than twenty, so gems_500 is the last id and falls past the first
    // twenty.
    for (int i = 0; i < 19; i++) {
      ids.put("unknown_" + i);
    }
    ids.put("gems_500");
    bridge.RequestProduct(new JSONObject().put("productIds", ids).toString());
    idle();
    assertEquals(List.of("remove_ads", "coins_100", "gems_500"), productIds(list("OnRequestProduct", "list")));
  }

  @Test
  public void emptyOrMalformedRequestsAnswerDeveloperError() throws JSONException {
    initialize();
    int developerError = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    // An empty string, truncated JSON and an empty id list, each tried on both request methods.
    for (String request : new String[] {"", "{\"productIds\":", "{\"productIds\":[]}"}) {
      bridge.RequestProduct(request);
      idle();
      assertEquals(request, developerError, code("OnRequestProduct"));
      bridge.RequestProductSub(request);
      idle();
      assertEquals(request, developerError, code("OnRequestProduct"));
    }
    bridge.BuyConsumable("");
    idle();
    assertEquals(developerError, code("OnPurchaseFailed"));
  }

  @Test
  public void initializeWithoutUnityActivityFailsAndAnEmptyNameAnswersTheDefaultObject() {
    // Undoes setUp's launch, so the bridge finds no Unity activity; the empty name sends the
    // failure to UnityGameObjectName.
    UnityPlayer.currentActivity = null;
    bridge.InitializePurchasing("", "false");
    idle();
    assertEquals(List.of("BillingClient is null."), sent("UnityGameObjectName", "OnInitializeFailed"));
    assertFalse(bridge.IsInitialized());
  }

  @Test
  public void aFailedSetupIsRetriedLater() {
    // Points startConnection at a missing file, so the first connection fails with
    // BILLING_UNAVAILABLE.
    System.setProperty("billing.catalog", "no-such-catalog.json");
    try {
      bridge.InitializePurchasing(GAME_OBJECT, "false");
      idle();
      assertTrue(last("OnInitializeFailed").contains("responseCode=BILLING_UNAVAILABLE"));
    } finally {
      // Cleared before the retry runs, so the retry reads the default catalogue and connects.
      System.clearProperty("billing.catalog");
    }
    // 1.5 seconds of looper time must cover the bridge's delay before it retries.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertTrue(last("OnInitialized").contains("responseCode=OK"));
    assertTrue(bridge.IsInitialized());
  }

  @Test
  public void aPendingPurchaseOnlySendsAMessage() {
    initialize();
    // A pending purchase is expected to send neither success nor failure, only a message.
    BillingClient.endNextFlowAs(Purchase.PurchaseState.PENDING);
    bridge.BuyConsumable("gems_500");
    idle();
    assertTrue(sent(GAME_OBJECT, "OnPurchaseSucceed").isEmpty());
    assertTrue(sent(GAME_OBJECT, "OnPurchaseFailed").isEmpty());
    assertTrue(last("AndroidMessage").contains("Purchase is pending"));
  }
}
