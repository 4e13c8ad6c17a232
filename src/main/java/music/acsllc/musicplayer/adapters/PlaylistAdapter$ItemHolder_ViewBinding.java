package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.c_2;

import music.acsllc.musicplayer.R;

public class PlaylistAdapter$ItemHolder_ViewBinding implements Unbinder {
    private PlaylistAdapter.ItemHolder target;

    /**
     * Binds each annotated view by id onto the holder. A missing view or wrong type is reported
     * with the field name. Every field here is looked up with a required type.
     */
    public PlaylistAdapter$ItemHolder_ViewBinding(PlaylistAdapter.ItemHolder target, View source) {
        this.target = target;

        target.title = c_2.b(source, R.id.album_title, "field 'title'", TextView.class);
        target.artist = c_2.b(source, R.id.album_artist, "field 'artist'", TextView.class);
        target.albumArt = c_2.b(source, R.id.album_art, "field 'albumArt'", ImageView.class);
        target.popupMenu = c_2.b(source, R.id.popup_menu, "field 'popupMenu'", ImageView.class);
        target.adWrapper = c_2.b(source, R.id.ad_layout, "field 'adWrapper'", LinearLayout.class);
        target.headerLayout = c_2.b(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
        target.playlistTypeIcon = c_2.b(source, R.id.playlist_type_icon, "field 'playlistTypeIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        PlaylistAdapter.ItemHolder target = this.target;
        // After the first unbind the target is null, so calling it again throws. The fields are
        // cleared so the holder no longer keeps the views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.artist = null;
        target.albumArt = null;
        target.popupMenu = null;
        target.adWrapper = null;
        target.headerLayout = null;
        target.playlistTypeIcon = null;
    }
}
