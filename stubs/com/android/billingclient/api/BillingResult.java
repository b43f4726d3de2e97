// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls.
package com.android.billingclient.api;

import java.lang.reflect.Field;

public final class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  private BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Unlike the Play Billing Library's BillingResult, this stub has no getDebugMessage getter, so
   * the message shows only through toString.
   */
  public int getResponseCode() {
    return responseCode;
  }

  @Override
  public String toString() {
    String name = String.valueOf(responseCode);
    for (Field field : BillingClient.BillingResponseCode.class.getFields()) {
      try {
        if (field.getInt(null) == responseCode) {
          name = field.getName();
        }
      } catch (IllegalAccessException e) {
        // Public constants; not reached.
      }
    }
    return "BillingResult{responseCode=" + name + ", debugMessage=" + debugMessage
        + ", billingVersion=8.0.0}";
  }

  public static final class Builder {
    private int responseCode;
    private String debugMessage = "";

    public Builder setResponseCode(int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    public Builder setDebugMessage(String debugMessage) {
      this.debugMessage = debugMessage;
      return this;
    }

    public BillingResult build() {
      return new BillingResult(responseCode, debugMessage);
    }
  }
}
