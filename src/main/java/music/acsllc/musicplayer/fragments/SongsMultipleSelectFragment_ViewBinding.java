/*
 * Binds SongsMultipleSelectFragment's annotated view fields from its inflated layout and wires the
 * two action layouts to their click handlers. The fragment keeps this object as its Unbinder and
 * calls unbind in onDestroyView, which nulls every field and detaches the listeners.
 */
package music.acsllc.musicplayer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class SongsMultipleSelectFragment_ViewBinding implements Unbinder {
  private SongsMultipleSelectFragment target;

  /**
   * Kept here so unbind can still remove the click listeners after it has nulled the fragment's
   * own view fields.
   */
  private View addToPlaylistLayout;

  private View deleteLayout;

  public SongsMultipleSelectFragment_ViewBinding(final SongsMultipleSelectFragment target,
                                                 View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout, and the message names the
    // field and any bound method.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.bottomLayout = Utils.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
    target.addToPlaylistImageView = Utils.findRequiredViewAsType(source, R.id.add_to_playlist_icon, "field 'addToPlaylistImageView'", ImageView.class);
    target.deleteImageView = Utils.findRequiredViewAsType(source, R.id.delete_icon, "field 'deleteImageView'", ImageView.class);
    target.addToPlaylistTitleTextView = Utils.findRequiredViewAsType(source, R.id.add_to_playlist_title, "field 'addToPlaylistTitleTextView'", TextView.class);
    target.deleteTitleTextView = Utils.findRequiredViewAsType(source, R.id.delete_title, "field 'deleteTitleTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_to_playlist_layout, "field 'addToPlaylistView' and method 'onAddToPlaylistClicked'");
    target.addToPlaylistView = view;
    addToPlaylistLayout = view;
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap does not start two lookups.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddToPlaylistClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_layout, "field 'deleteView' and method 'onDeleteClicked'");
    target.deleteView = view;
    deleteLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteClicked();
      }
    });
    target.separateLine = Utils.findRequiredView(source, R.id.seporator_line, "field 'separateLine'");
  }

  @Override
  public void unbind() {
    SongsMultipleSelectFragment target = this.target;
    // target is nulled right after this check, so a second call to unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.bottomLayout = null;
    target.addToPlaylistImageView = null;
    target.deleteImageView = null;
    target.addToPlaylistTitleTextView = null;
    target.deleteTitleTextView = null;
    target.addToPlaylistView = null;
    target.deleteView = null;
    target.separateLine = null;

    addToPlaylistLayout.setOnClickListener(null);
    addToPlaylistLayout = null;
    deleteLayout.setOnClickListener(null);
    deleteLayout = null;
  }
}
