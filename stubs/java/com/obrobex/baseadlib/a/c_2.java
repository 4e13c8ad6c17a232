// Stands in for the maker's obfuscated ad source entry (c_2), the element type the loaders take.
package com.obrobex.baseadlib.a;

import com.obrobex.baseadlib.data.AdParams;

public class c_2 {
    protected final String type;
    protected final String tag;
    protected final AdParams params;

    public c_2(String type, String tag, AdParams params) {
        this.type = type;
        this.tag = tag;
        this.params = params;
    }
}
