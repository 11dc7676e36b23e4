// Stand-in for Google Play Billing (the store's billing service can't be had here): it answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
