// Stands in for the maker's DensityUtils: hands on to DisplayUtils.
package com.obrobex.funnyad.effects;

import android.content.Context;

public class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }
}
