/*
 * Base for screens whose collapsing toolbar takes its scrim color from artwork. updateFromBitmap
 * runs Palette generation asynchronously. It passes the vibrant swatch's color, or the muted one
 * when there is no vibrant swatch, to applyScrimColor. That method stores the color, calls the
 * onScrimColorChanged hook, then tints the toolbar. The options-menu override removes the
 * action_ads item.
 */
package music.acsllc.musicplayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.view.Menu;
import android.view.MenuInflater;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.R;

public abstract class ToolbarFragment extends Fragment {

    protected Context context;
    protected CollapsingToolbarLayout collapsingToolbar;

    protected int scrimColor = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.action_ads);
    }

    protected void applyScrimColor(int color) {
        scrimColor = color;
        onScrimColorChanged(scrimColor);

        // The field and hook change before this check, so subclasses see the color even when the
        // toolbar is unset or the activity is gone. collapsingToolbar is not assigned in this
        // class.
        if (getActivity() == null || collapsingToolbar == null) return;

        collapsingToolbar.setContentScrimColor(scrimColor);
    }

    protected void onScrimColorChanged(int scrimColor) { }

    protected void updateFromBitmap(Bitmap bitmap) {
        try {
            new Palette.Builder(bitmap)
                    .generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {

                            Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();

                            if (vibrantSwatch != null) {
                                applyScrimColor(vibrantSwatch.getRgb());
                            } else {
                                Palette.Swatch mutedSwatch = palette.getMutedSwatch();

                                // With neither swatch, the scrim color stays as it was.
                                if (mutedSwatch != null) {
                                    applyScrimColor(mutedSwatch.getRgb());
                                }

                            }

                        }
                    });
        } catch (Exception e) {
            // An exception while building or starting generation is printed, and the color stays
            // unchanged.
            ThrowableExtension.printStackTrace(e);
        }

    }


}
