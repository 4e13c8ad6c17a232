/*
 * Looks up the fragment's recycler view and toolbar by id, throwing if either is missing or of the
 * wrong type. unbind nulls both fields and throws if it is called a second time.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class TopChartsFragment_ViewBinding implements Unbinder {
    private TopChartsFragment target;

    public TopChartsFragment_ViewBinding(TopChartsFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        TopChartsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so any repeated unbind fails the check above.
        this.target = null;

        target.recyclerView = null;
        target.toolbar = null;
    }
}
