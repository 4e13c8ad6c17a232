/*
 * Fills the five view fields of AlbumEditorActivity from a root view and wires the cover image's
 * click to chooseAlbumArtwork. unbind sets those fields to null and removes the click listener. A
 * second unbind throws, because the activity reference has already been cleared.
 */
package music.acsllc.musicplayer.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class AlbumEditorActivity_ViewBinding implements Unbinder {
    private AlbumEditorActivity activity;
    private View albumArtView;

    public AlbumEditorActivity_ViewBinding(AlbumEditorActivity activity, View rootView) {
        this.activity = activity;
        activity.toolbar = Utils.findRequiredViewAsType(rootView, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        activity.albumEditText = Utils.findRequiredViewAsType(rootView, R.id.new_album_name, "field 'albumEditText'", EditText.class);
        View view;
        // The cover view is kept in albumArtView so that unbind can remove its click listener.
        view = Utils.findRequiredView(rootView, R.id.album_art, "field 'albumArt' and method 'chooseAlbumArtwork'");
        activity.albumArt = Utils.castView(view, R.id.album_art, "field 'albumArt'", ImageView.class);
        albumArtView = view;
        // The debouncing listener drops rapid repeat taps, so a quick double tap opens only one
        // picker.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                activity.chooseAlbumArtwork();
            }
        });
        activity.albumArtBackground = Utils.findRequiredViewAsType(rootView, R.id.album_art_blurred, "field 'albumArtBackground'", ImageView.class);
        activity.titleView = Utils.findRequiredViewAsType(rootView, R.id.album_title, "field 'titleView'", TextView.class);
    }

    @Override
    public void unbind() {
        // activity also serves as the bound flag, and it is set to null before the fields are
        // cleared.
        AlbumEditorActivity target = activity;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        activity = null;

        target.toolbar = null;
        target.albumEditText = null;
        target.albumArt = null;
        target.albumArtBackground = null;
        target.titleView = null;

        albumArtView.setOnClickListener(null);
        albumArtView = null;
    }
}
