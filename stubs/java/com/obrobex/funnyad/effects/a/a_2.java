// Stands in for the maker's obfuscated particle generator (a_2): the particles to start inside a rect.
package com.obrobex.funnyad.effects.a;

import android.graphics.Rect;

public interface a_2 {
    com.obrobex.funnyad.effects.b.b_2[] a(Rect rect);
}
