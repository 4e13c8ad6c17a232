// Stands in for Fabric's obfuscated CrashlyticsCore (c.l): e() = getInstance, a(String) = log, logged locally.
package com.crashlytics.android.c;

import android.util.Log;

public class l {
    private static final l instance = new l();

    public static l e() {
        return instance;
    }

    public void a(String message) {
        Log.w("Crashlytics", message);
    }
}
