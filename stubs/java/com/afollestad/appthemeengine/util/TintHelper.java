// Stands in for AppThemeEngine's TintHelper: tints widgets, images and drawables with a colour.
package com.afollestad.appthemeengine.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class TintHelper {
    /**
     * With background true only the view's background is tinted. Otherwise the view's own part:
     * progress and thumb, the button of a check box or switch, the underline of an edit field,
     * the image of an image view, the text of any other text view.
     */
    public static void setTint(View view, int color, boolean background) {
        ColorStateList list = ColorStateList.valueOf(color);
        if (background || view instanceof EditText) {
            ViewCompat.setBackgroundTintList(view, list);
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            if (bar.getProgressDrawable() != null) createTintedDrawable(bar.getProgressDrawable(), color);
            if (bar.getIndeterminateDrawable() != null) createTintedDrawable(bar.getIndeterminateDrawable(), color);
            if (bar instanceof SeekBar && ((SeekBar) bar).getThumb() != null)
                createTintedDrawable(((SeekBar) bar).getThumb(), color);
        } else if (view instanceof CompoundButton) {
            CompoundButtonCompat.setButtonTintList((CompoundButton) view, list);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setTint(View view, int color) {
        setTint(view, color, false);
    }

    /** Tints the drawable itself (in place) and returns it. */
    public static Drawable createTintedDrawable(Drawable drawable, int color) {
        if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
