// Stands in for the maker's FirebaseEvents: hands on to FirebaseAnalyticsUtils.
package com.obrobex.firebase_analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseEvents {
    public static void log(Context context, String event, String label, Bundle params) {
        FirebaseAnalyticsUtils.logEvent(context, event, label, params);
    }
}
