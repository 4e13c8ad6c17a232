// Stands in for the maker's obfuscated AdMob initializer (a_2): hands on to AdmobInitializer.
package com.obrobex.admob;

import android.app.Activity;

public class a_2 {
    public static void a(Activity activity) {
        AdmobInitializer.init(activity);
    }
}
