// Stands in for the maker's ScreenUtils: hands on to DisplayUtils.
package com.obrobex.funnyad.effects;

import android.content.Context;

public class ScreenUtils {
    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int getScreenHeight(Context context) {
        return DisplayUtils.getScreenHeight(context);
    }
}
