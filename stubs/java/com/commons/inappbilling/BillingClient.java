// Stands in for the maker's in-app billing client: there is no store here, so it always answers unpaid.
package com.commons.inappbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Play Billing's SERVICE_UNAVAILABLE response code. */
    public static final int SERVICE_UNAVAILABLE = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingListener listener;

    public BillingClient(Activity activity, String sku, String type, BillingListener listener) {
        this.listener = listener;
    }

    public void querySkuDetails(String type, List<String> skus, SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            if (listener != null) {
                responseListener.onSkuDetailsResponse(SERVICE_UNAVAILABLE, new ArrayList<SkuDetails>());
            }
        });
    }

    public void queryPurchases() {
        handler.post(() -> {
            if (listener != null) {
                listener.onNotPurchased();
            }
        });
    }

    public void purchase() {
        queryPurchases();
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public interface BillingListener {
        void onPurchased();

        void onNotPurchased();

        void onPurchaseCompleted();
    }
}
