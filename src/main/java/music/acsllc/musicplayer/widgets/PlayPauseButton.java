/*
 * Holds one PlayPauseDrawable and registers itself as its callback, so the drawable's
 * invalidations redraw this view, then draws it inside the padding on each frame. setPlayed only
 * stores the flag; startAnimation reads it and asks the drawable to morph to pause or to play.
 */
package music.acsllc.musicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button that draws a PlayPauseDrawable. setPlayed only records the state; startAnimation then
 * morphs the icon to it: pause while played, play otherwise.
 */
public class PlayPauseButton extends View {
    private final PlayPauseDrawable drawable = new PlayPauseDrawable();
    private boolean played;

    public PlayPauseButton(Context context) {
        this(context, null);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The callback only reaches this view because verifyDrawable below accepts this drawable;
        // without it the morph frames would not redraw.
        drawable.setCallback(this);
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void setColor(int color) {
        drawable.setColor(color);
    }

    public void startAnimation() {
        if (played) {
            drawable.showPause(true);
        } else {
            drawable.showPlay(true);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are set on every draw, so they follow any size or padding change without a
        // separate hook.
        drawable.setBounds(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawable.draw(canvas);
    }
}
