// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
  void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
