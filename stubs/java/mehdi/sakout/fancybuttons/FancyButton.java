// Stands in for FancyButtons' FancyButton: a text button with a rounded outline in a border colour.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the library, fancy-button XML attributes are ignored; the outline starts black, 4 dp
 * rounded.
 */
public class FancyButton extends TextView {
    private final GradientDrawable outline = new GradientDrawable();

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        outline.setCornerRadius(4 * density);
        outline.setStroke(Math.round(density), Color.BLACK);
        setBackground(outline);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setBorderColor(int color) {
        outline.setStroke(Math.round(getResources().getDisplayMetrics().density), color);
    }
}
