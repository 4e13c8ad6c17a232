// Stands in for the maker's obfuscated banner ad loader (a_2): ads are not rebuilt, so it never loads one and never calls back.
package com.obrobex.baseadlib.a.a;

import android.app.Activity;

import com.obrobex.baseadlib.a.d_2;

public class a_2 {
    private d_2 request;

    public a_2(Activity activity, d_2 request) {
        this.request = request;
    }

    public void a(Activity activity) {
        request = null;
    }
}
