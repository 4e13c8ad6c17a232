/*
 * Finds the four views of a HiddenDirectoryAdapter row by id (song count, name, image and action
 * text), stores them in the holder, and nulls them on unbind. Construction fails if any view is
 * missing or has another type. A second unbind throws IllegalStateException because target is
 * already cleared.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class HiddenDirectoryAdapter$ItemHolder_ViewBinding implements Unbinder {
    private HiddenDirectoryAdapter.ItemHolder target;

    /**
     * source is the inflated row view that the holder's constructor passes to ButterKnife.bind.
     */
    public HiddenDirectoryAdapter$ItemHolder_ViewBinding(HiddenDirectoryAdapter.ItemHolder target, View source) {
        this.target = target;

        target.songCount = Utils.findRequiredViewAsType(source, R.id.directory_song_count, "field 'songCount'", TextView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.directory_name, "field 'name'", TextView.class);
        target.directoryImage = Utils.findRequiredViewAsType(source, R.id.directoryImage, "field 'directoryImage'", ImageView.class);
        target.actionView = Utils.findRequiredViewAsType(source, R.id.action_view, "field 'actionView'", TextView.class);
    }

    @Override
    public void unbind() {
        HiddenDirectoryAdapter.ItemHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.songCount = null;
        target.name = null;
        target.directoryImage = null;
        target.actionView = null;
    }
}
