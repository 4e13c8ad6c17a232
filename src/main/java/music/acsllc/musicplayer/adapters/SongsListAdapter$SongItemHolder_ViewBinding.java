/*
 * Wires a SongsListAdapter.SongItemHolder to the views inside one row and later clears those
 * references. The constructor looks up each view by resource id in the given source view and
 * stores it in the matching holder field. unbind then sets every field to null, so the holder no
 * longer keeps the row's views reachable. A second call to unbind throws, because the first call
 * has already dropped the target.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.widgets.MusicVisualizer;

public class SongsListAdapter$SongItemHolder_ViewBinding implements Unbinder {
  private SongsListAdapter.SongItemHolder target;

  public SongsListAdapter$SongItemHolder_ViewBinding(SongsListAdapter.SongItemHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so every
    // row layout must contain these ids.
    target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
    target.artist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'artist'", TextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", ImageView.class);
    target.popupMenu = Utils.findRequiredViewAsType(source, R.id.popup_menu, "field 'popupMenu'", ImageView.class);
    target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
    target.visualizer = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'visualizer'", MusicVisualizer.class);
    // adWrapper and reorder use the optional lookup, so a layout without ad_layout or reorder
    // leaves the field null; SongsListAdapter checks both for null before using them.
    target.adWrapper = Utils.findOptionalViewAsType(source, R.id.ad_layout, "field 'adWrapper'", LinearLayout.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
    target.reorder = Utils.findOptionalViewAsType(source, R.id.reorder, "field 'reorder'", ImageView.class);
  }

  @Override
  public void unbind() {
    SongsListAdapter.SongItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeated unbind reaches the exception above
    // instead of clearing the fields again.
    this.target = null;

    target.title = null;
    target.artist = null;
    target.albumArt = null;
    target.popupMenu = null;
    target.bitRate = null;
    target.visualizer = null;
    target.adWrapper = null;
    target.headerLayout = null;
    target.reorder = null;
  }
}
