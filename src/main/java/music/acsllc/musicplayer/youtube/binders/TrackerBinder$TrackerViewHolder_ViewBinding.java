/*
 * Connects a TrackerViewHolder to six views of its row: the order label, the preview image, the
 * title, the artist, the action button and the frame that hosts the visualizer. The constructor
 * looks up each one by id and expected type and stores it in the matching holder field. unbind
 * drops its own reference first and then nulls every field, so a second unbind throws
 * IllegalStateException.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class TrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
    private TrackerBinder.TrackerViewHolder target;

    public TrackerBinder$TrackerViewHolder_ViewBinding(
        TrackerBinder.TrackerViewHolder target,
        View source
    ) {
        this.target = target;

        target.trackOrder = Utils.findRequiredViewAsType(
            source, R.id.tracker_order, "field 'trackOrder'", TextView.class);
        target.trackerPreview = Utils.findRequiredViewAsType(
            source, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
        target.trackTitle = Utils.findRequiredViewAsType(
            source, R.id.tracker_title, "field 'trackTitle'", TextView.class);
        target.trackerArtist = Utils.findRequiredViewAsType(
            source, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
        target.actionView = Utils.findRequiredViewAsType(
            source, R.id.action_view, "field 'actionView'", ImageView.class);
        // The container has to be a FrameLayout, because TrackerBinder adds the visualizer to it
        // with FrameLayout.LayoutParams.
        target.visualizerContainer = Utils.findRequiredViewAsType(
            source, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        TrackerBinder.TrackerViewHolder target = this.target;
        if (
            target == null
        ) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.trackOrder = null;
        target.trackerPreview = null;
        target.trackTitle = null;
        target.trackerArtist = null;
        target.actionView = null;
        target.visualizerContainer = null;
    }
}
