// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls.
// Each object reads the JSON that the stand-in's store keeps for one purchase (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Purchase {
  final JSONObject json;

  Purchase(JSONObject json) {
    this.json = json;
  }

  public String getOriginalJson() {
    return json.toString();
  }

  public String getOrderId() {
    return json.optString("orderId", null);
  }

  public String getPackageName() {
    return json.optString("packageName");
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray ids = json.optJSONArray("productIds");
    for (int i = 0; ids != null && i < ids.length(); i++) {
      products.add(ids.optString(i));
    }
    return products;
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  public int getPurchaseState() {
    // Returns the stored number as it is, defaulting to UNSPECIFIED_STATE; the library maps JSON
    // state 4 to PENDING and any other to PURCHASED.
    return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public int getQuantity() {
    return json.optInt("quantity", 1);
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged");
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + json;
  }

  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }
}
