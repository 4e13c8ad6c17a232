/*
 * Tints a floating action button with one color and a darker pressed shade.
 */
package music.acsllc.musicplayer.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;

public class FabUtils {

    /**
     * Fills the button with color; the pressed state is drawn a little darker.
     */
    public static void tint(FloatingActionButton fab, int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Cuts the HSV value (brightness) by 15%, e.g. 1.0 to 0.85, keeping hue, saturation and
        // alpha.
        hsv[2] *= 0.85f;
        int pressed = Color.HSVToColor(Color.alpha(color), hsv);
        // The empty state set matches every state, so it must come after the pressed entry.
        ColorStateList tint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressed, color});
        fab.setBackgroundTintList(tint);
        fab.setRippleColor(pressed);
    }
}
