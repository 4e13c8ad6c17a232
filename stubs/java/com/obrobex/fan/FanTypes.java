// Stands in for the maker's Facebook Audience Network adapter type names (ads are not rebuilt).
package com.obrobex.fan;

public class FanTypes {
    public static final String banner = "fan_banner";
    public static final String card = "fan_card";
    public static final String interstitial = "fan_interstitial";
    public static final String rewardVideo = "fan_reward_video";
}
