/*
 * Connects PlaylistManageFragment to its inflated layout. The constructor looks up each required
 * view by id, stores it in the fragment's fields and sends clicks on the delete row to
 * onDeleteClicked through a debouncing listener. unbind undoes this once by nulling those fields
 * and removing the click listener; a second call throws IllegalStateException.
 */
package music.acsllc.musicplayer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PlaylistManageFragment_ViewBinding implements Unbinder {
    private PlaylistManageFragment target;

    /**
     * The delete row is kept here so unbind can remove its listener after the fragment's own field
     * has been nulled.
     */
    private View deleteClickView;

    public PlaylistManageFragment_ViewBinding(PlaylistManageFragment target, View source) {
        this.target = target;

        // Each lookup fails at bind time if the id is absent from the layout, naming the field in
        // the message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.playlist_recycler, "field 'recyclerView'", RecyclerView.class);
        target.bottomLayout = Utils.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
        target.deleteImageView = Utils.findRequiredViewAsType(source, R.id.delete_icon, "field 'deleteImageView'", ImageView.class);
        target.deleteTitleTextView = Utils.findRequiredViewAsType(source, R.id.delete_title, "field 'deleteTitleTextView'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.delete_layout, "field 'deleteView' and method 'onDeleteClicked'");
        target.deleteView = view;
        deleteClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDeleteClicked();
            }
        });
        target.separateLine = Utils.findRequiredView(source, R.id.seporator_line, "field 'separateLine'");
    }

    @Override
    public void unbind() {
        PlaylistManageFragment target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.bottomLayout = null;
        target.deleteImageView = null;
        target.deleteTitleTextView = null;
        target.deleteView = null;
        target.separateLine = null;

        deleteClickView.setOnClickListener(null);
        deleteClickView = null;
    }
}
