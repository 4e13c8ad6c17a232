// Stands in for AppThemeEngine's Util (c.c_2): colour helpers.
package com.afollestad.appthemeengine.c;

import android.graphics.Color;

public class c_2 {
    /** The colour with its alpha set to factor (0-1) of opaque. */
    public static int a(int color, float factor) {
        return Color.argb(Math.round(255 * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
