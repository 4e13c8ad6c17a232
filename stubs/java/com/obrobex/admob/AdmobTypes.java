// Stands in for the maker's AdMob adapter type names (ads are not rebuilt).
package com.obrobex.admob;

public class AdmobTypes {
    public static final String banner = "admob_banner";
    public static final String commonBanner = "admob_common_banner";
    public static final String card = "admob_card";
    public static final String interstitial = "admob_interstitial";
    public static final String rewardVideo = "admob_reward_video";
}
