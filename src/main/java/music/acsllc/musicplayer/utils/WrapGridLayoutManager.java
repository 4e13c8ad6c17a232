/*
 * A grid layout manager that logs and swallows any IndexOutOfBoundsException thrown while laying
 * out children, so an adapter out of step with its notify calls does not crash the list.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * GridLayoutManager with the same guard as WrapLinearLayoutManager.
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapGridLayoutManager", "Inconsistent adapter data during layout", e);
        }
    }

    /**
     * With this false, RecyclerView skips the extra pre-layout pass it runs for predictive change
     * animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
