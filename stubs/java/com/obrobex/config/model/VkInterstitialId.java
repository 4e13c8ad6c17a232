// Stands in for the maker's VkInterstitialId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class VkInterstitialId extends VkNativeId {
    public VkInterstitialId(String id) {
        super(id);
    }
}
