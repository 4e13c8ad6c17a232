package music.acsllc.musicplayer.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a vertical list. A drag starts when a row is touched on its handle view
 * (setDragHandleId); the row is lifted as a floating copy that follows the finger, the rows it
 * passes slide out of its way, and the list scrolls when the finger nears the top or bottom edge.
 * On release the listener hears the row's old and new adapter positions; moving the data is up to
 * it. Add the helper as item decoration, item touch listener and (getScrollListener) scroll
 * listener.
 */
public class ReorderTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    private static final float EDGE_FRACTION = 0.15f;
    private static final int MAX_SCROLL_STEP = 20;

    private final Paint floatingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int handleId = View.NO_ID;
    private OnItemMovedListener listener;

    private RecyclerView recyclerView;
    private boolean dragging;
    private int fromPosition = RecyclerView.NO_POSITION;
    private int toPosition = RecyclerView.NO_POSITION;
    private Bitmap floatingItem;
    private int floatingLeft;
    private int itemHeight;
    private float touchOffsetY;
    private float fingerY;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (!dragging || recyclerView == null) {
                return;
            }
            int step = scrollStep();
            if (step != 0) {
                recyclerView.scrollBy(0, step);
                recyclerView.postOnAnimation(this);
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dragging) {
                updateTarget(rv);
            }
        }
    };

    public ReorderTouchHelper() {
        floatingPaint.setAlpha(0xDD);
    }

    public void setDragHandleId(int handleId) {
        this.handleId = handleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.listener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !dragging) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && isOnHandle(rv, child, e)) {
                startDrag(rv, child, e.getY());
            }
        }
        return dragging;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!dragging) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = e.getY();
                updateTarget(rv);
                rv.removeCallbacks(autoScroll);
                rv.postOnAnimation(autoScroll);
                break;
            case MotionEvent.ACTION_UP:
                endDrag(rv, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(rv, false);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean isOnHandle(RecyclerView rv, View child, MotionEvent e) {
        View handle = child.findViewById(handleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        rv.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains((int) e.getX(), (int) e.getY());
    }

    private void startDrag(RecyclerView rv, View child, float y) {
        int position = rv.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || child.getWidth() == 0 || child.getHeight() == 0) {
            return;
        }
        recyclerView = rv;
        dragging = true;
        fromPosition = position;
        toPosition = position;
        itemHeight = child.getHeight();
        floatingLeft = child.getLeft();
        touchOffsetY = y - child.getTop();
        fingerY = y;
        floatingItem = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(floatingItem));
        updateChildren(rv);
    }

    private void endDrag(RecyclerView rv, boolean dropped) {
        rv.removeCallbacks(autoScroll);
        int from = fromPosition;
        int to = toPosition;
        dragging = false;
        fromPosition = RecyclerView.NO_POSITION;
        toPosition = RecyclerView.NO_POSITION;
        if (floatingItem != null) {
            floatingItem.recycle();
            floatingItem = null;
        }
        updateChildren(rv);
        // Rows recycled during the drag get their offsets reset when laid out again.
        rv.invalidateItemDecorations();
        if (dropped && listener != null) {
            listener.onItemMoved(from, to);
        }
    }

    // Speed grows the deeper the finger is in the top or bottom edge zone; 0 outside of it.
    private int scrollStep() {
        float edge = recyclerView.getHeight() * EDGE_FRACTION;
        if (edge <= 0) {
            return 0;
        }
        if (fingerY < edge) {
            return -Math.round(MAX_SCROLL_STEP * (edge - fingerY) / edge);
        }
        float bottomEdge = recyclerView.getHeight() - edge;
        if (fingerY > bottomEdge) {
            return Math.round(MAX_SCROLL_STEP * (fingerY - bottomEdge) / edge);
        }
        return 0;
    }

    /**
     * The target is the row whose laid-out bounds (without the slide offsets) hold the centre of
     * the floating copy; above the first or below the last visible row it is that row.
     */
    private void updateTarget(RecyclerView rv) {
        float center = fingerY - touchOffsetY + itemHeight / 2f;
        int target = toPosition;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            boolean first = i == 0 && center < child.getTop();
            boolean last = i == rv.getChildCount() - 1 && center > child.getBottom();
            if (first || last || (center >= child.getTop() && center <= child.getBottom())) {
                target = position;
                break;
            }
        }
        toPosition = target;
        updateChildren(rv);
    }

    private void updateChildren(RecyclerView rv) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            applyOffset(rv, rv.getChildAt(i));
        }
        rv.invalidate();
    }

    // The dragged row is hidden; rows between its old and new place slide by one row height.
    private void applyOffset(RecyclerView rv, View child) {
        int position = rv.getChildAdapterPosition(child);
        float translation = 0;
        float alpha = 1;
        if (dragging && position != RecyclerView.NO_POSITION) {
            if (position == fromPosition) {
                alpha = 0;
            } else if (fromPosition < toPosition && position > fromPosition && position <= toPosition) {
                translation = -itemHeight;
            } else if (fromPosition > toPosition && position >= toPosition && position < fromPosition) {
                translation = itemHeight;
            }
        }
        child.setTranslationY(translation);
        child.setAlpha(alpha);
    }

    /**
     * Rows bound while dragging (or recycled after it) get their offset here, before they show.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        applyOffset(parent, view);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dragging && floatingItem != null) {
            float top = Math.max(0, Math.min(fingerY - touchOffsetY, parent.getHeight() - itemHeight));
            c.drawBitmap(floatingItem, floatingLeft, top, floatingPaint);
        }
    }
}
