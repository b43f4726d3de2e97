/*
 * Callback contract that receives a SKU string and an event-type string.
 */
package com.jalneto.billing;

public interface BillingEventListener {
    void onBillingEvent(String sku, String eventType);
}
