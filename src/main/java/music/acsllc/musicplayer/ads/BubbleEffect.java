/*
 * Passes a fixed static array of three bubble drawable resources, with the context, to the
 * superclass constructor.
 */
package music.acsllc.musicplayer.ads;

import android.content.Context;

import music.acsllc.musicplayer.R;

public class BubbleEffect extends com.obrobex.funnyad.effects.a_2 {

    private static final int[] BUBBLES = {R.drawable.bubble_1, R.drawable.bubble_2, R.drawable.bubble_3};

    public BubbleEffect(Context context) {
        super(context, BUBBLES);
    }
}
