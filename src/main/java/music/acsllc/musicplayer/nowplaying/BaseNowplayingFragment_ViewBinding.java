/*
 * Looks up the now-playing views shared by every style in an inflated layout and stores them in a
 * BaseNowplayingFragment's fields, then clears those fields again in unbind. The constructor uses
 * findOptionalViewAsType for each view, so an id that the layout lacks leaves its field null
 * instead of failing, and code that reads these fields must expect null. The binding holds the
 * fragment only from construction until unbind, and it can be unbound once.
 */
package music.acsllc.musicplayer.nowplaying;

import android.support.annotation.CallSuper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Binds the views the now-playing styles share. Every lookup is optional, since each style's
 * layout has its own subset; a style with views of its own extends this binding.
 */
public class BaseNowplayingFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; a null value marks the binding as already
     * cleared.
     */
    private BaseNowplayingFragment target;

    public BaseNowplayingFragment_ViewBinding(BaseNowplayingFragment target, View source) {
        this.target = target;

        // The quoted field name is used only in the error raised when a view with this id exists
        // but is not of the requested class.
        target.albumart = Utils.findOptionalViewAsType(source, R.id.album_art, "field 'albumart'", ImageView.class);
        target.songtitle = Utils.findOptionalViewAsType(source, R.id.song_title, "field 'songtitle'", TextView.class);
        target.songalbum = Utils.findOptionalViewAsType(source, R.id.song_album, "field 'songalbum'", TextView.class);
        target.songartist = Utils.findOptionalViewAsType(source, R.id.song_artist, "field 'songartist'", TextView.class);
        target.songduration = Utils.findOptionalViewAsType(source, R.id.song_duration, "field 'songduration'", TextView.class);
        target.elapsedtime = Utils.findOptionalViewAsType(source, R.id.song_elapsed_time, "field 'elapsedtime'", TextView.class);
        target.next = Utils.findOptionalViewAsType(source, R.id.next, "field 'next'", MaterialIconView.class);
        target.previous = Utils.findOptionalViewAsType(source, R.id.previous, "field 'previous'", MaterialIconView.class);
        // Bound as a plain View, so code using shuffle gets only View methods without a cast.
        target.shuffle = Utils.findOptionalViewAsType(source, R.id.shuffle, "field 'shuffle'", View.class);
        target.mPlayPause = Utils.findOptionalViewAsType(source, R.id.playpause, "field 'mPlayPause'", PlayPauseButton.class);
        target.playPauseWrapper = Utils.findOptionalViewAsType(source, R.id.playpausewrapper, "field 'playPauseWrapper'", View.class);
        target.playPauseFloating = Utils.findOptionalViewAsType(source, R.id.playpausefloating, "field 'playPauseFloating'", FloatingActionButton.class);
        target.mProgress = Utils.findOptionalViewAsType(source, R.id.song_progress, "field 'mProgress'", SeekBar.class);
        target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    /**
     * A subclass binding that adds its own views overrides this and must call it, or the shared
     * fields below stay set.
     */
    @Override
    @CallSuper
    public void unbind() {
        BaseNowplayingFragment target = this.target;
        // A second unbind throws here instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the target before clearing the fields makes any later call reach the exception
        // above.
        this.target = null;

        // After this the fragment no longer refers to the views of the layout it was bound to.
        target.albumart = null;
        target.songtitle = null;
        target.songalbum = null;
        target.songartist = null;
        target.songduration = null;
        target.elapsedtime = null;
        target.next = null;
        target.previous = null;
        target.shuffle = null;
        target.mPlayPause = null;
        target.playPauseWrapper = null;
        target.playPauseFloating = null;
        target.mProgress = null;
        target.toolbar = null;
    }
}
