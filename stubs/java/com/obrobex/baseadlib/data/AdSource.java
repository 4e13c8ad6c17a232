// Stands in for the maker's ad source entry (network type, "h"/"n"/"r" tag, params); the same class as a.c_2.
package com.obrobex.baseadlib.data;

import com.obrobex.baseadlib.a.c_2;

public class AdSource extends c_2 {
    public AdSource(String type, String tag, AdParams params) {
        super(type, tag, params);
    }
}
