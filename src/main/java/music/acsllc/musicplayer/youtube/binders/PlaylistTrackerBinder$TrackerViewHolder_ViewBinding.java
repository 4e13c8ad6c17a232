/*
 * Resolves the five views of a playlist track row (preview image, title, artist, action button and
 * visualizer container) under a root view into the TrackerViewHolder's fields. On unbind it sets
 * them all back to null, so the holder no longer references those views.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PlaylistTrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
  private PlaylistTrackerBinder.TrackerViewHolder target;

  public PlaylistTrackerBinder$TrackerViewHolder_ViewBinding(PlaylistTrackerBinder.TrackerViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup fails with an error naming the field if the id is absent or the view
    // has another type.
    target.trackerPreview = Utils.findRequiredViewAsType(source, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
    target.trackTitle = Utils.findRequiredViewAsType(source, R.id.tracker_title, "field 'trackTitle'", TextView.class);
    target.trackerArtist = Utils.findRequiredViewAsType(source, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
    target.actionView = Utils.findRequiredViewAsType(source, R.id.action_view, "field 'actionView'", ImageView.class);
    target.visualizerContainer = Utils.findRequiredViewAsType(source, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    PlaylistTrackerBinder.TrackerViewHolder target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trackerPreview = null;
    target.trackTitle = null;
    target.trackerArtist = null;
    target.actionView = null;
    target.visualizerContainer = null;
  }
}
