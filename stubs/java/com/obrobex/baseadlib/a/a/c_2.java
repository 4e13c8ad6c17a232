// Stands in for the maker's obfuscated card ad loader (c_2): the same as the banner loader a_2.
package com.obrobex.baseadlib.a.a;

import android.app.Activity;

import com.obrobex.baseadlib.a.d_2;

public class c_2 extends a_2 {
    public c_2(Activity activity, d_2 request) {
        super(activity, request);
    }
}
