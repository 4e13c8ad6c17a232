// Stands in for Play Billing 1.x SkuDetails: a() = getPrice, b() = getPriceCurrencyCode.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currencyCode;

    /**
     * Play Billing builds SkuDetails from the store's JSON string; this stub takes plain fields.
     */
    public SkuDetails(String sku, String price, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String a() {
        return price;
    }

    public String b() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + currencyCode + " " + price;
    }
}
