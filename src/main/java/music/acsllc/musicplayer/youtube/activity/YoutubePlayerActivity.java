package music.acsllc.musicplayer.youtube.activity;

import android.os.Bundle;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.BaseThemedActivity;
import music.acsllc.musicplayer.youtube.fragment.MiniPlayerFragment;

/**
 * The online player screen. It shows MiniPlayerFragment, tagged with its class name so that other
 * screens (PowerSavingFragment) can find it; the full-screen player is pushed over it into the same
 * container.
 */
public class YoutubePlayerActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MiniPlayerFragment.newInstance(), MiniPlayerFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }
}
