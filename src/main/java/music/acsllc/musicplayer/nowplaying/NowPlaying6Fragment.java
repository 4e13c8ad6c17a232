/*
 * Shows the now-playing screen in the fragment_playing6 style: once the base class has built the
 * root view, the shared views are set up and the bound album art view is handed to setupArtView.
 */
package music.acsllc.musicplayer.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;

/**
 * Layout 6: a small album art beside the song text, with large controls below.
 */
public class NowPlaying6Fragment extends BaseNowplayingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        setupArtView(albumart);

        return rootView;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing6;
    }
}
