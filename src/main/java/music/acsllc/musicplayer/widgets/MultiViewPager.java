package music.acsllc.musicplayer.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose pages are narrower than the pager, so the neighbouring pages peek in at both
 * sides. Each side gives up PEEK_FRACTION of the width.
 */
public class MultiViewPager extends ViewPager {
    private static final float PEEK_FRACTION = 0.15f;

    public MultiViewPager(Context context) {
        super(context);
        init();
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClipToPadding(false);
        setClipChildren(false);
        setOffscreenPageLimit(2);
        setPageMargin(Math.round(8 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int side = Math.round(width * PEEK_FRACTION);
        if (getPaddingLeft() != side || getPaddingRight() != side) {
            setPadding(side, getPaddingTop(), side, getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
