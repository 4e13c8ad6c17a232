/*
 * Draws a play/pause icon as two four-corner paths whose corners are linearly interpolated by a
 * progress value from 0 to 1. showPlay and showPause both go through animateTo, which cancels any
 * running animator and then either jumps to the target or animates from the current progress. Each
 * progress change calls invalidateSelf; the host then redraws, and draw rebuilds both paths from
 * the current bounds and progress.
 */
package music.acsllc.musicplayer.widgets;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

/**
 * Play triangle that morphs into the two pause bars. The triangle is drawn as two halves; each half
 * moves its four corners to those of one bar, so progress 0 is "play" and 1 is "pause".
 */
public class PlayPauseDrawable extends Drawable {
    /**
     * Morph length in milliseconds.
     */
    private static final long DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path leftPath = new Path();
    private final Path rightPath = new Path();
    private final int intrinsicSize;
    private float progress;
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // No Context is passed, so system display metrics set the 24 dp intrinsic size, e.g. 72 px
        // at density 3.
        intrinsicSize = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
    }

    public void showPause(boolean animate) {
        animateTo(1f, animate);
    }

    public void showPlay(boolean animate) {
        animateTo(0f, animate);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    private void animateTo(float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        // Starting from the current progress means a reversal mid-morph goes back from where the
        // icon is, with no jump; a morph from 0.6 to 0 still takes the full DURATION.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The icon takes the middle half of the bounds.
        float size = Math.min(bounds.width(), bounds.height()) / 2f;
        // left and top mark the icon's top-left corner; setQuad adds them to each relative corner.
        float left = bounds.exactCenterX() - size / 2f;
        float top = bounds.exactCenterY() - size / 2f;
        // Two bars a third wide leave a third as the gap: at size 48 they cover x 0 to 16 and 32
        // to 48.
        float bar = size / 3f;
        float p = progress;

        // Left half: triangle (0,0) (1/2,1/4) (1/2,3/4) (0,1) -> bar (0,0) (bar,0) (bar,1) (0,1).
        setQuad(leftPath, left, top, size,
                0, 0,
                lerp(size / 2f, bar, p), lerp(size / 4f, 0, p),
                lerp(size / 2f, bar, p), lerp(size * 3f / 4f, size, p),
                0, size);
        // Right half: (1/2,1/4) (1,1/2) (1,1/2) (1/2,3/4) -> bar (1-bar,0) (1,0) (1,1) (1-bar,1).
        setQuad(rightPath, left, top, size,
                lerp(size / 2f, size - bar, p), lerp(size / 4f, 0, p),
                size, lerp(size / 2f, 0, p),
                size, lerp(size / 2f, size, p),
                lerp(size / 2f, size - bar, p), lerp(size * 3f / 4f, size, p));
        // At progress 0 both halves meet along x = size / 2 and form one triangle; as progress
        // rises they pull apart into the two bars.
        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);
    }

    private static void setQuad(Path path, float left, float top, float size,
                                float x1, float y1, float x2, float y2,
                                float x3, float y3, float x4, float y4) {
        path.reset();
        path.moveTo(left + x1, top + y1);
        path.lineTo(left + x2, top + y2);
        path.lineTo(left + x3, top + y3);
        path.lineTo(left + x4, top + y4);
        path.close();
    }

    private static float lerp(float from, float to, float fraction) {
        // At fraction 0 it returns from and at 1 it returns to; from 24 to 16 at 0.5 gives 20.
        return from + (to - from) * fraction;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the shape is painted and the rest of the bounds stays transparent, so the drawable
        // is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
