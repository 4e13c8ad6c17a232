// Stands in for AppThemeEngine's obfuscated Config (e_2): the same class as Config under its other name.
package com.afollestad.appthemeengine;

import android.content.Context;

public class e_2 extends Config {
    e_2(Context context, String key) {
        super(context, key);
    }
}
