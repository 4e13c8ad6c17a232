/*
 * Wires a TopChartViewHolder to its row layout. The constructor looks up the chart icon and the
 * three top-track text views by id and type and stores them in the holder's fields, and unbind
 * clears those fields again. The quoted field names are passed to Utils.findRequiredViewAsType for
 * its error message when a required view is missing.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class TopChartBinder$TopChartViewHolder_ViewBinding implements Unbinder {
    private TopChartBinder.TopChartViewHolder target;

    public TopChartBinder$TopChartViewHolder_ViewBinding(
        TopChartBinder.TopChartViewHolder target,
        View source
    ) {
        this.target = target;

        target.icon = Utils.findRequiredViewAsType(
            source, R.id.chart_icon, "field 'icon'", ImageView.class);
        target.top1 = Utils.findRequiredViewAsType(
            source, R.id.chart_song_top1, "field 'top1'", TextView.class);
        target.top2 = Utils.findRequiredViewAsType(
            source, R.id.chart_song_top2, "field 'top2'", TextView.class);
        target.top3 = Utils.findRequiredViewAsType(
            source, R.id.chart_song_top3, "field 'top3'", TextView.class);
    }

    @Override
    public void unbind() {
        TopChartBinder.TopChartViewHolder target = this.target;
        // unbind works once per binding: target is nulled before the fields are cleared, so a
        // second call throws instead of touching a released holder.
        if (
            target == null
        ) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.icon = null;
        target.top1 = null;
        target.top2 = null;
        target.top3 = null;
    }
}
