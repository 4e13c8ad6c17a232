// Stands in for the maker's ad placement name (the key its settings are stored under).
package com.obrobex.config.model;

public class AdPlacement {
    private final String key;

    public AdPlacement(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
