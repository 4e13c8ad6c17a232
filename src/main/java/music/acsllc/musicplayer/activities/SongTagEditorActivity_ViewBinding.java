/*
 * Wires the song tag editor screen's views into its fields and sends album art taps to its artwork
 * chooser, then undoes both on unbind. The constructor looks up every view under the given root
 * and fails at once when one is missing or of the wrong type. unbind may run only once, and
 * afterwards every view field of the activity is null.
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

/**
 * View binder class for {@link SongTagEditorActivity}
 * <p>
 * Binds all of the views etc to directly interact with from the XML for the song tagging activity
 */
public class SongTagEditorActivity_ViewBinding implements Unbinder {
    /**
     * Each lookup carries text naming the field, so a missing or mistyped view reports which
     * binding failed.
     */
    public SongTagEditorActivity_ViewBinding(final SongTagEditorActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.artistEditText = Utils.findRequiredViewAsType(source, R.id.new_artist_name, "field 'artistEditText'", EditText.class);
        target.albumEditText = Utils.findRequiredViewAsType(source, R.id.new_album_name, "field 'albumEditText'", EditText.class);
        target.titleEditText = Utils.findRequiredViewAsType(source, R.id.new_track_name, "field 'titleEditText'", EditText.class);
        target.genreEditText = Utils.findRequiredViewAsType(source, R.id.new_genre_name, "field 'genreEditText'", EditText.class);
        // The album art view is fetched untyped first because the same view is both stored as an
        // ImageView and given a listener. The cast then checks its type.
        view = Utils.findRequiredView(source, R.id.album_art, "field 'albumArt' and method 'chooseAlbumArtwork'");
        target.albumArt = Utils.castView(view, R.id.album_art, "field 'albumArt'", ImageView.class);
        // Kept here so unbind can detach the listener even after the activity's field has been
        // cleared.
        albumArtView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.chooseAlbumArtwork();
            }
        });
        target.albumArtBackground = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'albumArtBackground'", ImageView.class);
        // The list order is track, album, artist, genre, so index 0 is the track title view.
        target.titleViews = Utils.listOf(
                Utils.findRequiredViewAsType(source, R.id.track_title, "field 'titleViews'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.album_title, "field 'titleViews'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.artist_title, "field 'titleViews'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.genre_title, "field 'titleViews'", TextView.class));
    }

    @Override
    public void unbind() {
        final SongTagEditorActivity target = this.target;
        // A second unbind finds target already null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.toolbar = null;
        target.artistEditText = null;
        target.albumEditText = null;
        target.titleEditText = null;
        target.genreEditText = null;
        target.albumArt = null;
        target.albumArtBackground = null;
        target.titleViews = null;
        // Removing the listener drops the anonymous listener's hold on the activity.
        albumArtView.setOnClickListener(null);
        albumArtView = null;
    }

    private SongTagEditorActivity target;
    private View albumArtView;
}
