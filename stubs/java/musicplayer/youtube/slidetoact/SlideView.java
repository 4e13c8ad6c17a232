// Stands in for the maker's slide-to-act view: a track with a thumb the user drags to the end; let
// go there, the finish listener is called and the thumb stays at the end until reset().
package musicplayer.youtube.slidetoact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideView extends View {
    public interface OnFinishListener {
        void onFinish();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnFinishListener listener;
    private float offset, grabX;
    private boolean finished;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33FFFFFF);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /** Puts the thumb back at the start. */
    public void reset() {
        offset = 0f;
        finished = false;
        invalidate();
    }

    private float maxOffset() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, trackPaint);
        canvas.drawCircle(r + offset, r, r * 0.85f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                if (finished || event.getX() > offset + getHeight()) return false;
                grabX = event.getX() - offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(maxOffset(), event.getX() - grabX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (maxOffset() > 0 && offset >= maxOffset() * 0.9f) {
                    offset = maxOffset();
                    finished = true;
                    invalidate();
                    if (listener != null) listener.onFinish();
                } else {
                    reset();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
