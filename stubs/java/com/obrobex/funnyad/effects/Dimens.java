// Stands in for the maker's Dimens: hands on to DisplayUtils.
package com.obrobex.funnyad.effects;

import android.content.Context;

public class Dimens {
    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }
}
