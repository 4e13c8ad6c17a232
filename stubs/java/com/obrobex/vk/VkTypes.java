// Stands in for the maker's VK ads adapter type names (ads are not rebuilt).
package com.obrobex.vk;

public class VkTypes {
    public static final String banner = "vk_banner";
    public static final String card = "vk_card";
    public static final String interstitial = "vk_interstitial";
    public static final String rewardVideo = "vk_reward_video";
}
