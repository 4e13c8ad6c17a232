// Stands in for the maker's ProviderIds: the same three AdMob ids as SlotIds.
package com.obrobex.config.model;

public class ProviderIds extends SlotIds {
    public ProviderIds(String id, String hkId, String sgId) {
        super(id, hkId, sgId);
    }
}
