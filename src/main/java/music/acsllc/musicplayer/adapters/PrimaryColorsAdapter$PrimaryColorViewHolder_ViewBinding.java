/*
 * Finds the color_image view of a primary color row and stores it in
 * PrimaryColorViewHolder.colorView, then clears that field on unbind.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PrimaryColorsAdapter$PrimaryColorViewHolder_ViewBinding implements Unbinder {
    private PrimaryColorsAdapter.PrimaryColorViewHolder target;

    public PrimaryColorsAdapter$PrimaryColorViewHolder_ViewBinding(PrimaryColorsAdapter.PrimaryColorViewHolder target, View source) {
        this.target = target;

        // Fails with an error that names colorView if the id is absent or the view is not an
        // ImageView.
        target.colorView = Utils.findRequiredViewAsType(source, R.id.color_image, "field 'colorView'", ImageView.class);
    }

    @Override
    public void unbind() {
        PrimaryColorsAdapter.PrimaryColorViewHolder target = this.target;
        // Unbinding twice throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.colorView = null;
    }
}
