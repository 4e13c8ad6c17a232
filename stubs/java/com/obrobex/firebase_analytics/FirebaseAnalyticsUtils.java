// Stands in for the maker's Firebase Analytics helper: analytics is not rebuilt, so events are logged locally.
package com.obrobex.firebase_analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalyticsUtils {
    public static void logEvent(Context context, String event, String label, Bundle params) {
        Log.d("FirebaseAnalytics", event + (label == null ? "" : " / " + label) + (params == null ? "" : " " + params));
    }
}
