// Stands in for the maker's InterstitialIds: the same three AdMob ids as SlotIds.
package com.obrobex.config.model;

public class InterstitialIds extends SlotIds {
    public InterstitialIds(String id, String hkId, String sgId) {
        super(id, hkId, sgId);
    }
}
