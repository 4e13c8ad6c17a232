// Stands in for the maker's remote ad settings: no remote config is fetched, so every setting is empty.
package com.obrobex.baseadlib.util;

import android.content.Context;

public class AdSettings {
    public static int getPublisherType(Context context) {
        return 0;
    }

    public static String getNoClickArea(Context context, String placement) {
        return "";
    }

    public static String getBannerConfig(Context context, String placement) {
        return "";
    }

    public static String getCardConfig(Context context, String placement) {
        return "";
    }

    public static String getInterstitialConfig(Context context, String placement) {
        return "";
    }

    public static String getRewardConfig(Context context, String placement) {
        return "";
    }
}
