// Stands in for the maker's AdMob unit ids of one slot: the main id plus the hk and sg region ids.
package com.obrobex.config.model;

public class SlotIds {
    private final String id;
    private final String hkId;
    private final String sgId;

    public SlotIds(String id, String hkId, String sgId) {
        this.id = id;
        this.hkId = hkId;
        this.sgId = sgId;
    }

    public String getId() {
        return id;
    }

    public String getHkId() {
        return hkId;
    }

    public String getSgId() {
        return sgId;
    }
}
