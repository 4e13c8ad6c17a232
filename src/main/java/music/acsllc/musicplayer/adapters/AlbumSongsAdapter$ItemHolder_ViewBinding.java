/*
 * Looks up the seven child views of an AlbumSongsAdapter row by id, stores them in the holder's
 * fields, and nulls them all when unbound.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.MusicVisualizer;

public class AlbumSongsAdapter$ItemHolder_ViewBinding implements Unbinder {
    private AlbumSongsAdapter.ItemHolder target;

    /**
     * Each lookup searches the given row view. A missing id or a view of another type makes
     * construction fail with the field named in the message, so the row layout must contain all
     * seven views with these exact types.
     */
    public AlbumSongsAdapter$ItemHolder_ViewBinding(AlbumSongsAdapter.ItemHolder target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
        target.duration = Utils.findRequiredViewAsType(source, R.id.song_duration, "field 'duration'", TextView.class);
        target.trackNumber = Utils.findRequiredViewAsType(source, R.id.trackNumber, "field 'trackNumber'", TextView.class);
        target.menu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'menu'", ImageView.class);
        target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
        target.visualizer = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'visualizer'", MusicVisualizer.class);
        target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AlbumSongsAdapter.ItemHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.title = null;
        target.duration = null;
        target.trackNumber = null;
        target.menu = null;
        target.bitRate = null;
        target.visualizer = null;
        target.headerLayout = null;
    }
}
