// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls.
// Each object reads one product of the stand-in's catalogue (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
  private final JSONObject json;

  ProductDetails(JSONObject json) {
    this.json = json;
  }

  public String getProductId() {
    return json.optString("productId");
  }

  public String getProductType() {
    return json.optString("type");
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getDescription() {
    return json.optString("description");
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
    return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    OneTimePurchaseOfferDetails offer = getOneTimePurchaseOfferDetails();
    // Lists at most the one offer that getOneTimePurchaseOfferDetails reads, where the library
    // lists every one-time offer of the product.
    return offer == null ? null : Collections.singletonList(offer);
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
    if (offers == null) {
      return null;
    }
    List<SubscriptionOfferDetails> list = new ArrayList<>();
    for (int i = 0; i < offers.length(); i++) {
      list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
    }
    return list;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final JSONObject json;

    OneTimePurchaseOfferDetails(JSONObject json) {
      this.json = json;
    }

    public String getFormattedPrice() {
      return json.optString("formattedPrice");
    }

    public long getPriceAmountMicros() {
      return json.optLong("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
      return json.optString("priceCurrencyCode");
    }

    public String getOfferToken() {
      return json.optString("offerToken", null);
    }
  }

  public static final class SubscriptionOfferDetails {
    private final JSONObject json;

    SubscriptionOfferDetails(JSONObject json) {
      this.json = json;
    }

    public String getBasePlanId() {
      return json.optString("basePlanId");
    }

    public String getOfferId() {
      return json.optString("offerId", null);
    }

    public String getOfferToken() {
      return json.optString("offerToken");
    }

    public PricingPhases getPricingPhases() {
      return new PricingPhases(json.optJSONArray("pricingPhases"));
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

    PricingPhases(JSONArray phases) {
      for (int i = 0; phases != null && i < phases.length(); i++) {
        pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
      }
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  public static final class PricingPhase {
    private final JSONObject json;

    PricingPhase(JSONObject json) {
      this.json = json;
    }

    public String getFormattedPrice() {
      return json.optString("formattedPrice");
    }

    public long getPriceAmountMicros() {
      return json.optLong("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
      return json.optString("priceCurrencyCode");
    }

    public int getBillingCycleCount() {
      return json.optInt("billingCycleCount");
    }

    public String getBillingPeriod() {
      return json.optString("billingPeriod");
    }

    public int getRecurrenceMode() {
      return json.optInt("recurrenceMode");
    }
  }
}
