/*
 * Now-playing screen variant that lets the base class build the view, then turns the title, album,
 * artist, duration and elapsed-time text white, along with the next and previous controls, when
 * e_2.D for the activity and ateKey equals ThemeHelper.lightTintColor. getTextColor applies the
 * same test, so text colored through it matches the views recolored here.
 */
package music.acsllc.musicplayer.nowplaying;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.e_2;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;

public class NowPlaying1Fragment extends BaseNowplayingFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        //turn text white for the light tint
        if (e_2.D(getActivity(), ateKey) == ThemeHelper.lightTintColor) {
            songtitle.setTextColor(Color.WHITE);
            songalbum.setTextColor(Color.WHITE);
            songartist.setTextColor(Color.WHITE);
            songduration.setTextColor(Color.WHITE);
            elapsedtime.setTextColor(Color.WHITE);

            next.setColor(Color.WHITE);
            previous.setColor(Color.WHITE);
        }

        // Album art is wired only after any recoloring, using the albumart view from the base
        // class.
        setupArtView(albumart);

        return rootView;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing1;
    }

    @Override
    protected int getTextColor() {
        // Same comparison as in onCreateView, so both places agree on light versus dark text.
        if (e_2.D(getActivity(), ateKey) == ThemeHelper.lightTintColor) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }
}
