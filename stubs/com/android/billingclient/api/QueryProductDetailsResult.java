// Stand-in for the Google Play Billing Library (no Play Store billing service here): only the
// members that com.norlenia.iapforgoogleplay.MainActivity calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;
  private final List<String> unfetchedProductList;

  QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<String> unfetchedProductList) {
    this.productDetailsList = productDetailsList;
    this.unfetchedProductList = unfetchedProductList;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }

  /** The ids asked for that the catalogue has not under the asked type. */
  public List<String> getUnfetchedProductList() {
    return unfetchedProductList;
  }
}
