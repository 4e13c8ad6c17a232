/*
 * Fills the eight view fields of YoutubePlaylistDetailsFragment from the inflated layout and
 * clears them again on unbind. The constructor looks up each view by id and type, and
 * Utils.findRequiredViewAsType reports the quoted field name if a view is missing or of the wrong
 * type. unbind nulls every field and can succeed once per binding.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class YoutubePlaylistDetailsFragment_ViewBinding implements Unbinder {
  private YoutubePlaylistDetailsFragment target;

  public YoutubePlaylistDetailsFragment_ViewBinding(YoutubePlaylistDetailsFragment target,
      View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.headerBackground = Utils.findRequiredViewAsType(source, R.id.top_chart_background, "field 'headerBackground'", ImageView.class);
    target.headerIcon = Utils.findRequiredViewAsType(source, R.id.top_chart_icon, "field 'headerIcon'", ImageView.class);
    target.playlistTitle = Utils.findRequiredViewAsType(source, R.id.chart_title, "field 'playlistTitle'", TextView.class);
    target.playlistDetail = Utils.findRequiredViewAsType(source, R.id.chart_details, "field 'playlistDetail'", TextView.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    YoutubePlaylistDetailsFragment target = this.target;
    // The target field doubles as the bound flag: it is nulled before the view fields are, so a
    // repeated unbind finds null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appBarLayout = null;
    target.toolbar = null;
    target.recyclerView = null;
    target.headerBackground = null;
    target.headerIcon = null;
    target.playlistTitle = null;
    target.playlistDetail = null;
    target.headerLayout = null;
  }
}
