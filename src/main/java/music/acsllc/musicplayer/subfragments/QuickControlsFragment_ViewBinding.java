/*
 * Binds a QuickControlsFragment to views inside a given root view and later releases them. The
 * constructor looks up each view by resource id and stores it in the fragment's fields, failing if
 * an id is missing or, for typed fields, if the view is another class. unbind then clears those
 * same fields. The target reference is set once in the constructor and nulled on unbind, so each
 * binding can be unbound only once.
 */
package music.acsllc.musicplayer.subfragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class QuickControlsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; it becomes null after unbind, which is how a second
   * unbind is detected.
   */
  private QuickControlsFragment target;

  /**
   * source must be the inflated layout that holds every listed id; the string argument only names
   * the field in the error raised when a lookup fails.
   */
  public QuickControlsFragment_ViewBinding(QuickControlsFragment target, View source) {
    this.target = target;

    // Untyped lookups return a plain View, so these fields need no class check.
    target.topContainer = Utils.findRequiredView(source, R.id.topContainer, "field 'topContainer'");
    target.quickControlFrame = Utils.findRequiredView(source, R.id.quick_controls_frame, "field 'quickControlFrame'");
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.song_progress_normal, "field 'mProgress'", ProgressBar.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.song_progress, "field 'mSeekBar'", SeekBar.class);
    // Two play-pause controls are bound from different ids: a PlayPauseButton here and an
    // ImageView on the next line.
    target.mPlayPauseExpanded = Utils.findRequiredViewAsType(source, R.id.playpause, "field 'mPlayPauseExpanded'", PlayPauseButton.class);
    target.mPlayPause = Utils.findRequiredViewAsType(source, R.id.play_pause, "field 'mPlayPause'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mTitleExpanded = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'mTitleExpanded'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    target.mArtistExpanded = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'mArtistExpanded'", TextView.class);
    target.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art_nowplayingcard, "field 'mAlbumArt'", ImageView.class);
    target.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.blurredAlbumart, "field 'mBlurredArt'", ImageView.class);
    target.mPlayQueue = Utils.findRequiredViewAsType(source, R.id.iv_open_play_queue, "field 'mPlayQueue'", ImageView.class);
    target.playPauseWrapperExpanded = Utils.findRequiredView(source, R.id.playpausewrapper, "field 'playPauseWrapperExpanded'");
    target.previous = Utils.findRequiredViewAsType(source, R.id.previous, "field 'previous'", MaterialIconView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", MaterialIconView.class);
  }

  @Override
  public void unbind() {
    QuickControlsFragment target = this.target;
    // A repeated call throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to the views, so they can be released
    // once the fragment's view is gone.
    target.topContainer = null;
    target.quickControlFrame = null;
    target.mProgress = null;
    target.mSeekBar = null;
    target.mPlayPauseExpanded = null;
    target.mPlayPause = null;
    target.mTitle = null;
    target.mTitleExpanded = null;
    target.mArtist = null;
    target.mArtistExpanded = null;
    target.mAlbumArt = null;
    target.mBlurredArt = null;
    target.mPlayQueue = null;
    target.playPauseWrapperExpanded = null;
    target.previous = null;
    target.next = null;
  }
}
