/*
 * Binds the views of one playlist row to the fields of a PlaylistAdapter.ItemHolder, then clears
 * them again. The constructor finds the title, artist text, cover, popup button, ad container,
 * header container and type icon by id, failing at once if any is missing or has the wrong type.
 * unbind nulls those fields and can succeed only once per binding object.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PlaylistAdapter$ItemHolder_ViewBinding implements Unbinder {
    private PlaylistAdapter.ItemHolder target;

    public PlaylistAdapter$ItemHolder_ViewBinding(PlaylistAdapter.ItemHolder target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.album_title, "field 'title'", TextView.class);
        target.artist = Utils.findRequiredViewAsType(source, R.id.album_artist, "field 'artist'", TextView.class);
        target.albumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'albumArt'", ImageView.class);
        target.popupMenu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'popupMenu'", ImageView.class);
        // adWrapper and headerLayout must be LinearLayouts in the row layout, or the type check in
        // findRequiredViewAsType fails.
        target.adWrapper = Utils.findRequiredViewAsType(source, R.id.ad_layout, "field 'adWrapper'", LinearLayout.class);
        target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
        target.playlistTypeIcon = Utils.findRequiredViewAsType(source, R.id.playlist_type_icon, "field 'playlistTypeIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        PlaylistAdapter.ItemHolder target = this.target;
        // After the first unbind, target is null, so a second call throws rather than clearing
        // twice.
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
