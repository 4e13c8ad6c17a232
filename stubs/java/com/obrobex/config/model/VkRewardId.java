// Stands in for the maker's VkRewardId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class VkRewardId extends VkNativeId {
    public VkRewardId(String id) {
        super(id);
    }
}
