/*
 * Assigns the queue row's preview image, title, artist, action button and visualizer container
 * from a root view to the fields of QueueTrackerBinder.TrackerViewHolder, and sets them back to
 * null on unbind.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class QueueTrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
  private QueueTrackerBinder.TrackerViewHolder target;

  public QueueTrackerBinder$TrackerViewHolder_ViewBinding(QueueTrackerBinder.TrackerViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup reports the named field if the view is absent or of the wrong class.
    target.trackerPreview = Utils.findRequiredViewAsType(source, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
    target.trackTitle = Utils.findRequiredViewAsType(source, R.id.tracker_title, "field 'trackTitle'", TextView.class);
    target.trackerArtist = Utils.findRequiredViewAsType(source, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
    target.actionView = Utils.findRequiredViewAsType(source, R.id.action_view, "field 'actionView'", ImageView.class);
    target.visualizerContainer = Utils.findRequiredViewAsType(source, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    QueueTrackerBinder.TrackerViewHolder target = this.target;
    // The target reference acts as the guard: once it is cleared, any further unbind call throws
    // instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trackerPreview = null;
    target.trackTitle = null;
    target.trackerArtist = null;
    target.actionView = null;
    target.visualizerContainer = null;
  }
}
