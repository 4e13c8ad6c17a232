/*
 * Sweeps a narrow light band across the text by setting a LinearGradient as the paint shader and
 * moving it with a ValueAnimator. startHighlight builds the gradient and the animator; the update
 * listener stores the animated offset and invalidates, and onDraw applies that offset through the
 * shader's local matrix before the text is drawn. A finished sweep, stopHighlight and detaching
 * from the window all go through clearHighlight, which removes the shader so the text draws in its
 * plain colour again. Starting a sweep first stops any running one, so only one runs at a time.
 */
package music.acsllc.musicplayer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * Text with a light band that sweeps across it once per startHighlight, like a "slide to unlock"
 * prompt. When a sweep runs to its end the listener hears onSlideFinished; stopHighlight ends it
 * quietly.
 */
public class HighLightTextView extends AppCompatTextView {
    /**
     * Milliseconds for one pass, from fully off one side to fully off the other.
     */
    private static final long SWEEP_DURATION = 1600;

    public enum Direction {
        LEFT, RIGHT
    }

    public interface SlideListener {
        void onSlideFinished();
    }

    private final Matrix shaderMatrix = new Matrix();
    private LinearGradient gradient;
    private ValueAnimator animator;
    private float offset;

    public HighLightTextView(Context context) {
        super(context);
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startHighlight(Direction direction, SlideListener listener) {
        // The earlier sweep's cancel flag keeps it from calling its listener once it is stopped
        // here.
        stopHighlight();
        int width = getWidth();
        if (width == 0) {
            // Not laid out yet: try again once it is.
            post(() -> startHighlight(direction, listener));
            return;
        }
        int baseColor = getCurrentTextColor();
        // The band is a third of the width: at width 300 the gradient spans 0 to 100 px, with the
        // base colour at both ends and white in the middle; CLAMP paints everything outside it in
        // the base colour, so the rest of the text looks unchanged.
        gradient = new LinearGradient(0, 0, width / 3f, 0,
                new int[]{baseColor, 0xFFFFFFFF, baseColor}, new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        getPaint().setShader(gradient);
        // For RIGHT at width 300 the band's left edge moves from -100 to 300, so it enters fully
        // hidden on the left and leaves fully hidden on the right; LEFT runs the same path
        // backwards.
        float start = direction == Direction.RIGHT ? -width / 3f : width;
        float end = direction == Direction.RIGHT ? width : -width / 3f;
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(SWEEP_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per sweep, because cancel() is followed by onAnimationEnd on the same
            // animator and only an uncancelled end may notify.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                clearHighlight();
                if (listener != null) {
                    listener.onSlideFinished();
                }
            }
        });
        animator.start();
    }

    public void stopHighlight() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        clearHighlight();
    }

    private void clearHighlight() {
        gradient = null;
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopHighlight();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null) {
            shaderMatrix.setTranslate(offset, 0);
            gradient.setLocalMatrix(shaderMatrix);
        }
        super.onDraw(canvas);
    }
}
