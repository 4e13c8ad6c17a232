// Stands in for AppThemeEngine's ATEActivityThemeCustomizer (a.a_2): the activity's own theme style.
package com.afollestad.appthemeengine.a;

public interface a_2 {
    /** Style resource applied before the activity is created. */
    int b();
}
