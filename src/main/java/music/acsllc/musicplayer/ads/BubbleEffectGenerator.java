/*
 * Implements the interface's a(Rect) by building a new array of eight items on every call. Each
 * item comes from b.a_2.a called with the same rect and with the context and effect fixed at
 * construction.
 */
package music.acsllc.musicplayer.ads;

import android.content.Context;
import android.graphics.Rect;

public class BubbleEffectGenerator implements com.obrobex.funnyad.effects.a.a_2 {

    private com.obrobex.funnyad.effects.a_2 effect;

    private Context context;

    public BubbleEffectGenerator(Context context, com.obrobex.funnyad.effects.a_2 effect) {
        this.effect = effect;
        this.context = context;
    }

    @Override
    public com.obrobex.funnyad.effects.b.b_2[] a(Rect rect) {
        com.obrobex.funnyad.effects.b.b_2[] effects = new com.obrobex.funnyad.effects.b.b_2[8];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = com.obrobex.funnyad.effects.b.a_2.a(context, effect, rect);
        }

        return effects;
    }
}
