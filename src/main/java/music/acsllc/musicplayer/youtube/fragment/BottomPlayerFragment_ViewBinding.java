/*
 * Connects the bottom player's fields to views in the inflated layout. The constructor finds each
 * required view by id, casts it to its field's type and stores it in the fragment; for five of
 * them it also installs a debouncing click listener that calls the matching fragment method.
 * unbind reverses this exactly once: it nulls every field and listener, and throws if it is called
 * again.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class BottomPlayerFragment_ViewBinding implements Unbinder {
  private BottomPlayerFragment fragment;

  /**
   * The clicked views are kept here so that unbind can remove their listeners after the fragment's
   * own fields have been nulled.
   */
  private View playPauseExpandedView;

  private View playPauseView;

  private View playQueueView;

  private View previousView;

  private View nextView;

  /**
   * Utils.findRequiredView throws when an id is missing from the layout, naming the field and
   * method given in the quoted text, so a layout without one of these ids fails at bind time
   * rather than on first use.
   */
  public BottomPlayerFragment_ViewBinding(final BottomPlayerFragment fragment, View source) {
    this.fragment = fragment;

    View view;
    fragment.topContainer = Utils.findRequiredView(source, R.id.topContainer, "field 'topContainer'");
    fragment.quickControlFrame = Utils.findRequiredView(source, R.id.quick_controls_frame, "field 'quickControlFrame'");
    fragment.mProgress = Utils.findRequiredViewAsType(source, R.id.song_progress_normal, "field 'mProgress'", ProgressBar.class);
    fragment.mSeekBar = Utils.findRequiredViewAsType(source, R.id.song_progress, "field 'mSeekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.playpause, "field 'mPlayPauseExpanded' and method 'playPauseInExpandedClicked'");
    fragment.mPlayPauseExpanded = Utils.castView(view, R.id.playpause, "field 'mPlayPauseExpanded'", PlayPauseButton.class);
    playPauseExpandedView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been posted
    // back, so a rapid double tap calls the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.playPauseInExpandedClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.play_pause, "field 'mPlayPause' and method 'playPauseClicked'");
    fragment.mPlayPause = Utils.castView(view, R.id.play_pause, "field 'mPlayPause'", ImageView.class);
    playPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.playPauseClicked();
      }
    });
    // This lookup uses the R class of the youtube package, while the other lookups use the app's R
    // class.
    fragment.mTitle = Utils.findRequiredViewAsType(source, music.acsllc.musicplayer.youtube.R.id.title, "field 'mTitle'", TextView.class);
    fragment.mTitleExpanded = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'mTitleExpanded'", TextView.class);
    fragment.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
    fragment.mArtistExpanded = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'mArtistExpanded'", TextView.class);
    fragment.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art_nowplayingcard, "field 'mAlbumArt'", ImageView.class);
    fragment.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.blurredAlbumart, "field 'mBlurredArt'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_open_play_queue, "field 'mPlayQueue' and method 'openQueue'");
    fragment.mPlayQueue = Utils.castView(view, R.id.iv_open_play_queue, "field 'mPlayQueue'", ImageView.class);
    playQueueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.openQueue();
      }
    });
    fragment.playPauseWrapperExpanded = Utils.findRequiredView(source, R.id.playpausewrapper, "field 'playPauseWrapperExpanded'");
    view = Utils.findRequiredView(source, R.id.previous, "field 'previous' and method 'previousClicked'");
    fragment.previous = Utils.castView(view, R.id.previous, "field 'previous'", MaterialIconView.class);
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.previousClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'nextClicked'");
    fragment.next = Utils.castView(view, R.id.next, "field 'next'", MaterialIconView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.nextClicked();
      }
    });
    fragment.playerContainer = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'playerContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    BottomPlayerFragment fragment = this.fragment;
    // The first call sets fragment to null, so a second call finds it null and throws.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.topContainer = null;
    fragment.quickControlFrame = null;
    fragment.mProgress = null;
    fragment.mSeekBar = null;
    fragment.mPlayPauseExpanded = null;
    fragment.mPlayPause = null;
    fragment.mTitle = null;
    fragment.mTitleExpanded = null;
    fragment.mArtist = null;
    fragment.mArtistExpanded = null;
    fragment.mAlbumArt = null;
    fragment.mBlurredArt = null;
    fragment.mPlayQueue = null;
    fragment.playPauseWrapperExpanded = null;
    fragment.previous = null;
    fragment.next = null;
    fragment.playerContainer = null;

    // Removing the listeners means the kept views no longer hold callbacks into the fragment after
    // unbinding.
    playPauseExpandedView.setOnClickListener(null);
    playPauseExpandedView = null;
    playPauseView.setOnClickListener(null);
    playPauseView = null;
    playQueueView.setOnClickListener(null);
    playQueueView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    nextView.setOnClickListener(null);
    nextView = null;
  }
}
