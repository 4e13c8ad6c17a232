/*
 * Looks up the genre cell's icon and title views under a given root view, assigns them to the
 * holder's fields, and clears them again on unbind.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class GenreBinder$GenreViewHolder_ViewBinding implements Unbinder {
  private GenreBinder.GenreViewHolder target;

  public GenreBinder$GenreViewHolder_ViewBinding(GenreBinder.GenreViewHolder target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.genre_icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.genre_title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    GenreBinder.GenreViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
  }
}
