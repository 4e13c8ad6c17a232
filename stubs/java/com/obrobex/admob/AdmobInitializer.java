// Stands in for the maker's AdMob initializer: the ad SDK is not rebuilt, so init does nothing.
package com.obrobex.admob;

import android.app.Activity;

public class AdmobInitializer {
    public static void init(Activity activity) {
    }
}
