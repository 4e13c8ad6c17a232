// Stands in for the maker's FanInterstitialId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class FanInterstitialId extends VkNativeId {
    public FanInterstitialId(String id) {
        super(id);
    }
}
