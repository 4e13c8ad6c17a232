// Stands in for the maker's single ad unit id holder (VK native; the Fan and other VK ids are the same).
package com.obrobex.config.model;

public class VkNativeId {
    private final String id;

    public VkNativeId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
