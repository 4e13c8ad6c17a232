// Stands in for Play Billing 1.x SkuDetailsResponseListener (the served 4.x+ takes a BillingResult instead).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
