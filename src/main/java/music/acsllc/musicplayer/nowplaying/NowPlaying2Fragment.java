/*
 * Shows the now-playing screen in the fragment_playing2 style: once the base class has built the
 * root view, the shared views are set up and the bound album art view is handed to setupArtView.
 */
package music.acsllc.musicplayer.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;

/**
 * Layout 2: square album art over centred text and a row of controls.
 */
public class NowPlaying2Fragment extends BaseNowplayingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        setupArtView(albumart);

        return rootView;
    }

    @Override
    int getLayoutId() {
        // The layout of this style; the other styles return their own.
        return R.layout.fragment_playing2;
    }
}
