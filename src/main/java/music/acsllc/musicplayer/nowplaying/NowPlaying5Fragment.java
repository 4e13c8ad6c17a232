/*
 * Now-playing screen variant with its own layout whose album art view is looked up by id in the
 * inflated root. It also repaints the shuffle control's background with the accent color after the
 * base class tints it.
 */
package music.acsllc.musicplayer.nowplaying;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;

public class NowPlaying5Fragment extends BaseNowplayingFragment {

    public NowPlaying5Fragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        setupArtView(rootView.findViewById(R.id.album_art));

        return rootView;
    }

    @Override
    public void tintShuffleButton() {
        // The base tint runs first, so the accent background set below is applied over it.
        super.tintShuffleButton();

        // Skipped while the fragment is detached or shuffle is unbound; the cast requires the
        // layout's shuffle view to be a FloatingActionButton.
        if (isAdded() && shuffle != null) {
            ((FloatingActionButton) shuffle).setBackgroundTintList(ColorStateList.valueOf(accentColor));
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing5;
    }


}
