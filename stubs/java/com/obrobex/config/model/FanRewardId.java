// Stands in for the maker's FanRewardId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class FanRewardId extends VkNativeId {
    public FanRewardId(String id) {
        super(id);
    }
}
