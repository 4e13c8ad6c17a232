package music.acsllc.musicplayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import music.acsllc.musicplayer.R;

public abstract class ToolbarFragment extends Fragment {

    protected Context context;
    protected CollapsingToolbarLayout collapsingToolbar;

    /**
     * Holds -1 until applyScrimColor is first called.
     */
    protected int scrimColor = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Every subclass loses the action_ads item from its menu.
        menu.removeItem(R.id.action_ads);
    }

    protected void applyScrimColor(int color) {
        scrimColor = color;
        // The field and the hook update before the null check, so subclasses get the color even
        // when there is no activity or toolbar to paint.
        onScrimColorChanged(scrimColor);

        if (getActivity() == null || collapsingToolbar == null) return;

        collapsingToolbar.setContentScrimColor(scrimColor);
    }

    protected void onScrimColorChanged(int scrimColor) { }

    protected void updateFromBitmap(Bitmap bitmap) {
        // An exception thrown during this call is caught here and never reaches the caller.
        try {
            new android.support.v7.b.b_2.a_2(bitmap)
                    .a(new android.support.v7.b.b_2.c_2() {
                        @Override
                        public void a(android.support.v7.b.b_2 palette) {

                            android.support.v7.b.b_2.d_2 vibrantSwatch = palette.a();

                            // Falls back from vibrantSwatch to mutedSwatch; when both are null
                            // nothing is applied and scrimColor keeps its previous value.
                            if (vibrantSwatch != null) {
                                applyScrimColor(vibrantSwatch.a());
                            } else {
                                android.support.v7.b.b_2.d_2 mutedSwatch = palette.d();

                                if (mutedSwatch != null) {
                                    applyScrimColor(mutedSwatch.a());
                                }

                            }

                        }
                    });
        } catch (Exception e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }

    }


}
