/*
 * Shows the now-playing screen in the fragment_playing4 style: once the base class has built the
 * root view, the shared views are set up and the bound album art view is passed to setupArtView.
 */
package music.acsllc.musicplayer.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;

/**
 * Layout 4: album art above a floating play/pause button.
 */
public class NowPlaying4Fragment extends BaseNowplayingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        setupArtView(albumart);

        return rootView;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing4;
    }
}
