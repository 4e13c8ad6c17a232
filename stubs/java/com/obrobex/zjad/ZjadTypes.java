// Stands in for the maker's own (zjad) ad adapter type names (ads are not rebuilt).
package com.obrobex.zjad;

public class ZjadTypes {
    public static final String banner = "zjad_banner";
    public static final String card = "zjad_card";
}
