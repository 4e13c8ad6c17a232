// Stands in for the maker's FanCardId: a single unit id, the same as VkNativeId.
package com.obrobex.config.model;

public class FanCardId extends VkNativeId {
    public FanCardId(String id) {
        super(id);
    }
}
