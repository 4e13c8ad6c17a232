// Stands in for the maker's obfuscated dp/screen helper (b_2): a(ctx, dp) = dpToPx, a(ctx) = screen width; hands on to DisplayUtils.
package com.obrobex.funnyad.effects;

import android.content.Context;

public class b_2 {
    public static int a(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int a(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }
}
