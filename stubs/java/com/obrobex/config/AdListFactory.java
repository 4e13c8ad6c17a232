// Stands in for the maker's ad list factory: no remote config is read, so every placement keeps its sources in the given order.
package com.obrobex.config;

import com.obrobex.baseadlib.data.AdSource;

import java.util.ArrayList;

public class AdListFactory {
    public static ArrayList<AdSource> buildBannerList(String config, ArrayList<AdSource> sources) {
        return new ArrayList<>(sources);
    }

    public static ArrayList<AdSource> buildCardList(String config, ArrayList<AdSource> sources) {
        return buildBannerList(config, sources);
    }

    public static ArrayList<AdSource> buildInterstitialList(String config, ArrayList<AdSource> sources) {
        return buildBannerList(config, sources);
    }

    public static ArrayList<AdSource> buildRewardList(String config, ArrayList<AdSource> sources) {
        return buildBannerList(config, sources);
    }
}
