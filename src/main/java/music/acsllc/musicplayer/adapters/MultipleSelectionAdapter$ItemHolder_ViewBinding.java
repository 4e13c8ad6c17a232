/*
 * Binds the views of one song-selection row to the fields of a
 * MultipleSelectionAdapter.ItemHolder, then clears them again. The constructor looks up each view
 * in the source view by id and fails at once if any is missing or has the wrong type. unbind nulls
 * the same fields so the holder no longer references the row's views.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class MultipleSelectionAdapter$ItemHolder_ViewBinding implements Unbinder {
    private MultipleSelectionAdapter.ItemHolder target;

    public MultipleSelectionAdapter$ItemHolder_ViewBinding(MultipleSelectionAdapter.ItemHolder target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
        target.artist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'artist'", TextView.class);
        target.albumArt = Utils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", ImageView.class);
        target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
        target.selection = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selection'", ImageView.class);
        target.songLayout = Utils.findRequiredView(source, R.id.song_layout, "field 'songLayout'");
    }

    @Override
    public void unbind() {
        MultipleSelectionAdapter.ItemHolder target = this.target;
        // The null check makes unbind one-shot: after the first call target is null, so a second
        // call throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.artist = null;
        target.albumArt = null;
        target.bitRate = null;
        target.selection = null;
        target.songLayout = null;
    }
}
