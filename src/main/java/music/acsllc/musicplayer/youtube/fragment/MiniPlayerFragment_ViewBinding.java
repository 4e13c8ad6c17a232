/*
 * Wires a MiniPlayerFragment to its inflated layout. The constructor looks up each view by id in
 * the source view, stores it in the matching fragment field, and attaches debounced click
 * listeners that forward to four fragment handlers. unbind reverses this: it clears the fragment's
 * view fields and detaches the listeners, and it may run only once per instance. The four private
 * View fields exist so unbind can reach the clicked views, and two of those views are never stored
 * on the fragment.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class MiniPlayerFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the bindings as already
   * cleared.
   */
  private MiniPlayerFragment target;

  private View favouriteView;

  private View fullscreenModeView;

  private View developWithYoutubeView;

  private View playQueueView;

  public MiniPlayerFragment_ViewBinding(final MiniPlayerFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: it first holds the lookup result, is then cast into the
    // fragment field where there is one, and is finally kept in a private field for unbind.
    View view;
    target.player_container = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'player_container'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.shuffle = Utils.findRequiredViewAsType(source, R.id.shuffle, "field 'shuffle'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.favourite, "method 'onFavouriteClicked'");
    target.favourite = Utils.castView(view, R.id.favourite, "field 'favourite'", ImageView.class);
    favouriteView = view;
    // DebouncingOnClickListener filters out rapid repeat taps before doClick forwards to
    // onFavouriteClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFavouriteClicked();
      }
    });
    target.previous = Utils.findRequiredViewAsType(source, R.id.previous, "field 'previous'", MaterialIconView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", MaterialIconView.class);
    target.songtitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'songtitle'", TextView.class);
    target.songartist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'songartist'", TextView.class);
    // These four use the optional lookup, so each stays null when the layout has no view with that
    // id, and code reading them must allow null; every required lookup instead fails at binding
    // time when its view is missing.
    target.songduration = Utils.findOptionalViewAsType(source, R.id.song_duration, "field 'songduration'", TextView.class);
    target.elapsedtime = Utils.findOptionalViewAsType(source, R.id.song_elapsed_time, "field 'elapsedtime'", TextView.class);
    target.mProgress = Utils.findOptionalViewAsType(source, R.id.song_progress, "field 'mProgress'", SeekBar.class);
    target.mPlayPause = Utils.findOptionalViewAsType(source, R.id.playpause, "field 'mPlayPause'", PlayPauseButton.class);
    target.playPauseFloating = Utils.findRequiredViewAsType(source, R.id.playpausefloating, "field 'playPauseFloating'", FloatingActionButton.class);
    view = Utils.findRequiredView(source, R.id.fullscreen_mode, "field 'fullscreenMode' and method 'onFullscreenMode'");
    target.fullscreenMode = Utils.castView(view, R.id.fullscreen_mode, "field 'fullscreenMode'", ImageView.class);
    fullscreenModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFullscreenMode();
      }
    });
    target.backgroundView = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'backgroundView'", ImageView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'loadingView'", SpinKitView.class);
    // This view and play_queue below get listeners but no fragment field; the private fields are
    // the only references kept to them.
    view = Utils.findRequiredView(source, R.id.develop_with_youtube, "method 'onDevelopWithYoutubeClicked'");
    developWithYoutubeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDevelopWithYoutubeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.play_queue, "method 'onQueueClicked'");
    playQueueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onQueueClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MiniPlayerFragment target = this.target;
    // Reading target into a local and nulling the field first makes a second call throw rather
    // than clear twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields keeps the fragment from holding views of a layout that has been unbound.
    target.player_container = null;
    target.toolbar = null;
    target.shuffle = null;
    target.favourite = null;
    target.previous = null;
    target.next = null;
    target.songtitle = null;
    target.songartist = null;
    target.songduration = null;
    target.elapsedtime = null;
    target.mProgress = null;
    target.mPlayPause = null;
    target.playPauseFloating = null;
    target.fullscreenMode = null;
    target.backgroundView = null;
    target.loadingView = null;

    // Each listener is detached before its reference is dropped, so the views no longer call back
    // into the fragment through the anonymous listeners that capture it.
    favouriteView.setOnClickListener(null);
    favouriteView = null;
    fullscreenModeView.setOnClickListener(null);
    fullscreenModeView = null;
    developWithYoutubeView.setOnClickListener(null);
    developWithYoutubeView = null;
    playQueueView.setOnClickListener(null);
    playQueueView = null;
  }
}
