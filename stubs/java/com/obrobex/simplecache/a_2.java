// Stands in for the maker's obfuscated SharedPreferences cache (a_2): the same as SimpleCache.
package com.obrobex.simplecache;

import android.content.SharedPreferences;

public class a_2 extends SimpleCache {
    public a_2(SharedPreferences prefs) {
        super(prefs);
    }
}
