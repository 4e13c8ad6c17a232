/*
 * Looks up the six views of a playlist selection row by resource id and stores them in the
 * matching fields of a PlaylistSelectionListAdapter.ItemHolder. unbind later sets those fields
 * back to null. The constructor does every lookup at once, and unbind may be called at most once
 * for each binding.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PlaylistSelectionListAdapter$ItemHolder_ViewBinding implements Unbinder {
    private PlaylistSelectionListAdapter.ItemHolder target;

    public PlaylistSelectionListAdapter$ItemHolder_ViewBinding(PlaylistSelectionListAdapter.ItemHolder target, View source) {
        this.target = target;

        // Each findRequiredViewAsType call fails with an error that names the quoted field if the
        // id is missing from the row layout or points at a view of another class.
        target.playlistTitleTextView = Utils.findRequiredViewAsType(source, R.id.playlist_title, "field 'playlistTitleTextView'", TextView.class);
        target.songCountTextView = Utils.findRequiredViewAsType(source, R.id.song_count, "field 'songCountTextView'", TextView.class);
        target.playlistIconImageView = Utils.findRequiredViewAsType(source, R.id.playlist_icon, "field 'playlistIconImageView'", ImageView.class);
        target.selection = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selection'", ImageView.class);
        target.reorder = Utils.findRequiredViewAsType(source, R.id.reorder, "field 'reorder'", ImageView.class);
        target.playlistTypeIcon = Utils.findRequiredViewAsType(source, R.id.playlist_type_icon, "field 'playlistTypeIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        PlaylistSelectionListAdapter.ItemHolder target = this.target;
        // A second unbind call finds the target already cleared and throws. The check comes before
        // any field is nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.playlistTitleTextView = null;
        target.songCountTextView = null;
        target.playlistIconImageView = null;
        target.selection = null;
        target.reorder = null;
        target.playlistTypeIcon = null;
    }
}
