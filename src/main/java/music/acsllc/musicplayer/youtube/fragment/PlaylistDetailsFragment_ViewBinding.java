/*
 * Looks up each view the fragment binds in the inflated layout and stores it in the fragment's
 * matching field. unbind nulls those same fields. ButterKnife.bind in onCreateView creates this
 * object, and onDestroyView calls unbind on it.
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

public class PlaylistDetailsFragment_ViewBinding implements Unbinder {
  private PlaylistDetailsFragment target;

  public PlaylistDetailsFragment_ViewBinding(PlaylistDetailsFragment target, View source) {
    this.target = target;

    // Throws IllegalStateException naming the field when the id is missing from the layout or the
    // view has a different type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.headerBackground = Utils.findRequiredViewAsType(source, R.id.top_chart_background, "field 'headerBackground'", ImageView.class);
    target.headerIcon = Utils.findRequiredViewAsType(source, R.id.top_chart_icon, "field 'headerIcon'", ImageView.class);
    target.playlistTitle = Utils.findRequiredViewAsType(source, R.id.chart_title, "field 'playlistTitle'", TextView.class);
    target.playlistDetail = Utils.findRequiredViewAsType(source, R.id.chart_details, "field 'playlistDetail'", TextView.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
    // contentView is typed only as View, so no type check is made.
    target.contentView = Utils.findRequiredView(source, R.id.content, "field 'contentView'");
  }

  @Override
  public void unbind() {
    PlaylistDetailsFragment target = this.target;
    // The target is cleared before the fields, so a second unbind always throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.appBarLayout = null;
    target.recyclerView = null;
    target.headerBackground = null;
    target.headerIcon = null;
    target.playlistTitle = null;
    target.playlistDetail = null;
    target.headerLayout = null;
    target.contentView = null;
  }
}
