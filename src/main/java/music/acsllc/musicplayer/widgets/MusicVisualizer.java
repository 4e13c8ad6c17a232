/*
 * Draws three filled, bottom-aligned bars side by side, whose heights are fractions kept in a
 * shared array. A runnable refills the array, invalidates and posts itself again every FRAME_DELAY
 * ms; updateAnimation starts it only while the view is attached and shown, and stops it otherwise.
 * It runs on attach and on every visibility change, and detaching also removes the runnable.
 */
package music.acsllc.musicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * The "now playing" mark on a song row: three bars that jump to new random heights every 150 ms
 * while the view is shown.
 */
public class MusicVisualizer extends View {
    private static final int BAR_COUNT = 3;
    private static final long FRAME_DELAY = 150;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BAR_COUNT];

    private final Runnable animateBars = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BAR_COUNT; i++) {
                // Each fraction lies in [0.2, 1.0), so a bar never drops below a fifth of the
                // inner height.
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(animateBars);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // Removing first leaves at most one pending runnable, so repeated visibility changes do
        // not speed up the bars.
        removeCallbacks(animateBars);
        if (isAttachedToWindow() && isShown()) {
            post(animateBars);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and gaps share the width: three bars with a gap half a bar wide between them.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bars step 1.5 bar widths apart: at inner width 50, barWidth is 50 / 4 = 12.5, bars
            // start at 0, 18.75 and 37.5, and the last one ends at 50.
            float left = getPaddingLeft() + i * barWidth * 1.5f;
            canvas.drawRect(left, bottom - height * heights[i], left + barWidth, bottom, paint);
        }
    }
}
