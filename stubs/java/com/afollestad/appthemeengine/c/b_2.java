// Stands in for AppThemeEngine's obfuscated TintHelper (c.b_2): hands on to util.TintHelper.
package com.afollestad.appthemeengine.c;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.afollestad.appthemeengine.util.TintHelper;

public class b_2 {
    public static void a(View view, int color, boolean background) {
        TintHelper.setTint(view, color, background);
    }

    public static void a(View view, int color) {
        TintHelper.setTint(view, color);
    }

    public static Drawable a(Drawable drawable, int color) {
        return TintHelper.createTintedDrawable(drawable, color);
    }
}
