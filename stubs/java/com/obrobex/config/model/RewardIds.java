// Stands in for the maker's RewardIds: the same three AdMob ids as SlotIds.
package com.obrobex.config.model;

public class RewardIds extends SlotIds {
    public RewardIds(String id, String hkId, String sgId) {
        super(id, hkId, sgId);
    }
}
