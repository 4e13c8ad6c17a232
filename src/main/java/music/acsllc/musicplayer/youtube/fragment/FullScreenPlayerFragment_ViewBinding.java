/*
 * Fills FullScreenPlayerFragment's view fields from an inflated layout and clears them again. The
 * constructor looks up each required view by id, failing if one is missing or of the wrong type,
 * and sends back_button clicks to onBack through ButterKnife's debouncing listener. unbind nulls
 * every field, removes that click listener and may run only once.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.support.design.widget.FloatingActionButton;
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

public class FullScreenPlayerFragment_ViewBinding implements Unbinder {
  private FullScreenPlayerFragment target;

  /**
   * Kept so unbind can remove the click listener set on it.
   */
  private View backButtonView;

  public FullScreenPlayerFragment_ViewBinding(final FullScreenPlayerFragment target, View source) {
    this.target = target;

    View view;
    // Fields are assigned directly, which is why the fragment declares them non-private.
    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'playerContainer'", FrameLayout.class);
    target.previousButton = Utils.findRequiredViewAsType(source, R.id.player_control_prev, "field 'previousButton'", ImageView.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.player_control_next, "field 'nextButton'", ImageView.class);
    target.playPauseButton = Utils.findRequiredViewAsType(source, R.id.play_button, "field 'playPauseButton'", FloatingActionButton.class);
    target.progressSeekBar = Utils.findRequiredViewAsType(source, R.id.tracker_progree_seekbar, "field 'progressSeekBar'", SeekBar.class);
    target.trackerTitle = Utils.findRequiredViewAsType(source, R.id.tracker_title, "field 'trackerTitle'", TextView.class);
    target.trackerArtist = Utils.findRequiredViewAsType(source, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
    target.trackerElapse = Utils.findRequiredViewAsType(source, R.id.tracker_elapse, "field 'trackerElapse'", TextView.class);
    target.trackerDuration = Utils.findRequiredViewAsType(source, R.id.tracker_duration, "field 'trackerDuration'", TextView.class);
    target.controlLayer = Utils.findRequiredView(source, R.id.control_layer, "field 'controlLayer'");
    target.rootView = Utils.findRequiredView(source, R.id.root_view, "field 'rootView'");
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'loadingView'", SpinKitView.class);
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBack'");
    backButtonView = view;
    // The debouncing listener ignores rapid repeat clicks, so one quick double tap doesn't run
    // onBack twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
  }

  @Override
  public void unbind() {
    FullScreenPlayerFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerContainer = null;
    target.previousButton = null;
    target.nextButton = null;
    target.playPauseButton = null;
    target.progressSeekBar = null;
    target.trackerTitle = null;
    target.trackerArtist = null;
    target.trackerElapse = null;
    target.trackerDuration = null;
    target.controlLayer = null;
    target.rootView = null;
    target.loadingView = null;

    // Removing the listener drops its reference to the fragment, which it captured as target.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
