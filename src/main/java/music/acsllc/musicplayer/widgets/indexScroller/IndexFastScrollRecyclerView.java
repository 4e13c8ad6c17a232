/*
 * Overlays a section index on a RecyclerView and turns touches on it into jumps. draw paints the
 * rows, then the bar labels and, during a drag, the bar background and a centred bubble.
 * onInterceptTouchEvent claims any press that lands on the bar. onTouchEvent then sets indexing,
 * maps each y to a section through scrollToSection, and clears the state on release or cancel. The
 * indexing flag and bubbleText are written by the touch path and read by draw, with invalidate
 * linking the two. Without a SectionIndexer adapter that has sections, the view acts as a plain
 * RecyclerView.
 */
package music.acsllc.musicplayer.widgets.indexScroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import music.acsllc.musicplayer.widgets.IndexScrollable;

/**
 * RecyclerView with an index bar along its right edge. The bar lists the sections of an adapter
 * that is a SectionIndexer (SectionIndexable); touching or dragging along it jumps to that section
 * and, for an IndexScrollable adapter, shows the row's section name in a bubble.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {
    /**
     * Gap between the bar and the list's right, top and bottom edges, in pixels; shared by every
     * list so the bar sits the same everywhere.
     */
    public static float indexBarMargin = 0;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    /**
     * Screen density, used to turn the dp sizes of the bar, text and bubble into pixels.
     */
    private final float density;
    /**
     * True from a press on the bar until the finger lifts or the gesture is cancelled; only while
     * it is set do moves scroll the list and the background and bubble show.
     */
    private boolean indexing;
    /**
     * Label for the bubble; null hides it, and it is reset when the drag ends.
     */
    private String bubbleText;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(0x33000000);
        textPaint.setColor(0xFF888888);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        bubblePaint.setColor(0xCC000000);
        bubbleTextPaint.setColor(0xFFFFFFFF);
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
        bubbleTextPaint.setTextSize(32 * density);
    }

    /**
     * Returns null both for adapters that are not a SectionIndexer and for empty section lists, so
     * callers need only one check.
     */
    private Object[] getSections() {
        Adapter adapter = getAdapter();
        if (!(adapter instanceof SectionIndexer)) {
            return null;
        }
        Object[] sections = ((SectionIndexer) adapter).getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private void updateBarRect() {
        // The bar is 20dp wide against the right edge, inset by indexBarMargin, and is recomputed
        // from the current size on every use so it follows layout changes. For example, at density
        // 3, width 1080 and margin 0, it spans x 1020 to 1080.
        float width = 20 * density;
        barRect.set(getWidth() - indexBarMargin - width, indexBarMargin,
                getWidth() - indexBarMargin, getHeight() - indexBarMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the bar and bubble sit on top of the rows.
        super.draw(canvas);
        Object[] sections = getSections();
        if (sections == null) {
            return;
        }
        updateBarRect();
        if (indexing) {
            canvas.drawRoundRect(barRect, barRect.width() / 2, barRect.width() / 2, barPaint);
        }
        // Each section gets an equal slice: a 1560 px bar with 26 sections gives 60 px slices, so
        // label i is centred at top + 60i + 30.
        float step = barRect.height() / sections.length;
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs vertically in each slice.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(),
                    barRect.top + step * i + step / 2 - textOffset, textPaint);
        }
        if (indexing && bubbleText != null && !bubbleText.isEmpty()) {
            float size = 72 * density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawRoundRect(new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2),
                    8 * density, 8 * density, bubblePaint);
            canvas.drawText(bubbleText, cx, cy - (bubbleTextPaint.descent() + bubbleTextPaint.ascent()) / 2, bubbleTextPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && getSections() != null) {
            updateBarRect();
            // Taking the down here keeps it from the rows; the rest of the gesture then goes to
            // onTouchEvent.
            if (barRect.contains(e.getX(), e.getY())) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Object[] sections = getSections();
        if (sections != null) {
            updateBarRect();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press outside the bar falls through to normal list scrolling.
                    if (!barRect.contains(e.getX(), e.getY())) {
                        break;
                    }
                    indexing = true;
                    scrollToSection(sections, e.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move that did not start on the bar is left to the list.
                    if (indexing) {
                        scrollToSection(sections, e.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending a drag clears the bubble and redraws, removing it and the bar
                    // background.
                    if (indexing) {
                        indexing = false;
                        bubbleText = null;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(e);
    }

    private void scrollToSection(Object[] sections, float y) {
        // Maps y linearly onto the bar: with top 0, height 1560 and 26 sections, y 700 gives 700 /
        // 1560 × 26 ≈ 11.7, truncated to section 11.
        int section = (int) ((y - barRect.top) / barRect.height() * sections.length);
        // A finger dragged above or below the bar gives an index outside 0 to length − 1, so
        // clamping keeps it on the first or last section.
        section = Math.max(0, Math.min(section, sections.length - 1));
        Adapter adapter = getAdapter();
        // The cast holds because sections is non-null only when getSections found a SectionIndexer
        // adapter.
        int position = ((SectionIndexer) adapter).getPositionForSection(section);
        // A negative position means the indexer has no row for the section, so the list and bubble
        // stay as they were.
        if (position < 0) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        // An offset of 0 puts the row at the top of the list, whereas scrollToPosition only brings
        // it into view somewhere.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        // The bar's label for the section is the fallback when the adapter is not IndexScrollable
        // or the position is past the last row.
        bubbleText = adapter instanceof IndexScrollable && position < adapter.getItemCount()
                ? ((IndexScrollable) adapter).getSectionName(position)
                : String.valueOf(sections[section]);
        invalidate();
    }
}
