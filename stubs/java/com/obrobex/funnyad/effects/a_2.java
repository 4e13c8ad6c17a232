// Stands in for the maker's obfuscated particle effect (a_2): the drawables its particles are drawn with.
package com.obrobex.funnyad.effects;

import android.content.Context;

public class a_2 {
    public final Context context;
    public final int[] drawables;

    public a_2(Context context, int[] drawables) {
        this.context = context;
        this.drawables = drawables;
    }
}
