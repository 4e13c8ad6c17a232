// Stands in for the maker's obfuscated particle factory (a_2): one of the effect's drawables at a random point of the rect.
package com.obrobex.funnyad.effects.b;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import java.util.Random;

public class a_2 {
    private static final Random random = new Random();

    public static b_2 a(Context context, com.obrobex.funnyad.effects.a_2 effect, Rect rect) {
        int drawable = effect.drawables[random.nextInt(effect.drawables.length)];
        return new b_2(ContextCompat.getDrawable(context, drawable),
                rect.left + random.nextInt(Math.max(1, rect.width())),
                rect.top + random.nextInt(Math.max(1, rect.height())));
    }
}
