/*
 * Wires a ThemeColorListAdapter.ItemHolder to the swatch image, the selection marker and the
 * premium icon in one item view, and sets them to null on unbind. All three lookups are required,
 * so an item layout missing any of these ids throws during construction. A second call to unbind
 * also throws.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class ThemeColorListAdapter$ItemHolder_ViewBinding implements Unbinder {
  private ThemeColorListAdapter.ItemHolder target;

  public ThemeColorListAdapter$ItemHolder_ViewBinding(ThemeColorListAdapter.ItemHolder target,
      View source) {
    this.target = target;

    target.theme_color = Utils.findRequiredViewAsType(source, R.id.iv_color, "field 'theme_color'",
        ImageView.class);
    target.theme_selector = Utils.findRequiredViewAsType(source, R.id.iv_selector, "field 'theme_selector'",
        ImageView.class);
    target.premiumTag = Utils.findRequiredViewAsType(source, R.id.premium_icon, "field 'premiumTag'", ImageView.class);
  }

  @Override
  public void unbind() {
    ThemeColorListAdapter.ItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.theme_color = null;
    target.theme_selector = null;
    target.premiumTag = null;
  }
}
