// Stands in for Fabric Crashlytics: crash reporting is not rebuilt, so exceptions are logged locally.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
