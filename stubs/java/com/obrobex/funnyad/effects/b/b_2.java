// Stands in for the maker's obfuscated particle (b_2): a drawable and its position.
package com.obrobex.funnyad.effects.b;

import android.graphics.drawable.Drawable;

public class b_2 {
    public final Drawable drawable;
    public float x;
    public float y;

    public b_2(Drawable drawable, float x, float y) {
        this.drawable = drawable;
        this.x = x;
        this.y = y;
    }
}
