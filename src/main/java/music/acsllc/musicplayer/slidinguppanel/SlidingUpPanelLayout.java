/*
 * Lays out two children and lets ViewDragHelper move the second one over the first. slideOffset,
 * from 0 collapsed to 1 expanded, is the shared state: onLayout places the panel from it through
 * topForOffset, drags recompute it in onViewPositionChanged, and smoothSlideTo animates toward a
 * target value. A drag starts only when the touch begins on the panel. Settling advances frame by
 * frame in computeScroll, and when the helper goes idle, dispatchState reports the end state.
 * Before the first layout, a slide jumps to its target by storing the offset.
 */
package music.acsllc.musicplayer.slidinguppanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the main content first, then the panel. The panel shows panelHeight pixels at the
 * bottom while collapsed and slides up over the content to fill the layout. A drag moves it, and a
 * tap on a part of the collapsed panel that takes no clicks expands it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * a(View, float) reports every move (0 collapsed, 1 expanded); a(View) collapsed and b(View)
     * expanded report the state the panel settles in. This layout has no anchored or hidden state,
     * so c(View) and d(View) are not called.
     */
    public interface b_2 {
        void a(View panel, float slideOffset);

        void a(View panel);

        void b(View panel);

        void c(View panel);

        void d(View panel);
    }

    /**
     * Moves the panel; each settle needs computeScroll to keep calling continueSettling.
     */
    private final ViewDragHelper dragHelper;
    /**
     * Largest finger travel, in pixels, that still counts as a tap on release.
     */
    private final int touchSlop;
    private b_2 panelSlideListener;
    /**
     * 68dp of panel stays visible when collapsed; at density 3 that is 204px.
     */
    private final int panelHeight;
    private View mainView;
    private View slideableView;
    /**
     * Kept across layouts, so a relayout puts the panel back where it was.
     */
    private float slideOffset;
    private int slideRange;
    /**
     * True until the first onLayout after attaching; while true, a slide jumps instead of
     * animating.
     */
    private boolean firstLayout = true;
    private float downX, downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68,
                getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A sensitivity of 0.5 makes the helper's touch slop twice the system value.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
    }

    public void setPanelSlideListener(b_2 listener) {
        panelSlideListener = listener;
    }

    public boolean isPanelExpanded() {
        // An exact match holds after a settle to the top, because the offset is then slideRange /
        // slideRange = 1; a partly open panel gives false.
        return slideOffset == 1f;
    }

    public void expandPanel() {
        smoothSlideTo(1f);
    }

    public void collapsePanel() {
        smoothSlideTo(0f);
    }

    private void smoothSlideTo(float offset) {
        if (slideableView == null) return;
        // Without a layout the helper has no positions to animate from, so the offset is stored,
        // onLayout places the panel, and the end state is reported at once.
        if (firstLayout || !isLaidOut()) {
            slideOffset = offset;
            requestLayout();
            dispatchState();
            return;
        }
        // smoothSlideViewTo returns false when the panel is already in place, and then nothing is
        // reported; otherwise the invalidate starts the computeScroll frames.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), topForOffset(offset))) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private int collapsedTop() {
        // Example: a height of 2000px, no padding and a 204px panel give a collapsed top of 1796.
        return getMeasuredHeight() - getPaddingBottom() - panelHeight;
    }

    private int topForOffset(float offset) {
        // The product is subtracted because expanding moves the panel up: with a 1796px range,
        // offset 1 gives 0 and offset 0.5 gives 898.
        return collapsedTop() - (int) (offset * slideRange);
    }

    private void dispatchState() {
        if (panelSlideListener == null || slideableView == null) return;
        // Offsets strictly between 0 and 1 report nothing.
        if (slideOffset >= 1f) {
            panelSlideListener.b(slideableView);
        } else if (slideOffset <= 0f) {
            panelSlideListener.a(slideableView);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fails during inflation, so measure and layout can rely on both children being present.
        if (getChildCount() != 2) {
            throw new IllegalStateException("SlidingUpPanelLayout needs the content and the panel as its two children");
        }
        mainView = getChildAt(0);
        slideableView = getChildAt(1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After re-attaching, slides jump again until a layout has run.
        firstLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec mode is ignored, and the spec sizes are used as they are.
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // The content ends where the collapsed panel begins, so the mini-player covers nothing.
        mainView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - panelHeight), MeasureSpec.EXACTLY));
        slideableView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        // A 2000px inner height and a 204px panel give a range of 1796px; a panel shorter than
        // 68dp gives 0 and cannot slide.
        slideRange = Math.max(0, slideableView.getMeasuredHeight() - panelHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        mainView.layout(left, top, left + mainView.getMeasuredWidth(), top + mainView.getMeasuredHeight());
        int panelTop = topForOffset(slideOffset);
        slideableView.layout(left, panelTop, left + slideableView.getMeasuredWidth(),
                panelTop + slideableView.getMeasuredHeight());
        // The first layout reports the starting offset once, through the listener's offset
        // callback.
        if (firstLayout) {
            firstLayout = false;
            if (panelSlideListener != null) {
                panelSlideListener.a(slideableView, slideOffset);
            }
        }
    }

    private boolean isUnderPanel(float x, float y) {
        return slideableView != null
                && y >= slideableView.getTop() && y < slideableView.getBottom()
                && x >= slideableView.getLeft() && x < slideableView.getRight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            dragHelper.cancel();
            return false;
        }
        // A gesture that starts outside the panel goes to the content, and the helper drops any
        // earlier state.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isUnderPanel(ev.getX(), ev.getY())) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isUnderPanel(ev.getX(), ev.getY())) {
                    return false;
                }
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap that no child took expands the collapsed panel.
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Example: with a touch slop of 24px, moves of 10px and 15px give 100 + 225 = 325,
                // under 576, so this counts as a tap.
                if (dx * dx + dy * dy < touchSlop * touchSlop && slideOffset == 0f
                        && isUnderPanel(ev.getX(), ev.getY())) {
                    // The helper is stopped first, so that its release handling does not settle
                    // the panel back.
                    dragHelper.abort();
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    expandPanel();
                    return true;
                }
                break;
        }
        // Down events reach the helper as well, which gives it the starting point of a drag.
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == slideableView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int collapsedTop = collapsedTop();
            // Limits the top to the range from collapsedTop - slideRange to collapsedTop, which is
            // 0 to 1796 in the example above.
            return Math.min(Math.max(top, collapsedTop - slideRange), collapsedTop);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Turns the top back into an offset: a top of 898 gives (1796 - 898) / 1796 = 0.5. A
            // zero range stays at 0, which avoids a division by zero.
            slideOffset = slideRange == 0 ? 0f : (float) (collapsedTop() - top) / slideRange;
            if (panelSlideListener != null) {
                panelSlideListener.a(changedView, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // An upward fling, or a release past half way, ends expanded.
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topForOffset(expand ? 1f : 0f));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                // Reports collapsed or expanded after both finger drags and animated slides.
                dispatchState();
            }
        }
    }
}
