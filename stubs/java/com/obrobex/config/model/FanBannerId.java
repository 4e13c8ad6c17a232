// Stands in for the maker's FanBannerId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class FanBannerId extends VkNativeId {
    public FanBannerId(String id) {
        super(id);
    }
}
